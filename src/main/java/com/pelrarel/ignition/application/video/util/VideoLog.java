/*
 * Writes timestamped video log lines to a database record keyed by the current trigger SID. When
 * detailed logging is on, the same lines also go to a rotating text file under a fixed Logs
 * folder. It also hands out an appending writer for a separate FTP log. Each file write first
 * calls checkFolderAndFile, which creates the folder and file, rotates the file once it passes the
 * size cap, and opens the shared static writer. writeLogToFile then writes one CRLF-terminated
 * line and always closes and clears that writer, so every call reopens the file.
 */
package com.pelrarel.ignition.application.video.util;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.video.common.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoLog {
    private static final String LOG_TAG = "VideoLog";
    private static final String LOG_FILE_PATH = Constants.SDCARD_ROOT_PATH + "Dorderix/" + "XRS/Logs";
    /**
     * Rotation threshold in bytes, 100 * 1024 = 102400; a file is rotated only once its length is
     * strictly greater than this.
     */
    private static final int MAX_LOG_FILE_SIZE = 100 * 1024;
    private static final String VIDEO_LOG_NAME = "Video";
    private static final String FTP_LOG_NAME = "FTP";
    /**
     * Rotation keeps at most this many files per log name: the live file plus numbered copies 1 to
     * 9.
     */
    private static final int MAX_LOG_FILE_COUNT = 10;
    /**
     * Shared by checkFolderAndFile, which opens it when null, and writeLogToFile, which closes and
     * nulls it after each write.
     */
    private static FileWriter mLogFileWriter;

    public static void writeLogToLocalFile(String text) {
        writeLogToFile(VIDEO_LOG_NAME, text);
    }

    /**
     * Get the file writer of FTP service log file.
     *
     * @return the print writer instance, or null if it could not be created.
     */
    public static PrintWriter getFTPLogFileWriter() {
        // Unlike the video log, this path never creates the log folder; if the folder is missing,
        // createNewFile throws, the stack trace is printed and null is returned. The returned
        // writer is not kept here, so the caller must close it.
        File logFile = new File(LOG_FILE_PATH + File.separator + FTP_LOG_NAME + ".log");
        PrintWriter ftpLogFileWriter = null;
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            ftpLogFileWriter = new PrintWriter(new FileWriter(logFile, true));
        } catch (Exception e) {
            CommonUtils.printStackTrace(e);
        }
        return ftpLogFileWriter;
    }

    /**
     * Text "start" becomes "<yyyy-MM-dd HH:mm:ss>==>start" in local time with US digits; the
     * trigger SID is narrowed to int before saving.
     */
    static void saveToDatabase(String text) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        String log = dateFormat.format(date) + "==>" + text;
        VideoDatabaseHelper.getInstance().saveVideoLog((int) CommonUtils.getCurrentTriggerSID(), log);
        if (IgnitionGlobals.getShowDetailedLogFlag()) {
            writeLogToLocalFile(log);
        }
    }

    /**
     * IO and other failures are only logged at info level and never rethrown, so a failed write
     * does not reach the caller.
     */
    private static void writeLogToFile(String fileName, String text) {
        try {
            checkFolderAndFile(fileName);

            if (mLogFileWriter != null) {
                mLogFileWriter.write(text + "\r\n");
                mLogFileWriter.flush();
            }
        } catch (IOException e) {
            Logger.get().i(LOG_TAG, "IOException when writing log file: " + e.getMessage());
        } catch (Exception e) {
            Logger.get().i(LOG_TAG, "Exception when writing log file: " + e.getMessage());
        } finally {
            try {
                if (mLogFileWriter != null) {
                    mLogFileWriter.close();
                }
            } catch (Exception e) {
                Logger.get().i(LOG_TAG, "IOException when closing log file: " + e.getMessage());
            } finally {
                // Clearing the field makes the next checkFolderAndFile open a new writer on the
                // current file, which matters after rotation has renamed the old one.
                mLogFileWriter = null;
            }

        }
    }

    private static void checkFolderAndFile(String fileName) throws IOException {
        File folder = new File(LOG_FILE_PATH);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File logFile = new File(LOG_FILE_PATH + File.separator + fileName + ".log");
        if (!logFile.exists()) {
            logFile.createNewFile();
        }

        // Rotate the log files once the current one grows too large
        if (logFile.length() > MAX_LOG_FILE_SIZE) {
            // Splits at the last dot: "Video.log" gives base "Video" and extension ".log"; a name
            // without a dot keeps an empty extension.
            String logFileName = logFile.getName();
            int dotIndex = logFileName.lastIndexOf(".");
            String logFileNameWithoutExt;
            if (dotIndex >= 0) {
                logFileNameWithoutExt = logFileName.substring(0, dotIndex);
            } else {
                logFileNameWithoutExt = logFileName;
            }
            String logFileExt = "";
            if (dotIndex >= 0) {
                logFileExt = logFileName.substring(dotIndex);
            }
            // Runs from oldest to newest so each target name has already moved on: i = 8 renames
            // Video8.log to Video9.log, down to i = 0, which renames Video.log to Video1.log.
            for (int i = MAX_LOG_FILE_COUNT - 2; i >= 0; i--) {
                File fileToRename = new File(LOG_FILE_PATH, logFileNameWithoutExt + (i == 0 ? "" : String.valueOf(i)) + logFileExt);
                if (fileToRename.exists()) {
                    fileToRename.renameTo(new File(LOG_FILE_PATH, logFileNameWithoutExt + String.valueOf(i + 1) + logFileExt));
                }
            }
        }

        // After rotation, logFile no longer exists on disk; FileWriter in append mode creates it
        // again, empty.
        if (mLogFileWriter == null) {
            mLogFileWriter = new FileWriter(logFile, true);
        }
    }

}
