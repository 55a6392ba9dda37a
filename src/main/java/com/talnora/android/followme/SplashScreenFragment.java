package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;

/**
 * The splash shown when the app comes to the foreground: the app's name over the theme colour
 * for a moment (a tap closes it early).
 */
public class SplashScreenFragment extends TimedFragment {
	private static final long SPLASH_MILLIS = 1500;

	/** Shows the splash unless Prefs/skipSplashScreen is set; the flag is cleared either way. */
	public static void handleResume(Activity activity) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		if (prefs.getBoolean("skipSplashScreen", false)) {
			prefs.edit().remove("skipSplashScreen").commit();
			return;
		}
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		final TextView splash = new TextView(activity);
		ThemeVariable color = SyncEngine.getThemeVariable(activity, "secondary-theme-color");
		splash.setBackgroundColor(Color.parseColor(color != null ? color.value : "#006BBD"));
		splash.setTextColor(Color.WHITE);
		splash.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		splash.setGravity(Gravity.CENTER);
		splash.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
		final Runnable close = new Runnable() {
			@Override
			public void run() {
				decor.removeView(splash);
			}
		};
		splash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close.run();
			}
		});
		decor.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		splash.postDelayed(close, SPLASH_MILLIS);
	}
}
