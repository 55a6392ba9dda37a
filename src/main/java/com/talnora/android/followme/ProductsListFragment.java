/*
 * Shows a sectioned, searchable list of products that can be narrowed to a category path of up to
 * three levels, to bookmarked products, and to search text. onActivityCreated calls init, which
 * reads the category arguments and theme settings and then calls filterList. filterList runs a
 * RefreshProductsListTask: its background step builds SQL in getProductsCursor, reads the rows,
 * sorts them into sections of ProductListAdapter, and reloads the bookmark set and the translated
 * product and exhibitor names; its UI step installs the adapter. The fields bookmarked,
 * productNames and exhibitorNames are replaced on background threads and read by rows as they are
 * drawn. A local "productUpdated" broadcast reloads bookmarks and redraws the visible rows.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.ci2017peds.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Item clicks are handled here directly, because init registers this fragment as the list's click
 * listener.
 */
public class ProductsListFragment extends TimedSearchableListFragment
implements AdapterView.OnItemClickListener{

	public static final String TAG = "ProductListFragment";

	/**
	 * Maximum number of title lines per row, from the theme variable, or 1 when the theme does not
	 * set it.
	 */
	int listItemMaxTitleLines;
	RefreshProductsListTask refreshTask;

	ImageLoader imageLoader;
	DisplayImageOptions defaultOptions;
	DisplayImageOptions productOptions;
	ArrayList<String> categories;
	protected ImageView filterMenuItem;

	/**
	 * Theme image addresses for the unset and set bookmark star and for the row arrow, resolved
	 * once in init.
	 */
	String bookmarkIconPathList;
	String bookmarkIconActivePathList;
	String disclosureIconPath;
	int bookmarkFilterIcon = R.drawable.android_star_unfilled_white;
	int bookmarkFilterIconActive = R.drawable.android_star_filled_white;

	/**
	 * When true, getProductsCursor keeps only bookmarked products. The action bar star flips it.
	 */
	boolean filterFavorites = false;

	/**
	 * Server ids of bookmarked products. The background tasks replace the whole list, and row
	 * button clicks add or remove single ids on the UI thread.
	 */
	ArrayList<String> bookmarked = new ArrayList<String>();

	/**
	 * Product serverId to translated name. When a row has an entry here, it replaces the product's
	 * stored name.
	 */
	Map<String, String> productNames = new HashMap<String, String>();
	/**
	 * Exhibitor id to display name, shown as the row caption.
	 */
	Map<String, String> exhibitorNames = new HashMap<String, String>();
	/**
	 * Static, so every instance shares the language from the most recent init.
	 */
	private static String language;

	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	int imageSize;

	public ProductsListFragment(){
		fragmentTag = TAG;
	}

	/**
	 * Chooses the fragment for a products action. For {category1: "Tools"}, categories is
	 * ["Tools"]. If getCategories finds subcategories under it, the category browser opens,
	 * otherwise this list opens. With three levels this list always opens. Without category1, the
	 * browser opens if any productCategories row exists, otherwise this list opens if any product
	 * exists.
	 */
	public static TimedFragment handleProductAction(Context ctx, HashMap<String,String> parameters){
		TimedFragment fragment = null;
		if(parameters.containsKey("category1")){
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(parameters.get("category1"));
			if(parameters.containsKey("category2")){
				categories.add(parameters.get("category2"));
			}
			if(parameters.containsKey("category3")){
				categories.add(parameters.get("category3"));
			}
			// A path shorter than three levels may still have deeper levels, so that is checked
			// before falling back to the list.
			if(categories.size() < 3){
				List<ProductCategory> subcategories = ProductCategoryFragment.getCategories(ctx, categories);
				if(subcategories != null && subcategories.size() > 0){
					fragment = new ProductCategoryFragment();
				}
				else{
					fragment = new ProductsListFragment();
				}
			}
			else{
				fragment = new ProductsListFragment();
			}
			// init reads this back as a string list, so both fragment types get the same path.
			Bundle extras = new Bundle();
			extras.putSerializable("categories", categories);
			fragment.setArguments(extras);
		}
		else{ //If the category1 param is missing from the action.
			if(FMDatabase.queryHasResults(ctx, "SELECT serverId FROM productCategories", null)){
				fragment = new ProductCategoryFragment();
			}
			else{
				// When there are no categories and no products, fragment stays null and the caller
				// receives null.
				QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM products LIMIT 0,1", null);
				if(c.moveToFirst()){
					fragment = new ProductsListFragment();
				}
			}
		}

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Products");
		// The receiver stays registered until onDestroy, so bookmark changes made elsewhere
		// refresh this list even while it is paused.
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mMessageReceiver, new IntentFilter("productUpdated"));
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});
		init();
	}
	
	/**
	 * First visible row, saved in onPause and before opening a detail, and restored in onResume.
	 * Position 0 needs no restore.
	 */
	int index = 0;	
	@Override
	public void onPause(){
		super.onPause();
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		index = lv.getFirstVisiblePosition();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(index>0){
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(index, 0);
		}
		initializationComplete();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// A new view is built on every call, so the icon is chosen from filterFavorites here
		// instead of being carried over from an earlier view.
		filterMenuItem = new ImageView(activity);
		filterMenuItem.setClickable(true);
		int filterIcon;
		if (filterFavorites) {
			filterIcon = bookmarkFilterIconActive;
		} else {
			filterIcon = bookmarkFilterIcon;
		}
		filterMenuItem.setImageDrawable(activity.getResources().getDrawable(filterIcon));
		filterMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search text is cleared before the filter flips, and then the list is queried
				// again with the new filter.
				resetSearchText();
				filterFavorites = !filterFavorites;
				UserDatabase.logAction(
						activity,
						"Products Bookmark View Toggle",
						filterFavorites ? "ON" : "OFF"
						);
				filterList();
				updateFilterIcon();
			}
		});
		menuItems.add(filterMenuItem);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The scroll position is saved before the detail opens, so onResume can return to it.
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		index = lv.getFirstVisiblePosition();
		TimedFragment f = new ProductDetailFragment();
		Bundle args = new Bundle();
		args.putString("id",((Product)parent.getAdapter().getItem(position)).serverId);
		f.setArguments(args);
		// The detail is pushed only when the host activity launches fragments. It is added as a
		// pane through PanesActivity.
		if(activity != null && activity instanceof FragmentLauncher){
			((PanesActivity)activity).addFragment(this, f);
		}
	}

	protected void init() {
		language = SyncEngine.getLanguage(activity);
		Bundle extras = getArguments();
		if(extras != null){
			if(extras.containsKey("categories")){
				categories = extras.getStringArrayList("categories");
			}
		}
		if(categories != null && categories.size()>0){
			setActionBarTitle(categories.get(categories.size()-1));
		}
		else{
			setActionBarTitle(SyncEngine.localizeString(activity, "Products"));
		}
		// The title is the deepest category. For ["Tools", "Saws"] it is "Saws", and it is also
		// used as the search hint.
		String title;
		if(categories != null && categories.size()>0){
			title = categories.get(categories.size()-1);
		}
		else{
			title = SyncEngine.localizeString(activity, "Products");
		}
		setActionBarTitle(title);
		setSearchBoxHint(title);

		// tableMetrics may be absent, and then the list keeps its layout defaults.
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		initSearchUI(listMetrics);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		bookmarkIconPathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		// The theme value is parsed as an int. A non-numeric value would throw here.
		if(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products") != null){
			listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products").value);
		}
		else{
			listItemMaxTitleLines = 1;
		}
		defaultOptions = ListUtils.getListDisplayImageOptions();
		productOptions = ListUtils.getListDisplayImageOptions(R.drawable.products, R.drawable.products);
		setEmptyText(SyncEngine.localizeString(activity, "emptyProducts", "There are no products available at this time."));
		// Row icons are 30dp square, converted to pixels once and applied to every new row in
		// getView.
		imageSize = Utils.dpToPx(activity, 30);
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		ImageView disclosure = (ImageView)parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, disclosure, defaultOptions);
		if(tableMetrics != null){
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The table's top and bottom padding become margins on the list. A table entry is
			// expected to include padding.
			layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			lv.setLayoutParams(layoutParams);
			lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}
		helpManager.trigger("ch_tmpl_products_list");
		// Performs the first load. Later searches and filter toggles call filterList again.
		filterList();
	}

	/**
	 * Builds one query whose parameters are appended in the same order as their placeholders:
	 * category levels, then bookmarked ids, then the search parameters once for each searched
	 * column. With categories ["Tools", "Saws"] and a search giving n parameters, paramList is
	 * "Tools", "Saws", then n for name, n for description, and n more when handouts are searched.
	 */
	private QueryResults getProductsCursor(){
		String constraint = null;
		if(etSearchText.getText() != null){
			constraint = etSearchText.getText().toString();
		}
		// Whitespace-only search text counts as no search.
		if(constraint != null && constraint.trim().length() < 1){
			constraint = null;
		}
		QueryBuilder query = new QueryBuilder("SELECT DISTINCT p.name, p.imageUrl, p.exhibitorId, p.serverId, p.sortText ");
		query.addFrom("products p");
		List<String> paramList = new ArrayList<String>();

		// Each level is matched against the same-numbered category column, so ["Tools"] also
		// matches products in any subcategory of Tools.
		if(categories != null && !categories.isEmpty()){
			query.addFrom("productCategories pc ");
			query.appendAnd("p.serverId = pc.productId ");
			if(categories.size() >= 1){
				query.appendAnd("pc.category1 = ?");
				paramList.add(categories.get(0));
			}
			if(categories.size() >= 2){
				query.appendAnd("pc.category2 = ? ");
				paramList.add(categories.get(1));
			}
			if(categories.size() >= 3){
				query.appendAnd("pc.category3 = ?");
				paramList.add(categories.get(2));
			}
		}

		// Only bookmark rows whose isDeleted is set and not 1 count. One placeholder is created
		// for each row, and the ids are then bound in cursor order.
		if(filterFavorites){
			Cursor favorites = null;
			try{
				favorites = UserDatabase.getDatabase(activity).rawQuery(
						"SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
				query.appendAnd("p.serverId IN (" + Utils.createQueryPlaceholders(favorites.getCount()) +")");
				while(favorites.moveToNext()){
					paramList.add(favorites.getString(0));
				}
			}catch(Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}finally{
				if(favorites != null){
					favorites.close();
				}
			}
		}
		// The same parsed parameter array is bound again for each column the search is applied to,
		// because each getQuery call repeats the same placeholders.
		BooleanSearch searchParser = new BooleanSearch(activity);
		searchParser.setSearchString(constraint);
		String[] queryParams = searchParser.getQueryParams();
		StringBuilder constraintConditions;
		if(constraint != null && constraint.length() > 0 && queryParams.length > 0){
			constraintConditions = new StringBuilder();
			constraintConditions.append("(" + searchParser.getQuery("p.name")+ ")");
			QueryBuilder.addParams(paramList, queryParams);
			constraintConditions.append(" OR (" + searchParser.getQuery("p.description")+ ")");
			QueryBuilder.addParams(paramList, queryParams);
			// Handout titles are searched unless the feature is turned off. The outer join keeps
			// products without handouts, and DISTINCT in the select stops a product with several
			// matching handouts from appearing more than once.
			boolean searchHandouts = SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true);
			if(searchHandouts){
				query.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = p.serverId ");
				constraintConditions.append(" OR (" + searchParser.getQuery("UPPER(handouts.title)") +")");
				QueryBuilder.addParams(paramList, queryParams);
			}
			query.appendAnd("(" + constraintConditions.toString() + ")");
		}
		query.addOrder("p.sortText, upper(p.name)");
		return FMDatabase.getDatabase(activity).rawQuery(query.toString(), paramList.toArray(new String[paramList.size()]));
	}

	@Override
	public void filterList() {
		if (refreshTask == null || refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
			refreshTask = new RefreshProductsListTask();
		}
		if (refreshTask.getStatus() == AsyncTask.Status.RUNNING
				|| refreshTask.getStatus() == AsyncTask.Status.PENDING) {
			refreshTask.cancel(true);
			refreshTask = new RefreshProductsListTask();
		}
		refreshTask.execute();
	}

	@Override
	public void cancelSearch() {
		super.cancelSearch();
		// cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute, so
		// the current adapter stays in place.
		if(refreshTask != null && (refreshTask.getStatus() == AsyncTask.Status.RUNNING || refreshTask.getStatus() == AsyncTask.Status.PENDING)){
			refreshTask.cancel(true);
		}
	}

	/**
	 * Keeps the star in step with filterFavorites after a toggle. It does nothing before the
	 * action bar view exists.
	 */
	private void updateFilterIcon() {
		if (filterMenuItem != null) {
			if (filterFavorites) {
				filterMenuItem.setImageDrawable(
						activity.getResources().getDrawable(bookmarkFilterIconActive)
						);
			} else {
				filterMenuItem.setImageDrawable(
						activity.getResources().getDrawable(bookmarkFilterIcon)
						);
			}
		}
	}

	/**
	 * Adapter for the products of one section. The section's list is passed in and kept, not
	 * copied.
	 */
	private class ProductListAdapter extends BaseAdapter {
		private Context ctx;
		private List<Product> items;
		private ContentDescriptionManager bookmarkButtonCdm;

		public ProductListAdapter(Context ctx, List<Product> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The position serves as the id. onItemClick reads the Product through getItem
			// instead.
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			// A new row is sized and given its fixed arrow and default icon only once. A reused
			// row gets its holder back from the tag.
			if(view == null){
				view = ListUtils.getListLayout(activity);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view.findViewById(R.id.button2);
				holder.listImage2 = (ImageView) view.findViewById(com.facebook.android.R.id.button);
				holder.arrow = (ImageView)view.findViewById(R.id.arrow);
				holder.listImage2.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)holder.listImage.getLayoutParams();
				buttonParams.width = imageSize;
				buttonParams.height = imageSize;
				holder.listImage.setLayoutParams(buttonParams);
				buttonParams = (LinearLayout.LayoutParams)holder.listImage2.getLayoutParams();
				buttonParams.width = imageSize;
				buttonParams.height = imageSize;
				holder.listImage2.setLayoutParams(buttonParams);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
				holder.listImage.setVisibility(View.VISIBLE);
				holder.listImage.setImageResource(R.drawable.products); //Set default products icon.
				view.setTag(holder);
			}else{
				holder = (ListViewHolder)view.getTag();
			}

			final Product item = items.get(position);
			// Builds the row's spoken description from the title and bookmark state, and complete
			// applies it to the row.
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
			String title = item.name;
			if(productNames.containsKey(item.serverId)){
				title = productNames.get(item.serverId);
			}
			ListUtils.setMaxLinesParams(view, holder.listTitle, listItemMaxTitleLines);
			holder.listTitle.setText(title);
			holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
			cdm.add(title);

			Uri url = null;
			// A locally cached copy of the image is preferred, then the remote address. Every
			// branch calls displayImage, so a reused row gets a new image request instead of
			// keeping the last product's picture.
			if(item.imageUrl != null){
				url = ImageCaching.localURLForURL(activity, item.imageUrl, false);
			}
			if(url != null){
				imageLoader.displayImage(url.toString(), holder.listImage, productOptions);
			}
			else if(item.imageUrl != null){
				imageLoader.displayImage(item.imageUrl, holder.listImage, productOptions);
			}
			else{
				imageLoader.displayImage("", holder.listImage, productOptions);
			}
			//Set up sub-title.
			String subTitleText = null;
			// The caption is hidden when the exhibitor has no known name, and the title row then
			// stands alone.
			if(item.exhibitorId != null && exhibitorNames.containsKey(item.exhibitorId)){
				subTitleText = exhibitorNames.get(item.exhibitorId);
			}
			if(subTitleText != null && subTitleText.length() > 0){
				holder.listCaption.setText(subTitleText);
				holder.listCaption.setVisibility(View.VISIBLE);
			}
			else{
				holder.listCaption.setVisibility(View.GONE);
			}
			final ImageView button = holder.listImage2;
			button.setVisibility(View.VISIBLE);
			if (bookmarked.contains(item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
				cdm.addBookmarked();
			} else {
				imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
				cdm.addNotBookmarked();
			}
			cdm.complete();
			// The listener is set again on every bind, so a reused button acts on the product it
			// currently shows.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored bookmark is toggled and the update is reported, and then the
					// in-memory list is flipped to match. Only this button is redrawn, not the
					// whole list.
					UserDatabase.toggleProductBookmark(ctx, item.serverId);
					FMPanesActivity.onProductUpdated(activity, item.serverId);
					if (bookmarked.contains(item.serverId)) {
						bookmarked.remove(item.serverId);
					} else {
						bookmarked.add(item.serverId);
					}
					setupButtons(ctx, item, button);
					if (bookmarked.contains(item.serverId)) {
						speakText("Product Bookmarked");
					} else {
						speakText("Product Unbookmarked");
					}
				}

			});
			return view;
		}

		/**
		 * Redraws one bookmark button and its spoken description from the current bookmarked list
		 * after a toggle.
		 */
		public void setupButtons(Context ctx, Product item, ImageView button) {
			bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
			if (bookmarked.contains(item.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
			} else {
				imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
			}
		}
	}

	class RefreshProductsListTask extends  AsyncTask<Void, Void, ListAdapter> {

		@Override
		public void onPreExecute(){
			// Shows progress and cancel while the query runs, and onPostExecute hides them again.
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
			String search = etSearchText.getText().toString();
			// Only non-empty searches are logged.
			if (search != null && !search.isEmpty()) {
				UserDatabase.logAction(
						activity,
						"LocalSearch",
						search,
						"Products"
						);
			}
		}

		@Override
		public ListAdapter doInBackground(Void... params) {
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			ArrayList<Product> productsList = new ArrayList<Product>();
			// Gathers exhibitor ids as a quoted SQL list. The ids 12 and x'y become '12','x''y'.
			StringBuilder exhibitorList = new StringBuilder();
			try {
				QueryResults products = getProductsCursor();
				while(products.moveToNext()){
					Product product = new Product(activity);
					product.name = products.getString(0);
					product.imageUrl = products.getString(1);
					product.exhibitorId = products.getString(2);
					product.serverId = products.getString(3);
					product.sortText = products.getString(4);
					if(product.exhibitorId != null && product.exhibitorId.length() > 0){
						if(exhibitorList.length() > 0){
							exhibitorList.append(",");
						}
						//Quotes are doubled so the id stays a single SQL literal.
						exhibitorList.append("'").append(product.exhibitorId.replace("'", "''")).append("'");
					}
					productsList.add(product);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			// With no products, the adapter stays empty and the bookmark and name maps keep their
			// earlier values.
			if(!productsList.isEmpty()){
				// Sorting follows the Product ordering inherited from SortableListData. The rows
				// within each section come from this sort, not from the query's ORDER BY.
				Collections.sort(productsList);
				List<Product> tempList = new LinkedList<Product>();
				resetPreviousSection();
				// Walks the sorted products. Whenever isListItemInNewSection reports a change, the
				// products gathered so far become one section and a new list starts. The last
				// group is added after the loop.
				for(Product p : productsList) {
					currentSection = p.getSection();
					if(isListItemInNewSection()) {
						adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, tempList));
						tempList = new LinkedList<Product>();
					}
					previousSection = currentSection;
					tempList.add(p);
				}
				adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, tempList));
				// Bookmarks are reloaded here so the new rows draw the correct stars.
				bookmarked = UserDatabase.getBookmarkedProducts(activity);
				productNames = Utils.getAllTranslationsForField(activity, "name", "product", language);
				if(exhibitorList.length() > 0){
					// Translated names are loaded first. The plain exhibitor names below only fill
					// in ids that have no translation.
					// Filled in here and published whole below, as rows may read the current map.
					Map<String, String> names = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
					//These are the exhibitor names for all of the exhibitors referenced by the products.
					try{
						QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM exhibitors WHERE serverId IN (" + exhibitorList.toString() + ")", null);
						//Because the translated names take priority, only add new names to them.
						while(c.moveToNext()){
							String id = c.getString(0);
							if(!names.containsKey(id)){
								names.put(id, c.getString(1));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					exhibitorNames = names;
				}
				else{
					exhibitorNames = new HashMap<String, String>();
				}
			}
			return adapter;
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			// Runs on the UI thread, so replacing the adapter here is safe from concurrent list
			// access.
			setListAdapter(adapter);
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Holds one row's query values. name and sortText come from SortableListData, which also
	 * provides the section and sort order.
	 */
	private class Product extends SortableListData{
		String exhibitorId;
		String imageUrl;
		String serverId;
		public Product(Context ctx) {
			super(ctx);
		}
	}
	
	/**
	 * Reloads the bookmark set off the UI thread. invalidateViews then rebinds the visible rows so
	 * their stars match the new set without querying the list again.
	 */
	class UpdateProductTask extends AsyncTask<Void, Void, Void> {
		Context ctx;
		public UpdateProductTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public Void doInBackground(Void... params) {
			bookmarked = UserDatabase.getBookmarkedProducts(ctx);
			return null;
		}

		@Override
		public void onPostExecute(Void param) {
			getListView().invalidateViews();
		}
	}
	
	/**
	 * Matches the filter registered in onActivityCreated. Each broadcast starts its own
	 * UpdateProductTask.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("productUpdated")) {
				new UpdateProductTask(context).execute();
			}
		}
	};

}
