package com.pelrarel.ignition.application.hos;

import android.os.Handler;
import android.os.HandlerThread;

import com.dorderix.busevents.contract.application.DiagnosticMalfunctionEntriesRetrieved;
import com.dorderix.busevents.contract.application.UdpEntriesRetrieved;
import com.dorderix.busevents.contract.obc.EngineStateChangeReceived;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;
import com.dorderix.obc.contract.entry.IObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.util.UnassignedEventUtils;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles retrieved OBC UDP events from the OBC when they are fully processed.
 */
public class UdpEventProcessor
{
    private static final String LOG_TAG = UdpEventProcessor.class.getSimpleName();

    private final IDriverLogEntryFactory mDriverLogEntryFactory;
    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final ObcCommunicationDispatchThread mObcCommunicationDispatchThread;
    private final Config mConfig;
    private final IPubSub mPubSub;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private final IEvent<UdpEntriesRetrieved> mSubscriber = new IEvent<UdpEntriesRetrieved>()
    {
        @Override
        public void onEvent(final UdpEntriesRetrieved e)
        {
            // A null event is dropped here, before any handler is looked up, so nothing is ever
            // posted for it.
            if (e == null)
            {
                return;
            }

            // The lock is the same monitor taken by the synchronized subscribe() and
            // unsubscribe(), so mHandler cannot be swapped or cleared between the null check and
            // the post.
            synchronized (UdpEventProcessor.this)
            {
                if (mHandler != null)
                {
                    // Processing moves to the dedicated handler thread, so the pub-sub background
                    // thread returns at once and batches are handled one at a time, in the order
                    // they were posted.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onUdpEventsRetrieved(e);
                        }
                    });
                }
                else
                {
                    // This branch is also reached after unsubscribe(), because unsubscribe() sets
                    // mHandler to null.
                    Logger.get().w(LOG_TAG, "mSubscriber: received event before subscribe() was called; event dropped");
                }
            }
        }
    };

    /**
     * Initializes a new {@link UdpEventProcessor} instance.
     */
    public UdpEventProcessor()
    {
        this(Container.getInstance());
    }

    /**
     * Initializes a new {@link UdpEventProcessor} instance with an {@link IPortableIoC} instance from which to resolve its
     * dependencies.
     *
     * @param container
     *            the {@link IPortableIoC} instance from which to resolve the dependencies required by this
     *            {@link UdpEventProcessor} instance, never {@code null}
     */
    private UdpEventProcessor(IPortableIoC container)
    {
        this(
            container.resolve(IDriverLogEntryFactory.class),
            container.resolve(IDriverLogManager.class),
            container.resolve(IDriverLogDatabaseManager.class),
            container.resolve(Config.class),
            container.resolve(IPubSub.class),
            ObcCommunicationDispatchThread.getInstance());
    }

    /**
     * Initializes a new {@link UdpEventProcessor} instance.
     *
     * @param driverLogEntryFactory
     *            the {@link IDriverLogEntryFactory} instance to be used to create new {@link IDriverLogEntry} instances
     * @param driverLogManager
     *            the {@link IDriverLogManager} instance to be used to access the primary and unassigned
     *            {@link IDriverLog} instances
     * @param driverLogDatabaseManager
     *            the {@link IDriverLogDatabaseManager} to be used to persistently store the values of new HOS entries
     * @param configuration
     *            the {@link Config} instance to use for configuration parameters
     * @param publisher
     *            the {@link IPubSub} instance used to subscribe to and publish events
     * @param obcCommunicationDispatchThread
     *            the {@link ObcCommunicationDispatchThread} to send {@link UnassignedEntryStatus} values to
     */
    public UdpEventProcessor(IDriverLogEntryFactory driverLogEntryFactory,
        IDriverLogManager driverLogManager, IDriverLogDatabaseManager driverLogDatabaseManager, Config configuration, IPubSub publisher,
        ObcCommunicationDispatchThread obcCommunicationDispatchThread)
    {
        mDriverLogEntryFactory = driverLogEntryFactory;
        mDriverLogManager = driverLogManager;
        mDriverLogDatabaseManager = driverLogDatabaseManager;
        mConfig = configuration;
        mPubSub = publisher;
        mObcCommunicationDispatchThread = obcCommunicationDispatchThread;
    }

    /**
     * Subscribe for incoming {@link UdpEntriesRetrieved} events.
     */
    public synchronized void subscribe()
    {
        // Calling unsubscribe() first means a repeated subscribe() tears down the previous handler
        // thread and subscription before creating new ones, so events are never delivered twice.
        unsubscribe();
        mHandlerThread = new HandlerThread("UdpEntriesProcessor");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // The subscription is registered only after mHandler exists, so the first event to arrive
        // always finds a handler to post to.
        mPubSub.subscribe(mSubscriber, Mode.Background);
    }

    /**
     * Unsubscribe the UDP event handler.
     */
    public synchronized void unsubscribe()
    {
        try
        {
            // If the subscriber was never registered, an IllegalArgumentException skips the lines
            // below, but then the thread fields are already null.
            mPubSub.unsubscribe(mSubscriber);
            if (mHandlerThread != null && mHandlerThread.isAlive())
            {
                // quitSafely() lets batches that are already queued finish, while later posts are
                // discarded.
                mHandlerThread.quitSafely();
            }
            mHandler = null;
            mHandlerThread = null;
        }
        catch (IllegalArgumentException e)
        {
            // Ignore
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "unsubscribe(): Exception while unsubscribing", e);
        }
    }

    /**
     * Handles an {@link UdpEntriesRetrieved} event containing the ESC and DM entries retrieved from the Linked OBC.
     *
     * @param entriesRetrieved
     *            the {@link UdpEntriesRetrieved} instance to process
     */
    public void onUdpEventsRetrieved(UdpEntriesRetrieved entriesRetrieved)
    {
        if (entriesRetrieved == null)
        {
            Logger.get().w(LOG_TAG, "onUdpEventsRetrieved(): received null bus event");
            return;
        }

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();

        List<EngineStateChangeObcEntry> retrievedEscUdpEvents = entriesRetrieved.getRetrievedEscUdpEvents();
        List<DiagnosticMalfunctionObcEntry> retrievedDmUdpEvents = entriesRetrieved.getRetrievedDmUdpEvents();

        // The cutoff is taken once per batch, so every ESC entry in the batch is measured against
        // the same earliest time.
        DTDateTime earliestDatetimeToProcess = UnassignedEventUtils.getEarliestDatetimeToProcess(mDriverLogManager.getDriverLog(), mConfig);

        if (retrievedEscUdpEvents.isEmpty())
        {
            Logger.get().i(LOG_TAG, "onUdpEventsRetrieved(): No ESC OBC entries retrieved.");
        }
        else
        {
            // ESC entries are processed and acknowledged before the DM event is published, so DM
            // subscribers see the ESC writes already done.
            processEngineStateChangeObcEntries(retrievedEscUdpEvents, earliestDatetimeToProcess);
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US,
            "onUdpEventsRetrieved(): Elapsed time after processing only ESC events: %1$f", timer.getElapsedTimeAtThisPointFromStart()));

        if (retrievedDmUdpEvents.isEmpty())
        {
            // This uses the z log level, unlike the i level used for the ESC case above.
            Logger.get().z(LOG_TAG, "onUdpEventsRetrieved(): No DM OBC entries retrieved.");
        }
        else
        {
            processDiagnosticMalfunctionObcEntries(retrievedDmUdpEvents);
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US,
            "onUdpEventsRetrieved(): Total time after processing ESC and DM events: %1$f", timer.getElapsedTimeAtThisPointFromStart()));
    }

    /**
     * Processes the given list of {@link EngineStateChangeObcEntry} instances, storing those that can be associated with
     * a driver for that driver, adding the others to the Unassigned Driver Log, and acknowledging them to the OBC.
     *
     * @param escEntries
     *            the {@link EngineStateChangeObcEntry} instances to process
     * @param earliestDatetimeToProcess
     *            the earliest {@link DTDateTime} to accept for entries
     */
    private void processEngineStateChangeObcEntries(List<EngineStateChangeObcEntry> escEntries, DTDateTime earliestDatetimeToProcess)
    {
        List<Long> assignedObcEventNumbers = new ArrayList<>();
        List<Long> unassignedObcEventNumbers = new ArrayList<>();
        // Separate the assigned and unassigned events up front
        List<EngineStateChangeObcEntry> assignedEventsToProcess = new ArrayList<>();
        List<EngineStateChangeObcEntry> unassignedEventsToProcess = new ArrayList<>();
        for (EngineStateChangeObcEntry entry : escEntries)
        {
            // Sanity check for event datetime
            if (entry.getDateTime().isLess(earliestDatetimeToProcess))
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "processEngineStateChangeObcEntries(): event %1$d is too old, ignoring", entry.getEventNumber()));
                continue;
            }

            if (entry.isAssignedModeUva())
            {
                assignedEventsToProcess.add(entry);
            }
            else
            {
                unassignedEventsToProcess.add(entry);
            }
        }

        IDriverLog unassignedLog = mDriverLogManager.getUnassignedDriverLog();
        IDriverLog primaryLog = mDriverLogManager.getDriverLog();
        // Make sure we actually have driver logs to work with
        if (primaryLog == null || unassignedLog == null)
        {
            Logger.get().e(LOG_TAG, String.format(
                "processEngineStateChangeObcEntries(): null driver log: primary:%1$b, unassigned:%2$b",
                primaryLog == null,
                unassignedLog == null));
            return;
        }

        for (EngineStateChangeObcEntry assignedEntry : assignedEventsToProcess)
        {
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "processEngineStateChangeObcEntries(): processing associated event: %1$s, event time: %2$s, UDP flags: 0x%3$02X, state: %4$d",
                    assignedEntry.getEventNumber(),
                    assignedEntry.getDateTime(),
                    assignedEntry.getUdpFlags(),
                    assignedEntry.getEngineStatus()));
            String driverForOccurrence = primaryLog.getAssociatedDriverId(assignedEntry.getDateTime(), assignedEntry.getSerialNumber(), true);
            // "-999" marks the unassigned driver, the same id used for unassigned storage and
            // lookups below.
            if (driverForOccurrence.equals("-999"))
            {
                // entry cannot be auto-assigned, treat as unassigned
                Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "processEngineStateChangeObcEntries(): event %1$d cannot be auto-assigned to this driver. It will be treated as unassigned",
                    assignedEntry.getEventNumber()));
                // A fallback entry is added to the list that the loop below iterates, so it goes
                // through the duplicate check and the unassigned path, and is acknowledged with
                // status 0.
                unassignedEventsToProcess.add(assignedEntry);
            }
            else
            {
                Logger.get().i(LOG_TAG, String.format(Locale.US, "processEngineStateChangeObcEntries(): event %1$d will be added to driver %2$s's log", assignedEntry.getEventNumber(), driverForOccurrence));
                IDriverLogDatabaseManager.ObcEntryWriteResult writeResult =
                    addAssignedObcEventToDatabase(assignedEntry, driverForOccurrence, !assignedEntry.hasBeenHandledAsUdp());
                // A failed write is not acknowledged, so the event stays outstanding on the OBC.
                if (writeResult == IDriverLogDatabaseManager.ObcEntryWriteResult.FAILED)
                {
                    Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "processEngineStateChangeObcEntries(): Database write for ESC event %1$d failed!", assignedEntry.getEventNumber()));
                }
                else
                {
                    // Both INSERTED and an existing-row result count as stored and are
                    // acknowledged as assigned.
                    assignedObcEventNumbers.add(assignedEntry.getEventNumber());
                    // Only newly stored events are announced
                    if (writeResult == IDriverLogDatabaseManager.ObcEntryWriteResult.INSERTED)
                    {
                        // Only new inserts publish EngineStateChangeReceived, so redelivered
                        // events do not notify subscribers twice.
                        mPubSub.post(new EngineStateChangeReceived(assignedEntry, driverForOccurrence));
                    }
                }
            }
        }
        for (EngineStateChangeObcEntry unassignedEntry : unassignedEventsToProcess)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                "processEngineStateChangeObcEntries(): processing unassociated event: %1$s, event time: %2$s, UDP flags: 0x%3$02X, state: %4$d",
                unassignedEntry.getEventNumber(),
                unassignedEntry.getDateTime(),
                unassignedEntry.getUdpFlags(),
                unassignedEntry.getEngineStatus()));

            // Make an attempt to determine if this UDP entry is a duplicate of an existing Engine On/Off
            // entry occurring at the same time
            boolean existingEngineOnOffFound = false;
            // This searches the unassigned driver's entries of type 65 at the exact event time. A
            // match on serial number means the event is a duplicate.
            List<IDriverLogEntry> existingEntries = mDriverLogDatabaseManager.getDriverLogEntriesAtCertainTime("-999", 65, unassignedEntry.getDateTime());
            for (IDriverLogEntry checkEntry : existingEntries)
            {
                if (checkEntry.getSerialNumber() == unassignedEntry.getSerialNumber())
                {
                    Logger.get().i(LOG_TAG, String.format(Locale.US,
                        "processEngineStateChangeObcEntries(): duplicate Engine On/Off event found for ESC event %1$d", unassignedEntry.getEventNumber()));
                    existingEngineOnOffFound = true;
                    break;
                }
            }

            // A duplicate is acknowledged but otherwise skipped, with no database write.
            if (existingEngineOnOffFound)
            {
                // Duplicate entry found, so don't process the entry
                unassignedObcEventNumbers.add(unassignedEntry.getEventNumber());
                continue;
            }

            // The event number is recorded before the write, so it is acknowledged even if the
            // database write below fails.
            unassignedObcEventNumbers.add(unassignedEntry.getEventNumber());
            boolean hasBeenHandledAsUdp = unassignedEntry.hasBeenHandledAsUdp();
            if (!addObcEventToDatabase(unassignedEntry, "-999", !hasBeenHandledAsUdp))
            {
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "processEngineStateChangeObcEntries(): Database write for ESC event %1$d failed!", unassignedEntry.getEventNumber()));
            }
            // The entry is added to the unassigned log even when the OBC write failed. The second
            // argument is 6 for events not yet handled as UDP and 7 for those already handled.
            unassignedLog.addDriverLogEntry(createUnassignedEngineOnOffEntry(unassignedEntry, unassignedLog),
                !hasBeenHandledAsUdp ? 6 : 7);
        }
        // Assigned events are acknowledged with status 1 and unassigned events with status 0, all
        // in one call, and assigned events come first.
        List<UnassignedEntryStatus> statusList = new ArrayList<>();
        for (Long eventNumber : assignedObcEventNumbers)
        {
            // Assigned event number
            statusList.add(new UnassignedEntryStatus((byte) 1, eventNumber));
        }
        for (Long eventNumber : unassignedObcEventNumbers)
        {
            // Unassigned event number
            statusList.add(new UnassignedEntryStatus((byte) 0, eventNumber));
        }
        mObcCommunicationDispatchThread.acknowledgeUdpEvents(statusList);
    }

    /**
     * Simply publish and event notifying that a {@link DiagnosticMalfunctionObcEntry} had been retrieved by the application.
     *
     * @param dmEntries
     *            the list of {@link DiagnosticMalfunctionObcEntry} instances that were retrieved
     */
    private void processDiagnosticMalfunctionObcEntries(List<DiagnosticMalfunctionObcEntry> dmEntries)
    {
        mPubSub.post(new DiagnosticMalfunctionEntriesRetrieved(dmEntries, true));
    }

    /**
     * Create a {@link IDriverLogEntry} for an unassigned Engine On/Off event based on the values for the provided
     * {@link EngineStateChangeObcEntry}
     *
     * @param entry
     *            the {@link EngineStateChangeObcEntry} instance providing values for the new {@link IDriverLogEntry} instance
     * @param log
     *            the {@link IDriverLog} the new entry is created for
     * @return the created {@link IDriverLogEntry} instance
     */
    private IEngineOnOffDataLogEntry createUnassignedEngineOnOffEntry(EngineStateChangeObcEntry entry, IDriverLog log)
    {
        // A current engine state of 2 maps to event type 1, and any other state maps to 3.
        int eventType = entry.getCurrentEngineState() == 2 ? 1
            : 3;

        IEngineOnOffDataLogEntry newEntry = mDriverLogEntryFactory.createEngineOnOffDriverLogEntry(entry.getDateTime(), "-999",
            eventType, "", (short) 1, VehicleApplication.getLinkedObc().getVehicleName(),
            entry.getSerialNumber(), "", entry.getDistanceSinceValidCoordinate(), entry, log);
        // The record sequence is the OBC event number, which ties the log entry back to its OBC
        // event.
        newEntry.setRecordSequence(entry.getEventNumber());
        return newEntry;
    }

    /**
     * Explicitly store an {@link IObcEntry} instance to the database.
     *
     * @param entry
     *            the {@link IObcEntry} instance whose values to store
     * @param driverId
     *            the Driver to associate the OBC entry with
     * @param unhandled
     *            whether the event has not yet been handled as UDP
     * @return whether the operation was successful
     */
    private boolean addObcEventToDatabase(IObcEntry entry, String driverId, boolean unhandled)
    {
        // A return value of -1 from addObcEntry means failure. The stored flag is 1 for an event
        // not yet handled as UDP and 2 for one already handled.
        return mDriverLogDatabaseManager.addObcEntry(entry.getBytes(), driverId, entry.getDateTime(), entry.getSerialNumber(), entry.getEventNumber(),
                entry.getEventType(), true, unhandled ? 1 : 2) != -1;
    }

    /**
     * Explicitly store an {@link IObcEntry} instance to the database. This method will not overwrite an existing
     * {@link IObcEntry}.
     *
     * @param entry
     *            the {@link EngineStateChangeObcEntry} instance whose values to store
     * @param driverId
     *            the Driver to associate the OBC entry with
     * @param unhandledEvent
     *            whether the event has not yet been handled as UDP
     * @return the result of storing the event
     */
    private IDriverLogDatabaseManager.ObcEntryWriteResult addAssignedObcEventToDatabase(EngineStateChangeObcEntry entry,
                                                                                        String driverId,
                                                                                        boolean unhandledEvent)
    {
        // This uses an insert-if-absent call, so redelivered assigned events are not written
        // twice. The result tells the caller whether a row was inserted.
        return mDriverLogDatabaseManager.addObcEntryIfAbsent(entry.getBytes(),
                                                                          driverId,
                                                                          entry.getDateTime(),
                                                                          entry.getSerialNumber(),
                                                                          entry.getEventNumber(),
                                                                          entry.getEventType(),
                                                                          unhandledEvent ? 1 : 2);
    }
}
