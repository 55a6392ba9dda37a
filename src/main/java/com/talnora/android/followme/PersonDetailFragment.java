/*
 * Loads one persons row by the "id" argument and hands name, picture URL, title, company and bio
 * to DetailPage.show, after recording the id and action for timing.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.DataClasses.QueryResults;

/**
 * A person (arg "id" = serverId): name, title, company, bio and picture.
 */
public class PersonDetailFragment extends SimpleWebTextFragment {

	public PersonDetailFragment() {
		fragmentTag = "PersonDetailFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires arguments holding "id"; without any arguments this throws.
		String id = getArguments().getString("id");
		setTimedId(id);
		setTimedAction("Person Detail");
		QueryResults r = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT name, pictureUrl, title, companyName, bio FROM persons WHERE serverId = ?", new String[] {id});
		// With no matching row the page is left as is.
		if (r.moveToFirst()) {
			DetailPage.show(this, r.getString(0), r.getString(1), r.getString(2), r.getString(3), r.getString(4));
		}
	}
}
