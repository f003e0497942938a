/*
 * Keeps one shared, static buffer of log items, filters them by Logger's current level, caps it at
 * mMaxEntries and mirrors every message to Logger under a "SysLog." tag. initializeSysLog must run
 * first: until then add(SysLogItem) drops every item and the storage calls have no context, though
 * messages still reach Logger. Each public level method builds a SysLogItem in add(priority, ...),
 * which stores it through add(SysLogItem) and, while persistent, appends its formatted line to the
 * text storage at once. load() feeds stored lines back through the same add path, and save() hands
 * the whole buffer to the storage.
 */
package com.pelrarel.ignition.lib.syslog;

import android.content.Context;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SysLog keeps an in-memory buffer of log items that can be saved to and loaded from the text storage SysLog.data.
 * Items are appended to that storage as they are added while isPersistent is enabled.
 *
 * SysLog also forwards each message to the Logger at the matching level.
 */
public class SysLog {

    /**
     * SL_ means SysLog
     */
    public static final int SL_PRINT        = 0;
    /**
     * Levels rise from verbose to error; add(SysLogItem) keeps an item only when its priority is
     * at least Logger's current level, and SysLogItem.fromComponents turns any value outside 1 to
     * SL_LAST into SL_PRINT.
     */
    public static final int SL_VERBOSE      = 2;
    public static final int SL_DEBUG        = 3;
    public static final int SL_INF          = 4;
    public static final int SL_WARN         = 5;
    public static final int SL_ERROR        = 6;
    /**
     * SysLogItem uses SL_LAST as the upper bound when it checks a priority, so a level above
     * SL_ERROR would need this raised too.
     */
    public static final int SL_LAST         = 6;
    //************************************************//
    //Module Ids for logging messages.
    //************************************************//
    public static final int SL_MODULE_DASHBOARD     = 0x10000001;
    /**
     * Module ids are matched exactly in getModuleString and getModuleStringIndex; an id or name
     * missing from either falls back to Others, so a new module needs an entry in both.
     */
    public static final int SL_MODULE_MESSAGING     = 0x10000101;
    public static final int SL_MODULE_CLOCK         = 0x10000100;
    static public final int SL_MODULE_LOGIN         = 0x10000110;
    public static final int SL_MODULE_SETTINGS      = 0x10000111;

    public static final int SL_MODULE_HOS           = 0x10000010;
    public static final int SL_MODULE_DVIR          = 0x10000011;
    public static final int SL_MODULE_HELP          = 0x10001000;
    public static final int SL_MODULE_HTTP          = 0x10001001;
    public static final int SL_MODULE_BLUETOOTH     = 0x10001010;
    public static final int SL_MODULE_OTHERS        = 0x10001011;
    public static final int SL_MODULE_SCHEDULE      = 0x10001100;
    public static final int SL_MODULE_OTA           = 0x10001101;
    public static final int SL_MODULE_TRIP          = 0x10001110;
    public static final int SL_MODULE_VIDEO         = 0x10001111;
    
    /**
     * Storage name shared by load(), save() and the per-item append in add(SysLogItem);
     * getStorageName returns it.
     */
    private static final String SFN_TPSYSLOG        = "SysLog.data";  //String File Name for SysLog
    /**
     * Oldest item sits at index 0: add(SysLogItem) appends at the end and trims from the front.
     */
    private static List<SysLogItem> mSysLogData     = new ArrayList<SysLogItem>();
    /**
     * Default cap; setMaxEntries clamps new values to the range 5 to 10000.
     */
    private static int mMaxEntries                  = 500;
    private static boolean mIsEnabled               = true;
    /**
     * While true, each accepted item is appended to storage as soon as it is added, and mIsDirty
     * is reset.
     */
    private static boolean mIsPersistent            = false;
    /**
     * Set when an item enters the buffer without being written out; save(), load() and a
     * persistent add reset it.
     */
    private static boolean mIsDirty                 = false;

    /**
     * Stays false until initializeSysLog runs, and add(SysLogItem) returns early while it is
     * false.
     */
    private static boolean m_initialized = false;
    /**
     * Passed as is to RecStoreUtils.getInstance by load(), save() and the persistent append, so
     * those calls depend on initializeSysLog having set it.
     */
    private static Context mContext = null;
    
