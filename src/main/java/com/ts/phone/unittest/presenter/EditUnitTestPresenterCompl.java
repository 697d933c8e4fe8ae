/*
 * Backs the screen for creating or renaming a unit test: it fetches the classes that match a
 * semester, grade and course, and sends new or edited tests to the server. Each method builds a
 * GET URL from the server constants and request values, shows the shared progress dialog with a
 * message, and sends the request with xUtils. Both callbacks dismiss the dialog; success hands the
 * result to the view, and failure shows a network-error toast and logs the exception.
 */
package com.ts.phone.unittest.presenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.model.User;
import com.ts.phone.unittest.view.IEditUnitTestView;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.JsonUtil;
import com.ts.phone.util.Util;

import java.util.List;
import java.util.Map;

/**
 * The view, user and progress dialog are supplied by the caller and kept for the presenter's life,
 * and every request reuses the same dialog instance.
 */
public class EditUnitTestPresenterCompl implements IEditUnitTestPresenter{
	private static final String TAG ="EditUnitTestPresenterCompl";
	Context context;
	IEditUnitTestView myView;
	private User user;
	ProgressDialog dg;
	public EditUnitTestPresenterCompl(Context context,IEditUnitTestView myView,User myUser, ProgressDialog dg){
		this.context = context;
		this.myView = myView;
		this.user = myUser;
		this.dg = dg;
	}
	
	@Override
	public void getClasstabByGradeCourse(int ss_id, int g_id, int cr_id) {
		// The teacher is identified by the user's t_myid value, so the user passed to the
		// constructor must not be null.
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/dean/cscourse/getClasstabByGradeCourse.json?ss_id=" + ss_id
				+ "&g_id=" + g_id + "&cr_id=" + cr_id
				+ "&t_myid=" + user.getUserMyId();
		 
		dg.setMessage("正在加载数据，请稍后...");
		dg.show();
		
		HttpUtils client = new HttpUtils();
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				dg.dismiss();
				Util.t(context, "网络出错，请稍后重试！");
				Log.d(TAG,"exception:"+exception.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dg.dismiss();
				// JsonUtil turns the raw response into a list of maps, which is passed to the view
				// unchanged.
				List<Map<String, Object>> classtabDatas = JsonUtil.toMapList(responseInfo.result);
				myView.onGetMyClasstab(classtabDatas);
			}

		});
	}

	@Override
	public void insertUnitTest(long c_id, String e_name, String[] cl_idArray, int ss_id, int g_id, int cr_id) {
		// Each selected class becomes its own cl_id parameter, e.g. {"4","7"} gives
		// "&cl_id=4&cl_id=7"; an empty array adds none.
		String cl_ids = "";
		for(int i=0;i<cl_idArray.length;i++){
			cl_ids +="&cl_id="+cl_idArray[i];
		}
		// Only the free-text test name goes through Uri.encode; the ids are appended as numbers.
		// The campus comes from the user, and cr_id is sent under the name e_check.
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/teacher/unittest/insert.save?c_id="+user.getCampusID()
				+"&e_name="+Uri.encode(e_name)+cl_ids +"&ss_id="+ss_id+"&g_id="+g_id
				+"&e_check="+cr_id+"&t_myid="+user.getUserMyId();
		 
		dg.setMessage("正在提交数据，请稍后...");
		dg.show();
		
		HttpUtils client = new HttpUtils();
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				dg.dismiss();
				Util.t(context, "网络出错，请稍后重试！");
				Log.d(TAG,"exception:"+exception.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dg.dismiss();
				// The response body is only logged; any reply that reaches onSuccess is reported
				// to the view as a successful insert.
				Log.d(TAG,"arg0:"+responseInfo.result);
				myView.onEditUnitTest("成功添加单元测试！");
			}

		});
	}
	
	@Override
	public void updateUnitTest(long c_id, int e_id, String e_name,
			String[] cl_idArray, int ss_id, int g_id, int cr_id) {
		HttpUtils client = new HttpUtils();
		// The update is keyed by e_id, and the new name is URL-encoded as in insertUnitTest.
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/teacher/unittest/update.save?e_id="+e_id+"&e_name="+Uri.encode(e_name);
		
		dg.setMessage("正在提交数据，请稍后...");
		dg.show();
		
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				dg.dismiss();
				Util.t(context, "网络出错，请稍后重试！");
				Log.d(TAG,"exception:"+exception.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dg.dismiss();
				myView.onEditUnitTest("成功修改单元测试！");
			}

		});
	}

}
