/*
 * Turns a recorded, missing, expired or failed video into a driver-log entry and then asks the
 * network thread to send pending data soon. generateVideoEvent gathers the video's file, path,
 * camera, status and duration, the camera's latest time delta and the fields of the owning
 * trigger. It then calls the IDriverLogUtils method that matches the trigger type, or the retry
 * method for a failed upload. createMissedVideoEvent and createExpiredVideoEvent build a
 * placeholder Video for a time range that has no file, and feed it through the same path.
 */
package com.pelrarel.ignition.application.video;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.common.TriggerType;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.application.video.entity.Video;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;
import com.pelrarel.ignition.application.video.util.VideoFileHelper;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.thread.NetDispatchThread;

/**
 * 生成司机日志事件
 * 
 */
public class VideoEventsGenerator {

    private static final String LOG_TAG = VideoEventsGenerator.class.getSimpleName();

    /**
     * 视频事件生成器实例
     */
    private static volatile VideoEventsGenerator mInstance;
    /**
     * 日志工具类实例
     */
    private final IDriverLogUtils mDriverLogUtils;

    public static VideoEventsGenerator getInstance() {
        if (mInstance == null) {
            synchronized (VideoEventsGenerator.class) {
                mInstance = new VideoEventsGenerator();
            }
        }

        return mInstance;
    }

    /**
     * The driver-log utility is resolved from the container once, here, and every entry is written
     * through it.
     */
    private VideoEventsGenerator() {
        mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
    }

    void generateVideoEvent(Video video, boolean isFailedVideo) {
        Logger.get().d(LOG_TAG, "generateVideoEvent(): Generating video event");
        TriggerProcessor triggerProcessor = TriggerProcessor.getInstance();
        VideoDatabaseHelper videoDatabaseHelper = VideoDatabaseHelper.getInstance();

        String nginxUrl = Config.getInstance().getVideoModule().getNginxUrl();

        String fileName = video.getName();
        String videoPath = video.getRemotePath() + fileName;

        String uploadCameraId = video.getSsid();

        // The direction computed from camera SSID and file name is stored on the video before the
        // flag is read back. The flag sent in each entry is therefore this computed direction.
        int videoDirection = VideoFileHelper.getVideoDirection(uploadCameraId, fileName);
        video.setFlag(videoDirection);
        int flag = video.getFlag();

        DTDateTime startDtDateTime = new DTDateTime(video.getStartDateTime());
        int uploadStatus = video.getStatus();

        long duration = video.getDuration();
        // Taken from the most recent delta record for this camera SSID, in seconds.
        int cameraDeltaInSec = videoDatabaseHelper.getLatestCameraDelta(video.getSsid()).getDeltaInSeconds();

        // Milliseconds become seconds, so 15500 becomes 15.5. A value of -1 is passed on as -1
        // rather than -0.001.
        float durationInSec = (duration == -1) ? -1 : (float) (duration / 1000.0);

        // The trigger is looked up by the video's trigger sid. Its driver id, serial number,
        // request time and event type version feed every branch below.
        Trigger trigger = triggerProcessor.getTriggerBySid(video.getTriggerSid());
        String driverId = trigger.getRequestDriverId();
        DTDateTime triggerDateTime = new DTDateTime(trigger.getTriggerDateTime());
        long recordSeq = trigger.getSerialNumber();
        long requestTimestamp = trigger.getRequestTime();
        int eventTypeVersion = trigger.getEventTypeVersion();

        Logger.get().d(LOG_TAG, "generateVideoEvent(): Camera delta: [" + cameraDeltaInSec + "s]");
        if (!isFailedVideo) {
            // Branches on the stored trigger type value. An unknown type only logs, and no entry
            // is written for it.
            if (trigger.getTriggerType() == TriggerType.ENGINE.getValue()) {
                Logger.get().d(LOG_TAG, "generateVideoEvent(): Creating engine trigger event");
                long segmentNumber = trigger.getSegmentNumber();
                long eventNumber = trigger.getEventNumber();
                int eventTriggerType = trigger.getEventTriggerType();
                DTDateTime eventTriggerDateTime = new DTDateTime(trigger.getTriggerDateTime());
                mDriverLogUtils.createEngineTriggeredVideoDriverLogEntry(driverId, eventTriggerDateTime, eventTriggerType, eventTypeVersion, recordSeq, eventNumber, segmentNumber, uploadCameraId,
                                uploadStatus, fileName, videoPath, durationInSec, startDtDateTime, nginxUrl, flag, cameraDeltaInSec);
            } else if (trigger.getTriggerType() == TriggerType.USER.getValue()) {
                Logger.get().d(LOG_TAG, "generateVideoEvent(): Creating user trigger event");
                long userEventSeq = trigger.getUserTriggerSid();
                int requestType = trigger.getRequestType();
                mDriverLogUtils.createUserTriggeredVideoDriverLogEntry(driverId, userEventSeq, eventTypeVersion, recordSeq, uploadCameraId, uploadStatus, fileName, videoPath, durationInSec,
                                startDtDateTime, nginxUrl, requestType, flag, cameraDeltaInSec);
            } else if (trigger.getTriggerType() == TriggerType.DRIVER.getValue()) {
                Logger.get().d(LOG_TAG, "generateVideoEvent(): Creating driver trigger event");
                DTDateTime driverEventStartDateTime = new DTDateTime(trigger.getStartDateTime());
                DTDateTime driverEventEndDateTime = new DTDateTime(trigger.getEndDateTime());
                mDriverLogUtils.createDriverTriggeredVideoDriverLogEntry(driverId, recordSeq, eventTypeVersion, triggerDateTime, driverEventStartDateTime, driverEventEndDateTime, uploadCameraId,
                                uploadStatus, fileName, videoPath, durationInSec, startDtDateTime, nginxUrl, requestTimestamp, flag, cameraDeltaInSec);
            } else {
                Logger.get().v(LOG_TAG, "generateVideoEvent(): Invalid trigger type");
                CommonUtils.printLog("Illegal trigger type.");
            }
        } else {
            // A failed upload writes a retry entry whatever its trigger type. Only user triggers
            // supply their user trigger sid; every other type passes -999.
            Logger.get().d(LOG_TAG, "generateVideoEvent(): Creating retry trigger event");
            long userEventSeq = (trigger.getTriggerType() == TriggerType.USER.getValue()) ? trigger.getUserTriggerSid() : -999;
            mDriverLogUtils.createRetryUploadVideoDriverLogEntry(driverId, 2, recordSeq, uploadCameraId, fileName, uploadStatus, nginxUrl, durationInSec, startDtDateTime, videoPath, triggerDateTime,
                            userEventSeq, flag, cameraDeltaInSec);
        }
        // Runs after every branch, including the one for an invalid trigger type.
        NetDispatchThread.getInstance().sendPendingDataASAP();
    }

