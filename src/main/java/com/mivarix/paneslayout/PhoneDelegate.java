package com.mivarix.paneslayout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.talnora.android.followme.ci2017peds.R;

import java.util.List;

/**
 * One pane: each new fragment covers the previous one (which is hidden, not destroyed) and is
 * put on the back stack under its tag.
 */
public class PhoneDelegate extends ActivityDelegate {

	public PhoneDelegate(PanesActivity activity) {
		super(activity);
	}

	@Override
	protected View createPanesView() {
		FrameLayout content = new FrameLayout(activity);
		content.setId(R.id.panes_content);
		return content;
	}

	@Override
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		executePending();
		Fragment current = getActiveFragment();
		String tag = tagOf(newFragment);
		FragmentTransaction ft = fm().beginTransaction();
		if (current != null) {
			ft.hide(current);
			ft.addToBackStack(tag);
		}
		ft.add(R.id.panes_content, newFragment, tag);
		commit(ft);
	}

	@Override
	public Fragment getActiveFragment() {
		return visibleIn(R.id.panes_content);
	}

	@Override
	public List<Fragment> getVisibleFragments() {
		return listOf(getActiveFragment());
	}
}
