/*
 * Coordinates getting camera video clips for stored triggers and keeps a database record for each
 * clip. retrieveVideos works out which clips cover a trigger's period, either from the camera's
 * file list or from files already on the device. It saves each clip as a Video row with a status,
 * downloads the pending ones and updates their fields, or records missing and expired periods and
 * raises events through the events generator. checkVideosAndGenerateMissingAndExpiredVideo then
 * reads those rows back and reports broken clips and time gaps, per front or rear list.
 * Housekeeping runs on its own: manageTriggersAndVideos turns stored statuses into events and
 * deletions, and checkMobileStorageAndDeleteVideo frees storage in stages. Shared state is the
 * mCanRun flag checked during downloads and a SharedPreferences store holding the VideoConfig.
 */
package com.pelrarel.ignition.application.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.common.Constants;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.common.RequestType;
import com.pelrarel.ignition.application.video.common.TriggerType;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.application.video.entity.Video;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.SFTPUtils;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;
import com.pelrarel.ignition.application.video.util.VideoFileHelper;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.VideoModule;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoManager {
    /**
     * Tag used both by the Logger call in log and by the exception logging in
     * manageTriggersAndVideos.
     */
    private static final String LOG_TAG = "VideoManager";

    /**
     * Every setting read or written in this class, including the SD card id, lives in this one
     * private preferences file.
     */
    private static final String PREFERENCES_NAME = "com.pelrarel.ignition.video.preferences";

    /**
     * Preference keys; each one read in getConfigFromSharedPreferences is paired there with the
     * matching DEF_ value below.
     */
    private static final String CAMERA_RESOLUTION = "CameraResolution";
    private static final String TRIGGER_EVENT_TYPE = "EventType";
    private static final String TRIGGER_PREQUEL = "TriggerPrequel";
    private static final String TRIGGER_SEQUEL = "TriggerSequel";
    private static final String KWD_STDOFFSET = "stdOffset";
    private static final String KWD_FIXED_DSTOFFSET = "fixedDstOffset";
    private static final String KWD_DSTSTART = "dstStart";
    private static final String KWD_DSTEND = "dstEnd";
    private static final String CAMERA_CLIPSLENGTH = "ClipsLength";
    private static final String DATE_DISPLAY_SETTING = "dateDisplaySetting";
    private static final String MIC_SETTING = "micSetting";
    private static final String IS_DRIVER_FACING_CAMERA_ENABLED_SETTING = "IsDriverFacingCameraEnabledSetting";
    private static final String AUDIO_SETTING = "VoiceRecordSetting";
    private static final String DRIVER_FACING_CAMERA_SETTING = "RearRecSetting";
    private static final String HOS_DUTY_STATUS_ENABLED = "HOSDutyStatusEnabled";
    private static final String HOS_DUTY_STATUS_CONFIGURATIONS = "HOSDutyStatusConfigurations";
    private static final String SD_CARD_CID = "SdCardCid";

    /**
     * Defaults returned when a key has never been written. The event type default is passed
     * through split(";"), so it yields a one-element array.
     */
    private static final String DEF_TRIGGER_EVENT_TYPE = "8";
    private static final int DEF_TRIGGER_PREQUEL = 1;
    private static final int DEF_TRIGGER_SEQUEL = 1;
    /**
     * Used as the default for both the standard and the fixed DST offset.
     */
    private static final float DEF_TIME_ZONE = -6;
    private static final int DEF_CAMERA_RESOLUTION = 25;
    private static final int DEF_DATE_DISPLAY = 0;
    private static final int DEF_AUDIO_SETTING = 0;
    private static final int DEF_DRIVER_FACING_CAMERA_SETTING = 1;
    private static final int DEF_HOS_DUTY_STATUS_ENABLED = 0;
    private static final String DEF_HOS_DUTY_STATUS_CONFIGURATIONS = "";
    private static final String DEF_SD_CARD_CID = "";
    private static final int DEF_CAMERA_CLIPSLENGTH = 1;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile VideoManager mInstance;
    /**
     * Tolerance for all gap checks: a gap of exactly 5000 ms is not reported, while 5001 ms is.
     */
    private static final int MAX_TIME_GAP_BETWEEN_VIDEOS_IN_MILLISECONDS = 5000;

    /**
     * Nothing in this class synchronizes on this object; getProcessLock hands it out so that
     * callers can serialize their work on it.
     */
    private final Object mProcessLock = new Object();

    /**
     * Resolved from the IoC container in the constructor, so a Context must be registered there
     * before the first getInstance call.
     */
    private final Context mApplicationContext;
    private final CameraManager mCameraManager;
    private final VideoDatabaseHelper mVideoDatabaseHelper = VideoDatabaseHelper.getInstance();
    private final VideoEventsGenerator mVideoEventsGenerator = VideoEventsGenerator.getInstance();

    /**
     * Starts false, so downloads in retrieveVideos stop until setCanRun(true) is called. The flag
     * is checked before each download and again before a failure is recorded.
     */
    private boolean mCanRun = false;
    /**
     * Starts true. setCanRun overwrites it with the same value as mCanRun, and
     * setDoesHandleNewTrigger can change it on its own.
     */
    private boolean mDoesHandleNewTrigger = true;

    /**
     * Private so that getInstance is the only way to build it. It pulls the camera manager
     * singleton and the Context from the container.
     */
    private VideoManager() {
        final IPortableIoC ioc = Container.getInstance();
        mCameraManager = CameraManager.getInstance();
        mApplicationContext = ioc.resolve(Context.class);
    }

    /**
     * Double-checked locking: the unsynchronized first read avoids locking once built, and the
     * second read inside the lock stops two threads from both constructing.
     */
    public static VideoManager getInstance() {
        if (mInstance == null) {
            synchronized (VideoManager.class) {
                if (mInstance == null) {
                    mInstance = new VideoManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Builds a record for a clip that already sits in local storage. The start time is parsed from
     * the file name, the duration is measured from the local file, and end = start + duration; for
     * example, a start of 10:00:00 with a 60000 ms file gives an end of 10:01:00. The status is
     * RETRIEVED.
     */
    private static Video createRetrievedVideo(String cameraSsid, Trigger trigger, String videoFileName) {
        log(cameraSsid, "createRetrievedVideo(): Creating retrieved video");
        final String SSID = cameraSsid;
        final String videoFileNamePart;
        final String videoFileRemotePath;
        final String videoLocalPath;
        final long videoSerialNumber;
        final long videoStartDateTime;
        final long videoEndDateTime;
        final long videoDuration;
        final int videoFailedUploadCount;
        videoFileNamePart = videoFileName;
        videoSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
        final DTDateTime startDateTime = VideoFileHelper.getVideoStartTime(videoFileNamePart);
        videoStartDateTime = startDateTime.getTime();
        videoFileRemotePath = VideoFileHelper.getRemoteVideoFilePath(SSID, videoStartDateTime);
        videoLocalPath = VideoFileHelper.getLocalVideoFilePath(cameraSsid);
        // The local path is used as a directory prefix and joined directly to the file name, here
        // and everywhere else in this class.
        videoDuration = VideoFileHelper.getVideoDuration(new File(videoLocalPath + videoFileNamePart));
        videoEndDateTime = videoStartDateTime + videoDuration;
        videoFailedUploadCount = FileUploadStatus.RETRIEVED.getValue();
        return new Video(trigger.getTriggerSid(), videoSerialNumber, cameraSsid, videoFileNamePart,
                videoFileRemotePath, videoLocalPath, videoStartDateTime, videoEndDateTime,
                videoDuration, videoFailedUploadCount);
    }

    /**
     * Same as the five-argument version with flag 1, which is the value the front-facing checks
     * pass.
     */
    private static Video createMissingVideo(String cameraSsid, Trigger trigger,
                                                long missingVideoStartDateTime, long missingVideoEndDateTime) {
        return createMissingVideo(cameraSsid, trigger, missingVideoStartDateTime,
                missingVideoEndDateTime, 1);
    }

    /**
     * Builds a record for a period with no footage. Since no real file exists, the name is
     * generated from the start time and the flag; checkVideosAndGenerateMissingAndExpiredVideo
     * passes 1 for the front list and 2 for the rear one. Duration is end minus start, e.g.
     * 10:01:00 to 10:03:00 gives 120000 ms. The status is MISSING.
     */
    private static Video createMissingVideo(String cameraSsid, Trigger trigger,
                                                long missingVideoStartDateTime, long missingVideoEndDateTime,
                                                int newFlag) {
        log(cameraSsid, "createMissingVideo(): Creating missing video");
        final String SSID = cameraSsid;
        final String videoFileNamePart;
        final String videoFileRemotePath;
        final String videoLocalPath;
        final long videoSerialNumber;
        final long videoStartDateTime;
        final long videoEndDateTime;
        final long videoDuration;
        final int videoFailedUploadCount;
        videoStartDateTime = missingVideoStartDateTime;
        videoEndDateTime = missingVideoEndDateTime;
        videoSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
        videoFileRemotePath = VideoFileHelper.getRemoteVideoFilePath(SSID, videoStartDateTime);
        videoLocalPath = VideoFileHelper.getLocalVideoFilePath(cameraSsid);
        videoFileNamePart = VideoFileHelper.getVideoFilename(videoStartDateTime, newFlag);
        videoDuration = videoEndDateTime - videoStartDateTime;
        videoFailedUploadCount = FileUploadStatus.MISSING.getValue();
        return new Video(trigger.getTriggerSid(), videoSerialNumber, cameraSsid, videoFileNamePart,
                videoFileRemotePath, videoLocalPath, videoStartDateTime, videoEndDateTime,
                videoDuration, videoFailedUploadCount);
    }

    /**
     * Same as the five-argument version with flag 1.
     */
    private static Video createExpiredVideo(String cameraSsid, Trigger trigger,
                                                long expiredVideoStartDateTime, long expiredVideoEndDateTime) {
        return createExpiredVideo(cameraSsid, trigger, expiredVideoStartDateTime,
                expiredVideoEndDateTime, 1);
    }

    /**
     * Same construction as createMissingVideo, but the status is EXPIRED. It covers a period whose
     * footage the camera can no longer supply.
     */
    private static Video createExpiredVideo(String cameraSsid, Trigger trigger,
                                                long expiredVideoStartDateTime, long expiredVideoEndDateTime,
                                                int newFlag) {
        log(cameraSsid, "createExpiredVideo(): Creating expired video");
        final String SSID = cameraSsid;
        final String videoFileNamePart;
        final String videoFileRemotePath;
        final String videoLocalPath;
        final long videoSerialNumber;
        final long videoStartDateTime;
        final long videoEndDateTime;
        final long videoDuration;
        final int videoFailedUploadCount;
        videoStartDateTime = expiredVideoStartDateTime;
        videoEndDateTime = expiredVideoEndDateTime;
        videoSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
        videoFileRemotePath = VideoFileHelper.getRemoteVideoFilePath(SSID, videoStartDateTime);
        videoLocalPath = VideoFileHelper.getLocalVideoFilePath(cameraSsid);
        videoFileNamePart = VideoFileHelper.getVideoFilename(videoStartDateTime, newFlag);
        videoDuration = videoEndDateTime - videoStartDateTime;
        videoFailedUploadCount = FileUploadStatus.EXPIRED.getValue();
        return new Video(trigger.getTriggerSid(), videoSerialNumber, cameraSsid, videoFileNamePart,
                videoFileRemotePath, videoLocalPath, videoStartDateTime, videoEndDateTime,
                videoDuration, videoFailedUploadCount);
    }

    /**
     * Records the whole trigger period, on the trigger's own camera, as one failed clip.
     */
    Video createFailedVideo(Trigger trigger) {
        return createFailedVideo(trigger.getCameraSsid(), trigger,
                trigger.getStartDateTime(), trigger.getEndDateTime());
    }

    /**
     * The generated file name always uses flag 1, whatever the camera direction. The status is
     * UPLOAD_FAILED.
     */
    private static Video createFailedVideo(String cameraSsid, Trigger trigger,
                                               long failedVideoStartDateTime, long failedVideoEndDateTime) {
        log(cameraSsid, "createMissingVideo(): Creating failed video");
        final String SSID = cameraSsid;
        final String videoFileNamePart;
        final String videoFileRemotePath;
        final String videoLocalPath;
        final long videoSerialNumber;
        final long videoStartDateTime;
        final long videoEndDateTime;
        final long videoDuration;
        final int videoFailedUploadCount;
        videoStartDateTime = failedVideoStartDateTime;
        videoEndDateTime = failedVideoEndDateTime;
        videoSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
        videoFileRemotePath = VideoFileHelper.getRemoteVideoFilePath(SSID, videoStartDateTime);
        videoLocalPath = VideoFileHelper.getLocalVideoFilePath(cameraSsid);
        videoFileNamePart = VideoFileHelper.getVideoFilename(videoStartDateTime, 1);
        videoDuration = videoEndDateTime - videoStartDateTime;
        videoFailedUploadCount = FileUploadStatus.UPLOAD_FAILED.getValue();
        return new Video(trigger.getTriggerSid(), videoSerialNumber, cameraSsid, videoFileNamePart,
                videoFileRemotePath, videoLocalPath, videoStartDateTime, videoEndDateTime,
                videoDuration, videoFailedUploadCount);
    }

    /**
     * Builds a pending record from a camera file name, using the constructor without end time or
     * duration. Those fields are filled in later by updateVideoFieldsWhenDownloadSucceed on
     * success, or by the failure branch of retrieveVideos.
     */
    private static Video createToBeRetrievedVideo(String cameraSsid, Trigger trigger, String videoFileName) {
        final String SSID = cameraSsid;
        final String videoFileNamePart;
        final String videoFileRemotePath;
        final String videoLocalPath;
        final long videoSerialNumber;
        final long videoStartDateTime;
        final int videoFailedUploadCount;
        videoFileNamePart = videoFileName;
        videoSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
        videoFileRemotePath = VideoFileHelper.getRemoteVideoFilePath(SSID,
                VideoFileHelper.getVideoStartTime(videoFileNamePart).getTime());
        videoLocalPath = VideoFileHelper.getLocalVideoFilePath(cameraSsid);
        videoStartDateTime = VideoFileHelper.getVideoStartTime(videoFileNamePart).getTime();
        videoFailedUploadCount = FileUploadStatus.TO_BE_RETRIEVED.getValue();
        return new Video(trigger.getTriggerSid(), videoSerialNumber, cameraSsid, videoFileNamePart,
                videoFileRemotePath, videoLocalPath, videoStartDateTime,
                videoFailedUploadCount);
    }

    /**
     * Shared lock for callers outside this class; see mProcessLock.
     */
    public Object getProcessLock() {
        return mProcessLock;
    }

    /**
     * Called after a good download: end = stored start + measured duration, and the status becomes
     * RETRIEVED. The row is only written if the video already has a positive sid, because
     * updateVideoBySid skips any other value.
     */
    void updateVideoFieldsWhenDownloadSucceed(Video video, long videoDuration) {
        log(video.getName(), "updateVideoFieldsWhenDownloadSucceed(): Updating video fields after successful download");
        long videoStartTime = video.getStartDateTime();
        video.setStatus(FileUploadStatus.RETRIEVED.getValue());
        video.setDuration(videoDuration);
        video.setEndDateTime(videoStartTime + videoDuration);
        updateVideoBySid(video);
    }

    /**
     * Re-reads the trigger's rows from the database. It keeps only this camera's rows whose status
     * is not UPLOAD_SUCCESS, TO_BE_RETRIEVED or UPLOAD_FAILED, so any other status, such as
     * RETRIEVED or MISSING, counts as uploadable. It returns an empty list when nothing qualifies.
     */
    List<Video> getVideosToUpload(Trigger trigger, Camera camera) {
        final List<Video> videos = getVideosByTriggerSid(trigger.getTriggerSid());
        final List<Video> newVideos = new ArrayList<Video>();
        int videoStatus;
        for (Video video : videos) {
            videoStatus = video.getStatus();
            if (videoStatus != FileUploadStatus.UPLOAD_SUCCESS.getValue() &&
                    videoStatus != FileUploadStatus.TO_BE_RETRIEVED.getValue() &&
                    videoStatus != FileUploadStatus.UPLOAD_FAILED.getValue() &&
                    video.getSsid().equals(camera.getSsid())) {
                newVideos.add(video);
            }
        }

        log(camera.getSsid(), "getVideosToUpload(): Videos to upload [" + newVideos + "]");
        return newVideos;
    }

    /**
     * Returns false in two cases: the camera holds overlapping recordings that did not match, so
     * the trigger should be retried, or mCanRun went false mid-loop. Every other path, including
     * expired, missing and all-failed, returns true so that the caller treats the trigger as
     * handled for this camera.
     */
    boolean retrieveVideos(Camera camera, long obcTimeOffsetInMilliseconds,
                                   Trigger trigger, boolean isScheduledTrigger, VideoConfig videoConfig,
                                   DTDateTime obcTime, String triggerStartVideoFileName) {
        final String SSID = camera.getSsid();
        // Can be overwritten by the failure branch below with the stored clip length from
        // preferences.
        int clipsLength = videoConfig.getClipsLength();

        List<String> videoFileNamesForPeriod;
        Video videoToRetrieve;
        boolean canContinue = true;
        // Deliberately lives outside the loop: a failed download reuses the duration of the most
        // recent successful one in this call, and stays 0 until one succeeds.
        long videoDuration = 0;
        long tempTriggerStartTime = trigger.getStartDateTime();
        long tempTriggerEndTime = trigger.getEndDateTime();
        DTDateTime triggerStartTime = new DTDateTime(tempTriggerStartTime);
        DTDateTime triggerEndTime = new DTDateTime(tempTriggerEndTime);

        // The expiry test runs first, so an expired trigger is never listed or downloaded from the
        // camera.
        if (isTriggerExpired(SSID, obcTimeOffsetInMilliseconds, obcTime, triggerEndTime,
                triggerStartVideoFileName, clipsLength)) {
            log(SSID, "retrieveVideos(): Trigger is expired");
            long expiredStartTime = tempTriggerStartTime;
            // Engine triggers continue from where this camera's last stored clip for the trigger
            // ended, or from the prequel start when it has none (see
            // getThisTriggerThisCameraLastVideoEndTime). Other triggers use their own start.
            if (trigger.getTriggerType() == TriggerType.ENGINE.getValue()) {
                expiredStartTime = getThisTriggerThisCameraLastVideoEndTime(trigger, SSID);
            }
            createExpiredVideoAndSavedToDatabase(SSID, trigger,
                    expiredStartTime, tempTriggerEndTime);
            mVideoEventsGenerator.createExpiredVideoEvent(SSID, trigger,
                    expiredStartTime, tempTriggerEndTime);
            return true;
        }

        log(SSID, "retrieveVideos(): Retrieving videos between [" + triggerStartTime
                + "] and [" + triggerEndTime + "]");

        // The listing is asked for clips between the OBC time and the trigger end, in the camera's
        // clock via the offset.
        videoFileNamesForPeriod = camera.getVideoFilesForPeriod(obcTimeOffsetInMilliseconds,
                videoConfig, obcTime, triggerEndTime);

        // Nothing on the camera: fall back first to files kept in local storage, and only then
        // decide on a missing record.
        if (videoFileNamesForPeriod.isEmpty()) {
            log(SSID, "retrieveVideos(): All videos between [" + triggerStartTime + "](UTC) and [" + triggerEndTime
                    + "](UTC) are missing. Checking local device storage");
            // Local files are matched against the window from obcTime to the trigger end, not from
            // the trigger start.
            List<String> localVideoFileNames = getLocalFilesForPeriod(SSID, obcTime, triggerEndTime);
            if (localVideoFileNames.size() > 0) {
                log(SSID, "retrieveVideos(): Videos found in device local storage: ["
                        + localVideoFileNames + "]");
                // Saved as RETRIEVED. saveVideoToDatabase returns the existing row for a duplicate
                // instead of adding a second one.
                createAlreadyRetrievedVideosAndSaveToDatabase(SSID, localVideoFileNames, trigger);
                // If even after that no row of this trigger on this camera has an uploadable
                // status, the local files did not help, and a missing record may be needed.
                if (getVideosToUpload(trigger, camera).isEmpty()) {
                    // The joined names only feed the log line below.
                    StringBuilder localVideoFileName = new StringBuilder();
                    for (String tmp : localVideoFileNames) {
                        localVideoFileName.append(tmp);
                    }
                    // Scheduled triggers still expect future clips, so the lack of footage is not
                    // final yet.
                    if (!isScheduledTrigger) {
                        log(SSID, "retrieveVideos(): Video ["
                                + localVideoFileName + "] not suitable. Creating a missing video" +
                                " save in the database");

                        long missingVideoStartTimeDeleted = tempTriggerStartTime;
                        if (trigger.getTriggerType() == TriggerType.ENGINE.getValue()) {
                            missingVideoStartTimeDeleted = getThisTriggerThisCameraLastVideoEndTime(trigger, SSID);
                        }

                        createMissingVideoAndSaveToDatabase(SSID,
                                trigger,
                                missingVideoStartTimeDeleted,
                                tempTriggerEndTime);
                    } else {
                        log(SSID, "retrieveVideos(): Trigger needs future videos. Don't create missing video");
                    }
                }
            } else {
                if (!isScheduledTrigger) {
                    // Converts the OBC-side window into camera time by adding the offset; for
                    // example, 12:00:00 with an offset of +3000 ms becomes 12:00:03.
                    final DTDateTime bbeVideoStartTime = new DTDateTime(obcTime.getTime() + obcTimeOffsetInMilliseconds);
                    final DTDateTime bbeVideoEndTime = new DTDateTime(triggerEndTime.getTime() + obcTimeOffsetInMilliseconds);
                    // Null when the name does not parse. cameraRecordingsOverlapPeriod then
                    // returns false, so a missing record is written.
                    DTDateTime triggerDateTime = VideoFileHelper.checkVideoFileNameFormat(triggerStartVideoFileName) ? VideoFileHelper.getVideoStartTime(triggerStartVideoFileName) : null;
                    String lastVideoNameInCamera = camera.retrieveLatestVideoFileName();
                    DTDateTime lastDateTimeInCamera = VideoFileHelper.checkVideoFileNameFormat(lastVideoNameInCamera) ? VideoFileHelper.getVideoStartTime(lastVideoNameInCamera) : null;

                    // Recordings exist for the period but none matched: retry later instead of reporting missing
                    if (cameraRecordingsOverlapPeriod(bbeVideoStartTime, bbeVideoEndTime, triggerDateTime,
                            lastDateTimeInCamera, clipsLength)) {
                        log(SSID, "retrieveVideos(): No videos matched but the camera holds recordings overlapping the requested period (earliest: ["
                                + triggerDateTime + "], latest: [" + lastDateTimeInCamera + "], camera period: [" + bbeVideoStartTime + "] to [" + bbeVideoEndTime
                                + "]). This indicates a camera clock/offset matching failure rather than missing footage. Deferring trigger for retry");
                        return false;
                    }

                    // Only reached when the camera holds no recording that overlaps the window.
                    // The missing record is saved and a missed-video event is raised.
                    log(SSID, "retrieveVideos(): No video files found on camera or local storage. Create a missing video and save to database");
                    long missingVideoStartTime = tempTriggerStartTime;
                    if (trigger.getTriggerType() == TriggerType.ENGINE.getValue()) {
                        missingVideoStartTime = getThisTriggerThisCameraLastVideoEndTime(trigger, SSID);
                    }
                    createMissingVideoAndSaveToDatabase(SSID, trigger, missingVideoStartTime, tempTriggerEndTime);
                    mVideoEventsGenerator.createMissedVideoEvent(SSID, trigger, missingVideoStartTime, tempTriggerEndTime);
                } else {
                    log(SSID, "retrieveVideos(): It is previous BBE trigger. Don't create missing video");
                }
            }
        } else {
            // Camera files were found: save a pending row for each one, then download them one at
            // a time.
            final List<Video> toBeRetrievedVideos;
            toBeRetrievedVideos = createToBeRetrievedVideosAndSaveToDatabase(SSID,
                    videoFileNamesForPeriod, trigger);

            for (Video newVideo : toBeRetrievedVideos) {
                // Checked before each download so that setCanRun(false) stops the loop; the
                // remaining rows stay TO_BE_RETRIEVED and the method returns false.
                if (!mCanRun) {
                    canContinue = false;
                    break;
                }
                videoToRetrieve = newVideo;
                final String videoFileNamePart = videoToRetrieve.getName();

                if (downloadVideo(camera, videoToRetrieve)) {
                    log(SSID, "retrieveVideos(): Video: [" + videoFileNamePart
                            + "] Successfully downloaded");
                    final File downloadedVideo =
                            new File(videoToRetrieve.getLocalPath() + videoFileNamePart);
                    // Only external engine and user requests get the post-download time check;
                    // other triggers accept whatever the camera listing returned.
                    final int triggerRequestType = trigger.getRequestType();
                    if (triggerRequestType == RequestType.EXT_ENGINE_REQUEST.getValue() ||
                            triggerRequestType == RequestType.EXT_USER_REQUEST.getValue()) {
                        if (!doesVideoMatchTriggerTimes(videoToRetrieve, tempTriggerStartTime,
                                tempTriggerEndTime)) {
                            log(SSID, "retrieveVideos(): Video: [" + videoToRetrieve
                                    + "] After downloading video, it doesn't match trigger" +
                                    ", deleting video");
                            // A clip outside the trigger window loses both its database row and
                            // its local file, and no event is raised for it.
                            deleteVideoBySid(videoToRetrieve.getVideoSid());

                            if (downloadedVideo.exists()) {
                                if (!downloadedVideo.delete()) {
                                    log(SSID, "retrieveVideos(): Video file: [" + downloadedVideo + "] unable to delete");
                                } else {
                                    log(SSID, "retrieveVideos(): Video file: [" + downloadedVideo + "] deleted");
                                }
                            }
                            continue;
                        }
                    }
                    // The measured duration is also kept in videoDuration for any later failed
                    // download in this loop.
                    videoDuration = VideoFileHelper.getVideoDuration(downloadedVideo);
                    updateVideoFieldsWhenDownloadSucceed(videoToRetrieve, videoDuration);
                } else {
                    log(SSID, "retrieveVideos(): Video: [" + videoFileNamePart
                            + "] Failed to download video");
                    // With no earlier successful download, the duration falls back to the stored
                    // clip length in seconds, e.g. 60 gives 60000 ms. The end time below is always
                    // start + clipsLength × 1000, even when the duration came from an earlier
                    // download.
                    if (videoDuration == 0) {
                        clipsLength = getConfigFromSharedPreferences().getClipsLength();
                        videoToRetrieve.setDuration(clipsLength * 1000L);
                    } else {
                        videoToRetrieve.setDuration(videoDuration);
                    }
                    videoToRetrieve.setEndDateTime(videoToRetrieve.getStartDateTime() + clipsLength * 1000L);
                    videoToRetrieve.setStatus(FileUploadStatus.UPLOAD_FAILED.getValue());

                    // Removes any partial file the failed download may have left behind.
                    final File downloadedVideo = new File(videoToRetrieve.getLocalPath() + videoFileNamePart);

                    if (downloadedVideo.exists()) {
                        if (!downloadedVideo.delete()) {
                            log(SSID, "retrieveVideos(): Video file: [" + downloadedVideo + "] unable to delete");
                        } else {
                            log(SSID, "retrieveVideos(): Video file: [" + downloadedVideo + "] deleted");
                        }
                    }

                    // If stopping was requested during the download, no failure event is raised
                    // and the row is not updated, so it remains TO_BE_RETRIEVED in the database.
                    if (mCanRun) {
                        log(SSID, "retrieveVideos(): Video: [" + videoFileNamePart
                                + "] Generating failed video event");
                        mVideoEventsGenerator.generateVideoEvent(videoToRetrieve, false);
                        updateVideoBySid(videoToRetrieve);
                    }
                }
            }
        }
        return canContinue;
    }

    /**
     * Lists the camera's local cache folder and returns the names of clips that overlap the
     * window, keeping the folder's listing order. A clip counts when its end is at or after
     * startTime and its start is before endTime. For example, a clip from 09:59:30 lasting 60000
     * ms ends at 10:00:30, so it is included for a window starting at 10:00:00. A missing or empty
     * folder gives an empty list.
     */
    private List<String> getLocalFilesForPeriod(String SSID, DTDateTime startTime, DTDateTime endTime) {
        File localCacheFolder = new File(VideoFileHelper.getLocalVideoFilePath(SSID));
        String[] listFiles = localCacheFolder.list();
        List<String> listFileName = new ArrayList<String>();

        if (listFiles != null && listFiles.length > 0) {
            // tempVendor collects every name in the folder for one log line; it plays no part in
            // the filtering.
            StringBuilder tempVendor = new StringBuilder();
            tempVendor.append(localCacheFolder.getPath()).append(" all video file names: [");
            for (String fileName : listFiles) {
                tempVendor.append(fileName).append(",");
            }
            tempVendor.append("]");
            String vendorsTools = tempVendor.toString();

            CommonUtils.printLog(vendorsTools);

            for (String videoFileName : listFiles) {
                // Files whose names do not fit the video name format are skipped, since the start
                // time cannot be parsed from them.
                if (VideoFileHelper.checkVideoFileNameFormat(videoFileName)) {
                    long videoDuration = VideoFileHelper.getVideoDuration(new File(localCacheFolder, videoFileName));
                    DTDateTime videoStartDateTime = VideoFileHelper.getVideoStartTime(videoFileName);
                    DTDateTime videoEndDateTime = new DTDateTime(videoStartDateTime.getTime() + videoDuration);
                    if (videoEndDateTime.isGreaterEq(startTime) &&
                            videoStartDateTime.isLess(endTime)) {
                        listFileName.add(videoFileName);
                    }
                }
            }
        }

        return listFileName;
    }

    /**
     * Marks each local file as RETRIEVED in the database; duplicates resolve to the existing row
     * through saveVideoToDatabase.
     */
    private void createAlreadyRetrievedVideosAndSaveToDatabase(String SSID, List<String> alreadyRetrievedVideosFileName, Trigger trigger) {
        log(SSID, "createAlreadyRetrievedVideosAndSaveToDatabase(): Already retrieved " +
                "video file names: [" + alreadyRetrievedVideosFileName + "]");
        Video alreadyRetrievedVideo;
        for (String alreadyRetrievedLocalVideo : alreadyRetrievedVideosFileName) {
            alreadyRetrievedVideo = createRetrievedVideo(SSID, trigger, alreadyRetrievedLocalVideo);
            saveVideoToDatabase(alreadyRetrievedVideo);
            log(SSID, "createAlreadyRetrievedVideosAndSaveToDatabase(): Video: ["
                    + alreadyRetrievedVideo.getName() + "] has been marked as retrieved and saved to database");
        }
    }

    /**
     * Runs the broken-clip and gap checks over this trigger's stored rows for one camera. For
     * engine triggers, it first resets the trigger's start in memory to the trigger time minus the
     * prequel; a prequel of 1 puts it 60000 ms earlier. Scheduled triggers are skipped entirely.
     */
    void checkVideosAndGenerateMissingAndExpiredVideo(Camera camera, Trigger trigger,
                                                              boolean isScheduledTrigger, String triggerStartVideoFileName) {
        final String SSID = camera.getSsid();
        if (isScheduledTrigger) {
            log(SSID, "checkVideosAndGenerateMissingExpiredVideo(): Trigger needs future videos. " +
                    "Aborting missing video gap and expired video check");
            return;
        }

        if(trigger.getTriggerType() == TriggerType.ENGINE.getValue()) {
            long expectStartDateTime = trigger.getTriggerDateTime() - getConfigFromSharedPreferences().getEventTriggerPrequel()*60*1000L;
            trigger.setStartDateTime(expectStartDateTime);
        }

        log(SSID, "checkVideosAndGenerateMissingExpiredVideo(): Checking missing video gap " +
                "between trigger start time [" + (new DTDateTime(trigger.getStartDateTime()))
                + "] and trigger end time [" + new DTDateTime(trigger.getEndDateTime()) + "]");
        // Rows come back in database order. The gap and broken checks treat that order as time
        // order when they look at neighbouring clips.
        final List<Video> videos = getVideosByTriggerSid(trigger.getTriggerSid());
        final List<Video> videoShouldBeMerged_Front = new ArrayList<Video>();
        final List<Video> videoShouldBeMerged_Rear = new ArrayList<Video>();
        for (int i = 0; i < videos.size(); i++) {
            Video tempVideo = videos.get(i);
            if (tempVideo.getSsid().equals(camera.getSsid())) {
                // Front-facing clips carry "F" in their name, rear-facing ones "R"
                if (tempVideo.getName().contains("F") ||
                        tempVideo.getName().contains("f")) {
                    // A name holding both letters lands in both lists, and a name holding neither
                    // lands in neither and is never checked.
                    videoShouldBeMerged_Front.add(tempVideo);
                }

                if (tempVideo.getName().contains("R") ||
                        tempVideo.getName().contains("r")) {
                    videoShouldBeMerged_Rear.add(tempVideo);
                }

                // Rows with non-positive times are only logged; they still take part in the checks
                // below.
                if (tempVideo.getEndDateTime() <= 0 ||
                        tempVideo.getStartDateTime() <= 0){
                    CommonUtils.printLog("There is something wrong with this video.");
                    CommonUtils.printLog(tempVideo.toString());
                }
            }
        }
        // Broken clips are handled first because that step fills in their end time and duration,
        // which the gap checks then read.
        if (videoShouldBeMerged_Front.size() > 0) {
            checkForBrokenVideos(camera, trigger, videoShouldBeMerged_Front, 1);
            checkForAGapBeforeTheVideos(camera, trigger, videoShouldBeMerged_Front, 1, triggerStartVideoFileName);
            checkForAGapAfterTheVideos(camera, trigger, videoShouldBeMerged_Front, 1);
            checkForGapsBetweenVideos(camera, trigger, videoShouldBeMerged_Front, 1);
        }
        if (videoShouldBeMerged_Rear.size() > 0) {
            checkForBrokenVideos(camera, trigger, videoShouldBeMerged_Rear, 2);
            checkForAGapBeforeTheVideos(camera, trigger, videoShouldBeMerged_Rear, 2, triggerStartVideoFileName);
            checkForAGapAfterTheVideos(camera, trigger, videoShouldBeMerged_Rear, 2);
            checkForGapsBetweenVideos(camera, trigger, videoShouldBeMerged_Rear, 2);
        }
    }

    /**
     * Saves a pending row for each camera file name and returns only the ones that still need
     * downloading. A row that is already UPLOAD_SUCCESS or UPLOAD_FAILED from an earlier pass is
     * left out, so it is not fetched again. The database sid is narrowed to int when it is stored
     * on the video.
     */
    private List<Video> createToBeRetrievedVideosAndSaveToDatabase(String SSID, List<String> videoFileNamesForPeriod, Trigger trigger) {
        log(SSID, "createToBeRetrievedVideosAndSaveToDatabase(): Video files to be retrieved from camera: ["
                + videoFileNamesForPeriod + "]");

        final List<Video> toBeRetrievedVideos;
        toBeRetrievedVideos = new ArrayList<Video>();
        Video toBeRetrievedVideo;
        for (String videoToBeRetrieved : videoFileNamesForPeriod) {
            toBeRetrievedVideo = createToBeRetrievedVideo(SSID, trigger, videoToBeRetrieved);
            log(SSID, "createToBeRetrievedVideosAndSaveToDatabase(): Creating to be retrieved video: ["
                    + toBeRetrievedVideo.getName() + "]");
            long videoSid = saveVideoToDatabase(toBeRetrievedVideo);
            Video savedVideo = getVideoBySid(videoSid);

            if (savedVideo.getStatus() == FileUploadStatus.UPLOAD_SUCCESS.getValue()
                    || savedVideo.getStatus() == FileUploadStatus.UPLOAD_FAILED.getValue()) {
                CommonUtils.printLog("The video had been handled..." + ":" + savedVideo);
            } else {
                toBeRetrievedVideo.setVideoSid((int) videoSid);
                toBeRetrievedVideos.add(toBeRetrievedVideo);
            }
        }

        return toBeRetrievedVideos;
    }

    /**
     * Builds a MISSING record with the default flag and saves it; no event is raised here.
     */
    private void createMissingVideoAndSaveToDatabase(String SSID, Trigger trigger, long missingStartTimeDeleted, long tempTriggerEndTime) {
        Video missingVideo = createMissingVideo(SSID,
                trigger,
                missingStartTimeDeleted,
                tempTriggerEndTime);
        saveVideoToDatabase(missingVideo);
        log(SSID, "createMissingVideoAndSaveToDatabase(): Missing video: [" + missingVideo.getName()
                + "] has been created and saved to database");
    }

    /**
     * Builds an EXPIRED record with the default flag and saves it; retrieveVideos raises the
     * matching event separately.
     */
    private void createExpiredVideoAndSavedToDatabase(String SSID, Trigger trigger, long tempTriggerStartTime, long tempTriggerEndTime) {
        Video expiredVideo = createExpiredVideo(SSID,
                trigger,
                tempTriggerStartTime,
                tempTriggerEndTime);
        saveVideoToDatabase(expiredVideo);
        log(SSID, "createExpiredVideoAndSavedToDatabase(): Expired video: [" + expiredVideo.getName()
                + "] has been created and saved to database");
    }

    /**
     * Frees storage in stages and re-measures after each one. The stages are: caches of other
     * companies, caches of other vehicles in this company, folders of cameras the camera manager
     * no longer lists, and finally this vehicle's clip files one by one. It returns true as soon
     * as free space reaches the threshold, and false if every stage runs out or a camera has a
     * null or empty SSID.
     */
    public boolean checkMobileStorageAndDeleteVideo() {
        String currentCompanyId = DeviceSession.getInstance().getCompanyId();
        String currentVehicleId = VideoApplication.getInstance().getVehicleId();
        long sdcardAvailableMemory = CommonUtils.getAvailableMemorySize();
        // The log below divides by 1024 and prints the result as Mb, so the threshold 307200 reads
        // as 300 of those units.
        if (sdcardAvailableMemory >= 307200L) {
            return true;
        } else if (sdcardAvailableMemory < 307200L) {
            CommonUtils.printLog("Before delete files: available memory Size = " + sdcardAvailableMemory / 1024 + "Mb");
            // Delete the caches of other companies first
            File sdCacheDir = new File(Constants.SDCARD_CACHE_DIR);
            // list() is null when the cache folder does not exist. Company ids are compared
            // ignoring case.
            String[] companyIds = sdCacheDir.list();
            if (companyIds != null) {
                for (String companyId : companyIds) {
                    if (!companyId.equalsIgnoreCase(currentCompanyId)) {
                        String companyIdPath = Constants.SDCARD_CACHE_DIR + File.separator + companyId;
                        File companyIdDir = new File(companyIdPath);
                        CommonUtils.deleteFile(companyIdDir);
                    }
                }
            }
        }

        // Re-measured after the company stage; each later stage only runs when space is still
        // short.
        sdcardAvailableMemory = CommonUtils.getAvailableMemorySize();
        if (sdcardAvailableMemory >= 307200L) {
            return true;
        } else if (sdcardAvailableMemory < 307200L) {
            // Then the caches of other vehicles
            String companyPath = Constants.SDCARD_CACHE_DIR + File.separator + currentCompanyId;
            File companyDir = new File(companyPath);
            String[] vehicleIds = companyDir.list();
            if (vehicleIds != null) {
                for (String vehicleId : vehicleIds) {
                    // Vehicle ids are also compared ignoring case, so only other vehicles' folders
                    // go.
                    if (!vehicleId.equalsIgnoreCase(currentVehicleId)) {
                        String vehicleIdPath = companyPath + File.separator + vehicleId;
                        File vehicleIdDir = new File(vehicleIdPath);
                        CommonUtils.deleteFile(vehicleIdDir);
                    }
                }
            }
        }

        sdcardAvailableMemory = CommonUtils.getAvailableMemorySize();
        if (sdcardAvailableMemory >= 307200L) {
            return true;
        } else if (sdcardAvailableMemory < 307200L) {
            // Then the folders of cameras that are no longer known
            String vehiclePath = Constants.SDCARD_CACHE_DIR + File.separator + currentCompanyId + File.separator + currentVehicleId;
            File vehicleDir = new File(vehiclePath);
            String[] cameraIds = vehicleDir.list();
            // Camera folder names are matched against SSIDs case-sensitively, unlike the company
            // and vehicle checks above.
            List<Camera> cameras = mCameraManager.getAllCameras();
            if (cameraIds != null) {
                for (String cameraId : cameraIds) {
                    boolean deleteCameraVideoDir = true;
                    for (Camera camera : cameras) {
                        if (camera.getSsid().equals(cameraId)) {
                            deleteCameraVideoDir = false;
                            break;
                        }
                    }
                    if (deleteCameraVideoDir) {
                        String cameraIdPath = vehiclePath + File.separator + cameraId;
                        File cameraIdDir = new File(cameraIdPath);
                        CommonUtils.deleteFile(cameraIdDir);
                    }
                }
            }
        }

        sdcardAvailableMemory = CommonUtils.getAvailableMemorySize();
        if (sdcardAvailableMemory >= 307200L) {
            return true;
        } else if (sdcardAvailableMemory < 307200L) {
            // Finally the video files of the current cameras, until enough space is free
            for (Camera camera : mCameraManager.getAllCameras()) {
                // A camera with no usable SSID ends the whole method with false, even if later
                // cameras could have freed space.
                if (camera != null && camera.getSsid() != null && !camera.getSsid().isEmpty()) {
                    String localVideoFilePath = Constants.SDCARD_CACHE_DIR + File.separator
                            + currentCompanyId + File.separator + currentVehicleId + File.separator + camera.getSsid();

                    File directory = new File(localVideoFilePath);
                    if (directory.isDirectory()) {
                        File[] videos = directory.listFiles();
                        if (videos != null) {
                            for (int i = 0; i < videos.length; i++) {
                                File currentVideo = videos[i];
                                if (currentVideo.isFile()) {
                                    // The delete result is not checked, and entries that are not
                                    // files are skipped. Free space is still re-measured after
                                    // every entry, so the loop stops at the first point where
                                    // enough is free.
                                    currentVideo.delete();
                                }
                                sdcardAvailableMemory = CommonUtils.getAvailableMemorySize();
                                if (sdcardAvailableMemory >= 307200L) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Walks every stored trigger. A processed trigger with no rows left is deleted. MISSING rows
     * go through handleMissedVideo and are then deleted; an exception there is logged and the row
     * is kept for the next pass. UPLOAD_SUCCESS rows raise an event and are deleted, except on
     * unscheduled engine triggers. UPLOAD_FAILED rows raise an event at the first failure and at
     * the retry limit, and are deleted at the limit.
     */
    public void manageTriggersAndVideos() {
        List<Trigger> triggers = mVideoDatabaseHelper.getAllTriggers();
        final VideoModule videoModule = Config.getInstance().getVideoModule();

        for (Trigger trigger : triggers) {
            List<Video> videos = mVideoDatabaseHelper.getVideosByTriggerSid(trigger.getTriggerSid());
            if (videos.size() == 0 && trigger.getIsProcessed()) {
                log(trigger.getCameraSsid(), "manageTriggersAndVideos(): Trigger has no videos and will be deleted");
                mVideoDatabaseHelper.deleteTriggerBySid(trigger.getTriggerSid());
            } else {
                for (Video video : videos) {
                    int videoFailedUploadCount = video.getRetryCount();
                    int videoFailStatus = video.getStatus();
                    String videoName = video.getName();
                    if (videoFailStatus == FileUploadStatus.MISSING.getValue()) {
                        try {
                            handleMissedVideo(video, false);
                            deleteVideo(video);
                        } catch (Exception e) {
                            Logger.get().e(LOG_TAG, "manageTriggersAndVideo(): Exception:", e);
                        }
                    } else if (videoFailStatus == FileUploadStatus.UPLOAD_SUCCESS.getValue()) {
                        log(videoName, "manageTriggersAndVideos(): Video download and upload successful. " +
                                "A driver log event will be created");
                        // The second argument is true whenever the retry count is non-zero, i.e.
                        // the upload succeeded only after at least one retry.
                        mVideoEventsGenerator.generateVideoEvent(video,
                                videoFailedUploadCount != 0);
                        if (trigger.getTriggerType() == TriggerType.ENGINE.getValue() &&
                                !trigger.getIsScheduled()) {
                            log(videoName, "manageTriggersAndVideos(): Trigger is of type engine and " +
                                    "future videos are still required. Not deleting video");
                            // Engine triggers that are not yet scheduled keep their rows; the
                            // event above is still raised on every pass.
                            continue;
                        }
                        log(videoName, "manageTriggersAndVideos(): Deleting video");
                        deleteVideo(video);
                    }
                    else if (videoFailStatus == FileUploadStatus.UPLOAD_FAILED.getValue() &&
                            (videoFailedUploadCount >= videoModule.getMaxRetryCount() ||
                                    videoFailedUploadCount == 1)) {
                        boolean isFirstFailedUpload = videoFailedUploadCount == 1;
                        log(video.getName(), "manageTriggersAndVideos(): Video failed. Upload " +
                                "attempt: [" + videoFailedUploadCount +
                                "] A driver log event will be created");
                        mVideoEventsGenerator.generateVideoEvent(video,
                                !isFirstFailedUpload);
                        if (videoFailedUploadCount >= videoModule.getMaxRetryCount()) {
                            log(video.getName(), "manageTriggersAndVideos(): Deleting " +
                                    "video after [" + videoFailedUploadCount + "] attempts");
                            deleteVideo(video);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes only the database row; the local file is left in place.
     */
    void deleteVideoBySid(long videoSid) {
        mVideoDatabaseHelper.deleteVideoBySid(videoSid);
    }

    /**
     * Rows not yet saved (sid 0 or negative) are skipped, so pending in-memory records are never
     * written through this path.
     */
    public void updateVideoBySid(Video video) {
        if (video != null && video.getVideoSid() > 0) {
            mVideoDatabaseHelper.updateVideoBySid(video);
        }
    }

    public Video getLastVideo(long triggerSid, String cameraSsid) {
        return mVideoDatabaseHelper.getLastVideo(triggerSid, cameraSsid);
    }

    /**
     * Used to find where this camera's coverage for a trigger last ended.
     */
    private Video getLastVideoByTriggerSidAndCameraSsid(long triggerSid, String cameraSsid) {
        return mVideoDatabaseHelper.getLastVideoByTriggerSidAndCameraSsid(triggerSid, cameraSsid);
    }

    List<Video> getVideosByTriggerSid(long triggerSid) {
        return mVideoDatabaseHelper.getVideosByTriggerSid(triggerSid);
    }

    /**
     * Deduplicating save: if the helper finds a matching row, its sid is returned instead of
     * inserting a duplicate, so repeated runs over the same file reuse one row.
     */
    private long saveVideoToDatabase(Video video) {
        Video existingVideo = mVideoDatabaseHelper.getVideo(video);
        if(null == existingVideo){
            return mVideoDatabaseHelper.saveVideo(video);
        }else{
            return existingVideo.getVideoSid();
        }
    }

    private Video getVideoBySid(long videoSid) {
        return mVideoDatabaseHelper.getVideoByVideoSid(videoSid);
    }

    List<Video> getFailedVideosByTriggerSid(long triggerSid) {
        return mVideoDatabaseHelper.getFailedVideosByTriggerSid(triggerSid);
    }

    int getVideoCountByTriggerSid(long triggerSid) {
        return mVideoDatabaseHelper.getVideosCountByTriggerSid(triggerSid);
    }

    boolean deleteAllVideosByTriggerSid(long triggerSid) {
        return mVideoDatabaseHelper.deleteVideosByTriggerSid(triggerSid);
    }

    public boolean doesHandleNewTrigger() {
        return mDoesHandleNewTrigger;
    }

    public void setDoesHandleNewTrigger(boolean doesHandleNewTrigger) {
        mDoesHandleNewTrigger = doesHandleNewTrigger;
    }

    public boolean canRun() {
        return mCanRun;
    }

    /**
     * Turns both flags on or off together.
     */
    public void setCanRun(boolean canRun) {
        mCanRun = canRun;
        mDoesHandleNewTrigger = canRun;
    }

    /**
     * Clears the trigger processor's cached triggers before deleting the stored logs. It returns
     * the helper's result for the database part.
     */
    public boolean clearVideoLogs() {
        TriggerProcessor.getInstance().clearCacheTriggers();
        return mVideoDatabaseHelper.deleteAllLogs();
    }

    /**
     * Writes the config to preferences and applies it asynchronously. An unsupported resolution is
     * replaced by DEF_CAMERA_RESOLUTION. Both offsets are written only when both lie within
     * -14..14, and both DST bounds only when both are non-null; otherwise the values already
     * stored stay. A null config writes nothing.
     */
    public void saveConfigToSharedPreferences(VideoConfig config) {
        if (config == null) {
            return;
        }

        SharedPreferences.Editor sharedPreferences = mApplicationContext.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        // For example, a resolution missing from SUPPORTED_RESOLUTION is stored as 25.
        int tempResolution = Arrays.asList(VideoConfig.SUPPORTED_RESOLUTION).
                contains(config.getResolution()) ? config.getResolution() : DEF_CAMERA_RESOLUTION;
        sharedPreferences.putInt(CAMERA_RESOLUTION, tempResolution);

        StringBuffer triggerEventType = new StringBuffer();
        for (String eventType : config.getVideoTriggerEventType()) {
            // Each item is followed by ";". The reader's split(";") drops the trailing empty
            // piece, so ["8","9"] round-trips through "8;9;".
            triggerEventType.append(eventType).append(";");
        }
        sharedPreferences.putString(TRIGGER_EVENT_TYPE, triggerEventType.toString());

        sharedPreferences.putInt(TRIGGER_PREQUEL, config.getEventTriggerPrequel());
        sharedPreferences.putInt(TRIGGER_SEQUEL, config.getEventTriggerSequel());

        if (config.getStdOffset() >= -14 && config.getStdOffset() <= 14 &&
                config.getDstOffset() >= -14 && config.getDstOffset() <= 14){
            sharedPreferences.putFloat(KWD_STDOFFSET, config.getStdOffset());
            sharedPreferences.putFloat(KWD_FIXED_DSTOFFSET, config.getDstOffset());
        }else{
            CommonUtils.printLog("Video config exception. stdOffSet = " + config.getStdOffset());
            CommonUtils.printLog("Video config exception. dstOffset = " + config.getDstOffset());
        }

        if (config.getStartOfDst() == null || config.getEndOfDst() == null){
            CommonUtils.printLog("Video config exception. getStartOfDst = " + config.getStartOfDst());
            CommonUtils.printLog("Video config exception. getEndOfDst = " + config.getEndOfDst());
        }else{
            sharedPreferences.putLong(KWD_DSTSTART, config.getStartOfDst().getTime());
            sharedPreferences.putLong(KWD_DSTEND, config.getEndOfDst().getTime());
        }

        // The clip length is stored without validation; retrieveVideos multiplies it by 1000 as
        // seconds.
        sharedPreferences.putInt(CAMERA_CLIPSLENGTH, config.getClipsLength());

        sharedPreferences.putInt(DATE_DISPLAY_SETTING, config.getDateDisplay());
        sharedPreferences.putInt(MIC_SETTING, config.getMicSetting());
        sharedPreferences.putInt(IS_DRIVER_FACING_CAMERA_ENABLED_SETTING, config.getIsDriverFacingEnabled());
        sharedPreferences.putInt(AUDIO_SETTING, config.getAudioSetting());
        sharedPreferences.putInt(DRIVER_FACING_CAMERA_SETTING, config.getDriverFacingCameraSetting());

        sharedPreferences.putInt(HOS_DUTY_STATUS_ENABLED, config.getHosDutyStatusEnabled());
        StringBuffer hosDutyStatusConfigurations = new StringBuffer();
        // Same ";"-joined format as the event types above.
        for (String hosDutyStatusConfiguration : config.getHosDutyStatusConfigurations()) {
            hosDutyStatusConfigurations.append(hosDutyStatusConfiguration).append(";");
        }
        sharedPreferences.putString(HOS_DUTY_STATUS_CONFIGURATIONS, hosDutyStatusConfigurations.toString());
        sharedPreferences.apply();
    }

    /**
     * Read-modify-write of the whole config. Any key never stored is written back with its
     * default, e.g. both offsets as -6, alongside the new clip length.
     */
    public void saveVideoClipLength(int clipLength) {
        VideoConfig tempConfig = getConfigFromSharedPreferences();
        tempConfig.setClipsLength(clipLength);
        saveConfigToSharedPreferences(tempConfig);
    }

    /**
     * Builds a fresh VideoConfig on each call. Keys never written fall back to the DEF_ values,
     * and the DST start and end fall back to 0.
     */
    public VideoConfig getConfigFromSharedPreferences() {
        VideoConfig tempConfig = new VideoConfig();
        SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        tempConfig.setResolution(sharedPreferences.getInt(CAMERA_RESOLUTION, DEF_CAMERA_RESOLUTION));
        tempConfig.setClipsLength(sharedPreferences.getInt(CAMERA_CLIPSLENGTH, DEF_CAMERA_CLIPSLENGTH));
        tempConfig.setVideoTriggerEventType(sharedPreferences.
                getString(TRIGGER_EVENT_TYPE, DEF_TRIGGER_EVENT_TYPE).split(";"));
        tempConfig.setEventTriggerPrequel(sharedPreferences.
                getInt(TRIGGER_PREQUEL, DEF_TRIGGER_PREQUEL));
        tempConfig.setEventTriggerSequel(sharedPreferences.
                getInt(TRIGGER_SEQUEL, DEF_TRIGGER_SEQUEL));

        tempConfig.setStdOffset(sharedPreferences.getFloat(KWD_STDOFFSET, DEF_TIME_ZONE));
        tempConfig.setDstOffset(sharedPreferences.getFloat(KWD_FIXED_DSTOFFSET, DEF_TIME_ZONE));
        tempConfig.setStartOfDst(sharedPreferences.getLong(KWD_DSTSTART, 0));
        tempConfig.setEndOfDst(sharedPreferences.getLong(KWD_DSTEND, 0));

        tempConfig.setDateDisplay(sharedPreferences.getInt(DATE_DISPLAY_SETTING, DEF_DATE_DISPLAY));
        tempConfig.setMicSetting(sharedPreferences.getInt(MIC_SETTING, DEF_DATE_DISPLAY));

        tempConfig.setIsDriverFacingEnabled(sharedPreferences.getInt(IS_DRIVER_FACING_CAMERA_ENABLED_SETTING, DEF_DRIVER_FACING_CAMERA_SETTING));
        tempConfig.setAudioSetting(sharedPreferences.getInt(AUDIO_SETTING, DEF_AUDIO_SETTING));
        tempConfig.setDriverFacingCameraSetting(sharedPreferences.getInt(DRIVER_FACING_CAMERA_SETTING, DEF_DRIVER_FACING_CAMERA_SETTING));

        tempConfig.setHosDutyStatusEnabled(sharedPreferences.getInt(HOS_DUTY_STATUS_ENABLED, DEF_HOS_DUTY_STATUS_ENABLED));
        // An empty stored string splits into a single empty item rather than an empty array.
        tempConfig.setHosDutyStatusConfigurations(sharedPreferences.getString(HOS_DUTY_STATUS_CONFIGURATIONS, DEF_HOS_DUTY_STATUS_CONFIGURATIONS).split(";"));
        return tempConfig;
    }

    /**
     * Stored in the same preferences file, but outside VideoConfig.
     */
    public void saveSdCardCid(String sdCardCid) {
        SharedPreferences.Editor sharedPreferences = mApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        sharedPreferences.putString(SD_CARD_CID, sdCardCid);
        sharedPreferences.apply();
    }

    public String getSdCardCid() {
        return mApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(SD_CARD_CID, DEF_SD_CARD_CID);
    }

    /**
     * Delegates the selection and the limit to the database helper.
     */
    public List<Video> getVideosToBeUploaded(int numOfVideo) {
        return mVideoDatabaseHelper.getVideosToBeUploaded(numOfVideo);
    }

    /**
     * Splits the list into working (first) and broken (second), keeping the input order in each.
     * Only exactly -1 counts as broken here, whereas checkForBrokenVideos acts on any negative
     * duration.
     */
    public Tuple<List<Video>, List<Video>> removeBrokenVideos(List<Video> videos) {
        final List<Video> workingVideos = new ArrayList<Video>();
        final List<Video> brokenVideos = new ArrayList<Video>();
        for (Video video : videos) {
            // A duration of -1 marks a broken video
            if (video.getDuration() != -1L) {
                workingVideos.add(video);
            } else {
                brokenVideos.add(video);
            }
        }
        return new Tuple<List<Video>, List<Video>>(workingVideos, brokenVideos);
    }

    /**
     * If the clip's file is found on the SFTP server, the status is set to success before the
     * event, so the event sees either MISSING or UPLOAD_SUCCESS. After the event, the row is
     * always stored as UPLOAD_SUCCESS. SFTP exceptions propagate to manageTriggersAndVideos.
     */
    private void handleMissedVideo(Video video, boolean hasMail) throws Exception {
        if (SFTPUtils.changeWorkingDirectory(video.getRemotePath())) {
            if (SFTPUtils.checkRemoteFileExists(video.getName())) {
                video.setStatus(FileUploadStatus.UPLOAD_SUCCESS.getValue());
            }
        }
        log(video.getName(), "handleMissedVideo(): Creating driver log event and deleting video");
        mVideoEventsGenerator.generateVideoEvent(video, hasMail);
        video.setStatus(FileUploadStatus.UPLOAD_SUCCESS.getValue());
        updateVideoBySid(video);
    }

    /**
     * Removes the database row first and then the local file, if present; the file delete result
     * is not checked.
     */
    private void deleteVideo(Video video) {
        mVideoDatabaseHelper.deleteVideoBySid(video.getVideoSid());

        final File videoFile = new File(video.getLocalPath() + video.getName());
        if (videoFile.exists()) {
            videoFile.delete();
        }
    }

    /**
     * Returns the end time of this camera's last stored clip for the trigger. With none stored, it
     * returns the trigger time minus the prequel in minutes; for example, 10:05:00 with a prequel
     * of 2 gives 10:03:00.
     */
    private long getThisTriggerThisCameraLastVideoEndTime(Trigger trigger, String cameraSsid) {
        Video lastVideoSamePair = getLastVideoByTriggerSidAndCameraSsid(trigger.getTriggerSid(), cameraSsid);
        if(null != lastVideoSamePair ){
            return lastVideoSamePair.getEndDateTime();
        }else{
            return trigger.getTriggerDateTime() - getConfigFromSharedPreferences().getEventTriggerPrequel()*60*1000L;
        }
    }

    /**
     * Measures the downloaded file, stores that duration on the video as a side effect, and then
     * tests overlap. For example, a clip starting 09:59:10 lasting 60000 ms ends at 10:00:10,
     * which overlaps a trigger starting at 10:00:00. A clip that ends exactly at the trigger start
     * still counts.
     */
    private boolean doesVideoMatchTriggerTimes(Video videoToRetrieve, long tempTriggerStartTime, long tempTriggerEndTime) {
        String videoName = videoToRetrieve.getName();
        long videoStartTime = VideoFileHelper.getVideoStartTime(videoName).getTime();
        long videoDuration = VideoFileHelper.getVideoDuration(new File(videoToRetrieve.getLocalPath() + videoName));
        videoToRetrieve.setDuration(videoDuration);
        return videoStartTime + videoDuration >= tempTriggerStartTime && videoStartTime < tempTriggerEndTime;
    }

    /**
     * A file already at the local path counts as downloaded, with no camera transfer. Otherwise
     * the notification shows the file name and the camera's downloadFile result is returned.
     */
    private boolean downloadVideo(Camera camera, Video videoToRetrieve) {
        String SSID = camera.getSsid();
        String videoName = videoToRetrieve.getName();
        File videoFile = new File(videoToRetrieve.getLocalPath() + videoName);
        if (videoFile.exists()) {
            log(SSID, "downloadVideo(): Video file: [" + videoName + "] already exists " +
                    "is directory");
            return true;
        } else {
            String message = mApplicationContext.getString(R.string.Downloading_filename, videoName);
            VideoApplication.getNotificationInstance().updateNotificationNormalStyle(message, message);
            log(SSID, "downloadVideo(): Downloading video: [" + videoName + "]");
            return camera.downloadFile(videoName);
        }
    }

    /**
     * For each clip with a negative duration, the end is taken as the next clip's start in the
     * list, or the trigger end for the last one. For example, a broken clip at 10:00:00 followed
     * by one at 10:01:00 gets a duration of 60000 ms. The event is raised with BROKEN status, then
     * the row is saved as UPLOAD_SUCCESS and its local file removed.
     */
    private void checkForBrokenVideos(Camera camera, Trigger trigger, List<Video> videos,int direction) {
        for (int i = 0; i < videos.size(); i++) {
            Video photosphere = videos.get(i);
            long videoDuration = videos.get(i).getDuration();
            long videoStartTime = photosphere.getStartDateTime();
            if (videoDuration < 0) {
                // A broken video is assumed to last until the next video or the trigger end
                long videoEndTime = i < videos.size() - 1 ? videos.get(i + 1).getStartDateTime() : trigger.getEndDateTime();
                // The flag records the list it came from: 1 for front, 2 for rear.
                photosphere.setFlag(direction);
                photosphere.setEndDateTime(videoEndTime);
                photosphere.setDuration(videoEndTime - photosphere.getStartDateTime());
                String SSID = camera.getSsid();
                photosphere.setSsid(SSID);
                photosphere.setTriggerSid(trigger.getTriggerSid());
                photosphere.setSerialNumber(VehicleApplication.getLinkedObc().getSerialNoLong());
                photosphere.setRemotePath(VideoFileHelper.getRemoteVideoFilePath(SSID, videoStartTime));
                String localVideoFilePath = VideoFileHelper.getLocalVideoFilePath(SSID);
                photosphere.setLocalPath(localVideoFilePath);
                photosphere.setStatus(FileUploadStatus.BROKEN.getValue());
                log(photosphere.getName(), "checkForBrokenVideos(): Creating broken driver log event");
                mVideoEventsGenerator.generateVideoEvent(photosphere, false);
                photosphere.setStatus(FileUploadStatus.UPLOAD_SUCCESS.getValue());
                updateVideoBySid(photosphere);

                String name = photosphere.getName();
                log(name, "checkForBrokenVideos(): Video is broken. deleting file");
                File mediaFile = new File(localVideoFilePath + name);
                if (mediaFile.exists()) {
                    mediaFile.delete();
                }
            }
        }
    }

    /**
     * Needs a non-empty list; the caller only runs the checks when the list has entries.
     */
    private long getEarliestVideoStartTime(List<Video> videos) {
        long earliest = videos.get(0).getStartDateTime();
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getStartDateTime() < earliest) {
                earliest = videos.get(i).getStartDateTime();
            }
        }
        return earliest;
    }

    /**
     * Needs a non-empty list, like getEarliestVideoStartTime.
     */
    private long getLatestVideoEndTime(List<Video> videos) {
        long latest = videos.get(0).getEndDateTime();
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getEndDateTime() > latest) {
                latest = videos.get(i).getEndDateTime();
            }
        }
        return latest;
    }

    /**
     * Compares the trigger start with the earliest clip start. If that earliest clip is the very
     * file the trigger started from and the gap exceeds 5000 ms, the gap is reported as expired;
     * any other gap over 5000 ms is reported as missing. For example, a start of 10:00:00 and an
     * earliest clip at 10:00:20 gives a 20000 ms gap.
     */
    private void checkForAGapBeforeTheVideos(Camera camera, Trigger trigger, List<Video> videos,int direction, String triggerStartVideoFileName) {
        long triggerVideoStartTime = VideoFileHelper.getVideoStartTime(triggerStartVideoFileName).getTime();
        long earliestVideoStartTime = getEarliestVideoStartTime(videos);
        long earliestVideoStartTimeGapBetweenTrigger = earliestVideoStartTime - trigger.getStartDateTime();
        if(triggerVideoStartTime == earliestVideoStartTime && earliestVideoStartTimeGapBetweenTrigger >  MAX_TIME_GAP_BETWEEN_VIDEOS_IN_MILLISECONDS){
            log(camera.getSsid(), "checkForAGapBeforeTheVideos(): Found gap of length ["
                    + earliestVideoStartTimeGapBetweenTrigger + "] between trigger start time and " +
                    "first video start time. Generating expired video event");
            createAndGenerateExpiredVideoEventWithDirection(trigger, direction,
                    trigger.getStartDateTime(), earliestVideoStartTime, camera);
        }else if (earliestVideoStartTimeGapBetweenTrigger > MAX_TIME_GAP_BETWEEN_VIDEOS_IN_MILLISECONDS) {
            log(camera.getSsid(), "checkForAGapBeforeTheVideos(): Found gap of length ["
                    + earliestVideoStartTimeGapBetweenTrigger + "] between trigger start time and " +
                    "first video start time. Generating missing video event");
            createAndGenerateMissingVideoEventWithDirection(trigger, direction,
                    trigger.getStartDateTime(), earliestVideoStartTime, camera);
        }
    }

    /**
     * Walks the list in order, comparing each clip's start with the previous clip's end. For
     * example, an end of 10:01:00 followed by a start of 10:01:08 is an 8000 ms gap, reported as
     * missing from 10:01:00 to 10:01:08. Log lines use the trigger's camera SSID rather than the
     * camera argument.
     */
    private void checkForGapsBetweenVideos(Camera camera, Trigger trigger,
                                               List<Video> videos,int direction) {
        long gap;
        long videoStartTime;
        String SSID = trigger.getCameraSsid();
        if (videos.size() <= 1){
            log(SSID, "checkForGapsBetweenVideos(): No more than one video in list. Nothing to check");
            return;
        }
        long earliest = videos.get(0).getEndDateTime();
        for (int i = 1; i < videos.size(); i++) {
            Video tempVideo = videos.get(i);
            videoStartTime = tempVideo.getStartDateTime();
            gap = videoStartTime - earliest;
            if (gap > MAX_TIME_GAP_BETWEEN_VIDEOS_IN_MILLISECONDS) {
                log(SSID, "checkForGapsBetweenVideos(): Found gap of length ["
                        + gap + "] between videos. Generating missing video event");
                createAndGenerateMissingVideoEventWithDirection(trigger,direction,
                        earliest, videoStartTime, camera);
            }
            // Tracks the previous clip's end rather than the running maximum, so an overlapping
            // clip can pull it backwards.
            earliest = tempVideo.getEndDateTime();
        }
    }

    /**
     * Reports a missing period from the latest clip end up to the trigger end when it exceeds 5000
     * ms.
     */
    private void checkForAGapAfterTheVideos(Camera camera, Trigger trigger, List<Video> videos,int direction) {
        long latestVideoEndTime = getLatestVideoEndTime(videos);
        if (trigger.getEndDateTime() - latestVideoEndTime > MAX_TIME_GAP_BETWEEN_VIDEOS_IN_MILLISECONDS) {
            log(camera.getSsid(), "checkForAGapAfterTheVideos(): Found gap of length ["
                    + (trigger.getEndDateTime() - latestVideoEndTime) + "] between latest video end time " +
                    "and trigger start time. Generating missing video event");
            createAndGenerateMissingVideoEventWithDirection(trigger,direction, latestVideoEndTime, trigger.getEndDateTime(), camera);
        }
    }

    /**
     * The record is only built in memory and passed to the events generator; it is never saved to
     * the database.
     */
    private void createAndGenerateMissingVideoEventWithDirection(Trigger trigger,int newFlag, long missingVideoStartTime, long missingVideoEndTime, Camera camera) {
        Video missingVideo = createMissingVideo(camera.getSsid(), trigger, missingVideoStartTime, missingVideoEndTime, newFlag);
        log(camera.getSsid(), "createAndGenerateMissingVideoEventWithDirection(): Created missed video: ["
                + missingVideo.toString() + "]");
        mVideoEventsGenerator.generateVideoEvent(missingVideo, false);
    }

    /**
     * Same as the missing variant, but with EXPIRED status; also never saved.
     */
    private void createAndGenerateExpiredVideoEventWithDirection(Trigger trigger,int newFlag, long expiredVideoStartTime, long expiredVideoEndTime, Camera camera) {
        Video missingVideo = createExpiredVideo(camera.getSsid(), trigger, expiredVideoStartTime, expiredVideoEndTime, newFlag);
        log(camera.getSsid(), "createAndGenerateExpiredVideoEventWithDirection(): Created expired video: ["
                + missingVideo.toString() + "]");
        mVideoEventsGenerator.generateVideoEvent(missingVideo, false);
    }

    /**
     * Both times are moved into the camera clock by adding the offset. The trigger's starting clip
     * start plus clipsLength seconds must lie after the camera's current time and at or after the
     * trigger end. For example, a clip at 10:00:00 with length 60 gives 10:01:00; a camera time of
     * 10:00:30 and a trigger end of 10:00:50 both pass, so the trigger is expired.
     */
    private boolean isTriggerExpired(String SSID, long obcTimeOffsetInMilliseconds,
                                         DTDateTime obcTime, DTDateTime triggerEndTime, String videoFileName, int clipsLength) {
        DTDateTime cameraTime = new DTDateTime(obcTime.getTime() + obcTimeOffsetInMilliseconds);
        DTDateTime triggerEndCameraTime = new DTDateTime(triggerEndTime.getTime()
                + obcTimeOffsetInMilliseconds);
        log(SSID, "isTriggerExpired(): Check if trigger[startTime= "+cameraTime+
                " ,endTime= "+triggerEndCameraTime+"]"+" is expired");
        DTDateTime videoBeginTime = VideoFileHelper.getVideoStartTime(videoFileName);
        return videoBeginTime.getDateOffsetBySeconds(clipsLength).isGreater(cameraTime) &&
                videoBeginTime.getDateOffsetBySeconds(clipsLength).isGreaterEq(triggerEndCameraTime);
    }

    /**
     * Package-private and static, so it can be called without the singleton. Either bound being
     * null, e.g. from an unparseable name, yields false.
     */
    static boolean cameraRecordingsOverlapPeriod(DTDateTime triggerStartTime,
                                                     DTDateTime triggerEndTime,
                                                     DTDateTime earliestCameraRecording,
                                                     DTDateTime latestCameraRecording,
                                                     int clipsLength) {
        if (earliestCameraRecording == null || latestCameraRecording == null) {
            return false;
        }
        // The latest clip (start plus clip length) reaches the period start
        boolean cameraRecordingCoversPeriod =
                latestCameraRecording.getDateOffsetBySeconds(clipsLength).isGreaterEq(triggerStartTime);
        // and the earliest clip starts before the period end
        boolean cameraRecordingStartsBeforeEndTime = earliestCameraRecording.isLess(triggerEndTime);
        return cameraRecordingCoversPeriod && cameraRecordingStartsBeforeEndTime;
    }

    /**
     * Prefixes the message with the given value in brackets and sends it to both loggers. Some
     * callers pass a video name instead of an SSID.
     */
    private static void log(String ssid, String message) {
        final String formattedMessage = String.format("[%1$s] %2$s", ssid, message);
        CommonUtils.printLog(formattedMessage);
        Logger.get().d(LOG_TAG, formattedMessage);
    }
}
