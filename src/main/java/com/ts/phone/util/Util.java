package com.ts.phone.util;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class Util {

	public static void t(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @return url去掉"."和".."后仍在本校网站(SERVER_URL + WEB_NAME)之下,扫到的登录地址只能是这样的路径
	 */
	/**
	 * 列表加载前调用: 0下拉刷新取消上一次加载; 1上拉加载时上一次请求(切换、刷新或上一页)还没返回则结束上拉、不加载(返回false),
	 * 它的结果到了再加载更多
	 */
	public static boolean startLoad(AsyncTask<?, ?, ?> last, int refreshType, PullToRefreshBase<?> list) {
		// On refresh the previous task is cancelled without interrupting it. Its onPostExecute
		// then does not run.
		if (refreshType == 0 && last != null) {
			last.cancel(false);
		} else if (refreshType == 1 && last != null && last.getStatus() != AsyncTask.Status.FINISHED) {
			list.onRefreshComplete();
			return false;
		}
		// Any other refreshType always loads.
		return true;
	}

	public static boolean isSchoolUrl(String url) {
		try {
			// normalize removes "." and "..", so "/school/../x" fails. The trailing "/" keeps a
			// sibling path like "school2/" out.
			return URI.create(url).normalize().toString().startsWith(ConstantData.SERVER_URL + ConstantData.WEB_NAME + "/");
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static void initImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}
	}

	/**
	 * @param endTime yyyy-MM-dd HH:mm:ss
	 * @return 当前时间已过endTime
	 */
	public static boolean isTimeOut(String endTime) {
		try {
			// An unparsable endTime counts as not timed out.
			Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(endTime);
			return new Date().after(end);
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * 隐藏键盘
	 */
	public static void hintKbTwo(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when some view has focus and a window token.
		if (imm.isActive() && activity.getCurrentFocus() != null) {
			if (activity.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
