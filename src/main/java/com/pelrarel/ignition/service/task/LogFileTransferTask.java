/*
 * Uploads one log file over SFTP each time the task runs, provided an upload URL and user name are
 * configured. The task first claims the shared DataNetworkManager. It then tries to connect up to
 * the configured retry count, pausing after each failure. Next it asks LogFileManager for the log
 * file and uploads it unless its status already records a successful upload, passing the outcome
 * to handleUploadResult. Once connected, the task disconnects and releases the network both after
 * the upload and when the owning thread is stopping.
 */
package com.pelrarel.ignition.service.task;

import android.content.Context;

import com.dorderix.container.Logger;
import com.dorderix.logger.LogExportUtils;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.logfile.LogFileManager;
import com.pelrarel.ignition.application.logfile.entity.UploadFile;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.SFTPUtils;
import com.pelrarel.ignition.common.http.DataNetworkManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.service.thread.LogFileTransferThread;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

/**
 * <dl>
 * <dt><b>Description:</b>
 * <dd>Task which processes UploadFiles obtained from the LogFileManager if they
 * have not already been sent to the SFTP Server. The task retries the connection using
 * the retry count and interval provided in SettingModule.
 */
public class LogFileTransferTask extends CommonFileTransferTask
{
    private final static String LOG_TAG = LogFileTransferTask.class.getSimpleName();

    /**
     * These singletons are fetched once when the task is constructed, so every execution of this
     * instance uses the same objects.
     */
    private final LogFileManager mLogFileManager = LogFileManager.getInstance();

    private final SettingModule mSettingModule = Config.getInstance().getSettingModule();

    /**
     * Its canRun() decides whether connection retries continue and whether the upload starts.
     */
    private final LogFileTransferThread mLogFileTransferThread = LogFileTransferThread.getInstance();

    private final Context mContext = IgnitionApp.getContext();

    /**
     * <dl>
     * <dt><b>Description:</b>
     * <dd> Task continue execution
     * </dl>
     */
    @Override
    protected void continueExecution()
    {
        Logger.get().z(LOG_TAG, "execute(): begin");

        final String logUploadURL = mSettingModule.getLogUploadURL();
        final String logUploadUsername = mSettingModule.getLogUploadUserName();

        // If either value is empty, nothing further happens: the task claims no network, makes no
        // connection and writes no further log.
        if ((!StringUtils.isEmpty(logUploadURL)) && !StringUtils.isEmpty(logUploadUsername))
        {
            final PerformanceTimer timerConnectionToServer = new PerformanceTimer();
            timerConnectionToServer.start();

            final int logUploadPort = mSettingModule.getLogUploadPort();
            final String logUploadPassword = LogExportUtils.getFTPPassword(mSettingModule.getMobileLogFTPKey());
            final int logServerConnectionRetryCount = mSettingModule.getLogServerConnectionRetryCount();
            // The configured interval is multiplied by 1000, so a setting of 5 gives 5000 for
            // GenUtils.pause; the long literal makes the product a long.
            final long logServerConnectionRetryInterval = mSettingModule.getLogServerConnectionRetryInterval() * 1000l;
            // This is set to 1 only when this task claims the network. It gates the retry loop and
            // decides whether the network must be released on failure.
            int tryAgain = 0;
            int connectionAttempts = 0;
            boolean successConnect = false;

            DataNetworkManager dataNetworkManager = DataNetworkManager.getInstance();

            Logger.get().d(LOG_TAG, "execute(): connecting to the FTP server");

            // Locking the manager joins the canUseNetwork check and the setInUse claim into one
            // step for any code that also locks it.
            synchronized (dataNetworkManager)
            {
                if (dataNetworkManager.canUseNetwork())
                {
                    tryAgain = 1;
                    dataNetworkManager.setInUse(tryAgain == 1);
                }
            }

            // keep trying for the specified number of attempts if a connection should be attempted.
            while ((tryAgain == 1) && (connectionAttempts < logServerConnectionRetryCount) && !successConnect && mLogFileTransferThread.canRun())
            {
                // With a retry count of 3 and a server that never answers, this runs three times,
                // with a pause after each failure, including the last. A count of 0 or less makes
                // no attempt, so the task logs a failure and returns.
                successConnect = SFTPUtils.connectFTPServer(logUploadURL, logUploadPort, logUploadUsername, logUploadPassword, false);
                if (successConnect == false)
                {
                    connectionAttempts++;
                    GenUtils.pause(logServerConnectionRetryInterval);
                }
            }

            final String connectionResultString = successConnect == true ? "Connected" : "Failed to connect";
            final String msg = String
                    .format(Locale.US, "%1$s to the FTP server. Processing time: %2$.6f seconds", connectionResultString, timerConnectionToServer.getElapsedTimeAtThisPointFromStart());

            Logger.get().i(LOG_TAG, msg);

            if (!successConnect)
            {
                Logger.get().d(LOG_TAG, "execute(): no FTP connection - returning");

                // The network is released only if this task claimed it above; otherwise the in-use
                // flag is left as it was.
                if (tryAgain == 1)
                {
                    dataNetworkManager.setInUse(false);
                }

                return;
            }

            final PerformanceTimer timer = new PerformanceTimer();
            final UploadFile logFile = mLogFileManager.getLogFile();

            // This is checked again after connecting, because the retries and pauses may have run
            // while the thread was told to stop.
            if (mLogFileTransferThread.canRun())
            {
                try
                {
                    timer.start();

                    // A file already marked UPLOAD_SUCCESS is not sent again, but the timing log,
                    // disconnect and release below still run.
                    if (logFile.getStatus() != FileUploadStatus.UPLOAD_SUCCESS.getValue())
                    {
                        final String strLogText = "[" + logFile.getName() + "]" + mContext.getString(R.string.Uploading_filename, logFile.getName());

                        Logger.get().i(LOG_TAG, strLogText);
                        CommonUtils.printLog(strLogText);

                        FileUploadStatus status = uploadFile(logFile);
                        // Update the status
                        handleUploadResult(logFile, status);
                    }
                }
                catch (Exception ex)
                {
                    Logger.get().e(LOG_TAG, "Exception processing video '" + logFile.getName() + "'", ex);
                    // Any exception from the upload or status update is reported to
                    // handleUploadResult as UPLOAD_FAILED.
                    handleUploadResult(logFile, FileUploadStatus.UPLOAD_FAILED);
                }
            }
            else
            {
                SFTPUtils.disconnectFTPServer();

                dataNetworkManager.setInUse(false);

                return; // thread is terminating
            }

            final String strProcessedVideoFile = String
                    .format(Locale.US, "Processed video file '%1$s' in %2$.6f seconds", logFile.getName(), timer.getElapsedTimeAtThisPointFromStart());

            Logger.get().i(LOG_TAG, strProcessedVideoFile);

            // Disconnecting before releasing means the network is not handed back while the SFTP
            // session is still open.
            SFTPUtils.disconnectFTPServer();

            dataNetworkManager.setInUse(false);
        }
    }
}
