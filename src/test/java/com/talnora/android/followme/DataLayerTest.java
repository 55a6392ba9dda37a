/*
 * Robolectric tests that seed rows into the show database through TestData, then drive the
 * products list, boolean search, templates, row mapping, bookmarks and localization, and compare
 * what comes back. setUp runs before each test and gives it an application context and a writable
 * show database handle, which the inserts share. search() builds event SQL in the same pattern the
 * list screens use, and rows() flattens the products list adapter into one string, so each
 * expectation is a single equality.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Screen;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.Template.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data layer the screens read: show and user databases, settings, templates and search. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	Context ctx;
	SQLiteDatabase show;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// showDb calls FMDatabase first, so the show tables exist before any test inserts into
		// them.
		show = TestData.showDb(ctx);
	}

	/** The products screen sorts and cuts sections with SortableListData and searches with BooleanSearch. */
	@Test
	public void productsListSortsIntoSectionsAndSearches() {
		// The launcher starts with no deep link; the products rows go in afterwards, before the
		// products screen is opened.
		ScreenRendererActivity act = TestData.startLauncher(null);
		TestData.insert(show, "products", "serverId", "p1", "name", "zeta pump", "sortText", "");
		TestData.insert(show, "products", "serverId", "p2", "name", "Beta", "sortText", "alpha");
		TestData.insert(show, "products", "serverId", "p3", "name", "Apple", "sortText", null);
		TestData.insert(show, "products", "serverId", "p4", "name", "9 Lives", "description", "HEART failure monitor");
		TestData.insert(show, "products", "serverId", "p5", "name", "Failure of the heart", "sortText", "failure");
		// Worked order: Beta has sortText alpha, so it files under A ahead of Apple (alpha before
		// apple); 9 Lives starts with a digit and lands under #; lowercase zeta pump still heads
		// Z.
		PanesURILauncher.launchUri(act, Uri.parse("ci2017peds://products"), null);
		// settle lets the pending fragment work finish; without it the fragment manager may not
		// hold the list yet.
		TestData.settle();
		ProductsListFragment list = null;
		// The loop keeps the last ProductsListFragment it finds.
		for (Fragment f : act.getSupportFragmentManager().getFragments()) {
			if (f instanceof ProductsListFragment) list = (ProductsListFragment) f;
		}
		assertNotNull(list);
		// Empty or missing sortText sorts by name, so each section shows once, in order.
		assertEquals("[#, 9 Lives, A, Beta, Apple, F, Failure of the heart, Z, zeta pump]", rows(list));
		// The phrase matches 9 Lives through its description, ignoring case, but not "Failure of
		// the heart", which has both words in another order; sections left empty disappear too.
		list.etSearchText.setText("\"heart failure\"");
		TestData.settle();
		assertEquals("[#, 9 Lives]", rows(list));
		// OR joins the terms, and the uppercase ZETA still matches zeta pump.
		list.etSearchText.setText("ZETA OR apple");
		TestData.settle();
		assertEquals("[A, Apple, Z, zeta pump]", rows(list));
	}

	/**
	 * Section headers come back as plain Strings and products as SortableListData, so any other
	 * item type would throw ClassCastException on the cast.
	 */
	static String rows(ProductsListFragment list) {
		ListAdapter a = list.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			rows.add(item instanceof SortableListData ? ((SortableListData) item).name : (String) item);
		}
		return rows.toString();
	}

	/** Ids of the events whose title or description matches, built as the list screens build it. */
	List<String> search(String text) {
		BooleanSearch search = new BooleanSearch(ctx);
		search.setSearchString(text);
		String[] params = search.getQueryParams();
		QueryBuilder query = new QueryBuilder("SELECT serverId");
		query.addFrom("events");
		// Keeps unlisted events out, so e4 below never matches.
		query.appendAnd("unlisted = 0 OR serverId = 'x'");
		// Each getQuery call emits its own placeholders, so the parameters are added twice below,
		// in the same order as the two groups.
		query.appendAnd("(" + search.getQuery("UPPER(title)") + ") OR (" + search.getQuery("description") + ")");
		query.addOrder("serverId");
		List<String> args = new ArrayList<String>();
		QueryBuilder.addParams(args, params);
		QueryBuilder.addParams(args, params);
		String sql = query.getQuery();
		// The assertion fails, showing the SQL, if the count of ? marks and the number of
		// arguments differ.
		assertEquals(sql, args.size(), sql.length() - sql.replace("?", "").length());
		QueryResults r = FMDatabase.getDatabase(ctx).rawQuery(sql, args.toArray(new String[args.size()]));
		List<String> ids = new ArrayList<String>();
		while (r.moveToNext()) ids.add(r.getString(0));
		return ids;
	}

	@Test
	public void booleanSearchPhrasesAndOperatorsMatchRows() {
		TestData.insert(show, "events", "serverId", "e1", "title", "Heart Failure in Infants", "description", "Cardiology");
		TestData.insert(show, "events", "serverId", "e2", "title", "Failure to thrive", "description", "the heart and lungs thrive");
		TestData.insert(show, "events", "serverId", "e3", "title", "Lung Transplant", "description", null);
		TestData.insert(show, "events", "serverId", "e4", "title", "Pediatric heart surgery", "unlisted", 1);
		// e2 has both words, but not side by side in that order, so only e1 matches the phrase.
		assertEquals(Arrays.asList("e1"), search("\"HEART failure\""));
		assertEquals(Arrays.asList("e1"), search("heart AND failure"));
		// e1 matches through its title and e2 through its description; e4 has heart in its title
		// but is unlisted.
		assertEquals(Arrays.asList("e1", "e2"), search("heart"));
		assertEquals(Arrays.asList("e1", "e3"), search("transplant OR infants"));
		// Cardiology matches a lower-case term, so description matching ignores case too; e2
		// contains thrive and is dropped.
		assertEquals(Arrays.asList("e1", "e3"), search("cardiology OR lung NOT thrive"));
		assertEquals(Arrays.asList("e2"), search("heart NOT infants"));
		// With no search string every listed event comes back, and no parameters are produced.
		assertEquals(Arrays.asList("e1", "e2", "e3"), search(null));
		assertEquals(0, new BooleanSearch(ctx).getQueryParams().length);
	}

	@Test
	public void templateBlocksParseRepeatedlyAndNested() throws Exception {
		// The handout notes email, as PDFViewer renders it from the theme.
		Template tpl = FMTemplateTheme.getTemplate(ctx, "notes_email", false, null);
		// The $1 comes out literally, so assigned values are not treated as replacement patterns.
		tpl.assign("TITLE", "Slides $1");
		tpl.assign("SUBTITLE", null);
		tpl.assign("IMAGEURL", "http://x/p1.png");
		tpl.assign("IMAGELINKTEXT", "page 1");
		// Inner blocks are parsed first; the parsed imagelink goes into the next note_page only,
		// which is why the second page has no link.
		tpl.parse("main.note.note_page.imagelink");
		tpl.assign("TEXT", "first");
		tpl.parse("main.note.note_page");
		// The {TITLE} inside a value stays as text and is not expanded again.
		tpl.assign("TEXT", "second {TITLE}");
		tpl.parse("main.note.note_page");
		tpl.parse("main.note");
		tpl.parse("main");
		String out = tpl.out();
		assertTrue(out, out.startsWith("<html><head><style type=\"text/css\">" + SyncEngine.getThemeCSS(ctx)));
		assertTrue(out, out.endsWith("<h1>Slides $1</h1><h2></h2>"
				+ "<div class=\"note_page\"><p><a href=\"http://x/p1.png\">page 1</a></p><p>first</p></div>"
				+ "<div class=\"note_page\"><p>second {TITLE}</p></div></body></html>"));

		// The text outside main (x and y) never reaches out().
		Template t = new Template("x<!-- BEGIN: main -->[<!-- BEGIN: row -->{N}<!-- BEGIN: cell -->({N}{MISSING})<!-- END: cell --><!-- END: row -->]<!-- END: main -->y");
		for (int i = 1; i <= 3; i++) {
			t.assign("N", Integer.toString(i));
			// Row 2 skips its cell and prints only 2, and the unassigned {MISSING} renders empty.
			if (i != 2) t.parse("main.row.cell");
			t.parse("main.row");
		}
		t.parse("main");
		assertEquals("[1(1)23(3)]", t.out());
		// Parsing main again appends a second, empty copy, because the first parse used up the
		// rows.
		t.parse("main");
		assertEquals("[1(1)23(3)][]", t.out());
	}

	/** No track picked yet: the current selection's sessions are all of them, not a lone track's. */
	@Test
	public void trackCacherWithNothingSelectedComparesAgainstAllSessions() {
		TestData.insert(show, "events", "serverId", "e1", "title", "A");
		TestData.insert(show, "events", "serverId", "e2", "title", "B");
		TestData.insert(show, "tracks", "serverId", "t1", "title", "T1");
		TestData.insert(show, "tracks", "serverId", "k1", "title", "K1", "trackType", "topic");
		TestData.insert(show, "eventTracks", "eventId", "e1", "trackId", "t1");
		TestData.insert(show, "eventTracks", "eventId", "e1", "trackId", "k1");
		TestData.insert(show, "eventTracks", "eventId", "e2", "trackId", "k1");
		// The cache is reset so tracks cached by earlier code do not answer this check.
		FMDatabaseConveniences.resetTrackCache();
		// Worked case: the sessions are {e1, e2}; t1 holds only e1, so the remaining tracks do not
		// all share the same events.
		assertFalse(new FMDatabaseConveniences.TrackCacher(ctx).allRemainingTracksHaveSameEvents(ctx));
	}

	@Test
	public void rowsMapOntoEntitiesAndCursorReads() {
		TestData.insert(show, "events", "serverId", "e1", "title", "Opening", "date", 1508850000L, "duration", null);
		TestData.insert(show, "handouts", "serverId", "h1", "title", "Slides", "holdUntil", null, "removeAfter", 1508900000L);
		CoreAppsDatabase orm = CoreAppsDatabase.getInstance(ctx);
		assertNull(orm.load(Handout.class, "serverId = ?", new String[] {"missing"}));
		Handout h = orm.load(Handout.class, "serverId = ?", new String[] {"h1"});
		assertEquals("Slides", h.title);
		assertNull(h.holdUntil);
		// holdUntil NULL maps to null, and stored seconds become milliseconds: 1508900000 becomes
		// 1508900000000.
		assertEquals(new Date(1508900000000L), h.removeAfter);
		// No screens are inserted by this test, so the dashboard row comes with the database
		// itself.
		assertTrue(orm.load(Screen.class, "name = ?", new String[] {"dashboard"}).json.contains("ci2017peds://events"));
		// _id is no field of Event: it is skipped. NULL duration and the default rowColor stay usable.
		List<Event> events = orm.rawQuery(Event.class, "SELECT rowid AS _id, * FROM events", null);
		assertEquals(1, events.size());
		Event e = events.get(0);
		assertEquals(new Date(1508850000000L), e.date);
		// A NULL duration reads as 0 and an unset rowColor as -1, not as null.
		assertEquals("0", e.duration.toString());
		assertEquals("-1", e.rowColor.toString());
		assertTrue(orm.rawQuery(Event.class, "SELECT * FROM events WHERE serverId = ?", new String[] {"none"}).isEmpty());

		QueryResults r = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, duration, date FROM events", new String[0]);
		// Before the first move the position is -1, and column lookup ignores case: DATE finds
		// date at index 2.
		assertEquals(-1, r.getPosition());
		assertEquals(2, r.getColumnIndex("DATE"));
		assertTrue(r.moveToNext());
		assertTrue(r.isNull(1));
		assertNull(r.getString(1));
		// A NULL column reads as 0 through getLong, while a numeric column reads as its decimal
		// text through getString.
		assertEquals(0, r.getLong(1));
		assertEquals("1508850000", r.getString(2));
		assertFalse(r.moveToNext());
		// moveToFirst rewinds after the cursor has run past the end.
		assertTrue(r.moveToFirst());
		assertEquals("e1", r.getString(0));
		assertFalse(FMDatabase.queryHasResults(ctx, "SELECT * FROM events WHERE serverId = ?", new String[] {"none"}));

		// Days in the show's time zone (Chicago): a DST end day lasts 25 hours.
		Date noon = new Date(1509904800000L);
		// Noon is 13 hours past the floored start, and endOfDay is 90,000,000 ms (25 hours) later,
		// the next day's start.
		assertEquals(1509858000000L, FMDatabase.floorDateToDay(ctx, noon).getTime());
		assertEquals(1509948000000L, FMDatabase.endOfDay(ctx, noon).getTime());
	}

	@Test
	public void bookmarksToggleTwiceBackToUnmarked() {
		UserDatabase.toggleEventBookmark(ctx, "e1");
		assertTrue(UserDatabase.isEventBookmarked(ctx, "e1"));
		assertEquals(Arrays.asList("e1"), UserDatabase.getBookmarkedEventIds(ctx));
		UserDatabase.toggleEventBookmark(ctx, "e1");
		assertFalse(UserDatabase.isEventBookmarked(ctx, "e1"));
		List<String> ids = UserDatabase.getBookmarkedEventIds(ctx);
		ids.add("appended");
		// A list changed by the caller does not change the next call's result.
		assertEquals(Collections.emptyList(), UserDatabase.getBookmarkedEventIds(ctx));
		UserDatabase.toggleEventBookmark(ctx, "e1");
		// After three toggles the table holds exactly one row for e1, not three.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT COUNT(*) FROM userEventBookmarks HAVING COUNT(*) = 1", null));

		// The products screen counts rows with isDeleted IS NOT NULL AND <> 1.
		UserDatabase.toggleProductBookmark(ctx, "p1");
		// A product bookmark counts only while isDeleted is set and not 1.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null));
		UserDatabase.toggleAbstractBookmark(ctx, "Abstract title", "a1");
		assertTrue(UserDatabase.isAbstractBookmarked(ctx, "a1"));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT * FROM userAbstractBookmarks WHERE serverId = 'a1' AND title = 'Abstract title'", null));

		PDFViewer.HandoutWrapper h = new PDFViewer.HandoutWrapper();
		h.handoutId = "h1";
		h.type = "sessionHandout";
		UserDatabase.toggleHandoutPageBookmark(ctx, h, 2);
		assertTrue(UserDatabase.isHandoutPageBookmarked(ctx, h, 2));
		// Page bookmarks are per page: page 2 is marked and page 1 is not.
		assertFalse(UserDatabase.isHandoutPageBookmarked(ctx, h, 1));
		UserDatabase.toggleHandoutPageBookmark(ctx, h, 2);
		// After unmarking its only page, the handout has no page bookmark left.
		assertFalse(UserDatabase.handoutHasPageBookmark(ctx, "h1", "sessionHandout"));

		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleLocks (eventId, canRemove) VALUES ('e9', 0)");
		UserDatabase.toggleEventBookmark(ctx, "e9");
		// A lock with canRemove 0 allows bookmarking e9 but blocks unbookmarking; e1 has no lock.
		assertTrue(UserDatabase.canBookmarkEvent(ctx, "e9"));
		assertFalse(UserDatabase.canUnbookmarkEvent(ctx, "e9"));
		assertTrue(UserDatabase.canUnbookmarkEvent(ctx, "e1"));
	}

	@Test
	public void localizeStringFallsBackAndExpandsTerms() {
		// An unknown key comes back as itself; with a default the default is used, and with a null
		// default the key again.
		assertEquals("Booth", SyncEngine.localizeString(ctx, "Booth"));
		assertEquals("Unable to Route", SyncEngine.localizeString(ctx, "noRouteTitle", "Unable to Route", null));
		assertEquals("noRouteTitle", SyncEngine.localizeString(ctx, "noRouteTitle", null, "Favorites"));
		assertEquals("Verify Lead Name", SyncEngine.localizeString(ctx, "verifyLeadName", "Verify %%Lead%% Name"));
		// Printf tokens such as %i and %@ pass through; only %%term%% markers are expanded.
		assertEquals("%i Active %@: Displaying %i/%i Events",
				SyncEngine.localizeString(ctx, "eventFilterButtonText", "%i Active %@: Displaying %i/%i %%Events%%", "Events"));
		// Terms next to each other expand one by one, and a lone % (100%) is kept.
		assertEquals("Eventslead 100% Category", SyncEngine.localizeString(ctx, "%%Events%%%%lead%% 100% %%Category%%"));
		assertEquals(SyncEngine.localizeString(ctx, "Save"), SyncEngine.localizedStringResource(ctx, "Save"));

		// The feature unlock screen: the map's token is replaced before the terms are localized.
		java.util.Map<String, String> repl = new java.util.HashMap<String, String>();
		repl.put("%%featureToUnlock%%", "leads");
		// The map's token is replaced first, so no %% marker remains for term expansion.
		String html = SyncEngine.localizeString(ctx, "featureUnlockScreenHTML", repl);
		assertTrue(html, html.contains("<h2>Unlock leads</h2>") && html.contains("feature=leads'"));
		assertFalse(html, html.contains("%%"));
	}
}
