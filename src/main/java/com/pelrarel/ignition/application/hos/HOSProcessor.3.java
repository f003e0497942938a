package com.pelrarel.ignition.application.hos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.ui.IUvaReviewRouter;
import com.dorderix.hos.contract.util.IHosStateChangeInfoHolder;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataWorker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.service.YesNoNotificationService;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class HOSProcessor implements iDSController, iHOSCalcEvents {
    private static final String LOG_TAG = Logger.tagSafe(HOSProcessor.class);

    @NonNull
    private final AppViewHandler mAppViewHandler = AppViewHandler.getInstance();

    // Driver Prompt for Duty Status variables
    private volatile DTDateTime mPromptDriverForDutyStatusTriggerTimeUtc;
    private volatile DTDateTime mPromptDriverForDutyStatusArmingStopTimeUtc;

    private boolean mNotificationInitialized;
    private DTDateTime mNotificationStartTime;

    private boolean mIsPromptCycleToChangeToOnDuty;

    private boolean mWasDriverPromptForDutyStatusShown;

    private volatile DTDateTime mRealOnDutyPromptChangeTime;

    // Uva review - Data retrieval in background
    private volatile UvaReviewSource mUvaReviewSource;
    private volatile IUvaReviewData mUvaReviewData;

    private final Context mApplicationContext = mContainer.resolve(Context.class);
    private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);

    private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();

    private IDriverLog mCoDriverLog;

    private List<DTDateTime> mEditedDates = new ArrayList<>();

    private boolean mCertificationPending;

    /**
     * A list of non certified days, which existed before applying any edits.
     */
    private List<DTDateTime> mNonCertifiedDatesBeforeEdits;

    @NonNull
    private final LoginApplication mLoginApplication = LoginApplication.getInstance();

    @NonNull
    private final HOSApplication mHosApplication = HOSApplication.getInstance();

    @NonNull
    private final IHosStateChangeInfoHolder mHosStateChangeInfoHolder = mContainer.resolve(IHosStateChangeInfoHolder.class);

    @NonNull
    private final LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mApplicationContext);

    @NonNull
    private final IHosUi mHosUi = mContainer.resolve(IHosUi.class);

    @NonNull
    private final IUvaReviewRouter mUvaReviewRouter = mContainer.resolve(IUvaReviewRouter.class);

    private void detectPromptDriverForDutyStatus() {
        // Prompt driver to change duty status
        if (mPromptDriverForDutyStatusTriggerTimeUtc != null
                && DTDateTime.now().isGreater(mPromptDriverForDutyStatusTriggerTimeUtc)
                && mHosApplication.isCurrentDutyStatusDrive()) {
            // An exempt driver is not prompted; switch from Drive to On automatically instead.
            final Driver driver = mLoginApplication.getDriver();
            // An ELD exempt driver is switched silently. The trigger is cleared only after the
            // switch actually happens; when the switch is deferred, the re-armed trigger stays in
            // place.
            if (driver != null && driver.isEldExempt()) {
                if (!deferSilentSwitchIfPairingStopProtectsLiveDrive()) {
                    switchFromDriveToOn();
                    mPromptDriverForDutyStatusTriggerTimeUtc = null;
                }
                // else: the countdown was re-armed instead of switching.
            } else if (!mWasDriverPromptForDutyStatusShown) {
                IgnitionGlobals.setDriverPromptForDutyStatusDisplayAllowed(true);

                if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
                    mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.HOS_SHOW_AUTOMATIC_DUTY_STATUS_CHANGE_PROMPT", 3));
                } else {
                    setFirstAutoOnDutyPrompted(false);
                    GeoFenceHandler.getInstance().checkForYardMovePromptNeedsDismiss();
                    mAppViewHandler.bringApplicationToFront();
                    mAppViewHandler.postToCurrentView(appView -> mHosUi.showDriverPromptForDutyStatus(appView.getContext(), Activity.RESULT_OK));
                }

                // Monitoring starts on both paths so the Yes, No and Driving broadcasts are
                // received and the 60 second timeout below begins.
                startChangeToOnDutyMonitoring();

                mWasDriverPromptForDutyStatusShown = true;
            }
        }

        if (mNotificationStartTime != null) {
            final DTTimeSpan timeSpan = new DTTimeSpan(mNotificationStartTime);

            // After 60 seconds with no answer the monitoring ends. The check for further driving
            // then starts 360 seconds (six minutes) after the arming stop time, or now when no
            // stop time is set. For example, a stop time of 10:00:00 gives 10:06:00.
            if (timeSpan.getTotalSeconds() >= 60) {
                Logger.get().i(LOG_TAG,
                        String.format(Locale.US,
                                "detectPromptDriverForDutyStatus(): prompt timed out (mNotificationStartTime=%1$s); checking for later driving events",
                                mNotificationStartTime));

                endChangeToOnDutyMonitoring();

                // Check for continued driving, from 6 minutes after the arming stop time when one is set.
                final DTDateTime armingStopTime = mPromptDriverForDutyStatusArmingStopTimeUtc;
                final DTDateTime delayedEventArmingTime = armingStopTime != null
                        ? armingStopTime.getDateOffsetBySeconds(360)
                        : DTDateTime.now();
                checkForFutureAutoDrivingEvent(delayedEventArmingTime);
            }
        }
    }

    private void startChangeToOnDutyMonitoring() {
        IntentFilter intentFilter = new IntentFilter("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES");
        intentFilter.addAction("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO");
        intentFilter.addAction("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_DRIVING");

        // The receiver is registered here and must be unregistered only once;
        // endChangeToOnDutyMonitoring uses mNotificationInitialized to ensure that.
        mLocalBroadcastManager.registerReceiver(mChangeToOnDutyReceiver, intentFilter);

        if (canNotificationBeDisplayed()) {
            Intent intent = getYesNoNotificationServiceIntent();
            intent.putExtra("YesNoNotificationService.KEY_TITLE", mApplicationContext.getString(R.string.hos_prompt_driver_change_status_title));
            intent.putExtra("YesNoNotificationService.KEY_CONTENT", mApplicationContext.getString(R.string.hos_prompt_driver_switch_to_on_duty));
            intent.putExtra("YesNoNotificationService.KEY_YES_ACTION", "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES");
            intent.putExtra("YesNoNotificationService.KEY_NO_ACTION", "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO");
            // With MilesAhead integration enabled, no in-app UI intent is attached, so tapping the
            // notification does not open the HOS prompt screen.
            if (!IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
                intent.putExtra("YesNoNotificationService.KEY_UI_INTENT", getHosUiIntent());
            }

            // On API 26 and above this starts the service as a foreground service, so the service
            // has to enter the foreground soon after it starts.
            ContextCompat.startForegroundService(mApplicationContext, intent);
        }

        // Set even when the notification is not displayed, so the 60 second timeout still applies.
        mNotificationStartTime = DTDateTime.now();
        mNotificationInitialized = true;
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "startChangeToOnDutyMonitoring(): mNotificationStartTime Initialized withtime : %1$s",
                mNotificationStartTime));
    }

    /**
     * Stops receiving intents sent from 'YesNoNotificationService'
     */
    private void endChangeToOnDutyMonitoring() {
        // Guarded so that a second call, or a call before monitoring started, neither unregisters
        // a receiver that is not registered nor re-enables duty status handling.
        if (mNotificationInitialized) {
            mLocalBroadcastManager.unregisterReceiver(mChangeToOnDutyReceiver);
            mApplicationContext.stopService(getYesNoNotificationServiceIntent());

            mNotificationStartTime = null;
            mNotificationInitialized = false;

            final DutyStatusHandler dutyStatusHandler = getDutyStatusHandler();
            String driverId = mDriverLog.getDriverId();
            if (driverId != null) {
                dutyStatusHandler.setEnabled(driverId, true);
            }

            // The co-driver's duty status handling is re-enabled only once co-driver
            // synchronization is done and a co-driver log exists.
            if (mLoginApplication.isCoSynchronizeDone()) {
                if (mCoDriverLog != null) {
                    driverId = mCoDriverLog.getDriverId();
                    if (driverId != null) {
                        dutyStatusHandler.setEnabled(driverId, true);
                    }
                }
            }
        }
    }

    @NonNull
    private Intent getYesNoNotificationServiceIntent() {
        return new Intent(mApplicationContext, YesNoNotificationService.class);
    }

    @NonNull
    private PendingIntent getHosUiIntent() {
        return mHosUi.getDriverPromptForDutyStatusIntent(mApplicationContext, Activity.RESULT_OK);
    }

    private boolean canNotificationBeDisplayed() {
        // Notifications should always show on SDK Platforms greater than Pie
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            return true;

        // At Pie and below, there's a hidden diagnostic option to disable the notification
        return HiddenDiagnosticsActivity.isDisplayChangeDutyStatusNotificationAllowed();
    }

    private void onYesButtonClicked() {
        //Get Duty state change obc entry required later to create duty status entry
        final IHosStateChangeObcEntry obcEntry = mHosStateChangeInfoHolder.getInfo();

        // Cleared before the switch so the prompt cycle is not treated as still pending while the
        // status changes.
        mIsPromptCycleToChangeToOnDuty = false;

        closeHosUiActivity();
        switchFromDriveToOn();

        // After the switch, certifying earlier log days is offered only when this On Duty is the
        // first duty status of its day, judged from the state change entry's time.
        if (obcEntry != null) {
            final boolean isFirstLogOfDay = HOSApplication.getInstance().isFirstDutyStatusOfDay(
                    true,
                    obcEntry.getDateTime(),
                    3);

            if (isFirstLogOfDay) {
                mAppViewHandler.postToCurrentView(appView -> mHosUi.showCertifyPreviousLogDays(appView.getContext(), Activity.RESULT_OK));
            }
        }
    }

    void certifyPendingPreviousLogDays(final boolean showCertifyIncompleteErrorDialog) {
        mAppViewHandler.postToCurrentView(appView -> mHosUi.showCertifyPreviousDayLogsAfterAnEdit(appView.getContext(), 2050, showCertifyIncompleteErrorDialog));
    }

    boolean isCertificationPending() {
        return mCertificationPending;
    }

    public void setCertificationPending(boolean certificationPending) {
        this.mCertificationPending = certificationPending;
    }

    public List<DTDateTime> getNonCertifiedDatesBeforeEdits() {
        return mNonCertifiedDatesBeforeEdits;
    }

    public void setNonCertifiedDatesBeforeEdits(List<DTDateTime> nonCertifiedDatesBeforeEdits) {
        this.mNonCertifiedDatesBeforeEdits = nonCertifiedDatesBeforeEdits;
    }

    public List<DTDateTime> getEditedDates() {
        return mEditedDates;
    }

    public void setEditedDates(List<DTDateTime> newEditedDates) {
        this.mEditedDates = newEditedDates;
    }

    private void onNoButtonClicked() {
        closeHosUiActivity();

        // Declining snoozes the prompt for five minutes by re-arming the trigger instead of
        // clearing it.
        setPromptDriverForDutyStatusTriggerTime(DTDateTime.now().getDateOffsetByMinutes(5));
    }

    private void onMotionStarted() {
        closeHosUiActivity();
        // Motion means the driver is driving, so the pending prompt is withdrawn completely rather
        // than snoozed.
        clearPromptDriverForDutyStatus();

        Logger.get().z(LOG_TAG, "onMotionStarted()");
    }

    private void closeHosUiActivity() {
        // Display is disallowed first so that no new prompt is shown while the current one is
        // being closed.
        IgnitionGlobals.setDriverPromptForDutyStatusDisplayAllowed(false);

        // It doesn't matter what view we actually have as long as
        // it's the HOS Driver Prompt activity we can finish it.
        final BaseViewModel baseViewModel = Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());
        if (baseViewModel != null) {
            final Class<? extends Activity> currentViewClass = baseViewModel.getViewClass();
            // Only the driver prompt activity is finished, with RESULT_CANCELED; any other current
            // view is left open.
            if (currentViewClass != null && mHosUi.isViewClassDriverPromptForDutyStatus(currentViewClass)) {
                baseViewModel.addViewAction(appView -> appView.finishDisplay(Activity.RESULT_CANCELED));
            }
        }
    }

    private void switchFromDriveToOn() {
        changeDutyStatus(3, true);
    }

    /**
     * Skips the exempt driver's automatic Drive to On switch while a pairing stop protects a live
     * automatic Drive, re-arming the ON Duty prompt instead. Returns {@code true} when the switch
     * must be skipped.
     */
    private boolean deferSilentSwitchIfPairingStopProtectsLiveDrive() {
        // Returns false at once when no pairing stop protects a live Drive, so the caller goes
        // ahead with the silent switch.
        if (!isPairingStopProtectingLiveAutomaticDrive()) {
            return false;
        }

        Logger.get().i(LOG_TAG, "deferSilentSwitchIfPairingStopProtectsLiveDrive(): pairing stop still protects a live automatic Drive; re-arming the ON Duty prompt instead of switching");

        // Re-arm the 5-minute countdown.
        setPromptDriverForDutyStatusTriggerTime(DTDateTime.now().getDateOffsetByMinutes(5));
        return true;
    }

    /**
     * True only when the held state change entry is an ELD entry marked as a pairing stop and the
     * driver's current duty entry is Drive (2) with record origin 1; a missing driver log or
     * missing current entry gives false.
     */
    private boolean isPairingStopProtectingLiveAutomaticDrive() {
        final IHosStateChangeObcEntry obcEntry = mHosStateChangeInfoHolder.getInfo();
        if (!(obcEntry instanceof HosEldObcEntry) || !UvaReviewDataWorker.isPairingStop((HosEldObcEntry) obcEntry)) {
            return false;
        }

        final IDriverLog driverLog = mDriverLog;
        final IDutyStatusDriverLogEntry currentDutyEntry = driverLog != null ? driverLog.getCurrentDutyStatusDriverLogEntry() : null;
        return currentDutyEntry != null
                && currentDutyEntry.getDutyStatus() == 2
                && currentDutyEntry.getRecordOrigin() == 1;
    }

    public void manualDutyStatusChange(int newDutyStatus) {
        changeDutyStatus(newDutyStatus, false);
    }

    public void manualDutyStatusChange(int newDutyStatus, DTDateTime entryTime) {
        changeDutyStatus(newDutyStatus, false, entryTime);
    }

    private void changeDutyStatus(int newDutyStatus, boolean automatic, DTDateTime entryTime) {
        final IHosStateChangeObcEntry obcEntry = mHosStateChangeInfoHolder.getInfo();

        boolean isRealOnDutyDuration = false;

        // A null entry time takes the recorded real On Duty prompt change time if one is set. That
        // time is used only once and then cleared, and isRealOnDutyDuration is passed on so the
        // duplicate lookup knows the time came from the prompt. With no recorded time, the current
        // time is used.
        if (entryTime == null) {
            if (mRealOnDutyPromptChangeTime != null) {
                entryTime = mRealOnDutyPromptChangeTime;
                mRealOnDutyPromptChangeTime = null;
                isRealOnDutyDuration = true;
            } else {
                entryTime = DTDateTime.now();
            }
        }

        // With no state change entry, the HOS state falls back to 2.
        final int hosState = obcEntry != null ? (int) obcEntry.getCrrHosState() : 2;
        clearPromptDutyStatus(newDutyStatus, automatic, entryTime, obcEntry, hosState, isRealOnDutyDuration);
    }

    private void changeDutyStatus(int newDutyStatus, boolean automatic) {
        changeDutyStatus(newDutyStatus, automatic, null);
    }

    private void clearPromptDutyStatus(int newDutyStatus, boolean automatic, final DTDateTime entryTime, final IHosStateChangeObcEntry obcEntry, int hosState, boolean isRealOnDutyDuration) {
        // Only a change to On Duty (3) that has a state change entry goes through the locked
        // duplicate check; every other change is written at once.
        if (newDutyStatus == 3 && obcEntry != null) {
            clearPostDriveOnDutyPromptDutyStatus(newDutyStatus, automatic, entryTime, obcEntry, hosState, isRealOnDutyDuration);
        } else {
            clearPromptDriverForDutyStatus();
            getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, newDutyStatus, entryTime, 0, automatic, obcEntry);
            setDriverAccumulateSeconds(0);
            setCoDriverAccumulateSeconds(0);
            updateDriverSession(hosState, newDutyStatus, entryTime);
        }
    }

    private void clearPostDriveOnDutyPromptDutyStatus(final int newDutyStatus,
                                                      final boolean automatic,
                                                      final DTDateTime entryTime,
                                                      final IHosStateChangeObcEntry obcEntry,
                                                      final int hosState,
                                                      final boolean isRealOnDutyDuration) {
        // Serialize the check-then-create below with other duty status changes.
        final HOSApplication hosApplication = mHosApplication;
        final Lock dutyStatusChangeLock = hosApplication != null ? hosApplication.getDutyStatusChangeLock() : null;
        final boolean lockAcquired;
        if (dutyStatusChangeLock != null) {
            boolean acquired = false;
            try {
                // The wait is bounded; on timeout we proceed without the lock.
                acquired = dutyStatusChangeLock.tryLock(3000, TimeUnit.MILLISECONDS);
                if (!acquired) {
                    Logger.get().w(LOG_TAG, "clearPostDriveOnDutyPromptDutyStatus(): timed out acquiring the duty-status-change lock; continuing without lock");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the caught InterruptedException so code
                // further up can still see the interrupt; the method then carries on without the
                // lock.
                Thread.currentThread().interrupt();
                Logger.get().e(LOG_TAG, "clearPostDriveOnDutyPromptDutyStatus(): interrupted acquiring the duty-status-change lock; continuing without lock", e);
            }
            // lockAcquired records whether this thread holds the lock, so the finally block
            // unlocks only in that case; unlocking a lock that was never acquired would throw.
            lockAcquired = acquired;
        } else {
            lockAcquired = false;
        }
        try {
            clearPostDriveOnDutyPromptDutyStatusLocked(newDutyStatus, automatic, entryTime, obcEntry,
                    hosState, isRealOnDutyDuration);
        } finally {
            if (lockAcquired) {
                dutyStatusChangeLock.unlock();
            }
        }
    }

    private void clearPostDriveOnDutyPromptDutyStatusLocked(final int newDutyStatus,
                                                            final boolean automatic,
                                                            final DTDateTime entryTime,
                                                            final IHosStateChangeObcEntry obcEntry,
                                                            final int hosState,
                                                            final boolean isRealOnDutyDuration) {
        // The pending prompt is cleared before the duplicate check, so both the skip path and the
        // create path leave no armed prompt behind.
        clearPromptDriverForDutyStatus();

        final IDutyStatusDriverLogEntry existingOnDutyForStop =
                resolvePostDriveOnDutyForStop(obcEntry.getDateTime(), entryTime, isRealOnDutyDuration);

        // When an On Duty entry for this stop already exists, no second entry is written. The
        // accumulated seconds and the driver session are still reset, using the existing entry's
        // timestamp instead of the requested one, so session state matches the log.
        if (existingOnDutyForStop != null) {
            final DTDateTime existingTimestamp = existingOnDutyForStop.getTimestamp();
            Logger.get().d(LOG_TAG,
                    "clearPostDriveOnDutyPromptDutyStatusLocked(): post-drive On Duty already exists"
                            + " for stop at " + existingTimestamp + "; skipping duplicate creation");
            setDriverAccumulateSeconds(0);
            setCoDriverAccumulateSeconds(0);
            updateDriverSession(hosState, newDutyStatus, existingTimestamp);
            return;
        }

        getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, newDutyStatus, entryTime, 0, automatic, obcEntry);
        setDriverAccumulateSeconds(0);
        setCoDriverAccumulateSeconds(0);

        updateDriverSession(hosState, newDutyStatus, entryTime);
    }

    public void switchToDrive(DTDateTime entryTime) {
        getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, 2, entryTime, "", 0, true);
        setDriverAccumulateSeconds(0);
        setCoDriverAccumulateSeconds(0);

        updateDriverSession(1, 2, entryTime);
    }

    public void switchToDriveFromYM(DTDateTime eventTimeStamp, int dutyStatus){
        getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, dutyStatus, eventTimeStamp, 0, true, null);

        // Clear DSChangeFromYMGF flag
        if(HOSApplication.getInstance().isDSChangeFromYMGF()){
            HOSApplication.getInstance().setDSChangeFromYMGF(false);
        }
        setDriverAccumulateSeconds(0);
        setCoDriverAccumulateSeconds(0);

        updateDriverSession(1, dutyStatus, eventTimeStamp);
    }

    /**
     * Triggers UI for UVA Review
     */
    private void detectUva() {
        final BaseViewModel baseViewModel = Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());

        final boolean canShowUvaReview = HOSApplication.getInstance().canShowUvaReview();
        final boolean shouldShowUVAReviewOnInAppUI =
                !IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()
                        && baseViewModel != null
                        && baseViewModel.canShowUvaReview()
                        && IgnitionApp.getInstance().isAppInForeground();
        final UvaReviewSource reviewSource = mUvaReviewSource;
        final boolean hasReviewSource = hasReviewSource(reviewSource);
        // Segment and event counts are zero when there is no review source, so the log line and
        // the checks below never read from a missing source.
        final int reviewSourceSegmentCount = hasReviewSource ? reviewSource.getSegments().size() : 0;
        final int reviewItemCount = hasReviewSource ? reviewSource.countAllEvents() : 0;

        if (hasReviewSource) {
            final String reviewSourceKey = buildUvaReviewSourceKey(reviewSource);
            Logger.get().z(LOG_TAG, String.format(Locale.US, "detectUva(): reviewSourceSegments=%1$d, reviewItems=%2$d, canShowUvaReview(%3$b), Activity(%4$s)",
                    reviewSourceSegmentCount,
                    reviewItemCount,
                    canShowUvaReview,
                    (baseViewModel == null) ? "null" : mAppViewHandler.getCurrentViewClass().getSimpleName()));
            if (canShowUvaReview) {
                Logger.get().d(LOG_TAG, "detectUva(): calling showUvaReviewConfirm()");
                // Each review source is prompted at most once, keyed by buildUvaReviewSourceKey.
                // It is marked as prompted only after the router reports that it presented the
                // review, so a presentation that fails can be tried again.
                if (isUvaReviewSourceAlreadyPrompted(reviewSource, reviewSourceKey)) {
                    Logger.get().d(LOG_TAG, "detectUva(): duplicate UVA review source already prompted; suppressing");
                    return;
                }
                if (shouldShowUVAReviewOnInAppUI) {
                    // When no review data is loaded yet, it is fetched in the background. The
                    // fetch starts only if the source still has unaccepted unassigned driving;
                    // otherwise nothing is shown on this pass.
                    if (mUvaReviewData != null) {
                        baseViewModel.addViewAction(appView -> {
                            final boolean presented = mUvaReviewRouter.requestPresentation(appView.getActivity());
                            if (presented) {
                                markUvaReviewSourcePrompted(reviewSource, reviewSourceKey);
                            }
                        });
                    } else {
                        if (checkForUnacceptedUva(reviewSource)) {
                            startUvaReviewDataRetrieval(true);
                        }
                    }
                } else if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
                    startUvaReviewDataRetrieval(false);
                }
            }
        }
    }

}
