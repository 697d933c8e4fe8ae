// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: online Q&A. Question lists, answers and ratings; the uploads
 * AddQuestion / AddAnswer record a question / an answer with the pictures sent. Tables in seed/10_qa.sql.
 */

import com.ts.server.Ops;

public class QaOps extends Ops {

	private static final String QUESTION = "SELECT q.qid, q.qtitle, q.qtime, q.qcontent, q.qpic, q.subjectid, q.st_id,"
			+ " (SELECT COUNT(*) FROM answer a WHERE a.qid = q.qid) AS count FROM question q ";

	/** no parameters -> st_id, st_name */
	public Object getSchoolType(String[] in) {
		return query("SELECT st_id, st_name FROM qa_type ORDER BY st_id");
	}

	/** no parameters -> st_id, subjectid, subjname */
	public Object getQASubj(String[] in) {
		return query("SELECT st_id, subjectid, subjname FROM qa_subject ORDER BY st_id, subjectid");
	}

	/** in0 st_id (0 = all), in1 subjectid (0 = all), in2 begin, in3 size -> questions, newest first */
	public Object getQuestionList(String[] in) {
		int st = toInt(arg(in, 0)), subj = toInt(arg(in, 1));
		return query(QUESTION + "WHERE (? = 0 OR q.st_id = ?) AND (? = 0 OR q.subjectid = ?)"
				+ " ORDER BY q.qtime DESC, q.qid DESC LIMIT ? OFFSET ?", st, st, subj, subj, toInt(arg(in, 3)),
				toInt(arg(in, 2)));
	}

	/** in0 userMyId, in1 userType, in2 begin, in3 size -> the questions the user asked */
	public Object getMyQuestionList(String[] in) {
		return query(QUESTION + "WHERE q.myId = ? AND q.myType = ? ORDER BY q.qtime DESC, q.qid DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** in0 schoolID, in1 teacher's userMyId, in2 begin, in3 size -> the school's questions of the teacher's duty subjects */
	public Object getSchoolDutyQuestion(String[] in) {
		return query(QUESTION + "WHERE q.sl_id = ? AND q.subjectid IN (SELECT subjectid FROM qa_duty WHERE t_myid = ?)"
				+ " ORDER BY q.qtime DESC, q.qid DESC LIMIT ? OFFSET ?", toLong(arg(in, 0)), toLong(arg(in, 1)),
				toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/**
	 * in0 userMyId, in1 userType, in2 qID -> the answers, oldest first: aID, myName, myPhoto, aTime, aContent, aPic,
	 * isOnDuty (1 = answered by a teacher on duty for the subject), isRead (1 = this user has rated the answer)
	 */
	public Object getAllAnswers(String[] in) {
		return query("SELECT a.aID, CASE WHEN a.myType = 1 THEN t.t_name ELSE s.s_name END AS myName,"
				+ " CASE WHEN a.myType = 1 THEN t.t_photo ELSE s.s_photo END AS myPhoto, a.aTime, a.aContent, a.aPic,"
				+ " CASE WHEN a.myType = 1 AND EXISTS (SELECT 1 FROM qa_duty d WHERE d.t_myid = a.myId"
				+ " AND d.subjectid = q.subjectid) THEN 1 ELSE 0 END AS isOnDuty,"
				+ " CASE WHEN EXISTS (SELECT 1 FROM qa_evaluation e WHERE e.aID = a.aID AND e.myId = ? AND e.myType = ?)"
				+ " THEN 1 ELSE 0 END AS isRead"
				+ " FROM answer a JOIN question q ON q.qid = a.qid LEFT JOIN teacher t ON a.myType = 1 AND t.t_myid = a.myId"
				+ " LEFT JOIN student s ON a.myType <> 1 AND s.s_myid = a.myId WHERE a.qid = ? ORDER BY a.aTime, a.aID",
				toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 2)));
	}

	/** in0 aID, in1 userMyId, in2 userType, in3 eval (1, 2 or 4); a second rating replaces the first */
	public Object addEvaluation(String[] in) {
		update("MERGE INTO qa_evaluation (aID, myId, myType, eval) KEY (aID, myId, myType) VALUES (?, ?, ?, ?)", toInt(arg(in, 0)),
				toLong(arg(in, 1)), toInt(arg(in, 2)), toInt(arg(in, 3)));
		return ok();
	}

	/** upload: myId, myType, sl_id, st_id, subjectid, qtitle, qcontent, hasFiles; parts file1..fileN */
	public Object http_AddQuestion(Req req) {
		long qid = insert("INSERT INTO question (qtitle, qcontent, qtime, qpic, st_id, subjectid, sl_id, myId, myType)"
				+ " VALUES (?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?)", req.get("qtitle"), req.get("qcontent"),
				pics(req), toInt(req.get("st_id")), toInt(req.get("subjectid")), toLong(req.get("sl_id")),
				toLong(req.get("myId")), toInt(req.get("myType")));
		return "{\"success\":\"true\",\"qid\":" + qid + "}";
	}

	/** upload: myID, myType, qID, aContent, hasFiles (and the question's fields, not needed); parts file1..fileN */
	public Object http_AddAnswer(Req req) {
		long aid = insert("INSERT INTO answer (qid, myId, myType, aContent, aTime, aPic) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, ?)",
				toInt(req.get("qID")), toLong(req.get("myID")), toInt(req.get("myType")), req.get("aContent"), pics(req));
		return "{\"success\":\"true\",\"aID\":" + aid + "}";
	}

	/** The stored file parts file1..fileN as "path;path" ("" when none). */
	static String pics(Req req) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; req.files.containsKey("file" + i); i++) {
			sb.append(sb.length() == 0 ? "" : ";").append(req.files.get("file" + i));
		}
		return sb.toString();
	}
}
