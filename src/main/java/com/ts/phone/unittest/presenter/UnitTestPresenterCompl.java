/*
 * Backs the unit-test list screen. It loads the semesters of the user's school, the grade courses
 * the teacher has in a semester, and the unit tests that match the chosen filters, passing each
 * parsed list to the view. Deletion first asks for confirmation in a dialog, then sends the delete
 * request and tells the view to reload. Every request is a GET sent with xUtils; a failure shows a
 * network-error toast and logs the exception.
 */
package com.ts.phone.unittest.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.model.User;
import com.ts.phone.unittest.view.IUnitTestView;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.JsonUtil;
import com.ts.phone.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitTestPresenterCompl implements IUnitTestPresenter{
	private static final String TAG ="UnitTestPresenterCompl";
	Context context;
	IUnitTestView myView;
	private User user;
	/**
	 * The context is also used to build the delete confirmation dialog, so it must be one that can
	 * show a dialog.
	 */
	public UnitTestPresenterCompl(Context context,IUnitTestView myView,User myUser){
		this.context = context;
		this.myView = myView;
		this.user = myUser;
	}
	
	@Override
	public void loadSemeters() {
		HttpUtils client = new HttpUtils();
		// Semesters are scoped by the user's school id.
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/schooladmin/semester/list.json?sl_id="+user.getSchoolID();
 
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				Util.t(context, "网络出错，请稍后重试！");
				Log.d(TAG,"exception:"+exception.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				List<Map<String, Object>> semesterDatas = JsonUtil.toMapList(responseInfo.result);
				myView.onGetSemesterSpinner(semesterDatas);
			}

		});
	}

	@Override
	public void loadCourses(int ss_id) {
		HttpUtils client = new HttpUtils();
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/dean/cscourse/getMyGradeCourse.json?ss_id="+ss_id+"&t_myid="+user.getUserMyId();
 
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				Util.t(context, "网络出错，请稍后重试！");
				Log.d(TAG,"exception:"+exception.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				List<Map<String, Object>> courseDatas = JsonUtil.toMapList(responseInfo.result);
				//在首位加入“全部”选项
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("cr_name", "全部");
				// The added row carries only the label and an sj_name of "0,0"; it sits at index
				// 0, so the spinner lists it before every real course.
				map.put("sj_name", "0,0");
				courseDatas.add(0, map);
				myView.onGetCourseSpinner(courseDatas);
			}

		});
	}

	@Override
	public void loadListDatas(int ss_id, String g_id, String cr_id) {
		HttpUtils client = new HttpUtils();
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/teacher/unittest/list.json?_dc="+new Date().getTime()+"&ss_id="+ss_id+"&t_myid="+user.getUserMyId()
				+"&c_id="+user.getCampusID();
		// Grade and course filters are added only together, and only when g_id is set and not "0":
		// g_id "3" with cr_id "5" adds "&g_id=3&cr_id=5", while a null or "0" g_id sends neither
		// parameter.
		if(g_id!=null&&!"0".equals(g_id)){
			url+="&g_id="+g_id+"&cr_id="+cr_id;
		}
 
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				Util.t(context, "网络出错，请稍后重试！");
				Log.d(TAG,"exception:"+exception.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				List<Map<String, Object>> listDatas = JsonUtil.toMapList(responseInfo.result);
				myView.onGetDataList(listDatas);
			}

		});
	}

	@Override
	public void deleteUnitTest(final int e_id) {
		// Nothing is deleted here. The request is sent only from the positive button, and the
		// warning tells the user that scores tied to this test are removed as well.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle("系统提示");
		builder.setIcon(android.R.drawable.ic_dialog_info);

		builder.setMessage("删除单元测试信息将导致所有使用了该单元测试的成绩信息等被同步清除，请慎重选择!!");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confrimDelete(e_id);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Reached only through the confirmation dialog. On success it shows a toast and asks the view
	 * to refresh its list, rather than removing the row itself.
	 */
	private void confrimDelete(int e_id) {
		HttpUtils client = new HttpUtils();
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/teacher/unittest/delete.save?e_id="+e_id;
 
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				Util.t(context, "网络出错，请稍后重试！");
				Log.d(TAG,"exception:"+exception.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Util.t(context, "删除成功！");
				myView.refreshList();
			}

		});
	}

}
