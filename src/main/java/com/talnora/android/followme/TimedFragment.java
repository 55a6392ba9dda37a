/*
 * Base for screens that, while resumed and not hidden, take over the host's title bar and time
 * themselves. The order of calls matters: onAttach stores the activity, onActivityCreated picks
 * the bar module, and onResume or onHiddenChanged call showInBar to apply the title, the quick
 * access bar, the back control and the subclass's right-hand views. onPause and hiding take those
 * views off the bar and end the timing. The isTiming flag pairs each start with one stop, so one
 * timed record stays open per showing.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.ci2017peds.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It times the screen while it is shown (UserDatabase, or ShellStats
 * without a show), and while shown it owns the host's title bar: its title, its back action and
 * the views it puts at the bar's right end (populateActionBarMenuItems).
 */
public class TimedFragment extends Fragment {
	/** Tablet pane side and the fragment this one covered (set by the pane delegate). */
	public boolean leftPaneFragment;
	/**
	 * Only showInBar reads this: a left-pane fragment with nothing here counts as the root screen,
	 * so it gets no back control even when the back stack is not empty.
	 */
	public TimedFragment replaced;

	/**
	 * Set in onAttach. Nearly every helper below uses it, so they can only run once the fragment
	 * is attached.
	 */
	protected Activity activity;
	/**
	 * Set by the four-argument onCreateView or directly by a subclass. findViewById and speakText
	 * dereference it, so it must exist before either is called.
	 */
	protected View parentView;
	/** The tag and back-stack name this fragment is added under. */
	protected String fragmentTag;
	/**
	 * Chosen in onActivityCreated, which falls back to a fresh module, so after that point it is
	 * never null.
	 */
	protected DefaultModule defaultBar;
	protected HelpManager helpManager;
	/**
	 * Read only once, in onActivityCreated, so disableCustomBackground has an effect only if it is
	 * called before then.
	 */
	protected boolean useCustomBackground = true;
	/**
	 * When set, rebuildActionBarMenuItems installs the back control after the menu views,
	 * overriding the root-screen decision made in showInBar.
	 */
	protected boolean backButtonOverride = false;
	protected boolean quickAccessBarVisible = true;
	protected ProgressDialog progressDialog;

