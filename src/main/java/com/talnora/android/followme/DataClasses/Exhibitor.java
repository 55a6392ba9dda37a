package com.talnora.android.followme.DataClasses;

/** A row of {@code exhibitors}. boothNumbers is a comma-separated list; rowColor is never null. */
public class Exhibitor {
	public String serverId;
	public String name;
	public String boothNumbers;
	public String description;
	public Integer rowColor = -1;
	public String logoUrl;
}
