/*
 * Robolectric tests that drive the QR scan history in its fragment and activity forms, the
 * feature-unlock web form, and backup and restore through EmergencyBackup. Each test starts the
 * launcher through TestData, seeds rows in the user database, then acts through clicks, long
 * presses and dialog buttons. TestData.settle() runs after each step so queued work finishes
 * before the asserts. The static helpers (codes, title, longPress, count, restore) are shared by
 * the tests. FileWithPath keeps its answers in static fields, which a test sets before a restore
 * and clears in a finally block.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.ci2017peds.R;
import com.talnora.android.followme.stubs.ShowServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** QR history (both forms), the feature unlock against the stand-in licence server, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class QrUnlockBackupTest {

	@After
	public void tearDown() {
		// Runs after every test, including those that never started the server, so a running
		// server cannot carry over into the next test.
		ShowServer.stop();
	}

	/** Three codes: a lead scan (the newest; left out of the fragment), an untyped link (the oldest) and a typed one. */
	static SQLiteDatabase codes(Activity act) {
		// The dates 300, 100 and 200 fix the order: newest first, the fragment lists Poster then
		// the link, and the activity lists CaptureLead, Poster, link.
		SQLiteDatabase user = UserDatabase.getDatabase(act);
		TestData.insert(user, "userScannedCodes", "fullUri", "ci2017peds://leads", "date", 300, "type", "CaptureLead");
		TestData.insert(user, "userScannedCodes", "fullUri", "http://example.org/a", "date", 100, "type", null);
		TestData.insert(user, "userScannedCodes", "fullUri", "ci2017peds://favorites", "date", 200, "type", "Poster");
		return user;
	}

	static String title(ListView lv, int pos) {
		// Asks the adapter for a fresh row (null convertView) and reads its title text, so no
		// laid-out child view is needed.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.list_complex_title)).getText().toString();
	}

	/** Long press on a row, then the context menu's item. */
	static void longPress(ListView lv, int pos, String item) {
		// Without a measure and layout pass the ListView has no child views, and getChildAt would
		// return null for the row.
		lv.measure(1000, 1000);
		lv.layout(0, 0, 1000, 1000);
		// Child views are indexed from the first visible row, not from the adapter position.
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		assertTrue(lv.showContextMenuForChild(row));
		TestData.settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// Clicks each item whose label matches; with no match nothing is clicked and the caller's
		// later asserts fail.
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		TestData.settle();
	}

	@Test
	public void qrHistoryFragmentListsOpensAndRemoves() {
		ScreenRendererActivity act = TestData.startLauncher(null);
		SQLiteDatabase user = codes(act);
		assertTrue(QRHistoryFragment.hasQRHistory(act));
		PanesURILauncher.launchUri(act, Uri.parse("ci2017peds://qrhistory"), null);
		TestData.settle();
		QRHistoryFragment f = (QRHistoryFragment) act.getActiveFragment();
		ListView lv = f.getListView();
		// Two rows, not three: the CaptureLead scan is in the table but left out here.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Poster", title(lv, 0));
		assertEquals("http://example.org/a", title(lv, 1));

		// Position 1 is the untyped link (date 100), so the app hands it to a view intent carrying
		// that URI.
		lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Uri.parse("http://example.org/a"), view.getData());

		// Removing asks for confirmation; the positive button deletes the row and the list reloads
		// to one entry.
		longPress(lv, 1, "Remove");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.settle();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Poster", title(lv, 0));

		longPress(lv, 0, "Open");
		assertTrue(act.getActiveFragment() instanceof FavoritesListFragment);
		// Leaves only the lead scan, showing that lead scans alone do not count as QR history.
		user.execSQL("DELETE FROM userScannedCodes WHERE type IS NOT 'CaptureLead'");
		assertFalse(QRHistoryFragment.hasQRHistory(act));
	}

	@Test
	public void qrHistoryFragmentShowsWithoutTablePaddingOrColor() throws Exception {
		ScreenRendererActivity act = TestData.startLauncher(null);
		codes(act);
		JSONObject table = SyncEngine.getListMetrics(act, "default").getJSONObject("table");
		// Takes both keys out of the metrics object in place; the finally block puts them back for
		// later tests. A key that was absent is put back as null, which JSONObject.put treats as a
		// removal, so it stays absent.
		Object padding = table.remove("padding"), color = table.remove("background-color");
		try {
			PanesURILauncher.launchUri(act, Uri.parse("ci2017peds://qrhistory"), null);
			TestData.settle();
			assertEquals(2, ((QRHistoryFragment) act.getActiveFragment()).getListView().getAdapter().getCount());
		} finally {
			table.put("padding", padding).put("background-color", color);
		}
	}

	@Test
	public void qrHistoryActivityListsOpensAndRemoves() {
		Activity app = TestData.startLauncher(null);
		codes(app);
		FMUriLauncher.launchUri(app, Uri.parse("ci2017peds://qrhistory"));
		Intent started = shadowOf(app).getNextStartedActivity();
		QRHistory act = Robolectric.buildActivity(QRHistory.class, started).setup().get();
		ListView lv = act.getListView();
		// The activity form lists all three codes, lead scan included, newest first.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("CaptureLead", title(lv, 0));

		// Position 1 is Poster (date 200); its in-app link starts ScreenRendererActivity with the
		// URI as data.
		lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Uri.parse("ci2017peds://favorites"), open.getData());

		// Removing the lead at position 0 moves Poster to the top.
		longPress(lv, 0, "Remove");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.settle();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Poster", title(lv, 0));
	}

	static int count(SQLiteDatabase db, String sql, String... args) {
		// Expects a query with at least one row, such as COUNT(*); the cursor is closed even when
		// getInt throws.
		Cursor c = db.rawQuery(sql, args);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void unlockFormIsRefusedByTheLicenceServer() throws Exception {
		ShowServer.start();
		ScreenRendererActivity act = TestData.startLauncher("ci2017peds://featureunlock?feature=leadsSmartSource");
		FeatureUnlockFragment f = (FeatureUnlockFragment) act.getFragmentManager().findFragmentByTag("FeatureUnlockFragment");
		// The form is loaded as an HTML string with a base URL, so the test reads that string back
		// from the shadow WebView.
		String html = shadowOf(f.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Unlock leadsSmartSource"));
		assertTrue(html, html.contains("ci2017peds://unlockFeature?code="));

		final Uri submit = Uri.parse("ci2017peds://unlockFeature?code=1234&feature=leadsSmartSource");
		// Simulates the form submission as a main-frame GET; the client must return true, meaning
		// the app handles the unlock link itself.
		assertTrue(shadowOf(f.webView).getWebViewClient().shouldOverrideUrlLoading(f.webView, new WebResourceRequest() {
			public Uri getUrl() { return submit; }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		}));
		SQLiteDatabase user = UserDatabase.getDatabase(act);
		// The server answers off the main thread, so this settles up to 100 times until the
		// refusal is logged.
		for (int i = 0; i < 100 && count(user, "SELECT COUNT(*) FROM userActionLog WHERE action = 'Incorrect code'") == 0; i++) {
			TestData.settle();
		}
		// Exactly one refusal is logged, tagged with the feature name, and nothing is unlocked or
		// stored.
		assertEquals(1, count(user, "SELECT COUNT(*) FROM userActionLog WHERE action = 'Incorrect code' AND value1 = ?", "leadsSmartSource"));
		assertFalse(SyncEngine.isFeatureEnabled(act, "leadsSmartSource", false));
		assertEquals(0, count(user, "SELECT COUNT(*) FROM userInfo WHERE key = 'unlockedFeatures'"));

		// Closing logs the press, detaches the fragment and ends the timed action opened for the
		// unlock screen.
		f.closeBtn.performClick();
		TestData.settle();
		assertEquals(1, count(user, "SELECT COUNT(*) FROM userActionLog WHERE action = 'Close pressed' AND value1 = ?", "leadsSmartSource"));
		assertFalse(f.isAdded());
		assertEquals(1, count(user, "SELECT COUNT(*) FROM userTimedActions WHERE action = 'featureUnlockScreenHTML' AND objectId = ? AND \"end\" IS NOT NULL", "leadsSmartSource"));
	}

	@Test
	public void backupIsMadeAndRestored() throws Exception {
		ScreenRendererActivity act = TestData.startLauncher(null);
		// Registers an activity that resolves a bare ACTION_VIEW intent, so package manager
		// queries for one find a match.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail";
		mail.activityInfo.name = "Mail";
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), mail);
		// External storage must read as mounted before a backup file can be written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Bookmarks e1 so the backup holds a state the restores can be checked against.
		UserDatabase.toggleEventBookmark(act, "e1");

		PanesURILauncher.launchUri(act, Uri.parse("ci2017peds://backup"), null);
		TestData.settle();
		// The backup first asks for storage permission; the test grants it and reports the result
		// with the same request code.
		int request = shadowOf(act).getLastRequestedPermission().requestCode;
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		act.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		TestData.settle();
		Intent send = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("support@core-apps.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("FMID: " + SyncEngine.getFmid(act), send.getStringExtra(Intent.EXTRA_TEXT));
		// The file is named by today's date as yyyyMMdd followed by .ci17peds-android-backup.
		File backup = new File(Environment.getExternalStorageDirectory(), new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".ci17peds-android-backup");
		assertTrue(backup.getPath(), backup.exists());

		// Clears the bookmark so each restore must bring e1 back.
		UserDatabase.toggleEventBookmark(act, "e1");
		assertFalse(UserDatabase.isEventBookmarked(act, "e1"));

		// an attachment (a stream only), then a file's content URI (with its path), as Android opens them
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared attachment is opened by its stream URI with the type the content resolver
		// gives for it.
		restore(act, new Intent(Intent.ACTION_VIEW).setDataAndType(stream, act.getContentResolver().getType(stream)));
		UserDatabase.toggleEventBookmark(act, "e1");
		FileWithPath.path = backup.getPath();
		Robolectric.setupContentProvider(FileWithPath.class, "files");
		restore(act, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/1"), "application/octet-stream"));
		assertTrue("the user's backup file is kept", backup.exists());
		// with a slug set: a file's path (in a folder whose path has no "-" for the path pattern) and
		// a content URI, neither with a display name
		File copy = new File(java.nio.file.Files.createTempDirectory("backups").toFile(), backup.getName());
		Utils.copyDirectory(backup, copy);
		copy.deleteOnExit();
		// With a slug set, the file path and the content URI must still restore into this show.
		SyncEngine.getShowRecord(act).put("slug", "peds");
		try {
			UserDatabase.toggleEventBookmark(act, "e1");
			restore(act, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(copy), "application/octet-stream"));
			UserDatabase.toggleEventBookmark(act, "e1");
			restore(act, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/1"), "application/octet-stream"));
			// another show's backup, by the slug field of its name, goes to that show's folder
			FileWithPath.name = backup.getName().replace("-android-backup", ".other-android-backup");
			Robolectric.buildActivity(EmergencyBackup.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/1"), "application/octet-stream")).setup();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestData.settle();
			// The other show's user database lands under its own database folder.
			assertTrue(new File(act.getDatabasePath("other"), "user.sqlite3").exists());
		} finally {
			// Resets the slug and display name so later tests see neither.
			SyncEngine.getShowRecord(act).put("slug", "");
			FileWithPath.name = null;
		}
	}

	static void restore(Activity act, Intent open) {
		// Precondition: e1 is unbookmarked, so the final assert proves the restore wrote it back.
		assertFalse(UserDatabase.isEventBookmarked(act, "e1"));
		// The manifest's intent filter must route this VIEW intent to EmergencyBackup.
		assertEquals(EmergencyBackup.class.getName(), act.getPackageManager().resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		Robolectric.buildActivity(EmergencyBackup.class, open).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restore Backup", shadowOf(ask).getTitle().toString());
		// Restoring waits for the user's confirmation in the dialog.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.settle();
		assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
		assertTrue(UserDatabase.isEventBookmarked(act, "e1"));
	}

	/** A provider that gives a file's path (the _data column), as media and download providers do, and a display name when set. */
	public static class FileWithPath extends ContentProvider {
		static String path, name;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Gives a display name only when one is set and it is the first projected column;
			// otherwise a single row with the _data path.
			boolean named = name != null && OpenableColumns.DISPLAY_NAME.equals(projection[0]);
			MatrixCursor c = new MatrixCursor(new String[] {named ? OpenableColumns.DISPLAY_NAME : MediaStore.MediaColumns.DATA});
			c.addRow(new Object[] {named ? name : path});
			return c;
		}
		/**
		 * Returns no type, so each test intent states its MIME type itself.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void missingBackupFileIsAnError() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// No such file exists on the device, yet the name matches the backup pattern.
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/20170101.ci17peds-android-backup"), "application/octet-stream");
		assertEquals(EmergencyBackup.class.getName(), pm.resolveActivity(open, 0).activityInfo.name);
		// Other files are not claimed by the filter, so resolution finds nothing.
		assertEquals(null, pm.resolveActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.png"), "image/png"), 0));
		Robolectric.buildActivity(EmergencyBackup.class, open).setup();
		// An unreadable file ends in an error toast before any confirmation dialog is shown.
		assertEquals("Error restoring data", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
