/*
 * Checks whether the device has a connected active network, either answering directly or
 * delivering the answer to a listener through TimedFragment.runOnMain.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Whether the device is online, from the ConnectivityManager.
 */
public class ConnectivityCheck {

	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	public interface ConnectivityStatusListener {
		void onConnectionDetermined(boolean connected, boolean captivePortal);
	}

	public static boolean isConnected(Context ctx) {
		NetworkInfo info = manager(ctx).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/** Calls back only when online. */
	public static void isConnected(Context ctx, final ConnectivityDeterminedListener listener) {
		if (isConnected(ctx)) {
			// Only the callback is posted; the connectivity check itself runs on the caller's
			// thread.
			TimedFragment.runOnMain(new Runnable() {
				public void run() {
					listener.onConnectionEstablished();
				}
			});
		}
	}

	/** Always calls back, on the UI thread; captivePortal is true when the network awaits a portal sign-in. */
	public static void isConnected(Context ctx, final ConnectivityStatusListener listener) {
		final boolean connected = isConnected(ctx);
		boolean portal = false;
		// getActiveNetwork needs API 23 (M), so older devices always report no captive portal.
		if (connected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ConnectivityManager cm = manager(ctx);
			NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
			// Capabilities can be null if the active network went away between the two calls; that
			// counts as no portal.
			portal = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
		}
		// Copied to a final local because the anonymous Runnable can only capture effectively
		// final values, and portal is reassigned.
		final boolean captivePortal = portal;
		TimedFragment.runOnMain(new Runnable() {
			public void run() {
				listener.onConnectionDetermined(connected, captivePortal);
			}
		});
	}

	private static ConnectivityManager manager(Context ctx) {
		return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
