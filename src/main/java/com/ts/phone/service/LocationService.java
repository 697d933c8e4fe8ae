package com.ts.phone.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ts.phone.MyApplication;
import com.ts.phone.model.User;
import com.ts.phone.util.SoapUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 位置服务: 运行时从LocationManager取得位置(有地址时附上Geocoder的地址)并上传(addUserLocation);
 * 收到广播"LocationService"(退出应用)时停止。
 */
public class LocationService extends Service implements LocationListener {

	private static final String TAG = "LocationService";
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 50;
	private LocationManager locationManager;
	private User myUser;

	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "退出应用, 停止定位");
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myUser = MyApplication.getInstance().getUserInfo();
		registerReceiver(stopReceiver, new IntentFilter("LocationService"));
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "没有定位权限", e);
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		unregisterReceiver(stopReceiver);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(final Location location) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String address = getAddress(location);
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
						.format(new Date(location.getTime()));
				Map<String, Object> result = new SoapUtils().getMapByMap("addUserLocation",
						myUser.getUserMyId(), myUser.getUserType(), address, time);
				Log.d(TAG, "上传位置: " + address + " " + time + " " + result);
				return null;
			}
		}.execute();
	}

	/** Geocoder的地址, 没有时为经纬度 */
	private String getAddress(Location location) {
		try {
			List<Address> list = new Geocoder(this, Locale.CHINA).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
				return list.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "地址解析失败", e);
		}
		return String.format(Locale.US, "%.6f,%.6f", location.getLongitude(), location.getLatitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
