// Part of the school server stand-in (stubs/server): the base class of the operations classes (see SchoolServer).
package com.ts.server;

/*
 * Base class of the school server stand-in's operations (see SchoolServer for the whole layout).
 *
 * Conventions:
 * - One class per feature of the app in package com.ts.server.ops, e.g. "public class NoticeOps extends Ops", public no-arg
 *   constructor. It is found at server start (no registry); an operation name defined twice stops the start.
 * - SOAP operation:  public Object <operationName>(String[] in)   in[i] = text of in<i>, "" when empty or absent
 *   (use toLong / toInt / arg). Return a List of rows (SoapUtils.get), a Map (SoapUtils.getMap), an Entries
 *   (SoapUtils.getMapByMap; writes return ok() = success "true"), or null (the app reads nothing: error code 2,
 *   a failed login). Throwing answers a SOAP Fault (the app's error code 1).
 * - HTTP handler:    public Object http_<name>(Ops.Req req)   for any GET/POST <base>school/.../<name>[.ext].
 *   Return a String (sent as is), a Map / List (sent as JSON) or null (empty answer).
 * - Database helpers run on the server's H2 database (seed tables: stubs/server/seed/*.sql). Column labels come
 *   out as written in the SQL (aliases keep their case: "select t_name AS t_Name"); name them as the app reads.
 *   SQL errors are thrown as RuntimeException. Use VARCHAR rather than CLOB (CLOBs are read as String anyway).
 * - Files: filesDir() is served under <base>plat/; uploads are already stored there (Req.files = relative paths).
 * - Keep other helper methods non-public (public methods with one String[] / Req parameter are operations).
 */

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Ops {
	SchoolServer server;

	/** An answer in the getMapByMap shape: <entry><key>k</key><value>v</value></entry> per mapping. */
	public static class Entries extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;
	}

	/** An HTTP request to a http_<name> handler. */
	public static class Req {
		public final String method;
		/** URL-decoded path, e.g. "/school/servlet/AddWork". */
		public final String path;
		/** Query parameters, x-www-form-urlencoded body fields and multipart text parts (UTF-8 decoded), in order. */
		public final Map<String, List<String>> params = new LinkedHashMap<>();
		/** Multipart file parts: part name -> stored path relative to filesDir(), e.g. "upload/20250101/3_a.jpg". */
		public final Map<String, String> files = new LinkedHashMap<>();
		/** Multipart file parts: part name -> the file name the client sent ("" when none). */
		public final Map<String, String> fileNames = new LinkedHashMap<>();
		/** The body of a non-multipart request. */
		public String body = "";

		Req(String method, String path) {
			this.method = method;
			this.path = path;
		}

		/** First value of a parameter, or null. */
		public String get(String name) {
			List<String> v = params.get(name);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		/** All values of a repeated parameter (empty list when absent). */
		public List<String> all(String name) {
			List<String> v = params.get(name);
			return v == null ? Collections.<String>emptyList() : v;
		}
	}

	// ---- database

	protected List<Map<String, Object>> query(String sql, Object... args) {
		synchronized (server.db) {
			try (PreparedStatement ps = server.db.prepareStatement(sql)) {
				bind(ps, args);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					List<Map<String, Object>> rows = new ArrayList<>();
					while (rs.next()) {
						Map<String, Object> row = new LinkedHashMap<>();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							Object v = rs.getObject(i);
							if (v instanceof Clob) {
								v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
							}
							row.put(md.getColumnLabel(i), v);
						}
						rows.add(row);
					}
					return rows;
				}
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage() + " in: " + sql, e);
			}
		}
	}

	/** The first row, or null. */
	protected Map<String, Object> one(String sql, Object... args) {
		List<Map<String, Object>> rows = query(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Runs an UPDATE / DELETE / INSERT; returns the number of rows changed. */
	protected int update(String sql, Object... args) {
		synchronized (server.db) {
			try (PreparedStatement ps = server.db.prepareStatement(sql)) {
				bind(ps, args);
				return ps.executeUpdate();
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage() + " in: " + sql, e);
			}
		}
	}

	/** Runs an INSERT; returns the generated key (an IDENTITY / AUTO_INCREMENT column), or 0. */
	protected long insert(String sql, Object... args) {
		synchronized (server.db) {
			try (PreparedStatement ps = server.db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
				bind(ps, args);
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					return keys.next() ? keys.getLong(1) : 0;
				}
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage() + " in: " + sql, e);
			}
		}
	}

	private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
	}

	// ---- answers and helpers

	/** The answer of a write operation: success = "true". */
	protected static Entries ok() {
		Entries e = new Entries();
		e.put("success", "true");
		return e;
	}

	/** Lowercase hex MD5 of the UTF-8 text (as the app's MD5.md5s). */
	protected static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** "http://127.0.0.1:<port>/" */
	protected String baseUrl() {
		return server.baseUrl();
	}

	/** The directory served under <base>plat/. */
	protected File filesDir() {
		return server.filesDir;
	}

	/** in[i], or "" when the caller sent fewer parameters. */
	protected static String arg(String[] in, int i) {
		return i < in.length && in[i] != null ? in[i] : "";
	}

	/** A number parameter: 0 when empty, "null" or not a number (a decimal part is dropped). */
	protected static long toLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	protected static int toInt(String s) {
		return (int) toLong(s);
	}
}
