/*
 * Runs as a single Robolectric test, taking an optional link from the "uri" system property,
 * starting ShowServer and then the launcher, and following every in-app activity started after it.
 * It prints the final activity's title, its bar title and a text dump of the visible views, then
 * renders the window to a PNG file. print walks the view tree recursively, summarizing WebViews by
 * their stripped text and links and lists by their row texts; texts and text supply the row and
 * markup stripping. ShowServer is stopped in the finally block even when a step throws.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.stubs.ShowServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (not part of `mvn test`):
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Duri=ci2017peds://events]
 * Starts the launcher as Android would (the link as the intent's data), with the show server
 * stand-in running, follows an activity the link starts, prints what the screen shows and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ShowServer.start();
		try {
			String uri = System.getProperty("uri");
			// An empty property counts as absent, so the launcher starts without a link.
			Activity activity = TestData.startLauncher(uri == null || uri.isEmpty() ? null : uri);
			Intent next;
			// Robolectric does not launch started activities, so each one is built here; the loop
			// then reads the new activity's own queue until nothing more was started.
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				// An intent with no component leaves the app, such as a view intent for an outside
				// link; the loop stops on the last in-app activity.
				if (next.getComponent() == null) {
					System.out.println("Outside app: " + next);
					break;
				}
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				TestData.settle();
			}
			System.out.println("Activity: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
			// Only these two activity types expose a bar; any other activity prints a null bar
			// title.
			DefaultModule bar = activity instanceof FMPanesActivity ? ((FMPanesActivity) activity).getDefaultBar()
					: activity instanceof TimedDualPaneActivity ? ((TimedDualPaneActivity) activity).defaultBar : null;
			System.out.println("Bar title: " + (bar != null ? bar.getTitle() : null));
			print(activity.getWindow().getDecorView(), "  ");
			save(activity.getWindow().getDecorView(), "target/screen.png");
		} finally {
			ShowServer.stop();
		}
	}

	private static void print(View v, String indent) {
		// isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
		// are skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof WebView) {
			org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
			String html = page != null ? page.data : null;
			// The backreference makes each removed style, script or head element end at its own
			// closing tag, and (?s) lets the match span lines; a WebView with no data load shows
			// its last loaded URL instead.
			System.out.println(indent + "[web] " + (html != null ? text(html.replaceAll("(?s)<(style|script|head)[^>]*>.*?</\\1>", "")) : shadowOf((WebView) v).getLastLoadedUrl()));
			if (html != null) {
				// Group 1 is the href value and group 2 the anchor's inner markup, which text
				// reduces to plain words.
				Matcher m = Pattern.compile("(?is)<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(html);
				while (m.find()) {
					System.out.println(indent + "  link: " + text(m.group(2)) + " -> " + m.group(1));
				}
			}
		} else if (v instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			// A list with no adapter counts as zero rows.
			int n = a == null ? 0 : a.getCount();
			System.out.println(indent + "[list] " + n + " rows");
			// At most 40 rows are printed.
			for (int i = 0; i < Math.min(n, 40); i++) {
				StringBuilder row = new StringBuilder();
				// Passing no convertView has the adapter make a fresh row view for each position.
				texts(a.getView(i, null, (ViewGroup) v), row);
				System.out.println(indent + "  " + row.toString().trim());
			}
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				System.out.println(indent + t);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	/** The texts of a list row (its visible TextViews), joined by " | ". */
	private static void texts(View v, StringBuilder out) {
		// Only the view's own visibility is checked, since callers reach children through visible
		// parents.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are skipped, so no empty fields appear between the separators.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static String text(String html) {
		// For example, "<b>A &amp; B</b>" plus a newline and " x" becomes "A & B x": tags turn to
		// spaces, the entity is decoded, whitespace collapses and the ends are trimmed.
		return html.replaceAll("<[^>]*>", " ").replaceAll("&amp;", "&").replaceAll("\\s+", " ").trim();
	}

	private static void save(View decor, String path) throws Exception {
		// The decor view must already be laid out, because createBitmap rejects a zero width or
		// height.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		// Creates the missing parent directory, such as target, so the stream can be opened.
		new java.io.File(path).getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		try {
			// PNG is lossless, so the quality value has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Saved " + path + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}
}
