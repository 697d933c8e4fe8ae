/*
 * Handles Baidu push callbacks: it registers the device with the app server, schedules alarms from
 * pass-through messages, keeps the static per-type unread counters in PushServiceUtil and the
 * launcher badge in step with notifications, and opens the matching screen when a notification is
 * tapped. Arrival and click form a pair: onNotificationArrived raises a counter and broadcasts a
 * refresh, and onNotificationClicked lowers or clears the same counter before starting an
 * activity. Tag maintenance is a callback chain: listing tags triggers deleting them, and the
 * delete callback then sets PushServiceUtil.addTags. The goTo helpers fill in the Intent that
 * onNotificationClicked owns and then starts.
 */
package com.ts.phone.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.ts.phone.MyApplication;
import com.ts.phone.activity.AttendanceListActivity;
import com.ts.phone.activity.ClassPerListActivity;
import com.ts.phone.activity.CommonAcListActivity;
import com.ts.phone.activity.EmailDetail;
import com.ts.phone.activity.ListViewActivity;
import com.ts.phone.activity.NoticeDetail;
import com.ts.phone.activity.StuExamArrangeActivity;
import com.ts.phone.activity.StuExamWarn;
import com.ts.phone.activity.StuWorkDetailActivity;
import com.ts.phone.activity.StuWorkListActivity;
import com.ts.phone.activity.TeaInvigilateActivity;
import com.ts.phone.activity.WorkHandcaseActivity;
import com.ts.phone.util.BadgeUtil;
import com.ts.phone.util.BaiduUtils;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.PushServiceUtil;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver。
 * onBind处理startWork的绑定结果； onMessage接收透传消息；
 * onSetTags、onDelTags、onListTags是tag相关操作的回调；
 * onNotificationClicked在通知被点击时回调； onNotificationArrived在通知到达时回调；
 * onUnbind是stopWork接口的返回值回调。
 */
public class MyPushMessageReceiver extends PushMessageReceiver {
    /**
     * TAG to Log
     */
    public static final String TAG = "MyPushMessageReceiver";

    /**
     * 绑定请求的结果回调。绑定成功后设置用户标签，并把channel id上传到应用服务器。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid     应用id
     * @param userId    应用user id
     * @param channelId 应用channel id
     * @param requestId 向服务端发起的请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        // The result is logged for every errorCode; only zero goes on to store the bind flag, set
        // tags and upload the channel id.
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        Log.d(TAG, responseString);

        // On a nonzero errorCode nothing is stored or uploaded, so the bind flag and the server's
        // device record stay as they were.
        if (errorCode == 0) {
            // 绑定成功
            BaiduUtils.setBind(context, true);
            /*************百度消息推送设置用户标签tag************/
            PushServiceUtil.initTags(context,MyApplication.getInstance().getUserInfo());
            /*************百度消息推送设置用户标签tag************/

