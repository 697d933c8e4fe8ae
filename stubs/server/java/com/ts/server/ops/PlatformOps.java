// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

/*
 * School server stand-in: the platform directory (ConstantData.PlatService_URL) - provinces, cities,
 * counties and schools (SelectSchoolActivity, SearchUserActivity). Tables in seed/00_core.sql.
 */

import com.ts.server.Ops;

public class PlatformOps extends Ops {

	/** no parameters -> p_id, p_name */
	public Object getProvincens(String[] in) {
		return query("SELECT p_id, p_name FROM province ORDER BY p_id");
	}

	/** in0 p_id -> c_id, c_name */
	public Object getCitys(String[] in) {
		return query("SELECT c_id, c_name FROM city WHERE p_id = ? ORDER BY c_id", toLong(arg(in, 0)));
	}

	/** in0 c_id (city) -> ct_id, ct_name */
	public Object getCountys(String[] in) {
		return query("SELECT ct_id, ct_name FROM county WHERE c_id = ? ORDER BY ct_id", toLong(arg(in, 0)));
	}

	/** in0 ct_id, or "0" for all schools -> sl_id, sl_name, tloginlen, sloginlen, server_url, web_name, service_name */
	public Object getSchools(String[] in) {
		long ct = toLong(arg(in, 0));
		return query("SELECT sl_id, sl_name, tloginlen, sloginlen, server_url, web_name, service_name FROM school"
				+ " WHERE ? = 0 OR ct_id = ? ORDER BY sl_id", ct, ct);
	}
}
