/*
 * Loads one product by the "id" argument, joined to its exhibitor, and hands name, image URL,
 * description and a labelled exhibitor name to DetailPage.show.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.DataClasses.QueryResults;

/**
 * A product (arg "id" = serverId): name, image, description and its exhibitor's name.
 */
public class ProductDetailFragment extends SimpleWebTextFragment {

	public ProductDetailFragment() {
		fragmentTag = "ProductDetailFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String id = getArguments().getString("id");
		setTimedId(id);
		setTimedAction("Product Detail");
		// The label is bound as the first parameter and the id as the second, matching the
		// placeholder order; with no matching exhibitor the LEFT JOIN leaves e.name NULL and the
		// concatenation is NULL too, not a bare label.
		QueryResults r = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT p.name, p.imageUrl, p.description, ? || e.name FROM products p"
				+ " LEFT JOIN exhibitors e ON e.serverId = p.exhibitorId WHERE p.serverId = ?",
				new String[] {SyncEngine.localizeString(activity, "Exhibitor") + ": ", id});
		// No matching product leaves the page unfilled.
		if (r.moveToFirst()) {
			DetailPage.show(this, r.getString(0), r.getString(1), r.getString(2), r.getString(3));
		}
	}
}
