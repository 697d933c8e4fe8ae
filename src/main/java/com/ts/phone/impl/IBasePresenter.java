package com.ts.phone.impl;

/***
 * 请求代理分发接口
 * 
 *
 */
public interface IBasePresenter {
	/*** 业务请求 */
	void loadDatas();
}
