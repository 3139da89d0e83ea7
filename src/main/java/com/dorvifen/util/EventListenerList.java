/*
 * Keeps listeners grouped by a listener type given at each call, looked up by that exact Class, so
 * one registered under a supertype is not found under a subtype. A type's list is dropped from the
 * map once it empties.
 */
package com.dorvifen.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EventListenerList {
    private final HashMap<Class<?>, ArrayList<?>> table = new HashMap<Class<?>,ArrayList<?>>();

    public synchronized <T> void add(Class<T> eventType, T listener) {
        if (listener == null) {
            return;
        }

        if (eventType == null) {
            throw new IllegalArgumentException("type parameter should not be null");
        }

        if (!eventType.isInstance(listener)) {
            throw new IllegalArgumentException("Listener " + listener + " is not of type " + eventType);
        }

        ArrayList<T> list = getByClass(eventType);
        if (list == null) {
            list = new ArrayList<T>();
            table.put(eventType, list);
        }

        // Duplicates are kept; remove takes out one occurrence at a time.
        list.add(listener);
    }

    public synchronized <T> void remove(Class<T> eventType, T listener) {
        ArrayList<T> list = getByClass(eventType);
        if (list != null) {
            list.remove(listener);
            if (list.size() == 0) {
                table.remove(eventType);
            }
        }
    }

    public synchronized <T> boolean contains(Class<T> eventType, T listener) {
        ArrayList<T> list = getByClass(eventType);
        return list != null ? list.contains(listener) : false;
    }

    public synchronized <T> List<T> getListeners(Class<T> eventType) {
        ArrayList<T> list = getByClass(eventType);
        // An unmodifiable view of the live list, not a copy, so later adds and removes for this
        // type show through it while the list stays in the map.
        return list != null ? Collections.unmodifiableList(list) : Collections.<T>emptyList();
    }

    public synchronized <T> int getListenerCount(Class<T> eventType) {
        ArrayList<T> list = getByClass(eventType);
        return list == null ? 0 : list.size();
    }

    @SuppressWarnings({"unchecked"})
    private <T> ArrayList<T> getByClass(Class<T> type)
    {
        // The cast holds because add only stores listeners that passed eventType.isInstance under
        // that key.
        return (ArrayList<T>) table.get(type);
    }
}
