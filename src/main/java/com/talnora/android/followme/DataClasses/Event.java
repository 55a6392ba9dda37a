package com.talnora.android.followme.DataClasses;

import java.util.Date;

/** A row of {@code events}. rowColor (-1 = none) and duration (minutes) are never null. */
public class Event {
	public String serverId;
	public String parentId;
	public String type;
	public int unlisted;
	public Date date;
	public Integer duration = 0;
	public String title;
	public String locationDescription;
	public Integer rowColor = -1;
	public String description;
	public String sortText;
	public String exhibitorId;
}
