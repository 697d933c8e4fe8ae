/*
 * Shows a class's students in a grid with round-cornered photos. Tapping a student opens a popup
 * menu of growth types, and picking a type opens either a web page or StuGrowDetail for that
 * student. onCreate sets up the progress dialog, the popup and the image loader, then one
 * background task fetches both the class's students and the growth types. When the task finishes,
 * it fills the popup list, removes students whose s_myid repeats, and binds the grid. A grid tap
 * stores the student's id and name in mS_myid and mS_name, and the popup's item handler reads
 * them, so a student is always picked before a type.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;

import java.util.List;
import java.util.Map;

public class StuGrowInfo extends Activity implements View.OnClickListener {

	private MyApplication app;

	private GridView gridview;
	/**
	 * Class id taken from the "cl_id" extra; it is sent with the student query and passed on to
	 * both target screens.
	 */
	private String mCl_id;
	private ProgressDialog dg;

	private static final String TAG = "StuGrowInfo";
	/**
	 * Written by the grid's item click and read by the popup's item click, together with mS_name;
	 * both stay null until a student is tapped.
	 */
	private String mS_myid;
	private String mS_name;

	/**
	 * Built once in initPop and reused for every student tap; mView is its content, holding the
	 * lvGroup list.
	 */
	private PopupWindow mPopWin;
	private View mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);

		app = MyApplication.getInstance();
		app.addActivity(StuGrowInfo.this);

		setContentView(R.layout.stugrow_list);
		ImageView refreshImg = (ImageView) findViewById(R.id.clszuoye_head_refresh);
		// This screen loads its data only once, from onCreate, and the shared header's refresh
		// icon is hidden.
		refreshImg.setVisibility(View.GONE);
		gridview = (GridView) findViewById(R.id.stugrow_content);
		
		Intent i = getIntent();
		mCl_id = i.getStringExtra("cl_id");
		
		TextView header_title = (TextView) findViewById(R.id.clszuoye_head_title);
		header_title.setText(i.getStringExtra("cl_name") + "学生列表");
		
		ImageView header_back = (ImageView) findViewById(R.id.clszuoye_back);
		header_back.setOnClickListener(this);

		// initPop must run before getStuGrowType because onPostExecute looks up lvGroup inside
		// mView, and the image loader must be set up before the grid adapter displays photos.
		initPop();
		Util.initImageLoader(this);
		
		getStuGrowType();

	}

	/**
	 * The 200x250 size given to the constructor is then replaced by half the screen width and a
	 * wrap-content height; for example, a 1080 px wide screen gives a 540 px wide popup.
	 */
	private void initPop() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 引入窗口配置文件
		mView = inflater.inflate(R.layout.group_list, null);
		// 创建PopupWindow对象
		mPopWin = new PopupWindow(mView, 200, 250);
		// 需要设置一下此参数，点击外边可消失
		mPopWin.setFocusable(true);
		// 设置动画效果
		mPopWin.setAnimationStyle(R.style.AnimBottom);

		// 获取屏幕的宽度，让widows的宽度是屏幕的一半
		WindowManager wMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wMgr.getDefaultDisplay().getWidth();
		mPopWin.setWidth(width / 2);
		mPopWin.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		mPopWin.setBackgroundDrawable(new BitmapDrawable());
	}

	private void getStuGrowType() {
		new AsyncTask<Void, Void, Void>() {
			
			// Rows from the two requests, one map per row, keyed by field names such as s_myid,
			// s_name, s_photo, sgid and sgname.
			List<Map<String,Object>> list;
			List<Map<String,Object>> stuGrowthTypeList;

			@Override
			protected void onPreExecute() {
				dg.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils util = new SoapUtils();
				// Both requests run one after the other in the same background call: students by
				// class id and the user's campus id, then the growth types with no arguments.
				list = util.get("getStuByClass", mCl_id, app.getUserInfo().getCampusID());
				stuGrowthTypeList = util.get("getGrowTypes");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				// The popup list and the grid are set up only when at least one student came back;
				// otherwise the grid stays empty.
				if(list.size() > 0){ 
					ListView listView = (ListView) mView.findViewById(R.id.lvGroup);
					SimpleAdapter adapter = new SimpleAdapter(StuGrowInfo.this, stuGrowthTypeList, R.layout.group_item_view, new String[]{"sgname"}, new int[]{R.id.groupItem});
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							String sgid = stuGrowthTypeList.get(position).get("sgid").toString();
							
							// A type whose sgid is "701" opens WebActivity on a URL built from the
							// selected student and the user's fields; every other type opens
							// StuGrowDetail with class, student and type extras.
							if("701".equals(sgid)){
								User myUser = app.getUserInfo();
								
								Intent intent = new Intent();
								String url = ConstantData.GET_STU_DOCUMENT + "?s_myid=" + mS_myid
										+ "&s_name=" + mS_name
										+ "&c_id=" + myUser.getCampusID()
										+ "&cl_id=" + mCl_id
										+ "&sl_id=" + myUser.getSchoolID()
										+ "&ss_id=" + myUser.getSsid()
										+ "&sl_name=" + myUser.getSchoolName()
										+ "&ss_name=" + myUser.getSsName();
								
								intent.putExtra("url", url);
								intent.setClass(StuGrowInfo.this, WebActivity.class);
								startActivity(intent);
								
							}else{
								Intent intent = new Intent(StuGrowInfo.this,StuGrowDetail.class);
								intent.putExtra("cl_id", mCl_id);
								intent.putExtra("s_myid", mS_myid);
								intent.putExtra("sgid", sgid);
								intent.putExtra("sgname", stuGrowthTypeList.get(position).get("sgname").toString());
								intent.putExtra("s_name", mS_name);
								startActivity(intent);
							}
							// The popup is closed after the launch so it is not still open when
							// the user returns here.
							if (mPopWin.isShowing()) {
								mPopWin.dismiss();
							}
						}
					});
					
					// 去掉 s_myid 重复的学生
					for (int i = 0; i < list.size()-1; i++) {
						  String e_id1 = list.get(i).get("s_myid").toString();
						  // The inner loop runs from the end down to i+1, so removing index j
						  // never shifts rows that are still to be compared, and the first row
						  // with each id is kept; for ids [A,B,A,C,B], i=0 removes index 2 giving
						  // [A,B,C,B], then i=1 removes index 3 giving [A,B,C].
						  for (int j = list.size()-1; j > i; j--) {
						    String e_id2 = list.get(j).get("s_myid").toString();
						    if(e_id1.equals(e_id2)) {
						      list.remove(j);
						    }
						  }
						}
					
					// The adapter receives the same list the click handler below indexes, so grid
					// positions match list indices.
					ImageAdapter badapter = new ImageAdapter(StuGrowInfo.this, list);
					gridview.setAdapter(badapter);
					
					gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
							Log.d("StuGrow", "x:"+v.getX());
							Log.d("StuGrow", "Y:"+v.getY());
							
							mS_myid = list.get(position).get("s_myid").toString();
							mS_name = list.get(position).get("s_name").toString();
							
							WindowManager wmg = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
							int width1 = wmg.getDefaultDisplay().getWidth();
							int width2 = wmg.getDefaultDisplay().getWidth();
							
							// x centres the popup horizontally: on a 1080 px screen with a 540 px
							// popup, x = 270. Its height was set to WRAP_CONTENT (-2), so with a
							// 1920 px screen height flag_y = (1920+2)/2 = 961.
							int x = width1/2 - mPopWin.getWidth()/2;
							int y = width2 - mPopWin.getWidth();
							int flag_y = (wmg.getDefaultDisplay().getHeight() - mPopWin.getHeight())/2; 
							// With BOTTOM|LEFT gravity, x is measured from the left edge and
							// flag_y from the bottom edge.
							mPopWin.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, x, flag_y);
						}
					});
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		// Only the header's back arrow is handled, and it closes the activity.
		switch(v.getId()){
			case R.id.clszuoye_back:
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Grid adapter in which each cell shows a student's photo and name; photos load through the
	 * image loader with default_face while loading, for an empty URI or on failure, are cached in
	 * memory and on disk, and are drawn with 20 px rounded corners.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private List<Map<String,Object>> list;
		private DisplayImageOptions options;
		private int width;

		public ImageAdapter(Context c, List<Map<String,Object>> list) {
			this.mContext = c;
			this.list = list;
			this.options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_face) // 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.default_face) // 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.default_face) // 设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
					.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(20)) // 设置成圆角图片
					.build(); // 创建配置过的DisplayImageOption对象
			width = MyApplication.getDisplayMetrics().widthPixels / 3;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * The grid's click handler reads rows from the activity's list by position, not through
		 * getItem.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled convertView keeps its ViewHolder as its tag, so the two child views are
		 * looked up only when a cell is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.stugrow_list_item, parent, false);
				holder.s_photo = (ImageView) convertView.findViewById(R.id.stugrow_photo);
				holder.s_name = (TextView) convertView.findViewById(R.id.stugrow_sName);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// A non-empty photo path is prefixed with WEBPLAT_URL; an empty one is passed
			// unchanged, and the options show default_face for it.
			String photo = list.get(position).get("s_photo").toString();
			if(!photo.equals(""))
				photo = ConstantData.WEBPLAT_URL + photo;
			ImageLoader.getInstance().displayImage(photo, holder.s_photo, options);
			holder.s_name.setText(list.get(position).get("s_name").toString());
			return convertView;
		}

	}
	
	/**
	 * Holds one grid cell's name and photo views and is stored as that cell's tag.
	 */
	private class ViewHolder{
		private TextView s_name;
		private ImageView s_photo;
	}
	
}
