package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ts.phone.R;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选择图片(可多选)，返回filepath(图片绝对路径列表)
 */
public class SelectPhotoActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "SelectPhotoActivity";

	private static final int MAX_COUNT = 10;// 最多选择图片数

	private GridView gridView;
	private PhotoAdapter adapter;
	private List<String> photos = new ArrayList<String>();// 设备上的图片
	private ArrayList<String> selected;// 已选图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_select);
		Util.initImageLoader(this);
		// 复制一份：调用方收到结果时会先清空自己的列表
		selected = new ArrayList<String>();
		if (getIntent().getStringArrayListExtra("filepath") != null) {
			selected.addAll(getIntent().getStringArrayListExtra("filepath"));
		}
		initCustomActionBar();
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = photos.get(position);
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() >= MAX_COUNT) {
					Util.t(SelectPhotoActivity.this, "最多只能选择" + MAX_COUNT + "张图片");
				} else {
					selected.add(path);
				}
				adapter.notifyDataSetChanged();
			}
		});
		loadPhotos();
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		title.setText("选择图片");
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		Button okBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
		okBtn.setText("确定");
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			finishPick();
			break;
		default:
			break;
		}
	}

	/**
	 * 返回已选图片
	 */
	private void finishPick() {
		Intent data = new Intent();
		data.putStringArrayListExtra("filepath", selected);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 读取设备上的图片：媒体库，媒体库中没有时扫描图片文件夹(相机、图片、本应用拍照目录)
	 */
	private void loadPhotos() {
		new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> list = new ArrayList<String>();
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA }, null, null,
							MediaStore.Images.Media.DATE_MODIFIED + " desc");
				} catch (Exception e) {
					Log.d(TAG, "media store: " + e);
				}
				if (cursor != null) {
					while (cursor.moveToNext()) {
						list.add(cursor.getString(0));
					}
					cursor.close();
				}
				if (list.isEmpty()) {
					scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), list);
					scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), list);
					scan(new File(ConstantData.PHOTO_ROOT_DIR), list);
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<String> result) {
				Log.d(TAG, "photos: " + result.size());
				photos.clear();
				photos.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private static void scan(File dir, List<String> list) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (name.startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				scan(f, list);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
					|| name.endsWith(".gif") || name.endsWith(".bmp")) {
				list.add(f.getAbsolutePath());
			}
		}
	}

	class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectPhotoActivity.this).inflate(R.layout.item_selectphoto,
						parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			ImageView check = (ImageView) convertView.findViewById(R.id.iv);
			String path = photos.get(position);
			ImageLoader.getInstance().displayImage("file://" + path, image);
			check.setImageResource(selected.contains(path) ? R.drawable.gou_selected : R.drawable.gou_normal);
			return convertView;
		}
	}
}
