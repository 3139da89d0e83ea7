package com.dorvifen.storage.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * A column of a table. toString() gives the bare name, so columns can be joined into SQL text.
 */
public class Column {
    private final String table;
    private final String name;

    public Column(String table, String name) {
        this.table = table;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Names of the static Column fields of the given class or interface, in declaration order.
     */
    public static String[] all(Class<?> columns) {
        return names(columns, false);
    }

    /**
     * Same as all, each name qualified by its table, e.g. "comices._id".
     */
    public static String[] allFull(Class<?> columns) {
        return names(columns, true);
    }

    private static String[] names(Class<?> columns, boolean full) {
        ArrayList<String> res = new ArrayList<String>();
        // getDeclaredFields keeps declaration order on the VMs this runs on; getFields does not
        // promise any order.
        for (Field field : columns.getDeclaredFields()) {
            if (field.getType() != Column.class || !Modifier.isStatic(field.getModifiers())) continue;
            try {
                Column column = (Column) field.get(null);
                res.add(full ? column.table + "." + column.name : column.name);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return res.toArray(new String[res.size()]);
    }
}
