/*
 * Declares the list-screen presenter: semester and course loading, filtered listing, and deleting.
 */
package com.ts.phone.unittest.presenter;

public interface IUnitTestPresenter {
	public void loadSemeters();
	public void loadCourses(int ss_id);
	public void loadListDatas(int ss_id, String g_id,String cr_id);
	public void deleteUnitTest(int e_id);
}
