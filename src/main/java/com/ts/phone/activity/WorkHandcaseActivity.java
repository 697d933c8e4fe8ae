/*
 * Shows, for one work item, which students of a chosen class have handed it in, and lets the user
 * tick students and save their hand-in state. onCreate reads the intent extras and builds the
 * action bar, which starts the class load. When that load succeeds, initClassSelect picks a
 * current class and calls getHandCase, which loads the student rows and passes them to
 * showMyStuList. The add button first switches the list into checkbox mode and, pressed again,
 * saves through saveWorkHandCase. myStuList, currentClassId, key and isCheckBoxShow are shared
 * across these AsyncTask callbacks, all of which run on the main thread.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.adapter.MyStuListAdapter;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.view.ClearEditText;

import java.util.List;
import java.util.Map;

public class WorkHandcaseActivity extends Activity implements View.OnClickListener {
	private static String TAG = WorkHandcaseActivity.class.getSimpleName();
	private LinearLayout mainView;
	private MyApplication app;
	private User myUser; 
	private PullToRefreshListView myStuListView;
	private MyStuListAdapter stuListAdapter;
	private List<Map<String, Object>> myStuList;
	private ActionBar actionBar;
	private TextView curClassTv, curHandStatusTv;
	private PopupWindow mPopWin;
	private View popView;
	private ImageView selectArrowIv;
	private ProgressDialog dg;
	private Button addBtn;
	private List<Map<String, Object>> myClasstabData;	
	/**
	 * w_id and g_id come from the intent and default to 0. currentClassId is set by the class
	 * selection and sent with every student-list request.
	 */
	private int w_id, currentClassId, g_id;
	/**
	 * Class id string from the intent; when it is null, setCurrentClassTab falls back to the first
	 * class.
	 */
	private String myClId;
	private CheckBox allCheckBox;
	/**
	 * Edit-mode flag; it is copied into each new adapter so checkbox mode survives a list reload.
	 */
	private boolean isCheckBoxShow;
	private Button confirmSearchBtn;
	private ClearEditText searchUserEt;
	/**
	 * Search text passed to getWorkHandCase; it stays null until the search button is pressed, and
	 * later class changes reuse it.
	 */
	private String key;
	private TextView workHandTipTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_handcase);
		
		initData();
		initCustomActionBar();
		mainView = (LinearLayout) findViewById(R.id.workhandcase_main);
		mainView.setVisibility(View.INVISIBLE);
		workHandTipTv = (TextView) findViewById(R.id.workhand_tip_msg);
		allCheckBox = (CheckBox) findViewById(R.id.all_isCheck);			
		// Setting the "all" box writes isDone into every loaded row, so the adapter redraws every
		// checkbox at once.
		allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for(Map<String, Object> map : myStuList){
					map.put("isDone", isChecked);
				}
				stuListAdapter.notifyDataSetChanged();
			}
		});
		curHandStatusTv = (TextView) findViewById(R.id.hand_status_tv);
		myStuListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		
		confirmSearchBtn = (Button)findViewById(R.id.confirm_search_user);
		searchUserEt = (ClearEditText)findViewById(R.id.search_user_edit);
		searchUserEt.clearFocus();
		
		confirmSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				key = searchUserEt.getText().toString();		
				getHandCase();
			}});
		
		initDg();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			// The first press enters edit mode: it shows the checkboxes and the tip and relabels
			// the button "保存". Any later press saves.
			if(stuListAdapter == null || !stuListAdapter.isGetCheckBoxshow()){
				allCheckBox.setVisibility(View.VISIBLE);
				workHandTipTv.setVisibility(View.VISIBLE);
				addBtn.setText("保存");
				isCheckBoxShow = true;
				stuListAdapter.setCheckBoxShow(isCheckBoxShow);
				stuListAdapter.notifyDataSetChanged();
			}
			else{
				saveWorkHandCase();
				// The label is recomputed from the adapter's current ticks before the save
				// finishes; for example, 12 ticked out of 30 rows shows "12/30".
				curHandStatusTv.setText("已提交人数/总人数: " + stuListAdapter.getselectedCount() + "/" + myStuList.size());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each class gets a gc_name made by joining g_name and cl_name with no separator.
	 * setCurrentClassTab must run before initPop, because initPop sizes the popup from
	 * curClassTv's text.
	 */
	private void initClassSelect(){	
		Log.d(TAG, "初始化班级列表:"+myClasstabData.toString());
			
		for(int i = 0; i < myClasstabData.size(); i++){
			myClasstabData.get(i).put("gc_name", FormatUtils.getSoapString(myClasstabData.get(i).get("g_name")) + 
					FormatUtils.getSoapString(myClasstabData.get(i).get("cl_name")));
		}
		
		setCurrentClassTab();
		initPop();
		ListView listView = (ListView) popView.findViewById(R.id.lvGroup2);
		SimpleAdapter adapter = new SimpleAdapter(this,
				myClasstabData, R.layout.group_item_view, new String[] { "gc_name"},
				new int[] { R.id.groupItem });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a class replaces currentClassId and reloads the list, still filtered by
				// the last search key.
				currentClassId = FormatUtils.getSoapInt(myClasstabData.get(position).get("cl_id"));
				curClassTv.setText(myClasstabData.get(position).get("gc_name").toString());    	
				mPopWin.dismiss();
				getHandCase();	
				}
		});
		curClassTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the class list just below the label, shifted 25 px to the left.
				mPopWin.showAsDropDown(v,-25, 0);
			}
		});
		
		getHandCase();
	}
	
	/**
	 * If myClId matches no entry, neither the label nor currentClassId changes, so currentClassId
	 * keeps its earlier value (0 on first load).
	 */
	private void setCurrentClassTab(){
		if(myClId != null){
			for(Map<String, Object> map : myClasstabData){
				// Ids are compared as strings, because the intent extra is a String.
				if(myClId.equals(FormatUtils.getSoapString(map.get("cl_id")))){
					curClassTv.setText(map.get("gc_name").toString());
					currentClassId = FormatUtils.getSoapInt(myClId);
					break;						
				}
			}
		}
		else{
			curClassTv.setText(myClasstabData.get(0).get("gc_name").toString());
			currentClassId = FormatUtils.getSoapInt(myClasstabData.get(0).get("cl_id"));
		}
	}
	
	private void initData(){
		app = MyApplication.getInstance();
		app.addActivity(this);
		
		myUser = app.getUserInfo();
		
		w_id = getIntent().getIntExtra("w_id", 0);
		g_id = getIntent().getIntExtra("g_id", 0);
		myClId = getIntent().getStringExtra("cl_id");
		
		isCheckBoxShow = false;
	}
	
	private void initDg(){
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");  
		dg.setMessage("正在加载数据，请稍后..."); 
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		// The dialog cannot be cancelled, so the user waits until the save callback dismisses it.
		dg.setCancelable(false); 
	}
	
	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_select_bar);
		
		curClassTv = (TextView)actionBar.getCustomView().findViewById(R.id.select_tv);
		selectArrowIv = (ImageView)actionBar.getCustomView().findViewById(R.id.select_arrow_iv);
		Button backBtn = (Button)actionBar.getCustomView().findViewById(R.id.back);
		addBtn = (Button)actionBar.getCustomView().findViewById(R.id.addBtn);
		// Stays hidden until showMyStuList first runs, so editing cannot start before a list
		// exists.
		addBtn.setVisibility(View.GONE);
		addBtn.setText("修改");
		backBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		
		// Starts the class load from inside onCreate; its onPostExecute only runs after onCreate
		// returns, by which time the remaining views have been found.
		getClassData();
	}
	
	private void showMyStuList(){
		addBtn.setVisibility(View.VISIBLE);
		mainView.setVisibility(View.VISIBLE);
		
		// A new adapter is built on every load, because getHandCase replaces the myStuList
		// reference.
		stuListAdapter = new MyStuListAdapter(this, myStuList);
		stuListAdapter.setCheckBoxShow(isCheckBoxShow);
		stuListAdapter.setStatusShow(true);
		myStuListView.setAdapter(stuListAdapter);
		myStuListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// position is offset by one for the pull-to-refresh header
				if(isCheckBoxShow){
					// Clicking a row toggles its isDone only in edit mode; outside it, clicks do
					// nothing.
					boolean isDone = FormatUtils.getSoapBoolean(myStuList.get(position-1).get("isDone"));
					myStuList.get(position-1).put("isDone", !isDone);
					stuListAdapter.notifyDataSetChanged();
				}
				
			}});
		curHandStatusTv.setText("已提交人数/总人数: " + stuListAdapter.getselectedCount() + "/" + myStuList.size());
	}
	
	private void getClassData(){
		new AsyncTask<Void, Void, Void>(){
			SoapUtils soapUtils = new SoapUtils();
			
			@Override
			protected Void doInBackground(Void... params){	
				
				// The list is assigned on the worker thread and is read only in onPostExecute.
				myClasstabData = soapUtils.get("getMyGradeClass", myUser.getCampusID(), myUser.getSsid(), 
						myUser.getUserMyId(), g_id);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result){
				// On failure or an empty result, initClassSelect is skipped, so no student list is
				// requested and mainView stays invisible.
				if(soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE){
					Toast.makeText(WorkHandcaseActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				}
				else if(soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(WorkHandcaseActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}
				else{
					initClassSelect();
				}
				
			}
		}.execute();
	}
	
	private void getHandCase(){
		new AsyncTask<Void, Void, Void>(){
			SoapUtils soapUtils = new SoapUtils();
		
			@Override
			protected Void doInBackground(Void... params) {
				myStuList = soapUtils.get("getWorkHandCase", w_id, currentClassId, key);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result){
				if(soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE){
					Toast.makeText(WorkHandcaseActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					// The list is shown in both error branches as well, which makes mainView and
					// the add button visible.
					showMyStuList();
				}
				else if(soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY){
					Toast.makeText(WorkHandcaseActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					showMyStuList();
				}
				else{
					// A row counts as handed in when its ha_status is above zero; for example,
					// ha_status 2 gets isDone true, while 0 leaves isDone unset.
					for(Map<String, Object> map : myStuList){
						int ha_status = FormatUtils.getSoapInt(map.get("ha_status"));
						if(ha_status > 0){
							map.put("isDone", true);
						}
					}
					showMyStuList();
				}
			}
			
		}.execute();	
	}
	
	private void saveWorkHandCase(){
		dg.setMessage("正在保存...");
		dg.show();
		
		new AsyncTask<Void, Void, Boolean>(){
			Map<String, Object> result;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				SoapUtils soapUtils = new SoapUtils();
				// The adapter supplies the ticked and the unticked ids, and both are sent, so the
				// server can set each student's state either way.
				Map<String, Object> selectedCase = stuListAdapter.countSelectedCase();
				String hand_myids = FormatUtils.getSoapString(selectedCase.get("selectedIds"));
				String unhand_myids = FormatUtils.getSoapString(selectedCase.get("unSelectedIds"));
				
				result = soapUtils.getMapByMap("saveWorkHandCase", w_id, hand_myids, unhand_myids);
				
				// This only reports whether any response map came back; onPostExecute ignores it
				// and checks the success field instead.
				return result==null?false:true;
			}
			
			@Override
			protected void onPostExecute(Boolean success){

				dg.dismiss();
				
				// Only a success field whose string form is exactly "true" closes the screen.
				// Otherwise a toast appears and edit mode stays on, so the user can retry.
				if(result != null && "true".equals(FormatUtils.getSoapString(result.get("success")))){
					 finish();
				}
				else{
					Toast.makeText(WorkHandcaseActivity.this, "发送失败，请检查网络！", Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}.execute();
		
	}

	private void initPop() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		popView = inflater.inflate(R.layout.group_list2, null);
		
		mPopWin = new PopupWindow(this);
		mPopWin.setContentView(popView);
		mPopWin.setFocusable(true);
		// 设置允许在外点击消失
		mPopWin.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		
		// Popup width is the label text width, rounded, plus the arrow width and 50 px; for
		// example, 120.4 + 24 + 50 gives 194.
		float width = curClassTv.getPaint().measureText(curClassTv.getText().toString());
		int arrowWidth = selectArrowIv.getWidth();
		mPopWin.setWidth(Math.round(width) + arrowWidth + 50);
		mPopWin.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
