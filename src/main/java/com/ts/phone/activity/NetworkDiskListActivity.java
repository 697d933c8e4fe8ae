/*
 * Browses two server-backed disks: a personal one navigated by path strings and a shared one
 * navigated by folder ids. Each disk shows pages of entries fetched over SOAP in a pull-to-refresh
 * list. Every navigation step (folder tap, back key, disk switch, upload return) first updates the
 * location fields and then calls refreshList, which clears the list and runs getData; getData
 * chooses the remote call from curDiskType, sdId, path and p_id and appends what comes back.
 * Tapping a file maps it to a local copy under DISK_ROOT_PATH: an existing copy is opened,
 * otherwise storage permission is requested and downFile fetches and then opens it. Uploads go
 * through an action sheet that starts a picker activity and passes it the current location.
 */
package com.ts.phone.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.impl.OnItemClickListener;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FileUtil;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.PermissionUtil;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.AlertView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * The location fields below are shared state read by getData, the item click handler and the
 * upload menu, so they must be set before refreshList is called.
 */
public class NetworkDiskListActivity extends Activity implements View.OnClickListener{
	public static final int TYPE_OF_NETDISK = 1;	// 网盘类型：我的网盘
	public static final int TYPE_OF_SHAREDISK = 2;	// 网盘类型：共享网盘
	
	private static final int TYPE_OF_FILE = 1;	// 文件类型：文件
	private static final int TYPE_OF_FOLDER = 2; // 文件类型：文件夹
	
	private static String TAG = "NetworkDiskListActivity";
	/**
	 * Starts as the external storage root; initData appends the app folder and "/Disk/", and
	 * setRootPath then points it at the MyDisk/ or ShareDisk/ subfolder of the current disk.
	 */
	private String DISK_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/";
	private String diskBasePath; // 本地网盘根目录（不含 MyDisk/ShareDisk）
	private User myUser;
	private MyApplication app;
	private ActionBar actionBar;
	private Button myDiskBtn; // 我的网盘按钮
	private Button shareDiskBtn; // 共享网盘按钮
	private Button uploadBtn; // 上传按钮
	/**
	 * rctype and name keep their initData values (0 and "") and are sent unchanged as filters of
	 * the personal disk query.
	 */
	private int rctype; // 资源类型
	private String path;  // 资源路径 
	private String prePath; // 查看上一目录
	private String localPath; // 本地文件路径
	private String fileUrl; // 服务器文件路径
	private String name; // 文件名
	/**
	 * Holds the p_id values saved on the way down into shared subfolders; backPath pops it to go
	 * up one level.
	 */
	private Stack<Long> preSdsid;  // 共享网盘的父目录栈
	private int sdId; // 共享目录ID，
	private long p_id; // 父目录的sds_id
	/**
	 * Offset of the next page. getData advances it by the number of rows received, and a full
	 * refresh resets it to 0. With size 20, a first load of 20 rows sets it to 20, so a pull-up
	 * then asks for rows from 20.
	 */
	private int begin = 0; // 列表起始位置
	private int size = 20; // 列表项个数
	private int curDiskType; // 当前列表类型，1：我的网盘，2：共享网盘
	private RelativeLayout rl; // 加载文件进度界面
	private PullToRefreshListView mPullToRefreshListView;
	private ProgressDialog dg; // 获取网盘列表时提示
	private ProgressDialog downProDialog; // 下载时提示
	private List<Map<String, Object>> dataList; // 数据容器
	private NetworkDiskAdapter adapter; // 数据适配器
	private Map<String, Object> selectedMap;
	private AlertView alertView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must run before initView, because initView ends in refreshList, which needs
		// dataList, path and the disk folders already set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_refresh_listview);
		app = MyApplication.getInstance();
		app.addActivity(this);
		
