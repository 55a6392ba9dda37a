/*
 * Shows a map as plain text in a scrolling view, built from three pieces of state: the place, the
 * focused booth and the route. onActivityCreated picks what to load from the arguments. Each
 * IRoutingViewHandler method stores its value and then calls show, which rebuilds the whole text.
 * Because show always rebuilds from all three fields, the order in which they arrive does not
 * matter.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.PlaceConveniences;

/**
 * The map as text: the place shown, the booth in focus and the route's steps. Args "from" and
 * "to" name booths by number or serverId; with both, the route between them is looked up
 * (FMDatabaseConveniences.GetRouteTask), with one, that booth is shown.
 */
public class AcceleratedMapWrapperFragment extends TimedFragment implements IRoutingViewHandler {

	public static final String CAPTION_CONTEXT = "Map";

	TextView text;
	Place place;
	BoothWrapper focusedBooth;
	MapRoute route;

	public AcceleratedMapWrapperFragment() {
		fragmentTag = "AcceleratedMapWrapperFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(activity);
		text = new TextView(activity);
		int padding = Utils.dpToPx(activity, 8);
		text.setPadding(padding, padding, padding, padding);
		scroll.addView(text);
		parentView = scroll;
		return scroll;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(SyncEngine.localizeString(activity, "Map", "Map", CAPTION_CONTEXT));
		// Without arguments an empty Bundle is used, so both booths are null and the view shows an
		// empty text.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		BoothWrapper from = findBooth(args.getString("from"));
		BoothWrapper to = findBooth(args.getString("to"));
		if (from != null && to != null) {
			// The task is handed this fragment as its handler; the place, booth and route are set
			// through the handler methods below, not here.
			new FMDatabaseConveniences.GetRouteTask(this, from, to, false, CAPTION_CONTEXT).execute();
		} else if (from != null || to != null) {
			BoothWrapper booth = from != null ? from : to;
			// A booth without placeId leaves place null, so only the booth caption is shown.
			if (booth.placeId != null) {
				place = PlaceConveniences.getPlaceMatching(activity, "serverId = ?", new String[] { booth.placeId });
			}
			focusOnBooth(booth);
		} else {
			show();
		}
	}

	/**
	 * Returns null for a null argument without querying. Otherwise the same value is bound to both
	 * ? marks, so "12" matches a booth numbered 12 or one whose serverId is 12.
	 */
	BoothWrapper findBooth(String numberOrId) {
		if (numberOrId == null) {
			return null;
		}
		return BoothWrapper.getBoothMatching(activity, "number = ? OR serverId = ?", new String[] { numberOrId, numberOrId });
	}

	/**
	 * Hidden while another screen covers it; shown again when it comes back.
	 */
	public void setHidden(boolean hidden) {
		// parentView is null until onCreateView runs, so a call before that changes nothing.
		if (parentView != null) {
			parentView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}

	void show() {
		// Example: place "Hall A", a booth captioned "B1" and steps "Left", "Right" give "Hall
		// A\n\nB1\n\nLeft\nRight\n".
		StringBuilder s = new StringBuilder();
		if (place != null) {
			s.append(place.name).append("\n\n");
		}
		if (focusedBooth != null) {
			s.append(focusedBooth.fullCaption).append("\n\n");
		}
		if (route != null) {
			for (String step : route.steps) {
				s.append(step).append("\n");
			}
		}
		// text is created in onCreateView, which the fragment lifecycle runs before
		// onActivityCreated, the first caller of show.
		text.setText(s.toString());
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public void setRoute(MapRoute route) {
		this.route = route;
		show();
	}

	@Override
	public Place getPlace() {
		return place;
	}

	@Override
	public void launchPlaceForRoute(Place place) {
		this.place = place;
		show();
	}

	@Override
	public void focusOnBooth(BoothWrapper booth) {
		focusedBooth = booth;
		show();
	}

	/**
	 * Nothing is cached for the text view: the text is redrawn.
	 */
	@Override
	public void clearCache() {
		show();
	}

	@Override
	public void clearSelectedBooths() {
		// The place is kept, so after clearing only its name stays on screen.
		focusedBooth = null;
		route = null;
		show();
	}
}
