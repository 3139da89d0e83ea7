package com.flurry.android;

/**
 * Stand-in for an event of the Flurry agent: its type code and the time since its session began.
 */
final class i
{
    final byte a;
    final long b;
    
    i(byte type, long time)
    {
        this.a = type;
        this.b = time;
    }
}
