/*
 * Static holder for one shared ILog; init sets it, get returns it, and it is null before init.
 */
package com.dorderix.container;

import com.dorderix.logger.contract.ILog;

public class Logger
{
    protected static ILog log;

    public static void init(final ILog log)
    {
        Logger.log = log;
    }

    public static ILog get()
    {
        return log;
    }

}
