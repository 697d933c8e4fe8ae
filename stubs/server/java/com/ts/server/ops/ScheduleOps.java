// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ts.server.Ops;

/*
 * School server stand-in: the class schedule. Tables in seed/10_schedule.sql; the classes are those of
 * the current semester. A timetable answers one row per period: cs_order, cs_time, cs_id, and for each weekday N
 * (1..6 Monday..Saturday, 0 Sunday) cidN = course id, cidN_name = course label, cidN_tname = teacher ("" when free).
 */
public class ScheduleOps extends Ops {

	private static final String LESSONS = "SELECT l.cs_id, l.cs_order, l.weekday, l.cr_id, l.room, s.sj_name,"
			+ " c.cl_name, t.t_name FROM sched_lesson l JOIN classtab c ON c.cs_id = l.cs_id"
			+ " JOIN semester m ON m.ss_id = c.ss_id AND m.ss_current = 1 JOIN subject s ON s.sj_id = l.cr_id"
			+ " LEFT JOIN teach h ON h.cs_id = l.cs_id AND h.sj_id = l.cr_id LEFT JOIN teacher t ON t.t_myid = h.t_myid"
			+ " WHERE c.c_id = ? ";

	/** in0 campusID, in1 cl_id -> the class's week */
	public Object getClsTimeTable(String[] in) {
		Map<String, Object> cls = one("SELECT c.cs_id FROM classtab c JOIN semester m ON m.ss_id = c.ss_id"
				+ " AND m.ss_current = 1 WHERE c.c_id = ? AND c.cl_id = ?", toLong(arg(in, 0)), toInt(arg(in, 1)));
		if (cls == null) {
			return null;
		}
		List<Map<String, Object>> rows = periods(arg(in, 0), cls.get("cs_id"));
		for (Map<String, Object> l : query(LESSONS + "AND l.cs_id = ?", toLong(arg(in, 0)), cls.get("cs_id"))) {
			put(rows, l, l.get("sj_name") + "(" + l.get("room") + ")", l.get("t_name"));
		}
		return rows;
	}

	/** in0 campusID, in1 teacher's userMyId -> the teacher's week (label: class and course, no teacher) */
	public Object getTeaShedule(String[] in) {
		List<Map<String, Object>> rows = periods(arg(in, 0), 0);
		for (Map<String, Object> l : query(LESSONS + "AND h.t_myid = ?", toLong(arg(in, 0)), toLong(arg(in, 1)))) {
			put(rows, l, "" + l.get("cl_name") + l.get("sj_name") + "(" + l.get("room") + ")", "");
		}
		return rows;
	}

	/** in0 campusID, in1 teacher's userMyId -> classes the teacher teaches or heads: cl_id, g_name, cl_name */
	public Object getTeaCls(String[] in) {
		long myid = toLong(arg(in, 1));
		return query("SELECT c.cl_id, g.g_name, c.cl_name FROM classtab c JOIN grade g ON g.g_id = c.g_id"
				+ " JOIN semester m ON m.ss_id = c.ss_id AND m.ss_current = 1 WHERE c.c_id = ?"
				+ " AND (c.t_myid = ? OR c.cs_id IN (SELECT cs_id FROM teach WHERE t_myid = ?)) ORDER BY c.cl_id",
				toLong(arg(in, 0)), myid, myid);
	}

	/** in0 cs_id, in1 cl_id, in2 cr_id -> csc_teacher, csc_book of the class's course; nothing when it has none */
	public Object getCsCourse(String[] in) {
		return one("SELECT t.t_name AS csc_teacher, b.csc_book FROM classtab c JOIN subject s ON s.sj_id = ?"
				+ " LEFT JOIN teach h ON h.cs_id = c.cs_id AND h.sj_id = s.sj_id LEFT JOIN teacher t ON t.t_myid = h.t_myid"
				+ " LEFT JOIN sched_book b ON b.cs_id = c.cs_id AND b.cr_id = s.sj_id WHERE c.cs_id = ? AND c.cl_id = ?"
				+ " AND EXISTS (SELECT 1 FROM sched_lesson l WHERE l.cs_id = c.cs_id AND l.cr_id = s.sj_id)",
				toInt(arg(in, 2)), toInt(arg(in, 0)), toInt(arg(in, 1)));
	}

	/** One empty row per period of the campus. */
	private List<Map<String, Object>> periods(String campus, Object csId) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> p : query("SELECT cs_order, cs_time FROM sched_period WHERE c_id = ? ORDER BY cs_order",
				toLong(campus))) {
			Map<String, Object> row = new LinkedHashMap<>(p);
			row.put("cs_id", csId);
			for (int d = 0; d <= 6; d++) {
				row.put("cid" + d, "");
				row.put("cid" + d + "_name", "");
				row.put("cid" + d + "_tname", "");
			}
			rows.add(row);
		}
		return rows;
	}

	private static void put(List<Map<String, Object>> rows, Map<String, Object> l, String name, Object tname) {
		for (Map<String, Object> row : rows) {
			if (row.get("cs_order").equals(l.get("cs_order"))) {
				int d = ((Number) l.get("weekday")).intValue();
				row.put("cid" + d, l.get("cr_id"));
				row.put("cid" + d + "_name", name);
				row.put("cid" + d + "_tname", tname == null ? "" : tname);
			}
		}
	}
}
