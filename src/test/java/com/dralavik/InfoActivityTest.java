/*
 * Drives the app's launcher activity under Robolectric through the host.Phone helpers and checks
 * what it shows, saves, logs and asks for. Before each test CheckServer.start opens a loopback
 * server and points the JVM's HTTP proxy at it, so the activity's lookup is answered there; the
 * server is stopped after each test. A typical test sets the IMEI, launches, grants the pending
 * permission request and then reads the visible texts in view order through Phone.screen. Tests of
 * the permission flow call setUp and launch themselves instead of lookUp, so no prompt is answered
 * for them.
 */
package com.dralavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.sun.net.httpserver.HttpServer;

import host.CheckServer;
import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	private static final String NEXUS_5 = "358239051234567";
	private static final String[] BOTH = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * The file the activity writes after a lookup; tests expect it to hold the returned esn, or to
	 * be absent after a denial or without a network.
	 */
	private final File saved = new File(Environment.getExternalStorageDirectory(), "deviceInfo.xml");
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Started before each test so that a lookup made during launch or allow finds a server;
		// binding port 0 picks a free port each time.
		server = CheckServer.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 closes at once; the proxy properties keep naming the closed port until the
		// next start sets them again.
		server.stop(0);
	}

	/**
	 * The order matters: the IMEI must be set before launch reads it, and allow answers the
	 * request launch left pending; if launch made no request, allow gets a null request and throws
	 * a NullPointerException.
	 */
	private Activity lookUp(String imei) throws Exception {
		Phone.setUp(imei);
		Activity activity = Phone.launch();
		Phone.allow(activity);
		return activity;
	}

	/**
	 * Checks that the newest dialog is still showing and carries the given title, so a dialog left
	 * from an earlier step fails the check instead of passing silently.
	 */
	private static AlertDialog latestDialog(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/**
	 * Waiting after the click lets work the button starts, such as a new request or a lookup,
	 * finish before the caller asserts.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Phone.waitForTasks();
	}

	@Test
	public void launchesWithAdsAndTracker() throws Exception {
		// No permission is answered here, so only what the activity sets up on launch is checked;
		// the two "Starting ad request." lines under the Ads tag are the banner and the
		// interstitial.
		Phone.setUp(NEXUS_5);
		Activity activity = Phone.launch();
		assertTrue(activity.getApplication() instanceof AnalyticsApplication);
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertTrue(activity.findViewById(R.id.adView).isShown());
		long requests = ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.equals("Starting ad request.")).count();
		assertEquals("banner and interstitial", 2, requests);
		Tracker tracker = ((AnalyticsApplication) activity.getApplication()).getTracker();
		assertEquals("UA-00000000-0", tracker.get("&tid"));
	}

	@Test
	public void showsKnownNexus5AndSavesAnswer() throws Exception {
		Activity activity = lookUp(NEXUS_5);
		// Phone.screen lists only shown, non-empty TextViews, so exactly six entries also prove
		// the warning field is hidden; the ESN line has no tab after its label while the others
		// do.
		assertEquals(Arrays.asList("ESN : " + NEXUS_5, "ESN DATE : \t05/11/2013", "SN : \t311KPZJ0123456",
				"MODEL : \tLGD821", "NEXUS 5 (2013)", "MADE IN : KOREA"), Phone.screen(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.aviso).getVisibility());
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("<esn>" + NEXUS_5 + "</esn>"));
	}

	@Test
	public void showsNexus5X() throws Exception {
		// subList(4, 6) takes the fifth and sixth visible texts, the model-year line and the place
		// of manufacture.
		List<String> screen = Phone.screen(lookUp("353627074567890"));
		assertEquals(Arrays.asList("NEXUS 5X (2015)", "MADE IN : CHINA"), screen.subList(4, 6));
	}

	@Test
	public void warnsForAnotherModel() throws Exception {
		Activity activity = lookUp("356459061111111");
		TextView aviso = (TextView) activity.findViewById(R.id.aviso);
		// With model_year gone it drops out of the screen list, so the place of manufacture moves
		// up to index 4.
		assertEquals(View.GONE, activity.findViewById(R.id.model_year).getVisibility());
		assertEquals("MADE IN : INDIA", Phone.screen(activity).get(4));
		assertEquals("¡¡YOUR DEVICE IS NOT A NEXUS 5!!\nThe information shown is provided by LG", aviso.getText().toString());
		assertTrue(aviso.isShown());
		assertEquals(Color.RED, aviso.getCurrentTextColor());
	}

	@Test
	public void guessesDateFromSerialWhenEsnDateIsEmpty() throws Exception {
		// Expects the fallback wording, which names a month and year, in red on the date line when
		// the answer gives no manufacture date.
		TextView date = (TextView) lookUp("358239052222222").findViewById(R.id.esn_date);
		assertEquals("ESN DATE : \tFailed to get the date of manufacture of this device. Information not obtained from LG,"
				+ " but the device could be manufactured in December 2013", date.getText().toString());
		assertEquals(Color.RED, date.getCurrentTextColor());
	}

	@Test
	public void serialWithoutAMonthGivesNoGuess() throws Exception {
		// Both permissions are granted up front, so each launch looks up at once without a prompt;
		// every IMEI gets a fresh activity, and its second visible text is the date line without
		// any month guess.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
		for (String imei : new String[] { "358239053333333", "358239054444444" }) {
			Phone.setUp(imei);
			assertEquals("ESN DATE : \tFailed to get the date of manufacture of this device. Information not obtained from LG",
					Phone.screen(Phone.launch()).get(1));
		}
	}

	@Test
	public void unknownImeiOnNexus5ShowsItsOwnData() throws Exception {
		// Build.MODEL and Build.SERIAL are set so that, for an IMEI with no answer, the activity
		// shows the device's own serial and model; no ESN DATE line appears.
		Phone.setBuild("Nexus 5", "03cKa1b2c3d4");
		assertEquals(Arrays.asList("ESN : 000000000000001", "SN : \t03cKa1b2c3d4", "MODEL : \tNexus 5", "MADE IN : KOREA"),
				Phone.screen(lookUp("000000000000001")));
	}

	@Test
	public void unknownImeiElsewhereFailsToValidate() throws Exception {
		// Without setBuild the same IMEI gives only the validation failure text.
		assertEquals(Arrays.asList("It has failed to validate your IMEI. This occurs if your phone is not a nexus 5"),
				Phone.screen(lookUp("000000000000001")));
	}

	@Test
	public void grantedPermissionsLookUpWithoutPrompt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
		Phone.setUp(NEXUS_5);
		Activity activity = Phone.launch();
		// A null last request proves launch asked for nothing when both permissions were already
		// held.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals("ESN : " + NEXUS_5, Phone.screen(activity).get(0));
	}

	@Test
	public void rationaleDialogYesRequestsNoDenies() throws Exception {
		// With a rationale required for READ_PHONE_STATE, launch first shows an explanation
		// dialog; only its positive button requests both permissions under MY_PERMISSIONS_REQUEST.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		Phone.setUp(NEXUS_5);
		Activity activity = Phone.launch();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		click(latestDialog("Requesting permissions"), DialogInterface.BUTTON_POSITIVE);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(BOTH), Arrays.asList(request.requestedPermissions));
		assertEquals(InfoActivity.MY_PERMISSIONS_REQUEST, request.requestCode);

		// A second launch builds a new activity that shows the same dialog; its negative button
		// leads to Access denied rather than a request.
		Phone.launch();
		click(latestDialog("Requesting permissions"), DialogInterface.BUTTON_NEGATIVE);
		latestDialog("Access denied");
	}

	@Test
	public void deniedOrCancelledResultOpensAccessDenied() throws Exception {
		Phone.setUp(NEXUS_5);
		Activity activity = Phone.launch();
		PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
		// Without a rationale launch requests at once and shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An empty results array, as sent when the request is cancelled, counts as a denial; the
		// negative button on Access denied asks again, which yields a new request object.
		activity.onRequestPermissionsResult(InfoActivity.MY_PERMISSIONS_REQUEST, BOTH, new int[0]);
		click(latestDialog("Access denied"), DialogInterface.BUTTON_NEGATIVE);
		assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

		// One denied permission out of two is enough for Access denied; its positive button
		// finishes the activity before anything is saved.
		activity.onRequestPermissionsResult(InfoActivity.MY_PERMISSIONS_REQUEST, BOTH,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		click(latestDialog("Access denied"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(saved.exists());
	}

	@Test
	public void offlineShowsNoticeWithoutLookUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the activity show a toast instead of looking up; lookUp
		// still answers the prompt, and no file is written.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		lookUp(NEXUS_5);
		assertEquals("Internet connection required", ShadowToast.getTextOfLatestToast());
		assertFalse(saved.exists());
	}

	@Test
	public void tappingEsnOrSnCopiesIt() throws Exception {
		Activity activity = lookUp(NEXUS_5);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// A tap copies only the value, without the label that the screen shows in front of it.
		activity.findViewById(R.id.esn).performClick();
		assertEquals(NEXUS_5, clipboard.getText().toString());
		assertEquals("The text has been copied to the clipboard.", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.msn).performClick();
		assertEquals("311KPZJ0123456", clipboard.getText().toString());
	}

	@Test
	public void resumeSendsScreenView() throws Exception {
		// GAv4 verbose logging must be on for the analytics library to log its hit deliveries; the
		// hit is sent off the main thread, so the loop polls the log every 50 ms for up to 20 s
		// until a screenview hit for InfoActivity appears.
		ShadowLog.setLoggable("GAv4", Log.VERBOSE);
		Phone.setUp(NEXUS_5);
		Phone.launch();
		long end = System.currentTimeMillis() + 20000;
		while (ShadowLog.getLogsForTag("GAv4").stream().noneMatch(l -> l.msg.startsWith("Hit delivery requested:")
				&& l.msg.contains(" cd=InfoActivity,") && l.msg.contains(" t=screenview,"))) {
			assertTrue("no screen view hit", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
