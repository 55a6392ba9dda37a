package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.DataClasses.QueryResults;

/**
 * An exhibitor (arg "id" = serverId): name, booths, description and logo.
 */
public class ExhibitorDetailFragment extends SimpleWebTextFragment {

	public ExhibitorDetailFragment() {
		fragmentTag = "ExhibitorDetailFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String id = getArguments().getString("id");
		setTimedId(id);
		setTimedAction("Exhibitor Detail");
		// The booth line is NULL, and so left out, when the exhibitor has no booth numbers.
		QueryResults r = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT name, logoUrl, ? || NULLIF(boothNumbers, ''), description FROM exhibitors WHERE serverId = ?",
				new String[] {SyncEngine.localizeString(activity, "Booth") + " ", id});
		if (r.moveToFirst()) {
			DetailPage.show(this, r.getString(0), r.getString(1), r.getString(2), r.getString(3));
		}
	}
}
