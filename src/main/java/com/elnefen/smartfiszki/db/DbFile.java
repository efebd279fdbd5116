/*
 * Keeps one process-wide SQLite connection to the database file whose path MyApp supplies. init
 * must run first: it records the app and builds the instance only when the file exists, so until
 * then getInstance returns null. Callers then run queries on that connection through rawSQL, query
 * or execScalar.
 */
package com.elnefen.smartfiszki.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.elnefen.smartfiszki.MyApp;

import java.io.File;

public class DbFile {
	private static DbFile instance = null;
	private static MyApp myApp = null;
	private final String TAG = DbFile.class.getName();

	private SQLiteDatabase sqlDb;

	private DbFile() {
		try {
			// A failed open is only logged and leaves sqlDb null, so later calls on this instance
			// throw.
			sqlDb = SQLiteDatabase.openDatabase(myApp.getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException exc) {
			Log.e(TAG, "Open error", exc);
		}
	}

	public static DbFile getInstance() {
		return instance;
	}

	public static void init(MyApp myApp) {
		// This is stored before the constructor runs, because the constructor reads the database
		// path from myApp.
		DbFile.myApp = myApp;
		File f = new File(myApp.getDatabasePath());
		if (f.exists()) {
			instance = new DbFile();
		}
	}

	public void close() {
		sqlDb.close();
	}

	public Cursor rawSQL(String sql, String[] selectionArgs) {
		if (selectionArgs == null) {
			selectionArgs = new String[] {};
		}
		return sqlDb.rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection,	String[] selectionArgs) {
		return sqlDb.query(	table, 
							columns, 
							selection, 
							selectionArgs,
							null, 
							null, 
							null);
	}

	public Cursor query(String table, String[] columns, String selection,	String[] selectionArgs, String groupBy, String having, String orderBy) {
		return sqlDb.query(table, columns, selection, selectionArgs, groupBy,	having, orderBy);
	}

	/**
	 * Returns the first column of the single result row as an int. It returns 0 when the query
	 * gives no row or several, so a stored 0 looks the same as no result.
	 */
	public int execScalar(String sql, String[] selectionArgs) {
		Cursor c = null;
		try {
			c = sqlDb.rawQuery(sql, selectionArgs);
			if (c.getCount() != 1) {
				return 0;
			}
			if (!c.moveToFirst()) {
				return 0;
			}
			return c.getInt(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