    private SysLog() { }

    /**
     * Clears all elements from the log buffer and replaces it with a new empty list.
    */
    public static void clear() {
        // The finally block installs a fresh list even when clearing the old one throws, so the
        // buffer is not null after this call.
        try {
            if (mSysLogData != null) {
                mSysLogData.clear();
            }
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
        }
        finally {
            mSysLogData = new ArrayList<SysLogItem>();
        }
    }

    /**
     * Initializes SysLog with a context used for the text storage.
     * @param context  caller's context
     */
    static public void initializeSysLog(Context context) {
        // The context is kept before clearing so later storage calls can use it; the buffer starts
        // empty and nothing is read back until load() is called.
        mContext = context;
        SysLog.clear();
        m_initialized = true;

    }

    /**
     * Gets the # of SysLogItem elements
	 *
     */
    public static int size() {
        return mSysLogData.size();
    }

    /*
    *   Gets the element at the position
    */
    public static SysLogItem get(int position) {
        // Negative or too-large positions return null instead of throwing.
        if ((position >= 0) && (position < mSysLogData.size()))
            return mSysLogData.get(position);
        return null;
    }

    public static void error(int module, String from, String message, Exception ex) {
        add(SL_ERROR, module, from, message, ex);
    }

    public static void warn(int module, String from, String message, Exception ex) {
        add(SL_WARN, module, from, message, ex);
    }

    public static void info(int module, String from, String message) {
        add(SL_INF, module, from, message, null);
    }

    public static void debug(int module, String from, String message) {
        add(SL_DEBUG, module, from, message, null);
    }

    public static void verbose(int module, String from, String message) {
        add(SL_VERBOSE, module, from, message, null);
    }


    /**
     * Logs methodName at debug level under SL_MODULE_OTHERS, with className as the source, only
     * when instance is null; a non-null instance logs nothing.
     */
    public static void assertNotNull(Object instance, String methodName, String className) {
        if (instance == null) {
            SysLog.debug(SysLog.SL_MODULE_OTHERS, className, methodName);
        }
    }

    public static void load() {
        // Lines read back go through add(), so they are filtered by the current Logger level,
        // and trimmed to mMaxEntries; persistence is paused so they are not appended to storage again.
        List<String> logLines = RecStoreUtils.getInstance(mContext).readTextStorage(SFN_TPSYSLOG);
        SysLogItem item;
        // The caller's persistence setting is restored in finally, so an exception while parsing
        // or adding lines still leaves it as it was.
        boolean wasPersistent = mIsPersistent;
        mIsPersistent = false;
        try {
            for (String logLine : logLines) {
                item = new SysLogItem(logLine);
                SysLog.add(item);
            }
        } finally {
            mIsPersistent = wasPersistent;
        }
        // Clears the dirty marks that each add set while the lines were read.
        mIsDirty = false;
    }

    /**
     * One formatted line per buffered item, oldest first, goes to writeTextStorage; items already
     * trimmed by the cap are not among them.
     */
    public static void save() {
        List<String> logLines = new ArrayList<String>();
        for (SysLogItem item : mSysLogData) {
            logLines.add(item.toString());
        }
        RecStoreUtils.getInstance(mContext).writeTextStorage(SFN_TPSYSLOG, logLines);
        mIsDirty = false;
    }

    public static boolean isEnabled() {
        return mIsEnabled;
    }

    public static void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public static boolean isPersistent() {
        return mIsPersistent;
    }

    public static void setPersistent(boolean isPersistent) {
        mIsPersistent = isPersistent;
    }

    public static int getMaxEntries() {
        return mMaxEntries;
    }

    /**
     * Example: 3 becomes 5 and 20000 becomes 10000. The buffer is not trimmed here; a smaller cap
     * takes effect at the next add.
     */
    public static void setMaxEntries(int maxEntries) {
        mMaxEntries = maxEntries;
        //enforce bounds on maxentries
        if (maxEntries < 5)
            mMaxEntries = 5;
        else if (maxEntries > 10000)
            mMaxEntries = 10000;
    }

    public static boolean isDirty() {
        return mIsDirty;
    }

