/*
 * Searches the students of one class through the searchMyStuList SOAP call and lists them with
 * photo, name, ID and a parent phone that can be called or texted. Teachers, user type 1, choose
 * the class from a spinner filled by getMyClasstab; other users are fixed to their own cl_id and
 * the class row is hidden. Every search clears the list, shows the loading overlay and runs a
 * background fetch. The result is copied into dataList, the same list the adapter holds, before
 * the adapter is notified.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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
import java.util.List;
import java.util.Map;

public class MyStuSearchFragment extends Fragment {

	private User myUser;
	/**
	 * Class rows from getMyClasstab; spinner positions index this list directly because the labels
	 * are built in the same order.
	 */
	private List<Map<String, Object>> myClasstabData;
	private LinearLayout myClasstabLin;
	private Spinner myClasstabSp;
	/**
	 * Class ID sent with every search; it comes from the spinner for teachers and from the user's
	 * cl_id for everyone else.
	 */
	private int selectedClId;
	/**
	 * Shared with MyAdapter by reference: it is only cleared and refilled, never replaced, so
	 * notifyDataSetChanged shows the new rows.
	 */
	private List<Map<String, Object>> dataList;
	private ClearEditText searchUserEt;
	private Button confirmSearchBtn;
	/**
	 * Search text; it stays null until the search button is first pressed, so loads before that
	 * send a null key.
	 */
	private String key;
	
	private PullToRefreshListView mPullToRefreshListView;
	private MyAdapter adapter;
	private static final String TAG = "MyStuSearchFragment";
	private RelativeLayout rl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		myUser = MyApplication.getInstance().getUserInfo();
		dataList = new ArrayList<Map<String, Object>>();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on return; adapter is null only before onActivityCreated has run.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_mystu_search, null);
		myClasstabLin = (LinearLayout) view.findViewById(R.id.my_classtab_ll);
		myClasstabSp = (Spinner) view.findViewById(R.id.my_classtab_sp);
		confirmSearchBtn = (Button) view.findViewById(R.id.confirm_search_user);
		searchUserEt = (ClearEditText) view.findViewById(R.id.search_user_edit);
		Log.d(TAG, "ce:" + searchUserEt.getWidth());
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		// Pull gestures are off for this list, so loads start only from setup, the spinner or the
		// search button.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		searchUserEt.clearFocus();
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before any refreshList call below, because refreshList notifies
		// it straight away.
		initAdapter(mPullToRefreshListView, dataList);

		mPullToRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
					}

				});
		
		confirmSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				key = searchUserEt.getText().toString();
				refreshList();
			}
		});

		// User type 1 is the teacher branch; only this branch loads classes, and its first search
		// starts once the spinner is filled.
		if (1 == myUser.getUserType()) {
			// 教师角色
			myClasstabSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					//显示所选班级的信息
					selectedClId = FormatUtils.getSoapInt(myClasstabData.get(position)
							.get("cl_id"));
					refreshList();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			getMyClassTab();
		} else {
			myClasstabLin.setVisibility(View.GONE);
			// Non-teachers search their own class at once, with the class picker hidden.
			selectedClId = FormatUtils.getSoapInt(myUser.getCl_id());
			refreshList();
		}
	}

	private void initAdapter(PullToRefreshListView listview,
			List<Map<String, Object>> list) {
		adapter = new MyAdapter(getActivity(), list);
		listview.setAdapter(adapter);
	}

	/**
	 * Each label is g_name followed directly by cl_name with no separator, so grade 初一 and class
	 * 1班 give 初一1班. After that the first class is chosen and searched; an empty class list leaves
	 * selectedClId unchanged and starts no search.
	 */
	private void initSpinner() {
		// 添加Spinner的下拉列表数据
		List<String> classNameList = new ArrayList<String>();
		for (int i = 0; i < myClasstabData.size(); i++) {
			classNameList.add(FormatUtils.getSoapString(myClasstabData.get(i)
					.get("g_name"))
					+ FormatUtils.getSoapString(myClasstabData.get(i).get(
							"cl_name")));
		}
		setSpinnerAdapter(classNameList, myClasstabSp);
		
		if(myClasstabData.size() > 0){
			selectedClId = FormatUtils.getSoapInt(myClasstabData.get(0).get("cl_id"));
			refreshList();
		}
	}
	
	/**
	 * Empties the shown list and shows the overlay before the fetch, so stale rows from the last
	 * class or key disappear at once.
	 */
	private void refreshList(){
		dataList.clear();
		adapter.notifyDataSetChanged();
		rl.setVisibility(View.VISIBLE);
		getListData();
	}

	/**
	 * 填充下拉适配器
	 * 
	 * @param list
	 *            下拉列表项
	 * @param spin
	 *            下拉列表对象
	 */
	private void setSpinnerAdapter(List<String> list, Spinner spin) {

		// 用下拉列表项的list创建适配器
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, list);
		// 为适配器设置下拉列表下拉时的菜单样式。
		spAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将适配器添加到下拉列表上
		spin.setAdapter(spAdapter);
	}

	// 班级数据
	private void getMyClassTab() {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			// Kept as a field of the task so onPostExecute can read the error code that the fetch
			// left behind.
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... params) {
				myClasstabData = soapUtils.get("getMyClasstab",
						myUser.getCampusID(), myUser.getSsid(),
						myUser.getUserMyId());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Skips all UI work if the fragment was detached while the call ran.
				if (getActivity() == null) {
					return;
				}
				// A failed or empty result only shows a toast; the spinner is filled, and the
				// first search started, only on success.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(getActivity(), "数据加载失败",
							Toast.LENGTH_SHORT).show();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT)
							.show();
				} else {
					initSpinner();
				}
			}
		};
		asyncTask.execute();
	}

	// 填充数据
	private void getListData() {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			// Starts empty so onPostExecute always has a list to iterate; the background step
			// replaces it with the SOAP result.
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				resultList = soapUtils.get("searchMyStuList", selectedClId, key);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Copies into dataList instead of assigning it, which keeps the adapter's
				// reference valid.
				rl.setVisibility(View.GONE);
				dataList.clear();
				for (int i = 0; i < resultList.size(); i++) {
					dataList.add(resultList.get(i));
				}

				adapter.notifyDataSetChanged();
				mPullToRefreshListView.onRefreshComplete();
			}
		};
		asyncTask.execute();
	}
	
	/**
	 * Holds a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		ImageView stuPhotoTv;
		TextView stuNameTv;
		TextView stuIdTv;
		TextView parentTelTv;
		ImageView smsTv;
		ImageView photoIv;
	}

	/**
	 * getCount comes from SimpleAdapter over the same list that getView reads. The layout resource
	 * 0 and the null key arrays are never used because getView builds every row itself.
	 */
	class MyAdapter extends SimpleAdapter {
		private Context context;
		private List<Map<String, Object>> data;
		private ViewHolder viewHolder;
		private String stuNameLable;
		private String stuIdLabel;
		private String parentTelLabel;
		private DisplayImageOptions options;
		private ImageLoader imageLoader;
		private ImageLoadingListener animateFirstListener;

		public MyAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data, 0, null, null);

			this.context = context;
			this.data = data;
			stuNameLable = getResources().getString(R.string.stu_name);
			stuIdLabel = getResources().getString(R.string.stu_id);
			parentTelLabel = getResources().getString(R.string.parent_tel);
			// Images show default_face while loading, for an empty URI and on failure; they are
			// cached in memory and on disk, decoded as RGB_565 and faded in over 300 ms.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_face)
					.showImageForEmptyUri(R.drawable.default_face)
					.showImageOnFail(R.drawable.default_face)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			imageLoader = ImageLoader.getInstance();
			animateFirstListener = new AnimateFirstDisplayListener();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_stu_search, null, true);
				viewHolder.stuPhotoTv = (ImageView) convertView
						.findViewById(R.id.stu_photo);
				viewHolder.stuNameTv = (TextView) convertView
						.findViewById(R.id.stu_name);
				viewHolder.stuIdTv = (TextView) convertView
						.findViewById(R.id.stu_id);
				viewHolder.parentTelTv = (TextView) convertView
						.findViewById(R.id.parent_tel);
				viewHolder.photoIv = (ImageView) convertView.findViewById(R.id.phone);
				viewHolder.smsTv = (ImageView) convertView.findViewById(R.id.sms);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The photo URL is ConstantData.WEBPLAT_URL with the row's s_photo path appended. The
			// ID is s_id formatted by getStaticLengthStr with the user's sloginlen as its length;
			// sloginlen must parse as an integer, or parseInt throws NumberFormatException.
			Map<String, Object> map = data.get(position);
			// 加载头像
			imageLoader.displayImage(
					ConstantData.WEBPLAT_URL
							+ FormatUtils.getSoapString(map.get("s_photo")),
					viewHolder.stuPhotoTv, options, animateFirstListener);
			// 加载姓名
			viewHolder.stuNameTv.setText(stuNameLable
					+ FormatUtils.getSoapString(map.get("s_name")));
			// 加载ID
			viewHolder.stuIdTv
					.setText(stuIdLabel
							+ FormatUtils.getStaticLengthStr(FormatUtils
									.getSoapInt(map.get("s_id")), Integer
									.parseInt(myUser.getSloginlen())));
			// 加载家长电话加载电话和短信
			String f_tel = "";
			// f_tel may hold several numbers separated by commas; only the first is shown and
			// used, so A,B gives A.
			f_tel = FormatUtils.getSoapString(map.get("f_tel"));
			// An empty value hides both action icons and shows the label followed by 暂未添加.
			if ("".equals(f_tel)) {
				viewHolder.photoIv.setVisibility(View.GONE);
				viewHolder.smsTv.setVisibility(View.GONE);
				viewHolder.parentTelTv.setText(parentTelLabel + "暂未添加");
			} else {
				viewHolder.photoIv.setVisibility(View.VISIBLE);
				viewHolder.smsTv.setVisibility(View.VISIBLE);
				final String firstTel = f_tel.split(",")[0];
				viewHolder.parentTelTv.setText(parentTelLabel + firstTel);
				// Listeners are set on every bind, not only when the row is created, so a recycled
				// row always acts on its current number.
				viewHolder.smsTv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PhoneUtil phoneUtil = new PhoneUtil(context);
						phoneUtil.sendSms(firstTel);
					}
				});
				viewHolder.photoIv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PhoneUtil phoneUtil = new PhoneUtil(context);
						phoneUtil.callPhone(firstTel);
					}
				});
			}
			return convertView;
		}
	}

}
