/*
 * Stores one text row per comic id, written from the panels' toString and parsed back through
 * fromStream, so those two formats must match. Because comics_id is the primary key, put
 * overwrites an earlier row. get parses the stored text, while exists only counts rows.
 */
package com.dorvifen.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dorvifen.data.ComicsPanels;
import com.dorvifen.storage.common.SelectionQuery;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The panels of each comic, kept as the text ComicsPanels.fromStream reads.
 */
public class PanelsTable {

  public static final String NAME = "panels";

  public static final String CREATE = "CREATE TABLE " + NAME + " (\n"
      + "comics_id int primary key, \n"
      + "data text \n"
      + ");";

  private final Database database;

  public PanelsTable(Database database) {
    this.database = database;
  }

  /**
   * Replaces the panels kept for the comic.
   */
  public void put(long comicsId, ComicsPanels panels) throws IOException {
    ContentValues values = new ContentValues();
    values.put("comics_id", comicsId);
    values.put("data", panels.toString());
    try {
      // replaceOrThrow drops the row that has the same comics_id key and inserts the new one, so
      // each comic keeps a single row.
      database.getWritableDatabase().replaceOrThrow(NAME, null, values);
    } catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Returns null when no panels are kept for the comic.
   */
  public ComicsPanels get(long comicsId) throws IOException {
    Cursor cursor = new SelectionQuery()
      .select("data")
      .from(NAME)
      .where("comics_id=?")
      .withValues(comicsId)
      .execute(database.getReadableDatabase());
    try {
      if (!cursor.moveToFirst()) return null;
      // getBytes uses the platform default charset, which is UTF-8 on Android. The finally block
      // closes the cursor even when parsing throws.
      return ComicsPanels.fromStream(new ByteArrayInputStream(cursor.getString(0).getBytes()));
    } finally {
      cursor.close();
    }
  }

  public boolean exists(long comicsId) {
    // queryNumEntries runs a COUNT, so the stored text is never loaded or parsed.
    return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), NAME, "comics_id=?",
                                         new String[] { String.valueOf(comicsId) }) > 0;
  }
}
