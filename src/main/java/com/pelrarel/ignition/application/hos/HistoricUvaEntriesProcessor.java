/*
 * Turns batches of historic unassigned-vehicle (UVA) entries from the bus into duty status records
 * in the driver log database. Each batch is posted from the bus subscriber onto a private handler
 * thread. There it is grouped into drive/stop segments, and each segment boundary is stored as a
 * duty status entry against whichever logged-in driver owns the vehicle at that time. It then
 * posts change events and reports back through the constructor callback. subscribe() must run
 * before events are accepted, and subscribe() and unsubscribe() share the instance lock with the
 * subscriber's handler check.
 */
package com.pelrarel.ignition.application.hos;

import android.os.Handler;
import android.os.HandlerThread;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.busevents.contract.application.HistoricUvaChanged;
import com.dorderix.busevents.contract.application.HistoricUvaEntriesRetrieved;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.thread.NetDispatchThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Subscribes to {@link HistoricUvaEntriesRetrieved} events, groups the received UVA entries into
 * segments, stores a duty status entry for each segment boundary and posts {@link HistoricUvaChanged}.
 */
public class HistoricUvaEntriesProcessor
{
    private static final String LOG_TAG = "HistoricUvaEntriesProcessor";

    private final IPubSub mPubSub;
    private final IPortableIoC mContainer;
    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final LoginApplication mLoginApplication;
    /**
     * Receives whether a driver log was available and the time of the last received entry, which
     * is null for an empty batch; it is called on the handler thread.
     */
    private final BiConsumer<Boolean, DTDateTime> mOnHistoricUvaProcessed;

    /**
     * Both handler fields are created in subscribe() and cleared in unsubscribe(), always under
     * the instance lock.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Called by the bus in background mode; it only hands the event to the handler thread, so all
     * processing for one subscription runs in arrival order on a single thread.
     */
    private final IEvent<HistoricUvaEntriesRetrieved> mSubscriber = new IEvent<HistoricUvaEntriesRetrieved>()
    {
        @Override
        public void onEvent(final HistoricUvaEntriesRetrieved event)
        {
            if (event != null)
            {
                // Locks the same monitor as subscribe() and unsubscribe(), so mHandler cannot be
                // swapped or nulled between the check and the post.
                synchronized (HistoricUvaEntriesProcessor.this)
                {
                    if (mHandler != null)
                        mHandler.post(() -> HistoricUvaEntriesProcessor.this.onEvent(event));
                    else
                        Logger.get().w(LOG_TAG, "mSubscriber: received event before subscribe(); dropped");
                }
            }
        }
    };

    public HistoricUvaEntriesProcessor(IPubSub pubSub, IPortableIoC container,
                                       IDriverLogManager driverLogManager,
                                       IDriverLogDatabaseManager driverLogDatabaseManager,
                                       LoginApplication loginApplication,
                                       BiConsumer<Boolean, DTDateTime> onHistoricUvaProcessed)
    {
        mPubSub = pubSub;
        mContainer = container;
        mDriverLogManager = driverLogManager;
        mDriverLogDatabaseManager = driverLogDatabaseManager;
        mLoginApplication = loginApplication;
        mOnHistoricUvaProcessed = onHistoricUvaProcessed;
    }

    /**
     * Subscribes to {@link HistoricUvaEntriesRetrieved} events.
     */
    public synchronized void subscribe()
    {
        // Calling subscribe() twice first quits the old thread and unsubscribes, so only one
        // handler thread and one subscription ever exist.
        unsubscribe();

        mHandlerThread = new HandlerThread(LOG_TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // The handler is created before subscribing so that an event delivered immediately finds a
        // non-null handler.
        mPubSub.subscribe(mSubscriber, Mode.Background);
    }

    /**
     * Unsubscribes from {@link HistoricUvaEntriesRetrieved} events.
     */
    public synchronized void unsubscribe()
    {
        try
        {
            // An IllegalArgumentException anywhere in this block is swallowed silently, while any
            // other exception is logged; in both cases the steps after the throwing call are
            // skipped.
            mPubSub.unsubscribe(mSubscriber);

            // quitSafely lets messages already due be handled before the looper stops, so a batch
            // posted just before this call can still complete.
            if (mHandlerThread != null && mHandlerThread.isAlive())
                mHandlerThread.quitSafely();

            mHandler = null;
            mHandlerThread = null;
        }
        catch (IllegalArgumentException ignored)
        {
            // ignored.
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "unsubscribe(): Exception while unsubscribing", e);
        }
    }

