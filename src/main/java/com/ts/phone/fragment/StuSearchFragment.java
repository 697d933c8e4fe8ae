/*
 * Lets the user search students by grade, class and keyword, and shows the results in a
 * pull-to-refresh list, one page at a time. Each row shows a photo, a name, a formatted id and the
 * first parent phone number, with call and SMS buttons. After the views are bound, the fragment
 * loads the grades. Picking a grade loads its classes, and picking a class (or pressing the search
 * button) starts a new search. Background tasks fetch each list through SoapUtils. Their results
 * land in fields (gradeData, classTabData, dataList, begin) that the UI thread reads in
 * onPostExecute.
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
import android.view.View.OnClickListener;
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

public class StuSearchFragment extends Fragment {
	
	private static final String TAG = "StuSearchFragment";
	//用户基本信息
	private User myUser;
	/**
	 * Filter values sent with every searchStuList call. The ids stay 0 until a spinner selection
	 * sets them, and key stays null until the search button is pressed.
	 */
	private int selectedGid;
	private int selectedClid;
	private int selectedSid;
	private String key;
	/**
	 * begin is the offset of the next page and grows by the number of rows received; size is the
	 * page length. For example, after two full pages begin is 40.
	 */
	private int begin = 0;
	private int size = 20;
	/**
	 * The adapter wraps this exact list instance, so the list is changed in place and each change
	 * must be followed by notifyDataSetChanged.
	 */
	private List<Map<String,Object>> dataList;
	private List<Map<String,Object>> gradeData;
	private List<Map<String,Object>> classTabData;
	private List<Map<String,Object>> statusData;
	private Spinner gradeSp;	//年级
	private Spinner classTabSp;	//班级
	private Spinner statusSp;	//人员状态
	private Button confirmSearchBtn;
	private ClearEditText searchUserEt;
	private PullToRefreshListView mPullToRefreshListView;
	private MyAdapter adapter;
	/**
	 * Loading indicator, shown by refreshList and hidden when any list request finishes.
	 */
	private RelativeLayout rl;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//启用右上角options_menu
		setHasOptionsMenu(true);
		
		// The campus id and ssid go into every SOAP call, and sloginlen sets the length of each
		// student id shown.
		myUser = MyApplication.getInstance().getUserInfo();
		// Created once per fragment instance, so it outlives view recreation; initAdapter hands
		// this same list to the adapter.
		dataList = new ArrayList<Map<String,Object>>();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// adapter stays null until onActivityCreated has run, so the check avoids a crash on an
		// early resume.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stu_search, null);
		
		gradeSp = (Spinner)view.findViewById(R.id.stu_grade_sp);
		classTabSp = (Spinner)view.findViewById(R.id.stu_classtab_sp);
		statusSp = (Spinner)view.findViewById(R.id.stu_status_sp);
		confirmSearchBtn = (Button)view.findViewById(R.id.confirm_search_user);
		searchUserEt = (ClearEditText)view.findViewById(R.id.search_user_edit);
		mPullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout)view.findViewById(R.id.rl);
		
		//初始禁用刷新模式
		mPullToRefreshListView.setMode(Mode.DISABLED);
		//初始不显示键盘；
		searchUserEt.clearFocus();
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		
		super.onActivityCreated(savedInstanceState);
		
		//设置Adapter
		initAdapter(mPullToRefreshListView, dataList);
		
		//根据关键字查询
		confirmSearchBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				key = searchUserEt.getText().toString();
				refreshList();
			}
			
		});
		//下拉刷新/上拉加载更多
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A visible header means pull-down: the offset resets and the list is replaced.
				// Otherwise it is pull-up, which appends the page starting at the current begin.
				if (refreshView.isHeaderShown()) {
					//下拉刷新
					begin = 0;
					getListData(0);
				} else {
					//上拉加载
					getListData(1);
				}
			}

		});
		
		//init spinner click listener
		initSpClickListener();
		//设置Spinner
		getSpinnerData();
	}
	
	//init spinner click listener
	private void initSpClickListener(){
		gradeSp.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// position is a valid index into gradeData because initSpinner builds the labels
				// from that list in the same order.
				selectedGid = FormatUtils.getSoapInt(gradeData.get(position).get("g_id"));
				Log.d(TAG, "selectedGid:"+selectedGid);
				//动态加载
				getMyClassTab();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		classTabSp.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Each class choice immediately starts a fresh search from offset 0.
				selectedClid = FormatUtils.getSoapInt(classTabData.get(position).get("cl_id"));
				Log.d(TAG, "selectedClid:"+selectedClid);
				refreshList();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}
	
	private void initAdapter(PullToRefreshListView plv, List<Map<String,Object>> datalist){
		//设置Adapter
		adapter= new MyAdapter(getActivity(), datalist);
		plv.setAdapter(adapter);
		
	}
	
	/**
	 * Reads column key from every row in order, so spinner position i maps to spData index i; rows
	 * without the key yield whatever FormatUtils.getSoapString returns for null.
	 */
	private void initSpinner(List<Map<String,Object>> spData, Spinner spinner, String key){
		List<String> spParamList = new ArrayList<String>();
		for (int i = 0; i < spData.size(); i++) {
			spParamList.add(FormatUtils.getSoapString(spData.get(i).get(key)));
		}
		setSpinnerAdapter(spParamList, spinner);
	}
	
	/**
	 * Clears the old rows and refreshes the adapter before the request, so stale results disappear
	 * while rl is shown.
	 */
	private void refreshList(){
		begin = 0;
		dataList.clear();
		adapter.notifyDataSetChanged();
		rl.setVisibility(View.VISIBLE);
		getListData(0);
	}
	
	private void setSpinnerAdapter(List<String> spinerList, Spinner spin){
		ArrayAdapter<String> spAdapter = 
				new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinerList);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(spAdapter);
	}
	
	/**
	 * Inserts a "全部" row with id 0 at index 0 of each of the three lists. All three lists must be
	 * non-null when this is called.
	 */
	private void addSpinnerAll(){
		Map<String,Object> gradeAll = new HashMap<String, Object>();
		gradeAll.put("d_ID", 0);
		gradeAll.put("d_Name", "全部");
		gradeData.add(0, gradeAll);
		
		Map<String,Object> classTabAll = new HashMap<String, Object>();
		classTabAll.put("sj_id", 0);
		classTabAll.put("sj_name", "全部");
		classTabData.add(0, classTabAll);
		
		Map<String,Object> statusAll = new HashMap<String, Object>();
		statusAll.put("ff_key", 0);
		statusAll.put("ff_Name", "全部");
		statusData.add(0, statusAll);
	}
	
	/**
	 * Fetches the classes of selectedGid off the UI thread. On failure or an empty result it only
	 * shows a toast, and the class spinner keeps its previous entries.
	 */
	private void getMyClassTab(){
		new AsyncTask<Void, Void, Void>(){
			
			SoapUtils soapUtils = new SoapUtils();
			
			@Override
			protected Void doInBackground(Void... params) {
				
				classTabData = 
						soapUtils.get("getGradeClassTab", myUser.getCampusID(), myUser.getSsid(), selectedGid);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The fragment may be detached by the time the task finishes; without an Activity
				// there is no Context for toasts or adapters.
				if(getActivity() == null){
					return;
				}
				if(soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE){
					Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT).show();
				}else if(soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
				}else{
					initSpinner(classTabData, classTabSp, "cl_name");
				}
			}
			
		}.execute();
	}
	
	/**
	 * Loads the grade list for the user's campus and fills gradeSp; the same failure and empty
	 * handling applies as for the classes.
	 */
	private void getSpinnerData(){
		new AsyncTask<Void, Void, Void>(){
			
			SoapUtils soapUtils = new SoapUtils();
			
			@Override
			protected Void doInBackground(Void... params) {
				//获取年级spinner选项
				gradeData = soapUtils.get("getGradeBySchool", myUser.getCampusID(), myUser.getSsid());
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(getActivity() == null){
					return;
				}
				if(soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE){
					Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT).show();
				}else if(soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
				}else{
					initSpinner(gradeData, gradeSp, "g_name");
				}
			}
			
		}.execute();
	}
	
	/**
	 * refreshType 0 replaces dataList and 1 appends to it. begin and size are read when
	 * doInBackground runs, not when the task is created.
	 */
	private void getListData(final int refreshType){
		new AsyncTask<Void, Void, Void>(){
			
			List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>();
			SoapUtils soapUtils = new SoapUtils();
			@Override
			protected Void doInBackground(Void... params) {
				
				resultList = soapUtils.get("searchStuList", myUser.getCampusID(), myUser.getSsid(), 
						selectedGid, selectedClid, selectedSid, key, begin, size);
				Log.d(TAG, "teacher list size:"+resultList.size());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(getActivity() == null){
					return;
				}
				//关闭提示框
				rl.setVisibility(View.GONE);
				if(soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE){
					Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT).show();
					// Each branch must call onRefreshComplete, or the pull header or footer stays
					// in its refreshing state.
					mPullToRefreshListView.onRefreshComplete();
				}else if(soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
					//初始加载数据list为空
					if(refreshType == 0){
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				}else{
					if(refreshType == 0){
						dataList.clear();
					}
					// For example, begin 20 plus 15 new rows gives begin 35, so the next pull-up
					// asks for rows from offset 35.
					begin += resultList.size();
					for(int i=0; i<resultList.size(); i++){
						dataList.add(resultList.get(i));
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
					//启用下拉刷新和上拉加载模式
					mPullToRefreshListView.setMode(Mode.BOTH);
				}
			}
			
		}.execute();
	}
	
/**
 * Passes layout 0 and null mappings to SimpleAdapter and inflates rows itself in getView; row
 * count comes from the list given to super, which is dataList.
 */
class MyAdapter extends SimpleAdapter{

		private Context context;
		private List<Map<String,Object>> data;

		private ViewHolder viewHolder;
		private String stuNameLable;
		private String stuIdLabel;
		private String parentTelLabel;
		
		//universal-image-loader相关设置
		private DisplayImageOptions options;
		private ImageLoader imageLoader;
		private ImageLoadingListener animateFirstListener;
		
		public MyAdapter(Context context, List<Map<String,Object>> data) {
			super(context, data, 0, null, null);
			this.context = context;
			this.data = data;
			
			// Labels are read once through the fragment's resources, so the adapter must be built
			// while the fragment is attached.
			stuNameLable = StuSearchFragment.this.getResources().getString(R.string.stu_name);
			stuIdLabel = StuSearchFragment.this.getResources().getString(R.string.stu_id);
			parentTelLabel = StuSearchFragment.this.getResources().getString(R.string.parent_tel);
			
			//universal-image-loader设置
			options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_face) 	// 设置加载中显示的图片
				.showImageForEmptyUri(R.drawable.default_face)	// 设置当uri为空的时候的图片
				.showImageOnFail(R.drawable.default_face)		// 设置在exception的时候显示的图片
				.cacheInMemory(true) 	// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) 		// 设置下载的图片是否缓存在磁盘中
				.resetViewBeforeLoading(true)	// 设置图片在下载前是否重置，复位
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))	//图片加载后渐显的动画
				.build();
			imageLoader = ImageLoader.getInstance();
			animateFirstListener = new AnimateFirstDisplayListener();	//首次显示时渐显
		}
		
		/**
		 * Reuses recycled rows through the ViewHolder stored as the view tag, and rebinds every
		 * field on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_stu_search, null, true);
				viewHolder.stuPhotoTv = (ImageView)convertView.findViewById(R.id.stu_photo);
				viewHolder.stuNameTv = (TextView)convertView.findViewById(R.id.stu_name);
				viewHolder.stuIdTv = (TextView)convertView.findViewById(R.id.stu_id);
				viewHolder.parentTelTv = (TextView)convertView.findViewById(R.id.parent_tel);
				viewHolder.photoIv = (ImageView)convertView.findViewById(R.id.phone);
				viewHolder.smsTv = (ImageView)convertView.findViewById(R.id.sms);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			final Map<String,Object> m = data.get(position);
			//个人头像背景
			String sphoto = FormatUtils.getSoapString(m.get("s_photo"));
			// The photo path is appended to ConstantData.WEBPLAT_URL; DisplayImageOptions shows
			// default_face while loading, for an empty uri and on failure.
			String uri = ConstantData.WEBPLAT_URL + sphoto;
			imageLoader.displayImage(uri, viewHolder.stuPhotoTv, options, animateFirstListener);
			viewHolder.stuNameTv.setText(stuNameLable + FormatUtils.getSoapString(m.get("s_name")));
			viewHolder.stuIdTv.setText(stuIdLabel 
					+ FormatUtils.getStaticLengthStr(FormatUtils.getSoapInt(m.get("s_id")), Integer.parseInt(myUser.getSloginlen())));
			//处理家长电话
			String f_tel = FormatUtils.getSoapString(m.get("f_tel"));
			// Recycled rows may carry the other branch's visibility, so both branches set the
			// button visibility explicitly.
			if("".equals(f_tel)){
				viewHolder.photoIv.setVisibility(View.GONE);
				viewHolder.smsTv.setVisibility(View.GONE);
				viewHolder.parentTelTv.setText(parentTelLabel + "暂未添加");
			}else{
				viewHolder.photoIv.setVisibility(View.VISIBLE);
				viewHolder.smsTv.setVisibility(View.VISIBLE);
				// Only the first comma-separated number is used; "111,222" gives "111".
				final String firstTel = f_tel.split(",")[0];
				viewHolder.parentTelTv.setText(parentTelLabel + firstTel);
				
				// Listeners are replaced on every bind, so a recycled row calls the number of its
				// current student.
				viewHolder.smsTv.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						PhoneUtil phoneUtil = new PhoneUtil(context);
						phoneUtil.sendSms(firstTel);
					}
					
				});
				viewHolder.photoIv.setOnClickListener(new OnClickListener(){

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

	/**
	 * Caches the child views of one row layout to avoid repeated findViewById calls.
	 */
	static class ViewHolder{
		ImageView stuPhotoTv;
		TextView stuNameTv;
		TextView stuIdTv;
		TextView parentTelTv;
		ImageView photoIv;
		ImageView smsTv;
	}
}
