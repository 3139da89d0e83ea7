/*
 * Runnable that, when run, passes the agent and context given at construction to
 * FlurryAgent.access$2200.
 */
package com.flurry.android;

import android.content.Context;

final class b implements Runnable
{
    private FlurryAgent b;
    private Context a;
    
    b(FlurryAgent agent, Context context)
    {
        this.b = agent;
        this.a = context;
    }
    
    @Override
    public final void run()
    {
		FlurryAgent.access$2200(b, a);
    }
}
