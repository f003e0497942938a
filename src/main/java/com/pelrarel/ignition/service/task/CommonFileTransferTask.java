/*
 * Base for upload tasks: execute passes straight to the subclass's continueExecution, and
 * uploadFile and handleUploadResult are the protected helpers for that work. uploadFile finds the
 * local copy of a file, moves the SFTP session into the file's remote directory, then skips,
 * resumes or restarts the transfer and returns a FileUploadStatus. handleUploadResult records that
 * status on the file, counts failed attempts and saves videos through VideoManager. Both helpers
 * share the context and notification captured in the constructor, and the notification text is
 * updated as each outcome is reached.
 */
package com.pelrarel.ignition.service.task;

import android.content.Context;

import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.logfile.entity.UploadFile;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.common.XRSNotification;
import com.pelrarel.ignition.application.video.entity.Video;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.SFTPUtils;
import com.pelrarel.xrsmainlibs.R;

import java.io.File;
import java.util.Locale;

/**
 * Common base class for tasks that transfer files to the FTP server.
 */

public abstract class CommonFileTransferTask extends ITask {
    private static final String LOG_TAG = "CommonFileTransferTask";

    /**
     * Used as the folder argument to PermissionUtils.getFolder and as the remote path argument to
     * both SFTP upload calls.
     */
    private final String EMPTY_REMOTE_PATH = "";

    private final VideoManager mVideoManager;
    private final Context mContext;

    private final XRSNotification mNotification;

    /**
     * Captures the VideoManager, application context and notification singleton once; every later
     * upload and status update in this task reuses them.
     */
    public CommonFileTransferTask() {
        Logger.get().d(LOG_TAG, "CommonFileTransferTask(): begin");
        mVideoManager = VideoManager.getInstance();
        mContext = IgnitionApp.getContext();
        mNotification = VideoApplication.getNotificationInstance();
        Logger.get().d(LOG_TAG, "CommonFileTransferTask(): end");
    }

    @Override
    public void execute() {
        // Adds no setup of its own before the subclass runs.
        continueExecution();
    }

    /**
     * Holds the subclass's actual work; execute calls it directly.
     */
    protected abstract void continueExecution();

