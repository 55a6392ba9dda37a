package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;

public class PlaceConveniences {

	/** The first {@code places} row matching {@code where}, or null. */
	public static Place getPlaceMatching(Context ctx, String where, String[] args) {
		return CoreAppsDatabase.getInstance(ctx).load(Place.class, where, args);
	}
}
