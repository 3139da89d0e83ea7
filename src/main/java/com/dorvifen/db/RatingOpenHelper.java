/*
 * Records which user has rated which comic in a separate SQLite database, in one table that holds
 * the comic id, the user id and the rating. addRating inserts a row, and doesRatingExist checks
 * for a row that matches both ids. Each opens the database and closes it again in a finally block.
 */
package com.dorvifen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RatingOpenHelper extends Cloud9ComixOpenHelper {
    private final static String TAG = "RatingOpenHelper";

    // Database and tables names
	private final static String TABLE_NAME = "comix_ratings";
	/**
	 * Put in front of the shared file name, which gives the database file ratingvimanika.db.
	 */
	private final static String PREFIX = "rating";

    // Column names
    private final static String TABLE_ROW_COMIC_ID = "comic_id";
    private final static String TABLE_ROW_USER_ID = "user_d";
    private final static String TABLE_ROW_RATING = "rating";
    /**
     * comic_id alone is the primary key, so the table can hold only one row per comic, whatever
     * the user.
     */
    private static final String NEW_TABLE_QUERY = String.format(
            "create table %s (%s integer primary key not null, %s integer not null, %s integer not null)",
            TABLE_NAME, TABLE_ROW_COMIC_ID, TABLE_ROW_RATING, TABLE_ROW_USER_ID);

    public RatingOpenHelper(Context context) {
		super(context, PREFIX);
	}

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NEW_TABLE_QUERY);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Exceptions from opening the database or inserting are not caught here; they reach the caller
     * after the finally block closes the database.
     */
    public void addRating(int userId, long comixId, int rating) {
        Log.d(TAG, "Going to add rating to database. userId = " + userId + ", comixId = " + comixId);
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(TABLE_ROW_COMIC_ID, comixId);
            values.put(TABLE_ROW_USER_ID, userId);
            values.put(TABLE_ROW_RATING, rating);
            db.insert(TABLE_NAME, "", values);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * True only when a row matches both the comic and the user. Any exception while reading yields
     * false.
     */
    public boolean doesRatingExist(int userId, long comixId) {
        boolean ret = false;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            String dbStr = String.format("select * from %s where %s=%d and %s=%d",
                    TABLE_NAME, TABLE_ROW_COMIC_ID, comixId, TABLE_ROW_USER_ID, userId);
            Cursor c = db.rawQuery(dbStr, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                ret = true;
            }
            c.close();
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }
}
