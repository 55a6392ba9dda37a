/*
 * Tests lead capture on a Robolectric-run launcher activity. setUp grants the camera permission
 * and feature, then writes four registrants into the user database, each encrypted the way the
 * show server sends them. Each test then taps dashboard links through the dashboard WebView's
 * client, types or scans badge ids, answers the dialogs, and reads back the leads table as text.
 * TestData.settle is called after each action. awaitSync waits for the sync worker threads by
 * name, so show-server exchanges finish before any assertion. openPaid writes the paid flag again
 * after opening, because the sync that opening starts replaces userInfo.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.talnora.android.followme.ci2017peds.R;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.talnora.android.followme.stubs.ShowServer;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Lead capture from the dashboard's links. The show server's answer is unpaid; the capture tests
 * store paid user information themselves (after the sync, which would overwrite it).
 */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
	/**
	 * Registrant data for badge 1001; its title, company, email and phone reappear in that order
	 * in the expected leads row of typedBadgeWithTheRightNameIsSavedAndShown.
	 */
	static final String ANN = "{\"title\":\"Nurse\",\"company\":\"Mercy\",\"email\":\"ann@mercy.org\",\"phone\":\"555-0101\"}";
	ScreenRendererActivity act;
	SQLiteDatabase user;

	@Before
	public void setUp() throws Exception {
		act = TestData.startLauncher(null);
		// The scanner tests reach ActivityCaptureFragment with this permission granted and a
		// camera feature reported.
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		user = UserDatabase.getDatabase(act);
		// Badge 1002 carries a JSON null title, which leads() later reads back as the text "null";
		// 1003 and 1004 carry empty objects.
		registrant("1001", "Ann", "Lee", ANN);
		registrant("1002", "Bob", "Kim", "{\"title\":null,\"company\":\"Oak\"}");
		registrant("1003", "Cy", "Ng", "{}");
		registrant("1004", "Di", "Ox", "{}");
	}

	@After
	public void tearDown() {
		// Called after every test, including tests that never started the server.
		ShowServer.stop();
	}

	/** A registrant as the show server sends it: the fields encrypted under the badge's key. */
	void registrant(String badge, String first, String last, String json) throws Exception {
		// One byte string yields both the lookup id and the key: "ci17peds" plus the badge number,
		// in UTF-8.
		byte[] id = ("ci17peds" + badge).getBytes("UTF-8");
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The AES key is the first 16 bytes of the SHA-256 digest, so AES-128 is used. With PKCS5
		// padding, a 2-byte "{}" still encrypts to one full 16-byte block.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(id), 16), "AES"));
		StringBuilder md5 = new StringBuilder();
		// Each MD5 byte becomes two lowercase hex digits, so serverId is 32 characters long.
		for (byte b : MessageDigest.getInstance("MD5").digest(id)) md5.append(String.format("%02x", b));
		TestData.insert(user, "registrants", "serverId", md5, "firstName", first, "lastName", last,
				"data", java.util.Base64.getMimeEncoder().encodeToString(aes.doFinal(json.getBytes("UTF-8"))));
	}

	void userInfo(String key, String value) {
		// Bound arguments keep quotes in values, such as the JSON array in the scanner test, from
		// breaking the statement.
		user.execSQL("INSERT OR REPLACE INTO userInfo (key, value) VALUES (?, ?)", new Object[] {key, value});
	}

	/** Taps a dashboard link. */
	void tap(String link) {
		// Finds the dashboard fragment by its tag and hands the app-scheme URL to its WebView
		// client, as a tapped link would.
		WebView web = (WebView) act.getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard").getView().findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ci2017peds://" + link);
		TestData.settle();
	}

	/** Opens lead capture on a paid device (stored again after the sync of opening). */
	CaptureLeadsFragment openPaid() {
		// Set before the tap so that opening sees a paid device.
		userInfo("exhibitorDevice", "1");
		tap("leads");
		awaitSync();
		// Set again because the sync awaited just above replaces the stored userInfo.
		userInfo("exhibitorDevice", "1");
		return (CaptureLeadsFragment) active();
	}

	Fragment active() {
		return act.getActiveFragment();
	}

	void type(CaptureLeadsFragment f, String badge) {
		f.badgeIdTxt.setText(badge);
		f.getView().findViewById(R.id.searchBtn).performClick();
		TestData.settle();
	}

	/** Picks a name of the name check: the real one, or a wrong one. */
	void pick(boolean right) {
		// Clicks the first list item whose equality with "Ann Lee" matches right. With false, this
		// is the first other name; if no item matches, nothing is clicked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if ("Ann Lee".equals(list.getItemAtPosition(i)) == right) {
				shadowOf(dialog).clickOnItem(i);
				break;
			}
		}
		TestData.settle();
	}

	String leads() {
		// Rows come back in rowid order, each made of 7 columns joined by commas and ended with
		// ";". A NULL column appends "null", while an empty string appends nothing:
		// "7777,Pending,Lead,,,,;" holds empty strings, and "S9,Eve,Ray,null,Elm,null,null;" holds
		// NULLs.
		Cursor c = user.rawQuery("SELECT badgeId, firstName, lastName, title, company, email, phone FROM leads ORDER BY rowid", null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < 7; i++) s.append(i == 0 ? "" : ",").append(c.getString(i));
			s.append(";");
		}
		c.close();
		return s.toString();
	}

	String detail() {
		Fragment f = active();
		// The failure message is the active fragment's toString, which shows what was on screen
		// instead.
		assertTrue(String.valueOf(f), f instanceof LeadDetailFragment);
		// Returns the last HTML loaded into the detail pane's WebView.
		return shadowOf((WebView) f.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	/** Lets the exchanges with the show server (SyncEngine's worker threads) finish. */
	static void awaitSync() {
		// Polls at most 100 times, 100 ms apart (about 10 s). A round counts as busy while any
		// thread named UserInformationSync or LeadsUpload exists. An interrupt only ends the
		// current sleep.
		for (int i = 0; i < 100; i++) {
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				busy |= t.getName().equals("UserInformationSync") || t.getName().equals("LeadsUpload");
			}
			if (!busy) break;
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
		// Settles once more so that results posted by the finished threads reach the UI.
		TestData.settle();
	}

	@Test
	public void unpaidAnswerOfTheShowServerDisablesCapture() throws Exception {
		// Started before the tap so that the sync done on opening gets the server's unpaid answer.
		// The search then only toasts "Error", a second tap shows the disabled dialog, and nothing
		// is saved.
		ShowServer.start();
		userInfo("exhibitorDevice", "1");
		tap("leads");
		awaitSync();
		type((CaptureLeadsFragment) active(), "1001");
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		tap("leads");
		assertEquals("Package Disabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("", leads());
	}

	@Test
	public void typedBadgeWithTheRightNameIsSavedAndShown() {
		CaptureLeadsFragment f = openPaid();
		// Two spaces count as no badge at all.
		type(f, "  ");
		assertEquals("Please enter a Badge ID", ShadowToast.getTextOfLatestToast());
		type(f, "1001");
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Verify Lead Name", shadowOf(check).getTitle());
		// The name check offers four names to choose from.
		assertEquals(4, check.getListView().getCount());
		pick(true);
		assertEquals("1001,Ann,Lee,Nurse,Mercy,ann@mercy.org,555-0101;", leads());
		assertEquals("Ann Lee captured.", ShadowToast.getTextOfLatestToast());
		String html = detail();
		assertTrue(html, html.contains("Ann Lee") && html.contains("Mercy") && html.contains("ann@mercy.org") && html.contains("1001"));
	}

	@Test
	public void wrongNameSavesNothing() {
		type(openPaid(), "1001");
		pick(false);
		assertEquals("", leads());
		assertEquals("You have selected the wrong lead.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownBadgeIsSavedAsPendingLead() {
		type(openPaid(), "7777");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lead Not Found", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.settle();
		// An unknown badge is stored with the name Pending Lead and empty strings for the four
		// detail fields.
		assertEquals("7777,Pending,Lead,,,,;", leads());
		assertTrue(detail().contains("Pending Lead"));
	}

	@Test
	public void secondCaptureOfABadgeIsRefused() {
		CaptureLeadsFragment f = openPaid();
		type(f, "1001");
		pick(true);
		// Leaves the detail pane, so the capture screen's search is used again below.
		act.popLastFragment();
		TestData.settle();
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		type(f, "1001");
		assertEquals("Lead previously captured", ShadowToast.getTextOfLatestToast());
		// No new name-check dialog appears for a badge that was already captured; the latest
		// dialog is still the earlier one.
		assertTrue(check == ShadowAlertDialog.getLatestAlertDialog());
		// split drops the trailing empty string, so "row;" gives exactly 1.
		assertEquals(1, leads().split(";").length);
	}

	/** Types a code into the scanner's code entry dialog. */
	void enterCode(String code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The code entry dialog must be showing before text is typed into it.
		assertTrue(dialog.isShowing());
		assertEquals("Enter Code", shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.settle();
	}

	@Test
	public void scannedBadgesAreRecordedAndCapturedWithoutNameCheck() {
		// The scanner path runs with this feature listed in userInfo.
		userInfo("unlockedFeatures", "[\"leadsSmartSource\"]");
		openPaid().getView().findViewById(R.id.scanBtn).performClick();
		TestData.settle();
		ActivityCaptureFragment scanner = (ActivityCaptureFragment) active();
		enterCode("8888");
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lead Not Found", shadowOf(notFound).getTitle());
		// The neutral button leaves the unknown code 8888 unsaved: the leads check below finds
		// only 1002.
		notFound.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestData.settle();
		enterCode("1002");
		assertEquals("1002,Bob,Kim,null,Oak,,;", leads());
		assertTrue(detail().contains("Oak"));
		act.popLastFragment();
		TestData.settle();
		// Clicking the scanner's view brings up the code entry dialog again; enterCode asserts
		// that it is showing.
		scanner.getView().performClick();
		// A JSON code holding id, first, last and company becomes a lead directly, with no
		// registrant lookup. Title, email and phone are stored as NULL.
		enterCode("{\"id\":\"S9\",\"first\":\"Eve\",\"last\":\"Ray\",\"company\":\"Elm\"}");
		assertTrue(leads(), leads().endsWith(";S9,Eve,Ray,null,Elm,null,null;"));
		assertTrue(detail().contains("Eve Ray"));
		// All three entered codes (8888, 1002 and the JSON one) are recorded with the type
		// CaptureLead, including the one that was not saved as a lead.
		assertEquals(3, DatabaseUtils.queryNumEntries(user, "userScannedCodes", "type = 'CaptureLead'"));
	}

	@Test
	public void quickCaptureStaysOnTheScanner() {
		userInfo("quickCapture", "1");
		openPaid().getView().findViewById(R.id.scanBtn).performClick();
		TestData.settle();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		enterCode("1002");
		assertEquals("Bob Kim captured.", ShadowToast.getTextOfLatestToast());
		// With quickCapture set, the scanner stays active after a capture and opens a fresh entry
		// dialog.
		assertTrue(active() instanceof ActivityCaptureFragment);
		assertTrue(first != ShadowAlertDialog.getLatestAlertDialog());
		enterCode("1003");
		// Both quick captures are saved, so there are two rows.
		assertEquals(2, leads().split(";").length);
	}

	@Test
	public void badgeTypedBeforeTheScannerIsResetLeavesItToBeReset() {
		userInfo("quickCapture", "1");
		CaptureLeadsFragment f = openPaid();
		f.getView().findViewById(R.id.scanBtn).performClick();
		TestData.settle();
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(entry).getView()).setText("8888");
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the main looper is idled here, not TestData.settle, so the scanner's reset is still
		// outstanding when the capture screen's click below arrives.
		ShadowLooper.idleMainLooper();
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lead Not Found", shadowOf(notFound).getTitle());
		notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// a badge typed on the capture screen before the scanner is reset
		f.badgeIdTxt.setText("1001");
		// The click handler is called directly, with a null view.
		f.onClick(null);
		TestData.settle();
		// The typed 1001 is not captured; only the pending lead for 8888 is saved, and the scanner
		// shows its code entry dialog again.
		assertEquals("8888,Pending,Lead,,,,;", leads());
		assertEquals("Enter Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void scanLinkLaunchesTheScannedCode() {
		tap("scan");
		// A scanned URL of the app's own scheme is launched like a link and recorded with a NULL
		// type, unlike lead codes.
		enterCode("ci2017peds://leads");
		assertTrue(String.valueOf(active()), active() instanceof CaptureLeadsFragment);
		assertTrue(UserDatabase.queryHasResults(act, "SELECT * FROM userScannedCodes WHERE fullUri = 'ci2017peds://leads' AND type IS NULL", null));
	}

	@Test
	public void leadSurveyIsAnsweredForTheLead() {
		// A one-question survey, q1, configured below as the lead survey.
		TestData.insert(TestData.showDb(act), "surveys", "serverId", "S1", "title", "Follow-up",
				"json", "{\"questions\":[{\"id\":\"q1\",\"text\":\"Interest?\"}]}");
		userInfo("leadSurveyId", "S1");
		userInfo("leadSurveyCapture", "1");
		// Opens and leaves one capture screen first; the fragment count at the end checks that
		// this screen adds no second detail pane.
		openPaid();
		act.popLastFragment();
		TestData.settle();
		type(openPaid(), "1001");
		pick(true);
		SurveyFragment survey = (SurveyFragment) active();
		survey.answers.get(0).setText("High");
		// The survey form's last child is clicked as its submit control.
		ViewGroup form = (ViewGroup) ((ViewGroup) survey.getView()).getChildAt(0);
		form.getChildAt(form.getChildCount() - 1).performClick();
		TestData.settle();
		// The response's otherId is the saved lead's rowid, joined with the survey id, question id
		// and typed answer.
		assertEquals(DatabaseUtils.longForQuery(user, "SELECT rowid FROM leads", null) + ",S1,q1,High",
				DatabaseUtils.stringForQuery(user, "SELECT otherId || ',' || surveyId || ',' || questionId || ',' || response FROM survey_responses", null));
		assertTrue(detail().contains("Ann Lee"));
		// the lead capture screen opened and left before sends no second detail pane
		int details = 0;
		for (Fragment f : act.getSupportFragmentManager().getFragments()) {
			if (f instanceof LeadDetailFragment) details++;
		}
		assertEquals(1, details);
	}

	@Test
	public void capturedLeadsAreUploadedAndMarkedSynced() throws Exception {
		CaptureLeadsFragment f = openPaid();
		// Started only after openPaid has waited out the opening sync, so the unpaid answer cannot
		// disable capture; the upload after the capture still reaches the server.
		ShowServer.start();
		type(f, "1001");
		pick(true);
		awaitSync();
		assertEquals(1, DatabaseUtils.queryNumEntries(user, "leads", "synced = 1"));
		// Exactly one lead body reached the server, and the lead row is marked synced.
		assertEquals(1, ShowServer.getReceivedLeads().size());
		String body = ShowServer.getReceivedLeads().get(0);
		assertTrue(body, body.contains("\"badgeId\":\"1001\"") && body.contains("\"company\":\"Mercy\""));
	}
}
