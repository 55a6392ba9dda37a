/*
 * Lists scanned codes newest first in a searchable list fragment, with a disclosure arrow on each
 * row loaded through Universal Image Loader. InitializeQRHistoryList prepares the metrics and the
 * image loader on the main thread, then runs the query in the background. In onPostExecute it
 * swaps the new cursor into history, binds a QRListAdapter and styles the list from the theme's
 * table metrics. Tapping a row or choosing Open sends its stored URI to PanesURILauncher. Remove
 * asks for confirmation, deletes the row by rowid and reruns the whole load. hasQRHistory applies
 * the same filter so callers can check whether the list would have any rows.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.ci2017peds.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Fragment form of the QR history list. Rows of type CaptureLead are left out, and the cursor is
 * loaded off the main thread by InitializeQRHistoryList.
 */
public class QRHistoryFragment extends TimedSearchableListFragment implements
                                                                   AdapterView.OnItemClickListener {

    /**
     * Passed to the parent as fragmentTag in the constructor.
     */
    public static final String TAG = "TimedSearchableListFragment";

    /**
     * Cursor of the last finished load, with columns 0 _id, 1 fullUri, 2 date in seconds and 3
     * type. It is null until the first load completes, so openItem and removeItem depend on a
     * finished load.
     */
    Cursor history;
    int selectedPosition;

    /**
     * Set up in onPreExecute and used by the adapter to load each row's arrow image.
     */
    ImageLoader imageLoader;
    DisplayImageOptions options;
    /**
     * Static, so every instance shares it. It is set in doInBackground, before onPostExecute
     * creates the adapter that reads it.
     */
    private static String disclosureIconPath;


    public QRHistoryFragment() {
        super();
        this.fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this screen's timed action before the list is loaded.
        setTimedAction("QR History");

        init();
    }

    private void init() {
        // An AsyncTask instance can run only once, so every reload builds a new one.
        new InitializeQRHistoryList().execute();
    }

    @Override
    public void filterList() {
    }

    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        openItem(pos);
    }

    private void openItem(int position) {

        // A position maps directly to a cursor row because the adapter wraps history unfiltered.
        history.moveToPosition(position);
        String uri = history.getString(1);
        PanesURILauncher.launchUri(activity, Uri.parse(uri), this);

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Saved because the selected menu item arrives later without the list position.
        selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.setHeaderTitle("History");
        // Add options to the long press menu
        menu.add(SyncEngine.localizeString(activity, "Open"));
        menu.add(SyncEngine.localizeString(activity, "Remove"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Matched by localized title, so these strings must stay in step with onCreateContextMenu.
        if (item.getTitle().equals(SyncEngine.localizeString(activity, "Open"))) {
            openItem(selectedPosition);
        } else if (item.getTitle().equals(SyncEngine.localizeString(activity, "Remove"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(SyncEngine.localizeString(activity, "Remove"));
            builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to remove this item?"));

            builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeItem(selectedPosition);
                }
            });

            builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Every context item is reported as handled.
        return true;
    }

    private void removeItem(int position) {
        SQLiteDatabase db = UserDatabase.getDatabase(activity);
        history.moveToPosition(position);
        // Column 0 is the rowid alias, so only the long-pressed row is deleted. init then reloads
        // so that the list drops the row.
        db.execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[]{history.getString(0)});
        init();
    }

    private class QRListAdapter extends SimpleCursorAdapter {

        private Context context;

        public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
        }

        /**
         * Builds rows by hand with the holder-in-tag pattern. The arrow view is looked up on every
         * call, since the holder does not keep it.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(activity);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }

            ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
            // Every row shows the same theme disclosure icon, using the shared display options.
            imageLoader.displayImage(disclosureIconPath, arrow, options);

            Cursor c = getCursor();
            c.moveToPosition(position);

            SimpleDateFormat sdf = Utils.getDateTimeFormat(activity);

            // Converts seconds to milliseconds, so a stored 90 becomes 90000.
            Date dateScanned = new Date(c.getLong(2) * 1000);
            // show the code type if known, otherwise the scanned URI
            if (!c.isNull(3)) {
                holder.listTitle.setText(c.getString(3));
            } else {
                holder.listTitle.setText(c.getString(1));
            }

            holder.listCaption.setText(sdf.format(dateScanned));
            holder.listCaption.setVisibility(View.VISIBLE);

            ListUtils.enforceTextSizeLimits(context, holder.listTitle);

            ListUtils.enforceTextSizeLimits(context, holder.listCaption);
            return view;
        }
    }

    private class InitializeQRHistoryList extends AsyncTask<Void, Void, Cursor> {

        JSONObject listMetrics;
        JSONObject tableMetrics;

        @Override
        public void onPreExecute() {

            // Metrics for the default list; only its table object is used later, in onPostExecute.
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");

            // Hidden on each load, which is why filterList has no work to do.
            hideSearchUI();

            imageLoader = ImageLoader.getInstance();
            // Initializes the singleton loader with default settings before the adapter first
            // calls displayImage.
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            // Display options built around R.drawable.pdf, passed with every arrow image request.
            options = ListUtils.getListDisplayImageOptions(R.drawable.pdf);
        }

        @Override
        protected Cursor doInBackground(Void... params) {

            setActionBarTitle(SyncEngine.localizeString(activity, "QR History"));

            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

            // The IS NULL clause keeps rows that have no type, because in SQL a NULL compared with
            // != 'CaptureLead' is not true.
            SQLiteDatabase db = UserDatabase.getDatabase(activity);

            // get list
            return db.rawQuery("SELECT rowid as _id, fullUri, date, type FROM userScannedCodes WHERE type != ? OR type IS NULL ORDER BY date DESC",
                               new String[]{"CaptureLead"});

        }

        /**
         * Runs on the main thread, so the adapter and the list view can be changed here.
         */
        @Override
        public void onPostExecute(Cursor c) {

            // From here on, openItem and removeItem can read rows. The cursor of the last load is
            // closed, as the new adapter below replaces the one that wraps it.
            if (history != null) {
                history.close();
            }
            history = c;

            // The list view is found in parentView, and the adapter is set on it directly.
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);

            QRListAdapter adapter = new QRListAdapter(activity, R.layout.generic_list_row, history, new String[]{"fullUri", "date"},
                                                      new int[]{R.id.list_complex_title, R.id.list_complex_caption});
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(QRHistoryFragment.this);
            // Registers the list for long-press menus after each load.
            registerForContextMenu(getListView());

            // Without a table object, the list keeps its layout parameters and background.
            if (tableMetrics != null) {

                JSONObject padding = tableMetrics.optJSONObject("padding");

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                // optInt gives 0 for a missing top or bottom key; no padding object leaves no margins.
                if (padding != null) {
                    layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                }

                // Applied even without a padding object, which sets the list to full width and
                // content height.
                lv.setLayoutParams(layoutParams);


                // background-color must be a value Color.parseColor accepts, such as "#RRGGBB". A
                // missing key yields an empty string, which keeps the list's own background.
                String backgroundColor = tableMetrics.optString("background-color");
                if (backgroundColor.length() > 0) {
                    lv.setBackgroundColor(Color.parseColor(backgroundColor));
                }

            }
        }
    }

    /**
     * Returns true when at least one row would appear in this list; LIMIT 1 stops the query at the
     * first match.
     */
    public static boolean hasQRHistory(Context ctx) {
        return UserDatabase.queryHasResults(ctx,
                                            "SELECT rowId FROM userScannedCodes WHERE type != ? OR type IS NULL limit 1",
                                            new String[]{"CaptureLead"});
    }

}
