/*
 * Checks that once the app is initialised, an uncaught crash is both written to the report file
 * and passed on to the handler installed before, and that sendToServer writes a caught exception
 * to the same file.
 */
package com.elnefen.smartfiszki.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elnefen.smartfiszki.MyApp;
import com.elnefen.smartfiszki.smpak.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyExceptionHandlerTest {

	@Test
	public void reportsUncaughtAndCaughtErrors() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A one-element array is used because the lambda can only capture effectively final
		// locals.
		Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		try {
			MyApp.getApp().init();
			RuntimeException crash = new RuntimeException("crash on the card screen");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handedOn[0]);

			MyExceptionHandler.sendToServer(new IOException("caught while unpacking"));
			String report = new String(Files.readAllBytes(
					new File(Storage.getDataDir(), MyExceptionHandler.REPORT_FILE).toPath()));
			assertTrue(report.contains("crash on the card screen"));
			assertTrue(report.contains("caught while unpacking"));
		} finally {
			// The earlier handler is restored so that the recording handler does not outlive this
			// test in the shared JVM.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
