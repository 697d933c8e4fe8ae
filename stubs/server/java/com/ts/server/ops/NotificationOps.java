// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: notifications. Tables in seed/10_notification.sql.
 */

import com.ts.server.Ops;

public class NotificationOps extends Ops {

	/** in0 userMyId, in1 userType, in2 begin, in3 size -> n_id, n_receiveStatus, t_name, title, sendDate; newest first */
	public Object getReceiveNotifications(String[] in) {
		return query("SELECT n.n_id, r.n_receiveStatus, t.t_name, n.title, n.sendDate FROM notification_receiver r"
				+ " JOIN notification n ON n.n_id = r.n_id JOIN teacher t ON t.t_myid = n.t_myid"
				+ " WHERE r.myid = ? AND r.userType = ? ORDER BY n.sendDate DESC, n.n_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** in0 teacher's userMyId, in1 userType, in2 begin, in3 size -> n_id, title, sendDate, receiver_count, read_count,
	 * n_receiveStatus (1: the sender opens it without marking) */
	public Object getSendNotifications(String[] in) {
		return query("SELECT n.n_id, n.title, n.sendDate, 1 AS n_receiveStatus,"
				+ " (SELECT COUNT(*) FROM notification_receiver r WHERE r.n_id = n.n_id) AS receiver_count,"
				+ " (SELECT COUNT(*) FROM notification_receiver r WHERE r.n_id = n.n_id AND r.n_receiveStatus = 1) AS read_count"
				+ " FROM notification n WHERE n.t_myid = ? ORDER BY n.sendDate DESC, n.n_id DESC LIMIT ? OFFSET ?",
				toLong(arg(in, 0)), toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** in0 n_id, in1 userMyId, in2 userType: marks the receiver's row read -> the notification (as getNotificationById) */
	public Object readNotification(String[] in) {
		update("UPDATE notification_receiver SET n_receiveStatus = 1 WHERE n_id = ? AND myid = ? AND userType = ?",
				toInt(arg(in, 0)), toLong(arg(in, 1)), toInt(arg(in, 2)));
		return getNotificationById(in);
	}

	/** in0 n_id -> n_id, title, content, t_name, d_name, sendDate, receivers, readers (names, "、"-separated) */
	public Object getNotificationById(String[] in) {
		String names = "SELECT LISTAGG(u.name, '、') WITHIN GROUP (ORDER BY r.userType, r.myid) FROM notification_receiver r"
				+ " JOIN msg_user u ON u.type = r.userType AND u.myId = r.myid WHERE r.n_id = n.n_id";
		return one("SELECT n.n_id, n.title, n.content, t.t_name, n.d_name, n.sendDate,"
				+ " COALESCE((" + names + "), '') AS receivers,"
				+ " COALESCE((" + names + " AND r.n_receiveStatus = 1), '') AS readers"
				+ " FROM notification n JOIN teacher t ON t.t_myid = n.t_myid WHERE n.n_id = ?", toInt(arg(in, 0)));
	}
}
