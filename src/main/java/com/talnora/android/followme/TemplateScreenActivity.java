package com.talnora.android.followme;

import android.os.Bundle;

/**
 * The template screen: shows the theme template named by the `name` extra (opened by
 * `<urlscheme>://template?name=…`). The show's templates are whole pages (their own main block,
 * like `primary`), so the template is rendered as it is, not inside the legacy header and footer
 * (which would nest a second main block and show an empty page).
 */
public class TemplateScreenActivity extends FMTemplateTheme {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String name = getIntent().getStringExtra("name");
		onCreate(savedInstanceState, name);
		tpl = getTemplate(this, null, name, null);
		defaultBar.setTitle(SyncEngine.localizeString(this, name));
		if (tpl != null) {
			finishParsingTemplate();
		}
	}
}