            /***************设置用户变化异步操作******************/
            final String device = channelId;
            // channelId is copied into a final local so the anonymous AsyncTask below can capture
            // it.
            Log.d(TAG,"上传ChanelID为："+channelId+" 至应用服务器...");
            // The SOAP upload runs in doInBackground because receiver callbacks run on the main
            // thread, where Android forbids network I/O; the result is discarded.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... param) {
                    SoapUtils su = new SoapUtils();
                    MyApplication app = MyApplication.getInstance();
                    // The arguments are positional: user id, user type, the channel id, then the
                    // constant 3.
                    su.handlerInfo(
                            "updateUserDevice", new Object[]{
                                    app.getUserInfo().getUserMyId(),
                                    app.getUserInfo().getUserType(), device,
                                    3});
                    return null;
                };
            }.execute();
            /***************设置用户变化异步操作******************/
        }
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        Log.d(TAG, messageString);

        //推送时  此处的 消息 通过json字符串格式设置定时器任务，到时由AlarmReceiver处理
        try {
            // The whole message must be a JSON object with a custom_content object holding type,
            // key and showTime; if any is missing, JSONException jumps to the catch and no alarm
            // is set.
            JSONObject jo = new JSONObject(message);
            JSONObject custom = jo.getJSONObject("custom_content");
            Intent intent = new Intent(context, AlarmReceiver.class);
            // The type becomes the intent action, so AlarmReceiver can tell messages apart by it,
            // and it also counts toward the PendingIntent's identity.
            intent.setAction(custom.getString("type"));
            String key = custom.getString("key");
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            intent.putExtras(bundle);
            // The request code is the hashCode of key joined with showTime as text; for example
            // key "n1" and showTime 5000 give "n15000".hashCode(). The same key, time and type
            // yield the same PendingIntent, so FLAG_UPDATE_CURRENT replaces its extras and set()
            // replaces the pending alarm instead of adding a second one, while a different
            // showTime makes a separate alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, (key + custom.getLong("showTime")).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP reads showTime as wall-clock milliseconds since the epoch and wakes the
            // device; a time already past makes AlarmManager fire at once.
            alarm.set(AlarmManager.RTC_WAKEUP, custom.getLong("showTime"), sender);
            Log.d(TAG,"定时器已启动:");
        } catch (JSONException e) {
            // A parse failure is only printed; the message is dropped without retry.
            e.printStackTrace();
        }
    }

    /**
     * 通知被点击时，按消息类型更新计数并跳转到对应页面。
     * 消息类型：
     * 1.签到审核：ATTENDRECORD
     * 2.在线答疑：ADD_QUESTION
     * 3.在线辅导回复：ANSWER_QUESTION
     * 4.通知: NOTICE
     * 5.电子邮件：EMAIL
     * 6.课堂表现：CLASS_PERFORMANCE
     * 7.通用活动：COMMON_ACTIVITY
     * 8.考试监考: INVIGILATOR
     * 9.学生考试未达线预警: SCOREWARN
     * 10.教师布置作业:WORK_PUBLISH
     * 11.教师手动批改作业：WORK_HAND
     * 12.学生未交作业提示：WORK_UNFINISH
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        // The badge is cleared on every click, before any parsing, so even an empty, malformed or
        // unknown payload still resets it.
        BadgeUtil.resetBadgeCount(context);
        // With no custom content there is nothing to route on, so no activity is started.
        if(!TextUtils.isEmpty(customContentString)){
            try {
                JSONObject customJson=new JSONObject(customContentString);
                //判断消息类型isNull(key)
                if(!customJson.isNull("type")){
                    String msgType=customJson.getString("type");
                    Log.d("MyPushMessageReceiver", "push msg type:"+msgType);
                    // One Intent is filled either by a case below or by a goTo helper; every case
                    // that reaches startActivity has set a target class.
                    Intent intent = new Intent();
                    switch (msgType){
                        //通知
                        case "NOTICE":
                            // The decrement stops at zero, so a click with no matching arrival
                            // count never drives the counter negative.
                            if (PushServiceUtil.NOTICE_COUNT > 0) {
                                PushServiceUtil.NOTICE_COUNT--;
                            }
                            // goToNotice can throw JSONException after the counter has already
                            // dropped; the catch then skips startActivity, leaving the count
                            // lowered with no screen opened.
                            goToNotice(context,intent,customJson);
                            break;
                        //电子邮件
                        case "EMAIL":
                            if (PushServiceUtil.EAMIL_COUNT > 0) {
                                PushServiceUtil.EAMIL_COUNT--;
                            }
                            goToEmail(context,intent,customJson);
                            break;
                        //在线答疑
                        case "ADD_QUESTION":
                            // Both question types share QUESTION_COUNT and land on the same list,
                            // so a click clears the whole count instead of lowering it by one.
                            PushServiceUtil.QUESTION_COUNT = 0;
                            intent.putExtra("fragment_name","QUESTION");
                            intent.setClass(context,ListViewActivity.class);
                            break;
                        //在线辅导回复
                        case "ANSWER_QUESTION":
                            // Same handling as ADD_QUESTION: the shared counter is cleared and the
                            // QUESTION list opens.
                            Log.d("MyPushMessageReceiver", "点击在线辅教回答");
                            PushServiceUtil.QUESTION_COUNT = 0;
                            intent.putExtra("fragment_name","QUESTION");
                            intent.setClass(context,ListViewActivity.class);
                            break;
                        //课堂表现
                        case "CLASS_PERFORMANCE":
                            // Cleared to zero rather than decremented, like the question types,
                            // because the click opens the full list.
                            PushServiceUtil.CLASS_PERFORMANCE_COUNT = 0;
                            intent.setClass(context,ClassPerListActivity.class);
                            break;
                        //通用活动
                        case "COMMON_ACTIVITY":
                            PushServiceUtil.COMMON_ACTIVITY_COUNT = 0;
                            intent.setClass(context,CommonAcListActivity.class);
                            break;
                        //考试监考
                        case "INVIGILATOR":
                            if (PushServiceUtil.INVIGILATOR_COUNT > 0) {
                                PushServiceUtil.INVIGILATOR_COUNT--;
                            }
                            // goToExam chooses the teacher or student screen from the logged-in
                            // user's type.
                            goToExam(context,intent,customJson);
                            break;
                        //学生考试未达线预警
                        case "SCOREWARN":
                            if (PushServiceUtil.STU_SCOREWARN_COUNT > 0) {
                                PushServiceUtil.STU_SCOREWARN_COUNT--;
                            }
                            intent.setClass(context,StuExamWarn.class);
                            break;
                        //教师批改作业
                        case "WORK_HAND":
                            if (PushServiceUtil.STU_HANDWORK_COUNT > 0) {
                                PushServiceUtil.STU_HANDWORK_COUNT--;
                            }
                            goToWorkHandCase(context,intent,customJson);
                            break;
                        //教师布置作业
                        case "WORK_PUBLISH":
                            // WORK_PUBLISH and WORK_UNFINISH share STU_MYWORK_COUNT, so a click on
                            // either lowers the same total by one.
                            if (PushServiceUtil.STU_MYWORK_COUNT > 0) {
                                PushServiceUtil.STU_MYWORK_COUNT--;
                            }
                            goToStuWorkDetail(context,intent,customJson);
                            break;
                        //学生未交作业
                        case "WORK_UNFINISH":
                            // Unlike WORK_PUBLISH, this opens the work list rather than a single
                            // work's detail, so it needs nothing from key.
                            if (PushServiceUtil.STU_MYWORK_COUNT > 0) {
                                PushServiceUtil.STU_MYWORK_COUNT--;
                            }
                            intent.setClass(context,StuWorkListActivity.class);
                            break;
                        //签到审核
                        case "ATTENDRECORD":
                            if (PushServiceUtil.STU_ATTENDRECORD > 0) {
                                PushServiceUtil.STU_ATTENDRECORD--;
                            }
                            intent.setClass(context,AttendanceListActivity.class);
                            break;
                        default:
                            // Unknown types return without starting anything, but the badge reset
                            // above has already happened.
                            return;
                    }
                    Log.d("MyPushMessageReceiver", "推送消息跳转详情页面！");
                    // NEW_TASK is required because the context comes from a receiver, not an
                    // Activity; without it startActivity throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * 通知到达时更新角标和各类消息计数，并广播通知界面刷新。
     * @param context
     * @param title
     * @param description
     * @param customContentString
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        // The prefix increment stores the new value before passing it, so a badge of 2 becomes 3
        // and 3 is shown; this runs for every arrival, whatever its payload.
        BadgeUtil.setBadgeCount(context,++BadgeUtil.badgeCount);
        // One Intent is reused; only the action differs by case, and no extras are added.
        Intent intent = new Intent();
        if(!TextUtils.isEmpty(customContentString)){
            //遍历是否是各种消息类型
            try {
                JSONObject customJson=new JSONObject(customContentString);
                //判断消息类型isNull(key)
                if(!customJson.isNull("type")){
                    String msgType=customJson.getString("type");
                    switch (msgType){
                        //通知
                        case "NOTICE":
                            // NOTICE and EMAIL refresh receivers listening for
                            // updateCount.InfoFragment, and every other known type uses
                            // updateCount.MainFragment. LocalBroadcastManager delivers only inside
                            // this app's process.
                            PushServiceUtil.NOTICE_COUNT += 1;
                            intent.setAction("updateCount.InfoFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //电子邮件
                        case "EMAIL":
                            PushServiceUtil.EAMIL_COUNT += 1;
                            intent.setAction("updateCount.InfoFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //在线答疑
                        case "ADD_QUESTION":
                            // ADD_QUESTION and ANSWER_QUESTION add to the same counter, which a
                            // click on either clears.
                            PushServiceUtil.QUESTION_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //在线辅导回复
                        case "ANSWER_QUESTION":
                            PushServiceUtil.QUESTION_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //课堂表现
                        case "CLASS_PERFORMANCE":
                            PushServiceUtil.CLASS_PERFORMANCE_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //通用活动
                        case "COMMON_ACTIVITY":
                            PushServiceUtil.COMMON_ACTIVITY_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //考试监考
                        case "INVIGILATOR":
                            PushServiceUtil.INVIGILATOR_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //学生考试未达线预警
                        case "SCOREWARN":
                            PushServiceUtil.STU_SCOREWARN_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //教师布置作业
                        case "WORK_PUBLISH":
                            // WORK_PUBLISH and WORK_UNFINISH both add to STU_MYWORK_COUNT.
                            PushServiceUtil.STU_MYWORK_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //教师批改作业
                        case "WORK_HAND":
                            PushServiceUtil.STU_HANDWORK_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        //学生未交作业
                        case "WORK_UNFINISH":
                            PushServiceUtil.STU_MYWORK_COUNT += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        case "ATTENDRECORD":
                            PushServiceUtil.STU_ATTENDRECORD += 1;
                            intent.setAction("updateCount.MainFragment");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        default:
                            // An unknown type changes no counter and sends no broadcast, though
                            // the badge was already raised.
                            break;
                    }
                }
            } catch (JSONException e) {
                // On bad JSON the badge stays raised while no counter or screen is refreshed.
                e.printStackTrace();
            }
        }

    }

    /**
     * setTags() 的回调函数。
     *
     * @param context      上下文
     * @param errorCode    错误码
     * @param sucessTags   设置成功的tag
     * @param failTags     设置失败的tag
     * @param requestId    分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);

        updateContent(context, responseString);
    }

    /**
     * delTags() 的回调函数。删除完成后重新设置PushServiceUtil.addTags中的tag。
     *
     * @param context      上下文
     * @param errorCode    错误码
     * @param sucessTags   成功删除的tag
     * @param failTags     删除失败的tag
     * @param requestId    分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
        // This runs after every delete callback, whatever errorCode says. Because the set is
        // issued only once deletion has reported back, the listed old tags cannot remove the new
        // ones; onSetTags then receives the result.
        PushManager.setTags(context,PushServiceUtil.addTags);
    }

    /**
     * listTags() 的回调函数。列出的tag全部删除。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param tags      当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Log.d(TAG, responseString);
        // Every listed tag is deleted whatever errorCode says, and the onDelTags callback then
        // sets PushServiceUtil.addTags.
        PushManager.delTags(context,tags);
    }

    /**
     * stopWork() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Log.d(TAG, responseString);

        updateContent(context, responseString);
    }

    private void updateContent(Context context, String content) {
    }

    //跳转到通知详情
    private void goToNotice(Context context,Intent intent,JSONObject customJson) throws JSONException {

        // key must be a JSON object whose publishDate is itself an object holding time in
        // milliseconds; that nested object is replaced in the map by a formatted date string
        // before the map is wrapped as the "map" extra.
        SerializableMap myMap = new SerializableMap();
        JSONObject json = customJson.getJSONObject("key");
        Map<String, Object> map = FormatUtils.JsonToHashMap(json);
        JSONObject dateJson = json.getJSONObject("publishDate");
        String publishDate = FormatUtils.formatDate(new Date(dateJson
                .getLong("time")));
        map.put("publishDate", publishDate);
        myMap.setMap(map);
        Bundle bundle=new Bundle();
        bundle.putSerializable("map", myMap);
        intent.putExtras(bundle);
        // The target class is set last, so if any lookup above throws, the caller's Intent has no
        // component and is never started.
        intent.setClass(context,NoticeDetail.class);
    }

    //跳转到电子邮件
    private void goToEmail(Context context,Intent intent,JSONObject customJson) throws JSONException {
        Log.d("MyPushMessageReceiver", "跳转到邮件详情页面");
        SerializableMap myMap = new SerializableMap();
        JSONObject json = customJson.getJSONObject("key");
        Map<String, Object> map = FormatUtils.JsonToHashMap(json);
        // The map gains emailType 0 and an empty em_ReceiveTime, and em_SendTime, a nested object
        // with time in milliseconds, is replaced by its formatted string.
        map.put("emailType", 0);
        JSONObject dateJson = json.getJSONObject("em_SendTime");
        String sendTime = FormatUtils.formatDate(new Date(dateJson.getLong("time")));
        map.put("em_SendTime",sendTime);
        map.put("em_ReceiveTime","");
        myMap.setMap(map);

        Bundle bundle=new Bundle();
        bundle.putSerializable("map", myMap);
        intent.putExtras(bundle);
        intent.setClass(context,EmailDetail.class);
    }

    //跳转到教师监考或学生考试安排
    private void goToExam(Context context,Intent intent,JSONObject customJson) throws JSONException {
        JSONObject json = customJson.getJSONObject("key");
        Map<String, Object> map = FormatUtils.JsonToHashMap(json);
        Bundle bundle=new Bundle();
        // Only e_id is passed, converted through getSoapInt; the rest of the key map is not
        // forwarded.
        bundle.putInt("e_id",FormatUtils.getSoapInt(map.get("e_id")));
        intent.putExtras(bundle);
        // A user type equal to 1 opens the invigilation screen; any other value opens the student
        // exam arrangement.
        if(1== MyApplication.getInstance().getUserInfo().getUserType()){
            intent.setClass(context, TeaInvigilateActivity.class);
        }else {
            intent.setClass(context, StuExamArrangeActivity.class);
        }
    }

    //跳转到学生作业详情
    private void goToStuWorkDetail(Context context,Intent intent,JSONObject customJson) throws JSONException {
        SerializableMap myMap = new SerializableMap();
        JSONObject json = customJson.getJSONObject("key");
        Map<String, Object> map = FormatUtils.JsonToHashMap(json);
        // The key object is forwarded as a map with no field rewritten, unlike the notice and
        // email helpers.
        myMap.setMap(map);
        Bundle bundle=new Bundle();
        bundle.putSerializable("map", myMap);
        intent.putExtras(bundle);
        intent.setClass(context, StuWorkDetailActivity.class);
    }

    //跳转到作业批改页面
    private void goToWorkHandCase(Context context,Intent intent,JSONObject customJson) throws JSONException {
        JSONObject work = customJson.getJSONObject("key");
        Log.d("MyPushMessageReceiver", "交作业work:" + work);
        Bundle bundle = new Bundle();
        // org.json getInt also accepts numeric strings, but a missing or non-numeric w_id or g_id
        // throws and aborts navigation; cl_id is read as a string.
        bundle.putInt("w_id", work.getInt("w_id"));
        bundle.putInt("g_id", work.getInt("g_id"));
        bundle.putString("cl_id", work.getString("cl_id"));
        intent.putExtras(bundle);
        intent.setClass(context, WorkHandcaseActivity.class);
    }
}
