/*
 * Builds SQL SELECT text by appending clauses to one buffer in the order the methods are called,
 * with no check of that order or of the SQL. Column, table and condition arguments go in through
 * toString; a nested builder passed as a table becomes a parenthesised subquery.
 */
package com.dorvifen.storage.common;

import com.dorvifen.util.StringUtils;

public class SelectBuilder {
    private final StringBuffer query;

    public static SelectBuilder distinct(Object... columns) {
        // The column list as the constructor writes it, after SELECT DISTINCT.
        SelectBuilder builder = new SelectBuilder(columns);
        // " SELECT ".length() is 8, the index just past the keyword and its trailing space, so
        // DISTINCT lands before the first column.
        builder.query.insert(" SELECT ".length(), "DISTINCT ");
        return builder;
    }
    
    public SelectBuilder(Object... columns) {
        String[] _columns = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // A null column throws NullPointerException here.
            _columns[i] = columns[i].toString();
        }
        query = new StringBuffer();
        query.append(" SELECT ");
        query.append(StringUtils.concat(", ", _columns));
    }

    public SelectBuilder from(Object table) {
        query.append(" FROM ").append(asString(table));
        return this;
    }

    public SelectBuilder innerJoin(Object table)
    {
        query.append(" INNER JOIN ").append(asString(table));
        return this;
    }

    public SelectBuilder on(String... condition) {
        query.append(" ON ").append(StringUtils.concat("", condition));
        return this;
    }

    public SelectBuilder where(String... condition) {
        query.append(" WHERE ").append(StringUtils.concat("", condition));
        return this;
    }

    public SelectBuilder orderBy(String column) {
        query.append(" ORDER BY ").append(column);
        return this;
    }

    public SelectBuilder ascending() {
        query.append(" ASC ");
        return this;
    }

    public SelectBuilder descending() {
        query.append(" DESC ");
        return this;
    }

    private String asString(Object o) {
        // So a builder passed to from or innerJoin appends " FROM (" plus its text plus ")".
        return o instanceof SelectBuilder ? "(" + o.toString() + ")" : o.toString();
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
