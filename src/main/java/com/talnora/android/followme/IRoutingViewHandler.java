package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;

/**
 * The view a route is shown in (FMDatabaseConveniences.GetRouteTask reports to it).
 */
public interface IRoutingViewHandler {
	Context getContext();

	void setRoute(MapRoute route);

	/** The place shown now, or null. */
	Place getPlace();

	void launchPlaceForRoute(Place place);

	void focusOnBooth(BoothWrapper booth);

	void clearCache();

	void clearSelectedBooths();
}
