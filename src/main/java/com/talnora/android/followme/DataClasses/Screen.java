package com.talnora.android.followme.DataClasses;

/** A row of {@code screens}: json is {css, resources{key:url}, content:[{type:"html", content}]}. */
public class Screen {
	public String name;
	public String json;
}
