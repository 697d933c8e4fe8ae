/*
 * Lets a user draw a signature, save it as a JPEG in the public Pictures/Signature folder, and
 * upload it to the server, while showing the previously stored signature loaded over SOAP.
 * onCreate loads the user, prepares the progress dialog, wires the pad and buttons, then starts
 * the background history load. The save click runs addJpgSignatureToGallery, which writes the file
 * and records its path in signaturePath. sendSignature then recompresses that file and uploadImage
 * posts it with the user's id and type. The progress dialog opens when the upload starts and
 * closes on success or failure, and success also closes the screen.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.CompressBitmap;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.kobjects.base64.Base64;

public class SignatureActivity extends Activity {
	private SignaturePad mSignaturePad;
	private Button mClearButton;
	private Button mSaveButton;
	private ImageView historySignatureIv;
	private User myUser;
	private ProgressDialog dg;
	private static final String TAG = "SignatureActivity";
	/**
	 * Absolute path of the most recently saved JPEG. addJpgSignatureToGallery sets it and the save
	 * click passes it to sendSignature.
	 */
	private String signaturePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);

		// initData must run before loadHistorySignature and the save click, because both read
		// myUser. initDialog must run before any upload, because uploadImage shows dg.
		initData();
		initDialog();
		initView();
		loadHistorySignature();
	}

	private void initData() {
		MyApplication app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
	}

	private void initDialog() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在提交");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}

	private void initView() {
		historySignatureIv = (ImageView) findViewById(R.id.history_signature);
		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		// The buttons are enabled only while the pad holds a drawing, so save and clear are
		// unavailable on an empty pad.
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onStartSigning() {
			}

			@Override
			public void onSigned() {
				mSaveButton.setEnabled(true);
				mClearButton.setEnabled(true);
			}

			@Override
			public void onClear() {
				mSaveButton.setEnabled(false);
				mClearButton.setEnabled(false);
			}
		});

		// These fields are assigned after the listener is registered; the listener reads them only
		// when its callbacks run.
		mClearButton = (Button) findViewById(R.id.clear_button);
		mSaveButton = (Button) findViewById(R.id.save_button);

		mClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mSignaturePad.clear();
			}
		});

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only user type 1 can save and upload; every other type just gets a toast that
				// the feature is not open.
				if (1 == myUser.getUserType()) {
					// 下面是保存成图片格式的代码
					// 获取用户绘画的Bitmap
					Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
					if (addJpgSignatureToGallery(signatureBitmap)) {
						Toast.makeText(SignatureActivity.this, "签名保存成功", Toast.LENGTH_SHORT).show();
						try {
							// The upload starts only after the local save succeeded, so
							// signaturePath points at the file from this save.
							sendSignature(signaturePath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(SignatureActivity.this, "签名保存失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(SignatureActivity.this, "学生与家长的电子签名功能暂未开放", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 获取相册目录的位置
	 * 
	 * @param albumName
	 *            目录的名字
	 * @return 目录的位置
	 */
	public File getAlbumStorageDir(String albumName) {
		// 指向相册目录的位置
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
		// mkdirs also returns false when the folder already exists, so this log line alone does
		// not mean the folder is missing.
		if (!file.mkdirs()) {
			Log.e("SignaturePad", "Directory not created");
		}
		return file;
	}

	/**
	 * 保存JPG格式的签名
	 * 
	 * @param bitmap
	 *            用户绘画的Bitmap
	 * @param photo
	 *            要保存的路径
	 * @throws java.io.IOException
	 */
	public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
		// The drawing is painted onto an opaque white ARGB_8888 bitmap of the same size first,
		// because JPEG stores no alpha and the saved image needs a white background.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, 0, 0, null);
		OutputStream stream = new FileOutputStream(photo);
		// Quality 80 on the 0 to 100 JPEG scale.
		newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		stream.close();
	}

	/**
	 * Use the Android MediaStore API to add the signature to the Picture app
	 * for this device.
	 * 
	 * @return true if it was successfully able to add the signature to the
	 *         gallery.
	 */
	public boolean addJpgSignatureToGallery(Bitmap signature) {
		boolean result = false;
		try {
			// The file name uses the current epoch milliseconds, for example
			// "Signature_1700000000000.jpg", so each save makes a new file.
			File photo = new File(getAlbumStorageDir("Signature"), String.format("Signature_%d.jpg", System.currentTimeMillis()));
			saveBitmapToJPG(signature, photo);
			scanMediaFile(photo);
			// The path is recorded only after the write and the scan request complete; on an
			// IOException signaturePath keeps its old value and false is returned.
			signaturePath = photo.getAbsolutePath();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 设置签名被扫描到相册
	 * 
	 * @param photo
	 *            签名的路径
	 */
	private void scanMediaFile(File photo) {
		// Sending the scanner broadcast for this file URI asks the media scanner to index it so it
		// appears in gallery apps.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(photo);
		mediaScanIntent.setData(contentUri);
		SignatureActivity.this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Use the Android MediaStore API to add the signature to the Picture app
	 * for this device.
	 * 
	 * @return true if it was successfully able to add the signature to the
	 *         gallery.
	 */
	public boolean addSvgSignatureToGallery(String signatureSvg) {
		boolean result = false;
		try {
			// Same folder and timestamp naming as the JPEG, with the SVG text written through a
			// writer using the platform default charset.
			File svgFile = new File(getAlbumStorageDir("Signature"), String.format("Signature_%d.svg", System.currentTimeMillis()));
			OutputStream stream = new FileOutputStream(svgFile);
			OutputStreamWriter writer = new OutputStreamWriter(stream);
			writer.write(signatureSvg);
			writer.close();
			stream.flush();
			stream.close();
			scanMediaFile(svgFile);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Load Bitmap from History Signature
	 */
	private void loadHistorySignature() {
		new AsyncTask<Void, Void, Void>() {
			Map<String, Object> mySignature = new HashMap<String, Object>();
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... param) {
				// Runs off the UI thread, asking the "getMySignature" SOAP method for this user's
				// type and id. The error state is kept on soapUtils for onPostExecute to read.
				mySignature = soapUtils.getMapByMap("getMySignature", myUser.getUserType(), myUser.getUserMyId());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Load failure and empty result each get their own toast. Only when neither is
				// reported is the "signature" field decoded.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(SignatureActivity.this, "历史签名加载失败", Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(SignatureActivity.this, "暂无历史签名", Toast.LENGTH_SHORT).show();
				} else {
					String str = FormatUtils.getSoapString(mySignature.get("signature"));
					// The field is Base64 text of the image bytes, decoded and turned into a
					// bitmap for the history view.
					byte[] imagequery = Base64.decode(str);
					Bitmap imagebitmap = BitmapFactory.decodeByteArray(imagequery, 0, imagequery.length);
					historySignatureIv.setImageBitmap(imagebitmap);
				}
			}
		}.execute();
	}

	/**
	 * 发送数据
	 * 
	 * @throws java.io.IOException
	 */
	private void sendSignature(String localPath) throws IOException {
		RequestParams params = new RequestParams();
		// The saved file is re-encoded through CompressBitmap with bounds 768 and 1280 before
		// upload, so the upload may be smaller than the gallery file.
		CompressBitmap compressBitmap = new CompressBitmap(768, 1280);
		InputStream inputStream = compressBitmap.bitmapToStream(localPath);
		// The stream's available() count is sent as the content length of the "file" part.
		params.addBodyParameter("file", inputStream, inputStream.available());
		params.addQueryStringParameter("myId", "" + myUser.getUserMyId());
		params.addQueryStringParameter("myType", "" + myUser.getUserType());
		uploadImage(params);
	}

	/**
	 * XUtils上传图片
	 * 
	 * @param params
	 */
	private void uploadImage(RequestParams params) {
		// 60 * 1000 gives a 60-second timeout.
		HttpUtils http = new HttpUtils(60 * 1000);
		http.send(HttpRequest.HttpMethod.POST, ConstantData.ADD_SIGNATURE, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String s) {
				Log.d(TAG, "上传失败原因：" + s + "  error:" + e.toString());
				Toast.makeText(SignatureActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				dg.dismiss();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onStart() {
				// The progress dialog is not cancelable, so it blocks the screen until onSuccess
				// or onFailure dismisses it.
				dg.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.d(TAG, "上传成功");
				Toast.makeText(SignatureActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				dg.dismiss();
				// Only a successful upload closes the screen; after a failure the user stays here
				// and can save again.
				SignatureActivity.this.finish();
			}
		});
	}

}
