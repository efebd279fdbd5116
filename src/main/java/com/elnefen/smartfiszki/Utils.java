/*
 * Static helpers used across the app: alert dialogs titled with the app name, string helpers for
 * paths and file names, a stream-to-file copy, screen density flags, a chapter colour palette and
 * a bracket-to-bold text converter. The density flags stay false until initScreenDensity has been
 * called with an activity.
 */
package com.elnefen.smartfiszki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.elnefen.smartfiszki.smpak.Storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * One-button dialog; onClick may be null, which just dismisses it.
	 */
	public static void MsgBox(Context ctx, String msg, DialogInterface.OnClickListener onClick) {
		new AlertDialog.Builder(ctx).setPositiveButton("Ok", onClick).setTitle(R.string.app_name).setMessage(msg).show();
	}

	public static void MsgBox(Context ctx, int resId, DialogInterface.OnClickListener onClick) {
		new AlertDialog.Builder(ctx).setPositiveButton("Ok", onClick).setTitle(R.string.app_name).setMessage(resId).show();
	}

	/**
	 * No only dismisses the dialog.
	 */
	public static void MsgBoxYesNo(Context ctx, String msg, DialogInterface.OnClickListener onYes) {
		new AlertDialog.Builder(ctx).setPositiveButton(R.string.yes, onYes).setNegativeButton(R.string.no, null).setTitle(R.string.app_name).setMessage(msg).show();
	}

	public static void MsgBoxYesNo(Context ctx, String msg, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		new AlertDialog.Builder(ctx).setPositiveButton(R.string.yes, onYes).setNegativeButton(R.string.no, onNo).setTitle(R.string.app_name).setMessage(msg).show();
	}
	// Tworzenie katalogu na dane
	public static boolean createDataDir() {
        File newDir = new File(Storage.getDataDir());
		// True only when the directory was missing and mkdirs made it; an existing directory gives
		// false.
		return !newDir.exists() && newDir.mkdirs();
    }

	/**
	 * Zwraca rozszerzenie pliku, nie wraca kropki. Przyklad:
	 * 	getExtension("test.jpg") zwraca "jpg".
	 * @param fullPath sciezka pliku
	 */
	public static String getExtension(String fullPath) {
		int dot = fullPath.lastIndexOf(".");
		// With no dot, lastIndexOf gives -1 and the whole string is returned; "a.b/c" gives "b/c".
		return fullPath.substring(dot + 1);
	}

	/**
	 * Zwraca nazwe katalogu, np: /tmp/text.jpg go /tmp
	 * @param path sciezka do pliku
	 * @return nazwa katalogu
	 */
	public static String getDirectoryName(String path) {
		// Null for a bare name with no separator, e.g. "file.txt".
		return (new File(path)).getParent();
	}

	public static String getFileNameWithoutExtension(String fileName) {
		File tmpFile = new File(fileName);
		int whereDot = tmpFile.getName().lastIndexOf('.');
		// The dot must be past the first character and have at least one character after it:
		// "a.txt" gives "a", while ".rc", "file." and "noext" give "".
		if (0 < whereDot && whereDot <= tmpFile.getName().length() - 2 ) {
			return tmpFile.getName().substring(0, whereDot);
		}
		return "";
	}

	public static String pathCombine(String path, String fileName) {
        String format = "%s/%s";
        // Avoids a double slash: "dir/" and "f" give "dir/f", as do "dir" and "f".
        if(path.endsWith("/")) format = "%s%s";
        return String.format(format, path, fileName);
	}


	public static String getFileName(String fileName) {
		File file = new File(fileName);
		return file.getName();
	}

	public static boolean copyStreamToFile(InputStream ins, File out) {
		byte[] buf = new byte[65536];
		try {
			OutputStream ous = new FileOutputStream(out);
			try {
				int size = ins.read(buf);
				// read returns -1 at end of stream; a zero-length read also ends the loop.
				while (size > 0) {
					ous.write(buf, 0, size);
					size = ins.read(buf);
				}
			} finally {
				// Closes the caller's input stream as well as the output.
				ins.close();
				ous.close();
			}
			return true;
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException ex) {
			return false;
		}
	}


	/**
	 * Written only by initScreenDensity.
	 */
	private static boolean hdScreen = false;
	private static boolean lowScreen = false;
	public static void initScreenDensity(Activity activity)
	{
		DisplayMetrics metrics= new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// High means at least DENSITY_HIGH (240 dpi) and low at most DENSITY_LOW (120 dpi); medium
		// density leaves both false.
		hdScreen = metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH;
		lowScreen = metrics.densityDpi <= DisplayMetrics.DENSITY_LOW;
	}

	public static boolean isHdScreen() {
		return hdScreen;
	}

	public static boolean isLowScreen() { return lowScreen; }

	public static int getChapterColor(int num)
	{
		// Chapters 1 to 15 each have a fixed colour; any other number, including 0 or negatives,
		// gets red.
		switch (num)
		{
			case 1: { return Color.rgb(232, 101, 33); }
			case 2: { return Color.rgb(214, 104, 141); }
			case 3: { return Color.rgb(117,83, 141); }
			case 4: { return Color.rgb(157, 210, 233); }
			case 5: { return Color.rgb(93, 117, 174); }
			case 6: { return Color.rgb(116, 174, 103); }
			case 7: { return Color.rgb(185, 188, 16); }
			case 8: { return Color.rgb(223, 141, 76); }
			case 9: { return Color.rgb(182, 76, 146); }
			case 10: { return Color.rgb(138, 131, 170); }
			case 11: { return Color.rgb(83, 155, 195); }
			case 12: { return Color.rgb(80, 159, 153); }
			case 13: { return Color.rgb(146, 184, 83); }
			case 14: { return Color.rgb(214, 175, 107);}
			case 15: { return Color.rgb(255, 243, 0);}
		}
		return Color.RED;
	}

	public static String format(String msg)
	{
		// "[word]" becomes "<b>word</b>"; each bracket is replaced on its own, so unbalanced
		// brackets give unbalanced tags.
		return msg.replace("[", "<b>").replace("]", "</b>");
	}
}
