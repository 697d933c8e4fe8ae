// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: login by school account (login) and by global id (loginById).
 * Accounts are rows of table account (seed/00_core.sql); the MD5 password is compared without regard to case.
 * An unknown account or a wrong password answers nothing (null -> empty <out/>: the app's login fails).
 */

import java.util.LinkedHashMap;
import java.util.Map;

import com.ts.server.Ops;

public class LoginOps extends Ops {

	/** in0 schoolID, in1 userID, in2 MD5 password, in3 tloginlen, in4 sloginlen (the lengths are not needed here) */
	public Object login(String[] in) {
		Map<String, Object> acc = one("SELECT * FROM account WHERE sl_id = ? AND userID = ?", toLong(arg(in, 0)), arg(in, 1));
		if (acc == null || !String.valueOf(acc.get("pwd")).equalsIgnoreCase(arg(in, 2))) {
			return null;
		}
		return user(acc);
	}

	/** in0 global login id, in1 MD5 password; also answers userPwd (the stored MD5), t_loginLen, s_loginLen, isOnduty */
	public Object loginById(String[] in) {
		Map<String, Object> acc = one("SELECT * FROM account WHERE login_id = ?", arg(in, 0));
		if (acc == null || !String.valueOf(acc.get("pwd")).equalsIgnoreCase(arg(in, 1))) {
			return null;
		}
		Map<String, Object> u = user(acc);
		Map<String, Object> school = one("SELECT tloginlen, sloginlen FROM school WHERE sl_id = ?", acc.get("sl_id"));
		u.put("userPwd", acc.get("pwd"));
		u.put("t_loginLen", school.get("tloginlen"));
		u.put("s_loginLen", school.get("sloginlen"));
		u.put("isOnduty", acc.get("isOnduty"));
		return u;
	}

	/** The session fields of an account: teacher (1), student (2) or parent (4, acting for the first child). */
	private Map<String, Object> user(Map<String, Object> acc) {
		int type = ((Number) acc.get("userType")).intValue();
		Object myid = acc.get("myid");
		Map<String, Object> person;
		if (type == 1) {
			person = one("SELECT t_myid AS userMyId, 0 AS fID, t_name AS userName, t_photo AS photo, c_id FROM teacher"
					+ " WHERE t_myid = ?", myid);
		} else if (type == 2) {
			person = one("SELECT s_myid AS userMyId, 0 AS fID, s_name AS userName, s_photo AS photo, c_id, cl_id"
					+ " FROM student WHERE s_myid = ?", myid);
		} else {
			person = one("SELECT s.s_myid AS userMyId, f.f_myid AS fID, f.f_name AS userName, f.f_photo AS photo,"
					+ " s.c_id, s.cl_id FROM family f JOIN family_student fs ON fs.f_myid = f.f_myid"
					+ " JOIN student s ON s.s_myid = fs.s_myid WHERE f.f_myid = ? ORDER BY s.s_myid", myid);
		}
		Map<String, Object> school = one("SELECT s.sl_id, s.schoolType, s.sl_name, c.c_id, c.c_name FROM campus c"
				+ " JOIN school s ON s.sl_id = c.sl_id WHERE c.c_id = ?", person.get("c_id"));
		Map<String, Object> semester = one("SELECT ss_id, ss_name FROM semester WHERE sl_id = ? AND ss_current = 1",
				school.get("sl_id"));
		Object ssid = semester == null ? null : semester.get("ss_id");
		Map<String, Object> cls = type == 1
				? one("SELECT cl_id, g_id FROM classtab WHERE t_myid = ? AND ss_id = ? ORDER BY cs_id", myid, ssid)
				: one("SELECT cl_id, g_id FROM classtab WHERE cl_id = ? AND ss_id = ?", person.get("cl_id"), ssid);
		Map<String, Object> u = new LinkedHashMap<>();
		u.put("schoolID", school.get("sl_id"));
		u.put("schoolType", school.get("schoolType"));
		u.put("schoolName", school.get("sl_name"));
		u.put("campusID", school.get("c_id"));
		u.put("campusName", school.get("c_name"));
		u.put("userID", acc.get("userID"));
		u.put("userMyId", person.get("userMyId"));
		u.put("fID", person.get("fID"));
		u.put("userName", person.get("userName"));
		u.put("userType", type);
		u.put("userRole", acc.get("userRole"));
		u.put("ssid", ssid);
		u.put("ssName", semester == null ? null : semester.get("ss_name"));
		u.put("photo", person.get("photo"));
		u.put("cl_id", cls == null ? null : cls.get("cl_id"));
		u.put("g_id", cls == null ? null : cls.get("g_id"));
		return u;
	}
}
