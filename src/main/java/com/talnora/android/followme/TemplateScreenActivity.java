package com.talnora.android.followme;

import android.os.Bundle;

/**
 * The template screen: shows the theme template named by the `name` extra (opened by
 * `<urlscheme>://template?name=…`).
 */
public class TemplateScreenActivity extends FMTemplateTheme {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String name = getIntent().getStringExtra("name");
		onCreate(savedInstanceState, name);
		defaultBar.setTitle(SyncEngine.localizeString(this, name));
		if (tpl != null) {
			finishParsingTemplate();
		}
	}
}
