/*
 * Tests the products screens. rows() writes exhibitors, translations, products, handouts and
 * category paths into the show database. Tests open the products link through PanesURILauncher,
 * read list rows through the adapter as text, and tap rows by title. The tests cover category
 * drilling down to ProductsListFragment, sections and translated names, search and its cancel,
 * bookmark stars with the productUpdated broadcast, the detail HTML, handleProductAction's choice
 * of fragment, and getCategories.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.ci2017peds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	final Context ctx = RuntimeEnvironment.getApplication();

	/** Products Apple (Acme), Banana (Bolt, translated; two handouts), Cherry (translated, sorted as "1"); categories Devices/Monitors/Wide, Devices/Cables, Food. */
	SQLiteDatabase rows() {
		// Returned open; callers close it or keep using it.
		SQLiteDatabase db = TestData.showDb(ctx);
		TestData.insert(db, "exhibitors", "serverId", "e1", "name", "Acme");
		TestData.insert(db, "exhibitors", "serverId", "e2", "name", "Bolt");
		TestData.insert(db, "translations", "objectId", "e2", "objectType", "exhibitor", "field", "name", "language", "en", "value", "Bolt Inc");
		TestData.insert(db, "translations", "objectId", "p3", "objectType", "product", "field", "name", "language", "en", "value", "Cherry Deluxe");
		TestData.insert(db, "products", "serverId", "p1", "name", "Apple", "description", "a crisp screen", "imageUrl", "http://img.example/p1.png", "exhibitorId", "e1");
		TestData.insert(db, "products", "serverId", "p2", "name", "Banana", "description", "yellow", "exhibitorId", "e2");
		// sortText "1 cherry" places Cherry under the "#" section, ahead of A.
		TestData.insert(db, "products", "serverId", "p3", "name", "Cherry", "description", "red", "sortText", "1 cherry");
		TestData.insert(db, "handouts", "serverId", "h1", "assignedId", "p2", "title", "Spec sheet");
		TestData.insert(db, "handouts", "serverId", "h2", "assignedId", "p2", "title", "Spec list");
		TestData.insert(db, "productCategories", "productId", "p1", "category1", "Devices", "category2", "Monitors", "category3", "Wide");
		TestData.insert(db, "productCategories", "productId", "p2", "category1", "Devices", "category2", "Cables");
		TestData.insert(db, "productCategories", "productId", "p3", "category1", "Food");
		return db;
	}

	void sql(String statement) {
		SQLiteDatabase db = TestData.showDb(ctx);
		db.execSQL(statement);
		db.close();
	}

	static TimedFragment top(ScreenRendererActivity a) {
		return (TimedFragment) a.mDelegate.getActiveFragment();
	}

	/** The products link of the dashboard, as the user taps it. */
	static TimedFragment openProducts(ScreenRendererActivity a, String query) {
		// Launched with the current top fragment passed along, as the dashboard link would be.
		PanesURILauncher.launchUri(a, Uri.parse("ci2017peds://products" + query), top(a));
		TestData.settle();
		return top(a);
	}

	/** Rows of a list: "[header]" or "title|caption". */
	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// A row with a header title reads "[header]". Other rows read as title, plus
			// "|caption" only while the caption is visible, e.g. "Apple|Acme".
			View v = ad.getView(i, null, lv);
			TextView header = (TextView) v.findViewById(R.id.list_header_title);
			if (header != null) {
				out.add("[" + header.getText() + "]");
				continue;
			}
			TextView caption = (TextView) v.findViewById(R.id.list_complex_caption);
			out.add(((TextView) v.findViewById(R.id.list_complex_title)).getText()
					+ (caption.getVisibility() == View.VISIBLE ? "|" + caption.getText() : ""));
		}
		return out;
	}

	static ListView list(TimedFragment f) {
		return (ListView) f.findViewById(android.R.id.list);
	}

	static void tap(ListView lv, String title) {
		List<String> r = rows(lv);
		for (int i = 0; i < r.size(); i++) {
			// Only the title before any "|" is compared.
			if (r.get(i).split("\\|")[0].equals(title)) {
				// Clicks with a null view, using the row index as both position and id.
				lv.performItemClick(null, i, i);
				TestData.settle();
				return;
			}
		}
		// Fails, listing every row, when the title is absent.
		throw new AssertionError(title + " not in " + r);
	}

	@Test
	public void categoriesLeadLevelByLevelToTheList() {
		rows().close();
		ScreenRendererActivity a = TestData.startLauncher(null);
		TimedFragment f = openProducts(a, "");
		assertTrue(f instanceof ProductCategoryFragment);
		assertEquals(Arrays.asList("Devices", "Food"), rows(list(f)));
		tap(list(f), "Devices");
		f = top(a);
		assertTrue(f instanceof ProductCategoryFragment);
		assertEquals("Devices", f.getActionBarTitle());
		assertEquals(Arrays.asList("Cables", "Monitors"), rows(list(f)));
		tap(list(f), "Monitors");
		f = top(a);
		assertTrue(f instanceof ProductCategoryFragment);
		tap(list(f), "Wide");
		f = top(a);
		assertTrue(f instanceof ProductsListFragment);
		assertEquals(Arrays.asList("Devices", "Monitors", "Wide"), ((ProductsListFragment) f).categories);
		// Apple's exhibitor caption comes from its e1 row, under section A.
		assertEquals(Arrays.asList("[A]", "Apple|Acme"), rows(list(f)));
		// a leaf above the third level opens the list too
		a.popLastFragment();
		a.popLastFragment();
		TestData.settle();
		tap(list(top(a)), "Cables");
		assertTrue(top(a) instanceof ProductsListFragment);
		// Bolt's caption shows its translated name, Bolt Inc.
		assertEquals(Arrays.asList("[B]", "Banana|Bolt Inc"), rows(list(top(a))));
	}

	@Test
	public void listShowsSectionsExhibitorsAndTranslatedNames() {
		rows().close();
		ScreenRendererActivity a = TestData.startLauncher(null);
		TimedFragment f = openProducts(a, "?category1=Food");
		assertTrue(f instanceof ProductsListFragment);
		assertEquals("Food", f.getActionBarTitle());
		assertEquals(Arrays.asList("[#]", "Cherry Deluxe"), rows(list(f)));
		// With no categories at all, the plain products link opens the list of all three products.
		sql("DELETE FROM productCategories");
		f = openProducts(a, "");
		assertTrue(f instanceof ProductsListFragment);
		assertEquals(Arrays.asList("[#]", "Cherry Deluxe", "[A]", "Apple|Acme", "[B]", "Banana|Bolt Inc"), rows(list(f)));
	}

	@Test
	public void searchMatchesNameDescriptionAndHandoutTitlesAndCancelStops() {
		rows().close();
		sql("DELETE FROM productCategories");
		ScreenRendererActivity a = TestData.startLauncher(null);
		ProductsListFragment f = (ProductsListFragment) openProducts(a, "");
		String[][] cases = {{"cherry", "Cherry Deluxe"}, {"crisp", "Apple|Acme"}, {"spec", "Banana|Bolt Inc"}};
		for (String[] c : cases) {
			f.etSearchText.setText(c[0]);
			TestData.settle();
			List<String> r = rows(list(f));
			// subList(1) skips the section header that precedes each single match.
			assertEquals(c[0], Arrays.asList(c[1]), r.subList(1, r.size()));
		}
		f.etSearchText.setText("nothing like it");
		TestData.settle();
		// No match leaves no header row either.
		assertEquals(0, list(f).getAdapter().getCount());
		// cancel: the running search is dropped, and so is the one the typing would start
		f.etSearchText.setText("apple");
		// Starts a search directly, so the cancel button is visible when it is clicked.
		f.filterList();
		assertEquals(View.VISIBLE, f.searchCancel.getVisibility());
		f.searchCancel.performClick();
		TestData.settle();
		assertEquals(0, list(f).getAdapter().getCount());
		assertEquals(View.GONE, f.searchProgress.getVisibility());
		assertEquals(View.VISIBLE, f.searchHelp.getVisibility());
	}

	@Test
	public void starTogglesTheBookmarkAndTheFilterShowsBookmarks() {
		rows().close();
		sql("DELETE FROM productCategories");
		ScreenRendererActivity a = TestData.startLauncher(null);
		final List<String> updated = new ArrayList<String>();
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updated.add(intent.getStringExtra("id"));
			}
		}, new IntentFilter("productUpdated"));
		ProductsListFragment f = (ProductsListFragment) openProducts(a, "");
		ListView lv = list(f);
		// Position 5 is Banana's row: [#], Cherry, [A], Apple, [B], Banana.
		View star = lv.getAdapter().getView(5, null, lv).findViewById(com.facebook.android.R.id.button);
		star.performClick();
		TestData.settle();
		assertTrue(UserDatabase.isProductBookmarked(ctx, "p2"));
		// Toggling the star sends a productUpdated broadcast with the product's id.
		assertEquals(Arrays.asList("p2"), updated);
		assertEquals("Bookmarked", star.getContentDescription());
		assertEquals(Arrays.asList("p2"), f.bookmarked);
		f.filterMenuItem.performClick();
		TestData.settle();
		assertTrue(f.filterFavorites);
		assertEquals(Arrays.asList("[B]", "Banana|Bolt Inc"), rows(list(f)));
		// In the bookmark-only list, Banana sits at position 1, after its header.
		star = list(f).getAdapter().getView(1, null, lv).findViewById(com.facebook.android.R.id.button);
		star.performClick();
		TestData.settle();
		assertTrue(!UserDatabase.isProductBookmarked(ctx, "p2"));
		assertEquals("Not bookmarked", star.getContentDescription());
		f.filterMenuItem.performClick();
		TestData.settle();
		// With the filter off, all six rows return.
		assertEquals(6, list(f).getAdapter().getCount());
		assertTrue(f.bookmarked.isEmpty());
	}

	@Test
	public void detailShowsNameDescriptionExhibitorAndImage() {
		rows().close();
		ScreenRendererActivity a = TestData.startLauncher(null);
		TimedFragment f = openProducts(a, "?category1=Devices&category2=Monitors&category3=Wide");
		tap(list(f), "Apple");
		TimedFragment d = top(a);
		assertTrue(d instanceof ProductDetailFragment);
		assertEquals("Apple", d.getActionBarTitle());
		String html = shadowOf((WebView) d.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("a crisp screen") && html.contains("Exhibitor: Acme") && html.contains("http://img.example/p1.png"));
	}

	@Test
	public void handleProductActionBranches() {
		HashMap<String, String> p = new HashMap<String, String>();
		// An empty show database gives no fragment at all.
		assertNull(ProductsListFragment.handleProductAction(ctx, p));
		sql("INSERT INTO products (serverId, name) VALUES ('p9', 'Lone')");
		// A product with no categories gives the plain list.
		assertTrue(ProductsListFragment.handleProductAction(ctx, p) instanceof ProductsListFragment);
		rows().close();
		// Once categories exist, the top level is a category screen.
		assertTrue(ProductsListFragment.handleProductAction(ctx, p) instanceof ProductCategoryFragment);
		p.put("category1", "Devices");
		assertTrue(ProductsListFragment.handleProductAction(ctx, p) instanceof ProductCategoryFragment);
		p.put("category2", "Cables");
		// Devices/Cables has no deeper level, so the list opens with the path as its categories
		// argument.
		TimedFragment leaf = ProductsListFragment.handleProductAction(ctx, p);
		assertTrue(leaf instanceof ProductsListFragment);
		assertEquals(Arrays.asList("Devices", "Cables"), leaf.getArguments().getSerializable("categories"));
		p.put("category2", "Monitors");
		p.put("category3", "Wide");
		// A full three-level path always opens the list.
		assertTrue(ProductsListFragment.handleProductAction(ctx, p) instanceof ProductsListFragment);
	}

	@Test
	public void getCategoriesGivesDistinctSortedNamesUnderThePath() {
		SQLiteDatabase db = rows();
		// An empty category2 keeps "apps" at the top level, but names(["apps"]) below is empty, so
		// blank names are left out.
		TestData.insert(db, "productCategories", "productId", "p3", "category1", "apps", "category2", "");
		TestData.insert(db, "productCategories", "productId", "p3", "category1", "Devices", "category2", "Monitors", "category3", "curved");
		// Wide under Food must not show up under Devices.
		TestData.insert(db, "productCategories", "productId", "p3", "category1", "Food", "category2", "Wide", "category3", "Wide");
		// The sort ignores case: "apps" comes before "Devices", although plain character order
		// would put "D" first.
		assertEquals(Arrays.asList("apps", "Devices", "Food"), names(new ArrayList<String>()));
		assertEquals(Arrays.asList("Cables", "Monitors"), names(Arrays.asList("Devices")));
		// "curved" is sorted before "Wide" for the same reason.
		assertEquals(Arrays.asList("curved", "Wide"), names(Arrays.asList("Devices", "Monitors")));
		assertEquals(new ArrayList<String>(), names(Arrays.asList("apps")));
		assertEquals(new ArrayList<String>(), names(Arrays.asList("Devices", "Cables")));
		db.close();
	}

	List<String> names(List<String> path) {
		List<String> out = new ArrayList<String>();
		for (ProductCategory c : ProductCategoryFragment.getCategories(ctx, path)) {
			out.add(c.name);
		}
		return out;
	}
}
