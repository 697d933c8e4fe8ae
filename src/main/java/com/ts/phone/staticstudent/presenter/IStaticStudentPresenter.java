/*
 * Presenter contract: load the semester list, then load counts for one semester id.
 */
package com.ts.phone.staticstudent.presenter;

public interface IStaticStudentPresenter {
    void loadSemeters();
    void loadStaticDatas(int ssid);
}
