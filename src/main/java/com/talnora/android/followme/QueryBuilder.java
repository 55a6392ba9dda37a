/*
 * Collects the clause parts in lists through the add methods and assembles them only in getQuery,
 * so calls may come in any order. Bind values are kept separately by the caller, with addParams
 * and addParam filling a list in placeholder order.
 */
package com.talnora.android.followme;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a SELECT: the select clause, then FROM (the tables joined by commas), the JOINs, WHERE
 * with the conditions joined by AND in call order, and ORDER BY.
 */
public class QueryBuilder {

	private final String select;
	private final List<String> from = new ArrayList<String>();
	private final List<String> joins = new ArrayList<String>();
	private final List<String> conditions = new ArrayList<String>();
	private final List<String> order = new ArrayList<String>();

	public QueryBuilder(String select) {
		this.select = select;
	}

	public void addFrom(String table) {
		from.add(table);
	}

	public void addJoin(String join) {
		joins.add(join);
	}

	public void appendAnd(String condition) {
		conditions.add(condition);
	}

	public void addOrder(String orderBy) {
		order.add(orderBy);
	}

	public String getQuery() {
		StringBuilder sql = new StringBuilder(select);
		// With no table added, the query has no FROM clause at all.
		if (!from.isEmpty()) {
			sql.append(" FROM ").append(TextUtils.join(", ", from));
		}
		for (String j : joins) {
			sql.append(" ").append(j);
		}
		if (!conditions.isEmpty()) {
			// Each condition gets its own parentheses so an OR inside one cannot bind across the
			// AND: "a=1 OR b=2" and "c=3" give WHERE (a=1 OR b=2) AND (c=3).
			sql.append(" WHERE (").append(TextUtils.join(") AND (", conditions)).append(")");
		}
		if (!order.isEmpty()) {
			sql.append(" ORDER BY ").append(TextUtils.join(", ", order));
		}
		return sql.toString();
	}

	@Override
	public String toString() {
		return getQuery();
	}

	public static void addParams(List<String> list, String[] params) {
		Collections.addAll(list, params);
	}

	/**
	 * Adds one value times times, for a placeholder used that often; zero or a negative count adds
	 * nothing.
	 */
	public static void addParam(List<String> list, String param, int times) {
		for (int i = 0; i < times; i++) {
			list.add(param);
		}
	}
}