    /**
     * Uploads a file to the FTP server.
     * @param uploadFile UploadFile waiting to be uploaded to server; it could be a video or another file
     * @return the upload result
     */
    protected FileUploadStatus uploadFile(UploadFile uploadFile) {
        String message;
        String uploadFileName = uploadFile.getName();

        //
        // Prepare file to be uploaded
        //
        File fileToUpload;

        // For a video, the name is appended directly to getLocalPath, so that stored path is used
        // as a prefix exactly as it is.
        if (uploadFile instanceof Video) {
            Video video = (Video)uploadFile;
            String filePath = video.getLocalPath() + uploadFileName;
            fileToUpload = new File(filePath);
        } else {
            // files other than videos are read from the Dorderix folder
            String dorderixPath = PermissionUtils.getFolder(EMPTY_REMOTE_PATH) + File.separator + "Dorderix";
            // This is the same name as uploadFileName; File joins it to the folder and inserts the
            // separator.
            String autoReportFileName = uploadFile.getName();
            fileToUpload = new File(dorderixPath, autoReportFileName);
        }

        // A missing local copy is not an upload failure: TO_BE_RETRIEVED is returned before the
        // notification changes or the server is contacted, and handleUploadResult does not
        // increment the retry count for it.
        if (!fileToUpload.exists()) {
            message = "uploadFile(): Local file '" + uploadFileName + "' not found on mobile." +
                    " Will re-download it later.";
            CommonUtils.printLog(message);
            Logger.get().d(LOG_TAG, message);
            return FileUploadStatus.TO_BE_RETRIEVED;
        }

        //
        // 1. Update the notification
        //

        String strUploading = mContext.getString(R.string.Uploading_filename, uploadFileName);
        // The success and failure texts are built up front so the later exits can post them
        // without another lookup.
        String strSuccess = mContext.getString(R.string.Upload_filename_success, uploadFileName);
        String strFailed = mContext.getString(R.string.Upload_filename_failed, uploadFileName);
        mNotification.updateNotificationNormalStyle(strUploading, strUploading);

        //
        // 2. Change remote directory on FTP Server
        //
        String uploadPath = uploadFile.getRemotePath();
        // The directory change comes before any existence check because checkRemoteFileExists,
        // getRemoteFileLength and deleteRemoteFile are given bare file names, not paths.
        if (!SFTPUtils.changeWorkingDirectory(uploadPath)) {
            message = "uploadFile(): Failed to change to FTP directory '" + uploadPath + "'";
            CommonUtils.printLog(message);
            Logger.get().e(LOG_TAG, message);
            mNotification.updateNotificationNormalStyle(strFailed, strFailed);
            return FileUploadStatus.UPLOAD_FAILED;
        }

        //
        // 3. Trying to upload local file to FTP server
        //

        // 3.1 If already exists in FTP server, then will not upload
        boolean isExist;
        // An exception while checking ends the attempt as UPLOAD_FAILED, which handleUploadResult
        // counts as a retry.
        try {
            isExist = SFTPUtils.checkRemoteFileExists(uploadFileName);
        } catch (Exception e) {
            message = "uploadFile(): Exception in checkRemoteFileExists('" + uploadFileName + "')";
            CommonUtils.printLog(message);
            Logger.get().e(LOG_TAG, message, e);
            return FileUploadStatus.UPLOAD_FAILED;
        }

        // A remote file of the same size counts as already uploaded, and a size mismatch fails
        // instead of transferring again. Example: local 2048 bytes and remote 2048 returns
        // UPLOAD_SUCCESS with no transfer; remote 1024 returns UPLOAD_FAILED.
        if (isExist) {
            long remoteFileSize = SFTPUtils.getRemoteFileLength(uploadFileName);
            if (remoteFileSize != fileToUpload.length()) {
                message = "uploadFile(): File '" + uploadFileName + "' exists in FTP server but length does not match."
                        + " Upload Failed.";
                CommonUtils.printLog(message);
                Logger.get().e(LOG_TAG, message);
                return FileUploadStatus.UPLOAD_FAILED;
            }

            message = "uploadFile(): File '" + uploadFileName + "' exists in FTP server. No need to upload.";
            CommonUtils.printLog(message);
            Logger.get().i(LOG_TAG, message);

            return FileUploadStatus.UPLOAD_SUCCESS;
        }

        // 3.2 if a partial upload exists on the server, resume it
        // use a temp file as the tag of unfinished uploads
        String tmpFileName = uploadFileName + ".tmp";
        // The .tmp companion, for example clip.mp4.tmp for clip.mp4, marks an interrupted
        // transfer; whether it exists decides between resuming and starting over.
        try {
            isExist = SFTPUtils.checkRemoteFileExists(tmpFileName);
        } catch (Exception e) {
            message = "uploadFile(): Exception in checkRemoteFileExists('" + tmpFileName + "')";
            CommonUtils.printLog(message);
            Logger.get().e(LOG_TAG, message, e);
            return FileUploadStatus.UPLOAD_FAILED;
        }

        if (isExist) {
            //
            // 3.2a. Resume file upload from break point
            //
            FileUploadStatus uploadResult = SFTPUtils.uploadFromBreakPoint(fileToUpload, EMPTY_REMOTE_PATH);
            // Only a successful resume returns here; any other resume status falls through to a
            // full upload once the marker has been deleted.
            if (uploadResult.equals(FileUploadStatus.UPLOAD_SUCCESS)) {
                message = "uploadFile(): Successfully uploaded resumed file '" + fileToUpload + "')";
                CommonUtils.printLog(message);
                Logger.get().i(LOG_TAG, message);
                mNotification.updateNotificationNormalStyle(strSuccess, strSuccess);
                return uploadResult;
            }
            // in case above upload failed, we delete temp file(the tag of unfinished uploads) so that it won't be treated as "resumed file" in next time
            if (!SFTPUtils.deleteRemoteFile(tmpFileName)) {
                message = "uploadFile(): Failed to delete remote file '" + tmpFileName + "')";
                CommonUtils.printLog(message);
                Logger.get().e(LOG_TAG, message);
                mNotification.updateNotificationNormalStyle(strFailed, strFailed);
                return FileUploadStatus.UPLOAD_FAILED;
            }
        }

        //
        // 3.2b. Eventually upload local file to FTP server
        //
        FileUploadStatus uploadResult = SFTPUtils.uploadFromBeginning(fileToUpload, EMPTY_REMOTE_PATH);
        // This is reached when no .tmp marker existed or when a failed resume's marker was
        // deleted; whatever uploadFromBeginning returns is passed back unchanged.
        if (uploadResult == FileUploadStatus.UPLOAD_SUCCESS) {
            message = "uploadFile(): Successfully uploaded file '" + fileToUpload + "')";
            CommonUtils.printLog(message);
            Logger.get().i(LOG_TAG, message);
            mNotification.updateNotificationNormalStyle(strSuccess, strSuccess);
        } else {
            // The numeric status value is logged because every non-success status ends up here.
            message = String.format(Locale.US, "uploadFile(): Status %1$d encountered while uploading file '%2$s'", uploadResult.getValue(), fileToUpload);
            CommonUtils.printLog(message);
            Logger.get().i(LOG_TAG, message);
            mNotification.updateNotificationNormalStyle(strFailed, strFailed);
        }

        return uploadResult;
    }

