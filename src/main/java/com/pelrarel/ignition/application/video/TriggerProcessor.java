/*
 * Turns recorded video events into stored triggers and fetches each trigger's clips from the
 * in-vehicle cameras, then hands them to the upload thread. Trigger rows and their video rows are
 * kept through VideoDatabaseHelper. Engine, user and driver event data each become a Trigger row,
 * which handleTrigger later processes by connecting to cameras, retrieving clips and moving the
 * trigger from processed to scheduled. Cleanup deletes triggers and their video files, either once
 * all of their clips are gone or once they are older than fourteen days. VideoManager.canRun() is
 * checked between steps so that long camera work can stop early.
 */
package com.pelrarel.ignition.application.video;

import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.camera.ICameraAPI;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.common.RequestType;
import com.pelrarel.ignition.application.video.common.TriggerType;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.application.video.entity.Video;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;
import com.pelrarel.ignition.application.video.util.VideoFileHelper;
import com.pelrarel.ignition.common.ipcevent.DriverTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.EngineTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.UserTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.VideoEventData;
import com.pelrarel.ignition.service.thread.VideoTransferThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TriggerProcessor
{
    private static final String LOG_TAG = "TriggerProcessor";
    /**
     * Holds the single shared instance; it is volatile so that the double-checked locking in
     * getInstance sees a fully built object.
     */
    private static volatile TriggerProcessor mInstance;
    /**
     * Static list of the triggers removed by deleteLastProcessTrigger since the last clear. It is
     * shared by all callers and is not synchronized.
     */
    private static List<Trigger> mDeletedTriggers = new ArrayList<>();
    /**
     * Connects to cameras, disconnects from them and lists the available ones for every camera
     * step in this class.
     */
    private final CameraManager mCameraManager = CameraManager.getInstance();

    /**
     * Returns the lazily created singleton, using double-checked locking: the unlocked null test
     * avoids taking the lock once the instance exists.
     */
    public static TriggerProcessor getInstance()
    {
        if(mInstance == null)
        {
            synchronized (TriggerProcessor.class)
            {
                // Tested again under the lock, because another thread may have created the
                // instance after the first test.
                if (mInstance == null)
                {
                    mInstance = new TriggerProcessor();
                }
            }
        }

        return mInstance;
    }

    // Handle missed videos
    public void handleMissedVideos(List<Video> missedVideos)
    {
        // Nothing is done while video processing is disabled, so missed videos stay in their
        // current state for a later call.
        if (!(VideoManager.getInstance().canRun()))
        {
            log("handlePreviouslyMissedVideos(): Processing video triggers is disabled");
            return;
        }

        // Returning here also keeps videosToString from being called with an empty list.
        if (missedVideos.isEmpty())
        {
            log("handlePreviouslyMissedVideos(): List of missed videos is empty");
            return;
        }

        log("handlePreviouslyMissedVideos(): Handling missed videos: [" + videosToString(missedVideos) + "]");
        for (Camera camera : mCameraManager.getAllAvailableCameras())
        {
            String cameraSsid = camera.getSsid();
            log("handlePreviouslyMissedVideos(): Checking camera for missed videos: "
                    + "Camera SSID:[" + cameraSsid + "]");

            // Collects only this camera's videos. For example, with videos on SSIDs A, B and A and
            // cameras A and C, camera A gets two videos and camera C is skipped.
            List<Video> cameraVideos = new ArrayList<>();
            for (Video missedVideo : missedVideos)
            {
                if (cameraSsid.equals(missedVideo.getSsid()))
                    cameraVideos.add(missedVideo);
            }

            if (cameraVideos.size() == 0)
            {
                log("handlePreviouslyMissedVideos(): No videos found in camera: [" + cameraSsid + "]");
                continue;
            }

            log("handlePreviouslyMissedVideos(): Videos found in camera: [" + cameraSsid + "] ["
                    + videosToString(cameraVideos) + "]");

            log("handlePreviouslyMissedVideos(): Start handling missing videos found on camera");
            // Opens one connection per camera and downloads all of that camera's videos over it.
            handleMobileMissedVideosForThisCamera(camera, cameraVideos);
            log("handlePreviouslyMissedVideos(): Finished handling missing videos found on camera");
        }
    }

    // Handle trigger
    public void handleTrigger(Trigger trigger, final boolean immediateRetrieval)
    {
        log(trigger, "handleTrigger(): Start handling trigger");

        List<Camera> availableCameras = mCameraManager.getAllAvailableCameras();
        // With no cameras the trigger's status is not changed, so it will be picked up again
        // later.
        if (availableCameras.isEmpty())
        {
            log(trigger, "handleTrigger(): No cameras are available. Cancel trigger handling process");
            return; // do nothing.
        }

        final int triggerRequestType = trigger.getRequestType();
        // Engine and user extension requests target a single camera named by SSID and have their
        // own status handling.
        if ((triggerRequestType == RequestType.EXT_ENGINE_REQUEST.getValue()) || (triggerRequestType == RequestType.EXT_USER_REQUEST.getValue()))
        {
            handleExtensionRequest(trigger, availableCameras);
        }
        else
        {
            List<Boolean> cameraResultList = retrieveAndUploadVideosForEachAvailableCamera(availableCameras, trigger, immediateRetrieval);

            // uploads on all cameras is finished. Update trigger status
            boolean triggerSucceeded = cameraResultList.contains(true);
            if (triggerSucceeded && VideoManager.getInstance().canRun())
            {
                // Success moves the trigger in two stages: the first marks it processed, and a
                // later success on an already processed trigger marks it scheduled.
                if (trigger.getIsProcessed())
                {
                    log(trigger, "handleTrigger(): Retrieved and uploaded all videos. Trigger is processed. Marking trigger as scheduled");
                    trigger.setIsScheduled(true);
                }
                else
                {
                    log(trigger, "handleTrigger(): Retrieved and uploaded all videos. Marking trigger as processed");
                    trigger.setIsProcessed(true);
                }

                // Persists the flag set above, so a failure or a disabled manager leaves the
                // stored status unchanged.
                updateTriggerStatus(trigger);
            }
        }
    }

    /**
     * Runs the per-camera retrieval in list order and returns one result per camera visited. The
     * loop stops as soon as canRun turns false, so the list can be shorter than the camera list.
     */
    private List<Boolean> retrieveAndUploadVideosForEachAvailableCamera(List<Camera> cameras, Trigger trigger, boolean immediateRetrieval)
    {
        List<Boolean> cameraResultList = new ArrayList<>();
        for (int i = 0; i < cameras.size() && VideoManager.getInstance().canRun(); ++i)
        {
            boolean processTriggerSucceeded;
            Camera camera = cameras.get(i);
            String ssid = camera.getSsid();

            log(trigger, "retrieveAndUploadVideosForEachAvailableCamera(): [" + ssid + "] Start retrieving and uploading videos for trigger");
            processTriggerSucceeded = retrieveAndUploadVideosForCamera(trigger, camera, immediateRetrieval);
            if (processTriggerSucceeded)
            {
                log(trigger, "retrieveAndUploadVideosForEachAvailableCamera(): [" + ssid + "] Finished retrieving and uploading videos for trigger");
            }
            cameraResultList.add(processTriggerSucceeded);
        }
        return cameraResultList;
    }

    /**
     * Handles a trigger that names a camera. A blank SSID or a camera that is not available both
     * close the trigger, the second also emitting a failed-video event. Otherwise the trigger is
     * closed only after a successful retrieval.
     */
    private void handleExtensionRequest(Trigger trigger, List<Camera> availableCameras)
    {
        log(trigger, "handleExtensionRequest(): Trigger request type is an engine or user extension request");

        final VideoManager videoManager = VideoManager.getInstance();
        final String triggerCameraSsid = trigger.getCameraSsid();

        // A trigger with no SSID can never be served, so it is marked processed to keep it from
        // being retried. It is saved with updateTrigger rather than updateTriggerStatus.
        if (triggerCameraSsid == null || triggerCameraSsid.length() == 0)
        {
            log(trigger, "handleExtensionRequest(): Invalid camera SSID for trigger. Marking trigger as processed");
            trigger.setIsProcessed(true);
            updateTrigger(trigger);
            return;
        }

        log(trigger, "handleExtensionRequest(): Trigger camera SSID: [" + triggerCameraSsid + "]");

        Camera requestCamera = null;
        // The loop has no break, so if several available cameras share the SSID the last one in
        // the list is used.
        for (Camera camera : availableCameras)
        {
            if (triggerCameraSsid.equals(camera.getSsid()))
            {
                requestCamera = camera;
            }
        }
        if (requestCamera == null)
        {
            log(trigger, "handleExtensionRequest(): Could not find camera: [" + triggerCameraSsid + "]"
                    + " Generating a failed video event");
            // Reports the request as failed through a video event, so the unavailable camera still
            // produces a result for the request.
            Video video = videoManager.createFailedVideo(trigger);
            VideoEventsGenerator.getInstance().generateVideoEvent(video, false);

            log(trigger, "handleExtensionRequest(): Generated failed video event");

            trigger.setIsProcessed(true);
            updateTriggerStatus(trigger);
            return;
        }


        log(trigger, "handleExtensionRequest(): Start retrieving and uploading videos for extension trigger");
        // This path passes immediateRetrieval as false, so extension requests always read from the
        // trigger's start time.
        if (retrieveAndUploadVideosForCamera(trigger, requestCamera, false)
                && videoManager.canRun())
        {
            log(trigger, "handleTrigger(): Finished retrieving and uploading videos for extension trigger. Marking trigger as processed");
            trigger.setIsProcessed(true);
            updateTriggerStatus(trigger);
        }
    }

    // Retrieve and upload videos for camera
    private boolean retrieveAndUploadVideosForCamera(Trigger trigger, Camera camera, boolean immediateRetrieval)
    {
        boolean processTriggerSucceeded = false;
        String ssid = camera.getSsid();

        // connect to camera
        ICameraAPI.ConnectionResult connectionResult = mCameraManager.connectToCamera(camera);
        if (connectionResult != ICameraAPI.ConnectionResult.SUCCESS)
        {
            log("retrieveAndUploadVideosForCamera(): [" + ssid + "] Unable to connect.Abandoning process");
            return processTriggerSucceeded;
        }

        log("retrieveAndUploadVideosForCamera(): [" + ssid + "] Connected");

        // Checked after connecting. Returning here skips the disconnect that the later steps
        // perform.
        if (!VideoManager.getInstance().canRun())
            return processTriggerSucceeded;

        // compute the time from which videos are retrieved
        VideoConfig videoConfig = VideoManager.getInstance().getConfigFromSharedPreferences();
        // The prequel is stored in minutes and negated so that it can be passed as a backward
        // offset in minutes.
        int prequelTime = -videoConfig.getEventTriggerPrequel();

        long triggerStartTime = trigger.getStartDateTime();
        long triggerEndTime = trigger.getEndDateTime();

        // Normally retrieval starts at the trigger's start time. With immediateRetrieval it starts
        // at the prequel before the end time: an end of 10:05 with a prequel of 2 gives 10:03.
        DTDateTime offset = new DTDateTime(triggerStartTime);
        if (immediateRetrieval)
        {
            DTDateTime triggerDate = new DTDateTime(triggerEndTime);
            offset = triggerDate.getDateOffsetByMinutes(prequelTime);
        }

        // get camera time zone delta
        long timeDelta = -camera.getCameraTimeDeltaInMillisecondsForTime(offset);

        // retrieve and upload
        String startVideoToDownload = camera.retrieveEarliestVideoFileName();
        log("retrieveAndUploadVideosForCamera(): Earliest video on camera: " + startVideoToDownload);
        // A camera with no earliest video gives nothing to retrieve. The connection is closed
        // before returning false.
        if (StringUtils.isEmpty(startVideoToDownload))
        {
            log("retrieveAndUploadVideosForCamera(): Not earliest video found on camera, trigger["
                    + trigger + "] not processed");

            // disconnect from camera
            mCameraManager.disconnectFromCamera(camera);
            return processTriggerSucceeded;
        }

        log("retrieveAndUploadVideosForCamera(): [" + ssid + "] Start retrieving videos from camera");
        processTriggerSucceeded = VideoManager.getInstance().retrieveVideos(camera, timeDelta, trigger, immediateRetrieval, videoConfig, offset, startVideoToDownload);

        log("retrieveAndUploadVideosForCamera(): [" + ssid + "] Finished retrieving videos from camera. Disconnecting from camera");

        // The earliest filename is in camera-local time. It is wrapped in a one-element list to
        // convert it to a UTC name, using the camera's own delta (-timeDelta), for the gap and
        // expiry checks of the upload step.
        List<String> convertedVideoName = new ArrayList<>(1);
        convertedVideoName.add(startVideoToDownload);
        convertedVideoName = camera.convertCameraLocalTimeFilenamesToUTCFilenames(convertedVideoName, -timeDelta);

        // disconnect from camera
        mCameraManager.disconnectFromCamera(camera);

        log("retrieveAndUploadVideosForCamera(): [" + ssid + "] Disconnected");

        // If processing was disabled during retrieval, the upload is skipped but the retrieval
        // result is still returned.
        if (!(VideoManager.getInstance().canRun()))
            return processTriggerSucceeded;

        // Waits two seconds between disconnecting and starting the upload.
        GenUtils.pause(2000);

        log("retrieveAndUploadVideosForCamera(): [" + ssid + "] Uploading videos");

        uploadVideosForCamera(trigger, camera, immediateRetrieval, convertedVideoName.get(0));
        return processTriggerSucceeded;
    }

    /**
     * Runs the gap and expiry check against the UTC earliest filename, then asks the transfer
     * thread to send pending files at once rather than on its own schedule.
     */
    private void uploadVideosForCamera(Trigger trigger, Camera camera, boolean immediateRetrieval, String startVideoToDownload)
    {
        log(trigger, "uploadVideosForCamera(): Checking trigger for missing video gaps and expired video");
        VideoManager.getInstance().checkVideosAndGenerateMissingAndExpiredVideo(camera, trigger, immediateRetrieval, startVideoToDownload);

        log(trigger, "uploadVideosForCamera(): Starting video transfer process");
        VideoTransferThread.getInstance().transferFilesNow();
    }

    /**
     * Deletes a finished trigger, its video rows and its local files, but only when
     * getVideoCountByTriggerSid reports no videos left for it. An engine trigger must also have
     * reached the scheduled state. A deleted trigger is added to the shared deleted-triggers list.
     */
    public void deleteLastProcessTrigger(Trigger lastTrigger)
    {
        if (lastTrigger == null)
        {
            return;
        }

        // An engine trigger that is only processed has not completed its second stage yet, so it
        // is kept.
        if (lastTrigger.getTriggerType() == TriggerType.ENGINE.getValue() && !lastTrigger.getIsScheduled())
        {
            log(lastTrigger, "deleteLastProcessTrigger(): Engine triggered event is not scheduled. Will not delete trigger");
            return;
        }

        final VideoManager videoManager = VideoManager.getInstance();
        final int count = videoManager.getVideoCountByTriggerSid(lastTrigger.getTriggerSid());
        if (count > 0)
        {
            // not uploaded yet, do not delete.
            return;
        }
        else
        {
            log(lastTrigger, "deleteLastProcessTrigger(): Start deleting videos for processed trigger");

            // all videos have been uploaded, we can delete the videos and trigger
            List<Video> videos = videoManager.getVideosByTriggerSid(lastTrigger.getTriggerSid());
            for (Video video : videos)
            {
                final String videoName = video.getName();
                // The full path is the stored local directory joined directly with the file name,
                // so getLocalPath is expected to end with a separator.
                final File file = new File(video.getLocalPath() + videoName);
                if (file.exists())
                {
                    // A failed delete is not retried and does not stop the loop; the database rows
                    // below are removed anyway.
                    boolean deleted = file.delete();
                    if (deleted)
                    {
                        log(lastTrigger, "deleteLastProcessTrigger(): Video: [" + videoName + "] deleted");
                    }
                }
            }
            // Rows are removed after the files, because the loop above reads paths from these
            // rows.
            videoManager.deleteAllVideosByTriggerSid(lastTrigger.getTriggerSid());

            deleteTriggerBySid(lastTrigger.getTriggerSid());
            log(lastTrigger, "deleteLastProcessTrigger(): Finished deleting videos for processed trigger");

            getDeletedTriggers().add(lastTrigger);
        }
    }

    /**
     * Package-private entry point that resets the shared deleted-triggers list.
     */
    void clearCacheTriggers()
    {
        clearDeletedTriggers();
    }

    /**
     * Returns the live shared list, not a copy, so callers see and can change later additions.
     */
    public List<Trigger> getDeletedTriggers()
    {
        return mDeletedTriggers;
    }

    private void clearDeletedTriggers()
    {
        // Replaces the list instead of clearing it. A reference obtained earlier from
        // getDeletedTriggers keeps its old entries and no longer receives new ones.
        mDeletedTriggers = new ArrayList<>();
    }

    // Save event data to database and generate trigger
    void saveVideoEventDataAndGenerateTrigger(VideoEventData eventData)
    {
        if (eventData == null)
            return;

        Trigger trigger;
        if (eventData instanceof EngineTriggeredEventData)
        {
            trigger = saveEngineTriggeredEventDataToDatabase((EngineTriggeredEventData) eventData);
            log(trigger, "saveVideoEventDataAndGenerateTrigger(): Saved engine triggered event data to database and created trigger: ["
                + trigger.toString() + "]");
        }
        else if (eventData instanceof UserTriggeredEventData)
        {
            trigger = saveUserTriggeredEventDataToDatabase((UserTriggeredEventData) eventData);
            log(trigger, "saveVideoEventDataAndGenerateTrigger(): Saved user triggered event data to database and created trigger: ["
                + trigger.toString() + "]"
            );
        }
        else if (eventData instanceof DriverTriggeredEventData)
        {
            trigger = saveDriverTriggeredEventData((DriverTriggeredEventData) eventData);
            log(trigger, "saveVideoEventDataAndGenerateTrigger(): Saved driver triggered event data to database and created trigger: ["
                    + trigger.toString() + "]"
            );
        }
    }

    /**
     * Builds an engine trigger whose window spans the configured prequel before and sequel after
     * the event time. It starts neither processed nor scheduled and records the logged-in driver.
     */
    private Trigger saveEngineTriggeredEventDataToDatabase(final EngineTriggeredEventData eventData)
    {
        // calculate trigger start, end time
        final VideoConfig videoConfig = VideoManager.getInstance().getConfigFromSharedPreferences();
        // The cast to long comes before the multiplication, so large minute values do not overflow
        // int. A prequel of 2 minutes gives 2 * 60 * 1000 = 120000 ms.
        final long prequelTime = (long) videoConfig.getEventTriggerPrequel() * 60 * 1000;
        final long sequelTime = (long) videoConfig.getEventTriggerSequel() * 60 * 1000;

        final long eventTimestamp = eventData.getEventTimestamp().getTime();
        final Trigger trigger = new Trigger();
        trigger.setTriggerType(TriggerType.ENGINE.getValue());
        trigger.setTriggerDateTime(eventTimestamp);
        // With an event at T, a prequel of 2 and a sequel of 3, the window is T - 120000 to T +
        // 180000.
        trigger.setStartDateTime(eventTimestamp - prequelTime);
        trigger.setEndDateTime(eventTimestamp + sequelTime);
        trigger.setSerialNumber(eventData.getSerialNumber());
        trigger.setEventNumber(eventData.getEventNumber());
        trigger.setSegmentNumber(eventData.getSegmentNumber());
        trigger.setEventTriggerType(eventData.getEventTriggerType());
        trigger.setEventTypeVersion(eventData.getEventVersion());
        trigger.setIsProcessed(false);
        trigger.setIsScheduled(false);
        trigger.setRequestDriverId(LoginApplication.getInstance().getDriverId());
        
        final VideoDatabaseHelper videoDatabaseHelper = VideoDatabaseHelper.getInstance();
        videoDatabaseHelper.saveTrigger(trigger);
        return trigger;
    }

    /**
     * Builds a user trigger from a request. The window comes directly from the request, and the
     * trigger time is set to the request end. The request type and camera SSID stored here are
     * what send extension requests to handleExtensionRequest.
     */
    private Trigger saveUserTriggeredEventDataToDatabase(final UserTriggeredEventData eventData)
    {
        // create a trigger based on user trigger event data
        final Trigger trigger = new Trigger();
        trigger.setTriggerType(TriggerType.USER.getValue());
        trigger.setUserTriggerSid(eventData.getRequestId());
        trigger.setStartDateTime(eventData.getRequestStartTime());
        trigger.setEndDateTime(eventData.getRequestEndTime());
        trigger.setTriggerDateTime(eventData.getRequestEndTime());
        // The serial number comes from the linked OBC, not from the event data as it does for
        // engine triggers.
        trigger.setSerialNumber(VehicleApplication.getLinkedObc().getSerialNoLong());
        trigger.setEventTypeVersion(eventData.getEventVersion());
        trigger.setRequestType(eventData.getRequestType());
        trigger.setCameraSsid(eventData.getCameraSsid());
        trigger.setIsProcessed(false);
        trigger.setRequestDriverId(LoginApplication.getInstance().getDriverId());

        // save trigger to database for future processing
        VideoDatabaseHelper.getInstance().saveTrigger(trigger);
        return trigger;
    }

    /**
     * Builds a driver trigger whose window and request time come from the event. The driver id is
     * taken from the event data instead of the login session.
     */
    private Trigger saveDriverTriggeredEventData(final DriverTriggeredEventData eventData)
    {
        // create a trigger based on driver trigger event data
        Trigger trigger = new Trigger();
        trigger.setTriggerType(TriggerType.DRIVER.getValue());
        trigger.setRequestTime(eventData.getRequestTime());
        trigger.setStartDateTime(eventData.getTriggerStartTime());
        trigger.setEndDateTime(eventData.getTriggerEndTime());
        trigger.setTriggerDateTime(eventData.getEventTimestamp().getTime());
        trigger.setSerialNumber(VehicleApplication.getLinkedObc().getSerialNoLong());
        trigger.setEventTypeVersion(eventData.getEventVersion());
        trigger.setIsProcessed(false);
        trigger.setRequestDriverId(eventData.getDriverId());

        // save trigger to database for future processing
        VideoDatabaseHelper.getInstance().saveTrigger(trigger);

        return trigger;
    }

    // Trigger cleanup
    public void cleanupOldTriggers()
    {
        log("cleanupOldTriggers(): Cleaning up old triggers");

        // check old triggers.
        long triggerSid;
        Trigger trigger;
        VideoManager videoManager = VideoManager.getInstance();
        // Current time is read once, so all triggers in this run are compared against the same
        // instant.
        DTDateTime currentDtDateTime = DTDateTime.now();

        // Get the oldest trigger, delete if it is older than 14 days and until no more triggers.
        for (trigger = getOldestTrigger(); trigger != null; trigger = getOldestTrigger())
        {
            long timeDifference = currentDtDateTime.getTime() - trigger.getTriggerDateTime();
            // 1209600000 ms is 14 days (14 * 24 * 3600 * 1000). Triggers arrive oldest first, so
            // the first one inside the window means every remaining one is too, and the loop
            // breaks.
            if (timeDifference > 1209600000L)
            {
                triggerSid = trigger.getTriggerSid();

                log(trigger, "cleanupOldTriggers(): Deleting outdated trigger. Current time: [" + currentDtDateTime
                        + "] Trigger time: [" + new DTDateTime(trigger.getTriggerDateTime()) + "]"
                );
                // The trigger row is deleted before its videos, but the loop below still finds
                // them by the saved triggerSid.
                deleteTriggerBySid(triggerSid);

                log(trigger, "cleanupOldTriggers(): Deleting all videos for trigger");
                for (Video video : videoManager.getVideosByTriggerSid(triggerSid))
                {
                    // The video row is removed whether or not its file exists or can be deleted.
                    videoManager.deleteVideoBySid(video.getVideoSid());

                    // delete video file from local filesystem
                    String videoFileName = video.getName();
                    File videoFile = new File(video.getLocalPath() + videoFileName);
                    
                    // make sure there're files to delete
                    if(videoFile.exists())
                    {
                        log(trigger, "cleanupOldTriggers(): Deleting video: [" + videoFileName + "]");
                        if (videoFile.delete())
                        {
                            log(trigger, "cleanupOldTriggers(): Deleted video: [" + videoFileName + "]");
                        }
                    }
                }
                log(trigger, "cleanupOldTriggers(): Deleted all videos for trigger");
            }
            else
                break;
        }
    }

    // get the oldest trigger
    private Trigger getOldestTrigger()
    {
        return VideoDatabaseHelper.getInstance().getOldestTrigger();
    }

    /**
     * Thin lookup through VideoDatabaseHelper; the helper decides what counts as incomplete.
     */
    public Trigger getIncompleteTriggerBySerialNumber(final long serialNo)
    {
        return VideoDatabaseHelper.getInstance().getIncompleteTriggerBySerialNumber(serialNo);
    }

    // Get un-processed trigger
    public Trigger getNextUnprocessedTriggerBySerialNumber(final long serialNo)
    {
        return VideoDatabaseHelper.getInstance().getNextUnprocessedTriggerBySerialNumber(serialNo);
    }

    /**
     * Supplies the missed-video list that handleMissedVideos consumes.
     */
    public List<Video> getMissedVideosForTrigger()
    {
        return VideoDatabaseHelper.getInstance().getMissedVideosForTrigger();
    }

    /**
     * Delegates to the helper's failed-video query for the next trigger.
     */
    public List<Video> getNextTriggeredFailedVideos()
    {
        return VideoDatabaseHelper.getInstance().getFailedVideosForNextTrigger();
    }

    // Update trigger
    public void updateTrigger(Trigger trigger)
    {
        final VideoDatabaseHelper videoDatabaseHelper = VideoDatabaseHelper.getInstance();
        videoDatabaseHelper.updateTriggerBySid(trigger);
    }

    // Update trigger status
    private void updateTriggerStatus(Trigger trigger)
    {
        final VideoDatabaseHelper videoDatabaseHelper = VideoDatabaseHelper.getInstance();
        videoDatabaseHelper.updateTriggerStatus(trigger);
    }

    // Delete trigger by trigger SID
    void deleteTriggerBySid(long triggerSid)
    {
        final VideoDatabaseHelper videoDatabaseHelper = VideoDatabaseHelper.getInstance();
        videoDatabaseHelper.deleteTriggerBySid(triggerSid);
    }

    public Trigger getTriggerBySid(long triggerSid)
    {
        return VideoDatabaseHelper.getInstance().getTriggerBySid(triggerSid);
    }

    // Get last processed trigger
    public Trigger getLastProcessedTrigger()
    {
        return VideoDatabaseHelper.getInstance().getLastProcessedTrigger();
    }

    // Get the earliest unprocessed trigger
    Trigger getNextUnprocessedTrigger()
    {
        return VideoDatabaseHelper.getInstance().getNextUnprocessedTrigger();
    }

    // get all triggers
    public List<Trigger> getAllTriggers()
    {
        return VideoDatabaseHelper.getInstance().getAllTriggers();
    }


    /**
     * Downloads each missed video over one camera connection. A success records the real file
     * duration. A failure marks the video missing, giving it the configured clip length if it has
     * no duration yet.
     */
    private void handleMobileMissedVideosForThisCamera(final Camera camera, final List<Video> missedVideosForThisCamera)
    {
        final String ssid = camera.getSsid();

        // connect to camera
        ICameraAPI.ConnectionResult connectionResult = mCameraManager.connectToCamera(camera);
        if (connectionResult != ICameraAPI.ConnectionResult.SUCCESS)
        {
            log("handleMobileMissedVideosForThisCamera(): [" + ssid + "] Unable to connect.Abandoning process");
            return;
        }

        log("handleMobileMissedVideosForThisCamera(): [" + ssid + "] Connected");

        VideoManager videoManager = VideoManager.getInstance();

        for (Video video : missedVideosForThisCamera)
        {
            // Checked before each download, so a disable request stops the batch between files.
            if (!videoManager.canRun())
            {
                return;
            }

            final String videoFileName = video.getName();
            log("handleMobileMissedVideosForThisCamera(): [" + ssid + "] Downloading [" + videoFileName + "]");
            boolean downloadSuccessful = camera.downloadFile(videoFileName);
            if (downloadSuccessful)
            {
                log("handleMobileMissedVideosForThisCamera(): [" + ssid + "] Downloaded [" + videoFileName + "]");

                // if successful, this video is no longer a missed video, assign video a duration
                long videoDuration = VideoFileHelper.getVideoDuration(new File(video.getLocalPath() + videoFileName));
                videoManager.updateVideoFieldsWhenDownloadSucceed(video, videoDuration);
            }
            else
            {
                log("handleMobileMissedVideosForThisCamera(): [" + ssid + "] Video [" + videoFileName + "] is missing from camera. Setting video status to missing");

                // if failed, this is truly a missing video segment, update status to missing and assign normal clip length as duration
                video.setStatus(FileUploadStatus.MISSING.getValue());
                // A duration of -1 is replaced, while any other stored duration is kept. A clip
                // length of 60 seconds gives 60 * 1000 = 60000 ms.
                if (video.getDuration() == -1)
                {
                    VideoConfig config = videoManager.getConfigFromSharedPreferences();
                    final long clipLengthInMillis = config.getClipsLength() * 1000L;
                    video.setDuration(clipLengthInMillis);
                }

                // update into database
                videoManager.updateVideoBySid(video);
            }
        }

        // disconnect from camera
        log("handleMobileMissedVideosForThisCamera(): [" + ssid + "] Disconnecting");
        mCameraManager.disconnectFromCamera(camera);

        log("handleMobileMissedVideosForThisCamera(): [" + ssid + "] Disconnected");
    }

    /**
     * Formats videos as "name(ssid)" entries for log lines only. The substring drops the final
     * character of the built text before closing the bracket.
     */
    private String videosToString(final List<Video> missedVideos)
    {
        final StringBuilder sb = new StringBuilder("[");
        for (Video video : missedVideos)
        {
            sb.append(video.getName()).append("(").append(video.getSsid()).append("), ");
        }

        return sb.substring(0, sb.length() - 1) + "]";
    }

    /**
     * Printing logs using trigger information
     */
    private void log(Trigger trigger, String message)
    {
        final String logMessage = String.format("[%1$s] %2$s", trigger.getTriggerSid(), message);
        log(logMessage);
    }

    /**
     * Sends each message both to CommonUtils.printLog and to the container logger at debug level
     * under LOG_TAG.
     */
    private void log(String message)
    {
        CommonUtils.printLog(message);
        Logger.get().d(LOG_TAG, message);
    }

}
