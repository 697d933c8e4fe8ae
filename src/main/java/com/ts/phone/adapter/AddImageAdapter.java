package com.ts.phone.adapter;

import android.annotation.SuppressLint;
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

import java.util.List;

public class AddImageAdapter extends BaseAdapter {
	private Context context;
	private List<String> images;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	
	public AddImageAdapter(Context context, List<String> imagesPath) {
		this.context = context;
		this.images = imagesPath;
		
		// Empty URIs show add_image_bg, which is how the trailing cell draws its placeholder;
		// failed loads show ic_launcher, and resetViewBeforeLoading clears any previous bitmap
		// first.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.add_image_bg)
		.showImageOnFail(R.drawable.ic_launcher)
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
		imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View view, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is ignored, hence the ViewHolder
		// lint suppression.
		ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.add_image, parent, false);
		
		if(images.size() != 0 && position != images.size()) {
			imageLoader.displayImage("file://"+images.get(position), imageView, options); 
		} else {
			imageLoader.displayImage("" , imageView, options);
		}
		
		return imageView;
	}
	
	@Override
	public int getCount() {
		// The +1 is the trailing add cell, so an empty list still yields one cell.
		return images.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
