/*
 * Clock readings; DTDateTime treats current time and monotonic count as milliseconds.
 */
package com.dorderix.utility.contract;

public interface IOsUtils
{
    long getCurrentTime();
    long getMonotonicCount();
    long getPerformanceCounter();
}
