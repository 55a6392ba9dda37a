package com.talnora.android.followme.DataTypes;

import android.content.Context;

import java.util.Locale;

/**
 * A list item sorted by its sort key (sortText, else name), then by name (both case-insensitive,
 * nulls last). Its section is the uppercase first letter of that key, or "#", so the sections
 * follow the order.
 */
public class SortableListData implements Comparable<SortableListData> {
	public String name;
	public String sortText;

	public SortableListData(Context ctx) {
	}

	private String sortKey() {
		return (sortText != null && sortText.length() > 0) ? sortText : name;
	}

	public String getSection() {
		String key = sortKey();
		if (key != null && key.trim().length() > 0) {
			char first = key.trim().charAt(0);
			if (Character.isLetter(first)) {
				return String.valueOf(first).toUpperCase(Locale.getDefault());
			}
		}
		return "#";
	}

	@Override
	public int compareTo(SortableListData other) {
		int result = compare(sortKey(), other.sortKey());
		return result != 0 ? result : compare(name, other.name);
	}

	private static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		return a.compareToIgnoreCase(b);
	}
}
