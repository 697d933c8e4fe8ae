package com.ts.phone;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;

import java.util.LinkedList;
import java.util.List;

/**
 * Application singleton holding the live activity list, the cached logged-in user and the shared
 * database config.
 */
public class MyApplication extends Application{
	
    private static MyApplication instance;
    private static final String TAG="MyApplication";
    private List<Activity> activityList=new LinkedList<Activity>();
    //存储用户信息(在各个activity中添加了获取，忽略了未登录前的用户信息)
    private User loginUser;
    private SharedPreferences loginSp;
	//数据库
	private static DbUtils.DaoConfig daoConfig=null;
	//屏幕分辨率
	private static DisplayMetrics dm=new DisplayMetrics();
	
	@Override
	public void onCreate(){
		super.onCreate();
		//注意改进	ImageLoaderConfiguration	ImageOption
	        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()  
	        .cacheInMemory(true)
	        .cacheOnDisk(true) 
	        .build();
	        
		// The image loader must be initialised before any display call. LIFO loads the most
		// recently requested image first, and the reduced thread priority keeps decoding behind
		// the UI thread.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(
				defaultOptions).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
		//销毁的Activity移出list
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			// Destroyed activities leave the list, so exit and logout only walk live ones and no
			// reference is kept after destroy.
			public void onActivityDestroyed(Activity activity) {
				activityList.remove(activity);
			}
		});
		
        // Assigned last, so getInstance returns null until onCreate has finished.
        instance=this;
	} 
	public static MyApplication getInstance(){
	    return instance;
	}
	
	public static DisplayMetrics getDisplayMetrics(){
		return dm;
	}
	
	public void addActivity(Activity activity){
	    activityList.add(activity);
	}

	/**
	 * Finishes every tracked activity and then ends the process; nothing after System.exit runs.
	 */
	public void exit(){
	    for (Activity activity:activityList) {
            activity.finish();
        }
	    System.exit(0);
	}
	public void logout(){
	    // finish only schedules destruction, so the callback that removes entries runs after this
	    // loop, not during it.
	    for (Activity activity:activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
	    // With the cache cleared, the next getUserInfo rebuilds the user from "loginFile".
	    loginUser=null;
	}
	/**
	 * Never returns null once the app is created. Missing keys become 0, "" or "0", so a user who
	 * never logged in gets an object with empty fields.
	 */
	public User getUserInfo(){
	    if (loginUser==null) {
	        // loginSp is first assigned here or in changeServerUrl, and setUserInfo needs it
	        // already set.
	        loginSp=instance.getSharedPreferences("loginFile", 0);
            loginUser=new User();
            loginUser.setSchoolID(loginSp.getLong("schoolID", 0));
            loginUser.setSchoolName(loginSp.getString("schoolName", ""));
            loginUser.setSchoolType(loginSp.getInt("schoolType", 0));
            loginUser.setCampusID(loginSp.getLong("campusID", 0));
            loginUser.setCampusName(loginSp.getString("campusName", ""));
            loginUser.setUserID(loginSp.getString("userID",""));
            loginUser.setUserName(loginSp.getString("userName", ""));
            loginUser.setUserMyId(loginSp.getLong("userMyId", 0));
            loginUser.setfID(loginSp.getLong("fID", 0));
            loginUser.setUserType(loginSp.getInt("userType", 0));
            loginUser.setUserPwd(loginSp.getString("userPwd", ""));
            loginUser.setUserRole(loginSp.getString("userRole", ""));
            loginUser.setSsid(loginSp.getString("ssid","0"));
            loginUser.setSsName(loginSp.getString("ssName", ""));
            loginUser.setPhoto(loginSp.getString("photo", ""));
            loginUser.setCl_id(loginSp.getString("cl_id", "0"));
            loginUser.setG_id(loginSp.getString("g_id", "0"));
            loginUser.setSloginlen(loginSp.getString("sloginlen", "0"));
            loginUser.setTloginlen(loginSp.getString("tloginlen", "0"));
            loginUser.setIsOnduty(loginSp.getInt("isOnduty", 0));
        }
	    return loginUser;
	}
	/**
	 * Only type 1 writes campus fields and only type 4 writes userMyId and userRole; other types
	 * commit nothing. The parameter shadows the cached field, so the call below rereads prefs only
	 * when nothing is cached.
	 */
	public void setUserInfo(User loginUser){
	    SharedPreferences.Editor userInfo=loginSp.edit();
	    //对特定信息再次存储
	    if (1==loginUser.getUserType()) {
	        userInfo.putLong("campusID", loginUser.getCampusID());
            userInfo.putString("campusName", loginUser.getCampusName());
        }
	    else if (4==loginUser.getUserType()) {
	        userInfo.putLong("userMyId", loginUser.getUserMyId());
            userInfo.putString("userRole", loginUser.getUserRole());
        }
        userInfo.commit();
        getUserInfo();
	}
	public void setLoginUser(User loginUser){
	    this.loginUser=loginUser;
	}
	/**
	 * Built once and kept in a static field, so every caller shares database "ES" at version 1.
	 * Raising the version only logs; no schema change is applied.
	 */
	public DbUtils.DaoConfig getDaoConfig(){
		if(daoConfig==null){
			daoConfig = new DbUtils.DaoConfig(MyApplication.this);
			daoConfig.setDbName("ES");
			daoConfig.setDbVersion(1);
			daoConfig.setDbUpgradeListener(new DbUtils.DbUpgradeListener() {
				@Override
				public void onUpgrade(DbUtils arg0, int arg1, int arg2) {
					Log.d(TAG, "数据库更新！");
				}
			});
		}
		return daoConfig;
	}
	
	/**
	 * Returns the device API level, for example 19 on an API 19 device.
	 */
	public int getPhoneSDKInt(){
		int sdk=0;
		try {
			sdk= Integer.valueOf(android.os.Build.VERSION.SDK_INT);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return sdk;
	}
	
	/*
     * 修改SERVER_URL
     */
    public void changeServerUrl(){
        // A key absent from "loginFile" keeps the current ConstantData value. With empty prefs
        // these three fields stay as they are.
        loginSp=instance.getSharedPreferences("loginFile", 0);
        ConstantData.SERVER_URL=loginSp.getString("server_url", ConstantData.SERVER_URL);
        ConstantData.WEB_NAME=loginSp.getString("web_name", ConstantData.WEB_NAME);
        ConstantData.SERVICE_NAME=loginSp.getString("service_name", ConstantData.SERVICE_NAME);
        ConstantData.changeServerUrl(ConstantData.SERVER_URL,ConstantData.WEB_NAME,ConstantData.SERVICE_NAME);
        Log.d(TAG, "更改后WebService_URL:"+ConstantData.WebService_URL);
    }
}
