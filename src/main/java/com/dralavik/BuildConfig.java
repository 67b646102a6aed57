package com.dralavik;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
