package com.talnora.android.followme;

/**
 * The send-message screen of the slide-out menu (PanesActivity keeps the menu on it).
 */
public class SendMessageFragment extends TimedFragment {
}
