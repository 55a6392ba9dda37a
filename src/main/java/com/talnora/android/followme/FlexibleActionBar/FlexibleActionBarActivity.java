package com.talnora.android.followme.FlexibleActionBar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnora.android.followme.Utils;
import com.talnora.android.followme.ci2017peds.R;

/**
 * An activity that draws its own bar: the window holds the bar (on panes tablets a second bar
 * for the right pane beside it) above a content area, and setContentView fills the content area.
 */
public abstract class FlexibleActionBarActivity extends FragmentActivity {
	protected FlexibleActionBarView actionBar;
	protected FlexibleActionBarView secondaryActionBar;
	private FrameLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		actionBar = new FlexibleActionBarView(this);
		if (Utils.isPanesTablet(this)) {
			secondaryActionBar = new FlexibleActionBarView(this);
			// both bars as tall as the taller one, the right one's title level with the left one's
			secondaryActionBar.setGravity(Gravity.BOTTOM);
			LinearLayout bars = new LinearLayout(this);
			bars.addView(actionBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			bars.addView(secondaryActionBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			root.addView(bars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			root.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		content = new FrameLayout(this);
		content.setId(R.id.fab_content);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(root);
	}

	@Override
	public void setContentView(int layoutResID) {
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		content.removeAllViews();
		content.addView(view, params);
	}
}
