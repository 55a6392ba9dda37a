package com.talnora.android.followme;

/**
 * The user's friends list (tag FriendsListFragment). This app shows no friends, so there is
 * nothing to reload.
 */
public class FriendsListFragment extends TimedFragment {

	public void updateFriends() {
	}
}
