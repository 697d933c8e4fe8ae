/*
 * Lets a user compose a homework item (title, key, content, target grade, subject and up to ten
 * images) and post it as one multipart request. On creation it reads the homework type from the
 * launching intent and loads the subject and grade lists in the background to fill two spinners,
 * whose selection listeners keep subjectID and g_id current. Images come from the camera, via a
 * crop step that writes back into the same file, or from a picker that returns the whole
 * selection, and all of them land in addImages, which the grid adapter shows. Saving reads and
 * filters the text fields, validates grade, title and content in that order, compresses each image
 * into the request and posts it, returning REFRESH_LIST to the caller on success.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.adapter.AddImageAdapter;
import com.ts.phone.impl.OnItemClickListener;
import com.ts.phone.model.User;
import com.ts.phone.util.CompressBitmap;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.EmojiFilter;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.AlertView;
import com.ts.phone.view.MyGridView;
import com.ts.phone.view.ScrollviewEdit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * @description 添加作业
 */
public class AddHomeworkActivity extends Activity implements View.OnClickListener {
	private static String TAG = "AddHomeworkActivity";

	/**
	 * Request codes that onActivityResult uses to route the camera, picker and crop results.
	 */
	private static final int CAMERA_WITH_DATA = 50;
	private static final int PHOTO_PICKED_WITH_DATA = 60;

	private static final int CUT_PHOTO = 70;// 裁剪图片的code

	private ActionBar actionBar;
	private MyApplication app;
	private User myUser;// 登陆用户

	private Spinner mySubjectSp, gradeSp;
	/**
	 * Filled on the background thread in getData and only read on the UI thread after
	 * onPostExecute calls initSpinner, so spinner positions index these lists directly.
	 */
	private List<Map<String, Object>> mySubjectData;
	private List<Map<String, String>> gradeData;
	private ArrayAdapter<String> adapter;

	/**
	 * Stays 0 until a grade is selected, and checkGrade treats 0 as no grade chosen.
	 */
	private int g_id;// 作业面向年级
	private int subjectID;// 作业科目
	private int w_type;// 作业类型

	private EditText contentText;
	private EditText keyText;
	private EditText titleText;
	private MyGridView addImagesGv;
	private ArrayList<String> addImages;
	private AddImageAdapter imageAdpter;
	/**
	 * Turned off once addImages reaches MAX_COUNT; the add tile then only shows a toast instead of
	 * the photo source sheet.
	 */
	private boolean canAddImage;
	/**
	 * Set when the camera is launched and reused as both input and output of the crop, so the
	 * cropped image overwrites the captured file at filePath.
	 */
	private Uri imageUri;
	private File finalfile;
	private String titleStr;
	private String keyStr;
	private String contentStr;

	private ProgressDialog dg;
	private static int MAX_COUNT = 10;// 图片的最大数量

	private String filePath;// 图片路径

	private boolean isPublish;
	/**
	 * Position 0 saves without publishing, position 1 saves and publishes; -1 does nothing, and
	 * either choice goes on to addWork.
	 */
	private OnItemClickListener saveTypeClick = new OnItemClickListener() {

		@Override
		public void onItemClick(Object o, int position) {
			if (position != -1) {
				if (position == 0) {
					isPublish = false;
				} else if (1 == position) {
					isPublish = true;
				}
				addWork();

			}
		}
	};

