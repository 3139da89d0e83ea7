package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's dialog error (com.facebook.android.DialogError).
 */
public class DialogError extends Throwable {
}
