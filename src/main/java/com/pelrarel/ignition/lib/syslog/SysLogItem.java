/*
 * Holds one log entry and converts it to and from the bracketed line SysLog stores, using SysLog's
 * priority and module name tables in both directions. The constructors and fromString all set
 * fields through fromComponents, which folds out-of-range priorities to SL_PRINT. fromString
 * starts from clear(), so a line it cannot parse leaves the defaults rather than partial fields.
 */
package com.pelrarel.ignition.lib.syslog;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * SysLogItem represents a single syslog message: its priority, module, class name, text and timestamp.
 */
public class SysLogItem {
    private int mPriority;      //one of the SysLog.SL_ priorities
    private int mModule;         //one of the SysLog.SL_MODULE_ identifiers
    private String mClassName;

    private String mText;
    private DTDateTime mTimestamp;

    public SysLogItem(int priority, int module, String text, String className, DTDateTime timestamp) {
        fromComponents(priority, module, className, text, timestamp);
    }

    //constructs with a timestamp of now.
    public SysLogItem(int priority, int module, String className, String text) {
        fromComponents(priority, module, className, text, DTDateTime.now());
    }

    /**
     * Parses a line written by toString; see fromString for what a malformed line yields.
     */
    public SysLogItem(String logLine) {
        fromString(logLine);
    }

    public void clear() {
        mModule = SysLog.SL_MODULE_OTHERS;
        mPriority = SysLog.SL_PRINT;  //defaulted to 0, valid priorities are 1-6
        mClassName = "";
        mText = "";
        mTimestamp = new DTDateTime((long) 0);  //default to the epoch
    }

    @Override
    public String toString()
    {
        // The timestamp is written with the pattern yyyy-MM-dd HH:mm:ss, so anything finer than a
        // second does not survive a round trip through fromString.
        return "[" + mTimestamp.toString("yyyy-MM-dd HH:mm:ss") + "] [" + SysLog.getPriorityString(mPriority) + "] [" + SysLog.getModuleString(mModule) + "] [" + mClassName + "] [" + mText + "]";
    }

    public void fromString(String timestampString) {
        this.clear();
        try {
            //[timestamp] [priority] [module] [class name] [text]

            int beg = 0; int len = 0;
            // Each field ends at the next ']' and the next field starts 3 characters later, past
            // "] [". Example: in "[T] [W] [Http] [Main] [hi]" the first ']' is at 2, so
            // substring(1, 2) gives "T"; the next ']' is at 6 and beg 2 + 3 = 5 gives "W".
            int currentPos = timestampString.indexOf("]");
            // A line whose first ']' is at index 0, or that has none, is not parsed and keeps the
            // cleared defaults.
            if (currentPos > 0) {
                beg = 0; len = currentPos;
                String timestampComponent = timestampString.substring(beg + 1, len);
                // Parsing the timestamp text is left to DTDateTime; an exception from it or from
                // any substring call ends in the catch below.
                DTDateTime timestamp = new DTDateTime(timestampComponent);
    
                beg = currentPos;
                currentPos = timestampString.indexOf("]", currentPos+1);
                if (currentPos >= 0) {
                    beg = beg + 3; len = currentPos;
                    //note: add 3 to pass "] [" and remove leading '['
                    String priorityComponent = timestampString.substring(beg, len);
                    int priority = SysLog.getPriorityStringIndex(priorityComponent);
    
                    beg = currentPos; 
                    currentPos = timestampString.indexOf("]", currentPos+1);
                    if (currentPos >= 0) {
                        beg = beg + 3; len = currentPos;
                        String moduleComponent = timestampString.substring(beg, len);
                        int module = SysLog.getModuleStringIndex(moduleComponent);
    
                        beg = currentPos; 
                        currentPos = timestampString.indexOf("]", currentPos+1);
                        if (currentPos >= 0) {
                            beg = beg + 3; len = currentPos;
                            String classComponent = timestampString.substring(beg, len);
     
                            beg = currentPos; 
                            currentPos = timestampString.indexOf("]", currentPos+1);
                            if (currentPos >= 0) {
                                beg = beg + 3; len = currentPos;
                                String textComponent = timestampString.substring(beg, len);
                                // Fields are applied only once all five are found, so a line
                                // missing any closing ']' leaves the item as cleared.
                                this.fromComponents(priority, module, classComponent, textComponent, timestamp);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Null or malformed input is reported on System.err and not thrown, leaving the
            // cleared item.
            System.err.println(e.getMessage());
        }

    }

    public void fromComponents(int priority, int module, String className, String text, DTDateTime timestamp) {
        // Example: priority 7 or -1 becomes SL_PRINT, while 1 through 6 are kept; module, class
        // name, text and timestamp are stored without checks.
        if ((priority >= 1) && (priority <= SysLog.SL_LAST))
            mPriority = priority;
        else
            mPriority = SysLog.SL_PRINT;   //default to 0 for out-of-range priorities
        mModule = module;
        mClassName = className;
        mTimestamp = timestamp;
        mText = text;
    }

    public DTDateTime getTimestamp() {
        return mTimestamp;
    }
    public void setTimestamp(DTDateTime timestamp) {
        mTimestamp = timestamp;
    }

    public int getPriority() {
        return mPriority;
    }
    /**
     * Unlike fromComponents, this stores any int with no range check.
     */
    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getModule() {
        return mModule;
    }
    public void setModule(int module) {
        mModule = module;
    }

    public String getClassName() {
        return mClassName;
    }
    public void setClassName(String value) {
        mClassName = value;
    }

    public String getText() {
        return mText;
    }
    public void setText(String value) {
        mText = value;
    }
}
