/*
 * Shows settings rows that carry a name and, for one row style, a slide switch tied to location
 * tracking. The switch state is read from and written to SharedPreferences under a key built from
 * the current user's type and id. Opening the switch stores true and starts LocationService, and
 * closing it stores false and stops the service.
 */
package com.ts.phone.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.service.LocationService;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.view.SlideSwitch;

import java.util.List;
import java.util.Map;

public class SettingAdapter extends SimpleAdapter {
	
	public static int TYPE_ONLY_NAME = 1;
	public static int TYPE_NAME_SLIDESWITCH = 2;
	
	private final Context context;
	private List<Map<String, Object>> data;
	private ViewHolder viewHolder;
	private SharedPreferences mySettingSp;
	private User myUser;

	public SettingAdapter(Context context, List<Map<String, Object>> data,  
			SharedPreferences mySettingSp, User myUser) {
		// Layout and from/to mappings are empty because getView inflates and binds the rows
		// itself.
		super(context, data, 0, null, null);
		this.context = context;
		this.data = data;
		this.mySettingSp = mySettingSp;
		this.myUser = myUser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.settingitem, null);

			viewHolder.textView = (TextView) convertView.findViewById(R.id.name);
			viewHolder.slideSwitch = (SlideSwitch) convertView.findViewById(R.id.slideSwitch);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Map<String, Object> itemMap = data.get(position);
		viewHolder.textView.setText(itemMap.get("name").toString());
		
		// Only rows whose styleType is 2 show the switch. Its state comes from a per-user key:
		// user type 2 with id 15 reads "2,15_isLocation", defaulting to false.
		if(TYPE_NAME_SLIDESWITCH == FormatUtils.getSoapInt(itemMap.get("styleType"))) {
			viewHolder.slideSwitch.setVisibility(View.VISIBLE);
			boolean isLocation = mySettingSp.getBoolean(myUser.getUserType()+","+myUser.getUserMyId() + "_isLocation", false);
			viewHolder.slideSwitch.setState(isLocation);
		} else {
			// The switch is hidden on other rows because a recycled row may still show one from an
			// earlier bind.
			viewHolder.slideSwitch.setVisibility(View.GONE);
		}
		
		// The listener is replaced on every bind, so a recycled switch never keeps an old row's
		// callback.
		viewHolder.slideSwitch.setSlideListener(new SlideSwitch.SlideListener() {
			@Override
			public void open() {
				openLocation();
			}
			@Override
			public void close() {
				closeLocation();
			}
		});
		return convertView;
	}
	
	private void openLocation() {
		// commit writes the flag synchronously before the service starts, and uses the same key
		// format that getView reads.
		mySettingSp.edit().putBoolean(myUser.getUserType()+","+myUser.getUserMyId() + "_isLocation", true).commit();
		Intent service = new Intent(context, LocationService.class);
		context.startService(service);
	}
	
	private void closeLocation() {
		mySettingSp.edit().putBoolean(myUser.getUserType()+","+myUser.getUserMyId() + "_isLocation", false).commit();
		Intent service = new Intent(context, LocationService.class);
		context.stopService(service);
	}

	static class ViewHolder {
		TextView textView;
		SlideSwitch slideSwitch;
	}

}
