// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: video monitoring. Table in seed/10_monitor.sql.
 */

import com.ts.server.Ops;

public class MonitorOps extends Ops {

	/** in0 campusID -> vm_name, video_url of the cameras around the campus */
	public Object getAroundVideoMonitors(String[] in) {
		return query("SELECT vm_name, video_url FROM video_monitor WHERE c_id = ? ORDER BY vm_id", toLong(arg(in, 0)));
	}
}
