/*
 * Builds a zip archive of the log files inside the log archive directory, named from the device ID
 * and a local timestamp. performZipOperation derives the name, gets the target path and the list
 * of log files from LogConfigUtils, and calls zipFiles, returning the archive's file name or null
 * when there was nothing to zip. zipFiles streams each source file into its own zip entry, and any
 * failure is rethrown wrapped so the calling worker can decide whether to retry. Because archives
 * are written to the directory that LogArchivePruner cleans, they later fall under its retention
 * and size rules.
 */
package com.pelrarel.ignition.logger;

import android.content.Context;

import com.dorderix.container.Logger;
import com.dorderix.logger.LogConfigUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFileArchiver {
    /**
     * The shared instance keeps the context from the first getInstance call, and contexts passed
     * to later calls are ignored.
     */
    private static LogFileArchiver mInstance = null;
    private final static String LOG_TAG = LogFileArchiver.class.getSimpleName();
    private final Context mContext;
    /**
     * 64 KiB serves as both the input stream's buffer size and the size of each copy chunk.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final String TIMESTAMP_SEPARATOR = "_";
    public static final String ZIP_FILE_EXTENSION = ".zip";
    /**
     * The timestamp runs from year to seconds in 14 digits, so names have one-second resolution.
     */
    public static final String ZIP_FILE_FORMAT_TIMESTAMP = "yyyyMMddHHmmss";

    public LogFileArchiver(Context context) {
        mContext = context;
    }

    /**
     * synchronized makes the null check and construction one step, so concurrent callers get the
     * same instance.
     */
    public static synchronized LogFileArchiver getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LogFileArchiver(context);
        }
        return mInstance;
    }

    public void zipFiles(final String zipFileFullPath, final File[] sourceFiles) throws Exception {
        Logger.get().z(LOG_TAG, "execute(): begin zipFiles");
        PerformanceTimer perfTimer = new PerformanceTimer();
        perfTimer.start();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(zipFileFullPath);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            for (File file : sourceFiles) {
                byte[] buffer = new byte[BUFFER_SIZE];
                String filePath = file.getPath();
                // Only the part after the last '/' becomes the entry name, so the archive is flat.
                // For example, logs/a/app.log is stored as app.log.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                FileInputStream fileInputStream = new FileInputStream(filePath);
                BufferedInputStream inputBufferReader = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
                ZipEntry zipEntry = new ZipEntry(fileName);
                // The entry keeps the source file's modification time instead of the time it was
                // zipped.
                zipEntry.setTime(file.lastModified());
                zipOutputStream.putNextEntry(zipEntry);
                int count;
                // read returns up to BUFFER_SIZE bytes, or -1 at end of file, and only count bytes
                // are written so the last, shorter chunk is not padded.
                while ((count = inputBufferReader.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    zipOutputStream.write(buffer, 0, count);
                }
                inputBufferReader.close();
            }
            //close zip stream to zip the file otherwise the zip file will remain 0 kb
            zipOutputStream.close();
        } catch (Exception e) {
            // The original exception becomes the cause of the new one, so LogArchiveWorker's catch
            // sees it and can schedule a retry.
            Logger.get().e(LOG_TAG,"zipFiles Exception: " , e);
            //wrap and rethrow the exception so the worker can handle it
            throw new Exception(e);
        }
        String strFormat = "end zipFiles : Processing time: $%.4f seconds";
        // Locale.US keeps the decimal point fixed, and the elapsed time is shown to four decimal
        // places.
        String message = String.format(Locale.US, strFormat, perfTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().z(LOG_TAG, message);
    }

    public String performZipOperation(String deviceId, boolean includeActiveLogFile) throws Exception {
        // The name is fixed from the current time before the file list is read, so it marks when
        // the operation started.
        String exportFileName = generateExportFileName(deviceId);
        LogConfigUtils mLogConfigUtils = LogConfigUtils.getInstance(mContext);
        String zipFilePath = mLogConfigUtils.validateLogPath("/LogArchive") + File.separator + exportFileName + ZIP_FILE_EXTENSION;
        // When includeActiveLogFile is set, LogConfigUtils is asked to include the log file that
        // is currently being written.
        File[] filesToZip = mLogConfigUtils.getLogFiles(includeActiveLogFile);

        // An empty or null list returns null before any zip file is created, which tells the
        // worker to skip its events.
        if (filesToZip == null || filesToZip.length == 0) {
            Logger.get().d(LOG_TAG, "zipFiles Exception: filesToZip is empty");
            return null;
        }
        Logger.get().d(LOG_TAG, "zipFiles perform");
        zipFiles(zipFilePath, filesToZip);
        // Only the file name with its extension is returned, not the full path, and the worker
        // passes it unchanged to the export event.
        return exportFileName + ZIP_FILE_EXTENSION;
    }

    private String generateExportFileName(String deviceId) {
        final SimpleDateFormat timeFormat = new SimpleDateFormat(ZIP_FILE_FORMAT_TIMESTAMP, Locale.US);
        // The time comes from DTDateTime's local mobile clock rather than new Date(), so the name
        // follows that library's notion of local time.
        final Date localActualDatetime = new Date(DTDateTime.nowOnMobileLocal().getTime());
        return deviceId + TIMESTAMP_SEPARATOR + timeFormat.format(localActualDatetime);
    }


}
