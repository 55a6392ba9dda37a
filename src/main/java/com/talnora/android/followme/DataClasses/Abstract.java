package com.talnora.android.followme.DataClasses;

/** A row of {@code abstracts}. */
public class Abstract {
	public String serverId;
	public String name;
	public String body;
	public String authors;
}