	private OnItemClickListener photoTypeClick = new OnItemClickListener() {

		@Override
		public void onItemClick(Object o, int position) {
			if (position != -1) {
				if (position == 0) {
					// 拍照
					Intent getImageByCamera = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					// 设置图片保存到此应用的路径--指向图片最后保存的路径（intent中带的该路径调用系统相机的到的图片文件被重命名）
					finalfile = new File(ConstantData.PHOTO_ROOT_DIR,
							getPhotoFileName());
					filePath = finalfile.getAbsolutePath();
					imageUri = Uri.fromFile(finalfile);
					getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
							imageUri);
					startActivityForResult(getImageByCamera, CAMERA_WITH_DATA);
				} else if (1 == position) {
					// 相册选取
					Intent getImage = new Intent(AddHomeworkActivity.this,
							SelectPhotoActivity.class);
					// The picker gets the current paths so it can preselect them; its result
					// replaces the whole list.
					getImage.putStringArrayListExtra("filepath", addImages);
					startActivityForResult(getImage, PHOTO_PICKED_WITH_DATA);
					Log.d(TAG, "select image");
				}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_homework);
		initCustomActionBar();
		initDg();

		app = MyApplication.getInstance();
		app.addActivity(this);

		initData();
		// Links the inner scroll container to the outer ScrollView it sits in.
		ScrollView scrollView1 = (ScrollView) findViewById(R.id.scroll_1);
		ScrollviewEdit scroll_container = (ScrollviewEdit) findViewById(R.id.scroll_2);
		scroll_container.parentScrollView = scrollView1;

		mySubjectSp = (Spinner) findViewById(R.id.sp_homework_subject);
		gradeSp = (Spinner) findViewById(R.id.sp_homework_grade);

		mySubjectSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Spinner positions line up with mySubjectData because initSpinner builds the name
				// list in the same order. A Spinner also reports its initial selection after an
				// adapter is set, so this fires for the first subject once data loads.
				subjectID = FormatUtils.getSoapInt(mySubjectData.get(position)
						.get("sj_id"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		gradeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same position mapping as the subject spinner, so g_id becomes the first grade's
				// id as soon as the grades load.
				g_id = FormatUtils.getSoapInt(gradeData.get(position).get("g_id"));

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		titleText = (EditText) findViewById(R.id.hw_title);
		keyText = (EditText) findViewById(R.id.hw_key);
		contentText = (EditText) findViewById(R.id.content);

		addImagesGv = (MyGridView) findViewById(R.id.add_images);
		initGridView();

		canAddImage = true;

		// Runs last, after the spinners and their listeners exist, because onPostExecute fills
		// those spinners.
		getData();

	}

	private void initCustomActionBar() {

		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView()
				.findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.title_activity_addhomework);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		Button saveBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.addBtn);
		// This action-bar button routes to onClick, which calls addWork directly.
		saveBtn.setText("保存");
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	/**
	 * 选择保存方式
	 */
	private void showSaveWay() {
		// 创建actionsheet
		String[] wayNames = { "保存(学生不可见)", "保存并发布(学生可见)" };
		AlertView alertView = new AlertView(null, null, "取消", null, wayNames,
				this, AlertView.Style.ActionSheet, saveTypeClick);
		alertView.show();
	}

	/**
	 * 从相册还是拍照选取图片
	 */
	private void showSelectPhotoWay() {
		// 创建actionsheet
		String[] wayNames = { "拍照", "从相册选择" };
		AlertView alertView = new AlertView(null, null, "取消", null, wayNames,
				this, AlertView.Style.ActionSheet, photoTypeClick);
		alertView.show();
	}

	private void initFileDir() {
		File file = new File(ConstantData.PHOTO_ROOT_DIR);
		Log.d(TAG, "文件夹存不存在:" + file.exists());
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	private void initData() {
		myUser = app.getUserInfo();
		// getExtras() must be non-null here; a missing "w_type" key reads as 0.
		w_type = this.getIntent().getExtras().getInt("w_type");

		Log.d(TAG, "作业类型w_type：" + w_type);
		// Ensures the photo directory exists before the camera is asked to write a file into it.
		initFileDir();
	}

	private void initSpinner() {

		List<String> subjectNameList = new ArrayList<String>();
		for (int i = 0; i < mySubjectData.size(); i++) {
			subjectNameList.add(FormatUtils.getSoapString(mySubjectData.get(i).get("sj_name")));
		}

		setSpinnerAdapter(subjectNameList, mySubjectSp);

		// 设置年级
		List<String> gradeNameList = new ArrayList<String>();
		for (int i = 0; i < gradeData.size(); i++) {
			gradeNameList.add(gradeData.get(i).get("g_name"));
		}
		// Both spinners share the single adapter field, which ends up holding the grade adapter.
		setSpinnerAdapter(gradeNameList, gradeSp);
	}

	/**
	 * 初始化添加图片View
	 */
	private void initGridView() {
		addImages = new ArrayList<String>();

		imageAdpter = new AddImageAdapter(this, addImages);
		addImagesGv.setAdapter(imageAdpter);
		addImagesGv
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						// The last grid cell is treated as the add tile; every other cell opens
						// the full-screen viewer at its own position.
						if (position == addImagesGv.getCount() - 1) {

							// Hides the keyboard first so it doesn't cover the action sheet or the
							// toast.
							hintKbTwo();
							// 判断是否已达到图片数量上限
							if (!canAddImage) {
								Toast.makeText(
										AddHomeworkActivity.this,
										"当前只能添加" + MAX_COUNT + "张图片",
										Toast.LENGTH_SHORT).show();
							} else {
								showSelectPhotoWay();
							}
						} else {
							Intent intent = new Intent();
							intent.setClass(AddHomeworkActivity.this,
									ImagePagerActivity.class);

							Bundle b = new Bundle();

							String[] selectedPath = new String[addImages.size()];
							for (int i = 0; i < addImages.size(); i++) {
								selectedPath[i] = ("file://" + addImages.get(i));
							}
							b.putStringArray("images", selectedPath);
							b.putInt("position", position);
							intent.putExtras(b);

							startActivity(intent);
						}

					}
				});
	}

	private void getData() {

		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {

				List<Map<String, Object>> subjectsList = soapUtils.get(
						"getSchoolSubject", myUser.getSchoolID());
				mySubjectData = subjectsList;

				List<Map<String, Object>> gradeList = soapUtils.get(
						"getMyClasstab", myUser.getCampusID(),
						myUser.getSsid(), myUser.getUserMyId());
				gradeData = User.getMyGrade(gradeList);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Checks the error state on the shared SoapUtils after both calls. Spinners are
				// filled only when neither the failure nor the empty code is reported, so on
				// either code g_id stays 0 and checkGrade blocks saving.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(AddHomeworkActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(AddHomeworkActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
				} else {
					initSpinner();
				}

			}
		}.execute();
	}

	/**
	 * 设置下拉列表选择的内容
	 * 
	 * @param list
	 * @param spin
	 */
	private void setSpinnerAdapter(List<String> list, Spinner spin) {
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key does nothing here; the method returns false for every key, and back closes
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			addWork();
			break;
		default:
			break;
		}

	}

	/**
	 * 发布作业
	 * 
	 * @throws IOException
	 */
	private void sendHomeWork() throws IOException {
		RequestParams params = new RequestParams();

		// Each image is compressed with the bounds 768 and 1280 before upload.
		CompressBitmap compressBitmap = new CompressBitmap(768, 1280);
		Log.d(TAG, "send homewokr images:" + addImages.toString());
		for (int i = 0; i < addImages.size(); i++) {
			InputStream inputStream = compressBitmap
					.bitmapToStream(addImages.get(i));

			// Parts are numbered from 1, so three images go up as file1, file2 and file3. The
			// stream's available() count is sent as the part length.
			params.addBodyParameter("file" + (i + 1), inputStream,
					inputStream.available());
			Log.d(TAG, "up " + addImages.get(i));

		}

		params.addQueryStringParameter("w_type", "" + w_type);
		params.addQueryStringParameter("myId", "" + myUser.getUserMyId());
		params.addQueryStringParameter("myType", "" + myUser.getUserType());
		params.addQueryStringParameter("sl_id", "" + myUser.getSchoolID());
		params.addQueryStringParameter("g_id", "" + g_id);

		params.addQueryStringParameter("sj_id", "" + subjectID);
		params.addQueryStringParameter("w_name", titleStr);
		params.addQueryStringParameter("w_key", keyStr);
		params.addQueryStringParameter("w_content", "" + contentStr);
		// Tells the server whether any file parts follow: "no" for an empty list, "yes" otherwise.
		params.addQueryStringParameter("hasFiles", addImages.size() == 0 ? "no"
				: "yes");

		uploadImage(params);

	}

	/**
	 * 提示框
	 */
	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在提交");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user can't dismiss it while the upload runs; each callback that
		// ends the request dismisses it.
		dg.setCancelable(false);
		dg.setMax(100);
	}

	/**
	 * 检测标题
	 * 
	 * @return
	 */
	private boolean checkTitle() {
		boolean b = false;

		if (titleStr == null || titleStr.trim().equals("")) {
			Toast.makeText(this, "标题不得为空", Toast.LENGTH_SHORT).show();
		} else {
			// The limit counts Java chars after emoji filtering: 50 passes and 51 is rejected.
			// Surrounding spaces count toward the length, though trimming decides emptiness.
			if (titleStr.length() > 50) {
				Toast.makeText(this, "标题不得超过50个字", Toast.LENGTH_SHORT).show();
			} else {
				b = true;
			}
		}

		return b;
	}

	/**
	 * 检测作业内容
	 * 
	 * @return
	 */
	private boolean checkContent() {
		boolean b = false;

		if (contentStr == null || contentStr.trim().equals("")) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			b = true;
		}
		return b;
	}

	/**
	 * 检测年级
	 * 
	 * @return
	 */
	private boolean checkGrade() {
		boolean b = false;
		if (g_id == 0) {
			Toast.makeText(this, "请选择作业面向年级！", Toast.LENGTH_SHORT).show();
		} else {
			b = true;
		}
		return b;
	}

	/**
	 * 上传作业及图片
	 * 
	 * @param params
	 */
	private void uploadImage(RequestParams params) {
		// A 60-second timeout for the whole multipart post, images included.
		HttpUtils http = new HttpUtils(60 * 1000);

		http.send(HttpRequest.HttpMethod.POST, ConstantData.ADD_WORK, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.d(TAG, "上传失败原因：" + msg + "  error:" + error.toString());
						Toast.makeText(AddHomeworkActivity.this, "上传失败",
								Toast.LENGTH_SHORT).show();
						dg.dismiss();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onStart() {
						// The dialog opens only when the request actually starts, so validation
						// toasts never leave it showing.
						dg.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d(TAG, "上传成功");

						Toast.makeText(AddHomeworkActivity.this, "上传成功",
								Toast.LENGTH_SHORT).show();
						dg.dismiss();

						Intent intent = new Intent();

						// Tells the list screen to reload before this screen closes.
						AddHomeworkActivity.this.setResult(TeaHomeworkListActivity.REFRESH_LIST, intent);
						finish();
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CAMERA_WITH_DATA:// 照相
			Log.i("resultCode", "" + resultCode);
			// 0 is RESULT_CANCELED, so cropping starts only when the camera did not report a
			// cancel.
			if (resultCode != 0) {
				startPhotoZoom(imageUri);
			}
			break;
		case PHOTO_PICKED_WITH_DATA:// 相冊
			if (data != null) {
				ArrayList<String> filepath = data
						.getStringArrayListExtra("filepath");
				// Replaces the list instead of appending, since the picker returned the complete
				// selection including earlier picks.
				addImages.clear();
				for (int i = 0; i < filepath.size(); i++) {
					addImages.add(filepath.get(i));
				}

				// Exactly MAX_COUNT disables the add tile; e.g. ten returned paths turn it off.
				if (MAX_COUNT == addImages.size()) {
					canAddImage = false;
				}
				imageAdpter.notifyDataSetChanged();
			}
			break;

		case CUT_PHOTO:
			Log.d(TAG, "CROP_BIG_PICTURE: data = " + data);

			// imageUri is set only by the camera path, so a crop result with no prior capture adds
			// nothing.
			if (imageUri != null) {
				Intent intent = new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
				intent.setData(imageUri);
				sendBroadcast(intent);
				Log.d(TAG, "裁剪后的图片路径：" + filePath);
				// Adds filePath, the same file the crop wrote into through imageUri.
				addImages.add(filePath);
				if (MAX_COUNT == addImages.size()) {
					canAddImage = false;
				}
				imageAdpter.notifyDataSetChanged();
			}

			break;

		default:
			break;
		}

	}

	private void addWork() {
		titleStr = titleText.getText().toString();
		// Emoji are stripped from all three fields before validation, so length and emptiness
		// checks see the filtered text.
		titleStr = EmojiFilter.filterEmoji(titleStr);
		keyStr = keyText.getText().toString();
		keyStr = EmojiFilter.filterEmoji(keyStr);
		contentStr = contentText.getText().toString();
		contentStr = EmojiFilter.filterEmoji(contentStr);

		// Short-circuit order means only the first failing check shows its toast: grade, then
		// title, then content.
		if (checkGrade() && checkTitle() && checkContent()) {
			try {
				sendHomeWork();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	// 根据系统时间产生一个文件名
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Produces names such as yyyyMMdd_HHmmss.jpg, one per second, with digits fixed by the
		// CHINA locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.CHINA);
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		intent.putExtra("scale", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		intent.putExtra("return-data", false);

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		startActivityForResult(intent, CUT_PHOTO);
	}

	/**
	 * 隐藏软键盘
	 */
	private void hintKbTwo() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Acts only when the input method is active and a focused view with a window token exists;
		// otherwise there's no keyboard to hide.
		if (imm.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
