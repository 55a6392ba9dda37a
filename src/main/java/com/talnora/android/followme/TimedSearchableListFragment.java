package com.talnora.android.followme;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.ci2017peds.R;

import org.json.JSONObject;

/**
 * A list screen with a search box above it. Typing filters the list after a pause (the list
 * metrics give the minimum length and the delay), the keyboard's search key filters at once, and
 * the cancel button stops a running search. Subclasses build their rows in filterList.
 */
public abstract class TimedSearchableListFragment extends TimedFragment {
	protected EditText etSearchText;
	protected View searchLayout;
	protected View searchProgress;
	protected View searchCancel;
	protected View searchHelp;
	/** Section keys while a subclass groups its rows. */
	protected String currentSection;
	protected String previousSection;

	private final Handler handler = new Handler();
	private boolean ignoreTextChange;
	private final Runnable filterRunnable = new Runnable() {
		@Override
		public void run() {
			filterList();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = onCreateView(inflater, container, savedInstanceState, R.layout.searchable_list);
		etSearchText = (EditText) v.findViewById(R.id.searchText);
		searchLayout = v.findViewById(R.id.search_layout);
		searchProgress = v.findViewById(R.id.searchProgress);
		searchCancel = v.findViewById(R.id.search_cancel_button);
		searchHelp = v.findViewById(R.id.search_help_button);
		getListView().setEmptyView(v.findViewById(android.R.id.empty));
		return v;
	}

	public abstract void filterList();

	/** Stops waiting for a search and shows the help button again. */
	public void cancelSearch() {
		handler.removeCallbacks(filterRunnable);
		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
		searchHelp.setVisibility(View.VISIBLE);
	}

	/** Empties the box and filters once (posted, so the caller can finish its setup first). */
	public void resetSearchText() {
		ignoreTextChange = true;
		etSearchText.setText("");
		ignoreTextChange = false;
		handler.removeCallbacks(filterRunnable);
		handler.post(filterRunnable);
	}

	public String getFilterText() {
		return etSearchText.getText().toString();
	}

	public void setSearchBoxHint(String hint) {
		etSearchText.setHint(hint);
	}

	/** Styles the search bar and the list from the list metrics, and wires the search. */
	public void initSearchUI(JSONObject metrics) {
		ListUtils.applySearchBarMetrics(activity, (LinearLayout) findViewById(R.id.search_bar));
		JSONObject row = metrics != null ? metrics.optJSONObject("row") : null;
		JSONObject separator = row != null ? row.optJSONObject("separator") : null;
		if (separator != null) {
			getListView().setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
			getListView().setDividerHeight(separator.optInt("thickness", 1));
		}
		((TextView) searchCancel).setText(SyncEngine.localizeString(activity, "Cancel"));
		etSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (ignoreTextChange) {
					return;
				}
				handler.removeCallbacks(filterRunnable);
				int length = s.toString().trim().length();
				if (length == 0 || length >= ListUtils.getSearchAutoStartLength(activity)) {
					handler.postDelayed(filterRunnable, ListUtils.getSearchAutoStartDelay(activity));
				}
			}
		});
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					handler.removeCallbacks(filterRunnable);
					filterList();
					return true;
				}
				return false;
			}
		});
		searchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSearch();
			}
		});
	}

	public void setEmptyText(String text) {
		((TextView) findViewById(android.R.id.empty)).setText(text);
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public void hideSearchUI() {
		findViewById(R.id.search_bar).setVisibility(View.GONE);
		findViewById(R.id.searchbar_separator).setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
	}

	public void resetPreviousSection() {
		previousSection = null;
	}

	public boolean isListItemInNewSection() {
		return previousSection != null && !previousSection.equals(currentSection);
	}

	/** Title of the section just finished (previousSection). */
	public String getSectionTitle() {
		return previousSection;
	}
}
