package com.ts.phone.fragment;

import android.support.v4.app.Fragment;

/**
 * 标题与对应的Fragment
 */
public class FragmentModel {
	public String mTitle;
	public Fragment mFragment;

	public FragmentModel(String title, Fragment fragment) {
		this.mTitle = title;
		this.mFragment = fragment;
	}
}
