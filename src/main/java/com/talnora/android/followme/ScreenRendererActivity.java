package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: the dashboard screen at the root, and the screen of a link the app is started
 * with (the intent's data) on top of it.
 */
public class ScreenRendererActivity extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			addFirstPanesFragment(ScreenRendererFragment.newInstance(ScreenRendererFragment.DASHBOARD));
			launchIntentUri(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		launchIntentUri(intent);
	}

	private void launchIntentUri(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			PanesURILauncher.launchUri(this, uri, intent.getStringExtra("secondaryId"), getActiveFragment());
		}
	}

	/** Renders the dashboard again, if it is shown in ctx. */
	public static void reloadDashboard(Context ctx) {
		if (ctx instanceof FragmentActivity) {
			Fragment f = ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
			if (f instanceof ScreenRendererFragment && f.isAdded() && f.getView() != null) {
				((ScreenRendererFragment) f).render();
			}
		}
	}
}
