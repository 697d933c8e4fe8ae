/*
 * Shows a paged, pull-to-refresh list of entries fetched with getMicroCourses for the user's
 * campus and opens a web detail screen for a tapped row. The first page is requested in
 * onActivityCreated; header pulls reload from offset 0 and footer pulls append from the begin
 * offset. getData makes the SOAP call off the UI thread and, back on it, merges the rows into
 * weikeList, which WeikeListAdapter holds by reference. The pull mode is set to both directions
 * after each response.
 */
package com.ts.phone.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.WeikeDetailActivity;
import com.ts.phone.model.User;
import com.ts.phone.util.AnimateFirstDisplayListener;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WeikeListFragment extends Fragment {
	
	private static final String TAG = "WeikeListFragment";
	private ActionBar actionBar;
	private PullToRefreshListView mPullToRefreshListView;
	private RelativeLayout rl;
	private List<Map<String, Object>> weikeList;
	private WeikeListAdapter adapter;
	/**
	 * Offset of the next page; after a header reload it equals the number of rows shown, and each
	 * footer pull adds that page's row count, e.g. 20 then 20 + 5 = 25.
	 */
	private int begin = 0;
	private int size = 20;
	private User myUser;
	
	/**
	 * The list is created in the constructor so it exists before any lifecycle callback, and the
	 * same instance is shared with the adapter.
	 */
	public WeikeListFragment() {
		this.weikeList = new ArrayList<Map<String, Object>>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Supplies the campus id for every query; read once each time the fragment is created.
		myUser = MyApplication.getInstance().getUserInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws rows from weikeList on return to the foreground; the check skips this if the
		// adapter has not been built.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pull_refresh_listview, null);
		
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		
		// getData sets Mode.BOTH after each response, which enables footer pulls and with them the
		// "down" branch.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				if (refreshView.isHeaderShown()) {
					// The offset is reset before the request so the reload starts at row 0; the
					// "up" branch in getData then clears and refills the list.
					begin = 0;
					getData("up");
	            } else {
	            	getData("down");
	            }
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initAdapter(mPullToRefreshListView, weikeList);
		
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the pull-to-refresh header
				String url = ConstantData.WEBPLAT_URL + weikeList.get(position - 1).get("mc_url")
						.toString();
				
				// The detail screen receives the full address, WEBPLAT_URL followed by the row's
				// mc_url value, under the extra key "url".
				Intent intent = new Intent(getActivity(), WeikeDetailActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				
				Log.d(TAG, "跳转微课详情页面");
			}
			
		});

		// The initial load mirrors a header refresh: empty list, offset 0, and the loading overlay
		// visible until the response hides it.
		weikeList.clear();
		begin =0;
		rl.setVisibility(View.VISIBLE);
		
		getData("up");
	}
	
	private void initCustomActionBar() {
		
		actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		TextView titleTv = (TextView)actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = getResources().getString(R.string.weike);
		titleTv.setText(title);
		
		Button backBtn = (Button)actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}
	
	private void initAdapter(PullToRefreshListView listview, List<Map<String, Object>> list) {
		
		adapter = new WeikeListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
	}
	
	/**
	 * how is "up" for a full reload and anything else to append; begin is read on the background
	 * thread when the request is built.
	 */
	private void getData(final String how) {

		new AsyncTask<Void, Void, Void>() {
			List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>();
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				resultList = soapUtils.get("getMicroCourses", myUser.getCampusID(), begin,
						size);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The response can arrive after the fragment has been detached; returning early
				// avoids using a null Activity for the toast and views.
				if (getActivity() == null) {
					return;
				}
				rl.setVisibility(View.GONE);
				// A failure only adds a toast; the code below still runs and merges whatever
				// resultList holds.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT).show();
				}
				
				// A reload clears first, so begin, reset to 0 before the call, ends at the new
				// list size; an append just advances it by this page's row count.
				if (how.equals("up")) {
					weikeList.clear();
					begin += resultList.size();
				} else {
					begin += resultList.size();
				}

				for (int i = 0; i < resultList.size(); i++) {
					weikeList.add(resultList.get(i));
				}
				adapter.notifyDataSetChanged();
				mPullToRefreshListView.onRefreshComplete();
				// Set after every response, enabling both header and footer pulls from the first
				// result on.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}
		}.execute();
	}
	
	/**
	 * Adapter bound to weikeList by reference; rows are built in getView from weike_item rather
	 * than through SimpleAdapter's from/to mapping, which is given as 0, null, null.
	 */
	class WeikeListAdapter extends SimpleAdapter {
		
		private final Context context;
		private List<Map<String, Object>> data;
		private ViewHolder viewHolder;
		private ImageLoader imageLoader;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private com.nostra13.universalimageloader.core.DisplayImageOptions options;
		
		public WeikeListAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
			
			this.imageLoader = ImageLoader.getInstance();
			// All three placeholder states use the same default drawable; images are cached in
			// memory and on disk.
			this.options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.weike_default)
					.showImageForEmptyUri(R.drawable.weike_default)
					.showImageOnFail(R.drawable.weike_default)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.build();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row has its child views looked up once and stored in its tag; recycled rows
			// take them back from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.weike_item,null, true);
				viewHolder.weikeIv = (ImageView) convertView.findViewById(R.id.weike_image);
				viewHolder.weikeNameTv = (TextView) convertView.findViewById(R.id.weike_name);
				viewHolder.weikeAuthorTv = (TextView) convertView.findViewById(R.id.weike_author);
				viewHolder.weikeKeyTv = (TextView) convertView.findViewById(R.id.weike_key);
				viewHolder.weikeTimeTv = (TextView) convertView.findViewById(R.id.weike_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Map<String,Object> weikeMap = data.get(position);
			// The thumbnail URL is WEBPLAT_URL followed by the row's mc_img value as given.
			String imageUrl = ConstantData.WEBPLAT_URL + FormatUtils.getSoapString(weikeMap.get("mc_img"));
			
			imageLoader.displayImage(imageUrl, viewHolder.weikeIv, options, animateFirstListener);
			viewHolder.weikeNameTv.setText(FormatUtils.getSoapString(weikeMap.get("mc_name")));
			viewHolder.weikeAuthorTv.setText(FormatUtils.getSoapString(weikeMap.get("t_name")));
			viewHolder.weikeKeyTv.setText(FormatUtils.getSoapString(weikeMap.get("mc_key")));
			viewHolder.weikeTimeTv.setText(FormatUtils.getSoapString(weikeMap.get("mc_time")));
			
			return convertView;
		}
		
	}
	
	/**
	 * Holds the five child views of a weike_item row for WeikeListAdapter.getView.
	 */
	static class ViewHolder {
        ImageView weikeIv;
        TextView weikeNameTv;
        TextView weikeAuthorTv;
        TextView weikeKeyTv;
        TextView weikeTimeTv;
    }
}
