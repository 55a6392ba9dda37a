package com.talnora.android.followme.DataClasses;

/** A row of {@code routePoints}: a node of the walking graph, in its place's pixel coordinates. */
public class RoutePoint {
	public String serverId;
	public String placeId;
	public double x;
	public double y;
}
