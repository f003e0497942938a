/*
 * Copies log files into an archive folder and builds a password for each file's transfer.
 * copyFiles resolves the archive directory and creates it if it is missing. It then copies each
 * file into that directory under the same name and times the whole run. getFTPPassword adds a
 * constant to a file name, hashes the result with SHA-256 through getHash, and reshapes the hex
 * digest into a mixed-case password ending in '!'.
 */
package com.dorderix.logger;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Class to handle export of the log file
 *
 */
public class LogExportUtils {
    public static final String LOG_FILE_PATH = "/Logs";
    public static final String LOG_ARCHIVE_PATH = "/LogArchive";
    public static final String LOG_FILE_DOT = ".";
    public static final String DORDERIX_FILE_PATH = "Dorderix";
    public static final String XRS_DORDERIX_ARCHIVE_PATH = DORDERIX_FILE_PATH + "/XRS" + LOG_ARCHIVE_PATH; //path for the archive
    public static final String ZIP_FILE_EXTENSION = ".zip";
    public static final String LOG_FILE_REMOTE_PATH = "/used_mounts/ot1_prd_ftp/mobilelogs/logs/";
    private static final String LOG_TAG = LogExportUtils.class.getSimpleName();


    /**
     * Chunk size in bytes for the stream copy used on older platforms.
     */
    private static final int  BUFFER_SIZE = 40000; //buffer used to copy file contents
    private final Context mContext;

    public LogExportUtils(Context context) {
        mContext = context;
    }

    public void copyFiles(File[] logFiles){
        Logger.get().z(LOG_TAG, "execute(): begin copyFiles");
        PerformanceTimer perfTimer = new PerformanceTimer();
        perfTimer.start();
        try{
            // The archive path is resolved by PermissionUtils under the Dorderix/XRS/LogArchive
            // subpath.
            File destination = PermissionUtils.getLogsExportPath(mContext, XRS_DORDERIX_ARCHIVE_PATH);
            String stringDestination = destination.getAbsolutePath();
            File destinationfile = new File(stringDestination);
            // The directory must exist before any output stream or Files.copy can create files
            // inside it.
            if(!destinationfile.exists())
                destinationfile.mkdirs();
            for (File f : logFiles) {
                String fileName = f.getAbsolutePath();
                String displayName = f.getName();
                // Despite its name, source is the target file: the same file name placed inside
                // the archive directory.
                File source = new File(destinationfile,displayName);
                // java.nio.file is only available from API 26, so older devices fall back to a
                // manual byte-stream copy.
                if(Build.VERSION.SDK_INT < 26){
                    FileInputStream backup = null;
                    FileOutputStream save = null;
                    try{
                        backup = new FileInputStream(fileName);
                        save = new FileOutputStream(source);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int n;
                        // read returns -1 at end of stream, so the loop stops there and writes
                        // only the n bytes actually read on each pass.
                        while ((n = backup.read(buffer)) > 0) {

                            save.write(buffer, 0, n);
                        }
                        save.flush();

                    }
                    catch (Exception e) {
                        // A failure on the stream path is logged and the loop moves on to the next
                        // file.
                        Logger.get().e(LOG_TAG,"copyFiles failed for " + displayName + " " + Log.getStackTraceString(e));
                    }
                    finally {
                        if(save != null){
                            save.close();
                        }
                        if(backup != null){
                            backup.close();
                        }
                    }
                } else{
                    Path pathSource = Paths.get(fileName);
                    Path pathDestination = Paths.get(source.getAbsolutePath());
                    // An existing archive file with the same name is overwritten, not appended to.
                    Files.copy(pathSource,pathDestination,StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }catch (Exception exception) {
            Logger.get().e(LOG_TAG, "LogExportUtils(): " + Log.getStackTraceString(exception));
        }
        String perfString = String.format(Locale.US,"end copyFiles : Processing time: $%.4f seconds", perfTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().z(LOG_TAG, perfString);
    }


    /*
    FTP Password will be:
    SHA-256 HASH of (fileName + FTP_TRANSFER_HASH_VALUE)
    The HASH is truncated to 14 characters.
    The first half is uppercase, second half of the hash is lowercase with a "!" IN THAT ORDER appended.
     */

    private static final String ALGORITHM = "SHA-256";
    /**
     * Constant appended to the file name before hashing, so the password depends on both.
     */
    private static final String FTP_TRANSFER_HASH_VALUE = "FTP_HASH_SALT_PLACEHOLDER";
    private static final int TRUNCATE_LENGTH = 14;
    private static final char SPECIAL_CHAR = '!';
    
    /**
     * For a 64-character hex digest, the first 14 characters are kept. half is 7, so the first 7
     * are uppercased, the last 7 are lowercased, and '!' is appended, giving 15 characters. For a
     * hex string shorter than 14, say length 5, half is 2: the first 2 and the last 2 are kept and
     * the middle character is dropped.
     */
    public static String getFTPPassword(String fileName) {
        // Generate hash (includes constant value).
        byte[] hashBytes = getHash(fileName + FTP_TRANSFER_HASH_VALUE);
        String hash = StringUtils.bytes2HexString(hashBytes, null);

        // Truncate hash.
        if (hash.length() >= TRUNCATE_LENGTH) {
            hash = hash.substring(0, TRUNCATE_LENGTH);
        }

        // Split hash into two equal sized strings.
        int half = hash.length() / 2;
        StringBuilder password = new StringBuilder(hash.substring(0, half).toUpperCase());
        password.append(hash.substring(hash.length() - half).toLowerCase());
        password.append(SPECIAL_CHAR);

        return password.toString();
    }

    private static byte[] getHash(String fileName) {
        // If MessageDigest fails, the error is logged and this empty array is returned in place of
        // a digest.
        byte[] hashBytes = new byte[0];

        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            // getBytes uses the platform default charset, so the digest depends on that encoding.
            digest.update(fileName.getBytes());
            hashBytes = digest.digest();
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "hash exception: ", e);
        }

        return hashBytes;
    }
}
