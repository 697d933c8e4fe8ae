// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: student growth records and the semester document page. Tables in seed/10_growth.sql.
 */

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import com.ts.server.Ops;

public class GrowthOps extends Ops {

	/** in0 cl_id, in1 campusID -> the class's students: s_myid, s_name, s_photo */
	public Object getStuByClass(String[] in) {
		return query("SELECT s_myid, s_name, s_photo FROM student WHERE cl_id = ? AND c_id = ? ORDER BY s_id",
				toLong(arg(in, 0)), toLong(arg(in, 1)));
	}

	/** no parameters -> the teacher's type menu: sgid, sgname (every second-level type, then 701 = semester document) */
	public Object getGrowTypes(String[] in) {
		return query("SELECT CAST(gtt_id AS VARCHAR) AS sgid, gtt_name AS sgname FROM growth_type_two"
				+ " ORDER BY gt_id = 0, gtt_id");
	}

	/** no parameters -> gtId, gtName */
	public Object getGrowthTypes(String[] in) {
		return query("SELECT gt_id AS gtId, gt_name AS gtName FROM growth_type ORDER BY gt_id");
	}

	/** in0 gtid -> gttId, gttName */
	public Object getGrowthTypeTwos(String[] in) {
		return query("SELECT gtt_id AS gttId, gtt_name AS gttName FROM growth_type_two WHERE gt_id = ? ORDER BY gtt_id",
				toInt(arg(in, 0)));
	}

	/** in0 campusID, in1 cl_id, in2 s_myid, in3 sgid ("0" = all types) -> t_name, gdate, comment, newest first */
	public Object getStuGrows(String[] in) {
		int type = toInt(arg(in, 3));
		return query("SELECT t.t_name, g.gdate, g.comment FROM stu_growth g JOIN teacher t ON t.t_myid = g.t_myid"
				+ " JOIN student s ON s.s_myid = g.s_myid WHERE g.c_id = ? AND s.cl_id = ? AND g.s_myid = ?"
				+ " AND (? = 0 OR g.gtt_id = ?) ORDER BY g.gdate DESC, g.sg_id DESC",
				toLong(arg(in, 0)), toLong(arg(in, 1)), toLong(arg(in, 2)), type, type);
	}

	/** in0 gttid, in1 campusID, in2 teacher's userMyId, in3 s_myids "id;id;", in4 cs_id, in5 comment -> success;
	 * refused (success "false") without a comment type, a student or a comment */
	public Object addStuGrowth(String[] in) {
		int gttid = toInt(arg(in, 0));
		String[] ids = arg(in, 3).split("[;,]");
		String comment = arg(in, 5).trim();
		if (one("SELECT gtt_id FROM growth_type_two WHERE gtt_id = ? AND gt_id > 0", gttid) == null
				|| arg(in, 3).replaceAll("[;,\\s]", "").isEmpty() || comment.isEmpty()) {
			Entries e = new Entries();
			e.put("success", "false");
			return e;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (String id : ids) {
			if (!id.trim().isEmpty()) {
				update("INSERT INTO stu_growth (gtt_id, c_id, t_myid, s_myid, cs_id, comment, gdate) VALUES (?, ?, ?, ?, ?, ?, ?)",
						gttid, toLong(arg(in, 1)), toLong(arg(in, 2)), toLong(id), toInt(arg(in, 4)), comment, now);
			}
		}
		return ok();
	}

	/** GET servlet/getStuDocument?s_myid=&s_name=&c_id=&cl_id=&sl_id=&ss_id=&sl_name=&ss_name= -> an HTML page with the
	 * student's growth records of that semester, by type */
	public Object http_getStuDocument(Req req) {
		List<Map<String, Object>> rows = query("SELECT gt.gt_name, tt.gtt_name, t.t_name, g.gdate, g.comment FROM stu_growth g"
				+ " JOIN growth_type_two tt ON tt.gtt_id = g.gtt_id JOIN growth_type gt ON gt.gt_id = tt.gt_id"
				+ " JOIN teacher t ON t.t_myid = g.t_myid JOIN classtab c ON c.cs_id = g.cs_id"
				+ " WHERE g.s_myid = ? AND g.c_id = ? AND c.ss_id = ? ORDER BY gt.gt_id, tt.gtt_id, g.gdate",
				toLong(req.get("s_myid")), toLong(req.get("c_id")), toInt(req.get("ss_id")));
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>学期档案</title><base href=\"" + baseUrl()
				+ "plat/\"></head><body>");
		html.append("<h2>").append(text(req.get("sl_name"))).append(' ').append(text(req.get("ss_name")))
				.append("学期档案</h2><h3>").append(text(req.get("s_name"))).append("</h3>");
		String type = null;
		for (Map<String, Object> r : rows) {
			String t = r.get("gt_name") + " - " + r.get("gtt_name");
			if (!t.equals(type)) {
				html.append("<h4>").append(text(t)).append("</h4>");
				type = t;
			}
			html.append("<p>").append(text(String.valueOf(r.get("gdate")).substring(0, 10))).append(' ')
					.append(text((String) r.get("t_name"))).append("：").append(r.get("comment")).append("</p>");
		}
		if (rows.isEmpty()) {
			html.append("<p>本学期暂无成长记录</p>");
		}
		return html.append("</body></html>").toString();
	}

	private static String text(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
