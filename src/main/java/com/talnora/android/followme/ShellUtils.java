package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Helpers the app shell shares with the screens.
 */
public class ShellUtils {

	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	public static String localizeString(Context ctx, String key) {
		return SyncEngine.localizeString(ctx, key);
	}

	/** Where this show keeps a database file (show.sqlite3, user.sqlite3): the app's databases folder. */
	public static File getDatabasePath(Context ctx, String file) {
		return ctx.getDatabasePath(file);
	}

	/**
	 * The same for the show named by showKey, its slug (EmergencyBackup passes the slug field of a
	 * backup's name). This show's own slug gives this show's file; any other show's files live in a
	 * folder of that name: databases/&lt;showKey&gt;/file.
	 */
	public static File getDatabasePath(Context ctx, String file, String showKey) {
		if (showKey == null || showKey.length() == 0 || showKey.equals(SyncEngine.slug(ctx))) {
			return getDatabasePath(ctx, file);
		}
		return new File(ctx.getDatabasePath(showKey), file);
	}
}
