/*
 * Shows one day's sessions grouped by starting hour, with an optional row of arrows and a day
 * label above them. onCreateView builds the views in code. onActivityCreated reads the arguments,
 * works out the list of days, clamps the start index, wires the arrows and registers for the
 * events list's day broadcast. It then calls showDay, which is also reached from flip and the
 * receiver and rebuilds the whole adapter from dayIndex each time. Tapping a row opens that
 * session's detail, and onDestroy unregisters the receiver.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One day of sessions by time, in hourly sections. Arguments as the events list passes them:
 * boothId, eventType, selectedTracks, title, day (index into the list's days), allowCalendarFlip
 * (arrows to change the day) and hideDayPicker (no day line; the tablet side pane). The day
 * follows the list's "eventsDateSelectionChanged".
 */
public class EventCalendarFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	String boothId;
	String eventType;
	/**
	 * Only its values are used here, as track ids: directly in showDay, or through
	 * EventFilterCache when filtering.
	 */
	HashMap<String, String> selectedTracks;
	/** As in the events list, whose booth lists are not filtered. */
	boolean filtering;
	/**
	 * Never empty once onActivityCreated has run, so days.get(dayIndex) in showDay always has an
	 * entry.
	 */
	ArrayList<Calendar> days;
	/**
	 * Kept within 0..days.size()-1 by the clamp on setup, by flip's range check and by the
	 * receiver's check.
	 */
	int dayIndex;
	TextView dayText;
	Button previous;
	Button next;
	ListView list;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra falls back to the current index and so changes
			// nothing; an index outside days is ignored.
			int index = intent.getIntExtra("dateSelectionIndex", dayIndex);
			if (index != dayIndex && index >= 0 && index < days.size()) {
				dayIndex = index;
				showDay();
			}
		}
	};

	public EventCalendarFragment() {
		fragmentTag = "EventCalendarFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// This row is dayText's parent, which is the view hideDayPicker hides, arrows included.
		LinearLayout picker = new LinearLayout(activity);
		picker.setGravity(Gravity.CENTER_VERTICAL);
		previous = new Button(activity);
		previous.setText("<");
		dayText = new TextView(activity);
		dayText.setGravity(Gravity.CENTER);
		next = new Button(activity);
		next.setText(">");
		picker.addView(previous);
		// Width 0 with weight 1 lets the day label take all the space between the two arrows.
		picker.addView(dayText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		picker.addView(next);
		root.addView(picker);
		list = new ListView(activity);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		parentView = root;
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Missing arguments become an empty bundle, so every default below applies.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		boothId = args.getString("boothId");
		eventType = args.getString("eventType");
		selectedTracks = (HashMap<String, String>) args.getSerializable("selectedTracks");
		String title = args.getString("title");
		setActionBarTitle(title != null ? title : SyncEngine.localizeString(activity, "Calendar", "Calendar", EventsListFragment.CAPTION_CONTEXT));

		// Booth calendars never use the filter state, matching the events list.
		filtering = boothId == null && SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false);
		if (filtering) {
			days = EventFilterCache.getCache(activity, eventType, null, null, selectedTracks).getEventDays(activity, boothId, eventType);
		}
		// getEventDays returns null while no filter is selected, so this fallback also covers
		// filtering with nothing chosen.
		if (days == null) {
			days = EventDataSource.getEventDays(activity, boothId, null, eventType, selectedTracks);
		}
		if (days.isEmpty()) {
			// With no sessions at all, the current moment in the show's time zone stands in as the
			// one day, so the screen still shows a label and an empty list.
			days.add(new GregorianCalendar(FMDatabase.getTimeZone(activity)));
		}
		// "day" must be a numeric string. It is clamped to the list: with 3 days, "5" gives 2 and
		// "-1" gives 0.
		dayIndex = Math.max(0, Math.min(days.size() - 1, Integer.parseInt(args.getString("day", "0"))));

		if (args.getBoolean("hideDayPicker", false)) {
			((View) dayText.getParent()).setVisibility(View.GONE);
		}
		if (!args.getBoolean("allowCalendarFlip", false)) {
			previous.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
		}
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flip(-1);
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flip(1);
			}
		});
		list.setOnItemClickListener(this);
		// Registered only after days and dayIndex are set, so the receiver never reads an unset
		// list.
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("eventsDateSelectionChanged"));
		showDay();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
	}

	void flip(int step) {
		// At the first or last day the step is dropped; the arrows are also disabled there by
		// showDay.
		if (dayIndex + step >= 0 && dayIndex + step < days.size()) {
			dayIndex += step;
			showDay();
		}
	}

	/**
	 * Lists the selected day's sessions, one section per starting hour, with the same query as the
	 * events list.
	 */
	void showDay() {
		Calendar day = days.get(dayIndex);
		SimpleDateFormat dateFormat = Utils.getDateFormat(activity);
		// Formats in the show's time zone, so the label names the same day the database's day
		// boundaries use.
		dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));
		dayText.setText(dateFormat.format(day.getTime()));
		previous.setEnabled(dayIndex > 0);
		next.setEnabled(dayIndex < days.size() - 1);

		QueryResults events;
		if (filtering) {
			// A fresh cache each call, so the latest saved filter selection applies.
			events = EventFilterCache.getCache(activity, eventType, null, null, selectedTracks).eventsOnDay(activity, day.getTime(), eventType, boothId);
		} else {
			ArrayList<String> tracks = new ArrayList<String>();
			if (selectedTracks != null) {
				tracks.addAll(selectedTracks.values());
			}
			events = FMDatabaseConveniences.eventsOnDay(activity, day.getTime(), tracks, eventType, new ArrayList<String>(), boothId, null);
		}

		SimpleDateFormat hourFormat = Utils.getTimeFormat(activity);
		hourFormat.setTimeZone(FMDatabase.getTimeZone(activity));
		// Insertion order keeps the sections in the order their first session appears; the query
		// returns rows ordered by date.
		LinkedHashMap<String, ArrayList<HashMap<String, String>>> sections = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
		while (events.moveToNext()) {
			Calendar start = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			// Column 2 is the start in epoch seconds. Zeroing the minutes puts sessions at 10:15
			// and 10:45 under one "10:00" section key.
			start.setTimeInMillis(events.getLong(2) * 1000);
			start.set(Calendar.MINUTE, 0);
			String hour = hourFormat.format(start.getTime()).toLowerCase();
			if (!sections.containsKey(hour)) {
				sections.put(hour, new ArrayList<HashMap<String, String>>());
			}
			sections.get(hour).add(SessionRowAdapter.eventRow(activity, events.getString(0), events.getString(1),
					events.getLong(2), events.getLong(3), events.getString(4), false));
		}
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		for (String hour : sections.keySet()) {
			adapter.addSection(hour, new SessionRowAdapter(activity, sections.get(hour)));
		}
		list.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		HashMap<String, String> event = (HashMap<String, String>) parent.getItemAtPosition(pos);
		EventDetailFragment f = new EventDetailFragment();
		Bundle args = new Bundle();
		// The row map's "id" is passed on as the serverId that EventDetailFragment looks up.
		args.putString("id", event.get("id"));
		f.setArguments(args);
		addFragment(f);
	}
}
