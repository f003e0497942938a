/*
 * Declares an SQLite store of long values by key: table setup, teardown, update, read and
 * increment.
 */
package com.pelrarel.ignition.lib.util;

import android.database.sqlite.SQLiteDatabase;

public interface IKeyValueDatabaseHelper {
	public void onCreate(SQLiteDatabase db);
	public void onDrop(SQLiteDatabase db);
	public int update(String key, long value);
	public long getValueByKey(String key);
	public long incrementAndGetValueByKey(String key);
}
