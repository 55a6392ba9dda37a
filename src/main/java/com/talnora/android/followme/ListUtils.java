package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnora.android.followme.ci2017peds.R;

import org.json.JSONObject;

/**
 * Rows, separators and list styling shared by the list screens. Colours come from the show's
 * list_metrics "default" entry.
 */
public class ListUtils {

	private static final int MIN_TEXT_SP = 10;
	private static final int MAX_TEXT_SP = 24;

	/** The generic row, with list layout params so callers can cast them on a fresh row. */
	public static View getListLayout(Context ctx) {
		View row = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/** A section header holding R.id.list_header_title. */
	public static View getListSeparator(Context ctx) {
		View header = LayoutInflater.from(ctx).inflate(R.layout.list_separator, null);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return header;
	}

	public static DisplayImageOptions getListDisplayImageOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	}

	public static DisplayImageOptions getListDisplayImageOptions(int stubFail) {
		return getListDisplayImageOptions(stubFail, stubFail);
	}

	public static DisplayImageOptions getListDisplayImageOptions(int loading, int emptyFail) {
		return new DisplayImageOptions.Builder().showImageOnLoading(loading).showImageForEmptyUri(emptyFail).showImageOnFail(emptyFail)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	/** At most maxLines title lines (none when 0 or less); the row grows to fit them. */
	public static void setMaxLinesParams(View row, TextView title, int maxLines) {
		if (maxLines > 0) {
			title.setSingleLine(maxLines == 1);
			title.setMaxLines(maxLines);
			title.setEllipsize(TextUtils.TruncateAt.END);
		}
		ViewGroup.LayoutParams params = row.getLayoutParams();
		if (params != null) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			row.setLayoutParams(params);
		}
	}

	/** Keeps the text between MIN_TEXT_SP and MAX_TEXT_SP whatever the user's font scale. */
	public static void enforceTextSizeLimits(Context ctx, TextView tv) {
		float density = ctx.getResources().getDisplayMetrics().density;
		float min = MIN_TEXT_SP * density;
		float max = MAX_TEXT_SP * density;
		float size = tv.getTextSize();
		if (size < min) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
		} else if (size > max) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
		}
	}

	public static void setTitleViewParams(TextView title) {
		title.setSingleLine(false);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
	}

	/** The colour, or null when hex is not a colour ("#" is optional). */
	public static Integer getColorFromHex(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}
		try {
			return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static void applySearchBarMetrics(Context ctx, LinearLayout searchBar) {
		setMetricBackground(ctx, searchBar, "table");
	}

	public static void applyDatePickerMetrics(Context ctx, RelativeLayout dateLayout, LinearLayout.LayoutParams params) {
		dateLayout.setLayoutParams(params);
		setMetricBackground(ctx, dateLayout, "section-header");
	}

	public static void applySearchLayoutMetrics(Context ctx, RelativeLayout searchLayout, LinearLayout.LayoutParams params) {
		searchLayout.setLayoutParams(params);
		setMetricBackground(ctx, searchLayout, "row");
	}

	/** Characters typed before a search starts by itself. */
	public static int getSearchAutoStartLength(Context ctx) {
		return 3;
	}

	/** Pause in typing, in ms, before that search starts. */
	public static int getSearchAutoStartDelay(Context ctx) {
		return 500;
	}

	/** The background-color of the default list metric `key`, when it has one. */
	static void setMetricBackground(Context ctx, View v, String key) {
		JSONObject metric = SyncEngine.getListMetrics(ctx, "default").optJSONObject(key);
		Integer color = metric == null ? null : getColorFromHex(metric.optString("background-color"));
		if (color != null) {
			v.setBackgroundColor(color);
		}
	}
}