    /**
     * Grouping and emission of logs is performed on a handler thread, then {@code mOnHistoricUvaProcessed}
     * {@link java.util.function.BiConsumer#accept} fires on this thread once grouping and emission are complete.
     *
     * @param event the retrieved historic UVA entries
     */
    private void onEvent(final HistoricUvaEntriesRetrieved event)
    {
        boolean isHistoricUvaAvailable = processHistoricUvaRetrievedEvent(event);
        List<HosEldObcEntry> receivedUvaEntries = event.getUvaReceived();
        // Assumes the batch is in time order, so the last element gives the latest historic time
        // passed to the callback.
        DTDateTime historicDate = receivedUvaEntries.isEmpty()
                ? null
                : receivedUvaEntries.get(receivedUvaEntries.size() - 1).getDateTime();

        Logger.get().d(LOG_TAG, String.format(Locale.US, "onEvent(): isHistoricUvaAvailable=%1$b, receivedSize=%2$d",
                isHistoricUvaAvailable, receivedUvaEntries.size()));
        // Runs even when processing found no driver log; the false flag tells the caller nothing
        // was stored.
        mOnHistoricUvaProcessed.accept(isHistoricUvaAvailable, historicDate);
    }

    /**
     * Runs on the handler thread. Groups the received entries into UVA segments and adds a duty status
     * entry for each segment boundary.
     * Returns {@code false} when no driver log is available, otherwise {@code true}.
     */
    private boolean processHistoricUvaRetrievedEvent(HistoricUvaEntriesRetrieved event)
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

