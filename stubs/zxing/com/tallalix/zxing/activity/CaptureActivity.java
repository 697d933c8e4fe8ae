/*
 * Stand-in for the zxing scanner module com.tallalix.zxing (CaptureActivity, a QR code scanner on the camera).
 * The camera is a device: the picture standing for the camera frame is the PNG file FRAME_FILE
 * ("camera_frame.png") in the app's files folder (getFilesDir()). When shown, the activity puts that picture
 * in its preview, decodes the QR code in it with zxing core and finishes with RESULT_OK and the extra
 * "result" = the decoded text, or with RESULT_CANCELED when there is no picture or no QR code in it.
 */
package com.tallalix.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tallalix.zxing.R;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

	private static final String TAG = "CaptureActivity";
	public static final String FRAME_FILE = "camera_frame.png";

	private ImageView previewIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		previewIv = (ImageView) findViewById(R.id.capture_preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bitmap frame = BitmapFactory.decodeFile(new File(getFilesDir(), FRAME_FILE).getPath());
		String text = frame == null ? null : decode(frame);
		if (frame != null) {
			previewIv.setImageBitmap(frame);
		}
		Log.d(TAG, "scan result: " + text);
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		}
		finish();
	}

	/** The text of the QR code in the picture, or null. */
	private static String decode(Bitmap frame) {
		int w = frame.getWidth();
		int h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
					hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
