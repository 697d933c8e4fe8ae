/*
 * Shows a weekly timetable grid. onCreate picks a mode from the user type and the "type" intent
 * extra: a teacher's own timetable fetched by user id, a class timetable for the user's class, or,
 * through getCls, a list of classes. In that last mode the first class is loaded and the others
 * can be picked from a popup under the title. Each load runs as an AsyncTask behind the shared
 * progress dialog. On a non-empty result, initSchedu writes the current week's dates into the
 * header table and appends one row per period to courseTable. In class mode, tapping a filled cell
 * fetches that course's details into a dialog.
 */
package com.ts.phone.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClassSchedule extends Activity implements View.OnClickListener {

	private static final String TAG = "ClassSchedule";
	private ActionBar actionBar;
	private TextView mTitle;
	private PopupWindow mPopWin;
	private View mContentView;
	private MyApplication app;
	private TableLayout mTablayout;
	private ProgressDialog dg;
	/**
	 * Mode flag. Value 0 fetches the personal timetable by user id and leaves cells unclickable.
	 * Any other value fetches the class timetable for mCl_id and makes filled cells open the
	 * detail dialog. It stays -1 when the user type is not 1.
	 */
	private int mType = -1;
	/**
	 * Class whose timetable is fetched: taken from the user info when the user type is not 1, or
	 * from the chosen class in getCls.
	 */
	private String mCl_id;
	/**
	 * Built on the first cell tap and reused afterwards; each tap gives it a new view before a new
	 * dialog is created.
	 */
	private AlertDialog.Builder mBuilder;
	private TableLayout courseTable;
	/**
	 * Rows of the detail dialog, reused and cleared on every tap.
	 */
	private List<Map<String, Object>> courseList;
	private AlertDialog mDialog;
	//地点老师课程为一组的 采用不同颜色
	private Map<String, Integer> cscourseColorMap;
	//用于TableLayout每节课背景颜色
	private int[] colors = {Color.rgb(238, 255, 255), Color.rgb(240, 150, 9), Color.rgb(140, 191, 38), Color.rgb(0, 171, 169), Color.rgb(153, 108, 51), Color.rgb(59, 146, 188), Color.rgb(213, 77, 52), Color.rgb(204, 204, 204), Color.rgb(135, 206, 235), Color.rgb(255, 228, 181), Color.rgb(188, 143, 143), Color.rgb(221, 215, 0), Color.rgb(175, 0, 255), Color.rgb(245, 245, 220), Color.rgb(222, 184, 135), Color.rgb(219, 112, 147)};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One non-cancelable spinner shared by every task: each task shows it in onPreExecute and
		// dismisses it in onPostExecute.
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
		app = MyApplication.getInstance();
		setContentView(R.layout.classschedule);
		mTablayout = (TableLayout) findViewById(R.id.clssch_content);
		courseTable = (TableLayout) findViewById(R.id.clashedule_course);
		initCustomActionBar();
		cscourseColorMap = new HashMap<String, Integer>();
		// User type 1 reads the "type" extra. A value of 1 loads the class list first; any other
		// value, including a missing extra (-1), goes straight to getClsSchedule, where only 0
		// selects the personal timetable.
		if (app.getUserInfo().getUserType() == 1) {
			mType = getIntent().getIntExtra("type", -1);
			if (mType == 1) {//教师端带任教班级课表
				getCls();
			} else {//教师端带个人课表
				mTitle.setText("我的课表");
				findViewById(R.id.select_arrow_iv).setVisibility(View.GONE);
				getClsSchedule();
			}
		} else {//学生端
			mTitle.setText("我的课表");
			findViewById(R.id.select_arrow_iv).setVisibility(View.GONE);
			// Here mType stays -1, so getClsSchedule always fetches this class's timetable.
			mCl_id = app.getUserInfo().getCl_id();
			getClsSchedule();
		}
		app.addActivity(this);
	}

	private void initCustomActionBar() {
		actionBar = this.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		// mTitle is looked up only after setCustomView, because select_tv belongs to that custom
		// layout.
		actionBar.setCustomView(R.layout.top_center_select_bar);
		mTitle = (TextView) this.findViewById(R.id.select_tv);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		Button addBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
		addBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
	}

	/**
	 * Only a cancel button is set here; the content view is supplied on each tap by the detail
	 * task.
	 */
	private void initDialog() {
		mBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("课程详情").setIcon(android.R.drawable.ic_dialog_info).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}


	private void getClsSchedule() {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> list;

			@Override
			protected void onPreExecute() {
				dg.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils util = new SoapUtils();
				// Only mType 0 asks for the teacher's own timetable; every other mode asks for the
				// class timetable of mCl_id.
				if (mType == 0) {
					//教师端获取个人课表
					list = util.get("getTeaShedule", app.getUserInfo().getCampusID(), app.getUserInfo().getUserMyId());
				} else {
					//获取班级课表
					list = util.get("getClsTimeTable", app.getUserInfo().getCampusID(), mCl_id);
				}
				Log.d(TAG, "课表 list:" + list);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				// An empty result leaves the grid untouched. After a class switch courseTable has
				// already been cleared, so the grid stays blank.
				if (list.size() > 0) {
					initSchedu(list);
				}
			}

		}.execute();
	}

	@SuppressLint("NewApi")
	private void initSchedu(List<Map<String, Object>> schList) {
		// Header row: child 0 holds the month label and children 1 to 7 the day-of-month labels
		// for Monday through Sunday. Its cells also serve as layout templates for the rows built
		// below.
		TableRow tableRowDate = (TableRow) mTablayout.getChildAt(0);
		LinearLayout l1 = (LinearLayout) tableRowDate.getChildAt(0);
		TextView tv = (TextView) l1.getChildAt(0);
		LinearLayout l2 = (LinearLayout) tableRowDate.getChildAt(1);
		SimpleDateFormat sdfm = new SimpleDateFormat("M", Locale.getDefault());
		String sdfms = sdfm.format(new Date());
		tv.setText(sdfms + "月");
		SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		// With Sunday as the week start, setting DAY_OF_WEEK stays inside the Sunday-to-Saturday
		// week that holds today. Monday to Saturday therefore resolve in that week, and Sunday
		// needs one week added. Example: on Wednesday the 10th the week runs from 7 to 13, giving
		// Monday 8 through Saturday 13, and Sunday 7 plus a week gives 14.
		cal.setFirstDayOfWeek(Calendar.SUNDAY);//一周从周日开始，下面的周日再加一周
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		TextView tv2 = (TextView) l2.getChildAt(0);
		String date = sdf.format(cal.getTime()) + "日";
		tv2.setText(date);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
		LinearLayout l3 = (LinearLayout) tableRowDate.getChildAt(2);
		TextView tv3 = (TextView) l3.getChildAt(0);
		date = sdf.format(cal.getTime()) + "日";
		tv3.setText(date);
		LinearLayout l4 = (LinearLayout) tableRowDate.getChildAt(3);
		TextView tv4 = (TextView) l4.getChildAt(0);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		date = sdf.format(cal.getTime()) + "日";
		tv4.setText(date);
		LinearLayout l5 = (LinearLayout) tableRowDate.getChildAt(4);
		TextView tv5 = (TextView) l5.getChildAt(0);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		date = sdf.format(cal.getTime()) + "日";
		tv5.setText(date);
		LinearLayout l6 = (LinearLayout) tableRowDate.getChildAt(5);
		TextView tv6 = (TextView) l6.getChildAt(0);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		date = sdf.format(cal.getTime()) + "日";
		tv6.setText(date);
		LinearLayout l7 = (LinearLayout) tableRowDate.getChildAt(6);
		TextView tv7 = (TextView) l7.getChildAt(0);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		date = sdf.format(cal.getTime()) + "日";
		tv7.setText(date);
		LinearLayout l8 = (LinearLayout) tableRowDate.getChildAt(7);
		TextView tv8 = (TextView) l8.getChildAt(0);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		cal.add(Calendar.WEEK_OF_YEAR, 1);
		date = sdf.format(cal.getTime()) + "日";
		tv8.setText(date);
		// Each map is one period. cs_order and cs_time fill the first cell, cid1 to cid6 fill
		// columns one to six, and cid0 fills the last column, under the Sunday header.
		for (int i = 0; i < schList.size(); i++) {
			final String order = "第" + schList.get(i).get("cs_order").toString() + "节";
			final String time = schList.get(i).get("cs_time").toString();
			TableRow tablerow = new TableRow(this);
			tablerow.setBackgroundResource(R.drawable.clashedule_frame);
			tablerow.setLayoutParams(tableRowDate.getLayoutParams());
			LinearLayout l = new LinearLayout(this);
			l.setOrientation(LinearLayout.VERTICAL);
			l.setBackground(l1.getBackground());
			l.setLayoutParams(l1.getLayoutParams());
			l.setBackgroundResource(R.drawable.clashedule_frame2);
			l.setGravity(Gravity.CENTER);
			TextView textY = new TextView(this);
			textY.setLayoutParams(tv.getLayoutParams());
			textY.setText(order);//节次
			l.addView(textY);
			textY = new TextView(this);
			textY.setLayoutParams(tv.getLayoutParams());
			textY.setText(time);
			l.addView(textY);
			tablerow.addView(l);
			// A cell is added only when its name value is not null; an empty name still adds a
			// blank cell.
			for (int j = 1; j <= 6; j++) {
				l = new LinearLayout(this);
				l.setPadding(0, 40, 0, 40);
				l.setBackgroundResource(R.drawable.clashedule_frame2);
				l.setOrientation(LinearLayout.VERTICAL);
				l.setLayoutParams(l2.getLayoutParams());
				final Object cr_name = FormatUtils.getSoapString(schList.get(i).get("cid" + j + "_name"));
				String cr_tname = FormatUtils.getSoapString(schList.get(i).get("cid" + j + "_tname"));
				final TextView cr_text = new TextView(this);
				cr_text.setLayoutParams(l2.getChildAt(0).getLayoutParams());
				final TextView teacherView = new TextView(this);
				teacherView.setLayoutParams(l2.getChildAt(1).getLayoutParams());
				if (cr_name != null) {
					if (!"".equals(cr_name.toString())) {
						final String cr_id = schList.get(i).get("cid" + j).toString();
						final String cs_id = schList.get(i).get("cs_id").toString();
						// Details are only fetched in class mode, since getCsCourse takes mCl_id.
						if (mType != 0) {//班级课表
							l.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (mBuilder == null) {
										initDialog();
									}
									new AsyncTask<Void, Void, Void>() {
										Map<String, Object> lt;

										@Override
										protected void onPreExecute() {
											dg.show();
										}

										@Override
										protected Void doInBackground(Void... params) {
											SoapUtils utils = new SoapUtils();
											// Uses this cell's cs_id and cr_id together with
											// mCl_id as it stands when the task runs.
											lt = utils.getMap("getCsCourse", cs_id, mCl_id, cr_id);
											return null;
										}

										@Override
										protected void onPostExecute(Void result) {
											dg.dismiss();
											if (lt != null) {
												View mView = LayoutInflater.from(ClassSchedule.this).inflate(R.layout.clslistview, null);
												final ListView mListView = (ListView) mView.findViewById(R.id.list);
												if (courseList == null) {
													courseList = new ArrayList<Map<String, Object>>();
												}
												courseList.clear();
												Map<String, Object> map3 = new HashMap<String, Object>();
												map3.put("content", "节数:" + order + "(" + time + ")");
												courseList.add(map3);
												Map<String, Object> map = new HashMap<String, Object>();
												Object csc_teacher = lt.get("csc_teacher");
												// A missing teacher or book value falls back to
												// placeholder text instead of printing null.
												if (csc_teacher == null) {
													map.put("content", "授课教师：未安排教师");
												} else {
													map.put("content", "授课教师:" + csc_teacher);
												}
												courseList.add(map);
												Map<String, Object> map2 = new HashMap<String, Object>();
												Object csc_book = lt.get("csc_book");
												if (csc_book == null) {
													map2.put("content", "课本：未安排教材");
												} else {
													map2.put("content", "课本:" + csc_book.toString());
												}
												courseList.add(map2);
												SimpleAdapter adapter = new SimpleAdapter(ClassSchedule.this, courseList, R.layout.searchitem, new String[]{"content"}, new int[]{R.id.friendsname});
												mListView.setAdapter(adapter);
												adapter.notifyDataSetChanged();
												// The reused builder gets the new view each time, so
												// the dialog shows only this tap's rows.
												mBuilder.setView(mView);
												mDialog = mBuilder.create();
												mDialog.show();

											} else {
												Util.t(ClassSchedule.this, "课程详情加载失败,请确认网络连接");
											}
										}

									}.execute();
								}
							});
						}
						// A teacher's personal timetable colors cells by course name through
						// getColorByCsCourse. All other modes index colors by the numeric course
						// id; for example, cid "21" gives 21 % 16 = 5, which is Color.rgb(59, 146,
						// 188).
						if (app.getUserInfo().getUserType() == 1 && mType == 0) {//教师端课表
							//把地点和老师课程 作为一组显示
							l.setBackgroundColor(getColorByCsCourse(cr_name.toString()));
						} else {
							// Integer.parseInt throws on a non-numeric id, so cid values must be
							// integers.
							l.setBackgroundColor(colors[Integer.parseInt(cr_id) % colors.length]);
						}
						cr_text.setText(cr_name.toString());
						teacherView.setText(cr_tname);
					} else {
						cr_text.setText("");
						teacherView.setText("");
					}
					l.addView(cr_text);
					// The teacher line is added only when a teacher name is present, so cells
					// without one hold a single text view.
					if (!"".equals(cr_tname)) {
						l.addView(teacherView);
					}
					tablerow.addView(l);
				}
			}
			// The last column is built separately from cid0, without padding, frame background or
			// click handler.
			l = new LinearLayout(this);
			l.setLayoutParams(l2.getLayoutParams());
			l.setOrientation(LinearLayout.VERTICAL);
			Object cr_name = schList.get(i).get("cid" + 0 + "_name");
			String cr_tname = FormatUtils.getSoapString(schList.get(i).get("cid" + 0 + "_tname"));
			if (cr_name != null) {
				if (!"".equals(cr_name.toString())) {
					String cr_id = schList.get(i).get("cid" + 0).toString();
					if (app.getUserInfo().getUserType() == 1 && mType == 0) {//教师端课表
						//把地点和老师课程 作为一组显示
						l.setBackgroundColor(getColorByCsCourse(cr_name.toString()));
					} else {
						l.setBackgroundColor(colors[Integer.parseInt(cr_id) % colors.length]);
					}
					TextView cr_text = new TextView(this);
					cr_text.setLayoutParams(l2.getChildAt(0).getLayoutParams());
					cr_text.setText(cr_name.toString());
					l.addView(cr_text);
					TextView teacherView = new TextView(this);
					teacherView.setLayoutParams(l2.getChildAt(1).getLayoutParams());
					teacherView.setText(cr_tname);
					if (!"".equals(cr_tname)) {
						l.addView(teacherView);
					}
				}
				// Added whenever the value is non-null, even when it is empty, which leaves a
				// blank last cell.
				tablerow.addView(l);
			}
			// Rows are only appended, so a redraw needs courseTable cleared first, as the class
			// picker does.
			courseTable.addView(tablerow);
		}
	}

	/*
	地点老师课程为一组的 采用不同颜色
	 */
	private int getColorByCsCourse(String cr_name) {
		// Assigns colors in order of first appearance and wraps after 16. The first name gets
		// colors[0], the second colors[1], and the seventeenth colors[0] again; entries are never
		// cleared, so a name keeps its color across reloads.
		if (cscourseColorMap.get(cr_name) == null) {
			cscourseColorMap.put(cr_name, colors[cscourseColorMap.size() % colors.length]);
		}
		return cscourseColorMap.get(cr_name);
	}

	private void initPop() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
		mContentView = inflater.inflate(R.layout.group_list2, null);
		mPopWin = new PopupWindow(this);
		mPopWin.setContentView(mContentView);
		mPopWin.setFocusable(true);
		mPopWin.setBackgroundDrawable(new BitmapDrawable());
		// Popup width is the title's text width plus the arrow width plus 50 pixels, measured from
		// the title current when initPop runs, which is the first class name.
		float width = mTitle.getPaint().measureText(mTitle.getText().toString());//计算文字的长度
		ImageView arrow = (ImageView) this.findViewById(R.id.select_arrow_iv);
		int arrowWidth = arrow.getWidth();
		Log.d(TAG, "width:" + width + ";arrow:" + arrowWidth);
		mPopWin.setWidth(Math.round(width) + arrowWidth + 50);
		mPopWin.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void getCls() {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> list;

			@Override
			protected void onPreExecute() {
				dg.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils util = new SoapUtils();
				list = util.get("getTeaCls", app.getUserInfo().getCampusID(), app.getUserInfo().getUserMyId());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				if (list.size() > 0) {
					String e_id1;
					String e_id2;
					// Removes later duplicates of each cl_id and keeps the first. Scanning j
					// downward means a removal never shifts an index still to be checked. Example:
					// ids A, B, A, C, B become A, B, C.
					for (int i = 0; i < list.size() - 1; i++) {
						e_id1 = list.get(i).get("cl_id").toString();
						for (int j = list.size() - 1; j > i; j--) {
							e_id2 = list.get(j).get("cl_id").toString();
							if (e_id1.equals(e_id2)) {
								list.remove(j);
							}
						}
					}
					// Prefixes g_name onto cl_name once, after deduplication; running this again
					// would add the prefix twice.
					for (int i = 0; i < list.size(); i++) {
						list.get(i).put("cl_name", list.get(i).get("g_name").toString() + list.get(i).get("cl_name").toString());
					}
					// initPop must come after this line, since it sizes the popup from the title
					// text.
					mTitle.setText(list.get(0).get("cl_name").toString());
					initPop();
					ListView listView = (ListView) mContentView.findViewById(R.id.lvGroup2);
					SimpleAdapter adapter = new SimpleAdapter(ClassSchedule.this, list, R.layout.group_item_view, new String[]{"cl_name"}, new int[]{R.id.groupItem});
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Switching class clears the grid before the new fetch, because
							// initSchedu only appends rows.
							mTitle.setText(list.get(position).get("cl_name").toString());
							mPopWin.dismiss();
							courseTable.removeAllViews();
							mCl_id = list.get(position).get("cl_id").toString();
							getClsSchedule();//老师点击班级获取班级课表
						}
					});
					mTitle.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Shows the class list under the title, shifted 25 pixels left.
							mPopWin.showAsDropDown(v, -25, 0);
						}
					});
					// The first class is loaded at once so the grid has content before any pick.
					mCl_id = list.get(0).get("cl_id").toString();
					getClsSchedule();//老师进去获取班级的课表
				} else {
					Util.t(ClassSchedule.this, "您暂无任教班级");
				}
			}

		}.execute();
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, and it closes the screen.
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
		}
	}

}
