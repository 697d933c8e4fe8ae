/*
 * Loads, saves and confirms the scores of one class for one unit test. Fetched and confirmed score
 * lists pass through copyScore, which normalises each score and copies it into a scoreinput entry
 * for the view to edit. confirmScore compares those two entries on every row and refuses to
 * confirm while any differ, so the user must save through insertScoreBatch first. Saving and
 * confirming show the shared progress dialog; loading does not, so a failed load only produces a
 * toast.
 */
package com.ts.phone.unittest.presenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.unittest.view.IScoreInputView;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.JsonUtil;
import com.ts.phone.util.Util;

import java.util.List;
import java.util.Map;

public class ScoreInputPresenterCompl implements IScoreInputPresenter{
	private static final String TAG = "ScoreInputPresenterCompl";
	Context context;
	IScoreInputView myView;
	ProgressDialog dg;
	public ScoreInputPresenterCompl(Context context,IScoreInputView myView,ProgressDialog dg){
		this.context = context;
		this.myView = myView;
		this.dg = dg;
	}
	
	@Override
	public void getClasstabScore(int e_id ,int cr_id, int cl_id) {
		HttpUtils client = new HttpUtils();
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/teacher/unittest/getClasstabScore.json?e_id="+e_id
				+ "&cr_id="+cr_id+"&cl_id="+cl_id;
 
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				Util.t(context, "网络出错，请稍后重试！");
				Log.d(TAG,"exception:"+exception.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Rows go through copyScore before the view sees them, so each row starts with
				// scoreinput equal to score, and confirmScore treats a freshly loaded list as
				// unchanged.
				List<Map<String, Object>> dataList = JsonUtil.toMapList(responseInfo.result);
				myView.onGetDataList(copyScore(dataList));
			}
		});
	}

	@Override
	public void insertScoreBatch(long c_id, int e_id,int cr_id, int cl_id,
			String scoreArray) {
		HttpUtils client = new HttpUtils();
		// scoreArray is a string the caller has already built, and it is appended as it is; the
		// dialog is shown before sending and dismissed in both callbacks.
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/teacher/unittest/insertScoreBatch.save?e_id="+e_id
				+ "&cr_id="+cr_id+"&c_id="+c_id
				+"&cl_id="+cl_id+"&scoreArray="+scoreArray;
 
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
				myView.onInsertScore();
			}
		});
	}
	
	@Override
	public void confirmScore(int e_id ,int cr_id, int cl_id,List<Map<String, Object>> dataList) {
		// The check runs on the list the view currently holds. If any row's edited value differs
		// from its loaded score, a toast asks the user to save first and no request is sent. An
		// empty list passes the check.
		if(this.isDataChange(dataList)){
			Util.t(context, "成绩已被修改，请先点击保存才能确认审核！");
			return;
		}
		HttpUtils client = new HttpUtils();
		String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME
				+ "/teacher/unittest/confirmScore.save?e_id="+e_id
				+ "&cr_id="+cr_id+"&cl_id="+cl_id;
 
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
				// The server returns the confirmed rows, which go through copyScore again so the
				// view receives fresh score and scoreinput pairs.
				List<Map<String, Object>> dataList = JsonUtil.toMapList(responseInfo.result);
				myView.onConfirmScore(copyScore(dataList));
			}
		});
	}
	
	//复制成绩到成绩输入框
	private List<Map<String, Object>> copyScore(List<Map<String, Object>> dataList){
		// Edits the maps in place and returns the same list, which must not be null. A non-empty
		// score is reformatted by FormatUtils.getDoubleNumber; a null or empty score becomes "",
		// so a row without a score has both score and scoreinput set to "".
		for(Map<String, Object> map:dataList){
			if(map.get("score")!=null&&!"".equals(map.get("score").toString())){
				map.put("score", FormatUtils.getDoubleNumber(map.get("score")));
			}else{
				map.put("score","");
			}
			map.put("scoreinput", map.get("score"));
		}
		return dataList;
	}
	
	//判断成绩是否被修改
	private boolean isDataChange(List<Map<String, Object>> dataList){
		boolean result = false;
		// Both values go through FormatUtils.getSoapString before the string comparison, and the
		// loop stops at the first row that differs.
		for(Map<String, Object> map:dataList){
			if(!FormatUtils.getSoapString(map.get("score")).equals(FormatUtils.getSoapString(map.get("scoreinput")))){
				result = true;
				break;
			}
		}
		return result;
	}
}
