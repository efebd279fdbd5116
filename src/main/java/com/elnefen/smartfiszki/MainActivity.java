/*
 * Shows one flashcard page selected by a code of the form "fiszki_<lang>_<page>" and returns to
 * the barcode scanner for the next code. The scanner opens from the scan button, from Back and
 * from the error box. load parses the code and checks it against the app's language and the page
 * range. It then fills the views from the database record and opens the data package on a worker
 * thread under a progress dialog. When the package is open, the afterSmpakOpen handler shows the
 * page's image from it and dismisses the dialog. Tapping the word or sentence area plays its
 * recording from the package. The menu toggles the translation, and the choice is kept in
 * preferences.
 */
package com.elnefen.smartfiszki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.elnefen.smartfiszki.db.DataBase;
import com.elnefen.smartfiszki.smpak.Storage;

public final class MainActivity extends Activity
implements View.OnClickListener {
	/**
	 * DownloadDatFileTask uses this same ID to dismiss the progress dialog when it is cancelled.
	 */
	static final int DIALOG_PROGRESS_ID = 1179406167;

	/**
	 * The language sits between this prefix and the last underscore, and the page number follows
	 * that underscore.
	 */
	private static final String CODE_START = "fiszki_";
	private static final String SHOW_TRANSLATION = "show-translation"; 

	public static final int HIGHLIGHTS_TIMEOUT = 500;

	private MyApp myApp;

	private DataBase db = null;
	private String code;
	private int pageNum = 0;
	private DataBase.MainModel model;
	private boolean noTranslation;

	private ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			overridePendingTransition(0, 0);

			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			setContentView(R.layout.main);

			myApp = (MyApp) getApplication();

			code = this.getIntent().getStringExtra("code");

			load(code);
		} catch (IllegalArgumentException e) {
			// A bad code also lands here when the page is not an integer, because
			// NumberFormatException is an IllegalArgumentException. The error box's Ok reopens the
			// scanner.
			showBadCodeMsg(code);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu for a page without a translation. load calls
		// invalidateOptionsMenu, so this is checked again for every page.
		if (noTranslation) {
			return false;
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the view and the stored flag are toggled, so later pages filled by load start with
		// the same choice.
		if (MyApp.getApp().prefsGetBool(SHOW_TRANSLATION)) {
			findViewById(R.id.txtTranslation).setVisibility(View.GONE);
			MyApp.getApp().prefsPut(SHOW_TRANSLATION, false);
		} else {
			findViewById(R.id.txtTranslation).setVisibility(View.VISIBLE);
			MyApp.getApp().prefsPut(SHOW_TRANSLATION, true);
		}
		return true;
	}

	public void onClick(View v) {
		String fileName = null;

		int id = v.getId();
		if (id == R.id.lWord) {
			// Recordings are package paths under words/ or sentences/. These views only get this
			// listener when load found both the recording and its text.
			fileName = "words/" + model.recWord;
		} else if (id == R.id.lDescription) {
			fileName = "sentences/" + model.recSentence;
		} else if (id == R.id.bScan) {
			Intent i = new Intent(this, CaptureActivity.class);
			i.setAction("com.google.zxing.client.android.SCAN");
			i.putExtra("SAVE_HISTORY", false);
			// Request code 0 is the only one onActivityResult handles.
			startActivityForResult(i, 0);
		}

		if (fileName != null) {
			myApp.playSound(this, fileName);
		}
	}

	private void showBadCodeMsg (String code) {
		new AlertDialog.Builder(this)
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int which) {
				Intent i = new Intent(MainActivity.this, CaptureActivity.class);
				i.setAction("com.google.zxing.client.android.SCAN");
				i.putExtra("SAVE_HISTORY", false);
				startActivityForResult(i, 0);
			}
		})
		.setTitle(R.string.app_name)
		.setMessage(R.string.error_code_not_found)
		.show();
	}

	@Override
	protected Dialog onCreateDialog(int dialog_id) {
		Dialog dlg;
		if (dialog_id == DIALOG_PROGRESS_ID) {
			// The progress dialog is created once and reused each time load shows it.
			if (dialog == null) {
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.loading_sounds));
			}
			dlg = dialog;
		} else {
			dlg = super.onCreateDialog(dialog_id);
		}

		return dlg;
	}

	@Override
	protected void onPause() {
		super.onPause();
		myApp.stopSound();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 0) {
			// A cancelled or failed scan closes the activity.
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				try {
					// A scanned code replaces the page inside this same activity rather than
					// starting a new one.
					load(contents);
				} catch (IllegalArgumentException e) {
					showBadCodeMsg(contents);
				}
			} else {
				Log.d("TAG", "RESULT_CANCELED");
				finish();
			}
		}
	}

	private void load(String code) {
		if (!code.startsWith(CODE_START)) {
			throw new IllegalArgumentException();
		}

		// Example: "fiszki_de_12" leaves "de_12", and the last underscore splits it into lang "de"
		// and page "12". Splitting at the last underscore lets a language part containing
		// underscores still parse.
		String s = code.substring(CODE_START.length());
		int pos = s.lastIndexOf("_");
		if (pos < 0) {
			throw new IllegalArgumentException();
		}

		String strPageNum = s.substring(pos + 1);
		String lang = s.substring(0, pos);

		pageNum = Integer.parseInt(strPageNum);

		// A code for another language, or a page outside 1 to 1001, is rejected the same way as a
		// malformed code.
		if (myApp.getLang().compareTo(lang) != 0 || pageNum < 1 || pageNum > 1001) {
			throw new IllegalArgumentException();
		}

		Utils.initScreenDensity(this);

		db = MyApp.getApp().getDatabase();

		model = db.getData(pageNum);

		TextView txt = findViewById(R.id.color_bar);
		txt.setBackgroundColor(Utils.getChapterColor(model.chapter));
		if (model.title != null) {
			txt.setText(model.title);
		} else {
			txt.setText(MyApp.getApp().getTitle());
		}

		// Each view is shown or hidden for this page, whatever the page before it hid.
		txt = findViewById(R.id.txtWord);
		if (model.word != null) {
			txt.setText(model.word);
			txt.setVisibility(View.VISIBLE);
		} else {
			txt.setVisibility(View.GONE);
		}

		txt = findViewById(R.id.txtTranslation);
		if (model.translation != null) {
			txt.setText(model.translation);
			if (MyApp.getApp().prefsGetBool(SHOW_TRANSLATION)) {
				txt.setVisibility(View.VISIBLE);
			} else {
				txt.setVisibility(View.GONE);
			}
			noTranslation = false;
		} else {
			txt.setVisibility(View.GONE);
			noTranslation = true;
		}
		invalidateOptionsMenu();

		View v = findViewById(R.id.lWord);
		if (model.recWord != null && model.word != null) {
			v.setOnClickListener(this);
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}

		txt = findViewById(R.id.txtDescription);
		if (model.sentence != null) {
			txt.setText(Html.fromHtml(Utils.format(model.sentence)));
			txt.setVisibility(View.VISIBLE);
		} else {
			txt.setVisibility(View.GONE);
		}

		v = findViewById(R.id.lDescription);
		if (model.recSentence != null && model.sentence != null) {
			v.setOnClickListener(this);
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}

		findViewById(R.id.bScan).setOnClickListener(this);

		txt = findViewById(R.id.txtComment);
		if (model.comment != null) {
			txt.setText(model.comment);
			txt.setVisibility(View.VISIBLE);
		} else {
			txt.setVisibility(View.GONE);
		}

		// The dialog stays up until afterSmpakOpen dismisses it, after the package has been opened
		// off the main thread.
		showDialog(DIALOG_PROGRESS_ID);

		(new Thread(new Runnable() {
			public void run() {
				// The first getStorage call opens the package and caches it in the app, so the
				// handler's later calls reuse it when opening succeeded.
				myApp.getStorage();
				afterSmpakOpen.sendEmptyMessage(0);
			}
		})).start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private final Handler afterSmpakOpen = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String fileName = "images/" + model.photo;
			Storage s = myApp.getStorage();
			ImageView img = findViewById(R.id.img);
			// A package that can't be opened (null) shows no image.
			if (s != null && s.fileExists(fileName)) {
				// The image is extracted to a temporary file and shown from that path.
				String tmpFile = myApp.getStorage().getAsTempFile(fileName);
				img.setImageURI(Uri.parse(tmpFile));
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.GONE);
			}
			dismissDialog(DIALOG_PROGRESS_ID);
		}
	};

	@Override
	public void onBackPressed() {
		// Back returns to the scanner instead of closing this activity. A cancelled scan then
		// finishes the activity through onActivityResult.
		final Intent i = new Intent(this, CaptureActivity.class);
		i.setAction("com.google.zxing.client.android.SCAN");
		i.putExtra("SAVE_HISTORY", false);
		startActivityForResult(i, 0);
	}
}
