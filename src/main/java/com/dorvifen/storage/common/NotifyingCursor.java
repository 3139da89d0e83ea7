/*
 * Passes change events from one or more tables to a cursor's content observers. The constructor
 * registers one listener on each table and close removes it, so until close each table holds this
 * cursor. Begin and end calls from all tables share one counter, and a change only reaches
 * observers when no table is inside an update.
 */
package com.dorvifen.storage.common;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class NotifyingCursor extends CursorWrapper {
    private final LinkedList<ContentObserver> contentObservers = new LinkedList<ContentObserver>();
    private final AtomicInteger updateDepth = new AtomicInteger();

    private final Table.ChangeListener onTableChanged = new Table.ChangeListener() {
        @Override
        public void onBeginUpdate(Table sender) {
            updateDepth.incrementAndGet();
        }

        @Override
        public void onEndUpdate(Table sender) {
            updateDepth.decrementAndGet();
        }

        @Override
        public void onChanged(Table sender) {
            // Table.endUpdate sends onEndUpdate before onChanged, so after one begin and one end
            // the count is back to 0 and observers are told; while any other table is mid-update
            // the change is dropped.
            if (updateDepth.get() == 0) {
                notifyContentChanged();
            }
        }
    };

    private final Table[] tables;

    public NotifyingCursor(Cursor cursor, Table... tables) {
        super(cursor);
        this.tables = tables;

        for (Table t : tables) {
            t.registerChangeListener(onTableChanged);
        }
    }

    @Override
    public void close() {
        super.close();

        for (Table t : tables) {
            t.unregisterChangeListener(onTableChanged);
        }
    }

    @Override
    public synchronized void registerContentObserver(ContentObserver observer) {
        super.registerContentObserver(observer);
        // Also kept locally, as notifyContentChanged calls these observers directly.
        contentObservers.add(observer);
    }

    @Override
    public synchronized void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        contentObservers.remove(observer);
    }

    private synchronized void notifyContentChanged() {
        for (ContentObserver observer : contentObservers) {
            observer.onChange(false);
        }
    }
}
