package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar drawn at the top of the screen: a stack of modules, each laid out under its anchor.
 */
public class FlexibleActionBarView extends RelativeLayout {
	private final List<ActionBarModule> modules = new ArrayList<ActionBarModule>();

	public FlexibleActionBarView(Context context) {
		super(context);
	}

	public int getModuleCount() {
		return modules.size();
	}

	public void addModule(ActionBarModule module) {
		modules.add(module);
		View v = module.getModuleView();
		if (v.getLayoutParams() == null) {
			v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		addView(v);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
}
