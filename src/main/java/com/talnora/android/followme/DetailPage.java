package com.talnora.android.followme;

import android.text.TextUtils;

/**
 * The page the detail screens show in SimpleWebTextFragment's web view: an optional image, a
 * heading and one paragraph per non-empty line, every value HTML-encoded.
 */
final class DetailPage {

	private DetailPage() {
	}

	static void show(SimpleWebTextFragment f, String heading, String imageUrl, String... lines) {
		f.setActionBarTitle(heading);
		StringBuilder html = new StringBuilder("<html><body>");
		if (!TextUtils.isEmpty(imageUrl)) {
			html.append("<img style=\"max-width:40%\" src=\"").append(TextUtils.htmlEncode(imageUrl)).append("\"/>");
		}
		html.append("<h2>").append(encode(heading)).append("</h2>");
		for (String line : lines) {
			if (!TextUtils.isEmpty(line)) {
				html.append("<p>").append(encode(line)).append("</p>");
			}
		}
		f.webView.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "UTF-8", null);
	}

	private static String encode(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text).replace("\n", "<br/>");
	}
}
