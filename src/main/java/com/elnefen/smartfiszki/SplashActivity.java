/*
 * Shows a full-screen portrait splash screen, gets storage and camera permissions on Android 6 and
 * higher, and makes sure the language data file is present before it allows scanning. init()
 * deletes the file when its size differs from the saved "size" preference. It downloads a missing
 * file at once on Wi-Fi, asks first on another connection, and shows an error when there is no
 * connection. The download task is kept on MyApp and reports through the smpakDownloadSuccess
 * Handler, which unpacks the database. Tapping the image, or an automatic tap after CLOSE_TIME,
 * opens the barcode scanner, and onActivityResult sends the scanned text to a browser or to
 * MainActivity.
 */
package com.elnefen.smartfiszki;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.elnefen.smartfiszki.db.DbFile;
import com.elnefen.smartfiszki.smpak.Storage;

import java.io.File;

public class SplashActivity extends Activity {

    /**
     * Key shared by showDialog, onCreateDialog and dismissDialog for the download progress dialog.
     */
    static final int DIALOG_PROGRESS_ID = 1179406167;
    private ProgressDialog dialog;

    Button btn;
    /**
     * Built in onCreateDialog and handed to the download task, which reports progress through it.
     */
    private ProgressDialog progressDialog;

    View splashImage;

    /**
     * Set only by init(), so it stays null while a permission request is pending; onPause checks
     * for that.
     */
    private MyApp myApp;

