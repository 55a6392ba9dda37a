package com.mivarix.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.ci2017peds.R;

import java.util.List;

/**
 * Two panes side by side. The root (first left-pane fragment, which replaced nothing) is covered
 * in the left pane by what it opens; a fragment opened from another left-pane fragment goes to the
 * right pane; one opened from the right pane replaces it there; one without a previous fragment
 * goes to the left pane (hiding the right one). Covered fragments are hidden and come back when
 * popped.
 */
public class TabletDelegate extends ActivityDelegate {
	private static final int[] PANES = {R.id.panes_pane0, R.id.panes_pane1};

	public TabletDelegate(PanesActivity activity) {
		super(activity);
	}

	public int getNumPanes() {
		return PANES.length;
	}

	/** When the right pane empties, its bar is cleared too. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fm().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (visibleIn(PANES[1]) == null && activity.secondaryDefaultBar != null) {
					activity.secondaryDefaultBar.setTitle(null);
					activity.secondaryDefaultBar.setIconEnabled(false);
					activity.secondaryDefaultBar.setTvIconAction(null);
				}
			}
		});
	}

	@Override
	protected View createPanesView() {
		LinearLayout panes = new LinearLayout(activity);
		panes.setOrientation(LinearLayout.HORIZONTAL);
		for (int id : PANES) {
			FrameLayout pane = new FrameLayout(activity);
			pane.setId(id);
			panes.addView(pane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		return panes;
	}

	@Override
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		executePending();
		Fragment left = visibleIn(PANES[0]);
		Fragment right = visibleIn(PANES[1]);
		boolean fromRoot = prevFragment instanceof TimedFragment && ((TimedFragment) prevFragment).leftPaneFragment
				&& ((TimedFragment) prevFragment).replaced == null;
		boolean toLeft = prevFragment == null || left == null || fromRoot;
		Fragment covered = toLeft ? left : right;
		String tag = tagOf(newFragment);

		FragmentTransaction ft = fm().beginTransaction();
		if (toLeft && right != null) {
			ft.hide(right);
		}
		if (covered != null) {
			ft.hide(covered);
		}
		if (newFragment instanceof TimedFragment) {
			TimedFragment tf = (TimedFragment) newFragment;
			tf.leftPaneFragment = toLeft;
			tf.replaced = covered instanceof TimedFragment ? (TimedFragment) covered : null;
		}
		ft.add(toLeft ? PANES[0] : PANES[1], newFragment, tag);
		if (left != null) {
			ft.addToBackStack(tag);
		}
		commit(ft);
	}

	@Override
	public Fragment getActiveFragment() {
		Fragment right = visibleIn(PANES[1]);
		return right != null ? right : visibleIn(PANES[0]);
	}

	@Override
	public List<Fragment> getVisibleFragments() {
		return listOf(visibleIn(PANES[0]), visibleIn(PANES[1]));
	}
}
