/*
 * Grid of network images from an array of full addresses, each cell inflated from the layout id
 * given to the constructor. Display options are built once and shared by every cell.
 */
package com.ts.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ts.phone.R;

/**
 * 九宫格显示网络图片，urls为完整地址
 */
public class GridImageAdapter extends BaseAdapter {
	private Context mContext;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private String[] urls;
	/**
	 * Layout id whose root must be an ImageView, since getView casts it directly.
	 */
	private int itemLayout;

	public GridImageAdapter(Context c, String[] urls, int itemLayout) {
		this.mContext = c;
		this.urls = urls;
		this.itemLayout = itemLayout;
		// Missing or failing images show the damaged picture; images are cached in memory and on
		// disk, use RGB_565 and fade in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.damaged_pic)
				.showImageOnFail(R.drawable.damaged_pic).cacheInMemory(true)
				.cacheOnDisk(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated per call; convertView is not reused.
		ImageView imageView = (ImageView) LayoutInflater.from(mContext).inflate(itemLayout, parent, false);
		// The address is stored as the view's tag so it can be read back from the cell.
		imageView.setTag(urls[position]);
		imageLoader.displayImage(urls[position], imageView, options);
		return imageView;
	}
}
