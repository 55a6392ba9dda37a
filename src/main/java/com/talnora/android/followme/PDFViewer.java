/*
 * Shows a handout or document as a swipeable series of page images and lets the user keep a note
 * and a bookmark for each page. onCreate looks up the record by server id and type and builds a
 * HandoutWrapper. It then shows a cancelable progress dialog and starts GetPagesTask, which polls
 * a PDF split service over HTTP until the service stops reporting "processing", then turns the
 * returned "pages" array into HandoutPage entries. Once pages arrive, PDFViewerFragment fills the
 * left pane and feeds a ViewPager through PDFViewerPagerAdapter; PDFNotesFragment opens in the
 * right pane on tablets or replaces the left pane otherwise. Both fragments share the activity's
 * handoutWrapper and currentPageNo, so a page change made in either one moves the subtitle, the
 * arrows and the note being edited. Notes and bookmarks are read and written through UserDatabase
 * and can be emailed as a templated summary.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Document;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.ci2017peds.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class PDFViewer extends TimedDualPaneActivity {
    /**
     * Request code that both handlePDFAction overloads pass to startActivityForResult when they
     * open this activity.
     */
    public static final int PDF_NAVIGATION_REQUEST = 9999;
    /**
     * Type strings that select the data source. TYPE_DOCUMENT reads the Document table and any
     * other value reads Handout. For non-document types the string plus "s" also names the owner
     * table in getHandoutOwningName, for example "event" becomes "events", and saveNote uses it to
     * choose which broadcast to send.
     */
    public static final String TYPE_DOCUMENT = "document";
    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_EXHIBITOR = "exhibitor";
    public static final String TYPE_EVENT = "event";

    /**
     * Shared image loader singleton. It is configured here in onCreate and again by
     * PDFViewerFragment, both times with the same disc cache settings.
     */
    ImageLoader imageLoader;
    /**
     * State shared by the activity, both fragments and the pager adapter. Its handoutPages stays
     * null until GetPagesTask delivers the page list, and code that reads the list size depends on
     * it being set by then.
     */
    HandoutWrapper handoutWrapper;
    /**
     * Kept so that dismissAllCroutons can cancel the "Note Saved" message when the notes pane
     * opens again.
     */
    Crouton noteSavedCrouton;
    /**
     * Built lazily by setDoneButton and reused; it is moved into the bar each time a fragment asks
     * for it.
     */
    TextView doneButton;

    /**
     * Holds whichever progress dialog is currently up. The cancel listener replaces the first
     * dialog with a non-cancelable "Cancelling" one, and onPostExecute dismisses the dialog held
     * here at that moment.
     */
    private ProgressDialog pd;
    /**
     * At most one page request runs at a time. getPages reuses this task while it is pending or
     * running and creates a new one only when it is null or finished.
     */
    GetPagesTask getPagesTask;

    /**
     * Built once by getPDFViewerDisplayImageOptions and shared by every adapter, since it is
     * static.
     */
    private static DisplayImageOptions pdfViewerDisplayImageOptions;
    /**
     * Zero-based index of the page on screen, shared by both fragments. Labels add 1, so index 0
     * is shown as "Page 1".
     */
    private int currentPageNo;
    /**
     * Sizes passed to Utils.getActionBarDrawable for menu icons. The favorite icon uses
     * abIconWidth + 5, which is 20 by 20 with these defaults.
     */
    int abIconWidth = 15;
    int abIconHeight = 20;
    int abArrowSize = 15;
    /**
     * When true, onDestroy shows the quick access bar again and clears the flag.
     */
    boolean hidQuickAccessBar = false;
    /**
     * Rebuilt by each fragment's populateActionBarMenuItems. onPageSelected swaps its icon, so a
     * swipe needs this to have been built first.
     */
    ImageView favoriteMenuItem = null;


    /**
     * Chooses between side-by-side panes (tablet) and a single replaced pane (phone) for the notes
     * fragment.
     */
    private boolean isTablet;
    /**
     * Set on the UI thread by the progress dialog's cancel listener and read by the poll loop.
     * Because the loop checks it only after each request returns, a cancel takes effect once the
     * current request finishes.
     */
    boolean cancelled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the call to super.onCreate, so the value is already in place while the base
        // activity is created.
        tabletModeEnabled = false;
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Both extras are written by handlePDFAction. "handoutId" is always a string there; the
        // long overload converts its id with String.valueOf.
        String handoutFMDataType = extras.getString("type");
        String handoutId = extras.getString("handoutId");

        isTablet = Utils.isTablet(this);
        // On tablets the left pane gets weight 2 and the right pane weight 1. The page viewer then
        // takes two thirds of the width and the notes pane one third when it is shown.
        if (isTablet) {
            leftFragment.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
            rightFragment.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        // When getHandout cannot find the record, it returns a wrapper whose type is still null.
        // logStats then throws, and this catch shows the error dialog whose OK button finishes the
        // activity.
        try {
            handoutWrapper = getHandout(handoutId, handoutFMDataType);
            logStats();

            // Shown before the task starts and cancelable by the user. Cancelling does not stop
            // the request at once; see the listener below.
            pd = ProgressDialog.show(this, ShellUtils.localizeString(this, "Please Wait"), ShellUtils.localizeString(this, "Loading PDF"));
            pd.setCancelable(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    pd = ProgressDialog.show(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Please wait..."), SyncEngine.localizeString(PDFViewer.this, "Cancelling..."), true);
                    pd.setCancelable(false);
                }
            });

            imageLoader = ImageLoader.getInstance();

            // The disc cache lives in the app's private files directory with no size limit. Cached
            // files are named by the hash code of the image URL.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .discCache(new UnlimitedDiscCache(getFilesDir()))
                    .discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
            imageLoader.init(config);

            // The right pane stays hidden until loadNotesFrag opens notes on a tablet.
            // onBackPressed treats a visible right pane as the sign that tablet notes are open.
            rightFragment.setVisibility(View.GONE);

            defaultBar.setTitle(handoutWrapper.name);

            // Starts the asynchronous page fetch. The page fragment is added only from the task's
            // delegate, after handoutPages is filled.
            getPages(handoutWrapper);
        } catch (Exception e) {
            FMApplication.handleSilentException(e);
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SyncEngine.localizeString(this, "Error"));
            builder.setMessage(SyncEngine.localizeString(this, "Error loading PDF"));

            builder.setPositiveButton(SyncEngine.localizeString(this, "OK"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            PDFViewer.this.finish();
                        }
                    });

            builder.setCancelable(true);
            builder.show();
        }
    }

    @Override
    public void onResume() {
        // getCurrentFocus can be null, so a fresh View is used in that case. Posting the hide call
        // lets it run from the message queue after the current resume work.
        final View focussedView = getCurrentFocus() == null ? new View(this) : getCurrentFocus();
        focussedView.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focussedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Undoes a hidden quick access bar before the activity goes away, and clears the flag so
        // this happens only once.
        if (hidQuickAccessBar) {
            quickAccessBar.show();
            hidQuickAccessBar = false;
        }
        // Pages that arrive once the viewer is gone (e.g. recreated on a rotation) are dropped; a
        // recreated viewer loads its own.
        if (getPagesTask != null) {
            // With false, a request already in progress is not interrupted. AsyncTask then
            // delivers the result to onCancelled instead of onPostExecute, which is how the pages
            // and the progress dialog handling are skipped.
            getPagesTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Puts a "Done" text button at the right of the bar, in place of the bar icon; clicking it
     * goes through onBackPressed. Both fragments call this from toggleBackButton, so the same view
     * is reused for each one.
     */
    private void setDoneButton() {
        if (doneButton == null) {
            doneButton = new TextView(this);

            doneButton.setText(SyncEngine.localizeString(this, "Done"));
            doneButton.setTextColor(Color.WHITE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        // An Android view can belong to only one parent, and adding it while it still has one
        // throws. The button is therefore detached from the bar it was last put in first.
        if (doneButton.getParent() != null) {
            ((ViewGroup) doneButton.getParent()).removeView(doneButton);
        }

        defaultBar.setIconEnabled(false);
        defaultBar.addViewToRight(doneButton);
    }

    /**
     * Replaces the left pane with a new page fragment. That fragment reads handoutPages in
     * onActivityCreated, so this must run after the pages are stored, as the GetPagesTask delegate
     * does. The transaction goes on the back stack, and leftFragmentTag records which fragment is
     * in the left pane for the back handling.
     */
    private void loadFirstPage() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        PDFViewerFragment pdfViewerFragment = new PDFViewerFragment();
        ft.replace(R.id.leftFragment, pdfViewerFragment, PDFViewerFragment.TAG);
        leftFragmentTag = "PDFViewerFragment";

        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the note editor for the handout. The editor reads the page from the activity's
     * currentPageNo each time it loads or saves. Because the transaction goes on the back stack,
     * popNotesFragment can undo it with a single popBackStack.
     */
    private void loadNotesFrag() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        PDFNotesFragment pdfNotesFragment = new PDFNotesFragment(handoutWrapper, currentPageNo);
        // On tablets the notes sit in the right pane beside the pager. On phones they replace the
        // pager in the left pane, and leftFragmentTag is how onBackPressed recognises that case.
        if (isTablet) {
            ft.replace(R.id.rightFragment, pdfNotesFragment, PDFNotesFragment.TAG);
            rightFragmentTag = "PDFNotesFragment";

            rightFragment.setVisibility(View.VISIBLE);
        } else {
            ft.replace(R.id.leftFragment, pdfNotesFragment, PDFNotesFragment.TAG);
            leftFragmentTag = "PDFNotesFragment";
        }

        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Returns true only when a row with this server id exists in the table chosen by type:
     * Document for TYPE_DOCUMENT and Handout for any other type. Any exception, including one from
     * a null type, is logged and counted as not found.
     */
    public static boolean handoutExists(Context ctx, String handoutId, String type) {
        boolean handoutExists = true;
        try {
            if (type.equals(PDFViewer.TYPE_DOCUMENT)) {
                if (CoreAppsDatabase.getInstance(ctx).load(Document.class, "serverId = ?", new String[]{handoutId}) == null) {
                    handoutExists = false;
                }
            } else {
                if (CoreAppsDatabase.getInstance(ctx).load(Handout.class, "serverId = ?", new String[]{handoutId}) == null) {
                    handoutExists = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
            handoutExists = false;
        }
        return handoutExists;
    }

    /**
     * Copies the database record into a HandoutWrapper. A document can always take notes; a
     * handout can take notes only when its removeAfter date is null. On failure the exception is
     * logged and the partly filled wrapper is returned; if the lookup failed, type is still null.
     */
    private HandoutWrapper getHandout(String handoutId, String type) {
        HandoutWrapper mHandoutWrapper = null;

        try {
            mHandoutWrapper = new HandoutWrapper();
            mHandoutWrapper.handoutId = handoutId;

            if (type.equals(TYPE_DOCUMENT)) {
                Document document = CoreAppsDatabase.getInstance(this).load(Document.class, "serverId = ?", new String[]{handoutId});
                mHandoutWrapper.permalink = document.url;
                mHandoutWrapper.name = document.name;
                mHandoutWrapper.serverId = document.serverId;
                mHandoutWrapper.canTakeNotes = true;
            } else {
                Handout handout = CoreAppsDatabase.getInstance(this).load(Handout.class, "serverId = ?", new String[]{handoutId});
                mHandoutWrapper.permalink = handout.url;
                mHandoutWrapper.name = handout.title;
                mHandoutWrapper.serverId = handout.serverId;
                mHandoutWrapper.owningId = handout.assignedId;

                // holdUntil and removeAfter are copied only when present and stay null otherwise.
                if (handout.holdUntil != null) {
                    mHandoutWrapper.holdUntil = handout.holdUntil;
                }

                // Example: a handout with any removeAfter date gets canTakeNotes false, so the
                // "Take Notes" menu item is left out and getOverflowMenuItems returns only the
                // email entry.
                if (handout.removeAfter != null) {
                    mHandoutWrapper.removeAfter = handout.removeAfter;
                    mHandoutWrapper.canTakeNotes = false;
                } else {
                    mHandoutWrapper.canTakeNotes = true;
                }
            }
            // type is set before the owner lookup because getHandoutOwningName branches on it.
            mHandoutWrapper.type = type;
            mHandoutWrapper.owningName = getHandoutOwningName(this, mHandoutWrapper);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return mHandoutWrapper;
    }

    /**
     * Overload that fetches the show database and delegates to the lookup below.
     */
    public static String getHandoutOwningName(Context ctx, HandoutWrapper mHandoutWrapper) {
        ShowDatabase showDatabase = FMDatabase.getDatabase(ctx);
        return getHandoutOwningName(mHandoutWrapper, showDatabase);
    }

    /**
     * Documents have no owner and get null. Events read "title" from the "events" table; other
     * types read "name" from the table named by the type plus "s", such as "exhibitors" or
     * "products", matching serverId to owningId. The first row's value is returned.
     */
    public static String getHandoutOwningName(HandoutWrapper mHandoutWrapper, ShowDatabase showDb) {
        String owningName = null;
        if (!mHandoutWrapper.type.equals(TYPE_DOCUMENT)) {
            if (mHandoutWrapper.type.equals(TYPE_EVENT)) {
                QueryResults c = showDb.rawQuery("SELECT title FROM " + mHandoutWrapper.type + "s WHERE serverId = ?", new String[]{mHandoutWrapper.owningId});
                c.moveToFirst();
                owningName = c.getString(0);
            } else {
                QueryResults c = showDb.rawQuery("SELECT name FROM " + mHandoutWrapper.type + "s WHERE serverId = ?", new String[]{mHandoutWrapper.owningId});
                c.moveToFirst();
                owningName = c.getString(0);
            }
        }
        return owningName;
    }

    /**
     * Fetches the split page list off the UI thread. The result is true when a page list was
     * parsed. The pages are kept in a field and handed to the delegate on the UI thread in
     * onPostExecute.
     */
    private class GetPagesTask extends AsyncTask<Void, Boolean, Boolean> {
        private ArrayList<HandoutPage> handoutPages;
        private String url;
        private GetPagesDelegate delegate;

        public GetPagesTask(String handoutUrl, GetPagesDelegate d) {
            // The handout URL is percent-encoded with Uri.encode and sent as the url query
            // parameter of the split service.
            url = "http://m.handouts.example/pdf/split?url=" + Uri.encode(handoutUrl);
            delegate = d;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject pdfDataJson = null;

            // Poll the split service until it no longer reports "processing" or the user cancels
            boolean isProcessing = true;
            // The loop repeats while the service reports "processing". A request that throws
            // ends it, and the task reports failure.
            do {
                // Each pass opens a new GET connection, reads the whole body into memory in
                // 1024-byte chunks and parses it as JSON. Passes follow one another with no pause
                // between them.
                try {
                    URL u = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("GET");
                    c.connect();

                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream response = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    // read returns -1 at the end of the stream, which ends the copy loop.
                    for (int bytesRead; (bytesRead = in.read(buffer)) > 0; ) {
                        response.write(buffer, 0, bytesRead);
                    }
                    in.close();
                    c.disconnect();

                    // The body is decoded as UTF-8 before parsing. A body that is not a JSON
                    // object throws and ends the loop.
                    pdfDataJson = new JSONObject(response.toString("UTF-8"));

                    // A missing "status" becomes "", which counts as finished. Example:
                    // {"status":"processing"} repeats the request, while any other status or none
                    // ends the loop, and the pages are read from that response.
                    String status = pdfDataJson.optString("status", "");
                    isProcessing = status.equals("processing");

                } catch (Exception e) {
                    e.printStackTrace();
                    isProcessing = false;
                }
            } while (isProcessing && cancelled == false);

            Boolean didSucceed;
            // After a cancel the response is not parsed and the task reports failure.
            // onPostExecute then finishes the activity.
            if (!cancelled) {
                try {
                    // pdfDataJson holds the last response that parsed. A missing or non-array
                    // "pages" entry, or no response at all, throws, and the task reports failure.
                    JSONArray pagesJson = pdfDataJson.getJSONArray("pages");

                    handoutPages = new ArrayList<HandoutPage>();
                    // Each array entry is read as a page image URL, and pageNumber is its
                    // zero-based position. Example: three entries give pages 0, 1 and 2, shown as
                    // "Page 1 of 3" through "Page 3 of 3".
                    for (int i = 0; i < pagesJson.length(); i++) {
                        HandoutPage mHp = new HandoutPage();
                        mHp.pageNumber = i;
                        mHp.url = pagesJson.getString(i);
                        handoutPages.add(mHp);
                    }

                    didSucceed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    didSucceed = false;
                }
            } else {
                didSucceed = false;
            }

            return didSucceed;
        }

        /**
         * Runs on the UI thread. It dismisses whichever progress dialog is current, then stores
         * and shows the pages on success. A failure after a cancel finishes the activity. Any
         * other failure shows an alert crouton and leaves the activity open with no pages.
         */
        @Override
        public void onPostExecute(Boolean result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            if (result) {
                delegate.onPagesReceieved(handoutPages);
            } else {
                if (cancelled) {
                    PDFViewer.this.finish();
                } else {
                    Crouton.makeText(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Error"), Style.ALERT).show();
                }
            }
        }
    }

    /**
     * Creates a task only when there is none or the last one finished, and starts it only while it
     * is pending. A call made while a fetch is running does nothing. The delegate stores the pages
     * on the activity's handoutWrapper field rather than on the argument; onCreate passes that
     * same object.
     */
    private void getPages(HandoutWrapper mHandoutWrapper) {
        if ((getPagesTask == null || getPagesTask.getStatus() == AsyncTask.Status.FINISHED)) {
            getPagesTask = new GetPagesTask(mHandoutWrapper.permalink, new GetPagesDelegate() {
                @Override
                public void onPagesReceieved(ArrayList<HandoutPage> handoutPages) {
                    handoutWrapper.handoutPages = handoutPages;
                    loadFirstPage();
                }
            });
        }

        // AsyncTask.execute throws IllegalStateException on a task that is running or finished, so
        // only a PENDING task is started.
        if (getPagesTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (getPagesTask.getStatus() == AsyncTask.Status.PENDING) {
                getPagesTask.execute();
            }
        }
    }

    /**
     * Built on first use and cached in the static field. The same placeholder drawable is shown
     * while a page loads and for an empty URL. Pages are kept in memory and on disc, and RGB_565
     * uses 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    private static DisplayImageOptions getPDFViewerDisplayImageOptions() {
        if (pdfViewerDisplayImageOptions == null) {
            pdfViewerDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.badimage)
                    .showImageForEmptyUri(R.drawable.badimage)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        return pdfViewerDisplayImageOptions;
    }

    /**
     * One pager item per HandoutPage, taken from the viewer's shared list. The list must be
     * non-null whenever an adapter is set on a pager, which the fragment's guard and
     * loadFirstPage's timing ensure.
     */
    public static class PDFViewerPagerAdapter extends PagerAdapter {

        PDFViewer viewer;
        private LayoutInflater inflater;

        public PDFViewerPagerAdapter(PDFViewer viewer) {
            this.viewer = viewer;
            inflater = LayoutInflater.from(this.viewer);
        }

        @Override
        public int getCount() {
            // Reads the live list size, so the count follows the shared page list.
            return viewer.handoutWrapper.handoutPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated layout itself as the item key, so the key and
            // the page view are the same object.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching (false) so that the adapter adds it itself at index 0
            // below. The assert only runs when assertions are enabled.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
            // Lets the PhotoView zoom up to 100 times, for reading small print on a page image.
            imageView.setMaximumScale(100);
            final RelativeLayout loadingPanel = (RelativeLayout) imageLayout.findViewById(R.id.loadingPanel);
            final TextView photoCaption = (TextView) imageLayout.findViewById(R.id.photoCaption);
            // Page images have no caption, so the caption view from the shared pager item layout
            // is hidden.
            photoCaption.setVisibility(View.GONE);

            // Loads the page image asynchronously by URL with the shared options. The image is
            // hidden and the loading panel shown when loading starts. In each terminal callback
            // (complete, failed or cancelled) the panel is hidden and the image shown again, so
            // the spinner does not stay up once a load ends.
            viewer.imageLoader.displayImage(viewer.handoutWrapper.handoutPages.get(position).url, imageView, PDFViewer.getPDFViewerDisplayImageOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageView.setVisibility(View.GONE);
                    loadingPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }
            });

            view.addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * Removes the same view that instantiateItem added, since the item key is that view.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Page viewer pane: it hosts the ViewPager, builds the action bar items for email, favorite,
     * notes and page arrows, and keeps the notes pane in step with the page shown.
     * backButtonOverride and quickAccessBarVisible are base-class flags, set in the constructor so
     * they hold before any lifecycle callback.
     */
    public static class PDFViewerFragment extends TimedFragment {
        PDFViewerPagerAdapter pdfViewerPagerAdapter;
        ImageLoader imageLoader;
        ViewPager pager;
        View mainLayout;

        PDFViewer viewer;

        public PDFViewerFragment() {
            backButtonOverride = true;
            quickAccessBarVisible = false;
        }

        public static final String TAG = "PDFViewerFragment";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mainLayout = super.onCreateView(inflater, container, savedInstanceState, R.layout.pager_layout);
            disableCustomBackground();
            return mainLayout;
        }

        /**
         * Asks the activity to show its Done button in place of the bar icon.
         */
        @Override
        protected void toggleBackButton() {
            viewer.setDoneButton();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // The activity must already exist here, because the viewer cast and the handout state
            // are both taken from it. setHasOptionsMenu makes the host call this fragment's
            // onPrepareOptionsMenu and onOptionsItemSelected.
            super.onActivityCreated(savedInstanceState);

            viewer = (PDFViewer) getActivity();

            setHasOptionsMenu(true);

            imageLoader = ImageLoader.getInstance();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                    .discCache(new UnlimitedDiscCache(activity.getFilesDir()))
                    .discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
            imageLoader.init(config);

            pager = (ViewPager) mainLayout.findViewById(R.id.pager);

            // A click on the bar icon goes to the activity's defaultBarListener, which follows the
            // same rules as the back button.
            defaultBar.setTvIconAction(viewer.defaultBarListener);

            // A fragment the system recreates starts before the pages have come again; it stays
            // empty until loadFirstPage replaces it.
            if (viewer.handoutWrapper.handoutPages != null) {
                // Sets the page subtitle and rebuilds the menu now that the page list is known.
                viewer.updateActionBar();

                loadImage();
            }
        }

        @Override
        public void onBackPressed(boolean isDeviceBackButton) {
            viewer.onBackPressed();
        }

        /**
         * Shows the first page (index 0).
         */
        public void loadFirstImage() {
            loadImage(0);
        }

        /**
         * Sets the shared page index before rebuilding the pager, so the pager, subtitle, arrows
         * and notes pane all use the new page. The arrow handlers call this with the current index
         * minus or plus one.
         */
        public void loadImage(int pageNumber) {
            viewer.currentPageNo = pageNumber;
            loadImage();
        }

        /**
         * Each call sets a new adapter, so every page view is rebuilt. setCurrentItem comes after
         * setAdapter because the pager has no items to select until it has an adapter. The
         * subtitle, menu and notes pane are then refreshed for that page.
         */
        private void loadImage() {
            pdfViewerPagerAdapter = new PDFViewerPagerAdapter(viewer);
            pager.setAdapter(pdfViewerPagerAdapter);

            pager.setCurrentItem(viewer.currentPageNo);
            viewer.updateActionBar();
            updateNotesFrag();

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int newPosition) {
                    viewer.currentPageNo = newPosition;
                    viewer.updateActionBar();
                    updateNotesFrag();

                    Drawable favoriteIcon;
                    if (UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
                        // The icon size matches the favorite item in onPrepareOptionsMenu:
                        // abIconWidth + 5 by abIconHeight, which is 20 by 20 with the defaults.
                        favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.favorite_actionbar, viewer.abIconWidth + 5, viewer.abIconHeight);
                    } else {
                        favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar, viewer.abIconWidth + 5, viewer.abIconHeight);
                    }
                    viewer.favoriteMenuItem.setImageDrawable(favoriteIcon);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        /**
         * Returns one label when notes are not allowed and two otherwise. The second label comes
         * from getHandoutButtonText and reads "Edit" or "Take" depending on whether the handout
         * already has bookmarks or notes.
         */
        private String[] getOverflowMenuItems() {
            String emailNotes = SyncEngine.localizeString(viewer, "Email Notes");
            return (viewer.handoutWrapper.canTakeNotes ?
                    new String[]{emailNotes, getHandoutButtonText(activity, viewer.handoutWrapper.handoutId, viewer.handoutWrapper.type)} :
                    new String[]{emailNotes});
        }

        /**
         * Builds the three bar buttons: email, favorite and compose. Clicking favorite toggles the
         * bookmark for the current page and then reads its state back from the database, so the
         * icon always shows the stored state rather than a guessed one.
         */
        @Override
        protected void populateActionBarMenuItems(List<View> menuItems) {
            ImageView emailMenuItem = new ImageView(activity);
            emailMenuItem.setClickable(true);
            Drawable emailIcon = Utils.getActionBarDrawable(viewer, R.drawable.android_email_notes);
            emailMenuItem.setImageDrawable(emailIcon);
            emailMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewer.emailHandout();
                }
            });
            menuItems.add(emailMenuItem);

            Drawable favoriteIcon;
            viewer.favoriteMenuItem = new ImageView(activity);
            viewer.favoriteMenuItem.setClickable(true);

            if (UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
                favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
            } else {
                favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
            }
            viewer.favoriteMenuItem.setImageDrawable(favoriteIcon);

            viewer.favoriteMenuItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
                    Drawable favoriteIcon;
                    if (UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
                        favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
                    } else {
                        favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
                    }
                    viewer.favoriteMenuItem.setImageDrawable(favoriteIcon);
                }
            });

            menuItems.add(viewer.favoriteMenuItem);

            ImageView composeMenuItem = new ImageView(activity);
            composeMenuItem.setClickable(true);
            Drawable composeIcon = Utils.getActionBarDrawable(viewer, R.drawable.android_edit_notes);
            composeMenuItem.setImageDrawable(composeIcon);
            composeMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewer.loadNotesFrag();
                }
            });

            menuItems.add(composeMenuItem);
        }

        /**
         * The notes fragment is found by tag through the activity's fragment manager and refreshed
         * only while it is attached. With no notes open this does nothing.
         */
        private void updateNotesFrag() {
            PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) viewer.getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
            if (pdfNotesFragment != null && pdfNotesFragment.isAdded()) {
                pdfNotesFragment.update();
            }
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            // The menu is rebuilt on every invalidation, so it is cleared first to avoid duplicate
            // items.
            menu.clear();

            MenuItem note;

            // Items are later recognised by their titles in onOptionsItemSelected, so the titles
            // added here must match the strings compared there. "Favorite" is not localised, which
            // keeps that comparison independent of language.
            MenuItem send = menu.add(SyncEngine.localizeString(viewer, "Email Notes"));
            send.setIcon(Utils.getActionBarDrawable(viewer, R.drawable.messages, viewer.abIconWidth, viewer.abIconHeight));
            MenuItemCompat.setShowAsAction(send, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            // The "Take Notes" item exists only when the handout allows notes; see getHandout.
            if (viewer.handoutWrapper.canTakeNotes) {
                note = menu.add(SyncEngine.localizeString(viewer, "Take Notes"));
                note.setIcon(Utils.getActionBarDrawable(viewer, R.drawable.notes_ab, viewer.abIconWidth, viewer.abIconHeight));
                MenuItemCompat.setShowAsAction(note, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }

            MenuItem favorite;
            favorite = menu.add("Favorite");

            if (UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
                favorite.setIcon(Utils.getActionBarDrawable(viewer, R.drawable.favorite_actionbar, viewer.abIconWidth + 5, viewer.abIconHeight));
            } else {
                favorite.setIcon(Utils.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar, viewer.abIconWidth + 5, viewer.abIconHeight));
            }
            MenuItemCompat.setShowAsAction(favorite, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            // Page arrows are added after the other items, and only for handouts with more than
            // one page.
            viewer.addActionBarArrows(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Items are handled by title. Example: with currentPageNo 3, "leftActive" calls
            // loadImage(2) and "rightActive" calls loadImage(4). Titles ending in "Deactivated"
            // are consumed without doing anything, and anything else goes to the base class.
            boolean retVal = true;

            if (item.getTitle().equals("Favorite")) {
                UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
                viewer.supportInvalidateOptionsMenu();
            } else if (item.getTitle().equals(SyncEngine.localizeString(viewer, "Take Notes"))) {
                viewer.loadNotesFrag();
            } else if (item.getTitle().equals(SyncEngine.localizeString(viewer, "Email Notes"))) {
                viewer.emailHandout();
            } else if (item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
                // On tablets the notes pane may be open beside the pager, so its text is saved for
                // the page being left before the index changes. saveNotes does nothing when no
                // notes pane is attached.
                if (viewer.isTablet) {
                    viewer.saveNotes();
                }

                if (item.getTitle().equals("leftActive")) {
                    loadImage(viewer.currentPageNo - 1);
                } else {
                    loadImage(viewer.currentPageNo + 1);
                }
            } else if (item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {
                // Disabled arrows are consumed without doing anything
            } else {
                retVal = super.onOptionsItemSelected(item);
            }

            return retVal;
        }
    }

    /**
     * Note editor for one page. It loads the stored note for the activity's currentPageNo,
     * autosaves on a timer, and on leaving asks about unsaved changes. Saves for exhibitor, event
     * and product handouts are announced through a local broadcast.
     */
    public static class PDFNotesFragment extends TimedFragment {
        private HandoutWrapper h;

        public PDFNotesFragment() {
            backButtonOverride = true;
        }

        /**
         * Gate for the autosave chain: AutoSaveTask posts itself again only while this is true.
         */
        boolean autoSaveActive = false;

        /**
         * Keeps the handout wrapper. The page number is always read from the viewer's
         * currentPageNo when the note is loaded or saved.
         */
        public PDFNotesFragment(HandoutWrapper h, int currentPageNo) {
            this.h = h;
            backButtonOverride = true;
        }

        PDFViewer viewer;

        View mainLayout;

        public static final String TAG = "PDFNotesFragment";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mainLayout = super.onCreateView(inflater, container, savedInstanceState, R.layout.notes);
            disableCustomBackground();
            return mainLayout;
        }

        @Override
        public void onBackPressed(boolean isDeviceBackButton) {
            viewer.onBackPressed();
        }

        @Override
        protected void toggleBackButton() {
            viewer.setDoneButton();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            viewer = (PDFViewer) getActivity();
            // A fragment the system recreates comes through the empty constructor, without a
            // handout; it takes the viewer's.
            if (h == null) {
                // Both paths end with the same object, because loadNotesFrag passes the viewer's
                // own handoutWrapper.
                h = viewer.handoutWrapper;
            }
            setHasOptionsMenu(true);

            // Focus and the soft keyboard are requested in a posted Runnable so they run after the
            // current layout work. If the field cannot take focus, the keyboard is not shown.
            final EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
            // setPadding takes raw pixels, so this is 5 px on every side whatever the screen
            // density.
            noteField.setPadding(5, 5, 5, 5);
            noteField.post(new Runnable() {
                @Override
                public void run() {
                    if (noteField.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(noteField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            // Loads the stored note and the hint for the current page. It also records
            // originalNoteText, which saveAndFinish later compares against.
            update();

            // Hides any "Note Saved" message left over from the last time the notes closed.
            viewer.dismissAllCroutons();

            defaultBar.setTvIconAction(viewer.defaultBarListener);
        }

        private AutoSaveTask autoSaveTask;
        private Handler autoSaveHandler;

        /**
         * Starts the autosave chain only once per fragment instance; the null check stops a later
         * onStart from starting a second chain. The Handler is created on the main thread, so each
         * autosave runs on the UI thread.
         */
        @Override
        public void onStart() {
            super.onStart();

            if (autoSaveHandler == null) {
                autoSaveHandler = new Handler();
                autoSaveTask = new AutoSaveTask();
                autoSaveHandler.postDelayed(autoSaveTask, getAutoSaveInterval());
                autoSaveActive = true;
            }
        }

        @Override
        public void onDestroy() {
            // Clearing the flag stops a running task from posting itself again, and
            // removeCallbacks drops the pending post. Nulling the handler lets a new chain start
            // if onStart runs again.
            super.onDestroy();

            if (autoSaveHandler != null) {
                autoSaveActive = false;

                autoSaveHandler.removeCallbacks(autoSaveTask);
                autoSaveHandler = null;
            }
        }

        /**
         * Loads the stored note for currentPageNo into the editor and keeps it in
         * originalNoteText. The hint reads the handout name, then "Page N notes" with N =
         * currentPageNo + 1; index 0 gives "Page 1". A stored note puts the cursor at its end, and
         * no note clears the field.
         */
        public void update() {
            EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
            originalNoteText = UserDatabase.getHandoutNoteText(viewer, h, viewer.currentPageNo);
            noteField.setHint(h.name + " " + SyncEngine.localizeString(viewer, "Page") + " " + (viewer.currentPageNo + 1) + " " + SyncEngine.localizeString(viewer, "notes"));
            if (originalNoteText != null) {
                noteField.setText(originalNoteText);
                noteField.setSelection(originalNoteText.length());
            } else {
                noteField.setText("");
            }
        }

        /**
         * Stores the trimmed editor text for the current page together with that page's image URL;
         * empty text is stored as well. Exhibitor, event and product handouts then broadcast an
         * update action with an id. Product handouts send handoutId instead of serverId, and
         * documents or any other type return without a broadcast.
         */
        public void saveNote() {
            EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
            String newNoteText = noteField.getText().toString().trim();

            UserDatabase.saveHandoutNotes(activity, h, viewer.currentPageNo, newNoteText, viewer.handoutWrapper.handoutPages.get(viewer.currentPageNo).url);
            String notesAction;
            String id = h.serverId;
            if (h.type.equals(TYPE_EXHIBITOR)) {
                notesAction = "exhibitorHandoutNotesUpdated";
            } else if (h.type.equals(TYPE_EVENT)) {
                notesAction = "sessionHandoutNotesUpdated";
            } else if (h.type.equals(TYPE_PRODUCT)) {
                notesAction = "productHandoutNotesUpdated";
                id = viewer.handoutWrapper.handoutId;
            } else {
                return;
            }
            Intent i = new Intent(notesAction);
            i.putExtra("id", id);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
        }

        /**
         * Compares the editor text with the stored note for this handout, page and type. If they
         * differ, the user is asked whether to save. Example: with no stored row and an empty
         * editor it closes at once, but with no row and "abc" typed it prompts. If the query
         * throws, the error is logged and it falls through to saveAndFinish.
         */
        public void validateAndSave(boolean backButtonPressed) {
            EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
            String newNoteText = noteField.getText().toString().trim();

            Cursor c = null;
            try {
                c = UserDatabase.getDatabase(activity).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?", new String[]{h.handoutId, Integer.toString(viewer.currentPageNo), h.type});
                if (c.moveToFirst()) {
                    String oldNoteText = c.getString(0);
                    if (!oldNoteText.equals(newNoteText)) {
                        displayNoteValidationError(backButtonPressed);
                        return;
                    }
                } else {
                    if (newNoteText.length() > 0) {
                        displayNoteValidationError(backButtonPressed);
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            saveAndFinish(backButtonPressed);
        }

        private String originalNoteText;

        /**
         * Saves only when the trimmed text differs from originalNoteText as loaded by update.
         * Example: with original null and text "" nothing is saved; with original "a" and text "a
         * " the trim gives "a", so nothing is saved. The notes are closed either way.
         */
        protected void saveAndFinish(boolean backButtonPressed) {
            EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
            String newNoteText = noteField.getText().toString().trim();

            if ((originalNoteText == null && newNoteText != null && newNoteText.length() > 0) || (originalNoteText != null && !originalNoteText.equals(newNoteText))) {
                saveNote();
            }

            closeNotes(backButtonPressed);
        }

        /**
         * Cancel keeps the editor open, No closes without saving, and Yes runs saveAndFinish. The
         * Yes path compares against originalNoteText, not against the database row checked in
         * validateAndSave.
         */
        protected void displayNoteValidationError(final boolean backButtonPressed) {
            AlertDialog d = new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "Save Changes", "Save Changes", "Notes"))
                    .setMessage(SyncEngine.localizeString(activity, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?"))
                    .setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            closeNotes(backButtonPressed);
                        }
                    })
                    .setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            saveAndFinish(backButtonPressed);
                        }
                    })
                    .create();
            d.show();
        }

        /**
         * true sets "skipSplashScreen" in the "Prefs" shared preferences and finishes the whole
         * activity. false pops the notes off the back stack and returns to the pages without the
         * "Note Saved" message.
         */
        protected void closeNotes(boolean backButtonPressed) {
            if (backButtonPressed) {
                ShellUtils.getSharedPreferences(viewer, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
                viewer.finish();
            } else {
                viewer.popNotesFragment(false);
            }
        }

        /**
         * Bar buttons while editing. Email saves the note, sends the email and closes the notes.
         * Favorite toggles the bookmark for the current page and shows the stored state. Compose
         * here saves and closes rather than opening notes.
         */
        @Override
        protected void populateActionBarMenuItems(List<View> menuItems) {
            ImageView emailMenuItem = new ImageView(activity);
            emailMenuItem.setClickable(true);
            Drawable emailIcon = Utils.getActionBarDrawable(viewer, R.drawable.android_email_notes);
            emailMenuItem.setImageDrawable(emailIcon);
            emailMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    saveNote();
                    viewer.emailHandout();
                    viewer.popNotesFragment(true);
                }
            });
            menuItems.add(emailMenuItem);

            viewer.favoriteMenuItem = new ImageView(activity);
            viewer.favoriteMenuItem.setClickable(true);

            Drawable favoriteIcon;
            if (UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
                favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
            } else {
                favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
            }

            viewer.favoriteMenuItem.setImageDrawable(favoriteIcon);
            viewer.favoriteMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
                    Drawable favoriteIcon;
                    if (UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
                        favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
                    } else {
                        favoriteIcon = Utils.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
                    }
                    viewer.favoriteMenuItem.setImageDrawable(favoriteIcon);
                }
            });

            menuItems.add(viewer.favoriteMenuItem);

            ImageView composeMenuItem = new ImageView(activity);
            composeMenuItem.setClickable(true);
            Drawable composeIcon = Utils.getActionBarDrawable(viewer, R.drawable.android_edit_notes);
            composeMenuItem.setImageDrawable(composeIcon);
            composeMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    saveNote();
                    viewer.popNotesFragment(true);
                }
            });

            menuItems.add(composeMenuItem);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            // Cleared first so the single Save item and the arrows are not added twice on each
            // invalidation.
            menu.clear();

            MenuItem save = menu.add(SyncEngine.localizeString(activity, "Save"));
            MenuItemCompat.setShowAsAction(save, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            viewer.addActionBarArrows(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean retVal = true;

            // Save hides the keyboard, stores the note and closes the notes with the "Note Saved"
            // message.
            if (item.getTitle().equals(SyncEngine.localizedStringResource(activity, "Save"))) {
                hideKeyboard();
                saveNote();
                viewer.popNotesFragment(true);
            } else if (item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
                // The note for the page being left is stored before the index moves. Example: at
                // index 2, "rightActive" saves page 2's note, sets the index to 3, loads page 3's
                // note and refreshes the menu and subtitle.
                viewer.saveNotes();

                if (item.getTitle().equals("leftActive")) {
                    viewer.currentPageNo--;
                } else {
                    viewer.currentPageNo++;
                }

                // Looked up by tag, which finds this fragment while it is attached. Only then are
                // the editor, menu and subtitle refreshed.
                PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) viewer.getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);

                if (pdfNotesFragment != null && pdfNotesFragment.isAdded()) {
                    pdfNotesFragment.update();
                    viewer.supportInvalidateOptionsMenu();
                    viewer.updateActionBar();
                }
            } else if (item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {
                // Disabled arrows are consumed without doing anything
            } else {
                retVal = super.onOptionsItemSelected(item);
            }

            return retVal;
        }

        @Override
        public void hideKeyboard() {
            // The keyboard is hidden using the note field's window token.
            EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
            InputMethodManager imm = (InputMethodManager) viewer.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
        }

        /**
         * Entry point from the activity's back handling. The argument is true when tablet notes
         * are open, which makes closeNotes finish the activity.
         */
        public void backButtonPressed(boolean isBackButtonBeingPressed) {
            validateAndSave(isBackButtonBeingPressed);
        }

        /**
         * Saves only non-empty trimmed text, so clearing the field is not autosaved; it is stored
         * only through an explicit save. Errors are logged and do not stop the chain.
         */
        private void autoSave() {
            try {
                EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
                String newNoteText = noteField.getText().toString().trim();

                if (!newNoteText.isEmpty()) {
                    saveNote();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Reads "noteSaveInterval" in seconds from the show record and converts it to
         * milliseconds, with a default of 10 seconds. Example: 2.5 gives 2500 ms; the cast drops
         * any fraction of a millisecond.
         */
        private long getAutoSaveInterval() {
            JSONObject showRecord = SyncEngine.getShowRecord(activity);
            return (long) (showRecord.optDouble("noteSaveInterval", 10.0) * 1000.00);
        }

        /**
         * Reschedules itself in finally, so an exception in one save does not end the chain. The
         * interval is read again for every run, and the chain stops once onDestroy clears the flag
         * or the handler.
         */
        class AutoSaveTask implements Runnable {
            @Override
            public void run() {
                try {
                    autoSave();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                } finally {
                    if ((autoSaveHandler != null) && autoSaveActive) {
                        autoSaveHandler.postDelayed(this, getAutoSaveInterval());
                    }
                }
            }
        }
    }

    /**
     * Saves the open note when a notes fragment is attached and otherwise does nothing. The page
     * arrows call this before changing page.
     */
    public void saveNotes() {
        PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
        if (pdfNotesFragment != null && pdfNotesFragment.isAdded()) {
            pdfNotesFragment.saveNote();
        }
    }

    /**
     * Handles the bar icon the same way onBackPressed handles the back key. With tablet notes open
     * (right pane visible) the note is validated and then the activity finishes. With phone notes
     * open, validation returns to the pages. Otherwise the skip-splash preference is set and the
     * activity finishes.
     */
    View.OnClickListener defaultBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (leftFragmentTag.equals("PDFNotesFragment") || rightFragment.getVisibility() == View.VISIBLE) {
                PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
                pdfNotesFragment.backButtonPressed(rightFragment.getVisibility() == View.VISIBLE);
            } else {
                ShellUtils.getSharedPreferences(PDFViewer.this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
                finish();
            }
        }
    };

    private void popNotesFragment(boolean validate) {
        // Keeps the soft keyboard hidden once the editor is gone.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Undoes loadNotesFrag's transaction, which is the top back-stack entry while notes are
        // open. leftFragmentTag is then reset so back handling sees the pages again.
        getSupportFragmentManager().popBackStack();
        hideKeyboard();
        leftFragmentTag = "PDFViewerFragment";
        if (validate) {
            noteSavedCrouton = Crouton.makeText(this, SyncEngine.localizeString(this, "Note Saved"), Style.CONFIRM);
            noteSavedCrouton.show();
        }

        PDFViewerFragment pdfViewerFrag = (PDFViewerFragment) getSupportFragmentManager().findFragmentByTag(PDFViewerFragment.TAG);
        // This cast and call expect the page fragment to be present under its tag. Its menu items
        // are cleared so the notes' bar buttons do not linger.
        pdfViewerFrag.clearMenuItems();

        // On tablets the page fragment never left the screen, so the right pane is hidden and the
        // fragment's onStart and onResume are run again here.
        if (isTablet) {
            rightFragment.setVisibility(View.GONE);
            pdfViewerFrag.onStart();
            pdfViewerFrag.onResume();
        }
    }

    /**
     * Acts only when notes fill the left pane, which is the phone layout, and the fragment is
     * attached.
     */
    private void hideKeyboard() {
        if (leftFragmentTag.equals("PDFNotesFragment")) {
            PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
            if (pdfNotesFragment != null && pdfNotesFragment.isAdded()) {
                pdfNotesFragment.hideKeyboard();
            }
        }
    }

    private void dismissAllCroutons() {
        if (noteSavedCrouton != null) {
            noteSavedCrouton.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as defaultBarListener. Example: on a phone with notes open, leftFragmentTag is
        // "PDFNotesFragment" and the right pane is GONE, so backButtonPressed(false) returns to
        // the pages after validation.
        if (leftFragmentTag.equals("PDFNotesFragment") || rightFragment.getVisibility() == View.VISIBLE) {
            PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
            pdfNotesFragment.backButtonPressed(rightFragment.getVisibility() == View.VISIBLE);
        } else {
            ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
            finish();
        }
    }

    /**
     * Overload without a caption context for the template lookup.
     */
    private static String getHandoutEmailBody(Context ctx, HandoutWrapper mHandoutWrapper) {
        return getHandoutEmailBody(ctx, mHandoutWrapper, null);
    }

    /**
     * Builds the email body from bookmarked pages and pages with non-empty notes. It returns ""
     * when the page list is missing or empty, or when nothing is marked. Example: with 5 pages, a
     * bookmark on index 1 and a note on index 3, two page blocks are produced, linked as "<name>
     * page 2" and "<name> page 4", the first with empty TEXT.
     */
    private static String getHandoutEmailBody(Context ctx, HandoutWrapper mHandoutWrapper, String captionContext) {
        ArrayList<HandoutPage> mHandoutPages = mHandoutWrapper.handoutPages;
        String emailBody;

        if (mHandoutWrapper == null || mHandoutPages == null || mHandoutPages.isEmpty()) {
            emailBody = "";
        } else {
            HashMap<Integer, Boolean> bookmarkMap = new HashMap<Integer, Boolean>();
            HashMap<Integer, String> noteMap = new HashMap<Integer, String>();
            Cursor c;

            String[] args = {mHandoutWrapper.handoutId, mHandoutWrapper.type};
            // Bookmarks count when isDeleted is NULL or 0. Only the page number is kept, as a
            // set-like map key.
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT page FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0) ORDER BY page ASC", args);
            while (c.moveToNext()) {
                bookmarkMap.put(c.getInt(0), true);
            }
            c.close();

            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT handoutPage, notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? ORDER BY handoutPage ASC", args);
            while (c.moveToNext()) {
                // Null or empty notes are skipped, so such a page appears only if it is also
                // bookmarked.
                if (!c.isNull(1) && c.getString(1).length() > 0) {
                    noteMap.put(c.getInt(0), c.getString(1));
                }
            }
            c.close();

            if (bookmarkMap.isEmpty() && noteMap.isEmpty()) {
                emailBody = "";
            } else {
                Template tpl = FMTemplateTheme.getTemplate(ctx, "notes_email", false, captionContext);

                tpl.assign("TITLE", mHandoutWrapper.name);
                if (mHandoutWrapper.owningName != null) {
                    tpl.assign("SUBTITLE", mHandoutWrapper.owningName);
                } else {
                    tpl.assign("SUBTITLE", "");
                }

                // Walks page indexes 0 to size-1, so bookmarks or notes stored for indexes outside
                // the loaded page list are left out of the email.
                for (int i = 0; i < mHandoutPages.size(); i++) {

                    boolean isPageBookmarked = bookmarkMap.containsKey(i);
                    String noteText = noteMap.get(i);
                    boolean hasNote = noteText != null;

                    if (isPageBookmarked || hasNote) {
                        HandoutPage mHandoutPage = mHandoutPages.get(i);
                        tpl.assign("IMAGEURL", mHandoutPage.url);
                        tpl.assign("IMAGELINKTEXT", mHandoutWrapper.name + " " + SyncEngine.localizeString(ctx, "page") + " " + (mHandoutPage.pageNumber + 1));
                        // Blocks are parsed innermost first, following the dotted block paths:
                        // imagelink, then note_page for each page, and finally note and main once
                        // after the loop.
                        tpl.parse("main.note.note_page.imagelink");

                        if (hasNote) {
                            tpl.assign("TEXT", noteText);
                        } else {
                            tpl.assign("TEXT", "");
                        }
                        tpl.parse("main.note.note_page");
                    }
                }

                tpl.parse("main.note");
                tpl.parse("main");

                emailBody = tpl.out();

                // A null template output is turned into "".
                if (emailBody == null) {
                    emailBody = "";
                }
            }
        }

        return emailBody;
    }

    /**
     * Logs the action with the current page, then opens the email intent. An empty body is passed
     * through as it is.
     */
    private void emailHandout() {
        logAction("Handout Note Emailed");

        Utils.startEmailIntent(this, getHandoutEmailBody(this, handoutWrapper));
    }

    /**
     * The connectivity result arrives in a callback. No connection, or a captive-portal login,
     * shows the error dialog instead of opening the viewer. ctx must be an Activity, because it is
     * cast to start the viewer for a result, and the numeric id is sent as a string.
     */
    public static void handlePDFAction(final Context ctx, final long handoutId, final String type) {
        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityStatusListener() {
            @Override
            public void onConnectionDetermined(boolean connectivityDetected, boolean isLoggedIntoCaptivePortal) {
                if (!connectivityDetected || isLoggedIntoCaptivePortal) {
                    showPDFConnectivityError(ctx);
                } else {
                    Intent i = new Intent(ctx, PDFViewer.class);
                    i.putExtra("handoutId", String.valueOf(handoutId));
                    i.putExtra("type", type);

                    ((Activity) ctx).startActivityForResult(i, PDF_NAVIGATION_REQUEST);
                }
            }
        });
    }

    /**
     * Same flow as the long-id overload, but the server id is passed unchanged and the error
     * dialog is built inline.
     */
    public static void handlePDFAction(final Context ctx, final String serverId, final String type) {
        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityStatusListener() {
            @Override
            public void onConnectionDetermined(boolean connectivityDetected, boolean isLoggedIntoCaptivePortal) {
                if (!connectivityDetected || isLoggedIntoCaptivePortal) {
                    AlertDialog.Builder b = new AlertDialog.Builder(ctx);
                    b.setTitle(SyncEngine.localizeString(ctx, "Error"));
                    b.setMessage(SyncEngine.localizeString(ctx, "You must be connected to the internet to download the PDF."));
                    b.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.create().show();
                } else {
                    Intent i = new Intent(ctx, PDFViewer.class);
                    i.putExtra("handoutId", serverId);
                    i.putExtra("type", type);

                    ((Activity) ctx).startActivityForResult(i, PDF_NAVIGATION_REQUEST);
                }
            }
        });
    }

    /**
     * Overload without a caption context.
     */
    public static String getHandoutButtonText(Context ctx, String handoutId, String type) {
        return getHandoutButtonText(ctx, handoutId, type, null);
    }

    /**
     * Returns the "Edit Notes on Handout" label when the handout has any page bookmark or any
     * notes, and "Take Notes on Handout" otherwise. Both are localised, with the caption context
     * passed to the lookup.
     */
    public static String getHandoutButtonText(Context ctx, String handoutId, String type, String captionContext) {
        String noteTitle;
        if (UserDatabase.handoutHasPageBookmark(ctx, handoutId, type) || UserDatabase.handoutHasNotes(ctx, handoutId, type)) {
            noteTitle = SyncEngine.localizeString(ctx, "Edit Notes on Handout", "Edit Notes on Handout", captionContext);
        } else {
            noteTitle = SyncEngine.localizeString(ctx, "Take Notes on Handout", "Take Notes on Handout", captionContext);
        }
        return noteTitle;
    }

    /**
     * Working copy of a handout or document. handoutId is the id from the intent and serverId
     * comes from the record. owningId and owningName are set only for non-document types.
     * handoutPages stays null until the page fetch succeeds.
     */
    public static class HandoutWrapper {
        String owningId;
        String serverId;
        String handoutId;
        String owningName;
        String name;
        Date holdUntil;
        Date removeAfter;
        String permalink;
        String type;
        ArrayList<HandoutPage> handoutPages;
        boolean canTakeNotes;
    }

    /**
     * url and pageNumber are filled by GetPagesTask; pageNumber is the zero-based position in the
     * service's page array.
     */
    public static class HandoutPage {
        public String url;
        public String noteText;
        public int pageNumber;
        public boolean bookmarked;
    }

    /**
     * Called on the UI thread from onPostExecute, and only after a successful fetch.
     */
    public interface GetPagesDelegate {
        public void onPagesReceieved(ArrayList<HandoutPage> handoutPages);
    }

    /**
     * Adds arrows only for handouts with more than one page. Their titles serve as identifiers for
     * onOptionsItemSelected. Example: with 3 pages, index 0 gives "leftDeactivated" and
     * "rightActive", and index 2 gives "leftActive" and "rightDeactivated".
     */
    private void addActionBarArrows(Menu menu) {
        if (handoutWrapper.handoutPages.size() > 1) {
            MenuItem arrow;
            if (currentPageNo > 0) {
                arrow = menu.add("leftActive");
                arrow.setIcon(Utils.getActionBarDrawable(this, R.drawable.back_small_white_2x, abArrowSize));
            } else {
                arrow = menu.add("leftDeactivated");
                arrow.setIcon(Utils.getActionBarDrawable(this, R.drawable.back_small_gray_2x, abArrowSize));
            }
            MenuItemCompat.setShowAsAction(arrow, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            if (currentPageNo < handoutWrapper.handoutPages.size() - 1) {
                arrow = menu.add("rightActive");
                arrow.setIcon(Utils.getActionBarDrawable(this, R.drawable.forward_small_white_2x, abArrowSize));
            } else {
                arrow = menu.add("rightDeactivated");
                arrow.setIcon(Utils.getActionBarDrawable(this, R.drawable.forward_small_gray_2x, abArrowSize));
            }
            MenuItemCompat.setShowAsAction(arrow, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Example: index 2 of a 10-page list shows "Page 3 of 10". The menu is invalidated so the
     * arrows and favorite icon are rebuilt for the new page.
     */
    private void updateActionBar() {
        defaultBar.setSubtitle(SyncEngine.localizeString(this, "Page") + " " + (currentPageNo + 1) + " " + SyncEngine.localizeString(this, "of") + " " + handoutWrapper.handoutPages.size());

        supportInvalidateOptionsMenu();
    }

    private static void showPDFConnectivityError(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "Error"));

        builder.setMessage(SyncEngine.localizeString(ctx, "You must be connected to the internet to download the PDF."));

        // The OK listener is empty; a button click on an AlertDialog dismisses the dialog anyway.
        builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The bar's maximum width is recalculated after a configuration change, such as a
        // rotation.
        if (defaultBar != null) {
            defaultBar.updateMaxWidth();
        }
    }

    private void logAction(String action) {
        // The page is logged as the zero-based index, in string form.
        UserDatabase.logAction(this, action, handoutWrapper.permalink, Integer.toString(currentPageNo));
    }

    /**
     * Logs the handout being opened. Argument order differs by type: exhibitor and event log
     * serverId and owningId, product logs owningId and permalink, and documents log serverId and
     * permalink. Any other type logs nothing.
     */
    private void logStats() {
        String type = handoutWrapper.type;
        if (type.equals(TYPE_EXHIBITOR)) {
            UserDatabase.logAction(this, "Taking Notes On Exhibitor Handout", handoutWrapper.serverId, handoutWrapper.owningId);
        } else if (type.equals(TYPE_EVENT)) {
            UserDatabase.logAction(this, "Taking Notes On Event Handout", handoutWrapper.serverId, handoutWrapper.owningId);
        } else if (type.equals(TYPE_PRODUCT)) {
            UserDatabase.logAction(this, "Taking Notes On Product Handout", handoutWrapper.owningId, handoutWrapper.permalink);
        } else if (type.equals(TYPE_DOCUMENT)) {
            UserDatabase.logAction(this, "Taking Notes On Daily/Doc", handoutWrapper.serverId, handoutWrapper.permalink);
        }
    }
}
