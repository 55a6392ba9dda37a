package com.talnora.android.followme.DataClasses;

/** A row of {@code places}: a map, with its image size in pixels. */
public class Place {
	public String serverId;
	public String name;
	public String imageUrl;
	public int width;
	public int height;
}
