/*
 * Deletes files from the log archive directory, oldest by modification time first, until the
 * remaining files are both inside the retention period and within the storage limit. A single
 * shared instance reads both limits from the setting module. startArchivePruning claims an atomic
 * flag, so a call made while a pass is running is skipped rather than queued. The pass sorts the
 * files, sums their sizes, then walks them through shouldDeleteFile and deleteFileWithRetries,
 * updating the running total as it goes.
 */
package com.pelrarel.ignition.logger;

import android.content.Context;
import android.os.Build;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.logger.LogConfigUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogArchivePruner {

    /**
     * Each file gets up to three delete attempts before it counts as one error.
     */
    private static final int MAX_DELETION_ATTEMPTS = 3;
    /**
     * The pass stops after three files that could not be deleted, not after three failed attempts.
     */
    private static final int MAX_ERRORS_ALLOWED = 3;
    private final SettingModule mSettingModule;
    private final LogConfigUtils mLogConfigUtils;
    /**
     * volatile is what lets the double-checked locking in getInstance hand other threads a fully
     * built instance.
     */
    private static volatile LogArchivePruner mInstance = null;
    private final AtomicBoolean isPruningInProgress = new AtomicBoolean(false);
    private static final String LOG_TAG = LogArchivePruner.class.getSimpleName();

    /**
     * The settings and log config are resolved once here, so Config and the Container must already
     * be set up before the first getInstance call.
     */
    private LogArchivePruner() {
        mSettingModule = Config.getInstance().getSettingModule();
        mLogConfigUtils = LogConfigUtils.getInstance(Container.getInstance().resolve(Context.class));
    }

    /**
     * The first null check avoids taking the lock once the instance exists, and the second stops
     * two racing threads from each building one.
     */
    public static LogArchivePruner getInstance() {
        if (mInstance == null) {
            synchronized (LogArchivePruner.class) {
                if (mInstance == null) {
                    mInstance = new LogArchivePruner();
                }
            }
        }
        return mInstance;
    }

    public void startArchivePruning() {
        // compareAndSet checks and sets the flag in one atomic step, so only one caller can win
        // while a pass runs.
        if (!isPruningInProgress.compareAndSet(false, true)) {
            Logger.get().w(LOG_TAG, "Archive pruning already in progress. Skipping new request.");
            return;
        }

        try {
            pruneArchiveset();
        } finally {
            // Resetting the flag in finally means an exception during pruning cannot leave it
            // stuck, which would make every later request skip.
            isPruningInProgress.set(false);
        }
    }

    private void pruneArchiveset() {
        Logger.get().d(LOG_TAG, "Starting archive pruning process.");
        String logArchiveDir = mLogConfigUtils.validateLogPath("/LogArchive");
        // A null path means there is no usable archive directory, so there is nothing to prune.
        if (logArchiveDir == null){
            return;
        }

        //List the files in the log archive directory
        File[] archiveFiles = new File(logArchiveDir).listFiles();
        // listFiles returns null when the path is not a readable directory, and that case is
        // handled like an empty one.
        if (archiveFiles == null || archiveFiles.length == 0) {
            Logger.get().d(LOG_TAG, "No archive files to prune.");
            return;
        }

        //Sort files to remove the oldest first
        Arrays.sort(archiveFiles, Comparator.comparingLong(File::lastModified));

        // Files last modified before this point, the current local time moved back by the
        // retention setting in days, count as expired.
        DTDateTime thresholdDateTime = DTDateTime.nowOnMobileLocal()
                .getDateOffsetByDays(-mSettingModule.getMobileLogArchiveFileRetentionPeriod())
                .getDayStart(0);
        // The limit is set in megabytes. The cast to long before multiplying keeps large settings
        // from overflowing int. For example, 3000 MB becomes 3,145,728,000 bytes.
        long storageLimitBytes = (long) mSettingModule.getMobileLogArchiveFileStorageLimit() * 1024 * 1024;

        // Only regular files add to this total, but every entry in the array is still visited by
        // the loop below.
        long totalLogFileSize = calculateTotalSize(archiveFiles);
        int errorCount = 0;

        for (File file : archiveFiles) {
            // The array is sorted oldest first, so the first file that is neither expired nor
            // needed to get under the limit ends the pass. For example, with a 10 MB limit and
            // three recent files of 3, 4 and 5 MB, the 3 MB file is deleted, the total falls to 9
            // MB, and the loop stops.
            if (!shouldDeleteFile(file, totalLogFileSize, thresholdDateTime, storageLimitBytes)) {
                break;
            }

            // The size is read before deleting because length() reports 0 once the file is gone.
            long deletedSize = file.length();
            if (deleteFileWithRetries(file)) {
                // The total shrinks only on success, so a file that could not be deleted keeps
                // counting and newer files may still be removed for size.
                totalLogFileSize -= deletedSize;
            } else {
                errorCount++;
                if (errorCount >= MAX_ERRORS_ALLOWED) {
                    Logger.get().e(LOG_TAG, "Too many errors during pruning. Aborting process.");
                    break;
                }
            }
        }

        Logger.get().d(LOG_TAG, "Archive pruning process completed.");
    }

    private boolean shouldDeleteFile(File file, long totalLogFileSize, DTDateTime thresholdDateTime, long storageLimitBytes) {
        // Either condition is enough: the file is older than the threshold, or the total is still
        // over the limit.
        return thresholdDateTime.isGreater(new DTDateTime(file.lastModified())) || totalLogFileSize > storageLimitBytes;
    }

    private boolean deleteFileWithRetries(File file) {
        for (int attempt = 1; attempt <= MAX_DELETION_ATTEMPTS; attempt++) {
            try {
                // On API 26 and above, Files.deleteIfExists reports a failure as an IOException
                // with a cause, and returns false if the file is already missing. Older versions
                // only get the boolean from File.delete.
                boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Files.deleteIfExists(file.toPath()) : file.delete();
                if (result) {
                    return true;
                }
            } catch (IOException e) {
                // An IOException is logged with its attempt number, and the loop tries again.
                Logger.get().e(LOG_TAG, "Exception while deleting file: " + file.getName() + " (Attempt " + attempt + ")", e);
            } catch (Exception e) {
                Logger.get().e(LOG_TAG, "Error deleting log file: " + file.getName() + ", ", e);
                // Any other exception ends the retries at once.
                return false;
            }
        }
        // Reached when every attempt returned false or threw an IOException.
        return false;
    }

    private long calculateTotalSize(File[] files) {
        long totalSize = 0;
        for (File file : files) {
            // isFile excludes subdirectories and entries that no longer exist.
            if (file.isFile()) {
                totalSize += file.length();
            }
        }
        return totalSize;
    }
}
