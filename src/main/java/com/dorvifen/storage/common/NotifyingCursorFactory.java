/*
 * Makes SQLiteDatabase queries return cursors that report changes to the given tables, by wrapping
 * each SQLiteCursor the database asks for in a NotifyingCursor.
 */
package com.dorvifen.storage.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class NotifyingCursorFactory implements SQLiteDatabase.CursorFactory {
    private final Table[] tables;

    public NotifyingCursorFactory(Table... tables) {
        this.tables = tables;
    }


    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        // Every cursor gets the same tables array.
        return new NotifyingCursor(new SQLiteCursor(db, driver, editTable, query), tables);
    }
}
