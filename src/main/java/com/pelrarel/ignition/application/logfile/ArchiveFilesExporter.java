/*
 * Queues WorkManager one-time requests that export archived log files, either one named file or
 * every file in the LogArchive folder whose timestamp in its file name falls within a date range.
 * For a range that reaches the present, current logs are zipped first so the new archive can be
 * matched. The matching files are chained into one WorkContinuation so their requests run one
 * after another. A shared instance comes from getInstance, though the public constructor also
 * allows others.
 */
package com.pelrarel.ignition.application.logfile;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.dorderix.busevents.contract.application.LogSetCompleted;
import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.logger.LogFileArchiver;
import com.pelrarel.ignition.session.DeviceSession;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Exports archive files through WorkManager requests. Singleton Class
 */
public class ArchiveFilesExporter{

    private static final String LOG_TAG = "ArchiveFilesExporter";
    /**
     * Created on the first getInstance call; the context given then is kept and later contexts are
     * ignored.
     */
    private static ArchiveFilesExporter mInstance;
    private final Context mContext;
    private final WorkManager mWorkManager;

    /**
     * Parses the 14-digit timestamp that getFileCreatedTime cuts from between the first underscore
     * and the first dot of a file name.
     */
    private final DateFormat mDateFormat;

    public ArchiveFilesExporter(Context context) {
        mContext = context;
        mWorkManager = WorkManager.getInstance(context);
        mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    public static synchronized ArchiveFilesExporter getInstance(Context context){
        if(mInstance == null){
            mInstance = new ArchiveFilesExporter(context);
        }
        return mInstance;
    }

    public void exportArchiveFile(String archiveFileName, LogSetCompleted.ArchiveTriggerType archiveTriggerType) {
        OneTimeWorkRequest oneTimeRequest = ExportArchiveFilesWorker.createOneTimeRequest(
            archiveFileName, archiveTriggerType);
        // Enqueued on its own, not chained to other export requests.
        mWorkManager.enqueue(oneTimeRequest);
    }

    public void exportMultipleArchiveFiles(final DTDateTime startDate, final DTDateTime endDate, LogSetCompleted.ArchiveTriggerType archiveTriggerType) {

        final File[] files = fetchArchiveFiles(startDate, endDate);
        // Null means listing failed or an exception was caught in fetchArchiveFiles; both cases
        // only log.
        if (files == null || files.length == 0) {
            Logger.get().z(LOG_TAG, "Archive files are unavailable for export to server");
        } else {
            sendArchivesToFTPServer(files, archiveTriggerType);
        }
    }

    /**
     * For files A, B and C this builds beginWith(A).then(B).then(C), so each request waits for the
     * previous one; the order is whatever listFiles returned.
     */
    private void sendArchivesToFTPServer(File[] archivesFiles, LogSetCompleted.ArchiveTriggerType archiveTriggerType) {
        OneTimeWorkRequest oneTimeRequest;
        WorkContinuation workContinuation = null;
        for (File file : archivesFiles) {
            oneTimeRequest = ExportArchiveFilesWorker.createOneTimeRequest(file.getName(), archiveTriggerType);
            if (workContinuation == null) {
                workContinuation = mWorkManager.beginWith(oneTimeRequest);
            } else {
                workContinuation = workContinuation.then(oneTimeRequest);
            }
        }

        // Null only when the array was empty, which exportMultipleArchiveFiles already rules out.
        if (workContinuation != null) {
            Logger.get().d(LOG_TAG, "sendArchivesToServer(): Exporting files to server");
            workContinuation.enqueue();
        }
    }

    /**
     * Fetches the archive files whose created time lies within the given date range.
     */
    private File[] fetchArchiveFiles(final DTDateTime startDate,
                                                             final DTDateTime endDate) {
        File[] files = null;
        try {
            DTDateTime nowInMobileTimezone = DTDateTime.nowOnMobileLocal();
            // Zipping happens before listing so an archive made now falls inside the filtered
            // range.
            if (endDate.isGreaterEqDate(nowInMobileTimezone, 0)) {
                // Zip the current logs when the range reaches today
                LogFileArchiver.getInstance(mContext).performZipOperation(DeviceSession.getInstance().getDeviceId(), true);
            }

            String archivesDirPath = PermissionUtils.getScopedFolder(mContext, "/LogArchive").getAbsolutePath();
            File dir = new File(archivesDirPath);
            files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fname) {
                    DTDateTime fileCreatedTime = getFileCreatedTime(fname);
                    // Both ends of the range are inclusive.
                    return fileCreatedTime.isGreaterEqDate(startDate, 0) &&
                        fileCreatedTime.isLessEqDate(endDate, 0);
                }
            });
            if (files == null || files.length == 0) {
                Logger.get().d("fetchArchiveFiles ", "files empty");
            } else {
                Logger.get().d("fetchArchiveFiles ", "upload files size " + files.length);
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "fetchArchiveFiles: ", e);
        }

        return files;
    }

    /**
     * For a name like log_yyyyMMddHHmmss.zip the text between the first underscore and first dot
     * is parsed; a name without a dot makes substring throw here, outside the try, and that
     * exception ends fetchArchiveFiles with null.
     */
    private DTDateTime getFileCreatedTime(String fileName) {
        int pointIndex = fileName.indexOf('.');
        int underScoreIndex = fileName.indexOf('_');
        String formattedFileName = fileName.substring(underScoreIndex + 1, pointIndex);
        try {
            Date date = mDateFormat.parse(formattedFileName);
            if (date != null) {
                return new DTDateTime(date);
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "getFileCreatedTime():  exception ", e);
        }

        // A name that does not parse counts as created now, so it only matches a range that
        // includes the present.
        return DTDateTime.nowOnMobileLocal();
    }
}
