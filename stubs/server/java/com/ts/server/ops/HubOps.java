package com.ts.server.ops;

import java.sql.Timestamp;
import java.util.Collections;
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
	 * GET .../qrLogin.do?token=&schoolID=&userID=&userPwd= : authorises the web login of the token when the
	 * account matches (the app keeps the password plain or as its MD5, depending on how it logged in).
	 */
	public Object http_qrLogin(Req req) {
		String pwd = req.get("userPwd");
		Map<String, Object> account = one("SELECT userID FROM account WHERE sl_id = ? AND userID = ?"
				+ " AND (LOWER(pwd) = LOWER(?) OR LOWER(pwd) = ?)", toLong(req.get("schoolID")), req.get("userID"), pwd,
				md5(pwd));
		if (account == null) {
			return Collections.singletonMap("success", false);
		}
		update("MERGE INTO qr_login KEY (token) VALUES (?, ?, ?, 1, ?)", req.get("token"), req.get("userID"),
				toLong(req.get("schoolID")), new Timestamp(System.currentTimeMillis()));
		return Collections.singletonMap("success", true);
	}

	/** updateUserDevice(myId, userType, channelId, deviceType) */
	public Object updateUserDevice(String[] in) {
		update("MERGE INTO user_device KEY (myId, userType) VALUES (?, ?, ?, ?)", toLong(arg(in, 0)),
				toInt(arg(in, 1)), arg(in, 2), toInt(arg(in, 3)));
		return ok();
	}
}
