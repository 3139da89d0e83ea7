/*
 * Base SQLiteOpenHelper for the app's databases; the short constructor names the file as the given
 * prefix followed by vimanika.db, at version 1, with the default cursor factory.
 */
package com.dorvifen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class Cloud9ComixOpenHelper extends SQLiteOpenHelper {
	// Database name and version
	private static final String DATABASE_NAME_POSTFIX = "vimanika.db";
	private static final int DATABASE_VERSION = 1;

	public Cloud9ComixOpenHelper(Context context, String prefix) {
		this(context, prefix + DATABASE_NAME_POSTFIX, null, DATABASE_VERSION);
	}

	public Cloud9ComixOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

}
