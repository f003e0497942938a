/*
 * Singleton that deletes log files chosen by LogConfigUtils: either every log file or only those
 * beyond the retained maximum. startLogsetPruning guards the pass with an atomic flag, so
 * overlapping calls return at once instead of waiting. The run flag and current UploadFile are
 * plain holders that other code sets and reads.
 */
package com.pelrarel.ignition.application.logfile;

import android.os.Build;

import com.dorderix.container.Logger;
import com.dorderix.logger.LogConfigUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.logfile.entity.UploadFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogFileManager {

    private static final String LOG_TAG = LogFileManager.class.getSimpleName();
    private static final int MAX_ERRORS_ALLOWED = 3;
    private static final int MAX_DELETION_ATTEMPTS = 3;
    /**
     * Reset in startLogsetPruning's finally block, so a pass that throws still allows later
     * passes.
     */
    private final AtomicBoolean isPruningInProgress = new AtomicBoolean(false);

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile LogFileManager mInstance;
    private boolean mCanRun = false;
    private UploadFile mUploadFile;
    private final LogConfigUtils logConfigUtils;

    private LogFileManager() {
        logConfigUtils = LogConfigUtils.getInstance(IgnitionApp.getContext());
    }

    public static LogFileManager getInstance() {
        if (mInstance == null) {
            synchronized (LogFileManager.class) {
                if (mInstance == null) {
                    mInstance = new LogFileManager();
                }
            }
        }
        return mInstance;
    }

    public boolean canRun() {
        return mCanRun;
    }

    public void setCanRun(boolean mCanRun) {
        this.mCanRun = mCanRun;
    }

    public UploadFile getLogFile() {
        return mUploadFile;
    }

    public void setLogFile(UploadFile uploadFile) {
        this.mUploadFile = uploadFile;
    }

    public void startLogsetPruning(boolean runAll) {
        if (!isPruningInProgress.compareAndSet(false, true)) {
            Logger.get().w(LOG_TAG, "Pruning process already in progress. Skipping new request.");
            return;
        }

        try {
            pruneLogset(runAll);
        } finally {
            isPruningInProgress.set(false);
            Logger.get().d(LOG_TAG, "Pruning process completed.");
        }
    }


    private void pruneLogset(boolean runAll)  {
        Logger.get().d(LOG_TAG, "Starting log pruning process.");

        // runAll selects getLogFiles(false); otherwise only the files beyond the configured
        // maximum are removed.
        File[] filesArray = runAll ?
                logConfigUtils.getLogFiles(false) :
                logConfigUtils.getLogFilesBeyondMax();

        if (filesArray == null || filesArray.length == 0) {
            Logger.get().d(LOG_TAG, "No log files to remove. Skipping pruning process.");
            return;
        }

        int errorCount = 0;

        for (File file : filesArray) {
            int attemptCount = 0;
            boolean isFileDeleted = false;
            // Each file gets up to three attempts. A file that is already gone returns false from
            // both deleteIfExists and delete, so it uses all three attempts and counts as an
            // error.
            while (attemptCount < MAX_DELETION_ATTEMPTS && !isFileDeleted) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        isFileDeleted = Files.deleteIfExists(file.toPath());
                    } else {
                        isFileDeleted = file.delete();
                    }
                } catch (IOException e) {
                    Logger.get().e(LOG_TAG, "Error deleting log file: " + file.getName() + ", Attempt: " + (attemptCount + 1), e);
                }
                catch (Exception e){
                    Logger.get().e(LOG_TAG, "Error deleting log file: " + file.getName() + ", ",e);
                    break;
                }
                attemptCount++;
            }

            if (!isFileDeleted) {
                errorCount++;
                // Stop deletion if the maximum number of errors is reached
                if (errorCount >= MAX_ERRORS_ALLOWED) {
                    Logger.get().e(LOG_TAG, "Too many errors during log file pruning. Aborting process.");
                    return;
                }
            }
        }
    }


}
