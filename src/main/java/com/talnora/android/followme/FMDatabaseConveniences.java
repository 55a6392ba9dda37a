/*
 * Answers session and track questions against the local events database and keeps the derived data
 * in static caches. eventsOnDay picks a day's top-level sessions by booth, by time overlap with
 * another event, or by session type and selected tracks. Track filtering goes through
 * schedulesMatchingTracks: the cached parent-to-child track map and the cached track-to-event sets
 * give one event set per selected track, and those sets are intersected. TrackCacher builds on
 * that to work out which track types and tracks still lead to sessions. The caches fill lazily,
 * are shared by every caller and last until resetTrackCache clears them; GetRouteTask computes a
 * map route off the UI thread and hands it to a view.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.PlaceConveniences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds common patterns that we need to express in the database
 * that ordinary SQL cannot or can do so inefficiently
 *
 */
public class FMDatabaseConveniences {

  /**
   * Label for tracks whose trackType column is NULL; getTypesForTracks, cacheTrackTypes and
   * cacheUnselectedTracks substitute it, and getFilteredTracks treats the same literal as meaning
   * trackType IS NULL.
   */
  public static final String NULL_TRACK_TYPE = "track";
  /**
   * Built once by cachedTrackHierarchy: key "tracks" holds parent id to list of child ids, key
   * "roots" holds the list of root track ids; null until first use and again after
   * resetTrackCache.
   */
  static HashMap<String, Object> cachedTrackHierachy;

  /**
   * Set by cachedTrackSchedulesForSessionType to the last session type for which it built a
   * non-empty track-to-event map.
   */
  static String cachedSessionType = "";
  static HashMap<String, Set<String> > cachedTrackSchedules;
  /**
   * Per session type, a map of track id to the ids of top-level events in that track; the null
   * session type is stored under "NULL_TYPE_CACHE_KEY".
   */
  static HashMap<String, HashMap<String, Set<String> > > cachedTrackSchedulesForSessionType = new HashMap<String, HashMap<String, Set<String>>>();
  /**
   * Per session type, the ids of all top-level events of that type; the null type is stored under
   * the empty string.
   */
  static HashMap<String, Set<String>> cachedSchedulesForSessionType = new HashMap<String, Set<String>>();

