/*
 * Shows the signed-in user's profile as a list of label/value rows and lets the user switch campus
 * (user type 1) or supervised child (user type 4), or log out. In onCreate the user type picks
 * which resource arrays give the field keys and labels. Once the activity exists,
 * onActivityCreated loads the avatar, shows the progress dialog and calls getData. getData fetches
 * the profile over SOAP in the background, fills infoList and then calls SetData on the main
 * thread to build the adapter. A campus or child pick updates the shared User in MyApplication,
 * patches one infoList slot and rebuilds the list without refetching.
 */
package com.ts.phone.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.ResetPwdActivity;
import com.ts.phone.activity.SettingActivity;
import com.ts.phone.activity.SignatureActivity;
import com.ts.phone.activity.StartActivity;
import com.ts.phone.adapter.UserInfoAdapter;
import com.ts.phone.impl.OnDismissListener;
import com.ts.phone.impl.OnItemClickListener;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.AlertView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 个人信息界面
 * 
 */
public class MyselfFragment extends Fragment implements View.OnClickListener, OnDismissListener {

	private static final String TAG = "MyselfFragment";
	private ActionBar actionBar;

	private ImageView user_image;
	private ListView listView;
	private Button userExitBtn;
	private Button changeBtn;

	private String[] infoType; // 用户信息对应列表
	/**
	 * Digit count passed to FormatUtils.getStaticLengthStr for the first row; it is set only for
	 * user types 2 and 1.
	 */
	private String loginLength;
	private String[] infoTypeName; // 用户信息名称列表
	private List<String> infoList; // 用户信息值列表
	/**
	 * Filled by changeCampus with the current campus removed, so its indices line up with the
	 * picker rows after the first.
	 */
	private List<Map<String, Object>> campusList;
	/**
	 * Filled by changeChild with the current child removed, in the same way as campusList.
	 */
	private List<Map<String, Object>> childrenList;
	private ProgressDialog dg = null;
	private MyApplication app;
	private User myUser;
	private AlertView alertView;
	/**
	 * Handles a pick in the campus sheet, whose first row is the current campus.
	 */
	private OnItemClickListener campusItemClick=new OnItemClickListener() {
		
		@Override
		public void onItemClick(Object obj, int position) {
			if (position!=-1) {
				if (position==0) {
					Util.t(getActivity(),"当前已是该校区！");
				}else {
					// Row n maps to campusList index n-1; for example, row 2 selects
					// campusList.get(1).
					long id=FormatUtils.getSoapLong(campusList.get(position-1).get("c_ID"));
					String name=FormatUtils.getSoapString(campusList.get(position-1).get("c_Name"));
					myUser.setCampusID(id);
					myUser.setCampusName(name);
					// Saving the modified user in the application means later getData calls and
					// other screens see the new campus.
					app.setUserInfo(myUser);
					// Slot 3 of infoList is patched in place, so the list refreshes without
					// another network round trip.
					infoList.set(3, name);
					SetData();
				}
			}
		}
	};
	/**
	 * Handles a pick in the child sheet; row 0 is the current child, and rows 1 and up index
	 * childrenList with an offset of one.
	 */
	private OnItemClickListener childrenItemClick=new OnItemClickListener() {
		
		@Override
		public void onItemClick(Object obj, int position) {
			if (position!=-1) {
				if (position==0) {
					Util.t(getActivity(),"当前已是该监管对象！");
				}else {
					long id=FormatUtils.getSoapLong(childrenList.get(position-1).get("myId"));
					String name=FormatUtils.getSoapString(childrenList.get(position-1).get("name"));
					myUser.setUserMyId(id);
					// The child's name is stored as the user role; getChildNameByUserRole turns it
					// into the displayed name.
					myUser.setUserRole(name);
					app.setUserInfo(myUser);
					
					infoList.set(2, User.getChildNameByUserRole(name));
					SetData();
				}
			}
		}
	};
	/**
	 * Row 0 opens the signature screen and any other row opens the password reset screen.
	 */
	private OnItemClickListener ModifyTypeClick=new OnItemClickListener() {
		
		@Override
		public void onItemClick(Object obj, int pos) {
			if (pos!=-1) {
				Intent intent=new Intent();
				if (pos==0) {
					intent.setClass(getActivity(), SignatureActivity.class);
				}else {
					intent.setClass(getActivity(), ResetPwdActivity.class);
				}
				startActivity(intent);
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		app = MyApplication.getInstance();
		myUser = app.getUserInfo();

		// infoType and infoTypeName are left null for user types other than 2, 1 and 4.
		if (myUser.getUserType() == 2) {
			infoType = getResources().getStringArray(R.array.student_info_type);
			infoTypeName = getResources().getStringArray(R.array.student_info_typeName);
			loginLength=myUser.getSloginlen();
		} else if (myUser.getUserType() == 1) {
			infoType = getResources().getStringArray(R.array.teacher_info_type);
			infoTypeName = getResources().getStringArray(R.array.teacher_info_typeName);
			loginLength=myUser.getTloginlen();
		} else if (myUser.getUserType() == 4){
			infoType = getResources().getStringArray(R.array.family_info_type);
			infoTypeName = getResources().getStringArray(R.array.family_info_typeName);
		}

		initDg();
	}

	@Override
	public void onDestroyView() {

		// Puts back the top_center_bar custom view, because initCustomActionBar replaced it with
		// this fragment's own bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_bar);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The bar is set before inflating so the settings button and title are in place when the
		// view appears.
		initCustomActionBar();
		View view = inflater.inflate(R.layout.fragment_myself, null);

		user_image = (ImageView) view.findViewById(R.id.user_image);
		user_image.setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.list);

		changeBtn = (Button) view.findViewById(R.id.changeBtn);
		// Students get no switch button; teachers switch campus, and family users see the same
		// button relabelled for switching child.
		if (myUser.getUserType() == 2) {
			changeBtn.setVisibility(View.GONE);
		}else if(myUser.getUserType()==1){
			changeBtn.setVisibility(View.VISIBLE);
		}else if(myUser.getUserType()==4){
			changeBtn.setVisibility(View.VISIBLE);
			changeBtn.setText(getResources().getString(R.string.change_child));
		}
		changeBtn.setOnClickListener(this);
		userExitBtn = (Button) view.findViewById(R.id.user_exit);
		userExitBtn.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_face)
				.showImageForEmptyUri(R.drawable.default_face)
				.showImageOnFail(R.drawable.default_face).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		// The avatar path from the user record is appended to WEBPLAT_URL; an empty, missing or
		// failed image falls back to default_face, drawn with rounded corners.
		imageLoader.displayImage(ConstantData.WEBPLAT_URL + myUser.getPhoto(),
				user_image, options);

		// The dialog is not cancelable and is dismissed only in getData's onPostExecute.
		dg.show();

		getData();
	}