		initData();
		initDg();
		initView();
	}
	
	@Override
	public void onClick(View v) {
		// The disk switch buttons exist only for user type 1 (see initCustomActionBar); switching
		// disk changes curDiskType, the local root and the list, while path, sdId and p_id keep
		// their values.
		switch (v.getId()) {
		case R.id.back:
			backPath();
			break;
		case R.id.my_networkdisk_btn:
			curDiskType = TYPE_OF_NETDISK;
			myDiskBtn.setBackgroundResource(R.drawable.select_yes_latest);
			shareDiskBtn.setBackgroundResource(R.drawable.select_no_hottest);
			setRootPath();
			refreshList();
			break;
		case R.id.share_networkdisk_btn:
			curDiskType = TYPE_OF_SHAREDISK;
			myDiskBtn.setBackgroundResource(R.drawable.select_no_latest);
			shareDiskBtn.setBackgroundResource(R.drawable.select_yes_hottest);
			setRootPath();
			refreshList();
			break;
		case R.id.addBtn:
			// In the shared disk an upload needs a target folder, so it is refused while the
			// shared folder list (sdId 0) is shown.
			if(0 == sdId && TYPE_OF_SHAREDISK == curDiskType)
				Util.t(this, "必须选择一个共享文件夹才能上传文件！");
			else
				showUpFileType();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// The back key is consumed and moves up one folder; the activity closes only when backPath
		// finds itself at the disk root.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPath();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 from the upload pickers reloads the list; any other result leaves the
		// list as it is.
		if(2 == resultCode){
			refreshList();
		}
	}
	
	/*
	 * 返回上一级目录
	 */
	private void backPath() {
		// At the root of either disk there is nowhere to go up to, so the screen closes. The
		// personal disk root is "/", and the shared disk root is the folder list with sdId 0.
		if (("/".equals(path) &&  TYPE_OF_NETDISK == curDiskType) || (0 == sdId && TYPE_OF_SHAREDISK == curDiskType))
			finish();
		else {
			// 我的网盘，返回上一级目录
			if(TYPE_OF_NETDISK == curDiskType){
				path = prePath;
				// Only one previous level is stored, so prePath is rebuilt from the new path by
				// dropping its last segment. Example: going back from "/12/34/56/" with prePath
				// "/12/34/" sets path to "/12/34/"; the split gives "", "12", "34", the loop adds
				// only "12/", and prePath becomes "/12/".
				String[] tem = path.split("/");
				prePath = "/";
				if(tem.length > 2){
					for(int i=1; i<tem.length-1; i++){
						prePath += tem[i] + "/";
					}
				}
				Log.d(TAG, "返回到上层目录,上层目录的目录为：" + prePath);
			}
			// 共享网盘，返回上一级目录
			else {
				// p_id 0 means the list shows the top level of a shared folder, so going back
				// leaves that folder and shows the shared folder list again. Otherwise the parent
				// id saved on entry is taken from the stack.
				if(0 == p_id){
					sdId = 0;
				}else{
					p_id = preSdsid.pop();
				}
				Log.d(TAG, "返回到上层目录,上层目录的目录为：" + p_id);
			}
			refreshList();
		}
	}
	
	/**
	 * 初始化自定义Action菜单
	 */
	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		// User type 1 gets the two-disk bar with switch buttons. Other users get a titled bar with
		// only back and upload, so myDiskBtn and shareDiskBtn stay null for them and curDiskType
		// stays on the personal disk.
		if(1 == myUser.getUserType()){
			actionBar.setCustomView(R.layout.activity_networkdisk_list_bar);
			Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
			backBtn.setOnClickListener(this);
			myDiskBtn = (Button)actionBar.getCustomView().findViewById(R.id.my_networkdisk_btn);
			shareDiskBtn = (Button)actionBar.getCustomView().findViewById(R.id.share_networkdisk_btn);
			uploadBtn = (Button)actionBar.getCustomView().findViewById(R.id.addBtn);
			myDiskBtn.setBackgroundResource(R.drawable.select_yes_latest);
			shareDiskBtn.setBackgroundResource(R.drawable.select_no_hottest);
			myDiskBtn.setOnClickListener(this);
			shareDiskBtn.setOnClickListener(this);
			uploadBtn.setOnClickListener(this);
		}else{
			actionBar.setCustomView(R.layout.top_center_back_add_bar);
			TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
			String title = getResources().getString(R.string.my_networkdisk);
			titleTv.setText(title);
			Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
			uploadBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
			uploadBtn.setOnClickListener(this);
			backBtn.setOnClickListener(this);
		}
	}
	
	/*
	 * 初始化进度条
	 */
	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
		
		// A horizontal 0–100 bar that cannot be cancelled, so it stays up until a download
		// callback dismisses it.
		downProDialog = new ProgressDialog(this);
		downProDialog.setTitle("提示");
	    downProDialog.setMessage("开始下载");
	    // 设置对话框显示进度的风格    这里设置为水平显示
	    downProDialog.setIndeterminate(false);
	    downProDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    downProDialog.setCancelable(false);
	    downProDialog.setMax(100);
	}
	
	/*
	 * 初始化
	 */
	private void initView() {
		initCustomActionBar();
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);
		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				if (refreshView.isHeaderShown()) {
					begin = 0;
					getData(0);
				} else {
					getData(1);
				}
			}
		});
		
		initAdapter(mPullToRefreshListView, dataList);
		
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// This listener numbers the first data row 1, so one is subtracted to index
				// dataList.
				selectedMap = dataList.get(arg2-1);
				int rctype = FormatUtils.getSoapInt(selectedMap.get("rctype"));
				if (TYPE_OF_FILE == rctype) {
					// 共享网盘的文件地址在src中(同setFileIcon)
					String fullpath = FormatUtils.getSoapString(selectedMap.get(TYPE_OF_NETDISK == curDiskType ? "fullpath" : "src"));
					localPath = DISK_ROOT_PATH + fullpath; // 本地路径同服务器路径，不同目录下的同名文件互不覆盖
					fileUrl = ConstantData.WEBPLAT_URL + fullpath;
					File file = new File(localPath);
					// 如果已经下载，那么打开即可
					if (file.exists()) {
						Intent intent = FileUtil.openFile(NetworkDiskListActivity.this, localPath);
						startActivity(intent);
					}
					// 其他方式，直接下载打开
					else {
						// localPath and fileUrl are stored in fields first because the download
						// starts later, possibly from the permission callback, and reads them from
						// there.
						requestPermission(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, PermissionUtil.PERMISSIONS_REQUEST_STORAGE);
					}
				} else {
					if(TYPE_OF_NETDISK == curDiskType){
						// Entering a personal folder: the row's "path" is its parent directory and
						// becomes prePath. The new path is parent + nd_id + "/", so "/12/" with id
						// 34 gives "/12/34/".
						prePath = FormatUtils.getSoapString(selectedMap.get("path")); // 当前目录的上层目录
						path = FormatUtils.getSoapString(selectedMap.get("path")) + FormatUtils.getSoapString(selectedMap.get("nd_id")) + "/";
					}else{
						// Entering a shared folder saves the current p_id for backPath. The first
						// step from the folder list only sets sdId (p_id stays 0); each later step
						// sets p_id to the tapped row's sds_id.
						preSdsid.push(p_id);
						if(0 == sdId){
							sdId = FormatUtils.getSoapInt(selectedMap.get("sd_id"));
						}else{
							p_id = FormatUtils.getSoapInt(selectedMap.get("sds_id"));
						}
					}
					refreshList();
				}
			}
		});
		
		refreshList();
	}
	
	/*
	 * 初始化数据容器
	 */
	private void initData() {
		myUser = app.getUserInfo();
		// The adapter is built on this same list object, so later clear and add calls show after
		// notifyDataSetChanged.
		dataList = new ArrayList<Map<String, Object>>();
		rctype = 0;
		path = "/";
		name = "";
		preSdsid = new Stack<Long>();
		sdId = 0;
		p_id = 0;
		curDiskType = TYPE_OF_NETDISK;
		DISK_ROOT_PATH += getResources().getString(R.string.en_name) + "/Disk/";  
		// diskBasePath keeps the root without a disk subfolder, so setRootPath can switch between
		// MyDisk/ and ShareDisk/ without appending twice.
		diskBasePath = DISK_ROOT_PATH;
		File file = new File(DISK_ROOT_PATH + "MyDisk/");
		if (!file.exists()) {
			Log.d(TAG, "创建文件:"+file);
			file.mkdir();
		}
		file = new File(DISK_ROOT_PATH + "ShareDisk/");
		if (!file.exists()) {
			Log.d(TAG, "创建文件:"+file);
			file.mkdir();
		}
		setRootPath();
	}
	
	/*
	 * 设置默认路径
	 */
	private void setRootPath(){
		// Runs after each change of curDiskType, so that a later file tap builds localPath inside
		// the folder of the current disk.
		if(TYPE_OF_NETDISK == curDiskType)
			DISK_ROOT_PATH = diskBasePath + "MyDisk/";
		else
			DISK_ROOT_PATH = diskBasePath + "ShareDisk/";
	}
	
	/*
	 * 刷新列表
	 */
	private void refreshList() {
		begin = 0;
		// The list is emptied and the loading overlay shown before the request starts;
		// onPostExecute hides the overlay whatever the outcome.
		dataList.clear();
		rl.setVisibility(View.VISIBLE);
		getData(0);
	}
	
	/*
	 * 初始化数据适配器
	 */
	private void initAdapter(PullToRefreshListView listview, List<Map<String, Object>> list) {
		adapter = new NetworkDiskAdapter(this, list);
		listview.setAdapter(adapter);
	}
	
	/*
	 * 设置文件图标
	 */
	private void setFileIcon(ImageView fileTypeIv, Map<String, Object> map, ImageLoader imageLoader, DisplayImageOptions options) {
		// Folders get a fixed icon. Files are matched by lowercase extension, and image files show
		// a thumbnail loaded from the server with the adapter's options.
		int rctype = FormatUtils.getSoapInt(map.get("rctype"));
		if (TYPE_OF_FOLDER == rctype)
			fileTypeIv.setImageResource(R.drawable.floder);
		else {
			String fileName = FormatUtils.getSoapString(map.get("name"));
			fileName = fileName.toLowerCase(Locale.getDefault());
			if (fileName.endsWith(".txt") || fileName.endsWith(".text")) {
				fileTypeIv.setImageResource(R.drawable.text);
			} else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png")) {
				String path = "";
				if(TYPE_OF_NETDISK == curDiskType)
					path = FormatUtils.getSoapString(map.get("fullpath"));
				else
					path = FormatUtils.getSoapString(map.get("src"));
				imageLoader.displayImage(ConstantData.WEBPLAT_URL + path, fileTypeIv, options);
			} else if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx"))
				fileTypeIv.setImageResource(R.drawable.xlsx_win);
			else if (fileName.endsWith(".doc") || fileName.endsWith(".docx"))
				fileTypeIv.setImageResource(R.drawable.docx_win);
			else if (fileName.endsWith(".ppt") || fileName.endsWith(".pptx"))
				fileTypeIv.setImageResource(R.drawable.pptx_win);
			else
				fileTypeIv.setImageResource(R.drawable.ini);
		}
	}
	
	/*
	 * 获取列表数据，refreshType：0 下拉刷新，1 上拉加载更多
	 */
	private void getData(final  int refreshType) {
		// The SOAP call runs off the UI thread; dataList and the adapter are touched only in
		// onPostExecute, back on the UI thread.
		new AsyncTask<Void, Void, Void>() {

			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				// Three queries are possible: the personal disk by path; the shared folder list
				// while sdId is 0; otherwise the children of p_id inside shared folder sdId. Each
				// one passes begin and size for paging.
				if(TYPE_OF_NETDISK == curDiskType)
					resultList  = soapUtils.get("getMydiskList", myUser.getUserType(), myUser.getUserMyId(), rctype,  path, name,  begin, size); // 获取我的网盘列表
				else{
					if(0 == sdId)
						resultList  = soapUtils.get("getShareFolder", myUser.getUserMyId(), myUser.getCampusID(), begin, size); // 获取共享网盘列表
					else
						resultList = soapUtils.get("getChildFileList", sdId, p_id, begin, size);// 获取共享网盘某个父目录的子文件列表
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				rl.setVisibility(View.GONE);
				// On a load failure the rows already shown are kept and only the refresh indicator
				// is stopped.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE){
					Toast.makeText(NetworkDiskListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					mPullToRefreshListView.onRefreshComplete();
				}else if(soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(NetworkDiskListActivity.this, "此文件夹下没有子文件", Toast.LENGTH_SHORT).show();
					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {
					if (refreshType == 0) {
						dataList.clear();
					}
					// begin grows by the rows received; for example, pages of 20 and then 7 give
					// 27, so the next load-more asks for the rows after those.
					begin += resultList.size();
					for (int i = 0; i < resultList.size(); i++) {
						dataList.add(resultList.get(i));
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		}.execute();
	}
	 
	/*
	 * 下载文件（localPath 本地文件路径，fileUrl 服务器文件路径）
	 */
	public void downFile() {
        Log.d(TAG, "down file, localPath:" +localPath +" ;server url:" +fileUrl);
	    final HttpUtils http = new HttpUtils();
        http.download(fileUrl, localPath, true, true, new RequestCallBack<File>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // The dialog is first shown from a progress callback, so nothing is shown before
                // the download reports bytes.
                downProDialog.setMessage("正在尝试打开，请稍后……");
                downProDialog.show();
                // The percentage comes from bytes: 500 of 2000 gives 25. An unknown total (0 or
                // less) shows 0, and 100 is held back as 99 so the bar reaches 100 only in
                // onSuccess.
                int progress = total > 0 ? (int)(100 * current / total) : 0;
                if(100 == progress)
                    progress = 99;
                downProDialog.setProgress(progress);
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                Log.d(TAG, "down fail error:" +arg0.toString() +", arg1:" +arg1);
                new File(localPath).delete(); // 不留下载了一半的文件，否则再次点击会当作已下载直接打开
                Util.t(NetworkDiskListActivity.this, "文件下载异常，请重新下载！");
                downProDialog.dismiss();
            }

            @Override
            public void onSuccess(ResponseInfo<File> arg0) {
                downProDialog.setProgress(100);
                downProDialog.dismiss();
                // The downloaded file is opened through the same localPath and FileUtil.openFile
                // call used when the copy already existed.
                Intent intent = FileUtil.openFile(NetworkDiskListActivity.this, localPath);
                startActivity(intent);
            }
        });
	}
	
	/**
	 * 向系统请求授权
	 * @param permission 请求的权限
	 * @param requestCode 请求码
	 */
	@SuppressLint("NewApi")
	private void requestPermission(String[] permission, int requestCode) {
		// 尚未授权时才需要申请
		if (!PermissionUtil.isGranted(this, permission[0])) {
			// Only the first permission decides whether to ask. When it is already granted, the
			// download starts at once through nextAfterGranted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(NetworkDiskListActivity.this, permission[0]))
				Toast.makeText(NetworkDiskListActivity.this, "请允许" + PermissionUtil.getPermissionName (requestCode) + "权限的访问，否则会导致" + "功能不可用！", Toast.LENGTH_SHORT).show();
			requestPermissions (permission, requestCode);
		} else {
			nextAfterGranted(requestCode);
		}
	}
	
	/**
	 * 用户返回选择后的参数处理
	 * @param requestCode 请求码
	 * @param permissions 请求的权限
	 * @param grantResults 用户选择的结果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked; on a denial a toast is shown and no download starts.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			nextAfterGranted(requestCode);
		} else {
			Toast.makeText(NetworkDiskListActivity.this, "您拒绝了" + PermissionUtil.getPermissionName(requestCode) + "访问权限，请在设置中打开此应用的" + PermissionUtil.getPermissionName(requestCode) + "，才可使用此功能！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 已经获得授权（之前已授权或用户刚同意授权）
	 * @param requestCode 请求码
	 */
	private void nextAfterGranted(int requestCode) {
		// Both the already-granted path and the just-granted path come here, so they run the same
		// next step for each request code.
		switch (requestCode) {
		case PermissionUtil.PERMISSIONS_REQUEST_STORAGE:
			downFile();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示上传文件菜单
	 */
	private void showUpFileType() {
		// The array order fixes the positions handled in fileTypeItemClick: 0 for images, 1 for
		// local files.
		String[] types = {"图片", "本地文件"};
		alertView = new AlertView("选择上传文件类型", null, "取消", null, types, this, AlertView.Style.ActionSheet, fileTypeItemClick);
		alertView.show();
	}
	
	// 上传文件类型选择监听
	private OnItemClickListener fileTypeItemClick = new OnItemClickListener() {
		
		@Override
		public void onItemClick(Object o, int position) {
			// -1 为取消
			if(-1 != position){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Tells the picker where to upload: the path for the personal disk, or sd_id and
				// p_id for the shared disk, with sdId widened to long.
				bundle.putInt("diskType", curDiskType);
				if(TYPE_OF_NETDISK == curDiskType){
					bundle.putString("path", path);
				}else{
					bundle.putLong("p_id", p_id);
					bundle.putLong("sd_id", sdId);
				}
				// Both choices use request code 1. The list reloads on return only through the
				// result code check in onActivityResult.
				int requestCode = 0;
				if(0 == position){
					intent.setClass(NetworkDiskListActivity.this, SelectPhotoActivity.class);
					requestCode = 1;
					Log.d(TAG, "select image");
				}
				else if(1 == position){
					intent.setClass(NetworkDiskListActivity.this, SelectLocalFileActivity.class);
					requestCode = 1;
					Log.d(TAG, "select local file");
				}
				bundle.putInt("requestCode", requestCode);
				intent.putExtras(bundle);
				startActivityForResult(intent, requestCode);
			}
		}
	};
	
	/**
	 * 文件列表项优化
	 */
	static class ViewHolder {
		/**
		 * Each inflated row keeps one holder in its tag, so its child views are looked up only
		 * once.
		 */
		ImageView fileTypeIv;
		TextView fileTitleTv;
		TextView fileSizeTv;
		TextView fileUploadTimeTv;
	}
	
	/**
	 * 数据适配器
	 *
	 */
	class NetworkDiskAdapter extends SimpleAdapter{

		private List<Map<String, Object>> data;
		private ViewHolder viewHolder;
		private Context context;
		private DisplayImageOptions options; // 加载图片参数
		private ImageLoader imageLoader;

		public NetworkDiskAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
			// Row thumbnails are cached in memory and on disk, decoded as RGB_565 and faded in
			// over 300 ms; R.drawable.err is shown when a load fails.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.jpeg) // resource or drawable
			.showImageForEmptyUri(R.drawable.jpeg) // resource or drawable
			.showImageOnFail(R.drawable.err) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.resetViewBeforeLoading(true)
			// set image scale mode, supported EXACTLY、EXACTLY_STRETCHED、IN_SAMPLE_INT、IN_SAMPLE_POWER_OF_2、NONE
			.imageScaleType(ImageScaleType.EXACTLY)  
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300)).build();
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the holder stored in their tag; only new rows are inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_netdisk_list, null, true);
				viewHolder.fileTypeIv = (ImageView) convertView.findViewById(R.id.file_type_iv);
				viewHolder.fileTitleTv = (TextView) convertView.findViewById(R.id.file_title);
				viewHolder.fileSizeTv = (TextView) convertView.findViewById(R.id.file_size);
				viewHolder.fileUploadTimeTv = (TextView) convertView.findViewById(R.id.file_upload_time);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = data.get(position);
			String fileName = FormatUtils.getSoapString(map.get("name"));
			fileName.toLowerCase(Locale.getDefault());
			if(TYPE_OF_NETDISK == curDiskType){
				setFileIcon(viewHolder.fileTypeIv, map, imageLoader, options);
				viewHolder.fileTitleTv.setText(FormatUtils.getSoapString(map.get("name")));
				int rctype = FormatUtils.getSoapInt(map.get("rctype"));
				// Personal disk rows show the size only for files, and always show the upload
				// date.
				if(TYPE_OF_FOLDER == rctype){
					viewHolder.fileSizeTv.setVisibility(View.GONE);
				}else{
					viewHolder.fileSizeTv.setVisibility(View.VISIBLE);
					viewHolder.fileSizeTv.setText(FormatUtils.getSoapString(map.get("rcsize")));
				}
				viewHolder.fileUploadTimeTv.setVisibility(View.VISIBLE);
				viewHolder.fileUploadTimeTv.setText(FormatUtils.getSoapString(map.get("uploaddate")));
			}else{
				if(0 == sdId){
					// At the shared folder list every row is marked as a folder by writing rctype
					// into its map. This gives it the folder icon here and makes onItemClick treat
					// a tap as entering the folder.
					map.put("rctype", TYPE_OF_FOLDER);
					setFileIcon(viewHolder.fileTypeIv, map, imageLoader, options);
					viewHolder.fileTitleTv.setText(FormatUtils.getSoapString(map.get("name")));
					viewHolder.fileSizeTv.setVisibility(View.GONE);
					viewHolder.fileUploadTimeTv.setVisibility(View.GONE);
				}else{
					setFileIcon(viewHolder.fileTypeIv, map, imageLoader, options);
					viewHolder.fileTitleTv.setText(FormatUtils.getSoapString(map.get("name")));
					// Inside a shared folder the size is always hidden, and the date comes from
					// the "uploadDate" key, spelled differently from the personal disk's
					// "uploaddate".
					viewHolder.fileSizeTv.setVisibility(View.GONE);
					viewHolder.fileUploadTimeTv.setVisibility(View.VISIBLE);
					viewHolder.fileUploadTimeTv.setText(FormatUtils.getSoapString(map.get("uploadDate")));
				}
			}
			return convertView;
		}
	}
}
