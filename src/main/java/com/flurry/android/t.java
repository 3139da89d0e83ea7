/*
 * Runnable over a request and a string. A non-null string is passed with request fields to
 * n.access$2200, followed by a new i built from byte 8; a null string reports a failed launch.
 */
package com.flurry.android;

final class t implements Runnable
{
    private ab b;
    private String a;
    
    t(ab request, String url)
    {
        this.b = request;
        this.a = url;
    }
    
    @Override
    public final void run()
    {
        if (a != null)
        {
            n.access$2200(b.d, b.b, a);
            
            b.c.a(new i((byte) 8, b.d.i()));
        }
        else
        {
            z.d(n.a, "Unable to launch in app market: " + b.a);
        }
    }
}
