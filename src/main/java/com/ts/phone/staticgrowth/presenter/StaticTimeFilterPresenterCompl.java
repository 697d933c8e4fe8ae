/*
 * Drives the date-range filter screen. loadDatas fills the range-type chooser from a string array
 * resource. caculateDateArea turns the chosen range index into start and end dates for the view's
 * picker. doSearchStatic checks that both dates were entered, then starts the next screen, passing
 * the same Bundle as extras.
 */
package com.ts.phone.staticgrowth.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ts.phone.R;
import com.ts.phone.staticgrowth.StaGrowInputActivity;
import com.ts.phone.staticgrowth.StaticTimeFilterActivity;
import com.ts.phone.staticgrowth.view.IStaticTimeFilterView;
import com.ts.phone.util.DateCal;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticTimeFilterPresenterCompl implements IStaticTimeFilterPresenter{

	IStaticTimeFilterView myView;
	Context context;
	
	public StaticTimeFilterPresenterCompl(Context context, IStaticTimeFilterView myView){
		this.context = context;
		this.myView = myView;
	}

	@Override
	public void loadDatas() {
		//加载时间区间选择框的List
		String[] staticAreaTypeStrs = context.getResources().getStringArray(R.array.static_area_type);
		// Each label is wrapped in a map under the key "name", the list-of-maps shape that
		// onGetDataList takes.
		List<Map<String, Object>> areaTypeList = new ArrayList<Map<String, Object>>();
		for(String areaTypeStr : staticAreaTypeStrs){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", areaTypeStr);
			areaTypeList.add(map);
		}
		
		myView.onGetDataList(areaTypeList);
	}

	@Override
	public void caculateDateArea(int position) {
		Map<String, Object> dateMap = new HashMap<String, Object>();
		// Indexes 0 to 4 select a DateCal routine in the same order as the entries of the
		// static_area_type array; any other index leaves dateMap empty.
		switch(position){
    	case 0: DateCal.calcToday(dateMap);
    			break;
    	case 1: DateCal.calcYesterday(dateMap);
    			break;
    	case 2: DateCal.calcThisWeek(dateMap);
    			break;
    	case 3: DateCal.calcLastWeek(dateMap);
    			break;
    	case 4: DateCal.calcLastMonth(dateMap);
    			break;
		}
		
		Object startDayObj = dateMap.get("startDay");
		Object endDayObj = dateMap.get("endDay");
		
		// Keeps only the text before the first "T", so a combined date-and-time value becomes just
		// its date part; a missing entry becomes "", which doSearchStatic later rejects.
		String startDay = startDayObj == null ? "" : startDayObj.toString().split("T")[0];
		String endDay = endDayObj == null ? "" : endDayObj.toString().split("T")[0];
		myView.setDatePicker(startDay, endDay);
	}

	@Override
	public void doSearchStatic(Bundle data) {
		// Only the empty string is rejected here; a Bundle with no "startDay" entry returns null
		// and passes this check.
		if("".equals(data.getString("startDay"))){
			Util.t(context, "请选择开始日期！");
			return;
		}
		if("".equals(data.getString("endDay"))){
			Util.t(context, "请选择截止日期！");
			return;
		}
		
		Intent intent = new Intent();
		// The target class is set only for the grade-growth and teacher-growth request codes, and
		// both open StaGrowInputActivity.
		if(StaticTimeFilterActivity.REQUEST_STATIC_GRADE_GROWTH == data.getInt("requestCode")
		|| StaticTimeFilterActivity.REQUEST_STATIC_TEA_GROWTH == data.getInt("requestCode")){
			intent.setClass(context, StaGrowInputActivity.class);
		}
		// The whole input Bundle, including the dates and requestCode, is forwarded so the next
		// screen can tell which report to load.
		intent.putExtras(data);
		context.startActivity(intent);
		
	}

}
