/*
 * Runs a background thread that collects log lines from any thread in a concurrent queue and
 * appends them to a log file named by LogConfigUtils, waking about once a second or when told to
 * exit. The configuration is loaded inside run(), and the caller learns its level, syslog flag and
 * tags through the callback before anything is written. On each pass, after writing, one file is
 * moved from the old XRS/Logs folder on external storage into the app's scoped Logs folder. When
 * that old folder is empty, the old XRS and .XRS folders are removed, unless the debug, url or
 * devsess.json files remain. Call start(), feed lines with addToLog(), and call exit() to stop.
 */
package com.dorderix.logger;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccessXRS;
import com.dorderix.utility.contract.action.IAction3;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Internal thread for logging data.
 *
 */
class LogToFileThread extends Thread {
    /**
     * Used to identify class in log
     */
    private static final String LOG_TAG = LogToFileThread.class.getSimpleName();

    /**
     * LogConfigUtils instance
     */
    private LogConfigUtils mLogConfigUtils = null;

    /**
     * Used to sync access flag
     */
    private final Object mWaitForExit = new Object();

    /**
     * If true, logger thread will exit
     */
    private volatile boolean mExit = false;

    /**
     * Contains log messages to be written
     */
    private final Queue<String> mLogInfoLines = new ConcurrentLinkedQueue<>();

    /**
     * Receives the logging level, the syslog debugging flag and the set of tags to log, once, from
     * run().
     */
    private final IAction3<Integer, Boolean, Set<String>> mInitializeComplete;
    private final Context mContext;

    /**
     * Constructor
     *
     * @param onLogCompleted callback to the logger once the log configuration has been loaded in run()
     */
    public LogToFileThread(IAction3<Integer, Boolean, Set<String>> onLogCompleted, Context context) {
        this.mInitializeComplete = onLogCompleted;
        this.mContext = context;
    }

    /**
     * Clears the exit flag under the same lock that exit() uses, so the loop in run() sees it as
     * false.
     */
    @Override
    public synchronized void start() {
        synchronized (mWaitForExit) {
            mExit = false;
        }
        super.start();
    }

