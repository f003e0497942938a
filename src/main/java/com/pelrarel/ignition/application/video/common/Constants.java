/*
 * Collects the fixed values shared by the video recording and upload code: timing intervals in
 * milliseconds, the upload cache folder under the storage root, the video file naming scheme and
 * its matching pattern, direction flags, and retry and age limits.
 */
package com.pelrarel.ignition.application.video.common;

import com.dorderix.utility.PermissionUtils;

import java.io.File;

public class Constants
{
	/*general*/
    public static final int    PROCESS_TIME_GAP                = 30*1000;  // 30s
    public static final File   SDCARD_ROOT_PATH                = PermissionUtils.getFolder("");    
    /**
     * Adding a File to a String uses the File's path text, so the cache folder becomes the root
     * path followed by "/BBE/upload/".
     */
    public static final String SDCARD_CACHE_DIR                = SDCARD_ROOT_PATH + "/BBE/upload/";
    
    /*video file format*/
    public static final String VIDEO_NAME_FORMAT               = "yyyyMMdd_HHmmss";
    /**
     * Ends with a dot so that appending VIDEO_FORMAT gives a name such as yyyyMMdd_HHmmss_NF.mp4.
     */
    public static final String VIDEO_SUFFIX                    = "_NF.";  // Format: yyyyMMdd_HHmmss_NF.mp4  
    public static final String VIDEO_SUFFIX_REAR               = "_NR.";  // Format: yyyyMMdd_HHmmss_NR.mp4 
    /**
     * Matches eight digits, an underscore, six digits, an underscore, two letters from the classes
     * and ".mp4"; the dot before mp4 is unescaped, so it matches any single character.
     */
    public static final String VIDEO_FILE_NAME_FORMAT_PATTERN  = "[0-9]{8}_[0-9]{6}_[N|n|P|p][F|f|R|r].mp4"; // Format: yyyyMMdd_HHmmss_NF.mp4 
    public static final String VIDEO_FORMAT                    = "mp4";
    public static final int    VIDEO_FLAG_DIRECTION_NONE       = -1;
    public static final int    VIDEO_FLAG_DIRECTION_FRONT      = 1;
    public static final int    VIDEO_FLAG_DIRECTION_REAR       = 2;
    
    /**
     * SftpListener throws an IllegalStateException with this exact text when an upload stalls.
     */
    public static final String TIMEOUT_STOP_UPLOAD             = "timeout_stop_upload";  // Upload timed out, stop uploading.
    public static final String TEMP_VIDEO_SUFFIX               = ".tmp";
    public static final long   ONE_SLEEP_CYCLE                 = 5*1000;  // 5 seconds.
    /**
     * 300 * 1024 = 307200.
     */
    public static final long   MIN_AVAILABLE_MEMORY_SIZE       = 300*1024;

    /*Remote FTP server parameters*/
    public static final String REMOTE_PATH_DATE_FORMAT         = "yyyy-M-d";
    public static final int    MAX_FTP_CONNECTION_ATTEMPTS     = 3;
    public static final int    MAX_FTP_UPLOAD_ATTEMPTS         = 3;

    /**
     * Negative sentinel for a request that carries no real ID.
     */
    public static final long   DEFAULT_USER_REQUEST_ID         = -999;

    /*Wi-Fi parameters*/
    public static final int    MAX_WIFI_CONNECTION_ATTEMPTS    = 3;
    public static final int    MAX_RETRY_GET_VIDEO_DURATION    = 3;

    /*previous video log upload parameters*/    
    public static final int    MAX_DATA_AGE_IN_DAYS            = 14;
    public static final int    MAX_PREVIOUS_VIDEO_COUNT        = 2;

    /*useful time length in millis seconds*/
    public static final long ONE_MINUTE     = 60000;
    public static final long TWO_MINUTES    = 120000;     
    public static final long TWO_SECONDS    = 2000;
    public static final long FIFTEEN_SECONDS    = 15000;
 }
