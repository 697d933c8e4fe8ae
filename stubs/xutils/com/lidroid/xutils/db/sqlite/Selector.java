/* Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: a SELECT over one entity class
 * (where / and / orderBy / limit), run by DbUtils.findAll / findFirst. */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers one WhereBuilder, an ORDER BY column and a positive limit, then renders the clause after
 * the table name and its string arguments.
 */
public class Selector {

	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;
	private int limit;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		if (where == null) {
			return where(columnName, op, value);
		}
		where.and(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName) {
		return orderBy(columnName, false);
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy = columnName + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** the SQL after "SELECT * FROM table" */
	public String getClause() {
		StringBuilder sb = new StringBuilder();
		if (where != null) {
			sb.append(" WHERE ").append(where.getSql());
		}
		if (orderBy != null) {
			sb.append(" ORDER BY ").append(orderBy);
		}
		if (limit > 0) {
			sb.append(" LIMIT ").append(limit);
		}
		return sb.toString();
	}

	public String[] getArgs() {
		List<String> args = where == null ? new ArrayList<String>() : where.getArgs();
		return args.toArray(new String[args.size()]);
	}
}
