package com.talnora.android.followme.DataClasses;

/** A row of {@code documents}. */
public class Document {
	public String serverId;
	public String name;
	public String url;
	public String type;
	public String sortText;
}
