package com.talnora.android.followme;

import android.content.Context;

/**
 * The message center pane. No layout of this app holds one, so it takes no width.
 */
public class MessageCenterFragment extends TimedFragment {

	/** Width of the message center pane in px; 0 when there is none. */
	public static int getMessageCenterWidth(Context ctx) {
		return 0;
	}
}
