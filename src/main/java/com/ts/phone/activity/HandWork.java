/*
 * Lets a user attach up to MAX_COUNT images, taken with the camera or chosen in a multi-select
 * picker, and upload them as a homework answer in one multipart POST. Picking images or finishing
 * a crop updates addImages and the grid adapter, and activieHandBtn enables the submit button only
 * while the list is non-empty. Pressing submit runs sendAnswer, which turns each image into a body
 * part, adds the user and homework ids as query parameters, and hands them to uploadImage. On
 * success the server's data string goes back to the caller as the paths extra and the activity
 * finishes.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业上传
 *
 */
public class HandWork extends Activity implements View.OnClickListener{
	private static final String TAG = "HandWork";
	private Button handBtn;
	private EditText contentText;
	private ActionBar actionBar;
	private MyApplication app;
	private User myUser;
	//图片处理
	private MyGridView addImagesGv;// 添加到GridView
	private ArrayList<String> addImages; // 添加到数组
	private AddImageAdapter imageAdpter;
	private File finalfile; // 照完相后的文件
	//控制添加图片
	private static int MAX_COUNT=10;
	private boolean canAddImage;
	private SelectPicPopupWindow menuWindow;
	
	private ProgressDialog dg; // Dialog
	private int w_id,g_id;
	private String contentStr;
	
	/**
	 * Both popup choices dismiss the popup first. The camera branch stores the target file's path
	 * in filePath so that the CUT_PHOTO result can add it later.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// 相机
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				finalfile = new File(ConstantData.PHOTO_ROOT_DIR, PhotoUtil.getPhotoFileName());
				filePath=finalfile.getAbsolutePath();
				if (Build.VERSION.SDK_INT >= 24) {//Android7.0以上,使用FileProvider获取Uri
					imageUri = FileProvider.getUriForFile(HandWork.this, "com.ts.phone.fileProvider", finalfile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					imageUri = Uri.fromFile(finalfile);
				}
				// 指定照片存取路径
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, CAMERA_WITH_DATA);
				break;
			case R.id.btn_pick_photo:
				// 相册
				Intent in = new Intent(HandWork.this,SelectPhotoActivity.class);
				// The current selection is passed in so the picker can start from it; its result
				// replaces addImages wholesale.
				in.putStringArrayListExtra("filepath", addImages);
				startActivityForResult(in, PHOTO_PICKED_WITH_DATA);
				Log.d(TAG, "select image");
				break;
			default:
				break;
			}

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_answer);
		initCustomActionBar();
		initData();
		contentText=(EditText)findViewById(R.id.answer_add_content);
		// The text field stays hidden, so images are the only input shown.
		contentText.setVisibility(View.GONE);
		//图片
		addImagesGv=(MyGridView)findViewById(R.id.add_images);
		initGridView();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.cancel_button:
				finish();
				break;
			case R.id.add_button:
				contentStr=contentText.getText().toString();
				sendAnswer();
				break;
			default:
				break;
		}
	}
	
	/**创建照片存储的文件夹*/
	private void initFileDir(){
		File fileDir=new File(ConstantData.PHOTO_ROOT_DIR);
		if(!fileDir.exists()){
			fileDir.mkdirs();
		}
	}
	
	private void initData(){
		app=MyApplication.getInstance();
		app.addActivity(this);
		myUser=app.getUserInfo();
		w_id=getIntent().getIntExtra("w_id", 0);
		g_id=getIntent().getIntExtra("g_id", 0);
		canAddImage=true;
		// The directory is created up front so the camera has somewhere to write finalfile.
		initFileDir();
	}
	
