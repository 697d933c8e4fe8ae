/*
 * Lists students with photo, id, name, an optional checkbox and an optional status badge. Each
 * row's "isDone" value drives both the checkbox tick and the badge label and color, and the two
 * counting methods read the same flag to summarize selections. Callers toggle isCheckBoxShow and
 * isStatusShow and then need the list to rebind, since getView reads both flags on every bind.
 */
package com.ts.phone.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ts.phone.R;
import com.ts.phone.util.AnimateFirstDisplayListener;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.view.BadgeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyStuListAdapter extends ArrayAdapter<Map<String, Object>> {
	private static String TAG = "MyStuListAdapter";
	DisplayImageOptions options;
	/**
	 * Holds only the holder of the row bound most recently; each getView call overwrites it before
	 * use.
	 */
	private ViewHolder viewHolder;
	private List<Map<String, Object>> dataList;
	private LayoutInflater inflater;
	private Context context;
	private ImageLoader imageLoader;
	private ImageLoadingListener animateFirstListener;
	private boolean isCheckBoxShow;
	private boolean isStatusShow;
	
	public MyStuListAdapter(Activity context, List<Map<String, Object>> data) {
		super(context, 0, data);
		inflater = context.getLayoutInflater();
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		this.dataList = data;
		this.isCheckBoxShow = false;
		// Both flags start false, so a new list shows neither checkboxes nor status badges.
		this.setStatusShow(false);
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_face)
		.showImageForEmptyUri(R.drawable.default_face)
		.showImageOnFail(R.drawable.default_face)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
		
		animateFirstListener = new AnimateFirstDisplayListener();
	}
	
	public int getCount() {
		return dataList.size();
	}

	public Map<String, Object> getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_check_mystu, parent, false);
			
			viewHolder.s_checkBox = (CheckBox)convertView.findViewById(R.id.stu_checkbox);
			viewHolder.s_photo = (ImageView)convertView.findViewById(R.id.stu_image);
			viewHolder.s_id = (TextView)convertView.findViewById(R.id.stu_id);
			viewHolder.s_name = (TextView)convertView.findViewById(R.id.stu_name);
			viewHolder.s_status = (TextView)convertView.findViewById(R.id.stu_status);
			// The badge is attached to the status text view once per inflated row and is reused
			// when the row is recycled.
			viewHolder.badgeView = new BadgeView(context, viewHolder.s_status);
			
			convertView.setTag(viewHolder);
		} 
		
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A non-empty s_photo is a path relative to WEBPLAT_URL. An empty one is passed through
		// unchanged, so the loader shows default_face for the empty URI.
		String image_path = dataList.get(position).get("s_photo").toString();
		if(!image_path.equals("")) {
			image_path = ConstantData.WEBPLAT_URL + image_path;
		}
		
		if(isCheckBoxShow) {
			viewHolder.s_checkBox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.s_checkBox.setVisibility(View.GONE);
		}
		
		imageLoader.displayImage(image_path, viewHolder.s_photo, options, animateFirstListener);
		viewHolder.s_id.setText(dataList.get(position).get("s_id").toString());
		viewHolder.s_name.setText(dataList.get(position).get("s_name").toString());
		boolean isDone = FormatUtils.getSoapBoolean(dataList.get(position).get("isDone"));
		// The tick mirrors the data, so selections only persist if something writes "isDone" back
		// into the row map.
		viewHolder.s_checkBox.setChecked(isDone);
		
		
		// Done rows get one label on the action_bar color, and other rows get the other label on
		// red.
		if(isDone) {
			viewHolder.badgeView.setText("已提交");
			viewHolder.badgeView.setBackgroundColor(context.getResources().getColor(R.color.action_bar));
		} else {
			viewHolder.badgeView.setText("未提交");
			viewHolder.badgeView.setBackgroundColor(context.getResources().getColor(R.color.red));
		}
		
		viewHolder.badgeView.setTextSize(16);
		
		// Text and color are set on every bind even when hidden, so turning the status flag on
		// later only needs a rebind.
		if(isStatusShow) {
			viewHolder.badgeView.show();
		} else {
			viewHolder.badgeView.hide();
		}
		
		return convertView;
	}
	
    public class ViewHolder {
    	public CheckBox s_checkBox;
		public ImageView s_photo;
		public BadgeView badgeView;
		public TextView s_id;
		public TextView s_name;
		public TextView s_status;
    }
    
    public void setCheckBoxShow(boolean operate) {
    	isCheckBoxShow = operate;
    }
    
    public boolean isGetCheckBoxshow() {
    	return isCheckBoxShow;
    }

	public boolean isStatusShow() {
		return isStatusShow;
	}

	public void setStatusShow(boolean isStatusShow) {
		this.isStatusShow = isStatusShow;
	}
	
	/**
	 * Counts rows whose "isDone" is true, giving the same number as selectedCounts in
	 * countSelectedCase.
	 */
	public int getselectedCount() {
		int result = 0;
		for (Map<String, Object> map : dataList) {
			if(FormatUtils.getSoapBoolean(map.get("isDone")) == true) {
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Splits rows by "isDone" into two strings of s_myid values, each followed by ";". With ids 3
	 * and 5 done and 7 not done, the map holds selectedIds "3;5;", unSelectedIds "7;" and
	 * selectedCounts 2; an empty list gives "", "" and 0.
	 */
	public Map<String, Object> countSelectedCase() {
		Map<String, Object> result = new HashMap<String, Object>();
		String selectedIds = "";
		String unSelectedIds = "";
		int selectedCounts = 0;
		for (Map<String, Object> map : dataList) {
			if(FormatUtils.getSoapBoolean(map.get("isDone")) == true) {
				selectedIds = selectedIds + FormatUtils.getSoapString(map.get("s_myid")) + ";";
				selectedCounts++;
			} else {
				unSelectedIds = unSelectedIds + FormatUtils.getSoapString(map.get("s_myid")) + ";";
			}
		}
		
		result.put("selectedIds", selectedIds);
		result.put("unSelectedIds", unSelectedIds);
		result.put("selectedCounts", selectedCounts);
		
		return result;
	}
}
