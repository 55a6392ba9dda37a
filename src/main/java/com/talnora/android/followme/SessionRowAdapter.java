package com.talnora.android.followme;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.ci2017peds.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the session screens (tracks, filters, calendar, search results) in the generic list row.
 * Each row is a map with "title" (may hold HTML), optional "caption" and "location", plus the
 * screen's own keys ("id", "kind", ...).
 */
class SessionRowAdapter extends BaseAdapter {
	private final Context ctx;
	private final List<HashMap<String, String>> rows;

	SessionRowAdapter(Context ctx, List<HashMap<String, String>> rows) {
		this.ctx = ctx;
		this.rows = rows;
	}

	static HashMap<String, String> row(String id, String title, String caption) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("id", id);
		row.put("title", title);
		row.put("caption", caption);
		return row;
	}

	/**
	 * An event row with the translated title; the caption is "start - end" (with the day first
	 * when withDay), date in epoch seconds and duration in minutes.
	 */
	static HashMap<String, String> eventRow(Context ctx, String id, String title, long date, long duration, String location, boolean withDay) {
		SimpleDateFormat time = Utils.getTimeFormat(ctx);
		time.setTimeZone(FMDatabase.getTimeZone(ctx));
		Date start = new Date(date * 1000);
		String caption = time.format(start) + " - " + time.format(new Date((date + duration * 60) * 1000));
		if (withDay) {
			SimpleDateFormat day = Utils.getDateFormat(ctx);
			day.setTimeZone(FMDatabase.getTimeZone(ctx));
			caption = day.format(start) + " " + caption;
		}
		HashMap<String, String> row = row(id, Utils.getTranslation(ctx, "title", title, SyncEngine.getLanguage(ctx), id), caption);
		row.put("location", location);
		return row;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int i) {
		return rows.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		if (view == null) {
			view = ListUtils.getListLayout(ctx);
		}
		HashMap<String, String> row = rows.get(i);
		String title = row.get("title");
		((TextView) view.findViewById(R.id.list_complex_title)).setText(title == null ? "" : Html.fromHtml(title));
		setLine((TextView) view.findViewById(R.id.list_complex_caption), row.get("caption"));
		setLine((TextView) view.findViewById(R.id.list_complex_location), row.get("location"));
		return view;
	}

	private static void setLine(TextView tv, String text) {
		tv.setText(text);
		tv.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
