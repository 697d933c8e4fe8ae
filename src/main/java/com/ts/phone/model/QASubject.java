/*
 * Database row that links an st_id with a subject ID and subject name, stored in table qaSubject
 * through xUtils annotations. The unique index created after the table allows each (st_id,
 * subjectID) pair only once.
 */
package com.ts.phone.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/***
 * 题目科目对象
 *
 */
@Table(name = "qaSubject", execAfterTableCreated = "CREATE UNIQUE INDEX index_name ON qaSubject(st_id,subjectID)")
public class QASubject extends DbModelBase {
	@Column(column = "st_id")
	private long st_id; // 教室ID

	@Column(column = "subjectID")
	private int subjectID; // 科目ID

	@Column(column = "subjName")
	private String subjName; // 科目名称

	public long getSt_id() {
		return st_id;
	}

	public void setSt_id(long st_id) {
		this.st_id = st_id;
	}

	public int getSubjectID() {
		return subjectID;
	}

	public void setSubjectID(int subjectID) {
		this.subjectID = subjectID;
	}

	public String getSubjName() {
		return subjName;
	}

	public void setSubjName(String subjName) {
		this.subjName = subjName;
	}
}
