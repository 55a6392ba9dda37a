package com.talnora.android.followme;

import android.content.Context;
import android.util.Log;

/**
 * Timing of actions when there is no show to record them in (UserDatabase does it otherwise):
 * the start and the duration are logged.
 */
public class ShellStats {
	private static final String TAG = "ShellStats";
	private static final java.util.Map<String, Long> started = new java.util.HashMap<String, Long>();

	public static void timeAction(Context ctx, String action, String id, Object extra) {
		synchronized (started) {
			started.put(action + "/" + id, System.currentTimeMillis());
		}
		Log.i(TAG, "start " + action + " " + id);
	}

	public static void stopTimingAction(Context ctx, String action, String id, Object extra) {
		Long start;
		synchronized (started) {
			start = started.remove(action + "/" + id);
		}
		Log.i(TAG, "stop " + action + " " + id + (start == null ? "" : " after " + (System.currentTimeMillis() - start) + " ms"));
	}
}