    public static void setDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }

    public static String getStorageName() {
        return SFN_TPSYSLOG;
    }

    /**
     * Gives the letter written into stored lines; SL_PRINT and any unknown value give "PRINT",
     * which getPriorityStringIndex maps back to SL_PRINT.
     */
    public static String getPriorityString(int priority)
    {
        switch (priority)
        {
            case SL_VERBOSE:            { return "V";}
            case SL_DEBUG:              { return "D";}
            case SL_INF:                { return "I";}
            case SL_WARN:               { return "W";}
            case SL_ERROR:              { return "E";}
            default:                    { return "PRINT";}
        }
    }

    /**
     * Matching ignores case, and anything unmatched, "PRINT" included, returns SL_PRINT; a null
     * argument throws NullPointerException.
     */
    public static int getPriorityStringIndex(String priorityString) {
        if (priorityString.equalsIgnoreCase("V")) {
            return SL_VERBOSE;
        } else if (priorityString.equalsIgnoreCase("D")) {
            return SL_DEBUG;
        } else if (priorityString.equalsIgnoreCase("I")) {
            return SL_INF;
        } else if (priorityString.equalsIgnoreCase("W")) {
            return SL_WARN;
        } else if (priorityString.equalsIgnoreCase("E")) {
            return SL_ERROR;
        } else {
            return SL_PRINT;
        }
    }

    /**
     * The name returned here is written into stored lines and forms the Logger tag, e.g.
     * SL_MODULE_HTTP gives tag "SysLog.Http"; an unlisted id gives "Others".
     */
    public static String getModuleString(int index)
    {
        switch (index)
        {
            case SL_MODULE_CLOCK:           { return "Clock"; }
            case SL_MODULE_MESSAGING:       { return "Messaging"; }

            case SL_MODULE_DASHBOARD:       { return "Dashboard"; }
            case SL_MODULE_HOS:             { return "HOS"; }
            case SL_MODULE_DVIR:            { return "DVIR"; }
            case SL_MODULE_HELP:            { return "Help"; }
            
            case SL_MODULE_LOGIN:           { return "Login"; }
            case SL_MODULE_SETTINGS:        { return "Settings"; }
            
            case SL_MODULE_HTTP:            { return "Http"; }
            case SL_MODULE_BLUETOOTH:       { return "Bluetooth"; }
            
            case SL_MODULE_SCHEDULE:        { return "Schedule"; }
            case SL_MODULE_OTA:             { return "OTA"; }
            case SL_MODULE_TRIP:            { return "TRIP"; }
            case SL_MODULE_VIDEO:           { return "Video"; }
            
            default:            { return "Others"; }
        }
    }

    /**
     * Case-insensitive, so "TRIP" as written by getModuleString matches "Trip" here; an unmatched
     * name returns SL_MODULE_OTHERS.
     */
    public static int getModuleStringIndex(String moduleString) {
        int defaultIndex = SL_MODULE_OTHERS;
        if (moduleString.equalsIgnoreCase("Dashboard")) {
            defaultIndex = SL_MODULE_DASHBOARD;
        } else if (moduleString.equalsIgnoreCase("Clock")) {
            defaultIndex = SL_MODULE_CLOCK;
        } else if (moduleString.equalsIgnoreCase("DVIR")) {
            defaultIndex = SL_MODULE_DVIR;
        } else if (moduleString.equalsIgnoreCase("HOS")) {
            defaultIndex = SL_MODULE_HOS;
        } else if (moduleString.equalsIgnoreCase("Login")) {
            defaultIndex = SL_MODULE_LOGIN;
        } else if (moduleString.equalsIgnoreCase("Messaging")) {
            defaultIndex = SL_MODULE_MESSAGING;
        } else if (moduleString.equalsIgnoreCase("Settings")) {
            defaultIndex = SL_MODULE_SETTINGS;
        } else if (moduleString.equalsIgnoreCase("Help")) {
            defaultIndex = SL_MODULE_HELP;
        } else if (moduleString.equalsIgnoreCase("Http")) {
            defaultIndex = SL_MODULE_HTTP;
        } else if (moduleString.equalsIgnoreCase("Bluetooth")) {
            defaultIndex = SL_MODULE_BLUETOOTH;
        } else if (moduleString.equalsIgnoreCase("Others")) {
            defaultIndex = SL_MODULE_OTHERS;
        } else if (moduleString.equalsIgnoreCase("Schedule")) {
            defaultIndex = SL_MODULE_SCHEDULE;
        } else if (moduleString.equalsIgnoreCase("Trip")) {
            defaultIndex = SL_MODULE_TRIP;
        } else if (moduleString.equalsIgnoreCase("Video")) {
            defaultIndex = SL_MODULE_VIDEO;
        }
        return defaultIndex;
    }

    private static void add(SysLogItem item) {

        // Items added before initializeSysLog are dropped without any message.
        if(!m_initialized)
        {
            return;
        }

        try {
            // A null item, or one below Logger's current level, is skipped and leaves mIsDirty
            // unchanged.
            if (item != null && item.getPriority() >= Logger.get().getLogLevel()) {
               mSysLogData.add(item);
                mIsDirty = true;

                if (isPersistent()) {
                    // The same formatted line that save() writes is appended.
                    RecStoreUtils.getInstance(mContext).appendToTextStorage(SFN_TPSYSLOG, item.toString());
                    // The flag is reset here even if earlier items were added while persistence
                    // was off.
                    mIsDirty = false;
                }
                //Ensure there are no more than mMaxEntries # of elements
                //  the oldest entries are dropped first
                while (mSysLogData.size() > mMaxEntries)
                    mSysLogData.remove(0);
            }
        }catch (Exception ex) {
            // Any failure, storage included, is printed to System.err and not rethrown; the item
            // may already be in the buffer by then.
            System.err.println(ex.getMessage());
        }
    }

    private static void add(final int priority, final int module, final String from, final String message, Exception except) {
        // When disabled, nothing is buffered and nothing reaches Logger.
        if (!mIsEnabled)
            return; //no processing!!

        StringBuilder buff = new StringBuilder();
        // The buffered text holds the message plus the exception's text and stack, while Logger
        // gets the plain message with the exception passed separately.
        buff.append(message);
        if (except != null) {
            buff.append("  Exception: ");
            buff.append(getExceptionString(except));
        }

        SysLogItem item = new SysLogItem(priority, module, from, buff.toString());
        add(item);

        //Forward the message to the Logger at the matching level
        switch (priority) {
            // Each case differs only in the Logger method called; the text is "[SysLog] [" + from
            // + "] " + message, and the exception is passed when present.
            case SL_ERROR: {
                if (except != null) {
                    Logger.get().e("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message, except);  }
                else {
                    Logger.get().e("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message);
                }
                break;
            }
            case SL_WARN: {
                if (except != null) {
                    Logger.get().w("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message, except); }
                else {
                    Logger.get().w("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message);
                }
                break;
            }
            case SL_INF: {
                if (except != null) {
                    Logger.get().i("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message, except);  }
                else {
                    Logger.get().i("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message);
                }
                break;
            }
            case SL_DEBUG: {
                if (except != null) {
                    Logger.get().d("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message, except);  }
                else {
                    Logger.get().d("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message);
                }
                break;
            }
            // SL_PRINT and any unrecognised priority are forwarded at verbose level.
            case SL_VERBOSE:
            default: {
                if (except != null) {
                    Logger.get().v("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message, except);  }
                else {
                    Logger.get().v("SysLog." + getModuleString(module), "[SysLog] [" + from + "] " + message);
                }
                break;
            }
        }
    }

    /**
     * Builds " msg" and a newline, then one "Class.method (File:line)" line per stack frame;
     * toString stands in when the message is empty, and a failure part way returns what was built
     * so far.
     */
    private static String getExceptionString(final Exception except) {
        StringBuilder buff = new StringBuilder();

        if (except != null) {
            try {
                String msg = except.getMessage();
                if (StringUtils.isEmpty(msg))
                    msg = except.toString();
                buff.append(" ");  buff.append(msg);  buff.append("\n");

                StackTraceElement[] stack = except.getStackTrace();
                for (int i = 0; i < stack.length; i++) {
                    buff.append(stack[i].getClassName() + "."); buff.append(stack[i].getMethodName() + " (");
                    buff.append(stack[i].getFileName() + ":"); buff.append(stack[i].getLineNumber() + ")\n");
                }
            }
            catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        }
        return buff.toString();
    }
}
