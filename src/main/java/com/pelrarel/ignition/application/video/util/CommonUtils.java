/*
 * Static helpers that write to the video log database, measure free storage, delete files
 * recursively and hold one process-wide trigger SID. printLog is where all logging ends up.
 * printExceptionLog and printStackTrace turn their input into text and pass it to printLog. Any
 * failure inside printLog is swallowed, so logging never throws back into callers. The trigger SID
 * is a single static value shared by every caller, and clearTriggerSID resets it to the -999
 * default.
 */
package com.pelrarel.ignition.application.video.util;

import android.os.StatFs;

import com.dorderix.utility.PermissionUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtils {

    /**
     * -999 marks that no trigger SID is set. The current value starts at it and clearTriggerSID
     * puts it back.
     */
    private static final long DEFAULT_TRIGGER_SID = -999;

    private static long CURRENT_TRIGGER_SID = -999;


    public static void printExceptionLog(Exception e, String log) {
        printLog(log);
        printStackTrace(e);
    }

    public static void printLog(String log) {
        try {
            VideoLog.saveToDatabase(log);
        } catch (Exception e) {
            // logging must never break the caller
        }
    }

    /**
     * Renders the full trace, including causes, into an in-memory buffer and logs it as one
     * string. Every error, even while closing the writers, is ignored, so a failure here leaves no
     * log entry.
     */
    public static void printStackTrace(Throwable e) {
        PrintWriter printWriter = null;
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            printLog(writer.toString());
        } catch (Exception ex) {
            // ignored
        } finally {
            try {
                if (printWriter != null) {
                    printWriter.close();
                }

                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e2) {
                // ignored
            }
        }
    }

    /**
     * Free space in KB on the volume that holds the app's root folder. It multiplies available
     * blocks by block size, then divides by 1024. For example, 1,000,000 blocks of 4096 bytes give
     * 4,000,000.
     */
    public static long getAvailableMemorySize() {
        File localPathDir = PermissionUtils.getFolder("");

        StatFs stat = new StatFs(localPathDir.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / 1024;
    }

    /**
     * Works depth-first: a directory's children are removed before the directory, because a
     * non-empty directory can't be deleted. If listFiles returns null, the resulting exception is
     * caught and only logged.
     */
    public static void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }
                }
                file.delete();
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    public static void clearTriggerSID() {
        CommonUtils.CURRENT_TRIGGER_SID = DEFAULT_TRIGGER_SID;
    }

    public static void setCurrentTriggerSID(long sid) {
        CommonUtils.CURRENT_TRIGGER_SID = sid;
    }

    public static long getCurrentTriggerSID() {
        return CommonUtils.CURRENT_TRIGGER_SID;
    }
}
