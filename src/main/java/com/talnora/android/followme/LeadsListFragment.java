package com.talnora.android.followme;

import android.content.Context;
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
		return "1".equals(SyncEngine.getUserInfo(ctx, "quickCapture"));
	}

	/** The id of the exhibitor's lead survey, or null when there is none. */
	public static String getExhibitorLeadSurvey(Context ctx) {
		String id = SyncEngine.getUserInfo(ctx, "leadSurveyId");
		return TextUtils.isEmpty(id) ? null : id;
	}

	public static boolean leadSurveyCaptureEnabled(Context ctx) {
		return "1".equals(SyncEngine.getUserInfo(ctx, "leadSurveyCapture"));
	}
}
