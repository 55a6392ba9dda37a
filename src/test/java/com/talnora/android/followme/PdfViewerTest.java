/*
 * Tests the PDF viewer for handouts and documents. pdf() builds a blank-page PDF with PDFBox, puts
 * it on DocumentsTest's file server and starts the show server stub. A launcher link or
 * handlePDFAction then starts PDFViewer, which viewer() and recreate() build with Robolectric
 * while waiting for its pages. The tests drive the options menu through menu(), the notes
 * EditText, back presses and dialogs, and read bookmarks and notes through UserDatabase. tearDown
 * stops both servers and clears DocumentsTest's shared server field.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import com.talnora.android.followme.ci2017peds.R;
import com.talnora.android.followme.stubs.ShowServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {

	final Context ctx = RuntimeEnvironment.getApplication();
	PDFViewer v;
	ActivityController<PDFViewer> controller;

	@After
	public void tearDown() {
		ShowServer.stop();
		// DocumentsTest keeps its file server in a static field; it is stopped and nulled so
		// nothing carries into the next test.
		if (DocumentsTest.http != null) DocumentsTest.http.stop(0);
		DocumentsTest.http = null;
	}

	/** A PDF of blank pages, served by the test's file server at /h.pdf; returns its URL. */
	static String pdf(int pages) throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		doc.close();
		DocumentsTest.files.put("/h.pdf", out.toByteArray());
		ShowServer.start();
		// serve() returns the file server's base URL, so the PDF's URL ends in /h.pdf.
		return DocumentsTest.serve() + "/h.pdf";
	}

	/** The viewer the link started, once its pages have come from the splitter. */
	PDFViewer viewer(ScreenRendererActivity a) {
		// The link does not show the viewer in place; it starts a PDFViewer activity, which is
		// built here from that intent.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PDFViewer.class.getName(), i.getComponent().getClassName());
		controller = Robolectric.buildActivity(PDFViewer.class, i).setup();
		v = controller.get();
		// Settles at most 40 times, waiting for the pages fragment. If it never appears, v is
		// returned anyway and the test's own assertions fail.
		for (int n = 0; n < 40 && v.getSupportFragmentManager().findFragmentByTag(PDFViewer.PDFViewerFragment.TAG) == null; n++) TestData.settle();
		return v;
	}

	/** Picks the options menu entry with this title, as the menu key would. */
	boolean menu(String title) {
		// A new menu is created and prepared on every call, so titles reflect the current state.
		// The method returns false when no item has the title, otherwise the activity's own
		// result.
		RoboMenu m = new RoboMenu(v);
		v.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		v.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				boolean done = v.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				ShadowLooper.idleMainLooper();
				return done;
			}
		}
		return false;
	}

	EditText note() {
		return (EditText) v.findViewById(R.id.noteEditText);
	}

	String saved(int page) {
		return UserDatabase.getHandoutNoteText(v, v.handoutWrapper, page);
	}

	@Test
	public void handoutLinkOpensPagesBookmarksNotesAndEmail() throws Exception {
		SQLiteDatabase db = TestData.showDb(ctx);
		TestData.insert(db, "events", "serverId", "e1", "title", "Keynote");
		// The handout is assigned to event e1, so the emailed notes carry that event's title.
		TestData.insert(db, "handouts", "serverId", "h1", "assignedId", "e1", "assignedType", "event", "title", "Slides", "url", pdf(2));
		ScreenRendererActivity a = TestData.startLauncher(null);
		PanesURILauncher.launchUri(a, Uri.parse("ci2017peds://handout?id=h1&type=event"), null);
		viewer(a);
		assertEquals(2, v.handoutWrapper.handoutPages.size());
		// The page URLs point at the show server's split pages, not at the original PDF.
		assertTrue(v.handoutWrapper.handoutPages.get(1).url.startsWith(ShowServer.BASE + "/pdf/pages/"));
		ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());

		// The action bar star bookmarks page 0; the Favorite menu entry then toggles the same
		// bookmark off and on again.
		v.favoriteMenuItem.performClick();
		assertTrue(UserDatabase.isHandoutPageBookmarked(v, v.handoutWrapper, 0));
		assertTrue(menu("Favorite"));
		assertFalse(UserDatabase.isHandoutPageBookmarked(v, v.handoutWrapper, 0));
		assertTrue(menu("Favorite"));
		assertTrue(UserDatabase.isHandoutPageBookmarked(v, v.handoutWrapper, 0));
		pager.setCurrentItem(1);
		// On the last page, the right arrow is not handled; the left arrow moves back to page 0.
		assertFalse(menu("rightActive"));
		assertTrue(menu("leftActive"));
		assertEquals(0, pager.getCurrentItem());
		assertTrue(menu("rightActive"));
		assertEquals(1, pager.getCurrentItem());

		assertTrue(menu("Take Notes"));
		note().setText("Check the chart ");
		assertTrue(menu("Save"));
		// The saved note has its trailing space trimmed.
		assertEquals("Check the chart", saved(1));
		assertNull(v.getSupportFragmentManager().findFragmentByTag(PDFViewer.PDFNotesFragment.TAG));

		assertTrue(menu("Email Notes"));
		// The started intent wraps the send intent in EXTRA_INTENT, the way a chooser does.
		Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String body = send.getStringExtra(Intent.EXTRA_HTML_TEXT);
		String page1 = v.handoutWrapper.handoutPages.get(0).url, page2 = v.handoutWrapper.handoutPages.get(1).url;
		// Each page gets a link and its note, with an empty paragraph for page 1, which has no
		// note.
		assertTrue(body, body.contains("<h1>Slides</h1><h2>Keynote</h2>"
				+ "<div class=\"note_page\"><p><a href=\"" + page1 + "\">Slides page 1</a></p><p></p></div>"
				+ "<div class=\"note_page\"><p><a href=\"" + page2 + "\">Slides page 2</a></p><p>Check the chart</p></div>"));
	}

	@Test
	public void unsavedNotesArePromptedAndAutosaved() throws Exception {
		TestData.insert(TestData.showDb(ctx), "documents", "serverId", "d1", "name", "Guide", "url", pdf(1), "type", "daily");
		ScreenRendererActivity a = TestData.startLauncher(null);
		PDFViewer.handlePDFAction(a, "d1", "document");
		viewer(a);

		assertTrue(menu("Take Notes"));
		note().setText("Draft");
		v.onBackPressed();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save Changes", shadowOf(prompt).getTitle());
		// The negative button keeps the editor open with the draft; the neutral button below
		// discards it without saving.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Draft", note().getText().toString());
		v.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(v.getSupportFragmentManager().findFragmentByTag(PDFViewer.PDFNotesFragment.TAG));
		assertNull(saved(0));

		assertTrue(menu("Take Notes"));
		note().setText("Final ");
		v.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Final", saved(0));

		// Clears earlier dialogs so that a missing prompt can be seen as null.
		ShadowAlertDialog.reset();
		assertTrue(menu("Take Notes"));
		assertEquals("Final", note().getText().toString());
		// " Final" trims to the saved "Final", so back closes the notes without any prompt.
		note().setText(" Final");
		v.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(v.getSupportFragmentManager().findFragmentByTag(PDFViewer.PDFNotesFragment.TAG));

		assertTrue(menu("Take Notes"));
		note().setText("Typed on");
		// Advancing the main looper 11 seconds lets the autosave store the typed text without any
		// back press or menu action.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals("Typed on", saved(0));
		v.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(v.getSupportFragmentManager().findFragmentByTag(PDFViewer.PDFNotesFragment.TAG));
	}

	/** Recreates the viewer, as Android does on a rotation or after a process restore, and waits for its pages. */
	void recreate() {
		controller.recreate();
		v = controller.get();
		// Waits at most 40 settles until the recreated activity has its pages.
		for (int n = 0; n < 40 && v.handoutWrapper.handoutPages == null; n++) TestData.settle();
		TestData.settle();
	}

	@Test
	public void aViewerRecreatedWhileLoadingReadingOrTakingNotesShowsThePagesAgain() throws Exception {
		TestData.insert(TestData.showDb(ctx), "documents", "serverId", "d1", "name", "Guide", "url", pdf(2), "type", "daily");
		ScreenRendererActivity a = TestData.startLauncher(null);
		PDFViewer.handlePDFAction(a, "d1", "document");
		controller = Robolectric.buildActivity(PDFViewer.class, shadowOf(a).getNextStartedActivity()).setup();
		// Recreated right after setup, while the pages may still be loading.
		recreate();
		assertEquals(2, ((ViewPager) v.findViewById(R.id.pager)).getAdapter().getCount());
		recreate();
		assertEquals(2, ((ViewPager) v.findViewById(R.id.pager)).getAdapter().getCount());
		assertTrue(menu("Take Notes"));
		note().setText("Draft");
		recreate();
		assertEquals(2, ((ViewPager) v.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void aHandoutOpenedByNumberThatTheSplitterCannotFetchEndsTheWaitWithAnError() throws Exception {
		ShowServer.start();
		// The document's serverId is numeric, and /gone.pdf was never put on the file server, so
		// the splitter cannot fetch it.
		TestData.insert(TestData.showDb(ctx), "documents", "serverId", "7", "name", "Guide", "url", DocumentsTest.serve() + "/gone.pdf", "type", "daily");
		ScreenRendererActivity a = TestData.startLauncher(null);
		// The long-id overload of handlePDFAction.
		PDFViewer.handlePDFAction(a, 7L, "document");
		Intent i = shadowOf(a).getNextStartedActivity();
		v = Robolectric.buildActivity(PDFViewer.class, i).setup().get();
		// The cast goes through Object so that the field can be read as a plain AsyncTask.
		AsyncTask<?, ?, ?> pages = (AsyncTask<?, ?, ?>) (Object) v.getPagesTask;
		// Settles at most 20 times, until the page task has finished.
		for (int n = 0; n < 20 && pages.getStatus() != AsyncTask.Status.FINISHED; n++) TestData.settle();
		assertEquals("Guide", v.handoutWrapper.name);
		assertEquals(AsyncTask.Status.FINISHED, pages.getStatus());
		// The failed fetch ends the wait with no pages fragment, yet the viewer stays open.
		assertNull(v.getSupportFragmentManager().findFragmentByTag(PDFViewer.PDFViewerFragment.TAG));
		assertFalse(v.isFinishing());
	}
}
