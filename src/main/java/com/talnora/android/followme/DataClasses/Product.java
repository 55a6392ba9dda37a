package com.talnora.android.followme.DataClasses;

/** A row of {@code products}. */
public class Product {
	public String serverId;
	public String name;
	public String description;
	public String imageUrl;
	public String exhibitorId;
	public String sortText;
}
