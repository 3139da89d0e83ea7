package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's API error (com.facebook.android.FacebookError).
 */
public class FacebookError extends RuntimeException {
}
