package com.talnora.android.followme.DataClasses;

/** A row of {@code persons}. */
public class Person {
	public String serverId;
	public String name;
	public String title;
	public String companyName;
	public String bio;
	public String pictureUrl;
}
