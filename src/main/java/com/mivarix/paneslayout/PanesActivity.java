/*
 * Abstract base activity that runs fragment navigation across one or more panes, handing layout
 * work to a tablet or phone delegate chosen in onCreate. Two fragment stacks, a primary and a
 * secondary navigation, are tracked alongside the support FragmentManager back stack, and only one
 * is active at a time: addFragment pushes onto it and popLastFragment pops it. Switching stacks
 * pops the back stack down to where the other stack began and recolours the action bar. Manual
 * pops pause and stop the leaving fragment, then start and resume the revealed one. onCreate must
 * run first, since it creates the stacks and mDelegate that almost every method uses.
 */
package com.mivarix.paneslayout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMLog;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.FriendDetailFragment;
import com.talnora.android.followme.FriendsListFragment;
import com.talnora.android.followme.GCMRegistrar;
import com.talnora.android.followme.NotesFragment;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.SendMessageFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SplashScreenFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public abstract class PanesActivity extends FlexibleActionBarActivity implements FragmentLauncher, FriendDetailFragment.FriendsListListener, ScreenRendererFragment.ScreenRendererInterface {
	/**
	 * Fragments pushed while primary navigation is active. Its size tells where primary entries
	 * begin in the back stack: entry count minus size.
	 */
	private Stack<Fragment> primaryNav;
	private Stack<Fragment> secondaryNav;
	/**
	 * Chooses which stack addFragment, popLastFragment, popToNavRoot and getActiveNavTopFragment
	 * use. While false, initActionBar may apply the secondary nav bar colour.
	 */
	private boolean primaryNavActive = true;
	
	public Fragment primaryNavRoot;
	public Fragment secondaryNavRoot;
	
	protected PermissionHandler permissionHandler;

	public ActivityDelegate mDelegate;
	
    protected DefaultModule defaultBar;
    protected QuickAccessModule quickAccessBar;

	protected DefaultModule secondaryDefaultBar;

    protected static int rootIndex = 1;
    
	/**
	 * One-shot flag. While set, onStop skips reporting the stop and onPostResume skips splash
	 * handling once, then clears it.
	 */
	boolean disableSplashScreen = false;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		mDelegate.onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionHandler = new PermissionHandler(this);
		primaryNav = new Stack<Fragment>();
        secondaryNav = new Stack<Fragment>();
        // actionBar comes from the superclass and may be null here. initActionBar dereferences it
        // without a check, so the guard is needed.
        if(actionBar != null) {
            initActionBar();
        }
		FMLog.init(this);
		// The delegate is created here. Every method that forwards to mDelegate fails if called
		// before onCreate.
		initActivityDelegate(savedInstanceState);
		setPaneSizer(new ExamplePaneSizer());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionHandler != null) {
			permissionHandler.handleRequestResponse(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Colour precedence: secondary-theme-color from the synced theme variables, else a fixed
	 * default. When the secondary stack is active and secondary-nav-bar-color exists, that colour
	 * overrides both. The second bar is styled only on a panes tablet. Modules are added only to
	 * an empty bar, so the repeated calls made on stack switches just recolour.
	 */
	protected void initActionBar() {
	    Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
        if(themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
            actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
            if(secondaryActionBar != null && Utils.isPanesTablet(this)){
            	secondaryActionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
            }
        } else {
            actionBar.setBackgroundColor(Color.parseColor("#006BBD")); // FM blue
            if(secondaryActionBar != null && Utils.isPanesTablet(this)){
            	secondaryActionBar.setBackgroundColor(Color.parseColor("#006BBD"));
            }
        }
        // Runs after the colours above, so it overwrites them rather than competing with them.
        if(!primaryNavActive && themeVariables != null && themeVariables.containsKey("secondary-nav-bar-color")) {
            actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-nav-bar-color").value));
            if(secondaryActionBar != null && Utils.isPanesTablet(this)){
            	secondaryActionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-nav-bar-color").value));
            }
		}
        // Prevents duplicate modules when this runs again after a nav stack switch.
        if(actionBar.getModuleCount() < 1) {
            defaultBar = new DefaultModule(this);
            defaultBar.setIconEnabled(false);
            defaultBar.styleDefaultBar(themeVariables);

            quickAccessBar = new QuickAccessModule(this);
            QuickAccessModule.styleSuperBar(quickAccessBar, themeVariables);

            actionBar.addModule(quickAccessBar);
            actionBar.addModule(defaultBar);
            // The default module is anchored to the quick-access module's id after both have been
            // added to the bar.
            defaultBar.setAnchorId(quickAccessBar.getId());
        }
        if(secondaryActionBar != null && Utils.isPanesTablet(this)){
        	if(secondaryActionBar.getModuleCount() < 1) {
        		secondaryDefaultBar = new DefaultModule(this);
        		secondaryDefaultBar.setIconEnabled(false);
                secondaryDefaultBar.styleDefaultBar(themeVariables);

        		secondaryActionBar.addModule(secondaryDefaultBar);
        	}
        }
	}
	
	/**
	 * Uses TabletDelegate when Utils.isPanesTablet is true, else PhoneDelegate, then passes the
	 * saved state to it.
	 */
	protected void initActivityDelegate(Bundle savedInstanceState) {
		if (Utils.isPanesTablet(this)) {
			mDelegate = new TabletDelegate(this);
		} else {
			mDelegate = new PhoneDelegate(this);
		}
		mDelegate.onCreate(savedInstanceState);
		setPaneSizer(new ExamplePaneSizer());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			handled = mDelegate.onOptionsItemSelected(item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		} else if (Utils.isPanesTablet(this)) {
			String activeFramentTag = getActiveFragmentTag();
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(activeFramentTag);
			if (fragment != null && fragment.isAdded()) {
				fragment.onOptionsItemSelected(item);
			}
		} else {
			handled = mDelegate.onOptionsItemSelected(item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDelegate.onPostCreate(savedInstanceState);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDelegate.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		if (isMenuOpen()) {
			hideMenu();
		} else {
			Fragment fragment = getActiveFragment();
            if(fragment instanceof TimedFragment){
                ((TimedFragment)fragment).onBackPressed(true);
            }
            else{
                super.onBackPressed();
            }
		}
	}

	private void updateActionBarText() {
		if (Utils.isPanesTablet(this)) {
			Fragment f = getActiveFragment();
			if (f != null && f instanceof TimedFragment) {
				TimedFragment tf = (TimedFragment) f;
                if(tf.getActionBarTitle() != null && actionBar != null) {
                }
			}
		}
	}
	
	protected boolean onBackPressedHelper() {
		return mDelegate.onBackPressed();
	}
	
	@Override
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		hideKeyboard();

		// push to the correct nav stack
        if(primaryNavActive){
            primaryNav.push(newFragment);
        }else{
            secondaryNav.push(newFragment);
        }
		
		mDelegate.addFragment(prevFragment, newFragment);
		actionBar.show();
	}
	
	@Override
	public void addFragment(Fragment newFragment) {
		// The delegate's current active fragment becomes the predecessor of the new one.
		Fragment prevFragment = mDelegate.getActiveFragment();
		addFragment(prevFragment, newFragment);
	}
	
	public void setMenuFragment(Fragment f) {
		mDelegate.setMenuFragment(f);
	}
	
	public void clearFragments() {
        mDelegate.clearFragments();
	}
	
	public void clearFragments(int index) {
		mDelegate.clearFragments(index);
	}
	
	public Fragment getMenuFragment() {
		return mDelegate.getMenuFragment();
	}
	
	public Fragment getMenuFragmentByTag(String tag) {
		return mDelegate.getMenuFragmentByTag(tag);
	}
	
	public Fragment getTopFragment() {
		return mDelegate.getTopFragment();
	}
	
	public boolean isMenuOpen() {
		return mDelegate.isMenuOpen();
	}
	
	public boolean isAtRootMenu() {
		return mDelegate.isAtRootMenu();
	}
	
	public void showMenu() {
		mDelegate.showMenu();
	}
	
	public void hideMenu() {
		mDelegate.hideMenu();
	}
	
	/**
	 * The root menu is opened only when the menu shows neither a notes nor a send-message
	 * fragment.
	 */
	public void openRootMenu() {
		// need to handle notes fragment
		Fragment currentMenu = getMenuFragment();
		if (!(currentMenu instanceof NotesFragment) && !(currentMenu instanceof SendMessageFragment)) {
			mDelegate.openRootMenu();
		}
	}
	
	public void setPaneSizer(PanesSizer.PaneSizer sizer) {
	}
	
	public static boolean isPanesTablet(Context ctx) {
		return false;
	}
	
	public static boolean isMultiPaneAllowed(Context ctx) {
		return false;
	}
	
	public static boolean isTablet(Context ctx) {
		// Masks screenLayout down to its size class. Only LARGE or XLARGE count as a tablet;
		// SMALL, NORMAL and UNDEFINED do not.
		int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}
	
	public void addFirstPanesFragment(Fragment f) {
		// A null predecessor marks the first fragment in the panes.
		addFragment(null, f);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!disableSplashScreen) {
			FMApplication.activityStopped(this);
		}
		try {
				if (GCMRegistrar.isRegistered(this)) {
					GCMRegistrar.onDestroy(this);
				}
		} catch (IllegalArgumentException e) {
			// ignored
		}

	}

	@Override
	protected void onResume() {
        super.onResume();

        // defaultBar is assigned together with quickAccessBar in initActionBar, so checking
        // quickAccessBar covers it.
        if(actionBar != null && quickAccessBar != null) {
            quickAccessBar.setDropShadowTarget(defaultBar.getModuleView());
        }
		
		// On a panes tablet, landscape is requested whichever orientation the device is in.
		if (Utils.isPanesTablet(this)) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			updateActionBarText();
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Normally reports the resume and lets the splash screen logic run. A disabled splash
		// skips both for this one resume and re-arms.
		if (!disableSplashScreen) {
			FMApplication.activityResumed(this, true);
			SplashScreenFragment.handleResume(this);
		} else {
			disableSplashScreen = false;
		}
	}
	
	public void disableSplashScreen() {
		// The skipSplashScreen preference is written synchronously with commit before the flag is
		// set.
		ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
		disableSplashScreen = true;
	}
	
	public void enableSplashScreen() {
		disableSplashScreen = false;
	}
	
	public void popLastFragment() {
		popLastFragment(true);
	}

	/**
	 * Pops the active nav stack first; an empty stack is left alone. A delegate index of -1 means
	 * no clearFragments call is in progress, so the back stack is popped. Any other index goes to
	 * clearFragments(index). Exceptions are reported silently and not rethrown.
	 */
	public void popLastFragment(boolean commitImmediately) {
		hideKeyboard();
        int index = getCurrentIndex();
        try {
            if(primaryNavActive){
                if(primaryNav.size() > 0) {
                    primaryNav.pop();
                }
            } else {
                if(secondaryNav.size() > 0) {
                    secondaryNav.pop();
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
		try{
			if(index == -1){
				// We are not popping off a clearFragment call
				FragmentManager fm = getSupportFragmentManager();

				// Kept to tell a stack that was already empty from one this pop has just emptied.
				int initialBackStackSize = fm.getBackStackEntryCount();

				boolean isLeftPaneFragment = false;
				TimedFragment replaced = null;
				// Entry names double as fragment tags. The outgoing fragment is paused and stopped
				// by hand, and its pane side and replaced fragment are noted. The cast assumes a
				// TimedFragment.
				if (fm.getBackStackEntryCount() >= 1) {
					FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
					String tag = backEntry.getName();
					TimedFragment fragment = (TimedFragment) getSupportFragmentManager().findFragmentByTag(tag);
					if (fragment != null && fragment.isAdded()) {
						fragment.onPause();
						fragment.onStop();
						isLeftPaneFragment = fragment.leftPaneFragment;
						replaced = fragment.replaced;
					}
				}
				
				// Immediate pops finish before the revealed fragment is looked up. Deferred pops
				// leave the count unchanged for now.
				if (commitImmediately) {
					fm.popBackStackImmediate();
					fm.executePendingTransactions();
				}
				else {
					fm.popBackStack();
				}

				// Find the revealed entry. Immediate: it is the new top. Deferred: the popped
				// entry is still counted, so it is second from top, clamped at 0. With 3 entries:
				// immediate gives count 2 and index 1; deferred gives count 3 and index 1.
				if (fm.getBackStackEntryCount() >= 1) {
					FragmentManager.BackStackEntry backEntry;
					if (commitImmediately) {
						backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
					}
					else {
						backEntry = fm.getBackStackEntryAt(Math.max(fm.getBackStackEntryCount() - 2, 0));
					}
					String tag = backEntry.getName();
					TimedFragment fragment = (TimedFragment) getSupportFragmentManager().findFragmentByTag(tag);
					// On a panes tablet, a revealed fragment in the other pane than the outgoing
					// one means the outgoing fragment's replaced fragment is the one to restart.
					if (Utils.isPanesTablet(this) && fragment != null && fragment.leftPaneFragment != isLeftPaneFragment && replaced != null) {
						fragment = replaced;
					}

					if (fragment != null && fragment.isAdded()) {
                        // A map wrapper is unhidden before it is started again.
                        if (fragment instanceof AcceleratedMapWrapperFragment) {
                            AcceleratedMapWrapperFragment mapFrag = (AcceleratedMapWrapperFragment) fragment;
                            mapFrag.setHidden(false);
                        }
						fragment.onStart();
						fragment.onResume();
					}
				}
				else if(initialBackStackSize > 0) {
					ScreenRendererFragment dashboardFragment = (ScreenRendererFragment) getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
					if (commitImmediately) {
						if(dashboardFragment != null && dashboardFragment.isAdded()){
							dashboardFragment.onStart();
							dashboardFragment.onResume();
						}else{
							Fragment topFragment = getTopFragment();
							topFragment.onStart();
							topFragment.onResume();
						}
					}
					
				}
				else {
					// The back stack was already empty, so default back handling runs.
					super.onBackPressed();
				}
			}
			else{
				clearFragments(index);
			}
		} catch(Exception ex){
			ex.printStackTrace();
            FMApplication.handleSilentException(ex);
		}
	}
	
	/**
	 * Pops the entry at index and everything above it, asynchronously. With entries 0 to 4 and
	 * index 2, entries 0 and 1 remain.
	 */
	public void popBackTo(int index) {
		hideKeyboard();
		FragmentManager manager = getSupportFragmentManager();
		FragmentManager.BackStackEntry initialFragment = manager.getBackStackEntryAt(index);
		manager.popBackStack(initialFragment.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Runs the immediate pop in onPreExecute on the main thread and fires the callback in
	 * onPostExecute. Because popLastFragment() commits immediately, the callback sees the finished
	 * pop.
	 */
	private class PopFragmentSync extends AsyncTask<Void, Void, Void> {
		PopFragmentListener mCallback;

		public PopFragmentSync(PopFragmentListener callback) {
			mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			// The pop runs here, on the main thread: fragment transactions and hideKeyboard's
			// Handler need it.
			popLastFragment();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			if (mCallback != null) {
				mCallback.popFragmentComplete();
			}
		}
	}

	public interface PopFragmentListener {
		void popFragmentComplete();
	}
	
	public void popLastFragmentSync(PopFragmentListener callback) {
		new PopFragmentSync(callback).execute();
	}
	/**
	 * The pop is deferred, so the add's transaction is queued after the pending pop.
	 */
	public void replaceFragment(Fragment currentFragment, Fragment newFragment){
		popLastFragment(false);
		addFragment(currentFragment, newFragment);
	}
	/**
	 * new Handler() binds to the calling thread's looper, so callers need one. After 10 ms the
	 * soft keyboard is hidden. A null current focus throws inside the first try and is ignored.
	 * The window is then set to keep the soft input hidden.
	 */
	public void hideKeyboard() {
		// hide the keyboard after a short delay
		new Handler().postDelayed(new Runnable() {               
               public void run() {
            	   try{
	            	   	InputMethodManager inputManager = (InputMethodManager) PanesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	            		inputManager.hideSoftInputFromWindow(PanesActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	   }catch(Exception ex){
            		   
            	   }
            	   try {
            		   PanesActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            	   } catch (Exception ex) {
            		   ex.printStackTrace();
            	   }

               }
       }, 10);
	}
	
	public Fragment getFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	public Fragment getActiveFragment() {
		return mDelegate.getActiveFragment();
	}

	public String getActiveFragmentTag() {
		return mDelegate.getActiveFragmentTag();
	}

	public int getCurrentIndex() {
		return mDelegate.getCurrentIndex();
	}
	
	/**
	 * Phone delegates have no pane count and get 0.
	 */
	public int getNumPanes() {
		if (mDelegate instanceof TabletDelegate) {
			return ((TabletDelegate)mDelegate).getNumPanes();
		} else {
			return 0;
		}
	}

	public List<Fragment> getVisibleFragments() {
		return mDelegate.getVisibleFragments();
	}

	/**
	 * Returns the first visible fragment that is not the active one, or null when the active
	 * fragment is the only one visible.
	 */
	public Fragment getLeftFragment() {
		List<Fragment> visible = mDelegate.getVisibleFragments();
		Fragment active = getActiveFragment();
		for (Fragment fragment : visible) {
			if (!fragment.equals(active)) {
				return fragment;
			}
		}
		return null;
	}
	
	@Override
	public boolean onFriendsListActionBarItemPressed(MenuItem item) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("FriendsListFragment");
		if (fragment != null && fragment.isAdded()) {
			return fragment.onOptionsItemSelected(item);
		} else {
			return false;
		}
	}

	@Override
	public void onUpdateFriendsListRequested() {
		FriendsListFragment fragment = (FriendsListFragment) getSupportFragmentManager().findFragmentByTag("FriendsListFragment");
		if (fragment != null && fragment.isAdded()) {
			fragment.updateFriends();
		}
	}

	@Override
	public void registerForGCM() {
		// GCM registration needs to happen on uithread as it creates a looper
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
					try {
						GCMRegistrar.checkDevice(PanesActivity.this);
						GCMRegistrar.checkManifest(PanesActivity.this);
						// Get GCM registration id
						final String regId = GCMRegistrar.getRegistrationId(PanesActivity.this);
						// Check if regid is already present
						if (regId.equals("")) {
							// Registration is not present so we register with the GCM servers
							GCMRegistrar.register(PanesActivity.this, "YOUR_GCM_SENDER_ID");
						} else {
							// Device is already registered, save registration
							// id
							SharedPreferences settings = ShellUtils.getSharedPreferences(PanesActivity.this, "GCM", Context.MODE_PRIVATE);
							String lastId = settings.getString("id", "");
							if (!regId.equals(lastId)) {
								SharedPreferences.Editor edit = settings.edit();
								edit.putString("id", regId);
								edit.commit();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});
	}
	
	/**
	 * Shows the menu first if it is closed, so the fragment opens in a visible menu.
	 */
	public void openInMenu(Fragment fragment) {
		if(!mDelegate.isMenuOpen()){
			mDelegate.showMenu();
		}
		mDelegate.openInMenu(fragment);
	}
	
	public void menuBack() {
		mDelegate.menuBack();
	}
	
	public void close() {
		mDelegate.hideMenu();
	}

    /**
     * No-op if secondary is already active. Entries from count minus primaryNav size upward belong
     * to primary navigation and are popped. With 5 entries and primary size 3, index 2 pops
     * entries 2 to 4. Index 0 or below pops nothing. executePendingTransactions finishes the pop
     * before the stack is cleared and the bar recoloured.
     */
    public void setSecondaryNavStackActive(){
        if(isPrimaryNavStackActive()){
            primaryNavActive = false;
            FragmentManager manager = getSupportFragmentManager();
            int previousNavIndex = manager.getBackStackEntryCount() - primaryNav.size();
            if(previousNavIndex > 0){
                popBackTo(previousNavIndex);
            }
            manager.executePendingTransactions();
            primaryNav.clear();
            initActionBar();
        }
    }

    /**
     * Mirror of setSecondaryNavStackActive, using the secondary stack's size.
     */
    public void setPrimaryNavStackActive(){
        if(!isPrimaryNavStackActive()){
            primaryNavActive = true;
            FragmentManager manager = getSupportFragmentManager();
            int previousNavIndex = manager.getBackStackEntryCount() - secondaryNav.size();
            if(previousNavIndex > 0){
                popBackTo(previousNavIndex);
            }
            manager.executePendingTransactions();
            secondaryNav.clear();
            initActionBar();
        }
    }

    public boolean isPrimaryNavStackActive(){
        return primaryNavActive;
    }

    public boolean isSecondaryStackRoot(){
		// Size 1 is the root. On a panes tablet a size of 2 also counts as root.
		return secondaryNav.size() == 1 || (Utils.isPanesTablet(this) && secondaryNav.size() == 2);
    }

    public boolean isPrimaryStackRoot(){
		return primaryNav.size() == 1 || (Utils.isPanesTablet(this) && primaryNav.size() == 2);
    }

    /**
     * Resets the stack so the given fragment is its only entry and the recorded root.
     */
    public void addPrimaryNavRoot(Fragment f){
        primaryNav.clear();
        primaryNav.push(f);
        primaryNavRoot = f;
    }

    public void addSecondaryNavRoot(Fragment f){
        secondaryNav.clear();
        secondaryNav.push(f);
        secondaryNavRoot = f;
    }

    /**
     * Top of the active stack, or the delegate's active fragment when that stack is empty.
     */
    public Fragment getActiveNavTopFragment(){
        try{
            if(primaryNavActive){
                if(primaryNav.size() > 0) {
                    return primaryNav.peek();
                }
            } else {
                if(secondaryNav.size() > 0) {
                    return secondaryNav.peek();
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return getActiveFragment();
    }

    /**
     * Clears the active stack and looks for the root by tag: PlaceHolderFragment, then the
     * dashboard, then ScreenRendererFragment. After the pop, the delegate's active fragment
     * becomes the stack's only root.
     */
    public void popToNavRoot(){
        if(primaryNavActive){
            primaryNav.clear();
        } else {
            secondaryNav.clear();
        }
        FragmentManager manager = getSupportFragmentManager();

		Fragment initFrag = manager.findFragmentByTag("PlaceHolderFragment");
		if (initFrag == null) {
			initFrag = manager.findFragmentByTag("ScreenRendererFragment_dashboard");
		}
		if (initFrag == null) {
			initFrag = manager.findFragmentByTag("ScreenRendererFragment");
		}
        if(initFrag != null) {
            // getIndex yields -1 when the tag is not on the back stack: the root then lies under
            // every entry, so entry 0 is removed too. Otherwise flag 0 keeps the target entry and
            // removes everything above it. An empty back stack has nothing to pop.
            int index = getIndex(initFrag.getTag());
            FragmentManager.BackStackEntry initialFragment = manager.getBackStackEntryCount() > 0 ? manager.getBackStackEntryAt(Math.max(index, 0)) : null;
            if (initialFragment != null) {
                manager.executePendingTransactions();
                manager.popBackStackImmediate(initialFragment.getId(), index < 0 ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
            }
        }
        if(primaryNavActive){
            addPrimaryNavRoot(getActiveFragment());
        } else {
            addSecondaryNavRoot(getActiveFragment());
        }
    }

	public PermissionHandler getPermissionHandler() { return permissionHandler; }
	
	/**
	 * Matches entry names case-insensitively; the lowest index wins, and -1 means no match.
	 */
	private int getIndex(String tagname){
        FragmentManager manager = getSupportFragmentManager();
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
			FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
			if(entry.getName().equalsIgnoreCase(tagname)){
                return i;
            }
        }
        return -1;
    }

	/**
	 * In landscape (width greater than height) every default pane takes half the parent width, for
	 * example 640 of 1280. In portrait it takes the full width. Children that are not a
	 * TimedFragment get type -1, which makes getWidth throw. getFocused always returns false.
	 */
	private class ExamplePaneSizer implements PanesSizer.PaneSizer {
		private static final int UNKNOWN_PANE_TYPE = -1;
		private static final int DEFAULT_PANE_TYPE = 0;

		public ExamplePaneSizer() {}

		@Override
		public int getWidth(int index, int type, int parentWidth, int parentHeight) {
			if (parentWidth > parentHeight) {
				if (type == DEFAULT_PANE_TYPE && index == 0) {
					return (int)(parentWidth * 0.5);
				} else if (type == DEFAULT_PANE_TYPE) {
					return (int)(parentWidth * 0.5);
				} else {
					throw new IllegalStateException("Pane has unknown type");
				}
			} else {
				if (type == DEFAULT_PANE_TYPE && index == 0) {
					return (int)(parentWidth * 1.0);
				} else if (type == DEFAULT_PANE_TYPE) {
					return (int)(parentWidth * 1.0);
				} else {
					throw new IllegalStateException("Pane has unknown type");
				}
			}
		}

		@Override
		public int getType(Object child) {
			if (child instanceof TimedFragment) {
				return DEFAULT_PANE_TYPE;
			} else {
				return UNKNOWN_PANE_TYPE;
			}
		}

		@Override
		public boolean getFocused(Object child) {
			return false;
		}
	}
}
