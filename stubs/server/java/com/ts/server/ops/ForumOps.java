// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: campus forum — forums, essays and their comments. Tables in seed/10_forum.sql.
 */

import java.sql.Timestamp;

import com.ts.server.Ops;

public class ForumOps extends Ops {

	/** SQL for the name and the photo of the user (user_type, user_myid) of the row alias x (a parent writes for the child user_myid) */
	static String who(String x, String name, String photo) {
		return "CASE " + x + ".user_type WHEN 1 THEN (SELECT t_name FROM teacher WHERE t_myid = " + x + ".user_myid)"
				+ " WHEN 2 THEN (SELECT s_name FROM student WHERE s_myid = " + x + ".user_myid)"
				+ " ELSE (SELECT s_name || '的家长' FROM student WHERE s_myid = " + x + ".user_myid) END AS " + name
				+ ", CASE " + x + ".user_type WHEN 1 THEN (SELECT t_photo FROM teacher WHERE t_myid = " + x + ".user_myid)"
				+ " WHEN 2 THEN (SELECT s_photo FROM student WHERE s_myid = " + x + ".user_myid)"
				+ " ELSE (SELECT f.f_photo FROM family f JOIN family_student fs ON fs.f_myid = f.f_myid"
				+ " WHERE fs.s_myid = " + x + ".user_myid LIMIT 1) END AS " + photo;
	}

	/** in0 campusID, in1 ssid, in2 userMyId, in3 userType, in4 begin, in5 size -> the forums of the campus in the semester:
	 * id, topic, introduce, user_Name (who opened it), creTime, e_number (essays) */
	public Object getForumList(String[] in) {
		return query("SELECT f.id, f.topic, f.introduce, t.t_name AS user_Name, f.creTime,"
				+ " CAST((SELECT COUNT(*) FROM essays e WHERE e.forum_id = f.id) AS VARCHAR) AS e_number"
				+ " FROM forum f LEFT JOIN teacher t ON t.t_myid = f.t_myid WHERE f.c_id = ? AND f.ss_id = ?"
				+ " ORDER BY f.creTime DESC, f.id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toInt(arg(in, 5)), toInt(arg(in, 4)));
	}

	/** in0 userMyId, in1 userType, in2 forumID, in3 title filter (part of the title, may be empty), in4 begin, in5 size ->
	 * id, title, userName, pubTime, hits, reply (comments), content, userPhoto; newest first */
	public Object getEssaysList(String[] in) {
		return query("SELECT e.id, e.title, " + who("e", "userName", "userPhoto") + ", e.pubTime, e.hits,"
				+ " (SELECT COUNT(*) FROM essays_eval v WHERE v.essays_id = e.id) AS reply, e.content"
				+ " FROM essays e WHERE e.forum_id = ? AND e.title LIKE ? ORDER BY e.pubTime DESC, e.id DESC LIMIT ? OFFSET ?",
				toInt(arg(in, 2)), "%" + arg(in, 3).trim() + "%", toInt(arg(in, 5)), toInt(arg(in, 4)));
	}

	/** in0 essay id: one more reading */
	public Object updateEssaysHits(String[] in) {
		if (update("UPDATE essays SET hits = hits + 1 WHERE id = ?", toInt(arg(in, 0))) == 0) {
			throw new IllegalArgumentException("no essay " + arg(in, 0));
		}
		return ok();
	}

	/** in0 essay id -> hits, reply */
	public Object getOneEssays(String[] in) {
		return one("SELECT e.hits, (SELECT COUNT(*) FROM essays_eval v WHERE v.essays_id = e.id) AS reply FROM essays e"
				+ " WHERE e.id = ?", toInt(arg(in, 0)));
	}

	/** in0 userMyId, in1 userType, in2 essaysID, in3 begin, in4 size -> userPhoto, userName, ansTime, content; newest first */
	public Object getEssaysEvalList(String[] in) {
		return query("SELECT " + who("v", "userName", "userPhoto") + ", v.ansTime, v.content FROM essays_eval v"
				+ " WHERE v.essays_id = ? ORDER BY v.ansTime DESC, v.id DESC LIMIT ? OFFSET ?",
				toInt(arg(in, 2)), toInt(arg(in, 4)), toInt(arg(in, 3)));
	}

	/** in0 userMyId, in1 userType, in2 essaysID, in3 content, in4 ip of the writer: a comment */
	public Object insertEssaysEval(String[] in) {
		insert("INSERT INTO essays_eval (essays_id, user_myid, user_type, content, ip, ansTime) VALUES (?, ?, ?, ?, ?, ?)",
				toInt(arg(in, 2)), toLong(arg(in, 0)), toInt(arg(in, 1)), arg(in, 3), arg(in, 4),
				new Timestamp(System.currentTimeMillis()));
		return ok();
	}
}
