/*
 * onCreateView builds a FrameLayout holding the list and a centered empty text. onActivityCreated
 * runs search on a worker thread, then sets the empty text and the adapter on the main thread.
 * search gets the terms from BooleanSearch and, through find, queries each table for rows where
 * any listed column matches. Rows become maps tagged with a "kind", which onItemClick reads to
 * choose the screen to open.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * "Search across all data" (arg query): the events, products, exhibitors, people and documents
 * whose text matches the query (BooleanSearch: AND, OR, "quoted"), one section each. A tap opens
 * the item's detail; a document opens through the documents link.
 */
public class SearchResultsFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	String query;
	ListView list;
	TextView empty;

	public SearchResultsFragment() {
		fragmentTag = "SearchResultsFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(activity);
		list = new ListView(activity);
		empty = new TextView(activity);
		empty.setGravity(Gravity.CENTER);
		root.addView(list);
		root.addView(empty);
		// Until the adapter arrives the empty text is blank, so no "No Results" shows while
		// searching.
		list.setEmptyView(empty);
		parentView = root;
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		query = getArguments().getString("query");
		setActionBarTitle(SyncEngine.localizeString(activity, "Search") + ": " + query);
		list.setOnItemClickListener(this);
		new AsyncTask<Void, Void, SeparatedListAdapter>() {
			@Override
			protected SeparatedListAdapter doInBackground(Void... params) {
				return search();
			}

			@Override
			protected void onPostExecute(SeparatedListAdapter adapter) {
				// Set only once the search is done, so the message appears just for a finished
				// search with no rows.
				empty.setText(SyncEngine.localizeString(activity, "No Results"));
				list.setAdapter(adapter);
			}
		}.execute();
	}

	SeparatedListAdapter search() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		BooleanSearch search = new BooleanSearch(activity);
		search.setSearchString(query);
		// A query that yields no terms returns the empty adapter without touching the database.
		if (search.getQueryParams().length == 0) {
			return adapter;
		}
		ArrayList<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();
		// Only listed events are searched; the select ends in AND so find's condition group
		// follows it.
		QueryResults c = find(search, "SELECT serverId, title, date, duration, locationDescription FROM events WHERE unlisted = 0 AND",
				"date, sortText", "title", "description", "locationDescription");
		while (c.moveToNext()) {
			// Events are built by eventRow from date and duration as numbers, other kinds by row.
			HashMap<String, String> row = SessionRowAdapter.eventRow(activity, c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getString(4), true);
			row.put("kind", "event");
			events.add(row);
		}
		addSection(adapter, "Events", events);
		addSection(adapter, "Products", rows(find(search, "SELECT serverId, name, NULL FROM products WHERE",
				"sortText, UPPER(name)", "name", "description"), "product"));
		addSection(adapter, "Exhibitors", rows(find(search, "SELECT serverId, name, boothNumbers FROM exhibitors WHERE",
				"UPPER(name)", "name", "description"), "exhibitor"));
		addSection(adapter, "People", rows(find(search, "SELECT serverId, name, title FROM persons WHERE",
				"UPPER(name)", "name", "title", "companyName", "bio"), "person"));
		addSection(adapter, "Documents", rows(find(search, "SELECT serverId, name, NULL FROM documents WHERE",
				"sortText, UPPER(name)", "name"), "document"));
		return adapter;
	}

	/**
	 * Rows of select (ending in WHERE or AND) where any of the columns matches.
	 */
	QueryResults find(BooleanSearch search, String select, String order, String... columns) {
		String[] terms = search.getQueryParams();
		ArrayList<String> params = new ArrayList<String>();
		// All column conditions sit inside one parenthesis group, so the OR between them cannot
		// escape the select's own WHERE or AND.
		StringBuilder sql = new StringBuilder(select).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sql.append(" OR ");
			}
			sql.append("(").append(search.getQuery("UPPER(" + columns[i] + ")")).append(")");
			// The bind list must follow the placeholders in order, so the terms are added once per
			// column: terms [A, B] over name and description give A, B, A, B.
			Collections.addAll(params, terms);
		}
		// order is appended as raw SQL after the group.
		sql.append(") ORDER BY ").append(order);
		return FMDatabase.getDatabase(activity).rawQuery(sql.toString(), params.toArray(new String[params.size()]));
	}

	ArrayList<HashMap<String, String>> rows(QueryResults c, String kind) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		while (c.moveToNext()) {
			HashMap<String, String> row = SessionRowAdapter.row(c.getString(0), c.getString(1), c.getString(2));
			row.put("kind", kind);
			rows.add(row);
		}
		return rows;
	}

	void addSection(SeparatedListAdapter adapter, String title, ArrayList<HashMap<String, String>> rows) {
		// A kind with no matches gets no section, so no header shows without rows under it.
		if (!rows.isEmpty()) {
			adapter.addSection(SyncEngine.localizeString(activity, title), new SessionRowAdapter(activity, rows));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		HashMap<String, String> row = (HashMap<String, String>) parent.getItemAtPosition(pos);
		String kind = row.get("kind");
		// A document opens through the documents link with its id encoded, so an id with & or
		// spaces reaches the launcher intact.
		if (kind.equals("document")) {
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://documents?id=" + Uri.encode(row.get("id"))), this);
			return;
		}
		TimedFragment f;
		if (kind.equals("event")) {
			f = new EventDetailFragment();
		} else if (kind.equals("product")) {
			f = new ProductDetailFragment();
		} else if (kind.equals("exhibitor")) {
			f = new ExhibitorDetailFragment();
		} else {
			f = new PersonDetailFragment();
		}
		Bundle args = new Bundle();
		args.putString("id", row.get("id"));
		f.setArguments(args);
		addFragment(f);
	}
}
