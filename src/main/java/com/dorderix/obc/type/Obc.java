package com.dorderix.obc.type;

import com.dorderix.busevents.contract.application.DriverAssociationChanged;
import com.dorderix.busevents.contract.application.UdpDiscovered;
import com.dorderix.busevents.contract.application.UvaDiscovered;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.command.command.AcknowledgeUdpEventsCommand;
import com.dorderix.obc.command.command.AllDiagnosticMalfunctionEventsCommand;
import com.dorderix.obc.command.command.AllEventsCommand;
import com.dorderix.obc.command.command.AvlAndEventsCommand;
import com.dorderix.obc.command.command.ConnectCommand;
import com.dorderix.obc.command.command.CreateBlackBoxExceptionObcEvent;
import com.dorderix.obc.command.command.CreateEventCommand;
import com.dorderix.obc.command.command.DisconnectCommand;
import com.dorderix.obc.command.command.DownloadFileCommand;
import com.dorderix.obc.command.command.DriverAssociationCommand;
import com.dorderix.obc.command.command.GetDriverAssociationCommand;
import com.dorderix.obc.command.command.InfoCommand;
import com.dorderix.obc.command.command.IntermediateLogCommand;
import com.dorderix.obc.command.command.SendGpsCommand;
import com.dorderix.obc.command.command.SimpleUvaEventsAcknowledgementCommand;
import com.dorderix.obc.command.command.SpecificUvaEventsAcknowledgementCommand;
import com.dorderix.obc.command.command.StopObcEventCommand;
import com.dorderix.obc.command.command.SwapCommand;
import com.dorderix.obc.command.command.UdpEventsCommand;
import com.dorderix.obc.command.command.UploadConfigCommand;
import com.dorderix.obc.command.command.UploadFileCommand;
import com.dorderix.obc.command.command.UvaEventsCommand;
import com.dorderix.obc.command.response.AllDiagnosticMalfunctionEventsResponse;
import com.dorderix.obc.command.response.AllEventsResponse;
import com.dorderix.obc.command.response.AvlAndEventsResponse;
import com.dorderix.obc.command.response.DriverAssociationResponse;
import com.dorderix.obc.command.response.GetDriverAssociationResponse;
import com.dorderix.obc.command.response.InfoResponse;
import com.dorderix.obc.command.response.UdpEventsResponse;
import com.dorderix.obc.command.response.UvaEventsResponse;
import com.dorderix.obc.contract.ObcAuthenticationException;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.obc.contract.command.response.IObcDownloadFileResponse;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.obc.contract.command.response.IObcResponse;
import com.dorderix.obc.contract.command.response.IObcSimpleResponse;
import com.dorderix.obc.contract.communication.ICommunicationChannel;
import com.dorderix.obc.contract.entry.AvlsObcEntry;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.entry.IntermediateLogObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.obc.contract.rt2.command.IBaseRT2Command;
import com.dorderix.obc.contract.type.AvlDiagnosticData;
import com.dorderix.obc.contract.type.EventsRetrievalResult;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.obc.rt2.command.BaseRT2Command;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract implementation of the Onboard Computer (OBC).
 */
public abstract class Obc implements IObc
{
    /** Log tag used for this class. */
    private static final String LOG_TAG = Obc.class.getSimpleName();

    /** Maximum default retry count. */
    private static final int MAX_RETRY_COUNT = 3;

    /** Maximum default connect count. */
    private static final int MAX_CONNECT_COUNT = 3;

    /** Number of events the OBC is expected to process per second. */
    private static final int NUMBER_OF_EVENTS_PER_PAUSE_INTERVAL = 25;

    /** Pub/Sub Interface. */
    private static final IPubSub mPubSub = Container.getInstance().resolve(IPubSub.class);

    /** This is used to make sure only one thread at a time is communicating with
     * the OBC.
     */
    private final Semaphore mMutex = new Semaphore(1);

    /** This keeps a track of the last time any command was executed against this OBC.
     *  It is used to determine if a keep alive command should be sent.
     */
    private final AtomicLong mLastCommandTimeMs = new AtomicLong(0);
    
    /** Stores Diagnostic Metrics for the last successful AVL request. */
    private AvlDiagnosticData mAvlDiagnosticData = null;
    
    /**
     * The time the OBC will become ready to process the next events.
     * This value is used to determine if a pause is needed because processing of events by OBC
     * (not apps runtime) is still in progress.
     */
    private DTDateTime mObcReadyTimeForUvaUdp = DTDateTime.now();

