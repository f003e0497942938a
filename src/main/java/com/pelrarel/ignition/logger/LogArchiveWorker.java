/*
 * Runs log archiving as WorkManager background work: it zips the log files through
 * LogFileArchiver, then posts cleanup events and, for automatic exports, an export event on the
 * pub/sub bus. createOneTimeRequest turns a trigger type into two boolean input flags, and doWork
 * reads them back. When zipping throws, doWork asks WorkManager to retry with exponential backoff
 * until the run attempt count reaches the retry limit, and then reports failure. getForegroundInfo
 * supplies an ongoing notification with a cancel action for when the work runs in the foreground.
 */
package com.pelrarel.ignition.logger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorderix.busevents.contract.application.ArchiveExport;
import com.dorderix.busevents.contract.application.ArchiveSetCleanup;
import com.dorderix.busevents.contract.application.LogSetCleanup;
import com.dorderix.busevents.contract.application.LogSetCompleted;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.concurrent.TimeUnit;

public class LogArchiveWorker extends Worker {

    /**
     * The two keys are written into the input data by createOneTimeRequest and read back in
     * doWork, so both sides must use the same strings.
     */
    private static final String IS_AUTO_EXPORT_TRIGGER = "isAutoExportTrigger";
    private static final String INCLUDE_ACTIVE_LOGFILE = "includeActiveLogFile";
    /**
     * getRunAttemptCount starts at 0, so exceptions on runs 0, 1 and 2 ask for a retry and the
     * fourth run reports failure.
     */
    private static final int ZIP_RETRY_COUNT = 3;
    /**
     * Every run uses the same ID, so its foreground notification replaces an earlier one rather
     * than adding another.
     */
    private static final int NOTIFICATION_ID = 1236;
    private static final String NOTIFICATION_TITLE = "XRS";
    /**
     * The same channel ID is used to create the channel and to build the notification, so the
     * notification lands on that channel.
     */
    private static final String XRS_CHANNEL_ID = "xrs_channel_id";
    private final IPubSub mPubSub;
    private final Context mContext;
    private final static String LOG_TAG = LogArchiveWorker.class.getSimpleName();

    public LogArchiveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        // The pub/sub bus is taken from the container when the worker is built, before doWork
        // runs.
        mPubSub = Container.getInstance().resolve(IPubSub.class);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        LogFileArchiver logFileArchiver = LogFileArchiver.getInstance(mContext);
        String deviceId = DeviceSession.getInstance().getDeviceId();
        // Both flags default to false when the key is missing from the input data.
        boolean includeActiveLogFile = getInputData().getBoolean(INCLUDE_ACTIVE_LOGFILE, false);
        boolean isAutoExportTrigger = getInputData().getBoolean(IS_AUTO_EXPORT_TRIGGER, false);

        try {
            // A null name means there were no log files to zip; no events are posted in that case
            // and the run still succeeds.
            String exportFileName = logFileArchiver.performZipOperation(deviceId, includeActiveLogFile);
            // Events are posted only after an archive was written: log set cleanup first, then
            // archive cleanup, then the optional export.
            if (exportFileName != null){

                //Emit log set cleanup event
                mPubSub.post(new LogSetCleanup(true));

                //Emit event to clean up old archive files
                mPubSub.post(new ArchiveSetCleanup());

                // Trigger export operation if auto export flag is enabled
                if (isAutoExportTrigger){
                    // The export event always carries ID 1 along with the archive's file name.
                    int exportId = 1;
                    mPubSub.post(new ArchiveExport(exportId, exportFileName,null, null));
                }
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "LogArchiveWorker Exception: ", e);
            // Only exceptions reach this branch, so an empty file list never causes a retry.
            if (getRunAttemptCount() < ZIP_RETRY_COUNT) {
                return ListenableWorker.Result.retry();
            } else {
                return ListenableWorker.Result.failure();
            }
        }
        // Success covers both a written archive and the case where there was nothing to archive.
        return ListenableWorker.Result.success();
    }

    /*
    This static method is responsible for creating a OneTimeWorkRequest instance for the LogArchiveWorker.
    It configures the work request with a retry policy, initial delay,
    input data, and expedited processing options.
    The work request is then used to enqueue the worker to handle the archiving of log files (Driver,Downlink,Auto archive).
     */

    public static OneTimeWorkRequest createOneTimeRequest(LogSetCompleted.ArchiveTriggerType isAutoLogArchiver) {
        // DOWN_LINK_EXPORT and DRIVER_EXPORT include the active log file. AUTO_EXPORT leaves it
        // out but requests an export afterwards. Any other trigger type sets both flags to false.
        boolean includeActiveLogFile = isAutoLogArchiver == LogSetCompleted.ArchiveTriggerType.DOWN_LINK_EXPORT || isAutoLogArchiver == LogSetCompleted.ArchiveTriggerType.DRIVER_EXPORT;
        boolean isAutoExportTrigger = isAutoLogArchiver == LogSetCompleted.ArchiveTriggerType.AUTO_EXPORT;

            // The request starts with no delay and runs expedited, falling back to ordinary work
            // when the expedited quota is used up. Its backoff is exponential from a 10 second
            // base, so retries wait about 10 s, then 20 s, then 40 s.
            return new OneTimeWorkRequest.Builder(LogArchiveWorker.class)
                    .setInitialDelay(0, TimeUnit.SECONDS)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                    .setInputData(new Data.Builder()
                            .putBoolean(INCLUDE_ACTIVE_LOGFILE, includeActiveLogFile)
                            .putBoolean(IS_AUTO_EXPORT_TRIGGER, isAutoExportTrigger)
                            .build())
                    .build();

    }

    /**
     * WorkManager calls this when it needs to run the expedited work as a foreground service, and
     * it must return a notification.
     */
    @NonNull
    public ForegroundInfo getForegroundInfo() {
        return createForegroundInfo(mContext.getString(R.string.settings_diagnostic_archive_log_in_progress));
    }

    private ForegroundInfo createForegroundInfo(String progress) {
        // The cancel action is built from a WorkManager PendingIntent tied to this worker's ID, so
        // tapping it cancels this work request only.
        String cancel = mContext.getString(R.string.btn_cancel);
        // This PendingIntent can be used to cancel the Worker.
        PendingIntent intent = WorkManager.getInstance(mContext)
                .createCancelPendingIntent(getId());

        // Notification channels are required on Android 8.0 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification is posted to it on Android 8.0 and
            // above. Creating a channel that already exists with the same ID does not add a
            // duplicate.
            createChannel();
        }

        // setOngoing keeps the user from swiping the notification away while the archive is being
        // built.
        Notification notification = new NotificationCompat.Builder(mContext, XRS_CHANNEL_ID)
                .setContentTitle(NOTIFICATION_TITLE)
                .setTicker(NOTIFICATION_TITLE)
                .setSmallIcon(R.drawable.logo_ignition)
                .setOngoing(true)
                // Add the progress string as the content text.
                .setContentText(progress)
                // Add an Action Button below Notification.
                .addAction(android.R.drawable.ic_delete, cancel, intent)
                .build();

        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }

    private void createChannel() {

        CharSequence name = mContext.getString(R.string.notification_channel_name);
        String description = mContext.getString(R.string.notification_channel_description);
        // Default importance means the notification is shown without intruding as a heads-up
        // alert.
        NotificationChannel notificationChannel = new NotificationChannel(XRS_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(description);

        NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);

        // On each run this registers the channel again, or updates its name and description, under
        // the same ID.
        notificationManager.createNotificationChannel(notificationChannel);

    }
}