    /**
     * Internal thread will exit
     */
    public void exit() {
        // Setting the flag and notifying while holding the lock wakes a run() that is waiting, so
        // it stops without waiting out its one-second timeout.
        synchronized (mWaitForExit) {
            mExit = true;
            mWaitForExit.notify();
        }

        try {
            // Waits at most 2000 ms for the final write pass; if that pass takes longer, exit()
            // returns while the thread is still running.
            join(2000);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "exit(): " + Log.getStackTraceString(e));
        }
    }

    /**
     * Add the string to the log queue
     *
     * @param logInfoLine string to add to the queue
     */
    public void addToLog(String logInfoLine) {
        // Any thread may enqueue without locking. Lines are written exactly as given, with no
        // newline added, on the next pass of logToFile().
        mLogInfoLines.add(logInfoLine);
    }

    @Override
    public void run() {
        super.run();

        // The configuration is read on this thread, and the callback fires before the first write
        // pass.
        mLogConfigUtils = LogConfigUtils.getInstance(mContext);
        mInitializeComplete.call(mLogConfigUtils.getLoggingLevel(),
                mLogConfigUtils.isSysLogDebuggingEnabled(),
                mLogConfigUtils.getTagsToLog());

        // The flag is checked again inside the lock, so the thread never starts waiting after
        // exit() has already notified. After exit(), one more logToFile() pass still runs, which
        // writes the lines still queued.
        while (!mExit) {
            try {
                synchronized (mWaitForExit) {
                    if (!mExit) {
                        mWaitForExit.wait(1000);
                    }
                }
                logToFile();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "run()" + Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Writes strings to file
     */
    private void logToFile() {
        FileOutputStream fileOutputStream = null;
        BufferedWriter bufferedWriter = null;

        try {

            // Update the timestamp on the log file name
            mLogConfigUtils.generateFileTimestamp();

            // The name is read after the timestamp is refreshed, so each pass writes to whatever
            // file the configuration names at that moment.
            String strFileName = mLogConfigUtils.getLogFile();
            File logFile = new File(strFileName);
            // Opened in append mode, so earlier content in the file is kept.
            fileOutputStream = new FileOutputStream(logFile, true);

            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            // Drains the queue until poll() returns null, so lines added while this loop runs are
            // also written in this pass.
            String outputString = mLogInfoLines.poll();
            while (outputString != null) {
                bufferedWriter.write(outputString);
                outputString = mLogInfoLines.poll();
            }

                /* move a log file left in the old external storage folder to the scoped folder */
            File files = new File(Environment.getExternalStorageDirectory(), "XRS/Logs/");
            FileInputStream fis = null;
            // On Android Q and later, the old folder is reached through StorageAccessXRS, and only
            // when its permission is granted.
            if (PermissionUtils.isAndroidQOrGreater() && files.exists()) {
                final StorageAccessXRS storageAccessXRS = new StorageAccessXRS(mContext, "XRS");
                if (storageAccessXRS.hasStorageAccessPermission()) {
                    List<String> listOfFiles = storageAccessXRS.getListOfFilesInDirectory();
                    // With no old logs left, XRS is deleted unless debug.xml or url.xml exists,
                    // and .XRS is deleted unless devsess.json exists.
                    if (listOfFiles.isEmpty()) {
                        File debugFile = new File(Environment.getExternalStorageDirectory() + "/XRS/debug.xml");
                        File configFile = new File(Environment.getExternalStorageDirectory() + "/.XRS/devsess.json");
                        File urlFile = new File(Environment.getExternalStorageDirectory() + "/XRS/url.xml");
                        if (!debugFile.exists() && !urlFile.exists()) {
                            storageAccessXRS.deleteXRSDirectory();
                        }
                        if (!configFile.exists()) {
                            new StorageAccessXRS(mContext, ".XRS").deleteXRSDirectory();
                        }
                    } else {
                        // Only the first listed file is handled per pass, so with three old logs
                        // the migration takes three passes, about three seconds. If a file of that
                        // name already exists in the scoped folder, nothing is copied or deleted.
                        String fileName = listOfFiles.get(0);
                        File mFile = new File(PermissionUtils.getScopedFolder(mContext, "/Logs"), fileName);
                        if (!mFile.exists()) {
                            ParcelFileDescriptor fileDescriptor = storageAccessXRS.getReadFileDescriptor("Logs/", fileName, false);
                            fis = new FileInputStream(fileDescriptor.getFileDescriptor());
                            if (!mFile.exists()) {
                                mFile.createNewFile();
                            }
                            fileOutputStream = new FileOutputStream(mFile);
                            int count;
                            // Copies in blocks of up to 40000 bytes until read() returns -1.
                            byte[] buff = new byte[40000];
                            while ((count = fis.read(buff)) != -1) {
                                fileOutputStream.write(buff, 0, count);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            // The source is removed only after the copy has been flushed and
                            // closed.
                            storageAccessXRS.deleteFile(fileName, "Logs/");
                        }
                    }
                }

            } else if (PermissionUtils.isAndroidKitKatOrGreater() && files.exists()) {
                // Before Q, the folder is listed directly. A null result means it could not be
                // read, and then neither branch runs.
                String[] listOfFiles = files.list();
                if (listOfFiles != null && listOfFiles.length == 0) {
                    //delete the old XRS folders if no logs, debug, url or devsess.json files remain.
                    File debugFile = new File(Environment.getExternalStorageDirectory() + "/XRS/debug.xml");
                    File urlFile = new File(Environment.getExternalStorageDirectory() + "/XRS/url.xml");
                    File oldConfigFile = new File(Environment.getExternalStorageDirectory() + "/.XRS/devsess.json");
                    // All three files must be absent before both the XRS and .XRS trees are
                    // deleted.
                    if (!debugFile.exists() && !urlFile.exists() && !oldConfigFile.exists()) {
                        File oldFileDirectory = new File(Environment.getExternalStorageDirectory(), "XRS");
                        File oldConfigFileDirectory = new File(Environment.getExternalStorageDirectory() + "/.XRS/");
                        recursiveDelete(oldFileDirectory);
                        recursiveDelete(oldConfigFileDirectory);
                    }
                } else if (listOfFiles != null && listOfFiles.length > 0) {
                    // As in the Q branch, one file is moved per pass.
                    final String fileName = listOfFiles[0];
                    String oldFileLocation = Environment.getExternalStorageDirectory() + "/XRS/Logs/";
                    File mFile = new File(PermissionUtils.getScopedFolder(mContext, "/Logs"), fileName);

                    if (!mFile.exists()) {
                        fis = new FileInputStream(oldFileLocation + fileName);
                        if (!mFile.exists()) {
                            mFile.createNewFile();
                        }
                        fileOutputStream = new FileOutputStream(mFile);

                        int count;
                        byte[] buff = new byte[40000];
                        while ((count = fis.read(buff)) != -1) {
                            fileOutputStream.write(buff, 0, count);
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        // The old copy is deleted only after the new file has been written and
                        // closed.
                        new File(oldFileLocation + fileName).delete();
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "logToFile()" + Log.getStackTraceString(ex));
        } finally {
            // Closing the writer flushes the buffered log lines into the log file. Because this
            // happens in finally, those lines are written even when the migration step throws.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException ioException) {
                    Log.e(LOG_TAG, "logToFile()" + Log.getStackTraceString(ioException));
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioException) {
                    Log.e(LOG_TAG, "logToFile()" + Log.getStackTraceString(ioException));
                }
            }
        }
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete() does
     * not remove a non-empty directory. A path that does not exist returns at once.
     */
    private void recursiveDelete(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
                return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                    recursiveDelete(child);
            }
        }
            fileOrDirectory.delete();
    }

}
