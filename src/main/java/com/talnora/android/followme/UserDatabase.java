/*
 * Static access to the user's database through one lazily opened handle that every method fetches
 * again on each use. Bookmark tables use soft deletion through isDeleted; handout bookmark rows
 * also count as live when isDeleted is NULL. Timed actions are rows opened by timeAction with an
 * empty end, and stopTimingAction fills that end in.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's own data, user.sqlite3 (schema assets/user_schema.sql): bookmarks, handout notes,
 * leads, the action log. One shared handle for every thread. Times are epoch seconds.
 * Live bookmark rows have isDeleted = 0; a toggle flips it, or inserts a live row.
 */
public class UserDatabase {

	/**
	 * Shared by all threads. getDatabase, resetDatabase and the toggles synchronize on the class.
	 */
	private static SQLiteDatabase database;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		File file = ShellUtils.getDatabasePath(ctx, "user.sqlite3");
		// Reopens when the handle was never opened, has been closed, or points to a file other
		// than the current user.sqlite3 path.
		if (database == null || !database.isOpen() || !file.getPath().equals(database.getPath())) {
			database = FMDatabase.openDatabase(ctx, file, "user_schema.sql");
		}
		return database;
	}

	/** Closes and forgets the handle, so that the file can be replaced; the next use reopens it. */
	public static synchronized void resetDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		try {
			// True when at least one row matches. The cursor is closed in every case.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	private static long now() {
		// Whole seconds; for example, 12345 ms becomes 12.
		return System.currentTimeMillis() / 1000L;
	}

	private static ArrayList<String> strings(Context ctx, String sql, String[] args) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				// Only the first column is read, as text.
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}

	// Action log and timing

	public static void logAction(Context ctx, String action, String value) {
		logAction(ctx, action, value, null);
	}

	public static void logAction(Context ctx, String action, String value, String value2) {
		ContentValues cv = new ContentValues();
		cv.put("action", action);
		cv.put("value1", value);
		cv.put("value2", value2);
		cv.put("date", now());
		getDatabase(ctx).insert("userActionLog", null, cv);
	}

	public static void timeAction(Context ctx, String action, String id, Object extra) {
		ContentValues cv = new ContentValues();
		cv.put("action", action);
		cv.put("objectId", id);
		cv.put("start", now());
		// The end column is left empty; stopTimingAction closes the row.
		getDatabase(ctx).insert("userTimedActions", null, cv);
	}

	/** Ends the open timing of this action and id. */
	public static void stopTimingAction(Context ctx, String action, String id, Object extra) {
		// IS rather than = lets a null id match rows stored with a null objectId. Every open row
		// for the pair is closed, so two starts followed by one stop close both.
		getDatabase(ctx).execSQL("UPDATE userTimedActions SET \"end\" = ? WHERE action IS ? AND objectId IS ? AND \"end\" IS NULL",
				new Object[] { now(), action, id });
	}

	// Bookmarks

	private static ArrayList<String> bookmarkedIds(Context ctx, String table) {
		// Table names come only from this class, never from callers.
		return strings(ctx, "SELECT serverId FROM " + table + " WHERE isDeleted = 0", null);
	}

	private static boolean isBookmarked(Context ctx, String table, String id) {
		return queryHasResults(ctx, "SELECT serverId FROM " + table + " WHERE serverId = ? AND isDeleted = 0", new String[] { id });
	}

	/**
	 * Synchronized on the class, so two toggles of the same id cannot both see "no row" and insert
	 * twice.
	 */
	private static synchronized void toggleBookmark(Context ctx, String table, String id, ContentValues extra) {
		SQLiteDatabase db = getDatabase(ctx);
		// Flips the row if it exists. With no row, nothing changes and the insert below creates a
		// live one. For example: no row becomes isDeleted 0, then 1, then 0.
		db.execSQL("UPDATE " + table + " SET isDeleted = CASE WHEN isDeleted = 0 THEN 1 ELSE 0 END WHERE serverId = ?", new Object[] { id });
		if (!queryHasResults(ctx, "SELECT serverId FROM " + table + " WHERE serverId = ?", new String[] { id })) {
			// Extra values are used only on the first insert; an existing row keeps its old
			// columns. The passed ContentValues also gets serverId and isDeleted added.
			ContentValues cv = extra != null ? extra : new ContentValues();
			cv.put("serverId", id);
			cv.put("isDeleted", 0);
			db.insert(table, null, cv);
		}
	}

	public static List<String> getBookmarkedAbstractIds(Context ctx) {
		return bookmarkedIds(ctx, "userAbstractBookmarks");
	}

	public static List<String> getBookmarkedPeopleIds(Context ctx) {
		return bookmarkedIds(ctx, "userPersonBookmarks");
	}

	public static List<String> getBookmarkedExhibitorIds(Context ctx) {
		return bookmarkedIds(ctx, "userExhibitorBookmarks");
	}

	public static List<String> getBookmarkedEventIds(Context ctx) {
		return bookmarkedIds(ctx, "userEventBookmarks");
	}

	public static List<String> getBookmarkedProductIds(Context ctx) {
		return bookmarkedIds(ctx, "userProductBookmarks");
	}

	public static ArrayList<String> getBookmarkedProducts(Context ctx) {
		// Same query as getBookmarkedProductIds, typed as an ArrayList.
		return bookmarkedIds(ctx, "userProductBookmarks");
	}

	public static boolean isAbstractBookmarked(Context ctx, String id) {
		return isBookmarked(ctx, "userAbstractBookmarks", id);
	}

	public static boolean isPersonBookmarked(Context ctx, String id) {
		return isBookmarked(ctx, "userPersonBookmarks", id);
	}

	public static boolean isExhibitorBookmarked(Context ctx, String id) {
		return isBookmarked(ctx, "userExhibitorBookmarks", id);
	}

	public static boolean isEventBookmarked(Context ctx, String id) {
		return isBookmarked(ctx, "userEventBookmarks", id);
	}

	public static boolean isProductBookmarked(Context ctx, String id) {
		return isBookmarked(ctx, "userProductBookmarks", id);
	}

	/** Note the order: the title comes before the id. */
	public static void toggleAbstractBookmark(Context ctx, String title, String id) {
		// The title is stored only when the bookmark row is first created.
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		toggleBookmark(ctx, "userAbstractBookmarks", id, cv);
	}

	public static void togglePersonBookmark(Context ctx, String id) {
		toggleBookmark(ctx, "userPersonBookmarks", id, null);
	}

	public static void toggleExhibitorBookmark(Context ctx, String id) {
		toggleBookmark(ctx, "userExhibitorBookmarks", id, null);
	}

	public static void toggleEventBookmark(Context ctx, String id) {
		toggleBookmark(ctx, "userEventBookmarks", id, null);
	}

	public static void toggleProductBookmark(Context ctx, String id) {
		toggleBookmark(ctx, "userProductBookmarks", id, null);
	}

	/**
	 * False when the event is not bookmarked and the registration keeps it out of the schedule
	 * (userScheduleLocks.canAdd = 0). The star calls both checks whatever the bookmark state.
	 */
	public static boolean canBookmarkEvent(Context ctx, String eventId) {
		// Bookmarked returns true. Not bookmarked returns true unless a lock row has canAdd = 0.
		return isEventBookmarked(ctx, eventId) || !queryHasResults(ctx, "SELECT eventId FROM userScheduleLocks WHERE eventId = ? AND canAdd = 0", new String[] { eventId });
	}

	/** False when the event is bookmarked and the registration locks it in (userScheduleLocks.canRemove = 0). */
	public static boolean canUnbookmarkEvent(Context ctx, String eventId) {
		// Not bookmarked returns true. Bookmarked returns true unless a lock row has canRemove =
		// 0.
		return !isEventBookmarked(ctx, eventId) || !queryHasResults(ctx, "SELECT eventId FROM userScheduleLocks WHERE eventId = ? AND canRemove = 0", new String[] { eventId });
	}

	// Notes

	private static String noteCondition(boolean evernote) {
		// An empty string counts as having no note, the same as NULL.
		return evernote ? "evernoteGuid IS NOT NULL AND evernoteGuid <> ''" : "note IS NOT NULL AND note <> ''";
	}

	/** Ids of the objects that have a note (evernote false) or an Evernote-linked note (true). */
	public static List<String> fetchAllNoteLinkedIds(Context ctx, boolean evernote) {
		return strings(ctx, "SELECT DISTINCT objectId FROM userNotes WHERE " + noteCondition(evernote), null);
	}

	/** As fetchAllNoteLinkedIds, for exhibitors only. */
	public static List<String> getExhibitorsWithNotes(Context ctx, boolean evernote) {
		return strings(ctx, "SELECT DISTINCT objectId FROM userNotes WHERE objectType = 'exhibitor' AND " + noteCondition(evernote), null);
	}

	// Handout page bookmarks and notes (pages are 0-based)

	private static final String LIVE = "(isDeleted IS NULL OR isDeleted = 0)";

	public static boolean isHandoutPageBookmarked(Context ctx, PDFViewer.HandoutWrapper h, int page) {
		return queryHasResults(ctx, "SELECT page FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND page = ? AND " + LIVE,
				new String[] { h.handoutId, h.type, Integer.toString(page) });
	}

	public static synchronized void toggleHandoutPageBookmark(Context ctx, PDFViewer.HandoutWrapper h, int page) {
		SQLiteDatabase db = getDatabase(ctx);
		String[] args = { h.handoutId, h.type, Integer.toString(page) };
		// This checks whether any row exists first, live or not. LIVE counts NULL as live, so a
		// NULL row becomes 1 on the first toggle.
		if (queryHasResults(ctx, "SELECT page FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND page = ?", args)) {
			db.execSQL("UPDATE userHandoutBookmarks SET isDeleted = CASE WHEN " + LIVE + " THEN 1 ELSE 0 END WHERE handoutId = ? AND type = ? AND page = ?", args);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("handoutId", h.handoutId);
			cv.put("type", h.type);
			cv.put("page", page);
			cv.put("isDeleted", 0);
			db.insert("userHandoutBookmarks", null, cv);
		}
	}

	/** The page's note, or null. */
	public static String getHandoutNoteText(Context ctx, PDFViewer.HandoutWrapper h, int page) {
		List<String> notes = strings(ctx, "SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?",
				new String[] { h.handoutId, Integer.toString(page), h.type });
		// If several rows match, the first one returned wins.
		return notes.isEmpty() ? null : notes.get(0);
	}

	public static void saveHandoutNotes(Context ctx, PDFViewer.HandoutWrapper h, int page, String notes, String imageUrl) {
		ContentValues cv = new ContentValues();
		cv.put("handoutId", h.handoutId);
		cv.put("handoutPage", page);
		cv.put("type", h.type);
		cv.put("notes", notes);
		cv.put("imageUrl", imageUrl);
		// With CONFLICT_REPLACE, an insert that breaks a uniqueness constraint deletes the old row
		// and stores this one.
		getDatabase(ctx).insertWithOnConflict("userHandoutNotes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static boolean handoutHasPageBookmark(Context ctx, String handoutId, String type) {
		return queryHasResults(ctx, "SELECT page FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND " + LIVE,
				new String[] { handoutId, type });
	}

	public static boolean handoutHasNotes(Context ctx, String handoutId, String type) {
		return queryHasResults(ctx, "SELECT handoutPage FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND notes IS NOT NULL AND notes <> ''",
				new String[] { handoutId, type });
	}

	// Leads

	/** The registrant whose serverId is md5(abbreviation + badge), or null. */
	public static Registrant getRegistrant(Context ctx, String rawBadgeId) {
		String serverId = SecurityUtils.md5(SyncEngine.abbreviation(ctx) + rawBadgeId);
		Cursor c = getDatabase(ctx).rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[] { serverId });
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Registrant registrant = new Registrant();
			registrant.serverId = serverId;
			registrant.badgeId = rawBadgeId;
			registrant.firstName = c.getString(0);
			registrant.lastName = c.getString(1);
			registrant.data = c.getString(2);
			return registrant;
		} finally {
			c.close();
		}
	}

	/** Stores the lead unsynced, replacing one with the same badge. Returns the rowid, or -1. */
	public static long addLead(Context ctx, Lead lead) {
		ContentValues cv = new ContentValues();
		cv.put("badgeId", lead.badgeId);
		cv.put("firstName", lead.firstName);
		cv.put("lastName", lead.lastName);
		cv.put("title", lead.title);
		cv.put("company", lead.company);
		cv.put("phone", lead.phone);
		cv.put("email", lead.email);
		cv.put("synced", 0);
		// A date of 0 means unset, so the current time is used instead.
		cv.put("date", lead.date != 0 ? lead.date : now());
		// A replaced lead comes back with synced = 0, whatever its earlier state.
		return getDatabase(ctx).insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
