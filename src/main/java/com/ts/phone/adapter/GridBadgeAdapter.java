/*
 * Fills a grid from a list of maps, one cell per map, each with an icon, a label and an optional
 * badge. showBadge is static so other screens can attach the same kind of badge to any view.
 */
package com.ts.phone.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.phone.R;
import com.ts.phone.view.BadgeView;

/**
 * 主菜单九宫格:图标ItemImage,文字ItemText,徽章badgeText(为空或0时不显示)
 */
public class GridBadgeAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> data;

	public GridBadgeAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	public void setData(List<Map<String, Object>> data) {
		// Replaces the list reference only; the grid redraws once notifyDataSetChanged is called.
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> item = data.get(position);
		// A new cell is inflated on every call, so a badge attached to an earlier cell never
		// carries over.
		View view = LayoutInflater.from(context).inflate(R.layout.moreitem, parent, false);
		ImageView image = (ImageView) view.findViewById(R.id.ItemImage);
		// ItemImage must be an Integer resource id; any other type fails the cast.
		image.setImageResource((Integer) item.get("ItemImage"));
		((TextView) view.findViewById(R.id.ItemText)).setText(String.valueOf(item.get("ItemText")));
		showBadge(context, image, item.get("badgeText"));
		return view;
	}

	/** 徽章数不为空也不为0时显示 */
	public static void showBadge(Context context, View target, Object badgeText) {
		// Null becomes "", so null, "" and "0" give no badge; an Integer 5 becomes "5" and is
		// shown.
		String text = badgeText == null ? "" : badgeText.toString();
		if (!"".equals(text) && !"0".equals(text)) {
			BadgeView badge = new BadgeView(context, target);
			badge.setText(text);
			badge.show();
		}
	}
}
