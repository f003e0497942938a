/*
 * Builds, parses and checks the names and folders of recorded video files, and reads a recording's
 * duration. Names follow one layout: a yyyyMMdd_HHmmss timestamp, an underscore, a two-letter tag
 * such as NF or NR, then .mp4. getVideoFilename produces that layout, checkVideoFileNameFormat
 * checks it, and getVideoStartTime and getVideoDirection read the time and the direction back out
 * of it. The local and remote folder builders share a company, vehicle and direction layout, and
 * the remote one adds a folder per day.
 */
package com.pelrarel.ignition.application.video.util;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.camera.CameraModel;
import com.pelrarel.ignition.application.video.common.Constants;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.session.DeviceSession;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoFileHelper {

    /**
     * Builds a video file name from a time in milliseconds.
     *
     * @param currentTimeMillis long : time in milliseconds
     * @param videoChannel      int : video channel
     * @return String : Normal video file name based on given parameters
     */
    public static String getVideoFilename(long currentTimeMillis, int videoChannel) {
        DTDateTime dtDateTime = new DTDateTime(currentTimeMillis);
        return getVideoFilename(dtDateTime, videoChannel);
    }

    /**
     * Builds a forward channel video file name.
     *
     * @param dtDateTime DTDateTime to base the video file name on
     * @return String Normal video file name based on given parameters
     */
    public static String getVideoFilename(DTDateTime dtDateTime) {
        return getVideoFilename(dtDateTime, 1);
    }

    /**
     * Builds a video file name; channel 2 is rearward, anything else forward.
     *
     * @param dtDateTime   DTDateTime to base the video file name on
     * @param videoChannel int Video channel
     * @return String Normal video file name based on given parameters
     */
    public static String getVideoFilename(DTDateTime dtDateTime, int videoChannel) {
        // Channel 2 yields yyyyMMdd_HHmmss_NR.mp4; channel 1, 0 or any other value yields the _NF
        // form. getVideoDirection reads that second letter back.
        return dtDateTime.toString("yyyyMMdd_HHmmss") +
                (videoChannel == 2 ? "_NR." : "_NF.") +
                "mp4";
    }

    /**
     * Gets the video direction from the file name: 1 front, 2 rear, -1 none.
     *
     * @param ssId     String
     * @param fileName String
     * @return int
     */
    public static int getVideoDirection(String ssId, String fileName) {
        int direction = -1;
        // An unknown SSID or an XRSCAMERA host gives -1. Only BLACKVUE names are parsed, so every
        // other model also gives -1.
        Camera camera = CameraManager.getInstance().getCameraBySsid(ssId);
        if (camera != null) {
            CameraModel type = CameraModel.fromString(camera.getHostModel());
            if (type == CameraModel.XRSCAMERA) {
                return direction;
            }
            if (type == CameraModel.BLACKVUE) {
                if (checkVideoFileNameFormat(fileName)) {
                    // Starts two characters past the last underscore, which skips the N or P
                    // letter, and ends at the first dot. So a name ending in _NR.mp4 yields R and
                    // thus 2. Any other letter leaves -1.
                    String directionStr = fileName.substring(fileName.lastIndexOf("_") + 2, fileName.indexOf("."));
                    if (directionStr.equalsIgnoreCase("F")) {
                        direction = 1;
                    } else if (directionStr.equalsIgnoreCase("R")) {
                        direction = 2;
                    }
                }
            }
        }
        return direction;
    }

    /**
     * Parses the video start time from the file name.
     *
     * @param fileName String
     * @return DTDateTime
     */
    public static DTDateTime getVideoStartTime(String fileName) {
        // Keeps everything before the last underscore, which is the yyyyMMdd_HHmmss part of a name
        // like yyyyMMdd_HHmmss_NF.mp4. With no underscore, lastIndexOf returns -1 and substring
        // throws.
        String dateTime = fileName.substring(0, fileName.lastIndexOf("_"));
        return DTUtils.getDTDateTime(dateTime, "yyyyMMdd_HHmmss");
    }

    /**
     * Get video duration from the movie header, trying up to three times.
     *
     * @param file - File that represents video
     * @return Duration from the movie header, -1 if it cannot be determined
     */
    public static long getVideoDuration(File file) {
        if (!file.exists()) {
            CommonUtils.printLog("Unable to determine video duration. File does not exist. File =" + file.getAbsolutePath());
            return -1;
        }

        // Three attempts in total. A header found on any attempt is returned at once; a missing
        // box or a parse exception moves on to the next attempt.
        int numRetryTimes = 3;
        for (int i = 0; i < numRetryTimes; i++) {
            FileDataSourceImpl dataSource = null;
            IsoFile isoFile = null;
            try {
                dataSource = new FileDataSourceImpl(file);
                isoFile = new IsoFile(dataSource);
                MovieBox movieBox = isoFile.getMovieBox();
                if (movieBox != null) {
                    MovieHeaderBox movieHeaderBox = movieBox.getMovieHeaderBox();
                    if (movieHeaderBox != null) {
                        // Returned as stored, in units of the movie header's timescale, with no
                        // conversion to milliseconds here.
                        return movieHeaderBox.getDuration();
                    } else {
                        CommonUtils.printLog("Unable to determine video duration. MovieHeaderBox is null" + " for video " + file.getName());
                    }
                } else {
                    CommonUtils.printLog(file.getPath());
                    CommonUtils.printLog("MovieBox is null for video " + file.getName());
                }
            } catch (Exception e) {
                CommonUtils.printStackTrace(e);
            } finally {
                try {
                    // Only one of the two is closed: the IsoFile when it was built, otherwise the
                    // bare data source when building the IsoFile failed.
                    if (isoFile != null) {
                        isoFile.close();
                    } else if (dataSource != null) {
                        dataSource.close();
                    }
                } catch (Exception e) {
                    CommonUtils.printStackTrace(e);
                }
            }
        }
        return -1;
    }

    /**
     * Get the file path to SDCard's video folder.
     */
    public static String getLocalVideoFilePath(String direction) {
        String companyId = DeviceSession.getInstance().getCompanyId();
        String vehicleNumber = VideoApplication.getInstance().getVehicleId();

        // Appended directly to SDCARD_CACHE_DIR with no separator in between. The result ends in a
        // separator, so a file name can be added as is.
        return Constants.SDCARD_CACHE_DIR + companyId
                + File.separator
                + vehicleNumber
                + File.separator
                + direction
                + File.separator;
    }

    /**
     * Get a company's remote video path for the given direction and day.
     */
    public static String getRemoteVideoFilePath(String direction, long timestampInMillisec) {
        String companyId = DeviceSession.getInstance().getCompanyId();
        String vehicleNumber = VideoApplication.getInstance().getVehicleId();
        DTDateTime dateTime = new DTDateTime(timestampInMillisec);

        // Starts with a separator, the form changeWorkingDirectory expects to append to the
        // default working directory. The day folder is unpadded yyyy-M-d, so the fifth day of a
        // month gives a day part of 5, not 05.
        return File.separator + companyId
                + File.separator
                + vehicleNumber
                + File.separator
                + direction
                + File.separator
                + dateTime.toString("yyyy-M-d")
                + File.separator;
    }

    /**
     * Validate filename by pattern "yyyyMMdd_HHmmss_[P,p|N,n][R,r|F,f].mp4".
     *
     * @param fileName String name of mp4 file
     * @return boolean True if file's name is in correct format. False otherwise.
     */
    public static boolean checkVideoFileNameFormat(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        try {
            String expression = "[0-9]{8}_[0-9]{6}_[N|n|P|p][F|f|R|r].mp4";
            CharSequence inputStr = fileName;

            // matches() requires the whole string to fit the expression, so a name with a folder
            // prefix or an extra suffix returns false.
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(inputStr);

            return matcher.matches();
        } catch (Exception e) {
            CommonUtils.printStackTrace(e);
            return false;
        }
    }
}
