/*
 * Robolectric tests that drive the documents screen and the DownloadsManager service against a
 * loopback HTTP server and the userDownloads table of the user database. Each test seeds rows
 * through TestData or UserDatabase and registers file bodies in the static map that serve() hands
 * out. Once the code under test has asked for the service, the test starts it with runService. It
 * then polls the database with awaitDownloads before checking the rendered rows, the server's
 * request log and the files on disk. The server, its file map and its request log are static and
 * shared between the server's handler thread and the test thread. tearDown therefore stops and
 * clears them, destroys the service, cancels each opened fragment's timer and empties the download
 * listeners, so nothing carries into the next test.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnora.android.followme.ci2017peds.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Maps a request path such as "/guide.pdf" to the body served for it; it is read on the
	 * server's thread and written on the test thread, hence the concurrent map.
	 */
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Every requested path in arrival order, 404s included; tests compare this order with the
	 * order in which they expect the service to fetch downloads.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Null until serve() creates the server; tearDown sets it back to null so each test gets a
	 * fresh server on a new port.
	 */
	static HttpServer http;
	/**
	 * Set only by runService; tests that never start the service leave it null and tearDown skips
	 * it.
	 */
	ServiceController<DownloadsManager> service;
	/**
	 * Every documents fragment the test opened, kept so tearDown can cancel their timers and tests
	 * can reach a later screen by index.
	 */
	final List<ShowDocumentsFragment> shown = new ArrayList<ShowDocumentsFragment>();

	/** A file server on 127.0.0.1 (loopback bypasses the proxy): the paths of files, others 404; returns its base URL. */
	static String serve() throws IOException {
		// Within one test, repeated calls reuse the running server and return the same base URL.
		if (http == null) {
			// Port 0 lets the system pick a free port; backlog 0 asks for the system default.
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					String path = ex.getRequestURI().getPath();
					// Logged before the lookup, so paths that end in 404 are recorded too.
					requests.add(path);
					byte[] body = files.get(path);
					// a Range "bytes=N-" gets the bytes from N (206); a /short file announces more bytes than it sends
					String range = ex.getRequestHeaders().getFirst("Range");
					// Strips every non-digit from the header, so "bytes=12-" gives 12; no body or
					// no Range header gives 0 and a full response.
					int from = body == null || range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
					// For a 25-byte body and from = 12 this sets "bytes 12-24/25".
					if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
					// A length of -1 sends the 404 with no body. For 25 bytes from 12 it announces
					// 13 bytes with status 206. A path starting with /short announces 100 bytes
					// more than it writes, e.g. 110 for a 10-byte body, so the client sees a body
					// that ends early.
					ex.sendResponseHeaders(body == null ? 404 : from > 0 ? 206 : 200, body == null ? -1 : body.length - from + (path.startsWith("/short") ? 100 : 0));
					OutputStream os = ex.getResponseBody();
					// Writes only the part from the requested offset, matching the announced
					// length apart from the /short excess.
					if (body != null) os.write(body, from, body.length - from);
					os.close();
				}
			});
			http.start();
		}
		// Uses the port actually bound, since 0 was requested.
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		// Without this, the timers of fragments from a finished test could keep running into the
		// next one.
		for (ShowDocumentsFragment f : shown) f.timer.cancel();
		DownloadsManager.downloadListeners.clear();
		// Stops at once, without waiting for open exchanges.
		if (http != null) http.stop(0);
		http = null;
		files.clear();
		requests.clear();
	}

	/** The service as Android runs it after startService. */
	void runService() {
		// Gives the external files directory 1000 blocks of 1000 bytes, all free and available, so
		// downloads fit; the no-space test re-registers it with none free.
		ShadowStatFs.registerStats(ctx.getExternalFilesDir(null), 1000, 1000, 1000);
		// Pops the start request that the code under test queued; the assertion checks it is for
		// DownloadsManager, and with no request queued this line fails.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadsManager.class.getName(), started.getComponent().getClassName());
		// Creates the service and delivers the popped intent through onStartCommand with flags 0
		// and start id 1.
		service = Robolectric.buildService(DownloadsManager.class, started).create().startCommand(0, 1);
	}

	/** Waits (up to 10 s) until no download is unfinished or being fetched. */
	void awaitDownloads(String sql) throws InterruptedException {
		// Polls every 50 ms for at most 200 rounds, i.e. 10 s, while the given query still finds
		// pending rows. It does not fail on timeout; the test's later assertions report it.
		for (int i = 0; i < 200 && UserDatabase.queryHasResults(ctx, sql, null); i++) Thread.sleep(50);
		TestData.settle();
	}

	/** Follows a documents link from the top screen; returns the new screen's list. */
	ListView open(ScreenRendererActivity a, String query) {
		// Launches the documents URI from the active fragment; the query, such as "?type=daily",
		// selects what the screen lists.
		PanesURILauncher.launchUri(a, Uri.parse("ci2017peds://documents" + query), a.mDelegate.getActiveFragment());
		TestData.settle();
		// The newly active fragment is the documents screen just opened; recording it lets
		// tearDown cancel its timer.
		shown.add((ShowDocumentsFragment) a.mDelegate.getActiveFragment());
		return (ListView) shown.get(shown.size() - 1).findViewById(android.R.id.list);
	}

	/**
	 * Renders each adapter row as text: a header as "[title]", any other row as its title plus
	 * "|caption" when the caption is visible and ">" when the arrow is visible, e.g.
	 * "Guide|Queued" or "Venue>".
	 */
	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View v = ad.getView(i, null, lv);
			TextView header = (TextView) v.findViewById(R.id.list_header_title);
			// Checked first because header rows have no list_complex_title view to read.
			if (header != null) {
				out.add("[" + header.getText() + "]");
				continue;
			}
			TextView caption = (TextView) v.findViewById(R.id.list_complex_caption);
			View arrow = v.findViewById(R.id.arrow);
			out.add(((TextView) v.findViewById(R.id.list_complex_title)).getText()
					+ (caption != null && caption.getVisibility() == View.VISIBLE ? "|" + caption.getText() : "")
					+ (arrow != null && arrow.getVisibility() == View.VISIBLE ? ">" : ""));
		}
		return out;
	}

	static List<String> items(AlertDialog d) {
		List<String> out = new ArrayList<String>();
		for (CharSequence s : shadowOf(d).getItems()) out.add(s.toString());
		return out;
	}

	@Test
	public void downloadOpenEmailAndDeleteADocument() throws Exception {
		String base = serve();
		byte[] pdf = "%PDF-1.4 guide".getBytes("US-ASCII");
		files.put("/guide.pdf", pdf);
		SQLiteDatabase db = TestData.showDb(ctx);
		// The sortText values order Guide before Map in the list.
		TestData.insert(db, "documents", "serverId", "d1", "name", "Guide", "url", base + "/guide.pdf", "type", "daily", "sortText", "a");
		TestData.insert(db, "documents", "serverId", "d2", "name", "Map", "url", base + "/map.pdf", "type", "daily", "sortText", "b");
		// Giving d2 a category produces the Browse by Category section with a Venue entry.
		TestData.insert(db, "documentCategories", "documentId", "d2", "name", "Venue");
		// A one-element array so the anonymous listener can count calls.
		final int[] changes = {0};
		DownloadsManager.addListener(new DownloadsManager.DownloadListener() {
			public void downloadsChanged() { changes[0]++; }
		});

		ScreenRendererActivity a = TestData.startLauncher(null);
		ListView lv = open(a, "?type=daily");
		// Positions: 0 and 2 are headers, 1 is Venue, 3 is Guide, 4 is Map.
		assertEquals("[[Browse by Category], Venue>, [All Show Dailies], Guide, Map]", rows(lv).toString());

		lv.performItemClick(null, 3, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Download, Email, Take Notes on Handout]", items(menu).toString());
		// Item 0, Download, queues Guide without fetching it, since the service has not been
		// started yet.
		shadowOf(menu).clickOnItem(0);
		TestData.settle();
		assertEquals("[[Browse by Category], Venue>, [All Show Dailies], Guide|Queued, Map]", rows(lv).toString());
		// With amountCompleted set, the row is expected to read Downloading; the wait of over a
		// second before settling gives the screen time to redraw from the changed row.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userDownloads SET amountCompleted = 5");
		Thread.sleep(1100);
		TestData.settle();
		assertEquals("[[Browse by Category], Venue>, [All Show Dailies], Guide|Downloading, Map]", rows(lv).toString());
		// Put back to NULL before the real download runs.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userDownloads SET amountCompleted = NULL");
		runService();
		awaitDownloads("SELECT rowid FROM userDownloads WHERE completed IS NULL");
		assertEquals("[[Browse by Category], Venue>, [All Show Dailies], Guide>, Map]", rows(lv).toString());
		File file = new File(ctx.getExternalFilesDir(null), "Guide_1.pdf");
		assertArrayEquals(pdf, java.nio.file.Files.readAllBytes(file.toPath()));
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT type, id, name, localPath, status FROM userDownloads", null);
		assertTrue(c.moveToFirst());
		// Joining the columns with "|" checks type, id, name, path and a status of 1 in one
		// assertion.
		assertEquals("document|d1|Guide|" + file.getPath() + "|1", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getInt(4));
		c.close();
		// The listener added above must have fired at least twice over the queueing and the
		// download.
		assertTrue(changes[0] >= 2);

		lv.performItemClick(null, 3, 0);
		menu = ShadowAlertDialog.getLatestAlertDialog();
		// Once the file is on disk, Download becomes Open.
		assertEquals("[Open, Email, Take Notes on Handout]", items(menu).toString());
		shadowOf(menu).clickOnItem(0);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_VIEW + " application/pdf", chooser.getAction() + " " + view.getAction() + " " + view.getType());
		assertEquals(Utils.createFileUri(ctx, file), view.getData());
		// The same dialog stays usable, so items 1 and 2 are clicked on it in turn.
		shadowOf(menu).clickOnItem(1);
		// Email sends the document's server URL, not the local file, URL-encoded into the mailto
		// body.
		assertEquals("mailto:?subject=Guide&body=" + Uri.encode(base + "/guide.pdf"), shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(menu).clickOnItem(2);
		Intent notes = shadowOf(a).getNextStartedActivity();
		assertEquals(PDFViewer.class.getName() + " d1 document", notes.getComponent().getClassName() + " " + notes.getStringExtra("handoutId") + " " + notes.getStringExtra("type"));

		// A long press on Guide followed by the positive button must delete both the file and its
		// userDownloads row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.settle();
		assertFalse(file.exists());
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads", null));
		assertEquals("[[Browse by Category], Venue>, [All Show Dailies], Guide, Map]", rows(lv).toString());

		// Position 1 is the Venue category; clicking it opens a second documents screen that lists
		// only Map.
		lv.getAdapter().getView(1, null, lv).performClick();
		TestData.settle();
		shown.add((ShowDocumentsFragment) a.mDelegate.getActiveFragment());
		assertEquals("[Map]", rows((ListView) shown.get(1).findViewById(android.R.id.list)).toString());
		// An id in the query limits the screen to that one document.
		assertEquals("[Guide]", rows(open(a, "?type=daily&id=d1")).toString());
	}

	@Test
	public void nextDownloadIsTheOldestDueOneAndAFailureWaitsHalfAnHour() throws Exception {
		String base = serve();
		// Each body is its own path's bytes; /short.pdf announces 100 bytes more than it sends, so
		// its download cannot complete.
		for (String p : new String[] {"/a.pdf", "/b.pdf", "/c.pdf", "/short.pdf"}) files.put(p, p.getBytes("US-ASCII"));
		SQLiteDatabase u = UserDatabase.getDatabase(ctx);
		long now = System.currentTimeMillis();
		// Failed failed a minute ago, so it is expected not to be retried yet.
		TestData.insert(u, "userDownloads", "name", "Failed", "url", base + "/a.pdf", "status", 2, "lastAttempt", now - 60000);
		// Done is already completed and must not be fetched.
		TestData.insert(u, "userDownloads", "name", "Done", "url", base + "/a.pdf", "status", 1, "completed", 1);
		// Retry failed 31 minutes ago, past the half-hour wait, so it is due again.
		TestData.insert(u, "userDownloads", "name", "Retry", "url", base + "/b.pdf", "status", 2, "lastAttempt", now - 31 * 60000);
		// Restarted has status 0 but points at the short file, so its attempt is expected to fail.
		TestData.insert(u, "userDownloads", "name", "Restarted", "url", base + "/short.pdf", "status", 0, "lastAttempt", now - 60000);
		// Added last, yet the expected request order below fetches it first.
		DownloadsManager.addDownload(ctx, "document", "d3", null, "d3", "New", base + "/c.pdf");
		runService();
		// AND binds tighter than OR: this waits until New and Retry are completed and Restarted
		// has left status 0.
		awaitDownloads("SELECT rowid FROM userDownloads WHERE completed IS NULL AND name IN ('New', 'Retry') OR name = 'Restarted' AND status = 0");
		// An extra pause so any request the service should not make would show up in the log.
		Thread.sleep(300);
		// /a.pdf is never requested: Failed is too recent and Done is complete.
		assertEquals("[/c.pdf, /b.pdf, /short.pdf]", requests.toString());
		// The last column is 1 for rows attempted during this test.
		Cursor c = u.rawQuery("SELECT name, completed, status, lastAttempt > ? FROM userDownloads ORDER BY rowid", new String[] {Long.toString(now)});
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(c.getString(0)).append(c.getString(1)).append(c.getInt(2)).append(c.getInt(3)).append(' ');
		c.close();
		// For example, Failed has NULL completed (removed by the replace), status 2 and no new
		// attempt, giving "Failed20". Restarted has no completion, status 2 and a new attempt,
		// giving "Restarted21".
		assertEquals("Failed20 Done110 Retry111 Restarted21 New111 ", sb.toString().replace("null", ""));
	}

	@Test
	public void aRowWithoutUrlOrAFileTheServerLacksDoesNotHoldUpTheQueue() throws Exception {
		String base = serve();
		files.put("/c.pdf", "%PDF-1.4 c".getBytes("US-ASCII"));
		SQLiteDatabase u = UserDatabase.getDatabase(ctx);
		// NoUrl has the oldest lastAttempt, so it comes up first and, having no URL, must not
		// block the rows behind it.
		TestData.insert(u, "userDownloads", "name", "NoUrl", "status", 0, "lastAttempt", 1);
		TestData.insert(u, "userDownloads", "name", "Gone", "url", base + "/gone.pdf", "status", 0, "lastAttempt", 2);
		TestData.insert(u, "userDownloads", "name", "New", "url", base + "/c.pdf", "status", 0, "lastAttempt", 3);
		// Queues the start request that runService pops.
		DownloadsManager.startServiceIfNeeded(ctx);
		runService();
		awaitDownloads("SELECT rowid FROM userDownloads WHERE name = 'New' AND completed IS NULL");
		// NoUrl makes no request; /gone.pdf gets a 404 and the queue still moves on to /c.pdf.
		assertEquals("[/gone.pdf, /c.pdf]", requests.toString());
		Cursor c = u.rawQuery("SELECT group_concat(name || status || ifnull(completed, ''), ' ') FROM userDownloads", null);
		assertTrue(c.moveToFirst());
		// Both failed rows end with status 2 and no completion; New ends with status 1 and
		// completed 1.
		assertEquals("NoUrl2 Gone2 New11", c.getString(0));
		c.close();
	}

	@Test
	public void aPartlyDownloadedFileIsResumedWhereItStopped() throws Exception {
		files.put("/guide.pdf", "%PDF-1.4 the whole guide".getBytes("US-ASCII"));
		// serve() runs while the arguments are built, so the server is up before the row exists.
		TestData.insert(UserDatabase.getDatabase(ctx), "userDownloads", "name", "Guide", "url", serve() + "/guide.pdf", "status", 0);
		File file = new File(ctx.getExternalFilesDir(null), "Guide_1.pdf");
		// Leaves the first 12 bytes on disk. The server then answers a "bytes=12-" Range with a
		// 206 and the rest, and the file only equals the whole guide if the download appends that
		// rest.
		java.nio.file.Files.write(file.toPath(), "%PDF-1.4 the".getBytes("US-ASCII"));
		DownloadsManager.startServiceIfNeeded(ctx);
		runService();
		awaitDownloads("SELECT rowid FROM userDownloads WHERE completed IS NULL");
		assertEquals("%PDF-1.4 the whole guide", new String(java.nio.file.Files.readAllBytes(file.toPath()), "US-ASCII"));
	}

	@Test
	public void aDownloadThatDoesNotFitDropsItselfAndThePendingOnes() throws Exception {
		String base = serve();
		files.put("/a.pdf", "%PDF-1.4 a".getBytes("US-ASCII"));
		DownloadsManager.startServiceIfNeeded(ctx);
		runService();
		// Re-registered after the service has started, so the next downloads find no free or
		// available space.
		ShadowStatFs.registerStats(ctx.getExternalFilesDir(null), 1000, 0, 0);
		TestData.insert(UserDatabase.getDatabase(ctx), "userDownloads", "name", "Later", "url", base + "/a.pdf", "status", 0);
		DownloadsManager.addDownload(ctx, "document", "d1", null, "d1", "Big", base + "/a.pdf");
		// Waits until the table is empty: the test expects both Big and the pending Later row to
		// be dropped.
		awaitDownloads("SELECT rowid FROM userDownloads");
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads", null));
	}

	@Test
	public void aRefreshKeepsTheRowsStatusesUntilItHasReadTheNewOnes() throws Exception {
		// The port-9 URL is never fetched because this test does not start the service.
		TestData.insert(TestData.showDb(ctx), "documents", "serverId", "d1", "name", "Guide", "url", "http://127.0.0.1:9/guide.pdf", "type", "daily");
		// A row with status 0 is what makes Guide read Queued.
		TestData.insert(UserDatabase.getDatabase(ctx), "userDownloads", "name", "Guide", "status", 0);
		ListView lv = open(TestData.startLauncher(null), "?type=daily");
		assertEquals("[Guide|Queued]", rows(lv).toString());
		// the refresh waits for the user database while the rows are drawn
		synchronized (UserDatabase.class) {
			shown.get(0).updateList();
			Thread.sleep(300);
			assertEquals("[Guide|Queued]", rows(lv).toString());
		}
	}

	@Test
	public void aTapOrLongPressOnTheBrowseByHeaderDoesNothing() {
		SQLiteDatabase db = TestData.showDb(ctx);
		TestData.insert(db, "documents", "serverId", "d1", "name", "Guide", "url", "http://127.0.0.1:9/guide.pdf", "type", "daily");
		TestData.insert(db, "documentCategories", "documentId", "d1", "name", "Venue");
		ListView lv = open(TestData.startLauncher(null), "?type=daily");
		assertEquals("[Browse by Category]", rows(lv).get(0));
		// Position 0 is the header; neither the click nor the long press may open a dialog, and
		// the long press must return false.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theMinuteCheckDropsHandoutDownloadsWhoseHandoutIsGoneOrExpired() throws Exception {
		// Seconds, since the handouts' removeAfter is compared in seconds, unlike the milliseconds
		// in userDownloads.lastAttempt.
		long now = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = TestData.showDb(ctx);
		// h1 expired a minute ago, h2 expires in an hour, and h3 has no removeAfter.
		TestData.insert(db, "handouts", "serverId", "h1", "assignedId", "e1", "removeAfter", now - 60);
		TestData.insert(db, "handouts", "serverId", "h2", "assignedId", "e1", "removeAfter", now + 3600);
		TestData.insert(db, "handouts", "serverId", "h3", "assignedId", "x1");
		// Each entry is type, id and owningServerId. h4 has no handout row, h3 with owner e1 does
		// not match h3's assignedId x1, and the document row is not a handout.
		String[][] rows = {{"sessionHandout", "h1", "e1"}, {"sessionHandout", "h2", "e1"}, {"exhibitorHandout", "h3", "x1"},
				{"sessionHandout", "h4", "e1"}, {"exhibitorHandout", "h3", "e1"}, {"document", "d1", "d1"}};
		List<File> kept = new ArrayList<File>();
		for (String[] r : rows) {
			// The file is named id plus owner, e.g. "h2e1", the same string the query below
			// returns, which ties each file to its row.
			File f = new File(ctx.getExternalFilesDir(null), r[1] + r[2]);
			f.createNewFile();
			TestData.insert(UserDatabase.getDatabase(ctx), "userDownloads", "type", r[0], "id", r[1], "owningServerId", r[2], "name", r[1], "completed", 1, "localPath", f.getPath());
			kept.add(f);
		}
		DownloadsManager.startServiceIfNeeded(ctx);
		runService();
		// Waits for the h1 and h4 rows to go.
		awaitDownloads("SELECT rowid FROM userDownloads WHERE id IN ('h1', 'h4')");
		List<String> left = new ArrayList<String>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT id || owningServerId FROM userDownloads ORDER BY rowid", null);
		while (c.moveToNext()) left.add(c.getString(0));
		c.close();
		// Only the live h2, the correctly owned h3 and the document survive.
		assertEquals("[h2e1, h3x1, d1d1]", left.toString());
		// Each file must exist exactly when its row survived; the file name is the failure
		// message.
		for (File f : kept) assertEquals(f.getName(), left.contains(f.getName()), f.exists());
	}
}
