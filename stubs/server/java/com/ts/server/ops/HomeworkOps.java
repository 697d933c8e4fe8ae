// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: homework, teacher side. The teacher's works, publishing to classes,
 * hand-in records; the upload AddWork records a work with its pictures. Tables in seed/10_homework.sql.
 */

import com.ts.server.Ops;

public class HomeworkOps extends Ops {

	/**
	 * in0 teacher's userMyId, in1 w_type, in2 isFlag (0 all, 1 unpublished, 2 published), in3 begin, in4 size ->
	 * w_id, g_id, isFlag, cl_id / cl_name (published classes, comma-separated), w_name, w_key, g_name, sj_name, w_time
	 */
	public Object getTeaWorkList(String[] in) {
		int flag = toInt(arg(in, 2));
		return query("SELECT * FROM (SELECT w.w_id, w.g_id, CASE WHEN EXISTS (SELECT 1 FROM work_class x WHERE x.w_id = w.w_id)"
				+ " THEN 2 ELSE 1 END AS isFlag, COALESCE((SELECT LISTAGG(CAST(x.cl_id AS VARCHAR), ',') WITHIN GROUP"
				+ " (ORDER BY x.cl_id) FROM work_class x WHERE x.w_id = w.w_id), '') AS cl_id, COALESCE((SELECT"
				+ " LISTAGG(c.cl_name, ',') WITHIN GROUP (ORDER BY x.cl_id) FROM work_class x JOIN classtab c ON c.cl_id = x.cl_id"
				+ " AND c.cs_id = (SELECT MAX(c2.cs_id) FROM classtab c2 WHERE c2.cl_id = x.cl_id) WHERE x.w_id = w.w_id), '')"
				+ " AS cl_name, w.w_name, w.w_key, g.g_name, s.sj_name, w.w_time FROM work w"
				+ " LEFT JOIN grade g ON g.g_id = w.g_id LEFT JOIN subject s ON s.sj_id = w.sj_id"
				+ " WHERE w.t_myid = ? AND w.w_type = ?) r WHERE ? = 0 OR r.isFlag = ?"
				+ " ORDER BY r.w_time DESC, r.w_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 1)), flag, flag, toInt(arg(in, 4)), toInt(arg(in, 3)));
	}

	/** in0 w_id: deletes the work with its publications and hand-ins */
	public Object deleteWork(String[] in) {
		int w = toInt(arg(in, 0));
		update("DELETE FROM work_hand WHERE w_id = ?", w);
		update("DELETE FROM work_class WHERE w_id = ?", w);
		update("DELETE FROM work WHERE w_id = ?", w);
		return ok();
	}

	/** in0 campusID, in1 ssid, in2 teacher's userMyId, in3 g_id -> the teacher's classes of that grade: cl_id, g_name, cl_name */
	public Object getMyGradeClass(String[] in) {
		long myid = toLong(arg(in, 2));
		return query("SELECT c.cl_id, g.g_name, c.cl_name FROM classtab c JOIN grade g ON g.g_id = c.g_id"
				+ " WHERE c.c_id = ? AND c.ss_id = ? AND c.g_id = ? AND (c.t_myid = ? OR c.cs_id IN"
				+ " (SELECT cs_id FROM teach WHERE t_myid = ?)) ORDER BY c.cl_id", toLong(arg(in, 0)), toLong(arg(in, 1)),
				toInt(arg(in, 3)), myid, myid);
	}

	/** in0 w_id, in1 class ids "id,id", in2 end time "yyyy-MM-dd HH:mm:ss": the work is published to exactly these classes */
	public Object publishWork(String[] in) {
		int w = toInt(arg(in, 0));
		update("DELETE FROM work_class WHERE w_id = ?", w);
		for (String cl : arg(in, 1).split(",")) {
			if (!cl.trim().isEmpty()) {
				update("INSERT INTO work_class VALUES (?, ?, ?)", w, toInt(cl), java.sql.Timestamp.valueOf(arg(in, 2).trim()));
			}
		}
		return ok();
	}

	/** in0 w_id, in1 cl_id, in2 key (part of the name, may be empty) -> the class's students: ha_status (1 handed in), s_myid, s_id, s_name, s_photo */
	public Object getWorkHandCase(String[] in) {
		return query("SELECT COALESCE(h.ha_status, 0) AS ha_status, s.s_myid, s.s_id, s.s_name, s.s_photo FROM student s"
				+ " LEFT JOIN work_hand h ON h.w_id = ? AND h.s_myid = s.s_myid WHERE s.cl_id = ? AND s.s_name LIKE ?"
				+ " ORDER BY s.s_id", toInt(arg(in, 0)), toInt(arg(in, 1)), "%" + arg(in, 2).trim() + "%");
	}

	/** in0 w_id, in1 "id;id;" marked handed in, in2 "id;id;" marked not handed in */
	public Object saveWorkHandCase(String[] in) {
		int w = toInt(arg(in, 0));
		for (String id : arg(in, 1).split(";")) {
			if (!id.trim().isEmpty() && update("UPDATE work_hand SET ha_status = 1 WHERE w_id = ? AND s_myid = ?", w,
					toLong(id)) == 0) {
				update("INSERT INTO work_hand (w_id, s_myid, ha_pic, ha_time, ha_status) VALUES (?, ?, '', CURRENT_TIMESTAMP, 1)",
						w, toLong(id));
			}
		}
		for (String id : arg(in, 2).split(";")) {
			if (!id.trim().isEmpty()) {
				update("UPDATE work_hand SET ha_status = 0 WHERE w_id = ? AND s_myid = ?", w, toLong(id));
			}
		}
		return ok();
	}

	/** upload: w_type, myId, myType, sl_id, g_id, sj_id, w_name, w_key, w_content, hasFiles; parts file1..fileN */
	public Object http_AddWork(Req req) {
		long w = insert("INSERT INTO work (w_type, w_name, w_key, w_content, w_attach, g_id, sj_id, t_myid, sl_id, w_time)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", toInt(req.get("w_type")), req.get("w_name"),
				req.get("w_key"), req.get("w_content"), QaOps.pics(req), toInt(req.get("g_id")), toInt(req.get("sj_id")),
				toLong(req.get("myId")), toLong(req.get("sl_id")));
		return "{\"success\":\"true\",\"w_id\":" + w + "}";
	}
}
