/*
 * Shows a paged, pull-to-refresh list of teaching resources fetched over SOAP and opens a detail
 * screen for a tapped row. onActivityCreated picks the path by user type: type 1 users load their
 * list at once, while others first fetch the school's subjects into a spinner whose selection sets
 * selectedSjId and reloads. getData runs the SOAP call on a background thread and, back on the UI
 * thread, either replaces dataList (refreshType 0) or appends to it (any other value), advancing
 * the begin offset by the rows received. dataList is shared by reference with TeaResListAdapter,
 * so each change is followed by notifyDataSetChanged.
 */
package com.ts.phone.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.TrDetailActivity;
import com.ts.phone.model.User;
import com.ts.phone.util.AnimateFirstDisplayListener;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeachingResourceFragment extends Fragment{
	
	private static final String TAG = "TeachingResourceFragment";
	private PullToRefreshListView mPullToRefreshListView;
	private RelativeLayout rl;
	private LinearLayout mySubjectLin;
	private Spinner mySubjectSp;
	private List<Map<String, Object>> dataList;
	private List<Map<String, Object>> mySubjectData;
	private TeaResListAdapter adapter;
	/**
	 * Row offset for the next page request; it grows by the number of rows each successful
	 * response returns, so after a 20-row first page and a 7-row second page it is 27.
	 */
	private int begin = 0;
	/**
	 * Row count requested per page in every getData call.
	 */
	private int size = 20;
	private User myUser;
	/**
	 * Subject id sent with getStuTrList; 0 comes from the "all" entry that initSpinner inserts at
	 * the top of the subject list.
	 */
	private int selectedSjId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Read once here; every later query reads the user type and ids from this object.
		myUser = MyApplication.getInstance().getUserInfo();
		// Created once and handed to the adapter by reference, so it is cleared and refilled in
		// place rather than replaced.
		dataList = new ArrayList<Map<String, Object>>();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws rows from the current dataList when the fragment returns to the foreground; the
		// null check skips this if no adapter has been built.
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
		View view = inflater.inflate(R.layout.fragment_teaching_resource, null);
		
		mySubjectLin = (LinearLayout) view.findViewById(R.id.my_subject_ll);
		mySubjectSp = (Spinner) view.findViewById(R.id.my_subject_sp);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		
		// BOTH enables pulling the header (reload) and the footer (next page); the listener below
		// tells them apart with isHeaderShown.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				if (refreshView.isHeaderShown()) {
					// Resetting the offset before the request makes the reload start at row 0;
					// getData(0) then clears dataList and sets begin to the size of the first
					// page.
					begin = 0;
					getData(0);
				} else {
					// A footer pull appends the page that starts at the current begin offset.
					getData(1);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is built here, after onCreateView has set mPullToRefreshListView, and it
		// holds dataList itself, so later clear and add calls on dataList appear after
		// notifyDataSetChanged.
		initAdapter(mPullToRefreshListView, dataList);
		
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the pull-to-refresh header
				Map<String, Object> map = dataList.get(position - 1);
				final Intent intent = new Intent();
				// The row map is wrapped in SerializableMap so the whole map can travel in the
				// Intent extras under the key "map".
				SerializableMap myMap=new SerializableMap();
                myMap.setMap(map);
                Bundle bundle=new Bundle();
                bundle.putSerializable("map", myMap);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), TrDetailActivity.class);
                startActivity(intent);
			}
			
		});
		
		// Type 1 users have no subject filter: the spinner row is hidden and the first page loads
		// at once.
		if(1 == myUser.getUserType()) {
			mySubjectLin.setVisibility(View.GONE);
			refreshList();
		} else {
			mySubjectSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes mySubjectData directly because the spinner's names were
					// built from it in the same order, including the inserted "all" entry at 0.
					selectedSjId = FormatUtils.getSoapInt(mySubjectData.get(position).get("sj_id"));
					refreshList();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			// No list load is started here for these users; the first refreshList comes from the
			// spinner's selection callback once initSpinner has given it an adapter.
			getMySubject();
		}
	}
	
	/**
	 * Full reload used for the first load and on every subject change: the offset goes to 0, the
	 * rows are dropped at once, and the loading overlay stays visible until getData's response
	 * hides it.
	 */
	private void refreshList() {
		
		begin = 0;
		dataList.clear();
		
		rl.setVisibility(View.VISIBLE);
		
		getData(0);
	}
	
	private void initAdapter(PullToRefreshListView listview, List<Map<String, Object>> list) {
		
		adapter = new TeaResListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
	}
	
	/**
	 * Runs on the UI thread after getMySubject succeeds, so mySubjectData is set; it adds a row
	 * with sj_id 0 named 全部 ("all") at index 0, which shifts every server subject down one
	 * position.
	 */
	private void initSpinner(){
		List<String> subjectNameList = new ArrayList<String>();
		
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("sj_id", 0);
		map.put("sj_name", "全部");
		mySubjectData.add(0, map);
		
		for(int i=0;i<mySubjectData.size();i++){
			subjectNameList.add(
					FormatUtils.getSoapString(mySubjectData.get(i).get("sj_name")));
		}
		
		setSpinnerAdapter(subjectNameList,mySubjectSp);
		
		// After the insert the size is at least 1, so selectedSjId starts as 0 until the spinner
		// reports a selection.
		if(mySubjectData.size() > 0) {
			selectedSjId = FormatUtils.getSoapInt(mySubjectData.get(0).get("sj_id"));
		}
	}
	private void setSpinnerAdapter(List<String> list, Spinner spin) {
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, list);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(spAdapter);
	}
	
	/**
	 * Loads the school's subjects into mySubjectData on a background thread; the SoapUtils error
	 * code then decides in onPostExecute whether a toast is shown or the spinner is filled.
	 */
	private void getMySubject() {
		
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				mySubjectData = soapUtils.get("getSchoolSubject", myUser
						.getSchoolID());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Both a failed and an empty result show a toast and leave the spinner without an
				// adapter, so no resource list is requested for these users.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT)
							.show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT)
							.show();
				} else {
					initSpinner();
				}
			}
		}.execute();
	}
	
	/**
	 * refreshType 0 replaces the list and any other value appends; begin and selectedSjId are read
	 * on the background thread when the request is built.
	 */
	private void getData(final int refreshType) {

		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String,Object>>();
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				
				// Type 1 users are queried by their own id; others are queried by class id plus
				// the selected subject, which is 0 for the "all" entry.
				if(1 == myUser.getUserType()) {
					resultList = soapUtils.get("getTeaTrList", myUser.getUserMyId(), begin, size);
				} else {					
					resultList = soapUtils.get("getStuTrList", myUser.getCl_id(), selectedSjId, begin, size);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The loading overlay is hidden whatever the outcome.
				rl.setVisibility(View.GONE);
				
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT)
							.show();
					// On failure dataList and begin keep their previous values; only the refresh
					// indicator is stopped.
					mPullToRefreshListView.onRefreshComplete();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT)
							.show();
					
					// An empty reply clears the rows only for a full reload; an empty footer pull
					// keeps the rows already shown, and begin is unchanged either way.
					if(refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {
					// Both branches advance begin by the rows received; a reload clears first, so
					// begin, reset to 0 beforehand, ends equal to the list size, e.g. a 20-row
					// reply gives begin 20 and 20 rows.
					if (refreshType == 0) {
						dataList.clear();
						begin += resultList.size();
					} else {
						begin += resultList.size();
					}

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
	 * Adapter over the fragment's dataList; rows are built in getView from item_teaching_resource
	 * rather than through SimpleAdapter's from/to mapping, which is given as 0, null, null.
	 */
	class TeaResListAdapter extends SimpleAdapter {
		
		private final Context context;
		private List<Map<String, Object>> data;
		private ViewHolder viewHolder;
		private ImageLoader imageLoader;
		private ImageLoadingListener animateFirstListener;
		private com.nostra13.universalimageloader.core.DisplayImageOptions options;
		
		public TeaResListAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
			
			this.imageLoader = ImageLoader.getInstance();
			this.animateFirstListener = new AnimateFirstDisplayListener();
			
			// Placeholder drawables cover the loading, empty-URI and failed-load states; images
			// are cached in memory and on disk.
			this.options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.tr_onloading)
					.showImageForEmptyUri(R.drawable.tr_empty)
					.showImageOnFail(R.drawable.tr_load_fail)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.build();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored in the view's tag, so findViewById runs
			// only once per inflated row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_teaching_resource,null, true);
				
				viewHolder.trIv = (ImageView) convertView.findViewById(R.id.tr_image);
				viewHolder.trNameTv = (TextView) convertView.findViewById(R.id.tr_name);
				viewHolder.trGradeTv = (TextView) convertView.findViewById(R.id.tr_grade);
				viewHolder.trSubjectTv = (TextView) convertView.findViewById(R.id.tr_subject);
				viewHolder.trTimeTv = (TextView) convertView.findViewById(R.id.tr_time);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Map<String,Object> map = data.get(position);
			String tr_path = FormatUtils.getSoapString(map.get("tr_path"));
			// The thumbnail URL is the platform base plus tr_path with 0.png appended, e.g. a
			// tr_path of "res/12/" gives WEBPLAT_URL + "res/12/0.png".
			String imageUrl = ConstantData.WEBPLAT_URL + tr_path + "0.png";
			
			imageLoader.displayImage(imageUrl, viewHolder.trIv, options, animateFirstListener);
			
			viewHolder.trNameTv.setText(FormatUtils.getSoapString(map.get("tr_name")));
			viewHolder.trGradeTv.setText(FormatUtils.getSoapString(map.get("cl_name")));
			viewHolder.trSubjectTv.setText(FormatUtils.getSoapString(map.get("sj_name")));
			viewHolder.trTimeTv.setText(FormatUtils.getSoapString(map.get("tr_time")));
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches the five child views of a row for TeaResListAdapter.getView.
	 */
	static class ViewHolder {
        ImageView trIv;
        TextView trNameTv;
        TextView trGradeTv;
        TextView trSubjectTv;
        TextView trTimeTv;
    }
}
