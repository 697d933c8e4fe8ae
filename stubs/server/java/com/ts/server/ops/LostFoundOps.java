// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: lost and found. Items are entered by teachers; lf_status 0 unclaimed, 1 claimed.
 * Table in seed/10_lostfound.sql.
 */

import java.sql.Timestamp;

import com.ts.server.Ops;

public class LostFoundOps extends Ops {

	/** in0 campusID, in1 status (-1 all, 0 unclaimed, 1 claimed), in2 begin, in3 size -> lf_id, lf_status, lf_info,
	 * lf_remark, t_myid, t_photo, t_name, lf_time; newest first */
	public Object getlostFoundList(String[] in) {
		int status = toInt(arg(in, 1));
		return query("SELECT l.lf_id, l.lf_status, l.lf_info, l.lf_remark, l.t_myid, t.t_photo, t.t_name, l.lf_time"
				+ " FROM lost_found l LEFT JOIN teacher t ON t.t_myid = l.t_myid WHERE l.c_id = ? AND (? = -1 OR l.lf_status = ?)"
				+ " ORDER BY l.lf_time DESC, l.lf_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), status, status, toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** in0 lf_id (0 = a new unclaimed item), in1 campusID, in2 the item's description, in3 the teacher's userMyId */
	public Object insertLostFound(String[] in) {
		int id = toInt(arg(in, 0));
		if (id == 0) {
			insert("INSERT INTO lost_found (c_id, lf_info, lf_remark, lf_status, t_myid, lf_time) VALUES (?, ?, '', 0, ?, ?)",
					toLong(arg(in, 1)), arg(in, 2), toLong(arg(in, 3)), new Timestamp(System.currentTimeMillis()));
		} else {
			update("UPDATE lost_found SET lf_info = ? WHERE lf_id = ?", arg(in, 2), id);
		}
		return ok();
	}

	/** in0 lf_id, in1 lf_status (0 / 1), in2 remark (who claimed it; "" when set back to unclaimed) */
	public Object updateLfStatus(String[] in) {
		update("UPDATE lost_found SET lf_status = ?, lf_remark = ? WHERE lf_id = ?", toInt(arg(in, 1)), arg(in, 2),
				toInt(arg(in, 0)));
		return ok();
	}

	/** in0 lf_id */
	public Object deleteLostFound(String[] in) {
		update("DELETE FROM lost_found WHERE lf_id = ?", toInt(arg(in, 0)));
		return ok();
	}
}
