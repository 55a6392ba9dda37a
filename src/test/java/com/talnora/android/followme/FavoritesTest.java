/*
 * Robolectric tests of the favourites screen. setUp seeds the show database with exhibitors,
 * events, products, abstracts and persons, plus the attributes, handouts, videos and presentations
 * behind the row badges. It bookmarks most of them through the UserDatabase toggles, then opens
 * the screen by feeding the dashboard's favorites link to the WebView client. Helpers read the
 * adapter's items, where a String is a section header and a Map is a row with a "title" key, and
 * render row views to check captions and badge visibility. They also open the private overflow
 * menu by reflection to read which filter entries are checked or to pick one, settling after each
 * pick so the list is rebuilt before the next assertion.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.talnora.android.followme.ci2017peds.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The favourites screen on bookmarks the test makes through UserDatabase. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	/**
	 * Base time in seconds for the events. Since Keynote lasts 60 and Break starts 3600 later,
	 * exactly as Keynote ends, durations are in minutes.
	 */
	static final long T = 1508400000L;
	ScreenRendererActivity act;
	FavoritesListFragment fav;

	@Before
	public void setUp() {
		act = TestData.startLauncher(null);
		SQLiteDatabase db = TestData.showDb(act);
		// Booths are stored as "3,12"; the list caption is expected as "Booths: 12,3", while the
		// detail page contains "3,12".
		TestData.insert(db, "exhibitors", "serverId", "x1", "name", "Acme Corp", "boothNumbers", "3,12", "description", "Makes stents", "logoUrl", "http://l/a.png");
		TestData.insert(db, "exhibitors", "serverId", "x2", "name", "Beta Labs", "logoUrl", "http://l/b.png");
		// hideLogo true for Beta Labs and false for Acme Corp, so only Acme's row shows its logo
		// in the badges test.
		TestData.insert(db, "objectAttributes", "objectId", "x2", "objectType", "exhibitor", "name", "hideLogo", "value", "true");
		TestData.insert(db, "objectAttributes", "objectId", "x1", "objectType", "exhibitor", "name", "hideLogo", "value", "false");
		// The video, the handouts and the presentation give Acme Corp and Keynote the badges
		// checked in the badges test.
		TestData.insert(db, "videos", "serverId", "v1", "assignedId", "x1");
		TestData.insert(db, "handouts", "serverId", "h1", "assignedId", "x1", "assignedType", "exhibitor");
		TestData.insert(db, "handouts", "serverId", "h2", "assignedId", "e1", "assignedType", "event");
		TestData.insert(db, "presentations", "serverId", "pr1", "eventId", "e1");
		TestData.insert(db, "events", "serverId", "e1", "title", "Keynote", "date", T, "duration", 60, "locationDescription", "Hall A", "description", "Opening talk");
		// Lunch starts 30 minutes into Keynote, so re-adding Keynote conflicts with it.
		TestData.insert(db, "events", "serverId", "e2", "title", "Lunch", "date", T + 1800, "duration", 60);
		TestData.insert(db, "events", "serverId", "e4", "title", "Break", "date", T + 3600, "duration", 15);
		// Demo is not bookmarked, but its exhibitorId links it to Acme Corp, giving that row its
		// event badge.
		TestData.insert(db, "events", "serverId", "e3", "title", "Demo", "date", T, "duration", 30, "exhibitorId", "x1");
		// Lunch is marked not ratable, so it shows no survey badge.
		TestData.insert(db, "objectAttributes", "objectId", "e2", "objectType", "event", "name", "ratable", "value", "false");
		// Widget belongs to Acme Corp, which becomes its caption in the list.
		TestData.insert(db, "products", "serverId", "p1", "name", "Widget", "description", "A small stent", "exhibitorId", "x1");
		TestData.insert(db, "abstracts", "serverId", "a1", "name", "Abstract One", "authors", "Kim, Lee", "body", "We found results");
		TestData.insert(db, "persons", "serverId", "s1", "name", "Zed Person", "title", "MD", "companyName", "Mercy", "bio", "Surgeon");
		TestData.insert(db, "persons", "serverId", "s2", "name", "Yu Lin");
		db.close();
		SQLiteDatabase user = UserDatabase.getDatabase(act);
		TestData.insert(user, "userNotes", "objectId", "x1", "objectType", "exhibitor", "note", "ask price");
		TestData.insert(user, "userNotes", "objectId", "e1", "objectType", "event", "note", "slides");
		TestData.insert(user, "friends", "serverId", "s1");
		// Each toggle starts from no bookmark, so each one adds.
		for (String id : new String[] {"x1", "x2"}) UserDatabase.toggleExhibitorBookmark(act, id);
		for (String id : new String[] {"e1", "e2"}) UserDatabase.toggleEventBookmark(act, id);
		UserDatabase.toggleProductBookmark(act, "p1");
		UserDatabase.toggleAbstractBookmark(act, "Abstract One", "a1");
		for (String id : new String[] {"s1", "s2"}) UserDatabase.togglePersonBookmark(act, id);
		// the dashboard's favorites link
		WebView web = (WebView) act.getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard").getView().findViewById(R.id.webview);
		// Passing the URL to the WebView client stands in for a tap on the dashboard's link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ci2017peds://favorites");
		TestData.settle();
		// The opened screen is found by its fragment tag.
		fav = (FavoritesListFragment) act.getSupportFragmentManager().findFragmentByTag(FavoritesListFragment.TAG);
	}

	ListAdapter adapter() {
		return fav.getListView().getAdapter();
	}

	/** Section headers as [title], rows by title. */
	String rows() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++) {
			Object o = adapter().getItem(i);
			out.add(o instanceof String ? "[" + o + "]" : ((Map<?, ?>) o).get("title").toString());
		}
		return out.toString();
	}

	/**
	 * Renders the view of the first row with that title; the error lists every row to make a
	 * failed lookup readable.
	 */
	View row(String title) {
		for (int i = 0; i < adapter().getCount(); i++) {
			Object o = adapter().getItem(i);
			if (o instanceof Map && title.equals(((Map<?, ?>) o).get("title"))) return adapter().getView(i, null, fav.getListView());
		}
		throw new AssertionError(title + " not in " + rows());
	}

	static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	ListPopupWindow menu() throws Exception {
		// overflowMenuIcon is private, so it is reached by reflection; clicking it shows a new
		// popup, which is then returned as the latest one.
		java.lang.reflect.Field f = FavoritesListFragment.class.getDeclaredField("overflowMenuIcon");
		f.setAccessible(true);
		((View) f.get(fav)).performClick();
		return ShadowListPopupWindow.getLatestListPopupWindow();
	}

	/** Menu labels, checked ones marked with *. */
	String checks() throws Exception {
		ListPopupWindow popup = menu();
		List<String> out = new ArrayList<String>();
		ListAdapter a = popup.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, popup.getListView());
			// An entry counts as checked when its R.id.button view is visible.
			out.add(text(v, R.id.list_complex_title) + (shown(v, R.id.button) ? "*" : ""));
		}
		// Dismissed so the next menu() call works on a fresh popup.
		popup.dismiss();
		return out.toString();
	}

	void pick(int position) throws Exception {
		// Positions count from 0, which is All, in the current menu's order; that order changes
		// when a type drops out of the menu.
		menu().performItemClick(position);
		TestData.settle();
	}

	AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The most recently shown dialog, or null when none has been shown.
		return shown.isEmpty() ? null : (AlertDialog) shown.get(shown.size() - 1);
	}

	String dialogTitle() {
		return dialog() == null ? null : shadowOf(dialog()).getTitle().toString();
	}

	@Test
	public void listsEveryBookmarkedTypeUnderAll() {
		// Under All, every bookmarked type is merged into one section sorted by title.
		assertEquals("[[All], Abstract One, Acme Corp, Beta Labs, Keynote, Lunch, Widget, Yu Lin, Zed Person]", rows());
		assertEquals("Booths: 12,3", text(row("Acme Corp"), R.id.list_complex_caption));
		assertFalse(shown(row("Beta Labs"), R.id.list_complex_caption));
		View keynote = row("Keynote");
		// The event caption is expected to contain a " - " time range; the actual caption is the
		// failure message.
		assertTrue(text(keynote, R.id.list_complex_caption), text(keynote, R.id.list_complex_caption).contains(" - "));
		assertEquals("Hall A", text(keynote, R.id.list_complex_location));
		assertEquals("Acme Corp", text(row("Widget"), R.id.list_complex_caption));
		assertEquals("Favorites", act.getDefaultBar().getTitle());
	}

	@Test
	public void filterMenuShowsOneSectionPerChosenType() throws Exception {
		assertEquals("[All*, Exhibitors, Events, Products, Abstracts, Attendees]", checks());
		// Position 2 is Events.
		pick(2);
		assertEquals("[[Events], Keynote, Lunch]", rows());
		assertEquals("[All, Exhibitors, Events*, Products, Abstracts, Attendees]", checks());
		pick(5);
		pick(3);
		pick(1);
		// Attendees, Products and Exhibitors were picked in that order, but the sections come out
		// in alphabetical order.
		assertEquals("[[Attendees], Yu Lin, Zed Person, [Events], Keynote, Lunch, [Exhibitors], Acme Corp, Beta Labs, [Products], Widget]", rows());
		assertEquals("[All, Exhibitors*, Events*, Products*, Abstracts, Attendees*]", checks());
	}

	@Test
	public void filterRules() throws Exception {
		// the last type switched off brings All back
		pick(2);
		// Picking Events twice switches the only chosen type off again.
		pick(2);
		assertEquals("[All*, Exhibitors, Events, Products, Abstracts, Attendees]", checks());
		// 9 items: the All header and eight rows.
		assertEquals(9, adapter().getCount());
		// All on clears the types; All off shows nothing
		pick(4);
		pick(0);
		assertEquals("[All*, Exhibitors, Events, Products, Abstracts, Attendees]", checks());
		pick(0);
		assertEquals("[All, Exhibitors, Events, Products, Abstracts, Attendees]", checks());
		// With nothing chosen, not even a header is shown.
		assertEquals(0, adapter().getCount());
		// All back on for the next part.
		pick(0);
		// a type with no bookmarks leaves the menu, and the positions follow
		UserDatabase.toggleAbstractBookmark(act, "Abstract One", "a1");
		fav.filterList();
		TestData.settle();
		assertEquals("[All*, Exhibitors, Events, Products, Attendees]", checks());
		pick(4);
		assertEquals("[[Attendees], Yu Lin, Zed Person]", rows());
	}

	@Test
	public void searchesWithinTheBookmarksAndCancels() {
		// fewer than 3 letters do not search
		fav.etSearchText.setText("st");
		TestData.settle();
		assertEquals(9, adapter().getCount());
		// "hall" matches Keynote only through its location.
		fav.etSearchText.setText("hall");
		TestData.settle();
		assertEquals("[[All], Keynote]", rows());
		// "stent" matches Acme's description "Makes stents" and Widget's "A small stent".
		fav.etSearchText.setText("stent");
		TestData.settle();
		assertEquals("[[All], Acme Corp, Widget]", rows());
		fav.etSearchText.setText("mercy");
		// Submitting "mercy" starts a search that shows the cancel control; cancelling hides the
		// progress and cancel views and leaves the "stent" results in place.
		fav.etSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.VISIBLE, fav.searchCancel.getVisibility());
		fav.searchCancel.performClick();
		TestData.settle();
		assertEquals(View.GONE, fav.searchProgress.getVisibility());
		assertEquals(View.GONE, fav.searchCancel.getVisibility());
		assertEquals("[[All], Acme Corp, Widget]", rows());
	}

	@Test
	public void starRemovesAndReaddsWithTheScheduleRules() {
		View keynote = row("Keynote");
		// Unstarring with no lock removes the bookmark without a dialog.
		keynote.findViewById(R.id.button).performClick();
		TestData.settle();
		assertFalse(UserDatabase.isEventBookmarked(act, "e1"));
		assertNull(dialogTitle());
		assertFalse(rows().contains("Keynote"));
		// a registration lock keeps it out
		SQLiteDatabase user = UserDatabase.getDatabase(act);
		// A canAdd 0 lock makes the same star show an error instead of re-adding.
		TestData.insert(user, "userScheduleLocks", "eventId", "e1", "canAdd", 0);
		keynote.findViewById(R.id.button).performClick();
		assertEquals("Unable to add to your schedule", dialogTitle());
		assertFalse(UserDatabase.isEventBookmarked(act, "e1"));
		// adding it back overlaps Lunch, not Break (which starts as Keynote ends)
		user.execSQL("UPDATE userScheduleLocks SET canAdd = 1, canRemove = 0");
		// Bookmarking Break as well checks that an event starting exactly as Keynote ends is not
		// reported as a conflict.
		UserDatabase.toggleEventBookmark(act, "e4");
		keynote.findViewById(R.id.button).performClick();
		TestData.settle();
		assertTrue(UserDatabase.isEventBookmarked(act, "e1"));
		assertEquals("Schedule Conflict", dialogTitle());
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("\n\nLunch"));
		assertTrue(rows().contains("Keynote"));
		// canRemove is still 0 from the update above, which blocks the removal.
		user.execSQL("UPDATE userScheduleLocks SET canAdd = 0");
		keynote.findViewById(R.id.button).performClick();
		assertEquals("Unable to remove from your schedule", dialogTitle());
		assertTrue(UserDatabase.isEventBookmarked(act, "e1"));
		// the other types
		for (String t : new String[] {"Acme Corp", "Widget", "Abstract One", "Zed Person"}) {
			// The row is looked up again each time, since each removal rebuilds the list.
			row(t).findViewById(R.id.button).performClick();
			TestData.settle();
		}
		// Break remains from the conflict check, and Keynote stays because its removal was
		// refused.
		assertEquals("[[All], Beta Labs, Break, Keynote, Lunch, Yu Lin]", rows());
		// Concatenates the product, abstract and person id lists; only s2 is left bookmarked.
		assertEquals("[][][s2]", UserDatabase.getBookmarkedProductIds(act) + "" + UserDatabase.getBookmarkedAbstractIds(act) + UserDatabase.getBookmarkedPeopleIds(act));
	}

	@Test
	public void tapOpensTheItemsOwnPage() {
		// Each case gives the row title, the detail fragment's tag, then strings expected in the
		// detail page's HTML.
		String[][] cases = {
				{"Keynote", "EventDetailFragment", "Hall A", "Opening talk"},
				{"Widget", "ProductDetailFragment", "A small stent", "Acme Corp"},
				{"Zed Person", "PersonDetailFragment", "MD", "Mercy", "Surgeon"},
				{"Acme Corp", "ExhibitorDetailFragment", "Makes stents", "3,12", "http://l/a.png"},
				{"Abstract One", "AbstractDetailFragment", "Kim, Lee", "We found results"}};
		for (String[] c : cases) {
			row(c[0]).performClick();
			TestData.settle();
			SimpleWebTextFragment f = (SimpleWebTextFragment) act.getSupportFragmentManager().findFragmentByTag(c[1]);
			String html = shadowOf(f.webView).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains(c[0]));
			for (int i = 2; i < c.length; i++) assertTrue(c[i] + " in " + html, html.contains(c[i]));
			assertEquals(c[0], f.getActionBarTitle());
			// Going back before the next case; the final assertion checks that the Favorites title
			// is restored.
			f.popLastFragment();
			TestData.settle();
		}
		assertEquals("Favorites", act.getDefaultBar().getTitle());
	}

	@Test
	public void badges() {
		View acme = row("Acme Corp"), beta = row("Beta Labs");
		// Acme has a video, a handout, a note, an event and a visible logo; Beta Labs has none,
		// and its logo is hidden.
		for (int id : new int[] {R.id.adornmentVideo, R.id.adornmentPdf, R.id.adornmentNotes, R.id.adornmentEvent, R.id.imageLogo}) {
			assertTrue(shown(acme, id));
			assertFalse(shown(beta, id));
		}
		View keynote = row("Keynote"), lunch = row("Lunch");
		// Keynote has a handout, a presentation, a note and a survey; Lunch has none of these and
		// is not ratable.
		for (int id : new int[] {R.id.adornmentPdf, R.id.adornmentPresentation, R.id.adornmentNotes, R.id.adornmentSurvey}) {
			assertTrue(shown(keynote, id));
			assertFalse(shown(lunch, id));
		}
		assertTrue(shown(row("Zed Person"), R.id.adornmentNotes));
		assertFalse(shown(row("Yu Lin"), R.id.adornmentNotes));
	}
}
