/*
 * Implements ILog by printing each log call to standard output as one line: the level letter, the
 * tag, the message and, if given, the throwable. The z calls and all configuration, attribute, tag
 * and lifecycle calls do nothing. Its getters always report level 0 and no file logging.
 */
package com.pelrarel.ignition.util;

import com.dorderix.logger.contract.ILog;

/**
 * This is a simple logger used when unit testing Android code. 
 */
public class TestLogger implements ILog
{

    @Override
    public void v(String tag, String msg)
    {
        // For example, v("Tag", "hi") prints "v Tag: hi".
        System.out.printf("v %s: %s%n", tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable tr)
    {
        // The throwable is formatted with %s, so its toString is printed and not its stack trace;
        // a null throwable prints "null".
        System.out.printf("v %s: %s %s%n", tag, msg, tr);
    }

    @Override
    public void d(String tag, String msg)
    {
        System.out.printf("d %s: %s%n", tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable tr)
    {
        System.out.printf("d %s: %s %s%n", tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg)
    {
        System.out.printf("e %s: %s%n", tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable tr)
    {
        System.out.printf("e %s: %s %s%n", tag, msg, tr);
    }

    @Override
    public void i(String tag, String msg)
    {
        System.out.printf("i %s: %s%n", tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable tr)
    {
        System.out.printf("i %s: %s %s%n", tag, msg, tr);
    }

    @Override
    public void w(String tag, String msg)
    {
        System.out.printf("w %s: %s%n", tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr)
    {
        System.out.printf("w %s: %s %s%n", tag, msg, tr);
    }

    @Override
    public void w(String tag, Throwable tr)
    {
        // With no message, the throwable takes the message slot.
        System.out.printf("w %s: %s%n", tag, tr);
    }

    @Override
    public void wtf(String tag, String msg)
    {
        System.out.printf("wtf %s: %s%n", tag, msg);
    }

    @Override
    public void wtf(String tag, String msg, Throwable tr)
    {
        System.out.printf("wtf %s: %s %s%n", tag, msg, tr);
    }

    @Override
    public void wtf(String tag, Throwable tr)
    {
        System.out.printf("wtf %s: %s%n", tag, tr);
    }

    /**
     * Attributes are discarded and have no effect on the printed output.
     */
    @Override
    public void addAttribute(String key, String value)
    {
    }

    @Override
    public void addTagToLog(String tag)
    {
    }

    @Override
    public void clearTagsToLog()
    {
    }

    @Override
    public int getLogLevel()
    {
        // Always 0, whatever was passed to setLogLevel, which stores nothing.
        return 0;
    }

    @Override
    public boolean isLogToFile()
    {
        // Always false, since setLogToFile does nothing and output only goes to standard output.
        return false;
    }

    @Override
    public void removeAttribute(String key)
    {
    }

    @Override
    public void restart()
    {
    }

    @Override
    public void saveLog()
    {
    }

    @Override
    public void setLogLevel(int logLevel)
    {
    }

    @Override
    public void setLogToFile(boolean logToFile)
    {
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void z(String tag, String msg)
    {
    }

    @Override
    public void z(String tag, String msg, Throwable tr)
    {
    }

}
