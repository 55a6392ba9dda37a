/*
 * Merges several section adapters into one flat list, with a header row at the start of each
 * section. Every position lookup walks the sections in order and subtracts each section's size
 * (its items plus one header) until the position falls inside a section. Offset 0 there is the
 * header, and any other offset is item (offset - 1) of that section. Item view types are shifted
 * so that each section gets its own block after the header type.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.ci2017peds.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins section adapters into one list, each under a header row. Headers have their own view
 * type and are not clickable; getItem of a header gives its title. It may be built off the UI
 * thread: views are made only in getView.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;

	private final Context ctx;
	private final List<String> titles = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();
	private int highlightSection = -1;
	private int highlightColor;
	private ColorStateList headerTextColors;

	public SeparatedListAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	/** The header of that section (0-based) is drawn in color. */
	public void setHighlightSection(int section, int color) {
		highlightSection = section;
		highlightColor = color;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter a : sections) {
			// Each section contributes its items plus one header row, so sections of 3 and 0 items
			// give 4 + 1 = 5 rows.
			count += a.getCount() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter a = sections.get(s);
			// Worked case: with sections of 3 and 2 items, position 5 is not inside the first
			// section (size 4) and becomes 1, which is item 0 of the second section.
			int size = a.getCount() + 1;
			if (position == 0) return titles.get(s);
			if (position < size) return a.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The header type comes first, then the sum of the sections' type counts; this total must
		// cover every offset that getItemViewType produces.
		int count = 1;
		for (Adapter a : sections) {
			count += a.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter a : sections) {
			int size = a.getCount() + 1;
			if (position == 0) return TYPE_HEADER;
			if (position < size) {
				int t = a.getItemViewType(position - 1);
				// Negative types, such as IGNORE_ITEM_VIEW_TYPE, pass through unshifted. Other
				// types move past the header type and earlier sections' types; type 0 of a second
				// section after a section with 2 types becomes 3.
				return t < 0 ? t : type + t;
			}
			position -= size;
			type += a.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Adapter a : sections) {
			int size = a.getCount() + 1;
			if (position == 0) return false;
			// A plain Adapter has no isEnabled, so its items count as enabled.
			if (position < size) return !(a instanceof ListAdapter) || ((ListAdapter) a).isEnabled(position - 1);
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter a = sections.get(s);
			int size = a.getCount() + 1;
			if (position == 0) return getHeaderView(s, convertView);
			if (position < size) return a.getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}

	private View getHeaderView(int section, View convertView) {
		View header = convertView;
		if (header == null) {
			header = ListUtils.getListSeparator(ctx);
			ListUtils.setMetricBackground(ctx, header, "section-header");
		}
		TextView title = (TextView) header.findViewById(R.id.list_header_title);
		// Captured from the first header before any highlight is applied, so a recycled
		// highlighted header can get its normal colors back.
		if (headerTextColors == null) {
			headerTextColors = title.getTextColors();
		}
		title.setText(titles.get(section));
		if (section == highlightSection) {
			title.setTextColor(highlightColor);
		} else {
			title.setTextColor(headerTextColors);
		}
		return header;
	}
}
