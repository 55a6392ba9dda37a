package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.talnora.android.followme.DataTypes.ThemeVariable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The show's settings (assets/show.json: the show record, features, theme, list metrics and
 * strings) and the exchanges with the show server: the user information, the lead upload and the
 * feature unlock.
 */
public class SyncEngine {

	public interface Delegate {
		void syncDone();
	}

	public interface UnlockDelegate {
		void unlockFinished(Context ctx, Boolean success, String[] availableFeatures);
	}

	private static final Pattern TERM = Pattern.compile("%%([A-Za-z0-9_]+)%%");
	private static JSONObject settings;
	private static Map<String, ThemeVariable> themeVariables;
	/** One upload at a time, so no lead is sent twice. */
	private static final Object uploadLock = new Object();

	/*
	//	Settings
	*/
	private static synchronized JSONObject settings(Context ctx) {
		if (settings == null) {
			try {
				settings = new JSONObject(new String(Utils.readAll(ctx.getAssets().open("show.json")), "UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException("assets/show.json cannot be read", e);
			}
		}
		return settings;
	}

	private static JSONObject theme(Context ctx) {
		return settings(ctx).optJSONObject("theme");
	}

	public static JSONObject getShowRecord(Context ctx) {
		return settings(ctx).optJSONObject("show");
	}

	/** Null when there is no show. */
	public static String abbreviation(Context ctx) {
		return getShowRecord(ctx).optString("abbreviation", null);
	}

	public static String slug(Context ctx) {
		return getShowRecord(ctx).optString("slug");
	}

	/** The app's URL scheme, without "://". */
	public static String urlscheme(Context ctx) {
		return getShowRecord(ctx).optString("urlscheme");
	}

	public static String getLanguage(Context ctx) {
		return getShowRecord(ctx).optString("language");
	}

	public static Date getShowEndDate(Context ctx) {
		return new Date(getShowRecord(ctx).optLong("endDate") * 1000L);
	}

	private static String server(Context ctx) {
		return getShowRecord(ctx).optString("server");
	}

	/** This installation's id: a UUID made on first use and kept in the "Prefs" preferences. */
	public static synchronized String getFmid(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String fmid = prefs.getString("fmid", null);
		if (fmid == null) {
			fmid = UUID.randomUUID().toString();
			prefs.edit().putString("fmid", fmid).commit();
		}
		return fmid;
	}

	/** A feature unlocked through callUnlockAPI is on; otherwise features[key], else def. */
	public static boolean isFeatureEnabled(Context ctx, String key, boolean def) {
		String unlocked = getUserInfo(ctx, "unlockedFeatures");
		if (unlocked != null) {
			try {
				JSONArray features = new JSONArray(unlocked);
				for (int i = 0; i < features.length(); i++) {
					if (key.equals(features.optString(i))) return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return settings(ctx).optJSONObject("features").optBoolean(key, def);
	}

	/** list_metrics[name], or the default metrics when the list has none of its own. */
	public static JSONObject getListMetrics(Context ctx, String name) {
		JSONObject metrics = settings(ctx).optJSONObject("list_metrics");
		JSONObject list = metrics.optJSONObject(name);
		return list != null ? list : metrics.optJSONObject("default");
	}

	/*
	//	Strings
	*/
	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key, null);
	}

	public static String localizeString(Context ctx, String key, String def) {
		return localizeString(ctx, key, def, null);
	}

	/**
	 * strings["<captionContext>:<key>"], else strings[key], else def (or the key when def is
	 * null); then each %%Term%% in the text is localized the same way.
	 */
	public static String localizeString(Context ctx, String key, String def, String captionContext) {
		String text = lookupString(ctx, key, captionContext);
		if (text == null) text = def != null ? def : key;
		return localizeTemplate(ctx, text, captionContext);
	}

	/** Each key of replacements found in the text is replaced before the terms are localized. */
	public static String localizeString(Context ctx, String key, Map<String, String> replacements) {
		String text = lookupString(ctx, key, null);
		if (text == null) text = key;
		for (Map.Entry<String, String> r : replacements.entrySet()) {
			text = text.replace(r.getKey(), r.getValue());
		}
		return localizeTemplate(ctx, text, null);
	}

	public static String localizedStringResource(Context ctx, String key) {
		return localizeString(ctx, key);
	}

	/** Replaces every %%Term%% in src with the term's localized text (the term itself if none). */
	public static String localizeTemplate(Context ctx, String src, String captionContext) {
		if (src == null || !src.contains("%%")) return src;
		Matcher m = TERM.matcher(src);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String text = lookupString(ctx, m.group(1), captionContext);
			m.appendReplacement(sb, Matcher.quoteReplacement(text != null ? text : m.group(1)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String lookupString(Context ctx, String key, String captionContext) {
		if (key == null) return null;
		JSONObject strings = settings(ctx).optJSONObject("strings");
		String text = null;
		if (captionContext != null) text = strings.optString(captionContext + ":" + key, null);
		return text != null ? text : strings.optString(key, null);
	}

	/*
	//	Theme
	*/
	/** theme.variables as ThemeVariables. */
	public static synchronized Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		if (themeVariables == null) {
			Map<String, ThemeVariable> map = new HashMap<String, ThemeVariable>();
			JSONObject variables = theme(ctx).optJSONObject("variables");
			Iterator<String> keys = variables.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				map.put(name, new ThemeVariable(variables.optString(name)));
			}
			themeVariables = Collections.unmodifiableMap(map);
		}
		return themeVariables;
	}

	/** Null when the theme does not define the variable. */
	public static ThemeVariable getThemeVariable(Context ctx, String name) {
		return getThemeVariables(ctx).get(name);
	}

	/** theme.resources[name] is a file under assets/theme/; unlisted names are taken as <name>.png. */
	private static String themeResourceFile(Context ctx, String name) {
		return "theme/" + theme(ctx).optJSONObject("resources").optString(name, name + ".png");
	}

	/** For the image loader. */
	public static String getThemeResourceUrl(Context ctx, String name) {
		return "assets://" + themeResourceFile(ctx, name);
	}

	/** For WebViews. The show has no per-object resources, so objectId selects nothing. */
	public static String getThemeResourceUrl(Context ctx, String name, String objectId) {
		return "file:///android_asset/" + themeResourceFile(ctx, name);
	}

	/** Without a scheme: the caller prepends "file:///". */
	public static String getThemeResourceUrlLegacy(Context ctx, String name) {
		return "android_asset/" + themeResourceFile(ctx, name);
	}

	public static String getThemeTemplate(Context ctx, String type) {
		return theme(ctx).optJSONObject("templates").optString(type, null);
	}

	/** The show has no per-object css: every object uses the theme's. */
	public static String getObjectThemeCss(Context ctx, String objectId) {
		return getDefaultThemeCss(ctx);
	}

	public static String getDefaultThemeCss(Context ctx) {
		return theme(ctx).optString("css");
	}

	public static String getThemeCSS(Context ctx) {
		return getDefaultThemeCss(ctx);
	}

	/** The legacy theme data: {header, footer, templates{}, resources{}} as JSON text. */
	public static String getThemeData(Context ctx) throws JSONException {
		JSONObject theme = theme(ctx);
		JSONObject data = new JSONObject();
		data.put("header", theme.optString("header"));
		data.put("footer", theme.optString("footer"));
		data.put("templates", theme.getJSONObject("templates"));
		data.put("resources", theme.getJSONObject("resources"));
		return data.toString();
	}

	/** The same data: the caption context applies when the caller localizes the assembled source. */
	public static String getThemeData(Context ctx, String captionContext) throws JSONException {
		return getThemeData(ctx);
	}

	/*
	//	Device
	*/
	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** Free bytes available to the app on the file system holding dirPath. */
	public static long getStorageSpace(String dirPath) {
		return new StatFs(dirPath).getAvailableBytes();
	}

	/*
	//	User information and leads (show server)
	*/
	/** Lead capture is a paid package: the user information says "1" for exhibitorDevice. */
	public static boolean isExhibitorDevice(Context ctx) {
		return "1".equals(getUserInfo(ctx, "exhibitorDevice"));
	}

	/**
	 * On a worker thread: stores the account's user information from the show server, uploads the
	 * unsynced leads, then calls delegate.syncDone() on the UI thread.
	 */
	public static void backgroundUpdateUserInformation(final Context ctx, final Delegate delegate) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = server(ctx) + "/userinfo?fmid=" + Uri.encode(getFmid(ctx));
					JSONObject info = new JSONObject(request("GET", url, null));
					Iterator<String> keys = info.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						setUserInfo(ctx, key, info.optString(key));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				uploadLeads(ctx);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						delegate.syncDone();
					}
				});
			}
		}, "UserInformationSync").start();
	}

	/** The leads changed: uploads the unsynced ones on a worker thread. */
	public static void userInfoUpdated(final Context ctx) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadLeads(ctx);
			}
		}, "LeadsUpload").start();
	}

	/** POSTs {fmid, leads: [...]} to <server>/leads; the leads sent are then marked synced. */
	private static void uploadLeads(Context ctx) {
		synchronized (uploadLock) {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			JSONArray leads = new JSONArray();
			Cursor c = db.rawQuery("SELECT rowid, badgeId, firstName, lastName, title, company, phone, email, date FROM leads WHERE IFNULL(synced, 0) = 0", null);
			try {
				while (c.moveToNext()) {
					JSONObject lead = new JSONObject();
					for (int i = 0; i < c.getColumnCount(); i++) {
						lead.put(c.getColumnName(i), i == 0 || i == 8 ? (Object) c.getLong(i) : c.getString(i));
					}
					leads.put(lead);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			} finally {
				c.close();
			}
			if (leads.length() == 0) return;
			try {
				JSONObject body = new JSONObject();
				body.put("fmid", getFmid(ctx));
				body.put("leads", leads);
				request("POST", server(ctx) + "/leads", body.toString());
			} catch (Exception e) {
				// The leads stay unsynced and go with the next upload.
				e.printStackTrace();
				return;
			}
			for (int i = 0; i < leads.length(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("synced", 1);
				db.update("leads", cv, "rowid = ?", new String[] {leads.optJSONObject(i).optString("rowid")});
			}
		}
	}

	/*
	//	Feature unlock: a licence check. The show server alone decides; its answer is final.
	*/
	/**
	 * On a worker thread, POSTs code and feature to <server>/unlock; the answer is
	 * {success: bool, features: [...]}. On success the features it names are stored as unlocked.
	 * The delegate then hears the outcome on the UI thread (any failure is a refusal).
	 */
	public static void callUnlockAPI(final Context ctx, final String code, final String feature, final UnlockDelegate delegate, Object caller) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				String[] features = new String[0];
				try {
					String url = server(ctx) + "/unlock?code=" + Uri.encode(code) + "&feature=" + Uri.encode(feature) + "&fmid=" + Uri.encode(getFmid(ctx));
					JSONObject answer = new JSONObject(request("POST", url, ""));
					JSONArray list = answer.optJSONArray("features");
					if (list == null) list = new JSONArray();
					features = new String[list.length()];
					for (int i = 0; i < list.length(); i++) {
						features[i] = list.optString(i);
					}
					success = answer.optBoolean("success", false);
					if (success) setUserInfo(ctx, "unlockedFeatures", list.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean result = success;
				final String[] available = features;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						delegate.unlockFinished(ctx, result, available);
					}
				});
			}
		}, "FeatureUnlock").start();
	}

	/*
	//	Helpers
	*/
	static String getUserInfo(Context ctx, String key) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM userInfo WHERE key = ?", new String[] {key});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static void setUserInfo(Context ctx, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		UserDatabase.getDatabase(ctx).insertWithOnConflict("userInfo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A JSON body (when not null) is sent; the answer must be 2xx and is returned as text. */
	private static String request(String method, String url, String jsonBody) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (jsonBody != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(jsonBody.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status / 100 != 2) throw new IOException("HTTP " + status + " from " + url);
			return new String(Utils.readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
