/*
 * Shows one essay and its paged list of replies. The essay fields arrive in a SerializableMap
 * intent extra and fill a header view placed above a pull-to-refresh ListView. loadComments
 * fetches the replies over SOAP on an AsyncTask, and every load also fetches the essay again to
 * refresh its hit and reply counts. The begin field is the paging offset shared by all loads: a
 * full reload resets it to zero and replaces the rows, while a pull-up keeps it and appends the
 * next page. Posting a reply goes through AddContentActivity, and returning from it triggers a
 * full reload.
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
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.AnimateFirstDisplayListener;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EssaysDetailActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "EssaysDetailActivity";

	private ActionBar actionBar;

	private TextView titleTv, writerTv, pubTimeTv, hitCountTv, replayCountTv;
	/**
	 * Hit and reply counts, first taken from the intent map and replaced by the server values
	 * after each load that returns rows.
	 */
	private int hits, reply;
	private String title, content, pubTime, userName, userPhoto;
	private WebView contentWv;

	private User myUser;
	/**
	 * Backing list for EvalAdapter; the same instance is cleared and refilled in place, so the
	 * adapter only needs notifyDataSetChanged.
	 */
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Paging offset sent to getEssaysEvalList, advanced by the number of rows each successful load
	 * returns; size is the page length.
	 */
	private int begin = 0;
	private int size = 20;
	private int essaysID;
	/**
	 * Loading overlay shown by refreshList and hidden when any load finishes.
	 */
	private RelativeLayout rl;

	private ProgressDialog dg;
	private MyApplication app;

	private View header;
	private EvalAdapter adapter;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener;

	private RoundImageView userPhotoRv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_refresh_listview);

		// initData must run before initView, since initView writes the fields read from the intent
		// into the header.
		initData();
		initCustomActionBar();
		initDg();
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			Intent intent = new Intent(EssaysDetailActivity.this,
					AddContentActivity.class);
			// The request code is sent both as an extra and as the startActivityForResult code, so
			// onActivityResult can recognise the return.
			intent.putExtra("requestCode", AddContentActivity.REQUEST_EVALUATE_ESSAYS);
			intent.putExtra("essaysID", essaysID);
			intent.putExtra("hint", "请输入您的回复");
			intent.putExtra("title", "回复");
			startActivityForResult(intent, AddContentActivity.REQUEST_EVALUATE_ESSAYS);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (AddContentActivity.REQUEST_EVALUATE_ESSAYS == requestCode) {
			// Any return from the reply screen, whatever its result code, reloads the first page
			// so a new reply can appear.
			begin = 0;
			loadComments(0);
		}
	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);

		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		String title = getResources().getString(
				R.string.title_activity_essays_detail);
		titleTv.setText(title);

		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		Button saveBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.addBtn);

		saveBtn.setText(getResources().getString(R.string.reply));

		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}

	private void initView() {
		// The header is inflated without a parent and then attached to the ListView as a header
		// row that scrolls with the replies.
		header = LayoutInflater.from(this).inflate(R.layout.essays_detail_head,
				null);

		imageLoader = ImageLoader.getInstance();
		animateFirstListener = new AnimateFirstDisplayListener();

		// A placeholder avatar is shown while loading, for an empty path and on failure; images
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_boy)
				.showImageForEmptyUri(R.drawable.img_boy)
				.showImageOnFail(R.drawable.img_boy).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		titleTv = (TextView) header.findViewById(R.id.essays_title);
		contentWv = (WebView) header.findViewById(R.id.essays_content);
		userPhotoRv = (RoundImageView) header
				.findViewById(R.id.desc_essays_writer);
		writerTv = (TextView) header.findViewById(R.id.essays_writer);
		pubTimeTv = (TextView) header.findViewById(R.id.essays_time);
		hitCountTv = (TextView) header.findViewById(R.id.essays_hit);
		replayCountTv = (TextView) header.findViewById(R.id.essays_response);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);

		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (refreshView.isHeaderShown()) {// 头部刷新
							// Pull-down restarts from offset zero and replaces the rows; pull-up
							// keeps the offset and appends the next page.
							begin = 0;
							loadComments(0);
						} else {
							loadComments(1);
						}
					}
				});
		ListView lv = mPullToRefreshListView.getRefreshableView();
		// The header is added before the adapter is set, which ListView requires on older Android
		// versions.
		lv.addHeaderView(header);

		titleTv.setText(title);
		contentWv.loadData(content, "text/html;charset=UTF-8", null);
		// The photo field holds a path that is appended to the platform base URL.
		imageLoader.displayImage(ConstantData.WEBPLAT_URL+userPhoto,
				userPhotoRv, options, animateFirstListener);
		writerTv.setText(userName);
		pubTimeTv.setText(pubTime);
		hitCountTv.setText(hits + "");
		replayCountTv.setText(reply + "");

		// The adapter must exist before refreshList, because the load's completion calls
		// adapter.notifyDataSetChanged.
		initAdapter(mPullToRefreshListView, dataList);
		refreshList();
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();

		// The launching intent must carry a SerializableMap under "map"; its values are SOAP
		// objects converted through FormatUtils.
		SerializableMap myMap = (SerializableMap) getIntent().getExtras()
				.get("map");
		Map<String, Object> map = myMap.getMap();

		essaysID = FormatUtils.getSoapInt(map.get("id"));
		hits = FormatUtils.getSoapInt(map.get("hits"));
		reply = FormatUtils.getSoapInt(map.get("reply"));

		title = FormatUtils.getSoapString(map.get("title"));
		content = FormatUtils.getSoapString(map.get("content"));
		pubTime = FormatUtils.getSoapString(map.get("pubTime"));
		userName = FormatUtils.getSoapString(map.get("userName"));
		userPhoto = FormatUtils.getSoapString(map.get("userPhoto"));
	}

	/**
	 * Full reload that also shows the loading overlay; pull refreshes skip the overlay and rely on
	 * the list's own indicator.
	 */
	private void refreshList() {
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		loadComments(0);
	}

	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		adapter = new EvalAdapter(dataList, this);
		listview.setAdapter(adapter);
	}

	/**
	 * refreshType 0 replaces the current rows and 1 appends to them. Both requests run in one
	 * background step with the current begin and size. For example, after a first page of 20 rows
	 * begin is 20, so a pull-up asks for rows from 20 onward, and if it gets 7 rows begin becomes
	 * 27.
	 */
	private void loadComments(final int refreshType) {
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			Map<String, Object> essays;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				resultList = soapUtils.get("getEssaysEvalList",
						myUser.getUserMyId(), myUser.getUserType(), essaysID,
						begin, size);

				// The essay itself is fetched on every load so the header counts can follow the
				// server.
				essays = soapUtils.getMap("getOneEssays", essaysID);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The overlay is hidden in all three outcomes, and each branch ends the pull
				// indicator with onRefreshComplete.
				rl.setVisibility(View.GONE);
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(EssaysDetailActivity.this, "数据加载失败",
							Toast.LENGTH_SHORT).show();
					// On failure a full reload still empties the list, while a failed pull-up
					// keeps the rows already shown.
					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(EssaysDetailActivity.this, "本帖暂无评论！",
							Toast.LENGTH_SHORT).show();

					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {
					// Counts are updated only in this branch; the failure and empty branches leave
					// the header as it was.
					if (essays != null) {
						hits = FormatUtils.getSoapInt(essays.get("hits"));
						reply = FormatUtils.getSoapInt(essays.get("reply"));

						hitCountTv.setText(hits + "");
						replayCountTv.setText(reply + "");
					}

					if (refreshType == 0) {
						dataList.clear();
					}
					// The offset grows by the rows actually received, so a short last page does
					// not skip entries.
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

	/**
	 * Renders reply rows from the shared dataList, reusing row views through a ViewHolder tag.
	 */
	private class EvalAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;
		private Context context;
		private ViewHolder viewHolder;

		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		private ImageLoadingListener animateFirstListener;

		public EvalAdapter(List<Map<String, Object>> list, Context context) {
			this.list = list;
			this.context = context;

			imageLoader = ImageLoader.getInstance();
			animateFirstListener = new AnimateFirstDisplayListener();

			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_boy)
					.showImageForEmptyUri(R.drawable.img_boy)
					.showImageOnFail(R.drawable.img_boy).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build();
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
			// A new row is inflated only when no recycled view is offered; its child views are
			// looked up once and kept in the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_essays_evaluation, null, true);

				viewHolder.photoRv = (RoundImageView) convertView
						.findViewById(R.id.my_photo);
				viewHolder.nameTv = (TextView) convertView
						.findViewById(R.id.my_name);
				viewHolder.timeTv = (TextView) convertView
						.findViewById(R.id.eval_time);

				viewHolder.contentTv = (WebView) convertView
						.findViewById(R.id.eval_content);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Every bind overwrites all four views, so a recycled row never shows stale content
			// from its previous position.
			Map<String, Object> map = list.get(position);

			imageLoader.displayImage(ConstantData.WEBPLAT_URL+
					FormatUtils.getSoapString(map.get("userPhoto")),
					viewHolder.photoRv, options, animateFirstListener);

			viewHolder.nameTv.setText(FormatUtils.getSoapString(map
					.get("userName")));
			viewHolder.timeTv.setText(FormatUtils.getSoapString(map
					.get("ansTime")));
			// Reply content is HTML and is loaded into a WebView for each row, like the essay body
			// in the header.
			viewHolder.contentTv.loadData(
					FormatUtils.getSoapString(map.get("content")),
					"text/html;charset=UTF-8", null);

			return convertView;
		}

	}

	/**
	 * Child views of one reply row, stored as the row view's tag.
	 */
	class ViewHolder {
		RoundImageView photoRv;
		TextView nameTv, timeTv;
		WebView contentTv;
	}
}
