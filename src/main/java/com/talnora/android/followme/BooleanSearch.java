package com.talnora.android.followme;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a search text into an SQL condition on one column. Words and "quoted phrases" are terms;
 * terms next to each other, or joined by AND, must all match; OR separates alternatives (AND binds
 * tighter); NOT before a term excludes it. Matching ignores case: SQLite's LIKE does, whether or
 * not the column is wrapped in UPPER(), so the terms go as typed. getQuery has exactly as many ?
 * marks as getQueryParams has values, in the same order, so the params are added once per call.
 */
public class BooleanSearch {

	/** One term: its text, and whether it is excluded. */
	private static class Term {
		String text;
		boolean not;
	}

	/** The alternatives (OR), each a list of terms that must all hold (AND). */
	private final List<List<Term>> groups = new ArrayList<List<Term>>();

	public BooleanSearch(Context ctx) {
	}

	public void setSearchString(String search) {
		groups.clear();
		if (search == null) {
			return;
		}
		List<Term> group = new ArrayList<Term>();
		boolean not = false;
		int i = 0;
		while (i < search.length()) {
			char c = search.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			String word;
			boolean quoted = c == '"';
			if (quoted) {
				int end = search.indexOf('"', i + 1);
				if (end < 0) {
					end = search.length();
				}
				word = search.substring(i + 1, end);
				i = end + 1;
			} else {
				int end = i;
				while (end < search.length() && !Character.isWhitespace(search.charAt(end)) && search.charAt(end) != '"') {
					end++;
				}
				word = search.substring(i, end);
				i = end;
			}
			if (!quoted && word.equals("OR")) {
				if (!group.isEmpty()) {
					groups.add(group);
					group = new ArrayList<Term>();
				}
				not = false;
			} else if (!quoted && word.equals("AND")) {
				continue;
			} else if (!quoted && word.equals("NOT")) {
				not = true;
			} else if (word.trim().length() > 0) {
				Term term = new Term();
				term.text = word.trim();
				term.not = not;
				group.add(term);
				not = false;
			}
		}
		if (!group.isEmpty()) {
			groups.add(group);
		}
	}

	/** One value per term, in order: %term%. Never null. */
	public String[] getQueryParams() {
		List<String> params = new ArrayList<String>();
		for (List<Term> group : groups) {
			for (Term term : group) {
				params.add("%" + term.text + "%");
			}
		}
		return params.toArray(new String[params.size()]);
	}

	/** The condition on {@code column}; "1" (true) when there are no terms. */
	public String getQuery(String column) {
		if (groups.isEmpty()) {
			return "1";
		}
		StringBuilder sql = new StringBuilder();
		for (List<Term> group : groups) {
			if (sql.length() > 0) {
				sql.append(" OR ");
			}
			sql.append("(");
			for (int t = 0; t < group.size(); t++) {
				if (t > 0) {
					sql.append(" AND ");
				}
				if (group.get(t).not) {
					sql.append("(").append(column).append(" IS NULL OR ").append(column).append(" NOT LIKE ?)");
				} else {
					sql.append(column).append(" LIKE ?");
				}
			}
			sql.append(")");
		}
		return sql.toString();
	}
}
