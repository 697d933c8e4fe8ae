package com.ts.phone.unittest.view;

import java.util.List;
import java.util.Map;

public interface IUnitTestView {
	public void onGetSemesterSpinner(List<Map<String, Object>> lists);
	public void onGetCourseSpinner(List<Map<String, Object>> lists);
	public void onGetDataList(List<Map<String, Object>> lists);
	public void refreshList();
}
