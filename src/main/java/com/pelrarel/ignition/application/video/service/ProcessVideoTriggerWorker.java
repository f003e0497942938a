/*
 * Runs one long-lived WorkManager job that loops and, on each pass under the video manager's
 * process lock, picks one piece of video work for the linked vehicle. The order is an incomplete
 * trigger whose scheduled time has passed, then a new unprocessed trigger, then missed videos
 * whose trigger was already processed. Before that, the pass waits in fixed pauses while any of
 * these hold: trigger handling is off, an inspection is running, there is no driver association,
 * no camera is usable, or storage is short. startWorker must run before doWork, because it fills
 * the static managers that doWork and its helpers read. mIsSleep is a shared flag that other code
 * can clear to end the idle wait early.
 */
package com.pelrarel.ignition.application.video.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.TriggerProcessor;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.common.TriggerType;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.application.video.entity.Video;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * A worker that processes the video triggers of the linked vehicle.
 */

public class ProcessVideoTriggerWorker extends Worker {

    /**
     * Both tags use the class's simple name, so log entries and the WorkManager tag carry the same
     * string.
     */
    private static final String LOG_TAG = ProcessVideoTriggerWorker.class.getSimpleName();
    private static final String WORKER_TAG = ProcessVideoTriggerWorker.class.getSimpleName();

    /**
     * These are null until startWorker assigns them; if doWork ran first, mVideoManager.canRun()
     * would throw inside the outer try and the work would return failure.
     */
    private static VideoApplication mVideoApplication;
    private static VideoManager mVideoManager;
    private static TriggerProcessor mTriggerProcessor;
    private static CameraManager mCameraManager;
    /**
     * True means keep waiting; another writer setting it false ends the current idle wait within
     * about 5 seconds. If it is set false while no wait is running, the next wait ends at its
     * first check.
     */
    public static boolean mIsSleep = true;

