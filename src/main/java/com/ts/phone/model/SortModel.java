package com.ts.phone.model;

/***
 * 按字母排序的学校
 *
 */
public class SortModel {
	private String id; // 学校ID
	private String name; // 学校名称
	private String sortLetters; // 名称拼音的首字母

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
