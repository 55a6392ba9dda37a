/*
 * Loads one session by serverId and renders it as a small HTML page in the inherited web view. The
 * title and description are translated for the app language. The day and the start and end times
 * are formatted in the show's time zone.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A session's own fields (arg id = events.serverId): title, day and time, location and
 * description, as a small HTML page.
 */
public class EventDetailFragment extends SimpleWebTextFragment {

	public EventDetailFragment() {
		fragmentTag = "EventDetailFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments must be set and carry "id"; there is no fallback.
		String id = getArguments().getString("id");
		QueryResults event = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT title, date, duration, locationDescription, description FROM events WHERE serverId = ?", new String[] { id });
		// With no matching row the page stays blank and the action bar title is left unchanged.
		if (!event.moveToFirst()) {
			return;
		}
		String language = SyncEngine.getLanguage(activity);
		// Titles and descriptions may hold HTML: the title is shown as its text, the description
		// through Html's own subset (no scripts).
		String title = Html.fromHtml(String.valueOf(Utils.getTranslation(activity, "title", event.getString(0), language, id))).toString();
		String description = Utils.getTranslation(activity, "description", event.getString(4), language, id);

		SimpleDateFormat day = Utils.getDateFormat(activity);
		SimpleDateFormat time = Utils.getTimeFormat(activity);
		day.setTimeZone(FMDatabase.getTimeZone(activity));
		time.setTimeZone(FMDatabase.getTimeZone(activity));
		Date start = new Date(event.getLong(1) * 1000);
		// date is in epoch seconds and duration in minutes: date 36000 with duration 90 gives an
		// end of (36000 + 5400) * 1000 ms.
		Date end = new Date((event.getLong(1) + event.getLong(2) * 60) * 1000);

		StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
		html.append("<h2>").append(TextUtils.htmlEncode(title)).append("</h2>");
		html.append("<p>").append(TextUtils.htmlEncode(day.format(start))).append("<br>")
				.append(TextUtils.htmlEncode(time.format(start) + " - " + time.format(end))).append("</p>");
		// The location paragraph appears only when the location is non-empty.
		if (!TextUtils.isEmpty(event.getString(3))) {
			html.append("<p>").append(TextUtils.htmlEncode(event.getString(3))).append("</p>");
		}
		if (!TextUtils.isEmpty(description)) {
			// Parsing and re-serialising rewrites the description into Html's own tag subset
			// before it is embedded.
			html.append("<div>").append(Html.toHtml(Html.fromHtml(description))).append("</div>");
		}
		html.append("</body></html>");

		setActionBarTitle(title);
		webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
	}
}
