/*
 * Runs read-only SQL against the show database to feed an event schedule. getEventDays lists the
 * distinct days that have events for a booth, for the time span of one event, or for a track and
 * session filter. getGroupsForDay lists the tracks or rooms that have events on one day.
 * getChildTracks collects every descendant of a track. Event dates are stored as epoch seconds and
 * are converted to millisecond Calendars in the database time zone.
 */
package com.talnora.android.followme;

import android.app.Activity;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.EventGrid.EventGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EventDataSource {
    /**
     * A boothID takes precedence over eventID, and eventID over the track and session filters.
     * Only the last branch reads selectedTracks and sessionType.
     */
    public static ArrayList<Calendar> getEventDays(Activity parentActivity, String boothID, String eventID, String sessionType, HashMap<String, String> selectedTracks) {
        ShowDatabase db = FMDatabase.getDatabase(parentActivity);
        QueryResults eventDates;
        // Replacing a null map with an empty one lets the filter branch call values() without a
        // check.
        if(selectedTracks == null) {
            selectedTracks = new HashMap<String, String>();
        }
        if(boothID != null){
            eventDates = db.rawQuery("SELECT DISTINCT events.date FROM events INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId WHERE boothAssignments.boothId = ? AND boothAssignments.assignedType = 'event' AND events.parentId IS NULL AND events.unlisted = 0 ORDER BY events.date", new String[]{boothID});
        }
        else if(eventID != null){
            QueryResults event = FMDatabase.getDatabase(parentActivity).rawQuery("SELECT * FROM events WHERE serverId = ?",	new String[] { eventID });
            Long eventStartDate = 0L;
            Long eventEndDate = 0L;
            if (event != null){
                if(event.moveToNext()){
                    eventStartDate = event.getLong(event.getColumnIndex("date"));
                    // Durations are in minutes. An event dated 1000 lasting 30 minutes ends at
                    // 1000 + 30*60 = 2800. When no event matches the ID, both bounds stay 0.
                    eventEndDate = eventStartDate + (event.getLong(event.getColumnIndex("duration")) * 60);
                }
            }
            String eventStartString = Long.toString(eventStartDate);
            String eventEndString = Long.toString(eventEndDate);
            // Matches top-level listed events that end inside the span, start inside it, or cover
            // all of it. This includes events that overlap the given event only partly.
            String query = "SELECT DISTINCT events.date, events.date + (events.duration * 60) as endtime FROM events " +
                    "WHERE (events.unlisted = 0 OR events.unlisted IS NULL) AND events.parentId is NULL AND " +
                    "((date + (duration * 60) >= " + eventStartString + " AND date + (duration * 60) <= " + eventEndString + ") " +
                    "OR (date >= " + eventStartString + " AND date <= " + eventEndString + ") " +
                    "OR (date <= " + eventStartString + " AND date + (duration * 60) >= " + eventEndString + ")) " +
                    "ORDER BY date, sortText";
            eventDates = FMDatabase.getDatabase(parentActivity).rawQuery(query, null);
        } else {
            // Null map values are skipped, so a map holding only nulls acts like no track filter.
            ArrayList<String> trackIDs = new ArrayList<String>();
            Collection<String> valuesSet = selectedTracks.values();
            for (String s : valuesSet) {
                if(s != null) {
                    trackIDs.add(s);
                }
            }

            Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(parentActivity, trackIDs, sessionType);

            if(schedules == null) {
                schedules = new HashSet<String>();
            }

            //if session type is selected, only display relevant session
            if(trackIDs.size() == 0 && sessionType != null) {
                // The session-type schedules are added only when no track is selected. With tracks
                // selected, sessionType reaches the query only through schedulesMatchingTracks.
                Set<String> sessionSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(parentActivity,	sessionType);
                schedules.addAll(sessionSchedules);
            }

            String eventTypesSQL = "";

            if(SyncEngine.isFeatureEnabled(parentActivity, "EventFiltering", false)) {
                if(sessionType != null && sessionType.length() >= 1) {
                    // Single quotes are doubled so that the session type stays inside the SQL
                    // string literal.
                    eventTypesSQL += " AND events.type = '" + sessionType.replace("'", "''") + "' ";
                } else {
                    eventTypesSQL += " AND events.type IS NULL ";
                }
            }

            if (schedules != null && !schedules.isEmpty()) {
                String scheduleIDs = "";
                for (String scheduleID : schedules) {
                    if (scheduleIDs.length() > 0) {
                        scheduleIDs += ",";
                    }
                    // Each ID is wrapped in double quotes with inner double quotes doubled, so IDs
                    // a and b become "a","b". An empty schedule set falls to the unfiltered query.
                    scheduleIDs += "\"" + String.valueOf(scheduleID).replace("\"", "\"\"") + "\"";
                }

                eventDates = db.rawQuery("SELECT DISTINCT date FROM events WHERE serverId IN (" + scheduleIDs + ") AND parentId IS NULL AND unlisted = 0 " + eventTypesSQL + "ORDER BY date", null);
            } else {
                eventDates = db.rawQuery("SELECT DISTINCT date FROM events WHERE parentId IS NULL AND unlisted = 0 " + eventTypesSQL + "ORDER BY date",null);
            }
        }

        ArrayList<Calendar> arrayListDates = new ArrayList<Calendar>();

        while (eventDates.moveToNext()) {
            // Each event time is cut to the start of its day in the show time zone. Two events on
            // one day, such as at 09:00 and 14:00, both become 00:00:00.001, so contains skips the
            // second. The day list stays in the query's date order.
            Calendar tempCalendar = new GregorianCalendar(FMDatabase.getTimeZone(parentActivity));
            tempCalendar.setTimeInMillis(eventDates.getLong(0) * 1000);
            tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
            tempCalendar.set(Calendar.MINUTE, 0);
            tempCalendar.set(Calendar.SECOND, 0);
            tempCalendar.set(Calendar.MILLISECOND, 1);
            if(!arrayListDates.contains(tempCalendar)){
                arrayListDates.add(tempCalendar);
            }
        }

        return arrayListDates;
    }

    /**
     * Returns the tracks or rooms that have listed top-level events on the day of currentDate. Any
     * groupType other than "track" or "room" yields an empty list.
     */
    public static ArrayList<EventGroup> getGroupsForDay(Activity ctx, Calendar currentDate, String groupType, HashMap<String, String> tracksFilter) {
        ArrayList<EventGroup> groups = new ArrayList<EventGroup>();

        Calendar todayStart = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
        Calendar tomorrowStart = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
        todayStart.setTime(FMDatabase.floorDateToDay(ctx, currentDate.getTime()));
        tomorrowStart.setTime(FMDatabase.endOfDay(ctx, todayStart.getTime()));

        String trackFilters = "";

        // For values a and b, the loop builds " AND tracks.serverId IN ('a', 'b', ". The trim
        // removes the trailing ", " before the closing parenthesis.
        if(tracksFilter != null && tracksFilter.size() > 0) {
            trackFilters += " AND tracks.serverId IN (";

            for(String value: tracksFilter.values()) {
                trackFilters += "'" + String.valueOf(value).replace("'", "''") + "', ";
            }

            //remove last comma and space
            trackFilters = trackFilters.substring(0, trackFilters.length() - 2);
            trackFilters += ") ";
        }

        QueryResults c;

        if(groupType.equalsIgnoreCase("track")) {
            //get all tracks
            String query = "SELECT DISTINCT tracks.title, tracks.serverId FROM tracks " +
                    "INNER JOIN eventTracks ON tracks.serverId = eventTracks.trackId " +
                    "INNER JOIN events ON events.serverId = eventTracks.eventId " +
                    "WHERE date >= ? AND date < ? AND events.parentId IS NULL AND unlisted = 0 " + trackFilters + " ORDER BY tracks.title ASC";
            // The day bounds are passed in seconds to match the stored dates, and the window
            // includes todayStart but excludes tomorrowStart.
            c = FMDatabase.getDatabase(ctx).rawQuery(query, new String[] {Long.toString(todayStart.getTimeInMillis()/1000), Long.toString(tomorrowStart.getTimeInMillis()/1000)});
        } else if (groupType.equalsIgnoreCase("room")) {
            //get all rooms
            String query = "SELECT DISTINCT booths.number, booths.serverId FROM booths " +
                    "INNER JOIN boothAssignments ON boothAssignments.boothId = booths.serverId " +
                    "INNER JOIN events ON events.serverId = boothAssignments.assignedId " +
                    "INNER JOIN eventTracks ON eventTracks.eventId = events.serverId " +
                    "INNER JOIN tracks ON eventTracks.trackId = tracks.serverId " +
                    "WHERE date >= ? AND date < ? AND events.parentId IS NULL AND events.unlisted = 0 " + trackFilters + " ORDER BY booths.number ASC";
            c = FMDatabase.getDatabase(ctx).rawQuery(query, new String[] {Long.toString(todayStart.getTimeInMillis()/1000), Long.toString(tomorrowStart.getTimeInMillis()/1000)});
        } else {
            return groups;
        }

        while(c.moveToNext()) {
            EventGroup group = new EventGroup();
            group.title = c.getString(0);
            group.serverId = c.getString(1);
            group.groupType = groupType;

            // Column 1 is the booth's serverId for rooms, so it fills both serverId and boothId.
            // For tracks, column 1 is the track's serverId.
            if(groupType.equalsIgnoreCase("room")) {
                group.boothId = c.getString(1);
            }

            groups.add(group);
        }

        return groups;
    }

    /**
     * Lists direct children first, then appends each child's descendants depth-first, skipping any
     * already present. If P has children A and B and A has child C, the result is [A, B, C]. The
     * recursion keeps no visited set, so the parentId links must not form a cycle.
     */
    public static ArrayList<String> getChildTracks(Activity ctx, String parentTrackID) {
        ArrayList<String> tracks = new ArrayList<String>();

        QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentId = ?", new String[]{parentTrackID});

        while (results.moveToNext()) {
            tracks.add(results.getString(0));
        }

        ArrayList<String> allTracks = new ArrayList<String>(tracks);

        for (String track : tracks) {
            ArrayList<String> possibleFamily = getChildTracks(ctx, track);
            for(String possibleFamilyTrack : possibleFamily) {
                if(!allTracks.contains(possibleFamilyTrack)) {
                    allTracks.add(possibleFamilyTrack);
                }
            }
        }

        return allTracks;
    }
}
