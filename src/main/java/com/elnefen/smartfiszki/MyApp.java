/*
 * Holds process-wide state: a static instance reached through getApp, the language and title,
 * shared preferences, a lazily opened data package over fiche.dat, and one MediaPlayer for
 * recordings. init must run before the preference, sound and package-path helpers are used,
 * because it sets up the data directories, the preferences and the player. init also installs an
 * uncaught-exception handler and clears the temp directory on a background thread. Sounds are
 * extracted from the package to temporary files, which are deleted when playback completes, fails
 * or is replaced. isInternetConnection stores the active network, and isWifiConnection reads that
 * stored result.
 */
package com.elnefen.smartfiszki;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elnefen.smartfiszki.db.DataBase;
import com.elnefen.smartfiszki.db.DbFile;
import com.elnefen.smartfiszki.smpak.Metadata;
import com.elnefen.smartfiszki.smpak.Storage;
import com.elnefen.smartfiszki.utils.MyExceptionHandler;

import java.io.File;

public class MyApp extends Application
implements MediaPlayer.OnCompletionListener {
	/**
	 * Set in onCreate, so getApp returns null until the application has been created.
	 */
	private static MyApp thiz = null;
	private SharedPreferences prefs = null;

	/**
	 * Cleared by the download task's onPostExecute when the download ends.
	 */
	public DownloadDatFileTask downloadTask;
	protected String lang = "de";
	protected String title = "";

	private Storage currentStorage = null;
	/**
	 * Written by isInternetConnection and read by isWifiConnection, so the Wi-Fi answer reflects
	 * the last connectivity check.
	 */
	private NetworkInfo ni = null;

	private MediaPlayer mediaPlayer;
	private String currentMp3;

	public MyApp () {
		super();
	}

	public MyApp (String lang, String title) {
		super();

		this.lang = lang;
		this.title = title;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		thiz = this;
	}

	public void init() {
		Storage.initDataAndCacheDir(this);
		Utils.createDataDir();

		initSound();

		Thread.setDefaultUncaughtExceptionHandler(
				new MyExceptionHandler(this, Storage.getDataDir())
		);

		DbFile.init(this);

		prefs = this.getApplicationContext().getSharedPreferences(
				"smartfiszki.prefs", MODE_PRIVATE);

		(new Thread(new Runnable() {
			public void run() {
				String strTmpDir = Storage.getTempDir().getAbsolutePath();
				File tmpDir = new File(strTmpDir);

				// Only direct entries are deleted, because File.delete fails on a subdirectory
				// that is not empty.
				if (tmpDir.exists()) {
					String[] files = tmpDir.list();
					for (String f: files) {
						new File(String.format("%s/%s", strTmpDir, f)).delete();
					}
				}
			}
		})).start();
	}

	public static void showMsg(Context ctx, int msgId) {
		new AlertDialog.Builder(ctx)
		.setPositiveButton("Ok", null)
		.setTitle(R.string.app_name)
		.setMessage(msgId)
		.show();
	}

	public static MyApp getApp() {
		return thiz;
	}

	public String getLang() {
		return lang;
	}

	public String getTitle() {
		return title;
	}

	public String getSmpakPath() {
		return Storage.getDataDir() + "/fiche.dat";
	}

	public String getDatabasePath() {
		return Storage.getDataDir() + "/fiche.db";
	}

	public Storage getStorage() {
		// Opened once and cached. A failure is logged and leaves null, so the next call tries
		// again.
		if (currentStorage == null) {
			try {
				File smpak = new File(getSmpakPath());
				currentStorage = new Storage(
						new Metadata(smpak),
						smpak
				);
			} catch (Throwable e) {
				Log.e("MyApp", "Error during open SMPAK", e);
				currentStorage = null;
			}
		}

		return currentStorage;
	}

	public boolean unpackDb() {
		Utils.createDataDir();

		File outFile = new File(getDatabasePath());
		// An existing database file is kept, so it is extracted from the package only when it is
		// absent.
		if (outFile.exists() == true) {
			return true;
		}

		// A package that can't be opened gives false.
		Storage storage = getStorage();
		return storage != null && storage.extractFile("fiche.db", outFile);
	}

	public boolean isInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}

		return true;
	}

	public boolean isWifiConnection() {
		boolean result = false;
		if(ni != null) {
			int type = ni.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				result = true;
			}
		}
		return result;
	}

	private void initSound() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
	}

	public boolean playSound(Context ctx, String fileName) {
		return playSound(ctx, fileName, null);
	}

	/**
	 * The completion listener is detached while stopping a running sound, whose temporary copy is
	 * deleted, then set to the given callback, or to this app, which deletes the new copy.
	 */
	public boolean playSound(Context ctx, String fileName, MediaPlayer.OnCompletionListener callback) {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.stop();
			new File(currentMp3).delete();
			if (callback != null) {
				mediaPlayer.setOnCompletionListener(callback);
			} else {
				mediaPlayer.setOnCompletionListener(this);
			}
		} else {
			if (callback != null) {
				mediaPlayer.setOnCompletionListener(callback);
			} else {
				mediaPlayer.setOnCompletionListener(this);
			}
		}

		// Needs the package already opened through getStorage, since currentStorage is used
		// directly. An empty path means extraction failed, or the package could not be opened.
		currentMp3 = currentStorage != null ? currentStorage.getAsTempFile(fileName) : "";
		if (currentMp3.length() == 0) {
			MyApp.showMsg(ctx, R.string.error_unpack_mp3_failed);
			return false;
		}

		try {
			// reset puts the player back into the idle state, so setDataSource is allowed after an
			// earlier sound.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(currentMp3);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			// A failed start deletes the copy that was just extracted.
			new File(currentMp3).delete();
			MyApp.showMsg(ctx, R.string.error_unpack_mp3_failed);
			Log.i(MyApp.class.getCanonicalName(), (e.getMessage() != null ? e.getMessage() : e.toString()));
			return false;
		}

		return true;
	}

	public void stopSound() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/**
	 * The default completion listener deletes the temporary copy of the sound that finished.
	 */
	public void onCompletion(MediaPlayer mp) {
		new File(currentMp3).delete();
	}

	public String applicationVersion () {
		PackageInfo pi;
		String res = "";
		try {
			pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			res = pi.versionName;
			if ( (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0) {
				res += " (dev)";
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen.
			res = "-";
		}
		return res;
	}

	public DataBase getDatabase() {
		// Each call returns a new DataBase; nothing is cached here.
		return new DataBase();
	}

	public void prefsPut(String name, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name, value);
		// commit writes synchronously, so the value is stored when the method returns.
		editor.commit();
	}

	public void prefsPut(String name, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	public int prefsGetInt(String name) {
		// Missing keys read as 0 here and as false in prefsGetBool.
		return prefs.getInt(name, 0);
	}

	public boolean prefsGetBool(String name) {
		return prefs.getBoolean(name, false);
	}
}
