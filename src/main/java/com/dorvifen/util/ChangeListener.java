/*
 * Callback for a change, given the object that reported it.
 */
package com.dorvifen.util;

public interface ChangeListener {
    void onChange(Object sender);
}
