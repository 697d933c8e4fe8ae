/*
 * Shows a teacher's unit tests for a chosen semester and, optionally, one course, and lets them
 * add, grade, edit or delete tests through other screens. At startup the presenter loads the
 * semesters. Its callback fills the semester spinner, and selecting a semester loads that
 * semester's courses and its full test list. The presenter delivers lists back through the
 * IUnitTestView callbacks, which refill the shared dataList behind MyAdapter. The three selected*
 * fields are the filter state that refreshList and the action handlers read. Any return from a
 * child screen reloads the list with that filter.
 */
package com.ts.phone.unittest;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.impl.OnItemClickListener;
import com.ts.phone.model.User;
import com.ts.phone.unittest.presenter.IUnitTestPresenter;
import com.ts.phone.unittest.presenter.UnitTestPresenterCompl;
import com.ts.phone.unittest.view.IUnitTestView;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.AlertView;
import com.ts.phone.view.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * 单元测试列表界面
 */
public class UnitTestActivity extends Activity implements IUnitTestView {

	private static final String TAG = "UnitTestActivity";
	public static final int REQUEST_UNITTEST_ADD = 1;
	public static final int REQUEST_UNITTEST_UPDATE = 2;
	public static final int REQUEST_WATCH_SCORE = 3;
	public static final int REQUEST_INPUT_SCORE = 4;

