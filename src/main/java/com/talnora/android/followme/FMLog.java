package com.talnora.android.followme;

import android.content.Context;
import android.util.Log;

/**
 * App logging: init writes the app's name and version to the log once per process.
 */
public class FMLog {
	public static final String TAG = "FollowMe";
	private static boolean initialized;

	public static synchronized void init(Context ctx) {
		if (initialized) {
			return;
		}
		initialized = true;
		String version = "?";
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// the version is only informative
		}
		Log.i(TAG, ctx.getPackageName() + " " + version + " started");
	}
}
