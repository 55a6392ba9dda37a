package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.talnora.android.followme.DataTypes.ThemeVariable;

import java.util.Map;

/**
 * A part of a FlexibleActionBarView: a root view with a fixed, non-zero id.
 */
public abstract class ActionBarModule {
	protected final Activity activity;
	protected View moduleView;

	protected ActionBarModule(Activity activity) {
		this.activity = activity;
	}

	public View getModuleView() {
		return moduleView;
	}

	public int getId() {
		return moduleView.getId();
	}

	/** The theme colour `name`, or `def` when the map or the variable is missing. */
	static int themeColor(Map<String, ThemeVariable> vars, String name, int def) {
		if (vars != null && vars.get(name) != null && vars.get(name).value != null) {
			return Color.parseColor(vars.get(name).value);
		}
		return def;
	}
}
