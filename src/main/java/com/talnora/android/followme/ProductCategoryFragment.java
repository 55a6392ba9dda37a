package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.ci2017peds.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the subcategories under the category path in the "categories" argument (absent = the
 * top level). A tap opens the next level, or the products list, by ProductsListFragment's rule.
 */
public class ProductCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "ProductCategoryFragment";

	ArrayList<String> categories = new ArrayList<String>();
	List<ProductCategory> children;

	public ProductCategoryFragment() {
		fragmentTag = TAG;
	}

	/**
	 * The distinct names at level path.size()+1 of productCategories under the path, sorted; an
	 * empty list when there are none. For example, ["Devices"] gives the category2 names of rows
	 * whose category1 is "Devices".
	 */
	public static List<ProductCategory> getCategories(Context ctx, List<String> path) {
		String column = "category" + (path.size() + 1);
		StringBuilder sql = new StringBuilder("SELECT DISTINCT " + column + " AS name FROM productCategories WHERE "
				+ column + " IS NOT NULL AND " + column + " <> ''");
		for (int i = 1; i <= path.size(); i++) {
			sql.append(" AND category").append(i).append(" = ?");
		}
		sql.append(" ORDER BY ").append(column).append(" COLLATE NOCASE");
		return CoreAppsDatabase.getInstance(ctx).rawQuery(ProductCategory.class, sql.toString(), path.toArray(new String[path.size()]));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.show_documents);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Product Categories");
		Bundle extras = getArguments();
		if (extras != null && extras.containsKey("categories")) {
			categories = extras.getStringArrayList("categories");
		}
		setActionBarTitle(categories.isEmpty() ? SyncEngine.localizeString(activity, "Products") : categories.get(categories.size() - 1));
		children = getCategories(activity, categories);
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(new ArrayAdapter<ProductCategory>(activity, 0, children) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : ListUtils.getListLayout(activity);
				((TextView) row.findViewById(R.id.list_complex_title)).setText(getItem(position).name);
				return row;
			}
		});
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped path as a products action, so the next screen follows handleProductAction's rule.
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < categories.size(); i++) {
			params.put("category" + (i + 1), categories.get(i));
		}
		params.put("category" + (categories.size() + 1), children.get(position).name);
		addFragment(ProductsListFragment.handleProductAction(activity, params));
	}
}
