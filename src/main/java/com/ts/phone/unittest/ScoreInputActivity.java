/*
 * Screen that shows students' unit-test scores class by class, either read-only or with editable
 * score fields, depending on requestCode. The class ids and names arrive as comma-separated extras
 * and fill a spinner. Picking a class clears the list and asks the presenter for that class's
 * rows, which come back through onGetDataList. In input mode, typed text goes through
 * MyTextWatcher into each row map's "scoreinput". Save sends those values, packed by
 * getScoreArray, for the current class. Confirm submits the class and marks it in isConfirm, so
 * its rows switch to the detail layout.
 */
package com.ts.phone.unittest;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.unittest.presenter.IScoreInputPresenter;
import com.ts.phone.unittest.presenter.ScoreInputPresenterCompl;
import com.ts.phone.unittest.view.IScoreInputView;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScoreInputActivity extends Activity implements IScoreInputView {
	private static final String TAG = "ScoreInputActivity";
	private IScoreInputPresenter presenter;
	private ProgressDialog dg;
	private Bundle myBundle;
	private ActionBar actionBar;
	private MyApplication app;
	private User myUser;
	private Spinner classtabSp;
	private ListView myListView;
	private MyAdapter adapter;
	/**
	 * Single list shared by the adapter, the watchers and the presenter callbacks; it is always
	 * cleared and refilled in place.
	 */
	private List<Map<String, Object>> dataList;
	private int requestCode;// 标识从单元测试查看成绩为3；标识从我的课程输入成绩为4;
	private Button insertBtn;
	private Button confirmBtn;
	private int e_id;
	private int cr_id;
	private String[] cl_ids;
	private String[] cl_names;
	/**
	 * Spinner index of the shown class; it indexes cl_ids, cl_names and isConfirm together.
	 */
	private int curClasstabPosition;
	private View loadingView;
	/**
	 * One flag per class, set once that class's scores have been submitted for review.
	 */
	private boolean[] isConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scoreinput);

		initDg();
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onGetDataList(List<Map<String, Object>> dataList) {
		if (dataList != null && dataList.size() > 0) {
			this.dataList.clear();
			this.dataList.addAll(dataList);
			adapter.notifyDataSetChanged();

		} else {
			loadingView.setVisibility(View.GONE);
			Util.t(this, "暂无数据！");
		}
	}

	@Override
	public void onInsertScore() {
		Util.t(this, "成绩保存成功，可点击提交审核计算班级排名！");

		// Copies each typed value into "score", so the score column matches what was just saved
		// without fetching again.
		for (Map<String, Object> map : dataList) {
			map.put("score", map.get("scoreinput"));
		}
	}

	@Override
	public void onConfirmScore(List<Map<String, Object>> dataList) {
		// The flag is set before the refresh, so getView draws the returned rows with the detail
		// layout.
		isConfirm[curClasstabPosition] = true;
		
		if (dataList != null && dataList.size() > 0) {
			this.dataList.clear();
			this.dataList.addAll(dataList);
			adapter.notifyDataSetChanged();
		}
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在提交数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
	}

	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);

		myUser = app.getUserInfo();
		dataList = new ArrayList<Map<String, Object>>();

		myBundle = getIntent().getExtras();
		requestCode = myBundle.getInt("requestCode");
		e_id = myBundle.getInt("e_id");
		cr_id = myBundle.getInt("cr_id");
		// Ids and names are matched by position; for example, "11,12" and "A,B" give two spinner
		// entries, and choosing B uses class id 12.
		cl_ids = myBundle.getString("cl_ids").split(",");
		cl_names = myBundle.getString("cl_names").split(",");

		// All flags start false, so every class begins editable in input mode.
		isConfirm = new boolean[cl_ids.length]; 
		Log.d(TAG, "requestCode:" + requestCode);
	}

	private void initView() {
		initCustomActionBar();

		classtabSp = (Spinner) findViewById(R.id.classtab_sp);
		myListView = (ListView) findViewById(R.id.listview);

		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.layout_unittest);
		// The parent is passed for layout inflation only; the view is attached below with
		// centered, full-size parameters.
		loadingView = LayoutInflater.from(this).inflate(
				R.layout.item_empty_view, viewGroup, false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		viewGroup.addView(loadingView, layoutParams);
		// The list shows this view whenever dataList is empty, which is how it acts as the loading
		// indicator.
		myListView.setEmptyView(loadingView);

		adapter = new MyAdapter(this, dataList);
		myListView.setAdapter(adapter);

		// The presenter must exist before the spinner gets its adapter, since the spinner's first
		// selection triggers a score request.
		presenter = new ScoreInputPresenterCompl(this, this, dg);
		initSpinner();
		initSpClickListener();
	}

	private void initCustomActionBar() {
		// get action bar
		actionBar = getActionBar();

		// Enabling Custom View and disabling the title and home as up
		// button
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setDisplayShowCustomEnabled(true);

		Button backBtn = null;

		// Watch mode gets a bar with only a back button; input mode also gets Save and Submit
		// buttons.
		if (requestCode == UnitTestActivity.REQUEST_WATCH_SCORE) {
			actionBar.setCustomView(R.layout.top_center_back_bar);
			backBtn = (Button) actionBar.getCustomView()
					.findViewById(R.id.back);

		} else if (requestCode == UnitTestActivity.REQUEST_INPUT_SCORE) {
			actionBar.setCustomView(R.layout.top_center_three_button_bar);
			backBtn = (Button) actionBar.getCustomView()
					.findViewById(R.id.back);
			insertBtn = (Button) actionBar.getCustomView().findViewById(
					R.id.button1);
			confirmBtn = (Button) actionBar.getCustomView().findViewById(
					R.id.button2);

			insertBtn.setText("保存");
			confirmBtn.setText("提交审核");

			insertBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the currently selected class's scores are sent, keyed by the class id
					// at curClasstabPosition.
					presenter
							.insertScoreBatch(myUser.getCampusID(), e_id,
									cr_id,
									Integer.parseInt(cl_ids[curClasstabPosition]),
									getScoreArray());
				}
			});

			confirmBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Submits the rows as they currently stand; the presenter answers through
					// onConfirmScore.
					presenter.confirmScore(e_id, cr_id,
							Integer.parseInt(cl_ids[curClasstabPosition]),
							dataList);
				}
			});
		}

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initSpinner() {
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cl_names);

		spAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		classtabSp.setAdapter(spAdapter);
	}

	private void initSpClickListener() {
		classtabSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				curClasstabPosition = position;
				int selectedClid = Integer.parseInt(cl_ids[position]);
				loadingView.setVisibility(View.VISIBLE);

				// Clearing first keeps the previous class's rows off screen and brings back the
				// empty view while the request runs.
				dataList.clear();
				adapter.notifyDataSetChanged();

				presenter.getClasstabScore(e_id, cr_id, selectedClid);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Holds one row's widgets together with the watcher bound to that row's EditText.
	 */
	static class ViewHolder {
		TextView rownumberTv;
		BadgeView badge;
		LinearLayout scoreinputLayout;
		LinearLayout scoredetailLayout;
		TextView sIDTv;
		TextView sNameTv;
		TextView utScoreTv;
		TextView classRankTv;
		EditText scoreEt;
		MyTextWatcher mTextWatcher;

		public void updatePosition(int position) {
			mTextWatcher.updatePosition(position);
		}
	}

	/**
	 * Writes an EditText's text into the "scoreinput" entry of the dataList row at mPosition.
	 */
	class MyTextWatcher implements TextWatcher {

		private int mPosition;

		public void updatePosition(int position) {
			mPosition = position;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// This also fires when getView calls setText, which writes the row's own value back
			// unchanged.
			Map<String, Object> map = dataList.get(mPosition);
			map.put("scoreinput", s.toString());
		}

	}

	/**
	 * Builds rows itself, so the SimpleAdapter constructor gets no layout or mapping. One view is
	 * cached per position in viewArray and convertView is never recycled, which keeps each
	 * EditText and its watcher tied to a single row.
	 */
	class MyAdapter extends SimpleAdapter {
		private ViewHolder viewHolder;
		/**
		 * Position of the score field last released by touch; -1 until a field is tapped.
		 */
		private int mTouchItemPosition = -1;
		SparseArray<View> viewArray = new SparseArray<View>();

		public MyAdapter(Context context,
				List<Map<String, Object>> data) {
			super(context, data, 0, null,
					null);

			this.context = context;
			this.data = data;
		}

		private Context context;
		private List<Map<String, Object>> data;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (viewArray.get(position) == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_score_input, parent, false);

				viewHolder.rownumberTv = (TextView) convertView
						.findViewById(R.id.rownumber);
				viewHolder.sIDTv = (TextView) convertView
						.findViewById(R.id.s_id);
				viewHolder.sNameTv = (TextView) convertView
						.findViewById(R.id.s_name);
				viewHolder.utScoreTv = (TextView) convertView
						.findViewById(R.id.ut_score);
				viewHolder.classRankTv = (TextView) convertView
						.findViewById(R.id.classrank);
				viewHolder.scoreEt = (EditText) convertView
						.findViewById(R.id.score_et);
				viewHolder.badge = new BadgeView(context,
						viewHolder.rownumberTv);
				viewHolder.badge.setBackgroundColor(context.getResources()
						.getColor(R.color.action_bar));
				viewHolder.scoredetailLayout = (LinearLayout) convertView
						.findViewById(R.id.scoredetail_ll);
				viewHolder.scoreinputLayout = (LinearLayout) convertView
						.findViewById(R.id.scoreinput_ll);
				// While a score field is touched, the list is kept from taking the gesture. On
				// release, list interception is allowed again and the row position is read from
				// the tag. Returning false lets the EditText handle the touch normally.
				viewHolder.scoreEt.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// 如果点击的是输入框
						if (v.getId() == R.id.score_et) {
							EditText text = (EditText) v;
							text.requestFocus();
							text.setSelection(text.getText().length());
							v.getParent().requestDisallowInterceptTouchEvent(
									true);
							switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
								v.performClick();
								mTouchItemPosition = (Integer) v.getTag();
								Log.d(TAG, "点击" + mTouchItemPosition + "输入分数");
								v.getParent()
										.requestDisallowInterceptTouchEvent(
												false);
							}
						}
						return false;
					}
				});

				viewHolder.mTextWatcher = new MyTextWatcher();
				viewHolder.scoreEt.addTextChangedListener(viewHolder.mTextWatcher);

				// Points the new watcher at this row before any text is set, so the setText call
				// below updates the right map.
				viewHolder.updatePosition(position);

				convertView.setTag(viewHolder);

				viewArray.put(position, convertView);

			} else {
				convertView = viewArray.get(position);

				viewHolder = (ViewHolder) convertView.getTag();

				viewHolder.updatePosition(position);

			}
			// Read back by the touch listener to find out which row was tapped.
			viewHolder.scoreEt.setTag(position);

			if (requestCode == UnitTestActivity.REQUEST_WATCH_SCORE) {
				viewHolder.scoredetailLayout.setVisibility(View.VISIBLE);
				viewHolder.scoreinputLayout.setVisibility(View.GONE);
			} else if (requestCode == UnitTestActivity.REQUEST_INPUT_SCORE) {
				// A submitted class shows scores and rank instead of input fields.
				if (isConfirm[curClasstabPosition]) {
					viewHolder.scoredetailLayout.setVisibility(View.VISIBLE);
					viewHolder.scoreinputLayout.setVisibility(View.GONE);
				} else {
					viewHolder.scoredetailLayout.setVisibility(View.GONE);
					viewHolder.scoreinputLayout.setVisibility(View.VISIBLE);
				}
			}

			Map<String, Object> map = data.get(position);
			viewHolder.badge.setText(String.valueOf(position + 1));
			viewHolder.badge.show();
			viewHolder.sIDTv.setText(FormatUtils.getSoapString(map.get("s_id")));
			viewHolder.sNameTv.setText(FormatUtils.getSoapString(map.get("s_name")));
			// Each row map must hold non-null "score" and "scoreinput" values, or toString fails
			// here.
			viewHolder.utScoreTv.setText(map.get("score").toString());
			viewHolder.scoreEt.setText(map.get("scoreinput").toString());
			// A missing rank is shown as a blank cell.
			if (map.get("classrank") == null) {
				viewHolder.classRankTv.setText("");
			} else {
				viewHolder.classRankTv
						.setText(FormatUtils.getSoapString(map.get("classrank")));
			}

			return convertView;
		}
	}

	/**
	 * Packs the non-empty inputs as "s_myid:score;" pairs. For example, rows (7,"90"), (8,"") and
	 * (9,"85") give "7:90;9:85;", and an empty list gives "".
	 */
	private String getScoreArray() {
		String scoreArray = "";
		for (int i = 0; i < dataList.size(); i++) {
			String scoreinput = FormatUtils.getSoapString(dataList.get(i).get("scoreinput"));
			if(!"".equals(scoreinput)){
				String s_myid = FormatUtils.getSoapString(dataList.get(i).get("s_myid"));
				scoreArray += (s_myid + ":" + scoreinput + ";");
			}
		}
		Log.d(TAG, "scoreArray:" + scoreArray);
		return scoreArray;
	}

}
