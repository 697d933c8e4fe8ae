/*
 * Full-screen swipeable viewer for an array of image addresses passed as extra "images", opening
 * at extra "position". Each page is inflated on demand by the inner adapter, which loads its image
 * through the shared ImageLoader and hides that page's loading view once loading finishes or
 * fails. A page counter in the form "current/total" is refreshed on every page selection.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ts.phone.R;
import com.ts.phone.util.Util;

/**
 * 查看大图：extra images(图片地址数组)，position(起始页)
 */
public class ImagePagerActivity extends Activity {

	private ViewPager pager;
	private TextView pageInfoTv;
	private String[] images;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);
		// The loader must be set up before any page calls ImageLoader.getInstance().displayImage.
		Util.initImageLoader(this);
		Bundle bundle = getIntent().getExtras();
		images = bundle.getStringArray("images");
		int position = bundle.getInt("position", 0);
		// Missing or failing images show the damaged picture. RGB_565 uses two bytes per pixel,
		// half of ARGB_8888, and images are cached on disk only, not in memory.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.damaged_pic)
				.showImageOnFail(R.drawable.damaged_pic).resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

		pageInfoTv = (TextView) findViewById(R.id.page_info);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPageInfo(position);
			}
		});
		// When position is 0 the pager is already on that page and no selection callback fires, so
		// the counter is also set directly on the next line.
		pager.setCurrentItem(position);
		showPageInfo(position);
	}

	private void showPageInfo(int position) {
		// Shown one-based; for example position 2 among five images shows "3/5".
		pageInfoTv.setText((position + 1) + "/" + images.length);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys, because instantiateItem returns the inflated layout
			// itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.item_pager_image,
					container, false);
			ImageView imageView = (ImageView) layout.findViewById(R.id.image);
			final View loading = layout.findViewById(R.id.loading);
			// The listener holds this page's own loading view, so each page hides only its own
			// indicator.
			ImageLoader.getInstance().displayImage(images[position], imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}
					});
			// The page has to be added to the container here; the pager does not add the returned
			// object itself.
			container.addView(layout, 0);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the layout returned by instantiateItem, so removing it undoes that
			// add.
			container.removeView((View) object);
		}
	}
}
