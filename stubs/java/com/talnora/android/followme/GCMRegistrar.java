// Stand-in for the push service client (no push service here); see the class comment.
package com.talnora.android.followme;

import android.content.Context;

/**
 * STAND-IN for Google's GCM client (GCMRegistrar). There is no push service here: the device and
 * manifest checks pass, no registration id is ever issued (getRegistrationId returns ""),
 * register does nothing and the app is never registered.
 */
public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context ctx) {
	}

	public static void checkManifest(Context ctx) {
	}

	public static String getRegistrationId(Context ctx) {
		return "";
	}

	public static void register(Context ctx, String... senderIds) {
	}

	public static boolean isRegistered(Context ctx) {
		return false;
	}

	public static void onDestroy(Context ctx) {
	}
}
