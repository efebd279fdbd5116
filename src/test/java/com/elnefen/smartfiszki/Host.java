/*
 * Static helpers that drive the app under Robolectric: they start a DataServer on a temporary
 * folder, set the shadowed connectivity, launch activities through controllers, answer permission
 * prompts and pump the main looper. Tests call them in a fixed order: server and network first,
 * then launch, answer permissions and settle. waitFor and settle block on real background threads,
 * while pass only advances the looper's clock. The scanner and next helpers pull started intents
 * off the activity's shadow queues, so each call also removes every intent it skips.
 */
package com.elnefen.smartfiszki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.DataServer;

/**
 * The host's part around the app, for the tests and the Start launcher: the data server
 * stand-in, the network, the user's answers, the main looper and the activities the app starts.
 */
class Host {

	static DataServer startServer(boolean withSample) throws Exception {
		// A fresh temporary folder on every call, so one test's files never reach another test's
		// server.
		File folder = Files.createTempDirectory("server").toFile();
		if (withSample) {
			DataServer.packSample(folder);
		}
		return new DataServer(folder);
	}

	/** A connection of the given type, or none for -1. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(ConnectivityManager.class);
		// A negative type leaves no active network; any other value is a ConnectivityManager type
		// such as TYPE_WIFI, reported as connected.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the manifest's launcher activity, as the phone's launcher does. */
	static Activity launch() throws Exception {
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	static Activity start(Intent intent) throws Exception {
		// Resolves the class named by the intent's component, so the intent must be explicit;
		// setup runs the lifecycle through to a resumed, visible activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Answers the last permission request as the user does. */
	static void answerPermissions(Activity activity, boolean allow) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		// Every requested permission gets the same answer; an allow is also recorded on the
		// application shadow so later permission checks pass, while a denial leaves the granted
		// set unchanged.
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A wall-clock deadline of 30 s, because the awaited work runs on real threads; idling
		// first lets a condition already met by queued main-thread work end the wait at once.
		long end = System.currentTimeMillis() + 30000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Sleeps briefly so background threads can progress, then idles again so the results
			// they post reach the main thread.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until no download runs and no progress dialog shows. */
	static void settle() throws InterruptedException {
		waitFor(() -> MyApp.getApp().downloadTask == null && !(dialog() instanceof ProgressDialog));
	}

	static void pass(Duration time) {
		// Advances the looper's clock and runs the delayed posts that fall due; unlike waitFor it
		// does not wait for background threads.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that has been dismissed counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The scanner the activity started for a result, or null when it started none. */
	static ShadowActivity.IntentForResult scanner(Activity activity) {
		ShadowActivity.IntentForResult started;
		// Discards started-for-result intents until one with the SCAN action appears; the
		// discarded ones are gone from the queue.
		do {
			started = shadowOf(activity).getNextStartedActivityForResult();
		} while (started != null && !"com.google.zxing.client.android.SCAN".equals(started.intent.getAction()));
		return started;
	}

	static void scan(Activity activity, String picture) {
		scan(activity, scanner(activity), picture);
	}

	/** Runs the scanner the activity started, seeing the picture, and hands its result back. */
	static void scan(Activity activity, ShadowActivity.IntentForResult started, String picture) {
		// Set before the capture activity is built, so it is already in place during that
		// activity's start-up.
		System.setProperty("scanner.picture", picture);
		Activity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		// Hands the scanner's result code and intent to the requesting activity as a returned
		// result, then idles so any work that result posts runs.
		shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(),
				shadowOf(scanner).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the next screen of the app that the activity started, other than the scanner, or gives null. */
	static Activity next(Activity activity) throws Exception {
		Intent intent;
		do {
			// Skips intents without a component, such as implicit browser views, and the capture
			// activity, so only the app's own screens are started.
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && (intent.getComponent() == null
				|| intent.getComponent().getClassName().equals(CaptureActivity.class.getName())));
		return intent == null ? null : start(intent);
	}
}
