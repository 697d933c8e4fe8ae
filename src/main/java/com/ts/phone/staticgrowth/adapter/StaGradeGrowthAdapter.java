/*
 * Renders one list row per record in a grade-level or class-level growth table, showing a 1-based
 * rank badge, a caller-supplied caption, the record's "s_name" and the category totals. The
 * constructor fixes the caption and holds the caller's list as given, so the row order follows
 * that list (sorted by "hj" descending upstream). Row views are inflated once and their children
 * cached in a Holder kept in the view tag; later binds reuse that Holder.
 */
package com.ts.phone.staticgrowth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.view.BadgeView;

import java.util.List;
import java.util.Map;

public class StaGradeGrowthAdapter extends BaseAdapter {

	private List<Map<String, Object>> list;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Caption written into every row's s_name_label view, so all rows show the same text.
	 */
	private String label;
	
	public StaGradeGrowthAdapter(Context context, List<Map<String, Object>> list, String label){
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.label = label;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Inflation and child lookup happen only when there is no recycled view; otherwise the
		// Holder saved in the tag is reused.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_stagrowth_gradeinput, parent, false);
			holder = new Holder();
			holder.rownumberTv = (TextView) convertView.findViewById(R.id.rownumber);
			holder.sNameLabelTv = (TextView) convertView.findViewById(R.id.s_name_label);
			holder.sNameTv = (TextView) convertView.findViewById(R.id.s_name);
			holder.hjTv = (TextView) convertView.findViewById(R.id.hj);
			holder.kqTv = (TextView) convertView.findViewById(R.id.kq);
			holder.ktbxTv = (TextView) convertView.findViewById(R.id.ktbx);
			holder.psbxTv = (TextView) convertView.findViewById(R.id.psbx);
			holder.shsjTv = (TextView) convertView.findViewById(R.id.shsj);
			holder.badge = new BadgeView(mContext,holder.rownumberTv);
			holder.badge.setBackgroundColor(mContext.getResources().getColor(R.color.action_bar));
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		Map<String, Object> map = list.get(position);
		// The rank is recomputed from the position on each bind so a recycled row never keeps a
		// stale number, e.g. position 2 shows "3".
		holder.badge.setText(String.valueOf(position + 1));
		holder.badge.show();
		holder.sNameLabelTv.setText(label);
		holder.sNameTv.setText(FormatUtils.getSoapString(map.get("s_name")));
		holder.hjTv.setText(FormatUtils.getSoapString(map.get("hj")));
		holder.kqTv.setText(FormatUtils.getSoapString(map.get("kq")));
		holder.ktbxTv.setText(FormatUtils.getSoapString(map.get("ktbx")));
		holder.psbxTv.setText(FormatUtils.getSoapString(map.get("psbx")));
		// The shsj view reads the "shsq" key, which is also added into "hj".
		holder.shsjTv.setText(FormatUtils.getSoapString(map.get("shsq")));
		return convertView;
	}

	public class Holder{
		TextView rownumberTv;
		TextView sNameLabelTv;
		TextView sNameTv;
		TextView hjTv;
		TextView kqTv;
		TextView ktbxTv;
		TextView psbxTv;
		TextView shsjTv;
		BadgeView badge;
	}
	
}
