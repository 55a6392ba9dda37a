package com.talnora.android.followme.DataTypes;

import android.content.Context;

import java.util.Locale;

/**
 * A list item sorted by sortText, then by name (both case-insensitive, nulls last). Its section is
 * the uppercase first letter of its sort key (sortText, else name), or "#".
 */
public class SortableListData implements Comparable<SortableListData> {
	public String name;
	public String sortText;

	public SortableListData(Context ctx) {
	}

	public String getSection() {
		String key = (sortText != null && sortText.length() > 0) ? sortText : name;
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
		int result = compare(sortText, other.sortText);
		return result != 0 ? result : compare(name, other.name);
	}

	private static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		return a.compareToIgnoreCase(b);
	}
}
