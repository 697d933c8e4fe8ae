package com.ts.phone.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ts.phone.util.FormatUtils;

/**
 * 登录用户信息(由MyApplication.getUserInfo从loginFile中读出)
 */
public class User {
	private long schoolID;
	private String schoolName;
	private int schoolType;
	private long campusID;
	private String campusName;
	private String userID;
	private String userName;
	private long userMyId;
	private long fID;
	private int userType;
	private String userPwd;
	private String userRole;
	private String ssid;
	private String ssName;
	private String photo;
	private String cl_id;
	private String g_id;
	private String sloginlen;
	private String tloginlen;
	private int isOnduty;

	/**
	 * 家长的角色名为"孩子姓名的家长",取出孩子姓名
	 */
	public static String getChildNameByUserRole(String userRole) {
		if (userRole == null) {
			return "";
		}
		int end = userRole.indexOf("的家长");
		return end > 0 ? userRole.substring(0, end) : userRole;
	}

	/**
	 * 教师所教班级中不重复的年级(g_id,g_name)
	 */
	public static List<Map<String, String>> getMyGrade(List<Map<String, Object>> classtabs) {
		Map<String, String> grades = new TreeMap<String, String>();
		for (Map<String, Object> classtab : classtabs) {
			grades.put(FormatUtils.getSoapString(classtab.get("g_id")), FormatUtils.getSoapString(classtab.get("g_name")));
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, String> grade : grades.entrySet()) {
			Map<String, String> map = new TreeMap<String, String>();
			map.put("g_id", grade.getKey());
			map.put("g_name", grade.getValue());
			list.add(map);
		}
		return list;
	}

	public long getSchoolID() { return schoolID; }
	public void setSchoolID(long schoolID) { this.schoolID = schoolID; }
	public String getSchoolName() { return schoolName; }
	public void setSchoolName(String schoolName) { this.schoolName = schoolName; }
	public int getSchoolType() { return schoolType; }
	public void setSchoolType(int schoolType) { this.schoolType = schoolType; }
	public long getCampusID() { return campusID; }
	public void setCampusID(long campusID) { this.campusID = campusID; }
	public String getCampusName() { return campusName; }
	public void setCampusName(String campusName) { this.campusName = campusName; }
	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public long getUserMyId() { return userMyId; }
	public void setUserMyId(long userMyId) { this.userMyId = userMyId; }
	public long getfID() { return fID; }
	public void setfID(long fID) { this.fID = fID; }
	public int getUserType() { return userType; }
	public void setUserType(int userType) { this.userType = userType; }
	public String getUserPwd() { return userPwd; }
	public void setUserPwd(String userPwd) { this.userPwd = userPwd; }
	public String getUserRole() { return userRole; }
	public void setUserRole(String userRole) { this.userRole = userRole; }
	public String getSsid() { return ssid; }
	public void setSsid(String ssid) { this.ssid = ssid; }
	public String getSsName() { return ssName; }
	public void setSsName(String ssName) { this.ssName = ssName; }
	public String getPhoto() { return photo; }
	public void setPhoto(String photo) { this.photo = photo; }
	public String getCl_id() { return cl_id; }
	public void setCl_id(String cl_id) { this.cl_id = cl_id; }
	public String getG_id() { return g_id; }
	public void setG_id(String g_id) { this.g_id = g_id; }
	public String getSloginlen() { return sloginlen; }
	public void setSloginlen(String sloginlen) { this.sloginlen = sloginlen; }
	public String getTloginlen() { return tloginlen; }
	public void setTloginlen(String tloginlen) { this.tloginlen = tloginlen; }
	public int getIsOnduty() { return isOnduty; }
	public void setIsOnduty(int isOnduty) { this.isOnduty = isOnduty; }
}
