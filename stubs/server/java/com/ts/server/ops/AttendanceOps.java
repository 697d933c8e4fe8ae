// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: attendance records. Tables in seed/10_attendance.sql.
 */

import java.sql.Timestamp;

import com.ts.server.Ops;

public class AttendanceOps extends Ops {

	private static final String RECORD = "SELECT r.at_name, s.s_name, t.t_name, r.ar_date, r.remark FROM attendance_record r"
			+ " JOIN student s ON s.s_myid = r.s_myid JOIN teacher t ON t.t_myid = r.t_myid WHERE ";

	/** in0 cs_id, in1 begin, in2 size -> at_name, s_name, t_name, ar_date, remark of the class, newest first */
	public Object getAttendanceRecordList(String[] in) {
		return query(RECORD + "r.cs_id = ? ORDER BY r.ar_date DESC, r.ar_id DESC LIMIT ? OFFSET ?",
				toInt(arg(in, 0)), toInt(arg(in, 2)), toInt(arg(in, 1)));
	}

	/** in0 student's userMyId, in1 begin, in2 size -> the student's records, newest first */
	public Object getStuArList(String[] in) {
		return query(RECORD + "r.s_myid = ? ORDER BY r.ar_date DESC, r.ar_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 2)), toInt(arg(in, 1)));
	}

	/** in0 schoolID -> at_id, at_name */
	public Object getAttendanceTypes(String[] in) {
		return query("SELECT at_id, at_name FROM attendance_type WHERE sl_id = ? ORDER BY at_id", toLong(arg(in, 0)));
	}

	/** in0 teacher's userMyId, in1 campusID, in2 cs_id, in3 s_myids "id,id", in4 at_id, in5 remark, in6 at_name -> success,
	 * one record per student; refused without a student or a known type */
	public Object insertAttendanceRecord(String[] in) {
		if (one("SELECT at_id FROM attendance_type WHERE at_id = ?", toInt(arg(in, 4))) == null
				|| arg(in, 3).replaceAll("[;,\\s]", "").isEmpty()) {
			Entries e = new Entries();
			e.put("success", "false");
			return e;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (String id : arg(in, 3).split("[;,]")) {
			if (toLong(id) > 0) {
				update("INSERT INTO attendance_record (t_myid, c_id, cs_id, s_myid, at_id, at_name, remark, ar_date)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", toLong(arg(in, 0)), toLong(arg(in, 1)), toInt(arg(in, 2)),
						toLong(id), toInt(arg(in, 4)), arg(in, 6), arg(in, 5), now);
			}
		}
		return ok();
	}
}
