package com.talnora.android.followme;

import android.view.MenuItem;

/**
 * A friend's details; only its listener contract (implemented by PanesActivity) is used.
 */
public class FriendDetailFragment extends TimedFragment {

	public interface FriendsListListener {
		boolean onFriendsListActionBarItemPressed(MenuItem item);

		void onUpdateFriendsListRequested();
	}
}