	private ActionBar actionBar;
	private Spinner semesterSp;
	private Spinner courseSp;
	private MyAdapter adapter;
	private View loadingView;
	private User myUser;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Backing list owned by MyAdapter; it is cleared and refilled in place instead of replaced, so
	 * the adapter keeps seeing the same instance.
	 */
	private List<Map<String, Object>> dataList;
	private List<Map<String, Object>> semesterData;//学期列表
	private List<Map<String, Object>> courseData;//考试课程列表
	private IUnitTestPresenter presenter;//逻辑控制
	/**
	 * Current filter: the semester id, then the grade and course ids kept as strings. A null grade
	 * means a semester was just picked, and "0" means no course filter.
	 */
	private int selectedSsid;
	private String selectedGid;
	private String selectedCrid;
	/**
	 * Index into dataList of the row last tapped, read later when an action-sheet option is
	 * chosen.
	 */
	private int clickPosition;
	private MyApplication app;
	private AlertView alertView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unittest);
		
		app = MyApplication.getInstance();
		app.addActivity(this);
		
		// initData must run first because initView hands dataList to the adapter and myUser to the
		// presenter.
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onGetSemesterSpinner(List<Map<String, Object>> lists) {
		this.semesterData = lists;
		initSemesterSpinner();
	}

	@Override
	public void onGetCourseSpinner(List<Map<String, Object>> lists) {
		this.courseData = lists;
		initCourseSpinner();
	}

	@Override
	public void onGetDataList(List<Map<String, Object>> lists) {
		// A null or empty result still clears the old rows, so the list never shows another
		// filter's tests.
		if (lists != null && lists.size() > 0) {
			dataList.clear();
			dataList.addAll(lists);
			adapter.notifyDataSetChanged();
		} else {
			dataList.clear();
			adapter.notifyDataSetChanged();
			// The loading view is also the list's empty view, so hiding it here stops a spinner
			// from showing forever when there are no rows.
			loadingView.setVisibility(View.GONE);
			Util.t(UnitTestActivity.this, "暂无数据，可切换其它学期及课程查看！");
		}
	}

	@Override
	public void refreshList() {
		Log.d(TAG, "刷新列表" + selectedSsid + selectedGid + selectedCrid);
		// The grade and course may be null, which asks for every test in the semester, as the
		// semester listener does.
		presenter.loadListDatas(selectedSsid, selectedGid, selectedCrid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads for every request and result code, including cancelled child screens.
		refreshList();
	}

	/*
	 * 初始化数据
	 */
	private void initData() {
		myUser = app.getUserInfo();
		dataList = new ArrayList<>();
	}

	/*
	 * 初始化视图
	 */
	private void initView() {

		initCustomActionBar();//初始化ActionBar

		semesterSp = (Spinner) findViewById(R.id.semeter_sp);
		courseSp = (Spinner) findViewById(R.id.course_sp);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Pull-to-refresh is turned off; reloads come only from spinner changes and returning
		// screens.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		ViewGroup pullRefreshListParent = (ViewGroup) findViewById(R.id.layout_unittest);
		loadingView = LayoutInflater.from(UnitTestActivity.this).inflate(R.layout.item_empty_view, pullRefreshListParent, false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		pullRefreshListParent.addView(loadingView, layoutParams);
		// While dataList is empty the list shows this view, which the code shows before loads and
		// hides when a load returns nothing.
		mPullToRefreshListView.setEmptyView(loadingView);

		adapter = new MyAdapter(UnitTestActivity.this, dataList);
		mPullToRefreshListView.setAdapter(adapter);

		initSpClickListener();
		initListviewItemClick();

		presenter = new UnitTestPresenterCompl(this, UnitTestActivity.this, myUser);
		// Called last so the spinners, adapter and listeners exist before the presenter's
		// callbacks start arriving.
		presenter.loadSemeters();
	}

	/*
	 * 初始化自定义ActionBar
	 */
	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.title_activity_unittest);
		titleTv.setText(title);

		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		Button addBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UnitTestActivity.this.finish();
			}
		});

		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding is allowed only when the selected semester is the user's current one and
				// a real course is selected. e_id 0 is passed with the semester, grade and course
				// ids, all parsed from the string filter fields.
				if (Integer.parseInt(myUser.getSsid()) != selectedSsid) {
					Util.t(UnitTestActivity.this, "只能添加当前学期的单元测试！");
				} else if (selectedCrid != null && !"0".equals(selectedCrid)) {
					Bundle bundle = new Bundle();
					bundle.putInt("e_id", 0);
					bundle.putInt("ss_id", selectedSsid);
					bundle.putInt("g_id", Integer.parseInt(selectedGid));
					bundle.putInt("cr_id", Integer.parseInt(selectedCrid));
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(UnitTestActivity.this, EditUnitTestActivity.class);
					startActivityForResult(intent, REQUEST_UNITTEST_UPDATE);
				} else {
					Util.t(UnitTestActivity.this, "请先选择考试课程后才能添加！");
				}
			}
		});
	}

	/*
	 * 初始化学期和课程选择控件的点击事件
	 */
	private void initSpClickListener() {
		// 学期下拉列表点击事件
		semesterSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Clearing selectedGid marks a semester switch so the course listener can skip its
				// first, automatic selection.
				selectedSsid = FormatUtils.getSoapInt(semesterData.get(position).get("ss_id"));
				selectedGid = null;
				loadingView.setVisibility(View.VISIBLE);
				dataList.clear();
				adapter.notifyDataSetChanged();
				presenter.loadCourses(selectedSsid);// 加载考试课程
				// Loads the whole semester at once, without waiting for the course list.
				presenter.loadListDatas(selectedSsid, null, null);// 加载本学期全部单元测试
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		courseSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// When the new course adapter is set, the spinner reports position 0 while
				// selectedGid is still null. That call only resets the filter to "0", because the
				// semester's full list is already loading. Later user picks take the else-free
				// branch and filter the list.
				if (selectedGid != null) {
					// sj_name 格式为 "g_id,cr_id"
					String sj_name = FormatUtils.getSoapString(courseData.get(position).get("sj_name"));
					// For example, sj_name "3,15" gives grade "3" and course "15"; a value without
					// a comma would throw on index 1.
					selectedGid = sj_name.split(",")[0];
					selectedCrid = sj_name.split(",")[1];
					loadingView.setVisibility(View.VISIBLE);
					dataList.clear();
					adapter.notifyDataSetChanged();
					presenter.loadListDatas(selectedSsid, selectedGid, selectedCrid);
				} else {
					selectedGid = "0";//学期切换了
					selectedCrid = "0";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/*
	 * 初始化列表点击事件
	 */
	private void initListviewItemClick() {
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Subtracting one turns the reported position into a dataList index, so tapping
				// position 3 selects dataList element 2.
				clickPosition = arg2 - 1;
				loadOperateType();
			}
		});
	}

	/*
	 * 初始化学期下拉框
	 */
	private void initSemesterSpinner() {
		List<String> nameList = new ArrayList<>();
		// Stays 0, the first semester, when no entry matches the user's semester id.
		int curSemesterIndex = 0;
		// 添加学期列表名称
		for (int i = 0; i < semesterData.size(); i++) {
			// 获取当前学期 id 标记
			String ss_id = FormatUtils.getSoapString(semesterData.get(i).get("ss_id"));
			if (ss_id.equals(myUser.getSsid())) {
				curSemesterIndex = i;
			}
			String name = FormatUtils.getSoapString(semesterData.get(i).get("ss_name"));
			nameList.add(name);
		}
		setSpinnerAdapter(nameList, semesterSp);
		// 设置选择到当前学期
		semesterSp.setSelection(curSemesterIndex);
	}

	/*
	 * 初始化课程下拉框
	 */
	private void initCourseSpinner() {
		List<String> nameList = new ArrayList<>();
		// 添加考试课程名称
		for (int i = 0; i < courseData.size(); i++) {
			String name = FormatUtils.getSoapString(courseData.get(i).get("cr_name"));
			nameList.add(name);
		}
		// Course names are shown in the order of courseData, so a spinner position indexes
		// courseData directly in the course listener.
		setSpinnerAdapter(nameList, courseSp);
	}

	/*
	 * 为下拉框设置适配器
	 */
	private void setSpinnerAdapter(List<String> list,Spinner spin) {
		ArrayAdapter<String> spAdapter = new ArrayAdapter<>(UnitTestActivity.this, android.R.layout.simple_spinner_item, list);
		// 设置下拉选项的布局
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(spAdapter);
	}

	/*
	 * 获取测试班级列表
	 */
	private String getTestClasstab(Map<String, Object> map) {
		String cl_names = FormatUtils.getSoapString(map.get("cl_names"));
		String score_status = FormatUtils.getSoapString(map.get("score_status"));
		// Names and statuses are paired by index. For example, cl_names "A,B" with score_status
		// "0,2" gives "A[成绩未录入]\nB[成绩已审核确认]\n". Each name needs a matching integer status.
		String[] nameArray = cl_names.split(",");
		String[] statusArray = score_status.split(",");
		String result = "";
		for (int i = 0; i < nameArray.length; i++) {
			result += nameArray[i] + "[" + getUnitScoreStatusText(Integer.parseInt(statusArray[i])) + "]\n";
		}
		return result;
	}

	/*
	 * 获取单元测试成绩状态文字
	 */
	private String getUnitScoreStatusText(int status) {
		String text;
		switch (status) {
			case 0:
				text = "成绩未录入";
				break;
			case 1:
				text = "成绩正在录入";
				break;
			case 2:
				text = "成绩已审核确认";
				break;
			// Any value other than 0, 1 or 2 falls here, for example 3 or -1.
			default:
				text = "暂未参加测试";
				break;
		}
		return text;
	}

	private void loadOperateType() {
		String[] types = new String[] { "查看分数", "录入/修改分数", "修改测试信息", "删除" };
		// Options are reported by index 0 to 3 in the order of the types array, and typeClick maps
		// each index back to an action.
		alertView = new AlertView(null, null, "取消", null, types, UnitTestActivity.this, AlertView.Style.ActionSheet, typeClick);
		alertView.show();
	}

	/*
	 * 类型点击事件实现
	 */
	private OnItemClickListener typeClick = new OnItemClickListener() {

		@Override
		public void onItemClick(Object o, int position) {
			// Builds one bundle from the tapped row for every option. The course id is read from
			// the row's "e_check" entry.
			Map<String, Object> selectedMap = dataList.get(clickPosition);
			int e_id = FormatUtils.getSoapInt(selectedMap.get("e_id"));
			Bundle bundle = new Bundle();
			bundle.putInt("e_id", e_id);
			bundle.putInt("ss_id", FormatUtils.getSoapInt(selectedMap.get("ss_id")));
			bundle.putInt("g_id", FormatUtils.getSoapInt(selectedMap.get("g_id")));
			bundle.putInt("cr_id", FormatUtils.getSoapInt(selectedMap.get("e_check")));
			bundle.putString("e_name", FormatUtils.getSoapString(selectedMap.get("e_name")));
			bundle.putString("cl_ids", FormatUtils.getSoapString(selectedMap.get("cl_ids")));
			bundle.putString("cl_names", FormatUtils.getSoapString(selectedMap.get("cl_names")));
			bundle.putString("score_status", FormatUtils.getSoapString(selectedMap.get("score_status")));
			Intent intent = new Intent();
			intent.putExtras(bundle);
			if (position  != -1) {// -1 为取消
				if (position  == 0) {//查看分数
					// putExtras copies the bundle's contents into the intent, so requestCode added
					// after the first copy needs this second call to reach the child screen.
					bundle.putInt("requestCode", REQUEST_WATCH_SCORE);
					intent.putExtras(bundle);
					intent.setClass(UnitTestActivity.this, ScoreInputActivity.class);
					startActivityForResult(intent, REQUEST_WATCH_SCORE);
				} else if (selectedSsid != Integer.parseInt(myUser.getSsid())) {
					Util.t(UnitTestActivity.this, "非当前学期的单元测试只能查看分数，不能进行其它操作！");
				} else if (1 == position) {//录入分数
					bundle.putInt("requestCode", REQUEST_INPUT_SCORE);
					intent.putExtras(bundle);
					intent.setClass(UnitTestActivity.this, ScoreInputActivity.class);
					startActivityForResult(intent, REQUEST_INPUT_SCORE);
				} else if (2 == position) {//修改单元测试信息
					// The intent already carries the row's data from the first putExtras, with no
					// requestCode.
					intent.setClass(UnitTestActivity.this, EditUnitTestActivity.class);
					startActivityForResult(intent, REQUEST_UNITTEST_UPDATE);
				} else if (3 == position) {//删除单元测试信息
					// No screen is opened here; any list reload after deletion is left to the
					// presenter.
					presenter.deleteUnitTest(e_id);
				}
			}
		}
	};
	

	/*
	 * 列表适配器
	 */
	class MyAdapter extends SimpleAdapter {
		private ViewHolder viewHolder;
		private Context context;
		private List<Map<String, Object>> data;

		public MyAdapter(Context context, List<Map<String, Object>> data) {
			// Layout 0 and null mappings are passed because getView is overridden and
			// SimpleAdapter's own binding is never used.
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row inflates its views and saves them in a ViewHolder tag. Recycled rows reuse
			// the tag instead of calling findViewById again.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_unittest, parent, false);
				viewHolder.rownumberTv = (TextView) convertView.findViewById(R.id.rownumber);
				viewHolder.utNameTv = (TextView) convertView.findViewById(R.id.ut_name);
				viewHolder.crNameTv = (TextView) convertView.findViewById(R.id.cr_name);
				viewHolder.clNamesTv = (TextView) convertView.findViewById(R.id.cl_names);
				viewHolder.badge = new BadgeView(context, viewHolder.rownumberTv);
				viewHolder.badge.setBackgroundColor(context.getResources().getColor(R.color.action_bar));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = data.get(position);
			// The badge shows a 1-based row number, so position 0 displays "1".
			viewHolder.badge.setText(String.valueOf(position + 1));
			viewHolder.badge.show();
			viewHolder.utNameTv.setText(FormatUtils.getSoapString(map.get("e_name")));
			viewHolder.crNameTv.setText(FormatUtils.getSoapString(map.get("cr_name")));
			// Shows one line per class with its score status, built by getTestClasstab.
			viewHolder.clNamesTv.setText(getTestClasstab(map));
			return convertView;
		}
	}

	/**
	 * Caches a row's views; badge sits on rownumberTv and carries the row number.
	 */
	static class ViewHolder {
		TextView rownumberTv;
		TextView utNameTv;
		TextView crNameTv;
		TextView clNamesTv;
		BadgeView badge;
	}
}