    /**
     * After an upload attempt, call this method to update the status of the uploaded file
     * @param uploadFile the file that was uploaded
     * @param uploadResult the result of upload attempt
     */
    protected void handleUploadResult(UploadFile uploadFile, FileUploadStatus uploadResult) {
        String message;

        // The status is stored as its numeric value first, for every outcome.
        uploadFile.setStatus(uploadResult.getValue());

        // Videos are logged by their SSID and other files by name.
        if (uploadResult.equals(FileUploadStatus.UPLOAD_SUCCESS)) {
            if(uploadFile instanceof Video){
                message = "handleUploadResult(): success: [" + ((Video) uploadFile).getSsid() + "] " +
                        mContext.getString(R.string.Upload_filename_success, uploadFile.getName());
            } else {
                message = "handleUploadResult(): success: [" + uploadFile.getName() + "] " +
                        mContext.getString(R.string.Upload_filename_success, uploadFile.getName());
            }
        } else {
            // Only UPLOAD_FAILED increments the retry count and logs the camera connection state;
            // TO_BE_RETRIEVED and other non-success statuses leave the count as it is but still
            // post the failure notification.
            if (uploadResult.equals(FileUploadStatus.UPLOAD_FAILED)) {
                String strMsg = String.format("handleUploadResult(): UPLOAD_FAILED: current camera status is %1$s",
                        CameraManager.getInstance().isCameraConnected() ? "connected" : "not connected");
                Logger.get().i(LOG_TAG, strMsg);
                uploadFile.incrementRetryCount();
            }

            message = String.format(Locale.US,"handleUploadResult(): status=%1$d processing file '%2$s', retry count=%3$d",
                    uploadResult.getValue(), uploadFile.getName(), uploadFile.getRetryCount());
            String strFailed = mContext.getString(R.string.Upload_filename_failed, uploadFile.getName());
            mNotification.updateNotificationNormalStyle(strFailed, strFailed);
        }

        Logger.get().i(LOG_TAG, message);
        CommonUtils.printLog(message);

        // Only videos are saved here, through updateVideoBySid; this method does not save other
        // UploadFile types.
        if(uploadFile instanceof Video){
            Video video = (Video)uploadFile;
            mVideoManager.updateVideoBySid(video);
        }
    }
}
