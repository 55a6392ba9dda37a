package com.talnora.android.followme.DataTypes;

/** One captured lead (a row of {@code leads}); date is in epoch seconds. */
public class Lead {
	public String badgeId;
	public String firstName;
	public String lastName;
	public String title;
	public String company;
	public String email;
	public String phone;
	public int synced;
	public long date;
}
