/*
 * Inflates the pop layout into a focusable, full-width PopupWindow with a translucent dark
 * background. The take-photo and pick-photo buttons share the caller's listener, which must tell
 * them apart by view id, while the cancel button closes the popup; the popup is not closed here
 * after the other two taps.
 */
package com.ts.phone.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ts.phone.R;

/**
 * 底部弹出的“拍照/从相册选择/取消”菜单。
 * 包装一个PopupWindow（不继承：SDK 26起findViewById为泛型，
 * 调用处showAtLocation(findViewById(..), ...)对PopupWindow的View/IBinder两个重载有歧义）
 */
public class SelectPicPopupWindow {
	private PopupWindow popupWindow;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		View menuView = LayoutInflater.from(context).inflate(R.layout.pop, null);
		menuView.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Outside touches close the window; setting a background drawable is what makes that work
		// on older Android versions.
		popupWindow.setOutsideTouchable(true);
		// 0xb0000000 is black with alpha 0xb0, 176 of 255, about 69% opaque.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
