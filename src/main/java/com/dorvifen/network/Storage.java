/*
 * Empty type returned by getStorageOrThrow in Parser subclasses; it holds no state.
 */
package com.dorvifen.network;

public class Storage {}
