package com.ts.phone.home.view;

import java.util.List;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallalix.zxing.activity.CaptureActivity;
import com.ts.phone.R;
import com.ts.phone.home.adapter.HomeListAdapter;
import com.ts.phone.home.model.Role;
import com.ts.phone.home.presenter.HomePresenterCompl;
import com.ts.phone.home.presenter.IHomePresenter;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.PermissionUtil;
import com.ts.phone.util.Util;

/**
 * 首页:按角色显示服务器返回的模块,扫码登录网页版
 */
public class HomeFragment extends Fragment implements IHomeView, View.OnClickListener {
	private static final String TAG = "HomeFragment";
	private ListView listView;
	private IHomePresenter presenter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView titleTv = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.tv_tbb_title);
		titleTv.setText(getTag());
		View view = inflater.inflate(R.layout.activity_home, container, false);
		listView = (ListView) view.findViewById(R.id.list_home);
		view.findViewById(R.id.scanIv).setOnClickListener(this);
		presenter = new HomePresenterCompl(getActivity(), this);
		presenter.loadDatas();
		return view;
	}

	@Override
	public void onClick(View v) {
		// 与MainFragment的扫一扫一样,先申请相机权限
		if (PermissionUtil.isGranted(getActivity(), Manifest.permission.CAMERA)) {
			openCapture();
		} else {
			ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA },
					PermissionUtil.PERMISSIONS_REQUEST_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCapture();
		} else {
			Toast.makeText(getActivity(), "您没有授权" + PermissionUtil.getPermissionName(requestCode) + "权限，可能导致功能不可用！", Toast.LENGTH_SHORT).show();
		}
	}

	private void openCapture() {
		startActivityForResult(new Intent(getActivity(), CaptureActivity.class), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			// 扫到的是登录地址的路径部分,与MainFragment一样加上服务器地址
			presenter.loginByQrImage(ConstantData.SERVER_URL + ConstantData.WEB_NAME + data.getStringExtra("result"));
		}
	}

	@Override
	public void toast(String msg) {
		Util.t(getActivity(), msg);
	}

	@Override
	public void onGetDataList(List<Role> roleList) {
		listView.setAdapter(new HomeListAdapter(getActivity(), roleList));
	}
}
