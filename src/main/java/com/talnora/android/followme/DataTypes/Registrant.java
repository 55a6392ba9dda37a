package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Base64;
import com.talnora.android.followme.SecurityUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

/**
 * A row of {@code registrants}: the names in clear, the other fields encrypted in {@code data}
 * (Base64 of the encrypted UTF-8 JSON {title, company, phone, email}).
 */
public class Registrant extends Lead {
	public String serverId;
	public String data;

	/** Fills title, company, phone and email from {@code data}; the key is from abbreviation + badgeId. */
	public void decryptData(Context ctx) {
		try {
			byte[] key = SecurityUtils.SHAHash(SyncEngine.abbreviation(ctx) + badgeId);
			byte[] output = SecurityUtils.decrypt(key, Base64.decode(data));
			JSONObject json = new JSONObject(new String(output, "UTF-8"));
			title = field(json, "title");
			company = field(json, "company");
			phone = field(json, "phone");
			email = field(json, "email");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String field(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}
}
