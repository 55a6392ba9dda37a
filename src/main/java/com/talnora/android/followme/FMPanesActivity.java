package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;

/**
 * The app's panes activity. Its statics tell the open screens that something changed, through
 * local broadcasts (any thread, any context); the getters hand the bar modules to the screens.
 */
public abstract class FMPanesActivity extends PanesActivity {

	public DefaultModule getDefaultBar() {
		return defaultBar;
	}

	/** The right pane's bar on panes tablets, else null. */
	public DefaultModule getSecondaryDefaultBar() {
		return secondaryDefaultBar;
	}

	public QuickAccessModule getQuickAccessBar() {
		return quickAccessBar;
	}

	public static void onEventDateSelectionChanged(Context ctx, int dateSelectionIndex) {
		send(ctx, new Intent("eventsDateSelectionChanged").putExtra("dateSelectionIndex", dateSelectionIndex));
	}

	public static void onEventBookmarkToggled(Context ctx, String id) {
		send(ctx, new Intent("eventUpdated").putExtra("id", id));
	}

	public static void onAbstractBookmarkToggled(Context ctx, String id, Object unused) {
		send(ctx, new Intent("abstractUpdated").putExtra("id", id));
	}

	public static void onPersonBookmarkToggled(Context ctx, String id) {
		send(ctx, new Intent("personUpdated").putExtra("id", id));
	}

	public static void onExhibitorUpdated(Context ctx) {
		send(ctx, new Intent("exhibitorUpdated"));
	}

	public static void onProductUpdated(Context ctx, String id) {
		send(ctx, new Intent("productUpdated").putExtra("id", id));
	}

	/** Called by the download worker when the device is full. */
	public static void onOutOfSpace(final Context ctx) {
		TimedFragment.runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "outOfSpace", "There is not enough free space on this device to download the file."), Toast.LENGTH_LONG).show();
			}
		});
	}

	private static void send(Context ctx, Intent intent) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
}
