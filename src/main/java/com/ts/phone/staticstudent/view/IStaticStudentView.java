/*
 * View callbacks that receive spinner entries and list rows, each as a list of key-value maps.
 */
package com.ts.phone.staticstudent.view;

import java.util.List;
import java.util.Map;

public interface IStaticStudentView {
	public void onGetDataSpinner(List<Map<String, Object>> dataSpinner);
	public void onGetDataList(List<Map<String, Object>> dataList);
}
