package com.ts.phone.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

public class JsonUtil {
	private static final String TAG = "JsonUtil";

	/**
	 * 将json数组转为List<Map>,出错时返回空的list
	 */
	public static List<Map<String, Object>> toMapList(String json) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				Iterator<String> keys = object.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					map.put(key, object.isNull(key) ? "" : object.get(key));
				}
				list.add(map);
			}
		} catch (JSONException e) {
			Log.e(TAG, "toMapList: " + e.getMessage());
		}
		return list;
	}
}