    /**
     * Delay in milliseconds before autoTap fires.
     */
    private final int CLOSE_TIME = 2000;
    /**
     * Kept so a manual tap or onDestroy can remove the pending automatic tap.
     */
    private Runnable autoTap;
    /**
     * One request code covers both the storage and the camera permission.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 3;
    boolean permStorage = false;
    boolean permCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        // requestWindowFeature above must run before setContentView, or the framework throws.
        setContentView(R.layout.activity_splash);

        splashImage = findViewById(R.id.ImgSplash);

        // Runtime permissions exist only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6 and higher
            int permStore = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permCam = this.checkSelfPermission(Manifest.permission.CAMERA);
            if (permStore != PackageManager.PERMISSION_GRANTED || permCam != PackageManager.PERMISSION_GRANTED) {

                // default permission array
                String perm[] = new String[]{};

                // check which permission we need
                if (permStore != PackageManager.PERMISSION_GRANTED && permCam != PackageManager.PERMISSION_GRANTED) {
                    perm = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                }
                if (permStore != PackageManager.PERMISSION_GRANTED && permCam == PackageManager.PERMISSION_GRANTED) {
                    perm = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                if (permCam != PackageManager.PERMISSION_GRANTED && permStore == PackageManager.PERMISSION_GRANTED) {
                    perm = new String[]{Manifest.permission.CAMERA};
                }

                // Only the storage rationale is checked; when it applies, the request waits for OK
                // in the explanation dialog.
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final String[] finalPerm = perm;
                    showMessageOKCancel(getString(R.string.perm_explain), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // on OK
                            ActivityCompat.requestPermissions(SplashActivity.this, finalPerm, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                        }

                    });
                } else {
                    // no extra explanation
                    this.requestPermissions(perm, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }

            }


            // If anything was missing, init() waits for onRequestPermissionsResult instead.
            if (permStore == PackageManager.PERMISSION_GRANTED && permCam == PackageManager.PERMISSION_GRANTED) {
                init();
            }
        } else {
            // Below API 23 permissions are granted at install, so init runs at once.
            init();
        }
    }

    private void init() {

        myApp = MyApp.getApp();
        myApp.init();

        TextView txt = findViewById(R.id.tVersion);
        // Shows "1: " followed by the application version.
        txt.setText(String.format("%s: %s", Integer.toString(1), MyApp.getApp().applicationVersion()));

        String lang = myApp.getLang();
        // Check size for auto update language.
        if (Storage.isExist(lang)) {

            // A download already held by MyApp is reattached to this screen instead of checking
            // the file.
            if (myApp.downloadTask != null) {
                startsDownload();
                return;
            }
            // A size that differs from the saved "size" preference, e.g. 1000 bytes against 1200,
            // deletes the file, so the check below downloads it again.
            if (Storage.getFileSize(lang) != MyApp.getApp().prefsGetInt("size")) {
                File file = Storage.getFile(lang);
                file.delete();
            }
        }

        if (Storage.isExist(myApp.getLang()) == false) {
            // Wi-Fi downloads without asking, other connections ask first, and no connection ends
            // with an error dialog.
            if (myApp.isInternetConnection() || myApp.isWifiConnection()) {
                if (myApp.isWifiConnection()) {
                    startsDownload();
                } else askUser();
            } else showNoInternetMsg();
        } else {
            // Data is already present: enable tapping and schedule the automatic tap.
            setExitHandler();
            closeAbout();
        }
    }


    /**
     * Only an OK button; the listener runs only when OK is pressed.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty. Init needs every permission
                // asked for.
                boolean granted = grantResults.length > 0;
                // Any denial makes the result false, e.g. {GRANTED, DENIED} gives false; an empty
                // array stays false.
                for (int result : grantResults) {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    permStorage = true;
                    init();

                } else {
                    permStorage = false;
                    // The app cannot work without the permissions, so a denial closes the splash.
                    finish();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }


    /**
     * A tap launches CaptureActivity with the SCAN action and history off; its result comes back
     * to onActivityResult with request code 0. It cancels the pending automatic tap.
     */
    private void setExitHandler() {

        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the automatic tap from opening the scanner a second time after a manual
                // tap.
                splashImage.removeCallbacks(autoTap);

                Intent intent = new Intent(SplashActivity.this, CaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SAVE_HISTORY", false);
                // Request code 0 is the one onActivityResult handles.
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Simulates the tap once CLOSE_TIME has passed, unless a tap or onDestroy cancels it.
     */
    private void closeAbout() {
        // The runnable is stored in autoTap within the same expression so it can be removed later.
        splashImage.postDelayed(autoTap = new Runnable() {
            @Override
            public void run() {
                splashImage.performClick();
            }
        }, CLOSE_TIME);
    }

    private void showNoInternetMsg() {
        new AlertDialog.Builder(this).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Without a connection the missing data cannot be fetched, so OK closes the
                // activity.
                finish();
            }
        })
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_no_internet)
                .show();
    }


    /**
     * Created on the main thread, so the download's completion runs on the UI thread; the message
     * itself is ignored. On unpack failure the OK button closes the activity, otherwise the
     * database is initialised. Either way only the tap handler is armed, with no automatic tap.
     */
    private final Handler smpakDownloadSuccess = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog(DIALOG_PROGRESS_ID);
            if (myApp.unpackDb() == false) {
                Utils.MsgBox(SplashActivity.this, R.string.error_unpack_failed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SplashActivity.this.finish();
                    }
                });

            } else DbFile.init(myApp);
            setExitHandler();
        }
    };


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS_ID:
                // showDialog calls this the first time the id is shown, which sets progressDialog
                // before startsDownload reads it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.downloading_data));
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        // Back cancels the download and clears it from MyApp, so the next launch
                        // starts fresh; returning true consumes the key.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (myApp.downloadTask != null) {
                                myApp.downloadTask.cancel(true);
                                myApp.downloadTask = null;
                            }
                            SplashActivity.this.finish();
                            return true;
                        }
                        return false;
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    private void startsDownload() {
        // Must come first so onCreateDialog has created progressDialog for the task.
        showDialog(SplashActivity.DIALOG_PROGRESS_ID);

        if (myApp.downloadTask == null) {
            // Starts a new task only when MyApp holds none; otherwise the running one is pointed
            // at this dialog and Handler.
            myApp.downloadTask = new DownloadDatFileTask(this, smpakDownloadSuccess, progressDialog);
            myApp.downloadTask.execute();
        } else myApp.downloadTask.connectProgressDialog(progressDialog, smpakDownloadSuccess);
        if (myApp.downloadTask != null) {
            myApp.downloadTask.connectProgressDialog(progressDialog, smpakDownloadSuccess);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myApp != null && myApp.downloadTask != null) {
            // Detaches the dialog so the task stops updating this activity's dialog while the
            // activity is paused.
            myApp.downloadTask.disconnectProgressDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending automatic tap so it cannot fire after the activity is gone.
        splashImage.removeCallbacks(autoTap);
    }

    private void askUser() {
        // Yes starts the download, and No closes the splash without data.
        new android.support.v7.app.AlertDialog.Builder(SplashActivity.this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startsDownload();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
                .setTitle(R.string.app_name)
                .setMessage(R.string.request_additional_data)
                .show();
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                Intent i = new Intent(SplashActivity.this, MainActivity.class);

                // The "http" prefix matches both http and https links.
                if (contents.startsWith("http")) {
                    String msg = getString(R.string.request_open_url_question);
                    Utils.MsgBoxYesNo(this, msg + '\n' + contents + " ?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens the link in a viewer app.
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contents));
                            startActivity(myIntent);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // No reopens the scanner with the same request as the tap handler.
                            Intent intent = new Intent(SplashActivity.this, CaptureActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.setAction("com.google.zxing.client.android.SCAN");
                            intent.putExtra("SAVE_HISTORY", false);
                            startActivityForResult(intent, 0);

                        }
                    });
                } else {
                    // Non-link text goes to MainActivity as the "code" extra, and finish() keeps
                    // the splash off the back stack.
                    i.putExtra("code", contents);
                    startActivity(i);
                    finish();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.d("TAG", "RESULT_CANCELED");
                // Leaving the scanner without a result closes the app's entry screen.
                finish();
            }
        }
    }
}
