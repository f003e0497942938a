/*
 * Drives one SFTP connection, kept in static fields, for uploading video files and managing the
 * remote folders they go into. connectFTPServer must run first. It opens the JSch session and
 * channel, stores host, port and credentials, and records the starting directory that later paths
 * are resolved against. Uploads write to a .tmp name and rename it to the final name only after
 * the transfer completes. On most failures, methods call reInitializeFTPClientIfNeeded, which
 * drops the channel, reconnects with the stored settings and returns to the last directory set by
 * changeWorkingDirectory. All calls share one channel and one current remote directory, so a cd in
 * one call affects the next.
 */
package com.pelrarel.ignition.application.video.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.common.SftpListener;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Vector;

public class SFTPUtils {

    private static final String LOG_TAG = SFTPUtils.class.getSimpleName();

    private static final String CHANNEL_TYPE = "sftp";
    private static final String PREFERRED_AUTHENTICATIONS_VALUE = "password";
    private static final String PREFERRED_AUTHENTICATIONS_KEY = "PreferredAuthentications";
    private static final String STRICT_HOST_KEY_CHECKING_KEY = "StrictHostKeyChecking";
    private static final String STRICT_HOST_KEY_CHECKING_VALUE = "no";
    private static final int SSH_SESSION_TIMEOUT = 60000;

    /**
     * The one channel every method uses. It is null before the first connect, after
     * disconnectFTPServer, and after a reconnect whose login failed. In that state the methods
     * below hit a NullPointerException, which most of them catch and log.
     */
    private static ChannelSftp sftp;
    /**
     * Last connection settings, kept so reInitializeFTPClientIfNeeded can reconnect without the
     * caller passing them again.
     */
    private static String mHost = "";
    private static String mPassword = "";
    private static int mPort = 21;
    private static String mUsername = "";

    /**
     * Per-thread copy of the changeUserFolder flag. A reconnect on a thread that never called
     * connectFTPServer reads the default false and stays in the login directory.
     */
    private static final ThreadLocal<Boolean> mChangeUserFolder =
            new InitialValueThreadLocal<>(() -> false);

    /**
     * Directory reported right after login and after the optional cd into the user's folder.
     * changeWorkingDirectory prefixes every path with it, and makeRecursiveDir starts from it.
     */
    private static String mDefaultWorkingDir = "";
    /**
     * Last path given to changeWorkingDirectory. It is set before the cd is tried, so a reconnect
     * returns to it even if that cd failed.
     */
    private static String mCurrentPath;

    /**
     * Returns true only when the session, the channel and the final pwd all succeed. The settings
     * are stored before connecting, so a later reconnect reuses them even if this attempt fails.
     */
    public static boolean connectFTPServer(String host, int port,
                                           String username, String password, boolean changeUserFolder) {
        mHost = host;
        mPort = port;
        mUsername = username;
        mPassword = password;

        mChangeUserFolder.set(changeUserFolder);

        Channel channel;
        Session session;

        try {
            JSch jsch = new JSch();
            session = jsch.getSession(username, host, port);
            session.setPassword(password);

            // Host keys are not checked against a known-hosts list, and password authentication is
            // tried first, so a login needs only the username and password.
            session.setConfig(STRICT_HOST_KEY_CHECKING_KEY, STRICT_HOST_KEY_CHECKING_VALUE);
            session.setConfig(PREFERRED_AUTHENTICATIONS_KEY, PREFERRED_AUTHENTICATIONS_VALUE);
            // Socket timeout for the session, in milliseconds: 60 seconds.
            session.setTimeout(SSH_SESSION_TIMEOUT);
            session.connect();

            channel = session.openChannel(CHANNEL_TYPE);
            channel.connect();

            // Assigned before the optional cd and the pwd. If either of those fails, the field
            // already holds this connected channel even though false is returned.
            sftp = (ChannelSftp) channel;

            Boolean changeFolder = mChangeUserFolder.get();
            if (changeFolder != null && changeFolder.booleanValue()) {
                // Relative cd into a folder named after the username, inside the login directory.
                sftp.cd(username);
            }

            mDefaultWorkingDir = sftp.pwd();
            String log = "connectFTPServer(): Change home path success. Default working dir: " + mDefaultWorkingDir;
            CommonUtils.printLog(log);
            Logger.get().i(LOG_TAG, log);
            return true;
        } catch (SftpException e) {
            String logSftp;
            // At this point the default directory still holds the value from an earlier connect,
            // or the initial empty string, because pwd failed or was never reached.
            if (mDefaultWorkingDir != null) {
                logSftp = "connectFTPServer(): Change home path failed. Default working dir: "
                        + mDefaultWorkingDir;
            } else {
                logSftp = "connectFTPServer(): Change home path failed. Default working dir is null.";
            }
            CommonUtils.printLog(logSftp);
            Logger.get().e(LOG_TAG, logSftp, e);
            return false;
        } catch(JSchException e) {
            CommonUtils.printExceptionLog(e, "connectFTPServer(): Login SFTP failed.");
            Logger.get().e(LOG_TAG, "connectFTPServer(): Login SFTP failed.", e);
            return false;
        } catch (Exception e) {
            CommonUtils.printExceptionLog(e, "connectFTPServer(): Unexpected error occurred.");
            Logger.get().e(LOG_TAG, "connectFTPServer(): Unexpected error occurred.", e);
            return false;
        }
    }

