package com.talnora.android.followme;

import android.content.Context;

import java.io.File;

/**
 * The app's folder on external storage, which may be missing (the caller falls back).
 */
public class WeakExternalStorage {

	public static File getExternalStorage(Context ctx) {
		return ctx.getExternalFilesDir(null);
	}
}
