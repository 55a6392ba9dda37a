package com.talnora.android.followme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rollbar.android.Rollbar;

/**
 * The application: sets up the image loader once for every screen, reports silent exceptions
 * and tracks which of its activities is in the foreground.
 */
public class FMApplication extends Application {
	private static final String TAG = "FMApplication";

	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			DisplayImageOptions defaults = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
			loader.init(new ImageLoaderConfiguration.Builder(this)
					.discCache(new UnlimitedDiscCache(StorageUtils.getCacheDirectory(this)))
					.defaultDisplayImageOptions(defaults)
					.build());
		}
	}

	/** Logs the exception and hands it to Rollbar (which only logs, as it is not initialised). Never throws; any thread. */
	public static void handleSilentException(Throwable t) {
		try {
			Log.e(TAG, "Handled exception", t);
			Rollbar.reportException(t);
		} catch (Throwable ignored) {
			// reporting must never fail the caller
		}
	}

	public static synchronized void activityStopped(Activity activity) {
		if (activity == currentActivity) {
			currentActivity = null;
		}
	}

	public static synchronized void activityResumed(Activity activity, boolean foreground) {
		currentActivity = activity;
	}

	/** Whether some activity handles the action. */
	public static boolean isIntentAvailable(Context ctx, String action) {
		return !ctx.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
