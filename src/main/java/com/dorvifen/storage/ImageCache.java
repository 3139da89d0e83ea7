package com.dorvifen.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;

import com.dorvifen.storage.common.SelectionQuery;
import com.dorvifen.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Downloaded images kept in the image_cache table, keyed by their url.
 */
public class ImageCache {

  private static final String NAME = "image_cache";

  private final Database database;

  public ImageCache(Database database) {
    this.database = database;
  }

  /**
   * Stores the bytes of the url, replacing what was kept for it.
   */
  public void put(String url, byte[] bytes) throws IOException {
    ContentValues values = new ContentValues();
    values.put("_id", url);
    values.put("time_stamp", System.currentTimeMillis());
    values.put("size", bytes.length);
    values.put("data", bytes);
    try {
      database.getWritableDatabase().replaceOrThrow(NAME, null, values);
    } catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * The cached images among the given urls. The ids are read into the query here, so the
   * collection may change while the cursor is read.
   */
  public CacheCursor selectAll(Collection<String> ids) throws IOException {
    String[] marks = new String[ids.size()];
    Arrays.fill(marks, "?");
    return new CacheCursor(new SelectionQuery()
      .select("_id", "data")
      .from(NAME)
      .where("_id IN(" + StringUtils.concat(", ", marks) + ")")
      .withValues(ids.toArray())
      .execute(database.getReadableDatabase()));
  }

  public static class CacheCursor extends CursorWrapper {

    private CacheCursor(Cursor cursor) {
      super(cursor);
    }

    public String getId() {
      return getString(0);
    }

    public byte[] getData() {
      return getBlob(1);
    }
  }
}
