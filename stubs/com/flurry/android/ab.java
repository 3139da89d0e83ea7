package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry agent's request to open an app in the market, which t carries out:
 * a names the app for the log, b is the context that opens it, c records the launch event and
 * d is the session that launches it.
 */
final class ab
{
    String a;
    Context b;
    n c;
    n d;
}
