// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: mail and the user search of its receiver picker. Tables in seed/10_email.sql,
 * names from the view msg_user (seed/10_notification.sql).
 */

import com.ts.server.Ops;

public class EmailOps extends Ops {

	private static final String COLUMNS = "e.em_ID, e.em_Topic, e.em_Content, e.em_SendTime,"
			+ " COALESCE((SELECT name FROM msg_user WHERE type = e.sender_type AND myId = e.sender_myid), '') AS em_SenderName,";

	/** in0 userMyId, in1 userType, in2 begin, in3 size -> em_ID, em_ReceiveStatus, em_SenderName, em_ReceiverName,
	 * em_Topic, em_Content, em_SendTime; newest first */
	public Object getReceiveEmailList(String[] in) {
		return query("SELECT " + COLUMNS + " r.em_ReceiveStatus,"
				+ " COALESCE((SELECT name FROM msg_user WHERE type = r.receiver_type AND myId = r.receiver_myid), '') AS em_ReceiverName"
				+ " FROM email_receiver r JOIN email e ON e.em_ID = r.em_ID WHERE r.receiver_myid = ? AND r.receiver_type = ?"
				+ " ORDER BY e.em_SendTime DESC, e.em_ID DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** in0 userMyId, in1 userType, in2 begin, in3 size -> as getReceiveEmailList, em_ReceiverName = all receivers
	 * (";"-separated), em_ReceiveStatus 1 (the sender's copy) */
	public Object getSendEmailList(String[] in) {
		return query("SELECT " + COLUMNS + " 1 AS em_ReceiveStatus, COALESCE((SELECT LISTAGG(u.name, ';') WITHIN GROUP"
				+ " (ORDER BY r.receiver_type, r.receiver_myid) FROM email_receiver r JOIN msg_user u ON u.type = r.receiver_type"
				+ " AND u.myId = r.receiver_myid WHERE r.em_ID = e.em_ID), '') AS em_ReceiverName FROM email e"
				+ " WHERE e.sender_myid = ? AND e.sender_type = ? ORDER BY e.em_SendTime DESC, e.em_ID DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** in0 em_ID, in1 userType, in2 userMyId: marks the receiver's copy read -> success */
	public Object readEmail(String[] in) {
		update("UPDATE email_receiver SET em_ReceiveStatus = 1, em_ReceiveTime = CURRENT_TIMESTAMP"
				+ " WHERE em_ID = ? AND receiver_type = ? AND receiver_myid = ? AND em_ReceiveStatus = 0",
				toInt(arg(in, 0)), toInt(arg(in, 1)), toLong(arg(in, 2)));
		return ok();
	}

	/** in0 sender's userMyId, in1 userType, in2 receivers "userType,myId;userType,myId;", in3 topic, in4 content -> success */
	public Object sendEmail(String[] in) {
		long id = insert("INSERT INTO email (sender_type, sender_myid, em_Topic, em_Content, em_SendTime)"
				+ " VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)", toInt(arg(in, 1)), toLong(arg(in, 0)), arg(in, 3), arg(in, 4));
		for (String receiver : arg(in, 2).split(";")) {
			String[] r = receiver.split(",");
			if (r.length == 2) {
				update("INSERT INTO email_receiver (em_ID, receiver_type, receiver_myid) VALUES (?, ?, ?)", id,
						toInt(r[0]), toLong(r[1]));
			}
		}
		return ok();
	}

	/** in0 user number (digits), in1 schoolId -> name, myId, userId, type */
	public Object searchUserById(String[] in) {
		return query("SELECT name, myId, userId, type FROM msg_user WHERE userId = ? AND sl_id = ? ORDER BY type, myId",
				toLong(arg(in, 0)), toLong(arg(in, 1)));
	}

	/** in0 part of a name, in1 schoolId -> name, myId, userId, type */
	public Object searchUserByName(String[] in) {
		return query("SELECT name, myId, userId, type FROM msg_user WHERE name LIKE ? AND sl_id = ? ORDER BY type, myId",
				"%" + arg(in, 0).trim() + "%", toLong(arg(in, 1)));
	}
}
