package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shows a screen's help text (the localized string of its help key), when the show has one.
 */
public class HelpManager {
	private final Context ctx;

	public HelpManager(Context ctx) {
		this.ctx = ctx;
	}

	/** Once per key: remembered in the Help preferences. */
	public void trigger(String key) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Help", Context.MODE_PRIVATE);
		if (!prefs.getBoolean(key, false) && show(key)) {
			prefs.edit().putBoolean(key, true).commit();
		}
	}

	public void forceTrigger(String key) {
		show(key);
	}

	private boolean show(String key) {
		String text = SyncEngine.localizeString(ctx, key);
		if (text == null || text.equals(key)) {
			return false;
		}
		new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "Help"))
				.setMessage(text)
				.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null)
				.show();
		return true;
	}
}