    /**
     * Acknowledges assigned events from the OBC.
     *
     * @param numberOfEvents Number of events being acknowledged.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean acknowledgeAssignedUvaEvents(int numberOfEvents)
    {
        boolean status = false;
        boolean succeeded = false;

        // Stamps the last command time and counts the attempt before the try block, so finalize
        // always records its outcome.
        initialize();

        try
        {
            ICommunicationChannel commChannel = getCommunicationChannel();
            SimpleUvaEventsAcknowledgementCommand cmd = new SimpleUvaEventsAcknowledgementCommand(numberOfEvents);
            int retryCount = 0;

            // Send the command to the OBC device
            while (!succeeded && retryCount < getRetryCount())
            {
                Logger.get().i(LOG_TAG, String.format(Locale.US, "acknowledgeAssignedUvaEvents(): ack %1$d events to the OBC", numberOfEvents));
                IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);
                int responseCode = resp.getResponseCode();
                succeeded = responseCode == 0;
                ++retryCount;
                // Each attempt resets the keep-alive timer even when the attempt fails.
                refreshLastCommandTime();
            }

            status = succeeded;
        }
        finally
        {
            finalize(status);
        }

        return status;
    }
    
    /**
     * Acknowledges unassigned events from the OBC. If list size exceeds max that can be processed, it 
     * will be split into several command requests 
     *
     * @param uvaUdpStatusList The event statuses.
     * @param uvaType The UVA type passed with this ack
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean sendSpecificUnassignedEventsAcknowledgement(List<UnassignedEntryStatus> uvaUdpStatusList, int uvaType)
    {
        boolean status = false;
        PerformanceTimer totalProcessingTime = new PerformanceTimer();
        totalProcessingTime.start();

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();

            // sort the event statuses before sending them
            Collections.sort(uvaUdpStatusList);

            int totalListSize = uvaUdpStatusList.size();
            Logger.get().d(LOG_TAG, String.format(Locale.US, "acknowledgeUnassignedUvaEvents(): totalListSize=%1$d", totalListSize));

            int fromIndex = 0;
            while (fromIndex < totalListSize)
            {
                // each event status takes 5 bytes and one command carries at most 4095 bytes
                int numberToSend = totalListSize - fromIndex;
                // Chunks are capped at 819 statuses because 819 * 5 = 4095 bytes fills one command
                // exactly. For example, 2000 statuses go out as chunks of 819, 819 and 362.
                if (numberToSend * 5 > 4095)
                {
                    numberToSend = 819;
                }
                int toIndex = fromIndex + numberToSend;
                // subList is a view over the sorted list, so the caller's list must not be changed
                // structurally while the command uses it.
                List<UnassignedEntryStatus> uvaStatusSubList = uvaUdpStatusList.subList(fromIndex, toIndex);

                String logString = String.format(Locale.US, "acknowledgeUnassignedUvaEvents(): numberToSend=%1$d, fromIndex=%2$d, toIndex=%3$d, uvaStatusSubList.size=%4$d",
                        numberToSend, fromIndex, toIndex, uvaStatusSubList.size());
                Logger.get().d(LOG_TAG, logString);

                if (numberToSend != uvaStatusSubList.size())
                {
                    Logger.get().e(LOG_TAG, "acknowledgeUnassignedUvaEvents(): numberToSend != uvaStatusSubList.size()");
                }

                SpecificUvaEventsAcknowledgementCommand cmd = new SpecificUvaEventsAcknowledgementCommand(uvaStatusSubList, uvaType);

                status = false;

                // Waits out the processing time booked by the previous chunk, or by an earlier
                // acknowledgement call, before the OBC gets more events.
                pauseProcessingIfNeeded();

                int retryCount = 0;

                // Send the command to the OBC device
                while (!status && retryCount < getRetryCount())
                {
                    PerformanceTimer timer = new PerformanceTimer();
                    timer.start();

                    Logger.get().i(LOG_TAG, String.format(Locale.US, "acknowledgeUnassignedUvaEvents(): ack %1$d events to the OBC, retryCount=%2$d", uvaStatusSubList.size(), retryCount));
                    IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);
                    int responseCode = resp.getResponseCode();
                    status = responseCode == 0;
                    ++retryCount;
                    refreshLastCommandTime();
                    String infoString = String.format(Locale.US, "acknowledgeUnassignedUvaEvents(): command took %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart());
                    Logger.get().d(LOG_TAG, infoString);
                } // end of - Send command to the OBC device

                if (status)
                {
                    String infoString = String.format(Locale.US, "acknowledgeUnassignedUvaEvents(): acknowledged %1$d UVA events", numberToSend);
                    Logger.get().d(LOG_TAG, infoString);
                    // Books the OBC's processing time for this chunk so the next chunk, or the
                    // next acknowledgement call, pauses first.
                    setObcReadyTimeForUvaUdp(numberToSend);
                    // The index only moves forward after a chunk succeeds. A chunk that fails
                    // every retry stops the loop, so later chunks are never sent and false is
                    // returned.
                    fromIndex = toIndex;
                }
                else
                {
                    Logger.get().w(LOG_TAG, "acknowledgeUnassignedUvaEvents(): Error processing events");
                    break;
                }
            }
        }
        finally
        {
            finalize(status);
        }

        String infoString = String.format(Locale.US, "acknowledgeUnassignedUvaEvents(): Total processing time: %1$.6f seconds", totalProcessingTime.getElapsedTimeAtThisPointFromStart());
        Logger.get().d(LOG_TAG, infoString);

        return status;
    }

    /**
     * Acknowledges UDP events from the OBC. If list size exceeds max that can be processed, it
     * will be split into several command requests
     *
     * @param uvaUdpStatusList The event statuses.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean acknowledgeUdpEvents(List<UnassignedEntryStatus> uvaUdpStatusList)
    {
        boolean status = false;
        PerformanceTimer totalProcessingTime = new PerformanceTimer();
        totalProcessingTime.start();

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();

            // sort the event statuses before sending them
            Collections.sort(uvaUdpStatusList);

            int totalListSize = uvaUdpStatusList.size();
            Logger.get().d(LOG_TAG, String.format(Locale.US, "acknowledgeUdpEvents(): totalListSize=%1$d", totalListSize));

            int fromIndex = 0;
            while (fromIndex < totalListSize)
            {
                // each event status takes 5 bytes and one command carries at most 4095 bytes
                int numberToSend = totalListSize - fromIndex;
                // Chunks are capped at 819 statuses because 819 * 5 = 4095 bytes fills one command
                // exactly. For example, 1000 statuses go out as chunks of 819 and 181.
                if (numberToSend * 5 > 4095)
                {
                    numberToSend = 819;
                }
                int toIndex = fromIndex + numberToSend;
                List<UnassignedEntryStatus> uvaStatusSubList = uvaUdpStatusList.subList(fromIndex, toIndex);

                String logString = String.format(Locale.US, "acknowledgeUdpEvents(): numberToSend=%1$d, fromIndex=%2$d, toIndex=%3$d, uvaStatusSubList.size=%4$d",
                        numberToSend, fromIndex, toIndex, uvaStatusSubList.size());
                Logger.get().d(LOG_TAG, logString);

                if (numberToSend != uvaStatusSubList.size())
                {
                    Logger.get().e(LOG_TAG, "acknowledgeUdpEvents(): numberToSend != uvaStatusSubList.size()");
                }

                AcknowledgeUdpEventsCommand cmd = new AcknowledgeUdpEventsCommand(uvaStatusSubList);

                status = false;

                // Waits out the processing time booked by the previous acknowledgement before
                // sending this chunk.
                pauseProcessingIfNeeded();

                int retryCount = 0;

                // Send the command to the OBC device
                while (!status && retryCount < getRetryCount())
                {
                    PerformanceTimer timer = new PerformanceTimer();
                    timer.start();

                    Logger.get().i(LOG_TAG, String.format(Locale.US, "acknowledgeUdpEvents(): ack %1$d events to the OBC, retryCount=%2$d", uvaStatusSubList.size(), retryCount));
                    IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);
                    int responseCode = resp.getResponseCode();
                    status = responseCode == 0;
                    ++retryCount;
                    refreshLastCommandTime();
                    String infoString = String.format(Locale.US, "acknowledgeUdpEvents(): command took %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart());
                    Logger.get().d(LOG_TAG, infoString);
                } // end of - Send command to the OBC device

                if (status)
                {
                    String infoString = String.format(Locale.US, "acknowledgeUdpEvents(): acknowledged %1$d UVA events", numberToSend);
                    Logger.get().d(LOG_TAG, infoString);
                    // Books the OBC's processing time for this chunk before the next chunk goes
                    // out.
                    setObcReadyTimeForUvaUdp(numberToSend);
                    fromIndex = toIndex;
                }
                else
                {
                    Logger.get().w(LOG_TAG, "acknowledgeUdpEvents(): Error processing events");
                    break;
                }
            }
        }
        finally
        {
            finalize(status);
        }

        String infoString = String.format(Locale.US, "acknowledgeUdpEvents(): Total processing time: %1$.6f seconds", totalProcessingTime.getElapsedTimeAtThisPointFromStart());
        Logger.get().d(LOG_TAG, infoString);

        return status;
    }


    /**
     * Authenticates the user.
     *
     * @throws ObcAuthenticationException for authentication errors
     */
    public void authenticate() throws ObcAuthenticationException {}

