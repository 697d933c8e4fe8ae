/*
 * Declares the edit-screen presenter: loading classes for a semester, grade and course, and
 * inserting or updating a unit test.
 */
package com.ts.phone.unittest.presenter;

public interface IEditUnitTestPresenter {
	public void getClasstabByGradeCourse(int ss_id, int g_id, int cr_id);
	public void insertUnitTest(long c_id, String e_name, String[] cl_idArray, int ss_id, int g_id, int cr_id);
	public void updateUnitTest(long c_id, int e_id, String e_name, String[] cl_idArray, int ss_id, int g_id, int cr_id);
}
