/*
 * Covers the splash screen's start-up: the launcher, the permission prompts, the download over
 * WiFi or after a mobile-data question, the failure boxes, the delayed scanner when data is
 * already present, and what the splash does with scan results. Each test starts its own DataServer
 * when it needs one, and tearDown stops it. Data downloaded by one launch stays on disk for the
 * next launch within the same test, and several tests rely on that. Boxes are read through the
 * android message view and answered with button1 (positive) or button2 (negative), and each press
 * is followed by settle so follow-up work finishes.
 */
package com.elnefen.smartfiszki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elnefen.smartfiszki.db.DbFile;
import com.elnefen.smartfiszki.smpak.Storage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	/**
	 * Null in tests that start no server, which is why tearDown checks it.
	 */
	private DataServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private Activity launchAllowed(int network) throws Exception {
		// Set before the launch, since the splash checks the connection while starting up.
		Host.network(network);
		Activity splash = Host.launch();
		Host.answerPermissions(splash, true);
		return splash;
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void press(Dialog dialog, int button) throws InterruptedException {
		dialog.findViewById(button).performClick();
		Host.settle();
	}

	@Test
	public void launcherStartsSplashUnderTheFlavour() throws Exception {
		Activity splash = Host.launch();
		assertTrue(splash instanceof SplashActivity);
		// The manifest names the flavour's application class, and it reports the en_fce language.
		assertTrue(RuntimeEnvironment.getApplication() instanceof pl.elnefen.smartfiszki_en_fce_b1.MyApp);
		assertEquals("en_fce", MyApp.getApp().getLang());
		assertEquals("SMARTfiszki", splash.getString(R.string.app_name));
		assertNotNull(splash.findViewById(R.id.ImgSplash));
	}

	@Test
	public void asksForJustTheMissingPermissionsAndARefusalCloses() throws Exception {
		Activity partly = Host.launch();
		ShadowActivity.PermissionsRequest request = shadowOf(partly).getLastRequestedPermission();
		// Answers only this first request, granting one permission and denying the other; a single
		// denial is enough to close the splash.
		partly.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertTrue(partly.isFinishing());

		// With CAMERA already granted, the next launch asks only for storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Activity splash = Host.launch();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(splash).getLastRequestedPermission().requestedPermissions);
		Host.answerPermissions(splash, false);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void rationaleOkAsksForThePermissions() throws Exception {
		// The rationale flag makes the splash explain first instead of asking at once.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Activity splash = Host.launch();
		// Nothing is requested until the explanation is accepted.
		assertNull(shadowOf(splash).getLastRequestedPermission());
		assertEquals(splash.getString(R.string.perm_explain), message(Host.dialog()));
		press(Host.dialog(), android.R.id.button1);
		// After OK on the explanation, both permissions are requested.
		assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
	}

	@Test
	public void wifiDownloadsUnpacksAndArmsTheScanner() throws Exception {
		server = Host.startServer(true);
		// A server that sends no Content-Length, and a splash paused while the download runs.
		server.sendLength = false;
		Host.network(ConnectivityManager.TYPE_WIFI);
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		Activity splash = controller.get();
		Host.answerPermissions(splash, true);
		assertEquals(splash.getString(R.string.downloading_data), message(Host.dialog()));
		// Pausing while the download runs must not lose its outcome; settle lets the task finish
		// while the activity is paused, and resume follows.
		controller.pause();
		Host.settle();
		controller.resume();
		// The size saved in preferences must equal the stored package's size.
		assertEquals(Storage.getFileSize("en_fce"), MyApp.getApp().prefsGetInt("size"));
		assertTrue(new File(MyApp.getApp().getDatabasePath()).exists());
		assertNotNull(DbFile.getInstance());
		// After a download, no scanner starts on its own even after 3 s; only the tap below starts
		// one.
		Host.pass(Duration.ofSeconds(3));
		assertNull(Host.scanner(splash));
		splash.findViewById(R.id.ImgSplash).performClick();
		assertNotNull(Host.scanner(splash));
	}

	@Test
	public void backCancelsTheDownloadAndCloses() throws Exception {
		server = Host.startServer(true);
		Activity splash = launchAllowed(ConnectivityManager.TYPE_WIFI);
		AsyncTask<?, ?, ?> task = MyApp.getApp().downloadTask;
		// Back goes to the progress dialog, which cancels the task and clears downloadTask at
		// once.
		Host.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(MyApp.getApp().downloadTask);
		assertTrue(splash.isFinishing());
		// The task's last steps run in this test, not in the next one.
		Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void mobileConnectionAsksFirst() throws Exception {
		server = Host.startServer(true);
		// On mobile data the app asks before downloading; No closes the splash.
		Activity refused = launchAllowed(ConnectivityManager.TYPE_MOBILE);
		assertEquals(refused.getString(R.string.request_additional_data), message(Host.dialog()));
		press(Host.dialog(), android.R.id.button2);
		assertTrue(refused.isFinishing());

		// The network is still mobile, so the second launch asks again; Yes downloads the package.
		Activity accepted = Host.launch();
		press(Host.dialog(), android.R.id.button1);
		assertTrue(Storage.isExist("en_fce"));
		assertFalse(accepted.isFinishing());
	}

	@Test
	public void noConnectionShowsTheErrorAndCloses() throws Exception {
		// -1 gives no active network.
		Activity splash = launchAllowed(-1);
		assertEquals(splash.getString(R.string.error_no_internet), message(Host.dialog()));
		press(Host.dialog(), android.R.id.button1);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void failedDownloadShowsTheErrorAndKeepsNoFile() throws Exception {
		// The server has no sample package, so the download fails.
		server = Host.startServer(false);
		Activity splash = launchAllowed(ConnectivityManager.TYPE_WIFI);
		Host.settle();
		assertTrue(message(Host.dialog()).startsWith(splash.getString(R.string.error_download_failed)));
		// A failed download leaves no partial package behind.
		assertFalse(Storage.isExist("en_fce"));
		press(Host.dialog(), android.R.id.button1);
		assertTrue(splash.isFinishing());

		// A splash paused while the download runs gets the error too.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<SplashActivity> paused = Robolectric.buildActivity(SplashActivity.class).setup();
		Host.answerPermissions(paused.get(), true);
		paused.pause();
		Host.settle();
		assertTrue(message(Host.dialog()).startsWith(splash.getString(R.string.error_download_failed)));
	}

	@Test
	public void unreadablePackageFailsTheUnpackAndAnEarlierDatabaseShowsCardsWithoutIt() throws Exception {
		File folder = Files.createTempDirectory("server").toFile();
		// 100 bytes with no archive header: the download succeeds but unpacking fails.
		Files.write(new File(folder, "smartfiszki_en_fce.dat").toPath(), new byte[100]);
		server = new DataServer(folder);
		Activity splash = launchAllowed(ConnectivityManager.TYPE_WIFI);
		Host.settle();
		assertEquals(splash.getString(R.string.error_unpack_failed), message(Host.dialog()));
		press(Host.dialog(), android.R.id.button1);
		assertTrue(splash.isFinishing());

		// Puts the sample's files in the app's data folder while the downloaded package stays
		// unreadable, so the card's text is found but its picture and recording are not.
		DataServer.packSample(new File(Storage.getDataDir()));
		Activity again = Host.launch();
		// Data is present, so the scanner starts by itself after the 2 s delay.
		Host.pass(Duration.ofSeconds(2));
		Host.scan(again, "stubs/scans/page1.png");
		Activity card = Host.next(again);
		Host.settle();
		assertEquals("apple", ((TextView) card.findViewById(R.id.txtWord)).getText().toString());
		assertEquals(View.GONE, card.findViewById(R.id.img).getVisibility());
		card.findViewById(R.id.lWord).performClick();
		assertEquals(card.getString(R.string.error_unpack_mp3_failed), message(Host.dialog()));
	}

	@Test
	public void presentDataOpensTheScannerAfterTwoSecondsAndStaleDataIsFetchedAgain() throws Exception {
		server = Host.startServer(true);
		launchAllowed(ConnectivityManager.TYPE_WIFI);
		Host.settle();
		int size = Storage.getFileSize("en_fce");

		Activity again = Host.launch();
		assertEquals("1: 1.0", ((TextView) again.findViewById(R.id.tVersion)).getText().toString());
		assertNull(Host.dialog());
		// 1900 ms is just under the 2 s delay, and another 200 ms takes it past.
		Host.pass(Duration.ofMillis(1900));
		assertNull(Host.scanner(again));
		Host.pass(Duration.ofMillis(200));
		assertNotNull(Host.scanner(again));

		Activity tapped = Host.launch();
		// A tap starts the scanner at once, and after 3 s the timer has started no second one.
		tapped.findViewById(R.id.ImgSplash).performClick();
		assertNotNull(Host.scanner(tapped));
		Host.pass(Duration.ofSeconds(3));
		assertNull(Host.scanner(tapped));

		// One extra byte makes the stored package's size differ, so the next launch fetches it
		// again and the size returns to the original.
		Files.write(Storage.getFile("en_fce").toPath(), new byte[] {1}, StandardOpenOption.APPEND);
		Host.launch();
		Host.settle();
		assertEquals(size, Storage.getFileSize("en_fce"));
	}

	@Test
	public void scanResultsOpenTheCardOrTheBrowserOrClose() throws Exception {
		server = Host.startServer(true);
		Activity splash = launchAllowed(ConnectivityManager.TYPE_WIFI);
		Host.settle();
		splash.findViewById(R.id.ImgSplash).performClick();
		Host.scan(splash, "stubs/scans/link.png");
		// A link code shows a box naming the link; No dismisses it, and scanning again and
		// pressing Yes opens a browser view intent for the link.
		assertTrue(message(Host.dialog()).contains("https://example.com/fiszki"));
		press(Host.dialog(), android.R.id.button2);
		Host.scan(splash, "stubs/scans/link.png");
		press(Host.dialog(), android.R.id.button1);
		Intent browser = shadowOf(splash).getNextStartedActivity();
		// Skips the scanner intents queued before the browser intent.
		while (!Intent.ACTION_VIEW.equals(browser.getAction())) {
			browser = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals("https://example.com/fiszki", browser.getDataString());

		splash.findViewById(R.id.ImgSplash).performClick();
		Host.scan(splash, "stubs/scans/page1.png");
		// A page code opens the card screen with the code as its extra and finishes the splash.
		assertEquals("fiszki_en_fce_1", Host.next(splash).getIntent().getStringExtra("code"));
		assertTrue(splash.isFinishing());

		Activity cancelled = Host.launch();
		Host.pass(Duration.ofSeconds(2));
		// An image with no code cancels the scan, and that closes the splash.
		Host.scan(cancelled, "stubs/content/images/p1.png");
		assertTrue(cancelled.isFinishing());
	}
}
