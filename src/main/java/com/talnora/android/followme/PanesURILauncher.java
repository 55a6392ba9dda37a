/*
 * Dispatches a link to a screen or an action. A context that is not a PanesActivity hands the link
 * to FMUriLauncher. A link of another scheme, or one without a host, goes to ACTION_VIEW.
 * Otherwise the lowercased host picks a branch that either builds a fragment, pushed through the
 * activity's addFragment afterwards, or acts directly without pushing anything. Unknown hosts also
 * go to ACTION_VIEW.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;

import java.util.HashMap;
import java.util.Locale;

/**
 * Opens the app's links, `<urlscheme>://<host>?<params>`, in a panes activity: the host names the
 * screen, the query parameters are its arguments. Other links go to an outside app (ACTION_VIEW).
 */
public class PanesURILauncher {

	public static void launchUri(Context ctx, Uri uri, Fragment current) {
		launchUri(ctx, uri, null, current);
	}

	/**
	 * secondaryId is used only by the FMUriLauncher hand-off and by the template host.
	 */
	public static void launchUri(Context ctx, Uri uri, String secondaryId, Fragment current) {
		if (!(ctx instanceof PanesActivity)) {
			FMUriLauncher.launchUri(ctx, uri, secondaryId);
			return;
		}
		PanesActivity activity = (PanesActivity) ctx;
		// The scheme is compared without regard to case against the app's configured scheme.
		if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase(SyncEngine.urlscheme(ctx)) || uri.getHost() == null) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// For a repeated key getQueryParameter gives the first decoded value, so ?id=7&id=8 keeps
		// only "7".
		for (String key : uri.getQueryParameterNames()) {
			params.put(key, uri.getQueryParameter(key));
		}
		Bundle args = new Bundle();
		Fragment f = null;
		// Lowercasing with Locale.US keeps "EVENTS" matching "events" whatever the device locale.
		String host = uri.getHost().toLowerCase(Locale.US);
		if (host.equals("events")) {
			f = EventsListFragment.handleEventsFragmentAction(ctx, params);
		} else if (host.equals("event")) {
			f = EventsListFragment.handleEventFragmentAction(ctx, params);
		} else if (host.equals("products")) {
			f = ProductsListFragment.handleProductAction(ctx, params);
		} else if (host.equals("documents")) {
			// Only these three keys reach the documents screen; absent ones are left out of the
			// bundle rather than stored as null.
			for (String key : new String[] {"type", "category", "id"}) {
				if (params.containsKey(key)) {
					args.putString(key, params.get(key));
				}
			}
			f = new ShowDocumentsFragment();
			f.setArguments(args);
		} else if (host.equals("favorites")) {
			f = new FavoritesListFragment();
		} else if (host.equals("qrhistory")) {
			f = new QRHistoryFragment();
		} else if (host.equals("scan")) {
			// The capture screen opened from a link has both smart-source scanning and leads
			// capture turned off.
			args.putBoolean("allowSmartSourceScan", false);
			args.putBoolean("leadsCapture", false);
			f = new ActivityCaptureFragment();
			f.setArguments(args);
		} else if (host.equals("leads")) {
			f = new CaptureLeadsFragment();
		} else if (host.equals("handout")) {
			// The PDF viewer takes over and f stays null; a missing id or type is passed as null.
			PDFViewer.handlePDFAction(ctx, params.get("id"), params.get("type"));
		} else if (host.equals("featureunlock")) {
			FeatureUnlockFragment unlock = new FeatureUnlockFragment();
			args.putString("feature", params.get("feature"));
			unlock.setArguments(args);
			// The unlock dialog uses the activity's framework fragment manager, not the support
			// one that holds the panes.
			unlock.setActivity(activity);
			unlock.show(activity.getFragmentManager(), "FeatureUnlockFragment");
		} else if (host.equals("backup")) {
			EmergencyBackup.createEmergencyBackup(ctx);
		} else if (host.equals("screen")) {
			f = ScreenRendererFragment.newInstance(params.get("name"));
		} else if (host.equals("template")) {
			// coming back from the app's own screen is no return to the foreground: no splash
			activity.disableSplashScreen();
			ctx.startActivity(new Intent(ctx, TemplateScreenActivity.class)
					.putExtra("name", params.get("name"))
					.putExtra("secondaryId", secondaryId));
		} else if (host.equals("search")) {
			args.putString("query", params.get("query"));
			f = new SearchResultsFragment();
			f.setArguments(args);
		} else if (host.equals("map")) {
			args.putString("from", params.get("from"));
			args.putString("to", params.get("to"));
			f = new AcceleratedMapWrapperFragment();
			f.setArguments(args);
		} else {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		// f is null for the hosts that act directly and for unknown hosts, so nothing is pushed
		// for them.
		if (f != null) {
			// With a calling fragment, the new one is added relative to it.
			if (current != null) {
				activity.addFragment(current, f);
			} else {
				activity.addFragment(f);
			}
		}
	}
}
