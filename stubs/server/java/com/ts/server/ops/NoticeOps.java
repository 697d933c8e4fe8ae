// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: school notices. Tables in seed/10_notice.sql.
 */

import com.ts.server.Ops;

public class NoticeOps extends Ops {

	/** in0 campusID -> nt_id, nt_name */
	public Object getNoticeTypes(String[] in) {
		return query("SELECT nt_id, nt_name FROM notice_type WHERE c_id = ? ORDER BY nt_id", toLong(arg(in, 0)));
	}

	/** in0 campusID, in1 userType, in2 noticeType (0 = all), in3 begin, in4 size -> nid, nt_name, title, publishDate,
	 * readerId; the notices for that user type, newest first */
	public Object getNotices(String[] in) {
		int type = toInt(arg(in, 2));
		return query("SELECT n.nid, t.nt_name, n.title, n.publishDate, n.readerId FROM notice n JOIN notice_type t ON t.nt_id = n.nt_id"
				+ " WHERE n.c_id = ? AND LOCATE(?, ',' || n.userTypes || ',') > 0 AND (? = 0 OR n.nt_id = ?)"
				+ " ORDER BY n.publishDate DESC, n.nid DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), "," + toInt(arg(in, 1)) + ",", type, type, toInt(arg(in, 4)), toInt(arg(in, 3)));
	}

	/** in0 nid, in1 reader "userType,myId;" to add to readerId ("" when already read) -> the notice: nid, nt_name, title,
	 * content, publisher, department, publishDate, readerId */
	public Object readNotice(String[] in) {
		String reader = arg(in, 1);
		if (!reader.isEmpty()) {
			update("UPDATE notice SET readerId = readerId || ? WHERE nid = ? AND LOCATE(?, readerId) = 0", reader,
					toInt(arg(in, 0)), reader);
		}
		return one("SELECT n.nid, t.nt_name, n.title, n.content, n.publisher, n.department, n.publishDate, n.readerId"
				+ " FROM notice n JOIN notice_type t ON t.nt_id = n.nt_id WHERE n.nid = ?", toInt(arg(in, 0)));
	}
}
