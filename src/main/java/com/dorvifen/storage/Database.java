/*
 * Opens the comices.db SQLite database at schema version 113 and creates the comics, groups,
 * image_cache and panels tables. It also adds two indexes on groups. Any version change runs
 * onUpgrade, which drops all four tables and recreates them empty.
 */
package com.dorvifen.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {

  public static final String NAME = "comices.db";
  /**
   * Raising this number makes every existing install run onUpgrade and lose all stored rows,
   * bought and downloaded flags included.
   */
  public static final int VERSION = 113;

  public Database(Context context) {
    super(context, NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(ComicesTable.CREATE);
    db.execSQL(GroupsTable.CREATE);
    // Index the two columns used when groups are joined to comics and filtered by group id.
    db.execSQL("CREATE INDEX groups_comics_id_index ON groups(comics_id)");
    db.execSQL("CREATE INDEX groups_group_id_index ON groups(group_id)");
    db.execSQL("create table image_cache (\n" +
               "_id text primary key,\n" +
               "time_stamp timestamp,\n" +
               "size integer,\n" +
               "data blob\n" + ");");
    db.execSQL(PanelsTable.CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The "if exists" form lets the drop succeed whatever subset of tables is present.
    db.execSQL("drop table if exists comices;");
    db.execSQL("drop table if exists groups;");
    db.execSQL("drop table if exists image_cache;");
    db.execSQL("drop table if exists panels;");
    onCreate(db);
  }

}
