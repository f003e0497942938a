/*
 * Keeps camera driver-facing and audio settings in step with the driver's duty status through a
 * chain of WorkManager requests. Callers report each new status to addWorker, which either starts
 * a unique request or parks the status as pending when a request is already running. doWork
 * compares the stored video configuration with the values for that status, connects to the first
 * available camera and pushes any change, then saves it. Its finally block reads the shared
 * current/pending pair to start the next request for a parked status, or resets the pair to 4 when
 * none is waiting. stopWorker cancels queued work and clears both fields.
 */
package com.pelrarel.ignition.application.video.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.camera.ICameraAPI;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.util.CommonUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ProcessDutyStatusChangeForCameraConfigurationWorker extends Worker {
    private static final String LOG_TAG = ProcessDutyStatusChangeForCameraConfigurationWorker.class.getSimpleName();
    private static final String WORKER_TAG = ProcessDutyStatusChangeForCameraConfigurationWorker.class.getName();

    private static final String DUTY_STATUS_PARAM = "DutyStatus";

    private static final long RETRY_TIME_MILLIS = 30 * 1000; // 30 seconds
    private static final long THREAD_SLEEP_MILLIS = 10 * 1000; //10 seconds

    // 4 marks an unknown (not set) duty status
    private static int mCurrentDutyStatus = 4;
    /**
     * The current field holds the status the active request chain is handling, and pending holds
     * the latest status that arrived meanwhile; 4 in either one means none.
     */
    private static int mPendingDutyStatus = 4;

    /**
     * Guards both status fields, which addWorker, startWorker, stopWorker and the finally block of
     * doWork all read and write from different threads.
     */
    private static final Object mTaskLock = new Object();

    public ProcessDutyStatusChangeForCameraConfigurationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Example: with current at 4, addWorker(s) sets current to s and enqueues at once; a later
     * status whose isWork value differs from s is only stored as pending and is picked up when
     * doWork finishes.
     */
    public static void addWorker(int dutyStatus) {
        synchronized (mTaskLock) {
            if (mCurrentDutyStatus == 4) {
                mCurrentDutyStatus = dutyStatus;
                startWorker(dutyStatus, false);
            } else if (!areWorkingDutyStatuses(mCurrentDutyStatus, dutyStatus)) {
                mPendingDutyStatus = dutyStatus;
                log("addWorker(): Pending dutyStatus: " + DutyStatus.getName(dutyStatus));
            } else {
                log("addWorker(): No configuration needed for new dutyStatus: " + DutyStatus.getName(dutyStatus));
            }
        }
    }

    private static boolean areWorkingDutyStatuses(int oldDutyStatus, int newDutyStatus) {
        // True when both statuses are work statuses or both are not, meaning the settings for the
        // new status need no change.
        return DutyStatus.isWork(oldDutyStatus) == DutyStatus.isWork(newDutyStatus);
    }

    private static void startWorker(int dutyStatus, boolean withDelay) {
        // Passing 4 ends the chain by clearing the current status; the nested lock on mTaskLock is
        // safe because Java monitors are reentrant for the calling thread.
        if (dutyStatus != 4) {
            OneTimeWorkRequest onTimeWorkRequest = createOneTimeRequest(dutyStatus, withDelay);
            // REPLACE under one unique name means a new request supersedes any unfinished one, so
            // at most one request in this chain is queued or running.
            VideoApplication.getInstance().getWorkManagerInstance().enqueueUniqueWork(WORKER_TAG, ExistingWorkPolicy.REPLACE, onTimeWorkRequest);
            log("startWorker(): ProcessDutyStatusChangeForCameraConfigurationWorker started");
        } else {
            synchronized (mTaskLock) {
                mCurrentDutyStatus = 4;
            }
        }
    }

    public static void stopWorker() {
        log("stopWorker(): ProcessDutyStatusChangeForCameraConfigurationWorker stopped");
        // WorkManager tags each request with the worker class name, which is what WORKER_TAG
        // holds, so this catches requests from the chain.
        VideoApplication.getInstance().getWorkManagerInstance().cancelAllWorkByTag(WORKER_TAG);
        synchronized (mTaskLock) {
            mCurrentDutyStatus = 4;
            mPendingDutyStatus = 4;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Stays failure if an exception is thrown before any branch assigns a result.
        Result result = Result.failure();
        boolean configChanged = false;
        boolean hosDutyStatusEnabled;
        int dutyStatus;

        try {
            CameraManager cameraManager = CameraManager.getInstance();
            VideoManager videoManager = VideoManager.getInstance();
            VideoConfig videoConfig = videoManager.getConfigFromSharedPreferences();
            log("doWork(): Current " + videoConfig);

            // Only the value 1 turns on duty-status-driven settings; any other value ends the run
            // as a success with nothing changed.
            hosDutyStatusEnabled = (videoConfig.getHosDutyStatusEnabled() == 1);
            // Proceed with changing camera parameters based on duty status only if it is enabled
            if (hosDutyStatusEnabled) {
                // If there is no camera connected and at least 1 camera available - modify camera configuration
                if (!cameraManager.isCameraConnected()) {
                    // Runs only when no camera is connected; an empty list, like an already
                    // connected camera, yields a retry.
                    List<Camera> allCameras = cameraManager.getAllAvailableCameras();
                    if (!allCameras.isEmpty()) {
                        // A missing input value falls back to 4.
                        dutyStatus = getInputData().getInt(DUTY_STATUS_PARAM, 4);
                        log("doWork(): Duty status received: " + DutyStatus.getName(dutyStatus));
                        if (videoConfig.canChangeDriverFacingCameraSetting()) {
                            int currentDriverFacingCameraConfig = videoConfig.getDriverFacingCameraSetting();
                            int newDriverFacingCameraConfig = videoConfig.getDriverFacingCameraSettingForHosDutyStatus(dutyStatus);
                            // Proceed with change of driver facing camera setting only if the setting value will be changed
                            if (currentDriverFacingCameraConfig != newDriverFacingCameraConfig) {
                                // The config is changed only in memory here; it is written to
                                // preferences after a successful camera push.
                                configChanged = true;
                                videoConfig.setDriverFacingCameraSetting(newDriverFacingCameraConfig);
                            } else {
                                log(String.format(Locale.US, "doWork(): No driver facing camera configuration needed, " +
                                                "[currentDriverFacingCameraConfig=%d, newDriverFacingCameraConfig=%d]",
                                        currentDriverFacingCameraConfig, newDriverFacingCameraConfig));
                            }
                        }
                        if (videoConfig.canChangeAudioSetting()) {
                            int currentAudioConfig = videoConfig.getAudioSetting();
                            int newAudioConfig = videoConfig.getAudioSettingForHosDutyStatus(dutyStatus);
                            // Proceed with change of in-cab audio recording setting only if the setting value will be changed
                            if (currentAudioConfig != newAudioConfig) {
                                configChanged = true;
                                videoConfig.setAudioSetting(newAudioConfig);
                            } else {
                                log(String.format(Locale.US, "doWork(): No audio configuration needed, " +
                                        "[currentAudioConfig=%d, newAudioConfig=%d]", currentAudioConfig, newAudioConfig));
                            }
                        }

                        if (configChanged) {
                            // Only the first available camera receives the new settings.
                            Camera camera = allCameras.get(0);
                            String ssid = camera.getSsid();

                            try {
                                log(ssid, "doWork(): try to upload DriverFacingCamera and Audio");
                                log(ssid, "doWork(): " + camera);

                                ICameraAPI.ConnectionResult connectionResult = cameraManager.connectToCamera(camera);
                                // Preferences are saved only after the camera accepts the config,
                                // so a failed connection leaves the stored values unchanged and
                                // the retried run computes the same difference again.
                                if (connectionResult == ICameraAPI.ConnectionResult.SUCCESS) {
                                    camera.applyVideoConfiguration(videoConfig);
                                    camera.setAvailable(false);
                                    cameraManager.updateCameraBySid(camera);
                                    videoManager.saveConfigToSharedPreferences(videoConfig);
                                    log(ssid, "doWork(): New " + videoConfig);
                                    // The camera is marked unavailable and stored through
                                    // updateCameraBySid before the config is persisted.
                                    result = Result.success();
                                } else {
                                    result = Result.retry();
                                    log("doWork(): No cameras are currently available. Sleeping work to wait for next handle");
                                }
                            } catch (Exception e) {
                                result = Result.retry();
                                log(ssid, "doWork(): Exception: ", e);
                            } finally {
                                // Camera parameters have been modified - disconnect from camera
                                cameraManager.disconnectFromCamera(camera);
                            }
                        } else {
                            // Settings already matching the duty status counts as success.
                            result = Result.success();
                        }
                    } else {
                        result = Result.retry();
                        log("doWork(): No cameras are currently available. Sleeping work to wait for next handle");
                    }
                } else {
                    result = Result.retry();
                    log("doWork(): No cameras are currently available. Sleeping work to wait for next handle");
                }
            } else {
                log("doWork(): Automated recording settings with HOS duty status is not enabled");
                result = Result.success();
            }
        } catch (Exception e) {
            log("doWork(): Fatal error occurred during CameraConfigForDutyStatusWorker");
        } finally {
            // A retry with nothing pending keeps the retry, and WorkManager reruns this request
            // with linear backoff.
            if (result.equals(Result.retry())) {
                synchronized (mTaskLock) {
                    if (mPendingDutyStatus != 4) {
                        // Turning the retry into success stops WorkManager from rerunning this
                        // request, because the pending status takes over in a new request delayed
                        // by 30 seconds.
                        result = Result.success();
                        mCurrentDutyStatus = mPendingDutyStatus;
                        startWorker(mPendingDutyStatus, true);
                        mPendingDutyStatus = 4;
                    }
                }
            } else {
                if (configChanged) {
                    // After a change was pushed, waits 10 seconds before the next status can be
                    // handled.
                    GenUtils.pause(THREAD_SLEEP_MILLIS);
                }

                synchronized (mTaskLock) {
                    if (mPendingDutyStatus != 4) {
                        mCurrentDutyStatus = mPendingDutyStatus;
                    }
                    // With nothing pending this passes 4, which clears the current status and
                    // closes the chain. Otherwise it enqueues the pending status at once.
                    startWorker(mPendingDutyStatus, false);
                    mPendingDutyStatus = 4;
                }
            }
        }

        return result;
    }

    private static OneTimeWorkRequest createOneTimeRequest(int dutyStatus, boolean withDelay) {
        // Carries the duty status as input data. Linear backoff spaces retries by 30 s times the
        // attempt count: 30, 60, 90 seconds.
        Data data = new Data.Builder().putInt(DUTY_STATUS_PARAM, dutyStatus).build();
        OneTimeWorkRequest.Builder onTimeWorkRequest = new OneTimeWorkRequest.Builder(ProcessDutyStatusChangeForCameraConfigurationWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_TIME_MILLIS, TimeUnit.MILLISECONDS)
                .setInputData(data);
        if (withDelay) {
            // Used when a pending status replaces a retrying run, so the camera gets 30 seconds
            // before the next attempt.
            onTimeWorkRequest.setInitialDelay(RETRY_TIME_MILLIS, TimeUnit.MILLISECONDS);
        }
        return onTimeWorkRequest.build();
    }

    private static void log(@NonNull String message) {
        CommonUtils.printLog(message);
        Logger.get().d(LOG_TAG, message);
    }

    private static void log(@NonNull String deviceSid, @NonNull String message) {
        // Prefixes the message with the camera SSID in brackets, such as "[ssid] doWork(): ...".
        message = String.format("[%1$s] %2$s", deviceSid, message);
        CommonUtils.printLog(message);
        Logger.get().d(LOG_TAG, message);
    }

    /**
     * Logs at error level with the exception and also prints its stack trace.
     */
    private void log(@NonNull String deviceSid, @NonNull String message, @Nullable Exception e) {
        message = String.format("[%1$s] %2$s", deviceSid, message);
        CommonUtils.printLog(message);
        Logger.get().e(LOG_TAG, message, e);
        CommonUtils.printStackTrace(e);
    }
}