    /**
     * Cleans up this class.
     */
    public void cleanup() {}

    /**
     * Connects to the OBC device.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean connect() 
    {
    	boolean status = false;

        ICommunicationChannel commChannel = getCommunicationChannel();
        // Holds the channel's own lock so that connect and disconnect cannot interleave on the
        // same channel.
        synchronized (commChannel.getLockObject()) 
        {
            Logger.get().d(LOG_TAG, "Obc.connect() called.");

            try
            {
                initialize();

                // Send the command
                ConnectCommand cmd = new ConnectCommand();
                int responseCode = commChannel.sendSimpleCommand(cmd).getResponseCode();
                status = responseCode == 0;
            }
            finally
            {
                finalize(status);
                if (!status)
                {
                    // A failed connect closes the channel so the next attempt starts from a closed
                    // state.
                    commChannel.disconnect(true);
                }
                // Continuous mode follows the connect result and is cleared on failure.
                commChannel.setIsInContinuousMode(status);
            }
            return status;
        }
    }

    /**
     * Creates a specific OBC event to be stored in the event queue.
     * @param eventId The event ID.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean createObcEvent(int eventId)
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            CreateEventCommand cmd = new CreateEventCommand(eventId);
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        return status;
    }

    /**
     * Creates a specific OBC event, retrying the command when sending fails.
     *
     * @param eventId The event ID.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean createObcEventWithRetry(int eventId)
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            CreateEventCommand cmd = new CreateEventCommand(eventId);
            int retryCount = 0;

            // Do-while sends at least once even if a subclass returns a retry count of 0 or less.
            do
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US, "createObcEventWithRetry(): send create event %1$d command to the OBC. attempt %2$d", eventId, retryCount + 1));

                IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);
                status = resp.getResponseCode() == 0;
                refreshLastCommandTime();

                // A failed attempt waits 2 seconds, including after the last attempt, so a total
                // failure takes about getRetryCount() * 2 seconds plus send time.
                if (!status)
                {
                    Logger.get().d(LOG_TAG, "createObcEventWithRetry(): send failed");
                    GenUtils.pause(2000);
                }

                ++retryCount;

                if (status)
                {
                    break;
                }
            }
            while (retryCount < getRetryCount());
        }
        finally
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "createObcEventWithRetry(): send create event %1$d command %2$s", eventId, !status? "FAILED" : "success"));
            finalize(status);
        }

        return status;
    }

    /**
     * Creates an OBC Panic Button BlackBoxException.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean createPanicBlackBoxExceptionObcEvent()
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            // The numeric argument selects which kind of black box exception is created; the
            // panic, manual and work alone methods differ only in this value.
            CreateBlackBoxExceptionObcEvent cmd = new CreateBlackBoxExceptionObcEvent(17);
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        return status;
    }

    /**
     * Creates an OBC Manual BlackBoxException.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean createManualBlackBoxExceptionObcEvent()
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            CreateBlackBoxExceptionObcEvent cmd = new CreateBlackBoxExceptionObcEvent(18);
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        return status;
    }

    /**
     * Creates an OBC Work Alone BlackBoxException.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean createWorkAloneBlackBoxExceptionObcEvent()
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            CreateBlackBoxExceptionObcEvent cmd = new CreateBlackBoxExceptionObcEvent(19);
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        return status;
    }

    /**
     * Disconnects from the on board computer.
     */
    public boolean disconnect()
    {
    	boolean status = false;

        ICommunicationChannel commChannel = getCommunicationChannel();
        synchronized (commChannel.getLockObject()) 
        {
            Logger.get().z(LOG_TAG, "Obc.disconnect() called.");

            // A channel that is already closed needs no disconnect command. Continuous mode is
            // still cleared and true is returned.
            if (!commChannel.isOpen())
            {
                commChannel.setIsInContinuousMode(false);
                return true;
            }

            try
            {
                initialize();

                // Send the command
                DisconnectCommand cmd = new DisconnectCommand();
                int responseCode = commChannel.sendSimpleCommand(cmd).getResponseCode();
                status = responseCode == 0;
            }
            finally
            {
                finalize(status);
                // The channel is closed and continuous mode cleared whether or not the OBC
                // accepted the disconnect command.
                commChannel.disconnect(true);
                commChannel.setIsInContinuousMode(false);
            }
            return status;
        }
    }

    /**
     * Returns the number of connection attempts that can be made.
     * @return The connect count.
     */
    public int getConnectCount() 
    {
        return MAX_CONNECT_COUNT;
    }

    /**
     * Returns the device ID.
     * @return The ID of the device.
     */
    public abstract String getDeviceId();

    /**
     * Returns the default number of retries that can be made before failing a command.
     * @return The retry count.
     */
    public int getRetryCount() 
    {
        return MAX_RETRY_COUNT;
    }

    /**
     * Determines if the communication channel is accessible.
     * @return True if the the communication channel is accessible. Otherwise, false.
     */
    public boolean isCommunicationAccessible()
    {
    	// always accessible unless overridden
    	return true;
    }

    /**
     * By default, all OBC types support continuous mode.
     * @return True.
     */
    public boolean isContinuousModeSupported()
    {
        return true;
    }

    /**
     * Always returns true, meaning the communication channel is in continuous mode.
     * @return True if the communication channel is in continuous mode. Otherwise, false.
     */
    public boolean isInContinuousMode()
    {
        return true;
    }

    /**
     * Returns an indication of Yes if the last authentication reported that the Internet is accessible.
     * @return True.
     */
    public boolean lastAuthenticationReportedInternet()
    {
        return true;
    }

