/*
 * Wraps an SQLHelper for subclasses. Call open() before using database, which then holds a
 * writable handle, and call close() when done.
 */
package com.tormetia.aem.data.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tormetia.aem.data.SQLHelper;

/**
 * Base of the data access classes: opens and closes the logging database.
 */
public class CommonDataAccesss {

	protected SQLiteDatabase database;
	private SQLHelper dbHelper;

	public CommonDataAccesss(Context context) {
		dbHelper = new SQLHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
}
