package com.dorvifen.storage.common;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

/**
 * Builds and runs a SELECT through SQLiteDatabase.query. Without select() every column is
 * returned; the where clause may be null, and its ?s take the values of withValues as text.
 */
public class SelectionQuery {
    private String[] columns;
    private boolean distinct;
    private String table;
    private String where;
    private String orderBy;
    private String[] values;

    public SelectionQuery select(String... columns) {
        this.columns = columns;
        return this;
    }

    /**
     * Columns given as Column objects (or any object whose toString is the name).
     */
    public SelectionQuery select(Object... columns) {
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].toString();
        }
        return select(names);
    }

    public SelectionQuery distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public SelectionQuery from(String table) {
        this.table = table;
        return this;
    }

    public SelectionQuery from(Table table) {
        return from(table.getName());
    }

    public SelectionQuery where(String where) {
        this.where = where;
        return this;
    }

    public SelectionQuery orderByAscending(String column) {
        orderBy = column + " ASC";
        return this;
    }

    public SelectionQuery orderByDescending(String column) {
        orderBy = column + " DESC";
        return this;
    }

    /**
     * Every value is bound as its toString text, so a null value throws NullPointerException.
     */
    public SelectionQuery withValues(Object... values) {
        this.values = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            this.values[i] = values[i].toString();
        }
        return this;
    }

    /**
     * An SQL failure is rethrown as IOException with its message. Values that the clause has no ?
     * for fail too: older platforms report that as SQLException, newer ones as
     * IllegalArgumentException, and both end as IOException here.
     */
    public Cursor execute(SQLiteDatabase db) throws IOException {
        try {
            return db.query(distinct, table, columns, where, values, null, null, orderBy, null);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
