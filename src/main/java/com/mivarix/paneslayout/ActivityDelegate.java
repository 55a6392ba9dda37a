package com.mivarix.paneslayout;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.ci2017peds.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Does the pane work of a PanesActivity. The pane layout and where fragments go belong to the
 * phone and tablet subclasses; the slide-out menu, the back-stack queries and the clearing are
 * shared here. The bottom (root) fragment is kept below the back stack, so popping the last entry
 * shows it again and a pop at the root leaves the activity (PanesActivity.popLastFragment).
 */
public abstract class ActivityDelegate {
	protected final PanesActivity activity;
	protected FrameLayout menuView;
	/** Fragments opened in the menu; the first is the root menu. */
	private final Stack<Fragment> menuStack = new Stack<Fragment>();
	private int currentIndex = -1;

	protected ActivityDelegate(PanesActivity activity) {
		this.activity = activity;
	}

	/** The view holding the panes (content containers). */
	protected abstract View createPanesView();

	public abstract void addFragment(Fragment prevFragment, Fragment newFragment);

	public abstract Fragment getActiveFragment();

	public abstract List<Fragment> getVisibleFragments();

	public void onCreate(Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(activity);
		root.addView(createPanesView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		menuView = new FrameLayout(activity);
		menuView.setId(R.id.panes_menu);
		menuView.setBackgroundColor(Color.WHITE);
		menuView.setVisibility(View.GONE);
		root.addView(menuView, new FrameLayout.LayoutParams(Utils.dpToPx(activity, 280), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
		activity.setContentView(root);
		if (savedInstanceState != null && savedInstanceState.getBoolean("panesMenuOpen")) {
			showMenu();
		}
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("panesMenuOpen", isMenuOpen());
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	/** Home toggles the menu when there is one. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && getMenuFragment() != null) {
			if (isMenuOpen()) {
				hideMenu();
			} else {
				showMenu();
			}
			return true;
		}
		return false;
	}

	public boolean onBackPressed() {
		if (isMenuOpen()) {
			hideMenu();
			return true;
		}
		return false;
	}

	protected FragmentManager fm() {
		return activity.getSupportFragmentManager();
	}

	/** Tag and back-stack name of a fragment: its fragmentTag, else its class name. */
	protected static String tagOf(Fragment f) {
		String tag = f instanceof TimedFragment ? ((TimedFragment) f).getFragmentTag() : null;
		return tag != null ? tag : f.getClass().getSimpleName();
	}

	/** The shown fragment of a container, or null. */
	protected Fragment visibleIn(int containerId) {
		List<Fragment> fragments = fm().getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f != null && f.isAdded() && !f.isHidden() && f.getId() == containerId) {
					return f;
				}
			}
		}
		return null;
	}

	/** Commits at once when possible, so the active fragment is known when this returns. */
	protected void commit(FragmentTransaction ft) {
		ft.commit();
		executePending();
	}

	/**
	 * Runs queued transactions (e.g. a queued pop before an add). Inside another transaction (a
	 * fragment adding one while it is being created) that is not allowed; they then run right
	 * after the current one.
	 */
	protected void executePending() {
		try {
			fm().executePendingTransactions();
		} catch (IllegalStateException e) {
			// runs when the outer transaction finishes
		}
	}

	public String getActiveFragmentTag() {
		Fragment f = getActiveFragment();
		return f != null && f.getTag() != null ? f.getTag() : "";
	}

	/** The fragment of the top back-stack entry, else the root. */
	public Fragment getTopFragment() {
		FragmentManager fm = fm();
		int count = fm.getBackStackEntryCount();
		if (count > 0) {
			Fragment f = fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
			if (f != null) {
				return f;
			}
		}
		return getActiveFragment();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Back to the root fragment. */
	public void clearFragments() {
		clearFragments(0);
	}

	/** Pops until `index` back-stack entries are left. */
	public void clearFragments(int index) {
		FragmentManager fm = fm();
		if (index < 0 || index >= fm.getBackStackEntryCount()) {
			return;
		}
		currentIndex = index;
		try {
			fm.popBackStackImmediate(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} finally {
			currentIndex = -1;
		}
	}

	// Slide-out menu

	public void setMenuFragment(Fragment f) {
		menuStack.clear();
		menuStack.push(f);
		showInMenu(f);
	}

	public Fragment getMenuFragment() {
		return fm().findFragmentById(R.id.panes_menu);
	}

	public Fragment getMenuFragmentByTag(String tag) {
		Fragment f = fm().findFragmentByTag(tag);
		return f != null && f.getId() == R.id.panes_menu ? f : null;
	}

	public boolean isMenuOpen() {
		return menuView != null && menuView.getVisibility() == View.VISIBLE;
	}

	public boolean isAtRootMenu() {
		return menuStack.size() <= 1;
	}

	public void showMenu() {
		menuView.setVisibility(View.VISIBLE);
		menuView.bringToFront();
	}

	public void hideMenu() {
		menuView.setVisibility(View.GONE);
	}

	public void openRootMenu() {
		if (menuStack.size() > 1) {
			Fragment root = menuStack.firstElement();
			menuStack.clear();
			menuStack.push(root);
			showInMenu(root);
		}
	}

	public void openInMenu(Fragment f) {
		menuStack.push(f);
		showInMenu(f);
	}

	public void menuBack() {
		if (menuStack.size() > 1) {
			menuStack.pop();
			showInMenu(menuStack.peek());
		} else {
			hideMenu();
		}
	}

	private void showInMenu(Fragment f) {
		commit(fm().beginTransaction().replace(R.id.panes_menu, f, tagOf(f)));
	}

	protected static List<Fragment> listOf(Fragment... fragments) {
		List<Fragment> list = new ArrayList<Fragment>();
		for (Fragment f : fragments) {
			if (f != null) {
				list.add(f);
			}
		}
		return list;
	}
}
