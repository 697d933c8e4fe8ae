/*
 * Serializable wrapper for one map and one list of maps, either of which may stay null;
 * serializing it fails with NotSerializableException unless those objects and all their values are
 * serializable.
 */
package com.ts.phone.util;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 在Intent中传递Map和List<Map>
 */
public class SerializableMap implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<String, Object> map;
	private List<Map<String, Object>> listMap;

	public Map<String, Object> getMap() { return map; }
	public void setMap(Map<String, Object> map) { this.map = map; }
	public List<Map<String, Object>> getListMap() { return listMap; }
	public void setListMap(List<Map<String, Object>> listMap) { this.listMap = listMap; }
}
