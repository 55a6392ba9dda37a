/*
 * Builds the favorites screen: it reads the ids the user has bookmarked from the user database,
 * loads the matching abstracts, people, events, exhibitors and products from the content database,
 * optionally narrowed by the search text, and shows them as one alphabetical list or as one
 * section per selected type. filterList is the reload path: it queries the five lists on the
 * calling thread, refreshes the overflow filter menu and starts LoadFavoritesListTask, which turns
 * each record into a string map and hands a SeparatedListAdapter to the list view.
 * FavoriteListAdapter binds each map to a reused row layout by its type value, and each bookmark
 * toggle calls filterList again. InitializeFragmentTask sets up the theme values, formatters,
 * friend ids and filter flags that these steps read later.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ci2017peds.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Fragment state is shared between the UI thread and LoadFavoritesListTask: filterList fills the
 * entity lists, the task reads them and builds row maps in the background, and the adapter reads
 * the theme fields and session indices while binding rows.
 */
public class FavoritesListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "FavoritesListFragment";

    String language;
    /**
     * Filled by initializeViewItemVariables from the "default" list metrics; tableMetrics gives
     * the disclosure icon size and rowMetrics the background color used for rows in filtered mode.
     */
    private JSONObject listMetrics;
    private JSONObject tableMetrics;
    private JSONObject rowMetrics;
    /**
     * Stays null unless list metrics were found; createViewForEvent checks for null before tinting
     * the presentation adornment with it.
     */
    Integer fontColor;

    /**
     * Pixel sizes converted from 30 dp and 16 dp once, then applied to the bookmark button and to
     * every adornment icon on each bind.
     */
    private int buttonSize;
    private int adornmentSize;

    private DisplayImageOptions imageDisplayOptions;
    private DisplayImageOptions adornmentDisplayOptions;
    private DisplayImageOptions productOptions;
    private DisplayImageOptions attendeeOptions;

    private ImageLoader imageLoader;

    /**
     * Theme image URLs resolved once during initialization and passed to the image loader for
     * every row, so rows do not look them up again.
     */
    String bookmarkIconPath;
    String bookmarkIconActivePath;
    String disclosureIconPath;
    String presentationIconPath;
    String surveyIconPath;
    String friendAdornmentPath;

    /**
     * Tints for the survey adornment: unfilled for sessions not yet rated, filled for rated ones,
     * resolved from theme variables with fixed fallbacks.
     */
    int surveyUnfilledColor;
    int surveyFilledColor;

    Map<String, ThemeVariable> themeVariables;

    private int disclosureSize;

    /**
     * The list load in progress, if any; filterList replaces it with a new instance on each
     * reload, and cancelSearch cancels it.
     */
    private LoadFavoritesListTask loadFavoritesListTask;

    /**
     * Both formatters get the event database time zone, so event captions show times in that zone
     * rather than the device zone.
     */
    SimpleDateFormat dateFormatter;
    SimpleDateFormat timeFormatter;
    /**
     * Server ids of the user's friends, loaded off the UI thread by InitializeFragmentTask; person
     * rows show the friend badge when their id is in this list.
     */
    List<String> friendServerIds;

    /**
     * Localized caption prefixes; the plural is used when the booth string contains a comma.
     */
    String boothsLabel;
    String boothLabel;

    /**
     * Exhibitor ids with local notes and with Evernote links, fetched at the start of every list
     * load so createExhibitorItem can set the note flags.
     */
    List<String> annotated;
    List<String> linkedEvernotes;
    /**
     * Session indices that setupEventAdornments recomputes for each event row it binds:
     * parentIndex maps a subsession id to its parent id, and the subsession lists name parents
     * whose children have the feature.
     */
    Map<String, String> parentIndex;
    List<String> parentSessions;
    List<String> subsessions;
    List<String> sessionsWithHandouts;
    List<String> subsessionsWithHandouts;
    List<String> subsessionNoteLinkedIds;
    List<String> subsessionEvernoteLinkedIds;
    List<String> evernoteLinkedIds;
    List<String> noteLinkedIds;
    List<String> sessionsWithPresentations;
    List<String> subsessionsWithPresentations;
    List<String> unratableSessions;
    List<String> ratedSessions;
    List<String> subsessionsWithSurveys;
    /**
     * Bookmarked records, reloaded by filterList and read by getFavoritesAdapter on the background
     * thread and by getFilterMenuItems to decide which filters to offer.
     */
    List<Abstract> abstracts;
    List<Person> persons;
    List<Event> events;
    List<Exhibitor> exhibitors;
    List<Product> products;
    /**
     * Unlocalized filter names in menu order, with FILTER_ALL at index 0; positions match the
     * localized labels, so a menu position indexes this array directly.
     */
    String[] filterItems;
    /**
     * Feature flags and display options read from the sync engine during initialization.
     */
    boolean exhibitorsLogosInList;
    boolean sessionListLocationNames;
    boolean displayPeoplePhotos;
    boolean sessionRating;
    boolean rateSubsessionAtSessionLevel;
    boolean disableRatingsOnSubsessions;
    boolean disableRatingsOnParentSessions;

    // Favorites Overflow Menu values
    Map<String, Integer> listItemMaxTitleLines = new HashMap<>();
    /**
     * Keyed by the unlocalized FILTER_ names; getFavoritesAdapter and the menu listener unbox
     * these values, so every key must be present before either runs. When All is true the per-type
     * flags are ignored.
     */
    Map<String, Boolean> filterMap = new HashMap<>();
    private ImageView overflowMenuIcon;

    public static final String FILTER_ALL = "All";
    public static final String FILTER_ABSTRACTS = "Abstracts";
    public static final String FILTER_ATTENDEES = "Attendees";
    public static final String FILTER_EXHIBITORS = "Exhibitors";
    public static final String FILTER_EVENTS = "Events";
    public static final String FILTER_PRODUCTS = "Products";

    // ID, title, image, row type, and date duration used as keys for both data and UI values
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_SERVERID = "serverId";
    public static final String ITEM_TYPE = "type";
    public static final String ITEM_ROWCOLOR = "rowColor";
    public static final String ITEM_DATE = "date";
    public static final String ITEM_DURATION = "duration";
    public static final String ITEM_LOGO_LINKED = "logo_linked";
    public static final String ITEM_LOCATION = "location";
    public static final String ITEM_BOOTHS = "boothNumbers";
    public static final String ITEM_VIDEOS = "videos";
    public static final String ITEM_HANDOUTS = "handouts";
    public static final String ITEM_NOTES = "notes";
    public static final String ITEM_EVENTS = "events";
    public static final String ITEM_EVERNOTE_LINKED = "evernote_linked";

    // active object types used as value of ITEM_TYPE key
    public static final String TYPE_ABSTRACT = "abstract";
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_EXHIBITOR = "exhibitor";
    public static final String TYPE_PERSON = "person";
    public static final String TYPE_PRODUCT = "product";

    public static final String CAPTION_CONTEXT = "Favorites";

    /**
     * Maps from serverId to localized name for products and exhibitors. productExhibitors maps an
     * exhibitor id to its name, taken from the exhibitors table for the exhibitors of bookmarked
     * products.
     */
    Map<String, String> productNames = new HashMap<>();
    Map<String, String> exhibitorNames = new HashMap<>();
    Map<String, String> productExhibitors = new HashMap<>();
    /**
     * Fallback booth text per exhibitor id, used when the exhibitor record has no booth numbers.
     */
    Map<String, String> exhibitorAttriBooths = new HashMap<>();
    /**
     * Exhibitor ids whose logos are hidden in the list; only the presence of a key is checked.
     */
    Map<String, Boolean> exhibitorAttriHideLogos = new HashMap<>();
    /**
     * Captured from the title of the first exhibitor row bound, then reapplied to later exhibitor
     * titles.
     */
    LinearLayout.LayoutParams titleLayoutParams;
    /**
     * Set by getFavoritesAdapter: false in All mode, so rows get a white background, and true with
     * per-type filters, so rows use their own or the theme row color.
     */
    Boolean useItemColor = false;

    /**
     * Sets fragmentTag, which the base fragment class uses to identify this screen.
     */
    public FavoritesListFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Favorites List");
        init();
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can be executed only once.
     */
    private void init() {
        InitializeFragmentTask initTask = new InitializeFragmentTask();
        initTask.execute();
    }

    /**
     * Uses the favorite types to turn into a list of options in the overflow
     * menu of the favorites page.
     */
    private String[] getFilterMenuItems() {
        // FILTER_ALL comes first and is always offered; the other types follow in the order
        // exhibitors, events, products, abstracts, attendees, each only when its list is non-null
        // and non-empty.
        ArrayList<String> items = new ArrayList<>();
        items.add(FILTER_ALL);
        if (exhibitors != null && exhibitors.size() > 0) {
            items.add(FILTER_EXHIBITORS);
        }
        if (events != null && events.size() > 0) {
            items.add(FILTER_EVENTS);
        }
        if (products != null && products.size() > 0) {
            items.add(FILTER_PRODUCTS);
        }
        if (abstracts != null && abstracts.size() > 0) {
            items.add(FILTER_ABSTRACTS);
        }
        if (persons != null && persons.size() > 0) {
            items.add(FILTER_ATTENDEES);
        }
        // Kept as a field so the menu listener can map a clicked position back to the unlocalized
        // key used in filterMap.
        filterItems = items.toArray(new String[items.size()]);

        // Localized String array for UI labels
        ArrayList<String> filterLabels = new ArrayList<>();
        // Labels are localized in the Favorites context, with the key as the fallback text, and
        // keep the same order as filterItems.
        for (String filter : filterItems) {
            String localizedLabel = SyncEngine.localizeString(activity, filter, filter, CAPTION_CONTEXT);
            filterLabels.add(localizedLabel);
        }

        return filterLabels.toArray(new String[filterLabels.size()]);
    }

    private ImageView getFavoritesOverflowMenu() {
        // The icon view is created once and reused, so rebuilding the action bar menu does not add
        // another icon.
        if (overflowMenuIcon == null) {
            overflowMenuIcon = new ImageView(activity);
        }

        // Menu entries are rebuilt from the current lists each time, so a type whose favorites
        // become empty drops out of the menu.
        return getBaseOverflowMenu(overflowMenuIcon, getFilterMenuItems(),
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Flips the clicked flag. Trace: All on, user taps Events, so Events
                        // becomes true and the loop below turns All off. Tapping Events again sets
                        // it false; with no other type set, All turns back on.
                        filterMap.put(filterItems[position], !filterMap.get(filterItems[position]));
                        if (!filterItems[position].equals(FILTER_ALL)) {
                            Boolean filterAll = true;
                            // Starts at 1 because index 0 is FILTER_ALL; All is set back on only
                            // when no per-type filter is still active.
                            for (int i = 1; i < filterItems.length; i++) {
                                if (filterMap.get(filterItems[i])) {
                                    filterAll = false;
                                    break;
                                }
                            }
                            filterMap.put(FILTER_ALL, filterAll);
                        } else if (filterMap.get(FILTER_ALL)) {
                            for (int i = 1; i < filterItems.length; i++) {
                                filterMap.put(filterItems[i], false);
                            }
                        }

                        // Log favorites filter selections for the use stats
                        String filters = "";
                        // Builds a comma-separated list of the active filters for the usage log,
                        // for example "Events, Products"; numstats only decides whether a
                        // separator is needed.
                        int numstats = 0;
                        for (int i=0; i<filterItems.length; i++) {
                            if (filterMap.get(filterItems[i])) {
                                if (numstats > 0) {
                                    filters += ", ";
                                }
                                filters += filterItems[i];
                                numstats += 1;
                            }
                        }

                        UserDatabase.logAction(activity, "Favorites List Filters Applied",filters);


                        resetSearchText();
                    }
                });
    }

    /**
     * Manage the visibility of the overflow menu UI when the user interacts with the menu checkboxes.
     */
    public void updateFavoritesOverflowMenuUI(int position, ListViewHolder helper) {
        // Shows the check image for a menu row when its filter is active and hides it otherwise;
        // position indexes filterItems.
        helper.listImage.setVisibility(filterMap.get(filterItems[position]) ? View.VISIBLE : View.GONE);
    }

    /**
     * Top-level override of searchable list fragment method to update actionbar options.
     * @param menuItems List:View menuItems
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // The only action bar item this screen adds is the filter overflow menu.
        menuItems.add(getFavoritesOverflowMenu());
    }

    @Override
    public void filterList() {
        // These five queries run on the calling thread, which is the UI thread when a bookmark
        // button triggers the reload; each uses the current search text.
        abstracts = getBookmarkedAbstractList();
        events = getBookmarkedEventList();
        exhibitors = getBookmarkedExhibitorList();
        persons = getBookmarkedPersonList();
        products = getBookmarkedProductList();
        // Runs after the lists are reloaded, since the menu entries depend on which lists are
        // non-empty.
        updateActionBarMenu();
        // Must follow the product reload because it collects the exhibitor ids of the current
        // products.
        productExhibitors = getProductExhibitors();

        // An unfinished task is cancelled before a new one starts; cancel(true) keeps the old
        // task's onPostExecute from running, so a stale adapter never replaces the new one.
        if (loadFavoritesListTask != null && loadFavoritesListTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (loadFavoritesListTask.getStatus() == AsyncTask.Status.RUNNING || loadFavoritesListTask.getStatus() == AsyncTask.Status.PENDING) {
                loadFavoritesListTask.cancel(true);
                loadFavoritesListTask = new LoadFavoritesListTask();
            }
        } else {
            loadFavoritesListTask = new LoadFavoritesListTask();
        }
        // A fresh task instance is needed for each reload, since executing an AsyncTask that has
        // already run throws an exception.
        loadFavoritesListTask.execute();           // FIXME why use different tasks instead of cancel?
    }


    @Override
    public void cancelSearch() {
        // Besides the base behavior, stops any list load still waiting or running.
        super.cancelSearch();
        if (loadFavoritesListTask != null && (loadFavoritesListTask.getStatus() == AsyncTask.Status.RUNNING || loadFavoritesListTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadFavoritesListTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private void initializeViewItemVariables() {

        // Runs on the UI thread from InitializeFragmentTask.onPreExecute and loads everything row
        // binding needs later: metrics, sizes, icon URLs, labels, translations, flags and
        // formatters.
        language = SyncEngine.getLanguage(activity);

        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        if (listMetrics != null) {
            // The secondary font color of list cells, parsed from hex; it is used to tint the
            // presentation adornment on event rows.
            fontColor = ListUtils.getColorFromHex(listMetrics.optJSONObject("cell").optJSONObject("secondary-font").optString("color"));
        }

        // Converted from dp so buttons and icons keep the same physical size on any screen
        // density.
        buttonSize = Utils.dpToPx(activity, 30);
        adornmentSize = Utils.dpToPx(activity, 16);
        disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));

        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        // Each option set carries its own placeholder drawable, so a presentation icon, product or
        // person photo that has not loaded yet shows a fitting image.
        adornmentDisplayOptions = ListUtils.getListDisplayImageOptions(R.drawable.presentation_white, R.drawable.presentation_white);
        productOptions = ListUtils.getListDisplayImageOptions(R.drawable.products, R.drawable.products);
        attendeeOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2);


        bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        presentationIconPath = SyncEngine.getThemeResourceUrl(activity, "cn-pres-btn-icon");
        surveyIconPath = SyncEngine.getThemeResourceUrl(activity, "survey_adornment_icon");
        friendAdornmentPath = SyncEngine.getThemeResourceUrl(activity, "ff-privacy-friends-image");

        boothsLabel = SyncEngine.localizeString(activity, "Booths", "Booths", "Favorites");
        boothLabel = SyncEngine.localizeString(activity, "Booth", "Booth", "Favorites");

        productNames = Utils.getAllTranslationsForField(activity, "name", "product", language);
        exhibitorNames = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);

        // True when at least one person in the content database has a picture URL; then every
        // person row gets a photo slot.
        displayPeoplePhotos = FMDatabase.queryHasResults(activity, "SELECT serverId FROM persons WHERE pictureUrl IS NOT NULL LIMIT 1", null);

        exhibitorsLogosInList = SyncEngine.isFeatureEnabled(activity, "exhibitorsLogosInList", true);
        sessionListLocationNames = SyncEngine.isFeatureEnabled(activity, "SessionListLocationNames", true);

        // Both formatters are switched to the database time zone before any event caption is
        // formatted.
        dateFormatter = Utils.getDateFormat(activity);
        dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

        timeFormatter = Utils.getTimeFormat(activity);
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        sessionRating = SyncEngine.isFeatureEnabled(activity, "sessionRating", true);
        rateSubsessionAtSessionLevel = SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false);
        disableRatingsOnSubsessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false);
        disableRatingsOnParentSessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false);

        sessionListLocationNames = SyncEngine.isFeatureEnabled(activity, "SessionListLocationNames", true);

        themeVariables = SyncEngine.getThemeVariables(activity);

        // Survey colors come from theme variables: the unfilled color falls back to a fixed gray,
        // the filled color to the secondary theme color and then to a fixed blue; with no theme
        // variables both fixed values apply.
        if (themeVariables != null) {
            if (themeVariables.containsKey("list-survey-adornment-unfilled-color")) {
                surveyUnfilledColor = Color.parseColor(themeVariables.get("list-survey-adornment-unfilled-color").value);
            } else {
                surveyUnfilledColor = Color.parseColor("#ff444444");
            }
            if (themeVariables.containsKey("list-survey-adornment-filled-color")) {
                surveyFilledColor = Color.parseColor(themeVariables.get("list-survey-adornment-filled-color").value);
            } else if (themeVariables.containsKey("secondary-theme-color")) {
                surveyFilledColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
            } else {
                surveyFilledColor = Color.parseColor("#006BBD");
            }
        } else {
            surveyUnfilledColor = Color.parseColor("#ff444444");
            surveyFilledColor = Color.parseColor("#006BBD");
        }
        // Loaded through the exhibitor list screen, so both screens decide logo hiding the same
        // way.
        exhibitorAttriHideLogos = ExhibitorsListFragment.getExhibitorAttriHideLogos(activity);
    }

    private void initializeLineMaxTitleLines() {
        // Cleared first so that running the initialization again leaves no stale values.
        listItemMaxTitleLines.clear();
        int maxLines;
        // Each type's title line limit comes from a theme variable and defaults to 1 when the
        // variable is absent; the value must parse as an integer.
        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors") != null) {
            maxLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors").value);
        } else {
            maxLines = 1;
        }
        listItemMaxTitleLines.put(TYPE_EXHIBITOR, maxLines);

        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events") != null) {
            maxLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events").value);
        } else {
            maxLines = 1;
        }
        listItemMaxTitleLines.put(TYPE_EVENT, maxLines);

        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products") != null) {
            maxLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products").value);
        } else {
            maxLines = 1;
        }
        listItemMaxTitleLines.put(TYPE_PRODUCT, maxLines);


        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-abstracts") != null) {
            maxLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-abstracts").value);
        } else {
            maxLines = 1;
        }
        listItemMaxTitleLines.put(TYPE_ABSTRACT, maxLines);

        // Person titles have no theme variable and are fixed at one line.
        listItemMaxTitleLines.put(TYPE_PERSON, 1);
    }

    /**
     * Get the server ids of the user's friends
     */
    protected List<String> getFriendIds() {
        // Reads the friends table of the user database. On an exception the ids read so far are
        // returned, and the cursor is closed in every case.
        List<String> friendIds = new ArrayList<String>();
        Cursor friends = null;
        try {
            friends = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM friends", null);

            while (friends.moveToNext()) {
                friendIds.add(friends.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (friends != null) {
                friends.close();
            }
        }

        return friendIds;
    }


    public void eventConflictCheck(Context ctx, String eventId) {
        // Checks only when the event is not yet bookmarked, which is the case when the toggle that
        // follows will add it.
        boolean bookmarkedAlready = UserDatabase.isEventBookmarked(ctx, eventId);
        if (!bookmarkedAlready) {
            QueryResults event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM events WHERE serverId = ?", new String[]{eventId});
            if (event.moveToFirst()) {
                // The start is stored in seconds and the duration in minutes. Example: start 3600,
                // duration 30, so the end is 3600 + 30 * 60 = 5400; both are multiplied by 1000
                // for Date, giving 3,600,000 and 5,400,000 ms.
                long newEventStartTime = event.getLong(0);
                long newEventEndTime = newEventStartTime + (event.getLong(1) * 60);
                Utils.scheduleConflictCheck(new Date(newEventStartTime * 1000), new Date(newEventEndTime * 1000), null, activity);
            }
        }
    }

    // Load additional data specifically required for favorites page
    private Map<String, String> getProductExhibitors() {
        // Returns exhibitor serverId to name for the exhibitors of the bookmarked products; with
        // no products it returns an empty map without querying.
        Map<String, String> namesById = new HashMap<>();
        List<String> ids = new ArrayList<>();
        for (Product current : products) {
            ids.add(current.exhibitorId);
        }
        if (ids.size() > 0) {
            try {
                QueryBuilder query = new QueryBuilder("SELECT name, serverId FROM exhibitors ");
                // One placeholder per collected id, bound positionally to the id array below.
                query.appendAnd("serverId IN (" + Utils.createQueryPlaceholders(ids.size()) + ")");

                QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery(query.toString(), ids.toArray(new String[ids.size()]));
                while(cursor.moveToNext()) {
                    namesById.put(cursor.getString(1), cursor.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return namesById;
    }

    private List<Abstract> getAbstractsFromSearch(QueryBuilder query, String constraint, List<String> paramList) {
        // BooleanSearch turns the search text into a SQL condition per column plus the values for
        // its placeholders; the same values are appended once for each column condition.
        BooleanSearch searchParser = new BooleanSearch(activity);
        searchParser.setSearchString(constraint);
        String[] queryParams = searchParser.getQueryParams();

        boolean searchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
        boolean searchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);
        // Placeholders are positional, so paramList already holds the bookmarked ids for the IN
        // list and each appended block follows the order of its condition. Example: ids [a, b],
        // one search value p, body and author search on: params are [a, b, p, p, p].
        if (queryParams.length > 0) {
            StringBuilder constraintConditions = new StringBuilder();
            constraintConditions.append("(" + searchParser.getQuery("abstracts.name") + ")");
            QueryBuilder.addParams(paramList, queryParams);
            if (searchBody) {
                constraintConditions.append(" OR (" + searchParser.getQuery("abstracts.body") + ")");
                QueryBuilder.addParams(paramList, queryParams);
            }
            if (searchAuthor) {
                constraintConditions.append(" OR (" + searchParser.getQuery("abstracts.authors") + ")");
                QueryBuilder.addParams(paramList, queryParams);
            }
            // With no search values the query is left unchanged and returns every bookmarked
            // abstract.
            query.appendAnd("(" + constraintConditions.toString() + ")");
        }
        // If the query throws, the method returns null rather than an empty list.
        List<Abstract> list = null;
        String[] params = paramList.toArray(new String[paramList.size()]);
        try {
            list = CoreAppsDatabase.getInstance(activity).rawQuery(Abstract.class, query.getQuery(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<Abstract> getBookmarkedAbstractList() {
        // With no bookmarked ids the method returns an empty list and skips the query, since an
        // empty IN list is not valid SQL.
        List<String> ids = UserDatabase.getBookmarkedAbstractIds(activity);
        List<Abstract> list =  new ArrayList<>();
        if (ids.size() > 0) {
            try {
                QueryBuilder query = new QueryBuilder("SELECT * FROM abstracts ");
                query.appendAnd("serverId IN (" + Utils.createQueryPlaceholders(ids.size()) + ")");

                String constraint = getFilterText();
                if (constraint != null && constraint.length() > 0) {
                    // The id list doubles as the parameter list; the search helper appends its
                    // values to it after the ids.
                    list = getAbstractsFromSearch(query, constraint, ids);
                } else {
                    list = CoreAppsDatabase.getInstance(activity).rawQuery(Abstract.class, query.getQuery(), ids.toArray(new String[ids.size()]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    private List<Person> getPersonsFromSearch(QueryBuilder query, String constraint, List<String> paramList) {
        // Matches the search against name, title, company name and bio, each a separate condition
        // joined with OR, with one copy of the search values per condition.
        BooleanSearch searchParser = new BooleanSearch(activity);
        searchParser.setSearchString(constraint);
        String[] queryParams = searchParser.getQueryParams();

        if (queryParams.length > 0) {
            String nameCondition =  "(" + searchParser.getQuery("persons.name") + ")";
            QueryBuilder.addParams(paramList, queryParams);
            String titleCondition =  " OR (" + searchParser.getQuery("persons.title") + ")";
            QueryBuilder.addParams(paramList, queryParams);
            String companyCondition =  " OR (" + searchParser.getQuery("persons.companyName") + ")";
            QueryBuilder.addParams(paramList, queryParams);
            String bioCondition =  " OR (" + searchParser.getQuery("persons.bio") + ")";
            QueryBuilder.addParams(paramList, queryParams);
            query.appendAnd("(" + nameCondition + titleCondition + companyCondition + bioCondition + ")");
        }
        List<Person> list = null;
        String[] params = paramList.toArray(new String[paramList.size()]);
        try {
            list = CoreAppsDatabase.getInstance(activity).rawQuery(Person.class, query.getQuery(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<Person> getBookmarkedPersonList() {
        // Same flow as the abstract list: with no search text every bookmarked person is returned,
        // otherwise only those matching getPersonsFromSearch.
        List<String> ids = UserDatabase.getBookmarkedPeopleIds(activity);
        List<Person> list =  new ArrayList<>();
        if (ids.size() > 0) {
            try {
                QueryBuilder query = new QueryBuilder("SELECT * FROM persons ");
                query.appendAnd("serverId IN (" + Utils.createQueryPlaceholders(ids.size()) + ")");
                String constraint = getFilterText();
                if (constraint != null && constraint.length() > 0) {
                    list = getPersonsFromSearch(query, constraint, ids);
                } else {
                    list = CoreAppsDatabase.getInstance(activity).rawQuery(Person.class, query.getQuery(), ids.toArray(new String[ids.size()]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    private List<Exhibitor> getExhibitorsFromSearch(QueryBuilder query, String constraint, List<String> paramList) {

        BooleanSearch searchParser = new BooleanSearch(activity);
        searchParser.setSearchString(constraint);
        String[] queryParams = searchParser.getQueryParams();

        if (queryParams.length > 0) {
            String nameCondition = "(" + searchParser.getQuery("UPPER(exhibitors.name)") + ") ";
            QueryBuilder.addParams(paramList, queryParams);
            String boothCondition = "OR (" + searchParser.getQuery("UPPER(exhibitors.boothNumbers)") + ") ";
            QueryBuilder.addParams(paramList, queryParams);
            String descriptionCondition = "OR (" + searchParser.getQuery("UPPER(exhibitors.description)") + ") ";
            QueryBuilder.addParams(paramList, queryParams);
            query.appendAnd("(" + nameCondition + boothCondition + descriptionCondition + ")");
        }
        List<Exhibitor> list = null;
        String[] params = paramList.toArray(new String[paramList.size()]);
        try {
            list = CoreAppsDatabase.getInstance(activity).rawQuery(Exhibitor.class, query.getQuery(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<Exhibitor> getBookmarkedExhibitorList() {
        // Bookmarked exhibitors, narrowed by getExhibitorsFromSearch when search text is present.
        List<String> ids = UserDatabase.getBookmarkedExhibitorIds(activity);
        List<Exhibitor> list =  new ArrayList<>();
        if (ids.size() > 0) {
            try {
                QueryBuilder query = new QueryBuilder("SELECT * FROM exhibitors ");
                query.appendAnd("serverId IN (" + Utils.createQueryPlaceholders(ids.size()) + ")");
                String constraint = getFilterText();
                if (constraint != null && constraint.length() > 0) {
                    list = getExhibitorsFromSearch(query, constraint, ids);
                } else {
                    list = CoreAppsDatabase.getInstance(activity).rawQuery(Exhibitor.class, query.getQuery(), ids.toArray(new String[ids.size()]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    private List<Event> getEventsFromSearch(QueryBuilder query, String constraint, List<String> paramList) {
        // Matches title, location description and description of events, each wrapped in UPPER and
        // joined with OR.
        BooleanSearch searchParser = new BooleanSearch(activity);
        searchParser.setSearchString(constraint);
        String[] queryParams = searchParser.getQueryParams();

        if (queryParams.length > 0) {
            String titleCondition = "(" + searchParser.getQuery("UPPER(events.title)") + ") ";
            QueryBuilder.addParams(paramList, queryParams);
            String locationCondition = "OR (" + searchParser.getQuery("UPPER(events.locationdescription)") + ") ";
            QueryBuilder.addParams(paramList, queryParams);
            String descriptionCondition = "OR (" + searchParser.getQuery("UPPER(events.description)") + ") ";
            QueryBuilder.addParams(paramList, queryParams);
            query.appendAnd("(" + titleCondition + locationCondition + descriptionCondition + ")");
        }
        List<Event> list = null;
        String[] params = paramList.toArray(new String[paramList.size()]);
        try {
            list = CoreAppsDatabase.getInstance(activity).rawQuery(Event.class, query.getQuery(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    private List<Event> getBookmarkedEventList() {
        // Bookmarked events, narrowed by getEventsFromSearch when search text is present.
        List<String> ids = UserDatabase.getBookmarkedEventIds(activity);
        List<Event> list =  new ArrayList<>();
        if (ids.size() > 0) {
            try {
                QueryBuilder query = new QueryBuilder("SELECT * FROM events ");
                query.appendAnd("serverId IN (" + Utils.createQueryPlaceholders(ids.size()) + ")");
                String constraint = getFilterText();
                if (constraint != null && constraint.length() > 0) {
                    list = getEventsFromSearch(query, constraint, ids);
                } else {
                    list = CoreAppsDatabase.getInstance(activity).rawQuery(Event.class, query.getQuery(), ids.toArray(new String[ids.size()]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    private List<Product> getProductsFromSearch(QueryBuilder query, String constraint, List<String> paramList) {
        // Matches product name and description, both wrapped in UPPER.
        BooleanSearch searchParser = new BooleanSearch(activity);
        searchParser.setSearchString(constraint);
        String[] queryParams = searchParser.getQueryParams();

        if (queryParams.length > 0) {
            String nameCondition = "(" + searchParser.getQuery("UPPER(products.name)") + ") ";
            QueryBuilder.addParams(paramList, queryParams);
            String descriptionCondition = "OR (" + searchParser.getQuery("UPPER(products.description)") + ") ";
            QueryBuilder.addParams(paramList, queryParams);
            query.appendAnd("(" + nameCondition + descriptionCondition + ")");
        }
        List<Product> list = null;
        String[] params = paramList.toArray(new String[paramList.size()]);
        try {
            list = CoreAppsDatabase.getInstance(activity).rawQuery(Product.class, query.getQuery(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<Product> getBookmarkedProductList() {
        // Bookmarked products, narrowed by getProductsFromSearch when search text is present.
        List<String> ids = UserDatabase.getBookmarkedProductIds(activity);
        List<Product> list =  new ArrayList<>();
        if (ids.size() > 0) {
            try {
                QueryBuilder query = new QueryBuilder("SELECT * FROM products ");
                query.appendAnd("serverId IN (" + Utils.createQueryPlaceholders(ids.size()) + ")");
                String constraint = getFilterText();
                if (constraint != null && constraint.length() > 0) {
                    list = getProductsFromSearch(query, constraint, ids);
                } else {
                    list = CoreAppsDatabase.getInstance(activity).rawQuery(Product.class, query.getQuery(), ids.toArray(new String[ids.size()]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    private boolean exhibitorHasVideos(String serverId) {
        // Existence checks: each returns true as soon as the query yields a first row. They run
        // once per exhibitor while the item maps are built on the background thread.
        String query = "SELECT rowid FROM videos WHERE assignedId = ?";
        QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery(query, new String[]{serverId});
        if (cursor.moveToFirst()) {
            return true;
        }
        return false;
    }

    private boolean exhibitorHasHandouts(String serverId) {
        String query = "SELECT rowid FROM handouts WHERE assignedId = ?";
        QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery(query, new String[]{serverId});
        if (cursor.moveToFirst()) {
            return true;
        }
        return false;
    }

    private boolean exhibitorHasEvents(String serverId) {
        String query = "SELECT rowid FROM events WHERE exhibitorId = ?";
        QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery(query, new String[]{serverId});
        if (cursor.moveToFirst()) {
            return true;
        }
        return false;
    }

    public Map<String, String> createAbstractItem(Abstract document) {
        // Each favorite becomes a string map keyed by the ITEM_ constants; ITEM_TYPE picks the row
        // binder in getView.
        Map<String, String> item = new HashMap<>();
        item.put(ITEM_SERVERID, document.serverId);
        item.put(ITEM_TITLE, document.name);
        item.put(ITEM_TYPE, TYPE_ABSTRACT);
        return item;

    }

    public Map<String, String> createPersonItem(Person person) {
        Map<String, String> item = new HashMap<>();
        item.put(ITEM_SERVERID, person.serverId);
        item.put(ITEM_TITLE, person.name);
        item.put(ITEM_TYPE, TYPE_PERSON);
        item.put(ITEM_LOGO_LINKED, person.pictureUrl);
        return item;
    }

    public Map<String, String> createEventItem(Event event) {
        Map<String, String> item = new HashMap<>();
        item.put(ITEM_SERVERID, event.serverId);
        item.put(ITEM_TITLE, event.title);
        item.put(ITEM_TYPE, TYPE_EVENT);
        // Row color, start and duration are stored as decimal strings and parsed again when the
        // row is bound.
        item.put(ITEM_ROWCOLOR, event.rowColor.toString());
        // Stored in milliseconds, unlike the seconds read from the events table in
        // eventConflictCheck.
        item.put(ITEM_DATE, String.valueOf(event.date.getTime()));
        item.put(ITEM_DURATION, event.duration.toString());
        item.put(ITEM_LOCATION, event.locationDescription);
        return item;
    }

    public Map<String, String> createExhibitorItem(Exhibitor exhibitor) {
        Map<String, String> item = new HashMap<>();
        item.put(ITEM_SERVERID, exhibitor.serverId);

        String title;
        // Prefers the translated exhibitor name for the current language and falls back to the
        // record's own name.
        if (exhibitorNames.containsKey(exhibitor.serverId)) {
            title = exhibitorNames.get(exhibitor.serverId);
        }else{
            title = exhibitor.name;
        }
        item.put(ITEM_TITLE, title);
        item.put(ITEM_TYPE, TYPE_EXHIBITOR);
        String boothVal = null;
        // Booth numbers are split on commas and sorted as strings, not numbers. Example:
        // "12,3,101" becomes "101,12,3".
        if(exhibitor.boothNumbers != null){
            List<String> booths = new ArrayList<String>(Arrays.asList(exhibitor.boothNumbers.split(",")));
            Collections.sort(booths);
            boothVal = StringUtils.join(booths,",");
        }else if(exhibitorAttriBooths.containsKey(exhibitor.serverId)){
            boothVal = exhibitorAttriBooths.get(exhibitor.serverId);
        }
        item.put(ITEM_BOOTHS, boothVal);
        item.put(ITEM_ROWCOLOR, exhibitor.rowColor.toString());
        // Flags are stored as "true" only when set; readers test for a non-null value, so an
        // absent key means false.
        if (exhibitorHasVideos(exhibitor.serverId)) {
            item.put(ITEM_VIDEOS, "true");
        }
        if (exhibitorHasHandouts(exhibitor.serverId)) {
            item.put(ITEM_HANDOUTS, "true");
        }
        // annotated and linkedEvernotes are filled at the start of
        // LoadFavoritesListTask.doInBackground, which must happen before this runs.
        if(annotated.contains(exhibitor.serverId)){
            item.put(ITEM_NOTES, "true");
        }
        if (exhibitorHasEvents(exhibitor.serverId)) {
            item.put(ITEM_EVENTS, "true");
        }
        if(linkedEvernotes.contains(exhibitor.serverId)){
            item.put(ITEM_EVERNOTE_LINKED, "true");
        }
        // Without the feature flag the logo URL is left out, so the row hides the logo slot.
        if (exhibitorsLogosInList) {
            item.put(ITEM_LOGO_LINKED, exhibitor.logoUrl);
        }
        return item;
    }

    public Map<String, String> createProductItem(Product product) {
        Map<String, String> item = new HashMap<>();
        item.put(ITEM_SERVERID, product.serverId);
        item.put(ITEM_TITLE, product.name);
        item.put(ITEM_TYPE, TYPE_PRODUCT);
        // The exhibitor id is stored under a plain string key; createViewForProduct uses it to
        // find the caption text.
        item.put(ITEM_LOGO_LINKED, product.imageUrl);
        item.put("exhibitorId", product.exhibitorId);
        return item;
    }

    /**
     * Sort favorites alphabetically by name and add them to the adapter as one section
     * @param favorites Map of item name to map of item properties
     * @param adapter adapter receiving the section
     * @param sectionName
     */
    private void addItemsAndSort(Map<String, Map<String, String>> favorites, SeparatedListAdapter adapter, String sectionName){
        // TreeMap orders the titles by String.compareTo, which is case-sensitive: "Zebra" sorts
        // before "apple".
        final Map<String, Map<String, String>> sorted = new TreeMap<>(favorites);
        List<Map<String, String>> tempList = new LinkedList<>(sorted.values());
        adapter.addSection(sectionName, new FavoriteListAdapter(activity, tempList));
    }

    private SeparatedListAdapter getFavoritesAdapter() {
        // Runs on the background thread inside LoadFavoritesListTask; the item maps are keyed by
        // title, so a later favorite with the same title replaces an earlier one.
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        if (filterMap.get(FILTER_ALL)) {
            // All mode puts every type into one alphabetical section and makes the adapter draw
            // white rows.
            useItemColor = false;
            Map<String, Map<String, String>> favorites = new HashMap<>();
            for (Exhibitor item : exhibitors) {
                favorites.put(item.name, createExhibitorItem(item));
            }
            for (Event item : events) {
                favorites.put(item.title, createEventItem(item));
            }
            for (Product item : products) {
                favorites.put(item.name, createProductItem(item));
            }
            for (Abstract item : abstracts) {
                favorites.put(item.name, createAbstractItem(item));
            }
            for (Person item : persons) {
                favorites.put(item.name, createPersonItem(item));
            }
            addItemsAndSort(favorites, adapter,FILTER_ALL);
        } else {
            // Filtered mode adds one sorted section per type that is non-empty and selected, in
            // the order abstracts, attendees, events, exhibitors, products.
            useItemColor = true;
            if (abstracts.size() != 0) {
                if (filterMap.get(FILTER_ABSTRACTS)) {
                    Map<String, Map<String, String>> favorites = new HashMap<>();
                    for (Abstract item : abstracts) {
                        favorites.put(item.name,createAbstractItem(item));
                    }
                    addItemsAndSort(favorites,adapter,FILTER_ABSTRACTS);
                }
            }

            if (persons.size() != 0) {
                if (filterMap.get(FILTER_ATTENDEES)) {
                    Map<String, Map<String, String>> favorites = new HashMap<>();
                    for (Person item : persons) {
                        favorites.put(item.name, createPersonItem(item));
                    }
                    addItemsAndSort(favorites,adapter,FILTER_ATTENDEES);
                }
            }

            if (events.size() != 0) {
                if (filterMap.get(FILTER_EVENTS)) {
                    Map<String, Map<String, String>> favorites = new HashMap<>();
                    for (Event item : events) {
                        favorites.put(item.title, createEventItem(item));
                    }
                    addItemsAndSort(favorites,adapter,FILTER_EVENTS);
                }
            }

            if (exhibitors.size() != 0) {
                if (filterMap.get(FILTER_EXHIBITORS)) {
                    Map<String, Map<String, String>> favorites = new HashMap<>();
                    for (Exhibitor item : exhibitors) {
                        favorites.put(item.name, createExhibitorItem(item));
                    }
                    addItemsAndSort(favorites,adapter,FILTER_EXHIBITORS);
                }
            }

            if (products.size() != 0) {
                if (filterMap.get(FILTER_PRODUCTS)) {
                    Map<String, Map<String, String>> favorites = new HashMap<>();
                    for (Product item : products) {
                        favorites.put(item.name, createProductItem(item));
                    }
                    addItemsAndSort(favorites,adapter,FILTER_PRODUCTS);
                }
            }
        }
        return adapter;
    }

    /**
     * Binds one section of favorites; rows are recycled across types, so each bind resets the row
     * before the type-specific binder runs.
     */
    public class FavoriteListAdapter extends BaseAdapter {
        Context ctx;
        List<Map<String, String>> items;

        public FavoriteListAdapter(Context ctx, List<Map<String, String>> items) {
            this.ctx = ctx;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable database id, so the position is used.
            return i;
        }

        public View createViewForAbstract(int position, View view, ListViewHolder helper) {
            // Abstract rows show only a title, a bookmark star and the disclosure arrow; a tap
            // opens the abstract detail with the serverId as "id".
            Map<String, String> item = items.get(position); // could save the item on the helper, and avoid looking it up in getView.
            final String serverId = item.get(ITEM_SERVERID);

            ListUtils.setMaxLinesParams(view, helper.listTitle, listItemMaxTitleLines.get(item.get(ITEM_TYPE)));
            helper.listTitle.setText(item.get(ITEM_TITLE));
            helper.listTitle.setEllipsize(TextUtils.TruncateAt.END);

            // Uses helper.listImage, which initializeListViewHolder points at the default button
            // view.
            setupAbstractBookmarkButton(helper.listImage, item);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("id", serverId);
                    TimedFragment f = new AbstractDetailFragment();
                    f.setArguments(args);
                    addFragment(f);
                }
            });
            return view;
        }

        private void setupAbstractBookmarkButton(final ImageView button, final Map<String, String> item) {
            // The touch area is widened after layout, since getHitRect is only meaningful once the
            // button has been measured; posting to the parent defers that step.
            final String serverId = item.get(ITEM_SERVERID);
            button.setVisibility(View.VISIBLE);
            final View parent = ((View) button.getParent());
            if (parent != null) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        button.getHitRect(r);
                        // Adds 7 pixels on each side horizontally; the parent gets one
                        // TouchDelegate, so the last button set up on it wins.
                        r.right += 7;
                        r.left -= 7;
                        parent.setTouchDelegate(new TouchDelegate(r, button));
                    }
                });
            }
            // TODO requerying for each item, could just be included in the itemSource
            if (UserDatabase.isAbstractBookmarked(ctx, serverId)) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            } else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panes activity is notified before the bookmark is toggled; the icon is
                    // then redrawn from the stored state and filterList reloads, so an
                    // unbookmarked abstract disappears from the list.
                    FMPanesActivity.onAbstractBookmarkToggled(ctx, serverId, null);
                    UserDatabase.toggleAbstractBookmark(ctx, item.get(ITEM_TITLE), serverId);

                    if (UserDatabase.isAbstractBookmarked(ctx, serverId)) {
                        imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                    } else {
                        imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                    }

                    // Refresh list
                    filterList();
                }
            });
        }

        public View createViewForPerson(int position, View view, ListViewHolder helper) {
            // Person rows use the fixed-size image slot for the photo and reuse the notes
            // adornment as the friend badge.
            Map<String, String> item = items.get(position); // could save the item on the helper, and avoid looking it up in getView.
            final String serverId = item.get(ITEM_SERVERID);
            helper.listImage2 = (ImageView) view.findViewById(R.id.fixedSizeImage);

            ListUtils.setMaxLinesParams(view, helper.listTitle, listItemMaxTitleLines.get(item.get(ITEM_TYPE)));
            helper.listTitle.setText(item.get(ITEM_TITLE));
            // Notes adornment is resized to the adornment size here, since it now shows the friend
            // icon.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) helper.adornmentNotes.getLayoutParams();
            layoutParams.width = adornmentSize;
            layoutParams.height = adornmentSize;
            helper.adornmentNotes.setLayoutParams(layoutParams);

            // The placeholder is set first so a recycled row does not keep the previous row's
            // photo while the new one loads.
            if(displayPeoplePhotos){
                helper.listImage2.setImageResource(R.drawable.nopicture2);
                helper.listImage2.setVisibility(View.VISIBLE);
                helper.listImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else{
                helper.listImage2.setVisibility(View.GONE);
            }

            // The badge is visible only for friends; the same check runs again after the badge
            // image is requested.
            if (friendServerIds.contains(serverId)) {
                helper.adornmentNotes.setVisibility(View.VISIBLE);
            } else {
                helper.adornmentNotes.setVisibility(View.GONE);
            }

            imageLoader.displayImage(friendAdornmentPath, helper.adornmentNotes, imageDisplayOptions);
            if (displayPeoplePhotos) {
                // Loads the person's picture when a non-empty URL is stored.
                if (item.get(ITEM_LOGO_LINKED) != null && item.get(ITEM_LOGO_LINKED).length() > 0) {
                    imageLoader.displayImage(item.get(ITEM_LOGO_LINKED), helper.listImage2, attendeeOptions);
                } else {
                    imageLoader.displayImage("", helper.listImage2, attendeeOptions);
                }
            }

            if (friendServerIds.contains(serverId)) {
                helper.adornmentNotes.setVisibility(View.VISIBLE);
            } else {
                helper.adornmentNotes.setVisibility(View.GONE);
            }

            setupPersonBookmarkButton(helper.listImage, item);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("id", serverId);
                    TimedFragment f = new PersonDetailFragment();
                    f.setArguments(args);
                    addFragment(f);
                }
            });
            return view;
        }

        private void setupPersonBookmarkButton(final ImageView button, final Map<String, String> item) {
            // Same touch area widening and toggle flow as the abstract button, using the person
            // bookmark calls; the list reloads after each toggle.
            final String serverId = item.get(ITEM_SERVERID);

            button.setVisibility(View.VISIBLE);
            final View parent = ((View) button.getParent());
            if (parent != null) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        button.getHitRect(r);
                        r.right += 7;
                        r.left -= 7;
                        parent.setTouchDelegate(new TouchDelegate(r, button));
                    }
                });
            }
            if (UserDatabase.isPersonBookmarked(ctx, serverId)) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            } else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FMPanesActivity.onPersonBookmarkToggled(ctx, serverId);
                    UserDatabase.togglePersonBookmark(ctx, serverId);

                    if (UserDatabase.isPersonBookmarked(ctx, serverId)) {
                        imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                    } else {
                        imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                    }

                    // Refresh list
                    filterList();
                }
            });
        }

        public View createViewForExhibitor(int position, View view, ListViewHolder helper) {
            // Exhibitor rows show title, optional logo, bookmark star and adornments;
            // setupExhibitorAdornment then sets the caption to the booth text or hides it.
            Map<String, String> item = items.get(position); // could save the item on the helper, and avoid looking it up in getView.
            final String serverId = item.get(ITEM_SERVERID);
            ListUtils.setMaxLinesParams(view, helper.listTitle, listItemMaxTitleLines.get(item.get(ITEM_TYPE)));
            helper.listTitle.setText(item.get(ITEM_TITLE));
            helper.listTitle.setEllipsize(TextUtils.TruncateAt.END);
            String subTitleText = null;
            if (serverId != null && exhibitorNames.containsKey(serverId)) {
                subTitleText = exhibitorNames.get(serverId);
            }

            if (subTitleText != null && subTitleText.length() > 0) {
                helper.listCaption.setText(subTitleText);
                helper.listCaption.setVisibility(View.VISIBLE);
            } else {
                helper.listCaption.setVisibility(View.GONE);
            }

            // In filtered mode a stored color other than "-1" is made opaque by setting the alpha
            // bits. Example: 16711680 (0x00FF0000) becomes 0xFFFF0000. Otherwise the theme row
            // color is used.
            String rowColor = item.get(ITEM_ROWCOLOR);
            if (useItemColor) {
                if (rowColor != null && rowColor.length() > 0 && !rowColor.equals("-1")) {
                    int color = Integer.parseInt(rowColor);
                    view.setBackgroundColor(color | 0xff000000);
                } else {
                    view.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
                }
            } else {
                // Favorite lists should always be white regardless
                view.setBackgroundColor(Color.WHITE);
            }

            // The logo shows when the item carries a URL and the exhibitor is not in the
            // hide-logos map.
            if(item.get(ITEM_LOGO_LINKED) != null && !exhibitorAttriHideLogos.containsKey(serverId)) {
                imageLoader.displayImage(item.get(ITEM_LOGO_LINKED), helper.listImage2, imageDisplayOptions);
                helper.listImage2.setVisibility(View.VISIBLE);
            }else{
                helper.listImage2.setVisibility(View.GONE);
            }

            setupExhibitorBookmarkButton(helper.listImage, item);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("id", serverId);
                    TimedFragment f = new ExhibitorDetailFragment();
                    f.setArguments(args);
                    addFragment(f);
                }
            });

            // Runs last so the booth caption and adornment states override what was set above.
            setupExhibitorAdornment(view, helper, position);
            return view;
        }

        private void setupExhibitorAdornment(final View view, final ListViewHolder helper, final int position) {
            // Converts the stored "true" flags into booleans; a missing key means the feature is
            // absent.
            Map<String, String> item = items.get(position); // could save the item on the helper, and avoid looking it up in getView.

            boolean hasVideos = false;
            boolean hasHandouts = false;
            boolean hasNotes = false;
            boolean hasEvernote = false;
            boolean hasEvents = false;

            if (item.get(ITEM_VIDEOS) != null) {
                hasVideos = true;
            }
            if (item.get(ITEM_HANDOUTS) != null) {
                hasHandouts = true;
            }
            if(item.get(ITEM_NOTES) != null){
                hasNotes = true;
            }
            if (item.get(ITEM_EVERNOTE_LINKED) != null) {
                hasEvernote = true;
            }
            if(item.get(ITEM_EVENTS) != null){
                hasEvents = true;
            }

            // Captured once and shared by all exhibitor rows, including rows in other sections.
            if(titleLayoutParams == null){
                titleLayoutParams = (LinearLayout.LayoutParams) helper.listTitle.getLayoutParams();
            }


            // Booth text picks the label by comma. Example: "7" gives "Booth: 7" and "3,12" gives
            // "Booths: 3,12"; with no booths the caption is hidden.
            if(item.get(ITEM_BOOTHS) != null){
                helper.listTitle.setLayoutParams(titleLayoutParams);
                String boothNumber =  item.get(ITEM_BOOTHS);
                String label = boothNumber.contains(",") ? boothsLabel : boothLabel;
                helper.listCaption.setText(label + ": " + boothNumber);
                helper.listCaption.setVisibility(View.VISIBLE);
            }else{
                if(hasHandouts || hasVideos | hasNotes){
                    helper.listTitle.setLayoutParams(titleLayoutParams);
                    helper.listCaption.setVisibility(View.GONE);
                }else {
                    helper.listTitle.setLayoutParams(titleLayoutParams);
                    helper.listCaption.setVisibility(View.GONE);
                }
            }
            ListUtils.setMaxLinesParams(view, helper.listTitle, listItemMaxTitleLines.get(item.get(ITEM_TYPE)));

            helper.listTitle.setText(item.get(ITEM_TITLE));
            helper.listTitle.setEllipsize(TextUtils.TruncateAt.END);

            if (hasVideos) {
                helper.adornmentVideo.setBackgroundResource(R.drawable.icon_video);
                helper.adornmentVideo.setVisibility(View.VISIBLE);
            } else {
                helper.adornmentVideo.setVisibility(View.GONE);
            }

            if (hasHandouts) {
                helper.adornmentPdf.setBackgroundResource(R.drawable.icon_document);
                helper.adornmentPdf.setVisibility(View.VISIBLE);
            } else {
                helper.adornmentPdf.setVisibility(View.GONE);
            }

            // Local notes win over Evernote links; the Evernote icon shows only when Evernote use
            // is enabled.
            if(hasNotes){
                helper.adornmentNotes.setBackgroundResource(R.drawable.icon_notes);
                helper.adornmentNotes.setVisibility(View.VISIBLE);
            }else if(hasEvernote && Utils.useEvernote(activity)){
                helper.adornmentNotes.setBackgroundResource(R.drawable.evernote_adornment_icon);
                helper.adornmentNotes.setVisibility(View.VISIBLE);
            } else{
                helper.adornmentNotes.setVisibility(View.GONE);
            }

            if(hasEvents){
                helper.adornmentEvent.setVisibility(View.VISIBLE);
            }else{
                helper.adornmentEvent.setVisibility(View.GONE);
            }
        }

        private void setupExhibitorBookmarkButton(final ImageView button, final Map<String, String> item) {
            // Same touch area widening as the other buttons; a click notifies the panes activity,
            // toggles the exhibitor bookmark, redraws the star and reloads the list.
            button.setVisibility(ImageView.VISIBLE);
            final View parent = ((View) button.getParent());
            if (parent != null) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        button.getHitRect(r);
                        r.right += 7; // TODO don't use contant 7, make customizable
                        r.left -= 7; // TODO ditto
                        parent.setTouchDelegate(new TouchDelegate(r, button));
                    }
                });
            }

            if (UserDatabase.isExhibitorBookmarked(ctx, item.get(ITEM_SERVERID))) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            } else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FMPanesActivity.onExhibitorUpdated(ctx);
                    UserDatabase.toggleExhibitorBookmark(ctx, item.get(ITEM_SERVERID));

                    if (UserDatabase.isExhibitorBookmarked(ctx, item.get(ITEM_SERVERID))) {
                        imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                    } else {
                        imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                    }

                    // Refresh list
                    filterList();
                }
            });
        }

        public View createViewForEvent(int position, View view, ListViewHolder helper) {
            // Event rows show the title, a date and time range caption, an optional location line,
            // row color, bookmark star and session adornments.
            final Map<String, String> item = items.get(position); // could save the item on the helper, and avoid looking it up in getView.

            if (item.get(ITEM_TITLE) != null) {
                ListUtils.setMaxLinesParams(view, helper.listTitle, listItemMaxTitleLines.get(item.get(ITEM_TYPE)));
                helper.listTitle.setText(item.get(ITEM_TITLE));
                helper.listTitle.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                helper.listTitle.setText("");
            }

            if (fontColor != null) {
                helper.adornmentPresentation.setColorFilter(fontColor);
            }
            // The caption takes the title's current text color.
            helper.listCaption.setTextColor(helper.listTitle.getCurrentTextColor());

            // Start is in milliseconds and duration in minutes. Example: duration 90 adds 90 * 60
            // * 1000 = 5,400,000 ms, so a 09:00 start shows an end of 10:30 in the database time
            // zone.
            Long longDate = Long.parseLong(item.get(ITEM_DATE));
            Long longDuration = Long.parseLong(item.get(ITEM_DURATION));
            Date startDate = new Date(longDate);
            helper.listCaption.setText(dateFormatter.format(new Date(longDate)) + " " + timeFormatter.format(startDate) + " - " + timeFormatter.format(new Date(longDate + (longDuration * 1000 * 60))));
            helper.listCaption.setVisibility(View.VISIBLE);

            // Location lines need the row to grow, so its height is switched to wrap content
            // before the line is shown.
            if (sessionListLocationNames) {
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
                layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(layoutParams);
                helper.listLocation.setVisibility(View.VISIBLE);
                helper.listLocation.setText(item.get(ITEM_LOCATION));
            } else {
                helper.listLocation.setVisibility(View.GONE);
            }

            // A value of -1 means no row color, so the row keeps the theme color that getView
            // already set.
            Integer color = Integer.parseInt(item.get(ITEM_ROWCOLOR));
            if (useItemColor) {
                if (color != -1) {
                    view.setBackgroundColor((0xff000000 | color));
                }
            } else {
                view.setBackgroundColor(Color.WHITE);
            }

            setupEventBookmarkButton(helper.listImage, item);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("id", item.get(ITEM_SERVERID));
                    TimedFragment f = new EventDetailFragment();
                    f.setArguments(args);
                    addFragment(f);
                }
            });

            setupEventAdornments(view, helper, position);
            return view;
        }

        private void setupEventBookmarkButton(final ImageView button, final Map<String, String> item) {
            // Bookmarking an event can be refused by the user database rules, so this handler
            // checks them before toggling.
            button.setVisibility(View.VISIBLE);
            final View parent = ((View) button.getParent());
            if (parent != null) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        button.getHitRect(r);
                        r.right += 7;
                        r.left -= 7;
                        parent.setTouchDelegate(new TouchDelegate(r, button));
                    }
                });
            }
            // TODO requerying for each item, could just be included in the itemSource
            if (UserDatabase.isEventBookmarked(ctx, item.get(ITEM_SERVERID))) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            } else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adding is checked before removing; if either is not allowed a dialog
                    // explains why and nothing is toggled. filterList runs after every branch.
                    if (!UserDatabase.canBookmarkEvent(ctx, item.get(ITEM_SERVERID))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(SyncEngine.localizeString(activity, "noAddTitle", "Unable to add to your schedule", "Favorites"));
                        builder.setMessage(SyncEngine.localizeString(activity, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.", "Favorites"));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    } else if (!UserDatabase.canUnbookmarkEvent(ctx, item.get(ITEM_SERVERID))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle", "Unable to remove from your schedule", "Favorites"));
                        builder.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage", "This event cannot be removed.", "Favorites"));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    } else {
                        // The conflict check runs before the toggle, while the event is still
                        // unbookmarked.
                        eventConflictCheck(ctx, item.get(ITEM_SERVERID));
                        FMPanesActivity.onEventBookmarkToggled(ctx, item.get(ITEM_SERVERID));
                        UserDatabase.toggleEventBookmark(ctx, item.get(ITEM_SERVERID));

                        if (UserDatabase.isEventBookmarked(ctx, item.get(ITEM_SERVERID))) {
                            imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                        } else {
                            imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                        }
                    }

                    // Redraw list
                    filterList();
                }
            });
        }

        public View createViewForProduct(int position, View view, ListViewHolder helper) {
            // Product rows swap the image views: the product picture goes in button2 and the
            // bookmark star in button, both sized to the button size.
            final Map<String, String> item = items.get(position); // could save the item on the helper, and avoid looking it up in getView.
            final String serverId = item.get(ITEM_SERVERID);

            helper.listImage = (ImageView) view.findViewById(R.id.button2);
            helper.listImage2 = (ImageView) view.findViewById(R.id.button);
            helper.arrow = (ImageView) view.findViewById(R.id.arrow);

            // The disclosure icon is loaded again because helper.arrow was just looked up again.
            imageLoader.displayImage(disclosureIconPath, helper.arrow, imageDisplayOptions);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) helper.listImage.getLayoutParams();
            layoutParams.width = buttonSize;
            layoutParams.height = buttonSize;
            helper.listImage.setLayoutParams(layoutParams);
            helper.listImage.setVisibility(View.VISIBLE);

            layoutParams = (LinearLayout.LayoutParams) helper.listImage2.getLayoutParams();
            layoutParams.width = buttonSize;
            layoutParams.height = buttonSize;
            helper.listImage2.setLayoutParams(layoutParams);
            helper.listImage2.setVisibility(View.VISIBLE);

            String title = item.get(ITEM_TITLE);
            // A translated product name for the current language replaces the stored title.
            if (productNames.containsKey(serverId)) {
                title = productNames.get(serverId);
            }

            ListUtils.setMaxLinesParams(view, helper.listTitle, listItemMaxTitleLines.get(item.get(ITEM_TYPE)));
            helper.listTitle.setText(title);
            helper.listTitle.setEllipsize(TextUtils.TruncateAt.END);
            // TODO check that this url actually exists 'on disk'
            Uri localUri  = null;
            // Prefers a locally cached copy of the image, then the remote URL, then the built-in
            // product drawable.
            if (item.get(ITEM_LOGO_LINKED) != null) {
                localUri = ImageCaching.localURLForURL(activity, item.get(ITEM_LOGO_LINKED), false);
            }

            if (localUri != null) {
                imageLoader.displayImage(localUri.toString(), helper.listImage, imageDisplayOptions);
            } else if (item.get(ITEM_LOGO_LINKED) != null) {
                imageLoader.displayImage(item.get(ITEM_LOGO_LINKED), helper.listImage, imageDisplayOptions);
            } else {
                helper.listImage.setImageResource(R.drawable.products);
            }

            String subTitleText = null;
            // The caption is the exhibitor name: the translated name first, then the name loaded
            // by getProductExhibitors; with neither it is hidden.
            String exhibitorId = item.get("exhibitorId");
            if (exhibitorId != null) {
                if (exhibitorNames.containsKey(exhibitorId)) {
                    subTitleText = exhibitorNames.get(exhibitorId);
                } else if (productExhibitors.containsKey(exhibitorId)) {
                    subTitleText = productExhibitors.get(exhibitorId);
                }
            }
            if (subTitleText != null && subTitleText.length() > 0) {
                helper.listCaption.setText(subTitleText);
                helper.listCaption.setVisibility(View.VISIBLE);
            } else {
                helper.listCaption.setVisibility(View.GONE);
            }

            setupProductBookmarkButton(helper.listImage2, item);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("id", serverId);
                    TimedFragment f = new ProductDetailFragment();
                    f.setArguments(args);
                    addFragment(f);
                }
            });
            return view;
        }

        private void setupProductBookmarkButton(final ImageView button, final Map<String, String> item) {
            // Same touch area widening and toggle flow as the other bookmark buttons, using the
            // product bookmark calls.
            button.setVisibility(ImageView.VISIBLE);
            final View parent = ((View) button.getParent());
            if (parent != null) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        button.getHitRect(r);
                        r.right += 7; // TODO don't use contant 7, make customizable
                        r.left -= 7; // TODO ditto
                        parent.setTouchDelegate(new TouchDelegate(r, button));
                    }
                });

            }

            if (UserDatabase.isProductBookmarked(ctx, item.get(ITEM_SERVERID))) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            } else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FMPanesActivity.onProductUpdated(ctx, item.get(ITEM_SERVERID));
                    UserDatabase.toggleProductBookmark(ctx, item.get(ITEM_SERVERID));

                    if (UserDatabase.isProductBookmarked(ctx, item.get(ITEM_SERVERID))) {
                        imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
                    } else {
                        imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
                    }

                    // Refresh list
                    filterList();
                }
            });
        }

        private void hideImageViews(View view, ListViewHolder helper) {
            // Have to attempt to hide everything on every row, because we are reusing row view instances and they remember what was showing before
            ((ImageView) view.findViewById(R.id.button)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.button2)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.fixedSizeImage)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.imageLogo)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.adornmentPdf)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.adornmentVideo)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.adornmentNotes)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.adornmentEvent)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.adornmentPresentation)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.adornmentSurvey)).setVisibility(View.GONE);
        }

        private ListViewHolder initializeListViewHolder(View view) {
            // Expects the row's tag to be a ListViewHolder, which getView sets when it inflates a
            // new row.
            ListViewHolder helper = (ListViewHolder) view.getTag();
            hideImageViews(view, helper);

            helper.listTitle = (TextView) view.findViewById(R.id.list_complex_title); //title line
            helper.listCaption = (TextView) view.findViewById(R.id.list_complex_caption); //under the title
            helper.listLocation = (TextView) view.findViewById(R.id.list_complex_location); //location line

            // Default wiring: the button view holds the bookmark star and imageLogo the exhibitor
            // logo; person and product rows rewire these.
            helper.listImage = (ImageView) view.findViewById(R.id.button);
            helper.listImage2 = (ImageView) view.findViewById(R.id.imageLogo);
            helper.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
            helper.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);
            helper.adornmentNotes = (ImageView) view.findViewById(R.id.adornmentNotes);
            helper.adornmentEvent = (ImageView) view.findViewById(R.id.adornmentEvent);
            helper.adornmentPresentation = (ImageView) view.findViewById(R.id.adornmentPresentation);
            helper.adornmentSurvey = (ImageView) view.findViewById(R.id.adornmentSurvey);
            helper.arrow = (ImageView) view.findViewById(R.id.arrow);  //disclosure indicator

            // Sizes are applied on every bind because binders such as the product one change
            // layout params on recycled rows.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) helper.listImage.getLayoutParams();
            layoutParams.width = buttonSize;
            layoutParams.height = buttonSize;
            helper.listImage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) helper.arrow.getLayoutParams();
            layoutParams.width = disclosureSize;
            layoutParams.height = disclosureSize;
            helper.arrow.setLayoutParams(layoutParams);

            imageLoader.displayImage(disclosureIconPath, helper.arrow, imageDisplayOptions);

            // TODO get rid of adornment offsets?  or initialize them here to avoid having to set LM in items
            layoutParams = (LinearLayout.LayoutParams) helper.adornmentVideo.getLayoutParams();
            layoutParams.width = adornmentSize;
            layoutParams.height = adornmentSize;
            helper.adornmentVideo.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) helper.adornmentPdf.getLayoutParams();
            layoutParams.width = adornmentSize;
            layoutParams.height = adornmentSize;
            helper.adornmentPdf.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) helper.adornmentNotes.getLayoutParams();
            layoutParams.width = adornmentSize;
            layoutParams.height = adornmentSize;
            helper.adornmentNotes.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) helper.adornmentPresentation.getLayoutParams();
            layoutParams.width = adornmentSize;
            layoutParams.height = adornmentSize;
            helper.adornmentPresentation.setLayoutParams(layoutParams);

            // The presentation and survey icons are loaded here for every row, but stay hidden
            // until setupEventAdornments shows them.
            imageLoader.displayImage(presentationIconPath, helper.adornmentPresentation, adornmentDisplayOptions);

            layoutParams = (LinearLayout.LayoutParams) helper.adornmentSurvey.getLayoutParams();
            layoutParams.width = adornmentSize;
            layoutParams.height = adornmentSize;
            helper.adornmentSurvey.setLayoutParams(layoutParams);

            imageLoader.displayImage(surveyIconPath, helper.adornmentSurvey, imageDisplayOptions);

            return helper;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row gets a fresh holder stored as its tag; a recycled row reuses its holder.
            ListViewHolder helper;
            if(view==null){
                helper = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
                view.setTag(helper);
            }

            // Background is reset for every row, since recycled rows keep the color set for a
            // previous item.
            if (useItemColor) {
                view.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
            } else {
                // Favorite lists should always be white regardless
                view.setBackgroundColor(Color.WHITE);
            }

            // Resets images and sizes before the type binder runs, so nothing left over from
            // another item type stays visible.
            helper = initializeListViewHolder(view);
            Map<String, String> item = items.get(position); // could save the item on the helper, and avoid looking it up in getView.

            // Picks the binder by the item's type string; an unknown type returns the reset row
            // without content.
            if (item.get(ITEM_TYPE).equals(TYPE_ABSTRACT)) {
                view = createViewForAbstract(position, view, helper);
            } else if (item.get(ITEM_TYPE).equals(TYPE_PERSON)) {
                view = createViewForPerson(position, view, helper);
            } else if (item.get(ITEM_TYPE).equals(TYPE_EXHIBITOR)) {
                view = createViewForExhibitor(position, view, helper);
            } else if (item.get(ITEM_TYPE).equals(TYPE_EVENT)) {
                view = createViewForEvent(position, view, helper);
            } else if (item.get(ITEM_TYPE).equals(TYPE_PRODUCT)) {
                view = createViewForProduct(position, view, helper);
            }

            return view;
        }

        private void setupEventAdornments(final View view, final ListViewHolder helper, final int position) {
            // For each bound event row, rebuilds the session indices from the databases, then sets
            // the document, presentation, survey and notes adornments.
            String sessionId =  items.get(position).get(ITEM_SERVERID);

            sessionsWithHandouts = EventsListFragment.generateSessionHandoutIndex(activity);
            sessionsWithPresentations = EventsListFragment.generateSessionPresentationIndex(activity);
            unratableSessions = EventsListFragment.generateUnratableSessions(activity);
            ratedSessions = EventsListFragment.generateRatedSessionList(activity);
            // Must run after the four session lists above, because it reads handouts,
            // presentations and unratable sessions to build the parent indices.
            generateSubsessionIndices(activity);

            // Show Document Adornment icon if session or subsession has documents
            boolean hasDocument = sessionsWithHandouts.contains(sessionId);
            // A session also shows the document icon when any of its subsessions has handouts; the
            // same applies to presentations below.
            if (!hasDocument) {
                hasDocument = subsessionsWithHandouts.contains(sessionId);
            }
            if (hasDocument) {
                helper.adornmentPdf.setVisibility(View.VISIBLE);
                helper.adornmentPdf.setImageResource(R.drawable.icon_document);
            } else {
                helper.adornmentPdf.setVisibility(View.GONE);
            }

            // Show Presentation Adornment icon if session or subsession has presentations
            boolean hasPresentation = sessionsWithPresentations.contains(sessionId);
            if (!hasPresentation) {
                hasPresentation = subsessionsWithPresentations.contains(sessionId);
            }
            if (hasPresentation) {
                helper.adornmentPresentation.setVisibility(View.VISIBLE);
            } else {
                helper.adornmentPresentation.setVisibility(View.GONE);
            }

            // Notes and Evernote links count when the session itself or any of its subsessions has
            // them.
            boolean hasNotes = noteLinkedIds.contains(sessionId);
            boolean hasEvernote = evernoteLinkedIds.contains(sessionId);

            if (!hasNotes) {
                hasNotes = subsessionNoteLinkedIds.contains(sessionId);
            }
            if (!hasEvernote) {
                hasEvernote = subsessionEvernoteLinkedIds.contains(sessionId);
            }

            // Show Survey Adornment if enabled, and session has not been rated yet
            // In case of rateSubsessionAtSessionLevel, we also have to look up the parent
            // session to see whether any of the subsessions has been rated yet
            boolean eventIsParentSession = parentSessions.contains(sessionId);
            // A session can be both a subsession and a parent if the events table nests more than
            // one level.
            boolean eventIsSubSession = subsessions.contains(sessionId);

            // A survey needs session rating enabled and a ratable session; unless subsessions are
            // rated at session level, the disable flags then remove it. Example: a subsession with
            // disableRatingsOnSubsessions on shows no survey icon.
            boolean hasSurvey = sessionRating && !unratableSessions.contains(sessionId);
            if (!rateSubsessionAtSessionLevel) {
                if (disableRatingsOnSubsessions && eventIsSubSession) {
                    hasSurvey = false;
                }
                if (disableRatingsOnParentSessions && eventIsParentSession) {
                    hasSurvey = false;
                }
            }

            if (hasSurvey) {
                helper.adornmentSurvey.setVisibility(View.VISIBLE);
                boolean isFilled = false;
                // When subsessions are rated at session level, a subsession counts as rated if it
                // or its parent is rated. Example: parent P rated, subsession S not: S shows the
                // filled color.
                if (rateSubsessionAtSessionLevel && eventIsSubSession) {
                    String parentId = parentIndex.get(sessionId);
                    if (ratedSessions.contains(parentId) || ratedSessions.contains(sessionId)) {
                        isFilled = true;
                    }
                } else if (ratedSessions.contains(sessionId)) {
                    isFilled = true;
                }
                if (isFilled == true) {
                    helper.adornmentSurvey.setColorFilter(surveyFilledColor);
                } else {
                    helper.adornmentSurvey.setColorFilter(surveyUnfilledColor);
                }
            } else {
                helper.adornmentSurvey.setVisibility(View.GONE);
            }

            // Show Notes Adornment icon if session or subsession has notes
            if (hasNotes) {
                helper.adornmentNotes.setVisibility(View.VISIBLE);
                helper.adornmentNotes.setImageResource(R.drawable.icon_notes);
            } else if (hasEvernote && Utils.useEvernote(activity)) {
                helper.adornmentNotes.setVisibility(View.VISIBLE);
                helper.adornmentNotes.setImageResource(R.drawable.evernote_adornment_icon);
            } else {
                helper.adornmentNotes.setVisibility(View.GONE);
            }
        }

        public void generateSubsessionIndices(Context ctx) {
            // Note-linked ids come from the user database, with false for local notes and true for
            // Evernote links; every other list is rebuilt from scratch on each call.
            noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity,false);
            evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity,true);
            parentSessions = new ArrayList<String>();
            subsessions = new ArrayList<String>();
            parentIndex = new HashMap<>();
            subsessionsWithHandouts = new ArrayList<String>();
            subsessionsWithPresentations = new ArrayList<String>();
            subsessionNoteLinkedIds = new ArrayList<String>();
            subsessionEvernoteLinkedIds = new ArrayList<String>();
            subsessionsWithSurveys = new ArrayList<String>();

            String globalSurveyId = SyncEngine.getShowRecord(activity).optString("session_survey_id", null);
            if (globalSurveyId != null && globalSurveyId.length() > 0) {
                if (SurveyFragment.isLiveSurvey(activity, globalSurveyId)) {
                    // TODO do we need to do anything here?
                }
            }

            // Only events with a parent id are read, so each row pairs a subsession with its
            // parent.
            QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, parentId FROM events WHERE parentId IS NOT NULL", null);
            while (results.moveToNext()) {
                String eventId = results.getString(0);
                String parent = results.getString(1);

                // Subsession and parent lists skip duplicates, since one parent has many
                // subsessions.
                parentIndex.put(eventId, parent);
                if (!subsessions.contains(eventId)) {
                    subsessions.add(eventId);
                }
                if (!parentSessions.contains(parent)) {
                    parentSessions.add(parent);
                }
                // Lifts a child's feature up to its parent. Example: subsession S of parent P has
                // a handout, so P is added and P's row shows the document icon.
                if (!subsessionsWithHandouts.contains(parent) && sessionsWithHandouts.contains(eventId)) {
                    subsessionsWithHandouts.add(parent);
                }
                if (!subsessionNoteLinkedIds.contains(parent) && noteLinkedIds.contains(eventId)) {
                    subsessionNoteLinkedIds.add(parent);
                }
                if (!subsessionEvernoteLinkedIds.contains(parent) && evernoteLinkedIds.contains(eventId)) {
                    subsessionEvernoteLinkedIds.add(parent);
                }
                if (!subsessionsWithPresentations.contains(parent) && sessionsWithPresentations.contains(eventId)) {
                    subsessionsWithPresentations.add(parent);
                }

                // With session-level rating, a parent is listed only when both the child and the
                // parent are ratable; otherwise only the child is checked.
                if(SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
                    if (!subsessionsWithSurveys.contains(parent) && !unratableSessions.contains(eventId) && !unratableSessions.contains(parent)) {
                        subsessionsWithSurveys.add(parent);
                    }
                } else {
                    if (!subsessionsWithSurveys.contains(parent) && !unratableSessions.contains(eventId)) {
                        subsessionsWithSurveys.add(parent);
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter off the UI thread and installs it on the list view; each reload uses a
     * new instance.
     */
    private class LoadFavoritesListTask extends AsyncTask<Void, Void, SeparatedListAdapter> {

        @Override
        public void onPreExecute() {
            // Shows the progress and cancel controls and hides the help button while the list
            // loads.
            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);
        }

        @Override
        protected SeparatedListAdapter doInBackground(Void... params) {
            // Loaded before building the adapter, because createExhibitorItem reads these lists.
            annotated = UserDatabase.getExhibitorsWithNotes(activity,false);
            linkedEvernotes = UserDatabase.getExhibitorsWithNotes(activity,true);
            return getFavoritesAdapter();
        }

        @Override
        protected void onPostExecute(SeparatedListAdapter adapter) {
            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);

            // Replaces the previous adapter, and with it any earlier sections.
            getListView().setAdapter(adapter);
        }
    }

    /**
     * Sets up the screen: configuration and search UI on the UI thread, friend ids in the
     * background, then filter defaults and help.
     */
    private class InitializeFragmentTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            // Runs on the UI thread; any exception during setup is printed and setup stops at the
            // failing step.
            try {
                setActionBarTitle(SyncEngine.localizeString(activity, "Favorites"));
                initializeViewItemVariables();
                initializeLineMaxTitleLines();
                initSearchUI(listMetrics);
                searchHelp.setVisibility(View.VISIBLE);
                searchHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        helpManager.forceTrigger("ch_tmpl_search_local");
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The friend query is the only work done off the UI thread here.
            friendServerIds = getFriendIds();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            setTimedAction("Favorites List");

            resetSearchText();
            // Configure the overflow menu with the filterable types.
            rebuildActionBarMenuItems();
            // Starts in All mode with every per-type filter off; every key is written so later
            // unboxing reads find a value.
            filterMap.put(FILTER_ALL, true);
            filterMap.put(FILTER_ABSTRACTS, false);
            filterMap.put(FILTER_ATTENDEES, false);
            filterMap.put(FILTER_EVENTS, false);
            filterMap.put(FILTER_EXHIBITORS, false);
            filterMap.put(FILTER_PRODUCTS, false);
            String hintText = SyncEngine.localizeString(activity,"Search Favorites");
            setSearchBoxHint(hintText);

            // The search layout title, when present, shows the same localized hint as the search
            // box.
            TextView searchLayoutTitle = (TextView)searchLayout.findViewById(R.id.search_layout_title);
            if(searchLayoutTitle != null) {
                searchLayoutTitle.setText(hintText);
            }

            // Requests the help content for the favorites list once setup has finished.
            helpManager.trigger("ch_favorites_list");
        }
    }
}
