/*
 * Storage layer for comics in the app's SQLite database. Read methods select rows with
 * is_deleted=0 by group, series, id, or the bought or downloaded flag. The array forms turn rows
 * into Comics through ComicsMapping and close their cursors, while methods returning a Cursor
 * leave closing to the caller. Writes bracket the table objects with beginUpdate/endUpdate, and
 * putAll also wraps everything in a single transaction. Static helpers map comic ids to zip files
 * under the external downloads directory.
 */
package com.dorvifen.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvifen.ComicsApplication;
import com.dorvifen.data.Comics;
import com.dorvifen.data.ComicsPanels;
import com.dorvifen.data.Group;
import com.dorvifen.storage.common.NotifyingCursorFactory;
import com.dorvifen.storage.common.SelectBuilder;
import com.dorvifen.storage.common.SelectionQuery;
import com.dorvifen.util.ArrayUtils;
import com.dorvifen.util.Function;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ComicsStorage {

  private final static String TAG = ComicsStorage.class.getSimpleName();

  /**
   * Built once: selects comic columns through a join of group rows to comics, keeps rows whose
   * group_id matches the single placeholder and that are not deleted, and orders them newest
   * dateModified first.
   */
  private final static String SELECT_BY_GROUP;
  
  static {
    SELECT_BY_GROUP = new SelectBuilder(ComicesTable.Columns.ALL)
      .from("groups")
      .innerJoin("comices").on(ComicesTable.Columns._ID + " = comics_id")
      .where("group_id=? AND " + ComicesTable.Columns.IS_DELETED + "=0")
      .orderBy(ComicesTable.Columns.DATE_MODIFIED.getName()).descending().toString();
  }
  
  /**
   * Archive named after the comic id. For example, id 42 maps to downloadmanager/42.zip.
   */
  public static File getComicsFile(Context context, long id) {
    return new File(getDownloadsDir(context), String.valueOf(id) + ".zip");
  }

  /**
   * A single fixed path shared by every caller, unlike the per-id archives.
   */
  public static File getTempFile(Context context) {
    return new File(getDownloadsDir(context), "temp.zip");
  }

  /**
   * Creates the directory if needed. mkdir makes only this last level, and its result is ignored.
   */
  private static File getDownloadsDir(Context context) {
    File externalDir = context.getExternalFilesDir(null);
    File dir = new File(externalDir, "downloadmanager");
    dir.mkdir();
    return dir;
  }

  private final Database database;
  private final GroupsTable groupsTable;
  private final ComicesTable comicesTable;
  private final PanelsTable panelsTable;

  /**
   * Uses the application-wide Database helper and opens the writable database once to build the
   * group and comic tables. PanelsTable receives the helper itself.
   */
  public ComicsStorage(Context context) {
    this.database = ComicsApplication.getInstance().getDbHelper();
    SQLiteDatabase db = database.getWritableDatabase();
    this.groupsTable = new GroupsTable(db);
    this.comicesTable = new ComicesTable(db);
    this.panelsTable = new PanelsTable(database);
  }
  
  /**
   * The group id is bound as a string through select. SQLException is rewrapped as an IOException
   * that keeps only the message. The caller must close the returned cursor.
   */
  public Cursor selectByGroup(Group group) throws IOException {
    try {
      return select(new NotifyingCursorFactory(groupsTable, comicesTable),
                    SELECT_BY_GROUP, group.getId());
    } catch (SQLException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * The finally block closes the cursor even when mapping a row throws.
   */
  public Comics[] selectComicesByGroup(Group group) throws IOException {
    Cursor cursor = selectByGroup(group);
    try {
      return readComicesFrom(cursor);
    } finally {
      cursor.close();
    }
  }

  public Comics[] selectComicesBySeries(int series) throws IOException {
    Cursor cursor = selectBySeries(series);
    try {
      return readComicesFrom(cursor);
    } finally {
      cursor.close();
    }
  }

  
  /**
   * Non-deleted comics of one series, ordered by title descending. The caller closes the cursor.
   */
  public Cursor selectBySeries(int series) throws IOException {
    return new SelectionQuery()
      .select(ComicesTable.Columns.ALL)
      .from(comicesTable)
      .where(ComicesTable.Columns.SERIES + "=? AND " + ComicesTable.Columns.IS_DELETED + "=0")
      .orderByDescending(ComicesTable.Columns.TITLE.getName())
      .withValues(series)
      .execute(database.getReadableDatabase());
  }

  public Comics[] selectAllComices() throws IOException {
    Cursor cursor = selectAll();
    try {
      return readComicesFrom(cursor);
    } finally {
      cursor.close();
    }
  }

  /**
   * Every non-deleted comic, newest dateModified first. The caller closes the cursor.
   */
  public Cursor selectAll() throws IOException {
    return new SelectionQuery()
        .select(ComicesTable.Columns.ALL)
        .from(comicesTable)
        .where(ComicesTable.Columns.IS_DELETED + "=0")
        .orderByDescending(ComicesTable.Columns.DATE_MODIFIED.getName())
        .execute(database.getReadableDatabase());
  }

  /**
   * Throws IOException when no non-deleted row has this id, and maps only the first row otherwise.
   */
  public Comics get(long id) throws IOException {
    Cursor cursor = new SelectionQuery()
      .select(ComicesTable.Columns.ALL)
      .from("comices")
      .where(ComicesTable.Columns._ID + "=? AND " + ComicesTable.Columns.IS_DELETED + "=0")
      .withValues(id)
      .execute(database.getReadableDatabase());
    try {
      if (!cursor.moveToFirst()) throw new IOException("Comics " + id + " not found");
      return new ComicsMapping(cursor).getComics();
    } finally {
      cursor.close();
    }
  }

  /**
   * Group membership is replaced wholesale: every group row for the id is removed before the
   * current groups are inserted, so no stale links remain. Update brackets are opened comics then
   * groups and closed in reverse order.
   */
  public void put(Comics comices) throws IOException {
    comicesTable.beginUpdate();
    groupsTable.beginUpdate();
    try {
      groupsTable.remove(comices.id);
      groupsTable.insert(comices.id, Arrays.asList(comices.groups));
  
      comicesTable.put(comices);
    } finally {
      groupsTable.endUpdate();
      comicesTable.endUpdate();      
    }
  }

  /**
   * All puts share one transaction. setTransactionSuccessful runs only after every item succeeds,
   * so an exception on any item rolls back the whole batch. The outer begin/endUpdate pair
   * encloses the per-item pairs that put opens.
   */
  public void putAll(Iterable<Comics> list) throws IOException {
    SQLiteDatabase db = database.getWritableDatabase();
    comicesTable.beginUpdate();
    groupsTable.beginUpdate();
    db.beginTransaction();
    try {
      for (Comics comices : list) put(comices);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      groupsTable.endUpdate();
      comicesTable.endUpdate();            
    }
      
  }
  /**
   * Any exception is caught and logged with only its cause, so callers never learn whether the
   * flag was written.
   */
  public void setBought(long id, boolean isBought) {
	try{
		   comicesTable.beginUpdate();
		   try {
			   comicesTable.setBought(id, isBought);
			   Log.v(TAG, "set bought " + id + " " + isBought);
		   } finally {
			   comicesTable.endUpdate();
		   }
	} 
	catch(Exception ex)
	{
		Log.e(TAG, "Error in setBought | " + ex.getCause());
	}
  }
  
  /**
   * Plain delegation; setBought already swallows failures.
   */
  public void setBoughtSilent(long id, boolean isBought) {
	   setBought(id, isBought);
	 
  }
  
  // Returns true when no row with the given id is found.
  public boolean ItemExist(long id)
  {
	  try {
		Cursor cursor = new SelectionQuery()
									      .select(ComicesTable.Columns.ALL)
									      .from("comices")
									      .where(ComicesTable.Columns._ID + "=?")
									      .withValues(id)
									      .execute(database.getReadableDatabase());
			try {
				if(!cursor.moveToFirst()){ return true;}
			} finally {
				cursor.close();
			}
		}
		catch (IOException e) {return false;}
	return false;
  }

  
  
  /**
   * Unlike setBought, failures propagate to the caller as exceptions.
   */
  public void setDownloaded(long id, boolean isDownloaded) throws IOException {
    comicesTable.beginUpdate();
    try {
      comicesTable.setDownloaded(id, isDownloaded);
      Log.v(TAG, "set downloaded " + id + " " + isDownloaded);
    } finally {
      comicesTable.endUpdate();      
    }
  }

  /**
   * Logs the message and swallows the IOException.
   */
  public void setDownloadedSilent(long id, boolean isDownloaded) {
    try {
      setDownloaded(id, isDownloaded);
    } catch (IOException ex) {
      Log.e(TAG, ex.getMessage());
    }
  }

  /**
   * Rows whose downloaded flag is nonzero and that are not deleted. The cursor is closed after
   * mapping.
   */
  public Comics[] selectDonloaded() throws IOException {
    Cursor cursor = new SelectionQuery()
        .from("comices")
        .where(ComicesTable.Columns.IS_DOWNLOADED + " != 0 AND " + ComicesTable.Columns.IS_DELETED + "=0").execute(database.getReadableDatabase());
    try {
      return readComicesFrom(cursor);
    } finally {
      cursor.close();
    }
  }
  
  /**
   * Rows whose bought flag is nonzero and that are not deleted. The caller closes the returned
   * cursor.
   */
  public Cursor selectBought() throws IOException {
    return new SelectionQuery()
        .from("comices")
        .where(ComicesTable.Columns.IS_BOUGHT + " != 0 AND " + ComicesTable.Columns.IS_DELETED + "=0").execute(database.getReadableDatabase());
  }

  public void savePanels(long comicsId, ComicsPanels panels) throws IOException {
    panelsTable.put(comicsId, panels);
  }

  /**
   * Returns null when PanelsTable.get throws, after logging the error.
   */
  public ComicsPanels loadPanels(long comicsId) {
    ComicsPanels res = null;
    try {
      res = panelsTable.get(comicsId);
    } catch (IOException ex) {
      Log.e(TAG, ex.getMessage());
    }
    return res;
  }

  public boolean hasLoadedPanels(long comicsId) {
    return panelsTable.exists(comicsId);
  }

  /**
   * The array is sized from getCount and filled with moveToNext, so the cursor must start before
   * its first row. Example: a fresh cursor over 3 rows yields 3 comics. A single mapping serves
   * all rows because column positions do not change.
   */
  private Comics[] readComicesFrom(Cursor cursor) {
    Comics[] res = new Comics[cursor.getCount()];    
    int index = 0;
    ComicsMapping mapping = new ComicsMapping(cursor);
    while (cursor.moveToNext()) {
      res[index++] = mapping.getComics();
    }
    return res;
  }

  /**
   * Each argument is bound as its toString value, so arguments must be non-null. For example, a
   * long id 5 binds as "5".
   */
  private Cursor select(SQLiteDatabase.CursorFactory cursorFactory, String sql, Object... args) {
    SQLiteDatabase db = database.getReadableDatabase();
    String[] values = ArrayUtils.convert(args, new Function<String, Object>() {

        @Override
      public String get(Object val) {
        return val.toString();
      } });
    return db.rawQueryWithFactory(cursorFactory, sql, values, null);
  }

}
