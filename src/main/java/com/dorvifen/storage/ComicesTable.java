/*
 * Stores brief comic records in the SQLite table comices: CREATE defines the schema, Columns names
 * each column, and getValues maps a Comics object onto a row. put and putAll choose update or
 * insert for each record by checking which ids already exist. setBought and setDownloaded write
 * single flags, and selectAllData reads every column back. exists, putAll and setFlag hold the
 * table object's monitor, while put holds it only during its exists check.
 */
package com.dorvifen.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorvifen.data.Comics;
import com.dorvifen.storage.common.Column;
import com.dorvifen.storage.common.SelectionQuery;
import com.dorvifen.storage.common.Table;
import com.dorvifen.util.ArrayUtils;
import com.dorvifen.util.Function;
import com.dorvifen.util.StringUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Storage of brief info about comics.
 */
public class ComicesTable extends Table {
	private static final String TAG = ComicesTable.class.getSimpleName();

	private final SQLiteDatabase database;
	private final SQLiteStatement exists;

	public ComicesTable(SQLiteDatabase database) {
		this.database = database;
		exists = database.compileStatement("SELECT " + Columns._ID + " FROM " + NAME + " WHERE " + Columns._ID + "=?");
	}

	@Override
	public String getName() {
		return NAME;
	}

	// One compiled statement serves every caller, so binding and querying it is one step.
	public synchronized boolean exists(long id) {
		exists.bindLong(1, id);
		boolean exist;
		try {
			// The value it selects is ignored; a missing row makes simpleQueryForLong throw
			// SQLiteDoneException, which is the only way this returns false.
			exists.simpleQueryForLong();
			exist = true;
		} catch (SQLiteDoneException e) {
			exist = false;
		}
		return exist;
	}
	
	public Cursor selectAllData() throws IOException {
		// Returns every column of every row in an open Cursor that is not closed here, so the
		// caller has to close it.
		return new SelectionQuery().select(Columns.ALL).from(this).execute(database);
	}

	public static final String NAME = "comices";

	/**
	 * _id is declared int primary key rather than integer primary key, so in SQLite it is a unique
	 * key separate from the rowid. The flags are stored as int 0 or 1, and page_count is stored as
	 * text.
	 */
	public static final String CREATE = "CREATE TABLE " + NAME + " (\n"
			+ Columns._ID + " int primary key, \n"
			+ Columns.IDENTIFIER + " text, \n"
			+ Columns.THUMB_IMAGE + " text, \n"
			+ Columns.LARGE_IMAGE + " text, \n"
			+ Columns.TITLE + " text, \n"
			+ Columns.DESCRIPTION + " text, \n"
			+ Columns.IPAD_FILE + " text, \n"
			+ Columns.DEFAULT_FILE + " text, \n"
			+ Columns.IPAD_AUTOZOOM_FILE + " text, \n"
			+ Columns.DEFAULT_AUTOZOOM_FILE + " text, \n"
			+ Columns.SERIES_TITLE + " text, \n"
			+ Columns.RATING + " double, \n"
			+ Columns.PRICE + " text, \n"
			+ Columns.PUBLISHER + " text, \n"
			+ Columns.AUTHOR + " text, \n"
			+ Columns.GENRE + " text, \n"
			+ Columns.URL + " text, \n"
			+ Columns.LANGUAGE + " text, \n"
			+ Columns.PAGE_COUNT + " text, \n"
			+ Columns.DATE_MODIFIED + " int, \n"
			+ Columns.IS_DELETED + " int, \n"
			+ Columns.SERIES + " int, \n"
			+ Columns.IMAGE_LARGE_URL1 + " text, \n"
			+ Columns.IMAGE_LARGE_URL2 + " text, \n"
			+ Columns.IMAGE_LARGE_URL3 + " text, \n"
			+ Columns.IMAGE_LARGE_URL4 + " text, \n"
			+ Columns.IMAGE_THUMB_URL1 + " text, \n"
			+ Columns.IMAGE_THUMB_URL2 + " text, \n"
			+ Columns.IMAGE_THUMB_URL3 + " text, \n"
			+ Columns.IMAGE_THUMB_URL4 + " text, \n"
			+ Columns.SUPPORTED_ORIENTATION + " text, \n"
			+ Columns.IS_BOUGHT + " int, \n"
			+ Columns.IS_DOWNLOADED + " int \n"
			+ ");";

