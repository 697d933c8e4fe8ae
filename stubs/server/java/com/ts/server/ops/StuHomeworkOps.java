// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: homework, student side. The courses of the student's class, the works
 * published to it with the student's hand-in; the upload AddWorkAnswer records a hand-in with its pictures.
 * Tables in seed/10_homework.sql (and the core classtab / teach / subject).
 */

import com.ts.server.Ops;

public class StuHomeworkOps extends Ops {

	/** in0 campusID, in1 cl_id, in2 ssid -> the subjects taught in the class that semester: cr_name, sj_id */
	public Object getStuCourse(String[] in) {
		return query("SELECT DISTINCT s.sj_name AS cr_name, s.sj_id FROM teach t JOIN classtab c ON c.cs_id = t.cs_id"
				+ " JOIN subject s ON s.sj_id = t.sj_id WHERE c.c_id = ? AND c.cl_id = ? AND c.ss_id = ? ORDER BY s.sj_id",
				toLong(arg(in, 0)), toInt(arg(in, 1)), toLong(arg(in, 2)));
	}

	/**
	 * in0 w_type, in1 cl_id, in2 student's userMyId, in3 sj_id, in4 begin, in5 size -> the works published to the class:
	 * w_id, g_id, w_name, w_key, sj_name, w_time, endTime, answerInfo, w_content, w_attach, ha_id (0 = not handed in), ha_pic
	 */
	public Object getStuWorks(String[] in) {
		return query("SELECT w.w_id, w.g_id, w.w_name, w.w_key, s.sj_name, w.w_time, x.endTime,"
				+ " CASE WHEN h.ha_status = 1 THEN '作业情况：已提交' ELSE '作业情况：未提交' END AS answerInfo,"
				+ " w.w_content, w.w_attach, CASE WHEN h.ha_status = 1 THEN h.ha_id ELSE 0 END AS ha_id,"
				+ " CASE WHEN h.ha_status = 1 THEN h.ha_pic ELSE '' END AS ha_pic"
				+ " FROM work w JOIN work_class x ON x.w_id = w.w_id LEFT JOIN subject s ON s.sj_id = w.sj_id"
				+ " LEFT JOIN work_hand h ON h.w_id = w.w_id AND h.s_myid = ?"
				+ " WHERE w.w_type = ? AND x.cl_id = ? AND w.sj_id = ? ORDER BY w.w_time DESC, w.w_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 2)), toInt(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 3)), toInt(arg(in, 5)),
				toInt(arg(in, 4)));
	}

	/** upload: userType, s_myid, s_name, g_id, cl_id, schoolID, w_id; parts file1..fileN -> {"data": "path;path"} */
	public Object http_AddWorkAnswer(Req req) {
		String pics = QaOps.pics(req);
		int w = toInt(req.get("w_id"));
		long s = toLong(req.get("s_myid"));
		if (update("UPDATE work_hand SET ha_pic = ?, ha_time = CURRENT_TIMESTAMP, ha_status = 1 WHERE w_id = ? AND s_myid = ?",
				pics, w, s) == 0) {
			update("INSERT INTO work_hand (w_id, s_myid, ha_pic, ha_time, ha_status) VALUES (?, ?, ?, CURRENT_TIMESTAMP, 1)",
					w, s, pics);
		}
		return "{\"data\":\"" + pics + "\"}";
	}
}
