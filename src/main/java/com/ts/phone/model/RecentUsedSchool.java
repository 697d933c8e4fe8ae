package com.ts.phone.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/***
 * 最近使用的学校
 *
 */
@Table(name = "recentUsedSchool")
public class RecentUsedSchool extends DbModelBase {
	@Column(column = "sl_id")
	private long sl_id; // 学校ID

	@Column(column = "sl_name")
	private String sl_name; // 学校名称

	@Column(column = "use_time")
	private String use_time; // 使用时间

	public long getSl_id() {
		return sl_id;
	}

	public void setSl_id(long sl_id) {
		this.sl_id = sl_id;
	}

	public String getSl_name() {
		return sl_name;
	}

	public void setSl_name(String sl_name) {
		this.sl_name = sl_name;
	}

	public String getUse_time() {
		return use_time;
	}

	public void setUse_time(String use_time) {
		this.use_time = use_time;
	}
}
