package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Filter state of the events lists with the newEventFiltering feature. A list's own tracks (its
 * selectedTracks argument, e.g. from a track link) are combined with the user's selection, one
 * track per track type, chosen in EventFilterSelectionFragment. The selection is kept per session
 * type in the "EventFilters" preferences as a JSON object {trackType: trackId}; untyped lists
 * (type null, "" or "0") share one entry.
 */
public class EventFilterCache {
	static final String PREFS = "EventFilters";

	String sessionType;
	HashMap<String, String> listTracks;
	HashMap<String, String> selection = new HashMap<String, String>();

	EventFilterCache(Context ctx, String sessionType, HashMap<String, String> selectedTracks) {
		this.sessionType = sessionType;
		this.listTracks = selectedTracks != null ? selectedTracks : new HashMap<String, String>();
		String stored = ShellUtils.getSharedPreferences(ctx, PREFS, Context.MODE_PRIVATE).getString(prefsKey(sessionType), null);
		if (stored != null) {
			try {
				JSONObject json = new JSONObject(stored);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					selection.put(key, json.getString(key));
				}
			} catch (JSONException e) {
				FMApplication.handleSilentException(e);
			}
		}
	}

	/**
	 * Built from the arguments and the stored selection, so it always reflects the last saved
	 * filters. parentTrack and trackType do not change what matches.
	 */
	public static EventFilterCache getCache(Context ctx, String sessionType, String parentTrack, String trackType, HashMap<String, String> selectedTracks) {
		return new EventFilterCache(ctx, sessionType, selectedTracks);
	}

	static String prefsKey(String sessionType) {
		if (sessionType == null || sessionType.length() == 0 || sessionType.equals("0")) {
			return "untyped";
		}
		return "type:" + sessionType;
	}

	/**
	 * The user's selection: track type -> track id.
	 */
	HashMap<String, String> getSelection() {
		return new HashMap<String, String>(selection);
	}

	void setSelection(Context ctx, HashMap<String, String> newSelection) {
		selection = new HashMap<String, String>(newSelection);
		ShellUtils.getSharedPreferences(ctx, PREFS, Context.MODE_PRIVATE).edit().putString(prefsKey(sessionType), new JSONObject(selection).toString()).commit();
	}

	public boolean hasFilters() {
		return filterCount() > 0;
	}

	/**
	 * The number of track types the user has filtered on.
	 */
	public int filterCount() {
		return selection.size();
	}

	/**
	 * The list's tracks and the selected ones; every one of them must match.
	 */
	ArrayList<String> trackIds() {
		ArrayList<String> tracks = new ArrayList<String>();
		for (String id : listTracks.values()) {
			if (id != null && !tracks.contains(id)) {
				tracks.add(id);
			}
		}
		for (String id : selection.values()) {
			if (!tracks.contains(id)) {
				tracks.add(id);
			}
		}
		return tracks;
	}

	/**
	 * Ids of the listed events of the type that match every track (a track covers its child
	 * tracks). The type applies as in FMDatabaseConveniences, i.e. with EventFiltering.
	 */
	public List<String> getMatchingEventIds(Context ctx, String type, boolean includeSubsessions) {
		ArrayList<String> tracks = trackIds();
		Set<String> ids;
		if (tracks.isEmpty()) {
			ids = new HashSet<String>(FMDatabaseConveniences.cachedSchedulesForSessionType(ctx, type, includeSubsessions));
		} else {
			ids = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, type, includeSubsessions);
		}
		QueryResults unlisted = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE unlisted <> 0", null);
		while (unlisted.moveToNext()) {
			ids.remove(unlisted.getString(0));
		}
		return new ArrayList<String>(ids);
	}

	/**
	 * The days (show time zone, midnight) of the matching top-level events, or null while no
	 * filter is selected (the caller then asks EventDataSource).
	 */
	public ArrayList<Calendar> getEventDays(Context ctx, String boothId, String sessionType) {
		if (!hasFilters()) {
			return null;
		}
		Set<String> ids = new HashSet<String>(getMatchingEventIds(ctx, sessionType, false));
		QueryResults dates;
		if (boothId != null) {
			dates = FMDatabase.getDatabase(ctx).rawQuery("SELECT events.serverId, events.date FROM events INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId WHERE boothAssignments.boothId = ? AND boothAssignments.assignedType = 'event' AND events.parentId IS NULL AND events.unlisted = 0 ORDER BY events.date", new String[] { boothId });
		} else {
			dates = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, date FROM events WHERE parentId IS NULL AND unlisted = 0 ORDER BY date", null);
		}
		ArrayList<Calendar> days = new ArrayList<Calendar>();
		while (dates.moveToNext()) {
			if (ids.contains(dates.getString(0))) {
				Calendar day = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
				day.setTime(FMDatabase.floorDateToDay(ctx, new Date(dates.getLong(1) * 1000)));
				if (!days.contains(day)) {
					days.add(day);
				}
			}
		}
		return days;
	}

	/**
	 * The day's matching top-level events: serverId, title, date, duration, locationDescription,
	 * rowColor, ordered by date. A booth list is not track filtered (as in
	 * FMDatabaseConveniences.eventsOnDay); tracks that match nothing give no rows.
	 */
	public QueryResults eventsOnDay(Context ctx, Date day, String sessionType, String boothId) {
		ArrayList<String> tracks = trackIds();
		if (boothId == null && !tracks.isEmpty()) {
			Set<String> matching = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, sessionType);
			if (matching.isEmpty()) {
				return FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, title, date, duration, locationDescription, rowColor FROM events WHERE 0", null);
			}
		}
		return FMDatabaseConveniences.eventsOnDay(ctx, day, tracks, sessionType, new ArrayList<String>(), boothId, null);
	}
}
