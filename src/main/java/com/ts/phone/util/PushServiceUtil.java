/*
 * Configures Baidu push for the app and holds shared push state. That state is the type strings
 * that identify incoming pushes, public static badge counters any code can read or change, and
 * this user's tag list. start registers with the push service using the API key from manifest
 * metadata and installs a custom notification layout. initTags derives the user's tags, stores
 * them in addTags and then asks the service for its current tags, and resumeWork restarts a paused
 * push session. getTagsList is the comma splitter initTags uses.
 */
package com.ts.phone.util;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.ts.phone.model.User;

import java.util.ArrayList;
import java.util.List;

public class PushServiceUtil {

	private static final String TAG = "PushServiceUtil";
	/**
	 * 主页铃铛推送类型
	 */
	public final static String TYPE_NOTIFICATION = "NOTIFICATION";

	/**
	 * 通知公告(管理学生_教务) 和 信息发布（班级事务 --- 扩展/普通）
	 */
	public final static String TYPE_NOTICE = "NOTICE";

	/**
	 *扩展活动和普通活动推送（通知公告 /校友圈）
	 */
	public final static String TYPE_COMMON_ACTIVITY = "COMMON_ACTIVITY";

	/**
	 *邮件推送
	 */
	public final static String TYPE_EMAIL = "EMAIL";
	/**
	 * 成绩上传 
	 */
	public final static String TYPE_CLASS_PERFORMANCE = "CLASS_PERFORMANCE";
	/**
	 * Badge count for grade-upload pushes. Like the counters below, it is a plain static int with
	 * no synchronization.
	 */
	public static int CLASS_PERFORMANCE_COUNT = 0;

	/**
	 * 监考详情(管理学生-监考详情)
	 */
	public final static String TYPE_INVIGILATOR = "INVIGILATOR";
	/**
	 * 新建交流(通知公告)
	 */
	public final static String TYPE_ADD_QUESTION = "ADD_QUESTION";
	/**
	 * 解答交流(管理学生)
	 */
	public final static String TYPE_ANSWER_QUESTION = "ANSWER_QUESTION";
	
	/**
	 * 上传成绩   (学生app进来的超时)
	 */
	public final static String TYPE_SCOREWARN = "SCOREWARN";
	
	
	/**
	 * 学生app进来的已发布作业和未提交作业推送
	 */
	public final static String TYPE_PUBLISH_WORK = "WORK_PUBLISH";
	public final static String TYPE_HAND_WORK = "WORK_HAND";
	public final static String TYPE_WORK_UNFINISH = "WORK_UNFINISH";


	/**
	 * 平测测试（口语平测，笔试平测，英语周考）
	 */
	public final static String TYPE_UNITTEST = "UNITTEST";
	/**
	 * 考试（交学生，教学管理，教学秘书）
	 */
	public final static String TYPE_EXAM = "EXAM";
	/**
	 * 学生端监考详情
	 */
	public final static String TYPE_ATTENDRECORD = "ATTENDRECORD";
	
	//几个tabcell的角标
	public static int NOTIFICATION_COUNT = 0;
	public static int EAMIL_COUNT = 0;
	public static int NOTICE_COUNT = 0;
	public static int QUESTION_COUNT = 0;
	public static int COMMON_ACTIVITY_COUNT = 0;
	public static int INVIGILATOR_COUNT = 0;
	public static int STU_SCOREWARN_COUNT = 0;
	public static int STU_MYWORK_COUNT = 0;
	public static int STU_HANDWORK_COUNT = 0;
	public static int STU_ATTENDRECORD = 0;
	/**
	 * Null until initTags runs; it then holds the tags this user should have.
	 */
	public static List<String> addTags;//tag标签集合

	/**
	 * 初始化百度推送的tag
	 */
	@SuppressWarnings("static-access")
	public static void initTags(Context mContext,User myUser) {
		// Every user gets role and campus tags, and user types 2 and 4 also get a class tag. For
		// example, type 2, campus 5, class 9 gives role_2, campus_5 and classtab_9.
		String str ="role_"+ myUser.getUserType()+","+"campus_"+myUser.getCampusID();//必须项
		if(2 == myUser.getUserType() || 4 == myUser.getUserType()){
			str +=","+"classtab_"+myUser.getCl_id();//教师和学生
		}
		Log.d(TAG, "init baidu tags");
		addTags = getTagsList(str);
		// listTags only queries the service's current tags and sets none; addTags is only stored
		// here.
		PushManager.listTags(mContext.getApplicationContext());
	}
	
	
	public static void start(Context mContext){
		Log.d(TAG, "start baidu push");
		PushManager.startWork(mContext,
				PushConstants.LOGIN_TYPE_API_KEY,
				BaiduUtils.getMetaValue(mContext, "com.baidu.lbsapi.API_KEY"));
		// Resource ids are resolved by name at runtime, and getIdentifier returns 0 when a name
		// does not exist in the package.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				mContext.getResources().getIdentifier(
						"notification_custom_builder", "layout",
						mContext.getPackageName()),
				mContext.getResources().getIdentifier("notification_icon", "id",
						mContext.getPackageName()), mContext.getResources()
						.getIdentifier("notification_title", "id",
								mContext.getPackageName()), mContext
						.getResources().getIdentifier("notification_text", "id",
								mContext.getPackageName()));
		// Notifications from this builder are dismissed when tapped and vibrate by default. The
		// builder is registered below under builder id 1.
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(mContext.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(mContext.getResources().getIdentifier(
				"simple_notification_icon", "drawable",
				mContext.getPackageName()));
		cBuilder.setNotificationSound(
				Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						"6").toString());
		PushManager.setNotificationBuilder(mContext,1, cBuilder);
	}
	public static void resumeWork(Context mContext){
		PushManager.resumeWork(mContext);
	}
	/**
	 * 将字符串转成集合 
	 * @param originalText
	 * @return　tagsList　字符串集合
	 */
	public static List<String> getTagsList(String originalText) {
		// Null or empty input returns null, not an empty list. Otherwise the text is split on
		// every comma, so "role_1,campus_3" gives two tags and "a,,b" keeps an empty middle tag.
		if (originalText == null || originalText.equals("")) {
			return null;
		}

		List<String> tags = new ArrayList<String>();
		int indexOfComma = originalText.indexOf(',');
		String tag;
		while (indexOfComma != -1) {
			tag = originalText.substring(0, indexOfComma);
			tags.add(tag);

			originalText = originalText.substring(indexOfComma + 1);
			indexOfComma = originalText.indexOf(',');
		}

		tags.add(originalText);
		return tags;
	}
}
