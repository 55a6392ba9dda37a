package com.talnora.android.followme.DataClasses;

import android.database.sqlite.SQLiteDatabase;

/**
 * The show database (show.sqlite3). Queries return their rows read into memory.
 */
public class ShowDatabase {

	private final SQLiteDatabase db;

	public ShowDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	/** {@code args} may be null or empty. */
	public QueryResults rawQuery(String sql, String[] args) {
		return new QueryResults(db.rawQuery(sql, args));
	}
}
