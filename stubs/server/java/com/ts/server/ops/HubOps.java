// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ts.server.Ops;

/** Start-up and hub: the home page's modules, QR web login, push device binding. */
public class HubOps extends Ops {

	/** GET .../appModClass/getMyModList.json?c_id=&myId=&myType=&appType= : {"list":[modules of the user's role]} */
	public Object http_getMyModList(Req req) {
		List<Map<String, Object>> mods = query("SELECT r_id, r_name, m_id, appMname, appMpic, androidActivityName"
				+ " FROM app_module WHERE userType = ? ORDER BY r_id, m_id", toInt(req.get("myType")));
		return Collections.singletonMap("list", mods);
	}

	/**
	 * POST .../qrLogin.do?token= with schoolID, userID and userPwd in the body (never in the address): authorises
	 * the web login of the token when the account matches (userPwd is the MD5 the app keeps, or plain).
	 */
	public Object http_qrLogin(Req req) {
		String pwd = req.get("userPwd");
		if (!"POST".equals(req.method)) {
			return Collections.singletonMap("success", false);
		}
		Map<String, Object> account = one("SELECT userID FROM account WHERE sl_id = ? AND userID = ?"
				+ " AND (LOWER(pwd) = LOWER(?) OR LOWER(pwd) = ?)", toLong(req.get("schoolID")), req.get("userID"), pwd,
				md5(pwd));
		if (account == null) {
			return Collections.singletonMap("success", false);
		}
		update("MERGE INTO qr_login (token, userID, sl_id, status, login_time) KEY (token) VALUES (?, ?, ?, 1, ?)", req.get("token"), req.get("userID"),
				toLong(req.get("schoolID")), new Timestamp(System.currentTimeMillis()));
		return Collections.singletonMap("success", true);
	}

	/**
	 * getInfo(myId, userType, campusID): the latest title and time of each row of the messages tab, in its order:
	 * notifications and mail received, the campus's notices for the user type, forum essays, lost and found.
	 */
	public Object getInfo(String[] in) {
		long myId = toLong(arg(in, 0));
		int type = toInt(arg(in, 1));
		long campus = toLong(arg(in, 2));
		List<Map<String, Object>> rows = new ArrayList<>();
		rows.add(latest("SELECT n.title AS infoTitle, n.sendDate AS t FROM notification n JOIN notification_receiver r"
				+ " ON r.n_id = n.n_id WHERE r.userType = ? AND r.myid = ? ORDER BY n.sendDate DESC", type, myId));
		rows.add(latest("SELECT e.em_Topic AS infoTitle, e.em_SendTime AS t FROM email e JOIN email_receiver r"
				+ " ON r.em_ID = e.em_ID WHERE r.receiver_type = ? AND r.receiver_myid = ? ORDER BY e.em_SendTime DESC",
				type, myId));
		rows.add(latest("SELECT title AS infoTitle, publishDate AS t FROM notice WHERE c_id = ?"
				+ " AND LOCATE(?, userTypes) > 0 ORDER BY publishDate DESC", campus, String.valueOf(type)));
		rows.add(latest("SELECT e.title AS infoTitle, e.pubTime AS t FROM essays e JOIN forum f ON f.id = e.forum_id"
				+ " WHERE f.c_id = ? ORDER BY e.pubTime DESC", campus));
		rows.add(latest("SELECT lf_info AS infoTitle, lf_time AS t FROM lost_found WHERE c_id = ? ORDER BY lf_time DESC",
				campus));
		return rows;
	}

	private Map<String, Object> latest(String sql, Object... args) {
		Map<String, Object> row = one(sql + " LIMIT 1", args);
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("infoTitle", row == null ? "" : row.get("infoTitle"));
		info.put("infoTime", row == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(row.get("t")));
		return info;
	}

	/** updateUserDevice(myId, userType, channelId, deviceType) */
	public Object updateUserDevice(String[] in) {
		update("MERGE INTO user_device (myId, userType, device, deviceType) KEY (myId, userType) VALUES (?, ?, ?, ?)", toLong(arg(in, 0)),
				toInt(arg(in, 1)), arg(in, 2), toInt(arg(in, 3)));
		return ok();
	}
}
