package com.talnora.android.followme.DataClasses;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one query, read into memory. Moves like a cursor (it starts before the first row)
 * but is not an android Cursor and needs no closing. NULL reads as null or 0.
 */
public class QueryResults {

	private final String[] columns;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private int position = -1;

	/** Reads every row of the cursor, then closes it. */
	public QueryResults(Cursor c) {
		try {
			columns = c.getColumnNames();
			while (c.moveToNext()) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					switch (c.getType(i)) {
						case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
						case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
						case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
						case Cursor.FIELD_TYPE_BLOB: row[i] = c.getBlob(i); break;
						default: row[i] = c.getString(i);
					}
				}
				rows.add(row);
			}
		} finally {
			c.close();
		}
	}

	public int getCount() {
		return rows.size();
	}

	public int getPosition() {
		return position;
	}

	public boolean moveToFirst() {
		position = 0;
		return !rows.isEmpty();
	}

	public boolean moveToNext() {
		if (position < rows.size()) {
			position++;
		}
		return position < rows.size();
	}

	public int getColumnIndex(String name) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	String[] getColumnNames() {
		return columns;
	}

	/** The raw value of the current row: Long, Double, String, byte[] or null. */
	Object get(int column) {
		return rows.get(position)[column];
	}

	public boolean isNull(int column) {
		return get(column) == null;
	}

	public String getString(int column) {
		Object v = get(column);
		if (v == null) {
			return null;
		}
		return v instanceof byte[] ? new String((byte[]) v) : v.toString();
	}

	public long getLong(int column) {
		Object v = get(column);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String) {
			String text = ((String) v).trim();
			try {
				return Long.parseLong(text);
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(text);
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		}
		return 0;
	}

	public int getInt(int column) {
		return (int) getLong(column);
	}
}
