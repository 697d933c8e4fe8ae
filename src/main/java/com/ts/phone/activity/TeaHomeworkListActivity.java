/*
 * Shows a teacher's list of preview work or homework, fetched page by page from a SOAP service,
 * with two action-bar buttons choosing the type. Pulling down reloads from offset zero and pulling
 * up appends the next page. begin holds the offset and dataTask the latest request, which is
 * passed to Util.startLoad before each fetch. Tapping a row stores it in selectedMap and
 * isPublished, then opens an action sheet for publishing, deleting or editing hand-ins; those
 * screens are started for a result, and a REFRESH_LIST result code reloads the list. The inner
 * adapter binds each map in dataList to a recycled row view.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.ts.phone.impl.OnItemClickListener;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.AlertView;
import com.ts.phone.view.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: TeaHomeworkListActivity.java
 * @Description: 老师的课前预习和家庭作业列表
 * 
 */
public class TeaHomeworkListActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "TeaHomeworkListActivity";

	private ActionBar actionBar;

	// /////////////////////////////// 预定义变量 ///////////////////////////////////

	public static final int PREVIEWWORK = 0; // 课前预习

	/**
	 * Both type constants also index typeNames, so PREVIEWWORK and HOMEWORK must stay 0 and 1.
	 */
	public static final int HOMEWORK = 1; // 家庭作业

	public static final int GO_ADD_HOMEWORK = 1; // 进入添加作业页面的请求标记

	public static final int GO_PUBLISH_HOMEWORK = 2; // 进入发布作业页面的请求标记

	public static final int GO_WORK_HANDCASE = 3; // 进入批阅作业页面的请求标记
													
	
	/**
	 * onActivityResult compares this against the result code, not the request code, so sharing the
	 * value 2 with GO_PUBLISH_HOMEWORK does not clash.
	 */
	public static final int REFRESH_LIST = 2; //上传作业/发布作业后刷新列表时的结果标记

	/**
	 * Ordered to match PREVIEWWORK and HOMEWORK, because every lookup indexes it with curType.
	 */
	private String[] typeNames = {"课前预习", "家庭作业"};

	// //////////////////////////////// 控件对象 //////////////////////////////////

	private Button previewWorkBtn, homeworkBtn;

	private PullToRefreshListView mPullToRefreshListView;

	private RelativeLayout rl;

	private ProgressDialog dg;

	// ///////////////////////////// 成员变量 /////////////////////////////////

	private MyApplication app;

	private User myUser;
	
	private TeaWorkAdapter adapter;

	private List<Map<String, Object>> dataList;

	/**
	 * 获取指定类型的作业or作业预设其一
	 */
	private int begin;
	/**
	 * begin is the offset sent to the service and size is the page length; each successful fetch
	 * moves begin forward by the rows it returned.
	 */
	private int size;
	private AsyncTask<Void, Void, Void> dataTask; // 最近的列表请求，切换或刷新时取消，未返回时不再加载更多
	private int curType; // 标记当前选中的作业列表类型 ———— 0表示课前预习 1表示家庭作业
	/**
	 * Sent as the publish filter of getTeaWorkList; initData sets it to 0 and nothing here changes
	 * it, so requests ask for the default list.
	 */
	private int isFlag; // 当为已发布内容成员赋值为2，当为未发布内容成员赋值为1
	
	/** 点击条目弹出的菜单的事件处理 **/
	private Map<String, Object> selectedMap;//当前点击条目对应的item数据对象
	/**
	 * True when the tapped row's isFlag is 2; it decides how many menu entries appear and blocks
	 * deletion.
	 */
	private boolean isPublished;//当前选中条目是否已经发布
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_refresh_listview);

		app = MyApplication.getInstance();
		app.addActivity(this);

		// initData must run before initView: initAdapter hands the list built here to the adapter,
		// and initCustomActionBar reads curType to highlight a button.
		initData();
		initView();
		
		dataList.clear();
		rl.setVisibility(View.VISIBLE);
		// First load as a pull-down (type 0), so the list is cleared before rows are added; begin
		// is already 0 from initData.
		getData(0);// 切换界面或刷新界面
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back:
			finish();
			break;

		case R.id.addBtn:
			Intent intent = new Intent(this, AddHomeworkActivity.class);// 跳转到添加作业页面,新建一个作业
			// Passes the current type so the new item is created under the tab being shown.
			intent.putExtra("w_type", curType);
			startActivityForResult(intent, GO_ADD_HOMEWORK);
			break;

		case R.id.previewwork_btn:
			previewWorkBtn.setBackgroundResource(R.drawable.select_yes_latest);
			homeworkBtn.setBackgroundResource(R.drawable.select_no_hottest);
			// refreshList resets begin to 0 and reloads as a pull-down, so the previous type's
			// rows are cleared when results arrive.
			curType = PREVIEWWORK;
			refreshList();// 切换界面时刷新界面
			break;

		case R.id.homework_btn:
			previewWorkBtn.setBackgroundResource(R.drawable.select_no_latest);
			homeworkBtn.setBackgroundResource(R.drawable.select_yes_hottest);
			curType = HOMEWORK;
			refreshList();// 切换界面时刷新界面
			break;

		default:
			break;
		}
	}

	private void initView() {
		initCustomActionBar();// 初始化顶部标题栏

		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);// 既是上拉和下拉刷新
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Header shown means a pull-down, so the offset goes back to 0; the footer
						// path keeps begin so the next page is appended.
						if (refreshView.isHeaderShown()) {
							begin = 0;
							getData(0);// 下拉刷新
						} else {
							getData(1);// 上拉加载
						}
					}
				});

		initAdapter(mPullToRefreshListView, dataList);// 初始化适配器

		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Subtracting one turns the list position into a dataList index, so position 1 is
				// the first item.
				selectedMap = dataList.get(arg2-1);
				isPublished =  FormatUtils.getSoapInt(selectedMap.get("isFlag")) == 2;
				showWay();
			}
		});
	}

	/**
	 * 弹出菜单的点击事件监听
	 */
	private OnItemClickListener handleWork = new OnItemClickListener() {
		@Override
		public void onItemClick(Object o, int position) {
			// position indexes the wayNames array built in showWay; entry 2 exists only for
			// published rows.
			if(position!=-1){// -1为取消
				if(position == 0){//发布作业/发布预习
					Intent intent = new Intent();
					intent.putExtra("g_id", FormatUtils.getSoapInt(selectedMap.get("g_id")));
					intent.putExtra("w_id", FormatUtils.getSoapInt(selectedMap.get("w_id")));
					// Only published rows carry classes to preselect on the publish screen.
					if(isPublished){//若已发布，则传递一个cl_id用于对已发布的班级进行默认选中
						String cl_ids = FormatUtils.getSoapString(selectedMap.get("cl_id"));
						Log.d(TAG, "has published cl_ids:"+cl_ids);
						intent.putExtra("cl_ids", cl_ids);
					}
					intent.setClass(TeaHomeworkListActivity.this, PublishWorkActivity.class);
					startActivityForResult(intent, GO_PUBLISH_HOMEWORK);//跳转到发布作业/发布预习界面
					
				}else if(1 == position){//删除
					// Published rows are refused here with a toast, before any confirmation
					// dialog.
					if(isPublished){
						Util.t(TeaHomeworkListActivity.this, "已发布的作业不能删除！！！");
					}else{
						confirmDelete();
					}
				}
				else if (2 == position) {//编辑上交情况	
					Intent intent = new Intent();
					intent.putExtra("g_id", FormatUtils.getSoapInt(selectedMap.get("g_id")));
					intent.putExtra("w_id", FormatUtils.getSoapInt(selectedMap.get("w_id")));
					intent.setClass(TeaHomeworkListActivity.this, WorkHandcaseActivity.class);
					startActivityForResult(intent, 2);
				}
			}
		}
	};

	
	private void initData() {
		myUser = app.getUserInfo(); 
		dataList = new ArrayList<Map<String, Object>>();
		
		begin = 0;
		size = 20;
		
		curType = PREVIEWWORK;//默认显示课前预习列表
		isFlag = 0;
	}

	
	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		adapter = new TeaWorkAdapter(this, list);
		listview.setAdapter(adapter);
	}

	private void showWay() {
		String[] wayNames = null;
		// Published rows get a third entry for hand-in editing; labels combine an action with
		// typeNames[curType], e.g. the first entry for a preview item is 发布课前预习.
		if(isPublished){
			wayNames = new String[] { "发布"+typeNames[curType], "删除"+typeNames[curType], "编辑上交情况" };
		}else{
			wayNames = new String[] { "发布"+typeNames[curType], "删除"+typeNames[curType] };
		}
		AlertView alertView = new AlertView(null, null, "取消", null, wayNames,
				TeaHomeworkListActivity.this, AlertView.Style.ActionSheet,handleWork);
		alertView.show();
	}

	
	private void getData(final int refreshType) {// 0下拉刷新 1上拉加载
		// The previous task and the refresh type go to Util.startLoad; a false return leaves
		// without starting a new request.
		if (!Util.startLoad(dataTask, refreshType, mPullToRefreshListView)) {
			return;
		}
		dataTask = new AsyncTask<Void, Void, Void>() {
			// Each task owns its own result list and SoapUtils, so a newer task cannot overwrite
			// what this one reads in onPostExecute.
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				// Arguments are user id, type, publish filter, offset and page size, read when the
				// background thread runs.
				resultList = soapUtils.get("getTeaWorkList",
						myUser.getUserMyId(),
						curType,
						isFlag, //2：发布列表   1：未发布列表  0：默认
						begin,
						size
						);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Hides the rl view made visible by onCreate or refreshList, whatever the outcome.
				rl.setVisibility(View.GONE);
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {// 失败
					Toast.makeText(TeaHomeworkListActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
					// On failure or empty results only a pull-down clears the list; a pull-up
					// keeps the rows already shown. Every branch calls onRefreshComplete to end
					// the refresh indicator.
					if (refreshType == 0) {//下拉刷新时，清空datalist
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {// 暂无数据
					Toast.makeText(TeaHomeworkListActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
					if (refreshType == 0) {//下拉刷新时，清空datalist
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {// 成功
					if (refreshType == 0) {
						dataList.clear();
					}
					// Example: with begin at 20, a page of 15 rows moves it to 35; after a
					// pull-down, begin restarts at 0 and a full page takes it to 20.
					begin += resultList.size();// 请求开始位置递增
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
	 * 初始化CustomActionBar
	 */
	private void initCustomActionBar() {
		actionBar = getActionBar();
		// setDisplayOptions replaces every display flag, leaving only the custom view visible.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.activity_worklist_bar);

		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		backBtn.setOnClickListener(this);
		previewWorkBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.previewwork_btn);
		homeworkBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.homework_btn);

		Button addBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.addBtn);
		// Right after onCreate this branch runs, because initData set curType to PREVIEWWORK.
		if (this.curType == PREVIEWWORK) {// 课前预习
			previewWorkBtn.setBackgroundResource(R.drawable.select_yes_latest);
			homeworkBtn.setBackgroundResource(R.drawable.select_no_hottest);
		} else {// 家庭作业
			previewWorkBtn.setBackgroundResource(R.drawable.select_no_latest);
			homeworkBtn.setBackgroundResource(R.drawable.select_yes_hottest);
		}

		previewWorkBtn.setOnClickListener(this);
		homeworkBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"resultCode:"+requestCode+"  data:"+data);
		// Only the result code is checked, so any screen started here that returns REFRESH_LIST
		// reloads the list from offset 0.
		if(REFRESH_LIST==resultCode){
			refreshList();
		}
	}
	
	/**
	 * @Description: 切换界面时刷新列表
	 */
	private void refreshList() {
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		getData(0);
	}

	
	/**
	 * Maps isFlag 2 to the published label and shows the class line; 1 and any other value give
	 * the unpublished label and hide that line. It therefore also changes tv_class's visibility.
	 */
	private String getWorkStatus(Map<String, Object> map, TextView tv_class) {
		String hw_status;

		int isFlag = FormatUtils.getSoapInt(map.get("isFlag"));
		
		switch (isFlag) {
		case 1: // 未发布
			hw_status = "未发布";
			tv_class.setVisibility(View.GONE);
			break;
			
		case 2: // 已发布
			hw_status = "已发布";
			tv_class.setText("已发布的班级：" + FormatUtils.getSoapString(map.get("cl_name")));
			tv_class.setVisibility(View.VISIBLE);
			break;

		default:
			hw_status = "未发布";
			tv_class.setVisibility(View.GONE);
			break;
		}

		return hw_status;
	}

	private void confirmDelete() {
		// The message names the current type, e.g. 课前预习 when curType is PREVIEWWORK.
		String msg = "确定要删除该" + typeNames[curType] + "吗?删除后将不能恢复！";
		if(isPublished){
			msg = "该"+typeNames[curType]+"已经布置给学生，不能被删除！";
		}
		new AlertDialog.Builder(this)
			.setTitle("系统提示")
			.setMessage(msg)
			.setPositiveButton(
					"确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//已发布的作业不能删除
							if(!isPublished){
								deleteWork();
							}
						}
					})
			.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
	}

	/**
	 * 删除作业
	 */
	private void deleteWork() {
		dg.setMessage("正在删除...");
		// The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
		dg.show();
		new AsyncTask<Void, Void, Boolean>() {

			Map<String,Object> result;
			@Override
			protected Boolean doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				result = soapUtils.getMapByMap("deleteWork",
						FormatUtils.getSoapInt(selectedMap.get("w_id")));
				// onPostExecute ignores this Boolean and decides from the map's success field; a
				// null map, or any value other than the string true, shows the failure toast.
				if(result!=null){
					return true;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				dg.dismiss();
				String success_stu = result != null ? FormatUtils.getSoapString(result.get("success")) : null;
				if("true".equals(success_stu)){
					refreshList();
				}else{
					Toast.makeText(TeaHomeworkListActivity.this, "删除失败，请检查网络！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	
	/**
	 * Stored as the row view's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView hwStatusTv;	//  班级发布状态
		TextView hwPublishedClasstabTv; // 显示是已发布
		TextView hwTitleTv;// 作业标题
		TextView hwKeyTv;// k值
		TextView hwGradeTv;// 年级
		TextView hwSubjectTv;// 科目
		TextView hwTimeTv;// 时间
		
		BadgeView badge;
	}

	/***
	 * @ClassName: TeaWorkAdapter
	 * @Description: 老师端的作业列表适配器
	 * 
	 */
	class TeaWorkAdapter extends SimpleAdapter {

		private List<Map<String, Object>> data;
		private Context context;
		/**
		 * Reassigned at the start of each getView call before use, so it always holds the holder
		 * for the row being bound.
		 */
		private ViewHolder viewHolder;

		public TeaWorkAdapter(Context context, List<Map<String, Object>> data) {
			// getView is fully overridden, so the layout id 0 and the null mappings are never used
			// for binding. data is the same list object as dataList, so notifyDataSetChanged sees
			// changes made in place.
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.homework_item, null, true);

				viewHolder.hwStatusTv = (TextView) convertView
						.findViewById(R.id.hw_status);
				viewHolder.hwPublishedClasstabTv = (TextView) convertView
						.findViewById(R.id.hw_published_classtab);// 班级名
				viewHolder.hwTitleTv = (TextView) convertView
						.findViewById(R.id.hw_title);// 作业标题
				viewHolder.hwKeyTv = (TextView) convertView
						.findViewById(R.id.hw_key);// k值
				viewHolder.hwGradeTv = (TextView) convertView
						.findViewById(R.id.hw_grade);// 年级
				viewHolder.hwSubjectTv = (TextView) convertView
						.findViewById(R.id.hw_subject);// 科目
				viewHolder.hwTimeTv = (TextView) convertView
						.findViewById(R.id.hw_time);// 发布时间

				// The badge is attached to the status view once per inflated row and reused when
				// the row is recycled.
				viewHolder.badge = new BadgeView(context, viewHolder.hwStatusTv);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = data.get(position);

			viewHolder.hwKeyTv.setText(getResources().getString(R.string.hw_key)
					+ FormatUtils.getSoapString(map.get("w_key")));
			viewHolder.hwGradeTv.setText(FormatUtils.getSoapString(map.get("g_name")));
			// The subject line appends the current type name, read from curType when the row is
			// bound.
			viewHolder.hwSubjectTv.setText(FormatUtils.getSoapString(map.get("sj_name")) + typeNames[curType]);
			viewHolder.hwTitleTv.setText(FormatUtils.getSoapString(map.get("w_name")));
			// getWorkStatus also sets the class line's visibility, so a recycled row does not keep
			// a stale published line.
			viewHolder.badge.setText(getWorkStatus(map, viewHolder.hwPublishedClasstabTv));// 设置作业的状态
			viewHolder.badge.show();
			viewHolder.hwTimeTv.setText(FormatUtils.getSoapString(map.get("w_time")));

			return convertView;
		}
	}

}
