/*
 * Shows one student's growth evaluations in a pull-to-refresh list, with one of two layouts chosen
 * by the logged-in user's type. For user type 1, the class id, student id and category id come
 * from the launching intent, and the list loads at once. For other types, the ids come from the
 * user record, and a first-level spinner is filled from the "getGrowthTypes" SOAP call. Choosing
 * an entry either loads evaluations directly or fetches second-level categories, whose selection
 * sets sgid and reloads. Each load runs in an AsyncTask and ends in a ListAdapter whose rows split
 * comment text into text and image views.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StuGrowDetail extends Activity implements OnClickListener,OnItemSelectedListener {
	/**
	 * Progress dialog shown by getTypeOneData and dismissed in the onPostExecute of both category
	 * loaders.
	 */
	private ProgressDialog dg;
	private ArrayAdapter<String> adapter;
	private List<String> indexList;
	private static final String TAG="StuGrowDetail";
	private MyApplication app;
	private Spinner typeOneSp, typeTwoSp;
	/**
	 * Rows returned by the SOAP calls, kept in the same order as the spinner entries built from
	 * them, so onItemSelected can index them by spinner position.
	 */
	private List<Map<String, Object>> typeOneData, typeTwoData;
	/**
	 * gtid holds the currently selected first-level id; getTypeTwoData compares against it to drop
	 * replies for an earlier selection.
	 */
	private int gtid, gttid;
	private ActionBar actionBar;
	/**
	 * sgid is the category sent to getStuGrows: from the intent, "0" for the inserted first-level
	 * entry, or the chosen second-level id.
	 */
	private String mCl_id,mS_myid,sgid;
	private ImageView back;
	private PullToRefreshListView listView;  
	/**
	 * Made visible in the type-1 layout and hidden once any evaluation load finishes.
	 */
	private RelativeLayout rl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
		app = MyApplication.getInstance();
		Util.initImageLoader(this);	
		// Both init methods call setContentView and assign listView, so the empty view below can
		// only be attached after this branch.
		if (app.getUserInfo().getUserType() == 1) initTeaView();
		else initStuView();
		// Shown whenever getStuGrowth clears the adapter or finds no rows.
		TextView empty = new TextView(this);
		empty.setText("暂无评价内容");
		listView.setEmptyView(empty);
		app.addActivity(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn://打开webview，加载学期档案页面
			User u=app.getUserInfo();
			String userName=u.getUserName();
			// userName starts as the account name and is swapped for the child's name only for
			// user type 4.
			if(4==u.getUserType()){//如果是家长登录去对应学生
				userName=User.getChildNameByUserRole(u.getUserRole());
			}
			Intent intent = new Intent();
			// The query combines the student and class ids stored by the init method with school
			// and campus fields from the user record, appended as they are.
			String url = ConstantData.GET_STU_DOCUMENT + "?s_myid=" + mS_myid + "&s_name=" + userName + "&c_id="
					+ u.getCampusID() + "&cl_id=" + mCl_id + "&sl_id=" + u.getSchoolID() + "&ss_id=" + u.getSsid()
					+ "&sl_name=" + u.getSchoolName() + "&ss_name=" + u.getSsName();
			Log.d(TAG, "学期档案url:" + url);
			intent.putExtra("url", url);
			intent.setClass(StuGrowDetail.this, WebActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Setting an adapter on a spinner selects position 0 and reports it here, so every initSpinner
	 * call is followed by a selection and a load.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		switch (parent.getId()) {
		case R.id.sp_type_one:
			gtid = FormatUtils.getSoapInt(typeOneData.get(pos).get("gtId"));
			// gtId 0 is only present on the entry inserted by getTypeOneData; it sends sgid "0"
			// and skips the second-level fetch.
			if (gtid == 0) {
				sgid = "0";
				getStuGrowth();
			} else getTypeTwoData();
			break;
		case R.id.sp_type_two:
			// The second-level id becomes sgid directly, and the list reloads for that category.
			gttid = FormatUtils.getSoapInt(typeTwoData.get(pos).get("gttId"));
			sgid = String.valueOf(gttid);
			getStuGrowth();
			break;
		default:
			break;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		 
	}

	/**
	 * 老师界面
	 */
	private void initTeaView() {
		setContentView(R.layout.stugrow_detail);
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);
		
		listView.setMode(Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only a pull from the start triggers a reload, matching the PULL_FROM_START mode
				// set above.
				if (refreshView.isHeaderShown()) getStuGrowth();
			}
		});
		
		mCl_id = getIntent().getStringExtra("cl_id");
		mS_myid = getIntent().getStringExtra("s_myid");
		// sgid is taken as given and sent unchanged by the immediate getStuGrowth call below.
		sgid = getIntent().getStringExtra("sgid");
		
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);	
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		titleTv.setText(getIntent().getStringExtra("s_name") + "的" + getIntent().getStringExtra("sgname"));
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		rl.setVisibility(View.VISIBLE);
		getStuGrowth();
	}
	
	/**
	 * 家长界面
	 */
	private void initStuView() {
		setContentView(R.layout.stugrow_stu_detail);
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);
		
		listView.setMode(Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 一级分类没有二级分类时没有评价可刷新
				if (refreshView.isHeaderShown() && (gtid == 0 || typeTwoData != null && !typeTwoData.isEmpty())) getStuGrowth();
				else listView.onRefreshComplete();
			}
		});
		
		typeOneSp = (Spinner) findViewById(R.id.sp_type_one);
		typeTwoSp = (Spinner) findViewById(R.id.sp_type_two);
		typeOneSp.setOnItemSelectedListener(this);
		typeTwoSp.setOnItemSelectedListener(this);
		
		
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);	
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.title_activity_stugrowth);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		Button saveBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
		saveBtn.setText(getResources().getString(R.string.semester_document));
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		
		// In this layout the student is the logged-in user's own record, not an intent extra.
		mCl_id = app.getUserInfo().getCl_id();
		mS_myid = String.valueOf(app.getUserInfo().getUserMyId());
		Bundle extra = getIntent().getExtras();
		// Without extras, sgid stays unset until a spinner selection assigns it.
		if (extra != null) sgid = extra.getString("sgid");
		getTypeOneData();
	}
	
	private void initSpinner(List<String> indexList, Spinner spin) {
		// Replaces the shared adapter field on every call; each spinner keeps the adapter it was
		// given.
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, indexList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
	}
	private void getTypeOneData() {
		// Rebuilt on each call so spinner labels line up one-to-one with typeOneData.
		indexList = new ArrayList<String>();
		dg.show();
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				List<Map<String, Object>> list = soapUtils.get("getGrowthTypes");
				Map<String, Object> map = new HashMap<String, Object>();
				// Inserted at index 0 so spinner position 0 maps to gtId 0, which onItemSelected
				// treats as the no-second-level case.
				map.put("gtId", 0);
				map.put("gtName", "全部");
				list.add(0, map);
				if (list != null) for (int i = 0; i < list.size(); i++)
					indexList.add(FormatUtils.getSoapString(list.get(i).get("gtName")));
				// Assigned on the background thread; it is read in onItemSelected only after
				// onPostExecute has set the spinner adapter.
				typeOneData = list;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				// The spinner is filled only when SoapUtils reports neither failure nor empty
				// data, so on error no selection and no load follow.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(StuGrowDetail.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(StuGrowDetail.this, "暂无数据", Toast.LENGTH_SHORT).show();
				} else {
					initSpinner(indexList, typeOneSp);
				}
			}
		}.execute();
	}

	private void getTypeTwoData() {
		// Captures the selection at call time so a late reply can be compared with gtid when it
		// arrives.
		final int typeId = gtid;
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();
			// Each task builds its own label list, so overlapping requests do not mix entries.
			List<String> indexList = new ArrayList<String>();
			List<Map<String, Object>> data;

			@Override
			protected Void doInBackground(Void... params) {
				List<Map<String, Object>> list = soapUtils.get("getGrowthTypeTwos", typeId);
				if (list != null) for (int i = 0; i < list.size(); i++)
					indexList.add(FormatUtils.getSoapString(list.get(i).get("gttName")));
				data = list;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				if (typeId != gtid) {
					return; // 已选择其他一级分类
				}
				// Stored even when the call returned null; the refresh listener then treats the
				// category as having nothing to refresh.
				typeTwoData = data;
				initSpinner(indexList, typeTwoSp);
				if (indexList.isEmpty()) listView.setAdapter(null); // 没有二级分类,也就没有上一分类的评价
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(StuGrowDetail.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(StuGrowDetail.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	private void getStuGrowth() {	
		new AsyncTask<Void, Void, Void>() {
			private List<Map<String, Object>> list;
			@Override
			protected void onPreExecute(){
			}
			@Override
			protected Void doInBackground(Void... arg0) {
				SoapUtils util = new SoapUtils();
				// Reads sgid and the ids on the background thread, so it uses whatever the latest
				// selection set before the task ran.
				list = util.get("getStuGrows", 
						app.getUserInfo().getCampusID(), mCl_id, mS_myid,sgid);
				return null;
			}	

			@Override
			protected void onPostExecute(Void result) {
				rl.setVisibility(View.GONE);
				if (list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						// Prefixes are written back into the returned maps, and the adapter shows
						// these stored strings as they are.
						list.get(i).put("t_name", "评价教师:" + list.get(i).get("t_name"));
						
						String date = FormatUtils.getSoapString(list.get(i).get("gdate"));
						// Keeps the first 10 characters of a non-empty date; an empty value stays
						// empty and only gets the label.
						if (!date.equals("")) date = date.substring(0, 10);
						list.get(i).put("gdate", "评价时间:" + date);
						
						list.get(i).put("comment", "评价内容:" + list.get(i).get("comment"));
					}
					ListAdapter adapter = new ListAdapter(list, StuGrowDetail.this);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else listView.setAdapter(null);
				// Called in both branches so the pull-to-refresh header always closes after a
				// load.
				listView.onRefreshComplete();
			}
		}.execute();
	}
	// 将评价内容中的文字和<img>图片拆分成多个视图依次显示
	private void initComment(LinearLayout lin, String comment, Context c) {
		// Example: "ab<img src='p/q.png'>cd" gives start 2; start+10 skips the 10 characters "<img
		// src='" to index 12. end is 15, so picUrl is "p/q" with WEBPLAT_URL before it and ".png"
		// after it. The method then recurses on "cd" from index 21.
		if (comment.contains("<img")) {
			int start = comment.indexOf("<img");
			if (start != -1) {
				TextView tv = new TextView(c);
				tv.setText(comment.substring(0, start));
				lin.addView(tv);
			}
			String picUrl = "";
			int end = -1;
			// The png suffix is searched before the jpg suffix, and both searches start at the
			// beginning of the string.
			if (comment.contains(".png'>")) {
				end = comment.indexOf(".png'>");
				picUrl = comment.substring(start + 10, end);
				picUrl = ConstantData.WEBPLAT_URL + picUrl + ".png";
			} else if (comment.contains(".jpg'>")) {
				end = comment.indexOf(".jpg'>");
				picUrl = comment.substring(start + 10, end);
				picUrl = ConstantData.WEBPLAT_URL + picUrl + ".jpg";
			}
			// When neither suffix is found, only the text before the tag is added and the rest of
			// the comment is not shown.
			if (end != -1) {
				ImageView img = new ImageView(c);
				ImageLoader.getInstance().displayImage(picUrl, img);
				lin.addView(img);
				// The 6 skips the suffix and its closing "'>"; nothing further is added when the
				// image ends the comment.
				if(end + 6 < comment.length()) initComment(lin, comment.substring(end + 6), c);
			}
		} else {
			TextView tv = new TextView(c);
			tv.setText(comment);
			lin.addView(tv);
		}
	}
	
	/**
	 * Caches a row's views in its tag so recycled rows can be refilled without looking the views
	 * up again.
	 */
	private class ViewHolder {
		TextView tea;
		TextView time;
		LinearLayout content;
	}

	private class ListAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;
		private Context context;

		public ListAdapter(List<Map<String, Object>> list, Context context) {
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("ClassSchedule", "img:" + list.get(position).get("comment"));
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				// New rows are inflated and filled once here; recycled rows take the else branch.
				convertView = getLayoutInflater().inflate(R.layout.stugrow_detail_item, null);
				holder.tea = (TextView) convertView.findViewById(R.id.stugrow_tea);
				holder.tea.setText(list.get(position).get("t_name").toString());
				holder.time = (TextView) convertView.findViewById(R.id.stugrow_time);
				holder.time.setText(list.get(position).get("gdate").toString());
				holder.content = (LinearLayout) convertView.findViewById(R.id.stugrow_comment);
				initComment(holder.content, list.get(position).get("comment").toString(), context);

				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.tea.setText(list.get(position).get("t_name").toString());
				holder.time.setText(list.get(position).get("gdate").toString());
				// initComment only appends views, so a recycled row must be emptied first, or its
				// previous comment would stay above the new one.
				holder.content.removeAllViews();
				initComment(holder.content, list.get(position).get("comment").toString(), context);
			}
			return convertView;
		}
	}

}
