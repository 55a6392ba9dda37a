package com.mivarix.paneslayout;

import android.support.v4.app.Fragment;

/**
 * Something that can show a fragment after another one (PanesActivity).
 */
public interface FragmentLauncher {
	void addFragment(Fragment prevFragment, Fragment newFragment);

	void addFragment(Fragment newFragment);
}
