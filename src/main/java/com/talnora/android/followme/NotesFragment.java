package com.talnora.android.followme;

/**
 * The notes screen of the slide-out menu (PanesActivity keeps the menu on it).
 */
public class NotesFragment extends TimedFragment {
}