	public interface Columns {
		Column _ID = new Column(NAME, "_id");
		Column IDENTIFIER = new Column(NAME, "identifier");
		Column THUMB_IMAGE = new Column(NAME, "thumb_image");
		Column LARGE_IMAGE = new Column(NAME, "large_image");
		Column TITLE = new Column(NAME, "title");
		Column DESCRIPTION = new Column(NAME, "description");
		Column IPAD_FILE = new Column(NAME, "ipad_file");
		Column DEFAULT_FILE = new Column(NAME, "default_file");
		Column IPAD_AUTOZOOM_FILE = new Column(NAME, "ipad_autozoom_file");
		Column DEFAULT_AUTOZOOM_FILE = new Column(NAME, "default_autozoom_file");
		Column SERIES_TITLE = new Column(NAME, "series_title");
		Column RATING = new Column(NAME, "rating");
		Column PRICE = new Column(NAME, "price");
		Column PUBLISHER = new Column(NAME, "publisher");
		Column AUTHOR = new Column(NAME, "author");
		Column GENRE = new Column(NAME, "genre");
		Column URL = new Column(NAME, "url");
		Column LANGUAGE = new Column(NAME, "language");
		Column PAGE_COUNT = new Column(NAME, "page_count");
		Column DATE_MODIFIED = new Column(NAME, "date_modified");
		Column IS_DELETED = new Column(NAME, "is_deleted");
		Column SERIES = new Column(NAME, "series");
		Column IMAGE_LARGE_URL1 = new Column(NAME, "image_large_url1");
		Column IMAGE_LARGE_URL2 = new Column(NAME, "image_large_url2");
		Column IMAGE_LARGE_URL3 = new Column(NAME, "image_large_url3");
		Column IMAGE_LARGE_URL4 = new Column(NAME, "image_large_url4");
		Column IMAGE_THUMB_URL1 = new Column(NAME, "image_thumb_url1");
		Column IMAGE_THUMB_URL2 = new Column(NAME, "image_thumb_url2");
		Column IMAGE_THUMB_URL3 = new Column(NAME, "image_thumb_url3");
		Column IMAGE_THUMB_URL4 = new Column(NAME, "image_thumb_url4");
		Column SUPPORTED_ORIENTATION = new Column(NAME, "supported_orientation");
		Column IS_BOUGHT = new Column(NAME, "is_bought");
		Column IS_DOWNLOADED = new Column(NAME, "is_downloaded");

		String[] ALL = Column.all(Columns.class);
		String[] ALL_FULL = Column.allFull(Columns.class);
	}

	/**
	 * Writes every column except identifier, is_bought and is_downloaded. An update through put
	 * therefore keeps flags set by setFlag, while a fresh insert leaves them null. Both image URL
	 * arrays need at least four entries and supportedOrientation must be non-null, or building the
	 * values throws.
	 */
	public static ContentValues getValues(Comics comics) {
		ContentValues values = new ContentValues();
		// exists, update and the IN query all match rows on this column.
		values.put(Columns._ID.getName(), comics.id);
		values.put(Columns.THUMB_IMAGE.getName(), comics.thumbImage);
		values.put(Columns.LARGE_IMAGE.getName(), comics.largeImage);
		values.put(Columns.TITLE.getName(), comics.title);
		values.put(Columns.DESCRIPTION.getName(), comics.description);
		values.put(Columns.IPAD_FILE.getName(), comics.iPadFile);
		values.put(Columns.DEFAULT_FILE.getName(), comics.defaultFile);
		values.put(Columns.IPAD_AUTOZOOM_FILE.getName(), comics.iPadAutozoomFile);
		values.put(Columns.DEFAULT_AUTOZOOM_FILE.getName(), comics.defaultAutozoomFile);
		values.put(Columns.SERIES_TITLE.getName(), comics.seriesTitle);
		values.put(Columns.RATING.getName(), comics.rating);
		values.put(Columns.PRICE.getName(), comics.price);
		values.put(Columns.PUBLISHER.getName(), comics.publisher);
		values.put(Columns.AUTHOR.getName(), comics.author);
		values.put(Columns.GENRE.getName(), comics.genre);
		values.put(Columns.URL.getName(), comics.url);
		values.put(Columns.LANGUAGE.getName(), comics.language);
		values.put(Columns.PAGE_COUNT.getName(), comics.pageCount);
		values.put(Columns.DATE_MODIFIED.getName(), comics.dateModified);
		values.put(Columns.IS_DELETED.getName(), comics.isDeleted ? 1 : 0);
		values.put(Columns.SERIES.getName(), comics.series);
		values.put(Columns.IMAGE_LARGE_URL1.getName(), comics.imageLargeUrls[0]);
		values.put(Columns.IMAGE_LARGE_URL2.getName(), comics.imageLargeUrls[1]);
		values.put(Columns.IMAGE_LARGE_URL3.getName(), comics.imageLargeUrls[2]);
		values.put(Columns.IMAGE_LARGE_URL4.getName(), comics.imageLargeUrls[3]);
		values.put(Columns.IMAGE_THUMB_URL1.getName(), comics.imageThumbUrls[0]);
		values.put(Columns.IMAGE_THUMB_URL2.getName(), comics.imageThumbUrls[1]);
		values.put(Columns.IMAGE_THUMB_URL3.getName(), comics.imageThumbUrls[2]);
		values.put(Columns.IMAGE_THUMB_URL4.getName(), comics.imageThumbUrls[3]);
		values.put(Columns.SUPPORTED_ORIENTATION.getName(), comics.supportedOrientation.toString());
		return values;
	}

