// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: evaluating students, class performance by course and daily performance by class.
 * Tables in seed/10_evaluate.sql; a course (csc_id = cs_id * 100 + sj_id) is a row of the core table teach.
 */

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.ts.server.Ops;

public class EvaluateOps extends Ops {

	private static final String COURSE = "SELECT c.cs_id * 100 + t.sj_id AS csc_id, c.cl_id, c.cl_name, g.g_name, sj.sj_name AS cr_name"
			+ " FROM teach t JOIN classtab c ON c.cs_id = t.cs_id JOIN grade g ON g.g_id = c.g_id JOIN subject sj ON sj.sj_id = t.sj_id"
			+ " WHERE c.c_id = ? AND c.ss_id = ? AND ";

	/** in0 campusID, in1 ssid, in2 teacher's userMyId -> the teacher's courses: csc_id, cl_id, cl_name, g_name, cr_name */
	public Object getTeaCsCourse(String[] in) {
		return query(COURSE + "t.t_myid = ? ORDER BY csc_id", toLong(arg(in, 0)), toInt(arg(in, 1)), toLong(arg(in, 2)));
	}

	/** in0 campusID, in1 ssid, in2 cl_id -> the class's courses: csc_id, cr_name (and the class fields) */
	public Object getStuCsCourse(String[] in) {
		return query(COURSE + "c.cl_id = ? ORDER BY csc_id", toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 2)));
	}

	/** in0 teacher's userMyId, in1 campusID, in2 csc_id, in3 begin, in4 size -> cp_type, s_names, cp_detail, cp_time, t_name */
	public Object getTeaClassPerList(String[] in) {
		return names(query("SELECT p.cp_type, p.s_myids, p.cp_detail, p.cp_time, t.t_name FROM class_performance p"
				+ " JOIN teacher t ON t.t_myid = p.t_myid WHERE p.t_myid = ? AND p.c_id = ? AND p.csc_id = ?"
				+ " ORDER BY p.cp_time DESC, p.cp_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toInt(arg(in, 2)), toInt(arg(in, 4)), toInt(arg(in, 3))));
	}

	/** in0 student's userMyId, in1 campusID, in2 csc_id, in3 begin, in4 size -> the records naming that student */
	public Object getStuClassPerList(String[] in) {
		return names(query("SELECT p.cp_type, p.s_myids, p.cp_detail, p.cp_time, t.t_name FROM class_performance p"
				+ " JOIN teacher t ON t.t_myid = p.t_myid WHERE LOCATE(?, ',' || p.s_myids || ',') > 0 AND p.c_id = ?"
				+ " AND p.csc_id = ? ORDER BY p.cp_time DESC, p.cp_id DESC LIMIT ? OFFSET ?",
				"," + toLong(arg(in, 0)) + ",", toLong(arg(in, 1)), toInt(arg(in, 2)), toInt(arg(in, 4)), toInt(arg(in, 3))));
	}

	/** in0 teacher's userMyId, in1 campusID, in2 csc_id, in3 s_myids "id,id", in4 cp_type 0..3, in5 cp_detail -> success;
	 * refused without a student, a type or a detail */
	public Object insertClassPerformance(String[] in) {
		String ids = ids(arg(in, 3));
		int type = toInt(arg(in, 4));
		if (ids.isEmpty() || type < 0 || type > 3 || arg(in, 5).trim().isEmpty()) {
			return refused();
		}
		update("INSERT INTO class_performance (t_myid, c_id, csc_id, s_myids, cp_type, cp_detail, cp_time) VALUES (?, ?, ?, ?, ?, ?, ?)",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toInt(arg(in, 2)), ids, type, arg(in, 5).trim(), now());
		return ok();
	}

	/** in0 campusID, in1 ssid -> cai_id, cai_name */
	public Object getCaindexList(String[] in) {
		return query("SELECT cai_id, cai_name FROM ca_index WHERE c_id = ? AND ss_id = ? ORDER BY cai_id",
				toLong(arg(in, 0)), toInt(arg(in, 1)));
	}

	/** in0 teacher's userMyId (not a filter: the class's records), in1 campusID, in2 ssid, in3 cl_id, in4 cai_id (0 = all),
	 * in5 begin, in6 size -> cai_name, s_names, ca_content, ca_time, t_name */
	public Object getTeaComActivityList(String[] in) {
		int cai = toInt(arg(in, 4));
		return names(query("SELECT i.cai_name, a.s_myids, a.ca_content, a.ca_time, t.t_name FROM common_activity a"
				+ " JOIN ca_index i ON i.cai_id = a.cai_id JOIN teacher t ON t.t_myid = a.t_myid"
				+ " WHERE a.c_id = ? AND a.ss_id = ? AND a.cl_id = ? AND (? = 0 OR a.cai_id = ?)"
				+ " ORDER BY a.ca_time DESC, a.ca_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 1)), toInt(arg(in, 2)), toInt(arg(in, 3)), cai, cai, toInt(arg(in, 6)), toInt(arg(in, 5))));
	}

	/** in0 student's userMyId, in1 campusID, in2 ssid, in3 cai_id (0 = all), in4 begin, in5 size -> the records naming the student */
	public Object getStuComActivityList(String[] in) {
		int cai = toInt(arg(in, 3));
		return names(query("SELECT i.cai_name, a.s_myids, a.ca_content, a.ca_time, t.t_name FROM common_activity a"
				+ " JOIN ca_index i ON i.cai_id = a.cai_id JOIN teacher t ON t.t_myid = a.t_myid"
				+ " WHERE LOCATE(?, ',' || a.s_myids || ',') > 0 AND a.c_id = ? AND a.ss_id = ? AND (? = 0 OR a.cai_id = ?)"
				+ " ORDER BY a.ca_time DESC, a.ca_id DESC LIMIT ? OFFSET ?",
				"," + toLong(arg(in, 0)) + ",", toLong(arg(in, 1)), toInt(arg(in, 2)), cai, cai, toInt(arg(in, 5)), toInt(arg(in, 4))));
	}

	/** in0 JSON {t_myid, c_id, cl_id, ss_id, s_myids "id,id", cai_id, ca_type 0 add / 1 deduct, ca_content} -> success;
	 * refused without a student, an indicator of that campus, a type or a content */
	public Object insertCommonActivity_1(String[] in) throws Exception {
		JSONObject j = new JSONObject(arg(in, 0));
		String ids = ids(j.optString("s_myids"));
		int type = j.optInt("ca_type", -1);
		String content = j.optString("ca_content").trim();
		if (ids.isEmpty() || (type != 0 && type != 1) || content.isEmpty() || one("SELECT cai_id FROM ca_index"
				+ " WHERE cai_id = ? AND c_id = ?", j.optInt("cai_id"), j.optLong("c_id")) == null) {
			return refused();
		}
		update("INSERT INTO common_activity (t_myid, c_id, cl_id, ss_id, s_myids, cai_id, ca_type, ca_content, ca_time)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", j.optLong("t_myid"), j.optLong("c_id"), toInt(j.optString("cl_id")),
				toInt(j.optString("ss_id")), ids, j.optInt("cai_id"), type, content, now());
		return ok();
	}

	/** Replaces each row's s_myids by s_names (the students' names, comma-separated, in the order given). */
	private List<Map<String, Object>> names(List<Map<String, Object>> rows) {
		for (Map<String, Object> r : rows) {
			StringBuilder names = new StringBuilder();
			for (String id : String.valueOf(r.remove("s_myids")).split(",")) {
				Map<String, Object> s = one("SELECT s_name FROM student WHERE s_myid = ?", toLong(id));
				if (s != null) {
					names.append(names.length() > 0 ? "," : "").append(s.get("s_name"));
				}
			}
			r.put("s_names", names.toString());
		}
		return rows;
	}

	/** "id;id;" or "id,id," -> "id,id" of the numeric ids */
	private static String ids(String s) {
		StringBuilder b = new StringBuilder();
		for (String id : s.split("[;,]")) {
			if (toLong(id) > 0) {
				b.append(b.length() > 0 ? "," : "").append(toLong(id));
			}
		}
		return b.toString();
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	private static Entries refused() {
		Entries e = new Entries();
		e.put("success", "false");
		return e;
	}
}
