/*
 * Runs as a WorkManager job that uploads one archive file from the app's scoped LogArchive folder
 * to an SFTP server and reports the outcome on the pub/sub bus as an ArchiveExportSent event.
 * createOneTimeRequest packs the file name and trigger type into the request. doWork reads them
 * back, builds the per-device remote directory and hands off to exportArchiveFile. That method
 * claims the shared DataNetworkManager, connects with retries, calls uploadFile, and then
 * disconnects and releases the manager in its finally block once a connection exists. uploadFile
 * skips, resumes or restarts the transfer depending on what already exists remotely, and
 * getForegroundInfo supplies an ongoing notification with a cancel action.
 */
package com.pelrarel.ignition.application.logfile;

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
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorderix.busevents.contract.application.ArchiveExportSent;
import com.dorderix.busevents.contract.application.LogSetCompleted;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.logger.LogExportUtils;
import com.dorderix.logger.contract.ILog;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.util.SFTPUtils;
import com.pelrarel.ignition.common.http.DataNetworkManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.session.DeviceSession;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ExportArchiveFilesWorker extends Worker {
    private static final String LOG_TAG = ExportArchiveFilesWorker.class.getSimpleName();
    private static final String NOTIFICATION_TITLE = "XRS";
    private static final String XRS_CHANNEL_ID = "xrs_channel_id";
    private static final int NOTIFICATION_ID = 1235;
    /**
     * Compared against getRunAttemptCount(), which starts at 0. An exception on attempts 0, 1 and
     * 2 yields a retry, and on attempt 3 the job fails for good and posts a failure event.
     */
    private static final int EXPORT_RETRY_COUNT = 3;
    /**
     * The partially uploaded remote copy is named fileName plus this suffix, and its presence
     * decides whether uploadFile resumes or starts over.
     */
    private static final String TEMP_FILE_SUFFIX = ".tmp";
    /**
     * These keys are shared by createOneTimeRequest, which writes them, and doWork, which reads
     * them, so both sides must use the same strings.
     */
    public static final String UPLOAD_FILE = "uploadArchiveFile";
    public static final String UPLOAD_TRIGGER_TYPE = "uploadTriggertype";// archive trigger type key in the worker's input data


    /**
     * These fields come from app-wide singletons when the worker is constructed, not from the
     * Context handed to the constructor.
     */
    private final Context mContext = IgnitionApp.getContext();
    private final IPubSub mPubSub = Container.getInstance().resolve(IPubSub.class);
    private final SettingModule mSettingModule = Config.getInstance().getSettingModule();


    public ExportArchiveFilesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The trigger type is not validated and may be null; it is passed straight into every
        // ArchiveExportSent event.
        String uploadFile = getInputData().getString(UPLOAD_FILE);
        String archiveTriggerType = getInputData().getString(UPLOAD_TRIGGER_TYPE);
        // A missing or empty file name fails permanently without posting any event, so subscribers
        // hear nothing in that case.
        if (uploadFile == null || uploadFile.isEmpty()) {
            return Result.failure();
        } else {
            // The path is the fixed prefix, then companyId + '.' + companyName, then deviceId. For
            // company 42 named "Co" on device 7 it ends ".../logs/42.Co/7/". The trailing
            // separator is required because uploadFile appends the file name directly.
            String logDir = "/used_mounts/ot1_prd_ftp/mobilelogs/logs/" + DeviceSession.getInstance().getCompanyId() +
                    '.' + DeviceSession.getInstance().getCompanyName() +
                    File.separator +
                    DeviceSession.getInstance().getDeviceId() +
                    File.separator;
            return exportArchiveFile(uploadFile, logDir,archiveTriggerType);
        }
    }

    /**
     * Result mapping: retry when another user holds the shared network; failure with an event when
     * host or user is missing or no connection is made; success or failure from the upload itself;
     * retry on an exception until the attempt limit is reached.
     */
    private Result exportArchiveFile(String logFileName, String logDirForCurrentVehicle,String triggerType) {
        ILog log = Logger.get();
        log.z(LOG_TAG, "exportArchiveFile(): begin");
        String serverName = mSettingModule.getLogUploadURL();
        int portNumber = mSettingModule.getLogUploadPort();
        String username = mSettingModule.getLogUploadUserName();
        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        String keyMaterial = mSettingModule.getMobileLogFTPKey();
        // Only the server name and username are checked below; the password derived from the
        // stored key is used as returned.
        String password = LogExportUtils.getFTPPassword(keyMaterial);

        if (StringUtils.isEmpty(serverName) || StringUtils.isEmpty(username)) {
            String debugMessage = "continueExecution(): Exception processing upload no credentials";
            Logger.get().z(LOG_TAG, debugMessage);
            mPubSub.post(new ArchiveExportSent(false,triggerType,"Host or Username values are not available"));
            return Result.failure();
        }
        boolean success = false;
        DataNetworkManager dataNetworkManager = DataNetworkManager.getInstance();
        boolean inUse = false;
        int retryCount = mSettingModule.getLogServerConnectionRetryCount();
        // The setting is multiplied by 1000 before being passed to GenUtils.pause, so a value of 5
        // becomes 5000. The long literal keeps the product in long arithmetic.
        long retryInterval = mSettingModule.getLogServerConnectionRetryInterval() * 1000L;
        Logger.get().d(LOG_TAG, "exportArchiveFile(): connecting to the FTP server with retry Interval " + retryInterval);
        // The availability check and the claim happen under the manager's lock, so two workers
        // synchronizing on it cannot both see the network as free.
        synchronized (dataNetworkManager){
            if(dataNetworkManager.canUseNetwork()) {
                dataNetworkManager.setInUse(true);
                inUse = true;
            }
        }
        // connect to the FTP server, retrying on failure
        for (int i=0; inUse && i < retryCount && !success; i++) {
            // At most retryCount attempts are made, stopping at the first success, and a pause
            // follows every failed attempt, including the last. If retryCount is 0 or less, or the
            // network was not claimed, no attempt runs and success stays false.
            success = SFTPUtils.connectFTPServer(serverName, portNumber, username, password, false);
            if (!success) {
                GenUtils.pause(retryInterval);
            }
        }
        String connectMessage = String.format(Locale.US,
                "exportArchiveFile(): %1$s to the FTP server. Processing time: %2$.6f seconds",
                success ? "Connected" : "Failed to connect",
                timer.getElapsedTimeAtThisPointFromStart());
        Logger.get().i(LOG_TAG, connectMessage);
        // Returning retry lets WorkManager reschedule with the exponential backoff set in
        // createOneTimeRequest. No event is posted, and setInUse is left alone because another
        // user owns the claim.
        if(!inUse){
            Logger.get().z(LOG_TAG, "exportArchiveFile(): shared network in use by another user - retrying later");
            return Result.retry();
        }
        if(!success){
            Logger.get().z(LOG_TAG, "exportArchiveFile(): no FTP connection - returning");
            // The claim must be released here because this path returns before the finally block
            // that normally releases it.
            if(inUse) { dataNetworkManager.setInUse(false); }
            mPubSub.post(new ArchiveExportSent(false,triggerType,"Failed to connect server. Please check your internet connection."));
            return Result.failure();
        }
        // Starts as failure and is overwritten on every path through the try or catch.
        Result result=Result.failure();
        try {

            String debugMessage = "exportArchiveFile(): [" + logFileName + "]" + mContext.
                    getString(com.pelrarel.xrsmainlibs.R.string.Uploading_filename, logFileName);
            Logger.get().i(LOG_TAG, debugMessage);
            // Any status other than UPLOAD_SUCCESS counts as failure, and exceptions thrown by
            // uploadFile go to the catch below.
            boolean uploadSuccessful = uploadFile(logFileName, logDirForCurrentVehicle).equals(FileUploadStatus.UPLOAD_SUCCESS);
            // The event is posted for both outcomes with the same message text, and its boolean
            // carries the actual result.
            ArchiveExportSent archiveExportSent=new ArchiveExportSent(uploadSuccessful,triggerType,"Successfully Exported");
            mPubSub.post(archiveExportSent);

           result= uploadSuccessful? Result.success(): Result.failure();
        } catch (Exception e){
            Logger.get().e(LOG_TAG, "exportArchiveFile(): Exception processing file '" + logFileName + "'", e);
            // A retry posts no event, so subscribers hear about an exception-driven failure only
            // on the final attempt.
            if (getRunAttemptCount() < EXPORT_RETRY_COUNT) {
               result= Result.retry();
            }
            else {
                mPubSub.post(new ArchiveExportSent(false,triggerType,"Failed to export files to server"));
                result= Result.failure();
            }
        } finally {
            // The finally block runs on the success, failure and retry paths alike, so the SFTP
            // session is closed and the network released before the next attempt.
            String debugMessage = String.format(Locale.US, "exportArchiveFile(): Processed uploading archive file '%1$s' in %2$.6f seconds", logFileName, timer.getElapsedTimeAtThisPointFromStart());
            Logger.get().d(LOG_TAG, debugMessage);
            SFTPUtils.disconnectFTPServer();
            dataNetworkManager.setInUse(false);

        }
        return result;

    }

    /**
     * Method to upload the given file to the server
     * @param fileName name of the file to upload
     * @param logDir directory in the server to save the file
     * @return uploadStatus status of the upload
     * @throws Exception if there is any issue while uploading the file
     */
    protected FileUploadStatus uploadFile(@NonNull String fileName,
                                          @NonNull String logDir)
            throws Exception {

        // get file reference from the logger
        String logArchivePath= PermissionUtils.getScopedFolder(mContext,"") + "/" + "LogArchive";
        // The local file is resolved as scoped folder + "/LogArchive/" + fileName.
        File localFile = new File(logArchivePath,fileName);

        // A missing local file returns UPLOAD_FAILED, not an exception, so exportArchiveFile posts
        // a failure event instead of retrying.
        if (!localFile.exists()) {
            String logErrorMessage = "uploadFile(): Local file '" + fileName + "' not found.";
            Logger.get().z(LOG_TAG, logErrorMessage);
            return FileUploadStatus.UPLOAD_FAILED;
        }
        // create directories on the FTP server if they do not exist
        boolean dirCreationSuccess = SFTPUtils.createDirectoriesIfNotExists(logDir);
        if (!dirCreationSuccess) {
            String errorMessage = "uploadFile(): Failed to create directories for '" + logDir + "'";
            Logger.get().e(LOG_TAG, errorMessage);
            return FileUploadStatus.UPLOAD_FAILED;
        }

        // validate file size on the destination since uploads are resumable
        boolean isRemoteFileExists;
        try {
            // Lookup errors are wrapped and rethrown so that exportArchiveFile's catch can
            // schedule a retry.
            isRemoteFileExists = SFTPUtils.checkRemoteFileExists(logDir + fileName);
        } catch (Exception e) {
            String debugErrorMessage = "uploadFile(): Exception in checkRemoteFileExists('" + fileName + "')";
            Logger.get().e(LOG_TAG, debugErrorMessage, e);
            throw new Exception(e);
        }

        if (isRemoteFileExists) { // return if the file size does not equal local and remote sizes
            // Equal lengths count as already uploaded and succeed without any transfer. Different
            // lengths fail without overwriting the remote file.
            if (SFTPUtils.getRemoteFileLength(fileName) != localFile.length()) {
                String warnErrorMessage = "uploadFile(): File '" + fileName + "' exists in FTP server but length does not match. Upload Failed.";
                Logger.get().d(LOG_TAG, warnErrorMessage);
                return FileUploadStatus.UPLOAD_FAILED;
            } else {
                String debugSuccessMessage = "uploadFile(): File '" + fileName + "' exists in FTP server. No need to upload.";
                Logger.get().d(LOG_TAG, debugSuccessMessage);
                return FileUploadStatus.UPLOAD_SUCCESS;
            }
        }

        // get the temp file path to check if the remote temp file exists
        String tempFileLogPath = logDir + fileName + TEMP_FILE_SUFFIX;
        try {
            isRemoteFileExists = SFTPUtils.checkRemoteFileExists(tempFileLogPath);
        } catch (Exception e) {
            String debugErrorMessage = "uploadFile(): Exception in checkRemoteFileExists('" + fileName + TEMP_FILE_SUFFIX + "')";
            Logger.get().e(LOG_TAG, debugErrorMessage, e);
            throw new Exception(e);
        }

        FileUploadStatus status = FileUploadStatus.UPLOAD_FAILED;

        // try to resume the upload if the temp file exists
        if (isRemoteFileExists) {
            // Resumes the transfer from the existing partial remote file, and a successful resume
            // returns immediately.
            status = SFTPUtils.uploadFromBreakPoint(localFile, logDir);
            if (status.equals(FileUploadStatus.UPLOAD_SUCCESS)) {
                String debugSuccessMessage = "uploadFile(): Successfully uploaded resumed file '" + localFile + "')";
                Logger.get().z(LOG_TAG, debugSuccessMessage);
                return status;
            }

            // if the resumed file upload failed try to delete the file and upload from the beginning
            boolean deleteRemoteFileSuccess = SFTPUtils.deleteRemoteFile(fileName + TEMP_FILE_SUFFIX);
            if (!deleteRemoteFileSuccess) {
                String debugErrorMessage = "uploadFile(): Failed to delete remote file '" + fileName + TEMP_FILE_SUFFIX + "')";
                Logger.get().e(LOG_TAG, debugErrorMessage);
                return FileUploadStatus.UPLOAD_FAILED;
            }
        }
        // Upload from beginning
        status = SFTPUtils.uploadFromBeginning(localFile, logDir);
        // Non-success statuses are returned unchanged, and only their numeric value is logged.
        if (status == FileUploadStatus.UPLOAD_SUCCESS) {
            String debugSuccessMessage = "uploadFile(): Successfully uploaded file '" + localFile + "')";
            Logger.get().z(LOG_TAG, debugSuccessMessage);
        } else {
            String debugStatusMessage = String.format(Locale.US, "uploadFile(): Status %1$d encountered while uploading file '%2$s'", status.getValue(), logDir);
            Logger.get().z(LOG_TAG, debugStatusMessage);
        }
        return status;
    }

    /**
     * WorkManager asks for this when it must run the job as foreground work, for example for
     * expedited requests on older platform versions.
     */
    @NonNull
    public ForegroundInfo getForegroundInfo() {
           String title = mContext.getString(com.pelrarel.xrsmainlibs.R.string.settings_diagnostic_export_log_in_progress);
        return createForegroundInfo(title);
    }

    private ForegroundInfo createForegroundInfo(String progress) {
        String cancel = mContext.getString(com.pelrarel.xrsmainlibs.R.string.btn_cancel);
        // This PendingIntent can be used to cancel the worker
        PendingIntent intent = WorkManager.getInstance(mContext).createCancelPendingIntent(getId());
        // Notification channels exist only from API 26, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        Notification notification = new NotificationCompat.Builder(mContext, XRS_CHANNEL_ID)
                .setContentTitle(NOTIFICATION_TITLE)
                .setTicker(NOTIFICATION_TITLE)
                .setSmallIcon(com.pelrarel.xrsmainlibs.R.drawable.logo_ignition)
                .setOngoing(true)
                .setContentText(progress)
                // Add the cancel action to the notification which can
                // be used to cancel the worker
                .addAction(android.R.drawable.ic_delete, cancel, intent)
                .build();
        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }

    private void createChannel() {
        // Create a Notification channel
        String name = mContext.getString(com.pelrarel.xrsmainlibs.R.string.notification_channel_name);
        String description = mContext.getString(com.pelrarel.xrsmainlibs.R.string.notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Creating a channel whose id already exists keeps the existing channel and only updates
        // its name and description, so calling this on every run is harmless.
        NotificationChannel channel = new NotificationChannel(XRS_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * archiveTriggerType must be non-null because name() is called on it. Its name is stored both
     * as input data and as a request tag, so callers can query or cancel work by trigger type.
     */
    public static OneTimeWorkRequest createOneTimeRequest(final String uploadFile,LogSetCompleted.ArchiveTriggerType archiveTriggerType) {
        final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(ExportArchiveFilesWorker.class);

        final Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString(UPLOAD_FILE, uploadFile);
        dataBuilder.putString(UPLOAD_TRIGGER_TYPE, archiveTriggerType.name());

        // Set initial delay
        requestBuilder.setInitialDelay(0, TimeUnit.SECONDS);
        // The request runs expedited when quota allows and as normal work otherwise. Retries back
        // off exponentially from 10 s, roughly 10 s, then 20 s, then 40 s.
        requestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        // Set Backoff
        requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS);

        // Set input data
        requestBuilder.setInputData(dataBuilder.build());
        requestBuilder.addTag(archiveTriggerType.name());
        return requestBuilder.build();
    }

    /**
     * compare to passed in bit to the mobile log exporter trigger set in the mobile config
     *
     * @param bit The bit position to compare
     * @return true if the particular bit is set in the mobile config module
     */
    public static boolean checkMobileExporterTriggers(int bit) {
        // The trigger setting is read fresh on every call, so configuration changes take effect
        // immediately.
        int triggerBits = Config.getInstance().getSettingModule().getMobileLogExporterTrigger();
        return NumberUtils.isBitValueSet(triggerBits, bit);
    }
}
