// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: teaching resources, their evaluations and micro-courses.
 * Tables in seed/10_resource.sql; resource pages (tr_path + n + ".png") and micro-course pages under files/.
 */

import java.sql.Timestamp;

import com.ts.server.Ops;

public class ResourceOps extends Ops {

	private static final String TR_ROW = "SELECT r.tr_id, r.tr_path, r.tr_pages, r.tr_name, c.cl_name, s.sj_name,"
			+ " FORMATDATETIME(r.tr_time, 'yyyy-MM-dd HH:mm') AS tr_time FROM teaching_resource r"
			+ " JOIN classtab c ON c.cs_id = r.cs_id JOIN subject s ON s.sj_id = r.sj_id";

	/** in0 teacher's userMyId, in1 begin, in2 size -> the teacher's own resources, newest first */
	public Object getTeaTrList(String[] in) {
		return query(TR_ROW + " WHERE r.t_myid = ? ORDER BY r.tr_time DESC, r.tr_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 2)), toInt(arg(in, 1)));
	}

	/** in0 cl_id, in1 sj_id (0 = all), in2 begin, in3 size -> the class's resources in the current semester */
	public Object getStuTrList(String[] in) {
		int sjId = toInt(arg(in, 1));
		return query(TR_ROW + " JOIN semester ss ON ss.ss_id = c.ss_id AND ss.ss_current = 1"
				+ " WHERE c.cl_id = ? AND (? = 0 OR r.sj_id = ?) ORDER BY r.tr_time DESC, r.tr_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), sjId, sjId, toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** in0 tr_id, in1 userType, in2 userMyId, in3 content -> success */
	public Object evaluateTr(String[] in) {
		if (one("SELECT tr_id FROM teaching_resource WHERE tr_id = ?", toLong(arg(in, 0))) == null) {
			return null;
		}
		insert("INSERT INTO tr_evaluation (tr_id, userType, myId, content, ev_time) VALUES (?, ?, ?, ?, ?)",
				toLong(arg(in, 0)), toInt(arg(in, 1)), toLong(arg(in, 2)), arg(in, 3),
				new Timestamp(System.currentTimeMillis()));
		return ok();
	}

	/** in0 campusID, in1 begin, in2 size -> mc_url, mc_img, mc_name, t_name, mc_key, mc_time, newest first */
	public Object getMicroCourses(String[] in) {
		return query("SELECT m.mc_id, m.mc_url, m.mc_img, m.mc_name, t.t_name, m.mc_key,"
				+ " FORMATDATETIME(m.mc_time, 'yyyy-MM-dd HH:mm') AS mc_time FROM micro_course m"
				+ " JOIN teacher t ON t.t_myid = m.t_myid WHERE m.c_id = ? ORDER BY m.mc_time DESC, m.mc_id DESC"
				+ " LIMIT ? OFFSET ?", toLong(arg(in, 0)), toInt(arg(in, 2)), toInt(arg(in, 1)));
	}
}
