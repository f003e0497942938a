package com.pelrarel.ignition.application.hos;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.contract.util.IHosStateChangeInfoHolder;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataResolver;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataWorker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.DriverSession;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HOSProcessor implements iDSController, iHOSCalcEvents
{
    private static final String LOG_TAG;

    private static final long UVA_DRIVE_MIN_STOP_INTERVAL = 360;

    // Minutes after a vehicle stop at which the On Duty prompt is triggered, unless the vehicle starts moving again.
    private static final long PROMPT_DRIVER_FOR_DUTY_STATUS_STOP_INTERVAL_MINUTES = 5;
    // Storage key of the prompt status flag
    private static final String PROMPT_STATUS_PREFIX = "PromptStatus";

    private final IDriverLogDatabaseManager mDriverLogDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
    private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
    private final RecStoreUtils mRecStoreUtils = RecStoreUtils.getInstance(mApplicationContext);
    // This is the time when the prompt will be triggered if the vehicle remains stopped for the full stopped
    // duration, unless the timer is reset by the vehicle moving again.
    private volatile DTDateTime mPromptDriverForDutyStatusTriggerTimeUtc;
    // This is the stop time at which the prompt timer was armed.
    private volatile DTDateTime mPromptDriverForDutyStatusArmingStopTimeUtc;
    // Time used for the On Duty change made from the prompt
    private volatile DTDateTime mRealOnDutyPromptChangeTime;
    
    // flag to track if this is the first time that the prompt is shown for the given HOS / Vehicle Motion session
    private boolean mFirstAutoOnDutyPrompted;
	private final IHosStateChangeInfoHolder mHosStateChangeInfoHolder = mContainer.resolve(IHosStateChangeInfoHolder.class);
    private IHosStateChangeObcEntry mLatestHosStateChangeObcEntry;
    private DriverSession mDriverSession;


    /**
     * Deactivates the duty statuses recorded between a late relay drive at {@code drivingEventTime}
     * and the relay stop that the later HOS ELD entries show as closing it, unless a special driving
     * condition overlaps that interval. Driver-confirmed entries are preserved, and Drive is resumed
     * after the last of them when no Drive entry follows it.
     *
     * @param drivingEventTime       late relay-start timestamp
     * @param activeSerialNumberUsed serial number that the considered HOS ELD entries must carry
     */
    private void deactivateDutyStatusesWithinLateDrive(final DTDateTime drivingEventTime,
            final long activeSerialNumberUsed)
    {
        if (mDriverLog.isLastOperatingZoneCanadian())
        {
            return;
        }

        final String driverId = mDriverLog.getDriverId();

        // Gather the HOS ELD entries (type 25) recorded since the driving event.
        final List<EntryStorageRecord> previousHosStateChangeRecords =
                mDriverLogDatabaseManager.getObcEntryRecordsByType(new Integer[]{25},
                driverId, drivingEventTime, null);
        final List<HosEldObcEntry> previousHosStateChangeObcEntries = new ArrayList<>();
        for (EntryStorageRecord previousHosStateChangeRecord : previousHosStateChangeRecords)
        {
            try
            {
                // Keep the state transitions of the same vehicle that occurred after the driving event
                HosEldObcEntry entry = new HosEldObcEntry(previousHosStateChangeRecord.getValue());
                DTDateTime eventTimeUtc = entry.getDateTime();
                if (eventTimeUtc != null && eventTimeUtc.isGreater(drivingEventTime)
                        && entry.getSerialNumber() == activeSerialNumberUsed
                        && BaseObcEntry.hasTriggerReason(entry.getEventTrigger(), 1)
                        && entry.getCrrHosState() != entry.getPrevHosState())
                {
                    previousHosStateChangeObcEntries.add(entry);
                }
            }
            catch (ObcEntryLengthException ex)
            {
                Logger.get().w(LOG_TAG, "deactivateDutyStatusesWithinLateDrive(): invalid HOS ELD entry", ex);
            }
        }

        // Sort the entries by timestamp from earliest to latest, ties processed from earliest to latest event number.
        Collections.sort(previousHosStateChangeObcEntries, (leftEntry, rightEntry) ->
        {
            int comparison = Long.compare(leftEntry.getDateTime().getTime(), rightEntry.getDateTime().getTime());
            return comparison == 0
                    ? Long.compare(leftEntry.getEventNumber(), rightEntry.getEventNumber())
                    : comparison;
        });

        DTDateTime realDrivingTimeUtc = null;
        DTDateTime closingDrivingPauseTimeUtc = null;
        List<DTDateTime> plausibleDrivingResumeTimeSet = new ArrayList<>();
        plausibleDrivingResumeTimeSet.add(drivingEventTime);

        // Walk the transitions in order. A stop (state 2) opens a pause; driving (state 1) resumed within
        // 360 seconds with no manual duty status change in between closes it as a short stop.
        // Any other transition ends the walk.
        for (HosEldObcEntry previousHosStateChangeObcEntry : previousHosStateChangeObcEntries)
        {
            DTDateTime dateTime = previousHosStateChangeObcEntry.getDateTime();
            if (previousHosStateChangeObcEntry.getCrrHosState() != 2)
            {
                if (previousHosStateChangeObcEntry.getCrrHosState() == 1)
                {
                    // Driving already known to resume here
                    if (realDrivingTimeUtc == null && plausibleDrivingResumeTimeSet.contains(dateTime))
                    {
                        continue;
                    }
                    if (realDrivingTimeUtc != null && dateTime.isGreater(realDrivingTimeUtc))
                    {
                        DTDateTime waterMarkUtcExclusive = realDrivingTimeUtc.getDateOffsetBySeconds(
                                UVA_DRIVE_MIN_STOP_INTERVAL);
                        // The window is exclusive: Drive resumed 359 seconds after the stop closes
                        // it as a short stop, while 360 seconds or more ends the walk.
                        if (dateTime.isLess(waterMarkUtcExclusive))
                        {
                            boolean foundManualDutyStatusChange = false;
                            // Only a non-automatic duty status timed strictly before the resumed
                            // Drive counts; one at the same instant as the Drive does not break
                            // the short stop.
                            for (IDriverLogEntry driverLogEntry : mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                                    41, realDrivingTimeUtc, dateTime))
                            {
                                // The cast assumes every entry returned for type 41 is a
                                // duty-status entry; any other entry type would throw
                                // ClassCastException here.
                                IDutyStatusDriverLogEntry dutyStatusEntry =
                                        (IDutyStatusDriverLogEntry) driverLogEntry;
                                if (!dutyStatusEntry.isAutoChanged()
                                        && dutyStatusEntry.getTimestamp().isLess(dateTime))
                                {
                                    foundManualDutyStatusChange = true;
                                    break;
                                }
                            }
                            // A short stop: driving continues from here
                            if (!foundManualDutyStatusChange)
                            {
                                plausibleDrivingResumeTimeSet.add(dateTime);
                                realDrivingTimeUtc = null;
                                continue;
                            }
                        }
                    }
                }

                // A Drive with no open stop, a Drive 360 seconds or more after the stop, one
                // preceded by a manual change, or any state other than 1 or 2 ends the walk.
                break;
            }

            if (realDrivingTimeUtc == null)
            {
                // The stop must follow an automatic duty status at a known driving resumption.
                IDutyStatusDriverLogEntry previousDriverEntry = mDriverLog
                        .getLastAutomaticDutyStatus(driverId, dateTime, activeSerialNumberUsed);
                // Without an automatic duty status at a known resumption time, the stop cannot be
                // tied to this relay drive, so nothing after it is considered.
                if (previousDriverEntry == null
                        || !plausibleDrivingResumeTimeSet.contains(previousDriverEntry.getTimestamp()))
                {
                    break;
                }

                realDrivingTimeUtc = dateTime;
                // Each newly opened stop moves the closing boundary forward; after a short stop
                // resumes, a later stop replaces it.
                closingDrivingPauseTimeUtc = realDrivingTimeUtc;
            }

            // The pairing check also runs on a stop that is already open, so a pairing stop still
            // fixes the boundary at the first stop of that pause.
            if (UvaReviewDataWorker.isPairingStop(previousHosStateChangeObcEntry))
            {
                break; // A pairing stop ends the continuous driving.
            }
        }

        // Null when the list is empty, when the first relevant transition is not a stop, or when
        // that first stop fails the automatic-status check.
        if (closingDrivingPauseTimeUtc == null)
        {
            return; // Nothing to deactivate as no closing stop was found in the gathered records.
        }

        // Keep the duty statuses when a special driving condition overlaps the interval.
        if (mDriverLog.overlapsSpecialDrivingCondition(
                49, drivingEventTime, closingDrivingPauseTimeUtc) ||
                mDriverLog.overlapsSpecialDrivingCondition(
                        68, drivingEventTime, closingDrivingPauseTimeUtc))
        {
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "deactivateDutyStatusesWithinLateDrive(): a special driving condition "
                            + "overlaps the relay drive at %1$s; keeping the duty statuses",
                    drivingEventTime.toUniversalString()));
            return;
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US, "deactivateDutyStatusesWithinLateDrive(): " +
                "relay drive at %1$s already ended by relay stop at %2$s; deactivating the duty statuses between them",
                drivingEventTime.toUniversalString(), closingDrivingPauseTimeUtc.toUniversalString()));

        List<IDriverLogEntry> entriesToDeactivate = new ArrayList<>();
        IDutyStatusDriverLogEntry lastDriverEntry = null;
        boolean isAlreadyOnDuty = false;
        // This query is not the inclusive variant used above, so an entry exactly at a boundary
        // may be handled differently than in the short-stop check.
        for (IDriverLogEntry driverLogEntry : mDriverLog.getDriverLogEntriesBetweenTimes(
                41, drivingEventTime, closingDrivingPauseTimeUtc))
        {
            IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry) driverLogEntry;

            // Drive entries stay; one after a preserved entry means Drive was already resumed.
            if (dutyStatusEntry.getDutyStatus() == 2)
            {
                // A Drive entry matters only once a preserved entry exists; a Drive after it shows
                // Drive was already resumed, so no extra Drive is added.
                if (lastDriverEntry != null
                        && dutyStatusEntry.getTimestamp().isGreater(lastDriverEntry.getTimestamp()))
                {
                    isAlreadyOnDuty = true;
                }

                continue;
            }

            // A driver-confirmed status (one with a UVA pair GUID) is preserved.
            String uvaPairStartGuid = dutyStatusEntry.getUvaPairGuid();
            if (uvaPairStartGuid != null && !uvaPairStartGuid.isEmpty())
            {
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "deactivateDutyStatusesWithinLateDrive(): preserving a driver-confirmed "
                                + "duty-status entry at %1$s within late-drive window [%2$s, %3$s]",
                        dutyStatusEntry.getTimestamp(), drivingEventTime, closingDrivingPauseTimeUtc));
                lastDriverEntry = dutyStatusEntry;
                // A later preserved entry resets the flag, so only a Drive after the last
                // preserved entry counts.
                isAlreadyOnDuty = false;
                continue;
            }

            entriesToDeactivate.add(driverLogEntry);
        }

        // Deactivation runs even when the list is empty; Drive is resumed only afterwards, so the
        // new Drive entry falls outside the deactivated set.
        UvaReviewDataResolver.deactivateDutyStatusEvents(entriesToDeactivate, drivingEventTime,
                closingDrivingPauseTimeUtc, true, mDriverLog);
        if (lastDriverEntry != null && !isAlreadyOnDuty)
        {
            resumeDriveAfterPreservedUvaPairEntry(lastDriverEntry, closingDrivingPauseTimeUtc);
        }
    }

    /**
     * Resumes Drive one second after a driver-confirmed entry that deactivation preserved,
     * provided that this is still before the closing relay stop.
     */
    private void resumeDriveAfterPreservedUvaPairEntry(IDutyStatusDriverLogEntry preservedEntry,
            DTDateTime closingDrivingPauseTimeUtc)
    {
        DTDateTime resumeDriveTimeUtc = preservedEntry.getTimestamp().getDateOffsetBySeconds(1);
        // For example, with the preserved entry at 10:00:00 and the closing stop at 10:00:01, the
        // resume time equals the stop, so no Drive is added.
        if (!resumeDriveTimeUtc.isLess(closingDrivingPauseTimeUtc))
        {
            return;
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US,
                "resumeDriveAfterPreservedUvaPairEntry(): resuming Drive at %1$s after a preserved "
                        + "driver-confirmed entry at %2$s, proven continuous by the relay stop at %3$s",
                resumeDriveTimeUtc, preservedEntry.getTimestamp(), closingDrivingPauseTimeUtc));
        // Records Drive (status 2) with the auto-change flag set, so a later run treats it as an
        // automatic status.
        getDutyStatusHandler().changeDutyStatusEvent(mDriverLog,
                2, resumeDriveTimeUtc,
                0, true, null);
    }

    /**
     * Returns true if a duty-status entry of the current driver exists within 360 seconds
     * after the given trip stop time.
     *
     * @param tripStopTime timestamp of the vehicle-stop trigger
     * @return true if such a duty-status entry exists within the window
     */
    private boolean hasManualOnOrOffDutyWithinShortStopWindow(DTDateTime tripStopTime)
    {
        // The window is measured in seconds from the stop, in the same 360-second units as the
        // short-stop rule.
        final IDriverLogEntry existingEntry =
                mDriverLog.getFirstDriverLogEntryAfterCertainTimeWithinSeconds(
                        41,
                        tripStopTime,
                        mDriverSession.getDriverId(),
                        UVA_DRIVE_MIN_STOP_INTERVAL);
        return existingEntry != null;
    }

    /**
     * Sets the time when the prompt for duty start is expected to be shown (stop time + 5 minutes)
     * and logs a debug message with the prompt trigger time
     */
    private void setPromptDriverForDutyStatusTriggerTime(DTDateTime tripStopTime,
                                                         IHosStateChangeObcEntry hosStateChangeObcEntry)
    {
        final DTDateTime promptTime = tripStopTime.getDateOffsetByMinutes(PROMPT_DRIVER_FOR_DUTY_STATUS_STOP_INTERVAL_MINUTES);
        Logger.get().d(LOG_TAG, String.format(
                "processHosStateChange(): Vehicle stopped - countdown timer started. Will show " +
                        "ON Duty prompt at %1$s", promptTime));

        // persist that a new prompt should be shown when needed conditions satisfy
        setFirstAutoOnDutyPrompted(true);
        // The trigger time is set before the arming stop, so a reader that sees the new trigger
        // time may still see the previous arming stop for a moment.
        setPromptDriverForDutyStatusTriggerTime(promptTime);
        mPromptDriverForDutyStatusArmingStopTimeUtc = tripStopTime;
        mHosStateChangeInfoHolder.setStateChangeInfo(hosStateChangeObcEntry);
    }

    /**
     * Returns true if the pending On Duty prompt belongs to the same stop as the given entry
     * of the active driver: matched by event number and serial number, or else by stop times
     * that are equal or at most 6 minutes apart.
     */
    private boolean isPromptPendingForMobileDisconnectedStop(
            String activeDriverId,
            HosEldObcEntry candidateEntry)
    {
        if (mPromptDriverForDutyStatusTriggerTimeUtc == null
                || mDriverLog == null)
        {
            return false;
        }

        IHosStateChangeObcEntry activePrompt =
                mHosStateChangeInfoHolder.getInfo();
        if (activePrompt == null || !activeDriverId.equals(mDriverLog.getDriverId()))
        {
            return false;
        }

        // Event numbers of zero or below are treated as unknown and never match.
        boolean eventNumberCompatible = activePrompt.getEventNumber() > 0
                && candidateEntry.getEventNumber() > 0
                && activePrompt.getEventNumber() == candidateEntry.getEventNumber();
        // An unknown serial number on either side is compatible with any serial number.
        boolean serialCompatible = activePrompt.getSerialNumber() <= 0
                || candidateEntry.getSerialNumber() <= 0
                || activePrompt.getSerialNumber() == candidateEntry.getSerialNumber();
        if (eventNumberCompatible && serialCompatible)
        {
            // The same event number from a compatible serial number identifies this stop.
            return true;
        }

        // Two known event numbers that differ rule out a match, even when the stop times are
        // close.
        if (activePrompt.getEventNumber() > 0
                && candidateEntry.getEventNumber() > 0
                && activePrompt.getEventNumber() != candidateEntry.getEventNumber())
        {
            return false;
        }
        if (activePrompt.getSerialNumber() > 0
                && candidateEntry.getSerialNumber() > 0
                && activePrompt.getSerialNumber() != candidateEntry.getSerialNumber())
        {
            return false;
        }

        DTDateTime activeStopUtc = activePrompt.getDateTime();
        DTDateTime candidateStopUtc = candidateEntry.getDateTime();
        if (activeStopUtc == null || candidateStopUtc == null)
        {
            return false;
        }
        if (activeStopUtc.equals(candidateStopUtc) && serialCompatible)
        {
            return true;
        }
        // Stops at most 6 minutes apart are treated as the same stop.
        return Math.abs(activeStopUtc.getTime() - candidateStopUtc.getTime()) <= 360_000;
    }

    /**
     * Finds the automatic On Duty entry owned by the prompt for this stop and deletes any other
     * automatic On Duty at exactly stop + 360 seconds. Returns null when there is no driver log or
     * no owned entry.
     */
    private IDutyStatusDriverLogEntry resolvePostDriveOnDutyForStop(DTDateTime tripStopTime, 
                                                                    DTDateTime promptTimestampUtc,
                                                                    boolean promptAlreadyShown)
    {
        if (mDriverLog == null)
        {
            return null;
        }
        List<IDutyStatusDriverLogEntry> existingOnDutyEntries = getAutoOnDutyEntriesWithinShortStopWindow(tripStopTime);
        IDutyStatusDriverLogEntry promptOwnedOnDuty = null;
        // Exact match on the prompt timestamp
        for (IDutyStatusDriverLogEntry autoOnDutyEntry : existingOnDutyEntries)
        {
            // promptTimestampUtc must not be null, or the equals call throws.
            if (promptTimestampUtc.equals(autoOnDutyEntry.getTimestamp()))
            {
                promptOwnedOnDuty = autoOnDutyEntry;
                break;
            }
        }

        // Otherwise, when allowed, accept an equivalent automatic On Duty
        if (promptOwnedOnDuty == null && promptAlreadyShown)
        {
            for (IDutyStatusDriverLogEntry autoOnDutyEntry : existingOnDutyEntries)
            {
                if (isExistingPostDriveAutoOnDutyEquivalentToPrompt(tripStopTime,
                        promptTimestampUtc, autoOnDutyEntry.getTimestamp()))
                {
                    promptOwnedOnDuty = autoOnDutyEntry;
                    break;
                }
            }
        }
        // Remove any other automatic On Duty exactly 360 seconds after the stop.
        DTDateTime closingBoundaryUtc =
                tripStopTime.getDateOffsetBySeconds(UVA_DRIVE_MIN_STOP_INTERVAL);
        for (IDutyStatusDriverLogEntry existingOnDutyEntry : existingOnDutyEntries)
        {
            // The owned entry is compared by reference, so the entry being reused is never
            // deleted.
            if (existingOnDutyEntry != promptOwnedOnDuty
                    && closingBoundaryUtc.equals(existingOnDutyEntry.getTimestamp()))
            {
                boolean wasDeletedFromDisk =
                        mDriverLog.deleteDriverLogEntry(existingOnDutyEntry);
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "resolvePostDriveOnDutyForStop(): removed stale UVA boundary On Duty "
                                + "at %1$s before prompt-owned On Duty at %2$s; deleted=%3$b",
                        existingOnDutyEntry.getTimestamp(), promptTimestampUtc,
                        wasDeletedFromDisk));
            }
        }
        if (promptOwnedOnDuty != null)
        {
            Logger.get().d(LOG_TAG,
                    "resolvePostDriveOnDutyForStop(): reusing existing post-drive On Duty at "
                            + promptOwnedOnDuty.getTimestamp()
                            + " for prompt-owned timestamp at " + promptTimestampUtc
                            + "; skipping deletion to avoid needless delete+recreate");
        }
        else if (existingOnDutyEntries.isEmpty())
        {
            Logger.get().d(LOG_TAG,
                    "resolvePostDriveOnDutyForStop(): no post-drive On Duty found for stop at "
                            + tripStopTime);
        }
        return promptOwnedOnDuty;
    }

    private boolean isExistingPostDriveAutoOnDutyEquivalentToPrompt(
            DTDateTime tripStopTime,
            DTDateTime promptTimestampUtc,
            DTDateTime existingOnDutyTimestampUtc)
    {
        if (existingOnDutyTimestampUtc == null)
        {
            return false;
        }

        // Always exact-match the prompt.
        if (promptTimestampUtc.equals(existingOnDutyTimestampUtc))
        {
            return true;
        }

        // Otherwise only an entry exactly 360 seconds after the stop qualifies.
        DTDateTime trailingAnchorUtc =
                tripStopTime.getDateOffsetBySeconds(UVA_DRIVE_MIN_STOP_INTERVAL);
        if (!trailingAnchorUtc.equals(existingOnDutyTimestampUtc))
        {
            return false;
        }

        // ...and only for a prompt between stop + 5 minutes and 10 seconds after that entry.
        DTDateTime promptAnchorUtc =
                tripStopTime.getDateOffsetByMinutes(PROMPT_DRIVER_FOR_DUTY_STATUS_STOP_INTERVAL_MINUTES);
        DTDateTime promptSkewLowerBoundUtc = promptAnchorUtc;
        DTDateTime promptSkewUpperBoundInclusiveUtc =
                trailingAnchorUtc.getDateOffsetBySeconds(10);

        return promptTimestampUtc.isGreaterEq(promptSkewLowerBoundUtc)
                && promptTimestampUtc.isLessEq(promptSkewUpperBoundInclusiveUtc);
    }

    /**
     * Returns the current driver's automatic On Duty entries in the interval after the stop and up
     * to 360 seconds later; an entry at the stop time itself is excluded. A null driver id accepts
     * entries of every driver.
     */
    private List<IDutyStatusDriverLogEntry> getAutoOnDutyEntriesWithinShortStopWindow(DTDateTime tripStopTime)
    {
        List<IDutyStatusDriverLogEntry> results = new ArrayList<>();
        if (mDriverLog == null)
        {
            return results;
        }
        String driverId = mDriverLog.getDriverId();
        DTDateTime resumeDriveTimeUtc =
                tripStopTime.getDateOffsetBySeconds(UVA_DRIVE_MIN_STOP_INTERVAL);

        for (IDriverLogEntry driverLogEntry : mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                41, tripStopTime, resumeDriveTimeUtc))
        {
            if (!(driverLogEntry instanceof IDutyStatusDriverLogEntry))
            {
                continue;
            }

            if (driverId != null && !driverId.equals(driverLogEntry.getDriverId()))
            {
                continue;
            }

            IDutyStatusDriverLogEntry dutyStatusLogEntry = (IDutyStatusDriverLogEntry) driverLogEntry;
            DTDateTime entryTimeUtc = dutyStatusLogEntry.getTimestamp();
            if (entryTimeUtc == null || entryTimeUtc.isLessEq(tripStopTime))
            {
                continue;
            }

            // Only automatic On Duty entries
            if (dutyStatusLogEntry.getDutyStatus() != 3 ||
                    !dutyStatusLogEntry.isAutoChanged())
            {
                continue;
            }

            results.add(dutyStatusLogEntry);
        }

        return results;
    }

    /**
     * Waits in the background, up to the configured extra processing time, for a driving event.
     * A driving event at or before the trigger time cancels the ON Duty prompt; otherwise the
     * driver is switched to ON Duty automatically.
     *
     * @param triggerTime time at which the ON Duty prompt is triggered
     */
    private void checkForFutureAutoDrivingEvent(final DTDateTime triggerTime)
    {
        // The wait runs on an io thread; the result is delivered on the main thread, where the
        // prompt state is changed.
        Single.create((SingleOnSubscribe<Boolean>) emitter -> {
            String driverId = LoginApplication.getInstance().getActiveDriverSession().getDriverId();
            DTDateTime maxWaitEndTime = DTDateTime.now()
                    .getDateOffsetBySeconds(Config.getInstance().getHosModule(driverId).getDrivingEventsExtraProcessingTime());
            boolean foundDrivingState = false;
            while (true)
            {
                DTDateTime currTime = DTDateTime.now();
                IHosStateChangeObcEntry latestHosStateInformation = mLatestHosStateChangeObcEntry;
                DTDateTime eventTimeUtc = null;
                if (null != latestHosStateInformation)
                {
                    eventTimeUtc = latestHosStateInformation.getDateTime();
                }
                DTDateTime armingStopTimeUtc = mPromptDriverForDutyStatusArmingStopTimeUtc;
                // With no armed stop, any Drive counts. Otherwise only a Drive after the armed
                // stop counts, so an earlier Drive cannot cancel the prompt.
                boolean isEventTimeUtcAfterUvaWindow = armingStopTimeUtc == null ||
                        (eventTimeUtc != null && eventTimeUtc.isGreater(armingStopTimeUtc));

                // Return if we found a drive state
                if (null != latestHosStateInformation &&
                        latestHosStateInformation.getCrrHosState() == 1 &&
                        eventTimeUtc != null)
                {
                    // A qualifying Drive at or before the trigger time cancels the prompt; any
                    // Drive after the trigger time ends the wait with no cancellation, which leads
                    // to the automatic On Duty switch.
                    if (isEventTimeUtcAfterUvaWindow &&
                            eventTimeUtc.isLessEq(triggerTime))
                    {
                        foundDrivingState = true;
                        break;
                    }
                    else if (eventTimeUtc.isGreater(triggerTime))
                    {
                        break;
                    }
                }

                // wait for the vehicle to report motion
                Thread.sleep(250);

                // The deadline is checked after sleeping, using the time read before the sleep, so
                // the wait can run up to one extra 250 ms step beyond the deadline.
                if (!maxWaitEndTime.isGreater(currTime))
                {
                    // timed out without finding a driving state
                    break;
                }
            }
            emitter.onSuccess(foundDrivingState);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>()
                {
                    // The Disposable is not kept, so this wait cannot be cancelled once it has
                    // started.
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                    }

                    @Override
                    public void onSuccess(Boolean foundDrivingState)
                    {
                        // a driving event was found, cancel the prompt
                        if (foundDrivingState)
                        {
                            Logger.get().i(LOG_TAG,
                                    "checkForFutureAutoDrivingEvent(): later driving event found; " +
                                            "cancelling On Duty prompt");
                            // Clears any earlier prompt change time, so a cancelled prompt cannot
                            // pass a stale time to a later On Duty change.
                            mRealOnDutyPromptChangeTime = null;
                            onMotionStarted();
                        }
                        else
                        {
                            if (deferSilentSwitchIfPairingStopProtectsLiveDrive())
                            {
                                return;
                            }
                            // Otherwise automatically change the state to ON Duty
                            Logger.get().i(LOG_TAG,
                                    "checkForFutureAutoDrivingEvent(): automatically " +
                                            "switching the driver to On Duty");
                            // The On Duty change uses the trigger time, not the current time, so
                            // the change is recorded at stop + 5 minutes even though it is made
                            // later.
                            mRealOnDutyPromptChangeTime = triggerTime;
                            onYesButtonClicked();
                        }
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        if (deferSilentSwitchIfPairingStopProtectsLiveDrive())
                        {
                            return;
                        }
                        // otherwise automatically change the state to ON Duty
                        mRealOnDutyPromptChangeTime = triggerTime;
                        onYesButtonClicked();
                    }
                });
    }

    /**
     * Sets the flag telling whether the automatic On Duty prompt was armed for the present
     * stopping-starting session of the vehicle. Saves the flag to the storage.
     *
     * @param promptStatus - flag value
     */
    private void setFirstAutoOnDutyPrompted(boolean promptStatus)
    {
        mFirstAutoOnDutyPrompted = promptStatus;
        // The flag is stored as the text "true" or "false" under the PromptStatus key, replacing
        // any value stored before.
        ArrayList<String> values = new ArrayList<>(Collections.singletonList(String.valueOf(promptStatus)));
        mRecStoreUtils.writeTextStorage(PROMPT_STATUS_PREFIX, values);
    }


    private void handleObcConnectionChange(final ObcConnectionChanged obcConnectionChanged)
    {
        // A null event or a connected state changes nothing.
        if (obcConnectionChanged != null && !obcConnectionChanged.isObcConnected())
        {
            // Keep the UVA entries and review state while a review is pending or active.
            if (hasPendingOrActiveUvaReview())
            {
                Logger.get().i(LOG_TAG, "handleObcConnectionChange(): pending or active "
                        + "UVA review; deferring removeAllObcEntries(UVA) and "
                        + "clearUvaReviewState() until the review source reaches a terminal outcome.");
                return;
            }
            // The removal of OBC entries of type 8 and the reset of the review state happen only
            // together, so neither is ever cleared without the other.
            mDriverLogDatabaseManager.removeAllObcEntries(null, 8);
            clearUvaReviewState();
        }
    }

}
