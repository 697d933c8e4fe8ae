// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: operations on the core tables that many features call (classes, semesters,
 * subjects, a class's students). Tables in seed/00_core.sql.
 */

import com.ts.server.Ops;

public class CoreOps extends Ops {

	/** in0 campusID, in1 ssid, in2 teacher's userMyId -> the classes the teacher heads or teaches: cs_id, cl_id, cl_name, g_id, g_name */
	public Object getMyClasstab(String[] in) {
		long myid = toLong(arg(in, 2));
		return query("SELECT c.cs_id, c.cl_id, c.cl_name, c.g_id, g.g_name FROM classtab c JOIN grade g ON g.g_id = c.g_id"
				+ " WHERE c.c_id = ? AND c.ss_id = ? AND (c.t_myid = ? OR c.cs_id IN (SELECT cs_id FROM teach WHERE t_myid = ?))"
				+ " ORDER BY c.g_id, c.cl_id", toLong(arg(in, 0)), toLong(arg(in, 1)), myid, myid);
	}

	/** in0 schoolID, in1 1 (meaning unknown, not used) -> ss_id, ss_name, latest first */
	public Object getSemesters(String[] in) {
		return query("SELECT ss_id, ss_name FROM semester WHERE sl_id = ? ORDER BY ss_start DESC", toLong(arg(in, 0)));
	}

	/** in0 schoolID -> sj_id, sj_name */
	public Object getSchoolSubject(String[] in) {
		return query("SELECT sj_id, sj_name FROM subject WHERE sl_id = ? ORDER BY sj_id", toLong(arg(in, 0)));
	}

	/** in0 cl_id, in1 key (part of the name or student number, may be empty) -> s_myid, s_name, s_id, s_photo, f_tel (parents' phones, comma-separated) */
	public Object searchMyStuList(String[] in) {
		String key = "%" + arg(in, 1).trim() + "%";
		return query("SELECT s.s_myid, s.s_name, s.s_id, s.s_photo, COALESCE((SELECT LISTAGG(f.f_tel, ',')"
				+ " WITHIN GROUP (ORDER BY f.f_myid) FROM family f JOIN family_student fs ON fs.f_myid = f.f_myid"
				+ " WHERE fs.s_myid = s.s_myid), '') AS f_tel FROM student s"
				+ " WHERE s.cl_id = ? AND (s.s_name LIKE ? OR CAST(s.s_id AS VARCHAR) LIKE ?) ORDER BY s.s_id",
				toLong(arg(in, 0)), key, key);
	}
}