    public ProcessVideoTriggerWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Wait for new Trigger if available
     */
    private void sleepThreadUntilNextHandling() {
        log("sleepThreadUntilNextHandling(): " + "Sleeping thread to wait for next handle");
        // The loop runs 2 * 60 / 5 = 24 times with a 5-second pause each, so the wait is at most
        // about 120 seconds, and the flag is checked before every pause.
        for (long i = 0; i < 2 * 60 / 5; i++)
        {
            if (!mIsSleep)
            {
                // The flag is reset here so the next idle wait sleeps in full unless it is cleared
                // again.
                mIsSleep = true;
                break;
            }
            GenUtils.pause(5 * 1000);
        }
        
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // The loop ends when canRun() turns false or WorkManager stops the work. stopWorker()
            // clears canRun(), but the worker notices either only at the next check, which can come
            // after a pause of up to 2 minutes.
            while (mVideoManager.canRun() && !isStopped()) {
                try {
                    // Synchronize processing on the video manager's process lock
                    synchronized (mVideoManager.getProcessLock()) {

                        // The continue goes back to the loop condition, so a stop request is seen
                        // after this 30-second pause.
                        if (!mVideoManager.doesHandleNewTrigger()){
                            log("doWork(): " + "Handle new trigger is disabled");
                            GenUtils.pause(30 * 1000);
                            continue;
                        }
                        if (InspectionState.getInstance().isInspectionInProgress()) {
                            log("doWork(): " + "Inspection in progress. Waiting for inspection to finish");
                            GenUtils.pause(30 * 1000);
                            continue;
                        }

                        log("doWork(): " + "Starting to process video triggers. Cleaning up old triggers");
                        // Cleanup runs on each pass that gets past the two checks above, even when
                        // no vehicle or camera is ready.
                        mTriggerProcessor.cleanupOldTriggers();

                        // Do not proceed until there is a vehicle
                        if (VehicleApplication.getLinkedObc().isAssociatedToDriver()) {

                            // Do not proceed until there are associated cameras
                            if (!mCameraManager.getAllCameras().isEmpty()) {

                                // Do not proceed until there are available cameras
                                if (!mCameraManager.areAllCamerasAvailable()) {
                                    log("doWork(): " + "Not all cameras are available for this vehicle. " +
                                            "Attempting to reconnect to unavailable cameras");
                                    // After the reconnect attempt, the pass goes on as long as at
                                    // least one camera is available, so triggers can be handled
                                    // with only part of the cameras.
                                    mCameraManager.tryToConnectToUnavailableCameras();

                                    if (!mCameraManager.areAnyCamerasAvailable()) {
                                        log("doWork(): " + "No cameras are currently available. " +
                                                "Waiting for available cameras");
                                        GenUtils.pause(30 * 1000);
                                        continue;
                                    }
                                }

                                try {
                                    // If the check throws, the error is logged and the pass pauses
                                    // 30 seconds, then goes on to process anyway. A false result
                                    // instead skips the whole pass.
                                    if (!mVideoManager.checkMobileStorageAndDeleteVideo()) {
                                        // If there is not enough mobile storage, we do not process anything
                                        String errorMessage = Container.getInstance().resolve(Context.class).getString(R.string.memory_is_low);

                                        VideoApplication.getNotificationInstance()
                                                .updateNotificationNormalStyle(errorMessage, errorMessage);

                                        log("doWork(): " + errorMessage);

                                        // The low-storage notification stays up for two minutes
                                        // and is then cancelled; continue restarts every check
                                        // from the top.
                                        GenUtils.pause(2 * 60 * 1000);

                                        VideoApplication.getNotificationInstance().cancelNotification(1234);
                                        continue;
                                    }
                                } catch (Exception e) {
                                    log("doWork(): " + "Error cleaning up mobile storage", e);
                                    GenUtils.pause(30 * 1000);
                                }

                                // Get various video related things to work on and check their existence
                                Trigger trigger = getNewTriggerToProcess();
                                // The incomplete trigger and the missed videos are fetched only
                                // once per pass; after the idle wait below, only the new trigger
                                // is fetched again.
                                Trigger incompleteTrigger = getIncompleteTriggerToProcess();
                                List<Video> missedVideos = getMissedVideosToProcess();
                                // Missed videos alone do not count as work here, so with only
                                // missed videos pending the pass still takes the idle wait before
                                // handling them.
                                boolean triggerRequiresHandling = trigger != null || incompleteTrigger != null;

                                // If there is no trigger to handle, let's wait for new triggers
                                if (!triggerRequiresHandling) {
                                    log("doWork(): " + "No new or incomplete triggers. Waiting for more video triggers to process");
                                    // On this path incompleteTrigger is null, so after the wait
                                    // only a new trigger or the missed videos can be handled in
                                    // this pass.
                                    sleepThreadUntilNextHandling();
                                    trigger = getNewTriggerToProcess(); // Fetching new trigger that arrived later
                                }

                                // Even if we get a new trigger, we always want to prioritize triggers that still needs to be handled
                                if (incompleteTrigger != null && incompleteTrigger.getScheduledTime() <= DTDateTime.now().getTime()) {
                                    // Start handling this incomplete trigger now
                                    log(incompleteTrigger, "doWork(): " + "Start handling incomplete trigger");
                                    // The SID is recorded through CommonUtils while the trigger is
                                    // handled and cleared after the pass by clearTriggerSID. An
                                    // incomplete trigger not yet due, for example scheduled at
                                    // 10:05 when it is 10:03, falls through to the new-trigger or
                                    // missed-video branches.
                                    CommonUtils.setCurrentTriggerSID(incompleteTrigger.getTriggerSid());
                                    handleIncompleteTriggerWithSequel(incompleteTrigger);
                                    log(incompleteTrigger, "doWork(): " + "Finished handling incomplete trigger");
                                } else if (trigger != null) {
                                    log(trigger, "doWork(): " + "Start handling new trigger");
                                    CommonUtils.setCurrentTriggerSID(trigger.getTriggerSid());
                                    handleNewTrigger(trigger);
                                    log(trigger, "doWork(): " + "Finished handling new trigger");
                                } else if (!missedVideos.isEmpty()) {
                                    log("doWork(): " + "Previously missed videos: [" + missedVideos.toString() + "]");
                                    // Missed videos are handled only when the trigger of the first
                                    // video exists and is marked processed; otherwise the list is
                                    // dropped for this pass and is fetched again on the next one.
                                    if (!areVideosForPreviouslyProcessedTrigger(missedVideos)) {
                                        log("doWork(): " + "Ignoring missing videos for unprocessed trigger");
                                        missedVideos.clear();
                                    }else {
                                        // The SID of the first video stands for the whole list in
                                        // the logs and the current-trigger SID.
                                        long triggerSID = missedVideos.get(0).getTriggerSid();
                                        log("doWork(): " + "Start handling missed videos for trigger: [" + triggerSID + "]");
                                        CommonUtils.setCurrentTriggerSID(triggerSID);
                                        mTriggerProcessor.handleMissedVideos(missedVideos);
                                        log("doWork(): " + "Finished handling missed videos for trigger: [" + triggerSID + "]");
                                    }

                                } else {
                                    log("doWork(): " + "Nothing else to do. Waiting for more video triggers to process");
                                    // This short pause is reached, for example, when an incomplete
                                    // trigger exists but its scheduled time has not come and
                                    // nothing else is pending.
                                    GenUtils.pause(5 * 1000);
                                }

                                // This runs after every branch above, the idle one included, and
                                // deletes whatever the processor reports as the last processed
                                // trigger.
                                Trigger lastProcessedTrigger = mTriggerProcessor.getLastProcessedTrigger();
                                // Delete last processed incident
                                mTriggerProcessor.deleteLastProcessTrigger(lastProcessedTrigger);
                                CommonUtils.clearTriggerSID();

                                log("doWork(): " + "Deleted last processed trigger. Finished processing video trigger");

                            } else {
                                log("doWork(): " + "No cameras are associated with this vehicle. " +
                                        "Waiting for associated cameras");
                                GenUtils.pause(30 * 1000);
                                continue;
                            }
                        } else {
                            log("doWork(): " + "Not connected to a vehicle. Waiting for vehicle to connect");
                            GenUtils.pause(30 * 1000);
                            continue;
                        }
                    }
                    // This line is reached only after a pass that did not continue, because
                    // continue inside the synchronized block jumps straight to the loop condition.
                    VideoApplication.getNotificationInstance().cancelNotification(1234);
                } catch (Exception e) {
                    log("doWork(): " + "Error occurred processing video triggers", e);

                    // The exception has already left the synchronized block, so this 2-minute
                    // pause runs without holding the process lock, and the loop then goes on.
                    GenUtils.pause(2 * 60 * 1000);
                }
            }
        } catch (Exception e) {
            log("doWork(): " + "Fatal error occurred processing video triggers", e);
            // Failure comes only from exceptions outside the inner try, such as the loop condition
            // itself throwing.
            return Result.failure();
        }

