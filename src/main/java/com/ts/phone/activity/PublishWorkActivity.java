package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 发布作业/预习：选择该年级中本人任教的班级和截止时间
 */
public class PublishWorkActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "PublishWorkActivity";

	private MyApplication app;
	private User myUser;
	private int g_id, w_id;
	private List<String> publishedIds;// 已发布的班级
	private List<Map<String, Object>> myClasstabData = new ArrayList<Map<String, Object>>();
	private List<String> checkedIds = new ArrayList<String>();
	private ClassAdapter adapter;
	private TextView endTimeTv;
	private Calendar endTime;
	private ProgressDialog dg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_work);
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		g_id = getIntent().getIntExtra("g_id", 0);
		w_id = getIntent().getIntExtra("w_id", 0);
		String cl_ids = getIntent().getStringExtra("cl_ids");
		// cl_ids is a comma-separated list of classes already published. The fixed-size list from
		// Arrays.asList is only read with contains.
		publishedIds = cl_ids == null ? new ArrayList<String>() : Arrays.asList(cl_ids.split(","));
		initCustomActionBar();

		dg = new ProgressDialog(this);
		dg.setMessage("正在发布...");
		dg.setCancelable(false);

		GridView gridView = (GridView) findViewById(R.id.myclasstab_grid);
		adapter = new ClassAdapter();
		gridView.setAdapter(adapter);

		endTime = Calendar.getInstance();
		// The default deadline is seven days from today. Only the date part is used, since
		// getEndTime appends 23:59:59.
		endTime.add(Calendar.DAY_OF_MONTH, 7);
		endTimeTv = (TextView) findViewById(R.id.end_time);
		showEndTime();
		findViewById(R.id.designated_time_ll).setOnClickListener(this);
		getClassData();
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		titleTv.setText(getResources().getString(R.string.title_activity_publish_work));
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		Button publishBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
		publishBtn.setText(getResources().getString(R.string.btn_activity_publish_work));
		backBtn.setOnClickListener(this);
		publishBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			if (checkedIds.isEmpty()) {
				Toast.makeText(this, "请选择要发布的班级！", Toast.LENGTH_SHORT).show();
			} else {
				publishWork();
			}
			break;
		case R.id.designated_time_ll:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// month is 0-based, as DatePicker and Calendar both use it, so it passes
					// straight through.
					endTime.set(year, month, day);
					showEndTime();
				}
			}, endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH)).show();
			break;
		default:
			break;
		}
	}

	/**
	 * 截止时间为所选日期的当天结束
	 */
	private String getEndTime() {
		// This is the same "yyyy-MM-dd HH:mm:ss" shape that Util.isTimeOut parses.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(endTime.getTime()) + " 23:59:59";
	}

	private void showEndTime() {
		endTimeTv.setText(getEndTime());
	}

	private void getClassData() {
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();
			List<Map<String, Object>> resultList;

			@Override
			protected Void doInBackground(Void... params) {
				resultList = soapUtils.get("getMyGradeClass", myUser.getCampusID(), myUser.getSsid(),
						myUser.getUserMyId(), g_id);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// On failure or an empty result the grid stays empty and nothing can be ticked, so
				// publishing is refused.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(PublishWorkActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(PublishWorkActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				} else {
					// Only published ids that appear in this grade's class list are pre-ticked.
					// Other ids in cl_ids never reach checkedIds or the publish call.
					myClasstabData.addAll(resultList);
					for (Map<String, Object> map : myClasstabData) {
						String cl_id = FormatUtils.getSoapString(map.get("cl_id"));
						if (publishedIds.contains(cl_id)) {
							checkedIds.add(cl_id);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	private void publishWork() {
		final StringBuilder cl_ids = new StringBuilder();
		for (String id : checkedIds) {
			// This gives "a,b,c" with no leading comma, in tick order.
			cl_ids.append(cl_ids.length() == 0 ? "" : ",").append(id);
		}
		Log.d(TAG, "publish w_id:" + w_id + " cl_ids:" + cl_ids);
		// The dialog is not cancelable, so the publish button cannot be pressed again while the
		// request runs.
		dg.show();
		new AsyncTask<Void, Void, Void>() {
			Map<String, Object> result;

			@Override
			protected Void doInBackground(Void... params) {
				// The end time is read when the request is sent, so it reflects the last picked
				// date.
				result = new SoapUtils().getMapByMap("publishWork", w_id, cl_ids.toString(), getEndTime());
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				dg.dismiss();
				// A null result is treated the same as success not being "true".
				if (result != null && "true".equals(FormatUtils.getSoapString(result.get("success")))) {
					// This result code makes the list screen reload.
					setResult(TeaHomeworkListActivity.REFRESH_LIST);// 作业列表刷新
					finish();
				} else {
					Toast.makeText(PublishWorkActivity.this, "发布失败，请检查网络！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	class ClassAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myClasstabData.size();
		}

		@Override
		public Object getItem(int position) {
			return myClasstabData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new CheckBox is inflated for every row rather than reusing convertView. On a
			// recycled box, setChecked below would fire the listener of the row it last showed and
			// tick or untick that row's class.
			CheckBox checkBox = (CheckBox) LayoutInflater.from(PublishWorkActivity.this).inflate(
					R.layout.item_checkbox, parent, false);
			Map<String, Object> map = myClasstabData.get(position);
			final String cl_id = FormatUtils.getSoapString(map.get("cl_id"));
			checkBox.setText(FormatUtils.getSoapString(map.get("g_name")) + FormatUtils.getSoapString(map.get("cl_name")));
			// The ticked state is rebuilt from checkedIds each time, because the view holds no
			// state of its own.
			checkBox.setChecked(checkedIds.contains(cl_id));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Removing first means a repeated ticked event never adds the same id twice.
					checkedIds.remove(cl_id);
					if (isChecked) {
						checkedIds.add(cl_id);
					}
				}
			});
			return checkBox;
		}
	}
}
