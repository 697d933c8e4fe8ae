/*
 * Shows one feedback question in a list header and pages its replies below it, using the SOAP
 * method getTSAnswerList. onCreate's order matters. initData first reads the question from the
 * intent's SerializableMap. initView then needs those fields for the header, and it also sets the
 * adapter and triggers the first load. Paging is shared through begin and size. A header pull, or
 * a return from AddContentActivity, resets begin to 0 and replaces the replies. A footer pull
 * appends the next page starting at begin. TSAnswerAdapter reads dataList directly, so loadAnswers
 * only changes that list in place and calls notifyDataSetChanged.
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

/**
 * 个人意见反馈详情页面
 */
public class FeedbackDetailActivity extends Activity implements View.OnClickListener {

	private ActionBar actionBar;
	private PullToRefreshListView mPullToRefreshListView;
	private ProgressDialog dg;
	private static final String TAG = "FeedbackDetailActivity";
	private MyApplication app;
	/**
	 * Id of the feedback question. It is read from the intent map, sent with every reply request
	 * and passed to AddContentActivity.
	 */
	private int tsqid;
	/**
	 * The same list instance is held by the adapter. It must be cleared and filled in place, never
	 * reassigned, or the adapter would keep showing the old list.
	 */
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	private TSAnswerAdapter adapter;
	private ImageLoadingListener animateFirstListener;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private String title;
	private String content;
	private String userPhoto;
	private String userName;
	private String questionTime;
	private TextView titleTv;
	private WebView contentWv;
	private RoundImageView userPhotoRv;
	private TextView questionerTv;
	private TextView quesTimeTv;
	private View header;
	/**
	 * Offset of the next page to request. It is reset to 0 on a full refresh and advanced by the
	 * number of rows each load returns.
	 */
	private int begin = 0;
	/**
	 * Page size sent with every request.
	 */
	private int size = 20;
	private User myUser;
	/**
	 * Loading layout, made visible by refreshList and hidden when any load finishes, whether it
	 * succeeded or failed.
	 */
	private RelativeLayout rl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_refresh_listview);
		initData();
		initCustomActionBar();
		initDg();
		initView();
		
	}
	
	//点击按钮
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.addBtn:
			//回复意见反馈，填写评论信息 进入到这个页面
			Intent intent = new Intent(this, AddContentActivity.class);
			
			//这个requestCode是标志码
			intent.putExtra("requestCode", AddContentActivity.REQUEST_INSERT_TSANSWER);
			//意见反馈的Id号
			intent.putExtra("tsqid", tsqid);
			//发表评论界面填写文本框的提示词语
		    intent.putExtra("hint", "请输入相关内容");
			//发表评论界面的标题
			intent.putExtra("title", "意见反馈");
			
			// The same request code is checked in onActivityResult, which reloads the replies.
			startActivityForResult(intent, AddContentActivity.REQUEST_INSERT_TSANSWER);
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reload happens for any result code, so the list is refreshed even if the reply
		// screen was left without posting.
		if (AddContentActivity.REQUEST_INSERT_TSANSWER == requestCode) {
			//刷新列表
			refreshList();
		}
	}

	//自定义ActionBar
	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		// The title and both buttons live in the custom top_center_back_add_bar view. The add
		// button is relabelled with the reply string.
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.title_activity_feedback_detail);
		titleTv.setText(title);
		
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		Button saveBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
		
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
	/**
	 * Depends on initData having filled title, content, userPhoto, userName and questionTime. The
	 * header is added before the adapter is set, so it sits above the replies. refreshList runs
	 * last because it needs rl and the adapter.
	 */
	private void initView() {
		header = LayoutInflater.from(this).inflate(R.layout.feedback_detail_head, null);
		imageLoader = ImageLoader.getInstance();
		animateFirstListener = new AnimateFirstDisplayListener();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_boy)
				.showImageForEmptyUri(R.drawable.img_boy)
				.showImageOnFail(R.drawable.img_boy).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		
		titleTv = (TextView) header.findViewById(R.id.tsq_title);
		contentWv = (WebView) header.findViewById(R.id.tsq_content);
		userPhotoRv = (RoundImageView) header.findViewById(R.id.desc_tsquestioner);
		questionerTv = (TextView) header.findViewById(R.id.tsquestioner);
		quesTimeTv = (TextView) header.findViewById(R.id.tsq_time);
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);
		// BOTH enables pulling from the top and from the bottom, which the listener below tells
		// apart.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A header pull restarts at offset 0 and replaces the list (type 0). A
						// footer pull appends the next page from the current begin (type 1).
						if (refreshView.isHeaderShown()) {
							begin = 0;
							loadAnswers(0);
						} else {
							loadAnswers(1);
						}
					}
				});
		ListView lv = mPullToRefreshListView.getRefreshableView();
		lv.addHeaderView(header);
		
		titleTv.setText(title);
		// The question body is rendered as HTML in a WebView rather than as plain text.
		contentWv.loadData(content, "text/html;charset=UTF-8", null);
		// The photo URL is the platform base URL joined with the stored path. The options show
		// img_boy while loading, for an empty path and on failure, and cache the image in memory
		// and on disk.
		imageLoader.displayImage(ConstantData.WEBPLAT_URL + userPhoto, userPhotoRv,
				options, animateFirstListener);
		questionerTv.setText(userName);
		
		quesTimeTv.setText(questionTime);
		
		initAdapter(mPullToRefreshListView, dataList);
		//刷新回复列表，显示所有的回复信息
		refreshList();
		
	}
	
	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		// Requires an intent extra "map" holding a SerializableMap. If the intent has no extras,
		// getExtras returns null and onCreate throws.
		SerializableMap serializableMap = (SerializableMap) this
				.getIntent().getExtras()
				.get("map");
		
		Map<String, Object> map = serializableMap.getMap();
		// Each field goes through the FormatUtils getSoap helpers, which convert raw SOAP values
		// to int or String.
		tsqid = FormatUtils.getSoapInt(map.get("tsqid"));
		title = FormatUtils.getSoapString(map.get("title"));
		content = FormatUtils.getSoapString(map.get("qcontent"));
		questionTime = FormatUtils.getSoapString(map.get("qtime"));
		userName = FormatUtils.getSoapString(map.get("myname"));
		userPhoto = FormatUtils.getSoapString(map.get("photo"));
	}
	
	private void refreshList() {
		// The offset is reset here as well as in the header pull, so a refresh after a reply
		// starts from the first page.
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		loadAnswers(0);
	}

	/**
	 * The adapter is built over the dataList field, which is the list initView passes in.
	 */
	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		adapter = new TSAnswerAdapter(dataList, this);
		listview.setAdapter(adapter);
	}

	/**
	 * refreshType 0 replaces the current replies and 1 appends to them. begin is read on the
	 * background thread when the request is made.
	 */
	private void loadAnswers(final int refreshType) {
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				resultList = soapUtils.get("getTSAnswerList", tsqid, begin,
						size);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				rl.setVisibility(View.GONE);
				// The outcome is read from soapUtils.getError after the call. On failure or an
				// empty result, a type 0 load still clears the list so stale replies disappear,
				// while a type 1 load keeps what is shown. Every branch calls onRefreshComplete to
				// hide the pull indicator.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(FeedbackDetailActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(FeedbackDetailActivity.this, "暂无回复，请耐心等待！", Toast.LENGTH_SHORT).show();
					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {
					//如果是从头部刷新的话，把回复列表清空
					if (refreshType == 0) {
						dataList.clear();
					}
					// For example, with begin at 0 and 20 rows returned, begin becomes 20, so the
					// next footer pull asks for rows from 20. If that page returns 7 rows, begin
					// becomes 27.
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
	 * Adapter over the activity's dataList. Each row shows the replier's photo, name, time and
	 * HTML content.
	 */
	private class TSAnswerAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;
		private Context context;
		private DisplayImageOptions options;
		private ImageLoadingListener animateFirstListener;
		private ImageLoader imageLoader;
		/**
		 * A scratch reference reassigned on every getView call. It does not track one specific
		 * row.
		 */
		private ViewHolder viewHolder;

		public TSAnswerAdapter(List<Map<String, Object>> list, Context context) {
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
			// A row view is inflated only when nothing is recycled. Otherwise its holder is
			// fetched from the tag, which avoids repeated findViewById lookups.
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

			Map<String, Object> map = list.get(position);
			imageLoader.displayImage(
					ConstantData.WEBPLAT_URL
							+ FormatUtils.getSoapString(map.get("photo")),
					viewHolder.photoRv, options, animateFirstListener);
			
			String name = "";
			long myid = FormatUtils.getSoapLong(map.get("myid"));
			// A myid of 0 marks a staff reply, shown under the fixed label 客服人员 instead of the
			// sender's name.
			if (0 == myid) {
				name = "客服人员";
			} else {
				name = FormatUtils.getSoapString(map.get("name"));
			}
			viewHolder.nameTv.setText(name);
			viewHolder.timeTv.setText(FormatUtils.getSoapString(map.get("atime")));
			// Reply content is loaded as HTML into the row's WebView, like the question body in
			// the header.
			viewHolder.contentTv.loadData(FormatUtils.getSoapString(map.get("acontent")),
					"text/html;charset=UTF-8", null);
			return convertView;
		}

	}

	/**
	 * Caches the four child views of a reply row, stored as the row's tag.
	 */
	class ViewHolder {
		RoundImageView photoRv;
		TextView nameTv;
		TextView timeTv;
		WebView contentTv;
	}
}
