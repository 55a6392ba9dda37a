package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * Lead capture settings from the user information the show server sends (user table userInfo),
 * and the scanner's callback. It has no screen of its own.
 */
public class LeadsListFragment {

	/** What lead capture asks of the barcode scanner it was started from. */
	public interface ScannerCallback {
		void resetScanner();
		void removeOrientationLock();
		void displayCodeEntryDialog();
	}

	/** Quick capture: no detail pane after a capture, and the scanner resets itself. */
	public static boolean isQuickCaptureEnabled(Context ctx) {
		return "1".equals(getUserInfo(ctx, "quickCapture"));
	}

	/** The id of the exhibitor's lead survey, or null when there is none. */
	public static String getExhibitorLeadSurvey(Context ctx) {
		String id = getUserInfo(ctx, "leadSurveyId");
		return TextUtils.isEmpty(id) ? null : id;
	}

	public static boolean leadSurveyCaptureEnabled(Context ctx) {
		return "1".equals(getUserInfo(ctx, "leadSurveyCapture"));
	}

	private static String getUserInfo(Context ctx, String key) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM userInfo WHERE key = ?", new String[] {key});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
