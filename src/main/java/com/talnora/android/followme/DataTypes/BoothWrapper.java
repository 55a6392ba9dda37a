package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.SyncEngine;

import java.util.List;

/** A row of {@code booths}, with its caption ("Booth 101") and its place on the map. */
public class BoothWrapper {
	public String serverId;
	public String number;
	public String placeId;
	public double x;
	public double y;
	public String routePointId;
	public String fullCaption;

	/** The first booth matching {@code where}, or null. */
	public static BoothWrapper getBoothMatching(Context ctx, String where, String[] args) {
		List<BoothWrapper> booths = CoreAppsDatabase.getInstance(ctx).rawQuery(BoothWrapper.class,
				"SELECT serverId, number, placeId, x, y, routePointId FROM booths WHERE " + where + " LIMIT 1", args);
		if (booths.isEmpty()) {
			return null;
		}
		BoothWrapper booth = booths.get(0);
		booth.fullCaption = SyncEngine.localizeString(ctx, "Booth") + " " + booth.number;
		return booth;
	}
}