    /**
     * Resumes a partly sent upload. Data goes to name.tmp in remoteDir in RESUME mode, which
     * continues from the size the remote .tmp already has, and the final name appears only through
     * the rename after the transfer. remoteDir is joined without a separator, so it must end with
     * one, as getRemoteVideoFilePath's output does.
     */
    public static FileUploadStatus uploadFromBreakPoint(File file, String remoteDir) {
        if (file == null) {
            CommonUtils.printLog("Illegal video file: null");
            Logger.get().w(LOG_TAG, "Illegal video file: null");
            return FileUploadStatus.UPLOAD_FAILED;
        }

        String localFilename = file.getName();
        String remoteFilename = localFilename + ".tmp";

        long startTime = System.currentTimeMillis();
        // getRemoteFileLength looks up the .tmp name in the channel's current directory, not in
        // remoteDir, and gives 0 when it is absent. If that lookup fails, it reconnects before the
        // upload even starts.
        String log = "UploadFromBreakPoint: File=" + remoteFilename + " exists in FTP. " +
                "RemoteLength=" + getRemoteFileLength(remoteFilename) + ", LocalLength=" + file.length();
        CommonUtils.printLog(log);
        Logger.get().d(LOG_TAG, log);

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            SftpProgressMonitor monitor = new SftpListener(file.length());
            sftp.put(fileInputStream, remoteDir + remoteFilename, monitor, ChannelSftp.RESUME);

            // The speed is bytes per millisecond, which the log labels KB/s. For example,
            // 10,485,760 bytes in 20,000 ms log as 524. The size is divided by 1024 twice, the
            // first time in integer arithmetic, so those bytes show as 10.00 MB and the time as 20
            // s.
            long timeComsumed = System.currentTimeMillis() - startTime;
            long averageSpeed = (file.length()) / timeComsumed;
            double fileLength = (file.length() / 1024) / 1024D;
            String totalFileLength = new DecimalFormat("#.00").format(fileLength);
            String message = "File uploaded. File=" + localFilename + ", Length=" + totalFileLength + "MB, Time=" + (timeComsumed/1000) + "s, AvgSpeed=" + averageSpeed + "KB/s";
            CommonUtils.printLog(message);
            Logger.get().d(LOG_TAG, message);

            // If the rename fails, renameRemoteFile has already logged it and reconnected, then
            // rethrows into the catch below. The method therefore reports failure although the
            // data was sent, and reconnects a second time.
            renameRemoteFile(remoteDir + remoteFilename, remoteDir + localFilename);
            message = "File renamed. File=" + localFilename;
            CommonUtils.printLog(message);
            Logger.get().d(LOG_TAG, message);
            return FileUploadStatus.UPLOAD_SUCCESS;
        } catch (Exception e) {
            /* A timeout stops the upload; any other failure re-initializes the client */
            if (e.getMessage() != null && e.getMessage().contains("timeout_stop_upload")) {
                String message = "Time out exception and stop uploading. Exception: " + e.getMessage();
                CommonUtils.printExceptionLog(e, message);
                Logger.get().e(LOG_TAG, message, e);
            } else {
                String message = "File upload failed. File=" + remoteFilename + ". Exception: " + e.getMessage();
                CommonUtils.printExceptionLog(e, message);
                Logger.get().e(LOG_TAG, message, e);

                reInitializeFTPClientIfNeeded();
            }
            return FileUploadStatus.UPLOAD_FAILED;
        }
    }

    /**
     * Always starts over. OVERWRITE replaces any existing .tmp of the same name, and the finished
     * file is then renamed to its final name, as in uploadFromBreakPoint.
     */
    public static FileUploadStatus uploadFromBeginning(File file, String remoteDir) {
        if (file == null) {
            CommonUtils.printLog("Illegal video file: null");
            Logger.get().w(LOG_TAG, "Illegal video file: null");
            return FileUploadStatus.UPLOAD_FAILED;
        }

        String localFilename = file.getName();
        String remoteFilename = localFilename + ".tmp";

        long startTime = System.currentTimeMillis();
        String log = "UploadFromBeginning. File=" + remoteFilename;
        CommonUtils.printLog(log);
        Logger.get().d(LOG_TAG, log);

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            SftpProgressMonitor monitor = new SftpListener(file.length());
            sftp.put(fileInputStream, remoteDir + remoteFilename, monitor, ChannelSftp.OVERWRITE);

            long timeComsumed = System.currentTimeMillis() - startTime;
            long averageSpeed = (file.length()) / timeComsumed;
            double fileLength = (file.length() / 1024) / 1024D;
            String totalFileLength = new DecimalFormat("#.00").format(fileLength);
            String message = "File uploaded. File=" + localFilename + ", Length=" + totalFileLength + "MB, Time=" + (timeComsumed/1000) + "s, AvgSpeed=" + averageSpeed + "KB/s";
            CommonUtils.printLog(message);
            Logger.get().d(LOG_TAG, message);

            renameRemoteFile(remoteDir + remoteFilename, remoteDir + localFilename);
            message = "File renamed. File=" + localFilename;
            CommonUtils.printLog(message);
            Logger.get().d(LOG_TAG, message);
            return FileUploadStatus.UPLOAD_SUCCESS;
        } catch (Exception e) {
            /* A timeout stops the upload; any other failure re-initializes the client */
            if (e.getMessage() != null && e.getMessage().contains("timeout_stop_upload")) {
                CommonUtils.printExceptionLog(e, "Time out exception and stop uploading.");
                Logger.get().e(LOG_TAG, "Time out exception and stop uploading.", e);
            } else {
                String message = "File upload failed. File=" + remoteFilename;
                CommonUtils.printExceptionLog(e, message);
                Logger.get().e(LOG_TAG, message, e);

                reInitializeFTPClientIfNeeded();
            }
            return FileUploadStatus.UPLOAD_FAILED;
        }
    }

    /**
     * On failure it reconnects first and then rethrows. Callers see the exception with the channel
     * already back in the last working directory, if the reconnect worked.
     */
    public static void renameRemoteFile(String originalFilePath, String newFilePath) throws Exception {
        try {
            sftp.rename(originalFilePath, newFilePath);
            String message = "Renamed file from " + originalFilePath + " to " + newFilePath;
            CommonUtils.printLog(message);
            Logger.get().d(LOG_TAG, message);
        } catch (Exception e) {
            String message = "Exception when renaming file from " + originalFilePath + " to " + newFilePath;
            CommonUtils.printExceptionLog(e, message);
            Logger.get().e(LOG_TAG, message, e);

            reInitializeFTPClientIfNeeded();
            throw e;
        }
    }

    /**
     * lstat inspects the entry itself without following a link, and a relative path resolves
     * against the current remote directory. Only SftpException is caught, so any other exception,
     * such as a NullPointerException when there is no channel, reaches the caller.
     */
    public static boolean checkRemoteFileExists(String filePath) {
        try {
            Logger.get().d(LOG_TAG, "Remote file check" + filePath);

            sftp.lstat(filePath);
            Logger.get().d(LOG_TAG, "Remote file found. File=" + filePath);

            return true;
        }
        catch (SftpException e) {
            Logger.get().d(LOG_TAG, "Remote file not found. File=" + filePath);
        }
        return false;
    }

    /**
     * Handles at most two levels, the path and its parent, and returns true even when a mkdir
     * fails. For /a/b/ the path becomes /a/b with parent /a. If cd /a/b works, nothing is created.
     * Otherwise /a and then /a/b are made, or only /a/b when /a exists. A successful cd leaves the
     * channel in that folder.
     */
    public static boolean createDirectoriesIfNotExists(String path) {
        String trimmedPath = path.trim();
        String deviceDir;
        try {
            if (trimmedPath.endsWith(File.separator)) {
                trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
            }
            File file = new File(trimmedPath);
            deviceDir = file.getParent();

            if (!changeToSubDirectory(trimmedPath)) {
                if (!changeToSubDirectory(deviceDir)) {
                    sftp.mkdir(deviceDir);
                    sftp.mkdir(trimmedPath);
                    Logger.get().d(LOG_TAG, "makeDirectoriesIfNotExists deviceDirectory and company directory created " + path);
                } else {
                    sftp.mkdir(trimmedPath);
                    Logger.get().d(LOG_TAG, "makeDirectoriesIfNotExists deviceDirectory created " + trimmedPath);
                }
            } else {
                Logger.get().z(LOG_TAG, "makeDirectoriesIfNotExists exists " + trimmedPath);
            }
        } catch (Exception e) {
            Logger.get().w(LOG_TAG, "makeDirectoriesIfNotExists failed. Path=" + trimmedPath, e);
        }

        return true;
    }

    /**
     * Builds the path one folder at a time, starting from the default working directory, so a
     * leading separator does not mean the server root. If that first cd fails, the walk starts
     * from wherever the channel already is. Null paths and paths of at most one character, such as
     * /, are rejected.
     */
    public static boolean makeRecursiveDir(String path) {

        if (mDefaultWorkingDir != null) {
            try {
                sftp.cd(mDefaultWorkingDir);
            } catch (SftpException e) {
                CommonUtils.printExceptionLog(e, "makeRecursiveDir(): Failed to Change to default working directory");
                Logger.get().e(LOG_TAG, "makeRecursiveDir(): Failed to Change to default working directory", e);
            }
        } else {
            CommonUtils.printLog("mDefaultWorkingDir is null. Cannot change directory.");
            Logger.get().e(LOG_TAG, "mDefaultWorkingDir is null. Cannot change directory.");
        }

        if (path == null || path.length() <= 1) {
            CommonUtils.printLog("makeRecursiveDir illegal argument. Path");
            Logger.get().w(LOG_TAG, "makeRecursiveDir illegal argument. Path");
            return false;
        }

        String trimmedPath = path.trim();
        if (trimmedPath.endsWith(File.separator)) {
            trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
        }

        // After one trailing separator is stripped, a path that still ends in one, such as /a//,
        // fails this test and is rejected. So does a path without a leading separator.
        if (trimmedPath.startsWith(File.separator) && !trimmedPath.endsWith(File.separator)) {
            // For /c/v/d the split gives an empty first element followed by c, v and d, which is
            // why the loop starts at index 1. Each step either enters the folder or creates it and
            // enters it, leaving the channel in the deepest folder.
            String[] splitedPath = trimmedPath.split(File.separator);

            try {
                for (int i = 1; i < splitedPath.length; i++) {
                    /* Change to subDir if possible and don't throw exception. */
                    if(changeToSubDirectory(splitedPath[i])) {
                        continue;
                    }

                    /* Got the error, try to make dir and change to subDir. */
                    sftp.mkdir(splitedPath[i]);
                    sftp.cd(splitedPath[i]);
                }

                Logger.get().d(LOG_TAG, "Remote path created. Path=" + trimmedPath);
                return true;
            } catch (Exception e) {
                String log = "Failed to create path. Path=" + path;
                CommonUtils.printExceptionLog(e, log);
                Logger.get().e(LOG_TAG, log, e);
            }
        }
        else {
            String log = "makeRecursiveDir illegal argument. Path=" + trimmedPath;
            CommonUtils.printLog(log);
            Logger.get().w(LOG_TAG, log);
        }

        return false;
    }

    /**
     * The path is appended to the default directory with no separator, so it is expected to begin
     * with one. When the first cd fails, makeRecursiveDir creates the folders but its result is
     * ignored; success then depends only on the second cd.
     */
    public static boolean changeWorkingDirectory(String path) {
        if (path == null) {
            CommonUtils.printLog("changeWorkingDirectory Illegal argument. Path=Null");
            Logger.get().w(LOG_TAG, "changeWorkingDirectory Illegal argument. Path=Null");
            return false;
        }

        mCurrentPath = path;

        try {
            sftp.cd(mDefaultWorkingDir + path);
            Logger.get().d(LOG_TAG, "Remote path changed. Path=" + mDefaultWorkingDir + path);
            return true;
        } catch (Exception e) {
            try {
                makeRecursiveDir(path);
                sftp.cd(mDefaultWorkingDir + path);
                Logger.get().d(LOG_TAG, "Remote path changed. Path=" + mDefaultWorkingDir + path);
                return true;
            } catch (Exception e1) {
                String log = "Change working directory failed. Path=" + path;
                CommonUtils.printExceptionLog(e1, log);
                Logger.get().e(LOG_TAG, log, e1);
                return false;
            }
        }
    }

    /**
     * Accepts a relative or absolute name. A failure is logged to the database only, and the
     * current directory stays unchanged.
     */
    private static boolean changeToSubDirectory(String dirName) {

        try {
            sftp.cd(dirName);
            return true;
        } catch (Exception e) {
            CommonUtils.printLog("changeToSubDirectory does not exists Path" + dirName);
            return false;
        }
    }

    /**
     * Any failure, including a file that is already gone, returns false and reconnects the
     * channel.
     */
    public static boolean deleteRemoteFile(String file) {
        try {
            sftp.rm(file);
            String log = "Delete success. File=" + file;
            CommonUtils.printLog(log);
            Logger.get().d(LOG_TAG, log);
            return true;
        } catch (Exception e) {
            String log = "Delete failed. File=" + file;
            CommonUtils.printLog(log);
            Logger.get().d(LOG_TAG, log, e);

            reInitializeFTPClientIfNeeded();
            return false;
        }
    }

    /**
     * A pwd round trip used as a liveness check. Unlike most methods here it never reconnects, and
     * it returns false when no channel is set.
     */
    public static boolean pingFTPServer() {
        try {
            sftp.pwd();
            CommonUtils.printLog("Ping server success.");
            return true;
        } catch (Exception e) {
            CommonUtils.printLog("Ping server failed.");
            return false;
        }
    }

    /**
     * Only the session is disconnected here. Removing the flag affects just the calling thread's
     * copy, so a later reconnect on this thread reads false.
     */
    public static void disconnectFTPServer() {
        if (sftp != null) {
            try {
                if (sftp.getSession() != null) {
                    sftp.getSession().disconnect();
                }
            } catch (Exception e) {
                //Do nothing
            }
            sftp = null;
        }

        mChangeUserFolder.remove();
    }

    /**
     * Lists the whole current directory and matches the name exactly. It returns 0 when no entry
     * matches or the listing fails, so 0 cannot tell an empty file from a missing one.
     */
    public static long getRemoteFileLength(String remoteFile) {
        long fileSize = 0;

        try {
            String pwd = sftp.pwd();
            Vector files = sftp.ls(pwd);
            for (int i = 0; i < files.size(); i++) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) files.get(i);
                String fileName = entry.getFilename();
                if (remoteFile.equals(fileName)) {
                    long fileSize2 = entry.getAttrs().getSize();
                    fileSize = fileSize2;

                    break;
                }
            }
        } catch (Exception e) {
            String log = "Failed to get file size for " + remoteFile;
            CommonUtils.printLog(log);
            Logger.get().e(LOG_TAG, log, e);

            reInitializeFTPClientIfNeeded();
        }

        return fileSize;
    }

    /**
     * Drops the current SFTP channel and tries to reconnect with the last used settings.
     */
    private static boolean reInitializeFTPClientIfNeeded() {
        // Runs whatever the channel's state, and the user-folder flag comes from the calling
        // thread's copy. On success it returns to mCurrentPath, which may create missing folders.
        // If no path was ever set, changeWorkingDirectory returns false at once and the channel
        // stays in the default directory. No caller shown uses the returned flag.
        if (sftp != null) {
            try {
                if (sftp.getSession() != null) {
                    sftp.getSession().disconnect();
                }
                sftp.disconnect();
            } catch (Exception e) {
            } finally {
                // Cleared in finally, so connectFTPServer starts from a null channel even if
                // disconnecting threw.
                sftp = null;
            }
        }

        String msg = "Try to re-init SFTP.";
        Logger.get().d(LOG_TAG, msg);
        CommonUtils.printLog(msg);

        Boolean changeFolder = mChangeUserFolder.get();

        if (connectFTPServer(mHost, mPort, mUsername, mPassword,
                (changeFolder != null && changeFolder.booleanValue()))) {
            msg = "SFTP has been re-initialized.";
            CommonUtils.printLog(msg);
            Logger.get().d(LOG_TAG, msg);

            changeWorkingDirectory(mCurrentPath);
            return true;
        } else {
            msg = "Cannot re-init SFTP.";
            CommonUtils.printLog(msg);
            Logger.get().e(LOG_TAG, msg);

            return false;
        }
    }
}
