/*
 * Shows event sessions one day at a time, grouped into hour sections. A day picker switches
 * between days; it is either left/right arrows or a row of day buttons. The screen also has a
 * local text search and an optional filter button. The static handlers turn URI parameters into
 * the right screen: event detail, track list, track filter or this list. onActivityCreated
 * registers broadcasts and calls init. init loads the event days (getDates), then builds the list
 * (setupAdapter) on background tasks, and then wires the picker, search and filter controls.
 * setupAdapter and the row adapter share fragment fields across threads: calendars,
 * selectionIndex, displayList and the id index lists that decide each row's icons. Broadcasts only
 * set flags or refresh icons; onResume rebuilds the list or the day picker when a flag is set.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ci2017peds.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * This class is its own click listener for the left/right date arrows (onClick) and its own item
 * listener for list rows (onItemClick). Rows are HashMap items built by createItem.
 */
public class EventsListFragment extends TimedFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Used as the localization context for captions and prompts, and as the timed action name set
     * at the start of init.
     */
    public static final String CAPTION_CONTEXT = "Events";
    private static final int LOCATION_INDENT = 16;
    /**
     * Width in dp that useScrollSelect reserves for each day button before it falls back to the
     * arrow scroller.
     */
    private static final int DAY_BUTTON_MIN_WIDTH = 50;
    /**
     * Margin in dp on each side of a day button; useScrollSelect counts it twice per button.
     */
    private static final int DAY_BUTTON_SPACE = 5;
    /**
     * Font size used to measure day labels in getDates and, converted with ptToSp, as the text
     * size of the day buttons.
     */
    private static final int DAY_BUTTON_FONT_SIZE = 12;

    /**
     * More event days than this always switches to the arrow scroller, however wide the screen is.
     */
    private static final int MAX_DAY_BUTTON_COUNT = 6;

    public String actionBarTitle;
	/**
	 * Hour-floored start times (minutes set to 0) of the current and previous rows; setupAdapter
	 * sets them and isCurrentEventInNewHour compares them to decide where a new hour section
	 * begins.
	 */
	Calendar currentSection;
	Calendar previousSection;
	/**
	 * Event days, one per picker entry, in the order given by the cache or the data source.
	 * selectionIndex indexes this list, and captions holds the formatted date for each entry at
	 * the same index.
	 */
	ArrayList<Calendar> 	calendars;
	ArrayList<String>		captions;
    /**
     * Widest day-button label seen by getDates, in pixels. It only ever grows, because it is never
     * reset.
     */
    int dateButtonTextWidth = 0;
	SimpleDateFormat hourFormatter;
	SimpleDateFormat dateFormatter;
	SimpleDateFormat dayButtonFormatter;
	SimpleDateFormat timeFormatter;
	/**
	 * Last adapter built by setupAdapter. updateScrollPosition walks it to find the current hour
	 * on today's list.
	 */
	SeparatedListAdapter adapter;
	/**
	 * Current search task. filterList replaces it because an AsyncTask can run only once.
	 */
	SearchEventsTask st;
    public static final String TAG = "EventsListFragment";

	String bookmarkIconPath;
	String disclosureIconPath;
    String presentationIconPath;

    /**
     * Filter button text and icon colors, chosen in initFilterButton from theme variables.
     * updateFilterButton switches between them depending on whether filters are active.
     */
    int filterTextColor;
    int filterTextActiveColor;
    /**
     * Count of listed top-level events, written by updateTotalSessionCount. It is the denominator
     * in the filter button label.
     */
    int totalSessionsForType = 0;

	ProgressBar searchProgress;
	ImageView searchHelp;
	EditText etSearchText;
	Map<String, ThemeVariable> themeVariables;
	ListAdapter listAdapter;
    /**
     * Set by the eventFilterUpdated broadcast and cleared in onResume after the day picker, list
     * and filter button are refreshed.
     */
    boolean eventFilterUpdated = false;
    /**
     * True when the newEventFiltering feature is on. init forces it off for the duringEvent and
     * booth modes, which also hides the filter controls.
     */
    boolean filteringEnabled = false;
    /**
     * Tracks whether the filter bar is shown, so showFilterButton and hideFilterButton only
     * animate on a real change.
     */
    boolean filterButtonVisible = false;

	/**
	 * Index into calendars of the shown day. It is -1 until getDates picks one.
	 * previousSelectionIndex lets setupAdapter and the date broadcast tell whether the day
	 * actually changed.
	 */
	int selectionIndex = -1;
	int previousSelectionIndex = -1;
	TextView searchCancel;
	View dateLayout;
	LinearLayout dayButtonContainer;
	int buttonSize;
	/**
	 * False when the chosen day or search has no rows; toggleListDisplay then hides the ListView.
	 */
	boolean displayList = true;

	/**
	 * Maximum title lines per row, taken from the theme variable list-item-max-title-lines-events,
	 * otherwise 1.
	 */
	int listItemMaxTitleLines;
    /**
     * Theme list metrics, read once in onCreateView. init and initSearch read padding, background
     * and separator styling from the table and row parts.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;

	String language;
	Bundle extras;

	private ImageLoader imageLoader;


	private DisplayImageOptions imageDisplayOptions;
	private DisplayImageOptions adornmentDisplayOptions;
	private ImageButton leftButton;
	private ImageButton rightButton;
	/**
	 * The mutually exclusive list modes taken from the arguments: a session type, a booth, or the
	 * events running during another event.
	 */
	String type;
	public String boothId;
	public String duringEvent;
	/**
	 * Row to restore. A value above 0 is passed to setSelectionFromTop; 0 makes
	 * updateScrollPosition jump to the current hour when today is shown.
	 */
	int scrollPosition = 0;
	/**
	 * Set once the first adapter is attached. onCreateView then skips reloading metrics and
	 * rewiring search when the view is recreated.
	 */
	boolean initialized = false;

	/**
	 * Id lists that decide the row icons. Event ids with linked notes or Evernote notes, parent
	 * and child sessions, handouts, presentations, unratable and rated sessions. The subsession
	 * lists hold parent ids whose children carry the flag.
	 */
	List<String> noteLinkedIds;
	List<String> evernoteLinkedIds;
	List<String> parentSessions;
	List<String> subsessions;
	List<String> subsessionsWithHandouts;
	List<String> subsessionsWithPresentations;
    List<String> sessionsWithHandouts;
    List<String> sessionsWithPresentations;
    List<String> unratableSessions;
    List<String> ratedSessions;
    List<String> subsessionNoteLinkedIds;
    List<String> subsessionEvernoteLinkedIds;
    List<String> subsessionsWithSurveys;
	/**
	 * Maps each child event id to its parent id. The survey icon uses it to count a parent's
	 * rating for a subsession.
	 */
	Map<String, String> parentIndex;

    /**
     * Pixel sizes for row icons: the star button, the small adornments and the disclosure arrow.
     */
    int adornmentSize;
    int disclosureSize;
    String bookmarkIconActivePath;
    String surveyIconPath;
    /**
     * Tint of the survey icon for rated and unrated rows. The EventsListAdapter constructor sets
     * both colors from theme variables.
     */
    int surveyFilledColor;
    int surveyUnfilledColor;

	/**
	 * Name shown after the search prompt in the search box hint
	 */
	private String searchBoxHint;
	/**
	 * Search text applied by the debounced watcher. When it is non-empty, the universal search row
	 * becomes visible and tapping it launches the global search.
	 */
	private String filterText = null;

	private boolean globalSearchEnabled = false;
	private RelativeLayout searchLayout;
	/**
	 * Opens the app-wide search URI for the current text, for example query "a b" becomes
	 * ...://search?query=a%20b. An empty or null text does nothing.
	 */
	private View.OnClickListener universalSearchListener  = new  View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (filterText != null && filterText.length() > 0) {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) +
						"://search?query=" + Uri.encode(filterText)), EventsListFragment.this);
			}
		}
	};

    public static String defaultProfilePhoto = "drawable://2130837704";

    /**
     * fragmentTag is set here so the base TimedFragment has a name for this screen.
     */
    public EventsListFragment() {
        fragmentTag = "EventsListFragment";
    }

	/**
	 * Builds the detail screen for a single event. The "event" parameter becomes the detail
	 * fragment's "id" argument.
	 */
	public static TimedFragment handleEventFragmentAction(Context ctx,
	HashMap<String, String> params) {
		EventDetailFragment f = new EventDetailFragment();

		Bundle args = new Bundle();
		args.putString("id",params.get("event"));
		f.setArguments(args);
		return f;
	}


	/**
	 * Routes an events URI to a screen. duringEvent goes straight to this list. With
	 * newEventFiltering on, this list is opened with filter arguments. Otherwise the track and
	 * track-type counts decide between a track list, the track filter or this list.
	 */
	public static TimedFragment handleEventsFragmentAction(Context ctx,
	HashMap<String, String> params) {
		TimedFragment fragment;
		HashMap<String, String> selectedTracks = null;
		Bundle args = new Bundle();
		String type = null;

		if (params.containsKey("type")) {
			type = params.get("type");
		}

		// Concurrent-events mode ignores every track parameter and keeps only the type.
		if (params.containsKey("duringEvent")) {
			fragment = new EventsListFragment();
			args.putString("type", type);
			args.putString("duringEvent", params.get("duringEvent"));
			fragment.setArguments(args);
		}
		else {

            // A non-empty track value selects that one track. An empty value leaves an empty but
            // non-null map, which skips the count-based routing below and opens the unfiltered
            // list.
            if (params.containsKey("track")) {
                selectedTracks = new HashMap<String, String>();
                if (params.get("track") != null && !params.get("track").isEmpty()) {
                    selectedTracks.put(params.get("track"), params.get("track"));
                }
            }

            // With the new filtering the list is always returned. "track" adds its parentTrack,
            // and "tracks" is comma-split, so "a,b" becomes {a=a, b=b}. "tracks" is read only when
            // "track" is absent.
            if (SyncEngine.isFeatureEnabled(ctx, "newEventFiltering", false)) {
                fragment = new EventsListFragment();

                //setup the filter params
                String parentTrackId = null;

                if (params.containsKey("track")) {
                    parentTrackId = params.get("parentTrack");
                }
                else if (params.containsKey("tracks")) {
                    selectedTracks = new HashMap<String, String>();
                    String[] tracks = params.get("tracks").split(",");
                    for (String track : tracks) {
                        selectedTracks.put(track,track);
                    }
                }

                if (selectedTracks != null && selectedTracks.size() > 0) {
                    args.putSerializable("selectedTracks", selectedTracks);
                }
                args.putString("type", type);
                args.putString("parentTrack", parentTrackId);

                if (params.containsKey("autoOpenFilters")) {
                    args.putBoolean("autoOpenFilters", true);
                }

                if (params.containsKey("autoOpenTrackTypeFilter")) {
                    args.putString("autoOpenTrackTypeFilter", params.get("autoOpenTrackTypeFilter"));
                }
                fragment.setArguments(args);
                return fragment;
            }

            // Two counts drive the routing: the distinct tracks used by events of the type, and
            // the number of track types among them (the GROUP BY gives one row per type). For
            // untyped events the track count only looks at top-level events.
            int trackCount = 0;
            int trackTypeCount = 0;
            if (type == null) {
                //count the tracks and track types associated with the currently relevant events
                QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks INNER JOIN " +
                        "eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = " +
                        "eventTracks.eventId WHERE events.parentId IS NULL AND (events.type IS NULL OR events.type = '')", null);
                trackCount = c.getCount();
                c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks INNER JOIN " +
                        "eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = " +
                        "eventTracks.eventId WHERE events.type IS NULL OR events.type = '' GROUP BY tracks.trackType", null);
                trackTypeCount = c.getCount();
            }
            else{
                QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks INNER JOIN " +
                        "eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = " +
                        "eventTracks.eventId WHERE events.type = ?", new String[] {type});
                trackCount = c.getCount();

                c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId FROM tracks INNER JOIN " +
                        "eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = " +
                        "eventTracks.eventId WHERE events.type = ? GROUP BY tracks.trackType", new String[] {type});
                trackTypeCount = c.getCount();
            }


            // Count-based routing happens only when no track was passed in the URI.
            if (selectedTracks == null) {
                // All tracks share one track type. When there is exactly one track, the code first
                // checks whether that track already covers every event of the type.
                if (trackTypeCount == 1 && trackCount > 0) {
                    if (trackCount == 1) {
                        QueryResults c = null;

                        Set<String> scheduleIds = new HashSet<String>();

                        ArrayList<String> tracks = new ArrayList<String>();
                        // Gathers every event id of the type and the single track's id, then asks
                        // which schedules match that track.
                        if (type == null) {
                            c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE type IS NULL", null);

                            while (c.moveToNext()) {
                                scheduleIds.add(c.getString(0));
                            }

                            c = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN " +
                                    "eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = " +
                                    "eventTracks.eventId WHERE events.type IS NULL", null);
                            c.moveToFirst();
                            tracks.add(c.getString(0));
                        }
                        else {
                            c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE type = ?", new String[] {type});


                            while (c.moveToNext()) {
                                scheduleIds.add(c.getString(0));
                            }

                            c = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN " +
                                    "eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = " +
                                    "eventTracks.eventId WHERE events.type = ?", new String[] {type});
                            c.moveToFirst();
                            tracks.add(c.getString(0));
                        }

                        Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, type);

                        // When the one track covers every event of the type, the list opens
                        // already filtered to it instead of showing a one-entry track list. c
                        // still points at the track row read above.
                        if (sessionList.containsAll(scheduleIds)) {
                            selectedTracks = new HashMap<String, String>();
                            selectedTracks.put(c.getString(0), c.getString(0));

                            args.putString("type", type);
                            args.putSerializable("selectedTracks", selectedTracks);

                            fragment = new EventsListFragment();
                            fragment.setArguments(args);
                            return fragment;
                        }
                    }

                    //when a single trackId or trackType for all sessions, send to track details.
                    fragment = new TracksListFragment();

                    // The track list is opened for the single track type. Untyped events match a
                    // null or empty type. The bound argument is passed only when a type exists.
                    String where = "WHERE ";
                    String[] whereArgs = null;

                    if (type != null) {
                        args.putString("type", type);
                        where += "events.type = ?";
                        whereArgs = new String[] {type};
                    }
                    else {
                        where += "events.type IS NULL OR events.type = ''";
                    }

                    // Any matching row gives the one shared track type, so LIMIT 1 is enough. A
                    // null type falls back to "track", and singleTrack marks this single-type
                    // case.
                    QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks INNER JOIN " +
                            "eventTracks ON eventTracks.trackId = tracks.serverId INNER JOIN events ON events.serverId = " +
                            "eventTracks.eventId "+where+" LIMIT 1", whereArgs);
                    if (c.moveToFirst()) {

                        if (!c.isNull(0)) {
                            args.putString("trackType", c.getString(0));
                        }
                        else {
                            args.putString("trackType", "track");
                        }

                        args.putBoolean("singleTrack", true);
                    }

                    fragment.setArguments(args);
                    return fragment;

                }
                else if (trackCount > 0){
                    fragment = new TracksFilterFragment();
                    if (type != null) {
                        args.putString("type", type);
                        fragment.setArguments(args);
                    }
                    return fragment;
                }
            }

            // Reached when tracks were given in the URI or when no tracks match. The list opens
            // with whatever track selection and type exist.
            fragment = new EventsListFragment();

            if (selectedTracks != null && selectedTracks.size() > 0) {
                args.putSerializable("selectedTracks", selectedTracks);
            }
            if (type != null) {
                args.putString("type", type);
            }

            fragment.setArguments(args);
		}

		return fragment;
	}


    /**
     * Inflates the events layout through the base class. The metrics must be loaded before
     * initSearch, because initSearch reads the table padding. Both run only until the first
     * adapter has loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        View v =  super.onCreateView(inflater, container, savedInstanceState, R.layout.events_list_new);

        if (!initialized) {
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");

            initSearch();
        }

        return v;
    }

    /**
     * Registers the shared receiver for event, date-selection and survey broadcasts, and for
     * filter broadcasts only with the new filtering. invalidateList is added in onResume.
     * onDestroy removes all of them at once. init follows because it needs the activity views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
        new IntentFilter("eventUpdated"));

        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
        new IntentFilter("eventsDateSelectionChanged"));

        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
        new IntentFilter("surveyCompleted"));

        if (SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false)) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                    new IntentFilter("eventFilterUpdated"));
        }

        init();
    }


	/**
	 * On phones a rotation changes the screen width that useScrollSelect measures. The code
	 * therefore re-decides between the arrow scroller and the day buttons, then restyles the
	 * selection.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

        if (!isPanesTablet()) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.dateLayout);
            LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

            if (useScrollSelect()) {
                rl.setVisibility(View.VISIBLE);
                dayButtonContainer.setVisibility(View.GONE);

                leftButton = (ImageButton) findViewById(R.id.leftButton);
                leftButton.setOnClickListener(this);
                rightButton = (ImageButton) findViewById(R.id.rightButton);
                rightButton.setOnClickListener(this);
            }
            else {
                rl.setVisibility(View.GONE);
                dayButtonContainer.setVisibility(View.VISIBLE);

                addDateButtons();
            }

            setupButtons();
        }
	}

    /**
     * Back first cancels a running or pending search. Only an idle screen passes the key to the
     * base class.
     */
    @Override
    public void onBackPressed(boolean hardwarePressed) {
		if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
			cancelSearch();
		}
		else {
			super.onBackPressed(hardwarePressed);
		}
    }

	/**
	 * Rows hold HashMap items from createItem. Their serverId opens the detail screen in the panes
	 * activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		HashMap<String, String> event = (HashMap<String, String>)adapterView.getItemAtPosition(pos);
		EventDetailFragment f = new EventDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", event.get("serverId"));
		f.setArguments(args);
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, f);
		}
	}

	/**
	 * Sets up the whole screen. It sets the timed action, loads theme resources, derives the title
	 * and mode from the arguments, and starts the date and adapter tasks. It then styles the list
	 * and separators, sets up the filter button, and on tablets adds a calendar pane.
	 */
	private void init() {
		setTimedAction(CAPTION_CONTEXT);

        dateLayout = parentView.findViewById(R.id.dateLayout);
        dayButtonContainer = (LinearLayout) parentView.findViewById(R.id.day_button_container);
		themeVariables = SyncEngine.getThemeVariables(activity);
        etSearchText = (EditText)findViewById(R.id.searchText);

        LinearLayout searchBar = (LinearLayout) parentView.findViewById(R.id.search_bar);
        ListUtils.applySearchBarMetrics(activity, searchBar);

		// The image loader gets the default configuration before any icon, star or disclosure
		// arrow is displayed.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		adornmentDisplayOptions = ListUtils.getListDisplayImageOptions(
			R.drawable.presentation_white, R.drawable.presentation_white);
		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        presentationIconPath = SyncEngine.getThemeResourceUrl(activity, "cn-pres-btn-icon");
        surveyIconPath = SyncEngine.getThemeResourceUrl(activity, "survey_adornment_icon");

        // Uses the locally cached copy of the presentation icon when one exists. Otherwise caching
        // starts and rows load the remote path this time.
        Uri url = ImageCaching.localURLForURL(activity, presentationIconPath, false);
        if (url != null) {
            presentationIconPath = url.toString();
        }
        else {
            //initiate the caching
            ImageCaching.cacheURL(activity, presentationIconPath, null);
        }

        // The theme value must be a plain integer, because parseInt throws on anything else.
        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events") != null) {
            listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events").value);
        }
        else {
            listItemMaxTitleLines = 1;
        }
		buttonSize = Utils.dpToPx(activity, 30);
        adornmentSize = Utils.dpToPx(activity, 16);
        disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));

		extras = getArguments();
		language = SyncEngine.getLanguage(activity);

		searchHelp = (ImageView)parentView.findViewById(R.id.search_help_button);
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});

		searchProgress = (ProgressBar)parentView.findViewById(R.id.searchProgress);
		searchCancel = (TextView)parentView.findViewById(R.id.search_cancel_button);
		searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		searchCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelSearch();
			}
		});

		initSearchUI();

		filteringEnabled = SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false);

		// The arguments are checked in this order: type, then duringEvent, then boothId. An
		// explicit "title" overrides whichever title those produced.
		if (extras != null) {
			if (extras.containsKey("type") && extras.getString("type") != null) {
				type = extras.getString("type");
				String typeName = type;
				// session_types maps display names to type values. The loop finds the name whose
				// value equals the type. For example, with {"Workshop":"3"} and type "3", the
				// title becomes the localized "Workshop". Without a match the raw type is used.
				JSONObject sessionTypes = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
				if (sessionTypes != null && sessionTypes.length() > 0) {
					Iterator<String> types = sessionTypes.keys();
					while (types.hasNext()) {
						String currentType = types.next();
						if (sessionTypes.optString(currentType).equals(type)) {
							typeName = currentType;
							break;
						}
					}
				}

				actionBarTitle = SyncEngine.localizeString(activity, typeName,
											typeName, CAPTION_CONTEXT);
			} else if (extras.containsKey("duringEvent")) {
				filteringEnabled = false;
				duringEvent = extras.getString("duringEvent");
				actionBarTitle = SyncEngine.localizeString(activity, "whatsOnAtThisTimeHeader",
											"Concurrent", CAPTION_CONTEXT);

				//remove search
                if (searchLayout != null) {
                    searchLayout.setVisibility(View.GONE);
                }

                if (searchBar != null) {
                    searchBar.setVisibility(View.GONE);
                }
			}
			else if (extras.containsKey("boothId")) {
                filteringEnabled = false;
				boothId = extras.getString("boothId");
				BoothWrapper boothWrapper = BoothWrapper.getBoothMatching(activity, "serverId = ?", 
							new String[]{boothId} );
				if (boothWrapper != null && boothWrapper.fullCaption != null) {
					actionBarTitle = boothWrapper.fullCaption;
				}
			}

			if (extras.containsKey("title")) {
				actionBarTitle = extras.getString("title");
			}
		}
		// Without a mode-specific title, the localized CAPTION_CONTEXT is used.
		if (actionBarTitle == null) {
			actionBarTitle = SyncEngine.localizeString(activity, CAPTION_CONTEXT,
								CAPTION_CONTEXT, CAPTION_CONTEXT);
		}

		// The title becomes the action bar text, the search hint suffix and the timed id.
		if (actionBarTitle != null) {
			setActionBarTitle(actionBarTitle);
			setSearchBoxHint(actionBarTitle);
			setTimedId(actionBarTitle);
		}

		leftButton = (ImageButton) parentView.findViewById(R.id.leftButton);
		rightButton = (ImageButton) parentView.findViewById(R.id.rightButton);
		// getDates runs in the background. It sets calendars, captions and selectionIndex, and
		// itself posts the date caption to the UI thread. onPostExecute then shows either the
		// arrow scroller or the day buttons. Exceptions are reported silently, so the picker can
		// be left unset.
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void...params) {
                try {
                    getDates(); // fetch the dates right away
                }
                catch( Exception ex ) {
				    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
			    }
				return null;
			}

			@Override
			public void onPostExecute(Void param) {
				// Arrow mode shows the date bar with theme metrics and wires both arrows to
				// onClick. Button mode builds one button per day and highlights the selected one.
				if (useScrollSelect()) {
					dateLayout.setVisibility(View.VISIBLE);
					dayButtonContainer.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params;
                    if (dateLayout.getLayoutParams() != null) {
                        params = (LinearLayout.LayoutParams)dateLayout.getLayoutParams();
                    }
                    else {
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    ListUtils.applyDatePickerMetrics(activity, (RelativeLayout)dateLayout, params);
					leftButton.setOnClickListener(EventsListFragment.this);
					rightButton.setOnClickListener(EventsListFragment.this);
				}
				else {
					dateLayout.setVisibility(View.GONE);
					dayButtonContainer.setVisibility(View.VISIBLE);
					addDateButtons();
					setupButtons();
				}
			}
		}.execute();

		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);


		// Table metrics set the list's top and bottom margins and its background color. This
		// expects a padding object and a valid color string.
		if(tableMetrics != null){
			JSONObject padding = tableMetrics.optJSONObject("padding");

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			lv.setLayoutParams(layoutParams);
            lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}


		//set separator styling
        if (rowMetrics.has("separator")) {
            // One separator style is applied to the list dividers and to the date picker, search
            // bar and results separators. Each reuses existing layout params or starts a
            // full-width 1px line, then sets the height to the thickness in dp.
            JSONObject separator = rowMetrics.optJSONObject("separator");
            ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
            lv.setDivider(color);
            lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));

            //datepicker separator
            View datepickerSeparator = parentView.findViewById(R.id.datepicker_separator);
            JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
            LinearLayout.LayoutParams datepickerSeparatorParams;
            if (datepickerSeparator.getLayoutParams() != null) {
                datepickerSeparatorParams = (LinearLayout.LayoutParams)datepickerSeparator.getLayoutParams();
            }
            else {
                datepickerSeparatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }

            datepickerSeparatorParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            datepickerSeparator.setLayoutParams(datepickerSeparatorParams);
            datepickerSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));

            //searchbar separator
            View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
            LinearLayout.LayoutParams separatorParams;
            if (searchBarSeparator.getLayoutParams() != null) {
                separatorParams = (LinearLayout.LayoutParams)searchBarSeparator.getLayoutParams();
            }
            else {
                separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }

            separatorParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            searchBarSeparator.setLayoutParams(separatorParams);
            searchBarSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));


            View resultsSeparator = parentView.findViewById(R.id.results_separator);
            LinearLayout.LayoutParams layoutParams;
            if (resultsSeparator.getLayoutParams() != null) {
                layoutParams = (LinearLayout.LayoutParams)resultsSeparator.getLayoutParams();
            }
            else {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }

            layoutParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            resultsSeparator.setLayoutParams(layoutParams);
            resultsSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
        }

		// The arrow in the universal search row uses the same disclosure icon as the list rows.
		ImageView disclosure = (ImageView)searchLayout.findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);

        // An autoOpenFilters argument opens the filter screen at once, optionally jumping to the
        // track type named in autoOpenTrackTypeFilter.
        if (filteringEnabled == true &&
                extras.getBoolean("autoOpenFilters", false) == true) {
            openFilters(extras.getString("autoOpenTrackTypeFilter"));
        }

		// setupAdapter queries the day in the background. It reads calendars and selectionIndex
		// from getDates, so it depends on the earlier task having run first. AsyncTask.execute
		// runs tasks one after another on a single background thread on current Android. The UI
		// work waits for onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void...params) {
				listAdapter = setupAdapter();
				return null;
			}

			@Override
			public void onPostExecute(Void param) {
				ListView lv = (ListView)parentView.findViewById(android.R.id.list);
				lv.setAdapter(listAdapter);
				updateScrollPosition();
				toggleListDisplay();
				initialized = true;
			}
		}.execute();

            // Filter controls are set up independently of the list load.
            initFilterButton();

		// Tablets with the calendar feature get an embedded calendar beside the list. It receives
		// the same booth, type, tracks and title as this list, and the day picker inside it is
		// hidden.
		if( isPanesTablet() && SyncEngine.isFeatureEnabled(activity, "eventCalendar", false)) {
			EventCalendarFragment cal = new EventCalendarFragment();
			cal.leftPaneFragment = false;

			Bundle args = new Bundle();

			if(boothId != null && !boothId.isEmpty()) {
				args.putString("boothId", boothId);
			}

			if (extras != null) {
				args.putString("eventType", extras.getString("type"));
				args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));

				if (extras.containsKey("title")) {
					args.putString("title", extras.getString("title"));
				}
			}
			args.putString("day", String.valueOf(selectionIndex));
			args.putBoolean("allowCalendarFlip", false);
			args.putBoolean("hideDayPicker", true);
			cal.setArguments(args);

			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this, cal);
			}
		}

		// Shows the sessions-list help if the help manager decides it is due.
		helpManager.trigger("ch_tmpl_sessions_list");
	}

        /**
         * Hides the filter controls when filtering is off. Otherwise it colors the button from the
         * theme and opens the filter screen on tap. A background task decides whether the button
         * is worth showing.
         */
        public void initFilterButton() {

            if (!filteringEnabled) {
                View filterControls = findViewById(R.id.filter_controls);
                filterControls.setVisibility(View.GONE);
                return;
            }

            View filterButton = findViewById(R.id.filter_button);
            TextView filterButtonText = (TextView) filterButton.findViewById(R.id.filter_button_text);
            ImageView filterButtonIcon = (ImageView) filterButton.findViewById(R.id.filter_button_icon);
            // Fixed default button background; the secondary-theme-color variable overrides it.
            int bgColor = Color.parseColor("#006BBD");


            if (themeVariables != null) {

                if (themeVariables.containsKey("secondary-theme-color")) {
                    bgColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
                }
                if (themeVariables.containsKey("nav-bar-text-fg")) {
                    filterTextColor = Color.parseColor(themeVariables.get("nav-bar-text-fg").value);
                }
                else {
                    filterTextColor = Color.WHITE;
                }
                if (themeVariables.containsKey("dashboard-sync-alert-bg")) {
                    filterTextActiveColor = Color.parseColor(themeVariables.get("dashboard-sync-alert-bg").value);
                }
                else {
                    filterTextActiveColor = Color.RED;
                }
            }
            else {
                filterTextColor = Color.WHITE;
                filterTextActiveColor = Color.RED;
            }

            filterButton.setBackgroundColor(bgColor);
            Utils.applyViewColor(filterTextColor, filterButtonText);
            Utils.applyViewColor(filterTextColor, filterButtonIcon);

            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFilters(null);
                }
            });

            new AsyncTask<Void, Void, Void>() {

                String sessionType;
                String parentTrack;
                String selectedType;
                HashMap<String, String> selectedTracks = null;
                int trackTypeCount = 0;
                int trackCount = 0;
                boolean showFilterButton = false;

                // The filter arguments are read on the UI thread before the background count runs.
                @Override
                public void onPreExecute() {
                    sessionType = extras.getString("type");
                    parentTrack = extras.getString("parentTrack");
                    selectedType = extras.getString("trackType");

                    if (extras.containsKey("selectedTracks")) {
                        selectedTracks = (HashMap<String, String> )extras.getSerializable("selectedTracks");
                    }
                }

                @Override
                public Void doInBackground(Void...params) {
                    try {

                        // Counts track types and tracks still available under the current
                        // selection.
                        FMDatabaseConveniences.TrackCacher typeCacher = new FMDatabaseConveniences.TrackCacher(activity,
                                selectedTracks, parentTrack, sessionType, selectedType);

                        //count available tracks in a smaller subset
                        trackTypeCount = typeCacher.unselectedTrackTypes.size();
                        List<String> unselectedTracks = EventFilterSelectionFragment.fetchTrackIds(activity,
                                selectedType, sessionType, parentTrack, selectedTracks);

                        trackCount = unselectedTracks.size();

                        // The button is shown when there are several track types and several
                        // tracks, or when more than one track is already selected. For example, 2
                        // types and 3 tracks shows it.
                        if ((trackTypeCount > 1 && trackCount > 1) ||
                                (selectedTracks != null && selectedTracks.size() > 1)) {
                            showFilterButton = true;
                            return null;
                        }
                        else if (selectedTracks != null && selectedTracks.size() > 0) {
                            //Only show the button if the selected Track has children
                            String selectedTrack = null;
                            // Takes the first non-null selected track. The button is shown if that
                            // track has child tracks in the cached hierarchy.
                            for (String s : selectedTracks.values()) {
                                if (s != null) {
                                    selectedTrack = s;
                                    break;
                                }
                            }

                            if (selectedTrack == null) {
                                return null;
                            }

                            HashMap<String, ArrayList<String>> tracksByParentId =
                                    (HashMap<String, ArrayList<String>>) FMDatabaseConveniences
                                            .cachedTrackHierarchy(activity).get("tracks");

                            List<String> children = tracksByParentId.get(selectedTrack);
                            if (children != null && children.size() > 0) {
                                showFilterButton = true;
                                return null;
                            }
                        }

                        // Last check: the button is shown if more than one track remains or if any
                        // filter is already active.
                        EventFilterCache cache = EventFilterCache.getCache(activity, sessionType,
                                parentTrack, selectedType, selectedTracks);

                        showFilterButton = (trackCount > 1) || (cache.hasFilters());

                    }
                    catch( Exception ex ) {
				        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
			        }
                    return null;
                }

                @Override
                public void onPostExecute(Void param) {

                    // On long lists the bar shows while the first row is at the top and hides once
                    // scrolled. With 12 rows, 10 visible rows triggers this (10 < 11) but 11
                    // visible rows does not, so short lists keep the bar as it is.
                    if (showFilterButton) {
                        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int i) {

                            }

                            @Override
                            public void onScroll(AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                                if (visibleItemCount < totalItemCount - 1) {
                                    if (firstVisibleItem == 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showFilterButton();
                                            }
                                        });

                                    }
                                    else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideFilterButton();
                                            }
                                        });
                                    }
                                }
                            }
                        });

                        // The bar first appears after a 100 ms delay.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showFilterButton();
                            }
                        },100);
                    }

                    // The label is refreshed whether or not the button is shown.
                    updateFilterButton();
                }
            }.execute();


        }

    /**
     * Rebuilds the handout, presentation, unratable and subsession indices in the background, then
     * redraws the visible rows. The subsession step must follow the other three because it reads
     * them.
     */
    protected void updateAdornments() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void...params) {
                sessionsWithHandouts = generateSessionHandoutIndex(activity);
                sessionsWithPresentations = generateSessionPresentationIndex(activity);

                unratableSessions = generateUnratableSessions(activity);
                generateSubsessionIndices(activity);
                return null;
            }

            @Override
            public void onPostExecute(Void param) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }
        }.execute();

    }

    /**
     * Builds the filter button label in the background. With active filters the template
     * placeholders are filled in order. For example, 2 filters showing 14 of 40 events gives "2
     * Active Filters: Displaying 14/40" followed by the rest of the template. The colors switch to
     * the active color in that case.
     */
    protected void updateFilterButton() {

        new AsyncTask<Void, Void, String>() {

            boolean filtersActive = false;

            @Override
            public String doInBackground(Void...params) {
                // The total must be counted before the label uses it as the last number.
                updateTotalSessionCount();

                String sessionType = extras.getString("type");
                String parentTrack = extras.getString("parentTrack");
                String selectedType = extras.getString("trackType");
                HashMap<String, String> selectedTracks = (HashMap<String, String> )extras.getSerializable("selectedTracks");

                EventFilterCache cache = EventFilterCache.getCache(activity, sessionType,
                        parentTrack, selectedType, selectedTracks);

                String label;

                if (cache.hasFilters()) {
                    List<String> filteredSessions = cache.getMatchingEventIds(activity, sessionType, true);
                    int selectedSessionCount = filteredSessions.size();
                    String s = cache.filterCount() == 1 ? "Filter" : "Filters";
                    String filterString = SyncEngine.localizeString(activity, s);
                    label = SyncEngine.localizeString(activity, "eventFilterButtonText", "%i Active %@: Displaying %i/%i %%Events%%")
                            .replace("%@", filterString);
                    // replaceFirst fills the three %i placeholders left to right: filter count,
                    // matching events, then the total.
                    label = label.replaceFirst("%i", Integer.toString(cache.filterCount()));
                    label = label.replaceFirst("%i", Integer.toString(selectedSessionCount));
                    label = label.replaceFirst("%i", Integer.toString(totalSessionsForType));
                    filtersActive = true;
                }
                else {
                    label = SyncEngine.localizeString(activity, "Tap To Filter %%Events%%");
                }

                return label;
            }

            @Override
            public void onPostExecute(final String label) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        View filterButton = findViewById(R.id.filter_button);
                        TextView filterButtonText = (TextView) filterButton.findViewById(R.id.filter_button_text);
                        filterButtonText.setText(label);
                        ImageView filterButtonIcon = (ImageView) filterButton.findViewById(R.id.filter_button_icon);
                        if (filtersActive) {

                            Utils.applyViewColor(filterTextActiveColor, filterButtonText);
                            Utils.applyViewColor(filterTextActiveColor, filterButtonIcon);
                        }
                        else {

                            Utils.applyViewColor(filterTextColor, filterButtonText);
                            Utils.applyViewColor(filterTextColor, filterButtonIcon);
                        }
                    }
                });
            }
        }.execute();
    }

        /**
         * Slides the filter bar up into view, only when it is hidden.
         */
        protected void showFilterButton() {

            if (!filterButtonVisible) {
                View filterControls = findViewById(R.id.filter_controls);
                Animation bottomUp = AnimationUtils.loadAnimation(activity,R.anim.bottom_up);
                filterControls.setAnimation(bottomUp);
                filterControls.setVisibility(View.VISIBLE);

                filterButtonVisible = true;
            }
        }


        /**
         * Hides the filter bar with the slide-down animation, only when it is shown.
         */
        protected void hideFilterButton() {

            if (filterButtonVisible) {
                View filterControls = findViewById(R.id.filter_controls);
                Animation bottomUp = AnimationUtils.loadAnimation(activity,R.anim.bottom_down);
                filterControls.setVisibility(View.GONE);
                filterControls.setAnimation(bottomUp);

                filterButtonVisible = false;
            }
        }

        /**
         * Counts listed top-level events for the filter label. The type restriction applies only
         * when the EventFiltering feature is on; otherwise every listed top-level event counts.
         * This runs on updateFilterButton's background thread.
         */
        protected void updateTotalSessionCount() {
            // Get the approximate "show" sessions:
            // -Events with no parentId

            QueryBuilder query = new QueryBuilder("SELECT e.serverId");
            query.addFrom("events e");
            query.appendAnd("e.parentId is NULL");
            List<String> paramList = new ArrayList<String>();

            // Match events of the current type, or untyped events when no type is set
            if (SyncEngine.isFeatureEnabled(activity, "EventFiltering", false)) {
                if (type != null) {
                    query.appendAnd("e.type = ? AND unlisted = 0");
                    paramList.add(type);
                }
                else {
                    query.appendAnd("e.type IS NULL AND unlisted = 0");
                }
            }
            else {
                query.appendAnd("unlisted = 0");
            }

            String[] params = null;
            if (paramList.size() > 0) {
                params = paramList.toArray(new String [paramList.size()]);
            }

            QueryResults count = FMDatabase.getDatabase(activity).rawQuery(query.getQuery(), params);
            totalSessionsForType = count.getCount();
        }

        /**
         * Opens the filter selection screen with this list's type, parent track and selected
         * tracks. filterType, when given, makes that track type's filter open at once. The open is
         * logged per type.
         */
        protected void openFilters(String filterType) {
            Bundle args = new Bundle();

            if (type != null) {
                args.putString("type", type);
            }

            if (extras.getString("parentTrack") != null) {
                args.putString("parentTrack", extras.getString("parentTrack"));
            }

            if (extras.getSerializable("selectedTracks") != null) {
                args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
            }

            if (filterType != null) {
                args.putString("autoOpenTrackTypeFilter", filterType);
            }

            Fragment eventFilter = new EventFilterSelectionFragment();
            eventFilter.setArguments(args);
            UserDatabase.logAction(activity, "Events - Opened Filters", type);

            if (activity != null && activity instanceof FragmentLauncher) {
                PanesActivity pa = (PanesActivity)activity;
                pa.addFragment(EventsListFragment.this, eventFilter);
            }
        }

	/**
	 * Moves one day back or forward within bounds. Each move resets the scroll, rebuilds the
	 * adapter on the UI thread and refreshes the arrows and caption. Any exception is reported,
	 * not thrown.
	 */
	@Override
	public void onClick(View v) {
        try{
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);

		switch (v.getId()) {
			case R.id.leftButton:
				if (selectionIndex > 0) {
					scrollPosition = 0;
					selectionIndex--;
					lv.setAdapter(setupAdapter());
					toggleListDisplay();
					updateScrollPosition();
					setupButtons();
				}
				break;
			case R.id.rightButton:
				if (selectionIndex < calendars.size() -1 ) {
					scrollPosition = 0;
					selectionIndex++;
					lv.setAdapter(setupAdapter());
					toggleListDisplay();
					updateScrollPosition();
					setupButtons();
				}
				break;
		}
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

	/**
	 * Stores the name, then sets the search box hint to "Search <name>" and the search row title
	 * to "Searching <name>".
	 */
	public void setSearchBoxHint(String s) {
		searchBoxHint = s;
		if(etSearchText != null) {
			etSearchText.setHint(SyncEngine.localizeString(activity, "Search",
				"Search", CAPTION_CONTEXT) + " "+ s);
		}
        //Set the search layout hint and caption
        TextView etSearchingText = (TextView)searchLayout.findViewById(R.id.search_layout_title);
        if(etSearchingText != null) {
			etSearchingText.setText(SyncEngine.localizeString(activity, "Searching",
				"Searching", CAPTION_CONTEXT) + " "+ s);
        }
	}

	/**
	 * Restores a saved row when scrollPosition is above 0. Otherwise, when today is shown, it
	 * jumps near the current hour. It finds the first row whose hour is at or after now and
	 * selects the entry before it. For example, at 14:20, if that row is at index 3, position 2 is
	 * shown at the top. Items that aren't maps are skipped but still counted.
	 */
	private void updateScrollPosition() {
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		if (scrollPosition > 0) {
			lv.setSelectionFromTop(scrollPosition, 0);
		} else {
			if (calendars.size() > 0) {
				Calendar selected = calendars.get(selectionIndex);
				Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				if (selected.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
					selected.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
					int position = 0;
					HashMap<String, String> item;
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i) instanceof Map) {
							item = (HashMap<String, String>)adapter.getItem(i);
							if (item.get("date") != null) {
								Calendar itemDate = new GregorianCalendar(
													FMDatabase.getTimeZone(activity));
								itemDate.setTimeInMillis(
									Long.parseLong(item.get("date"))*1000);
								if (now.get(Calendar.HOUR_OF_DAY) <=
									itemDate.get(Calendar.HOUR_OF_DAY)) {
									position = i > 0 ? (i - 1) : 0;
									break;
								}
							}
						}
					}
					lv.setSelectionFromTop(position, 0);
				}
			}
		}
	}

	/**
	 * Loads the event days. It uses the filter cache when filtering is on and queries the data
	 * source only while calendars is still null. An empty result becomes a single entry for today.
	 * The formatters are built in the database time zone. The first day starting at or after
	 * today's midnight is selected.
	 */
	void getDates() {
        String sessionType = extras.getString("type");
        HashMap<String, String> selectedTracks = (HashMap<String, String> )extras.getSerializable("selectedTracks");

        //Day pull from filter cache if possible
        if (filteringEnabled) {
            String parentTrack = extras.getString("parentTrack");
            String selectedType = extras.getString("trackType");
            EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
            calendars = cache.getEventDays(activity, boothId, sessionType);
        }

        //Prefer the filter cache.  If it's not available, query the raw data
		if (calendars == null) {
            calendars = EventDataSource.getEventDays(activity, boothId, duringEvent, sessionType, selectedTracks);
        }

		if (calendars.size() == 0) {
			calendars.add(new GregorianCalendar(FMDatabase.getTimeZone(activity)));
		}
		captions = new ArrayList<String>();
		dateFormatter = Utils.getDateFormat(activity);
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		hourFormatter = Utils.getTimeFormat(activity);
		timeFormatter = Utils.getTimeFormat(activity);
		hourFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
		Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		showEnd.setTime(SyncEngine.getShowEndDate(activity));
		Rect textDim;

        dayButtonFormatter = Utils.getDayFormat(activity);
        dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		selectionIndex = -1;
		for (Calendar currentDay : calendars) {
            captions.add(dateFormatter.format(currentDay.getTime()));
            textDim = Utils.getTextDrawDimensions(dayButtonFormatter.format(currentDay.getTime()), DAY_BUTTON_FONT_SIZE);
			if (textDim.width() > dateButtonTextWidth) {
				dateButtonTextWidth = textDim.width();
			}
			// indexOf returns the first equal day; only the first qualifying day is taken, because
			// selectionIndex stops being -1.
			if (selectionIndex == -1 && currentDay.getTimeInMillis() >= today.getTimeInMillis()) {
				selectionIndex = calendars.indexOf(currentDay);
			}
		}
		// When every day lies before today: if the show has already ended, the first day is
		// selected, otherwise the last. For days D1..D3 with the show still running, D3 is
		// selected.
		if (selectionIndex == -1) {
			if (showEnd.getTimeInMillis() < today.getTimeInMillis()) {
				selectionIndex = 0;
			}
			else {
				selectionIndex = calendars.size() - 1;
			}
		}
		// getDates runs on a background thread, so the caption and arrows are updated through the
		// UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)parentView.findViewById(R.id.dateText)).setText(
				captions.get(selectionIndex));
				setupButtons();
			}
		});
	}

	/**
	 * Arrow mode is used for one day, for more than MAX_DAY_BUTTON_COUNT days, or when the buttons
	 * would not fit. For example, 4 days need (50+2·5) dp each, 240 dp; at 2x density that is 480
	 * px, which fits a 720 px screen, so buttons are used. It returns false while calendars is
	 * null.
	 */
	private boolean useScrollSelect() {
		boolean scrollDates = false;
        if (calendars != null) {
            int scaledButtonWidth = Utils.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
            int scaledSpaceWidth = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
            int calculatedWidth = (scaledButtonWidth + (scaledSpaceWidth * 2)) * calendars.size();
            int availableWidth = Utils.getScreenWidthInPixels(activity);
            if (calendars == null || calendars.size() <= 1 || calendars.size() > MAX_DAY_BUTTON_COUNT || calculatedWidth > availableWidth) {
                scrollDates = true;
            }
        }
		return scrollDates;
	}


    /**
     * Rebuilds one equal-weight button per day. Each button's tag is its index in calendars.
     * setupDayButtons relies on the child order matching that list.
     */
    private void addDateButtons() {
        LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

        if(dayButtonContainer.getChildCount() > 0 ) {
            dayButtonContainer.removeAllViews();
        }

        int margin = Utils.dpToPx(activity, DAY_BUTTON_SPACE);

        float fontSize = Utils.ptToSp(activity, DAY_BUTTON_FONT_SIZE);

        SimpleDateFormat dayButtonFormatter = Utils.getDayFormat(activity);
        dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

        dayButtonContainer.setWeightSum(calendars.size());

        for (Calendar cal : calendars) {
            Date date = cal.getTime();

            TextView dateButton = new TextView(activity);

            GradientDrawable bg = new GradientDrawable();
            int color;
            if (themeVariables.containsKey("daypicker-normal-bg")) {
                color = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
            }
            else {
                color = Color.parseColor("#555555");
            }
            bg.setColor(color);
            bg.setCornerRadius(Utils.dpToPx(activity, 5));
            dateButton.setBackgroundDrawable(bg);

            LinearLayout.LayoutParams layoutParams;
            if (dateButton.getLayoutParams() != null) {
                layoutParams = (LinearLayout.LayoutParams)dateButton.getLayoutParams();
            }
            else {
                layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            }
            layoutParams.weight = 1.0f;
            layoutParams.width = 0;
            layoutParams.setMargins(margin, margin, margin, margin);
            dateButton.setLayoutParams(layoutParams);
            dateButton.setGravity(Gravity.CENTER);
            dateButton.setTextSize(fontSize);
            dateButton.setText(dayButtonFormatter.format(date));
            dateButton.setTag(calendars.indexOf(cal));

            // A tap selects the tagged day and rebuilds the list synchronously on the UI thread,
            // scrolled from the top or to the current hour.
            dateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    selectionIndex = (Integer)view.getTag();

                    ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                    scrollPosition = 0;
                    lv.setAdapter(setupAdapter());
                    updateScrollPosition();
                    setupButtons();
                    toggleListDisplay();
                }
            });

            dayButtonContainer.addView(dateButton);
        }
    }

    /**
     * Re-reads the event days on the calling thread and re-decides the picker. onResume calls it
     * after a filter change.
     */
    private void updateDateSelect() {
        getDates();

        if (useScrollSelect()) {
            dateLayout.setVisibility(View.VISIBLE);
            dayButtonContainer.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = dateLayout.getLayoutParams() != null ?
                    (LinearLayout.LayoutParams)dateLayout.getLayoutParams() :
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ListUtils.applyDatePickerMetrics(activity, (RelativeLayout) dateLayout, params);
            leftButton.setOnClickListener(EventsListFragment.this);
            rightButton.setOnClickListener(EventsListFragment.this);
        }
        else {
            dateLayout.setVisibility(View.GONE);
            dayButtonContainer.setVisibility(View.VISIBLE);
            addDateButtons();
            setupButtons();
        }
    }

    /**
     * Returns ids of events with at least one handout visible now. A handout counts when its hold
     * time has passed and its removal time hasn't, both compared in epoch seconds. An event with
     * several handouts appears several times.
     */
    public static ArrayList<String> generateSessionHandoutIndex(Context ctx) {
		ArrayList<String> list = new ArrayList<String>();
 		QueryResults eventHandouts = FMDatabase.getDatabase(ctx).rawQuery
 				("SELECT assignedId FROM handouts WHERE " +
 				"(holdUntil IS NULL OR holdUntil < ?) AND " +
 				"(removeAfter IS NULL OR removeAfter > ?) AND assignedType = 'event'",
 				new String[] {Long.toString(new Date().getTime()/1000), 
 				Long.toString(new Date().getTime()/1000)});
		while( eventHandouts.moveToNext() ) {
			list.add( eventHandouts.getString(0) );
		}
        return list;
	}

	/**
	 * Returns one event id per presentation row, with repeats possible.
	 */
	public static ArrayList<String> generateSessionPresentationIndex(Context ctx) {
		ArrayList<String> list = new ArrayList<String>();
		QueryResults eventPresentations = FMDatabase.getDatabase(ctx).rawQuery
				("SELECT eventId FROM presentations", new String[]{});
		while( eventPresentations.moveToNext() ) {
			list.add( eventPresentations.getString(0) );
		}
        return list;
	}

	/**
	 * Returns events whose "ratable" attribute is "false", ignoring case. With sessionRating off
	 * the list is empty.
	 */
	public static ArrayList<String> generateUnratableSessions(Context ctx) {
		ArrayList<String> list = new ArrayList<String>();
	    if(SyncEngine.isFeatureEnabled(ctx, "sessionRating", true)){ // is the setting enabled in features?
			QueryResults ratableAttributes = FMDatabase.getDatabase(ctx).rawQuery("SELECT objectId, value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectType = 'event'", null);
			while(ratableAttributes.moveToNext()) {
			    String value = ratableAttributes.getString(1);
				String serverId = ratableAttributes.getString(0);
			    if(value != null && value.equalsIgnoreCase("false")) {
			        list.add(serverId);
                }
			}
		}
		return list;
	}

    /**
     * Merges three sources of rated ids: survey response targets, events of speakers whose ids
     * appear among those targets, and schedules with a user rating. The speaker query inlines
     * quoted ids with quotes doubled, so O'Neil becomes 'O''Neil'. A failing user query is
     * reported and skipped.
     */
    public static ArrayList<String> generateRatedSessionList(Context ctx) {
    	ArrayList<String> list = new ArrayList<String>();
		StringBuilder params = new StringBuilder();

		{
			Cursor rated = null;

			try
			{
				rated = UserDatabase.getDatabase(ctx).rawQuery
					( "SELECT otherId "
						+ "FROM survey_responses", null);

				while(rated.moveToNext()) 
				{
					if (!rated.isNull(0))
					{
						list.add(rated.getString(0));
						if (params.length() > 0) params.append(",");
						params.append("'"+rated.getString(0).replace("'", "''")+"'");
					}
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
                FMApplication.handleSilentException( ex );
			}
			finally
			{
				if( rated != null )
				{
					rated.close();
				}
			}
		}


		// The speaker lookup runs only when at least one survey target was found, so the IN list
		// is never empty.
		if( params.length() > 0 )
		{
			QueryResults speakersCursor = FMDatabase.getDatabase(ctx).rawQuery
				( "SELECT DISTINCT es.eventId "
					+ "FROM eventSpeakers es "
					+ "WHERE es.speakerId IN (" + params.toString() + ")", null);

			while( speakersCursor.moveToNext() )
			{
				if (!list.contains(speakersCursor.getString(0)))
				list.add(speakersCursor.getString(0));
			}
		}

		{
			Cursor rated = null;

			try
			{
				rated = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleId FROM userScheduleRatings", null);

				while(rated.moveToNext()) 
				{
					list.add(rated.getString(0));
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
                FMApplication.handleSilentException( ex );
			}
			finally
			{
				if( rated != null )
				{
					rated.close();
				}
			}
		}

	    return list;
    }

	/**
	 * Builds the parent/child indices from every event that has a parent. Each child's handout,
	 * note, Evernote and presentation flags are copied up to its parent id. sessionsWithHandouts,
	 * sessionsWithPresentations and unratableSessions must be filled before this runs. For
	 * example, a child C of parent P with a handout puts P into subsessionsWithHandouts.
	 */
	public void generateSubsessionIndices(Context ctx) {
		noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, false);
		evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, true);
		parentSessions = new ArrayList<String>();
		subsessions = new ArrayList<String>();
		parentIndex = new HashMap<String, String>();
		subsessionsWithHandouts = new ArrayList<String>();
		subsessionsWithPresentations = new ArrayList<String>();
		subsessionNoteLinkedIds = new ArrayList<String>();
        subsessionEvernoteLinkedIds = new ArrayList<String>();
        subsessionsWithSurveys = new ArrayList<String>();
		String globalSurveyId = SyncEngine.getShowRecord(activity).optString("session_survey_id", null);
		if( globalSurveyId != null && globalSurveyId.length() > 0 && SurveyFragment.isLiveSurvey(activity, globalSurveyId)) {
		}
		QueryResults results = FMDatabase.getDatabase(ctx).rawQuery
			("SELECT serverId, parentId FROM events WHERE parentId IS NOT NULL",
				null);

		while(results.moveToNext()) {
			String eventId = results.getString(0);
			String parent = results.getString(1);

			parentIndex.put(eventId, parent);

			if( !subsessions.contains(eventId) ) {
                subsessions.add( eventId );
            }

			if( !parentSessions.contains(parent) ) {
                parentSessions.add( parent );
            }

			if( !subsessionsWithHandouts.contains(parent) &&
				sessionsWithHandouts.contains(eventId)) {
				subsessionsWithHandouts.add(parent);
			}

			if( !subsessionNoteLinkedIds.contains(parent) &&
				noteLinkedIds.contains(eventId)) {
				subsessionNoteLinkedIds.add(parent);
			}

			if( !subsessionEvernoteLinkedIds.contains(parent) &&
					evernoteLinkedIds.contains(eventId)) {
				subsessionEvernoteLinkedIds.add(parent);
			}

			if( !subsessionsWithPresentations.contains(parent) &&
				sessionsWithPresentations.contains(eventId)) {
				subsessionsWithPresentations.add(parent);
			}

			// With rateSubsessionSpeakersAtSessionLevel on, a parent counts only when neither it
			// nor the child is unratable.
			if(SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel",false)){
				if( !subsessionsWithSurveys.contains(parent) 
					&& !unratableSessions.contains(eventId)
					&& !unratableSessions.contains(parent)) {
					subsessionsWithSurveys.add(parent);
				}
			}
			else{
				if( !subsessionsWithSurveys.contains(parent)
					&& !unratableSessions.contains(eventId)) {
					subsessionsWithSurveys.add(parent);
				}
			}
				
		}
	}
	
	/**
	 * A new section starts when the hour of day differs from the previous row's. The first row
	 * always counts as new.
	 */
	boolean isCurrentEventInNewHour() {
		if( previousSection == null ) return true;
		if( currentSection.get(Calendar.HOUR_OF_DAY) !=
			previousSection.get(Calendar.HOUR_OF_DAY) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds a row map from a result with this column order: id, title, date in epoch seconds,
	 * duration in minutes, location, row color. The title is replaced by its translation for the
	 * current language when one exists.
	 */
	HashMap<String, String> createItem( QueryResults eventsOnDay )
	{
		HashMap<String, String> item = new HashMap<String, String>();
		String serverId = eventsOnDay.getString(0);
		item.put("serverId", serverId );
		item.put("title", Utils.getTranslation(activity, "title",
			eventsOnDay.getString(1), language, serverId));
		item.put("date", Long.toString(eventsOnDay.getLong(2)));
		item.put("duration", Long.toString(eventsOnDay.getLong(3)));
		item.put("location", eventsOnDay.getString(4));
		item.put("color", Integer.toString(eventsOnDay.getInt(5)));
		return item;
	}

	HashMap<String, String> createItem( Cursor eventsOnDay )
	{
		HashMap<String, String> item = new HashMap<String, String>();
		String serverId = eventsOnDay.getString(0);
		item.put("serverId", serverId );
		item.put("title", Utils.getTranslation(activity, "title",
			eventsOnDay.getString(1), language, serverId));
		item.put("date", Long.toString(eventsOnDay.getLong(2)));
		item.put("duration", Long.toString(eventsOnDay.getLong(3)));
		item.put("location", eventsOnDay.getString(4));
		item.put("color", Integer.toString(eventsOnDay.getInt(5)));
		return item;
	}

	/**
	 * Styles whichever picker useScrollSelect chooses.
	 */
	void setupButtons()
	{

		if (useScrollSelect()) {
			setupScollSelectButtons();
		}
		else {
			setupDayButtons();
		}
	}

    /**
     * Paints the button at selectionIndex with the selected colors and every other button with the
     * normal colors. Theme variables override the fixed defaults.
     */
    void setupDayButtons() {

        LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

        GradientDrawable normalBg = new GradientDrawable();
        int normalBgColor;
        if (themeVariables.containsKey("daypicker-normal-bg")) {
            normalBgColor = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
        }
        else {
            normalBgColor = Color.parseColor("#555555");
        }
        normalBg.setColor(normalBgColor);
        normalBg.setCornerRadius(Utils.dpToPx(activity, 5));

        int normalFgColor;
        if (themeVariables.containsKey("daypicker-normal-fg")) {
            normalFgColor = Color.parseColor(themeVariables.get("daypicker-normal-fg").value);
        }
        else {
            normalFgColor = Color.WHITE;
        }

        GradientDrawable selectedBg = new GradientDrawable();
        int selectedBgColor;
        if (themeVariables.containsKey("daypicker-selected-bg")) {
            selectedBgColor = Color.parseColor(themeVariables.get("daypicker-selected-bg").value);
        }
        else {
            selectedBgColor = Color.parseColor("#aaaaaa");
        }

        int selectedFgColor;
        if (themeVariables.containsKey("daypicker-selected-fg")) {
            selectedFgColor = Color.parseColor(themeVariables.get("daypicker-selected-fg").value);
        }
        else {
            selectedFgColor = Color.BLACK;
        }

        selectedBg.setColor(selectedBgColor);
        selectedBg.setCornerRadius(Utils.dpToPx(activity, 5));

        for (int i= 0; i < dayButtonContainer.getChildCount(); i++) {
            TextView dayButton = (TextView) dayButtonContainer.getChildAt(i);

            if (selectionIndex == i) {
                dayButton.setBackgroundDrawable(selectedBg);
                dayButton.setTextColor(selectedFgColor);
            }
            else {
                dayButton.setBackgroundDrawable(normalBg);
                dayButton.setTextColor(normalFgColor);
            }
        }

    }

	/**
	 * Hides the left arrow on the first day and the right arrow on the last, and shows each
	 * otherwise. With 3 days at index 0, only the right arrow shows. The caption is then set; a
	 * failure is reported.
	 */
	void setupScollSelectButtons()
	{

		if (selectionIndex == 0) {
			leftButton.setVisibility(View.INVISIBLE);
		}
		if (selectionIndex == calendars.size() - 1) {
			rightButton.setVisibility(View.INVISIBLE);
		}
		if (selectionIndex > 0) {
			leftButton.setVisibility(View.VISIBLE);
		}
		if (selectionIndex < calendars.size() - 1) {
			rightButton.setVisibility(View.VISIBLE);
		}
		try{
		((TextView)parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
		}
		catch (Exception ex) {
			Rollbar.reportException(ex);
		}
	}


	/**
	 * Builds the list for the selected day. Events come from the filter cache when filtering is
	 * on, otherwise from a direct query with the selected tracks. Rows are grouped into one
	 * EventsListAdapter section per hour. The hour matching now is highlighted when the day is
	 * today. This runs both on background threads and on the UI thread.
	 */
	private SeparatedListAdapter setupAdapter() {

		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		QueryResults eventsOnDay;
		ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();


		String sessionType = extras.getString("type");
		HashMap<String, String> selectedTracks = (HashMap<String, String> )extras.getSerializable("selectedTracks");

		String boothId = null;
		if (extras != null && extras.containsKey("boothId")) {
			boothId = extras.getString("boothId");
		}

		TimeZone timeZone = FMDatabase.getTimeZone(activity);
		Calendar now = new GregorianCalendar(timeZone);
		Calendar selectedDay = calendars.get(selectionIndex);
		// Tablets tell the panes activity when the day changed after the first build, so other
		// panes can follow.
		if (selectionIndex != previousSelectionIndex && previousSelectionIndex != -1 &&
				isPanesTablet()) {
			FMPanesActivity.onEventDateSelectionChanged(activity, selectionIndex);
		}
		previousSelectionIndex = selectionIndex;

		// Today is detected by matching year and day of year in the database time zone.
		boolean selectedToday = false;
		if (now.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR) &&
			now.get(Calendar.DAY_OF_YEAR) == selectedDay.get(Calendar.DAY_OF_YEAR))
			selectedToday = true;


		if (filteringEnabled) {
            String parentTrack = extras.getString("parentTrack");
            String selectedType = extras.getString("trackType");
            EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack,
                    selectedType, selectedTracks);

            eventsOnDay = cache.eventsOnDay(activity, selectedDay.getTime(), sessionType, boothId);
        }
        else {

		    ArrayList<String> tracks = new ArrayList<String>();


		    if (selectedTracks != null) {
		    	for(String s : selectedTracks.values()) {
                    if (s != null) {
                        tracks.add(s);
                    }
		    	}
		    }

            eventsOnDay = FMDatabaseConveniences.eventsOnDay(activity, 
                                                         selectedDay.getTime(),
                                                         tracks,
                                                         sessionType,
                                                         new ArrayList<String>(),
                                                         boothId, duringEvent);
        }

		// Sections are cut when the hour changes. For example, rows at 9:00, 9:30 and 11:15 give a
		// 9 o'clock section with two rows and an 11 o'clock section with one. Each header is the
		// floored hour formatted in lower case, and each section is added when the next hour
		// starts.
		int highlightSection = -1;
		if (eventsOnDay.moveToFirst()) {
			currentSection = new GregorianCalendar(timeZone);
			currentSection.setTime(new java.util.Date(eventsOnDay.getLong(2) * 1000));
			currentSection.set(Calendar.MINUTE, 0);
			tempList.add(createItem(eventsOnDay));
			previousSection = currentSection;
			int sectionIndex = 0;
			if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
				highlightSection = sectionIndex;
			}

            // The icon indices are rebuilt only when the day has events, because only rows read
            // them.
            sessionsWithHandouts = generateSessionHandoutIndex(activity);
            sessionsWithPresentations = generateSessionPresentationIndex(activity);
            unratableSessions = generateUnratableSessions(activity);
            ratedSessions = generateRatedSessionList(activity);

			generateSubsessionIndices(activity);

			while(eventsOnDay.moveToNext()) {
				currentSection = new GregorianCalendar(timeZone);
				currentSection.setTime(new java.util.Date(eventsOnDay.getLong(2) * 1000));
				currentSection.set(Calendar.MINUTE, 0);
				if (isCurrentEventInNewHour()) {
					adapter.addSection(hourFormatter.format(
						previousSection.getTime()).toLowerCase(),
						new EventsListAdapter(tempList));
					tempList = new ArrayList<HashMap<String, String>>();
					sectionIndex++;
					if (selectedToday &&
						currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
						highlightSection = sectionIndex;
					}
				}
				previousSection = currentSection;
				tempList.add(createItem(eventsOnDay));
			}

			// Adds the last open section. Its hour is checked once more so that a current hour at
			// the end of the day is still highlighted.
			adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(),
				new EventsListAdapter(tempList));
			if (selectedToday &&
				currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
				highlightSection = sectionIndex;
			}
						displayList = true;
		} else {
			// An empty day leaves an adapter with no sections, and toggleListDisplay hides the
			// list.
			displayList = false;
		}
		// The highlight color comes from event-current-hour-fg, or red when that variable is
		// missing.
		if (highlightSection > -1) {
			adapter.setHighlightSection(
				highlightSection, themeVariables.containsKey("event-current-hour-fg") ?
				Color.parseColor(themeVariables.get("event-current-hour-fg").value) :
				Color.parseColor("#ff0000"));
		}
		this.adapter = adapter;
		return adapter;
	}

	private void toggleListDisplay() {
		ListView results = (ListView)parentView.findViewById(android.R.id.list);
		if (displayList) {
			results.setVisibility(View.VISIBLE);
		} else {
			results.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the rows of one hour section or of a search result. It reads the fragment's shared
	 * index lists and icon settings, and it must not run before setupAdapter or the search task
	 * has filled them.
	 */
	private class EventsListAdapter extends BaseAdapter 
	{
		ArrayList<HashMap<String, String>> events;
		Context ctx = activity;
		Integer fontColor;
		boolean sessionRating;
		boolean rateSubsessionAtSessionLevel;
		boolean disableRatingsOnSubsessions;
		boolean disableRatingsOnParentSessions;
        boolean sessionListLocationNames;

		/**
		 * Reads the feature switches once per adapter. It also writes the fragment's survey
		 * colors: unfilled from its theme variable, filled from its own variable, then the
		 * secondary theme color, then a fixed default.
		 */
		public EventsListAdapter(ArrayList<HashMap<String, String>> events) {
			this.events = events;
			JSONObject listMetrics = SyncEngine.getListMetrics(ctx, "default");
			if (listMetrics != null) {
				// Presentation icons are tinted with the list's secondary font color. This expects
				// cell and secondary-font entries in the metrics.
				fontColor = ListUtils.getColorFromHex(listMetrics.optJSONObject("cell").optJSONObject("secondary-font").optString("color"));
			}
			sessionRating = SyncEngine.isFeatureEnabled(activity, "sessionRating", true);
			rateSubsessionAtSessionLevel = SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false);
			disableRatingsOnSubsessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false);
			disableRatingsOnParentSessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false);
            sessionListLocationNames = SyncEngine.isFeatureEnabled(ctx, "SessionListLocationNames", true);

            if(themeVariables != null && themeVariables.containsKey("list-survey-adornment-unfilled-color")) {
                surveyUnfilledColor = Color.parseColor(themeVariables.get("list-survey-adornment-unfilled-color").value);
            }
            else {
                surveyUnfilledColor = Color.parseColor("#ff444444");
            }

            if(themeVariables != null && themeVariables.containsKey("list-survey-adornment-filled-color")) {
                surveyFilledColor = Color.parseColor(themeVariables.get("list-survey-adornment-filled-color").value);
            }
            else if(themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
                surveyFilledColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
            }
            else {
                surveyFilledColor = Color.parseColor("#006BBD");
            }
		}

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            return events.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Shows the active or inactive star according to the event's current bookmark state.
         */
        public void setUpButtons(ImageView button, String eventId) {

            if(UserDatabase.isEventBookmarked(ctx, eventId)) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            }
            else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }
        }

		/**
		 * Checks for schedule clashes only when the event is about to be added. Duration minutes
		 * are turned into seconds for the end time: a start of 1000 s and 45 minutes gives an end
		 * of 3700 s.
		 */
		public void eventConflictCheck(Context ctx, String eventId) {
			if(!UserDatabase.isEventBookmarked(ctx, eventId)) { // only if we're bookmarking
                QueryResults event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM events WHERE serverId = ?",new String[] {eventId});
                if(event.moveToFirst()){
                    long newEventStartTime = event.getLong(0);
                    long newEventEndTime = newEventStartTime + (event.getLong(1) * 60);
                    Utils.scheduleConflictCheck(new Date(newEventStartTime * 1000),new Date(newEventEndTime * 1000),null,activity);
                }
            }
        }

        /**
         * Reuses row views through a ListViewHolder kept in the view tag. A new view gets sized
         * icons and a widened star touch area once. Every call then rebinds the star, title, time
         * range, location, tint and icons, because a reused view still shows the previous event.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final HashMap<String, String> event = events.get(i);
            final String eventId = event.get("serverId");

            ListViewHolder holder;

            if (view == null) {

                holder = new ListViewHolder();

                view = ListUtils.getListLayout(ctx);

                holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView)view.findViewById(R.id.list_complex_caption);
                holder.listLocation = (TextView)view.findViewById(R.id.list_complex_location);

                holder.listImage = (ImageView)view.findViewById(R.id.button);
                holder.adornmentPdf = (ImageView)view.findViewById(R.id.adornmentPdf);
                holder.adornmentVideo = (ImageView)view.findViewById(R.id.adornmentVideo);
                holder.adornmentNotes = (ImageView)view.findViewById(R.id.adornmentNotes);
                holder.adornmentPresentation = (ImageView)view.findViewById(R.id.adornmentPresentation);
                holder.adornmentSurvey = (ImageView)view.findViewById(R.id.adornmentSurvey);
                holder.arrow = (ImageView)view.findViewById(R.id.arrow);
                
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.listImage.getLayoutParams();
                params.width = buttonSize;
                params.height = buttonSize;
                holder.listImage.setLayoutParams(params);

                params = (LinearLayout.LayoutParams)holder.adornmentVideo.getLayoutParams();
                params.width = adornmentSize;
                params.height = adornmentSize;
                holder.adornmentVideo.setLayoutParams(params);

                params = (LinearLayout.LayoutParams)holder.adornmentPdf.getLayoutParams();
                params.width = adornmentSize;
                params.height = adornmentSize;
                holder.adornmentPdf.setLayoutParams(params);

                params = (LinearLayout.LayoutParams)holder.adornmentNotes.getLayoutParams();
                params.width = adornmentSize;
                params.height = adornmentSize;
                holder.adornmentNotes.setLayoutParams(params);

                params = (LinearLayout.LayoutParams)holder.adornmentPresentation.getLayoutParams();
                params.width = adornmentSize;
                params.height = adornmentSize;
                holder.adornmentPresentation.setLayoutParams(params);
                imageLoader.displayImage(presentationIconPath, holder.adornmentPresentation, adornmentDisplayOptions);

                params = (LinearLayout.LayoutParams)holder.adornmentSurvey.getLayoutParams();
                params.width = adornmentSize;
                params.height = adornmentSize;
                holder.adornmentSurvey.setLayoutParams(params);
                imageLoader.displayImage(surveyIconPath, holder.adornmentSurvey, imageDisplayOptions);

                if (fontColor != null) {
                    holder.adornmentPresentation.setColorFilter(fontColor);
                }

                params = (LinearLayout.LayoutParams)holder.arrow.getLayoutParams();
                params.width = disclosureSize;
                params.height = disclosureSize;
                holder.arrow.setLayoutParams(params);
                holder.listImage.setVisibility(View.VISIBLE);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);



                // The time caption takes the title's text color.
                holder.listCaption.setTextColor(holder.listTitle.getCurrentTextColor());

                // After layout, the parent's touch delegate widens the star's hit area by 7 px on
                // each side.
                final ImageView listImageView = holder.listImage;
                final View parent = (View) listImageView.getParent();
                if(parent != null){
                    parent.post( new Runnable() {
                                @Override
                                public void run() {
                                    final Rect r = new Rect();
                                    listImageView.getHitRect(r);
                                    r.right += 7;
                                    r.left -= 7;

                                    parent.setTouchDelegate( new TouchDelegate(r , listImageView));
                                }
                            });
                        }
            } else {
                holder = (ListViewHolder) view.getTag();
            }

			final ImageView button = holder.listImage;

			setUpButtons(button, eventId);

            // Tapping the star explains why the event can't be added or removed when the user
            // database forbids it. Otherwise it toggles the bookmark, notifies the panes activity
            // and caches the slides of a newly bookmarked event.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserDatabase.canBookmarkEvent(ctx, eventId)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(SyncEngine.localizeString(activity, "noAddTitle",
                            "Unable to add to your schedule", CAPTION_CONTEXT));
                        builder.setMessage(SyncEngine.localizeString(activity, "noAddMessage",
                            "This event can only be added to your schedule by adding it to " +
                            "your registration and linking your registration to this app in " +
                            "the settings screen.", CAPTION_CONTEXT));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"),
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }
					else if (!UserDatabase.canUnbookmarkEvent(ctx, eventId)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle",
                            "Unable to remove from your schedule", CAPTION_CONTEXT));
                        builder.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage",
                            "This event cannot be removed.", CAPTION_CONTEXT));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"),
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }
                    else {
						// The conflict check must come before the toggle, because it only acts
						// while the event is not yet bookmarked.
						eventConflictCheck(ctx, eventId);
						UserDatabase.toggleEventBookmark(ctx, eventId);
						FMPanesActivity.onEventBookmarkToggled(ctx, eventId);
                        if (UserDatabase.isEventBookmarked(ctx, eventId)) {
                            PresentationViewer.cachePresentationSlidesForEvent(ctx, eventId);
                        }
                        setUpButtons(button, eventId);
                    }
                }
            });

            // Titles may contain HTML and are cut with an ellipsis at the theme's line limit.
            if (event.get("title") != null) {
                ListUtils.setMaxLinesParams(view, holder.listTitle, listItemMaxTitleLines);
                holder.listTitle.setText(Html.fromHtml(event.get("title")));
                holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);


            }
            else {
                holder.listTitle.setText("");
            }


            // Shows start and end times. The date is in seconds and the duration in minutes, so a
            // date of 3600 with 30 minutes ends 1,800,000 ms later.
            java.util.Date startDate = new java.util.Date(Long.parseLong(event.get("date")) * 1000);

            holder.listCaption.setText(
                    timeFormatter.format(startDate) //starttime
                    + " - " +
                    timeFormatter.format(new java.util.Date(Long.parseLong(event.get("date")) * 1000 +
                    Long.parseLong(event.get("duration")) * 1000 * 60))); //endtime

            holder.listCaption.setVisibility(View.VISIBLE);

            // The row height is reset to wrap content before the location line is shown.
            if (sessionListLocationNames) {
                //restore default row height
                AbsListView.LayoutParams p = (AbsListView.LayoutParams)view.getLayoutParams();
                p.height = AbsListView.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(p);

                holder.listLocation.setVisibility(View.VISIBLE);
                holder.listLocation.setText(event.get("location"));
            }
            else {
                holder.listLocation.setVisibility(View.GONE);
            }

            // White means "no row tint". Any other stored RGB value is made opaque by forcing the
            // alpha byte to FF. A reused row drops the tint of its previous event.
            if (Integer.parseInt(event.get("color")) != Color.WHITE) {
                view.setBackgroundColor(0xFF000000
                        | Integer.parseInt(event.get("color")));
            }
            else {
                view.setBackgroundResource(0);
            }

			// A row shows the PDF icon when it or one of its subsessions has a visible handout.
			boolean hasHandouts = sessionsWithHandouts.contains(eventId);
            if( !hasHandouts ) hasHandouts = subsessionsWithHandouts.contains(eventId);

            if (hasHandouts) {
                holder.adornmentPdf.setVisibility(View.VISIBLE);
                holder.adornmentPdf.setImageResource(R.drawable.icon_document);
            }
            else {
                holder.adornmentPdf.setVisibility(View.GONE);
            }

            // The presentation icon follows the same rule as handouts, counting the event's own
            // presentations and those of its subsessions.
            boolean hasPresentation = sessionsWithPresentations.contains(eventId);
            if( !hasPresentation ) hasPresentation = subsessionsWithPresentations.contains(eventId);

            if (hasPresentation) {
                holder.adornmentPresentation.setVisibility(View.VISIBLE);
            }
            else {
                holder.adornmentPresentation.setVisibility(View.GONE);
            }

            // Note flags likewise include notes linked to subsessions.
            boolean hasNotes = noteLinkedIds.contains(eventId);
            boolean hasEvernote = evernoteLinkedIds.contains(eventId);

			if( !hasNotes ) hasNotes = subsessionNoteLinkedIds.contains(eventId);
            if( !hasEvernote ) hasEvernote = subsessionEvernoteLinkedIds.contains(eventId);

			boolean eventIsParentSession = parentSessions.contains(eventId);
			boolean eventIsSubSession = subsessions.contains(eventId);

			// The survey icon needs rating enabled and the event not marked unratable. Unless
			// subsessions are rated at session level, the flags that disable ratings on
			// subsessions or parents remove it for those events.
			boolean hasSurvey = sessionRating && !unratableSessions.contains(eventId);

			if(!rateSubsessionAtSessionLevel){
				if(disableRatingsOnSubsessions) {
					if(eventIsSubSession){
						hasSurvey = false;
					}
				}
				if(disableRatingsOnParentSessions) {
					if(eventIsParentSession) {
						hasSurvey = false;
					}
				}
			}

			if (hasSurvey) {
				holder.adornmentSurvey.setVisibility(View.VISIBLE);

				// Filled means rated. A subsession rated at session level also counts as rated
				// when its parent was rated.
				boolean isFilled = false;
				if(rateSubsessionAtSessionLevel && eventIsSubSession){
					String parentId = parentIndex.get(eventId);
					if( ratedSessions.contains(parentId) || ratedSessions.contains(eventId)){
						isFilled = true;
					}
				}
				else{
					if( ratedSessions.contains(eventId)){
						isFilled = true;
					}
				}

				if(isFilled) {
					holder.adornmentSurvey.setColorFilter(surveyFilledColor);
				}
				else {
					holder.adornmentSurvey.setColorFilter(surveyUnfilledColor);
				}
			}
			else {
				holder.adornmentSurvey.setVisibility(View.GONE);
			}

            // Local notes take priority over the Evernote icon, which appears only when Evernote
            // is in use.
            if (hasNotes) {
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
            }
            else if(hasEvernote && Utils.useEvernote(activity)) {
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.evernote_adornment_icon);
            }
            else {
                holder.adornmentNotes.setVisibility(View.GONE);
            }


            view.setTag(holder);
            return view;
        }
	}

    public String getFilterText() {
        return filterText;
    }


    /**
     * Searching in the list of items, using the text of the search box.
     */
    public void filterList() {
        // Reuses an idle task, creates a new one after a finished run, and cancels and replaces a
        // running or pending one. The box text at this moment is the search term.
        if (st==null || st.getStatus() == AsyncTask.Status.FINISHED) st = new SearchEventsTask();
        if (st.getStatus()==AsyncTask.Status.RUNNING || st.getStatus()==AsyncTask.Status.PENDING) {
            st.cancel(true);
            st = new SearchEventsTask();
        }
		st.execute(etSearchText.getText().toString());
    }

    /**
     * Hides the progress and cancel controls, shows help again, and cancels a running or pending
     * search.
     */
    public void cancelSearch() {
        searchProgress.setVisibility(View.GONE);
        searchCancel.setVisibility(View.GONE);
        searchHelp.setVisibility(View.VISIBLE);
        if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) ) {
			st.cancel(true);
		}
	}

	/**
	 * Keeps the first visible row as scrollPosition and redraws rows with fresh index data without
	 * rebuilding the adapter.
	 */
	public void updateUI() {
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		updateScrollPosition();
	}

    /**
     * Wires the universal search row or hides it with its separator, applies the table padding as
     * margins, and installs the debounced search watcher. It runs from onCreateView, before init.
     */
    private void initSearch(){
        globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
        searchLayout = (RelativeLayout)parentView.findViewById(R.id.search_layout);

		try {
			separator = parentView.findViewById(R.id.results_separator);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

        if (globalSearchEnabled){
            searchLayout.setOnClickListener(universalSearchListener);
        } else {
            searchLayout.setVisibility(View.GONE);
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
        }

		LinearLayout.LayoutParams layoutParams;
		if (searchLayout.getLayoutParams() != null) {
			layoutParams = (LinearLayout.LayoutParams)searchLayout.getLayoutParams();
		} else {
			layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		}
        JSONObject padding = tableMetrics.optJSONObject("padding");
		layoutParams.setMargins(padding.optInt("left"), padding.optInt("top"),
			padding.optInt("right"), padding.optInt("bottom"));
        ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);

        etSearchText = (EditText)parentView.findViewById(R.id.searchText);
        final int autoStartLength = ListUtils.getSearchAutoStartLength(activity);
        final int autoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

        etSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            Handler handler = new Handler();
            Runnable delayedAction = null;
            @Override
            public void afterTextChanged(final Editable e) {

                // Only an empty box (which shows the day's list again) or text at least
                // autoStartLength long schedules a search. Each qualifying change cancels the
                // pending one. With a length of 3, "ab" is ignored, and typing "abcd" within the
                // delay replaces the run scheduled for "abc".
                if (e.toString().length() == 0 || e.toString().length() >= autoStartLength) {

                    if (delayedAction != null) {
                        handler.removeCallbacks(delayedAction);
                    }

                    delayedAction = new Runnable() {
                        @Override
                        public void run() {
                            EventsListFragment.this.filterText = e.toString();
				            EventsListFragment.this.filterList();
                        }
                    };
                    handler.postDelayed(delayedAction, autoStartDelay);
                }
            }
        });

        ListView lv = (ListView)parentView.findViewById(android.R.id.list);
        lv.setFastScrollEnabled(true);
    }

    /**
     * Initialize the search UI.
     */
    protected void initSearchUI() {
		// Uses the stored hint name, or else the localized timed action, which init has already
		// set to CAPTION_CONTEXT.
		String s = null; 
		
		if (searchBoxHint!=null) { s = searchBoxHint; }
		if (s == null && getTimedAction() != null) {
			s = getTimedAction();
			s = SyncEngine.localizeString(activity, s, s, CAPTION_CONTEXT);
		}

        //Set the search layout hint and caption
        TextView etSearchingText = (TextView)searchLayout.findViewById(R.id.search_layout_title);
        etSearchingText.setText(SyncEngine.localizeString(activity, "Searching",
			"Searching", CAPTION_CONTEXT) + " "+ s);
        TextView etSearchingBelowResults = (TextView)searchLayout.findViewById(R.id.search_layout_caption);
        etSearchingBelowResults.setText(SyncEngine.localizeString(activity, "Tap here to search across all data",
            "Tap here to search across all data", CAPTION_CONTEXT));
					
        // set the search box hint
        etSearchText.setHint(SyncEngine.localizeString(activity, "Search",
			"Search", CAPTION_CONTEXT) + " "+ s);
        
        //add listener for keyboard auto-search
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// The keyboard search key hides the keyboard and searches at once, without the delay.
			// It returns true only for that action.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean searchStarted = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						
	                    hideKeyboard();
	                    filterList();
						searchStarted = true;
	                }
				return searchStarted;
			}
		});
    }

	/**
	 * With global search on, the universal search row and its separator show only while a search
	 * text is applied.
	 */
	private void handleSearch() {
		if (globalSearchEnabled){
            //if in search mode display below results, but hide if needed
            if ( filterText!=null && filterText.length()>0) {
                searchLayout.setVisibility(View.VISIBLE);
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
            } else {
                searchLayout.setVisibility(View.GONE);
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
            }
        }
	}
	
	/**
	 * Searches events in the background and returns an adapter. Non-empty text gives one flat
	 * EventsListAdapter over matching listed events. Empty text gives the normal day adapter.
	 * onPostExecute swaps it into the list and hides the day picker during a text search.
	 */
	private class SearchEventsTask extends AsyncTask<String, Void, ListAdapter> {
		String searchText;
		boolean removeDateLayout = false;
		
		@Override
		public void onPreExecute() {
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);

			String search = etSearchText.getText().toString();
			if ( search != null && !search.isEmpty() ) {
				UserDatabase.logAction(activity, "LocalSearch", search, "Events");
			}
		}

		@Override
		protected ListAdapter doInBackground(String... params) {
			ListAdapter adapter;
			String constraint = params[0];

			// A new result always starts at the top.
			scrollPosition=0;
			if (constraint == null) {
				constraint = "";
			}

            HashMap<String, String> selectedTracks = (HashMap<String, String> )extras.getSerializable("selectedTracks");
            String sessionType = extras.getString("type");

			if (!constraint.isEmpty()) {
				removeDateLayout = true;

                ArrayList<String> tracks = new ArrayList<String>();

				// Selected tracks are used only without the new filtering; the filter cache covers
				// them otherwise.
				if (!filteringEnabled && selectedTracks != null) {
		    		for(String s : selectedTracks.values()) {
		    			if (s != null) {
		    				tracks.add(s);
		    			}
		    		}
				}

                boolean searchHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
                String now = Long.toString(new Date().getTime() / 1000);

                QueryBuilder query = new QueryBuilder("SELECT DISTINCT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor ");
				query.addFrom("events");
				query.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = events.serverId ");
				query.appendAnd("events.unlisted = 0");
                
                //Add the filtered list of event ids
                if (filteringEnabled) {
                    String parentTrack = extras.getString("parentTrack");
                    String selectedType = extras.getString("trackType");
                    EventFilterCache cache = EventFilterCache.getCache(activity, sessionType,
                            parentTrack, selectedType, selectedTracks);

                    List<String> eventIds = cache.getMatchingEventIds(activity, sessionType, true);

                    StringBuilder ids = new StringBuilder();
                    for (String id : eventIds) {
                        if (ids.length() > 0) {
                            ids.append(",");
                        }
                        // Ids are inlined as quoted literals with quotes doubled, restricting the
                        // search to events that pass the current filters.
                        ids.append("'").append(String.valueOf(id).replace("'", "''")).append("'");
                    }
                    query.appendAnd("events.serverId IN ("+ids.toString()+")");
                }
                else {
                    //Add selected tracks filter
                    Set<String> trackSessions =
                        FMDatabaseConveniences.schedulesMatchingTracks(activity, tracks, sessionType, true);

					// Without track sessions and selected tracks, use all sessions of the type
					if (trackSessions == null || trackSessions.isEmpty() && tracks.isEmpty())
					{
						trackSessions = FMDatabaseConveniences.cachedSchedulesForSessionType(activity, sessionType, true);
					}

					StringBuilder sessions = new StringBuilder();
					for (String id : trackSessions) {
						if (sessions.length() > 0) {
							sessions.append(",");
						}
						sessions.append("'").append(String.valueOf(id).replace("'", "''")).append("'");
					}
					query.appendAnd("events.serverId IN ("+sessions.toString()+")");
                }

				BooleanSearch searchParser = new BooleanSearch(activity);
				searchParser.setSearchString(constraint);
				List<String> paramList = new ArrayList<String>(); 
				String[] queryParams = searchParser.getQueryParams();

				// Each field reuses the same parser clause, so the parser's parameters are added
				// once per field, in clause order. The handout clause also binds the current time
				// twice, for the hold and removal checks.
				if (constraint != null && constraint.length() > 0 && queryParams.length > 0) {
					StringBuilder constraintConditions = new StringBuilder();
					constraintConditions.append("("+searchParser.getQuery("UPPER(events.locationDescription)")+") ");
					QueryBuilder.addParams(paramList, queryParams);
					constraintConditions.append(" OR (" + searchParser.getQuery("UPPER(events.description)")+") ");
					QueryBuilder.addParams(paramList, queryParams);
					constraintConditions.append(" OR (" + searchParser.getQuery("UPPER(events.title)") + ") ");
					QueryBuilder.addParams(paramList, queryParams);

                    if (searchHandouts) {
						constraintConditions.append(" OR (");
                        constraintConditions.append("(" + searchParser.getQuery("UPPER(handouts.title)")+") ");
                        QueryBuilder.addParams(paramList, queryParams);
                        constraintConditions.append(" AND (handouts.holdUntil IS NULL ");
                        constraintConditions.append("OR handouts.holdUntil < ?) ");
                        constraintConditions.append(" AND (handouts.removeAfter IS NULL ");
                        constraintConditions.append("OR handouts.removeAfter > ?) ");
                        QueryBuilder.addParam(paramList, now, 2);
						constraintConditions.append(")");
					}

                    query.appendAnd("(" + constraintConditions.toString() + ")");
				}

                // Results are sorted by start time, then sortText, then title ignoring case.
                query.addOrder("events.date, events.sortText, UPPER(events.title)");
                int paramCount = paramList.size();
				
				ArrayList<HashMap<String, String>> eventsList = new ArrayList<HashMap<String, String>>();
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery(query.getQuery(), paramList.toArray(new String [paramCount]));

				while  (c.moveToNext()) {
					eventsList.add(createItem(c));
				}
				displayList = !eventsList.isEmpty();
				adapter = new EventsListAdapter(eventsList);
			} else {
				adapter = setupAdapter();
			}
			return adapter;
		}

		/**
		 * Restores the day caption. A text search hides both pickers; an empty search shows the
		 * one useScrollSelect picks. The result adapter is then attached.
		 */
		@Override
		public void onPostExecute(ListAdapter adapter) {
			((TextView)parentView.findViewById(R.id.dateText)).setText(
				captions.get(selectionIndex));
			if (removeDateLayout) {
				dateLayout.setVisibility(View.GONE);
				dayButtonContainer.setVisibility(View.GONE);
			} else {
				if (useScrollSelect()) {
					dateLayout.setVisibility(View.VISIBLE);
				}
				else {
					dayButtonContainer.setVisibility(View.VISIBLE);
				}
			}

			handleSearch();

			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			toggleListDisplay();
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Registers for invalidateList on each resume. A pending list invalidation reruns init and
	 * keeps the first visible row. Otherwise a filter change reloads days, list and button label.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
												new IntentFilter("invalidateList"));

		if (listInvalidated) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			int index = lv.getFirstVisiblePosition();
			init();
			listInvalidated = false;
			if (index > 0) {
				lv.setSelectionFromTop(index, 0);
			}
		} else if (eventFilterUpdated) {
			updateDateSelect();
            filterList();
            updateFilterButton();
            eventFilterUpdated = false;
        }
		defaultBar.setIconEnabled(true);
	}

	/**
	 * Removes the receiver for all the actions it was registered for.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Results separator, shown and hidden together with the universal search row.
	 */
	View separator = null;

	/**
	 * Set by a date change from another pane; onResume rebuilds the list when it is set.
	 */
	boolean listInvalidated = false;
	/**
	 * invalidateList for events and surveyCompleted refresh the icons, and eventUpdated redraws
	 * rows. A date change elsewhere updates the selection and marks the list for rebuild. A filter
	 * update is acted on only when its type matches this list.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("invalidateList") &&
				intent.getExtras().getString("list").equals("event")) {
				updateAdornments();
			} else if (intent.getAction().equals("eventUpdated")) {
				updateUI();
			} else if (intent.getAction().equals("eventsDateSelectionChanged")) {
                selectionIndex = intent.getIntExtra("dateSelectionIndex",selectionIndex);
                if (selectionIndex != previousSelectionIndex) {
                    setupButtons();
                    listInvalidated = true; //the list is rebuilt in onResume
                }
            } else if (intent.getAction().equals("eventFilterUpdated")) {

                String broadcastType = intent.getStringExtra("type");

                // An untyped list (null or "0") accepts broadcasts without a type. A typed list
                // accepts only its own type.
                if ((type == null || type.equals("0")) &&
                        broadcastType == null) {
                    eventFilterUpdated = true;
                    updateFilterButton();
                }
                else if (type != null && type.equals(broadcastType)) {
                    eventFilterUpdated = true;
                    updateFilterButton();
                }
            } else if(intent.getAction().equals("surveyCompleted")) {
				updateAdornments();
            }
		}
	};

	/**
	 * Adds a calendar icon on phones when the eventCalendar feature is on. The icon opens the
	 * calendar for the same booth, type, tracks, title and selected day.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems)
	{
		String calendarIconUrl = SyncEngine.getThemeResourceUrl(activity,
												"event-calendar-navbar-icon-android");
		ImageView eventCalendarNavIcon = new ImageView(activity);
		eventCalendarNavIcon.setClickable(true);
		eventCalendarNavIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment f = new EventCalendarFragment();

				Bundle args = new Bundle();

				if(boothId != null && !boothId.isEmpty()) {
					args.putString("boothId", boothId);
				}

				if(extras != null){
					args.putString("eventType", extras.getString("type"));
					args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));

					if (extras.containsKey("title")) {
						args.putString("title", extras.getString("title"));
					}

				}
				args.putString("day", String.valueOf(selectionIndex));
				args.putBoolean("allowCalendarFlip", true);
				f.setArguments(args);

				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity) activity).addFragment(
										EventsListFragment.this, f);
				}
			}
		});
		if (SyncEngine.isFeatureEnabled(activity, "eventCalendar", false) &&
			!isPanesTablet()) {
			menuItems.add(eventCalendarNavIcon);
			imageLoader.displayImage(calendarIconUrl, eventCalendarNavIcon);
		}
	}

}