    void createMissedVideoEvent(String ssid, Trigger trigger, long startDateTime, long endDateTime) {
        Logger.get().d(LOG_TAG, "createMissedVideoEvent(): Creating missed video event");
        // 写死NF表示视频没录到
        DTDateTime startDtDateTime = new DTDateTime(startDateTime);
        // The placeholder name is the start time formatted as yyyyMMdd_HHmmss, followed by
        // _NF.mp4.
        String fileName = startDtDateTime.toString("yyyyMMdd_HHmmss") + "_NF.mp4";

        String remotePath = VideoFileHelper.getRemoteVideoFilePath(ssid, startDateTime);
        String localPath = VideoFileHelper.getLocalVideoFilePath(ssid);

        // Duration is end minus start, in milliseconds, and the status is MISSING. Because
        // isFailedVideo is false, the entry goes through the trigger-type branch rather than the
        // retry one.
        Video video = new Video(trigger.getTriggerSid(), VehicleApplication.getLinkedObc().getSerialNoLong(), ssid, fileName, remotePath, localPath, startDateTime, endDateTime, (endDateTime - startDateTime),
                        FileUploadStatus.MISSING.getValue());
        generateVideoEvent(video, false);
    }

    /**
     * Same steps as createMissedVideoEvent, including the _NF file name and the end-minus-start
     * duration, except that the status is EXPIRED.
     */
    void createExpiredVideoEvent(String ssid, Trigger trigger, long startDateTime, long endDateTime) {
        Logger.get().d(LOG_TAG, "createExpiredVideoEvent(): Creating expired video event");
        DTDateTime startDtDateTime = new DTDateTime(startDateTime);
        String fileName = startDtDateTime.toString("yyyyMMdd_HHmmss") + "_NF.mp4";

        String remotePath = VideoFileHelper.getRemoteVideoFilePath(ssid, startDateTime);
        String localPath = VideoFileHelper.getLocalVideoFilePath(ssid);

        Video video = new Video(trigger.getTriggerSid(), VehicleApplication.getLinkedObc().getSerialNoLong(), ssid, fileName, remotePath, localPath, startDateTime, endDateTime, (endDateTime - startDateTime),
                        FileUploadStatus.EXPIRED.getValue());
        generateVideoEvent(video, false);
    }
}