	/**
	 * Pairs infoTypeName[i] with infoList.get(i) for each row, so infoTypeName must have at least
	 * as many entries as infoList; infoList has one entry per infoType key.
	 */
	private void SetData() {
		List<Map<String, String>> lstImageItem = new ArrayList<Map<String, String>>();

		for (int i = 0; i < infoList.size(); i++) {

			HashMap<String, String> map = new HashMap<String, String>();

			map.put("itemType", infoTypeName[i]);

			map.put("itemText", infoList.get(i));

			lstImageItem.add(map);
		}

		UserInfoAdapter sa = new UserInfoAdapter(getActivity(), lstImageItem, myUser.getUserType());

		listView.setAdapter(sa);
	}

	private void getData() {
		// A fresh list is created before the task starts. It is filled on the background thread
		// and read by SetData only after onPostExecute.
		infoList = new ArrayList<String>();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Map<String, Object> userInfoMap ;
				SoapUtils soapUtils=new SoapUtils();
				// Family users are looked up by fID, and their first row is the raw string; every
				// other type is looked up by userMyId.
				if (myUser.getUserType() == 4) {
					userInfoMap=soapUtils.getMapByMap("getUserInfo", myUser.getfID(),
							myUser.getUserType());
					infoList.add(FormatUtils.getSoapString(userInfoMap.get(infoType[0])));
					// Overwrites the server's S_Name with the name derived from the current role,
					// so a child chosen in this session is shown.
					userInfoMap.put("S_Name", User.getChildNameByUserRole(myUser.getUserRole()));
				} else {
					userInfoMap=soapUtils.getMapByMap("getUserInfo", myUser.getUserMyId(),
							myUser.getUserType());
					if (1 == myUser.getUserType()) {
						// Replaces the server campus name with the one held in the app, which
						// reflects a campus switch.
						userInfoMap.put("C_Name", myUser.getCampusName());
					}
					// The first field is read as a long and formatted with loginLength; a null
					// loginLength makes parseInt throw.
					infoList.add(FormatUtils.getStaticLengthStr(FormatUtils.getSoapLong(userInfoMap.get(infoType[0])),
							Integer.parseInt(loginLength)));
				}

				// Starts at 1 because the first field was already added in a type-specific format.
				for (int i = 1; i < infoType.length; i++) {
					infoList.add(FormatUtils.getSoapString(userInfoMap.get(infoType[i])));
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void result) {

				SetData();

				dg.dismiss();
			}
		}.execute();
	}

	private void initDg() {
		dg = new ProgressDialog(getActivity());
		dg.setTitle("提示：");
		dg.setMessage("正在加载个人信息...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}

	public void userExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		// On confirm, stored credentials are cleared, the location broadcast is sent, the start
		// screen is opened and this activity is finished.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				final ProgressDialog dg=new ProgressDialog(getActivity());
				dg.setTitle("提示：");
				dg.setMessage("正在退出...");
				dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dg.setCancelable(false);
				dg.setMax(100);
				dg.show();
				SharedPreferences loginSp=app.getSharedPreferences("loginFile", Context.MODE_PRIVATE);
				// Blanking both saved password keys stops the login screen from reusing them; each
				// edit is committed separately.
				loginSp.edit().putString("userPwd", "").commit();
				loginSp.edit().putString("IDPwd", "").commit();
				getActivity().sendBroadcast(new Intent("LocationService"));
				
				Intent intent = new Intent(getActivity(), StartActivity.class);
				startActivity(intent);
				// Clearing the logged-in user in the application happens after StartActivity is
				// launched but before this activity finishes.
				app.setLoginUser(null);
				dg.dismiss();
				getActivity().finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("您是否要退出当前登录用户？");

		builder.show();
	}

	private void initCustomActionBar() {
		actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.fragment_myself_bar);

		TextView titleTv = (TextView) actionBar.getCustomView()
				.findViewById(R.id.tv_tbb_title);
		// The fragment's tag is used as the bar title.
		String title = this.getTag();
		titleTv.setText(title);

		Button settingBtn = (Button) actionBar.getCustomView().findViewById(
			R.id.settingBtn);
		settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_exit:
			userExit();
			break;
		case R.id.changeBtn:
			// User type 1 fetches campuses and type 4 fetches children; type 2 never sees the
			// button.
			if (1==myUser.getUserType()) {
				changeCampus();
			}else if(4==myUser.getUserType()){
				changeChild();
			}
		// The changeBtn case has no break of its own; it runs on into default, which only breaks.
		default:
			break;
		}
		
	}
	private void changeCampus() {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dg;
			{
				// The dialog is built when the task object is created, on the calling thread, so
				// getActivity is read before the background work starts.
				dg=new ProgressDialog(getActivity());
			}
			@Override
			protected void onPreExecute() {
				
				dg.setTitle("提示：");
				dg.setMessage("正在获取数据，请稍后...");
				dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dg.setCancelable(false);
				dg.show();
			}
			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils=new SoapUtils();
				campusList = soapUtils.get(
						"getMyCampusList", myUser.getSchoolID(),myUser.getUserMyId());
				
				Log.d(TAG, "campusList:"+campusList);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
			
				dg.dismiss();
				// A null list means the request failed. One entry is the current campus only, so
				// there is nothing to switch to.
				if (campusList == null || campusList.size() == 0) {
					Util.t(getActivity(), "数据获取失败!");
				} else if (campusList.size() == 1) {
					Util.t(getActivity(), "当前只有一个工作校区，无需切换！");
				}else{

					String[] changeCampus;
					// Removes at most the first entry whose c_ID equals the current campus; if
					// none matches, the list is left whole.
					for (int i = 0; i < campusList.size(); i++) {
						long c_id=FormatUtils.getSoapLong(campusList.get(i).get("c_ID"));
						if (myUser.getCampusID()==c_id) {
							campusList.remove(i);
							break; 
						}
					}
					changeCampus=new String[campusList.size()];
					for (int i = 0; i < campusList.size(); i++) {
						changeCampus[i]=FormatUtils.getSoapString(campusList.get(i).get("c_Name"));
					}
					
					// The current campus name is passed as a separate first row, which is why
					// campusItemClick subtracts one from the position.
					alertView=new AlertView("切换校区", null, "取消", new String[]{myUser.getCampusName()}, changeCampus, getActivity(), AlertView.Style.ActionSheet, campusItemClick);
					alertView.show();
					
				}
			}
		}.execute();
	}
	private void changeChild() {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dg;
			{
				dg=new ProgressDialog(getActivity());
			}
			@Override
			protected void onPreExecute() {
				
				dg.setTitle("提示：");
				dg.setMessage("正在获取数据，请稍后...");
				dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dg.setCancelable(false);
				dg.show();
			}
			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils soapUtils=new SoapUtils();
				// Children are looked up by the family account's fID, not by userMyId.
				childrenList = soapUtils.get("getMyChildren", myUser.getfID());
				
				Log.d(TAG, "childrenList:"+childrenList);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
			
				dg.dismiss();
				if (childrenList == null || childrenList.size() == 0) {
					Util.t(getActivity(), "数据获取失败!");
				} else if (childrenList.size() == 1) {
					Util.t(getActivity(), "当前只有一个监管对象，无需切换！");
				}else{
					long childMyid;

					String[] changeChildren;
					for (int i = 0; i < childrenList.size(); i++) {
						childMyid=FormatUtils.getSoapLong(childrenList.get(i).get("myId"));
						// Removes the entry whose myId equals the current userMyId, which holds
						// the selected child's id after a switch.
						if (myUser.getUserMyId()==childMyid) {
							childrenList.remove(i);
							break; 
						}
					}
					changeChildren=new String[childrenList.size()];
					for (int i = 0; i < childrenList.size(); i++) {
						changeChildren[i]=User.getChildNameByUserRole(FormatUtils.getSoapString(childrenList.get(i).get("name")));
					}
					// The header row shows the current child, so rows from childrenList start at
					// position 1 in childrenItemClick.
					alertView=new AlertView("切换监管对象", null, "取消", new String[]{User.getChildNameByUserRole(myUser.getUserRole())}, changeChildren, getActivity(), AlertView.Style.ActionSheet, childrenItemClick);
					alertView.show();
				}
			}
		}.execute();
	}

	@Override
	public void onDismiss(Object obj) {
		
	}
	private void loadModifyType(){
		String[] types={"电子签名","密码修改"};
		alertView=new AlertView(null, null, "取消", null, types, getActivity(), AlertView.Style.ActionSheet, ModifyTypeClick);
		alertView.show();
	}
}
