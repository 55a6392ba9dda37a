package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.talnora.android.followme.FMDatabaseConveniences.eventsOnDay;
import static com.talnora.android.followme.FMDatabaseConveniences.schedulesMatchingTracks;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.ci2017peds.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The sessions screens from the dashboard's events link, on rows each test inserts. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
	ScreenRendererActivity act;
	SQLiteDatabase db;
	/**
	 * Every event time in these tests is built from this value by at(), so rows fall on known days
	 * and hours in the show's zone.
	 */
	long day; // today's midnight in the show's time zone, epoch s

	@Before
	public void setUp() {
		act = TestData.startLauncher(null);
		db = TestData.showDb(act);
		// Clears tracks cached by an earlier test or by the launch, so each test sees only the
		// tracks it inserts.
		FMDatabaseConveniences.resetTrackCache();
		// floorDateToDay gives midnight in show time as a Date; dividing by 1000 turns
		// milliseconds into seconds.
		day = FMDatabase.floorDateToDay(act, new Date()).getTime() / 1000;
	}

	void tap(String link) {
		// Looks up the dashboard fragment by its tag, so this works only while the dashboard is in
		// the fragment manager.
		WebView web = (WebView) act.getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard").getView().findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ci2017peds://" + link);
		TestData.settle();
	}

	Fragment active() {
		// The activity tracks the tag of its current screen, and the fragment manager maps that
		// tag back to the fragment.
		return act.getSupportFragmentManager().findFragmentByTag(act.getActiveFragmentTag());
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	/** Rows by id, section headers as "#title" without spaces. */
	static String rows(ListAdapter a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Rows are Maps, and any other item is taken as a section header, e.g. a "10:00 am"
			// header becomes "#10:00am".
			Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : null;
			// serverId is preferred and id is the fallback, so filter-type rows show as their id,
			// e.g. "track topic".
			b.append(b.length() > 0 ? " " : "").append(m == null ? "#" + String.valueOf(o).replace(" ", "") : m.containsKey("serverId") ? m.get("serverId") : m.get("id"));
		}
		return b.toString();
	}

	static String ids(QueryResults c) {
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(b.length() > 0 ? " " : "").append(c.getString(0));
		return b.toString();
	}

	void click(ListView lv, int pos) {
		shadowOf(lv).performItemClick(pos);
		TestData.settle();
	}

	/** Epoch s of that day (0 = today) at h:m, show time. */
	long at(int d, int h, int m) {
		// Starts from today's midnight in the show's zone; adding whole days through Calendar
		// keeps the wall-clock hour across a daylight-saving change. Seconds and milliseconds stay
		// zero from midnight, so at(1, 10, 0) is tomorrow at exactly 10:00.
		Calendar c = Calendar.getInstance(FMDatabase.getTimeZone(act));
		c.setTimeInMillis(day * 1000);
		c.add(Calendar.DATE, d);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		return c.getTimeInMillis() / 1000;
	}

	void ev(String id, long date, Object... more) {
		// Default columns give each event a title, room and duration; the extra column/value pairs
		// follow them.
		List<Object> cols = new ArrayList<>(Arrays.asList("serverId", id, "title", "Title " + id, "date", date, "duration", 60, "locationDescription", "Room " + id));
		cols.addAll(Arrays.asList(more));
		TestData.insert(db, "events", cols.toArray());
	}

	void track(String id, String type, String parent, String... events) {
		TestData.insert(db, "tracks", "serverId", id, "title", "T " + id, "trackType", type, "parentId", parent);
		// Links each given event to the track; the track cache is then cleared so the new track is
		// seen.
		for (String e : events) TestData.insert(db, "eventTracks", "eventId", e, "trackId", id);
		FMDatabaseConveniences.resetTrackCache();
	}

	/** Switches show features on the way the app honours: the user's unlocked features. */
	void features(String... names) {
		// INSERT OR REPLACE on the single unlockedFeatures key, so each call replaces the earlier
		// list rather than adding to it.
		UserDatabase.getDatabase(act).execSQL("INSERT OR REPLACE INTO userInfo (key, value) VALUES ('unlockedFeatures', ?)",
				new Object[] {new org.json.JSONArray(Arrays.asList(names)).toString()});
	}

	void atBooth(String event) {
		TestData.insert(db, "boothAssignments", "assignedId", event, "assignedType", "event", "boothId", "B1");
	}

	/** The user's filter selection of untyped lists: track type, track id, ... */
	void select(String... pairs) {
		HashMap<String, String> pick = new HashMap<>();
		// Reads the arguments as key/value pairs; an odd count throws on the missing value.
		for (int i = 0; i < pairs.length; i += 2) pick.put(pairs[i], pairs[i + 1]);
		EventFilterCache.getCache(act, null, null, null, null).setSelection(act, pick);
	}

	@Test
	public void dayListHasDaysHourSectionsAndTheCurrentHour() {
		// The current hour in show time decides where e1 sits and which section is highlighted.
		int hour = Calendar.getInstance(FMDatabase.getTimeZone(act)).get(Calendar.HOUR_OF_DAY);
		ev("e1", at(0, hour, 0), "description", "<b>Bring</b> notes");
		// e2 always lands in another hour than e1: 1 am when the current hour is 12 or later,
		// otherwise 11 pm.
		ev("e2", at(0, hour >= 12 ? 1 : 23, 0));
		// s1 (a child, through parentId) and u1 (unlisted) are left out, so today shows two
		// headers and two events.
		ev("s1", at(0, hour, 0), "parentId", "e1");
		ev("u1", at(0, hour, 0), "unlisted", 1);
		ev("e3", at(1, 10, 0));
		tap("events");
		EventsListFragment f = (EventsListFragment) active();
		ListView lv = list(f);
		String[] today = rows(lv.getAdapter()).split(" ");
		assertEquals(4, today.length);
		assertEquals(View.GONE, f.getView().findViewById(R.id.dateLayout).getVisibility());
		LinearLayout buttons = (LinearLayout) f.getView().findViewById(R.id.day_button_container);
		assertEquals(2, buttons.getChildCount());
		assertEquals(Color.WHITE, ((TextView) buttons.getChildAt(0)).getCurrentTextColor());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			TextView header = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.list_header_title);
			if (header != null) {
				// Only the header just above e1, the current hour's section, is drawn in the
				// highlight red.
				assertEquals(today[i + 1].equals("e1"), header.getCurrentTextColor() == Color.parseColor("#C62828"));
			}
		}
		buttons.getChildAt(1).performClick();
		TestData.settle();
		assertTrue(rows(list(f).getAdapter()).endsWith(" e3"));
		buttons.getChildAt(0).performClick();
		// e1 sits at position 3 when e2's 1 am section comes first, and at position 1 when e2 is
		// at 11 pm.
		click(list(f), hour >= 12 ? 3 : 1);
		String html = shadowOf((WebView) active().getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h2>Title e1</h2>") && html.contains("Room e1") && html.contains("<b>Bring</b> notes"));
	}

	@Test
	public void boothListPagesDaysWithArrowsAndItsCalendar() {
		TestData.insert(db, "booths", "serverId", "B1", "number", "101");
		// One event at booth B1 on each of eight days; the event x is not at the booth.
		for (int d = 0; d < 8; d++) {
			ev("b" + d, at(d, 13, 53));
			atBooth("b" + d);
		}
		ev("x", at(0, 13, 53));
		features("newEventFiltering", "eventCalendar");
		track("t1", null, null, "b1");
		// A filter on t1, which holds only b1, is set, yet the booth list still shows b0.
		select("track", "t1");
		EventsListFragment f = new EventsListFragment();
		Bundle args = new Bundle();
		args.putString("boothId", "B1");
		f.setArguments(args);
		act.addFragment(f);
		TestData.settle();
		assertEquals("Booth 101", f.getActionBarTitle());
		// 13:53 falls in the 1 pm hour section, and only the first day is shown.
		assertEquals("#1:00pm b0", rows(list(f).getAdapter()));
		List<View> items = new ArrayList<View>();
		f.populateActionBarMenuItems(items);
		items.get(0).performClick();
		TestData.settle();
		assertEquals("booth lists are not filtered", "#1:00pm b0", rows(((EventCalendarFragment) active()).list.getAdapter()));
		// No earlier day exists, so the left arrow is hidden; after one step right it shows.
		assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.leftButton).getVisibility());
		f.getView().findViewById(R.id.rightButton).performClick();
		assertEquals("#1:00pm b1", rows(list(f).getAdapter()));
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.leftButton).getVisibility());
	}

	@Test
	public void concurrentListShowsOverlappingSessions() {
		ev("e1", at(0, 10, 0));
		ev("e2", at(0, 10, 30));
		ev("e3", at(0, 11, 0));
		ev("e4", at(0, 11, 6));
		tap("events?duringEvent=e1");
		EventsListFragment f = (EventsListFragment) active();
		assertEquals("Concurrent", f.getActionBarTitle());
		assertEquals(View.GONE, f.getView().findViewById(R.id.search_bar).getVisibility());
		// The sessions overlapping e1: e1 and e2 under 10 am and e3 at 11:00, while e4 at 11:06 is
		// left out.
		assertEquals("#10:00am e1 e2 #11:00am e3", rows(list(f).getAdapter()));
	}

	@Test
	public void sessionTypeListIsNamedBySessionTypes() throws Exception {
		features("EventFiltering");
		// session_types maps a display name to a type id, so the list for type w1 is titled
		// Workshops; the finally block removes the entry again.
		SyncEngine.getShowRecord(act).getJSONObject("session_types").put("Workshops", "w1");
		try {
			ev("e1", at(0, 10, 0), "type", "w1");
			ev("e2", at(0, 10, 10));
			tap("events?type=w1");
			assertEquals("Workshops", ((TimedFragment) active()).getActionBarTitle());
			assertEquals("#10:00am e1", rows(list(active()).getAdapter()));
			tap("events");
			// The plain list leaves out e1, whose type has its own list.
			assertEquals("#10:00am e2", rows(list(active()).getAdapter()));
		} finally {
			SyncEngine.getShowRecord(act).getJSONObject("session_types").remove("Workshops");
		}
	}

	@Test
	public void localSearchThenSearchAcrossAllData() {
		ev("e1", at(0, 10, 0), "title", "Cardiology");
		ev("e2", at(0, 10, 10));
		ev("e3", at(1, 0, 0), "description", "cardio lab");
		TestData.insert(db, "products", "serverId", "p1", "name", "Cardio monitor");
		TestData.insert(db, "exhibitors", "serverId", "x1", "name", "CardioCo");
		TestData.insert(db, "persons", "serverId", "pe1", "name", "Ann", "bio", "Cardiologist");
		TestData.insert(db, "documents", "serverId", "d1", "name", "Cardio guide");
		tap("events");
		EventsListFragment f = (EventsListFragment) active();
		View cancel = f.getView().findViewById(R.id.search_cancel_button);
		// Submitting "ca" from the keyboard shows the cancel button, and cancelling hides it
		// again.
		f.etSearchText.setText("ca");
		f.etSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		TestData.settle();
		assertEquals(View.GONE, cancel.getVisibility());
		f.etSearchText.setText("card");
		// Typing "cardio" within 200 ms of "card" restarts the wait, so 400 ms later the list is
		// still unfiltered.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		f.etSearchText.setText("cardio");
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals("#10:00am e1 e2", rows(list(f).getAdapter()));
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		TestData.settle();
		// After the pause the matches come from every day, e3 by its description, with no headers
		// and no day buttons.
		assertEquals("e1 e3", rows(list(f).getAdapter()));
		assertEquals(View.GONE, f.getView().findViewById(R.id.day_button_container).getVisibility());
		f.getView().findViewById(R.id.search_layout).performClick();
		TestData.settle();
		SearchResultsFragment s = (SearchResultsFragment) active();
		// The search across all data groups matches under section headers.
		assertEquals("#Events e1 e3 #Products p1 #Exhibitors x1 #People pe1 #Documents d1", rows(s.list.getAdapter()));
		// Position 6 is x1: counting from 0, the headers and rows before it take positions 0 to 5.
		click(s.list, 6);
		assertEquals(ExhibitorDetailFragment.class, active().getClass());
	}

	/** Taps the row's star; the dialog it shows, if any. */
	static String star(ListView lv, int pos) {
		// Clears earlier dialogs so one left from another row is not read as this row's.
		ShadowAlertDialog.reset();
		lv.getAdapter().getView(pos, null, lv).findViewById(R.id.button).performClick();
		TestData.settle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	@Test
	public void starTogglesBookmarksWithLocksConflictsAndSlides() throws Exception {
		ev("e1", at(0, 10, 0));
		ev("e2", at(0, 10, 10));
		ev("e3", at(0, 10, 20));
		ev("e4", at(0, 14, 0));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers any path with three zero bytes, on a free port on the loopback address.
		server.createContext("/", ex -> { ex.sendResponseHeaders(200, 3); ex.getResponseBody().write(new byte[3]); ex.close(); });
		String slide = "http://127.0.0.1:" + server.getAddress().getPort() + "/slide1.png";
		TestData.insert(db, "presentations", "serverId", "pr1", "eventId", "e2", "url", slide);
		SQLiteDatabase user = UserDatabase.getDatabase(act);
		TestData.insert(user, "userScheduleLocks", "eventId", "e3", "canAdd", 0);
		TestData.insert(user, "userScheduleLocks", "eventId", "e4", "canRemove", 0);
		UserDatabase.toggleEventBookmark(act, "e4");
		final List<String> updated = new ArrayList<>();
		LocalBroadcastManager.getInstance(act).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { updated.add(i.getStringExtra("id")); }
		}, new IntentFilter("eventUpdated"));
		tap("events");
		ListView lv = list(active());
		// Started once the list is shown; the slide of e2 is fetched after e2 is bookmarked.
		server.start(); // the slides' server
		try {
			// Rows are "#10:00am e1 e2 e3 #2:00pm e4", so positions 1, 2, 3 and 5 are e1, e2, e3
			// and e4; e1 is added with no dialog.
			assertEquals("", star(lv, 1));
			// e2 overlaps the bookmarked e1 and the warning names it, yet e2 is still added, as
			// the bookmark set shows.
			assertTrue(star(lv, 2).matches("Schedule Conflict: (?s).*Title e1"));
			// The locks refuse adding e3 and removing e4, so only e1 and e2 change and are
			// broadcast.
			assertTrue(star(lv, 3).startsWith("Unable to add to your schedule"));
			assertTrue(star(lv, 5).startsWith("Unable to remove from your schedule"));
			assertEquals("[e1, e2, e4]", new TreeSet<>(UserDatabase.getBookmarkedEventIds(act)).toString());
			assertEquals(Arrays.asList("e1", "e2"), updated);
			// The slide is cached on another thread, so this polls up to 100 times at 50 ms
			// intervals.
			for (int i = 0; i < 100 && ImageCaching.localURLForURL(act, slide, false) == null; i++) Thread.sleep(50);
			assertNotNull(ImageCaching.localURLForURL(act, slide, false));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aReusedRowTakesTheTintOfItsOwnEvent() {
		ev("e1", at(0, 10, 0), "rowColor", 0xFF0000);
		ev("e2", at(0, 10, 10));
		tap("events");
		ListView lv = list(active());
		View row = lv.getAdapter().getView(1, null, lv);
		// The stored colour 0xFF0000 has no alpha; the row's background is drawn fully opaque as
		// 0xFFFF0000.
		assertEquals(0xFFFF0000, ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
		// Passing e1's row as convertView for e2 gives back the same view, with the tint removed
		// because e2 has none.
		assertSame(row, lv.getAdapter().getView(2, row, lv));
		assertNull(row.getBackground());
	}

	@Test
	public void trackLinksOpenTrackTypesThenTracksThenTheFilteredList() {
		ev("e1", at(0, 10, 0));
		ev("e2", at(0, 10, 10));
		// A null trackType shows as the "track" type, so two types exist and the events link opens
		// the type picker.
		track("t1", null, null, "e1", "e2");
		track("k1", "topic", null, "e1");
		tap("events");
		TracksFilterFragment types = (TracksFilterFragment) active();
		assertEquals("track topic", rows(types.list.getAdapter()));
		// Position 1 is the topic type, whose list is titled Topics and holds only k1.
		click(types.list, 1);
		TracksListFragment tracks = (TracksListFragment) active();
		assertEquals("Topics", tracks.getActionBarTitle());
		assertEquals("k1", rows(tracks.list.getAdapter()));
		click(tracks.list, 0);
		EventsListFragment f = (EventsListFragment) active();
		// The filtered list is titled by the track's title and holds only e1.
		assertEquals("T k1", f.getActionBarTitle());
		assertEquals("#10:00am e1", rows(list(f).getAdapter()));
	}

	@Test
	public void handleEventsFragmentActionFollowsTheTrackCounts() {
		ev("e1", at(0, 10, 0));
		ev("e2", at(0, 10, 10));
		// no tracks, then one covering every session, then one that does not, two tracks, two types
		HashMap<String, String> p = new HashMap<>();
		assertEquals(EventsListFragment.class, EventsListFragment.handleEventsFragmentAction(act, p).getClass());
		track("t1", null, null, "e1", "e2");
		// One track covering every session opens the list straight away, with that track selected.
		TimedFragment f = EventsListFragment.handleEventsFragmentAction(act, p);
		assertEquals("{t1=t1}", String.valueOf(f.getArguments().getSerializable("selectedTracks")));
		ev("e3", at(0, 10, 20));
		// ev does not clear the track cache, so it is cleared here to count e3.
		FMDatabaseConveniences.resetTrackCache();
		f = EventsListFragment.handleEventsFragmentAction(act, p);
		// A session outside every track leads to the track list, marked as a single-track pick for
		// the "track" type.
		assertEquals(TracksListFragment.class, f.getClass());
		assertEquals("track", f.getArguments().getString("trackType"));
		assertTrue(f.getArguments().getBoolean("singleTrack"));
		track("t2", null, null, "e3");
		assertEquals(TracksListFragment.class, EventsListFragment.handleEventsFragmentAction(act, p).getClass());
		track("k1", "topic", null, "e3");
		// A second track type leads to the type picker instead.
		assertEquals(TracksFilterFragment.class, EventsListFragment.handleEventsFragmentAction(act, p).getClass());
		p.put("track", "t2");
		f = EventsListFragment.handleEventsFragmentAction(act, p);
		// A track named in the link is selected directly.
		assertEquals("{t2=t2}", String.valueOf(f.getArguments().getSerializable("selectedTracks")));
	}

	@Test
	public void newEventFilteringPicksATrackPerTypeAndRefreshesTheList() {
		features("newEventFiltering");
		ev("e1", at(0, 10, 0));
		ev("e2", at(0, 10, 10));
		ev("e3", at(1, 10, 0));
		track("t1", null, null, "e1");
		track("t2", null, null, "e2", "e3");
		track("k1", "topic", null, "e1", "e3");
		track("k2", "topic", null, "e2");
		// The tracks in the link are intersected: t2 holds e2 and e3 and k2 holds e2, leaving e2.
		tap("events?tracks=t2,k2");
		assertEquals("#10:00am e2", rows(list(active()).getAdapter()));
		tap("events");
		EventsListFragment f = (EventsListFragment) active();
		TextView label = (TextView) f.getView().findViewById(R.id.filter_button_text);
		assertEquals("Tap To Filter Events", label.getText().toString());
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.filter_controls).getVisibility());
		f.getView().findViewById(R.id.filter_button).performClick();
		TestData.settle();
		EventFilterSelectionFragment sel = (EventFilterSelectionFragment) active();
		assertEquals("track topic", rows(sel.list.getAdapter()));
		click(sel.list, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The topic choice dialog lists three items; item 1 picks k1, as the caption check shows.
		assertEquals(3, d.getListView().getCount());
		shadowOf(d).clickOnItem(1);
		TestData.settle();
		assertEquals("T k1", ((Map<?, ?>) sel.list.getAdapter().getItem(1)).get("caption"));
		sel.done();
		TestData.settle();
		assertEquals(f, active());
		// Only k1 is set, which holds e1 and e3; today shows e1, and tomorrow's e3 keeps two day
		// buttons.
		assertEquals("#10:00am e1", rows(list(f).getAdapter()));
		assertEquals(2, ((LinearLayout) f.getView().findViewById(R.id.day_button_container)).getChildCount());
		// Counts events passing the filter against all events: 2 of 3.
		assertEquals("1 Active Filter: Displaying 2/3 Events", label.getText().toString());
	}

	@Test
	public void filterButtonTextAndFilterCache() {
		features("newEventFiltering");
		ev("e1", at(0, 10, 0));
		ev("e2", at(0, 10, 10));
		ev("e3", at(1, 10, 0));
		track("t1", null, null, "e1", "e3");
		track("k1", "topic", null, "e1", "e2", "e3");
		// With no selection made, the cache gives no event days.
		assertNull(EventFilterCache.getCache(act, null, null, null, null).getEventDays(act, null, null));
		select("track", "t1", "topic", "k1");
		EventFilterCache cache = EventFilterCache.getCache(act, "0", null, null, null);
		assertEquals(2, cache.filterCount());
		// t1 and k1 both hold e1 and e3, so two days are left and today has only e1.
		assertEquals(2, cache.getEventDays(act, null, null).size());
		assertEquals("e1", ids(cache.eventsOnDay(act, new Date(day * 1000), null, null)));
		tap("events");
		TextView label = (TextView) active().getView().findViewById(R.id.filter_button_text);
		assertEquals("2 Active Filters: Displaying 2/3 Events", label.getText().toString());
	}

	@Test
	public void eventCalendarShowsTheDayFlipsAndOpensTheDetail() {
		features("eventCalendar");
		ev("e1", at(0, 10, 0));
		ev("e2", at(1, 10, 0));
		tap("events");
		List<View> items = new ArrayList<View>();
		((EventsListFragment) active()).populateActionBarMenuItems(items);
		items.get(0).performClick();
		TestData.settle();
		EventCalendarFragment cal = (EventCalendarFragment) active();
		assertEquals("#10:00am e1", rows(cal.list.getAdapter()));
		// Today is the first event day, so previous is disabled.
		assertFalse(cal.previous.isEnabled());
		cal.next.performClick();
		assertEquals("#10:00am e2", rows(cal.list.getAdapter()));
		click(cal.list, 1);
		// Position 0 is the hour header, so position 1 opens e2's detail.
		assertEquals("e2", active().getArguments().getString("id"));
		assertEquals(EventDetailFragment.class, active().getClass());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onTabletsTheSidePaneCalendarKeepsTheListsDay() {
		features("eventCalendar");
		ev("e1", at(0, 10, 0));
		ev("e2", at(1, 10, 0));
		tap("events");
		EventsListFragment f = (EventsListFragment) act.getVisibleFragments().get(0);
		EventCalendarFragment cal = (EventCalendarFragment) active();
		// On an xlarge landscape screen the list and the calendar show side by side.
		assertEquals(Arrays.asList(f, cal), act.getVisibleFragments());
		assertEquals("#10:00am e1", rows(cal.list.getAdapter()));
		((LinearLayout) f.getView().findViewById(R.id.day_button_container)).getChildAt(1).performClick();
		TestData.settle();
		assertEquals("#10:00am e2", rows(list(f).getAdapter()));
		// Choosing a day in the list moves the side calendar to the same day.
		assertEquals("#10:00am e2", rows(cal.list.getAdapter()));
	}

	@Test
	public void eventsOnDayModes() {
		features("EventFiltering");
		ev("e1", at(0, 10, 0), "type", "w1");
		ev("e2", at(0, 10, 30));
		ev("e3", at(0, 11, 0), "type", "w1");
		ev("e4", at(0, 12, 0), "type", "w1");
		ev("e5", at(1, 10, 0));
		track("t1", null, null, "e1", "e2", "e5");
		atBooth("e4");
		atBooth("e5");
		// A track list that also holds a null entry, passed as given to eventsOnDay.
		ArrayList<String> t1 = new ArrayList<>(Arrays.asList("t1", null));
		Date today = new Date(day * 1000);
		// With booth B1, only today's event at that booth is returned; e5 is on another day.
		assertEquals("e4", ids(eventsOnDay(act, today, t1, null, new ArrayList<>(), "B1", null)));
		// With e1 as the event to overlap, the sessions from 10:00 to 11:00 are returned, e4 at
		// noon excluded.
		assertEquals("e1 e2 e3", ids(eventsOnDay(act, today, t1, null, new ArrayList<>(), null, "e1")));
		assertEquals("e1 e3 e4", ids(eventsOnDay(act, today, new ArrayList<>(), "w1", null, null, null)));
		// Track t1 and type w1 together leave only e1.
		assertEquals("e1", ids(eventsOnDay(act, today, t1, "w1", null, null, null)));
		// With t1 and no type, the typed events are left out and only e2 remains.
		assertEquals("e2", ids(eventsOnDay(act, today, t1, null, null, null, null)));
	}

	@Test
	public void schedulesMatchingTracksIntersectsTracksWithTheirChildren() {
		for (String e : new String[] {"e1", "e2", "e3"}) ev(e, at(0, 10, 0));
		track("P", null, null, "e1");
		track("C", null, "P", "e2");
		track("K", "topic", null, "e2", "e3");
		// P's set takes in its child C's e2, giving {e1, e2}; intersected with K's {e2, e3} it is
		// {e2}.
		assertEquals("[e2]", schedulesMatchingTracks(act, Arrays.asList("P", "K"), null).toString());
		assertEquals("[e2]", schedulesMatchingTracks(act, Arrays.asList("C", "P"), null).toString());
		// the track's own set is not trimmed by the intersections
		assertEquals("[e1, e2]", new TreeSet<>(schedulesMatchingTracks(act, Arrays.asList("P"), null)).toString());
		// An empty track list gives null, not an empty set.
		assertNull(schedulesMatchingTracks(act, new ArrayList<>(), null));
	}

	@Test
	public void isLiveSurveyNeedsAnOpenSurvey() {
		long now = System.currentTimeMillis() / 1000;
		// A survey counts as live once its start has passed and while no end has passed; a missing
		// id is not live.
		TestData.insert(db, "surveys", "serverId", "open", "startDate", now - 60);
		TestData.insert(db, "surveys", "serverId", "closed", "endDate", now - 60);
		TestData.insert(db, "surveys", "serverId", "later", "startDate", now + 60, "endDate", now + 120);
		assertTrue(SurveyFragment.isLiveSurvey(act, "open"));
		assertFalse(SurveyFragment.isLiveSurvey(act, "closed"));
		assertFalse(SurveyFragment.isLiveSurvey(act, "later"));
		assertFalse(SurveyFragment.isLiveSurvey(act, "none"));
	}
}
