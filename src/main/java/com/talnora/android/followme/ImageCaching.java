package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Local copies of remote images (theme resources, list images) in the cache folder "imageCache",
 * one file per URL, named by the URL's MD5. Any thread.
 */
public class ImageCaching {
	private static final String TAG = "ImageCaching";
	// Daemon threads: a pending download never keeps the process alive.
	private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageCaching");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Set<String> pending = new HashSet<String>();

	/**
	 * A file: Uri of the cached copy, or null when there is none yet. Callers pass false for the
	 * flag, which has no other value here.
	 */
	public static Uri localURLForURL(Context ctx, String url, boolean flag) {
		if (url == null) {
			return null;
		}
		File f = cacheFile(ctx, url);
		return f.length() > 0 ? Uri.fromFile(f) : null;
	}

	/**
	 * Downloads an http(s) URL into the cache in the background; other schemes (assets, files) are
	 * local already. The callback is not used (callers pass null).
	 */
	public static void cacheURL(Context ctx, final String url, Object callback) {
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			return;
		}
		synchronized (pending) {
			if (!pending.add(url)) {
				return;
			}
		}
		final File target = cacheFile(ctx, url);
		executor.execute(new Runnable() {
			public void run() {
				File tmp = new File(target.getPath() + ".part");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						if (conn.getResponseCode() / 100 != 2) {
							throw new java.io.IOException("HTTP " + conn.getResponseCode());
						}
						OutputStream out = new FileOutputStream(tmp);
						try {
							out.write(Utils.readAll(conn.getInputStream()));
						} finally {
							out.close();
						}
					} finally {
						conn.disconnect();
					}
					if (!tmp.renameTo(target)) {
						throw new java.io.IOException("Cannot write " + target);
					}
				} catch (Exception e) {
					tmp.delete();
					Log.w(TAG, "Caching " + url + " failed: " + e);
				} finally {
					synchronized (pending) {
						pending.remove(url);
					}
				}
			}
		});
	}

	private static File cacheFile(Context ctx, String url) {
		File dir = new File(ctx.getCacheDir(), "imageCache");
		dir.mkdirs();
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		return new File(dir, SecurityUtils.md5(url) + (ext == null || ext.length() == 0 ? "" : "." + ext));
	}
}
