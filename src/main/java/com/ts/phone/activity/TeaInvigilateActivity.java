/*
 * Shows one teacher's invigilation assignments for a single exam in a pull-to-refresh list.
 * onCreate reads the exam id from the launching intent, builds the action bar and list, then calls
 * getData(0). getData runs a SOAP query on a background thread and, back on the UI thread, clears
 * or extends the shared dataList and notifies the adapter. The adapter wraps that same list
 * object, so every update must change it in place rather than replace it. The action bar's right
 * button opens a web page with the invigilation summary, built from the exam, session and campus
 * ids.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 教务系统监考安排详情
 */
public class TeaInvigilateActivity extends Activity {
	
	private ActionBar actionBar;
	private PullToRefreshListView mPullToRefreshListView;
	private User myUser;
	/**
	 * The adapter holds this exact list object; getData only clears and adds to it, so
	 * notifyDataSetChanged is enough to show new rows.
	 */
	private List<Map<String, Object>> dataList;
	
	private RelativeLayout rl;//加载中提示layout
	/**
	 * Read from the "e_id" extra in initData and sent both to the SOAP query and to the summary
	 * page URL.
	 */
	private int e_id;//本次考试id
	private MyApplication app;
	private TeaInvigilateAdapter adapter;
	private ProgressDialog dg;//dialog
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_refresh_listview);
		app = MyApplication.getInstance();
		app.addActivity(this);	//添加Activity到list中
		// initData must run before initView, because initView hands dataList to the adapter; in
		// the other order the adapter would get null.
		initData();
		initView();
		dataList.clear();
		// The loading layout stays visible until the first query finishes, when onPostExecute
		// hides it.
		rl.setVisibility(View.VISIBLE);
		// An updown of 0 makes the result replace the list instead of being appended to it.
		getData(0);
	}
	
	private void initView() {
		initCustomActionBar();
		
		dg = new ProgressDialog(this);//dialog
		dg.setTitle("提示：");//标题
		dg.setMessage("正在获取数据，请稍后...");//内容
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);//不可以取消
		dg.setMax(100);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);// 下拉刷新的listview
		rl = (RelativeLayout) findViewById(R.id.rl);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Only a pull from the top reloads, and it replaces the whole list through
						// getData(0).
						if (refreshView.isHeaderShown()) {
							getData(0);// 刷新onRefresh
						}
					}
				});
		initAdapter(mPullToRefreshListView, dataList);
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	
	}
	
	private void initData() {
		myUser = app.getUserInfo();
		dataList = new ArrayList<Map<String, Object>>();
		//获得上个activity传过来的值
		Bundle bundle = getIntent().getExtras();
		e_id = bundle.getInt("e_id");
	}
	/**
	 * list_base is the live dataList, so later changes to it reach this adapter.
	 */
	private void initAdapter(PullToRefreshListView listview_ptf, final List<Map<String, Object>> list_base) {
		adapter = new TeaInvigilateAdapter(this, list_base);
		listview_ptf.setAdapter(adapter);
	}
	/**
	 * 刷新或加载更多
	 * @param updown 为0时先清空列表
	 */
	private void getData(final int updown){

		// doInBackground runs on a worker thread and onPostExecute on the UI thread, so dataList
		// and the views are touched only on the UI thread.
		new AsyncTask<Void, Void, Void>() {

			List<Map<String, Object>> resultList = new ArrayList<Map<String,Object>>();
			SoapUtils soapUtils = new SoapUtils();
			@Override
			protected Void doInBackground(Void... params) {

				//连接网络查询监考安排
				resultList = soapUtils.get("getTeaInvigilate", myUser.getCampusID(), myUser.getSsid(),e_id,myUser.getUserMyId());

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The loading layout is hidden whatever the outcome.
				rl.setVisibility(View.GONE);
				// The error code decides the case: on failure the rows already shown are kept; on
				// empty they are cleared for a full refresh; otherwise the new rows replace or
				// extend them.
				if (soapUtils.getError()==SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(TeaInvigilateActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					mPullToRefreshListView.onRefreshComplete();/*****如果本次解析出问题或解析结果size为0   刷新/加载完成***/
				}else if(soapUtils.getError()==SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(TeaInvigilateActivity.this, "您本次考试没有监考安排！", Toast.LENGTH_SHORT).show();
					// With updown 0, an empty answer clears old rows, so the list shows nothing
					// rather than stale assignments.
					if(updown == 0){dataList.clear();}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();/*****如果本次解析出问题或解析结果size为0   刷新/加载完成*****/
				}else {
					if(updown == 0){dataList.clear();}
					// Example: with 3 rows shown and 2 returned, updown 0 leaves 2 rows; any other
					// updown leaves 5.
					for (int i = 0; i < resultList.size(); i++) {
						dataList.add(resultList.get(i));
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				}
			}

		}.execute();
	}
	/**
	 * 自定义Actionbar
	 */
	private void initCustomActionBar() {
		actionBar = this.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.tea_invigilate);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView()
				.findViewById(R.id.back);
		Button invigilateSummaryBtn = (Button) actionBar.getCustomView()
				.findViewById(R.id.addBtn);
		invigilateSummaryBtn.setText(getResources().getString(R.string.invigilate_summary));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/** 监考汇总情况 的点击事件 */
		invigilateSummaryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Plain string concatenation; for e_id 12 the query part starts "?e_id=12&ss_id=",
				// followed by the session id and then "&c_id=" and the campus id.
				String url = ConstantData.GET_INVIGILATE_SUMMARY + "?e_id=" + e_id + "&ss_id=" + myUser.getSsid() + "&c_id=" + myUser.getCampusID();
				intent.putExtra("url", url);
				intent.setClass(TeaInvigilateActivity.this, WebActivity.class);
				startActivity(intent);
			}
		});
		
	}
	//Adapter类
	class TeaInvigilateAdapter extends SimpleAdapter {
		private Context context;
		private List<Map<String, Object>> data;
		/**
		 * One holder field is reused across getView calls; it always points at the holder of the
		 * row being bound.
		 */
		private ViewHolder viewHolder;
		
		public TeaInvigilateAdapter(Context context,
				List<Map<String, Object>> data) {
			// Layout 0 and null from/to arrays are passed because getView is overridden and
			// inflates its own row, so SimpleAdapter's own binding is never used; its row count
			// still comes from the same data list.
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its holder in the view tag, so the six findViewById lookups
			// happen once per row view.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.invigilator_item, parent, false);
				viewHolder.invigilateDateTv = (TextView) convertView.findViewById(R.id.invigilate_date);
				viewHolder.invigilateTimeTv = (TextView) convertView.findViewById(R.id.invigilate_time);
				viewHolder.invigilateExamRoomTv = (TextView) convertView.findViewById(R.id.invigilate_examroom);
				viewHolder.invigilateClassRoomTv = (TextView) convertView.findViewById(R.id.invigilate_classroom);
				viewHolder.invigilateCourseTv = (TextView) convertView.findViewById(R.id.invigilate_course);
				viewHolder.invigilateTeacherTv = (TextView) convertView.findViewById(R.id.invigilate_teacher);
				convertView.setTag(viewHolder);
				
			}else {viewHolder = (ViewHolder) convertView.getTag();}
			
			// Keys read: testdate, starttime, endtime, er_name, r_name and cr_name, plus t_name;
			// each text is a label string resource followed by the value passed through
			// FormatUtils.getSoapString.
			Map<String,Object> map = data.get(position);
			
			/** 监考日期 **/
			viewHolder.invigilateDateTv.setText(getResources()
					.getString(R.string.invigilate_date)
					+ FormatUtils.getOnlyDate(FormatUtils
							.getSoapString(map.get("testdate"))));
			/** 监考时间 **/
			viewHolder.invigilateTimeTv.setText(getResources()
					.getString(R.string.invigilate_time)
					+ FormatUtils.getStartEndTime(FormatUtils
							.getSoapString(map.get("starttime")),
							FormatUtils.getSoapString(map.get("endtime"))));
			/** 考场 **/
			viewHolder.invigilateExamRoomTv.setText(getResources()
					.getString(R.string.invigilate_examroom)
					+ FormatUtils.getSoapString(map.get("er_name")));
			/** 教室 **/
			viewHolder.invigilateClassRoomTv.setText(getResources()
					.getString(R.string.invigilate_classroom)
					+ FormatUtils.getSoapString(map.get("r_name")));
			/** 课程 **/
			viewHolder.invigilateCourseTv.setText(getResources()
					.getString(R.string.invigilate_course)
					+ FormatUtils.getSoapString(map.get("cr_name")));
			/** 监考老师 **/
			viewHolder.invigilateTeacherTv.setText(getResources()
					.getString(R.string.invigilate_teacher)
					+ FormatUtils.getSoapString(map.get("t_name")));
			
			return convertView;
		}
	}
	/**
	 * Static, so a holder keeps no reference to the activity.
	 */
	static class ViewHolder {
		TextView invigilateDateTv;	//考试日期
		TextView invigilateTimeTv;	//考试时间
		TextView invigilateExamRoomTv;	//考场
		TextView invigilateClassRoomTv;	//教室
		TextView invigilateCourseTv;	//科目
		TextView invigilateTeacherTv;	//监考老师
	}
}
