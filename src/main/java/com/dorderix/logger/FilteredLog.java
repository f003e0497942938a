package com.dorderix.logger;

import android.content.Context;
import android.util.Log;

import com.dorderix.logger.contract.ILog;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.contract.action.IAction3;
import com.dorderix.utility.datetime.DTDateTime;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This class is responsible for filtering logs based on the tag, the tag should represent the class
 * that is calling the log functions to make filtering possible by class.  It also writes the logs out
 * to file if that is set as a property and the log level is high enough to trace it.
 */
public class FilteredLog implements ILog
{
    /**
     * This is null when the no-argument constructor is used, and it is passed as-is to
     * LogToFileThread on start.
     */
    private Context mContext;
    /**
     * This is a LinkedHashSet, so tags stay in insertion order and duplicates are dropped. When it
     * is empty, every tag is logged.
     */
    private final Set<String> mTagsToLog = new LinkedHashSet<>();
    /**
     * Messages below this level are dropped before any tag check. The default INFO level hides
     * VERBOSE, DEBUG and level-1 output until the level is lowered.
     */
    private int mLogLevel = Log.INFO;
    private boolean mLogToFile = false;
    private LogToFileThread mLogToFileThread = null;

    /**
     * LogToFileThread calls this back with the stored settings. Tags are added to any already
     * present rather than replacing them, and the lock on the outer instance keeps the update
     * atomic with the synchronized log methods.
     */
    private IAction3<Integer, Boolean, Set<String>> mInitializeComplete = new IAction3<Integer, Boolean, Set<String>>()
    {
        @Override
        public void call(Integer logLevel, Boolean logToFile, Set<String> tagsToLog)
        {
            synchronized (FilteredLog.this) {
                mLogLevel = logLevel;
                mLogToFile = logToFile;
                mTagsToLog.addAll(tagsToLog);
            }
        }
    };

    public FilteredLog(){}

    public FilteredLog(Context context)
    {
        mContext = context;
    }
    /**
     * Checks to see if the logs are loggable or not
     * @param tag
     * @param logLevel
     * @return
     */
    boolean isLoggable(String tag, int logLevel)
    {
        // The level check runs first, so a listed tag still cannot raise a message above the level
        // threshold.
        if (logLevel < mLogLevel) {
            return false;
        }
        else if (mTagsToLog.isEmpty()) {
            return true;
        }
        else {
            return mTagsToLog.contains(tag);
        }
    }

    /**
     * Start logging functionality.
     */
    @Override
    public void start()
    {
        // A new thread is created on every call. Calling start twice without stop leaves the
        // earlier thread running and unreferenced.
        mLogToFileThread = new LogToFileThread(mInitializeComplete, mContext);
        mLogToFileThread.start();
    }

    /**
     * Stop logging functionality.
     */
    @Override
    public void stop()
    {
        // The thread reference is kept after exit, so isLogToFile and addLogToFile still see a
        // non-null thread after stop.
        if (mLogToFileThread != null) {
            mLogToFileThread.exit();
        }
    }

    /**
     * Restart logging functionality.
     */
    @Override
    public void restart()
    {
        stop();
        start();
    }

    @Override
    public void addAttribute(String key, String value) {}

    @Override
    public void removeAttribute(String key) {}

    /**
     * Flag to determine if the log should be sent to the file.
     * @return true if the log is sent to the file, else, false.
     */
    @Override
    public synchronized boolean isLogToFile() { return mLogToFileThread != null && mLogToFile; }

    /**
     * Set whether or not logging is done to file.  If the LogToFileThread has not been started/is null,
     * the parameter will be ignored as the field needs to be set first in order to log to file.
     * @param value
     */
    @Override
    public synchronized void setLogToFile(boolean value)
    {
        // Before start, the requested value is dropped rather than stored for later.
        if (mLogToFileThread != null) {
            mLogToFile = value;
        }
    }

    /**
     * Add the supplied tag to the log.
     * @param tag
     */
    @Override
    public synchronized void addTagToLog(String tag)
    {
        // Null or empty tags are ignored, since adding one would turn a filter that allows all
        // tags into one that allows none.
        if (StringUtils.hasContent(tag) && !mTagsToLog.contains(tag)) {
            mTagsToLog.add(tag);
        }
    }

    /**
     * Clear the list of tags to be logged.
     */
    @Override
    public synchronized void clearTagsToLog()
    {
        mTagsToLog.clear();
    }

    /**
     * Returns the log level.
     */
    @Override
    public synchronized int getLogLevel()
    {
        return mLogLevel;
    }

    /**
     * Set the log level.
     * @param value
     */
    @Override
    public synchronized void setLogLevel(int value)
    {
        // No range check is applied. Level 1 enables the file-only z output, and anything above
        // ASSERT suppresses all output.
        mLogLevel = value;
    }

