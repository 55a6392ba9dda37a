/*
 * Once the activity exists, reads the abstracts row whose serverId equals the "id" argument and
 * passes its name, authors and body to DetailPage.show, with null as the second value.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.DataClasses.QueryResults;

/**
 * An abstract (arg "id" = serverId): name, authors and body.
 */
public class AbstractDetailFragment extends SimpleWebTextFragment {

	public AbstractDetailFragment() {
		fragmentTag = "AbstractDetailFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are read without a null check, so this fragment must be created with a Bundle
		// holding "id".
		String id = getArguments().getString("id");
		setTimedId(id);
		setTimedAction("Abstract Detail");
		QueryResults r = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT name, authors, body FROM abstracts WHERE serverId = ?", new String[] {id});
		// With no matching row, DetailPage.show is never called.
		if (r.moveToFirst()) {
			DetailPage.show(this, r.getString(0), null, r.getString(1), r.getString(2));
		}
	}
}
