/*
 * Turns an alarm broadcast into a status-bar notification. onReceive prepares a builder with
 * sound, vibration and auto-cancel. For the action "NOTICE" it parses the "key" extra as JSON to
 * set the title, the text and a tap intent built by getNoticeIntent. Other actions, or a JSON
 * failure, still post a notification, but without title, text or tap target. Every notification
 * uses id 1, so each new one replaces the previous one.
 */
package com.ts.phone.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ts.phone.R;
import com.ts.phone.activity.NoticeDetail;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 接收闹铃响起的广播，然后发送一条通知
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
    public final static String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "定时器时间已到，接收action：" + intent.getAction());
        // 取得NotificationManager对象
        NotificationManager myNotiManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setDefaults(Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        Intent goIntent = new Intent();
        // The intent must carry extras that include "key". getExtras() returns null when the
        // intent has no extras, and this line would then throw.
        String str = intent.getExtras().getString("key");
        JSONObject customJson = null;
        String noticeTitle = null;

        // 获取PendingIntent
        switch (intent.getAction()) {
            case "NOTICE": // 通知事件
                try {
                    customJson = new JSONObject(str);
                    // If "title" is missing, the exception skips the content title, text, ticker
                    // and tap intent, and the notification is posted without them.
                    noticeTitle = customJson.getString("title");
                    builder.setContentTitle("通知");
                    builder.setContentText(noticeTitle);
                    builder.setTicker(context.getResources().getString(
                            R.string.app_name)
                            + "-" + "通知" + ":" + noticeTitle);
                    builder.setContentIntent(getNoticeIntent(context, goIntent,
                            customJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        Notification myNoti = builder.build();
        // 用NotificationManager的notify方法通知用户生成标题栏消息通知
        myNotiManager.notify(1, myNoti);
        myNoti.flags = Notification.FLAG_INSISTENT;
    }

    /***
     * 获取通知事件的获取后的事件
     *
     * @param context
     * @param goIntent
     * @param customJson
     * @return
     * @throws JSONException
     */
    private PendingIntent getNoticeIntent(Context context, Intent goIntent,
                                          JSONObject customJson) throws JSONException {
        // 因为数据传递的格式是json，所以重写一次map
        SerializableMap myMap = new SerializableMap();
        Map<String, Object> map = FormatUtils.JsonToHashMap(customJson);
        JSONObject dateJSon = customJson.getJSONObject("publishDate");
        // publishDate arrives as an object with a millisecond "time" field. It is replaced in the
        // map by the string from FormatUtils.formatDate, overwriting whatever JsonToHashMap put
        // under that key.
        map.put("publishDate",
                FormatUtils.formatDate(new Date(dateJSon.getLong("time"))));
        myMap.setMap(map);
        Bundle bundle = new Bundle();
        // The map is wrapped in a SerializableMap so it can travel in the Bundle under the key
        // "map".
        bundle.putSerializable("map", myMap);
        goIntent.putExtras(bundle);
        goIntent.setClass(context, NoticeDetail.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens NoticeDetail with the latest notice.
        return PendingIntent.getActivity(context, 0,
                goIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
