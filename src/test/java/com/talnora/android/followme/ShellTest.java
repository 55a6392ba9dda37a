/*
 * Robolectric tests that drive the launcher activity through its fragment back stack, its link
 * handling and its runtime permission flow. Each test starts the launcher through TestData, opens
 * screens by tapping a WebView link or calling PanesURILauncher, then checks the active fragment,
 * the back stack count and the default bar's title. TestData.settle runs after some launches,
 * before their results are checked. The html helpers read the last page handed to a WebView
 * through loadDataWithBaseURL, so assertions see rendered markup rather than a URL. The answer
 * helper plays the system permission dialog by returning a result for the activity's pending
 * permission request.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.ci2017peds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's start: the launcher, the links between screens and back, the permission requests. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Reads the data of the last loadDataWithBaseURL call recorded by Robolectric's WebView
	 * shadow; the record is dereferenced directly, so at least one such load must have happened.
	 */
	static String html(WebView web) {
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The fragment must already have a view, since the WebView is looked up by R.id.webview inside
	 * it.
	 */
	static String html(ScreenRendererFragment f) {
		return html((WebView) f.getView().findViewById(R.id.webview));
	}

	@Test
	public void launcherShowsTheDashboardWithItsLinks() {
		// A null link starts the launcher plainly, so the dashboard becomes the root fragment.
		ScreenRendererActivity activity = TestData.startLauncher(null);
		// Looked up by tag so the same instance can be compared with the active fragment here and
		// in later steps.
		ScreenRendererFragment dashboard = (ScreenRendererFragment) activity.getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
		assertSame(dashboard, activity.getActiveFragment());
		assertTrue(dashboard.isResumed());
		String html = html(dashboard);
		assertTrue(html, html.contains("href=\"ci2017peds://events\">Sessions</a>"));
		assertTrue(html, html.contains("href=\"ci2017peds://favorites\">Favorites</a>"));
		assertTrue(html, html.contains("ul.dashboard"));
		assertEquals("CI 2017 Peds", activity.getDefaultBar().getTitle());
		// The dashboard is the root rather than a back stack entry, so the count stays zero.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void linksOpenScreensAndBackReturnsToTheDashboard() {
		ScreenRendererActivity activity = TestData.startLauncher(null);
		SQLiteDatabase db = TestData.showDb(activity);
		// The html item's %%Home%% placeholder is expected to render as "Home", and the css value
		// to appear in the page, as the checks after the about screen opens show.
		TestData.insert(db, "screens", "name", "about", "json", "{\"css\":\"h1{color:red}\",\"content\":[{\"type\":\"text\"},{\"type\":\"html\",\"content\":\"<h1>About %%Home%%</h1>\"}]}");
		db.close();
		ScreenRendererFragment dashboard = (ScreenRendererFragment) activity.getActiveFragment();
		WebView web = (WebView) dashboard.getView().findViewById(R.id.webview);

		// a dashboard link, as tapped
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ci2017peds://favorites"));
		// Lets the fragment transaction queued by the tap run before the active fragment is
		// checked.
		TestData.settle();
		assertTrue(activity.getActiveFragment() instanceof FavoritesListFragment);
		// The dashboard is hidden under the new screen, not removed, so back can show the same
		// instance again.
		assertTrue(dashboard.isHidden());
		assertEquals("Favorites", activity.getDefaultBar().getTitle());

		// Launched from the active fragment, this pushes a second entry: Favorites first, then
		// about.
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://screen?name=about"), activity.getActiveFragment());
		TestData.settle();
		ScreenRendererFragment about = (ScreenRendererFragment) activity.getActiveFragment();
		// Screens other than the dashboard carry the plain tag, without a screen name suffix.
		assertEquals("ScreenRendererFragment", about.getTag());
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(html(about), html(about).contains("<h1>About Home</h1>"));
		assertTrue(html(about).contains("h1{color:red}"));

		// a screen the show lacks
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://screen?name=nothing"), about);
		TestData.settle();
		// An unknown screen name still opens a screen, showing placeholder text instead of
		// failing.
		assertTrue(html((ScreenRendererFragment) activity.getActiveFragment()).contains("This screen is not available."));

		// the template screen is an activity of its own; outside links go to other apps
		ShadowActivity shadow = shadowOf(activity);
		// A template link starts a separate activity; getNextStartedActivity consumes that intent
		// from the shadow's queue.
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://template?name=primary"), null);
		Intent started = shadow.getNextStartedActivity();
		assertEquals(TemplateScreenActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric does not launch started activities itself, so the template activity is built
		// from the recorded intent.
		TemplateScreenActivity template = Robolectric.buildActivity(TemplateScreenActivity.class, started).setup().get();
		String page = html(template.webView);
		assertTrue(page, page.contains("<html class=\"no_bg android\">"));
		assertTrue(page, page.contains("data-device=\""));
		assertEquals("primary", template.defaultBar.getTitle());
		// An https link becomes an ACTION_VIEW intent carrying the same URI.
		PanesURILauncher.launchUri(activity, Uri.parse("https://example.org/a"), null);
		started = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.org/a", started.getDataString());
		// Favorites, about and the unavailable screen make three entries; the template and outside
		// links added none.
		assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());

		// back, screen by screen: the uncovered screen takes the bar again
		activity.popLastFragment();
		// Popping the unavailable screen uncovers about, which must be resumed and shown again.
		assertSame(about, activity.getActiveFragment());
		assertTrue(about.isResumed() && !about.isHidden());
		activity.popLastFragment();
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(activity.getActiveFragment() instanceof FavoritesListFragment);
		assertEquals("Favorites", activity.getDefaultBar().getTitle());
		// With one entry left, back pops it rather than finishing the activity.
		activity.onBackPressed();
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertSame(dashboard, activity.getActiveFragment());
		assertTrue(dashboard.isResumed());
		assertEquals("CI 2017 Peds", activity.getDefaultBar().getTitle());
		assertFalse(activity.isFinishing());
		// back at the root leaves the app
		activity.onBackPressed();
		// With the back stack empty, back finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deepLinkOpensItsScreenOverTheDashboardAndTheBarLeadsBack() {
		// With a link as the intent's data, its screen is pushed over the dashboard, giving one
		// back stack entry.
		ScreenRendererActivity activity = TestData.startLauncher("ci2017peds://favorites");
		assertTrue(activity.getActiveFragment() instanceof FavoritesListFragment);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		ViewGroup bar = (ViewGroup) activity.getDefaultBar().getModuleView();
		// The first bar child is the back icon, shown because a screen lies beneath.
		assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://qrhistory"), activity.getActiveFragment());
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://documents?type=daily"), activity.getActiveFragment());
		// The launches run without settling in between, yet each one counts: Favorites, QR
		// history, documents.
		assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
		// the bar's back icon leaves one screen, Home all of them
		bar.getChildAt(0).performClick();
		assertTrue(activity.getActiveFragment() instanceof QRHistoryFragment);
		((ViewGroup) activity.getQuickAccessBar().getModuleView()).getChildAt(0).performClick();
		TestData.settle();
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragmentTag());
		assertTrue(activity.getActiveFragment().isResumed());
		assertEquals("CI 2017 Peds", activity.getDefaultBar().getTitle());
		// At the root the back icon is hidden again.
		assertEquals(View.GONE, bar.getChildAt(0).getVisibility());
	}

	@Test
	public void popToNavRootAndTheSyncPopLeaveScreens() {
		ScreenRendererActivity activity = TestData.startLauncher(null);
		// At the root this changes nothing; the dashboard stays active.
		activity.popToNavRoot();
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragmentTag());
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://favorites"), activity.getActiveFragment());
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://qrhistory"), activity.getActiveFragment());
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://documents?type=daily"), activity.getActiveFragment());
		final List<String> done = new ArrayList<String>();
		// The listener records its call so the test can check it ran exactly once.
		activity.popLastFragmentSync(new com.mivarix.paneslayout.PanesActivity.PopFragmentListener() {
			public void popFragmentComplete() { done.add("popped"); }
		});
		TestData.settle();
		assertEquals("[popped]", done.toString());
		// Only the documents screen was popped; QR history is on top again.
		assertTrue(activity.getActiveFragment() instanceof QRHistoryFragment);
		// the dashboard is under every back stack entry
		activity.popToNavRoot();
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragmentTag());
	}

	/** Each template screen keeps its own page, and an image is found by its name. */
	@Test
	public void templateScreensUpdateImagesInTheirOwnPage() {
		// The screen to show is passed in the "name" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateScreenActivity.class).putExtra("name", "primary");
		TemplateScreenActivity first = Robolectric.buildActivity(TemplateScreenActivity.class, intent).setup().get();
		// A second activity on the same intent, whose calls must not reach the first one's page.
		Robolectric.buildActivity(TemplateScreenActivity.class, intent).setup();
		// The first unique name made for the image is expected to be img1, so the script assigns
		// the src through document['img1'].
		first.updateImageWithSrcURL(first.createUniqueImageName("http://x/a.png"), "http://x/a.png");
		// The update arrives as a javascript: URL, so it is read from the last loaded URL rather
		// than the last data load.
		assertEquals("javascript:document['img1'].src='http://x/a.png';", shadowOf((WebView) first.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onTabletsALinkCoversTheDashboardAndItsLinksOpenBeside() {
		// The xlarge-land qualifier gives two panes.
		ScreenRendererActivity activity = TestData.startLauncher("ci2017peds://favorites");
		assertEquals(2, activity.getNumPanes());
		Fragment favorites = activity.getActiveFragment();
		assertTrue(favorites instanceof FavoritesListFragment);
		// The link's screen covers the dashboard in the left pane, so one fragment is visible.
		assertEquals(1, activity.getVisibleFragments().size());
		assertEquals("Favorites", activity.getDefaultBar().getTitle());
		// the covered dashboard is one back away
		assertEquals(View.VISIBLE, ((ViewGroup) activity.getDefaultBar().getModuleView()).getChildAt(0).getVisibility());
		// Opened from the left pane, QR history appears beside Favorites while the default bar
		// keeps Favorites' title.
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://qrhistory"), favorites);
		Fragment qr = activity.getActiveFragment();
		assertTrue(qr instanceof QRHistoryFragment);
		assertEquals(Arrays.asList(favorites, qr), activity.getVisibleFragments());
		assertEquals("Favorites", activity.getDefaultBar().getTitle());
		// opened from the right pane: replaces it there
		PanesURILauncher.launchUri(activity, Uri.parse("ci2017peds://documents?type=daily"), qr);
		assertTrue(activity.getActiveFragment() instanceof ShowDocumentsFragment);
		// The documents screen took QR history's place in the right pane, so two fragments are
		// still visible.
		assertEquals(2, activity.getVisibleFragments().size());
		// Popping documents restores QR history in the right pane.
		activity.popLastFragment();
		assertEquals(Arrays.asList(favorites, qr), activity.getVisibleFragments());
		activity.popLastFragment();
		assertEquals(Arrays.asList(favorites), activity.getVisibleFragments());
		// With the right pane empty, the secondary bar's title is empty.
		assertEquals("", activity.getSecondaryDefaultBar().getTitle());
		// The last pop uncovers the dashboard in the left pane.
		activity.popLastFragment();
		assertEquals(1, activity.getVisibleFragments().size());
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragmentTag());
		assertTrue(activity.getActiveFragment().isResumed());
		assertEquals("CI 2017 Peds", activity.getDefaultBar().getTitle());
	}

	/** The user answers the system's permission dialog: the result comes back as Android sends it. */
	static String[] answer(ScreenRendererActivity activity, int... results) {
		// The permission request is recorded as an activity started for a result; its extras hold
		// the requested names.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		// Results pair with names by position; calling with no results sends an empty array, which
		// the test further down treats as an interrupted request.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return names;
	}

	@Test
	public void oneGrantedPermissionOfSeveralIsEnough() {
		ScreenRendererActivity activity = TestData.startLauncher(null);
		String[] storageAndCamera = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
		// Only the camera is granted, so one of the two permissions is already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		final List<String> answers = new ArrayList<String>();
		// With one permission already held, the callback answers granted at once and no system
		// request is started.
		activity.getPermissionHandler().requestPermission("r", storageAndCamera, new PermissionHandler.PermissionCallback() {
			public void onPermissionGranted() { answers.add("granted"); }
			public void onPermissionDenied() { answers.add("denied"); }
		});
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertEquals("[granted]", answers.toString());
		assertTrue(PermissionHandler.hasAnyPermission(activity, storageAndCamera));
	}

	@Test
	public void permissionRequestsAreAnsweredThroughTheActivity() {
		ScreenRendererActivity activity = TestData.startLauncher(null);
		PermissionHandler handler = activity.getPermissionHandler();
		final List<String> answers = new ArrayList<String>();
		PermissionHandler.PermissionCallback callback = new PermissionHandler.PermissionCallback() {
			public void onPermissionGranted() { answers.add("granted"); }
			public void onPermissionDenied() { answers.add("denied"); }
		};
		String camera = Manifest.permission.CAMERA, storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;

		// asked through the system; one of two is enough unless all are required; an interrupted
		// request is a denial; an answer counts once
		handler.requestPermission("Scan badges", new String[] {camera}, callback);
		assertArrayEquals(new String[] {camera}, answer(activity, denied));
		handler.requestPermission("r", new String[] {camera, storage}, callback);
		// Kept so the same request can be answered again once it has already been answered.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// One of two granted is enough, so this records granted.
		answer(activity, denied, granted);
		// Answering the same request code a second time adds nothing, as the expected list has no
		// extra entry.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {denied});
		// The true argument requires every permission, so granted plus denied records denied.
		handler.requestPermission("r", new String[] {camera, storage}, callback, true);
		answer(activity, granted, denied);
		handler.requestPermission("r", new String[] {camera}, callback);
		// An empty result array, as from an interrupted request, records denied.
		answer(activity);
		// The four entries trace the requests in order: denied, granted, the all-required denial,
		// the interrupted denial.
		assertEquals("[denied, granted, denied, denied]", answers.toString());

		// refused before: the rationale first; Cancel denies, Allow asks
		answers.clear();
		// Marks the camera as refused before, so a request first shows the rationale dialog with
		// the given message.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
		((TimedFragment) activity.getActiveFragment()).requestPermissions("Scan badges", new String[] {camera}, callback);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Scan badges", shadowOf(dialog).getMessage().toString());
		// Cancel denies without starting a system request.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		handler.requestPermission("Scan badges", new String[] {camera}, callback);
		// Allow goes on to the system request, answered here as granted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		answer(activity, granted);
		assertEquals("[denied, granted]", answers.toString());

		// already granted: no request
		answers.clear();
		// With the camera already held, a request that any permission satisfies grants at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
		handler.requestPermission("r", new String[] {camera, storage}, callback);
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		// Requiring all permissions still asks, since storage is not held; both are then granted.
		handler.requestPermission("r", new String[] {camera, storage}, callback, true);
		answer(activity, granted, granted);
		assertEquals("[granted, granted]", answers.toString());
	}
}