        // Success is returned once the loop condition turns false.
        return Result.success();
    }

    /**
     * Get the start time of the incomplete trigger calculated from the end times of the trigger's recordings.
     */
    private long getIncompleteTriggerStartTime(Trigger trigger) {
        // Zero marks "no end time found yet"; the loop keeps the earliest positive end time among
        // the last videos of each camera.
        long startTime = 0L;

        // Get the end times of the last videos of all cameras associated with the trigger
        for (Camera camera : CameraManager.getInstance().getAllCameras()) {
            Video video = mVideoManager.getLastVideo(trigger.getTriggerSid(), camera.getSsid());
            // Videos with an end time of zero or less are skipped and do not affect the start.
            if (video != null && video.getEndDateTime() > 0) {
                if (startTime == 0) {
                    // Set the start time if none has been set
                    startTime = video.getEndDateTime();
                } else if (startTime > video.getEndDateTime()) {
                    // Or replace the start time if this is the earliest end time
                    startTime = video.getEndDateTime();
                }
            }
        }

        // Use the trigger time as a fallback
        if (startTime == 0 || startTime > trigger.getEndDateTime()) {
            // Example: the last videos end at 10:02 and 10:04, so the start is 10:02. If the
            // trigger's end time is 10:01, the start would be past the end, so the trigger time is
            // used instead.
            startTime = trigger.getTriggerDateTime();
        }

        log(trigger, "getIncompleteTriggerStartTime(): " + "Trigger start time: [" + new DTDateTime(startTime) + "]");

        return startTime;
    }

    /**
     * Handle an incomplete trigger with sequel recordings.
     *
     * This method calculates the start and end time for the incomplete trigger to capture sequel recordings.
     */
    private void handleIncompleteTriggerWithSequel(Trigger trigger) {
        // The end time is set before the start is computed because getIncompleteTriggerStartTime
        // compares against it. With a sequel of 2 minutes, the end is the trigger time plus 120000
        // ms.
        VideoConfig config = mVideoManager.getConfigFromSharedPreferences();

        // Set the end time with post-trigger sequel time
        trigger.setEndDateTime(trigger.getTriggerDateTime()
                + (config.getEventTriggerSequel() * 60000L));

        // Set the start time as calculated from sequel recordings
        trigger.setStartDateTime(getIncompleteTriggerStartTime(trigger));

        log(trigger, "handleIncompleteTriggerWithSequel(): " + "Start handling unprocessed trigger with sequel");
        // The incomplete trigger is passed with false as the second argument, the same as a new
        // engine trigger that is already due.
        mTriggerProcessor.handleTrigger(trigger, false);
        log(trigger, "handleIncompleteTriggerWithSequel(): " + "Finished handling unprocessed trigger with sequel");
    }

    /**
     * Handles a new trigger
     */
    private void handleNewTrigger(Trigger trigger) {
        log(trigger, "handleNewTrigger(): " + "Handling new trigger");

        VideoConfig config = mVideoManager.getConfigFromSharedPreferences();

        // Only engine triggers get a scheduled time and an end time here; other types go straight
        // to handleTrigger with false.
        if (trigger.getTriggerType() == TriggerType.ENGINE.getValue()) {

            // Log the type of trigger
            log(trigger, "handleNewTrigger(): " + "Trigger type: Engine");

            // The sequel is in minutes and the clip length is added as seconds. Example: a sequel
            // of 2 and a clip length of 30 give (120 + 30) * 1000 = 150000 ms, so the trigger is
            // due 2.5 minutes after it fired.
            long triggerDelayTime = ((config.getEventTriggerSequel() * 60) + config.getClipsLength()) * 1000L;
            log(trigger, "handleNewTrigger(): " + "Trigger delay time: [" + new DTDateTime(triggerDelayTime) + "]");

            trigger.setScheduledTime(trigger.getTriggerDateTime() + triggerDelayTime);
            long scheduledTime = trigger.getScheduledTime();
            log(trigger, "handleNewTrigger(): " + "Trigger scheduled time: [" + new DTDateTime(scheduledTime) + "]");

            // When the scheduled time has already passed, the end is the trigger time plus the
            // sequel; otherwise the end equals the trigger time and handleTrigger gets true.
            if (scheduledTime <= DTDateTime.now().getTime()) {
                trigger.setIsScheduled(true);
                log(trigger, "handleNewTrigger(): " + "Trigger does not require future videos. " +
                        "Scheduled trigger");

                trigger.setEndDateTime(trigger.getTriggerDateTime() + (config.getEventTriggerSequel() * 60000L));
                log(trigger, "handleNewTrigger(): " + "Trigger end time: [" + new DTDateTime(trigger.getEndDateTime()) + "]");

                log(trigger, "handleNewTrigger(): " + "Start handling trigger");
                // updateTrigger receives the new scheduled time, scheduled flag and end time
                // before handleTrigger runs.
                mTriggerProcessor.updateTrigger(trigger);
                mTriggerProcessor.handleTrigger(trigger, false);
                log(trigger, "handleNewTrigger(): " + "Finished handling trigger");
            } else {
                // The end time is set to the trigger time itself on this path.
                trigger.setEndDateTime(trigger.getTriggerDateTime());
                log(trigger, "handleNewTrigger(): " + "Trigger end time: [" + new DTDateTime(trigger.getEndDateTime()) + "]");

                log(trigger, "handleNewTrigger(): " + "Start handling trigger");
                mTriggerProcessor.updateTrigger(trigger);
                mTriggerProcessor.handleTrigger(trigger, true);
                log(trigger, "handleNewTrigger(): " + "Finished handling trigger");
            }

        } else {
            log(trigger, "handleNewTrigger(): " + "Start handling trigger");
            mTriggerProcessor.handleTrigger(trigger, false);
            log(trigger, "handleNewTrigger(): " + "Finished handling trigger");
        }
    }

    /**
     * Determines if the videos being processed are for a trigger that had previously started to be processed.
     *
     * Initially, the trigger is retrieved from the database based on its SID and based on the trigger's
     * isProcessed flag, the method can distinguish whether the SID of the video is for a trigger that was
     * previously being processed.
     */
    private boolean areVideosForPreviouslyProcessedTrigger(List<Video> missedVideos) {
        // An empty list returns false, so doWork clears it and handles nothing for missed videos.
        if (!missedVideos.isEmpty()) {
            log("areForPreviouslyProcessedTrigger(): " + "List of videos: [" + missedVideos.toString() + "]");
            // Only the first video's SID is looked up; the other videos in the list are not
            // checked.
            long highestVideoTriggerSid = missedVideos.get(0).getTriggerSid();
            Trigger videoTrigger = TriggerProcessor.getInstance().getTriggerBySid(highestVideoTriggerSid);
            if (videoTrigger == null) {
                log("areForPreviouslyProcessedTrigger(): " + "Trigger [" + highestVideoTriggerSid + "] " +
                        "does not exist in the database. Videos are not for a previously processed trigger");
                return false;
            } else if (videoTrigger.getIsProcessed()) {
                log("areForPreviouslyProcessedTrigger(): " + "Trigger [" + highestVideoTriggerSid + "] " +
                        "has been processed. Videos are for a previously processed trigger");
                return true;
            } else {
                log("areForPreviouslyProcessedTrigger(): " + "Trigger [" + highestVideoTriggerSid + "] " +
                        "has not been processed. Videos are not for a previously processed trigger");
                return false;
            }
        } else {
            log("areForPreviouslyProcessedTrigger(): " + "Video list is null or empty");
            return false;
        }
    }

    private Trigger getIncompleteTriggerToProcess() {
        // Both lookups call getLinkedObc each time and key on its serial number, so they follow
        // whichever vehicle is linked at that moment.
        long serialNo = VehicleApplication.getLinkedObc().getSerialNoLong();
        return mTriggerProcessor.getIncompleteTriggerBySerialNumber(serialNo);
    }

    private Trigger getNewTriggerToProcess() {
        long serialNo = VehicleApplication.getLinkedObc().getSerialNoLong();
        return mTriggerProcessor.getNextUnprocessedTriggerBySerialNumber(serialNo);
    }

    private List<Video> getMissedVideosToProcess() {
        // Unlike the trigger lookups, this call takes no vehicle serial number.
        return mTriggerProcessor.getMissedVideosForTrigger();
    }

    /**
     * Both flags are set true before enqueueing, so the loop condition holds when doWork starts.
     * Each call enqueues a new one-time request without checking for an existing one.
     */
    public static void startWorker() {
        mVideoApplication = VideoApplication.getInstance();
        mVideoManager = VideoManager.getInstance();
        mVideoManager.setDoesHandleNewTrigger(true);
        mVideoManager.setCanRun(true);
        mTriggerProcessor = TriggerProcessor.getInstance();
        mCameraManager = CameraManager.getInstance();

        OneTimeWorkRequest processWorker = new OneTimeWorkRequest.Builder(ProcessVideoTriggerWorker.class)
                .addTag(WORKER_TAG)
                .build();
        log("startWorker(): " + "Process Video Trigger Worker created");
        mVideoApplication.getWorkManagerInstance().enqueue(processWorker);
        log("startWorker(): " + "Process Video Trigger Worker started");
    }

    public static void stopWorker() {
        // mVideoManager is null only if startWorker has never run, so there is nothing to stop.
        if (mVideoManager == null) {
            log("stopWorker(): " + "Attempting to stop Process Video Trigger Worker that has not started");
            return;
        }

        // The WorkManager request is not cancelled here. Clearing doesHandleNewTrigger as well
        // means a pass already in progress drops into the 30-second disabled wait instead of
        // handling another trigger.
        mVideoManager.setCanRun(false);
        mVideoManager.setDoesHandleNewTrigger(false);
        log("stopWorker(): " + "Process Video Trigger Worker stopped");
    }

    private static void log(Trigger trigger, String message) {
        // The trigger's SID is put in brackets in front of the message, so log lines can be
        // matched to a trigger.
        log(String.format("[%1$s] %2$s", trigger.getTriggerSid(), message));
    }

    private static void log(String message) {
        // Each message goes both to CommonUtils and to the Logger debug channel under LOG_TAG.
        CommonUtils.printLog(message);
        Logger.get().d(LOG_TAG, message);
    }

    private static void log(String message, Exception ex) {
        // Errors are written in the same two places, the Logger at error level with the exception
        // attached.
        CommonUtils.printExceptionLog(ex , message);
        Logger.get().e(LOG_TAG, message, ex);
    }
}
