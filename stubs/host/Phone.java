// The phone, played under Robolectric (on Android the phone itself starts the app). Run with
// mvn -q test -Dtest=Phone -Dimei=... [-Dmodel=...] [-Dserial=...]: starts the check server's
// stand-in, gives the phone its IMEI, launches the manifest's launcher activity, taps Allow on the
// permission prompt, waits for the app's tasks and prints each visible text and the last toast.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	private static final AtomicInteger runningTasks = new AtomicInteger();

	@Test
	public void run() throws Exception {
		HttpServer server = CheckServer.start();
		try {
			setUp(System.getProperty("imei"));
			setBuild(System.getProperty("model"), System.getProperty("serial"));
			Activity activity = launch();
			allow(activity);
			for (String text : screen(activity)) {
				System.out.println(text);
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
		} finally {
			server.stop(0);
		}
	}

	/** Gives the phone its IMEI and the permissions that are granted at install. */
	public static void setUp(String imei) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
	}

	/** Gives the phone its Build.MODEL and Build.SERIAL, where given. */
	public static void setBuild(String model, String serial) {
		if (model != null) {
			ShadowBuild.setModel(model);
		}
		if (serial != null) {
			ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		}
	}

	/** Launches the manifest's launcher activity, as the home screen does. */
	public static Activity launch() throws ClassNotFoundException {
		runningTasks.set(0);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			runningTasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					runningTasks.decrementAndGet();
				}
			});
		});
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, intent).setup().get();
		waitForTasks();
		return activity;
	}

	/** Taps Allow on the app's last permission prompt, as the system then reports it. */
	public static void allow(Activity activity) {
		// On a phone the system shows a prompt and reports the user's choice; here every requested
		// permission is always granted and reported as granted, so a denial has to be sent through
		// onRequestPermissionsResult directly.
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		waitForTasks();
	}

	/** Runs the main looper until the AsyncTasks and what they post are done, for at most 20 s. */
	public static void waitForTasks() {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("the app's tasks did not end");
	}

	/** The text of each TextView that the app's content shows. */
	public static List<String> screen(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.findViewById(android.R.id.content), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
