// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: unit tests and their scores, JSON endpoints under <base>school/.
 * Tables in seed/10_unittest.sql. A test (e_id) of a grade course (g_id, cr_id = e_check = the subject) is taken
 * by classes (unit_test_class, score_status 0 not entered / 1 being entered / 2 confirmed); scores per student.
 */

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ts.server.Ops;

public class UnitTestOps extends Ops {

	/** /schooladmin/semester/list.json?sl_id= : ss_id, ss_name;  /teacher/unittest/list.json?ss_id=&t_myid=&c_id=[&g_id=&cr_id=] */
	public Object http_list(Req req) {
		if (req.path.contains("/semester/")) {
			return query("SELECT ss_id, ss_name FROM semester WHERE sl_id = ? ORDER BY ss_start DESC",
					toLong(req.get("sl_id")));
		}
		int gId = toInt(req.get("g_id"));
		return query("SELECT u.e_id, u.ss_id, u.g_id, u.e_check, u.e_name, g.g_name || s.sj_name AS cr_name,"
				+ " LISTAGG(CAST(c.cl_id AS VARCHAR), ',') WITHIN GROUP (ORDER BY c.cl_id) AS cl_ids,"
				+ " LISTAGG(ct.cl_name, ',') WITHIN GROUP (ORDER BY c.cl_id) AS cl_names,"
				+ " LISTAGG(CAST(c.score_status AS VARCHAR), ',') WITHIN GROUP (ORDER BY c.cl_id) AS score_status"
				+ " FROM unit_test u JOIN grade g ON g.g_id = u.g_id JOIN subject s ON s.sj_id = u.e_check"
				+ " JOIN unit_test_class c ON c.e_id = u.e_id JOIN classtab ct ON ct.cl_id = c.cl_id AND ct.ss_id = u.ss_id"
				+ " WHERE u.ss_id = ? AND u.t_myid = ? AND u.c_id = ? AND (? = 0 OR (u.g_id = ? AND u.e_check = ?))"
				+ " GROUP BY u.e_id, u.ss_id, u.g_id, u.e_check, u.e_name, g.g_name, s.sj_name ORDER BY u.e_id DESC",
				toInt(req.get("ss_id")), toLong(req.get("t_myid")), toLong(req.get("c_id")), gId, gId,
				toInt(req.get("cr_id")));
	}

	/** /dean/cscourse/getMyGradeCourse.json?ss_id=&t_myid= : the teacher's grade courses: cr_name, sj_name = "g_id,cr_id" */
	public Object http_getMyGradeCourse(Req req) {
		return query("SELECT DISTINCT g.g_name || s.sj_name AS cr_name, c.g_id || ',' || t.sj_id AS sj_name"
				+ " FROM teach t JOIN classtab c ON c.cs_id = t.cs_id JOIN grade g ON g.g_id = c.g_id"
				+ " JOIN subject s ON s.sj_id = t.sj_id WHERE c.ss_id = ? AND t.t_myid = ? ORDER BY sj_name",
				toInt(req.get("ss_id")), toLong(req.get("t_myid")));
	}

	/** /dean/cscourse/getClasstabByGradeCourse.json?ss_id=&g_id=&cr_id=&t_myid= : the classes of the grade where the teacher teaches the course */
	public Object http_getClasstabByGradeCourse(Req req) {
		return query("SELECT c.cl_id, c.cl_name FROM classtab c JOIN teach t ON t.cs_id = c.cs_id"
				+ " WHERE c.ss_id = ? AND c.g_id = ? AND t.sj_id = ? AND t.t_myid = ? ORDER BY c.cl_id",
				toInt(req.get("ss_id")), toInt(req.get("g_id")), toInt(req.get("cr_id")), toLong(req.get("t_myid")));
	}

