package com.ts.phone.home.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ts.phone.R;
import com.ts.phone.adapter.GridBadgeAdapter;
import com.ts.phone.home.model.ModClass;
import com.ts.phone.util.ConstantData;

/**
 * 首页某角色的模块:名称、图片(服务器路径)、徽章
 */
public class HomeGridAdapter extends BaseAdapter {
	private Context context;
	private List<ModClass> modList;

	public HomeGridAdapter(Context context, List<ModClass> modList) {
		this.context = context;
		this.modList = modList;
	}

	@Override
	public int getCount() {
		return modList.size();
	}

	@Override
	public Object getItem(int position) {
		return modList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModClass mod = modList.get(position);
		View view = LayoutInflater.from(context).inflate(R.layout.moreitem, parent, false);
		ImageView image = (ImageView) view.findViewById(R.id.ItemImage);
		ImageLoader.getInstance().displayImage(ConstantData.WEBPLAT_URL + mod.getAppMpic(), image);
		((TextView) view.findViewById(R.id.ItemText)).setText(mod.getAppMname());
		GridBadgeAdapter.showBadge(context, image, mod.getBadgeText());
		return view;
	}
}
