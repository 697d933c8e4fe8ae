package com.ts.phone.unittest.view;

import java.util.List;
import java.util.Map;

public interface IEditUnitTestView {
	public void onGetMyClasstab(List<Map<String, Object>> dataList);
	public void onEditUnitTest(String msg);
}
