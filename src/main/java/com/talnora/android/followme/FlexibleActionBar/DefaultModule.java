package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.ci2017peds.R;

import java.util.Map;

/**
 * The title bar: back icon, title and subtitle, and the screen's own views at the right end.
 */
public class DefaultModule extends ActionBarModule {
	private final ImageView icon;
	private final LinearLayout texts;
	private final TextView title;
	private final TextView subtitle;
	private final LinearLayout rightViews;

	public DefaultModule(Activity activity) {
		super(activity);
		int pad = Utils.dpToPx(activity, 8);
		LinearLayout bar = new LinearLayout(activity);
		bar.setId(R.id.fab_default_module);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setMinimumHeight(Utils.dpToPx(activity, 48));
		bar.setPadding(pad, 0, pad, 0);

		icon = new ImageView(activity);
		icon.setImageResource(R.drawable.back_small_white_2x);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setPadding(0, 0, pad, 0);
		icon.setContentDescription("Back");
		bar.addView(icon, new LinearLayout.LayoutParams(Utils.dpToPx(activity, 24) + pad, Utils.dpToPx(activity, 24)));

		texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(activity);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		subtitle = new TextView(activity);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		subtitle.setSingleLine(true);
		subtitle.setVisibility(View.GONE);
		texts.addView(title);
		texts.addView(subtitle);
		bar.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		rightViews = new LinearLayout(activity);
		rightViews.setOrientation(LinearLayout.HORIZONTAL);
		rightViews.setGravity(Gravity.CENTER_VERTICAL);
		bar.addView(rightViews, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		moduleView = bar;
		styleDefaultBar(null);
		updateMaxWidth();
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public String getTitle() {
		return title.getText().toString();
	}

	public void setSubtitle(String text) {
		subtitle.setText(text);
		subtitle.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	public void setIconEnabled(boolean enabled) {
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** Click action of the icon and the title (back); null for none. */
	public void setTvIconAction(View.OnClickListener listener) {
		for (View v : new View[] {icon, texts}) {
			v.setOnClickListener(listener);
			v.setClickable(listener != null);
		}
	}

	public void addViewToRight(View view) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = Utils.dpToPx(activity, 12);
		rightViews.addView(view, lp);
	}

	/** Text colour from `nav-bar-text-fg` (white by default); the map may be null. */
	public void styleDefaultBar(Map<String, ThemeVariable> themeVariables) {
		int color = themeColor(themeVariables, "nav-bar-text-fg", Color.WHITE);
		title.setTextColor(color);
		subtitle.setTextColor(color);
	}

	/** Lays the module out under the view with that id. */
	public void setAnchorId(int anchorId) {
		RelativeLayout.LayoutParams lp = moduleView.getLayoutParams() instanceof RelativeLayout.LayoutParams
				? (RelativeLayout.LayoutParams) moduleView.getLayoutParams()
				: new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, anchorId);
		moduleView.setLayoutParams(lp);
	}

	/** Keeps a long title from pushing the right-end views off the bar (call after rotation). */
	public void updateMaxWidth() {
		title.setMaxWidth(activity.getResources().getDisplayMetrics().widthPixels * 2 / 3);
	}
}
