/*
 * Keeps one download status per comic in its own SQLite database, storing each status as the
 * ordinal of ComixStatus. setComix writes a status: it first checks whether the comic exists by
 * loading every stored row through getAllComixStatuses, then updates or inserts. getComixStatus
 * reads a single comic's status back. Each method opens the database, runs its statement and
 * closes it again in a finally block, so no handle stays open between calls.
 */
package com.dorvifen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvifen.data.Comics;

import java.util.Hashtable;

public class DownloadOpenHelper extends Cloud9ComixOpenHelper {
    private final static String TAG = "DownloadOpenHelper";
    // Database and tables names
	private final static String TABLE_NAME = "comix_statuses";
	/**
	 * Put in front of the shared file name, which gives the database file downloadvimanika.db.
	 */
	private final static String PREFIX = "download";

    // Columns names
    private final static String TABLE_ROW_COMIC_ID = "comic_id";
    private final static String TABLE_ROW_STATUS = "status";

    /**
     * comic_id is the primary key, so the table holds at most one status row per comic.
     */
    private static final String NEW_TABLE_QUERY = String.format(
            "create table %s (%s integer primary key not null, %s integer not null)",
            TABLE_NAME, TABLE_ROW_COMIC_ID, TABLE_ROW_STATUS);

    public DownloadOpenHelper(Context context) {
		super(context, PREFIX);
	}

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NEW_TABLE_QUERY);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public enum ComixStatus {
        DOWNLOAD, NOT_DOWNLOAD, START_DOWNLOAD;

        /**
         * Rows store ordinal(), so stored values mean DOWNLOAD=0, NOT_DOWNLOAD=1 and
         * START_DOWNLOAD=2. Reordering the constants changes what existing rows decode to, and a
         * value outside 0..2 throws ArrayIndexOutOfBoundsException.
         */
        private static ComixStatus fromOrdinal(int ordinal) {
            return ComixStatus.values()[ordinal];
        }
    }

    /**
     * Returns NOT_DOWNLOAD when the comic has no row, and also when any exception occurs while
     * reading, including a stored status that can't be decoded.
     */
    public DownloadOpenHelper.ComixStatus getComixStatus(Comics comixInfo) {
        ComixStatus result = ComixStatus.NOT_DOWNLOAD;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            String dbStr = String.format("select * from %s where %s=%d", TABLE_NAME, TABLE_ROW_COMIC_ID, comixInfo.id);
            Cursor c = db.rawQuery(dbStr, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                int comixStatusInt = c.getInt(c.getColumnIndex(TABLE_ROW_STATUS));
                result = ComixStatus.fromOrdinal(comixStatusInt);
            }
            c.close();

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    public void setComix(long comicId, ComixStatus comixStatus) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put(TABLE_ROW_COMIC_ID, comicId);
            values.put(TABLE_ROW_STATUS, comixStatus.ordinal());
            // The existence check opens and closes the database itself, so it comes before this
            // method's own getWritableDatabase call. Exceptions are not caught here and reach the
            // caller after the finally block closes the database.
            if (isComixExisting(comicId)) {
                db = getWritableDatabase();
                db.update(TABLE_NAME, values, TABLE_ROW_COMIC_ID + " = " + comicId, null);
            } else {
                db = getWritableDatabase();
                db.insert(TABLE_NAME, "", values);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
    
    private boolean isComixExisting(long id) {
    	// keys of the status table are Integer, so the id must be looked up as one
    	return getAllComixStatuses().containsKey((int) id);
    }

    /**
     * Reads every row into a map from comic id to decoded status; an empty table gives an empty
     * map. If an exception occurs partway through, the map comes back holding only the rows added
     * before it.
     */
    public Hashtable<Integer, ComixStatus> getAllComixStatuses() {
        Hashtable<Integer, ComixStatus> hash = new Hashtable<Integer, ComixStatus>();
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            String dbStr = String.format("select * from %s", TABLE_NAME);
            Cursor c = db.rawQuery(dbStr, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    int id = c.getInt(c.getColumnIndex(TABLE_ROW_COMIC_ID));
                    ComixStatus comixStatus = ComixStatus.fromOrdinal(c.getInt(c.getColumnIndex(TABLE_ROW_STATUS)));
                    hash.put(id, comixStatus);
                } while (c.moveToNext());
            }
            c.close();

            return hash;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return hash;
    }
}
