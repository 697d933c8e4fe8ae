/*
 * Presenter contract for choosing a reporting date range and starting a search with it.
 */
package com.ts.phone.staticgrowth.presenter;

import android.os.Bundle;

import com.ts.phone.impl.IBasePresenter;

public interface IStaticTimeFilterPresenter extends IBasePresenter{

	public void caculateDateArea(int position);
	
	public void doSearchStatic(Bundle bundle);
	
}
