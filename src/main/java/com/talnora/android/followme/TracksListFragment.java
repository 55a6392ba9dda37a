/*
 * Shows the tracks of one track type that have listed top-level sessions of a session type. The
 * SQL is built from TracksFilterFragment.tracksOfSessions, with a trackType condition appended.
 * The rows go to a SessionRowAdapter, and a tap opens EventsListFragment filtered to that single
 * track.
 */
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
 * The tracks of one track type ("track" = tracks without a type) that have sessions of the
 * session type (args type, trackType; untyped = type NULL or ''). A tap opens the events list
 * filtered to the track.
 */
public class TracksListFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	String type;
	ListView list;

	public TracksListFragment() {
		fragmentTag = "TracksListFragment";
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
		// Missing arguments act as untyped sessions with no track type filter.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		type = args.getString("type");
		String trackType = args.getString("trackType");

		ArrayList<String> params = new ArrayList<String>();
		// tracksOfSessions adds the session type to params first, so trackType is appended after
		// it, matching the order of the placeholders.
		String sql = "SELECT DISTINCT tracks.serverId, tracks.title, tracks.sortText" + TracksFilterFragment.tracksOfSessions(type, params);
		// This marker stands for tracks whose trackType column is NULL; TracksFilterFragment emits
		// it for such rows.
		if (FMDatabaseConveniences.NULL_TRACK_TYPE.equals(trackType)) {
			sql += " AND tracks.trackType IS NULL";
		} else if (trackType != null) {
			sql += " AND tracks.trackType = ?";
			params.add(trackType);
		}
		// Rows are sorted by sortText, with ties broken by title ignoring case.
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery(sql + " ORDER BY tracks.sortText, UPPER(tracks.title)",
				params.toArray(new String[params.size()]));
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		while (c.moveToNext()) {
			rows.add(SessionRowAdapter.row(c.getString(0), c.getString(1), null));
		}
		list.setAdapter(new SessionRowAdapter(activity, rows));
		list.setOnItemClickListener(this);

		// Capitalised and pluralised: for example "poster" becomes "Posters". With no track type
		// the title is "Tracks".
		String title = trackType != null ? trackType.substring(0, 1).toUpperCase() + trackType.substring(1) + "s" : "Tracks";
		setActionBarTitle(SyncEngine.localizeString(activity, title, title, EventsListFragment.CAPTION_CONTEXT));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		HashMap<String, String> track = (HashMap<String, String>) parent.getItemAtPosition(pos);
		HashMap<String, String> selectedTracks = new HashMap<String, String>();
		// A one-entry map keyed by the track id, in the selectedTracks form that
		// EventsListFragment receives.
		selectedTracks.put(track.get("id"), track.get("id"));
		Bundle args = new Bundle();
		if (type != null) {
			args.putString("type", type);
		}
		args.putSerializable("selectedTracks", selectedTracks);
		args.putString("title", track.get("title"));
		EventsListFragment f = new EventsListFragment();
		f.setArguments(args);
		addFragment(f);
	}
}
