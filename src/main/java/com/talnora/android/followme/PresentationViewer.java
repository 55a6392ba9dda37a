package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;

/**
 * Presentation slides of the sessions (table presentations).
 */
public class PresentationViewer {

	/**
	 * Starts the background download of each slide of the event into the image cache.
	 */
	public static void cachePresentationSlidesForEvent(Context ctx, String eventId) {
		QueryResults slides = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT url FROM presentations WHERE eventId = ? AND url IS NOT NULL", new String[] { eventId });
		while (slides.moveToNext()) {
			ImageCaching.cacheURL(ctx, slides.getString(0), null);
		}
	}
}
