// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: location footprints. Table user_location in seed/10_location.sql.
 * addUserLocation is the upload operation of the app's LocationService (not named by the original code).
 */

import com.ts.server.Ops;

public class LocationOps extends Ops {

	/** in0 myId, in1 userType, in2 address, in3 time "yyyy-MM-dd HH:mm:ss" -> success */
	public Object addUserLocation(String[] in) {
		insert("INSERT INTO user_location (myId, userType, addStr, locationTime) VALUES (?, ?, ?, ?)",
				toLong(arg(in, 0)), toInt(arg(in, 1)), arg(in, 2), java.sql.Timestamp.valueOf(arg(in, 3)));
		return ok();
	}

	/** in0 myId, in1 userType, in2 offset, in3 size -> addStr, locationTime, newest first */
	public Object getUserLocations(String[] in) {
		return query("SELECT addStr, FORMATDATETIME(locationTime, 'yyyy-MM-dd HH:mm:ss') AS locationTime"
				+ " FROM user_location WHERE myId = ? AND userType = ? ORDER BY locationTime DESC, id DESC"
				+ " LIMIT ? OFFSET ?", toLong(arg(in, 0)), toInt(arg(in, 1)), toInt(arg(in, 3)), toInt(arg(in, 2)));
	}
}
