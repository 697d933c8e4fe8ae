/*
 * Callback through which a list screen receives its rows, each row a map from field name to value.
 */
package com.ts.phone.impl;

import java.util.List;
import java.util.Map;

public interface IBaseListView {
	/***
	 * 数据列表展示
	 * 
	 * @param dataMapList
	 * 
	 */
	void onGetDataList(List<Map<String, Object>> dataMapList);
}
