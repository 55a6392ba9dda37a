package com.talnora.android.followme;

/**
 * Sessions of a day grouped by track or room (EventDataSource.getGroupsForDay).
 */
public class EventGrid {

	/**
	 * One group: its title, the track or booth serverId, groupType ("track" or "room") and, for
	 * rooms, the boothId.
	 */
	public static class EventGroup {
		public String title;
		public String serverId;
		public String groupType;
		public String boothId;
	}
}
