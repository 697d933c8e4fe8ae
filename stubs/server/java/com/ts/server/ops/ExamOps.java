// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: exams — arrangement and invigilation, scores, score warnings.
 * Tables in seed/10_exams.sql. Total scores and ranks are computed from exam_score: class rank among the
 * students of the same class, grade rank among everyone who sat the exam (an exam belongs to one grade).
 */

import java.util.List;
import java.util.Map;

import com.ts.server.Ops;

public class ExamOps extends Ops {

	/** Per exam and student: the total score and its class and grade ranks. */
	private static final String TOTALS = "(SELECT sc.e_id, sc.s_myid, SUM(sc.cr_score) AS score,"
			+ " RANK() OVER (PARTITION BY sc.e_id, st.cl_id ORDER BY SUM(sc.cr_score) DESC) AS cl_rank,"
			+ " RANK() OVER (PARTITION BY sc.e_id ORDER BY SUM(sc.cr_score) DESC) AS g_rank"
			+ " FROM exam_score sc JOIN student st ON st.s_myid = sc.s_myid GROUP BY sc.e_id, sc.s_myid, st.cl_id)";

	// ---- arrangement

	/** in0 campusID, in1 ssid, in2 teacher's myid -> e_id, e_name of the semester's exams the teacher invigilates */
	public Object myInvigilateExamList(String[] in) {
		return query("SELECT e_id, e_name FROM exam WHERE c_id = ? AND ss_id = ?"
				+ " AND e_id IN (SELECT e_id FROM exam_invigilate WHERE t_myid = ?) ORDER BY e_time DESC",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)));
	}

	/** in0 campusID, in1 cl_id, in2 student's myid -> e_id, e_name of the exams the student has a seat in */
	public Object getStuArrangedExam(String[] in) {
		return query("SELECT e.e_id, e.e_name FROM exam e JOIN exam_seat s ON s.e_id = e.e_id WHERE e.c_id = ?"
				+ " AND s.s_myid = ? AND e.g_id IN (SELECT g_id FROM classtab WHERE cl_id = ?) ORDER BY e.e_time DESC",
				toLong(arg(in, 0)), toLong(arg(in, 2)), toLong(arg(in, 1)));
	}

	/** in0 campusID, in1 ssid, in2 e_id, in3 teacher's myid -> the teacher's slots: testdate, starttime, endtime, er_name, r_name, cr_name, t_name (all invigilators of the slot) */
	public Object getTeaInvigilate(String[] in) {
		return query("SELECT c.testdate, c.starttime, c.endtime, r.er_name, r.r_name, sj.sj_name AS cr_name,"
				+ " (SELECT LISTAGG(t.t_name, ',') WITHIN GROUP (ORDER BY t.t_myid) FROM exam_invigilate i2"
				+ " JOIN teacher t ON t.t_myid = i2.t_myid WHERE i2.e_id = i.e_id AND i2.sj_id = i.sj_id AND i2.er_id = i.er_id) AS t_name"
				+ " FROM exam_invigilate i JOIN exam e ON e.e_id = i.e_id JOIN exam_course c ON c.e_id = i.e_id AND c.sj_id = i.sj_id"
				+ " JOIN exam_room r ON r.er_id = i.er_id JOIN subject sj ON sj.sj_id = i.sj_id"
				+ " WHERE e.c_id = ? AND e.ss_id = ? AND i.e_id = ? AND i.t_myid = ? ORDER BY c.testdate, c.starttime",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)), toLong(arg(in, 3)));
	}

	/** in0 campusID, in1 ssid, in2 e_id, in3 student's myid, in4 g_id -> er_name, er_no, r_name of the student's seat */
	public Object getStuExamRoom(String[] in) {
		return one("SELECT r.er_name, s.er_no, r.r_name FROM exam_seat s JOIN exam_room r ON r.er_id = s.er_id"
				+ " JOIN exam e ON e.e_id = s.e_id WHERE e.c_id = ? AND e.ss_id = ? AND s.e_id = ? AND s.s_myid = ? AND e.g_id = ?",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)), toLong(arg(in, 3)), toLong(arg(in, 4)));
	}

	/** in0 campusID, in1 ssid, in2 e_id, in3 student's myid, in4 g_id -> the timetable: cr_name, testdate, starttime, endtime */
	public Object getStuExamTimeList(String[] in) {
		return query("SELECT sj.sj_name AS cr_name, c.testdate, c.starttime, c.endtime FROM exam_course c"
				+ " JOIN exam e ON e.e_id = c.e_id JOIN subject sj ON sj.sj_id = c.sj_id WHERE e.c_id = ? AND e.ss_id = ?"
				+ " AND c.e_id = ? AND EXISTS (SELECT 1 FROM exam_seat s WHERE s.e_id = c.e_id AND s.s_myid = ?) AND e.g_id = ?"
				+ " ORDER BY c.testdate, c.starttime",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)), toLong(arg(in, 3)), toLong(arg(in, 4)));
	}

	/** in0 campusID, in1 cl_id -> the exams of the class's grade, latest first: e_id, e_name, e_time, e_EndTime */
	public Object getStuExam(String[] in) {
		return query("SELECT e_id, e_name, e_time, e_EndTime FROM exam WHERE c_id = ?"
				+ " AND g_id IN (SELECT g_id FROM classtab WHERE cl_id = ?) ORDER BY e_time DESC",
				toLong(arg(in, 0)), toLong(arg(in, 1)));
	}

	/** in0 e_id, in1 cl_id, in2 name filter (may be empty) -> the class's seats: s_name, er_no, er_name, r_name */
	public Object classtabExamroomStuArrg(String[] in) {
		return query("SELECT st.s_name, s.er_no, r.er_name, r.r_name FROM exam_seat s JOIN student st ON st.s_myid = s.s_myid"
				+ " JOIN exam_room r ON r.er_id = s.er_id WHERE s.e_id = ? AND st.cl_id = ? AND st.s_name LIKE ?"
				+ " ORDER BY r.er_id, s.er_no", toLong(arg(in, 0)), toLong(arg(in, 1)), "%" + arg(in, 2).trim() + "%");
	}

	/** GET ...servlet/getInvigilateSummary?e_id=&ss_id=&c_id= -> an HTML page of every slot of the exam and its invigilators */
	public Object http_getInvigilateSummary(Req req) {
		long eId = toLong(req.get("e_id"));
		Map<String, Object> exam = one("SELECT e_name FROM exam WHERE e_id = ? AND ss_id = ? AND c_id = ?",
				eId, toLong(req.get("ss_id")), toLong(req.get("c_id")));
		List<Map<String, Object>> rows = query("SELECT c.testdate, c.starttime, c.endtime, sj.sj_name, r.er_name, r.r_name,"
				+ " COALESCE((SELECT LISTAGG(t.t_name, ',') WITHIN GROUP (ORDER BY t.t_myid) FROM exam_invigilate i"
				+ " JOIN teacher t ON t.t_myid = i.t_myid WHERE i.e_id = c.e_id AND i.sj_id = c.sj_id AND i.er_id = r.er_id), '') AS t_name"
				+ " FROM exam_course c JOIN exam_room r ON r.e_id = c.e_id JOIN subject sj ON sj.sj_id = c.sj_id"
				+ " WHERE c.e_id = ? ORDER BY c.testdate, c.starttime, r.er_id", eId);
		String name = exam == null ? "" : (String) exam.get("e_name");
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + name + "监考汇总</title></head><body>");
		html.append("<h3>").append(name).append("监考汇总</h3>");
		if (exam == null || rows.isEmpty()) {
			return html.append("<p>暂无监考安排</p></body></html>").toString();
		}
		html.append("<table border=\"1\"><tr><th>日期</th><th>时间</th><th>科目</th><th>考场</th><th>地点</th><th>监考教师</th></tr>");
		for (Map<String, Object> r : rows) {
			html.append("<tr><td>").append(r.get("testdate")).append("</td><td>").append(hhmm(r.get("starttime")))
					.append('-').append(hhmm(r.get("endtime"))).append("</td><td>").append(r.get("sj_name"))
					.append("</td><td>").append(r.get("er_name")).append("</td><td>").append(r.get("r_name"))
					.append("</td><td>").append(r.get("t_name")).append("</td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	// ---- scores

	/** in0 campusID, in1 cl_id, in2 student's myid -> the exams with the student's scores, latest first: e_id, e_name, e_time, e_EndTime */
	public Object getStuScoreExam(String[] in) {
		return query("SELECT e_id, e_name, e_time, e_EndTime FROM exam WHERE c_id = ? AND g_id IN (SELECT g_id FROM classtab WHERE cl_id = ?)"
				+ " AND e_id IN (SELECT e_id FROM exam_score WHERE s_myid = ?) ORDER BY e_time DESC",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)));
	}

	/** in0 campusID, in1 e_id, in2 cl_id, in3 s_myid ("" = whole class) -> a row per student and subject:
	 * s_myid, s_name, cr_name, cr_score, score (total), cl_rank, g_rank */
	public Object getStuExamScores(String[] in) {
		long me = toLong(arg(in, 3));
		return query("SELECT sc.s_myid, st.s_name, sj.sj_name AS cr_name, sc.cr_score, t.score, t.cl_rank, t.g_rank"
				+ " FROM exam_score sc JOIN student st ON st.s_myid = sc.s_myid JOIN subject sj ON sj.sj_id = sc.sj_id"
				+ " JOIN " + TOTALS + " t ON t.e_id = sc.e_id AND t.s_myid = sc.s_myid JOIN exam e ON e.e_id = sc.e_id"
				+ " WHERE e.c_id = ? AND sc.e_id = ? AND st.cl_id = ? AND (? = 0 OR sc.s_myid = ?) ORDER BY sc.s_myid, sc.sj_id",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)), me, me);
	}

	/** in0 campusID, in1 cl_id, in2 ss_id, in3 student's myid -> the student's subject scores of the semester's exams, latest exam
	 * first, rows of one exam together: e_id, e_name, cr_name, score, classRank, gradeRank, max (top score of the grade) */
	public Object getStuScoreList(String[] in) {
		return query("SELECT e.e_id, e.e_name, sj.sj_name AS cr_name, r.cr_score AS score, r.classRank, r.gradeRank, r.top AS \"max\""
				+ " FROM (SELECT sc.e_id, sc.s_myid, sc.sj_id, sc.cr_score,"
				+ " RANK() OVER (PARTITION BY sc.e_id, sc.sj_id, st.cl_id ORDER BY sc.cr_score DESC) AS classRank,"
				+ " RANK() OVER (PARTITION BY sc.e_id, sc.sj_id ORDER BY sc.cr_score DESC) AS gradeRank,"
				+ " MAX(sc.cr_score) OVER (PARTITION BY sc.e_id, sc.sj_id) AS top"
				+ " FROM exam_score sc JOIN student st ON st.s_myid = sc.s_myid) r"
				+ " JOIN exam e ON e.e_id = r.e_id JOIN subject sj ON sj.sj_id = r.sj_id"
				+ " WHERE e.c_id = ? AND e.g_id IN (SELECT g_id FROM classtab WHERE cl_id = ?) AND e.ss_id = ? AND r.s_myid = ?"
				+ " ORDER BY e.e_time DESC, e.e_id, r.sj_id",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)), toLong(arg(in, 3)));
	}

	// ---- score warnings

	/** in0 schoolID, in1 cl_id -> the class's students in its latest exam: e_name, s_id, s_name, ew_type, rankChange.
	 * rankChange = grade rank in the exam before minus grade rank now ("+2" rose two places, "0" when there is no
	 * exam before); ew_type by the places dropped: none 0 正常, 1 轻微, 2 普通, 3 or more 严重. */
	public Object getClsExamWarning(String[] in) {
		long clId = toLong(arg(in, 1));
		List<Map<String, Object>> exams = query("SELECT e.e_id, e.e_name FROM exam e JOIN campus c ON c.c_id = e.c_id WHERE c.sl_id = ?"
				+ " AND e.e_id IN (SELECT sc.e_id FROM exam_score sc JOIN student st ON st.s_myid = sc.s_myid WHERE st.cl_id = ?)"
				+ " ORDER BY e.e_time DESC LIMIT 2", toLong(arg(in, 0)), clId);
		if (exams.isEmpty()) {
			return null;
		}
		Object before = exams.size() > 1 ? exams.get(1).get("e_id") : 0;
		List<Map<String, Object>> rows = query("SELECT st.s_id, st.s_name, t.g_rank, p.g_rank AS before_rank FROM " + TOTALS + " t"
				+ " JOIN student st ON st.s_myid = t.s_myid LEFT JOIN " + TOTALS + " p ON p.s_myid = t.s_myid AND p.e_id = ?"
				+ " WHERE t.e_id = ? AND st.cl_id = ? ORDER BY st.s_id", before, exams.get(0).get("e_id"), clId);
		for (Map<String, Object> r : rows) {
			Object b = r.remove("before_rank");
			long now = ((Number) r.remove("g_rank")).longValue();
			long change = b == null ? 0 : ((Number) b).longValue() - now;
			r.put("e_name", exams.get(0).get("e_name"));
			r.put("ew_type", String.valueOf(change >= 0 ? 0 : Math.min(3, -change)));
			r.put("rankChange", change > 0 ? "+" + change : String.valueOf(change));
		}
		return rows;
	}

	/** in0 student's myid, in1 ss_id -> the student's exams of the semester in date order: e_id, e_name, g_rank, cl_rank */
	public Object getStuExamRanks(String[] in) {
		return query("SELECT e.e_id, e.e_name, t.g_rank, t.cl_rank FROM " + TOTALS + " t JOIN exam e ON e.e_id = t.e_id"
				+ " WHERE t.s_myid = ? AND e.ss_id = ? ORDER BY e.e_time", toLong(arg(in, 0)), toLong(arg(in, 1)));
	}

	/** in0 campusID, in1 e_id, in2 student's myid, in3 ss_id -> the student's subject scores: cr_name, cr_score */
	public Object getStuScoreDetai(String[] in) {
		return query("SELECT sj.sj_name AS cr_name, sc.cr_score FROM exam_score sc JOIN exam e ON e.e_id = sc.e_id"
				+ " JOIN subject sj ON sj.sj_id = sc.sj_id WHERE e.c_id = ? AND sc.e_id = ? AND sc.s_myid = ? AND e.ss_id = ?"
				+ " ORDER BY sc.sj_id", toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)), toLong(arg(in, 3)));
	}

	private static String hhmm(Object t) {
		int v = ((Number) t).intValue();
		return String.format("%02d:%02d", v / 100, v % 100);
	}
}
