/*
 * Groups module entries by role: getRoleListByMod walks the flat module list and builds one Role
 * for each distinct r_id, holding that role's modules in input order. HomePresenterCompl passes
 * the result to the home view.
 */
package com.ts.phone.home.model;

import java.util.ArrayList;
import java.util.List;

/***
 * 角色
 * 
 * 
 */
public class Role {

	private byte r_id; // 角色id
	private String r_name; // 角色名称
	private List<ModClass> modList;

	public byte getR_id() {
		return r_id;
	}

	public void setR_id(byte r_id) {
		this.r_id = r_id;
	}

	public String getR_name() {
		return r_name;
	}

	public void setR_name(String r_name) {
		this.r_name = r_name;
	}

	public List<ModClass> getModList() {
		return modList;
	}

	public void setModList(List<ModClass> modList) {
		this.modList = modList;
	}

	/***
	 * 提供给ModelClass的方法，将模块列表按角色拆分
	 * 
	 * @param modList
	 * @return
	 */
	public static List<Role> getRoleListByMod(List<ModClass> modList) {
		// Roles are found by a linear search over those built so far, and they keep the order in
		// which each r_id first appears. For example, modules with r_id 1, 2, 1 give [role 1: m1,
		// m3] and [role 2: m2].
		List<Role> roleList = new ArrayList<>();
		for (ModClass mod : modList) {
			Role myRole = null;
			for (Role role : roleList) {
				if (mod.getR_id() == role.getR_id()) {
					myRole = role;
					break;
				}
			}
			if (myRole == null) { // 没有该角色
				myRole = new Role();
				myRole.setR_id(mod.getR_id());
				// The role name comes from the first module with this r_id; names on later modules
				// with the same id are ignored.
				myRole.setR_name(mod.getR_name());
				List<ModClass> myModList = new ArrayList<>();
				myModList.add(mod);
				myRole.setModList(myModList);
				roleList.add(myRole);
			} else { // 有该角色
				myRole.getModList().add(mod);
			}
		}
		return roleList;
	}
}
