// Part of the school server stand-in (stubs/server): a class of operations, found by SchoolServer (see Ops).
package com.ts.server.ops;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Map;

import com.ts.server.Ops;

/*
 * School server stand-in: the network disk. Tables in seed/10_disk.sql. Uploaded files are moved to
 * disk/<myType>_<myId>/<nd_id>/<name> (my disk) or disk/share/<sd_id>/<sds_id>/<name> (shared), served under plat/.
 */
public class DiskOps extends Ops {

	/**
	 * in0 userType, in1 userMyId, in2 rctype (0 all), in3 folder path, in4 name filter, in5 begin, in6 size ->
	 * rctype, fullpath, path, nd_id, name, rcsize, uploaddate; folders first
	 */
	public Object getMydiskList(String[] in) {
		int rctype = toInt(arg(in, 2));
		String path = arg(in, 3).isEmpty() ? "/" : arg(in, 3);
		return query("SELECT rctype, fullpath, path, nd_id, name, rcsize, uploaddate FROM disk_item"
				+ " WHERE userType = ? AND myid = ? AND (? = 0 OR rctype = ?) AND path = ? AND name LIKE ?"
				+ " ORDER BY rctype DESC, name LIMIT ? OFFSET ?", toInt(arg(in, 0)), toLong(arg(in, 1)), rctype, rctype,
				path, "%" + arg(in, 4) + "%", toInt(arg(in, 6)), toInt(arg(in, 5)));
	}

	/** in0 userMyId, in1 campusID, in2 begin, in3 size -> the campus's shared folders: sd_id, name */
	public Object getShareFolder(String[] in) {
		return query("SELECT sd_id, name FROM share_folder WHERE c_id = ? ORDER BY sd_id LIMIT ? OFFSET ?",
				toLong(arg(in, 1)), toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** in0 sd_id, in1 p_id (0 root), in2 begin, in3 size -> rctype, sds_id, name, src (a file's path), uploadDate */
	public Object getChildFileList(String[] in) {
		return query("SELECT rctype, sds_id, name, src, uploadDate FROM share_item WHERE sd_id = ? AND p_id = ?"
				+ " ORDER BY rctype DESC, name LIMIT ? OFFSET ?", toInt(arg(in, 0)), toInt(arg(in, 1)),
				toInt(arg(in, 3)), toInt(arg(in, 2)));
	}

	/** POST servlet/UpMydiskFile?myId=&myType=&userId=&sl_id=&path= with file parts: adds them to the folder path */
	public Object http_UpMydiskFile(Req req) throws IOException {
		String dir = "disk/" + toInt(req.get("myType")) + "_" + toLong(req.get("myId")) + "/";
		for (Map.Entry<String, String> part : req.files.entrySet()) {
			long id = insert("INSERT INTO disk_item (userType, myid, rctype, name, path, uploaddate) VALUES (?, ?, 1, ?, ?, ?)",
					toInt(req.get("myType")), toLong(req.get("myId")), name(req, part.getKey()), req.get("path"), now());
			String rel = move(part.getValue(), dir + id + "/");
			update("UPDATE disk_item SET fullpath = ?, rcsize = ? WHERE nd_id = ?", rel, size(rel), id);
		}
		return "{\"success\":true}";
	}

	/** POST servlet/UpSharediskFile?myId=&c_id=&p_id=&sd_id= with file parts: adds them to the shared folder */
	public Object http_UpSharediskFile(Req req) throws IOException {
		int sd = toInt(req.get("sd_id"));
		for (Map.Entry<String, String> part : req.files.entrySet()) {
			String name = name(req, part.getKey());
			long id = insert("INSERT INTO share_item (sd_id, p_id, rctype, name, src, myid, uploadDate)"
					+ " VALUES (?, ?, 1, ?, '', ?, ?)", sd, toInt(req.get("p_id")), name, toLong(req.get("myId")), now());
			String rel = move(part.getValue(), "disk/share/" + sd + "/" + id + "/");
			update("UPDATE share_item SET src = ? WHERE sds_id = ?", rel, id);
		}
		return "{\"success\":true}";
	}

	private static String name(Req req, String part) {
		String n = req.fileNames.get(part);
		return n == null || n.isEmpty() ? part : new File(n.replace('\\', '/')).getName();
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** Moves an upload (upload/<day>/<n>_<name>) to <dir><name>; returns the new relative path. */
	private String move(String stored, String dir) throws IOException {
		String base = new File(stored).getName();
		String rel = dir + base.substring(base.indexOf('_') + 1);
		File to = new File(filesDir(), rel);
		to.getParentFile().mkdirs();
		Files.move(new File(filesDir(), stored).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return rel;
	}

	private String size(String rel) {
		long n = new File(filesDir(), rel).length();
		return n < 1024 ? n + "B" : n < 1048576 ? (n * 10 / 1024) / 10.0 + "KB" : (n * 10 / 1048576) / 10.0 + "MB";
	}
}
