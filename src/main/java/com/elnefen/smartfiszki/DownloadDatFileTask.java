/*
 * Downloads the current language's data package over HTTPS on a background thread into the file
 * Storage gives for that language, and reports progress in kilobytes to a progress dialog. The
 * activity can detach that dialog and attach a new one while the task runs. The expected byte
 * count is saved in preferences under SIZE. When the server sends no length, the number of bytes
 * actually received is saved instead. A failure deletes the partial file and returns the exception
 * text, while a null result means success. On finishing, the task clears the app's downloadTask
 * reference and beeps. It then either shows an error box whose button finishes the activity, or
 * messages the success handler.
 */
package com.elnefen.smartfiszki;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;

import com.elnefen.smartfiszki.smpak.Storage;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class DownloadDatFileTask extends AsyncTask<Void, Long, String>
implements DialogInterface.OnClickListener {
	private final Activity activity;
	public static final String SIZE = "size";

	private ProgressDialog dialog = null;
	private Handler smpakDownloadSuccess = null;

	/**
	 * Kept in kilobytes, alongside current, so that a newly attached dialog can be restored to the
	 * same position.
	 */
	private int max;
	private int current;

	public DownloadDatFileTask(Activity activity, Handler smpakDownloadSuccess, ProgressDialog dialog) {
		this.activity = activity;
		this.smpakDownloadSuccess = smpakDownloadSuccess;

		this.dialog = dialog;
		this.dialog.setMax(1);
	}

	/**
	 * Restores the last maximum and progress recorded by doInBackground, so a dialog attached
	 * after the activity is recreated resumes where the old one stopped.
	 */
	public void connectProgressDialog(ProgressDialog dialog, Handler smpakDownloadSuccess) {
		this.dialog = dialog;
		this.dialog.setMax(max);
		this.dialog.setProgress(current);
		this.smpakDownloadSuccess = smpakDownloadSuccess;
	}

	public void disconnectProgressDialog() {
		this.dialog = null;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		File file = null;
		String lang = MyApp.getApp().getLang();
		try {
			URL url = new URL(String.format("https://downloads.example/download/dat_files/smartfiszki_%s.dat", lang));

			int len;
			int pos = 0;

			Utils.createDataDir();
			file = Storage.getFile(lang);

			HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setConnectTimeout(30 * 1000);
			c.setReadTimeout(60 * 1000);
			c.connect();

			len = c.getContentLength();
			MyApp.getApp().prefsPut(SIZE, len);

			// Integer division: a length of 300000 bytes gives 292, and a missing length (-1)
			// gives 0.
			max = len/1024;
			if (dialog != null) {
				dialog.setMax(max);
			}

			InputStream in = c.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[128 * 1024];
			int read = 0;

			long begin = System.currentTimeMillis();
			while(true) {
				read = in.read(buf);
				// With no Content-Length (-1) the data ends with the stream, and the size stored is
				// what arrived; an earlier end is a failed download.
				if (read < 0) {
					if (len >= 0) {
						throw new EOFException();
					}
					MyApp.getApp().prefsPut(SIZE, pos);
					break;
				}
				pos += read;

				// The dialog is updated at most about twice a second, not once for every buffer
				// read.
				if (System.currentTimeMillis() - begin > 500) {
					current = pos/1024;
					if (dialog != null) {
						dialog.setProgress(current);
					}
					begin = System.currentTimeMillis();

					if (isCancelled()) {
						break;
					}
				}

				out.write(buf, 0, read);

				// With a known length, the loop stops as soon as that many bytes are written,
				// without waiting for the stream to end.
				if (len == pos) {
					break;
				}

				if (isCancelled()) {
					break;
				}
			}
			out.flush();
			out.close();
			in.close();

			// A cancelled download leaves a partial file, so the file is deleted and the progress
			// dialog is dismissed.
			if (isCancelled()) {
				activity.dismissDialog(MainActivity.DIALOG_PROGRESS_ID);
				if (file != null) {
					file.delete();
				}
			}
		} catch (Exception e) {
			// Any failure, including the EOFException for a stream that ends early, removes
			// whatever was written so far.
			Storage.getFile(lang).delete();
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		dialog = null;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		MyApp.getApp().downloadTask = null;

		ToneGenerator tr = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
		tr.startTone(ToneGenerator.TONE_PROP_BEEP);

		// An attached dialog is dismissed. An error shows the error box, attached or not; only a
		// download that arrived messages the success handler.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (result != null) {
			Utils.MsgBox(activity, activity.getText(R.string.error_download_failed) + result, this);
			return;
		}

		smpakDownloadSuccess.sendEmptyMessage(0);
	}
}