	/** /teacher/unittest/insert.save?c_id=&e_name=&cl_id=(repeated)&ss_id=&g_id=&e_check=&t_myid= */
	public Object http_insert(Req req) {
		long eId = insert("INSERT INTO unit_test (e_name, c_id, ss_id, g_id, e_check, t_myid, e_time) VALUES (?, ?, ?, ?, ?, ?, ?)",
				req.get("e_name"), toLong(req.get("c_id")), toInt(req.get("ss_id")), toInt(req.get("g_id")),
				toInt(req.get("e_check")), toLong(req.get("t_myid")), new Timestamp(System.currentTimeMillis()));
		for (String clId : req.all("cl_id")) {
			update("INSERT INTO unit_test_class (e_id, cl_id, score_status) VALUES (?, ?, 0)", eId, toInt(clId));
		}
		return "{\"success\":true}";
	}

	/** /teacher/unittest/update.save?e_id=&e_name= */
	public Object http_update(Req req) {
		update("UPDATE unit_test SET e_name = ? WHERE e_id = ?", req.get("e_name"), toInt(req.get("e_id")));
		return "{\"success\":true}";
	}

	/** /teacher/unittest/delete.save?e_id= : the test, its classes and scores */
	public Object http_delete(Req req) {
		int eId = toInt(req.get("e_id"));
		update("DELETE FROM unit_test_score WHERE e_id = ?", eId);
		update("DELETE FROM unit_test_class WHERE e_id = ?", eId);
		update("DELETE FROM unit_test WHERE e_id = ?", eId);
		return "{\"success\":true}";
	}

	/** /teacher/unittest/getClasstabScore.json?e_id=&cr_id=&cl_id= : the class's students with score ("" if none) and classrank */
	public Object http_getClasstabScore(Req req) {
		return classScores(toInt(req.get("e_id")), toInt(req.get("cl_id")));
	}

	/** /teacher/unittest/insertScoreBatch.save?e_id=&cr_id=&c_id=&cl_id=&scoreArray=<s_myid>:<score>;... */
	public Object http_insertScoreBatch(Req req) {
		int eId = toInt(req.get("e_id"));
		int clId = toInt(req.get("cl_id"));
		for (String item : req.get("scoreArray").split(";")) {
			String[] pair = item.split(":");
			if (pair.length == 2) {
				update("MERGE INTO unit_test_score (e_id, cl_id, s_myid, score, classrank) KEY (e_id, s_myid) VALUES (?, ?, ?, ?, NULL)", eId, clId,
						toLong(pair[0]), Double.parseDouble(pair[1]));
			}
		}
		update("UPDATE unit_test_class SET score_status = 1 WHERE e_id = ? AND cl_id = ?", eId, clId);
		return "{\"success\":true}";
	}

	/** /teacher/unittest/confirmScore.save?e_id=&cr_id=&cl_id= : ranks the class's scores, marks them confirmed, answers as getClasstabScore */
	public Object http_confirmScore(Req req) {
		int eId = toInt(req.get("e_id"));
		int clId = toInt(req.get("cl_id"));
		update("UPDATE unit_test_score u SET classrank = (SELECT COUNT(*) + 1 FROM unit_test_score o"
				+ " WHERE o.e_id = u.e_id AND o.cl_id = u.cl_id AND o.score > u.score) WHERE e_id = ? AND cl_id = ?",
				eId, clId);
		update("UPDATE unit_test_class SET score_status = 2 WHERE e_id = ? AND cl_id = ?", eId, clId);
		return classScores(eId, clId);
	}

	private List<Map<String, Object>> classScores(int eId, int clId) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : query("SELECT s.s_id, s.s_name, s.s_myid, u.score, u.classrank FROM student s"
				+ " LEFT JOIN unit_test_score u ON u.s_myid = s.s_myid AND u.e_id = ? WHERE s.cl_id = ? ORDER BY s.s_id",
				eId, clId)) {
			if (row.get("score") == null) {
				row.put("score", "");
			}
			rows.add(row);
		}
		return rows;
	}
}
