/*
 * Shows the HTML passed in the "text" argument in a transparent WebView with JavaScript and file
 * access turned on, and page scripts can reach a GenericJavascriptInterface as "Android". An
 * optional "title" argument sets the action bar title. onActivityCreated loads into the webView
 * field that onCreateView sets, so it must run after it. The progress hooks show a cancelable,
 * localized "Syncing" spinner.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.ci2017peds.R;

public class SimpleWebTextFragment extends TimedFragment {
	public final static String TAG = "SimpleWebTextFragment";
	protected WebView webView;
	
	public SimpleWebTextFragment() {
		fragmentTag = TAG;
	}
	
	protected int scrollPosition;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
		useCustomBackground = false;
		
		webView = (WebView)parentView.findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        Utils.enableWebviewDebugging(activity, webView);	
        
		return parentView;	
	}
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			if (extras.containsKey("title")) {
				defaultBar.setTitle(extras.getString("title"));
				
			}
			if (extras.containsKey("text")) {
				String html = extras.getString("text");
				// With a null base URL the page loads as about:blank, so relative links in the
				// HTML have nothing to resolve against.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}		
	}
	
	@Override
	protected void showProgressDialog () {
		// A new dialog is made only when none exists or the old one is no longer showing, so
		// repeated calls do not stack dialogs.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(activity, ShellUtils.localizeString(activity, "Syncing"), ShellUtils.localizeString(activity, "Please Wait"), true, true, new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
				
			});
			progressDialog.setCancelable(true);
		}
	}

	@Override
	protected void dismissProgressDialog () {
		// Checks isShowing so that calling this with no dialog, or after it was cancelled, does
		// nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}	

}
