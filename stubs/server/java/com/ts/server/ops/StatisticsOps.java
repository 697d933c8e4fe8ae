// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: growth-record input statistics and student counts, JSON endpoints under <base>school/.
 * The statistics count, per student, the records teachers entered in the date range [startDay, endDay]:
 *   attendance (attendance_record by at_name: cd 迟到, zt 早退, kk 旷课, bj 病假, sj 事假),
 *   classroom performance (class_performance by cp_type: my 满意, gl 鼓励, rxll 仍需努力, bzx 不专心),
 *   daily performance (common_activity: kjc, sgq, fxpd, zrds, hrhs = the campus's 1st..5th indicator of the
 *   semester in cai_id order, later ones count as the 5th; the app shows only their sum) and
 *   growth comments (stu_growth: shsq).
 * Tables of seed/10_attendance.sql, 10_evaluate.sql, 10_growth.sql; the class of a record is its classtab row.
 */

import java.sql.Date;
import java.time.LocalDate;

import com.ts.server.Ops;

public class StatisticsOps extends Ops {

	private static final String[] KQ = { "cd", "zt", "kk", "bj", "sj" };
	private static final String[] KTBX = { "my", "gl", "rxll", "bzx" };
	private static final String[] PSBX = { "kjc", "sgq", "fxpd", "zrds", "hrhs" };

	/** One row per student and record in the date range: counter, t_myid, s_myid, cl_id, g_id, ss_id (2 parameters: start, end). */
	private static final String ENTRIES = "(SELECT u.counter, u.t_myid, u.s_myid, ct.cl_id, ct.g_id, ct.ss_id FROM ("
			+ "SELECT CASE a.at_name WHEN '迟到' THEN 'cd' WHEN '早退' THEN 'zt' WHEN '旷课' THEN 'kk' WHEN '病假' THEN 'bj'"
			+ " ELSE 'sj' END AS counter, a.t_myid, a.s_myid, a.cs_id, a.ar_date AS d FROM attendance_record a"
			+ " UNION ALL SELECT CASE p.cp_type WHEN 0 THEN 'my' WHEN 1 THEN 'gl' WHEN 2 THEN 'rxll' ELSE 'bzx' END,"
			+ " p.t_myid, s.s_myid, p.csc_id / 100, p.cp_time FROM class_performance p"
			+ " JOIN student s ON POSITION(',' || s.s_myid || ',' IN ',' || p.s_myids || ',') > 0"
			+ " UNION ALL SELECT CASE (SELECT COUNT(*) FROM ca_index x JOIN ca_index i ON x.c_id = i.c_id AND x.ss_id = i.ss_id"
			+ " AND x.cai_id <= i.cai_id WHERE i.cai_id = c.cai_id) WHEN 1 THEN 'kjc' WHEN 2 THEN 'sgq' WHEN 3 THEN 'fxpd'"
			+ " WHEN 4 THEN 'zrds' ELSE 'hrhs' END, c.t_myid, s.s_myid, ct2.cs_id, c.ca_time FROM common_activity c"
			+ " JOIN classtab ct2 ON ct2.cl_id = c.cl_id AND ct2.ss_id = c.ss_id"
			+ " JOIN student s ON POSITION(',' || s.s_myid || ',' IN ',' || c.s_myids || ',') > 0"
			+ " UNION ALL SELECT 'shsq', g.t_myid, g.s_myid, g.cs_id, g.gdate FROM stu_growth g"
			+ ") u JOIN classtab ct ON ct.cs_id = u.cs_id WHERE u.d >= ? AND u.d < ?) e";

	/** /GetStaGradeStuGrowth.json?ss_id=&schoolType=&startDay=&endDay= : per grade of the school: s_id, s_name, the counters */
	public Object http_GetStaGradeStuGrowth(Req req) {
		return query("SELECT g.g_id AS s_id, g.g_name AS s_name, " + counters(KQ, KTBX, PSBX) + " FROM grade g LEFT JOIN "
				+ ENTRIES + " ON e.g_id = g.g_id AND e.ss_id = ? WHERE g.sl_id = (SELECT sl_id FROM semester WHERE ss_id = ?)"
				+ " GROUP BY g.g_id, g.g_name ORDER BY g.g_id", start(req), end(req), toInt(req.get("ss_id")),
				toInt(req.get("ss_id")));
	}

