/*
 * Declares the score-input presenter: saving a class's scores in one batch, loading them, and
 * confirming them after checking edits.
 */
package com.ts.phone.unittest.presenter;

import java.util.List;
import java.util.Map;

public interface IScoreInputPresenter {
	public void insertScoreBatch(long c_id, int e_id, int cr_id, int cl_id, String scoreArray);
	public void getClasstabScore(int e_id,int cr_id, int cl_id);
	public void confirmScore(int e_id,int cr_id, int cl_id,List<Map<String, Object>> dataList);
}
