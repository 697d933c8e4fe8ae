package com.ts.phone.home.presenter;

/***
 * 首页业务请求分发
 *
 */
public interface IHomePresenter {
    /**
     * 业务请求
     */
    void loadDatas();

    /***
     * 二维码登陆请求
     *
     * @param loginServlet
     */
    void loginByQrImage(String loginServlet);
}