	public void put(Comics comics) throws IOException {
		try {
			Log.v(TAG, "put id=" + comics.id);
			// Choosing update or insert keeps the same primary key from being inserted twice.
			// SQLException, including its SQLiteException subclasses, is rethrown as an
			// IOException that carries only the message.
			if (exists(comics.id)) {
				update(comics);
			} else {
				insert(comics);
			}
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	public synchronized void putAll(Iterable<Comics> comices) throws IOException {
		// One IN query replaces a separate exists call per record: for ids 3, 7 and 9 with only 7
		// stored, ids is {7}, so 7 is updated and 3 and 9 are inserted. Two records with the same
		// new id both reach insert.
		Set<Long> ids = getExistingIds(comices);
		for (Comics comics : comices) {
			if (ids.contains(comics.id)) {
				update(comics);
			} else {
				insert(comics);
			}
		}
	}

	public void setBought(long id, boolean bought) throws IOException {
		Log.v(TAG, "set id=" + id + " bought=" + bought);
		setFlag(id, Columns.IS_BOUGHT.getName(), bought);
	}

	public void setDownloaded(long id, boolean downloaded) throws IOException {
		Log.v(TAG, "set id=" + id + " downloaded=" + downloaded);
		setFlag(id, Columns.IS_DOWNLOADED.getName(), downloaded);
	}

	/**
	 * flag is used as a column name exactly as given, so it has to be one of the table's columns,
	 * such as is_bought or is_downloaded.
	 */
	public synchronized void setFlag(long id, String flag, boolean value) throws IOException {
		try {
			ContentValues values = new ContentValues();
			values.put(flag, value ? 1 : 0);
			// A missing row gets a new row holding only the id and this flag, so a comic can be
			// marked before its data arrives. A later put then finds the id and updates the other
			// columns, which keeps the flag.
			if (exists(id)) {
				// id is a long, so it can be appended to the where clause without quoting or
				// selection arguments.
				database.update(NAME, values, Columns._ID + "=" + id, null);
			} else {
				values.put(Columns._ID.getName(), id);
				database.insert(NAME, null, values);
			}
		} catch (SQLiteException e) {
			throw new IOException(e.getMessage());
		}
	}

	private void insert(Comics comics) throws IOException {
		try {
			Log.v(TAG, "insert id=" + comics.id);
			database.insert(NAME, null, getValues(comics));
		} catch (SQLiteException e) {
			throw new IOException(e.getMessage());
		}
	}

	private void update(Comics comics) throws IOException {
		try {
			Log.v(TAG, "update id=" + comics.id);
			// If the row has gone since the existence check, update changes nothing and raises no
			// error.
			database.update(NAME, getValues(comics), Columns._ID + "=" + comics.id, null);
		} catch (SQLiteException e) {
			throw new IOException(e.getMessage());
		}
	}

	private Set<Long> getExistingIds(Iterable<Comics> comices) throws IOException {
		Iterable<Long> ids = ArrayUtils.convert(comices, new Function<Long, Comics>() {
			@Override
			public Long get(Comics arg) {
				return arg.id;
			}
		});
		final Cursor c = new SelectionQuery().select(Columns._ID).from(NAME).
				where(Columns._ID + " IN(" + StringUtils.concat(", ", ids) + ")").execute(database);
		
		try {
			Set<Long> existingIds = new HashSet<Long>(c.getCount());
			while (c.moveToNext()) {
				existingIds.add(c.getLong(0));
			}
			return existingIds;
		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			c.close();
		}
	}
}
