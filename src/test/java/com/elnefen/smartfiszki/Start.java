/*
 * A loop drives the app from screen to screen. Each round settles background work, advances the
 * clock 2 s, prints the screen's views only when they differ from the last print, and then takes
 * exactly one action before the next round. The run ends when the current activity finishes or the
 * scanner asks and no picture is left.
 */
package com.elnefen.smartfiszki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import stubs.DataServer;

/**
 * The app's start, not a test: does the host's part around the app on a Wi-Fi phone with the
 * data server stand-in. It starts the manifest's launcher, taps Allow, lets the app work, answers
 * each box with its last button (No where there is one), taps the splash picture or the Scan
 * button when the app waits for the user, and shows the scanner the pictures given in -Dscans
 * one by one. It prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		DataServer server = Host.startServer(true);
		Host.network(ConnectivityManager.TYPE_WIFI);
		// An unset property splits into one empty string, which the scanner branch treats as no
		// picture.
		Deque<String> pictures = new ArrayDeque<>(Arrays.asList(System.getProperty("scans", "").split(",")));
		Activity screen = Host.launch();
		String lastShown = "";
		// Answers only when the launch actually requested permissions.
		if (shadowOf(screen).getLastRequestedPermission() != null) {
			Host.answerPermissions(screen, true);
		}
		while (!screen.isFinishing()) {
			Host.settle();
			// Lets delayed posts of up to 2 s run, such as the splash's own scanner start, before
			// the screen is inspected.
			Host.pass(Duration.ofSeconds(2));
			String shown = show(screen);
			if (!shown.equals(lastShown)) {
				System.out.print(shown);
				lastShown = shown;
			}
			Dialog dialog = Host.dialog();
			if (dialog != null) {
				// Prefers the negative button when it is visible and otherwise clicks the positive
				// one; continue then settles again before anything else is looked at.
				View no = dialog.findViewById(android.R.id.button2);
				(no != null && no.getVisibility() == View.VISIBLE ? no : dialog.findViewById(android.R.id.button1)).performClick();
				continue;
			}
			ShadowActivity.IntentForResult scanner = Host.scanner(screen);
			if (scanner != null) {
				// An empty entry, from an unset property or two adjacent commas, also ends the
				// run.
				if (pictures.isEmpty() || pictures.peek().isEmpty()) {
					break;
				}
				System.out.println("-- the scanner sees " + pictures.peek());
				Host.scan(screen, scanner, pictures.poll());
				Activity next = Host.next(screen);
				// When the scan opens no new screen, the loop stays on the current one.
				screen = next != null ? next : screen;
			} else {
				// No box and no pending scanner: tap whatever control on this screen asks for a
				// scan.
				screen.findViewById(screen instanceof SplashActivity ? R.id.ImgSplash : R.id.bScan).performClick();
			}
		}
		System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " closed" : ""));
		server.stop();
	}

	private static String show(Activity screen) {
		StringBuilder shown = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n");
		show(screen.getWindow().getDecorView(), shown);
		Dialog dialog = Host.dialog();
		if (dialog != null && dialog.findViewById(android.R.id.message) != null) {
			shown.append("   [box] ").append(((TextView) dialog.findViewById(android.R.id.message)).getText()).append("\n");
		}
		return shown.toString();
	}

	private static void show(View view, StringBuilder shown) {
		// Only views with the app's own ids, whose top byte is 0x7f, are printed; framework views
		// are walked but not named.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			shown.append("   ").append(view.getResources().getResourceEntryName(view.getId())).append(": ");
			if (view.getVisibility() != View.VISIBLE) {
				shown.append("(hidden)");
			} else if (view instanceof TextView) {
				shown.append(((TextView) view).getText());
				if (view.getBackground() instanceof ColorDrawable) {
					// Alpha is dropped, so the colour prints as six hex digits.
					shown.append(String.format(" [colour #%06X]", ((ColorDrawable) view.getBackground()).getColor() & 0xffffff));
				}
			} else if (view instanceof ImageView) {
				shown.append(((ImageView) view).getDrawable() != null ? "(picture)" : "(no picture)");
			}
			shown.append("\n");
		}
		// Hidden groups are not entered, so their children are not printed.
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
