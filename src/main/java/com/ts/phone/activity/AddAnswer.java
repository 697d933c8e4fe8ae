package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.ts.phone.model.User;
import com.ts.phone.util.CompressBitmap;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.PhotoUtil;
import com.ts.phone.util.Util;
import com.ts.phone.view.MyGridView;
import com.ts.phone.view.SelectPicPopupWindow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Screen for writing an answer to one question: text plus up to MAX_COUNT images, posted in one
 * request. It sets result code 2 on success.
 */
public class AddAnswer extends Activity implements View.OnClickListener {

	/**
	 * Request codes that tell the three activity results apart; they must stay distinct.
	 */
	private static final int CUT_PHOTO = 70;
	private static final int CAMERA_WITH_DATA = 50;
	private static final int PHOTO_PICKED_WITH_DATA = 60;
	private static final String TAG = "AddAnswer";
	private Uri imageUri;
	//user data
	private MyApplication app;//获取全局变量
	private User myUser;//送来的用户信息
	//送来的数据
	private int subjectId;
	private int qID;
	//输入的回答内容
	private String contentStr;
	
	private ProgressDialog dg;

	private ArrayList<String> addImages;
	private ActionBar actionBar;
	private EditText answerContentText;//输入的文本
	private MyGridView addImagesGv;
	private AddImageAdapter imageAdpter;
	private boolean canAddImage;// show Add Image
	private File finalfile;
	private String filePath;

	private SelectPicPopupWindow menuWindow; // 自定义的图片选择弹出框
	
	private static int MAX_COUNT =10;//最大添加图片值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_answer);
		//自定义ActionBar
		initCustomActionBar();
		//初始化数据，主要的是用户信息
		initData();
		answerContentText = (EditText) findViewById(R.id.answer_add_content);
		addImagesGv = (MyGridView) findViewById(R.id.add_images);
		initGridView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			finish();
			break;
		case R.id.add_button:
			contentStr=answerContentText.getText().toString();
			if (checkContent()) {
				sendAnswer();
			}
			break;