  /**
   * Returns serverId, title, date, duration, locationDescription and rowColor rows, with dates
   * compared in seconds. A non-null boothId wins over withOtherEvent, and both win over the type
   * and track filters, which only apply when the first two are null.
   */
  public static QueryResults eventsOnDay(Context ctx, Date day, ArrayList<String> tracks, String sessionType, ArrayList<String> parentTracks, String boothId, String withOtherEvent) {
    // Null track ids are dropped; if every entry is null the track filter is skipped as if no
    // tracks were given.
    ArrayList<String> filteredTracks = new ArrayList<String> ();
    StringBuilder typeFilterWhereClause = new StringBuilder ();
    for (String track: tracks) {
      if (track != null) {
        filteredTracks.add(track);
      }
    }

    QueryResults toReturn = null;
    // The upper bound is the next midnight in the database time zone. Dividing by 1000 drops the
    // extra millisecond, so the exclusive bound is exactly midnight in seconds. The lower bound is
    // the given instant itself, not its midnight, so passing 10:30 leaves out that day's earlier
    // sessions.
    Calendar tomorrow = GregorianCalendar.getInstance (FMDatabase.getTimeZone(ctx));
    tomorrow.setTimeInMillis (day.getTime ());
    tomorrow.add (Calendar.DATE, 1);
    tomorrow.set (Calendar.HOUR_OF_DAY, 0);
    tomorrow.set (Calendar.MINUTE, 0);
    tomorrow.set (Calendar.SECOND, 0);
    tomorrow.set (Calendar.MILLISECOND, 1);
    Date tomorrowDate = tomorrow.getTime ();
    // Booth mode keeps only events linked to the booth through boothAssignments. DISTINCT
    // collapses repeats from the join, and the ordering is by date, sortText, then
    // case-insensitive title.
    if (boothId != null) {
      String dateSQL = "SELECT DISTINCT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor " +
                       "FROM events " +
                       "INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId " +
                       "WHERE events.parentId is NULL " +
                       "AND events.unlisted = 0 " +
                       "AND date >= ? " +
                       "AND date < ? " +
                       "AND boothAssignments.boothId = ? " +
                       "ORDER BY events.date, events.sortText, UPPER(events.title)";
      toReturn = FMDatabase.getDatabase(ctx).rawQuery(dateSQL, new String[] { Long.toString(day.getTime () / 1000),
                                                            Long.toString(tomorrowDate.getTime() / 1000),
                                                            boothId
                                                            });
    } else if (withOtherEvent != null) {
      // Overlap mode takes the other event's start and computes its end as date plus duration
      // minutes times 60. For example, date 36000 with duration 30 gives end 37800. If the event
      // is not found, both bounds stay 0. This mode ignores day, tracks and sessionType.
      QueryResults otherEvent = FMDatabase.getDatabase(ctx).rawQuery("SELECT * FROM events WHERE serverId = ?", new String[] { withOtherEvent });
      Long eventStart = 0L;
      Long eventEnd = 0L;
      if (otherEvent  != null && otherEvent.moveToNext()) {
        eventStart = otherEvent.getLong(otherEvent.getColumnIndex("date"));
        eventEnd = eventStart + (otherEvent.getLong(otherEvent.getColumnIndex("duration")) * 60);
      }

      String startString = Long.toString(eventStart);
      String endString = Long.toString(eventEnd);

      // An event matches if it ends inside the window, starts inside it, or spans all of it. The
      // bounds are inclusive, so a session ending exactly at the other event's start matches, and
      // so does the other event itself. Here an unlisted value of NULL also counts as listed.
      String queryString = "SELECT DISTINCT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor " +
                           "FROM events " +
                           "WHERE (events.unlisted = 0 OR events.unlisted IS NULL) AND events.parentId is NULL " +
                           "AND ((date + (duration * 60) >= " + startString + " AND date + (duration * 60) <= " + endString + ") " +
                           "OR (date >= " + startString + " AND date <= " + endString + ") " +
                           "OR (date <= " + startString + " AND date + (duration * 60) >= " + endString + ")) ORDER BY date, sortText";

      toReturn = FMDatabase.getDatabase(ctx).rawQuery(queryString, null);
    } else {
      // The type clause is only added when the EventFiltering feature is on. A null or empty
      // sessionType then selects events whose type IS NULL, which needs no argument.
      String sessionTypeArg = null;
      if (SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
        // Add a AND type = X clause.
        if (sessionType != null && sessionType.length() >= 1) {
          typeFilterWhereClause.append(" AND events.type = ? ");
          sessionTypeArg = sessionType;
        } else {
          typeFilterWhereClause.append(" AND events.type IS NULL ");
        }
      }
      // Argument order must follow placeholder order: the two date markers come first in the SQL,
      // and typeFilterWhereClause, with its optional type marker, is appended after them.
      String[] queryArgs = sessionTypeArg == null
          ? new String[] { Long.toString(day.getTime () / 1000), Long.toString(tomorrowDate.getTime() / 1000) }
          : new String[] { Long.toString(day.getTime () / 1000), Long.toString(tomorrowDate.getTime() / 1000), sessionTypeArg };
      if (filteredTracks.size() > 0) {
        // The selected tracks are intersected, then every parent track's events are unioned in one
        // parent at a time. This widens the result so that sessions of a parent track stay
        // visible.
        Set<String> matchingScheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(ctx, filteredTracks, sessionType);

        if (parentTracks != null && parentTracks.size() > 0) {

          for (String parentTrack : parentTracks) {
            List<String> parentTrackList = new ArrayList<String>();
            parentTrackList.add(parentTrack);
            Set<String> parentTrackSchedules = FMDatabaseConveniences.schedulesMatchingTracks(ctx, parentTrackList, sessionType);
            matchingScheduleIds.addAll(parentTrackSchedules);
          }
        }

        // When no event id matches, no IN clause is added, so the query returns all of the day's
        // events of the type, the same as with no tracks.
        if (matchingScheduleIds.size() > 0) {
          // Ids are inlined as a double-quoted list, for example ("e1","e2").
          String scheduleIdSQLString = "";
          for (String scheduleId: matchingScheduleIds) {
            if (scheduleIdSQLString.length() > 0) {
              scheduleIdSQLString += ",";
            }
            scheduleIdSQLString += "\"" + scheduleId + "\"";
          }
          scheduleIdSQLString = "(" + scheduleIdSQLString + ")";
          typeFilterWhereClause.append(" AND events.serverId IN ");
          typeFilterWhereClause.append(scheduleIdSQLString);
        }
        toReturn = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, title, date, duration, locationDescription, rowColor FROM events WHERE date >= ? AND date < ? AND parentId IS NULL " + typeFilterWhereClause.toString() + " AND unlisted = 0 ORDER BY date, sortText, title",
                                queryArgs);
      } else {
        toReturn = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, title, date, duration, locationDescription, rowColor FROM events WHERE date >= ? AND date < ? AND parentId IS NULL " + typeFilterWhereClause.toString() + " AND unlisted = 0 ORDER BY date, sortText, title",
                                                        queryArgs);
      }
    }
    return toReturn;
  }

  /**
   * Depth-first walk that adds the events of trackId and of all its descendant tracks to
   * foundScheduleItems. Sets are merged with addAll, so the cached sets themselves are not
   * changed. trackHierachyCache must hold the "tracks" map built by cachedTrackHierarchy.
   */
  public static void addSessionsForTrackId (String trackId, Set<String> foundScheduleItems,
                                            HashMap<String, Object> trackHierachyCache, HashMap<String, Set<String>> trackScheduleCache) {
    Set<String> foundSchedules = trackScheduleCache.get(trackId);
    if (foundSchedules != null) {
      foundScheduleItems.addAll(foundSchedules);
    }
    HashMap<String, ArrayList<String>> trackHierarchy = (HashMap<String, ArrayList<String>>) trackHierachyCache.get("tracks");
    if (trackHierarchy.get(trackId) != null) {
      ArrayList<String> children = trackHierarchy.get(trackId);
      for (String childTrack: children) {
        addSessionsForTrackId(childTrack, foundScheduleItems, trackHierachyCache, trackScheduleCache);
      }
    }
  }

  /**
   * Top-level events only, which is the cached form.
   */
  public static HashMap<String, Set<String> > cachedTrackSchedulesForSessionType(Context ctx, String sessionType) {
      return cachedTrackSchedulesForSessionType(ctx, sessionType, false);
  }

  /**
   * Groups eventTracks rows into track id to event ids. Without subtracks, only events with a null
   * parentId count and the map is cached per session type. With includeSubtracks, the map is
   * rebuilt on every call and never cached. With EventFiltering off, every type is included, but
   * the cache is still keyed by sessionType.
   */
  public static HashMap<String, Set<String> > cachedTrackSchedulesForSessionType(Context ctx, String sessionType, boolean includeSubtracks) {
    String subtrackSQLSnippet = "";
    if(!includeSubtracks) {
      subtrackSQLSnippet = " WHERE events.parentId IS NULL ";
    }

    String cacheKey;
    if (sessionType != null) {
      cacheKey = sessionType;
    } else {
      cacheKey = "NULL_TYPE_CACHE_KEY";
    }
    // A cached empty map is non-null, so it is reused rather than queried again.
    if (cachedTrackSchedulesForSessionType.get(cacheKey) == null || includeSubtracks) {
      QueryResults results = null;
      if (!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
        results = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, eventTracks.eventId from eventTracks inner join tracks on tracks.serverId = eventTracks.trackId inner join events on eventTracks.eventId = events.serverId" + subtrackSQLSnippet, null);
      } else if (sessionType != null){
        // An empty snippet means subtracks are included, so the query must open its own WHERE;
        // otherwise the type test is joined with AND.
        results = FMDatabase.getDatabase(ctx).rawQuery( "select tracks.serverId, eventTracks.eventId from eventTracks " +
                                                      "inner join tracks on tracks.serverId = eventTracks.trackId " +
                                                      "INNER JOIN events ON eventTracks.eventId = events.serverId " + 
                                                      (subtrackSQLSnippet.isEmpty() ? " WHERE " : subtrackSQLSnippet + " AND ") +
                                                      " events.type = ?", new String[] { sessionType });
      } else {
        results = FMDatabase.getDatabase(ctx).rawQuery( "select tracks.serverId, eventTracks.eventId from eventTracks " +
                                                       "inner join tracks on tracks.serverId = eventTracks.trackId " +
                                                      "INNER JOIN events ON eventTracks.eventId = events.serverId " + 
                                                      (subtrackSQLSnippet.isEmpty() ? " WHERE " : subtrackSQLSnippet + " AND ") +
                                                       " events.type IS NULL", null);
      }

      HashMap<String, Set<String> > toReturn = new HashMap<String, Set<String>>();
      // Rows (T1,E1), (T1,E2), (T2,E1) give {T1:{E1,E2}, T2:{E1}}.
      while (results.moveToNext()) {
        Set<String> events = toReturn.get(results.getString(0));
        if (events == null) {
            events = new HashSet<String>();
        }
        events.add(results.getString(1));
        toReturn.put(results.getString(0), events);
      }
      if(includeSubtracks) {
        return toReturn;
      }
      if (!toReturn.isEmpty()) {
        cachedSessionType = sessionType;
      }
      cachedTrackSchedulesForSessionType.put(cacheKey, toReturn);
    }
    return cachedTrackSchedulesForSessionType.get(cacheKey);
  }

  public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType) {
    return cachedSchedulesForSessionType(ctx, sessionType, false);
  }

  /**
   * Returns the ids of all events of the session type, or of every type when EventFiltering is
   * off. The cache is only consulted for a non-null type without subtracks, so a null type queries
   * again each call and overwrites the "" entry.
   */
  public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType, boolean includeSubtracks) {
    if (sessionType != null && cachedSchedulesForSessionType.get(sessionType) != null
        && !includeSubtracks) return cachedSchedulesForSessionType.get(sessionType);

    String subtrackSQLSnippet = "";
    if(!includeSubtracks) {
      subtrackSQLSnippet = " WHERE parentId IS NULL ";
    }

    QueryResults results = null;
    if (!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
      results = FMDatabase.getDatabase(ctx).rawQuery("select serverId from events " + subtrackSQLSnippet, null);
    } else if (sessionType != null){
      results = FMDatabase.getDatabase(ctx).rawQuery( "select serverId from events " +
                                                    (subtrackSQLSnippet.isEmpty() ? " WHERE " : subtrackSQLSnippet + " AND ") +
                                                    "type = ?", new String[] { sessionType });
    } else {
      results = FMDatabase.getDatabase(ctx).rawQuery( "select serverId from events " +
                                                    (subtrackSQLSnippet.isEmpty() ? " WHERE " : subtrackSQLSnippet + " AND ") +
                                                    "type IS NULL", null);
    }

    Set<String> toReturn = new HashSet<String>();
    while (results.moveToNext()) {
      toReturn.add(results.getString(0));
    }
    if(includeSubtracks) {
      return toReturn;
    }
    // The null type is stored under "", the key eventsOnDay-style callers never look up for null.
    if (sessionType == null) sessionType = "";
    cachedSchedulesForSessionType.put(sessionType, toReturn);
    return cachedSchedulesForSessionType.get(sessionType);
  }

  public static Set<String> schedulesMatchingTracks (Context ctx, List<String> tracks, String sessionType) {
    return schedulesMatchingTracks(ctx, tracks, sessionType, false);
  }

  /**
   * Expands each track to its own and its descendants' events, then intersects across tracks. For
   * example, T1 with {E1,E2} and T2 with {E2,E3} gives {E2}. An empty track list returns null.
   * retainAll changes only the first per-call set, never a cached one.
   */
  public static Set<String> schedulesMatchingTracks (Context ctx, List<String> tracks, String sessionType, boolean includeSubtracks) {
    HashMap<String, Set<String> > trackScheduleCache = cachedTrackSchedulesForSessionType(ctx, sessionType, includeSubtracks);
    HashMap<String, Object> trackHierarchyCache = cachedTrackHierarchy(ctx);
    ArrayList<Set<String>> trackEventSets = new ArrayList<Set<String>> ();

    //Find schedules for each individual track
    for (String track: tracks) {
      Set<String> schedulesForTrack = new HashSet<String> ();
      addSessionsForTrackId(track, schedulesForTrack, trackHierarchyCache, trackScheduleCache);
      trackEventSets.add(schedulesForTrack);
    }

    Set<String> finalTrackSet = null;
    //Intersect all sets together
    for (Set<String> trackEventSet: trackEventSets) {
      if (finalTrackSet == null) {
        finalTrackSet = trackEventSet;
      } else {
        finalTrackSet.retainAll(trackEventSet);
      }
    }
    return finalTrackSet;
  }

  /**
   * Built once from every track row, ordered by sortText then case-insensitive title. That order
   * carries into both each child list and the roots list. A NULL or empty parentId marks a root.
   */
  public static HashMap<String, Object> cachedTrackHierarchy (Context ctx) {
    if (cachedTrackHierachy == null) {
      HashMap<String, ArrayList<String>> trackHierarchy = new HashMap<String, ArrayList<String>> ();
      ArrayList<String> tracksAtRoot = new ArrayList<String>();
      QueryResults trackHierachyResults = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, parentId FROM tracks ORDER BY sortText, upper(title)", null);
      while (trackHierachyResults.moveToNext()) {
        if ((trackHierachyResults.isNull(1)) ||
            (trackHierachyResults.getString(1).length() <= 0)) {
          //This is the root
          tracksAtRoot.add(trackHierachyResults.getString(0));
        } else {
          // The first child seen for a parent creates its list, and later children are appended in
          // query order.
          ArrayList<String> parentsTree = trackHierarchy.get(trackHierachyResults.getString(1));
          if (parentsTree == null) {
            parentsTree = new ArrayList<String>();
            parentsTree.add(trackHierachyResults.getString(0));
            trackHierarchy.put(trackHierachyResults.getString(1), parentsTree);
          } else {
            parentsTree.add(trackHierachyResults.getString(0));
            trackHierarchy.put(trackHierachyResults.getString(1), parentsTree);
          }
        }
      }
      cachedTrackHierachy = new HashMap<String, Object>();
      cachedTrackHierachy.put("tracks", trackHierarchy);
      cachedTrackHierachy.put("roots", tracksAtRoot);
    }
    return cachedTrackHierachy;
  }

  public static void resetFinalSet () {
  }


  /**
   * Drops all three caches, so the next hierarchy, track-schedule or schedule lookup queries the
   * database again.
   */
  public static void resetTrackCache () {
    cachedTrackHierachy = null; //We want this to redo the track hierarchy
    cachedTrackSchedulesForSessionType.clear(); //We want this to redo track scheduling
    cachedSchedulesForSessionType.clear(); //We want this to redo the schedule-based track caches
  }

  /**
   * Maps each given track id to its trackType, with NULL becoming NULL_TRACK_TYPE. An empty list
   * returns an empty map without a query, and ids not found in tracks are absent from the result.
   */
  public static Map<String, String> getTypesForTracks(Context ctx, List<String> ids) {
    int trackSelectionLength = ids.size();
    Map<String, String> toReturn = new HashMap<String, String>();
    if (trackSelectionLength > 0) {
      QueryResults trackTypeCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT serverId, trackType FROM tracks WHERE serverId IN (" + Utils.createQueryPlaceholders(trackSelectionLength) + ")", ids.toArray(new String[trackSelectionLength]));
      while (trackTypeCursor.moveToNext()) {
        if (trackTypeCursor.isNull(1)) {
          toReturn.put(trackTypeCursor.getString(0), NULL_TRACK_TYPE);
        } else {
          toReturn.put(trackTypeCursor.getString(0), trackTypeCursor.getString(1));
        }
      }
    }
    return toReturn;
  }

  /**
   * Holds one filter selection (session type, parent track, one chosen track per track type) and
   * works out which track types still offer choices. Both constructors call cacheTrackTypes before
   * cacheUnselectedTracks, because the latter reads trackTypes and selectedTracks.
   */
  public static class TrackCacher {

    String sessionType;
    String parentTrack;
    ArrayList<String> unselectedTrackTypes;
    ArrayList<String> trackTypes;
    String trackType;
    HashMap<String, String> selectedTracks; // Maps trackType -> trackId or NULL

    /**
     * With no selection given, selectedTracks stays null, so cacheTrackTypes fills it with every
     * type mapped to null; sessionType and parentTrack remain null.
     */
    public TrackCacher (Context ctx) {
      cacheTrackTypes(ctx);
      cacheUnselectedTracks(ctx);
    }

    /**
     * The constructor for a TrackCacher object.
     * @param ctx - the context; needed for querying the database
     * @param selectedTracks - a map of track types to selected track id (if any). Used when there
     *                         are multiple track types - each track type may have exactly one 
     *                         selection.
     * @param parentTrack - the ID of the parent selected track, if any
     * @param sessionType
     * @param trackType - the selected track type.
     */

    public TrackCacher (Context ctx, HashMap<String, String> selectedTracks, String parentTrack, String sessionType, String trackType) {
      this.selectedTracks = selectedTracks;
      this.parentTrack = parentTrack;
      this.sessionType = sessionType;
      this.trackType = trackType;
      cacheTrackTypes(ctx);
      cacheUnselectedTracks(ctx);
    }

    /**
     * Loads the distinct track types, with NULL turned into NULL_TRACK_TYPE, and only builds an
     * empty selection when none was supplied, so a caller's selection is kept.
     */
    public void cacheTrackTypes(Context ctx) {
      // Pull in all distinct track types
      QueryResults trackTypeCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT trackType FROM tracks ORDER BY trackType ASC", null);
      ArrayList<String> trackTypes = new ArrayList<String>();
      while (trackTypeCursor.moveToNext()) {
        if (trackTypeCursor.isNull(0)) {
          // Tracks without a type use the default track type.
          trackTypes.add(FMDatabaseConveniences.NULL_TRACK_TYPE);
        } else {
          trackTypes.add(trackTypeCursor.getString(0));
        }
      }
      this.trackTypes = trackTypes;
      if (this.selectedTracks == null) {
        cacheSelectedTracks();
      }
    }

    /**
     * Replaces any selection with one entry per known track type, each set to null.
     */
    public void cacheSelectedTracks() {
      this.selectedTracks = new HashMap<String, String>();  // track type -> selected track ID?
      for (int i = 0; i < this.trackTypes.size(); i++) {
        selectedTracks.put(this.trackTypes.get(i), null);
      }
    }

    /**
     * Fills unselectedTrackTypes with each type that has no selection yet and has at least one
     * root track that still leaves sessions when combined with the current selections. When inside
     * a parent track, the current trackType is added even though it is selected.
     */
    public void cacheUnselectedTracks(Context ctx) {
      // Add the already selected tracks to a List
      ArrayList<String> alreadySelectedTracks = new ArrayList<String>();
      for (int i = 0; i < this.trackTypes.size(); i++) {
        String s = selectedTracks.get(this.trackTypes.get(i));
        if (s != null) {
          alreadySelectedTracks.add(s);
        }
      }

      // Get list of root-level tracks; pull sorted list from DB
      ArrayList<String> rootTracks = (ArrayList<String>) cachedTrackHierarchy(ctx).get("roots");
      StringBuilder rootTracksStr = new StringBuilder();
      for (String s : rootTracks) {
        if (rootTracksStr.length() > 0) {
          rootTracksStr.append(",");
        }
        // Root ids are inlined single-quoted into the IN list.
        rootTracksStr.append("'"+s+"'");
      }
      String q = "SELECT trackType, serverId FROM tracks WHERE serverId IN ("+rootTracksStr.toString()+")";
      QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(q, null);

      // Map root-level track type to list of ids
      Map<String, List<String>> typeToIdsMap = new HashMap<String, List<String>>();
      while (c.moveToNext()) {
        // A NULL type gets the same label as in cacheTrackTypes, so lookups keyed by trackTypes
        // find these roots.
        String tt = (c.isNull(0)) ? FMDatabaseConveniences.NULL_TRACK_TYPE : c.getString(0);
        String id = c.getString(1);
        List<String> idsOfType = typeToIdsMap.get(tt);
        if (idsOfType == null) {
          idsOfType = new ArrayList<String>();
        }
        idsOfType.add(id);
        typeToIdsMap.put(tt, idsOfType);
      }

      // Test each root track for combination with existing filters
      // Building up list of track types for which unselected tracks will be available
      List<String> unselectedTracksToTest = new ArrayList<String>();
      for (String testTrackType : this.trackTypes) {
        if (this.selectedTracks.get(testTrackType) == null) {
          // Pull tracks from this root track type to test
          List<String> tracksToTest = typeToIdsMap.get(testTrackType);

          // get list of sessions for each root track
          if (tracksToTest != null) {
            // A single matching root track is enough to keep the type, so the loop stops at the
            // first hit.
            for (String testTrack : tracksToTest) {
              // copy list of selected track IDs and add testTrack ID
              ArrayList<String> newSelectedTracks = new ArrayList<String>(alreadySelectedTracks);
              newSelectedTracks.add(testTrack);
              // if untested root-level track has any matching sessions,
              // add track type to unselected list and stop checking this type.
              Set<String> scheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(ctx, newSelectedTracks, this.sessionType);
              if ((scheduleIds != null) && (scheduleIds.size() > 0)) {
                unselectedTracksToTest.add(testTrackType);
                break;
              }
            }
          }
        } else {
          // This is a selected track; add this type if we're in a sub-track.
          if ((this.parentTrack != null) && (testTrackType.equals(this.trackType))) {
            unselectedTracksToTest.add(testTrackType);
          }
        }
      }

      // Sorted alphabetically, regardless of the order of trackTypes.
      this.unselectedTrackTypes = new ArrayList<String>(unselectedTracksToTest);
      Collections.sort(unselectedTrackTypes);
    }

    public ArrayList<String> getFilteredTracks(Context context, String tt) {
      return getFilteredTracks(context, tt, this.sessionType, this.parentTrack, this.selectedTracks);
    }

    /**
     * Candidates are the children of parentTrack when one is set and tt is null or "track".
     * Otherwise they are root tracks, where "track" means a NULL trackType, any other tt matches
     * trackType, and a null tt takes all roots. A candidate is kept if it, together with every
     * non-null selected id, including any selection already held for tt, still matches at least
     * one session.
     */
    public static ArrayList<String> getFilteredTracks(Context context, String tt, String sessionType, String parentTrack, Map<String, String> selectedTracks) {
      ArrayList<String> filteredTracks = new ArrayList<String>();
      QueryResults c;
      if ((parentTrack != null) && ((tt == null) || tt.equals("track"))) {
        // If we're in a sub-track the first list we want to display is the sub-tracks proper.
        c = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM tracks WHERE parentId = ? ORDER BY(title) ASC", new String[] { parentTrack });
      } else {
        // An empty parentId counts as root, as in cachedTrackHierarchy.
        StringBuilder whereClause = new StringBuilder("SELECT serverId FROM tracks WHERE (parentId IS NULL OR parentId = '')");
        String[] selectionArgs = null;  // anticipating presence of SQL injection...
        if ((tt != null) && (tt.equals("track"))) {
            whereClause.append(" AND (trackType IS NULL) ");
        } else if (tt != null) {
            whereClause.append(" AND (trackType = ?)");
            selectionArgs = new String[] { tt };
        }
        whereClause.append(" ORDER BY(title) ASC");
        c = FMDatabase.getDatabase(context).rawQuery(whereClause.toString(), selectionArgs);
      }

      // Only check against previously selected track IDs (those of other types)
      ArrayList<String> selectedTrackIDs = new ArrayList<String>();
      for (String s : selectedTracks.values()) {
        if (s != null) {
          selectedTrackIDs.add(s);
        }
      }

      // For remaining root-level tracks of this type, check for schedule matches
      while (c.moveToNext()) {
        String testTrack = c.getString(0);
        // Create a copy of the already selected tracks and add in the new test track
        ArrayList<String> testSelectedTracks = new ArrayList<String>(selectedTrackIDs);
        testSelectedTracks.add(testTrack);

        // For example, with selections {A} and candidate B, the candidate is kept only if
        // events(A) intersected with events(B) is non-empty.
        Set<String> scheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(context, testSelectedTracks, sessionType);
        if ((scheduleIds != null) && (scheduleIds.size() > 0)) {
          //Size of events that showed up with us selecting this track
          filteredTracks.add(testTrack);
        }
      }
      return filteredTracks;
    }

    /**
     * Returns true when every remaining candidate track, in each type listed in
     * unselectedTrackTypes, yields exactly the current selection's event set, so no further pick
     * would narrow the list. For example, current {E1,E2} with candidate X giving {E1,E2} and Y
     * giving {E1} returns false. With no candidates, only one set is compared and the result is
     * true.
     */
    public boolean allRemainingTracksHaveSameEvents(Context ctx) {
      ArrayList<String> alreadySelectedTracks = new ArrayList<String>();
      for (int i = 0; i < this.trackTypes.size(); i++) {
        String s = selectedTracks.get(this.trackTypes.get(i));
        if (s != null) {
          alreadySelectedTracks.add(s);
        }
      }

      List<Set<String>> schedulesPerTrack = new ArrayList<Set<String>>();

      // With nothing selected yet the current selection shows every session of the type;
      // schedulesMatchingTracks gives null for an empty list.
      Set<String> eventsForSelectedTracks = alreadySelectedTracks.isEmpty()
          ? FMDatabaseConveniences.cachedSchedulesForSessionType(ctx, this.sessionType)
          : FMDatabaseConveniences.schedulesMatchingTracks(ctx, alreadySelectedTracks, this.sessionType);

      schedulesPerTrack.add(eventsForSelectedTracks);

      // For all track types except the selected one, check whether remaining root-level tracks
      // all map to the same session list.
      for (String currentTrackType : this.unselectedTrackTypes) {
          List<String> allTracksThatStillHaveSessionsForType = getFilteredTracks(ctx, currentTrackType);
          for (String aTrack : allTracksThatStillHaveSessionsForType) {
            // This local list shadows the selectedTracks field.
            ArrayList<String> selectedTracks = new ArrayList<String> ();
            selectedTracks.addAll(alreadySelectedTracks);
            selectedTracks.add(aTrack);

            Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(ctx, selectedTracks, sessionType);
            schedulesPerTrack.add(schedules);
          }
      }

      if (schedulesPerTrack.size() >= 2) {
        Set<String> previousSchedule = schedulesPerTrack.get(0);
        for (int i = 1; i < schedulesPerTrack.size(); i++) {
          Set<String> currentSchedule = schedulesPerTrack.get(i);
          // Sets are compared by mutual containment, which is set equality, each time against the
          // current-selection set at index 0.
          if (!(previousSchedule.containsAll(currentSchedule) && (currentSchedule.containsAll(previousSchedule)))) {
            return false;
          }
        }
        return true;
      }
      return true;
    }
  }

  /**
   * Computes a route between any combination of a route point and a booth. onPreExecute runs first
   * to show the dialog and create the cancel listener, doInBackground does the routing, then
   * onPostExecute or onCancelled tidies up. mView supplies the context and receives the result.
   */
  static class GetRouteTask extends AsyncTask<Void, Void, MapRoute> {

    RoutePoint startPoint;
    RoutePoint endPoint;

    BoothWrapper startBoothWrapper;
    BoothWrapper endBoothWrapper;

    ProgressDialog pd;
    IRoutingViewHandler mView;
    boolean silent;
    MapRouter.RoutingCancelledListener listener;
    /**
     * Set in onCancelled and read through listener, which MapRouter receives during routing.
     */
    boolean cancelled = false;
    String captionContext;

    public GetRouteTask(IRoutingViewHandler view, RoutePoint start, RoutePoint end, boolean silentMode, String captioncontext) {
      mView = view;
      silent = silentMode;
      startPoint = start;
      endPoint = end;
      captionContext = captioncontext;
    }

    public GetRouteTask(IRoutingViewHandler view, RoutePoint start, BoothWrapper endBooth, boolean silentMode, String captionContext) {
      mView = view;
      silent = silentMode;
      startPoint = start;
      endBoothWrapper = endBooth;
      this.captionContext = captionContext;
    }

    public GetRouteTask(IRoutingViewHandler view, BoothWrapper startBooth, RoutePoint end, boolean silentMode, String captionContext) {
      mView = view;
      silent = silentMode;
      startBoothWrapper = startBooth;
      endPoint = end;
      this.captionContext = captionContext;
    }			

    public GetRouteTask(IRoutingViewHandler view, BoothWrapper startBooth, BoothWrapper endBooth, boolean silentMode, String captionContext) {
      mView = view;
      silent = silentMode;
      startBoothWrapper = startBooth;
      endBoothWrapper = endBooth;
      this.captionContext = captionContext;
    }

    /**
     * All four endpoints stay null, so doInBackground falls through to routeFromPoint with two
     * null points unless the fields are set before execution.
     */
    public GetRouteTask(IRoutingViewHandler view, boolean silentMode, String captionContext) {
      mView = view;
      silent = silentMode;
      this.captionContext = captionContext;
    }

    @Override
    public void onPreExecute() {
      // Any dialog still showing is dismissed before an indeterminate one titled "Finding Route"
      // replaces it.
      if (!silent) {
        if ((pd != null) && pd.isShowing()) {
          pd.dismiss();
        }
        if (pd != null) pd = null;
        pd = ProgressDialog.show(mView.getContext(), SyncEngine.localizeString(mView.getContext(), "Finding Route"), null, true);
      }
      listener = new MapRouter.RoutingCancelledListener() {
        @Override
        public boolean isRoutingCancelled() {
          return cancelled;
        }
      };

    }

    @Override
    public MapRoute doInBackground(Void... nada) {
      // Precedence order: booth to booth, booth to point, point to booth, otherwise point to
      // point.
      if (startBoothWrapper != null && endBoothWrapper != null) {
        return MapRouter.routeFromBooth(mView.getContext(), startBoothWrapper, endBoothWrapper, listener);
      }
      if (startBoothWrapper != null && endPoint != null) {
        return MapRouter.routeFromBooth(mView.getContext(), startBoothWrapper, endPoint, listener);
      } 
      if (startPoint != null && endBoothWrapper != null) {
        return MapRouter.routeFromPoint(mView.getContext(), startPoint, endBoothWrapper, listener);
      } 
      return MapRouter.routeFromPoint(mView.getContext(), startPoint, endPoint, listener);
    }

    @Override 
    public void onCancelled() {
      cancelled = true;
      if ((pd != null) && pd.isShowing()) {
        pd.dismiss();
      }
    }

    @Override
    public void onPostExecute(MapRoute route) {
      if (!silent) {
        if ((pd != null) && pd.isShowing()) {
          pd.dismiss();
        }
      }

      // The endpoints are stored on the route, with a booth preferred over a point at each end.
      if (route != null) {
        if (startBoothWrapper != null) {
          route.startBoothWrapper = startBoothWrapper;
        } else {
          route.startRoutePoint = startPoint;
        }

        if (endBoothWrapper != null)  {
          route.endBoothWrapper = endBoothWrapper;
        } else {
          route.endRoutePoint = endPoint;
        }
        mView.setRoute(route);
        String destPlaceId = null;
        String originPlaceId  = null;
        if (startBoothWrapper != null) {
          originPlaceId = startBoothWrapper.placeId;
        } else {
          originPlaceId = startPoint.placeId;
        }
        if (endBoothWrapper != null) {
          destPlaceId = endBoothWrapper.placeId;
        } else {
          destPlaceId = endPoint.placeId;
        }
        // When the ends' place ids differ as references and the view is not already on the origin
        // place, the origin place is looked up and launched. Otherwise the view focuses the start
        // booth, if there is one, and clears its cache.
        if (destPlaceId != originPlaceId && (mView.getPlace() == null || !mView.getPlace().serverId.equals(originPlaceId))) {
          Place startPlace = PlaceConveniences.getPlaceMatching(mView.getContext(), "serverId = ?", new String[] {originPlaceId});
          mView.launchPlaceForRoute(startPlace);
        } else {
          if (startBoothWrapper != null) {
            mView.focusOnBooth(startBoothWrapper);
          }
          mView.clearCache();
        }
      } else {
        // With no route, the booth selection is cleared. The failure toast is suppressed when the
        // null result came from a cancellation.
        mView.clearSelectedBooths();
        if (!cancelled) {
          Toast.makeText(mView.getContext(),SyncEngine.localizeString(mView.getContext(), "noRouteTitle", "Unable to Route", captionContext), Toast.LENGTH_LONG).show();
        }
        mView.clearCache();
      }

    }

  }
}
