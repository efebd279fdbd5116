/*
 * Logs each throwable it receives and appends its stack trace to a report file, then passes it to
 * the default handler that was registered when this handler was constructed.
 */
package com.elnefen.smartfiszki.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes a report of each uncaught exception into the folder it is given, then hands the
 * exception on to the handler that was set before it. sendToServer reports a caught error the
 * same way; no report server is named, so nothing goes over the network.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static final String REPORT_FILE = "error_report.txt";

	/**
	 * Static, so sendToServer can be called from anywhere once a handler has been constructed;
	 * until then it is null and only the log line is written.
	 */
	private static String reportDir = null;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public MyExceptionHandler(Context context, String reportDir) {
		MyExceptionHandler.reportDir = reportDir;
		// Read at construction, so it holds whatever was the default before this handler is
		// installed.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		sendToServer(ex);
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	public static void sendToServer(Throwable tr) {
		Log.e("MyExceptionHandler", "Error report", tr);
		if (reportDir == null) {
			return;
		}
		// FileWriter opened in append mode, so reports pile up in one file; try-with-resources
		// closes it even if printing fails.
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(reportDir, REPORT_FILE), true))) {
			tr.printStackTrace(out);
		} catch (IOException e) {
			Log.e("MyExceptionHandler", "Report not written", e);
		}
	}
}
