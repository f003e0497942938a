/*
 * Implements IOsUtils with Android clocks: two readings count from boot and include deep sleep,
 * and one is wall-clock time.
 */
package com.dorderix.androidutils;

import android.os.SystemClock;

import com.dorderix.utility.contract.IOsUtils;

public class AndroidUtils implements IOsUtils
{
    @Override
    public long getMonotonicCount()
    {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    @Override
    public long getPerformanceCounter()
    {
        // Nanoseconds, unlike the millisecond count from elapsedRealtime above.
        return SystemClock.elapsedRealtimeNanos();
    }
}
