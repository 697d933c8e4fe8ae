/*
 * Screen for creating or editing a unit test's name for one grade, course and term combination. On
 * start it reads the ids from the intent extras and builds the views. It asks the presenter for
 * the matching classes, which come back through onGetMyClasstab to fill the list and cl_idArray.
 * The save button sends the name and those class ids to the presenter: it inserts when e_id is 0
 * and updates otherwise. onEditUnitTest then shows the message, returns RESULT_OK and closes the
 * screen.
 */
package com.ts.phone.unittest;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.unittest.presenter.EditUnitTestPresenterCompl;
import com.ts.phone.unittest.presenter.IEditUnitTestPresenter;
import com.ts.phone.unittest.view.IEditUnitTestView;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditUnitTestActivity extends Activity implements IEditUnitTestView {

	private IEditUnitTestPresenter presenter;
	private ProgressDialog dg;
	private PullToRefreshListView classtabListview;
	private ActionBar actionBar;
	private MyApplication app;
	private User myUser;
	private SimpleAdapter adapter;
	/**
	 * Backing list shared with the SimpleAdapter; it is refilled in place rather than replaced, so
	 * the adapter keeps seeing the same object.
	 */
	private List<Map<String, Object>> classtabData;
	private EditText utNameText;
	/**
	 * Class ids in the same order as classtabData rows; it stays null until a non-empty class list
	 * arrives.
	 */
	private String[] cl_idArray;

	private int e_id;// 0：新增，否则编辑
	private int cr_id;
	private int g_id;
	private int ss_id;
	private String e_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_unittest);

		app = MyApplication.getInstance();
		app.addActivity(this);

		// Order matters: the presenter built in initView needs dg, and the adapter and first
		// request need classtabData and the ids set by initData.
		initDg();
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onGetMyClasstab(List<Map<String, Object>> dataList) {
		// A null or empty result leaves the previous rows and cl_idArray as they were.
		if (dataList != null && dataList.size() > 0) {
			classtabData.clear();
			classtabData.addAll(dataList);
			adapter.notifyDataSetChanged();

			// Row i's "cl_id" goes to index i; for example, three classes give a three-element
			// array.
			cl_idArray = new String[dataList.size()];
			for (int i = 0; i < dataList.size(); i++) {
				cl_idArray[i] = FormatUtils.getSoapString(dataList.get(i).get("cl_id"));
			}

		}
	}

	@Override
	public void onEditUnitTest(String msg) {
		Util.t(this, msg);

		// Tells the calling activity the save succeeded before this screen closes.
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在加载数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
	}

	private void initData() {
		myUser = app.getUserInfo();
		classtabData = new ArrayList<Map<String, Object>>();

		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt yields 0 for a missing key, so an absent e_id puts the screen in insert
		// mode.
		e_id = bundle.getInt("e_id");
		g_id = bundle.getInt("g_id");
		cr_id = bundle.getInt("cr_id");
		ss_id = bundle.getInt("ss_id");

		e_name = bundle.getString("e_name");
	}

	private void initView() {
		initCustomActionBar();

		utNameText = (EditText) findViewById(R.id.ut_name);
		// The name is only passed when editing, so it can be null here.
		if (e_name != null)
			utNameText.setText(e_name);
		classtabListview = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Pull-to-refresh is off; the list only displays the classes for this grade and course.
		classtabListview.setMode(PullToRefreshBase.Mode.DISABLED);
		adapter = new SimpleAdapter(this, classtabData, R.layout.item_texview,
				new String[] { "cl_name" }, new int[] { R.id.name });
		classtabListview.setAdapter(adapter);

		presenter = new EditUnitTestPresenterCompl(this, this, myUser, dg);
		// The answer is delivered later through onGetMyClasstab.
		presenter.getClasstabByGradeCourse(ss_id, g_id, cr_id);
	}

	private void initCustomActionBar() {
		// get action bar
		actionBar = getActionBar();

		// Enabling Custom View and disabling the title and home as up
		// button
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);

		// set center title
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = getResources().getString(
				R.string.title_activity_edit_unittest);
		titleTv.setText(title);

		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		Button addBtn = (Button) actionBar.getCustomView()
				.findViewById(R.id.addBtn);
		addBtn.setText("保存");

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String e_name = utNameText.getText().toString();
				// 数据完整性约束
				if (e_name != null && !"".equals(e_name)) {
					if (e_id == 0) {
						presenter.insertUnitTest(myUser.getCampusID(), e_name,
								cl_idArray, ss_id, g_id, cr_id);
					} else {
						presenter.updateUnitTest(myUser.getCampusID(), e_id,
								e_name, cl_idArray, ss_id, g_id, cr_id);
					}
				} else {
					Util.t(EditUnitTestActivity.this, "请输入单元测试名称");
				}

			}
		});
	}

}
