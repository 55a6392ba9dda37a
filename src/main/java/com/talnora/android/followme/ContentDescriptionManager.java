/*
 * Gathers text parts in the order they are added and writes them to the target view's content
 * description joined by ", ".
 */
package com.talnora.android.followme;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a view's accessibility text from parts; complete() writes it to the view.
 */
public class ContentDescriptionManager {
	private final Context ctx;
	private final View target;
	private final List<String> parts = new ArrayList<String>();

	public ContentDescriptionManager(Context ctx, View target) {
		this.ctx = ctx;
		this.target = target;
	}

	public void add(String part) {
		// Null and empty parts are dropped so the joined text has no empty ", , " gaps.
		if (part != null && part.length() > 0) {
			parts.add(part);
		}
	}

	public void addBookmarked() {
		add(SyncEngine.localizeString(ctx, "Bookmarked"));
	}

	public void addNotBookmarked() {
		add(SyncEngine.localizeString(ctx, "Not bookmarked"));
	}

	public void complete() {
		// parts are kept after writing; call clear() before reusing this for another item, or the
		// old parts stay in front.
		target.setContentDescription(TextUtils.join(", ", parts));
	}

	public void clear() {
		parts.clear();
	}
}
