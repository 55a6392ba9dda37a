/*
 * Lists documents of one type from the content database, narrowed to one category or one document
 * id when the arguments ask for it, and marks each row with its download state from the user
 * database. onActivityCreated starts InitializeDocumentsTask, which builds the adapter off the UI
 * thread and then, on the UI thread, may add category header rows and binds the list. While the
 * fragment is started, a one-second timer and DownloadsManager callbacks both call updateList,
 * which rereads every download state into a new map and redraws the visible rows. Tapping a
 * document opens a menu to open, download, email or take notes, and long-pressing a finished
 * download offers to delete it.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Document;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.ci2017peds.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ShowDocumentsFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener, AdapterView.OnItemLongClickListener {
	/**
	 * Created with the fragment, so it posts timer ticks and download callbacks back to that
	 * thread's looper, where updateList and the views are used.
	 */
	Handler handler = new Handler();
	
	public final static String TAG = "ShowDocumentsFragment";
	
	/**
	 * Instance flag so a second run of the init task on the same fragment does not add the
	 * category header rows again; ListView header views pile up and are never replaced.
	 */
	private boolean categoriesAdded;
	/**
	 * Keyed by download name and matched against Document.name in getView; it is replaced as a
	 * whole by setupList and updateList, never changed in place.
	 */
	private Map<String, DownloadStatus> downloaded;
	private String type;
	/**
	 * Only read when the arguments have no "category" key, so a category always wins over an id.
	 */
	private String documentId;
	private String category;
	Timer timer;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	String disclosureIconPath;
	
	private ShowDocumentsAdapter adapter;
	
	/**
	 * Download state for one row: amountCompleted is null when the column is NULL, and null or
	 * zero shows "Queued" while a positive value shows "Downloading".
	 */
	class DownloadStatus {
		public boolean completed;
		public Long amountCompleted;
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.show_documents);
	}
	
	public ShowDocumentsFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Show Documents");
		init();
	}
	
	/**
	 * Initialize database information
	 */
	private void init() {
		new InitializeDocumentsTask().execute();
	}
	
	/**
	 * onPreExecute sets up the image loader on the UI thread before doInBackground reads the
	 * arguments and runs the queries; onPostExecute touches the views only after the adapter
	 * exists.
	 */
	private class InitializeDocumentsTask extends AsyncTask<Void, Void, Void> {
		public void onPreExecute() {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init (ImageLoaderConfiguration.createDefault(activity));
			options = ListUtils.getListDisplayImageOptions ();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");		
		}
		protected Void doInBackground(Void... args) {
			// Expects the fragment's arguments to be set; "type" may be missing, and then the
			// titles fall back to the documents wording.
			Bundle extras = getArguments();
			type = extras.getString("type");
			if (extras.containsKey("category")) {
				category = extras.getString("category");
			} else if (extras.containsKey("id")) {
				documentId = extras.getString("id");
			}
	        
			// Case-insensitive, so "Daily" and "daily" both pick the dailies title and log text.
			if (type != null && type.toLowerCase().equals("daily")){
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Dailies"));
				UserDatabase.logAction (activity, SyncEngine.localizeString(activity, "Dailies List") , category);
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Documents"));
				UserDatabase.logAction (activity, SyncEngine.localizeString(activity, "Documents List"), category);
			}
			setupList();
			return null;
		}
		@Override
		public void onPostExecute (Void v) {
	        // Category rows are only offered on the top-level list: no category (or an empty one),
	        // no single document id, and not yet added on this instance.
	        if ((category == null || category.length() == 0) && documentId == null && !categoriesAdded) {
	        		categoriesAdded = true;
	        		addCategories();
	        }
	        // Runs after setupList, so the adapter is never null here, and header rows from
	        // addCategories are already added.
	        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
	        
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(ShowDocumentsFragment.this);
			lv.setOnItemLongClickListener(ShowDocumentsFragment.this);
			registerForContextMenu(lv);
		}
	}
	
	private void setupList() {
		
		List<Document> items;
		try {
			final String query;
			String[] queryParams;
			// Picks one of three queries: a real category joins documentCategories, otherwise a
			// document id selects one row, otherwise all documents of the type. With category
			// "all", documentId stays null, so the type query runs.
			if (category != null && category.length() > 0 && !category.equals ("all")) {
				query = "SELECT DISTINCT d.serverId as _id, d.name, d.url FROM documents d INNER JOIN documentCategories dc ON d.serverId = dc.documentId WHERE type = ? AND dc.name = ? ORDER BY sortText, d.name";
				queryParams = new String[] { type, category };
			} else if (documentId != null) {
				query = "SELECT DISTINCT serverId as _id, name, url FROM documents WHERE serverId = ?";
				queryParams = new String[] { documentId };
			} else {
				query = "SELECT DISTINCT serverId as _id, name, url FROM documents WHERE type = ? ORDER BY sortText, name";
				queryParams = new String[] { type };
			}
			// If the query fails, the catch uses an empty list, so the adapter is still created
			// and the list shows no rows instead of crashing.
			items = CoreAppsDatabase.getInstance(activity).rawQuery(Document.class, query, queryParams);
		} catch(Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			items = new ArrayList<Document>();
		}

		// First snapshot of download states for getView; updateList later builds fresh copies of
		// this map.
		downloaded = new HashMap<String, DownloadStatus>();
		Cursor dl = null;
		try {
			dl = UserDatabase.getDatabase(activity).rawQuery("SELECT name, completed, amountCompleted FROM userDownloads" , null);
			while (dl.moveToNext()) {
				DownloadStatus status = new DownloadStatus();
				// Only an exact 1 counts as completed; any other value leaves the row as queued or
				// downloading.
				status.completed = (dl.getInt(1) == 1);
				status.amountCompleted = dl.isNull(2) ? null : dl.getLong(2);
				// If two downloads share a name, the later row read replaces the earlier one.
				downloaded.put(dl.getString(0), status);
			}
		} catch (Exception e) { 
			e.printStackTrace(); 
		} finally {
			if (dl != null) {
				dl.close();
			}
		}
		adapter = new ShowDocumentsAdapter(activity, items);		
	}
	
	/**
	 * Adds, as ListView headers above the document rows, a "Browse by" separator, one row for each
	 * category and then an "All …" separator. Nothing is added when the type has no named
	 * categories.
	 */
	private void addCategories() {
		List<String> categories = getAllDocumentCategories();
				
		if (!categories.isEmpty()) {
			ListView listView = (ListView)findViewById(android.R.id.list);


			// Section header for list
			View listSeparator = null;
			JSONObject listLayoutSpecs = SyncEngine.getListMetrics(activity,"default");
			JSONObject metaInfo = listLayoutSpecs.optJSONObject ("section-header");
			
			// Color.parseColor throws on an empty or badly formed string, so the "section-header"
			// metrics must give a valid background-color.
			int backgroundColor = Color.parseColor (metaInfo.optString ("background-color"));
			listSeparator = ListUtils.getListSeparator(activity);
			TextView tv = (TextView) listSeparator.findViewById(R.id.list_header_title);
			tv.setText (SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%"));
			listSeparator.setBackgroundColor(backgroundColor);
			listView.addHeaderView (listSeparator);


			for (String category : categories) {
				View view = ListUtils.getListLayout(activity);
				TextView categoryTV = (TextView) view.findViewById(R.id.list_complex_title);
				categoryTV.setText(category);
				ListUtils.enforceTextSizeLimits(activity, categoryTV);

				// The tag carries the category name into the click listener, which builds a new
				// fragment for that category with the same type and opens it as a new pane.
				view.setTag(category);
				View.OnClickListener clickListener = new View.OnClickListener() {
				    public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("category", (String) v.getTag());
						bundle.putString("type", type);
						
						ShowDocumentsFragment sdf = new ShowDocumentsFragment();
						sdf.setArguments(bundle);
						if (activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity)activity).addFragment(ShowDocumentsFragment.this, sdf);
						}
				    }
				};
				view.setOnClickListener(clickListener);

				listView.addHeaderView(view);

				// Retrieve the arrow image from the stretchable list view and display it
				ImageView arrowImageView = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage (disclosureIconPath, arrowImageView,  options);
			}

			listSeparator = ListUtils.getListSeparator(activity);
			tv = (TextView) listSeparator.findViewById(R.id.list_header_title);
			if (type != null && type.toLowerCase().equals("daily")){
				tv.setText ("All " + SyncEngine.localizeString(activity, "Show Dailies"));
			} else {
				tv.setText ("All " + SyncEngine.localizeString(activity, "Show Documents"));
			}
			ListUtils.enforceTextSizeLimits(activity, tv);
			listSeparator.setBackgroundColor(backgroundColor);
			// A no-op listener makes this separator take taps itself, so tapping it does nothing.
			View.OnClickListener clickListener = new View.OnClickListener() {
			    public void onClick(View v) {
			    }
			};
			listSeparator.setOnClickListener(clickListener);
			listSeparator.setMinimumHeight(0);
			listView.addHeaderView(listSeparator);
		}
	}

	
	/**
	 * Returns the distinct, non-empty category names for the current type, sorted. For example,
	 * rows "B", "A", "B", "" give [A, B]; contains keeps only the first of each duplicate.
	 */
	private List<String> getAllDocumentCategories() {
		List<String> categories = new ArrayList<String>();
		QueryResults qr = FMDatabase.getDatabase (activity).rawQuery ("SELECT dc.name FROM documents d JOIN documentCategories dc ON d.serverId = dc.documentId WHERE d.type = ?", new String[] {type});
		while (qr.moveToNext()) {
			String category = qr.getString(0);
			if (!qr.isNull(0) && category.length() > 0 && !categories.contains(category)) {
				categories.add(category);
			}
		}
		Collections.sort(categories);
		return categories;
	}
	

	
	/**
	 * May be called from any thread, so the refresh is posted to the handler's thread.
	 */
	public void downloadsChanged() { 
		handler.post(new Runnable() {
					
			public void run() {
				updateList();
			}
			
		});					
	}

	public void onItemClick(AdapterView<?> list, View v, int postion, long id) {
		// The position also counts header rows, so the item comes from the list's own adapter,
		// which wraps the headers, not from this.adapter.
		Document data = (Document) list.getAdapter().getItem(postion);
		
		// Header rows (separators and categories) carry no Document.
		if (data != null) {
			handleDocumentAction(activity, data.url);
		}
	}
	
	/**
	 * Offers deletion only when a completed download matches both the url and the name. Returning
	 * false leaves the long press unconsumed.
	 */
	public boolean onItemLongClick(AdapterView<?> list, View v, int postion, long id) {
		Document data = (Document) list.getAdapter().getItem(postion);
		if (data == null) {
			return false;
		}
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM userDownloads WHERE completed = 1 AND url = ? AND name = ?" , new String[] { data.url, data.name });
			if (c.moveToFirst()) {
		    	final String downloadId = c.getString(0);
		    	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
		    	builder.setTitle(SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "What would you like to do?")));
		    	builder.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dlg, int which) {
		    			DownloadsManager.deleteDownloadedFile(downloadId, activity);
		    			updateList();
		    		}
		    	});
		    	builder.show();
		    	return true;
			}
		} finally {
			if (c != null) {
				c.close();	
			}
		}
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
		timer = new Timer();
		// Starts at once and then repeats every 1000 ms. TimerTask runs on the timer's own thread,
		// so it posts updateList instead of calling it directly.
		timer.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() { public void run() { updateList(); } });
			}
		}, 0, 1000);
	}
	
	@Override
	public void onStop() {
		// Ends the polling and the download callbacks begun in onStart, so no refresh reaches a
		// stopped fragment.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	
	/**
	 * Looks up the document by url and builds two parallel lists, menu labels and their listeners,
	 * whose indexes must stay aligned for Utils.showHandoutMenu. A download row that exists but
	 * has not completed adds neither "Open" nor "Download", so only Email and notes remain.
	 */
	public void handleDocumentAction (final Context ctx, final String url) {
		QueryResults handout = FMDatabase.getDatabase (ctx).rawQuery ("SELECT documents.serverId,  documents.url, documents.name FROM documents WHERE url = ?", new String[] {url});
		
		if(handout.moveToFirst()) {
			final String documentId = handout.getString(0);
			final String permalink = handout.getString(1);
			final String name = handout.getString(2);

			
			final ArrayList<String> menuItems = new ArrayList<String>();
			final ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
			final Cursor dl = UserDatabase.getDatabase(ctx).rawQuery ("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {url});
			
			if (dl.moveToFirst()) {
				
				if (!dl.isNull(0) && dl.getInt(0) == 1) {
					
					// The path is read before dl is closed below; the Open listener captures this
					// string, not the cursor.
					final String path = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open"));
					listeners.add( new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								UserDatabase.logAction(ctx,"Opening Document Handout", documentId);
							} catch (Exception e) {
								
							}
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
									i.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
								} else {
									i.setDataAndType(Utils.createFileUri(activity, new File(path)), "application/pdf");
									i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								disableSplashScreen();
								ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							} catch (Exception exc) {
								exc.printStackTrace();
								new AlertDialog.Builder(ctx)
									.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
									.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
									.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
									.create()
									.show();
							}
						}
					});
				}
				
			} else {
				
				menuItems.add(SyncEngine.localizeString(ctx, "Download"));
				listeners.add( new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The download is only queued once the connectivity check reports a
						// connection; updateList then shows the new row as queued.
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
							public void onConnectionEstablished() {
								UserDatabase.logAction(ctx, "Downloading Show Document", documentId);
								DownloadsManager.addDownload(ctx, "document", documentId, null, documentId, name, url);
								updateList();
							}
						});
					}
				});
			}
			dl.close();
			menuItems.add(SyncEngine.localizeString(ctx, "Email"));
			listeners.add( new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx,"Emailing Show Document", documentId);
					disableSplashScreen();
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					// Both parts are encoded so that spaces or '&' in the name or permalink cannot
					// break the mailto query.
					intent.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(permalink)));
					ctx.startActivity(intent);
				}
			});
			
			// The notes entry is shown unless the feature is turned off; it is enabled when no
			// setting exists.
			if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, documentId, PDFViewer.TYPE_DOCUMENT));
				listeners.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						disableSplashScreen();
						PDFViewer.handlePDFAction(ctx, documentId, PDFViewer.TYPE_DOCUMENT);
					}
				});
			}
			
				
			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
	}

	
	/**
	 * Re-reads all download statuses into a new map in the background, then invalidateViews makes
	 * visible rows rebind against it.
	 */
	public void updateList() {
		new AsyncTask<Void, Void, Void>() {
			Map<String, DownloadStatus> statuses;
			public Void doInBackground(Void... nothing) {
				// Filled off the UI thread into a local map, so getView never reads a half-filled
				// map. If two refreshes overlap, the last one to finish wins.
				statuses = new HashMap<String, DownloadStatus>();
				Cursor dl = null;
				try {
					dl = UserDatabase.getDatabase(activity).rawQuery("SELECT name, completed, amountCompleted FROM userDownloads" , null);
					while (dl.moveToNext()) {
						DownloadStatus status = new DownloadStatus();
						status.completed = (dl.getInt(1) == 1);
						status.amountCompleted = dl.isNull(2) ? null : dl.getLong(2);
						statuses.put(dl.getString(0), status);
					}
				} catch (Exception e) { 
					e.printStackTrace(); 
				} finally {
					if (dl != null) {
						dl.close();
					}
				}
				return null;
			}
			public void onPostExecute(Void nothing) {
				// The new map is swapped in on the UI thread, where getView reads it.
				downloaded = statuses;
				ListView lv = (ListView)parentView.findViewById(android.R.id.list);
				if (lv != null) {
					lv.invalidateViews();
				}
			}
		}.execute();
	}


	private class ShowDocumentsAdapter extends BaseAdapter {
		
		Context ctx;
		List<Document> doc;
		
		public ShowDocumentsAdapter (Context c, List<Document> list) {
			ctx = c;
			doc = list;
		}

		public int getCount() {
			return doc.size();
		}

		public Object getItem(int position) {
			return doc.get(position);
		}

		public long getItemId(int position) {
			// Ids are positions within the document list; headers are not counted here.
			return position;
		}


		/**
		 * Reuses the row view and its holder. Every visibility is set on each call, so a recycled
		 * row never keeps the state of the document it showed before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			if (convertView == null) {
			    convertView = ListUtils.getListLayout(ctx);
			    holder = new ListViewHolder();
			    holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
			    holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
			    holder.listImage = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
			    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressRight);
				holder.progressBar.setIndeterminate(true);
			    holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

				// The arrow image is loaded only when a row view is first created; recycled rows
				// keep the image they already have.
				imageLoader.displayImage (disclosureIconPath, holder.arrow,  options);
				
			    convertView.setTag(holder);
			} else {
			    holder = (ListViewHolder)convertView.getTag();
			}
			
			boolean showProgressBar = false;
			
			Document data = doc.get(position);
			
			if (data != null) {
				holder.listTitle.setText(data.name);
				ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
				
				DownloadStatus status = downloaded.get(data.name);
				// No status means the document was never downloaded: caption and arrow hidden.
				// Completed shows only the arrow. Anything else shows the caption and the progress
				// bar.
				if (status == null || status.completed) {
					holder.listCaption.setVisibility(View.GONE);
					if (status != null && status.completed) {
						holder.arrow.setVisibility(View.VISIBLE);
					} else {
						holder.arrow.setVisibility(View.GONE);
					}
				} else {
					holder.arrow.setVisibility(View.GONE);
					holder.listCaption.setVisibility(View.VISIBLE);
					showProgressBar = true;
					// For example, amountCompleted 0 or null shows "Queued", and 5120 shows
					// "Downloading".
					if (status.amountCompleted != null && status.amountCompleted > 0) {
						holder.listCaption.setText(SyncEngine.localizeString(activity, "Downloading"));
					} else {
						holder.listCaption.setText(SyncEngine.localizeString(activity, "Queued"));
					}
				}
				
				// The suffix test is case-sensitive, so "notes.PDF" gets no PDF icon.
				if (data.url != null && data.url.endsWith(".pdf")) {
					ImageView button = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
					button.setImageResource(R.drawable.pdf);
					button.setVisibility(View.VISIBLE);
				} else {
					holder.listImage.setVisibility(View.GONE);
				}
			}
			// Decided per row so that a recycled view whose document finished downloading loses
			// its spinner.
			if (showProgressBar) {
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
			}
			
			return convertView;
		}

	}
}
