package com.talnora.android.followme;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.ci2017peds.R;

import java.util.Map;

/**
 * A stand-alone screen (not a panes activity): the app's bar with a back icon, over two panes
 * (`leftFragment`, `rightFragment`; the right one is shown on tablets unless tabletModeEnabled is
 * cleared before onCreate). A subclass's own setContentView replaces the panes, under the bar.
 */
public class TimedDualPaneActivity extends FlexibleActionBarActivity {
	protected boolean tabletModeEnabled = true;
	protected View leftFragment;
	protected View rightFragment;
	protected String leftFragmentTag = "";
	protected String rightFragmentTag;
	protected DefaultModule defaultBar;
	protected QuickAccessModule quickAccessBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
		ThemeVariable color = themeVariables != null ? themeVariables.get("secondary-theme-color") : null;
		actionBar.setBackgroundColor(Color.parseColor(color != null ? color.value : "#006BBD"));
		if (secondaryActionBar != null) {
			secondaryActionBar.setVisibility(View.GONE);
		}

		quickAccessBar = new QuickAccessModule(this);
		QuickAccessModule.styleSuperBar(quickAccessBar, themeVariables);
		defaultBar = new DefaultModule(this);
		defaultBar.styleDefaultBar(themeVariables);
		actionBar.addModule(quickAccessBar);
		actionBar.addModule(defaultBar);
		defaultBar.setAnchorId(quickAccessBar.getId());
		defaultBar.setTvIconAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setContentView(R.layout.dual_pane);
		leftFragment = findViewById(R.id.leftFragment);
		rightFragment = findViewById(R.id.rightFragment);
		if (tabletModeEnabled && Utils.isTablet(this)) {
			rightFragment.setVisibility(View.VISIBLE);
		}
	}

	/** The `secondaryId` extra of the starting intent, or null. */
	protected String getSecondaryId() {
		return getIntent().getStringExtra("secondaryId");
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
