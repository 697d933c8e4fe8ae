/*
 * Presenter for the home screen: it builds requests from the user cached in MyApplication and
 * reports the outcome through IHomeView. loadDatas fetches the user's module list by GET, parses
 * it with ModClass.getModList, groups it with Role.getRoleListByMod and hands the roles to the
 * view. loginByQrImage checks a scanned URL with Util.isSchoolUrl and, if the URL is accepted,
 * POSTs the user's school ID, user ID and password to it, then only shows a toast.
 */
package com.ts.phone.home.presenter;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.MyApplication;
import com.ts.phone.home.model.ModClass;
import com.ts.phone.home.model.Role;
import com.ts.phone.home.view.IHomeView;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.Util;

import java.util.List;

public class HomePresenterCompl implements IHomePresenter {
	private static final String TAG = "HomePresenterCompl";
	Context context;
	IHomeView homeView;
	private User user;

	public HomePresenterCompl(Context context, IHomeView homeView) {
		this.context = context;
		this.homeView = homeView;
		// The user is read once, at construction, so this instance does not see later changes to
		// the cached user. A null user makes loadDatas throw when it builds the URL.
		this.user = MyApplication.getInstance().getUserInfo();
	}

	@Override
	public void loadDatas() {
		HttpUtils httpUtils = new HttpUtils();
		// The query string carries the user's campus ID, user id and user type, with appType fixed
		// at 1.
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/app/school/appModClass/getMyModList.json?c_id="
				+ user.getCampusID() + "&myId=" + user.getUserMyId()
				+ "&myType=" + user.getUserType() + "&appType=1";

		httpUtils.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						homeView.toast("网络出错，请稍后重试！");
						Log.d(TAG, "exception:" + arg0.toString());
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// The response must be a JSON object whose "list" array holds the module
						// entries. A parse failure yields an empty list, so the view receives an
						// empty role list rather than an error.
						List<ModClass> modList = ModClass.getModList("list",
								arg0.result);
						List<Role> roleList = Role.getRoleListByMod(modList);
						//根据角色进行分类显示
						homeView.onGetDataList(roleList);
					}
				});
	}

	@Override
	public void loginByQrImage(String loginServlet) {
		HttpUtils httpUtils = new HttpUtils();
		// A rejected URL returns before any request is made, so the credentials go only to URLs
		// that pass Util.isSchoolUrl.
		if (!Util.isSchoolUrl(loginServlet)) {
			homeView.toast("无效的二维码！");
			return;
		}
		// 账号和密码放在POST的正文里,不放进地址
		RequestParams params = new RequestParams();
		params.addBodyParameter("schoolID", String.valueOf(user.getSchoolID()));
		params.addBodyParameter("userID", user.getUserID());
		params.addBodyParameter("userPwd", user.getUserPwd());
		Log.d(TAG, "url:" + loginServlet);
		httpUtils.send(HttpRequest.HttpMethod.POST, loginServlet, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						homeView.toast("网络出错，请稍后重试！");
						Log.d(TAG, "exception:" + arg0.toString());
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// The response body is not read; any successful HTTP response is shown to
						// the user as authorized.
						homeView.toast("已授权，正在登录！！！");
					}
				});
	}
}
