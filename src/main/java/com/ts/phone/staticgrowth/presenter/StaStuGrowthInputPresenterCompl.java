/*
 * Loads per-student growth statistics for one class (cl_id) over a date range, derives category
 * totals and passes the records to a list view sorted by total. Unlike the other loaders, it needs
 * no user information, because the class id alone identifies the data. loadDatas sends an
 * asynchronous GET request. The success path parses the JSON, computes totals, sorts by "hj"
 * descending and calls view.onGetDataList; the failure path logs and shows a toast without calling
 * the view.
 */
package com.ts.phone.staticgrowth.presenter;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.impl.IBaseListView;
import com.ts.phone.impl.IBasePresenter;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.JsonUtil;
import com.ts.phone.util.Util;

import java.util.List;
import java.util.Map;

public class StaStuGrowthInputPresenterCompl implements IBasePresenter{

	private static final String TAG = "StaStuGrowthInputPresenterCompl";
	private Context context;
	private IBaseListView view;
	private String startDay;
	private String endDay;
	/**
	 * Class id, the only identifier sent with this request.
	 */
	private String cl_id;
	
	public StaStuGrowthInputPresenterCompl(Context context, IBaseListView view, String startDay, String endDay, String cl_id){
		this.context = context;
		this.view = view;
		this.startDay = startDay;
		this.endDay = endDay;
		this.cl_id = cl_id;
	}
	
	@Override
	public void loadDatas() {
		HttpUtils client = new HttpUtils();
		// cl_id and the dates are concatenated unencoded into the query string.
		final String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME + "/GetStaStuGrowth.json?cl_id=" + cl_id
						+ "&areaCondi=5" + "&startDay=" + startDay
						+ "&endDay=" + endDay;
		client.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				Log.d(TAG, "exception:" + exception.toString());
				Util.t(context, "数据加载失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				List<Map<String, Object>> staticDatas = JsonUtil.toMapList(info.result);
				// Logs the record count before totals are added, as an aid when a list comes back
				// empty.
				Log.d(TAG, "result size:" + staticDatas.size());
				// The totals have to be written first, because the sort below reads the "hj" key
				// that this step creates.
				caculateTotal(staticDatas);
				FormatUtils.sortListMapDesc(staticDatas, "hj");
				view.onGetDataList(staticDatas);
			}
			
		});
	}
	
	/**
	 * Adds derived sums to each map in place: kq (cd+zt+kk+bj+sj), ktbx (my+gl+rxll+bzx), psbx
	 * (kjc+sgq+fxpd+zrds+hrhs), and hj (kq+ktbx+psbx+shsq). For example, kq=1, ktbx=2, psbx=0 and
	 * shsq=0 give hj=3.
	 */
	private void caculateTotal(List<Map<String, Object>> staticDatas){
		for(Map<String, Object> map : staticDatas){
			int kqTotal = FormatUtils.getSoapInt(map.get("cd"))
						+ FormatUtils.getSoapInt(map.get("zt"))
						+ FormatUtils.getSoapInt(map.get("kk"))
						+ FormatUtils.getSoapInt(map.get("bj"))
						+ FormatUtils.getSoapInt(map.get("sj"));
			int ktbxTotal = FormatUtils.getSoapInt(map.get("my"))
						+ FormatUtils.getSoapInt(map.get("gl"))
						+ FormatUtils.getSoapInt(map.get("rxll"))
						+ FormatUtils.getSoapInt(map.get("bzx"));
			int psbxTotal = FormatUtils.getSoapInt(map.get("kjc"))
						+ FormatUtils.getSoapInt(map.get("sgq"))
						+ FormatUtils.getSoapInt(map.get("fxpd"))
						+ FormatUtils.getSoapInt(map.get("zrds"))
						+ FormatUtils.getSoapInt(map.get("hrhs"));
			int hjTotal = kqTotal
						+ ktbxTotal
						+ psbxTotal
						+ FormatUtils.getSoapInt(map.get("shsq"));
			map.put("kq", kqTotal);
			map.put("ktbx", ktbxTotal);
			map.put("psbx", psbxTotal);
			map.put("hj", hjTotal);
		}
	}

}
