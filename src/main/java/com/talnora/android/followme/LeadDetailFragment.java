/*
 * Shows one captured lead: it reads that lead's row from the user database's leads table by rowid
 * and passes the name, title, company, email, phone and a localized badge line to DetailPage.show.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

/**
 * A captured lead (arg "id" = the leads rowid, a long): the fields stored for it.
 */
public class LeadDetailFragment extends SimpleWebTextFragment {

	public LeadDetailFragment() {
		fragmentTag = "LeadDetailFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getLong gives 0 when "id" is absent, so the query finds no row and nothing is shown.
		String id = String.valueOf(getArguments().getLong("id"));
		setTimedId(id);
		setTimedAction("Lead Detail");
		Cursor c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT firstName, lastName, title, company, email, phone, badgeId FROM leads WHERE rowid = ?", new String[] {id});
		try {
			if (c.moveToFirst()) {
				DetailPage.show(this, c.getString(0) + " " + c.getString(1), null, c.getString(2), c.getString(3),
						c.getString(4), c.getString(5), SyncEngine.localizeString(activity, "Badge ID") + ": " + c.getString(6));
			}
		} finally {
			c.close();
		}
	}
}
