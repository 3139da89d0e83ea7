package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Flurry Analytics agent (com.flurry.android.FlurryAgent). It keeps, per context,
 * whether its analytics session is open and logs the change; it sends nothing anywhere.
 * The start and end run through b and d.
 */
public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";
    private static final FlurryAgent agent = new FlurryAgent();
    
    private final Map<Context, Boolean> sessions = new WeakHashMap<Context, Boolean>();
    
    public static void onStartSession(Context context, String apiKey)
    {
        Log.v(TAG, "Start session with key " + apiKey + " for " + context);
        new b(agent, context).run();
    }
    
    public static void onEndSession(Context context)
    {
        Log.v(TAG, "End session for " + context);
        new d(agent, context, false).run();
    }
    
    static synchronized void access$2200(FlurryAgent agent, Context context)
    {
        agent.sessions.put(context, Boolean.TRUE);
    }
    
    // The flag is the session state the context keeps: false ends its session.
    static synchronized void access$2300(FlurryAgent agent, Context context, boolean active)
    {
        agent.sessions.put(context, active);
    }
}