        List<HosEldObcEntry> uvaReceived = event.getUvaReceived();
        // The driver's log is preferred, with the co-driver's log as the fallback; it supplies the
        // HOS rule and becomes the target when neither driver owns an entry.
        IDriverLog anchorDriverLog = (driverLog != null) ? driverLog : coDriverLog;
        if (anchorDriverLog == null)
        {
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "processHistoricUvaRetrievedEvent(): no driver log available (all drivers logged out during retrieval); discarding %1$d events",
                    uvaReceived.size()));
            return false;
        }

        final int lastHosRuleId = anchorDriverLog.getLastHosRuleId();
        IHosRule lastHosRule = Config.getInstance().getHosRules().getRule(lastHosRuleId);
        // A rule id with no matching rule falls back to a 7-day display window.
        final int ruleDisplayDays = (lastHosRule != null) ? lastHosRule.getLogDisplayDays() : 7;
        final int activeStartOfDay = mLoginApplication.getDriverSession().getActiveStartOfDay();
        // The cutoff is the start of today's local log day, shifted by the session's active start
        // of day, minus the display days, converted back from local time; for example, a 7-day
        // rule gives the day start seven days before today's.
        final DTDateTime ruleStartCutoff = DTUtils.fromLocal(
                DTUtils.toLocal(DTDateTime.now()).getDayStart(activeStartOfDay).getDateOffsetByDays(-ruleDisplayDays));

        // Only closed segments are added to this list, and currentSegment holds the one still
        // being built.
        List<UvaSegment> uvaSegments = new ArrayList<>();
        UvaSegment currentSegment = null;

        for (HosEldObcEntry entry : uvaReceived)
        {
            String uvaAccepted = entry.isAcceptedUva() ? "accepted" : "rejected";
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "processHistoricUvaRetrievedEvent(): event time: %1$s, event number: %2$d, UVA indicator: 0x%3$02X, %4$s --> %5$s, %6$s",
                    entry.getDateTime().toUniversalString(), entry.getEventNumber(), entry.getUvaGenerated(),
                    BaseObcEntry.getHosStateName(entry.getPrevHosState()), BaseObcEntry.getHosStateName(entry.getCrrHosState()), uvaAccepted));


                /*
                Each DRIVING (state 1) event starts a new segment, unless it resumes driving after the
                segment's stop with the same acceptance, within 6 minutes and without an ELD login in between.
                A STOP (state 2) event is added to the current segment if it does not end with a stop yet.
                 */
            switch (entry.getCrrHosState()) {

                // A drive that follows a segment already ending in a drive replaces that segment
                // without adding it to the list, so the earlier unpaired drive is dropped.
                case 1 ->
                {
                    if (currentSegment == null)
                    {
                        currentSegment = new UvaSegment(entry, "-999",
                                UvaSegment.AssocMode.DISASSOCIATED, (byte) 1);
                    }

                    else if (currentSegment.endsWithDrive())
                    {
                    /*
                    Close previous group without pair and start a new one
                     */
                        currentSegment = new UvaSegment(entry, "-999",
                                UvaSegment.AssocMode.DISASSOCIATED, (byte) 1);
                    }

                    else
                    {
                        HosEldObcEntry logicalStop = currentSegment.getLogicalStop();
                        // Example: stop at 10:20:00, drive at 10:24:00, same acceptance, no login:
                        // 240 < 360, so the drive joins the segment; a drive at 10:30:00 gives 600
                        // and starts a new segment.
                        long secFromStop = currentSegment.secondsFromLogicalStop(entry.getDateTime());
                        // A login only counts when it falls within six minutes after the stop and
                        // no later than this drive; when there is no stop, the result is null and
                        // the login test passes.
                        DTDateTime loginDateTime = (logicalStop != null)
                                ? getEldLoginClosingStop(logicalStop, entry.getDateTime()) : null;

                        // 360 seconds: 6 minute dwell window
                        if (entry.isAcceptedUva()
                                == currentSegment.getLogicalStart().isAcceptedUva()
                                && (logicalStop == null || loginDateTime == null)
                                && secFromStop < 360L)
                        {
                    /*
                    Stop then drive, same acceptance within 6 minutes, and driver did not log in
                    between. Keep both events in the same group.
                     */
                            currentSegment.appendEvent(entry);
                        }
                        else
                        {
                    /*
                    Stop then drive, either different acceptance, drive is 6 minutes or more
                    after stop, or driver logged in meanwhile.
                    Close the current group and start a new one with this drive.
                     */
                            uvaSegments.add(currentSegment);
                            currentSegment = new UvaSegment(entry, "-999",
                                    UvaSegment.AssocMode.DISASSOCIATED, (byte) 1);
                        }
                    }
                }

                // Stops with no open segment, or arriving after a segment already ending in a
                // stop, are ignored.
                case 2 ->
                {
                    if (currentSegment != null && !(currentSegment.endsWithStop()))
                    {
                /*
                A stop before the log display period drops the whole group.
                 */
                        if (entry.getDateTime().isLess(ruleStartCutoff))
                            currentSegment = null;
                        else
                            currentSegment.appendEvent(entry);
                    }
                }
            }
        }

        // Keep the last group only if it has a stop.
        if (currentSegment != null && currentSegment.getLogicalStop() != null)
            uvaSegments.add(currentSegment);

        // Only the boundary entries of each kept segment become duty status records, not every raw
        // event in it.
        List<HosEldObcEntry> createdLogicalGroupEntries = new ArrayList<>();
        for (UvaSegment logicalGroup : uvaSegments)
        {
            createdLogicalGroupEntries.addAll(logicalGroup.toBoundaryList());
        }

        // Set when at least one stored entry carried a location, so network dispatch is requested
        // once after the loop rather than per entry.
        boolean saveLocationData = false;

        IDriverLogEntryFactory entryFactory = mContainer.resolve(IDriverLogEntryFactory.class);
        for (HosEldObcEntry entry : createdLogicalGroupEntries)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "processHistoricUvaRetrievedEvent(): time=%1$s num=%2$d ind=0x%3$02X %4$s→%5$s",
                    entry.getDateTime().toUniversalString(), entry.getEventNumber(), entry.getUvaGenerated(),
                    BaseObcEntry.getHosStateName(entry.getPrevHosState()), BaseObcEntry.getHosStateName(entry.getCrrHosState())));

            // Drive entries keep their own time, while stop entries are moved to the first ELD
            // login within six minutes, or to six minutes after the stop; ownership and duplicate
            // checks use this resolved time.
            DTDateTime entryTime = resolveEntryTime(entry);
            boolean includeForDriverLogOwner = isHistoricEventOwner(driverLog, entry, entryTime);
            boolean includeForCoDriverLogOwner = isHistoricEventOwner(coDriverLog, entry, entryTime);

            // When both drivers appear logged in and associated with this vehicle serial at that
            // time, the owner cannot be chosen, so the entry is not stored for either.
            if (includeForDriverLogOwner && includeForCoDriverLogOwner)
            {
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "processHistoricUvaRetrievedEvent(): ownership ambiguous for event num=%1$d at %2$s serial=%3$d; skipping",
                        entry.getEventNumber(), entryTime.toUniversalString(), entry.getSerialNumber()));
                continue;
            }

            // A matching record at the same resolved time and serial means this boundary was
            // stored by an earlier batch, so repeated batches do not add duplicates.
            if (dutyStatusAlreadyExists(entryTime, entry.getSerialNumber()))
                continue;

            // Neither driver owning the entry falls back to the anchor log, so every entry passing
            // the checks above is attached to some log.
            IDriverLog targetLog = includeForDriverLogOwner ? driverLog
                    : includeForCoDriverLogOwner ? coDriverLog : anchorDriverLog;

            IDutyStatusDriverLogEntry dutyStatusEntry = entryFactory.createDutyStatusDriverLogEntry(
                    entryTime, "-999", entry, targetLog);
            if (dutyStatusEntry instanceof IDutyStatusDriverLogEntryEdit dutyStatusEntryEdit)
            {
                // A drive boundary maps to duty status 2 and a stop boundary to 3.
                int dutyStatus = (entry.getCrrHosState() == 1) ? 2 : 3;

                dutyStatusEntryEdit.setDutyStatus(dutyStatus);
                dutyStatusEntryEdit.setSerialNumber(entry.getSerialNumber());
                dutyStatusEntryEdit.setMode(2);
                dutyStatusEntryEdit.setRecordOrigin(1);
                // Acceptance is recorded as status 2 for accepted entries and 1 for rejected ones,
                // matching the acceptance rule used when grouping.
                dutyStatusEntryEdit.setRecordStatus(entry.isAcceptedUva() ? 2 : 1);
                dutyStatusEntryEdit.setEditedTime(DTDateTime.now());
                dutyStatusEntryEdit.setEditAction(1);
                dutyStatusEntryEdit.setEditedBySid(0L);

                // Stays 2 unless the entry supports a location, in which case the location is set
                // and the code passed to the database becomes 7.
                int posCode = 2;

                if (dutyStatusEntry instanceof IDriverLogEntryLocation dutyStatusEntryLocation)
                {
                    GpsLocation location = new GpsLocation(entry.getLatitude(), entry.getLongitude(), entry.getStateCode());
                    dutyStatusEntryLocation.setLocation(location, null, null);
                    posCode = 7;
                    saveLocationData = true;
                }

                dutyStatusEntryEdit.setFinalEditAction(0);
                dutyStatusEntryEdit.setRecordSequence(entry.getEventNumber());
                // Called after the other fields are set, so the check data is computed over the
                // final values of this entry.
                dutyStatusEntryEdit.calculateEventCheckData();

                // A result of -1 is only logged; the loop continues with the next boundary and the
                // change events below still fire.
                long rawId = mDriverLogDatabaseManager.addDriverLogEntry(dutyStatusEntry, "-999", posCode);
                if (rawId == -1L)
                    Logger.get().e(LOG_TAG, "processHistoricUvaRetrievedEvent(): failed to add duty status entry. entry=" + dutyStatusEntry);
                else
                    Logger.get().d(LOG_TAG, "processHistoricUvaRetrievedEvent(): successfully added duty status entry. dbRawId=" + rawId + ", entry=" + dutyStatusEntry);
            }
        }

        if (saveLocationData)
            NetDispatchThread.getInstance().requestProcessingNow();

        // Posted whenever a driver log exists, even if no entry was stored in this batch.
        mPubSub.post(new HistoricUvaChanged(true));

        // The flag selects the log that changed: true for the driver and false for the co-driver,
        // each posted only while that driver is logged in.
        if (mLoginApplication.isLogin())
            mPubSub.post(new DriverLogDataChanged(true));
        if (mLoginApplication.isCoLogin())
            mPubSub.post(new DriverLogDataChanged(false));

        return true;
    }

    /**
     * An entry belongs to a log only if its driver was ELD-logged-in at the event time and the
     * latest vehicle association before that time has the entry's serial and association type 1; a
     * null log never owns an entry.
     */
    private boolean isHistoricEventOwner(IDriverLog driverLog, HosEldObcEntry entry, DTDateTime eventTime)
    {
        if (driverLog == null)
            return false;

        if (!driverLog.isDriverEldLoggedIn(eventTime))
            return false;

        IVehicleAssociationDriverLogEntry associationAtEventTime =
                driverLog.getVehicleAssociationEventBeforeCertainTime(eventTime);

        return (associationAtEventTime != null
                && associationAtEventTime.getSerialNumber() == entry.getSerialNumber()
                && associationAtEventTime.getVehicleAssociationType() == 1);
    }

    /**
     * Only this null-argument overload is called in the code here, so stop times are always
     * resolved from the database.
     */
    private DTDateTime resolveEntryTime(HosEldObcEntry entry)
    {
        return resolveEntryTime(entry, null);
    }

    private DTDateTime resolveEntryTime(HosEldObcEntry entry, DTDateTime originalStopEventDateTime)
    {
        if (entry.getCrrHosState() != 2)
            return entry.getDateTime();

        if (originalStopEventDateTime != null)
            return originalStopEventDateTime;

        // Example: stop at 10:20:00 with a login at 10:22:30 gives 10:22:30, and with no login it
        // gives 10:26:00.
        DTDateTime stopEventDateTime = entry.getDateTime();
        DTDateTime dwellDeadline = stopEventDateTime.getDateOffsetBySeconds(360L);
        DTDateTime loginTime = findEldLoginWithinDwellWindow(entry.getSerialNumber(), stopEventDateTime, dwellDeadline);

        return (loginTime != null) ? loginTime : dwellDeadline;
    }

    private DTDateTime findEldLoginWithinDwellWindow(long serialNumber, DTDateTime exclusiveStopEventDateTime,
                                                     DTDateTime dwellDeadline)
    {
        // Fetches type 64 entries for this serial, newest first, with the bound one second past
        // the deadline so that the deadline's own second is covered.
        List<IDriverLogEntry> candidates = mDriverLogDatabaseManager.getDriverLogEntriesBySerialNumberBeforeCertainTimeDesc(
                new Integer[]{64},
                dwellDeadline.getDateOffsetBySeconds(1L),
                serialNumber);

        DTDateTime earliestLoginTime = null;
        // Because results are newest first, the loop stops at the first entry not strictly after
        // the stop; the last login assigned before that is the earliest one after the stop.
        for (IDriverLogEntry existingEntry : candidates)
        {
            DTDateTime existingEntryTime = existingEntry.getTimestamp();
            // A null timestamp also ends the scan, so older entries beyond it are not examined.
            if (existingEntryTime == null || !existingEntryTime.isGreater(exclusiveStopEventDateTime))
                break;

            // Logout entries of the same type are skipped, so only login times can be returned.
            if (existingEntry instanceof IEldLoginLogoutDriverLogEntry loginLogoutEntry
                    && loginLogoutEntry.isEldLogin())
            {
                earliestLoginTime = existingEntryTime;
            }
        }

        return earliestLoginTime;
    }

    /**
     * Returns the UTC timestamp of the driver's ELD login event if it occurred within
     * six minutes after the stop and at or before {@code beforeTime}, or {@code null} otherwise.
     *
     * @param stopEntry  STOP entry of the segment
     * @param beforeTime upper bound for the login search (the resume-drive event time)
     */
    private DTDateTime getEldLoginClosingStop(HosEldObcEntry stopEntry, DTDateTime beforeTime)
    {
        // The window end uses the same six minutes as the grouping rule and resolveEntryTime, so
        // segment splitting and stop time resolution find the same login.
        DTDateTime stopDateTime = stopEntry.getDateTime();
        DTDateTime windowEnd = stopDateTime.getDateOffsetBySeconds(360L);
        DTDateTime loginTime = findEldLoginWithinDwellWindow(stopEntry.getSerialNumber(), stopDateTime, windowEnd);
        // Example: stop at 10:20:00, login at 10:23:00, next drive at 10:22:00: the login is after
        // the drive, so null is returned and the drive may still join the segment.
        return (loginTime == null || loginTime.isGreater(beforeTime)) ? null : loginTime;
    }

    /**
     * Returns {@code true} if a duty status entry already exists at the given time with the given serial number.
     */
    private boolean dutyStatusAlreadyExists(DTDateTime dateTime, long serialNumber)
    {
        // Looks up type 41 entries at exactly this time for the given driver id; the serial number
        // is then compared to tell apart records from other vehicles.
        List<IDriverLogEntry> existing = mDriverLogDatabaseManager.getDriverLogEntriesAtCertainTime(
                "-999", 41, dateTime, true);
        for (IDriverLogEntry e : existing)
        {
            if (e.getSerialNumber() == serialNumber)
                return true;
        }
        return false;
    }
}