	/**
	 * Stays null when the host is neither kind of activity; showInBar then skips the quick access
	 * bar.
	 */
	private QuickAccessModule quickAccessBar;
	/**
	 * Kept even while the screen is hidden, so the title can be put back when the screen is shown
	 * again.
	 */
	private String actionBarTitle;
	private String timedAction;
	/**
	 * Written with the start record and used again to find that record when timing stops.
	 */
	private String timedId;
	/**
	 * Makes startTiming and stopTiming idempotent. For example, onResume followed by an unhide
	 * calls showInBar twice but opens only one record, and onPause followed by onDestroy closes it
	 * only once.
	 */
	private boolean isTiming;
	/**
	 * The views this screen currently has on the bar. They are refilled by
	 * populateActionBarMenuItems on each rebuild.
	 */
	private final List<View> menuItems = new ArrayList<View>();
	/**
	 * One shared listener, so the back control always leaves through onBackPressed(false).
	 */
	private final View.OnClickListener backAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed(false);
		}
	};

	public String getFragmentTag() {
		return fragmentTag;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();
	}

	/**
	 * A helper, not an override. Subclasses call it from their own onCreateView so that parentView
	 * gets set.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes) {
		parentView = inflater.inflate(layoutRes, container, false);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (activity instanceof FMPanesActivity) {
			FMPanesActivity host = (FMPanesActivity) activity;
			// A right-pane fragment on a panes tablet uses the secondary bar when the host has
			// one. A left-pane fragment, or any fragment on a phone, uses the main bar.
			defaultBar = !leftPaneFragment && isPanesTablet() && host.getSecondaryDefaultBar() != null
					? host.getSecondaryDefaultBar() : host.getDefaultBar();
			quickAccessBar = host.getQuickAccessBar();
		} else if (activity instanceof TimedDualPaneActivity) {
			defaultBar = ((TimedDualPaneActivity) activity).defaultBar;
			quickAccessBar = ((TimedDualPaneActivity) activity).quickAccessBar;
		}
		if (defaultBar == null) {
			// a host without a bar: the module is kept but not shown
			defaultBar = new DefaultModule(activity);
		}
		helpManager = new HelpManager(activity);
		// The white background is applied only if the view already exists at this point.
		if (useCustomBackground && parentView != null) {
			parentView.setBackgroundColor(Color.WHITE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fragment resumed while hidden leaves the bar to the fragment covering it;
		// onHiddenChanged claims the bar when this one is uncovered.
		if (!isHidden()) {
			showInBar();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The views must come off the bar before the next screen resumes and adds its own.
		clearMenuItems();
		stopTiming();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTiming();
	}

	/** A covered fragment gives up the bar; an uncovered one takes it back. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// If this screen never set a title, it captures the bar's current one. Uncovering the
			// screen then restores its own title rather than the title of the screen that covered
			// it.
			if (actionBarTitle == null && defaultBar != null) {
				actionBarTitle = defaultBar.getTitle();
			}
			clearMenuItems();
			stopTiming();
		} else if (isResumed()) {
			showInBar();
		}
	}

	private void showInBar() {
		// defaultBar is still null before onActivityCreated.
		if (defaultBar == null) {
			return;
		}
		startTiming();
		if (actionBarTitle != null) {
			defaultBar.setTitle(actionBarTitle);
		}
		if (quickAccessBar != null) {
			if (quickAccessBarVisible) {
				quickAccessBar.show();
			} else {
				quickAccessBar.hide();
			}
		}
		if (activity instanceof PanesActivity) {
			// the root screen has no back control (on tablets: the first left-pane screen)
			boolean atRoot = getFragmentManager().getBackStackEntryCount() == 0 || (leftPaneFragment && replaced == null);
			defaultBar.setIconEnabled(!atRoot);
			defaultBar.setTvIconAction(atRoot ? null : backAction);
		}
		// This runs last, so the back control from backButtonOverride wins over the atRoot setting
		// above.
		rebuildActionBarMenuItems();
	}

	// Timing

	protected void setTimedAction(String action) {
		timedAction = action;
		// Timing starts at once, even before the screen is shown. The later showInBar finds
		// isTiming set and does not open a second record.
		startTiming();
	}

	protected void setTimedId(String id) {
		// Set this before setTimedAction and keep it while timing runs, because the stop is
		// matched on the same id.
		timedId = id;
	}

	protected String getTimedAction() {
		return timedAction;
	}

	private void startTiming() {
		if (timedAction != null && !isTiming) {
			isTiming = true;
			// The store is chosen again on each start and stop. A show abbreviation selects
			// UserDatabase; otherwise ShellStats is used.
			if (SyncEngine.abbreviation(activity) != null) {
				UserDatabase.timeAction(activity, timedAction, timedId, null);
			} else {
				ShellStats.timeAction(activity, timedAction, timedId, null);
			}
		}
	}

	private void stopTiming() {
		if (timedAction != null && isTiming) {
			isTiming = false;
			if (SyncEngine.abbreviation(activity) != null) {
				UserDatabase.stopTimingAction(activity, timedAction, timedId, null);
			} else {
				ShellStats.stopTimingAction(activity, timedAction, timedId, null);
			}
		}
	}

	// Title bar

	/** Any thread. */
	public void setActionBarTitle(final String title) {
		// Stored first, so that showInBar applies it later if the bar cannot take it now.
		actionBarTitle = title;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The title is applied only while this screen owns the bar.
				if (defaultBar != null && isAdded() && !isHidden()) {
					defaultBar.setTitle(title);
				}
			}
		});
	}

	public String getActionBarTitle() {
		return actionBarTitle;
	}

	/** The views this screen puts at the right end of the bar. */
	protected void populateActionBarMenuItems(List<View> menuItems) {
	}

	/** Installs the back control (only called when backButtonOverride is set). */
	protected void toggleBackButton() {
		// Needs defaultBar, so it may only run after onActivityCreated.
		defaultBar.setIconEnabled(true);
		defaultBar.setTvIconAction(backAction);
	}

	/** Takes this screen's views off the bar. */
	public void clearMenuItems() {
		for (View v : menuItems) {
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}
		menuItems.clear();
	}

	public void rebuildActionBarMenuItems() {
		clearMenuItems();
		// The bar is cleared before this check, so a hidden or detached screen leaves none of its
		// views on the bar.
		if (defaultBar == null || !isAdded() || isHidden()) {
			return;
		}
		populateActionBarMenuItems(menuItems);
		for (View v : menuItems) {
			// A View has only one parent. A subclass may return the same views on every rebuild,
			// so they are detached first.
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			defaultBar.addViewToRight(v);
		}
		if (backButtonOverride) {
			toggleBackButton();
		}
	}

	/** rebuildActionBarMenuItems on the main thread. */
	public void updateActionBarMenu() {
		// Needs activity; calling this before onAttach fails.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rebuildActionBarMenuItems();
			}
		});
	}

	/**
	 * Makes `icon` open a popup list of `labels`; the listener gets the index into `labels`. Each
	 * row passes through updateFavoritesOverflowMenuUI (its listImage is the check mark).
	 */
	public ImageView getBaseOverflowMenu(final ImageView icon, final String[] labels, final AdapterView.OnItemClickListener listener) {
		icon.setImageResource(android.R.drawable.ic_menu_more);
		icon.setClickable(true);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh popup is built on every click, so label changes made through the array
				// show up the next time.
				final ListPopupWindow popup = new ListPopupWindow(activity);
				popup.setAnchorView(icon);
				popup.setWidth(Utils.dpToPx(activity, 240));
				popup.setModal(true);
				// getView is overridden, so the layout resource 0 is never used to build rows.
				popup.setAdapter(new ArrayAdapter<String>(activity, 0, labels) {
					@Override
					public View getView(int position, View row, ViewGroup parent) {
						ListViewHolder holder;
						if (row == null) {
							row = ListUtils.getListLayout(activity);
							holder = new ListViewHolder();
							holder.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
							holder.listImage = (ImageView) row.findViewById(R.id.button);
							// The check image is set once, when the row is created; the hook
							// decides for each row whether it shows.
							holder.listImage.setImageResource(android.R.drawable.checkbox_on_background);
							row.setTag(holder);
						} else {
							holder = (ListViewHolder) row.getTag();
						}
						holder.listTitle.setText(getItem(position));
						updateFavoritesOverflowMenuUI(position, holder);
						return row;
					}
				});
				popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The caller's listener runs first, then the popup closes.
						listener.onItemClick(parent, view, position, id);
						popup.dismiss();
					}
				});
				popup.show();
			}
		});
		return icon;
	}

	/** Row hook of getBaseOverflowMenu. */
	public void updateFavoritesOverflowMenuUI(int position, ListViewHolder helper) {
	}

	// Helpers for the screens

	public View findViewById(int id) {
		// Searches only this fragment's own view tree.
		return parentView.findViewById(id);
	}

	public boolean isPanesTablet() {
		return Utils.isPanesTablet(activity);
	}

	public void hideKeyboard() {
		if (parentView != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
		}
	}

	/** Back (device key or bar): leave this screen. */
	public void onBackPressed(boolean hardwareBackPressed) {
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).popLastFragment();
		} else {
			activity.onBackPressed();
		}
	}

	public void disableCustomBackground() {
		useCustomBackground = false;
	}

	protected void showProgressDialog() {
		// A second call while the dialog is still showing is ignored.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(activity, null, SyncEngine.localizeString(activity, "Please Wait"), true);
		}
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Only for PanesActivity hosts; with any other host the cast fails.
	 */
	public void addFragment(Fragment fragment) {
		((PanesActivity) activity).addFragment(this, fragment);
	}

	public void addFragment(Fragment prevFragment, Fragment fragment) {
		((PanesActivity) activity).addFragment(prevFragment, fragment);
	}

	public void popLastFragment() {
		((PanesActivity) activity).popLastFragment();
	}

	/** Any thread. */
	protected static void displayToast(final Context ctx, final String message) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Also needs a PanesActivity host.
	 */
	public void requestPermissions(String rationale, String[] permissions, PermissionHandler.PermissionCallback callback) {
		((PanesActivity) activity).getPermissionHandler().requestPermission(rationale, permissions, callback);
	}

	public void disableSplashScreen() {
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).disableSplashScreen();
		}
	}

	/** Accessibility announcement. */
	public void speakText(String text) {
		parentView.announceForAccessibility(text);
	}

	/** Called by a screen once its content is loaded (on every resume); a hook. */
	public void initializationComplete() {
	}

	static void runOnMain(Runnable r) {
		// On the main thread the runnable runs inline, so the caller sees its effect at once; from
		// any other thread it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
