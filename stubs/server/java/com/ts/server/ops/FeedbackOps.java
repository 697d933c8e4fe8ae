// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: feedback to the app's service staff — a user's questions and the answers
 * (user_myid 0, user_type 0 = staff). Tables in seed/10_me.sql.
 */

import java.sql.Timestamp;

import com.ts.server.Ops;

public class FeedbackOps extends Ops {

	/** in0 schoolID, in1 userMyId, in2 userType, in3 title filter (may be empty), in4 begin, in5 size -> the user's
	 * questions: tsqid, title, myname, qtime, isflag (1 when staff answered), qcontent, photo; newest first */
	public Object getTSQuestionList(String[] in) {
		return query("SELECT q.tsqid, q.title, " + ForumOps.who("q", "myname", "photo") + ", q.qtime,"
				+ " CASE WHEN EXISTS (SELECT 1 FROM ts_answer a WHERE a.tsqid = q.tsqid AND a.user_type = 0) THEN 1 ELSE 0 END AS isflag,"
				+ " q.qcontent FROM ts_question q WHERE q.sl_id = ? AND q.user_myid = ? AND q.user_type = ? AND q.title LIKE ?"
				+ " ORDER BY q.qtime DESC, q.tsqid DESC LIMIT ? OFFSET ?", toLong(arg(in, 0)), toLong(arg(in, 1)),
				toInt(arg(in, 2)), "%" + arg(in, 3).trim() + "%", toInt(arg(in, 5)), toInt(arg(in, 4)));
	}

	/** in0 tsqid, in1 begin, in2 size -> photo, myid (0 = staff), name, atime, acontent; oldest first */
	public Object getTSAnswerList(String[] in) {
		return query("SELECT a.user_myid AS myid, " + ForumOps.who("a", "name", "photo") + ", a.atime, a.acontent FROM ts_answer a"
				+ " WHERE a.tsqid = ? ORDER BY a.atime, a.id LIMIT ? OFFSET ?", toInt(arg(in, 0)), toInt(arg(in, 2)),
				toInt(arg(in, 1)));
	}

	/** in0 schoolID, in1 userMyId, in2 userType, in3 title, in4 content: a new question */
	public Object insertTSQuestion(String[] in) {
		insert("INSERT INTO ts_question (sl_id, user_myid, user_type, title, qcontent, qtime) VALUES (?, ?, ?, ?, ?, ?)",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toInt(arg(in, 2)), arg(in, 3), arg(in, 4),
				new Timestamp(System.currentTimeMillis()));
		return ok();
	}

	/** in0 userMyId, in1 userType, in2 tsqid, in3 content: a reply to a question */
	public Object insertTSQuesAns(String[] in) {
		insert("INSERT INTO ts_answer (tsqid, user_myid, user_type, acontent, atime) VALUES (?, ?, ?, ?, ?)",
				toInt(arg(in, 2)), toLong(arg(in, 0)), toInt(arg(in, 1)), arg(in, 3),
				new Timestamp(System.currentTimeMillis()));
		return ok();
	}
}
