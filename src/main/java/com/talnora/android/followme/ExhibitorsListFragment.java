package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.Map;

/**
 * Exhibitor list settings read by other lists; it has no screen of its own.
 */
public class ExhibitorsListFragment {

	/**
	 * Ids of the exhibitors whose list logo is hidden: those with an objectAttributes "hideLogo"
	 * row whose value is not "false". Never null.
	 */
	public static Map<String, Boolean> getExhibitorAttriHideLogos(Context ctx) {
		Map<String, Boolean> ids = new HashMap<String, Boolean>();
		QueryResults r = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT objectId FROM objectAttributes WHERE name = ? AND (value IS NULL OR value <> ?)",
				new String[] {"hideLogo", "false"});
		while (r.moveToNext()) {
			ids.put(r.getString(0), Boolean.TRUE);
		}
		return ids;
	}
}
