/*
 * Shows a two-item list of web resources, and a tap opens the matching page in an external viewer
 * through an ACTION_VIEW intent. The page URL is built from ConstantData.UPLOAD_IMAGE_URL, a page
 * name and the user's userMyId and userType as query parameters. Item 0 is allowed only for user
 * type 1, and item 1 only for every other type; a blocked tap shows a toast and opens nothing.
 * onCreateView sets the title on the action bar's custom view, so the activity must already have
 * one containing tv_tbb_title.
 */
package com.ts.phone.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 网络资源fragment
 */
public class NetworkResourceFragment extends Fragment {
	private static final String TAG = "NetworkResourceFragment";
	
	private ListView listView;
	private ProgressDialog dialog;
	/**
	 * Holds the last URL built by a click; it is reassigned before each launch.
	 */
	private String url = "";
	private User myUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		myUser = MyApplication.getInstance().getUserInfo();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Writes into whatever custom action bar view the activity currently has, using the
		// fragment tag as the title.
		TextView titleTv = (TextView) getActivity().getActionBar()
				.getCustomView().findViewById(R.id.tv_tbb_title);
		String title = this.getTag();
		titleTv.setText(title);
		
		View view = inflater.inflate(R.layout.fragment_network_resource, null);
		listView = (ListView) view.findViewById(R.id.resource_frament_lv);
		
		initDg();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initMenu();
	}

	private void initDg() {
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle("提示：");
		dialog.setMessage("正在加载数据...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		dialog.setMax(100);
	}

	/**
	 * 初始化菜单，采用SimpleAdapter
	 */
	public void initMenu() {
		List<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		int[] menuIcon = { R.drawable.shuzixiaoyuan, R.drawable.mypep };
		String[] menuText = { "人教数字校园", "人教e学" };

		// The icon and text arrays are paired by index, so both must keep the same length and
		// order as the click cases.
		for (int i = 0; i < menuIcon.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", menuIcon[i]);
			map.put("ItemText", menuText[i]);
			lstImageItem.add(map);
		}
		SimpleAdapter saImageItems = new SimpleAdapter(getActivity(),
				lstImageItem, R.layout.simple_image_item,
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText });
		// 添加ListItem的点击监听
		listView.setAdapter(saImageItems);
		listView.setOnItemClickListener(new ModelClickListener());
	}

	
	private void showWebResource(String url) {
		// For example, userMyId 15 with type 1 gives UPLOAD_IMAGE_URL +
		// "shuzixiaoyuan.html?userMyId=15&userType=1".
		getActivity().startActivity(
				new Intent("android.intent.action.VIEW", Uri.parse(url)));
	}

	class ModelClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the row position: 0 is the digital campus entry and 1 is the e-learning
			// entry, matching menuText.
			switch (arg2) {
			case 0:
				if(myUser.getUserType() == 1) {
					url = ConstantData.UPLOAD_IMAGE_URL + "shuzixiaoyuan.html" + "?userMyId="
							+ myUser.getUserMyId() + "&userType=" + myUser.getUserType();
				} else {
					Toast.makeText(getActivity(), "本资源暂时只针对教师访问", Toast.LENGTH_SHORT).show();
					// Returning here skips showWebResource, so the previous url value is never
					// opened for a blocked user.
					return ;
				}
				showWebResource(url);
				break;
			case 1:
				if (myUser.getUserType() != 1) {
					url = ConstantData.UPLOAD_IMAGE_URL + "exue.html" + "?userMyId="
							+ myUser.getUserMyId() + "&userType=" + myUser.getUserType();
				} else {
					Toast.makeText(getActivity(), "本资源暂时只针对学生与家长访问", Toast.LENGTH_SHORT).show();
					return ;
				}
				showWebResource(url);
				break;
			default:
				break;
			}
		}
	}
}
