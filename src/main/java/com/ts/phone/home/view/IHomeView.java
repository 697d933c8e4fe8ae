package com.ts.phone.home.view;

import com.ts.phone.home.model.Role;

import java.util.List;

/***
 * 首页展示
 *
 */
public interface IHomeView {
    /**
     * 调用请求成功后及相关信息提示
     *
     * @param msg 提示信息
     */
    void toast(String msg);

    /***
     * 获得请求的数据后进行界面展示
     */
    void onGetDataList(List<Role> roleList);
}
