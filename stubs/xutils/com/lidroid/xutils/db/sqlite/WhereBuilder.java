/* Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: a WHERE clause with bound values;
 * "in" / "not in" take a collection or an array. */
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds WHERE text with one ? per value and keeps the values as strings in order; booleans bind
 * as 1 or 0, and in / not in add one ? per element.
 */
public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().append(null, columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	public WhereBuilder or(String columnName, String op, Object value) {
		return append("OR", columnName, op, value);
	}

	private WhereBuilder append(String joint, String columnName, String op, Object value) {
		if (joint != null && sql.length() > 0) {
			sql.append(' ').append(joint).append(' ');
		}
		sql.append(columnName).append(' ').append(op).append(' ');
		String o = op.trim().toLowerCase();
		if (o.equals("in") || o.equals("not in")) {
			List<Object> values = new ArrayList<Object>();
			if (value instanceof Collection) {
				values.addAll((Collection<?>) value);
			} else if (value != null && value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					values.add(Array.get(value, i));
				}
			} else {
				values.add(value);
			}
			sql.append('(');
			for (int i = 0; i < values.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				args.add(arg(values.get(i)));
			}
			sql.append(')');
		} else {
			sql.append('?');
			args.add(arg(value));
		}
		return this;
	}

	private static String arg(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		return String.valueOf(value);
	}

	public String getSql() {
		return sql.toString();
	}

	public List<String> getArgs() {
		return args;
	}
}
