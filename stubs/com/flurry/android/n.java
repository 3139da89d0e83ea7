package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flurry agent's session: it opens market links and keeps the events recorded
 * in it, each stamped with the time since the session began.
 */
final class n
{
    static final String a = "FlurryAgent";
    
    private final long start = System.currentTimeMillis();
    private final List<i> events = new ArrayList<i>();
    
    static void access$2200(n session, Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    
    final long i()
    {
        return System.currentTimeMillis() - start;
    }
    
    final synchronized void a(i event)
    {
        events.add(event);
    }
}
