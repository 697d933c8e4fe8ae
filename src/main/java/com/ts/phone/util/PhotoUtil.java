package com.ts.phone.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照文件名与裁剪
 */
public class PhotoUtil {
	/**
	 * The caller's onActivityResult must check this request code.
	 */
	private static final int CUT_PHOTO = 70;

	/***
	 * 得到一个照片的文件名字
	 */
	public static String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMdd_HHmmss", Locale.CHINA);
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 裁剪图片方法实现，结果以requestCode 70返回
	 * 
	 * @param uri 要裁剪的图片，裁剪结果也写回此处
	 */
	public static void startPhotoZoom(Activity activity, Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop=true是设置在开启的Intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		intent.putExtra("scale", false);

		// 裁剪结果写回原文件
		intent.putExtra("output", uri);

		// The cropped image goes to the output uri, not into the result intent as a bitmap.
		intent.putExtra("return-data", false);

		// 输出图片格式为JPEG
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		intent.putExtra("noFaceDetection", true);

		// Android7.0以上传入的是FileProvider的Uri,裁剪程序要有读写它的权限
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		activity.startActivityForResult(intent, CUT_PHOTO);

	}
}
