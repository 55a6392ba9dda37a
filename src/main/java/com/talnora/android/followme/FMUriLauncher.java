package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links where there is no panes activity: the app's links go to the launcher activity
 * (which hands them to PanesURILauncher), except qrhistory, which has its own activity; other
 * links (http, mailto) go to an outside app.
 */
public class FMUriLauncher {

	public static void launchUri(Context ctx, Uri uri) {
		launchUri(ctx, uri, null);
	}

	public static void launchUri(Context ctx, Uri uri, String secondaryId) {
		Intent intent;
		if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(SyncEngine.urlscheme(ctx))) {
			if ("qrhistory".equalsIgnoreCase(uri.getHost())) {
				intent = new Intent(ctx, QRHistory.class);
			} else {
				intent = new Intent(ctx, ScreenRendererActivity.class);
				intent.setData(uri);
				intent.putExtra("secondaryId", secondaryId);
				// back to the running launcher, which gets the link in onNewIntent
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
}
