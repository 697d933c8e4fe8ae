/*
 * Browses the device's external storage, lets the user tick up to MAX_COUNT files in the current
 * folder, and posts them in one multipart request to a disk upload URL chosen from the launching
 * intent's extras. The activity and SelectFileAdapter share one list, listData. showFileDir
 * refills that list for a folder and resets the selection, item clicks either toggle a file or
 * open a folder, and the back button moves up until ROOT_PATH, where it finishes. Uploading
 * combines the chosen files with setDataParams, which picks own-disk or share-disk parameters by
 * "diskType". uploadFile then shows progress and, on success, sets result code 2 and finishes.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.ts.phone.model.FileInfo;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FileUtil;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectLocalFileActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private static String TAG = "SelectLocalFileActivity";
	private ListView fileListView;
	private List<FileInfo> listData;
	private MyApplication app;
	private SelectFileAdapter adapter;
	private String currentPath, upFileUrl;
	private static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath();
	private ActionBar actionBar;
	private Button uploadBtn;
	private ProgressDialog dg;
	private Bundle bundle;
	private User myUser;
	public final static int REQUEST_UPFILE_TO_DISK = 1;
	/**
	 * Cap on chosen files; onItemClick undoes any tap that pushes the count past it.
	 */
	private static int MAX_COUNT = 9;
	/**
	 * Number of chosen files in listData; changeSelectCount recomputes it and showFileDir resets
	 * it to 0 on every folder change.
	 */
	private int hasSelect = 0;
	private TextView actionbarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_listview);
		app = MyApplication.getInstance();
		app.addActivity(this);
		// initView must run first, because showFileDir in initData writes uploadBtn, which
		// initCustomActionBar creates.
		initView();
		initData();
	}

	public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
		FileInfo fileInfo = listData.get(i);
		// Files toggle their choose flag. For example, with 9 already chosen, a tenth tap makes
		// the count 10, changeSelectCount shows the limit toast, and then the flag is cleared and
		// the count returns to 9.
		if (fileInfo.isFile()) {
			fileInfo.setChoose(!fileInfo.isChoose());
			adapter.refreshView(i);
			changeSelectCount();
			if (hasSelect > MAX_COUNT) {// 超过上限，撤销本次选择
				fileInfo.setChoose(false);
				adapter.refreshView(i);
				hasSelect--;
			}
		} else {
			// Opening a folder discards every choice, because showFileDir rebuilds the list from
			// scratch.
			currentPath = fileInfo.getAbsoluePath();
			showFileDir(currentPath);
			actionbarTitle.setText(currentPath);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// At the root, back leaves the activity instead of moving up.
			if (ROOT_PATH.equals(currentPath)) {// 已到达根目录
				finish();
			} else {
				currentPath = FileUtil.cutLastSegmentOfPath(currentPath);
				Log.d(TAG, "back path:" + currentPath);
				// When the shortened path is the root again, the title goes back to the root label
				// instead of showing the raw path.
				if (ROOT_PATH.equals(currentPath)) {
					currentPath = ROOT_PATH;
					actionbarTitle.setText("SD卡");
				} else {
					actionbarTitle.setText(currentPath);
				}

				showFileDir(currentPath);
			}

			break;
		case R.id.confirmUploadBtn:
			insertDiskFile();
			break;
		}
	}

	private void initView() {
		initCustomActionBar();
		dg = new ProgressDialog(this);
		dg.setTitle("提示");
		dg.setIndeterminate(false);
		// Horizontal style, so the percentages passed to setProgress in uploadFile are visible.
		dg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dg.setCancelable(false);
		fileListView = (ListView) findViewById(R.id.simple_listview);
		fileListView.setOnItemClickListener(this);
	}

	private void initData() {
		myUser = app.getUserInfo();
		bundle = getIntent().getExtras();
		listData = new ArrayList<FileInfo>();
		currentPath = ROOT_PATH;
		initAdapter(fileListView, listData);
		showFileDir(currentPath);
	}

	private void changeSelectCount() {
		// The count is rebuilt from every flag rather than adjusted by one, so it always matches
		// listData after a toggle.
		hasSelect = 0;
		for (FileInfo fileInfo : listData) {
			if (fileInfo.isChoose())
				hasSelect++;
		}
		if (hasSelect > 0) {
			if (hasSelect > MAX_COUNT) {
				Util.t(this, "最多选择" + MAX_COUNT + "张图片！");
			} else {
				uploadBtn.setText("确定" + "(" + hasSelect + "/" + MAX_COUNT + ")");
			}

		} else {
			uploadBtn.setText("确定");
		}
	}

	private void showFileDir(String path) {
		// listData is the adapter's own list, so clearing and refilling it and then calling
		// notifyDataSetChanged redraws the rows.
		listData.clear();
		hasSelect = 0;
		uploadBtn.setText("确定");
		// 过滤隐藏文件
		FileFilter ff = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Hidden entries are excluded from the listing.
				return !pathname.isHidden();
			}
		};
		List<File> fileList = FileUtil.getFileListByDirPath(path, ff);
		for (File file : fileList) {
			FileInfo fileInfo = new FileInfo();
			fileInfo.setFileName(file.getName());
			fileInfo.setAbsoluePath(file.getAbsolutePath());
			fileInfo.setFile(file.isFile());
			fileInfo.setChoose(false);
			listData.add(fileInfo);
		}
		adapter.notifyDataSetChanged();
	}

	private void initAdapter(ListView listview, List<FileInfo> list) {
		adapter = new SelectFileAdapter(this, listview, list);
		listview.setAdapter(adapter);
	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.activity_selectlocalfile_bar);
		TextView title = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		actionbarTitle = title;
		title.setText("SD卡");
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		uploadBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.confirmUploadBtn);
		backBtn.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
	}

	private void insertDiskFile() {
		// Nothing is sent unless at least one file is chosen.
		if (hasSelect > 0) {
			RequestParams params = new RequestParams();
			setFileParams(params);
			upFileUrl = setDataParams(params, bundle, myUser);
			uploadFile(this, dg, params, upFileUrl);
		} else {
			Util.t(this, "请选择要上传的图片！");
		}
	}

	private void setFileParams(RequestParams params) {
		for (int i = 0; i < listData.size(); i++) {
			if (listData.get(i).isChoose()) {
				Log.d(TAG, "up choose file:" + listData.get(i).getAbsoluePath());
				File file = new File(listData.get(i).getAbsoluePath());
				// Part names use list position plus one, so they can skip numbers; for example,
				// choosing rows 0 and 3 sends "file1" and "file4".
				params.addBodyParameter("file" + (i + 1), file);
			}
		}
	}

	// 网盘上传参数，返回上传地址（SelectPhotoActivity上传图片也用）
	static String setDataParams(RequestParams params, Bundle bundle, User myUser) {
		// Any diskType other than NetworkDiskListActivity.TYPE_OF_NETDISK gets the share-disk
		// parameters and URL.
		int diskType = bundle.getInt("diskType");
		if (NetworkDiskListActivity.TYPE_OF_NETDISK == diskType) {
			return setMyDiskParams(params, bundle, myUser);
		} else {
			return setShareDiskParams(params, bundle, myUser);
		}
	}

	private static String setMyDiskParams(RequestParams params, Bundle bundle, User myUser) {
		// The user and path values go in the query string, while the files go in the request body.
		params.addQueryStringParameter("myId", ""
				+ myUser.getUserMyId());
		params.addQueryStringParameter("myType",
				"" + myUser.getUserType());
		params.addQueryStringParameter("userId",
				myUser.getUserID());
		params.addQueryStringParameter("sl_id", ""
				+ myUser.getSchoolID());
		params.addQueryStringParameter("path", ""
				+ bundle.getString("path"));
		return ConstantData.UP_MYDISK_FILE;
	}

	private static String setShareDiskParams(RequestParams params, Bundle bundle, User myUser) {
		params.addQueryStringParameter("myId", ""
				+ myUser.getUserMyId());
		params.addQueryStringParameter("c_id", ""
				+ myUser.getCampusID());
		// The parent and disk ids are read as longs from the same bundle that started this
		// activity.
		params.addQueryStringParameter("p_id", ""
				+ bundle.getLong("p_id"));
		params.addQueryStringParameter("sd_id", ""
				+ bundle.getLong("sd_id"));
		return ConstantData.UP_SHAREDISK_FILE;
	}

	/**
	 * Static so other activities can call it with their own dialog and parameters; on success it
	 * finishes whichever activity is passed in.
	 */
	static void uploadFile(final Activity activity, final ProgressDialog dg, RequestParams params, String url) {
		HttpUtils http = new HttpUtils(60000);
		Log.d(TAG, "url:" + url);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					public void onFailure(HttpException error, String msg) {
						Log.d(TAG, "上传失败原因：" + msg + "  error:"
								+ error.toString());
						Toast.makeText(activity, "上传失败",
								Toast.LENGTH_SHORT).show();
						dg.dismiss();
					}

					public void onLoading(long total, long current,
							boolean isUploading) {
						if (isUploading) {
							// Percentage of bytes sent; for example, 512 of 1024 gives 50. The bar
							// is held at 99 so it never shows complete before onSuccess dismisses
							// it.
							int progress = (int) (100 * current / total);
							if (progress == 100) {
								progress = 99;
							}
							dg.setProgress(progress);
						} else {
							Log.d(TAG, "not isUploding");
						}
					}

					public void onStart() {
						// The dialog shown here is dismissed in both onFailure and onSuccess.
						dg.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Toast.makeText(activity, "上传成功",
								Toast.LENGTH_SHORT).show();
						dg.dismiss();
						Intent intent = new Intent();
						// Result code 2 tells the caller the upload succeeded; on failure the
						// activity stays open so the user can try again.
						activity.setResult(2, intent);
						activity.finish();
					}
				});
	}

	/**
	 * Adapter over the same listData instance the activity edits, so changes show after
	 * notifyDataSetChanged or refreshView.
	 */
	class SelectFileAdapter extends BaseAdapter {
		private List<FileInfo> data;
		private LayoutInflater inflater;
		private ListView listView;
		private ViewHolder viewHolder;

		public SelectFileAdapter(Context context, ListView listView,
				List<FileInfo> data) {
			this.listView = listView;
			this.data = data;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated once and their child views are stored in a ViewHolder tag;
			// recycled rows reuse the tag instead of searching for the views again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_selectfile,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.fileTypeIv = (ImageView) convertView
						.findViewById(R.id.file_type_iv);
				viewHolder.fileTitleTv = (TextView) convertView
						.findViewById(R.id.file_title);
				viewHolder.selectImage = (ImageView) convertView
						.findViewById(R.id.selectImage);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			FileInfo fileInfo = data.get(position);
			setFileIcon(viewHolder.fileTypeIv, fileInfo);
			viewHolder.fileTitleTv.setText(fileInfo.getFileName());
			// Only files show a check mark; folders hide it because they cannot be chosen.
			if (fileInfo.isFile()) {
				viewHolder.selectImage.setVisibility(View.VISIBLE);
				if (fileInfo.isChoose()) {
					viewHolder.selectImage
							.setImageResource(R.drawable.gou_selected);
				} else {
					viewHolder.selectImage
							.setImageResource(R.drawable.gou_normal);
				}
			} else {
				viewHolder.selectImage.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Redraws just the check mark of the visible row instead of rebinding the whole list. The
		 * child index is the list position minus the first visible position, so index 12 with 10
		 * first visible is child 2.
		 */
		public void refreshView(int index) {
			int visiblePos = listView.getFirstVisiblePosition();
			View view = listView.getChildAt(index - visiblePos);
			ViewHolder holder = (ViewHolder) view.getTag();
			if (data.get(index).isChoose()) {
				holder.selectImage.setImageResource(R.drawable.gou_selected);
			} else {
				holder.selectImage.setImageResource(R.drawable.gou_normal);
			}
		}

		private void setFileIcon(ImageView fileTypeIv, FileInfo fileInfo) {
			if (fileInfo.isFile()) {
				String fileName = FormatUtils.getSoapString(fileInfo
						.getFileName());
				// Lowercasing lets "PHOTO.JPG" match ".jpg". Unknown extensions get
				// R.drawable.ini, and folders get R.drawable.floder.
				fileName = fileName.toLowerCase(Locale.getDefault());
				if (fileName.endsWith(".txt") || fileName.endsWith(".text")) {
					fileTypeIv.setBackgroundResource(R.drawable.text);
				} else if (fileName.endsWith(".jpg")
						|| fileName.endsWith(".jpeg")) {
					fileTypeIv.setBackgroundResource(R.drawable.jpeg);
				} else if (fileName.endsWith(".png")) {
					fileTypeIv.setBackgroundResource(R.drawable.png);
				} else if (fileName.endsWith(".xls")
						|| fileName.endsWith(".xlsx")) {
					fileTypeIv.setBackgroundResource(R.drawable.xlsx_win);
				} else if (fileName.endsWith(".doc")
						|| fileName.endsWith(".docx")) {
					fileTypeIv.setBackgroundResource(R.drawable.docx_win);
				} else if (fileName.endsWith(".ppt")
						|| fileName.endsWith(".pptx")) {
					fileTypeIv.setBackgroundResource(R.drawable.pptx_win);
				} else {
					fileTypeIv.setBackgroundResource(R.drawable.ini);
				}
			} else {
				fileTypeIv.setBackgroundResource(R.drawable.floder);
			}
		}
	}

	/**
	 * Row views kept as each row's tag, so getView and refreshView can reach them without
	 * searching the view tree.
	 */
	static class ViewHolder {
		TextView fileTitleTv;
		ImageView fileTypeIv;
		public ImageView selectImage;
	}

}
