package com.talnora.android.followme.DataClasses;

/** A row of {@code productCategories}, or one category name of a level (name). */
public class ProductCategory {
	public String serverId;
	public String productId;
	public String name;
	public String category1;
	public String category2;
	public String category3;
}
