/*
 * Holds one module entry that a role can open, and turns a JSON response into a flat list of such
 * entries. getModList reads the named array, copies the fields of each element into a new ModClass
 * and returns the list. Role.getRoleListByMod then groups that list by r_id. badgeText is not
 * filled by the parser, so it stays null until a caller sets it.
 */
package com.ts.phone.home.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 模块
 *
 */
public class ModClass {

    private byte r_id; // 角色id
    private short m_id; // 模块id
    private String r_name; // 角色名称
    private String appMname;// 模块名字
    private String appMpic; // 模块图片
    private String androidActivityName; // 模块vrl路径
    private String badgeText; // 徽章数目

    public byte getR_id() {
        return r_id;
    }

    public void setR_id(byte r_id) {
        this.r_id = r_id;
    }

    public short getM_id() {
        return m_id;
    }

    public void setM_id(short m_id) {
        this.m_id = m_id;
    }

    public String getR_name() {
        return r_name;
    }

    public void setR_name(String r_name) {
        this.r_name = r_name;
    }

    public String getAppMname() {
        return appMname;
    }

    public void setAppMname(String appMname) {
        this.appMname = appMname;
    }

    public String getAppMpic() {
        return appMpic;
    }

    public void setAppMpic(String appMpic) {
        this.appMpic = appMpic;
    }

    public String getAndroidActivityName() {
        return androidActivityName;
    }

    public void setAndroidActivityName(String androidActivityName) {
        this.androidActivityName = androidActivityName;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    /**
     * Returns a list, never null. If jsonStr cannot be parsed, key is missing, or an element lacks
     * one of the required fields, the JSONException is caught and the entries read before the
     * failure are returned, which may be none.
     */
    public static List<ModClass> getModList(String key, String jsonStr) {
        List<ModClass> list = new ArrayList<>();
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            JSONArray arryObj = jobj.getJSONArray(key);
            JSONObject itemobj = null;
            ModClass mod = null;
            for (int i = 0; i < arryObj.length(); i++) {
                itemobj = arryObj.getJSONObject(i);
                mod = new ModClass();
                // The int from JSON is narrowed to a byte, and m_id below to a short. For example,
                // an r_id of 200 is stored as -56.
                mod.setR_id((byte) itemobj.getInt("r_id"));
                mod.setR_name(itemobj.getString("r_name"));
                mod.setM_id((short) itemobj.getInt("m_id"));
                mod.setAppMname(itemobj.getString("appMname"));
                mod.setAppMpic(itemobj.getString("appMpic"));
                mod.setAndroidActivityName(itemobj
                        .getString("androidActivityName"));
                // The entry is added only after all its fields have been read, so an element that
                // fails partway is never added.
                list.add(mod);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

}
