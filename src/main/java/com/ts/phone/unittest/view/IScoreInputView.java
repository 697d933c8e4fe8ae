package com.ts.phone.unittest.view;

import java.util.List;
import java.util.Map;

public interface IScoreInputView {
	public void onGetDataList(List<Map<String, Object>> dataList);
	public void onInsertScore();
	public void onConfirmScore(List<Map<String, Object>> dataList);
}
