/*
 * Binds label/value pairs of a user's profile into rows, and on the one row holding a phone number
 * shows SMS and call icons. Which position holds the number depends on the userType passed in: 5
 * for type 1, 4 for type 2 and 0 for type 4, with no icons for other types. Both icons act on the
 * row's itemText through PhoneUtil.
 */
package com.ts.phone.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ts.phone.R;
import com.ts.phone.util.PhoneUtil;

import java.util.List;
import java.util.Map;

public class UserInfoAdapter extends SimpleAdapter {
	
	private final Context context;
	private List<Map<String, String>> data;
	private ViewHolder viewHolder;
	private int userType;
	Uri uri;

	public UserInfoAdapter(Context context, List<Map<String, String>> data, int userType) {
		super(context, data, 0, null, null);
		this.context = context;
		this.data = data;
		this.userType = userType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.user_info_item, null);

			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.sms);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.ItemType);
			
			viewHolder.imageView2 = (ImageView) convertView
					.findViewById(R.id.phone);
			viewHolder.textView2 = (TextView) convertView
					.findViewById(R.id.ItemText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Both icons are hidden first because a recycled row may still show the icons of the phone
		// row.
		viewHolder.imageView.setVisibility(View.GONE);
		viewHolder.imageView2.setVisibility(View.GONE);
		// Final so that the click listeners below capture this row's value; they are rebuilt on
		// every bind, so a recycled row never dials an old number.
		final String itemText = data.get(position).get("itemText").toString();

		viewHolder.textView.setText(data.get(position).get("itemType")
				.toString());
		viewHolder.textView2.setText(data.get(position).get("itemText")
				.toString());
		
		// The row holding the phone number depends on the user type
		if(userType == 1) {
			// Icons appear only when the number is non-empty, so a blank phone row shows text
			// alone.
			if(position == 5 && !itemText.equals("")) {
				viewHolder.imageView.setVisibility(View.VISIBLE);
				viewHolder.imageView2.setVisibility(View.VISIBLE);
			}	
		} else if(userType == 2) {
			if(position == 4 && !itemText.equals("")) {
				viewHolder.imageView.setVisibility(View.VISIBLE);
				viewHolder.imageView2.setVisibility(View.VISIBLE);
			}
		} else if(userType == 4) {
			if(position == 0 && !itemText.equals("")) {
				viewHolder.imageView.setVisibility(View.VISIBLE);
				viewHolder.imageView2.setVisibility(View.VISIBLE);
			}
		}
		
		// imageView2 is the phone icon and places a call, while imageView, the sms icon, sends a
		// message; both do nothing for an empty number.
		viewHolder.imageView2.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) { 
				if(!itemText.equals("")) {
					PhoneUtil phoneUtil = new PhoneUtil(context);
					phoneUtil.callPhone(itemText);
				} 
			}
            });
		
		viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!itemText.equals("")) {
					PhoneUtil phoneUtil = new PhoneUtil(context);
					phoneUtil.sendSms(itemText);
				}
			}
		});

		return convertView;
	}

	static class ViewHolder {
		ImageView imageView;
		TextView textView;
		ImageView imageView2;
		TextView textView2;
	}

}
