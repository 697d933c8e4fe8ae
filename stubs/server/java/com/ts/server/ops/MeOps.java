// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: my profile and account — profile rows, campuses, children, password, electronic
 * signature (upload and read back) and the phone app's latest version. Tables in seed/10_me.sql and 00_core.sql.
 */

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import com.ts.server.Ops;

public class MeOps extends Ops {

	/** in0 id (the parent's fID for parents, else userMyId), in1 userType -> the profile as key/value entries, keys as
	 * the app's arrays teacher_info_type (t_no, t_name, t_sex, sj_name, t_tel), student_info_type (s_id, s_name, s_sex,
	 * cl_name, s_tel), family_info_type (f_tel, f_name) */
	public Object getUserInfo(String[] in) {
		long id = toLong(arg(in, 0));
		int type = toInt(arg(in, 1));
		Map<String, Object> row;
		if (type == 1) {
			row = one("SELECT t.t_no, t.t_name, t.t_sex, s.sj_name, t.t_tel FROM teacher t"
					+ " LEFT JOIN subject s ON s.sj_id = t.sj_id WHERE t.t_myid = ?", id);
		} else if (type == 2) {
			row = one("SELECT s.s_id, s.s_name, s.s_sex, (SELECT c.cl_name FROM classtab c WHERE c.cl_id = s.cl_id"
					+ " ORDER BY c.ss_id DESC LIMIT 1) AS cl_name, s.s_tel FROM student s WHERE s.s_myid = ?", id);
		} else {
			row = one("SELECT f_tel, f_name FROM family WHERE f_myid = ?", id);
		}
		if (row == null) {
			return null;
		}
		Entries e = new Entries();
		e.putAll(row);
		return e;
	}

	/** in0 schoolID, in1 teacher's userMyId -> the campuses the teacher works at: c_ID, c_Name */
	public Object getMyCampusList(String[] in) {
		return query("SELECT c.c_id AS c_ID, c.c_name AS c_Name FROM campus c JOIN teacher_campus tc ON tc.c_id = c.c_id"
				+ " WHERE c.sl_id = ? AND tc.t_myid = ? ORDER BY c.c_id", toLong(arg(in, 0)), toLong(arg(in, 1)));
	}

	/** in0 the parent's fID -> the children: myId, name (the parent's role for that child, "<child>的家长") */
	public Object getMyChildren(String[] in) {
		return query("SELECT s.s_myid AS myId, s.s_name || '的家长' AS name FROM family_student fs"
				+ " JOIN student s ON s.s_myid = fs.s_myid WHERE fs.f_myid = ? ORDER BY s.s_myid", toLong(arg(in, 0)));
	}

	/** in0 myid (fID for parents), in1 userType, in2 new password (MD5), in3 old password (MD5): refused (success
	 * "false") when it is not the account's */
	public Object updatePwd(String[] in) {
		if (update("UPDATE account SET pwd = ? WHERE myid = ? AND userType = ? AND LOWER(pwd) = LOWER(?)", arg(in, 2),
				toLong(arg(in, 0)), toInt(arg(in, 1)), arg(in, 3)) == 0) {
			Entries e = new Entries();
			e.put("success", "false");
			return e;
		}
		return ok();
	}

	/** in0 userType, in1 userMyId -> signature (the uploaded picture, Base64); nothing when none was uploaded */
	public Object getMySignature(String[] in) {
		Map<String, Object> row = one("SELECT signature FROM signature WHERE userType = ? AND myid = ?",
				toInt(arg(in, 0)), toLong(arg(in, 1)));
		if (row == null) {
			return null;
		}
		Entries e = new Entries();
		e.putAll(row);
		return e;
	}

	/** POST multipart servlet/AddSignature?myId=&myType= with the picture in part "file": becomes the user's signature */
	public Object http_AddSignature(Req req) throws Exception {
		String path = req.files.get("file");
		if (path == null) {
			throw new IllegalArgumentException("no file part");
		}
		String picture = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(filesDir(), path).toPath()));
		update("MERGE INTO signature (userType, myid, signature) KEY (userType, myid) VALUES (?, ?, ?)",
				toInt(req.get("myType")), toLong(req.get("myId")), picture);
		return "success";
	}

	/** no parameters -> version_code, url (the APK, served under plat/) of the latest phone app */
	public Object getPhoneVersion(String[] in) {
		return one("SELECT version_code, url FROM phone_version ORDER BY version_code DESC LIMIT 1");
	}
}
