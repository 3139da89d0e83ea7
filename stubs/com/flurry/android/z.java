package com.flurry.android;

import android.util.Log;

/**
 * Stand-in for the Flurry agent's logger: debug messages go to the Android log.
 */
final class z
{
    static void d(String tag, String message)
    {
        Log.d(tag, message);
    }
}
