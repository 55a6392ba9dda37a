package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.ci2017peds.R;

import java.util.Map;

/**
 * The quick-links row above the title bar: "Home" goes back to the first screen.
 */
public class QuickAccessModule extends ActionBarModule {
	private final TextView home;

	public QuickAccessModule(final Activity activity) {
		super(activity);
		int pad = Utils.dpToPx(activity, 8);
		LinearLayout bar = new LinearLayout(activity);
		bar.setId(R.id.fab_quick_access_module);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setPadding(pad, pad / 2, pad, 0);

		home = new TextView(activity);
		home.setText(SyncEngine.localizeString(activity, "Home"));
		home.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity instanceof PanesActivity) {
					((PanesActivity) activity).clearFragments();
				} else {
					activity.finish();
				}
			}
		});
		bar.addView(home);
		moduleView = bar;
		styleSuperBar(this, null);
	}

	/** Link colour from `nav-bar-text-fg` (white by default); the map may be null. */
	public static void styleSuperBar(QuickAccessModule module, Map<String, ThemeVariable> themeVariables) {
		module.home.setTextColor(themeColor(themeVariables, "nav-bar-text-fg", Color.WHITE));
	}

	/** Raises the target so it casts a shadow on what lies under the bar. */
	public void setDropShadowTarget(View target) {
		ViewCompat.setElevation(target, Utils.dpToPx(activity, 4));
	}

	public void show() {
		moduleView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		moduleView.setVisibility(View.GONE);
	}
}
