/*
 * Runnable that keeps an agent, a context and a flag, and passes all three to
 * FlurryAgent.access$2300 when run.
 */
package com.flurry.android;

import android.content.Context;

final class d implements Runnable
{
    private FlurryAgent c;
    private Context a;
    private boolean b;
    
    d(FlurryAgent agent, Context context, boolean flag)
    {
        this.c = agent;
        this.a = context;
        this.b = flag;
    }
    
    @Override
    public final void run()
    {
		FlurryAgent.access$2300(c, a, b);
    }
}
