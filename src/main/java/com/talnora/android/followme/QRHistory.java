/*
 * Shows the scanned-code history from the userScannedCodes table as a newest-first list inside a
 * timed dual-pane activity. Each resume re-queries the table and installs a fresh adapter over the
 * new cursor. That cursor is kept in history so taps, the long-press menu and removals can read
 * the row at a list position. Opening hands the row's stored URI to FMUriLauncher, while removing
 * asks for confirmation, deletes the row by rowid and rebuilds the list. The row cursor is closed
 * before each re-query and when the activity is destroyed.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.ci2017peds.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class QRHistory extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

    Context ctx;
    /**
     * Cursor behind the current adapter, with columns 0 _id (the rowid), 1 fullUri, 2 date in
     * seconds and 3 type. It stays null until the first onResume.
     */
    Cursor history;
    /**
     * List position captured when the long-press menu opens; the menu handler and the removal
     * dialog's Yes button read it later.
     */
    int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qr_history);
        
        // Kept as a field so the adapter and the click handlers can localize strings and build
        // rows.
        ctx = this;

        defaultBar.setTitle(SyncEngine.localizeString(ctx, "QR History"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying on every resume rather than once in onCreate picks up rows that were added or
        // deleted while another screen was in front.
        setupQrHistoryList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (history != null) {
            history.close();
        }
    }

    private void setupQrHistoryList() {
        SQLiteDatabase db = UserDatabase.getDatabase(this);

        // get list; the cursor of the last query is closed, as the new adapter replaces its own
        if (history != null) {
            history.close();
        }
        // The rowid is aliased to _id because cursor adapters require a column by that name.
        history = db.rawQuery("SELECT rowid as _id, fullUri, date, type FROM userScannedCodes ORDER BY date DESC", null);

        QRListAdapter adapter = new QRListAdapter(this, R.layout.generic_list_row, history, new String[]{"fullUri", "date"},
                                                  new int[]{R.id.list_complex_title, R.id.list_complex_caption});
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        // Long presses on the list open the menu built in onCreateContextMenu.
        this.registerForContextMenu(getListView());
    }

    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        openItem(pos);
    }

    private void openItem(int position) {

        // A list position equals a cursor row, since the adapter is bound to this same unfiltered
        // cursor.
        history.moveToPosition(position);
        String uri = history.getString(1);
        FMUriLauncher.launchUri(ctx, Uri.parse(uri));

    }

    private void removeItem(int position) {
        SQLiteDatabase db = UserDatabase.getDatabase(this);
        history.moveToPosition(position);
        // Column 0 is the rowid alias, so only the pressed row is deleted. The list is then
        // rebuilt, because the current cursor still holds the deleted row.
        db.execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[]{ history.getString(0) });
        setupQrHistoryList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Saved here because the chosen menu item arrives later without the list position.
        selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.setHeaderTitle("History");
        // Add options to the long press menu
        menu.add(SyncEngine.localizeString(ctx, "Open"));
        menu.add(SyncEngine.localizeString(ctx, "Remove"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are told apart by their localized titles, so these strings must match the ones
        // added in onCreateContextMenu.
        if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Open"))) {
            openItem(selectedPosition);
        } else if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Remove"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(SyncEngine.localizeString(ctx, "Remove"));
            builder.setMessage(SyncEngine.localizeString(ctx, "Are you sure you want to remove this item?"));

            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeItem(selectedPosition);
                }
            });

            builder.setNegativeButton(SyncEngine.localizeString(ctx, "No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Returning true marks every context item as handled here.
        return true;
    }

    private class QRListAdapter extends SimpleCursorAdapter {

        private Context context;

        public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
        }

        /**
         * Builds each row itself. A new row view gets a ListViewHolder stored as its tag, and a
         * recycled view reuses that holder to skip the view lookups.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);

                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }

            Cursor c = getCursor();
            c.moveToPosition(position);

            SimpleDateFormat sdf = Utils.getDateTimeFormat(ctx);

            // The date column holds seconds and Date takes milliseconds, so a stored 90 becomes
            // 90000.
            Date dateScanned = new Date(c.getLong(2) * 1000);
            // show the code type if known, otherwise the scanned URI
            if (!c.isNull(3)) {
                holder.listTitle.setText(c.getString(3));
            } else {
                holder.listTitle.setText(c.getString(1));
            }

            holder.listCaption.setText(sdf.format(dateScanned));
            holder.listCaption.setVisibility(View.VISIBLE);

            ListUtils.setTitleViewParams(holder.listTitle);

            ListUtils.enforceTextSizeLimits(context, holder.listTitle);
            
            ListUtils.enforceTextSizeLimits(context, holder.listCaption);

            return view;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first back press (repeat count 0), so the base class does not see it;
        // repeated presses and all other keys go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