		default:
			break;
		}
	}
	

	/**
	 * 照片文件夹
	 */
	private void initFileDir(){
		File f =new File(ConstantData.PHOTO_ROOT_DIR);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		//获取用户信息
		app = MyApplication.getInstance();
		// Registers with the application so exit and logout also finish this screen.
		app.addActivity(this);
		myUser = app.getUserInfo();
		//获取问题信息
		subjectId=getIntent().getIntExtra("subjectid", -1);
		qID=getIntent().getIntExtra("qID", -1);
		canAddImage=true;
		
		initFileDir();

	}

	/**
	 * 自定义actionbar
	 */
	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar
				.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_two_button_bar);
		Button btn_cancel = (Button) actionBar.getCustomView()
				.findViewById(R.id.cancel_button);
		Button btn_add = (Button) actionBar.getCustomView()
				.findViewById(R.id.add_button);
		btn_cancel.setOnClickListener(this);
		btn_add.setOnClickListener(this);

	}
	
	/**
	 * 发送回答
	 */
	private void sendAnswer(){

		//提交到服务器的各个参数
		RequestParams params=new RequestParams();
		CompressBitmap c = new CompressBitmap(768, 1280);
		InputStream stream;
		try {
			// Parts are named from 1: three images give file1, file2 and file3. An IOException
			// stops the loop, so later images are left out but the request is still sent.
			for (int i = 0; i < addImages.size(); i++) {
				stream = c.bitmapToStream(addImages.get(i));
				params.addBodyParameter("file" + (i + 1), stream,
						stream.available());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		//拼接的参数
		params.addQueryStringParameter("myID", myUser.getUserMyId()+"");
		params.addQueryStringParameter("myType", myUser.getUserType() + "");
		params.addQueryStringParameter("qID", qID + "");
		params.addQueryStringParameter("subjectID", subjectId + "");
		// The same "title" extra goes out as both pointSrc and title.
		params.addQueryStringParameter("pointSrc", getIntent().getStringExtra("title"));
		// contentStr is non-null here because checkContent passed before sendAnswer.
		params.addQueryStringParameter("aContent", contentStr+"");
		params.addQueryStringParameter("hasFiles",
				addImages.size() == 0 ? "no" : "yes");
		params.addQueryStringParameter("title", getIntent().getStringExtra("title"));
		params.addQueryStringParameter("time", getIntent().getStringExtra("time"));
		params.addQueryStringParameter("content", getIntent().getStringExtra("content"));
		params.addQueryStringParameter("count", getIntent().getStringExtra("count"));
		params.addQueryStringParameter("qpic", getIntent().getStringExtra("qpic"));

		uploadImage(params);
	}

	private void initDg() {
		this.dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在提交");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user stays on the screen until a callback dismisses it on success
		// or failure.
		dg.setCancelable(false);
		dg.setMax(100);
	}
	
	
	/**
	 * 检查输入回答的内容是否为空
	 */
	private boolean checkContent(){
		boolean hasValue=false; 
		// Whitespace-only text counts as empty; a toast is shown and nothing is sent.
		if(contentStr==null||contentStr.trim().equals("")){
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}else{
			hasValue=true;
		}
		return hasValue;
	}

	/**
	 * 上传回答内容和图片
	 */

	private void uploadImage(RequestParams texts) {
		initDg();
		//使用xutils框架上传文件
		HttpUtils http = new HttpUtils(60000);
		http.send(HttpRequest.HttpMethod.POST, ConstantData.ADD_ANSWER, texts,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						Toast.makeText(AddAnswer.this, "上传成功", Toast.LENGTH_SHORT).show();
						dg.dismiss();

						Intent i = new Intent();
						// Result code 2 tells the caller an answer was posted.
						setResult(2, i);
						finish();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Log.d("AddAnswer", "上传失败原因：" + arg1+"  error:"+arg0.toString());
						Toast.makeText(AddAnswer.this, "上传失败", Toast.LENGTH_SHORT).show();
						dg.dismiss();

					}

					@Override
					public void onStart() {
						dg.show();

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

				});

	}
	
	private void initGridView() {
		addImages = new ArrayList<String>();
		imageAdpter = new AddImageAdapter(this, addImages);
		addImagesGv.setAdapter(imageAdpter);
		addImagesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// add photo
				if (position == addImagesGv.getCount() - 1) {

					// 关闭键盘
					Util.hintKbTwo(AddAnswer.this);

					if (!canAddImage) {
						Toast.makeText(AddAnswer.this, "当前只能添加"
								+ MAX_COUNT + "张图片",
								Toast.LENGTH_SHORT).show();
					} else {
						menuWindow = new SelectPicPopupWindow(AddAnswer.this,
								itemsOnClick);
						// 显示窗口
						menuWindow.showAtLocation(
								AddAnswer.this.findViewById(R.id.main),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
								0); // 设置layout在PopupWindow中显示的位置
					}

				} else {
					// 查看大图
					Intent intent = new Intent();
					intent.setClass(AddAnswer.this, ImagePagerActivity.class);
					Bundle b = new Bundle();
					String[] selectedPath = new String[addImages.size()];
					for (int i = 0; i < addImages.size(); i++) {
						selectedPath[i] = "file://" + addImages.get(i);
					}
					b.putStringArray("images", selectedPath);
					b.putInt("position", position);
					intent.putExtras(b);
					startActivity(intent);
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CAMERA_WITH_DATA:// 相机
			// 照相机程序返回的,再次调用图片剪辑程序去修剪图片
			Log.i("resultCode", "" + resultCode);
			// 0 is a cancelled capture, and then no crop is started.
			if (resultCode != 0) {
				PhotoUtil.startPhotoZoom(this, imageUri);
			}
			break;
		case PHOTO_PICKED_WITH_DATA:// 相册
			if (data != null) {
				ArrayList<String> tempImage = data
						.getStringArrayListExtra("filepath");

				// The picker was given the current list and returns the whole selection, so it
				// replaces the list instead of being appended.
				addImages.clear();
				// 用选中的图片替换当前列表
				for (int i = 0; i < tempImage.size(); i++) {
					addImages.add(tempImage.get(i));
				}

				// Reaching exactly MAX_COUNT images turns the add cell into a warning toast.
				if (MAX_COUNT == addImages.size()) {
					canAddImage = false;
				}

				imageAdpter.notifyDataSetChanged();
			}
			break;
		// 裁剪照片处理
		case CUT_PHOTO:
			Log.d(TAG, "CROP_BIG_PICTURE: data = " + data);
			// imageUri is only set by the take-photo branch, so this result is ignored without a
			// prior capture. The broadcast lets the media scanner index the new file.
			if (imageUri != null) {
				Intent intent = new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
				intent.setData(imageUri);
				sendBroadcast(intent);
				Log.d(TAG, "裁剪后的图片路径：" + filePath);
				addImages.add(filePath);

				if (MAX_COUNT == addImages.size()) {
					canAddImage = false;
				}

				imageAdpter.notifyDataSetChanged();
			}
			break;
		}

	}
	
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup closes first, whichever button was tapped.
			menuWindow.dismiss();
			Intent intent = null;
			switch (v.getId()) {
			case R.id.btn_take_photo:// 拍照
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The path is kept in fields because onActivityResult reads imageUri and filePath
				// to crop and then list the photo.
				finalfile = new File(ConstantData.PHOTO_ROOT_DIR,
						PhotoUtil.getPhotoFileName());
				filePath = finalfile.getAbsolutePath();
				imageUri = Uri.fromFile(finalfile);
				// 指定调用相机拍照后照片的储存路径
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

				startActivityForResult(intent, CAMERA_WITH_DATA);
				break;
			case R.id.btn_pick_photo:// 从相册中选取
				Intent i;
				i = new Intent(AddAnswer.this, SelectPhotoActivity.class);
				// Passes the current selection so the picker starts from it.
				i.putStringArrayListExtra("filepath", addImages);
				startActivityForResult(i, PHOTO_PICKED_WITH_DATA);
				Log.d("AddAnswer", "select image");
				break;
			default:
				break;
			}

		}

	};


	
}
