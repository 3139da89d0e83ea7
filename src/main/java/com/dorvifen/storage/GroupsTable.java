/*
 * Keeps rows linking a comic id to group ids, and either deletes every row of one comic or adds
 * one row per group, turning SQL failures into IOException. The table has no key or unique
 * constraint, so inserting the same pair twice stores two rows. Replacing a comic's groups
 * therefore takes remove before insert.
 */
package com.dorvifen.storage;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvifen.data.Group;
import com.dorvifen.storage.common.Table;

import java.io.IOException;
import java.util.List;

/**
 * Membership of comics in the store's groups, one row per comic and group. Callers wrap changes in
 * beginUpdate/endUpdate, so open NotifyingCursors refresh.
 */
public class GroupsTable extends Table {
  private static final String TAG = GroupsTable.class.getSimpleName();

  public static final String NAME = "groups";

  public static final String CREATE = "CREATE TABLE " + NAME + " (\n"
      + "comics_id int, \n"
      + "group_id int \n"
      + ");";

  private final SQLiteDatabase database;

  public GroupsTable(SQLiteDatabase database) {
    this.database = database;
  }

  @Override
  public String getName() {
    return NAME;
  }

  public void remove(long comicsId) throws IOException {
    try {
      // Deleting when no row matches is not an error; delete just affects zero rows.
      database.delete(NAME, "comics_id=?", new String[] { String.valueOf(comicsId) });
    } catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * An empty list inserts nothing. Rows go in one at a time, so a failure part way leaves this
   * call's earlier rows stored unless the caller holds a transaction.
   */
  public void insert(long comicsId, List<Group> groups) throws IOException {
    Log.v(TAG, "insert id=" + comicsId + " groups=" + groups);
    try {
      for (Group group : groups) {
        ContentValues values = new ContentValues();
        values.put("comics_id", comicsId);
        values.put("group_id", group.getId());
        database.insertOrThrow(NAME, null, values);
      }
    } catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }
}
