// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

import com.ts.server.Ops;

/*
 * School server stand-in: the teacher and student directory. Tables in seed/00_core.sql and
 * seed/10_directory.sql. Filters given as 0 mean all.
 */
public class DirectoryOps extends Ops {

	/** in0 campusID -> d_ID, d_Name */
	public Object getDepList(String[] in) {
		return query("SELECT d_ID, d_Name FROM dir_dept WHERE c_id = ? ORDER BY d_ID", toLong(arg(in, 0)));
	}

	/** in0 campusID -> ff_key, ff_Name */
	public Object getTeaStausList(String[] in) {
		return query("SELECT ff_key, ff_Name FROM dir_status WHERE c_id = ? ORDER BY ff_key", toLong(arg(in, 0)));
	}

	/** in0 campusID, in1 d_ID, in2 sj_id, in3 ff_key, in4 name key, in5 begin, in6 size -> t_Photo, t_Name, t_No, t_Mobil1 */
	public Object searchTeaList(String[] in) {
		int dep = toInt(arg(in, 1)), sj = toInt(arg(in, 2)), status = toInt(arg(in, 3));
		return query("SELECT t.t_photo AS t_Photo, t.t_name AS t_Name, t.t_no AS t_No, t.t_tel AS t_Mobil1"
				+ " FROM teacher t LEFT JOIN dir_teacher d ON d.t_myid = t.t_myid WHERE t.c_id = ?"
				+ " AND (? = 0 OR d.d_ID = ?) AND (? = 0 OR t.sj_id = ?) AND (? = 0 OR d.ff_key = ?) AND t.t_name LIKE ?"
				+ " ORDER BY t.t_no LIMIT ? OFFSET ?", toLong(arg(in, 0)), dep, dep, sj, sj, status, status,
				"%" + arg(in, 4).trim() + "%", toInt(arg(in, 6)), toInt(arg(in, 5)));
	}

	/**
	 * in0 campusID, in1 g_id, in2 cl_id, in3 ssid -> the class's teachers: t_Photo, t_Name, t_No, t_Mobil1, cr_id,
	 * cr_name; the head teacher first with cr_id 0
	 */
	public Object getMyTeachers(String[] in) {
		String cols = "SELECT t.t_photo AS t_Photo, t.t_name AS t_Name, t.t_no AS t_No, t.t_tel AS t_Mobil1, ";
		String cls = " WHERE c.c_id = ? AND c.g_id = ? AND c.cl_id = ? AND c.ss_id = ?";
		Object[] a = { toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 2)), toInt(arg(in, 3)) };
		return query(cols + "0 AS cr_id, '班主任' AS cr_name FROM classtab c JOIN teacher t ON t.t_myid = c.t_myid" + cls
				+ " UNION ALL " + cols + "s.sj_id AS cr_id, s.sj_name AS cr_name FROM classtab c"
				+ " JOIN teach h ON h.cs_id = c.cs_id JOIN teacher t ON t.t_myid = h.t_myid JOIN subject s ON s.sj_id = h.sj_id"
				+ cls + " ORDER BY cr_id", a[0], a[1], a[2], a[3], a[0], a[1], a[2], a[3]);
	}

	/** in0 campusID, in1 ssid -> the grades having classes: g_id, g_name */
	public Object getGradeBySchool(String[] in) {
		return query("SELECT g_id, g_name FROM grade WHERE g_id IN (SELECT g_id FROM classtab WHERE c_id = ? AND ss_id = ?)"
				+ " ORDER BY g_id", toLong(arg(in, 0)), toInt(arg(in, 1)));
	}

	/** in0 campusID, in1 ssid, in2 g_id -> cl_id, cl_name */
	public Object getGradeClassTab(String[] in) {
		return query("SELECT cl_id, cl_name FROM classtab WHERE c_id = ? AND ss_id = ? AND g_id = ? ORDER BY cl_id",
				toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 2)));
	}

	/**
	 * in0 campusID, in1 ssid, in2 g_id, in3 cl_id, in4 status (students have none: not used), in5 key, in6 begin,
	 * in7 size -> s_photo, s_name, s_id, f_tel (parents' phones, comma-separated)
	 */
	public Object searchStuList(String[] in) {
		int g = toInt(arg(in, 2)), cl = toInt(arg(in, 3));
		String key = "%" + arg(in, 5).trim() + "%";
		return query("SELECT s.s_photo, s.s_name, s.s_id, COALESCE((SELECT LISTAGG(f.f_tel, ',') WITHIN GROUP"
				+ " (ORDER BY f.f_myid) FROM family f JOIN family_student fs ON fs.f_myid = f.f_myid"
				+ " WHERE fs.s_myid = s.s_myid), '') AS f_tel FROM student s JOIN classtab c ON c.cl_id = s.cl_id"
				+ " WHERE c.c_id = ? AND c.ss_id = ? AND (? = 0 OR c.g_id = ?) AND (? = 0 OR c.cl_id = ?)"
				+ " AND (s.s_name LIKE ? OR CAST(s.s_id AS VARCHAR) LIKE ?) ORDER BY s.s_id LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 1)), g, g, cl, cl, key, key, toInt(arg(in, 7)), toInt(arg(in, 6)));
	}
}
