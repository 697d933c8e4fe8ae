/*
 * Shows a paged, pull-to-refresh list of class-performance records for one course, chosen from a
 * dropdown in the action bar. onCreate prepares global state, the list and the action bar, and the
 * action bar setup starts a background fetch of the user's courses. When that fetch succeeds,
 * initClassSelect builds the dropdown labels, selects the first course and triggers the first list
 * load. getData runs a SOAP call off the main thread, keyed by user type (1 is a teacher, anything
 * else a student), the selected course id and the paging offset begin, then merges the rows into
 * dataList on the main thread. Teachers also get an add button that opens student selection for
 * the selected course.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 课堂表现列表页
 */
public class ClassPerListActivity extends Activity implements View.OnClickListener{
	//调试标签
	private static String TAG = "ClassPerListActivity";
	private ActionBar actionBar;
	//下拉选择课程相关参数
	private TextView curClassTv;
	private PopupWindow mPopWin;
	private Button addBtn;
	/**
	 * Course rows returned by the server; initClassSelect adds a "gcc_name" label to each one.
	 * Stays null until getCsCourse has finished.
	 */
	private List<Map<String, Object>> myCscourseData;
	private ImageView selectArrowIv;
	/**
	 * Course id sent with every list request; it follows the dropdown selection.
	 */
	private int currentCscId;
	
	//数据列表相关参数
	private PullToRefreshListView mPullToRefreshListView;
	private List<Map<String, Object>> dataList;
	private SimpleAdapter adapter;
	private ProgressDialog dg;
	private View popView;
	/**
	 * Offset of the next page to request. It is reset to 0 on a full refresh and advanced by the
	 * number of rows received.
	 */
	private int begin = 0;
	private int size = 20;
	//全局参数
	private User myUser;
	private MyApplication app;
	//选中的课程
	private Map<String, Object> selectedClassTab;
	/**
	 * Overlay that is shown during a full refresh and hidden when any load finishes.
	 */
	private  RelativeLayout rl;
	
