package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsTheDashboardWithItsLinks() {
		ScreenRendererActivity activity = TestData.startLauncher(null);
		ScreenRendererFragment dashboard = (ScreenRendererFragment) activity.getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
		assertNotNull(dashboard);
		WebView web = (WebView) dashboard.getView().findViewById(com.talnora.android.followme.ci2017peds.R.id.webview);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("ci2017peds://events"));
		assertTrue(html, html.contains("ci2017peds://favorites"));
	}
}
