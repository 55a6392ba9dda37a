/*
 * newInstance stores the screen name and gives the dashboard its own tag. onCreateView sets up the
 * WebView with JavaScript, file access and the "Android" bridge, and routes every non-file link
 * away from it. onActivityCreated reads the name, sets the title and calls render; for the
 * dashboard it also asks a hosting ScreenRendererInterface activity to register for GCM. render
 * builds the HTML on a worker thread and loads it on the main thread.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.ci2017peds.R;

/**
 * Shows a Screen of the show (argument `name`, default "dashboard") rendered by
 * ScreenRenderEngine. Its links go to PanesURILauncher: the app's own links open screens, others
 * (http, mailto) an outside app.
 */
public class ScreenRendererFragment extends TimedFragment {
	public static final String TAG = "ScreenRendererFragment";
	public static final String DASHBOARD = "dashboard";

	public interface ScreenRendererInterface {
		void registerForGCM();
	}

	private WebViewMod webView;
	private String name;

	public ScreenRendererFragment() {
		fragmentTag = TAG;
	}

	/** The dashboard is tagged ScreenRendererFragment_dashboard, other screens ScreenRendererFragment. */
	public static ScreenRendererFragment newInstance(String name) {
		ScreenRendererFragment f = new ScreenRendererFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		f.setArguments(args);
		if (DASHBOARD.equals(name)) {
			// ScreenRendererActivity.reloadDashboard finds the dashboard by this exact tag.
			f.fragmentTag = TAG + "_" + DASHBOARD;
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
		webView = (WebViewMod) parentView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// file: URLs load inside the WebView, so pages and assets relative to the base URL
				// stay here; true for every other URL stops the WebView from loading it after the
				// hand-off.
				if (url.startsWith("file:")) {
					return false;
				}
				PanesURILauncher.launchUri(activity, Uri.parse(url), ScreenRendererFragment.this);
				return true;
			}
		});
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs arguments set, as newInstance does; a fragment built with the bare constructor has
		// none.
		name = getArguments().getString("name", DASHBOARD);
		setTimedId(name);
		setTimedAction("Screen");
		if (DASHBOARD.equals(name)) {
			// The dashboard is titled with the app's label, other screens with their localized
			// name.
			setActionBarTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
		} else {
			setActionBarTitle(SyncEngine.localizeString(activity, name));
		}
		render();
		if (DASHBOARD.equals(name) && activity instanceof ScreenRendererInterface) {
			((ScreenRendererInterface) activity).registerForGCM();
		}
	}

	/** (Re)renders the screen off the main thread and loads it. */
	void render() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The engine runs off the main thread; its null result stands for a screen it
				// could not render.
				return new ScreenRenderEngine(activity).render(name, null);
			}

			@Override
			protected void onPostExecute(String html) {
				if (html == null) {
					html = "<html><body><p>" + SyncEngine.localizeString(activity, "This screen is not available.") + "</p></body></html>";
				}
				// The assets folder is the base URL, so relative links and resources in the HTML
				// resolve to files under android_asset.
				webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
			}
		}.execute();
	}
}
