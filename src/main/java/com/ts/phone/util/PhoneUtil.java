/*
 * Holds a Context and launches system screens for a given number: SMS compose via ACTION_SENDTO
 * with an smsto URI, and the dialer via ACTION_DIAL.
 */
package com.ts.phone.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 拨打电话/发送短信
 *
 */
public class PhoneUtil {

	private Context context;
	public PhoneUtil(Context context){
		this.context = context;
	}
	/**
	 * 发送短信
	 * @param phone_num 手机号码
	 */
	public void sendSms(String phone_num){
		Uri smsToUri = Uri.parse("smsto://" + phone_num);
		// 创建短信意图
		Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO,smsToUri);
		context.startActivity(mIntent);
	}
	
	/**
	 * 拨打电话号码
	 * @param phone_num表示 手机号码
	 */
	public void callPhone(String phone_num){
		Uri uri = Uri.parse("tel:" + phone_num);
		// ACTION_DIAL only prefills the dialer and the user still places the call, so no call
		// permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		context.startActivity(intent);
	}
}