    /**
     * Log extreme message to file only (level 1, below verbose).
     * @param tag
     * @param message
     */
    @Override
    public synchronized void z(String tag, String message)
    {
        // Level 1 sits below Log.VERBOSE (2), so these messages reach only the file and never
        // logcat.
        if (isLoggable(tag, ILog.LOG_EXTREME) && mLogToFile) {
            addLogToFile(tag, ILog.LOG_EXTREME, message, null);
        }
    }

    /**
     * Log extreme message and exception to file only (level 1, below verbose).
     * @param tag
     * @param message
     * @param tr
     */
    @Override
    public synchronized void z(String tag, String message, Throwable tr)
    {
        if (isLoggable(tag, ILog.LOG_EXTREME) && mLogToFile) {
            addLogToFile(tag, ILog.LOG_EXTREME, message, tr);
        }
    }

    /**
     * Log verbose message to the system.
     * @param tag
     * @param message
     */
    @Override
    public synchronized void v(String tag, String message)
    {
        if (isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message);

            if (mLogToFile) {
                addLogToFile(tag, Log.VERBOSE, message, null);
            }
        }
    }

    /**
     * Log verbose message and exception to the system.
     * @param tag
     * @param message
     * @param tr
     */
    @Override
    public synchronized void v(String tag, String message, Throwable tr)
    {
        if (isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message, tr);

            if (mLogToFile) {
                addLogToFile(tag, Log.VERBOSE, message, tr);
            }
        }
    }

    /**
     * Log debug message to system.
     * @param tag
     * @param message
     */
    @Override
    public synchronized void d(String tag, String message)
    {
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);

            if (mLogToFile) {
                addLogToFile(tag, Log.DEBUG, message, null);
                // Only this overload forwards to Crashlytics. The overload that takes a Throwable
                // writes to the file only.
                FirebaseCrashlyticsHelper.addLog(formatLog(tag, Log.DEBUG, message, null));
            }
        }
    }

    /**
     * Log debug message and exception to the system.
     * @param tag
     * @param message
     * @param tr
     */
    @Override
    public synchronized void d(String tag, String message, Throwable tr)
    {
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, tr);

            if (mLogToFile) {
                addLogToFile(tag, Log.DEBUG, message, tr);
            }
        }
    }

    /**
     * Log error message to the system.
     * @param tag
     * @param message
     */
    @Override
    public synchronized void e(String tag, String message)
    {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message);
            
            if (mLogToFile) {
                addLogToFile(tag, Log.ERROR, message, null);
            }
        }
    }

    /**
     * Log error message and exception to the system
     * @param tag
     * @param message
     * @param tr
     */
    @Override
    public synchronized void e(String tag, String message, Throwable tr)
    {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, tr);

            if (mLogToFile) {
                addLogToFile(tag, Log.ERROR, message, tr);
                // The throwable is recorded as a non-fatal exception only when file logging is on,
                // so Crashlytics sees nothing while mLogToFile is false.
                FirebaseCrashlyticsHelper.addLogFromHandledException(formatLog(tag, Log.ERROR, message, tr), tr);
            }
        }
    }

    /**
     * Log information to the system.
     * @param tag
     * @param message
     */
    @Override
    public synchronized void i(String tag, String message)
    {
        if (isLoggable(tag, Log.INFO)) {
            Log.i(tag, message);

            if (mLogToFile) {
                addLogToFile(tag, Log.INFO, message, null);
            }
        }
    }

    /**
     * Log information and exception to the system.
     * @param tag
     * @param message
     * @param tr
     */
    @Override
    public synchronized void i(String tag, String message, Throwable tr)
    {
        if (isLoggable(tag, Log.INFO)) {
            Log.i(tag, message, tr);

            if (mLogToFile) {
                addLogToFile(tag, Log.INFO, message, tr);
            }
        }
    }

    /**
     * Log warning message to the system
     * @param tag
     * @param message
     */
    @Override
    public synchronized void w(String tag, String message)
    {
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, message);

            if (mLogToFile) {
                addLogToFile(tag, Log.WARN, message, null);
            }
        }
    }

    /**
     * Log warning message and exception to the system
     * @param tag
     * @param message
     * @param tr
     */
    @Override
    public synchronized void w(String tag, String message, Throwable tr)
    {
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, message, tr);

            if (mLogToFile) {
                addLogToFile(tag, Log.WARN, message, tr);
            }
        }
    }

    /**
     * Log the exception to the system.
     * @param tag
     * @param tr
     */
    @Override
    public synchronized void w(String tag, Throwable tr)
    {
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, tr);

            if (mLogToFile) {
                // An empty message is passed so the formatted entry still has its message line,
                // followed by the stack trace.
                addLogToFile(tag, Log.WARN, "", tr);
            }
        }
    }

    /**
     * Log WTF message to the system.
     * @param tag
     * @param message
     */
    @Override
    public synchronized void wtf(String tag, String message)
    {
        if (isLoggable(tag, Log.ASSERT)) {
            Log.wtf(tag, message);

            if (mLogToFile) {
                addLogToFile(tag, Log.ASSERT, message, null);
            }
        }
    }

    /**
     * Log WTF message and exception to the system.
     * @param tag
     * @param message
     * @param tr
     */
    @Override
    public synchronized void wtf(String tag, String message, Throwable tr)
    {
        if (isLoggable(tag, Log.ASSERT)) {
            Log.wtf(tag, message, tr);

            if (mLogToFile) {
                addLogToFile(tag, Log.ASSERT, message, tr);
            }
        }
    }

    /**
     * Log exception to the system.
     * @param tag
     * @param tr
     */
    @Override
    public synchronized void wtf(String tag, Throwable tr)
    {
        if (isLoggable(tag, Log.ASSERT)) {
            Log.wtf(tag, tr);

            if (mLogToFile) {
                addLogToFile(tag, Log.ASSERT, "", tr);
            }
        }
    }

    /**
     * Write the log out to the file.  This should result as one big log.
     */
    @Override
    public synchronized void saveLog() {
        // Work runs on a separate thread so the caller holding this lock is not blocked on file
        // creation and process launch.
        Thread writeLogThread = new Thread(() -> {
            try {
                DTDateTime dtNow = DTDateTime.nowOnMobileLocal();
                // The second-resolution timestamp keeps file names distinct unless two saves
                // happen within the same second.
                String dateToWriteToLogFileName = dtNow.toString("yyyyMMdd_HHmmss");

                // This builds <folder>/XRS/Logs/logfile_yyyyMMdd_HHmmss.log. The XRS/Logs
                // directories are created first when they do not exist yet.
                String logFileDir = String.format("%1$s%2$sXRS%3$sLogs%4$slogfile_%5$s.log",
                        PermissionUtils.getFolder(""), File.separator, File.separator, File.separator, dateToWriteToLogFileName);

                File logFile = new File(logFileDir);
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();

                // The -d option makes logcat dump the current buffer and exit instead of
                // streaming. The process is not waited on, so the file may still be filling after
                // this thread ends.
                String cmd = "logcat -v long -d -f " + logFile.getAbsolutePath();
                Runtime.getRuntime().exec(cmd);
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        });
        writeLogThread.start();
    }

    /**
     * The call is skipped silently before start. Callers gate on mLogToFile, but this method
     * checks only the thread.
     */
    public void addLogToFile(String tag, int type, String message, Throwable tr)
    {
        if (mLogToFileThread != null) {
            mLogToFileThread.addToLog(formatLog(tag, type, message, tr));
        }
    }

    private String formatLog(String tag, int type, String message, Throwable tr)
    {
        String logText = "";

        // log a more detailed log entry including date-time, pid:tid, tag (log type) and the message
        Date dtNow = Calendar.getInstance().getTime();

        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps digits fixed regardless of device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        String dateToText = sdf.format(dtNow);
        int pid = android.os.Process.myPid();
        long tid = Thread.currentThread().getId();
        // When the thread id is 1, the pid is reported instead, which matches how logcat shows the
        // main thread.
        if (tid == 1) {
            // the value for the main thread is improper, so try getting it again from the process ID
            tid = pid;
        }

        String stackTrace = "";

        if (tr != null) {
            // report this kind of entry
            stackTrace = Log.getStackTraceString(tr);

            // Falling back to getMessage may yield null, and the string concatenation below then
            // appends the text "null".
            if (StringUtils.isEmpty(stackTrace)) {
                // we got an exception instance, but no stack trace, so just pass the message
                stackTrace = tr.getMessage();
            }

            stackTrace += "\n";
        }


        // An example entry is "[ 03-14 09:26:53.589 1234:1234 I/Tag ]", followed by the message
        // line and then the trace or an empty line.
        logText = String.format(Locale.US, "[ %1$s %2$d:" + "%3$d %4$s/%5$s ]\n%6$s\n%7$s\n",
                dateToText, pid, tid, getLevelChar(type), tag, message, stackTrace);

        return logText;
    }

    private String getLevelChar(int logLevel)
    {
        String logLevelIndicator = "";

        switch(logLevel) {
            case Log.ASSERT:
                logLevelIndicator = "A";
                break;
            case Log.ERROR:
                logLevelIndicator = "E";
                break;
            case Log.WARN:
                logLevelIndicator = "W";
                break;
            case Log.INFO:
                logLevelIndicator = "I";
                break;
            case Log.DEBUG:
                logLevelIndicator = "D";
                break;
            // Level 1 has no android.util.Log constant, so it gets its own letter. VERBOSE and any
            // unknown level both fall to "V".
            case ILog.LOG_EXTREME:
                // extreme (below verbose level) definition represented with Z
                logLevelIndicator = "Z";
                break;
            default:
                logLevelIndicator = "V";
                break;
        }

        return logLevelIndicator;
    }
}
