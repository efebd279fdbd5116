package com.elnefen.smartfiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.elnefen.smartfiszki.smpak.Storage;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private DataServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void launcherStartsSplashUnderTheFlavour() throws Exception {
		Activity splash = Host.launch();
		assertTrue(splash instanceof SplashActivity);
		assertTrue(RuntimeEnvironment.getApplication() instanceof pl.elnefen.smartfiszki_en_fce_b1.MyApp);
		assertEquals("en_fce", MyApp.getApp().getLang());
		assertEquals("SMARTfiszki", splash.getString(R.string.app_name));
	}

	@Test
	public void wifiDownloadsUnpacksAndArmsTheScanner() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI);
		Activity splash = Host.launch();
		Host.answerPermissions(splash, true);
		Host.settle();
		assertEquals("1: 1.0", ((TextView) splash.findViewById(R.id.tVersion)).getText().toString());
		assertEquals(Storage.getFileSize("en_fce"), MyApp.getApp().prefsGetInt("size"));
		splash.findViewById(R.id.ImgSplash).performClick();
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
