package com.talnora.android.followme.DataClasses;

import java.util.Date;

/** A row of {@code handouts}. The dates are null when unset. */
public class Handout {
	public String serverId;
	public String assignedId;
	public String assignedType;
	public String title;
	public String url;
	public Date holdUntil;
	public Date removeAfter;
}