	// 生命周期函数开始
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_refresh_listview);
		// The order matters: initView needs dataList from initData. initCustomActionBar runs last
		// because its course fetch ends in refreshList, which uses rl and the adapter created by
		// initView.
		initData();
		initDg();
		initView();
		initCustomActionBar();
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			intent = new Intent();
			//老师权限，新建课堂表现
			String csc_id = selectedClassTab.get("csc_id").toString();
			if("0".equals(csc_id)){
				Util.t(ClassPerListActivity.this, "请您先选择具体课程！");
			}else{
				intent.putExtra("csc_id", csc_id);
				intent.putExtra("cl_id", selectedClassTab.get("cl_id").toString());
				intent.putExtra("cl_name", selectedClassTab.get("cl_name").toString());
				intent.putExtra("goActivityType", 3);
				intent.setClass(ClassPerListActivity.this, SelectStuActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}	
	
	/**
	 * 构造下拉课程列表
	 */
	private void initClassSelect(){
		//组装下拉列表
		for(int i  = 0;i < myCscourseData.size();i++){
			// 1：老师权限 其他：学生权限
			if(1 == myUser.getUserType()){
				// Teacher label is the grade, class and course names joined with no separator, so
				// for example g_name "A", cl_name "B" and cr_name "C" give "ABC". Students see
				// only the course name.
				myCscourseData.get(i).put("gcc_name", 
						FormatUtils.getSoapString(myCscourseData.get(i).get("g_name")) + 
						FormatUtils.getSoapString(myCscourseData.get(i).get("cl_name")) + 
						FormatUtils.getSoapString(myCscourseData.get(i).get("cr_name")));
			}else{
				myCscourseData.get(i).put("gcc_name", 
						FormatUtils.getSoapString(myCscourseData.get(i).get("cr_name")));
			}
		}
		// The first course is the default selection, and its label and id drive the first load.
		selectedClassTab = myCscourseData.get(0);
		
		curClassTv.setText(myCscourseData.get(0).get("gcc_name").toString());
		currentCscId = FormatUtils.getSoapInt(myCscourseData.get(0).get("csc_id"));
		//老师权限显示新建按钮
		if(1 == myUser.getUserType()){
			// The button is revealed only here, after a selection exists, so onClick can rely on
			// selectedClassTab.
			addBtn.setVisibility(View.VISIBLE);
		}
		//刷新列表
		refreshList();
		// initPop must run after the labels are built and curClassTv is set, because it sizes the
		// popup from that text.
		initPop();
		//实例化下拉列表
		ListView listView = (ListView) popView.findViewById(R.id.lvGroup2);
		// This local adapter feeds the dropdown only. The field adapter still belongs to the
		// performance list.
		SimpleAdapter adapter = new SimpleAdapter(this, myCscourseData, R.layout.group_item_view, new String[]{"gcc_name"}, new int[]{R.id.groupItem});
		//设置下拉条目列表的适配器
		listView.setAdapter(adapter);
		//下拉列表条目事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedClassTab = myCscourseData.get(position);
				currentCscId = FormatUtils.getSoapInt(myCscourseData.get(position).get("csc_id"));
				curClassTv.setText(myCscourseData.get(position).get("gcc_name").toString());
				mPopWin.dismiss();
				//刷新数据
				refreshList();
			}
		});
		//点击
		curClassTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the popup under the title text, shifted 25 pixels to the left.
				mPopWin.showAsDropDown(v, -25, 0);
			}
		});
	}	
	
	/**
	 * 初始化全局信息
	 */
	private void initData(){
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		dataList = new ArrayList<Map<String, Object>>();
	}
	
	/**
	 * 初始化进度条
	 */
	private void initDg(){
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在加载数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
	}
		
	/**
	 * 初始化自定义顶部actionbar
	 */
	private void initCustomActionBar(){
		actionBar = getActionBar();
		// Both branches inflate the same custom bar and hide addBtn. Only the teacher branch
		// attaches a click listener to addBtn.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		// 1老师权限   其他学生权限
		if(1 == myUser.getUserType()){
			actionBar.setCustomView(R.layout.top_center_select_bar);
			curClassTv = (TextView) actionBar.getCustomView().findViewById(R.id.select_tv);
			selectArrowIv = (ImageView) actionBar.getCustomView().findViewById(R.id.select_arrow_iv);
			Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
			addBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
			addBtn.setVisibility(View.GONE);
			backBtn.setOnClickListener(this);
			addBtn.setOnClickListener(this);
			//获取课程列表
			getCsCourse();
		}else{
			actionBar.setCustomView(R.layout.top_center_select_bar);
			curClassTv = (TextView) actionBar.getCustomView().findViewById(R.id.select_tv);
			selectArrowIv = (ImageView) actionBar.getCustomView().findViewById(R.id.select_arrow_iv);
			Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
			addBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
			addBtn.setVisibility(View.GONE);
			backBtn.setOnClickListener(this);
			//获取课程列表
			getCsCourse();
		}
	}
	
	/**
	 * 初始化列表组件
	 */
	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);
		// BOTH enables both gestures. A header pull resets begin and replaces the list (type 0); a
		// footer pull appends the next page from the current begin (type 1).
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH); 
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(refreshView.isHeaderShown()){//下拉刷新
					begin = 0;
					getData(0);
				}else{//上拉加载更多
					getData(1);
				}			
			}
		});
		/**
		 * 设置列表view所需要的adapter
		 */
		initAdapter(mPullToRefreshListView,dataList);
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}
	
	/**
	 * 初始化适配器
	 * @param listview 列表控件
	 * @param list 列表数据
	 */
	private void initAdapter(PullToRefreshListView listview,List<Map<String, Object>> list){
		adapter = new SimpleAdapter(this, 
				list, 
				R.layout.item_class_performance, 
				new String[]{"cp_name","s_names","cp_detail","cp_time","t_name"},
				new int[]{R.id.cp_type,R.id.cp_stu,R.id.cp_detail,R.id.cp_time,R.id.cp_tname});
		listview.setAdapter(adapter);
	}
	
	/**
	 * 获取课堂表现列表
	 */
	private void getData(final int refreshType){
		// refreshType 0 replaces dataList and 1 appends to it. begin and currentCscId are read on
		// the background thread when the task runs.
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();
			@Override
			protected Void doInBackground(Void... params) {
				if(1 == myUser.getUserType()){
					resultList = soapUtils.get("getTeaClassPerList",
							myUser.getUserMyId(),
							myUser.getCampusID(),
							currentCscId,
							begin,size); 
				}else{
					resultList = soapUtils.get("getStuClassPerList",
							myUser.getUserMyId(),
							myUser.getCampusID(),
							currentCscId,
							begin,size); 
				}
				//缓存课堂表现名称
				AddClassPerActivity.putCpNames(resultList);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				rl.setVisibility(View.GONE);
				// On failure the list and begin stay unchanged, so a later footer pull asks for
				// the same page again.
				if(soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE){
					Toast.makeText(ClassPerListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					mPullToRefreshListView.onRefreshComplete();;
				}else if(soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(ClassPerListActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					// An empty result clears the list only on a full refresh. On an append the
					// existing rows remain and begin does not advance.
					if(refreshType == 0){
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();;
				}else{
					if(refreshType == 0){
						dataList.clear();
					}
					// Example: after a first page of 20 rows, begin is 20. The next footer pull
					// requests offset 20 with size 20, and if 7 rows come back, begin becomes 27.
					begin += resultList.size();
					for(int i = 0;i<resultList.size();i++){
						dataList.add(resultList.get(i));
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();;
				}
			}
		}.execute();
		
	}
	
	/**
	 * 刷新数据
	 */
	private void refreshList(){
		// Used after a course change. It restarts paging from 0 and shows the rl overlay until the
		// load finishes.
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		getData(0);
	}
	
	/**
	 * 获取课程列表
	 */
	private void getCsCourse(){
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();
			@Override
			protected Void doInBackground(Void... params) {
				//1：老师权限 其他：学生权限
				if(1 == myUser.getUserType()){
					// Teachers query courses by their own user id; students query by their class
					// id.
					myCscourseData = soapUtils.get("getTeaCsCourse",myUser.getCampusID(),myUser.getSsid(),myUser.getUserMyId()); 
				}else{
					myCscourseData = soapUtils.get("getStuCsCourse",myUser.getCampusID(),myUser.getSsid(),myUser.getCl_id());
				}
				Log.d(TAG, "myCscourseData:"+myCscourseData.toString());
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// On failure or an empty course list, initClassSelect is not called. The dropdown
				// is then never built and no records are loaded.
				if(soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE){
					Toast.makeText(ClassPerListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				}else if(soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(ClassPerListActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}else{
					//初始化下拉选择列表
					initClassSelect();
				} 
			}
		}.execute();
	}
	/**
	 * 初始化下拉列表头部
	 */
	private void initPop() {
		popView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.group_list2, null);
		mPopWin = new PopupWindow(this);
		mPopWin.setContentView(popView);
		//获焦
		mPopWin.setFocusable(true);
		mPopWin.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		//按最长的课程名计算下拉框宽度
		String longStr = curClassTv.getText().toString();
		// Picks the label with the most characters, not the widest in pixels, starting from the
		// current title text.
		for(int i = 0;i<myCscourseData.size();i++){
			String gcc_name = myCscourseData.get(i).get("gcc_name").toString();
			if(gcc_name.length() > longStr.length()){
				longStr = gcc_name;
			}
		}
		float width  = curClassTv.getPaint().measureText(longStr);
		int arrowWidth = selectArrowIv.getWidth();
		// Popup width is the measured text width plus the arrow width plus 50 pixels. For example,
		// 300.4 px of text and a 40 px arrow give 390.
		mPopWin.setWidth(Math.round(width) + arrowWidth  + 50);
		mPopWin.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
}