	/**
	 * 设置自定义标题栏
	 */
	private void initCustomActionBar(){
		actionBar=getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_two_button_bar);
		Button cancelBtn=(Button)actionBar.getCustomView().findViewById(R.id.cancel_button);
		handBtn=(Button)actionBar.getCustomView().findViewById(R.id.add_button);
		// Submit starts disabled; activieHandBtn enables it once addImages holds at least one
		// path.
		handBtn.setEnabled(false);
		cancelBtn.setOnClickListener(this);
		handBtn.setOnClickListener(this);
	}
	
	/**
	 * 提交作业图片
	 */
	private void sendAnswer(){
		RequestParams params = new RequestParams();
		CompressBitmap compressBitmap = new CompressBitmap(768, 1280);
		try {
			// Parts are named file1, file2 and so on in addImages order, so three images give
			// file1 to file3; available() is used as each part's length.
			for (int i = 0; i < addImages.size(); i++) {
				InputStream inputStream = compressBitmap.bitmapToStream(addImages.get(i));
				params.addBodyParameter("file"
						+ (i + 1), inputStream, inputStream.available());
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Log.d(TAG, "上传图片传递参数, s_myid:"+myUser.getUserMyId()+" , w_id:"+w_id);
		int userType=myUser.getUserType();
		// User type 4 is sent as 2; every other type is sent unchanged.
		if(4==userType)
			userType=2;
		params.addQueryStringParameter("userType", userType+"");
		params.addQueryStringParameter("s_myid", myUser.getUserMyId() + "");
		params.addQueryStringParameter("s_name", myUser.getUserName() + "");
		params.addQueryStringParameter("g_id", g_id + "");
		params.addQueryStringParameter("cl_id", myUser.getCl_id() + "");
		params.addQueryStringParameter("schoolID", myUser.getSchoolID() + "");
		params.addQueryStringParameter("w_id", w_id + "");
		uploadImage(params);
	}
	
	/**
	 * 加载ProgressDialog
	 */
	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在提交");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}
	
	/**
	 * 检查内容是否为空
	 * @return
	 */
	private boolean checkContent(){
		boolean f=true;
		if(contentStr==null||contentStr.trim().equals("")){
			f=false;
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}
		return f;
	}
	
	/**
	 * 上传图片
	 */
	private void uploadImage(RequestParams params) {
		// A new dialog is built for each upload, and 60*1000 gives HttpUtils a timeout of 60000
		// ms.
		initDg();
		HttpUtils http = new HttpUtils(60*1000);
		http.send(HttpRequest.HttpMethod.POST, ConstantData.ADD_WORK_ANSWER, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.d(TAG, "上传失败原因："+msg+"  error:"+error.toString());
				Toast.makeText(HandWork.this, "上传失败", Toast.LENGTH_SHORT).show();
				dg.dismiss();
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}
			@Override
			public void onStart() {
				dg.show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dg.dismiss();
				String paths="";
				try {
					// The response must be JSON with a string field named data. If parsing fails,
					// the user sees the failure message and stays on this screen with the images
					// kept.
					JSONObject obj=new JSONObject(responseInfo.result);
					paths=obj.getString("data");
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HandWork.this, "上传失败", Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(HandWork.this, "上传成功", Toast.LENGTH_SHORT).show();
				//返回上一界面
				Intent in=new Intent();
				//传参
				in.putExtra("paths", paths);
				// The result code is defined in StuWorkDetailActivity, which receives the uploaded
				// paths in the paths extra.
				setResult(StuWorkDetailActivity.RESULT_ADD_ANSWER, in);
				finish();
			}
		});
	}
	
	/**
	 * 加载已保存的图片
	 */
	private void initGridView(){
		addImages=new ArrayList<String>();
		imageAdpter=new AddImageAdapter(this, addImages);
		addImagesGv.setAdapter(imageAdpter);
		addImagesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The last grid cell acts as the add button and every other cell is an image, so
				// when browsing, position maps directly to an index in addImages.
				if(position==addImagesGv.getCount()-1){
					//添加图片
					//隐藏键盘
					Util.hintKbTwo(HandWork.this);
					if(!canAddImage)
					{
						Toast.makeText(HandWork.this, "当前只能添加"+MAX_COUNT+"张图片", Toast.LENGTH_SHORT).show();
					}else{
						menuWindow=new SelectPicPopupWindow(HandWork.this, itemsOnClick);
						//显示窗口  
				        menuWindow.showAtLocation(HandWork.this.findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}else{
					//浏览图片
					Intent intent = new Intent();
                    intent.setClass(HandWork.this, ImagePagerActivity.class);
                    Bundle b=new Bundle();
                    String[] selectedPath=new String[addImages.size()];
                    for(int i=0;i<addImages.size();i++){
                    	selectedPath[i]="file://"+addImages.get(i);
                    }
                    b.putStringArray("images", selectedPath);
                    b.putInt("position", position);
                    intent.putExtras(b);
                    startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * 是否激活回复按钮
	 */
	private void activieHandBtn(){
		if(addImages.size()==0){
			handBtn.setEnabled(false);
		}else{
			handBtn.setEnabled(true);
		}
	}
	
	/**
	 * 相机拍照或者从相册选择
	 */
	//照相
	private static final int CAMERA_WITH_DATA = 50;
	private static final int PHOTO_PICKED_WITH_DATA = 60;
	private static final int CUT_PHOTO = 70;
	private Uri imageUri;
	private String filePath; // 图片路径
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			//拍照返回
			case CAMERA_WITH_DATA:
				Log.i("resultCode", resultCode+"");
				// 通过startActivityForResult的返回值来判断是否成功
				if (resultCode != 0) {
					PhotoUtil.startPhotoZoom(this,imageUri);
				}
				break;
			//从相册返回
			case PHOTO_PICKED_WITH_DATA:
				// A null data intent leaves addImages unchanged, but the button state is still
				// refreshed below.
				if (data!=null) {
					ArrayList<String> filepath = data.getStringArrayListExtra("filepath");
					addImages.clear();
					for(int i=0;i<filepath.size();i++){
						addImages.add(filepath.get(i));
					}
					
					// canAddImage turns false only when the count equals MAX_COUNT exactly, for
					// example on the tenth image.
					if(MAX_COUNT==addImages.size()){
						canAddImage=false;
					}
					imageAdpter.notifyDataSetChanged();
				}
				activieHandBtn();
				break;
			case CUT_PHOTO:
				Log.d(TAG, "CROP_BIG_PICTURE: data = "+data);
				// The media scanner broadcast makes the new file visible to gallery apps;
				// filePath, set when the camera was launched, is the path that gets added.
				if(imageUri!=null){
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(imageUri);
					this.sendBroadcast(intent);
					Log.d(TAG, "裁剪后的图片路径："+filePath);
					addImages.add(filePath);
					
					if(MAX_COUNT==addImages.size()){
						canAddImage=false;
					}
					imageAdpter.notifyDataSetChanged();
					activieHandBtn();
				}
				break;
		}
	}
}
