/*
 * Shows a paged, pull-to-refresh list of lost-and-found records for the user's campus, filtered by
 * a status picked from a popup in the action bar. Each load runs off the UI thread through
 * SoapUtils with a begin/size window: a pull-down resets begin to 0 and replaces the rows, and a
 * pull-up appends the next page. Users of type 1 get an add button and, for records whose t_myid
 * matches their own id, an action sheet to toggle status, edit text or remark, or delete. Each
 * change goes to the service and then reloads from offset 0. The fields selectedMap,
 * selectedStatus and remark carry the tapped row and user input from the click handlers into the
 * background tasks, so they must be set before updateLfStatus or deleteLostFound runs.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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
import com.ts.phone.impl.OnItemClickListener;
import com.ts.phone.model.User;
import com.ts.phone.util.AnimateFirstDisplayListener;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.AlertView;
import com.ts.phone.view.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LostfoundListActivity extends Activity implements View.OnClickListener{
	private static String TAG = "LostfoundListActivity";
	/**
	 * Entry i maps to curType i-1, so this order must stay in step with the status codes -1, 0 and
	 * 1 sent to the service.
	 */
	private static final String[] listType = {"全部","待领取","已领取"};
	private ActionBar actionBar;
	private ImageView selectArrowIv;
	private TextView curTypeTv;
	private PopupWindow mPopWin;
	private View popView;
	private int curType;//-1全部 0待领取 1已领取
	private RelativeLayout rl;
	private MyApplication app;
	/**
	 * begin is the paging offset sent with each request and advances by the rows received; after
	 * two full pages of 20 it is 40. size is the page length.
	 */
	private int begin=0,size=20;
	private ProgressDialog dg;
	private User myUser;
	private List<Map<String, Object>> dataList;
	private PullToRefreshListView mPullToRefreshListView;
	private LostFoundAdapter adapter;
	private Button addBtn;
	/**
	 * Set by the list's item click and read later by the action sheet handler and by the
	 * background update and delete tasks.
	 */
	private Map<String, Object> selectedMap;
	private int selectedStatus;
	
	/**
	 * Positions match the labels built in showWay: 0 toggles status, 1 edits and 2 deletes, while
	 * -1 is ignored. Marking a waiting record as claimed first asks for a remark through
	 * editRemark; moving it back to waiting clears remark, so an empty remark is sent.
	 */
	private OnItemClickListener handleClick = new OnItemClickListener(){
		@Override
		public void onItemClick(Object o, int position) {
			if(position!=-1){
				if(position==0){
					if(selectedStatus==0){
						editRemark();
					}else{
						remark = "";
						updateLfStatus();
					}
				}else if(1==position){
					if(selectedStatus==0){
						// A waiting record opens its lf_info for editing, while a claimed record
						// opens its lf_remark; the two cases are told apart by the request code.
						goEditActivity(FormatUtils.getSoapInt(selectedMap.get("lf_id")), FormatUtils.getSoapString(selectedMap.get("lf_info")),AddContentActivity.REQUEST_EIDT_LOSTFOUND);
					}else{
						goEditActivity(FormatUtils.getSoapInt(selectedMap.get("lf_id")), FormatUtils.getSoapString(selectedMap.get("lf_remark")),AddContentActivity.REQUEST_EIDT_LF_REMARK);
					}
					
				}else if(2==position){
					deleteLostFound();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_refresh_listview);
		// initData must run first because initCustomActionBar reads myUser. initCustomActionBar
		// must come before initView because it sets curType to -1; without that, the first load in
		// refreshList would send the default 0 and show only waiting records.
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
			// lf_id 0 and null content open the editor for a new record.
			goEditActivity(0, null,AddContentActivity.REQUEST_EIDT_LOSTFOUND);
			break;
		default:
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this result code reloads; a cancelled or other result leaves the list unchanged.
		if(AddContentActivity.RESULT_ADD_CONTENT==resultCode){
			refreshList();
		}
	}
	
	private void initTypeSelect() {
		List<Map<String, Object>> mySpinnerData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < listType.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", listType[i]);
			mySpinnerData.add(map);
		}
		// curType -1 asks the service for all statuses, matching the first label.
		curType = -1;
		curTypeTv.setText(listType[0]);
		// Must follow setText, because initPop measures the popup width from the label text.
		initPop();
		ListView listView = (ListView) popView.findViewById(R.id.lvGroup2);
		SimpleAdapter adapter = new SimpleAdapter(this,
				mySpinnerData, R.layout.group_item_view, new String[] { "name" },
				new int[] { R.id.groupItem });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				curTypeTv.setText(listType[position]);
				// Positions 0, 1 and 2 become curType -1, 0 and 1, so tapping the second entry
				// sets 0. Resetting begin makes getData(0) replace the rows with the first page of
				// the new filter.
				curType = position-1;
				mPopWin.dismiss();
				begin = 0;
				getData(0);
			}
		});
		
		curTypeTv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Shows the popup under the label, shifted 100 px to the left.
				mPopWin.showAsDropDown(v, -100,0);
			}
		});
	}
	
	private void initData(){
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		dataList = new ArrayList<Map<String,Object>>();
	}
	
	private void initDg(){
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在加载数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		dg.setCancelable(false);  
	}

	private void initCustomActionBar(){
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_select_bar);
		curTypeTv = (TextView) actionBar.getCustomView().findViewById(R.id.select_tv);
		selectArrowIv = (ImageView) actionBar.getCustomView().findViewById(R.id.select_arrow_iv);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		addBtn = (Button) actionBar.getCustomView().findViewById(R.id.addBtn);
		// Only user type 1 gets the add button; for other types the item click handler below also
		// does nothing.
		if(1==myUser.getUserType()){
			addBtn.setVisibility(View.VISIBLE);
			addBtn.setText(getResources().getString(R.string.add));
			addBtn.setOnClickListener(this);
		}else{
			addBtn.setVisibility(View.GONE);
		}
		backBtn.setOnClickListener(this);
		initTypeSelect();
	}
	
	private void initView(){
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		rl = (RelativeLayout) findViewById(R.id.rl);

		// BOTH enables both pull-down refresh and pull-up loading.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A visible header means a pull-down, which restarts at offset 0 and replaces the
				// rows. Otherwise the footer was pulled and the next page from the current begin
				// is appended.
				if (refreshView.isHeaderShown()) {
					//下拉
					begin = 0;
					getData(0);
				} else {
					//上拉
					getData(1);
				}
			}
		});
		initAdapter(mPullToRefreshListView,dataList);
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (1 == myUser.getUserType()) {
					// The position counts the list's header view, so the first record arrives as 1
					// and maps to index 0 of dataList.
					selectedMap = dataList.get(arg2-1);
					// Only the user who entered the record, with t_myid equal to their own id, may
					// change it.
					if(myUser.getUserMyId()==FormatUtils.getSoapInt(selectedMap.get("t_myid"))){
						selectedStatus = FormatUtils.getSoapInt(selectedMap
								.get("lf_status"));
						showWay();
					}else{
						Util.t(getApplicationContext(), "您不是本条信息录入者，没有权限增删改操作！");
					}
				}
			}
		});
		
		refreshList();
	}
	
	private void initAdapter(PullToRefreshListView listview, List<Map<String, Object>> list) {
		adapter = new LostFoundAdapter(this, list);
		listview.setAdapter(adapter);
	}
	
	private void showWay(){
		String[] wayNames;
		// Status 0 is read as waiting and any other value as claimed, matching the toggle in
		// updateLfStatus.
		if(selectedStatus==0){
			wayNames = new String[] { "修改状态为已领取", "修改失物招领信息", "删除"};
		}else{
			wayNames = new String[] { "修改状态为待领取", "修改领取备注信息", "删除"};
		}
		AlertView mAlertViewConfirm = new AlertView(null, null, "取消", null,
				wayNames, this, AlertView.Style.ActionSheet, handleClick);
		mAlertViewConfirm.show();
	}
	
	/**
	 * refreshType 0 replaces the rows and 1 appends them. The request uses curType and begin as
	 * they are when the background thread reads them.
	 */
	private void getData(final int refreshType) {
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			SoapUtils soapUtils = new SoapUtils();

			@Override
			protected Void doInBackground(Void... arg0) {
				resultList = soapUtils.get("getlostFoundList", myUser.getCampusID(),curType,begin,size);
				return null;
			}

			protected void onPostExecute(Void result) {
				// Hides the loading overlay shown by refreshList on every outcome.
				rl.setVisibility(View.GONE);
				// On failure the rows and begin stay unchanged; only the refresh indicator is
				// stopped.
				if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
					Toast.makeText(LostfoundListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					mPullToRefreshListView.onRefreshComplete();
				} else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
						Toast.makeText(LostfoundListActivity.this, "暂无数据",Toast.LENGTH_SHORT).show();
					// An empty reply clears the list only on a replace; an append keeps the
					// existing rows, and begin does not move.
					if (refreshType == 0) {
						dataList.clear();
					}
					adapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
				} else {
					if (refreshType == 0) {
						dataList.clear();
					}
					// begin grows by the rows actually received. With begin 20 and 7 rows returned
					// it becomes 27, so the next pull-up asks from 27.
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
	 * Full reload used on start and after each successful change. It shows the overlay that
	 * getData hides again.
	 */
	private void refreshList(){
		begin = 0;
		rl.setVisibility(View.VISIBLE);
		getData(0);
	}
	
	private void updateLfStatus(){
		dg.setMessage("正在更新状态...");
		dg.show();
		new AsyncTask<Void, Void, Boolean>(){
			Map<String,Object> result;
			@Override
			protected Boolean doInBackground(Void... parms) {
				SoapUtils soapUtils = new SoapUtils();
				// The new status is the opposite of selectedStatus: 0 becomes 1 and any other
				// value becomes 0. remark holds either the text from editRemark or the empty
				// string set in handleClick.
				int lf_status = 0;
				if(selectedStatus==0){
					lf_status = 1;
				}else{
					lf_status = 0;
				}
				result = soapUtils.getMapByMap("updateLfStatus", FormatUtils.getSoapInt(selectedMap.get("lf_id")),lf_status,remark);
				return result!=null?true:false;
			}
			
			protected void onPostExecute(Boolean success){
				dg.dismiss();
				// Success needs a reply whose success field is the string "true"; a null reply or
				// any other value shows the error toast, and the Boolean result is not consulted.
				if(result!=null && "true".equals(FormatUtils.getSoapString(result.get("success")))){
					refreshList();
				}else{
					Toast.makeText(LostfoundListActivity.this, "更新失败，请检查网络！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	/**
	 * requestCode goes both into the intent and into startActivityForResult.
	 */
	private void goEditActivity(int lf_id,String lf_info,int requestCode){
		Log.d(TAG, "lf_id:"+lf_id+"  lf_info:"+lf_info);
		Intent intent = new Intent(this,AddContentActivity.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("lf_id", lf_id);
		intent.putExtra("content", lf_info);
		intent.putExtra("title", "失物招领");
		startActivityForResult(intent, requestCode);
	}
	
	private void deleteLostFound(){
		dg.setMessage("正在删除...");
		dg.show();
		new AsyncTask<Void, Void, Boolean>(){
			Map<String,Object> result;
			@Override
			protected Boolean doInBackground(Void... parms) {
				SoapUtils soapUtils = new SoapUtils();
				// Deletes the record identified by selectedMap's lf_id. Success is checked the
				// same way as in updateLfStatus.
				result = soapUtils.getMapByMap("deleteLostFound", FormatUtils.getSoapInt(selectedMap.get("lf_id")));
				return result!=null?true:false;
			}
			
			protected void onPostExecute(Boolean success){
				dg.dismiss();
				if(result!=null && "true".equals(FormatUtils.getSoapString(result.get("success")))){
					refreshList();
				}else{
					Toast.makeText(LostfoundListActivity.this, "删除失败，请检查网络！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	private void initPop(){
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        popView = mLayoutInflater.inflate(R.layout.group_list2, null);  
        mPopWin = new PopupWindow(this);
        mPopWin.setContentView(popView);  
        mPopWin.setFocusable(true);
        mPopWin.setBackgroundDrawable(new ColorDrawable(0xb0000000));  
        // The popup is as wide as the label text plus the arrow plus 200 px; with 60 px of text
        // and a 24 px arrow that gives 284 px.
        float fWidth = curTypeTv.getPaint().measureText(curTypeTv.getText().toString());
        selectArrowIv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);// 此时尚未布局
        int iWidth = selectArrowIv.getMeasuredWidth();
        mPopWin.setWidth(Math.round(fWidth)+iWidth+200);  
        mPopWin.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Returns the status label and also colours the badge: red for 0 (waiting) and the action_bar
	 * colour for 1 (claimed). Any other code gives empty text and leaves the badge colour as it
	 * was, which on a recycled row is the previous row's colour.
	 */
	private String getLfStatus(int code,BadgeView badge){
		String result = "";
		switch (code) {
		case 0:
			result = "待领取";
			badge.setBackgroundColor(getResources().getColor(R.color.red));
			break;
		case 1:
			badge.setBackgroundColor(getResources().getColor(R.color.action_bar));
			result = "已领取";
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Built with no layout or column mapping because getView builds each row itself. data is the
	 * same list object as dataList, so notifyDataSetChanged shows the changes made in getData.
	 */
	class LostFoundAdapter extends SimpleAdapter{
		private Context context;
		private List<Map<String, Object>> data;
		private DisplayImageOptions options;
		private ImageLoader imageLoader;
		private ImageLoadingListener animateFirstListener;

		public LostFoundAdapter(Context context,
				List<Map<String, Object>> data) {
			super(context, data,0, null, null);
			this.context = context;
			this.data = data;
			// default_face stands in while loading, for an empty path and on failure. The view is
			// reset before loading so a recycled row does not show the old photo.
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
			// A row is inflated only when no view is recycled; its child views are found once and
			// kept in the tag for reuse.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_lostfound, null, true);
				viewHolder.tPhotoTv = (ImageView) convertView.findViewById(R.id.tea_image);
				viewHolder.tNameTv = (TextView) convertView.findViewById(R.id.lf_tname);
				viewHolder.lfInfoTv = (TextView) convertView.findViewById(R.id.lf_info);
				viewHolder.lfTimeTv = (TextView) convertView.findViewById(R.id.lf_time);
				viewHolder.lfStatusTv = (TextView) convertView.findViewById(R.id.lf_status);
				// The badge is attached to the status text once per inflated row and reused
				// whenever that row is recycled.
				viewHolder.badge = new BadgeView(context, viewHolder.lfStatusTv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = data.get(position);
			// The photo URL is the platform base URL followed by the record's t_photo path.
			imageLoader.displayImage(ConstantData.WEBPLAT_URL + FormatUtils.getSoapString(map.get("t_photo")), viewHolder.tPhotoTv,options, animateFirstListener);
			viewHolder.tNameTv.setText(FormatUtils.getSoapString(map.get("t_name")));
			viewHolder.lfTimeTv.setText(FormatUtils.getSoapString(map.get("lf_time")));
			viewHolder.lfInfoTv.setText(FormatUtils.getSoapString(map.get("lf_info")));
			viewHolder.badge.setText(getLfStatus(FormatUtils.getSoapInt(map.get("lf_status")),viewHolder.badge));
			viewHolder.badge.setTextSize(18);
			viewHolder.badge.show();

			return convertView;
		}
		
		/**
		 * Shared across getView calls; it only holds the current row's holder during a call.
		 */
		private ViewHolder viewHolder;
	}
	
	/**
	 * Caches one row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder{
		ImageView tPhotoTv;
		TextView tNameTv,lfInfoTv,lfTimeTv,lfStatusTv;
		BadgeView badge;
	}
	
	/**
	 * Written by editRemark or cleared in handleClick, then read by updateLfStatus on its
	 * background thread.
	 */
	private String remark;
	private void editRemark(){
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.email_response, null);
		final EditText remarkText = (EditText) textEntryView.findViewById(R.id.edit);
		AlertDialog.Builder ad1 = new AlertDialog.Builder(this);
		ad1.setTitle("提示：请输入领取备注(标注领取人等信息)");
		ad1.setView(textEntryView).setCancelable(false);
		ad1.setIcon(android.R.drawable.ic_dialog_info);
		ad1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				remark = remarkText.getText().toString();
				// An empty remark only shows a message and skips the update. The dialog still
				// closes, so the user has to choose the action again.
				if(remark.equals("")){
					Util.t(LostfoundListActivity.this, "输入的备注信息不能为空！");
				}else{
					//yes, send the remark state to server.
					updateLfStatus();
				}
			}
		});
		ad1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = ad1.create();
		dialog.show();
	}
	
}
