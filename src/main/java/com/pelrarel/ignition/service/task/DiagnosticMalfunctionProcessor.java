package com.pelrarel.ignition.service.task;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionState;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.request.RetrieveEldMalFunctionsRequest;
import com.pelrarel.ignition.http.response.EldMalfunction;
import com.pelrarel.ignition.http.response.EldMalfunctionResponse;
import com.pelrarel.ignition.http.response.EldMalfunctionResponseData;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DiagnosticMalfunctionProcessor
{
    private static final String LOG_TAG = "DiagnosticMalfunctionProcessor";

    private final IDriverLogEntryFactory     mDriverLogEntryFactory;
    private final IDriverLogManager          mDriverLogManager;
    private final ObcCommunicationDispatchThread mObcCommunicationDispatchThread;
    private final IPubSub                    mPubSub;
    private final IMalfunctionCalculator     mMalfunctionCalculator;
    /**
     * Set from outside through setCoDriverLoggedIn. It decides whether co-driver logs get
     * malfunction entries and whether a second change event is posted.
     */
    private boolean isCoDriverLoggedIn = false;
    private final IFunction1<Boolean, Void> mOnMalfunctionCreated;

    // Current diagnostic/malfunction state.

    private IDiagnosticMalfunctionState mCurrentMalfunctionState = new DiagnosticMalfunctionState();
    private IDiagnosticMalfunctionState mCurrentDiagnosticState  = new DiagnosticMalfunctionState();

    // UDP entries collected to be acknowledged to the OBC
    private final List<DiagnosticMalfunctionObcEntry> mUnassignedUdpAckList          = new ArrayList<>();
    private final List<DiagnosticMalfunctionObcEntry> mAssignedUdpAckList            = new ArrayList<>();

    // in case that the relay sends the event to the host before we can do this we need this list
    private final List<IDiagnosticMalfunctionDriverLogEntry> mHostDuplicateCheckerList        = new ArrayList<>();

    public DiagnosticMalfunctionProcessor(
            IMalfunctionCalculator mMalfunctionCalculator,
            IFunction1<Boolean, Void> mOnMalfunctionCreated
    )
    {
        final IPortableIoC ioc = Container.getInstance();
        mDriverLogEntryFactory = ioc.resolve(IDriverLogEntryFactory.class);
        mDriverLogManager = ioc.resolve(IDriverLogManager.class);
        mObcCommunicationDispatchThread = ObcCommunicationDispatchThread.getInstance();
        mPubSub = ioc.resolve(IPubSub.class);
        this.mMalfunctionCalculator = mMalfunctionCalculator;
        this.mOnMalfunctionCreated = mOnMalfunctionCreated;
    }

    /**
     * Process Diagnostic Malfunctions.
     *
     * Works through all lists chronologically.
     *
     * @param dmObcEntries List of DM entries not yet processed
     * @param prevDmObcEntries List of previously processed DM entries
     */
    public boolean process(
            List<IDiagnosticMalfunctionObcEntry> dmObcEntries,
            List<IDiagnosticMalfunctionObcEntry> prevDmObcEntries,
            boolean allowCreatingDriverLog
    )
    {
        // default
        boolean result = false;
        if (dmObcEntries.isEmpty() && prevDmObcEntries.isEmpty())
        {
            return result;
        }

        // process remaining events from last parse
        if (!prevDmObcEntries.isEmpty())
        {
            final DiagnosticMalfunctionObcEntry thisDmObcEntry = (DiagnosticMalfunctionObcEntry)prevDmObcEntries.get(prevDmObcEntries.size()-1);
            // When there are no new entries, the pending previous entries are evaluated up to the
            // current time instead of the next entry's time, so an open malfunction interval still
            // gets measured.
            final DTDateTime nextDiagnosticTimestamp = dmObcEntries.isEmpty() ? DTDateTime.now() : dmObcEntries.get(0).getDateTime();
            // A null current entry makes processSingleEvent skip the diagnostic step and only
            // re-run the malfunction calculation over the previous entries. Creating driver log
            // entries is always allowed here, whatever the caller passed.
            final boolean singleEventResult = processSingleEvent(
                    null,
                    prevDmObcEntries,
                    nextDiagnosticTimestamp,
                    thisDmObcEntry.wasReceivedInRealtime(),
                    true
            );
            result = singleEventResult || result;
        }

        if (dmObcEntries.isEmpty())
        {
            // Returns false even if the previous-entry pass above changed state, so that change is
            // neither published nor followed by acknowledgements in this call.
            return false;
        }

        final int dmEntrySize = dmObcEntries.size();
        // the index is advanced inside the loop so it points at the next entry's timestamp
        for(int currentEntry = 0; currentEntry < dmEntrySize; )
        {
            final DiagnosticMalfunctionObcEntry thisDmObcEntry = (DiagnosticMalfunctionObcEntry)dmObcEntries.get(currentEntry);
            currentEntry++;
            // Each entry is measured against the start of the next one. For entries at 10:00,
            // 10:05 and 10:20, the calculator sees 10:05 for the first, 10:20 for the second and
            // the current time for the last.
            final DTDateTime nextDiagnosticTimestamp = currentEntry < dmEntrySize ?
                     dmObcEntries.get(currentEntry).getDateTime() : DTDateTime.now();
            final boolean singleEventResult = processSingleEvent(
                    thisDmObcEntry,
                    prevDmObcEntries,
                    nextDiagnosticTimestamp,
                    thisDmObcEntry.wasReceivedInRealtime(),
                    allowCreatingDriverLog
            );
            result = singleEventResult || result;

            // The calculator for later entries sees every entry handled before it, because each
            // one is appended here after being processed. The contains check keeps an entry from
            // being added twice when it was passed again.
            if (!prevDmObcEntries.contains(thisDmObcEntry))
            {
                prevDmObcEntries.add(thisDmObcEntry);
            }
        }
        // Runs only after the whole batch, so all UDP acknowledgements collected by the loop go to
        // the OBC in one request.
        processAcknowledgements();

        if (result)
        {
            // One DriverLogDataChanged event is posted with true, and a second with false only
            // when a co-driver is logged in. The meaning of the flag is left to the subscribers.
            final DriverLogDataChanged eventLog = new DriverLogDataChanged(true);
            mPubSub.post(eventLog);
            if(isCoDriverLoggedIn)
            {
                final DriverLogDataChanged driverLogChanged = new DriverLogDataChanged(false);
                mPubSub.post(driverLogChanged);
            }
        }
        return result;
    }

    public void reset()
    {
        // Clears only the calculator. The current states, the acknowledgement lists and the
        // duplicate checker list stay as they are.
        mMalfunctionCalculator.reset();
    }

    private boolean processSingleEvent(
            DiagnosticMalfunctionObcEntry thisDmObcEntry,
            List<IDiagnosticMalfunctionObcEntry> prevDmObcEntries,
            DTDateTime nextDiagnosticTimestamp,
            boolean isReceivedInRealtime,
            boolean allowCreatingDriverLog
    )
    {
        boolean diagnosticStateChanged = false;
        boolean malfunctionStateChanged = false;

        //Diagnostic DAF entry
        if(thisDmObcEntry != null)
        {
            // When driver log creation is disabled, the diagnostic is evaluated normally. When it
            // is enabled, a UDP entry that has not been acknowledged is only queued for
            // acknowledgement and no diagnostic log entry is written.
            if (!allowCreatingDriverLog)
            {
                diagnosticStateChanged = processDiagnostic(thisDmObcEntry, isReceivedInRealtime);
            } else
            {
                // The same entry can also be queued by processDiagnostic, so an event number may
                // appear more than once in the acknowledgement lists.
                if (thisDmObcEntry.isUdp() && !thisDmObcEntry.hasBeenAcknowledgedAsUdp())
                {
                    if (thisDmObcEntry.isAssignedModeUdp())
                    {
                        mAssignedUdpAckList.add(thisDmObcEntry);
                    } else
                    {
                        mUnassignedUdpAckList.add(thisDmObcEntry);
                    }
                }
            }
        }

        // Malfunction DAF entry
        malfunctionStateChanged = processMalfunction(thisDmObcEntry, prevDmObcEntries, nextDiagnosticTimestamp, isReceivedInRealtime);

        return (diagnosticStateChanged || malfunctionStateChanged);
    }

    public IDiagnosticMalfunctionState getCurrentDiagnosticState()
    {
        return mCurrentDiagnosticState;
    }

    public IDiagnosticMalfunctionState getCurrentMalfunctionState()
    {
        return mCurrentMalfunctionState;
    }

    public void setCurrentDiagnosticState(IDiagnosticMalfunctionState state)
    {
        mCurrentDiagnosticState = state;
    }

    public void setCurrentMalfunctionState(IDiagnosticMalfunctionState state)
    {
        mCurrentMalfunctionState = state;
    }

    /**
     * Process a diagnostic entry.
     *
     * If the diagnostic was triggered by a DSM driver assigned, assigned vehicle UDP, the event will be created on active driver's RODS,
     * otherwise it will be created on the unassigned driver's RODS.
     * @return true if current diagnostic event has changed; false otherwise
     */
    private boolean processDiagnostic(
            DiagnosticMalfunctionObcEntry obcEntry,
            boolean isReceivedInRealtime
    )
    {
        final IDriverLog driverLog = mDriverLogManager.getDriverLog();

        boolean result = false;

        if (obcEntry.isUdp()) //if the OBC event triggered by vehicle showing UDP
        {
            if (obcEntry.isAssignedModeUdp()) // if the driver was log in at the time of the DM event
            {
                if(didEventOccurWhileDriverAssigned(obcEntry, true)) // if the event occurred while the driver was assigned to the vehicle
                {
                    // The host-sent flag comes from hasBeenSentToHost here, but from
                    // hasBeenAcknowledgedAsUdp in the unassigned branches below.
                    createDiagnosticDriverLogEntry(obcEntry, driverLog, !obcEntry.hasBeenSentToHost());
                    result = true;
                    mCurrentDiagnosticState = getNewDiagnosticMalfunctionState(obcEntry, null);
                    mAssignedUdpAckList.add(obcEntry);
                }
                else // the event did not occur while the driver was assigned
                {
                    // Since the vehicle is in UDP mode at the time of the diagnostic, create an entry on the unassigned driver log.
                    final IDriverLog unassignedLog = mDriverLogManager.getUnassignedDriverLog();
                    final boolean isDmSentToHost = obcEntry.hasBeenAcknowledgedAsUdp();
                    createDiagnosticDriverLogEntry(obcEntry, unassignedLog, !isDmSentToHost);
                    result = true;
                    mCurrentDiagnosticState = getNewDiagnosticMalfunctionState(obcEntry, null);
                    // The entry is acknowledged only when it has not already been acknowledged as
                    // UDP. This keeps the same event number from being acknowledged again.
                    if (!isDmSentToHost)
                    {
                        mUnassignedUdpAckList.add(obcEntry);
                    }
                }
            }
            else //the OBC event triggered by vehicle showing UDP mode and the driver was not log in
            {
                final IDriverLog unassignedLog = mDriverLogManager.getUnassignedDriverLog();
                final boolean isDmSentToHost = obcEntry.hasBeenAcknowledgedAsUdp();
                createDiagnosticDriverLogEntry(obcEntry, unassignedLog, !isDmSentToHost);
                result = true;
                mCurrentDiagnosticState = getNewDiagnosticMalfunctionState(obcEntry, null);
                if(!isDmSentToHost)
                {
                    mUnassignedUdpAckList.add(obcEntry);
                }
            }
        }
        else // Diagnostic occurred in assigned mode. Update the log.
        {
            // A non-UDP diagnostic that did not arrive in real time leaves both the log and the
            // diagnostic state unchanged, and this method returns false.
            if(isReceivedInRealtime)
            {
                createDiagnosticDriverLogEntry(obcEntry, driverLog, !obcEntry.hasBeenSentToHost());
                result = true;
                mCurrentDiagnosticState = getNewDiagnosticMalfunctionState(obcEntry, null);
            }
        }
        return result;
    }

    /**
     * Process a malfunction entry.
     * @return true if current malfunction event has changed; false otherwise
     */
    private boolean processMalfunction(DiagnosticMalfunctionObcEntry thisDmObcEntry, List<IDiagnosticMalfunctionObcEntry> prevDmObcEntries,
                                       DTDateTime nextDmTimestamp, boolean isReceivedInRealtime)
    {
        final List<DetectedMalfunctionInfo> detectedMalfunctions = mMalfunctionCalculator.calculateMalfunction(thisDmObcEntry,
                prevDmObcEntries, nextDmTimestamp);

        if (detectedMalfunctions.isEmpty())
        {
            Logger.get().z(LOG_TAG, "processMalfunction(): No malfunction detected.");
            return false;
        }

        boolean stateChanged = false;
        for(final DetectedMalfunctionInfo detectedMalfunction : detectedMalfunctions)
        {
            final DTDateTime timeStamp = detectedMalfunction.getTimestamp();
            // A malfunction older than 15 days only updates the state, and the method returns at
            // once, so any later detected malfunctions in the list are not processed and no driver
            // log entry is written.
            if(timeStamp.isLess(DTDateTime.now().getDateOffsetByDays(-15L)))// if the malfunction is older than 15 days, only update the state
            {
                mCurrentMalfunctionState = getNewDiagnosticMalfunctionState((DiagnosticMalfunctionObcEntry)detectedMalfunction.getTriggeringDmEntry(), timeStamp);
                return true;
            }
            final DiagnosticMalfunctionObcEntry dMObcEntry = (DiagnosticMalfunctionObcEntry) detectedMalfunction.getTriggeringDmEntry();

            // Determine if new malfunction state is active (1) or clear (0), then update lastMal values.
            if (dMObcEntry.getStatus() == 1)
            {
                // A repeated status moves on to the next detected malfunction in the list.
                // Only a change from clear to active, or from active to
                // clear, reaches the logging below.
                if(mCurrentMalfunctionState.getStatus() == 1)
                {
                    Logger.get().d(LOG_TAG, "processMalfunction(): Already in Active Malfunction state");
                    continue; // no state change, just wait until the next event from DetectedMalfunction list.
                }

                mCurrentMalfunctionState = getNewDiagnosticMalfunctionState(dMObcEntry, timeStamp);
                Logger.get().i(LOG_TAG, String.format("processMalfunction(): Active Malfunction detected at %1$s", timeStamp));
            }
            else
            {
                if(mCurrentMalfunctionState.getStatus() == 0)
                {
                    Logger.get().d(LOG_TAG, "processMalfunction(): Already in Malfunction Clear state");
                    continue; // no state change, just wait until the next event from DetectedMalfunction list.
                }

                mCurrentMalfunctionState = getNewDiagnosticMalfunctionState(dMObcEntry, timeStamp);
                Logger.get().i(LOG_TAG, String.format("processMalfunction(): Clear Malfunction detected at %1$s", timeStamp));
            }


            // log the event
            if(dMObcEntry.isUdp())
            {
                if(dMObcEntry.isAssignedModeUdp())
                {
                    // For assigned-mode UDP, the driver, the co-driver and the unassigned logs all
                    // get the entry only when the active driver owned the vehicle at the event
                    // time. Otherwise only the unassigned log gets it, marked as not host-sent.
                    if(didEventOccurWhileDriverAssigned(dMObcEntry, true))
                    {
                        createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getDriverLog(), true);
                        // The co-driver log is written only when the co-driver's most recent ELD
                        // login or logout before the malfunction time was a login on the same
                        // serial number.
                        if(isCoDriverLoggedIn && didMalfunctionOccurWhileDriverEldLoggedIn(dMObcEntry, timeStamp, false))
                        {
                            createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getCoDriverLog(), true);
                        }
                        // The unassigned log receives a host-sent copy as well, so the malfunction
                        // also appears there.
                        createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getUnassignedDriverLog(), true);
                    }
                    else
                    {
                        createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getUnassignedDriverLog(), false);
                    }
                }
                else
                {
                    createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getUnassignedDriverLog(), false);
                }
            }
            else
            {
                if(isReceivedInRealtime)
                {
                    createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getDriverLog(), true);
                    if(isCoDriverLoggedIn)
                    {
                        createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getCoDriverLog(), true);
                    }
                    createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getUnassignedDriverLog(), true);
                }
                else
                {
                    createMalfunctionDriverLogEntry(dMObcEntry, timeStamp, mDriverLogManager.getUnassignedDriverLog(), false);
                }
            }
            // Called once for each logged malfunction, with the real-time flag of the entry that
            // was processed.
            mOnMalfunctionCreated.call(isReceivedInRealtime);
            stateChanged = true;
        }
        return stateChanged;
    }

    /**
     * Acknowledges each obc with it's associate obc event ID number
     */
    private void processAcknowledgements()
    {
        // Assigned UDP Acknowledgements
        final List<UnassignedEntryStatus> udpAckList = new ArrayList<>();
        // A status byte of 1 marks an assigned-mode acknowledgement and 0 marks an unassigned-mode
        // one, matching the list each entry was queued in.
        if(!mAssignedUdpAckList.isEmpty())
        {
            for(IDiagnosticMalfunctionObcEntry ack : mAssignedUdpAckList)
            {
                udpAckList.add(new UnassignedEntryStatus((byte) 1, ack.getEventNumber()));
            }
        }
        // Unassigned UDP Acknowledgements
        if(!mUnassignedUdpAckList.isEmpty())
        {
            for(IDiagnosticMalfunctionObcEntry ack : mUnassignedUdpAckList)
            {
                udpAckList.add(new UnassignedEntryStatus((byte) 0, ack.getEventNumber()));
            }
        }

        if(!udpAckList.isEmpty())
        {
            mObcCommunicationDispatchThread.acknowledgeUdpEvents(udpAckList);
        }
        mAssignedUdpAckList.clear();
        mUnassignedUdpAckList.clear();
        // The duplicate checker list holds malfunction entries that were logged as not host-sent.
        // Its first and last timestamps set the query window for the host, so the list is assumed
        // to be in time order.
        int listSize = mHostDuplicateCheckerList.size();

        if(listSize > 0)
        {
            DTDateTime firstDate = mHostDuplicateCheckerList.get(0).getTimestamp();
            DTDateTime lastDate = mHostDuplicateCheckerList.get(listSize - 1).getTimestamp();
            try
            {
                final List<EldMalfunction> eldMalfunctionsFromHost =
                        retrieveEldMalfunctionsFromHost(mHostDuplicateCheckerList.get(0).getSerialNumber(), firstDate, lastDate);
                // Entries the host already reports, matched by timestamp, event code and
                // malfunction code, are dropped, and only the rest get their geo tag updated as
                // host-sent.
                List<IDiagnosticMalfunctionDriverLogEntry> entriesToBeAddedToDriverLog =
                        removeDuplicatesFromList(mHostDuplicateCheckerList, eldMalfunctionsFromHost);
                // From the list of new entries to be added to the log, update the geo tag with the sent host information.
                final IDriverLog driverLog = mDriverLogManager.getDriverLog();
                if (driverLog != null)
                {
                    for (IDiagnosticMalfunctionDriverLogEntry driversLogEntry : entriesToBeAddedToDriverLog)
                    {
                        driverLog.updateDriverLogEntryGeoTag(driversLogEntry, true);
                        Logger.get().d(
                                LOG_TAG,
                                String.format(Locale.US, "processAcknowledgements(): New event sent to the host - code: %1$s, event (D&M): %2$s",
                                 driversLogEntry.getDiagnosticMalfunctionCode(), driversLogEntry)
                        );
                    }
                }
            } catch (NullPointerException e)
            {
                Logger.get().e(LOG_TAG, "processAcknowledgements(): " + e);
            }
            mHostDuplicateCheckerList.clear();
        }
    }

    /**
     * Sends a RetrieveEldMalFunctionsRequest to the host
     *
     * @param serialNumber The serial number of the vehicle
     * @param mInitialSearchParameter The oldest date you want to search from at the "to" position
     * @param mFinalSearchParameter The newest date you want to search until
     */
    protected List<EldMalfunction> retrieveEldMalfunctionsFromHost(
            long serialNumber, DTDateTime mInitialSearchParameter, DTDateTime mFinalSearchParameter)
    {
        if (mInitialSearchParameter != null && mFinalSearchParameter != null)
        {
            String logMessagePrefixWithSpaces = "retrieveEldMalfunctionsFromHost(): ";
            Logger.get().i(LOG_TAG, String.format(Locale.US, logMessagePrefixWithSpaces +
                    "sending RetrieveELdMalFunctions with startDate = %1$s, endDate = %2$s", mInitialSearchParameter, mFinalSearchParameter));

            // Check Vehicle and Device info
            final DeviceSession ds = DeviceSession.getInstance();
            final long localSerialNumber = serialNumber;
            // A zero or negative serial number returns an empty list without any request. The
            // caller then treats every local entry as not present on the host.
            if (localSerialNumber <= 0)
            {
                return new ArrayList<>();
            }
            // An empty driver ID is sent when there is no driver log or the log has no driver ID.
            String driverId = "";
            final IDriverLog driverLog = mDriverLogManager.getDriverLog();
            if (driverLog != null)
            {
                driverId = StringUtils.notNullStr(driverLog.getDriverId());
            }
            HttpRequest oblRequest = new RetrieveEldMalFunctionsRequest(mInitialSearchParameter, mFinalSearchParameter,
                    localSerialNumber, UUID.randomUUID().toString(), ds.getCompanyId(), ds.getDeviceId(), driverId, VehicleApplication.getLinkedVehicleSid());

            EldMalfunctionResponse data = new EldMalfunctionResponse();
            // Only a successful send with a response status of 0 and parsed data returns the host
            // list. Any other result gives an empty list, so nothing is removed as a duplicate.
            boolean success = oblRequest.send(data);
            int httpResponseCode = data.getResponseStatus();
            Logger.get().i(LOG_TAG, String.format(Locale.US, logMessagePrefixWithSpaces + "Http response code: %1$d", httpResponseCode));

            if (success && httpResponseCode == HttpResponse.STATUS_OK)
            {
                final EldMalfunctionResponseData parsedData = data.getEldMalfunctionResponseData();
                if (parsedData != null)
                {
                    return parsedData.getEldMalfunctionsList();
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Compares two lists of malfunctions and removes any duplicates from the first list
     *
     * @param localDiagnosticsList The local list of diagnostic malfunctions that were received directly from the Relay
     * @param remoteDiagnosticsList The remote list of diagnostic malfunctions that were received directly from the Host
     * @return A copy of the local list, except any duplicates are removed
     */
    public List<IDiagnosticMalfunctionDriverLogEntry> removeDuplicatesFromList(
            List<IDiagnosticMalfunctionDriverLogEntry> localDiagnosticsList, List<EldMalfunction> remoteDiagnosticsList)
    {
        // copy of the of local list which will be altered in order to prevent duplicate event creation.
        final List<IDiagnosticMalfunctionDriverLogEntry> listToBeChecked = new ArrayList<>(localDiagnosticsList);

        final List<IDiagnosticMalfunctionDriverLogEntry> duplicateMalfunctionList = new ArrayList<>();
        // A local entry that matches several remote entries is added to the duplicate list several
        // times. removeAll still removes it only once because it deletes by equality.
        for (IDiagnosticMalfunctionDriverLogEntry localDiagnostic : listToBeChecked)
        {
            for (EldMalfunction remoteDiagnostic : remoteDiagnosticsList)
            {
                // Add duplicates to the duplicate list
                if (areMalfunctionsSimilar(localDiagnostic, remoteDiagnostic))
                {
                    duplicateMalfunctionList.add(localDiagnostic);
                }
            }
        }

        // remove all duplicates from the list before it is built
        listToBeChecked.removeAll(duplicateMalfunctionList);
        for(IDiagnosticMalfunctionDriverLogEntry duplicate : duplicateMalfunctionList)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "removeDuplicatesFromList(): Removing incoming event from the Relay - MalfCode: %1$s, Event Code: %2$s, Event (D&M): %3$s",
                    duplicate.getDiagnosticMalfunctionCode(), duplicate.getEventCode(), duplicate));
        }

        return listToBeChecked;
    }

    /**
     * Checks a local and a remote diagnostic/malfunction for similarities to determine duplicates
     *
     * @return true if the two diagnostic/malfunctions are considered "similar" to each other
     */
    private boolean areMalfunctionsSimilar(IDiagnosticMalfunctionDriverLogEntry localDiagnostic, EldMalfunction remoteDiagnostic)
    {
        return localDiagnostic.getTimestamp() != null &&
               remoteDiagnostic.getRecordTime() != null &&
               localDiagnostic.getTimestamp().isEq(remoteDiagnostic.getRecordTime()) &&
               localDiagnostic.getEventCode() == remoteDiagnostic.getEventCode() &&
               (byte) localDiagnostic.getDiagnosticMalfunctionCode() == remoteDiagnostic.getMalfunctionCode();
    }


    /**
     * Checks to ensure that the current driver is assigned to the vehicle that experienced the event.
     * @param isDriverLog For checking the assigned driver log true, co driver log false
     * @return true if driver was in the vehicle when the DM event occurred, false if not
     */
    private boolean didEventOccurWhileDriverAssigned(DiagnosticMalfunctionObcEntry dmObcEntry, boolean isDriverLog)
    {
        //need to use the active driver as the log owner
        IDriverLog activeRODS;
        if(isDriverLog)
        {
            activeRODS = mDriverLogManager.getDriverLog();
        }
        else
        {
            activeRODS = mDriverLogManager.getCoDriverLog();
        }
        if (activeRODS == null)
        {
            return false;
        }
        final String logOwnerId = StringUtils.notNullStr(activeRODS.getDriverId());
        // Compares the driver associated with the serial number at the event time against the
        // log's owner. The event counts as the owner's only when the two IDs match exactly.
        final String assignedIDAtDMTime = activeRODS.getAssociatedDriverId(dmObcEntry.getDateTime(), dmObcEntry.getSerialNumber(), true);
        return (assignedIDAtDMTime.equals(logOwnerId));
    }

    /**
     * Checks to ensure that the current driver is ELD logged in and was in the vehicle when the event occurred.
     * @param isDriverLog For checking the assigned driver log true, co driver log false
     * @return true if driver was ELD logged in at the time of the DM event, false otherwise
     */
    private boolean didMalfunctionOccurWhileDriverEldLoggedIn(DiagnosticMalfunctionObcEntry dmObcEntry, DTDateTime previousEldLogin, boolean isDriverLog)
    {
        //need to use the active driver as the log owner
        IDriverLog activeRODS;
        if(isDriverLog)
        {
            activeRODS = mDriverLogManager.getDriverLog();
        }
        else
        {
            activeRODS = mDriverLogManager.getCoDriverLog();
        }

        if (activeRODS == null)
        {
            return false;
        }

        // Get ELD log entries
        IEldLoginLogoutDriverLogEntry previousELDLogin = activeRODS.getEldLoginLogoutEventBeforeCertainTime(previousEldLogin);
        boolean driverEldLoggedIn = false;
        if (previousELDLogin != null && previousELDLogin.getSerialNumber() == dmObcEntry.getSerialNumber())
        {
            // event code 1 is a login
            if (previousELDLogin.getEventCode() == 1)
            {
                driverEldLoggedIn = true;
            }
        }
        return driverEldLoggedIn;
    }

    /**
     * Create the diagnostic driver log entry and add the entry to the log.
     * @param obcEntry Diagnostic entry containing all the information that will be logged
     * @param driverLog RODSLog object to which the event will be added.
     * @param isHostSent true if this device sends the event to the host; false if it is left to the relay
     */
    private void createDiagnosticDriverLogEntry(DiagnosticMalfunctionObcEntry obcEntry, IDriverLog driverLog, boolean isHostSent)
    {
        if (driverLog == null)
        {
            Logger.get().d(LOG_TAG, "createDiagnosticDriverLogEntry(): Driver log is null, can't create Diagnostic Driver Log Entry!");
            return;
        }
        // 3 = diagnostic active, 4 = diagnostic cleared
        int eventCode = obcEntry.getStatus() == 1 ? 3 : 4;
        final IDiagnosticMalfunctionDriverLogEntry diagnostic = mDriverLogEntryFactory.createDiagnosticMalfunctionDriverLogEntry(
                driverLog, obcEntry.getDateTime(), eventCode, obcEntry.getGpsLatitude(), obcEntry.getGpsLongitude(),
                obcEntry.getJurisdiction(), obcEntry.getSerialNumber(), obcEntry.getOdometer(), obcEntry.getCode(),
                obcEntry.getSubCode(), 0, obcEntry.getTotalEngineHours(), obcEntry.getEventNumber());

        // The second argument is 6 when this device sends the entry to the host and 7 otherwise.
        driverLog.addDriverLogEntry(diagnostic, isHostSent ? 6 : 7);
    }

    /**
     * Creates the ELDMalfunctionLogEntry and adds it to the given log.
     * @param timeStamp, the timestamp to log the event with, usually either obcEntry.getDateTime() or the nextDmTimestamp. In the
     * case of uninitialized timestamp this will be the previous timestamp.
     * @param driverLog Current driverlog to be sent to the host
     */
    private void createMalfunctionDriverLogEntry(DiagnosticMalfunctionObcEntry obcEntry, DTDateTime timeStamp, IDriverLog driverLog, boolean isHostSent)
    {
        if (driverLog == null)
        {
            return;
        }
        // 1 = malfunction active, 2 = malfunction cleared
        int eventCode = obcEntry.getStatus() == 1 ? 1 : 2;

        final IDiagnosticMalfunctionDriverLogEntry logEntry = mDriverLogEntryFactory.createDiagnosticMalfunctionDriverLogEntry(
                driverLog, timeStamp, eventCode, obcEntry.getGpsLatitude(), obcEntry.getGpsLongitude(),
                obcEntry.getJurisdiction(), obcEntry.getSerialNumber(), obcEntry.getOdometer(), getMalfunctionCodeFromDiagnosticCode(obcEntry.getCode()),
                obcEntry.getSubCode(), 0, obcEntry.getTotalEngineHours(), obcEntry.getEventNumber());

        // Entries left to the relay are remembered so that processAcknowledgements can check the
        // host for copies the relay already delivered.
        if(!isHostSent)
        {
            mHostDuplicateCheckerList.add(logEntry);
        }
        driverLog.addDriverLogEntry(logEntry, isHostSent ? 6 : 7);
    }//End createMalfunctionDriverLogEntry(...)

    /**
     * Notify DiagnosticMalfunctionProcessor that there is a co-driver logged in the device.
     */
    public void setCoDriverLoggedIn(boolean isCoDriverLoggedIn)
    {
        this.isCoDriverLoggedIn = isCoDriverLoggedIn;
    }

    private DiagnosticMalfunctionState getNewDiagnosticMalfunctionState(DiagnosticMalfunctionObcEntry obcEntry, DTDateTime timestamp)
    {
        // With a null timestamp the entry's own time is used, so diagnostic state takes the OBC
        // event time while malfunction state takes the calculated malfunction time.
        return new DiagnosticMalfunctionState(obcEntry.getStatus(), (timestamp==null ? obcEntry.getDateTime() : timestamp), obcEntry.getSubCode(), 0);
    }

    private int getMalfunctionCodeFromDiagnosticCode(int status)
    {
        switch(status)
        {
            case 1:
                return 76;
            case 82:
                return 82;
            case 49:
                return 80;
            case 50:
                return 69;
        }
        // unknown diagnostic codes map to 0
        Logger.get().w(LOG_TAG, "getMalfunctionCodeFromDiagnosticCode(): unknown diagnostic code");
        return 0;
    }



}//End DiagnosticMalfunctionProcessor.java
