/*
 * Shows a teaching resource passed under extra "map": a header with name, class, subject and time,
 * then one list row per page image built from tr_path and tr_pages. The evaluate button opens
 * AddContentActivity with the resource id and a request code, and a RESULT_ADD_CONTENT answer to
 * that request shows a success toast. Page rows load images through the shared ImageLoader with
 * memory and disk caching.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.AnimateFirstDisplayListener;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 教学资源详情: 名称、班级、学科、时间和各页图片(tr_path + n + ".png"), 评价
 */
public class TrDetailActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "TrDetailActivity";
	/**
	 * Resource row keyed by tr_id, tr_name, cl_name, sj_name, tr_time, tr_path and tr_pages.
	 */
	private Map<String, Object> trMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tr_detail);
		MyApplication.getInstance().addActivity(this);
		trMap = ((SerializableMap) getIntent().getExtras().get("map")).getMap();
		initCustomActionBar();
		initView();
	}

	private void initCustomActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.top_center_back_bar);
		((TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title))
				.setText(R.string.title_activity_tr_detail);
		// Back is handled by this activity's onClick, as is the evaluate button in the header.
		actionBar.getCustomView().findViewById(R.id.back).setOnClickListener(this);
	}

	private void initView() {
		// Inflated without a parent because the ListView takes it as a header view.
		View head = LayoutInflater.from(this).inflate(R.layout.tr_detail_head, null);
		((TextView) head.findViewById(R.id.tr_name)).setText(FormatUtils.getSoapString(trMap.get("tr_name")));
		((TextView) head.findViewById(R.id.tr_grade)).setText(FormatUtils.getSoapString(trMap.get("cl_name")));
		((TextView) head.findViewById(R.id.tr_subject)).setText(FormatUtils.getSoapString(trMap.get("sj_name")));
		((TextView) head.findViewById(R.id.tr_time)).setText(FormatUtils.getSoapString(trMap.get("tr_time")));
		((Button) head.findViewById(R.id.tr_comment)).setOnClickListener(this);

		List<String> pages = new ArrayList<String>();
		String trPath = FormatUtils.getSoapString(trMap.get("tr_path"));
		int count = FormatUtils.getSoapInt(trMap.get("tr_pages"));
		for (int i = 0; i < count; i++) {
			// Page numbers start at 0; for example tr_pages 3 gives WEBPLAT_URL plus tr_path
			// followed by "0.png", "1.png" and "2.png". A count of 0 or less leaves the list
			// empty, so only the header shows.
			pages.add(ConstantData.WEBPLAT_URL + trPath + i + ".png");
		}
		ListView listView = (ListView) findViewById(R.id.tr_detail);
		// The header is added before setAdapter, which older Android versions require for header
		// views.
		listView.addHeaderView(head);
		listView.setAdapter(new PageAdapter(this, pages));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tr_comment:
			Intent intent = new Intent(this, AddContentActivity.class);
			// The same request code travels as an extra for AddContentActivity and as the request
			// code checked in onActivityResult.
			intent.putExtra("requestCode", AddContentActivity.REQUEST_EVALUATE_TR);
			intent.putExtra("tr_id", FormatUtils.getSoapInt(trMap.get("tr_id")));
			intent.putExtra("hint", "请输入您的评价");
			intent.putExtra("title", getString(R.string.evaluate_tea));
			startActivityForResult(intent, AddContentActivity.REQUEST_EVALUATE_TR);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a finished evaluation gives the toast; a cancel or any other code does nothing.
		if (requestCode == AddContentActivity.REQUEST_EVALUATE_TR
				&& resultCode == AddContentActivity.RESULT_ADD_CONTENT) {
			Toast.makeText(this, "评价成功", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Positions passed to getView are item positions; the ListView offsets them past the header.
	 */
	class PageAdapter extends ArrayAdapter<String> {
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.tr_onloading)
				.showImageForEmptyUri(R.drawable.tr_empty)
				.showImageOnFail(R.drawable.tr_load_fail)
				.cacheInMemory(true).cacheOnDisk(true).build();
		private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

		PageAdapter(Context context, List<String> pages) {
			// Resource id 0 because getView inflates its own layout.
			super(context, 0, pages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The root of item_tr_gridimage is cast straight to ImageView below, so it must be
				// an ImageView.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_tr_gridimage, null);
			}
			// A recycled row is reused as it is and simply given the new page address.
			ImageLoader.getInstance().displayImage(getItem(position), (ImageView) convertView, options,
					animateFirstListener);
			return convertView;
		}
	}
}
