/*
 * Stand-in for zxing's barcode scanner activity, whose camera is a device that can't be had here.
 * What its camera sees is the picture file named by the system property "scanner.picture"; it
 * decodes the code in it with zxing's own decoder and finishes with RESULT_OK and the text as
 * "SCAN_RESULT", or RESULT_CANCELED when there is no picture or no code in it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			BinaryBitmap picture = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
					ImageIO.read(new File(System.getProperty("scanner.picture"))))));
			String text = new MultiFormatReader().decode(picture).getText();
			// Only the text is returned here, whereas zxing's own scanner also puts the barcode
			// format in SCAN_RESULT_FORMAT.
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
