/*
 * Lists the essays of one forum in a pull-to-refresh ListView, loaded a page at a time over SOAP
 * with an optional title filter typed into a search box. The begin offset and searchTitle are
 * shared by all loads: a full reload resets the offset and replaces the rows, while a pull-up
 * appends the next page with the same filter. Tapping an essay first reports the view to the
 * server through updateEssaysHits. Only when that succeeds does it open EssaysDetailActivity with
 * the essay map. The list reloads from the start on every resume.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.ClearEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EssaysListActivity extends Activity implements View.OnClickListener {

	private static String TAG = "EssaysListActivity";

	private MyApplication app;
	private ActionBar actionBar;
	private ClearEditText searchEt;
	private Button confirmSearchBtn;
	private RelativeLayout rl;
	private PullToRefreshListView mPullToRefreshListView;

	private ProgressDialog dg;
	private User myUser;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> dataList;
	private Map<String, Object> selectedMap;

	private int begin = 0;
	private int size = 20;
	/**
	 * Forum whose essays are listed; taken from the intent, and 0 when the extra is absent.
	 */
	private int forumID;

	/**
	 * Title filter sent with each load; it stays null until the search button or a pull-down reads
	 * the search box.
	 */
	private String searchTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_essays_list);

		initData();
		initCustomActionBar();
		initDg();
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is created in onCreate, so this reloads on first display as well as on every
		// return, such as from the detail screen; onCreate itself starts no load.
		if (null != adapter) {
			refreshList();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.confirm_search:
			// A new search restarts at offset zero with the typed text.
			searchTitle = searchEt.getText().toString();
			refreshList();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 2 triggers a reload.
		if (2 == resultCode) {
			refreshList();
		}

	}

	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		dataList = new ArrayList<Map<String, Object>>();

		forumID = getIntent().getIntExtra("forumID", 0);
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在加载数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);

		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);

		String title = getResources().getString(
				R.string.title_activity_essays_list);
		titleTv.setText(title);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		backBtn.setOnClickListener(this);
	}

	private void initView() {
		confirmSearchBtn = (Button) findViewById(R.id.confirm_search);
		confirmSearchBtn.setOnClickListener(this);

		searchEt = (ClearEditText) findViewById(R.id.search_title);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);

		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (refreshView.isHeaderShown()) {// 头部刷新
							begin = 0;
							// Pull-down reads the search box again, so the refreshed list follows
							// the current text; pull-up keeps the previous filter so later pages
							// match earlier ones.
							searchTitle = searchEt.getText().toString();
							getData(0);
						} else {
							getData(1);
						}
					}
				});

		initAdapter(mPullToRefreshListView, dataList);

		// Item positions count the pull-to-refresh header, so the first essay arrives as position
		// 1 and maps to index 0. The chosen map is kept in selectedMap for the hit update and the
		// detail screen.
		mPullToRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// 位置包含下拉刷新的头部，需减一
						selectedMap = dataList.get(arg2 - 1);
						updateEssaysHits();
					}
				});

	}

	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		// SimpleAdapter binds the five map keys to the row views in the same order, showing each
		// value as text.
		adapter = new SimpleAdapter(
				this, list, R.layout.item_essays,
				new String[] { "title", "userName", "pubTime", "hits", "reply" },
				new int[] { R.id.essays_title, R.id.essays_writer,
						R.id.essays_time, R.id.essays_hit,
						R.id.essays_response });

		listview.setAdapter(adapter);
	}

	/**
	 * refreshType 0 replaces the rows and 1 appends them. For example, two pages of 20 leave begin
	 * at 40, and a pull-up then requests rows from 40 onward.
	 */
	private void getData(final int refreshType) {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				resultList = soapUtils.get("getEssaysList",
						myUser.getUserMyId(), myUser.getUserType(), forumID,
						searchTitle, begin, size);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				rl.setVisibility(View.GONE);

				// A failed load keeps the current rows even on a full reload, unlike the empty
				// case, which clears them when refreshType is 0.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(EssaysListActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
					mPullToRefreshListView.onRefreshComplete();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(EssaysListActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {

					if (refreshType == 0) {
						dataList.clear();
					}
					// The offset advances by the rows received, so the next pull-up continues
					// where this page ended.
					begin += resultList.size();
					for (int i = 0; i < resultList.size(); i++) {
						dataList.add(resultList.get(i));
					}

					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				}
			}

		}.execute();
	}

	private void refreshList() {
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		getData(0);
	}

	private void goEssaysDetailActivity() {
		// 传递核心数据
		Intent intent = new Intent();

		// The hit count is raised by one in selectedMap itself, the same map held in dataList, so
		// the detail header starts one above the listed value; the next reload replaces it with
		// server data.
		SerializableMap myMap = new SerializableMap();
		// 浏览量增加
		selectedMap.put("hits",
				FormatUtils.getSoapInt(selectedMap.get("hits")) + 1);
		myMap.setMap(selectedMap);
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", myMap);

		intent.putExtras(bundle);
		intent.setClass(EssaysListActivity.this, EssaysDetailActivity.class);
		startActivity(intent);
	}

	// 网络获取数据
	private void updateEssaysHits() {
		// The dialog cannot be cancelled and blocks further taps until the request ends.
		dg.setMessage("正在获取数据...");
		dg.show();
		new AsyncTask<Void, Void, Boolean>() {

			Map<String, Object> result;

			@Override
			protected Boolean doInBackground(Void... params) {

				SoapUtils soapUtils = new SoapUtils();
				result = soapUtils.getMapByMap("updateEssaysHits",
						FormatUtils.getSoapInt(selectedMap.get("id")));

				return result != null ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				dg.dismiss();

				// The detail screen opens only when the response map has a success value of
				// "true"; a null response or any other value shows the network toast.
				if (result != null && "true".equals(FormatUtils.getSoapString(result
						.get("success")))) {// 更新浏览量
					goEssaysDetailActivity();
				} else {
					Toast.makeText(EssaysListActivity.this, "加载数据失败，请检查网络！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
