package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Step one of picking a track: the track types that have sessions of the session type (arg type;
 * no args = untyped). A tap lists that type's tracks (TracksListFragment), whose tap opens the
 * filtered events list.
 */
public class TracksFilterFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	String type;
	ListView list;

	public TracksFilterFragment() {
		fragmentTag = "TracksFilterFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(activity);
		parentView = list;
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		type = getArguments() != null ? getArguments().getString("type") : null;
		ArrayList<String> params = new ArrayList<String>();
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT tracks.trackType" + tracksOfSessions(type, params)
				+ " ORDER BY tracks.trackType", params.toArray(new String[params.size()]));
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		while (c.moveToNext()) {
			String trackType = c.isNull(0) ? FMDatabaseConveniences.NULL_TRACK_TYPE : c.getString(0);
			rows.add(SessionRowAdapter.row(trackType, EventFilterSelectionFragment.typeName(activity, trackType), null));
		}
		list.setAdapter(new SessionRowAdapter(activity, rows));
		list.setOnItemClickListener(this);
		setActionBarTitle(SyncEngine.localizeString(activity, "Tracks", "Tracks", EventsListFragment.CAPTION_CONTEXT));
	}

	/**
	 * FROM and WHERE of the tracks that have listed top-level sessions of the session type (null =
	 * untyped); the type goes into params.
	 */
	static String tracksOfSessions(String type, ArrayList<String> params) {
		if (type != null) {
			params.add(type);
		}
		return " FROM tracks INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId" +
				" INNER JOIN events ON events.serverId = eventTracks.eventId" +
				" WHERE events.parentId IS NULL AND events.unlisted = 0 AND " +
				(type != null ? "events.type = ?" : "(events.type IS NULL OR events.type = '')");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		HashMap<String, String> row = (HashMap<String, String>) parent.getItemAtPosition(pos);
		Bundle args = new Bundle();
		if (type != null) {
			args.putString("type", type);
		}
		args.putString("trackType", row.get("id"));
		TracksListFragment f = new TracksListFragment();
		f.setArguments(args);
		addFragment(f);
	}
}
