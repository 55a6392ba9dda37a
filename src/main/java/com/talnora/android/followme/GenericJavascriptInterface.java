package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The page scripts' "Android" object: Android.launchUri(url) opens an app link or another URL as
 * the app's own links do.
 */
public class GenericJavascriptInterface {
	protected final Activity activity;
	protected final WebView webView;

	public GenericJavascriptInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/** Called on the WebView's script thread; the screen change runs on the UI thread. */
	@JavascriptInterface
	public void launchUri(final String uri) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PanesURILauncher.launchUri(activity, Uri.parse(uri), null);
			}
		});
	}
}
