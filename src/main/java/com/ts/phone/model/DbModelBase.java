package com.ts.phone.model;

import com.lidroid.xutils.db.annotation.Id;

/***
 * 数据库实体基类（自增主键id）
 *
 */
public class DbModelBase {
	@Id(column = "id")
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
