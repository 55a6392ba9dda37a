package com.talnora.android.followme.DataClasses;

import android.content.Context;

import com.talnora.android.followme.FMDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps rows of the show database onto the public fields of the entity classes, by column name.
 * Unknown columns are ignored, and a NULL leaves the field at its initial value. INTEGER epoch
 * seconds become a Date.
 */
public class CoreAppsDatabase {

	private final Context ctx;

	private CoreAppsDatabase(Context ctx) {
		this.ctx = ctx;
	}

	/** A light wrapper: the database handle itself is FMDatabase's shared one. */
	public static CoreAppsDatabase getInstance(Context ctx) {
		return new CoreAppsDatabase(ctx);
	}

	/** The first row of the class's table matching {@code where}, or null. Screen reads "screens". */
	public <T> T load(Class<T> type, String where, String[] args) {
		List<T> list = rawQuery(type, "SELECT * FROM " + tableName(type) + " WHERE " + where + " LIMIT 1", args);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> rawQuery(Class<T> type, String sql, String[] args) {
		QueryResults results = FMDatabase.getDatabase(ctx).rawQuery(sql, args);
		Map<String, Field> fields = new HashMap<String, Field>();
		for (Field f : type.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				fields.put(f.getName().toLowerCase(Locale.US), f);
			}
		}
		String[] columns = results.getColumnNames();
		Field[] targets = new Field[columns.length];
		for (int i = 0; i < columns.length; i++) {
			targets[i] = fields.get(columns[i].toLowerCase(Locale.US));
		}
		List<T> list = new ArrayList<T>();
		try {
			while (results.moveToNext()) {
				T item = type.getConstructor().newInstance();
				for (int i = 0; i < columns.length; i++) {
					if (targets[i] != null && !results.isNull(i)) {
						targets[i].set(item, value(targets[i].getType(), results, i));
					}
				}
				list.add(item);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return list;
	}

	private static Object value(Class<?> fieldType, QueryResults results, int i) {
		if (fieldType == String.class) {
			return results.getString(i);
		} else if (fieldType == Date.class) {
			return new Date(results.getLong(i) * 1000L);
		} else if (fieldType == Integer.class || fieldType == int.class) {
			return results.getInt(i);
		} else if (fieldType == Double.class || fieldType == double.class) {
			Object v = results.get(i);
			return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(results.getString(i));
		}
		return results.get(i);
	}

	/** Document → documents, RoutePoint → routePoints, ProductCategory → productCategories. */
	static String tableName(Class<?> type) {
		String name = type.getSimpleName();
		name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		return name.endsWith("y") ? name.substring(0, name.length() - 1) + "ies" : name + "s";
	}
}
