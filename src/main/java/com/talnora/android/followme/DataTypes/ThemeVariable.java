package com.talnora.android.followme.DataTypes;

/** A theme variable: a colour (#RRGGBB) or an integer, as text. */
public class ThemeVariable {
	public String value;

	public ThemeVariable(String value) {
		this.value = value;
	}
}
