/*
 * Lets the logged-in user search teachers by keyword and by three dropdown filters (department,
 * subject, status), and shows the results as a paged list with a photo, name, number, mobile and
 * call/SMS buttons. In onActivityCreated the list adapter is bound first; then a background task
 * loads the three filter lists, puts an "all" row with id 0 at the top of each, fills the spinners
 * and runs the first search. Pressing the search button or changing a filter calls refreshList,
 * which resets the offset and empties the list before fetching page zero. Pulling up appends the
 * next page from the offset in begin. dataList is the one list shared with the adapter, and every
 * change to it happens on the main thread and is followed by notifyDataSetChanged.
 */
package com.ts.phone.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.AnimateFirstDisplayListener;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.PhoneUtil;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeaSearchFragment extends Fragment {

	private static final String TAG = "TeaSearchFragment";

	/**
	 * The keyword is read from this field only when the search button is pressed.
	 */
	private ClearEditText searchUserEt;
	
	/** 顶部下拉框 */
	private Spinner departmentSp, subjectSp, statusSp;
	/**
	 * Runs in both pull directions: pulling down reloads from offset 0, pulling up appends the
	 * next page.
	 */
	private PullToRefreshListView mPullToRefreshListView;

	/** 搜索按钮 */
	private Button confirmSearchBtn;

	/**
	 * Made visible when a fresh search starts and hidden again as soon as any list request
	 * returns.
	 */
	private RelativeLayout rl;

	/** 记录当前登录用户信息 */
	private User myUser;

	private MyAdapter adapter;
	/** 搜索列表数据 */
	private List<Map<String, Object>> dataList;
	/**
	 * Each list holds rows from the server with an "all" row added at index 0, so a spinner
	 * position is also an index into its list.
	 */
	private List<Map<String, Object>> departmentData;
	private List<Map<String, Object>> subjectData;
	private List<Map<String, Object>> statusData;

	/**
	 * Stays null until the search button is first pressed, and a null keyword is sent with any
	 * search started before that.
	 */
	private String key;
	/**
	 * A value of 0 matches the prepended "all" rows, and 0 is also the field default, so the first
	 * search runs unfiltered.
	 */
	private int selectedDid, selectedSjid, selectedSid;

	/** 默认起始下载的位置 **/
	private int begin = 0;
	/** 数据源中的每页需要下载的数据条数 **/
	private int size = 20;

	// ============================================
	// Fragment life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Read once here; its campus and school ids go into every request, and its login length
		// sets how teacher numbers are formatted.
		myUser = MyApplication.getInstance().getUserInfo();
		// Created once and handed to the adapter. Refreshes clear this list instead of replacing
		// it, so the adapter always sees the same object.
		dataList = new ArrayList<Map<String, Object>>();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tea_search, null);
		departmentSp = (Spinner) view.findViewById(R.id.tea_department_sp);
		subjectSp = (Spinner) view.findViewById(R.id.tea_subject_sp);
		statusSp = (Spinner) view.findViewById(R.id.tea_status_sp);
		confirmSearchBtn = (Button) view.findViewById(R.id.confirm_search_user);
		searchUserEt = (ClearEditText) view.findViewById(R.id.search_user_edit);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		
		// Both directions are enabled, and onRefresh tells them apart by which indicator is shown.
		mPullToRefreshListView.setMode(Mode.BOTH);
		
		searchUserEt.clearFocus();
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is bound before any data arrives, so the list starts out empty.
		initAdapter(mPullToRefreshListView, dataList);

		confirmSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyword is kept until the next press, so later spinner-triggered searches
				// reuse the last submitted text.
				key = searchUserEt.getText().toString();
				refreshList();
			}
		});

		// 设置下拉刷新的监听器
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// A visible header means a pull-down, which restarts from offset 0 and replaces
				// the rows. Otherwise it is a pull-up that appends rows: after two full pages of
				// 20, begin is 40, so the request starts at row 40.
				if (refreshView.isHeaderShown()) {
					begin = 0;
					getListData(0);
				} else {
					getListData(1);
				}
			}
		});
		
		// Loaded last; when it succeeds, it also starts the first search.
		getSpinnerData();
	}

	/**
	 * Each selection is reset to the "all" entry before its listener is attached.
	 */
	private void initSpClickListener() {
		departmentSp.setSelection(0, true);
		subjectSp.setSelection(0, true);
		statusSp.setSelection(0, true);
		departmentSp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Spinner positions line up with departmentData because the names were built in
				// the same order. Position 0 therefore gives id 0, and any change starts a new
				// search from offset 0 that keeps the other two filters.
				selectedDid = FormatUtils.getSoapInt(departmentData.get(position).get("d_ID"));
				refreshList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		subjectSp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same mapping as the department spinner, read from the "sj_id" key.
				selectedSjid = FormatUtils.getSoapInt(subjectData.get(position).get("sj_id"));
				refreshList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		statusSp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same mapping, read from the "ff_key" key of the status rows.
				selectedSid = FormatUtils.getSoapInt(statusData.get(position).get("ff_key"));
				refreshList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		// The adapter wraps the given list object itself, so later changes to dataList show after
		// notifyDataSetChanged.
		adapter = new MyAdapter(getActivity(), list);
		listview.setAdapter(adapter);
	}

	@SuppressWarnings("unchecked")
	private void initSpinner() {
		// Names are added in the same order as the data rows, which keeps spinner positions and
		// list indices in step.
		List<String> depNameList = new ArrayList<String>();
		for (int i = 0; i < departmentData.size(); i++) {
			depNameList.add(FormatUtils.getSoapString(departmentData.get(i).get("d_Name")));
		}
		setSpinnerAdapter(depNameList, departmentSp);
		List<String> subjectNameList = new ArrayList<String>();
		for (int i = 0; i < subjectData.size(); i++) {
			subjectNameList.add(FormatUtils.getSoapString(subjectData.get(i).get("sj_name")));
		}
		setSpinnerAdapter(subjectNameList, subjectSp);
		List<String> statusNameList = new ArrayList<String>();
		for (int i = 0; i < statusData.size(); i++) {
			statusNameList.add(FormatUtils.getSoapString(statusData.get(i).get("ff_Name")));
		}
		setSpinnerAdapter(statusNameList, statusSp);
		
		// Listeners are attached only after all three adapters are set. The explicit refresh then
		// loads the first page with every filter at 0.
		initSpClickListener();
		refreshList();
	}

	private void refreshList() {
		// Resetting begin makes the next request start at offset 0. Clearing and notifying empties
		// the visible rows at once, before the new page arrives.
		begin = 0;
		dataList.clear();
		adapter.notifyDataSetChanged();
		rl.setVisibility(View.VISIBLE);
		getListData(0);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setSpinnerAdapter(List<String> list, Spinner spin) {
		ArrayAdapter spAdapter = new ArrayAdapter(getActivity(), 
				android.R.layout.simple_spinner_item, list);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(spAdapter);
	}

	/**
	 * Runs inside doInBackground before any UI code reads the lists. It needs all three lists to
	 * be non-null and modifiable, and gives each a row at index 0 with id 0 and the label "全部".
	 */
	private void addSpinnerAll() {
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("d_ID", 0);
		map1.put("d_Name", "全部");
		departmentData.add(0, map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("sj_id", 0);
		map2.put("sj_name", "全部");
		subjectData.add(0, map2);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("ff_key", 0);
		map3.put("ff_Name", "全部");
		statusData.add(0, map3);
	}

	private void getSpinnerData() {
		new AsyncTask<Void, Void, Void>() {
			SoapUtils soapUtils = new SoapUtils();
			protected Void doInBackground(Void... params) {
				// One SoapUtils instance serves all three requests, and onPostExecute decides the
				// outcome from its single getError() value.
				departmentData = soapUtils.get("getDepList", myUser.getCampusID());
				subjectData = soapUtils.get("getSchoolSubject", myUser.getSchoolID());
				statusData = soapUtils.get("getTeaStausList", myUser.getCampusID());
				Log.d(TAG, departmentData.size()
						+ ", " + subjectData.size() + ", " + statusData.size());
				addSpinnerAll();
				return null;
			}

			protected void onPostExecute(Void result) {
				// If the fragment is no longer attached when the task ends, all UI work is
				// skipped.
				if (getActivity() == null) {
					return;
				}
				// Only the success branch fills the spinners. After a failure or an empty result,
				// no listeners are attached and no search runs.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT).show();
					
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
				} else {
					initSpinner();
				}
			}
		}.execute();
	}

	/**
	 * A refreshType of 0 replaces the current rows; any other value appends to them.
	 */
	private void getListData(final int refreshType) {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();
			protected Void doInBackground(Void... params) {
				// The filters, keyword and begin are read when the background call runs, not when
				// the task is created.
				resultList = soapUtils.get("searchTeaList", 
						myUser.getCampusID(), selectedDid, selectedSjid, selectedSid, key, begin, size);
				Log.d(TAG, "teacher list size:" + resultList.size() );
				return null;
			}

			protected void onPostExecute(Void result) {
				if (getActivity() == null) {
					return;
				}
				// Hidden whatever the outcome.
				rl.setVisibility(View.GONE);
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT).show();
					// onRefreshComplete is called on every branch so that the pull indicator
					// always stops.
					mPullToRefreshListView.onRefreshComplete();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
					// An empty result on a fresh search clears the list. On a pull-up the existing
					// rows stay and begin is left unchanged.
					if (refreshType == 0) {
                        dataList.clear();
                    }
                    adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {
					if (refreshType == 0) {
                        dataList.clear();
                    }
                    // begin moves forward by the number of rows actually returned: a page of 20
                    // followed by 7 leaves it at 27.
                    begin += resultList.size();
					for (int i = 0; i < resultList.size(); i++) {
						dataList.add(resultList.get(i));
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
					mPullToRefreshListView.setMode(Mode.BOTH);
				}
			}
		}.execute();
	}

	/**
	 * Reads rows from the shared list and builds each row view itself, so SimpleAdapter's own
	 * field binding is never used.
	 */
	class MyAdapter extends SimpleAdapter {
		private Context context;
		private List<Map<String, Object>> data;
		private String teaNameLable, teaNoLabel, teaMobileLabel;

		// 图片加载配置
		private DisplayImageOptions options;
		private ImageLoader imageLoader;
		private ImageLoadingListener animateFirstListener;

		@SuppressWarnings("deprecation")
		public MyAdapter(Context context, List<Map<String, Object>> data) {
			// The layout id and from/to arrays are empty because getView replaces the base binding
			// entirely.
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;

			// These label strings are put in front of the values shown in each row.
			teaNameLable = getResources().getString(R.string.tea_name);
			teaNoLabel = getResources().getString(R.string.tea_no);
			teaMobileLabel = getResources().getString(R.string.tea_mobile);

			// The default face shows while loading, for an empty URI and on failure. Images are
			// cached in memory and on disk, decoded as RGB_565 and faded in over 300 ms.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_face)
					.showImageForEmptyUri(R.drawable.default_face)
					.showImageOnFail(R.drawable.default_face).cacheInMemory(true)
					.cacheOnDisk(true).resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			imageLoader = ImageLoader.getInstance();
			animateFirstListener = new AnimateFirstDisplayListener();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each new row view gets a holder, stored as its tag, so recycled views skip the
			// findViewById lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_stu_search, null, true);
				viewHolder.teaPhotoIv = (ImageView) convertView
						.findViewById(R.id.stu_photo);
				viewHolder.teaNameTv = (TextView) convertView
						.findViewById(R.id.stu_name);
				viewHolder.teaNoTv = (TextView) convertView
						.findViewById(R.id.stu_id);
				viewHolder.teaMobileTv = (TextView) convertView
						.findViewById(R.id.parent_tel);
				viewHolder.photoIv = (ImageView) convertView
						.findViewById(R.id.phone);
				viewHolder.smsTv = (ImageView) convertView
						.findViewById(R.id.sms);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = data.get(position);

			// The photo URL is the web platform base followed by the row's t_Photo value.
			imageLoader.displayImage(ConstantData.WEBPLAT_URL
							+ FormatUtils.getSoapString(map.get("t_Photo")),
							viewHolder.teaPhotoIv, options, animateFirstListener);
			viewHolder.teaNameTv.setText(teaNameLable
					+ FormatUtils.getSoapString(map.get("t_Name")));
			// The number is formatted to the length parsed from the user's tloginlen; parseInt
			// throws if that value is not numeric.
			viewHolder.teaNoTv.setText(teaNoLabel
						+ FormatUtils.getStaticLengthStr(FormatUtils.getSoapLong(map.get("t_No")), Integer.parseInt(myUser.getTloginlen())));

			viewHolder.teaMobileTv.setText(teaMobileLabel
					+ FormatUtils.getSoapString(map.get("t_Mobil1")));

			final String t_Mobile1 = FormatUtils.getSoapString(map.get("t_Mobil1"));
			// Visibility is set in both branches because a recycled view may still carry the
			// previous row's state. An empty mobile number hides both buttons and shows a
			// placeholder.
			if ("".equals(t_Mobile1)) {
				viewHolder.photoIv.setVisibility(View.GONE);
				viewHolder.smsTv.setVisibility(View.GONE);
				viewHolder.teaMobileTv.setText(teaMobileLabel + "暂未添加");
			} else {
				viewHolder.photoIv.setVisibility(View.VISIBLE);
				viewHolder.smsTv.setVisibility(View.VISIBLE);
				viewHolder.teaMobileTv.setText(teaMobileLabel + t_Mobile1);
				// Listeners are re-bound on every call so that a recycled row dials or texts this
				// row's number.
				viewHolder.smsTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhoneUtil phoneUtil = new PhoneUtil(context);
						phoneUtil.sendSms(t_Mobile1);
					}
				});
				viewHolder.photoIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhoneUtil phoneUtil = new PhoneUtil(context);
						phoneUtil.callPhone(t_Mobile1);
					}
				});

			}

			return convertView;
		}

		/**
		 * Shared by all getView calls and valid only while a single call is running.
		 */
		private ViewHolder viewHolder;
	}

	/**
	 * Static, so holders keep no reference to the fragment or the adapter.
	 */
	static class ViewHolder {
		ImageView teaPhotoIv;
		TextView teaNameTv, teaNoTv, teaMobileTv;
		ImageView photoIv;
		ImageView smsTv;
	}

}