    /**
     * Marks the driver association on the OBC.
     *
     * @param isAssociated True if the assocation is set. Otherwise, false.
     * @return 0 if the operation is successful. Otherwise, -1.
     */
    public int setDriverAssociation(boolean isAssociated)
    {
        Logger.get().z(LOG_TAG, "setDriverAssociation(): association " + isAssociated + " called");

        boolean succeeded = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();

            // The association time comes from the linked OBC held by the application, not from
            // this instance, and may be null.
            DTDateTime associationTime = VehicleApplication.getLinkedObc().getAssociationTime();

            DriverAssociationCommand cmd = new DriverAssociationCommand(
                    isAssociated ? 1 : 0,
                    associationTime);

            DriverAssociationResponse resp = null;
            int retryCount = 0;

            // Send the command to the OBC device
            do
            {
                Logger.get().i(LOG_TAG, String.format(Locale.US,
                        "setDriverAssociation(): send association=%1$b and association time %2$s to the OBC. attempt %3$d",
                        isAssociated,
                        associationTime != null ? associationTime.toString() : "null",
                        retryCount + 1));

                IObcSimpleResponse simpleResp = commChannel.sendSimpleCommand(cmd);
                refreshLastCommandTime();

                try
                {
                    // A response of another type throws ClassCastException here, and resp then
                    // keeps its value from the previous attempt, which is null on the first
                    // attempt.
                    resp = (DriverAssociationResponse) simpleResp;
                }
                catch (Exception e)
                {
                    // a response of another type counts as a failed attempt
                }

                // retry on a missing or failed response
                succeeded = resp != null && !resp.isError();
                if (succeeded)
                {
                    // If the user is associating with a UVA discovered or already present relay, post the feedback
                    if (isAssociated && resp.isUvaPresent())
                    {
                        DTDateTime dvirUvaDiscoveredTime = DTDateTime.now();
                        mPubSub.post(new UvaDiscovered(dvirUvaDiscoveredTime));

                        Logger.get().i(LOG_TAG, "setDriverAssociation(): UVA Discovered event raised @ " + dvirUvaDiscoveredTime.toUniversalString());
                    }

                    // If the user is associating with a UDP discovered, already present or not ready relay, post the feedback
                    if (isAssociated && (resp.isUdpPresent() || resp.isRelayNotReady()))
                    {
                        DTDateTime dvirUvaDiscoveredTime = DTDateTime.now();
                        mPubSub.post(new UdpDiscovered(dvirUvaDiscoveredTime));
                        Logger.get().i(LOG_TAG, String.format("setDriverAssociation(): UDP Discovered event raised @%1$s (UDP=%2$b, NotReady=%3$b)",
                                DTDateTime.now().toUniversalString(), resp.isUdpPresent(), resp.isRelayNotReady()));
                    }
                    else
                    {
                        DiagnosticMalfunctionMonitorThread.getInstance().onUdpCommandSuccessful();
                    }
                }
                else
                {
                    Logger.get().e(LOG_TAG, "setDriverAssociation(): send failed");
                    // Pauses 2 seconds before the next attempt, and also after the last failed
                    // attempt.
                    GenUtils.pause(2000);
                }

                ++retryCount;
            }
            while (!succeeded && retryCount < getRetryCount());
        }
        finally
        {
            Logger.get().z(LOG_TAG,
                    String.format("setDriverAssociation(): driver %1$s %2$s",
                            isAssociated ? "association" : "disassociation",
                            !succeeded ? "FAILED" : "success"));
            // The association change is posted whether or not the OBC accepted it. Listeners that
            // need the result must check the return value.
            mPubSub.post(new DriverAssociationChanged(isAssociated));
            finalize(succeeded);
        }

