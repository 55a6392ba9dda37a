package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's WebView type in layouts (R.id.webview of webview_no_actionbar and webview_dialog).
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
