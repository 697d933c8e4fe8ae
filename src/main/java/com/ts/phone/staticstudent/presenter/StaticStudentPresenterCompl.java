/*
 * Loads semester lists and per-class student counts over HTTP GET and hands the parsed rows to the
 * view. Each request uses a fresh xUtils HttpUtils client, parses the JSON body into a list of
 * maps with JsonUtil and calls back onGetDataSpinner or onGetDataList. loadStaticDatas records the
 * latest requested semester in loadingSsid so that a late response for an earlier pick is dropped.
 * Before delivery, class rows are interleaved with per-grade subtotal rows and followed by one
 * grand-total row.
 */
package com.ts.phone.staticstudent.presenter;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.model.User;
import com.ts.phone.staticstudent.view.IStaticStudentView;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.JsonUtil;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticStudentPresenterCompl implements IStaticStudentPresenter {
    private User user;
    Context context;
    IStaticStudentView myView;
    private static final String TAG="StaticStudentPresenterCompl";
    private int loadingSsid;//最后请求的学期
    public StaticStudentPresenterCompl(Context context,IStaticStudentView myView,User myUser) {
        this.context=context;
        this.myView=myView;
        this.user =myUser;
    }
    @Override
    public void loadSemeters() {
        HttpUtils client = new HttpUtils();
        // The user's school id picks which school's semesters are listed.
        String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME + "/schooladmin/semester/list.json?sl_id=" + user.getSchoolID();

        client.send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        Util.t(context, "网络出错，请稍后重试！");
                        Log.d(TAG,"exception:"+exception.toString());
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        List<Map<String, Object>> semesterDatas = JsonUtil.toMapList(responseInfo.result);
                        myView.onGetDataSpinner(semesterDatas);
                    }
                });
    }

    @Override
    public void loadStaticDatas(final int ss_id) {
        // Recorded before sending so the callback can tell whether this is still the latest
        // request.
        loadingSsid = ss_id;
        HttpUtils client = new HttpUtils();
        String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME + "/table/classtable/stucount.json?"
                +"ss_id="+ss_id+"&st_id="+user.getSchoolType();

        client.send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        Util.t(context, "网络出错，请稍后重试！");
                        Log.d(TAG,"exception:"+exception.toString());
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Drops stale responses: pick semester 3 and then 5, and a reply for 3
                        // arriving after that is ignored because loadingSsid is now 5.
                        if (ss_id != loadingSsid)
                            return;
                        List<Map<String, Object>> staticDatas = JsonUtil.toMapList(responseInfo.result);
                        List<Map<String, Object>> resultList = caculateGradeSum(staticDatas);
                        myView.onGetDataList(resultList);
                    }
                });
    }
    /**
     * Expects rows grouped by g_id: a subtotal is emitted whenever g_id differs from the previous
     * row, so a grade split into non-adjacent runs gets two subtotals. Example: g_id 1 rows
     * (m10,w12) and (m8,w9), then a g_id 2 row (m5,w6), yield row, row, subtotal 18/21, row,
     * subtotal 5/6, total 23/27. An empty list gives an empty result.
     */
    private List<Map<String, Object>> caculateGradeSum(List<Map<String, Object>> list){
        List<Map<String, Object>> result = new ArrayList<>();
        if(list.size()>0){
            int curGid = FormatUtils.getSoapInt(list.get(0).get("g_id"));
            int gradeBoyCount = 0;
            int gradeGirlCount = 0;
            int allBoyCount = 0;
            int allGirlCount = 0;

            for (Map<String,Object> map : list){
                if(curGid==FormatUtils.getSoapInt(map.get("g_id"))){
                    gradeBoyCount+= FormatUtils.getSoapInt(map.get("m"));
                    gradeGirlCount+= FormatUtils.getSoapInt(map.get("w"));
                }else{
                    // Close the previous grade: its subtotal is inserted before the current row,
                    // which starts the next grade.
                    Map<String,Object> gradeSum = new HashMap<>();
                    gradeSum.put("cl_name","小计");
                    gradeSum.put("m",gradeBoyCount);
                    gradeSum.put("w",gradeGirlCount);
                    result.add(gradeSum);
                    allBoyCount+=gradeBoyCount;
                    allGirlCount+=gradeGirlCount;

                    curGid = FormatUtils.getSoapInt(map.get("g_id"));
                    // Counters restart from this row's counts, not zero, because this row already
                    // belongs to the new grade.
                    gradeBoyCount = FormatUtils.getSoapInt(map.get("m"));
                    gradeGirlCount= FormatUtils.getSoapInt(map.get("w"));
                }
                result.add(map);
            }
            // The last grade has no following g_id change, so its subtotal is added after the
            // loop.
            Map<String,Object> gradeSum = new HashMap<>();
            gradeSum.put("cl_name","小计");
            gradeSum.put("m",gradeBoyCount);
            gradeSum.put("w",gradeGirlCount);
            result.add(gradeSum);
            allBoyCount+=gradeBoyCount;
            allGirlCount+=gradeGirlCount;

            // The grand total sets g_name and no cl_name, while subtotals set only cl_name; the
            // activity colors them red and by grade name.
            Map<String,Object> allSum = new HashMap<>();
            allSum.put("g_name","总计");
            allSum.put("m",allBoyCount);
            allSum.put("w",allGirlCount);
            result.add(allSum);
        }

        return result;
    }
}
