/*
 * Lets the user pick at most one track per track type for an events list. onActivityCreated reads
 * the arguments and copies the stored selection from EventFilterCache. reload then works out in
 * the background which types to list and the tracks each one offers, and swaps the results into
 * fields on the UI thread. A row tap opens a dialog for that type; a pick edits the working
 * selection and reloads. Done persists the selection, broadcasts the change synchronously and pops
 * the fragment.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The filters of an events list: one row per track type, showing the chosen track or "All". A tap
 * offers the tracks of that type that still leave sessions. Done saves the selection in
 * EventFilterCache and tells the lists of this session type ("eventFilterUpdated").
 */
public class EventFilterSelectionFragment extends TimedFragment {

	String type;
	String parentTrack;
	/**
	 * The list's own tracks. combinedSelection lays the user's choices over them, per track type.
	 */
	HashMap<String, String> listTracks;
	EventFilterCache cache;
	/**
	 * A working copy from cache.getSelection. Dialog picks change it, but only done saves it.
	 */
	HashMap<String, String> selection;
	/**
	 * trackTypes, choices and trackTitles are replaced as a whole in onPostExecute and are never
	 * filled in place. Row positions index into trackTypes.
	 */
	ArrayList<String> trackTypes = new ArrayList<String>();
	HashMap<String, List<String>> choices = new HashMap<String, List<String>>();
	HashMap<String, String> trackTitles = new HashMap<String, String>();
	/**
	 * Used by the first reload only and cleared afterwards, even when that type is not listed.
	 */
	String autoOpenType;
	ListView list;

	public EventFilterSelectionFragment() {
		fragmentTag = "EventFilterSelectionFragment";
	}

	/**
	 * Ids of the tracks of trackType that, with the selected ones, still give sessions. Off the UI
	 * thread.
	 */
	public static List<String> fetchTrackIds(Context ctx, String trackType, String sessionType, String parentTrack, HashMap<String, String> selected) {
		// A null selection is treated as no selection.
		return FMDatabaseConveniences.TrackCacher.getFilteredTracks(ctx, trackType, sessionType, parentTrack,
				selected != null ? selected : new HashMap<String, String>());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		list = new ListView(activity);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button done = new Button(activity);
		done.setText(SyncEngine.localizeString(activity, "Done"));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		parentView = root;
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		type = args.getString("type");
		parentTrack = args.getString("parentTrack");
		listTracks = (HashMap<String, String>) args.getSerializable("selectedTracks");
		autoOpenType = args.getString("autoOpenTrackTypeFilter");
		// getCache does not use parentTrack for matching. parentTrack is still passed on to the
		// track queries below.
		cache = EventFilterCache.getCache(activity, type, parentTrack, null, listTracks);
		selection = cache.getSelection();
		setActionBarTitle(SyncEngine.localizeString(activity, "Filters", "Filters", EventsListFragment.CAPTION_CONTEXT));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				openTrackType(trackTypes.get(pos));
			}
		});
		reload();
	}

	HashMap<String, String> combinedSelection(String withoutType) {
		// Overlays the user's choices on the list's tracks, then drops one type so its
		// alternatives are computed as if it were unchosen. listTracks {topic:A}, selection
		// {level:B}, withoutType "level" gives {topic:A}. A null withoutType removes nothing.
		HashMap<String, String> all = listTracks != null ? new HashMap<String, String>(listTracks) : new HashMap<String, String>();
		all.putAll(selection);
		all.remove(withoutType);
		return all;
	}

	/**
	 * Recomputes, off the UI thread, which track types still offer a choice and their tracks.
	 */
	void reload() {
		new AsyncTask<Void, Void, Void>() {
			ArrayList<String> types = new ArrayList<String>();
			HashMap<String, List<String>> tracksByType = new HashMap<String, List<String>>();
			HashMap<String, String> titles = new HashMap<String, String>();

			@Override
			protected Void doInBackground(Void... params) {
				FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(activity,
						combinedSelection(null), parentTrack, type, null);
				for (String tt : cacher.trackTypes) {
					// A type is listed when the cacher reports it as unselected or the user
					// already chose one of its tracks. A chosen type therefore stays listed and
					// can be reset to All.
					if (cacher.unselectedTrackTypes.contains(tt) || selection.containsKey(tt)) {
						types.add(tt);
						tracksByType.put(tt, fetchTrackIds(activity, tt, type, parentTrack, combinedSelection(tt)));
					}
				}
				// Every track title is loaded once, for the row captions and the dialog items.
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, title FROM tracks", null);
				while (c.moveToNext()) {
					titles.put(c.getString(0), c.getString(1));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				trackTypes = types;
				choices = tracksByType;
				trackTitles = titles;
				ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				for (String tt : trackTypes) {
					String chosen = selection.get(tt);
					// Each row shows the type's name and either the chosen track's title or "All".
					rows.add(SessionRowAdapter.row(tt, typeName(activity, tt),
							chosen != null ? trackTitles.get(chosen) : SyncEngine.localizeString(activity, "All")));
				}
				list.setAdapter(new SessionRowAdapter(activity, rows));
				if (autoOpenType != null && trackTypes.contains(autoOpenType)) {
					openTrackType(autoOpenType);
				}
				autoOpenType = null;
			}
		}.execute();
	}

	/** The localized, capitalized track type. */
	static String typeName(Context ctx, String trackType) {
		// Only the first character is uppercased: "topic" becomes "Topic".
		String name = trackType.substring(0, 1).toUpperCase() + trackType.substring(1);
		return SyncEngine.localizeString(ctx, name, name, EventsListFragment.CAPTION_CONTEXT);
	}

	/**
	 * "All" clears the type; any other item selects that track.
	 */
	void openTrackType(final String trackType) {
		final List<String> ids = choices.get(trackType);
		// Item 0 is "All", so dialog item i stands for ids.get(i - 1).
		String[] items = new String[ids.size() + 1];
		items[0] = SyncEngine.localizeString(activity, "All");
		for (int i = 0; i < ids.size(); i++) {
			// Titles may hold HTML and are shown as their text only.
			items[i + 1] = Html.fromHtml(String.valueOf(trackTitles.get(ids.get(i)))).toString();
		}
		new AlertDialog.Builder(activity)
				.setTitle(typeName(activity, trackType))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							selection.remove(trackType);
						} else {
							selection.put(trackType, ids.get(which - 1));
						}
						// A pick changes the other types' choices, so everything is recomputed
						// with the new selection.
						reload();
					}
				})
				.show();
	}

	void done() {
		cache.setSelection(activity, selection);
		Intent intent = new Intent("eventFilterUpdated");
		// Untyped lists (null or "0") get no type extra.
		if (type != null && !type.equals("0")) {
			intent.putExtra("type", type);
		}
		// Delivered now: the list marks itself stale before the pop resumes it.
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
		// The fragment is popped only after the synchronous broadcast has returned.
		popLastFragment();
	}
}
