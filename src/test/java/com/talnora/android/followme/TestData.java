package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Rows for the show database, and the launcher started as Android would, for the tests. */
public class TestData {

	/** A writable handle on show.sqlite3, created from its schema by FMDatabase. */
	public static SQLiteDatabase showDb(Context ctx) {
		FMDatabase.getDatabase(ctx);
		return SQLiteDatabase.openDatabase(ShellUtils.getDatabasePath(ctx, "show.sqlite3").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** Inserts one row: the values alternate column name and value. */
	public static long insert(SQLiteDatabase db, String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object v = columnsAndValues[i + 1];
			String key = (String) columnsAndValues[i];
			if (v == null) values.putNull(key);
			else if (v instanceof Integer) values.put(key, (Integer) v);
			else if (v instanceof Long) values.put(key, (Long) v);
			else values.put(key, v.toString());
		}
		return db.insertOrThrow(table, null, values);
	}

	/** Starts the launcher activity with an optional deep link, and lets its work finish. */
	public static ScreenRendererActivity startLauncher(String uri) {
		// The support library keeps one LocalBroadcastManager, bound to the first test's application, in a static.
		try {
			java.lang.reflect.Field lbm = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			lbm.setAccessible(true);
			lbm.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ScreenRendererActivity.class);
		if (uri != null) intent.setData(android.net.Uri.parse(uri));
		ActivityController<ScreenRendererActivity> controller = Robolectric.buildActivity(ScreenRendererActivity.class, intent).setup();
		settle();
		return controller.get();
	}

	/** Runs background tasks and the main looper until both are quiet. */
	public static void settle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
	}
}
