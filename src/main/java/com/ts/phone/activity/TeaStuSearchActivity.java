/*
 * Hosts one of four lookup fragments in R.id.resource_frame and switches between them with three
 * tab buttons in a custom action bar. The activity is the click listener for the back button and
 * all three tabs. Users of type 1 get "my students", teacher search and student search; other
 * users get classmates and "my teachers" labels, and their third tab only shows a toast. Each tab
 * that switches views marks itself selected, marks the other two unselected, then replaces the
 * current fragment.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.fragment.MyStuSearchFragment;
import com.ts.phone.fragment.MyTeaFragment;
import com.ts.phone.fragment.StuSearchFragment;
import com.ts.phone.fragment.TeaSearchFragment;
import com.ts.phone.model.User;
import com.ts.phone.util.Util;

/**
 * 教师学生查询
 */
public class TeaStuSearchActivity extends FragmentActivity implements View.OnClickListener{
	private static String TAG = "TeaStuSearchActivity";

	private FragmentManager fm;
	private ActionBar actionBar;
	/**
	 * Found in initCustomActionBar; onClick uses them, so that method must run before any click.
	 */
	private Button myStuBtn, teaSearchBtn, stuSearchBtn;
	private User myUser;//本用户
	private MyApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_resource);
		app = MyApplication.getInstance();
		app.addActivity(this);// 添加Activity到list中
		// myUser is loaded before initView because initCustomActionBar reads its user type to pick
		// the tab labels.
		myUser = app.getUserInfo();
		initView();
	}
	
	/**
	 * 顶部按钮的点击事件
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		Fragment fragment;
		switch (view.getId()) {
		case R.id.back:/**返回**/
			finish();
			break;
		// Same fragment for every user type; only the button label set in initCustomActionBar
		// differs.
		case R.id.my_stu_btn:/**我的学生**/
			myStuBtn.setBackgroundResource(R.drawable.select_yes_latest);
			teaSearchBtn.setBackgroundResource(R.drawable.select_no_middle);
			stuSearchBtn.setBackgroundResource(R.drawable.select_no_hottest);
			MyStuSearchFragment myStuSearchFragment = new MyStuSearchFragment();
			fragment = myStuSearchFragment;
			// replace removes whatever fragment is in the frame; commit schedules the change
			// rather than running it at once.
			fm.beginTransaction().replace(R.id.resource_frame, fragment).commit();
			break;
		case R.id.tea_search_btn:/**教师查询/我的老师**/
			// Type 1 gets TeaSearchFragment; every other type gets MyTeaFragment under the same
			// tab.
			if(1==myUser.getUserType()){
				TeaSearchFragment teaSearchFragment = new TeaSearchFragment();
				fragment = teaSearchFragment;
			}else{
				MyTeaFragment myTeaFragment = new MyTeaFragment();
				fragment = myTeaFragment;
			}
			myStuBtn.setBackgroundResource(R.drawable.select_no_latest);
			teaSearchBtn.setBackgroundResource(R.drawable.select_yes_middle);
			stuSearchBtn.setBackgroundResource(R.drawable.select_no_hottest);
			fm.beginTransaction().replace(R.id.resource_frame, fragment).commit();
			break;
		case R.id.stu_search_btn:/**学生查询**/
			// For other user types the tab backgrounds and the shown fragment stay as they were;
			// only the toast appears.
			if(1==myUser.getUserType()){
				myStuBtn.setBackgroundResource(R.drawable.select_no_latest);
				teaSearchBtn.setBackgroundResource(R.drawable.select_no_middle);
				stuSearchBtn.setBackgroundResource(R.drawable.select_yes_hottest);
				StuSearchFragment stuSearchFragment = new StuSearchFragment();
				fragment = stuSearchFragment;
				fm.beginTransaction().replace(R.id.resource_frame, fragment).commit();
			}else{
				Util.t(TeaStuSearchActivity.this, "学校暂未开放学生查询模块！！！");
			}
			break;
		}
	}
	
	/**
	 * 自定义Actionbar
	 */
	private void initCustomActionBar() {
		actionBar = this.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.activity_tea_stu_search_bar);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		
		myStuBtn = (Button) actionBar.getCustomView().findViewById(R.id.my_stu_btn);
		teaSearchBtn = (Button) actionBar.getCustomView().findViewById(R.id.tea_search_btn);
		stuSearchBtn = (Button) actionBar.getCustomView().findViewById(R.id.stu_search_btn);
		// Type 1 users see student and teacher search labels; others see classmate and my-teacher
		// labels on the same two buttons.
		if(1==myUser.getUserType()){
			myStuBtn.setText(getResources().getString(R.string.my_stu_btn));
			teaSearchBtn.setText(getResources().getString(R.string.tea_search_btn));
		}else{
			myStuBtn.setText(getResources().getString(R.string.my_classmate_btn));
			teaSearchBtn.setText(getResources().getString(R.string.my_tea_btn));
		}
		
		// The first tab starts selected to match MyStuSearchFragment, which initView puts in the
		// frame.
		myStuBtn.setBackgroundResource(R.drawable.select_yes_latest);
		teaSearchBtn.setBackgroundResource(R.drawable.select_no_middle);
		stuSearchBtn.setBackgroundResource(R.drawable.select_no_hottest);
		myStuBtn.setOnClickListener(this);
		teaSearchBtn.setOnClickListener(this);
		stuSearchBtn.setOnClickListener(this);
	}

	
	private void initView(){
		initCustomActionBar();
		fm = getSupportFragmentManager();// 获取support类库的FragmentManager
		MyStuSearchFragment myStuSearchFragment = new MyStuSearchFragment();
		// Default content, shown before any tab is pressed.
		fm.beginTransaction().replace(R.id.resource_frame, myStuSearchFragment).commit();
	}
}