        // Returns 0 on success and -1 on failure, not a boolean.
        return succeeded ? 0 : -1;
    }
    /** Returns the device information.
     * @return the OBC device information.
     */
    public InfoObcEntry getInfo() 
    {
    	PerformanceTimer totalProcessingTime = new PerformanceTimer();
        boolean status = false;
        InfoObcEntry info = null;

        try
        {
            totalProcessingTime.start();

            initialize();

            // Send the command.
            Logger.get().z(LOG_TAG, "Obc.getInfo() command called.");
            ICommunicationChannel commChannel = getCommunicationChannel();
            InfoCommand cmd = new InfoCommand();
            IObcResponse resp = commChannel.sendExtendedCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
            if (status)
            {
                InfoResponse infoResp = (InfoResponse)resp;
                info = infoResp.getInfo();
            }
        }
        finally
        {
            finalize(status);
            String infoString = String.format(Locale.US, "getInfo(): Total processing time: %1$.6f seconds", totalProcessingTime.getElapsedTimeAtThisPointFromStart());
            Logger.get().z(LOG_TAG, infoString);
        }
        return info;
    }

    /**
     * Retrieves the intermediate Log.
     * @return The intermediate Log.
     */
    public IntermediateLogObcEntry getIntermediateLog(DTDateTime lastReceivedEventDate) 
    {
        PerformanceTimer timer = new PerformanceTimer();
        boolean status = false;
        IntermediateLogObcEntry log = null;

        try
        {
            timer.start();

            initialize();

            // Send the command.
            Logger.get().v(LOG_TAG, "Obc.getIntermediateLog() command called.");
            ICommunicationChannel commChannel = getCommunicationChannel();
            IntermediateLogCommand cmd = new IntermediateLogCommand(lastReceivedEventDate);
            IObcResponse resp = commChannel.sendExtendedCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
            if (status)
            {
                log = new IntermediateLogObcEntry(resp.getResponsePayload());
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "getIntermediateLog(): Exception - ", e);
        }
        finally
        {
            finalize(status);
            String infoString = String.format(Locale.US, "getIntermediateLog(): Total processing time: %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart());
            Logger.get().v(LOG_TAG, infoString);
        }
        return log;
    }

    /**
     * Retrieve RT2 device information
     * @return RT2 device information
     */
    public String[] retrieveRT2DeviceInfo()
    {
        PerformanceTimer timer = new PerformanceTimer();
        boolean status = false;

        try
        {
            timer.start();

            initialize();

            // Send the command.
            IBaseRT2Command baseRt2Command = new BaseRT2Command(this, 1);
            status = baseRt2Command.sendCommand();

            if (status)
            {
                // The finally block still runs after this return, so statistics and timing are
                // recorded on every path.
                return baseRt2Command.getDeviceInfo();
            }
            else
            {
                return null;
            }
        }
        finally
        {
            finalize(status);
            String infoString = String.format(Locale.US, "getInfo(): Total processing time: %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart());
            Logger.get().z(LOG_TAG, infoString);
        }
    }

    /**
     * Returns current driver association state
     * @return the driver association state
     */
    public int getCurrentDriverAssociationState()
    {
        boolean status = false;
        int state = -1;

        try
        {
            initialize();

            // Send the command to OBC device.
            ICommunicationChannel commChannel = getCommunicationChannel();
            GetDriverAssociationCommand cmd = new GetDriverAssociationCommand();
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();

            // A nonzero response leaves the state at -1, and -1 also counts as failure in the
            // statistics.
            if (responseCode == 0)
            {
                GetDriverAssociationResponse gdaResp = (GetDriverAssociationResponse)resp;
                state = gdaResp.getDriverAssociationState();
            }

            Logger.get().i(LOG_TAG,
                    String.format(Locale.US, "getCurrentDriverAssociationState(): retrieved association state: %d",
                            state));
            status = state != -1;
        }
        finally
        {
            finalize(status);
        }

        return state;
    }

    /**
     * Signals that an OBC swap is taking place.
     *
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean obcSwap()
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            SwapCommand cmd = new SwapCommand();
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        return status;
    }
    
    /** Retrieves all of the OBC diagnostic malfunction events.
     * @return All of the OBC diagnostic malfunction events, or null if the request failed.
     */
    public List<BaseObcEntry> retrieveAllDiagnosticMalfunctionEvents(int maxEvents)
    {
        EventsRetrievalResult result = retrieveAllDiagnosticMalfunctionEventsResult(maxEvents);
        // Anything other than COMPLETE returns null, including a usable partial prefix. Callers
        // that can use partial data should call the Result variant.
        return (result.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE) ? result.getEvents() : null;
    }

    /** Retrieves all of the OBC diagnostic malfunction events including structured metadata. */
    public EventsRetrievalResult retrieveAllDiagnosticMalfunctionEventsResult(int maxEvents)
    {
        EventsRetrievalResult.Outcome outcome = EventsRetrievalResult.Outcome.FAILED;
        List<BaseObcEntry> result = Collections.emptyList();
        int declaredCount = 0;
        int readCount = 0;
        int failedEventIndex = 0;
        int acknowledgedCount = 0;
        boolean acknowledgementSent = false;

        // Called outside the try block, so finalize only runs once the command has actually
        // started.
        initialize();
        try
        {
            Logger.get().v(LOG_TAG, "retrieveAllDiagnosticMalfunctionEventsResult() command called.");

            ICommunicationChannel commChannel = getCommunicationChannel();
            AllDiagnosticMalfunctionEventsCommand cmd = new AllDiagnosticMalfunctionEventsCommand(maxEvents);
            // Waits up to 5000 ms for the event stream. The counters below are copied before the
            // response code is checked, so they describe even failed reads.
            IObcEventsResponse resp = commChannel.sendEventsCommand(cmd, 5000);

            declaredCount = resp.getDeclaredCount();
            readCount = resp.getReadCount();
            failedEventIndex = resp.getFailedEventIndex();
            acknowledgedCount = resp.getAcknowledgedCount();
            acknowledgementSent = resp.isAcknowledgementSent();

            int responseCode = resp.getResponseCode();

            boolean status = responseCode == 0;

            if (status)
            {
                AllDiagnosticMalfunctionEventsResponse allDiagnosticMalfunctionEventsResponse = (AllDiagnosticMalfunctionEventsResponse)resp;
                result = allDiagnosticMalfunctionEventsResponse.getAllDiagnosticMalfunctionEvents();
            }

            if (status && !resp.isTransportFailure() && result != null)
            {
                outcome = EventsRetrievalResult.Outcome.COMPLETE;
            }
            else if (status && resp.isTransportFailure() && resp.isPartialPrefixUsable() && result != null)
            {
                outcome = EventsRetrievalResult.Outcome.PARTIAL_PREFIX;
            }
            else
            {
                // Failed reads return an empty list rather than null, so the result's events are
                // never null.
                result = Collections.emptyList();
            }
        }
        finally
        {
            // Only COMPLETE counts as a successful communication; PARTIAL_PREFIX is counted as a
            // failure.
            finalize(outcome == EventsRetrievalResult.Outcome.COMPLETE);
        }

        return new EventsRetrievalResult(
                outcome,
                EventsRetrievalResult.RequestMode.DIAGNOSTIC_MALFUNCTION_ALL,
                result,
                declaredCount,
                readCount,
                failedEventIndex,
                acknowledgedCount,
                acknowledgementSent);
    }

    /** Retrieves all of the unsent OBC events.
     * @return All of the unsent OBC events, or null if the request failed.
     */
    public List<BaseObcEntry> retrieveAllEvents(int maxEvents)
    {
        EventsRetrievalResult result = retrieveAllEventsResult(maxEvents);
        // Anything other than COMPLETE returns null, including a usable partial prefix.
        return (result.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE) ? result.getEvents() : null;
    }

    /** Retrieves unsent events with structured retrieval metadata. */
    public EventsRetrievalResult retrieveAllEventsResult(int maxEvents)
    {
        EventsRetrievalResult.Outcome outcome = EventsRetrievalResult.Outcome.FAILED;
        List<BaseObcEntry> result = Collections.emptyList();
        int declaredCount = 0;
        int readCount = 0;
        int failedEventIndex = 0;
        int acknowledgedCount = 0;
        boolean acknowledgementSent = false;

        initialize();
        try
        {
            ICommunicationChannel commChannel = getCommunicationChannel();
            AllEventsCommand cmd = new AllEventsCommand(maxEvents);
            // Waits up to 5000 ms for the event stream. The counters are copied before the
            // response code is checked.
            IObcEventsResponse resp = commChannel.sendEventsCommand(cmd, 5000);

            declaredCount = resp.getDeclaredCount();
            readCount = resp.getReadCount();
            failedEventIndex = resp.getFailedEventIndex();
            acknowledgedCount = resp.getAcknowledgedCount();
            acknowledgementSent = resp.isAcknowledgementSent();

            int responseCode = resp.getResponseCode();

            boolean status = responseCode == 0;

            if (status)
            {
                AllEventsResponse allEventsResponse = (AllEventsResponse)resp;
                result = allEventsResponse.getAllEvents();
            }

            if (status && !resp.isTransportFailure() && result != null)
            {
                outcome = EventsRetrievalResult.Outcome.COMPLETE;
            }
            else if (status && resp.isTransportFailure() && resp.isPartialPrefixUsable() && result != null)
            {
                outcome = EventsRetrievalResult.Outcome.PARTIAL_PREFIX;
            }
            else
            {
                result = Collections.emptyList();
            }
        }
        finally
        {
            // A partial prefix is counted as a failed communication.
            finalize(outcome == EventsRetrievalResult.Outcome.COMPLETE);
        }

        return new EventsRetrievalResult(
                outcome,
                EventsRetrievalResult.RequestMode.UNSENT_ALL,
                result,
                declaredCount,
                readCount,
                failedEventIndex,
                acknowledgedCount,
                acknowledgementSent);
    }

    /** Retrieves only the current AVL. */
    public AvlData retrieveCurrentAvl()
    {
        // The current AVL is taken from the response to an AvlAndEvents command.
        PerformanceTimer pt = new PerformanceTimer();
        boolean status = false;
        AvlData avl = null;
        AvlData receivedAvl = null;

        initialize();

        try
        {
            Logger.get().d(LOG_TAG, "retrieveCurrentAvl() called.");

            pt.start();

            ICommunicationChannel commChannel = getCommunicationChannel();
            AvlAndEventsCommand cmd = new AvlAndEventsCommand();
            IObcEventsResponse resp = commChannel.sendEventsCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;

            if (status)
            {
                AvlAndEventsResponse avlAndEventsResponse = (AvlAndEventsResponse)resp;
                receivedAvl = avlAndEventsResponse.getAvl();
                // An AVL without a serial number is treated as a failed read, and null is
                // returned.
                status = receivedAvl != null && !StringUtils.isEmpty(receivedAvl.getSerialNo());
                if (status)
                {
                    avl = receivedAvl;
                }
            }
        }
        finally
        {
            // Diagnostic timing is stored only for a successful AVL. Any failure extends the AVL
            // error streak.
            if (status && receivedAvl != null)
            {
                double elapsedTime = pt.getElapsedTimeAtThisPointFromStart();
                DTDateTime mobileTime = DTDateTime.nowOnMobile();
                DTDateTime currentTime = DTDateTime.now();
                mAvlDiagnosticData = new AvlDiagnosticData(elapsedTime, receivedAvl.getDateTime(), mobileTime, currentTime);
                ConnectStats.incAvlOkStreaks();
            }
            else
            {
                ConnectStats.incAvlErrorStreaks();
            }

            finalize(status);
        }

        return avl;
    }
    
    /** Retrieves the current AVL, and all unsent events since and including the time specified. */
    public List<BaseObcEntry> retrieveCurrentAvlAndEvents()
    {
        PerformanceTimer pt = new PerformanceTimer();
        double elapsedTime = 0.0;
        DTDateTime mobileTime = null;
        DTDateTime currentTime = null;
        boolean status = false;
        List<BaseObcEntry> avlAndEvents = null;
        List<BaseObcEntry> entries = null;

        initialize();

        try
        {
            Logger.get().z(LOG_TAG, "retrieveCurrentAvlAndEvents() called.");

            pt.start();

            ICommunicationChannel commChannel = getCommunicationChannel();
            AvlAndEventsCommand cmd = new AvlAndEventsCommand();
            IObcEventsResponse resp = commChannel.sendEventsCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;

            if (status)
            {
                AvlAndEventsResponse avlAndEventsResponse = (AvlAndEventsResponse)resp;
                entries = avlAndEventsResponse.getAvlAndEvents();
                // The timings are taken as soon as the response is parsed, before the finally
                // block runs.
                elapsedTime = pt.getElapsedTimeAtThisPointFromStart();
                mobileTime = DTDateTime.nowOnMobile();
                currentTime = DTDateTime.now();
                // An empty entry list counts as a failure and null is returned, never an empty
                // list.
                status = (entries != null && entries.size() > 0);

                if (status)
                {
                    avlAndEvents = entries;
                }
            }
        }
        finally
        {
            if (status && entries != null)
            {
                // Diagnostic data uses the first AVL entry found. If the list has no AVL entry,
                // the previous diagnostic data is kept while the success streak still grows.
                for (BaseObcEntry each : entries)
                {
                    if (each instanceof AvlsObcEntry)
                    {
                        AvlsObcEntry avl = (AvlsObcEntry) each;

                        mAvlDiagnosticData = new AvlDiagnosticData(elapsedTime, avl.getDateTime(), mobileTime, currentTime);
                        break;
                    }
                }

                ConnectStats.incAvlOkStreaks();
            }
            else
            {
                ConnectStats.incAvlErrorStreaks();
            }

            finalize(status);
        }

        return avlAndEvents;
    }
    
    /** Retrieves all of the OBC UVA events.
     * @param onlyUnhandledEvents - True if only unhandled events are being sought. Otherwise all events are sought.
     * @return All of the OBC UVA events, or null if the request failed.
     */
    public List<BaseObcEntry> retrieveUvaEvents(boolean onlyUnhandledEvents, int maxEvents)
    {
        EventsRetrievalResult result = retrieveUvaEventsResult(onlyUnhandledEvents, maxEvents);
        // Anything other than COMPLETE returns null.
        return (result.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE) ? result.getEvents() : null;
    }

    /** Retrieves UVA events with structured retrieval metadata. */
    public EventsRetrievalResult retrieveUvaEventsResult(boolean onlyUnhandledEvents, int maxEvents)
    {
        Logger.get().z(LOG_TAG, String.format("retrieveUvaEventsResult() called, unhandledUva=%1$s", onlyUnhandledEvents));

        EventsRetrievalResult.Outcome outcome = EventsRetrievalResult.Outcome.FAILED;
        List<BaseObcEntry> result = Collections.emptyList();
        int declaredCount = 0;
        int readCount = 0;
        int failedEventIndex = 0;
        int acknowledgedCount = 0;
        boolean acknowledgementSent = false;

        initialize();
        try
        {
            ICommunicationChannel commChannel = getCommunicationChannel();
            UvaEventsCommand cmd = new UvaEventsCommand(onlyUnhandledEvents, maxEvents);
            // Waits up to 5000 ms. The counters are copied even when the response failed.
            IObcEventsResponse resp = commChannel.sendEventsCommand(cmd, 5000);

            declaredCount = resp.getDeclaredCount();
            readCount = resp.getReadCount();
            failedEventIndex = resp.getFailedEventIndex();
            acknowledgedCount = resp.getAcknowledgedCount();
            acknowledgementSent = resp.isAcknowledgementSent();

            int responseCode = resp.getResponseCode();

            boolean status = responseCode == 0;

            if (status)
            {
                UvaEventsResponse uvaEventsResponse = (UvaEventsResponse)resp;
                result = uvaEventsResponse.getUvaEvents();
            }

            if (status && !resp.isTransportFailure() && result != null)
            {
                outcome = EventsRetrievalResult.Outcome.COMPLETE;
            }
            else if (status && resp.isTransportFailure() && resp.isPartialPrefixUsable() && result != null)
            {
                outcome = EventsRetrievalResult.Outcome.PARTIAL_PREFIX;
            }
            else
            {
                result = Collections.emptyList();
            }
        }
        finally
        {
            // A partial prefix is counted as a failed communication.
            finalize(outcome == EventsRetrievalResult.Outcome.COMPLETE);
        }

        return new EventsRetrievalResult(
                outcome,
                onlyUnhandledEvents ? EventsRetrievalResult.RequestMode.UVA_UNHANDLED : EventsRetrievalResult.RequestMode.UVA_HISTORIC,
                result,
                declaredCount,
                readCount,
                failedEventIndex,
                acknowledgedCount,
                acknowledgementSent);
    }

    /**
     * Retrieves all of the OBC UDP events.
     *
     * @param onlyUnhandledEvents - True if only unhandled events are being sought. Otherwise all events are sought.
     * @param maxEvents - The maximum number of events to retrieve
     * @return All of the OBC UDP events, or null if the request failed.
     */
    public List<BaseObcEntry> retrieveUdpEvents(boolean onlyUnhandledEvents, int maxEvents)
    {
        EventsRetrievalResult result = retrieveUdpEventsResult(onlyUnhandledEvents, maxEvents);
        // Anything other than COMPLETE returns null, including RELAY_BUSY.
        return (result.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE) ? result.getEvents() : null;
    }

    /** Retrieves UDP events with structured retrieval metadata. */
    public EventsRetrievalResult retrieveUdpEventsResult(boolean onlyUnhandledEvents, int maxEvents)
    {
        Logger.get().v(LOG_TAG, String.format("retrieveUdpEventsResult() called, onlyUnhandledEvents=%1$s", onlyUnhandledEvents));

        EventsRetrievalResult.Outcome outcome = EventsRetrievalResult.Outcome.FAILED;
        // Starts as null, unlike the other retrieval methods. The return statement converts null
        // to an empty list.
        List<BaseObcEntry> result = null;
        int declaredCount = 0;
        int readCount = 0;
        int failedEventIndex = 0;
        int acknowledgedCount = 0;
        boolean acknowledgementSent = false;

        initialize();
        try
        {
            ICommunicationChannel commChannel = getCommunicationChannel();
            UdpEventsCommand cmd = new UdpEventsCommand(onlyUnhandledEvents, maxEvents);
            IObcEventsResponse resp = commChannel.sendEventsCommand(cmd, 5000);

            int responseCode = resp.getResponseCode();
            declaredCount = resp.getDeclaredCount();
            readCount = resp.getReadCount();
            failedEventIndex = resp.getFailedEventIndex();
            acknowledgedCount = resp.getAcknowledgedCount();
            acknowledgementSent = resp.isAcknowledgementSent();

            // response code 4: relay GPS not ready
            if (responseCode == 4)
            {
                Logger.get().w(LOG_TAG, "retrieveUdpEventsResult(): UDP events cannot be retrieved, relay GPS initializing");
                outcome = EventsRetrievalResult.Outcome.RELAY_BUSY;
                result = null;
            }
            else if (responseCode == 0 && !resp.isTransportFailure())
            {
                UdpEventsResponse uvaUdpEventsResponse = (UdpEventsResponse)resp;
                result = uvaUdpEventsResponse.getUdpEvents();
                outcome = result != null
                        ? EventsRetrievalResult.Outcome.COMPLETE
                        : EventsRetrievalResult.Outcome.FAILED;
            }
            else if (responseCode == 0 && resp.isTransportFailure() && resp.isPartialPrefixUsable())
            {
                UdpEventsResponse uvaUdpEventsResponse = (UdpEventsResponse)resp;
                result = uvaUdpEventsResponse.getUdpEvents();
                outcome = result != null
                        ? EventsRetrievalResult.Outcome.PARTIAL_PREFIX
                        : EventsRetrievalResult.Outcome.FAILED;
            }
            else
            {
                outcome = EventsRetrievalResult.Outcome.FAILED;
            }
        }
        finally
        {
            // consider success when data received OR when relay is not ready
            finalize(outcome == EventsRetrievalResult.Outcome.COMPLETE
                    || outcome == EventsRetrievalResult.Outcome.RELAY_BUSY);
        }

        return new EventsRetrievalResult(
                outcome,
                onlyUnhandledEvents ? EventsRetrievalResult.RequestMode.UDP_UNHANDLED : EventsRetrievalResult.RequestMode.UDP_ALL,
                (result != null) ? result : Collections.emptyList(),
                declaredCount,
                readCount,
                failedEventIndex,
                acknowledgedCount,
                acknowledgementSent);
    }

    /**
     * Stops the current OBC event.
     *
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean stopObcEvent()
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            StopObcEventCommand cmd = new StopObcEventCommand();
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        return status;
    }

    /**
     * Upload the configuration information.
     * @param configInfo The configuration information.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean uploadConfig(String configInfo)
    {
        Logger.get().v(LOG_TAG, "uploadConfig() called");

        // An empty or null config counts as success without contacting the OBC or touching the
        // statistics.
        if (StringUtils.isEmpty(configInfo))
        {
            return true;
        }

        PerformanceTimer totalProcessingTime = new PerformanceTimer();
        boolean status = false;
        totalProcessingTime.start();

        int length = configInfo.length();
        int entryCount;

        try
        {
            // Drops one trailing separator so split does not treat it as ending an entry. For
            // example, "a;b;" becomes "a;b", which is length 3 with 2 entries.
            if (configInfo.endsWith(";"))
            {
                configInfo = configInfo.substring(0, length - 1);
                length = configInfo.length();
            }
            // The entry count and length sent to the OBC both describe the trimmed string.
            entryCount = configInfo.split(";").length;
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "uploadConfig(): Exception: " + e);
            return false;
        }

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            UploadConfigCommand cmd = new UploadConfigCommand(entryCount, length, configInfo);
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);
            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        String infoString = String.format(Locale.US, "uploadConfig(): Total processing time: %1$.6f seconds", totalProcessingTime.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, infoString);

        return status;
    }

    /**
     * Downloads the OBC file.
     * @param fileName The file name.
     * @return A byte array representing the file on the OBC.
     */
    public byte[] downloadFile(String fileName)
    {
        boolean status = false;
        byte[] result = null;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            DownloadFileCommand cmd = new DownloadFileCommand(fileName);
            IObcDownloadFileResponse resp = commChannel.sendDownloadFileCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
            if (status)
            {
                result = resp.getFilePayload();
                // A zero response code with no payload still counts as a failure.
                status = result != null;
            }
        }
        finally
        {
            finalize(status);
        }

        return result;
    }

    /**
     * Uploads a file to the OBC.
     * @param buffer The file buffer to upload.
     * @return True if the operation is successful. Otherwise, false.
     */
    public boolean uploadFile(int fileType, int postUploadInstructions, byte[] buffer)
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            UploadFileCommand cmd = new UploadFileCommand(fileType, postUploadInstructions, buffer);

            int responseCode = commChannel.sendUploadFileCommand(cmd).getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        return status;

    }

    /**
     * Sends an mobile GPS location to the OBC.
     * @param gpsLocation The mobile GPS location.
     * @return True if the operation is successful. Otherwise, false.
     */
	public boolean sendMobileGps(GpsLocation gpsLocation)
    {
        boolean status = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            SendGpsCommand cmd = new SendGpsCommand(gpsLocation);
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();

            status = responseCode == 0;
        }
        finally
        {
            finalize(status);
        }

        return status;
	}

	/**
	 * Gets the AvlDiagnosticData captured during the last AVL request.
	 * 
	 * @return The AvlDiagnosticData. May be null.
	 */
	public AvlDiagnosticData getAvlDiagnosticData()
	{
		return this.mAvlDiagnosticData;
	}

    /** Releases the lock. */
    public void releaseLock()
    {
        // Releases a permit without checking that this thread holds one. Calling this without a
        // matching successful waitForLock raises the permit count above one, which lets two
        // threads communicate at once.
        mMutex.release();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String s = elements[3].getClassName() + "#" + elements[3].getMethodName();
        String m = elements[4].getClassName() + "#" + elements[4].getMethodName();
    }

    /**
     * Acquires the communication lock. This ensures that only one thread at a time is communicating with
     * the OBC.
     */
    public abstract boolean waitForLock();

    /**
     * Acquires the communication lock. This ensures that only one thread at a time is communicating with
     * the OBC.
     *
     * @param duration How long to wait before giving up, in milliseconds.
     * @return True if the lock was acquired, and false if the waiting time elapsed before the lock was acquired.
     */
    public boolean waitForLock(long duration)
    {
        // A negative wait is rejected outright rather than treated as 0.
        if (duration < 0)
        {
            throw new IllegalArgumentException("duration must not be negative: " + duration);
        }

        try
        {
            return mMutex.tryAcquire(duration, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers can still see the interruption. The lock was
            // not acquired in this case.
            Thread.currentThread().interrupt();
            return false;
        }
    }
    
    /**
     * Pause before continuing sending commands to OBC
     * Check if there is a need to pause.
     * Pause may be needed because processing of events by the OBC (not apps runtime) is still in progress.
     */
    public void pauseProcessingIfNeeded()
    {
        DTDateTime now = DTDateTime.now();
        // Only waits when the booked ready time is still in the future. Otherwise the method
        // returns at once.
        if (now.isLess(mObcReadyTimeForUvaUdp))
        {
            String infoString = String.format(Locale.US, "pauseProcessingIfNeeded(): till %1$s", mObcReadyTimeForUvaUdp.toString());
            Logger.get().d(LOG_TAG, infoString);

            // Whole seconds left until the OBC is ready. The do-while pauses at least once even
            // when this is 0 or 1, so a 0.4 s wait still costs a full second; a value of 3 gives
            // three one-second pauses.
            int seconds = (int)(mObcReadyTimeForUvaUdp.getTotalSeconds() - now.getTotalSeconds());
            do
            {
                // pause for one second at a time
                GenUtils.pause(1000);
            }
            while (--seconds > 0);
        }
    }
    
    /**
     * Sets the time the OBC will be ready after the last command sent to it.
     * The OBC needs time to process the events of the last command, so a pause is made
     * before sending another command that requires OBC processing.
     *
     * @param eventsToSend - Number of events we will send to OBC.
     */
    public void setObcReadyTimeForUvaUdp(int eventsToSend)
    {
        // Integer division plus one extra second. For example, 819 events at 25 per second gives
        // 819 / 25 + 1 = 33 seconds, and 10 events gives 0 + 1 = 1 second. Subclasses change the
        // rate through getNumberOfEventsPerPauseInterval(), and that rate must not be 0.
        int secondsToProcess = eventsToSend / getNumberOfEventsPerPauseInterval() + 1;    // + 1 second to make sure enough time

        mObcReadyTimeForUvaUdp = DTDateTime.now().getDateOffsetBySeconds(secondsToProcess);
        String infoString = String.format(Locale.US, "setObcReadyTimeForUvaUdp(): %1$d events needs %2$d seconds for processing, which results in estimatedTime %3$s", eventsToSend, secondsToProcess, mObcReadyTimeForUvaUdp);
        Logger.get().d(LOG_TAG, infoString);
    }

    /** Number of events the OBC is expected to process per second. */
    protected int getNumberOfEventsPerPauseInterval()
    {
        return NUMBER_OF_EVENTS_PER_PAUSE_INTERVAL;
    }

    /** Performs initialization tasks for the OBC prior to executing a command. */
    private void initialize()
    {
        // Every command stamps the keep-alive clock before it is sent, so even a failed command
        // postpones the next keep-alive.
        mLastCommandTimeMs.set(System.currentTimeMillis());
        ConnectStats.incObcCommunicationsTotal();
    }

    /** Updates the last command time. */
    private void refreshLastCommandTime()
    {
        mLastCommandTimeMs.set(System.currentTimeMillis());
    }

    /** Performs housekeeping tasks after executing a command. */
    private void finalize(boolean success)
    {
        // Named like Object.finalize but takes a parameter, so it is an overload that the garbage
        // collector never calls.
        ConnectStats.incObcCommunications(success);
    }

    @Override
    public boolean isKeepAliveNeeded(long keepAlivesIntervalInMs)
    {
        long lastTimeMs = mLastCommandTimeMs.get();
        boolean keepAliveNeeded =
                lastTimeMs == 0L ||
                System.currentTimeMillis() - lastTimeMs >= keepAlivesIntervalInMs;
        return keepAliveNeeded;
    }

    @Override
    public boolean sendKeepAlive()
    {
        boolean success = false;

        try
        {
            initialize();

            ICommunicationChannel commChannel = getCommunicationChannel();
            // Reuses the driver association query as a keep-alive; its returned state is ignored.
            GetDriverAssociationCommand cmd = new GetDriverAssociationCommand();
            IObcSimpleResponse resp = commChannel.sendSimpleCommand(cmd);

            int responseCode = resp.getResponseCode();
            // -1: relay failed, -2: Bluetooth exception
            success = responseCode != ObcConstants.RELAY_FAILED
                    && responseCode != IObcSimpleResponse.ERROR_BLUETOOTH_EXCEPTION;

            if (!success)
            {
                Logger.get().w(LOG_TAG, "sendKeepAlive(): keep-alive failed, responseCode=" + responseCode + " (RELAY_FAILED=-1, ERROR_BLUETOOTH_EXCEPTION=-2)");
            }
        }
        finally
        {
            finalize(success);
        }

        return success;
    }

    @Override
    public boolean providesWifiHotspot()
    {
        return false;
    }

    @Override
    public boolean connectToWiFiHotspot()
    {
        return false;
    }

    @Override
    public void reEnableCommunication()
    {
    }

    @Override
    public void disconnectAndReleaseWifiHotspot(boolean clearNetworkCredentials)
    {
    }

    @Override
    public abstract TelematicsDeviceType getDeviceType();

    @Override
    public abstract ICommunicationChannel getCommunicationChannel();

    @Override
    public void setIsContinuousModeSupported(boolean isSupported)
    {
    }
}
