package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.RoutePoint;

import java.util.ArrayList;
import java.util.List;

/** A route between two booths or route points: its points in order and its steps as text. */
public class MapRoute {
	public BoothWrapper startBoothWrapper;
	public BoothWrapper endBoothWrapper;
	public RoutePoint startRoutePoint;
	public RoutePoint endRoutePoint;
	public List<RoutePoint> points = new ArrayList<RoutePoint>();
	public List<String> steps = new ArrayList<String>();
}