	/** /GetStaClassStuGrowth.json?ss_id=&g_id=&startDay=&endDay= : per class of the grade: s_id (cl_id), s_name, the counters */
	public Object http_GetStaClassStuGrowth(Req req) {
		return query("SELECT c.cl_id AS s_id, c.cl_name AS s_name, " + counters(KQ, KTBX, PSBX) + " FROM classtab c LEFT JOIN "
				+ ENTRIES + " ON e.cl_id = c.cl_id AND e.ss_id = c.ss_id WHERE c.ss_id = ? AND c.g_id = ?"
				+ " GROUP BY c.cl_id, c.cl_name ORDER BY c.cl_id", start(req), end(req), toInt(req.get("ss_id")),
				toInt(req.get("g_id")));
	}

	/** /GetStaStuGrowth.json?cl_id=&startDay=&endDay= : per student of the class: s_name, the counters */
	public Object http_GetStaStuGrowth(Req req) {
		return query("SELECT s.s_name, " + counters(KQ, KTBX, PSBX) + " FROM student s LEFT JOIN " + ENTRIES
				+ " ON e.s_myid = s.s_myid WHERE s.cl_id = ? GROUP BY s.s_myid, s.s_name ORDER BY s.s_id", start(req),
				end(req), toInt(req.get("cl_id")));
	}

	/** /GetStaStuGrowthInput.json?ss_id=&schoolType=&sl_id=&startDay=&endDay= : per teacher: t_no, t_name, hj, kq, ktbx, psbx, shsq */
	public Object http_GetStaStuGrowthInput(Req req) {
		return query("SELECT t.t_no, t.t_name, " + sum("hj", "cd", "zt", "kk", "bj", "sj", "my", "gl", "rxll", "bzx", "kjc",
				"sgq", "fxpd", "zrds", "hrhs", "shsq") + ", " + sum("kq", KQ) + ", " + sum("ktbx", KTBX) + ", "
				+ sum("psbx", PSBX) + ", " + sum("shsq", "shsq") + " FROM teacher t LEFT JOIN " + ENTRIES
				+ " ON e.t_myid = t.t_myid AND e.ss_id = ? WHERE t.sl_id = ? GROUP BY t.t_myid, t.t_no, t.t_name"
				+ " ORDER BY t.t_no", start(req), end(req), toInt(req.get("ss_id")), toLong(req.get("sl_id")));
	}

	/** /table/classtable/stucount.json?ss_id=&st_id= : per class of the semester (schools of that type): g_id, g_name, cl_name, m, w */
	public Object http_stucount(Req req) {
		return query("SELECT c.g_id, g.g_name, c.cl_name, SUM(CASE WHEN s.s_sex = '男' THEN 1 ELSE 0 END) AS m,"
				+ " SUM(CASE WHEN s.s_sex = '女' THEN 1 ELSE 0 END) AS w FROM classtab c JOIN grade g ON g.g_id = c.g_id"
				+ " JOIN campus cp ON cp.c_id = c.c_id JOIN school sc ON sc.sl_id = cp.sl_id"
				+ " LEFT JOIN student s ON s.cl_id = c.cl_id WHERE c.ss_id = ? AND sc.schoolType = ?"
				+ " GROUP BY c.g_id, g.g_name, c.cl_id, c.cl_name ORDER BY c.g_id, c.cl_id", toInt(req.get("ss_id")),
				toInt(req.get("st_id")));
	}

	/** each counter of the groups as a column, plus shsq */
	private static String counters(String[]... groups) {
		StringBuilder sb = new StringBuilder();
		for (String[] group : groups) {
			for (String c : group) {
				sb.append(sum(c, c)).append(", ");
			}
		}
		return sb.append(sum("shsq", "shsq")).toString();
	}

	private static String sum(String alias, String... counters) {
		return "SUM(CASE WHEN e.counter IN ('" + String.join("','", counters) + "') THEN 1 ELSE 0 END) AS " + alias;
	}

	private static Date start(Req req) {
		return Date.valueOf(req.get("startDay"));
	}

	private static Date end(Req req) {
		return Date.valueOf(LocalDate.parse(req.get("endDay")).plusDays(1));
	}
}
