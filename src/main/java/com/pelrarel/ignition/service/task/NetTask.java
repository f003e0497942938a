/*
 * Runs one pass of the device's periodic background network work each time execute() is called,
 * then waits up to a few seconds before returning. A pass first geo-tags stored driver log
 * entries. If the shared DataNetworkManager reports the network usable and the error throttle
 * allows it, it then runs a fixed chain of host exchanges: ping, pending log entries, driver
 * messages, trip activities, route completion and parked trip delays. Each exchange returns a
 * success, error or idle code. An error stops the rest of the chain for that pass, and consecutive
 * errors lengthen the wait before the next attempt. Static timestamps let other code force the
 * next send to be due at once.
 */
package com.pelrarel.ignition.service.task;

import android.content.Context;
import android.content.Intent;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.datetime.TimeCorrection;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.http.DataNetworkManager;
import com.pelrarel.ignition.common.http.DriverLogAndObcEntriesHttpUtils;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.http.request.PingRequest;
import com.pelrarel.ignition.http.response.PingResponse;
import com.pelrarel.ignition.lib.http.HttpSend;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.IgnitionSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * This processes all batch communications between device and the host.
 */
public class NetTask extends ITask
{

    /**
     * Upper bound, in seconds, on the wait at the end of each cycle; the wait is taken one second
     * at a time so it can be cut short.
     */
    private static final int CYCLE_PAUSE_SECS = 7;
    private static final String COM_NET_DISPATCH_ALIVE = "Net DispatchThread alive";
    /**
     * Result codes shared by every send step: success clears the consecutive error count, error
     * raises it and ends the current chain, and idle means nothing was due and leaves the count
     * untouched.
     */
    static final int SEND_RESULT_SUCCESS = 0;
    private static final int SEND_RESULT_ERROR = 1;
    static final int SEND_RESULT_IDLE = 2;

    /**
     * Send interval in seconds used while log entries are still pending, in place of the
     * configured communication frequency.
     */
    private static final int PENDING_SEND_FREQ = 15;

    /**
     * Static, so it is shared by every instance and can be shifted by
     * adjustLastEventSendTimeStamp() or reset by sendPendingDataAsap(); a null or future value is
     * replaced with one a day back before use.
     */
    private static DTDateTime mLastEntriesSentTimestampUtc;
    /**
     * Set at the start of each sending pass and measured by canSend() against the throttling delay
     * for the current error count.
     */
    private DTDateTime mLastSendAttemptTimestampUtc = null;
    /**
     * Advanced only when a ping succeeds, so a failed ping stays due on the next cycle.
     */
    private DTDateTime mLastPingTimestampUtc;
    /**
     * Static, so it is shared by every instance; it is set lazily to a day back and advanced just
     * before the trip application is asked to process activities.
     */
    private static DTDateTime mLastTripActivityCheckTimestampUtc;
    /**
     * Static so that forceHandleDriverMessageAsap() can move it a day back and make the next
     * driver message dispatch due at once.
     */
    private static DTDateTime mLastDriverMessageSendAndSyncTimestampUtc;
    private volatile boolean mCanRun;                          // should the thread run
    private volatile boolean mRequestProcessingCycle = false;  // Perform a processing cycle if true
    /**
     * Interval in seconds for pending-entry sends and trip activity checks. It is recomputed after
     * every entry send and set to zero when a logout is detected during the pause.
     */
    private int mCommFrequency = PENDING_SEND_FREQ;
    private int[] mThrottlingDelays = null;  // seconds (delays for throttled entries)
    private static final int NET_TASK_CHECK_TRIP = 15;

    /**
     * Number of consecutive failed steps; it is reset by any successful step or by
     * sendPendingDataAsap(), and it selects the throttling delay.
     */
    private int mSendErrorsCount;

    /**
     * Dependencies are resolved once, when the task is constructed, so the container must already
     * hold these registrations at that point.
     */
    private final IPortableIoC mContainer = Container.getInstance();
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
    private final IGeoTag mGeoTag = mContainer.resolve(IGeoTag.class);
    private final SettingModule mSettingModule = Config.getInstance().getSettingModule();
    private final IgnitionSession mIgnitionSession = IgnitionSession.getInstance(); // Singleton that encompasses network state

    /**
     * Last known pending entry count, kept so that a change can be detected and broadcast after a
     * send.
     */
    private int mEntriesToSendCount;

    private final IFeedbackSink mFeedbackSink;

    private static final String LOG_TAG = "NetTask";

    /**
     * Broadcast action and extra key used to announce a new pending entry count to other
     * components.
     */
    public static final String ENTRIES_TO_SEND_COUNT_EXTRA = "com.pelrarel.ignition.nettask.ENTRIES_TO_SEND_COUNT_EXTRA";
    public static final String ENTRIES_SENT_CHANGED_ACTION = "com.pelrarel.ignition.nettask.ENTRIES_SENT_CHANGED_ACTION";

    /**
     * Step markers written to NetDispatchThread so the thread's current position in a cycle can be
     * reported; each call overwrites the previous marker.
     */
    private static final int NET_TASK_STEP_SEND_PING = 3;
    private static final int NET_TASK_STEP_GEO_TAGS = 6;
    private static final int NET_TASK_STEP_SEND_NO_ACTUAL_SID_ACTIVITY = 13;
    private static final int NET_TASK_STEP_SEND_COMPLETED_ROUTE_REQUEST = 14;
    private static final int NET_TASK_SEND_UNSUCCESSFUL_DELAY_TO_HOST = 16;
    private static final int NET_TASK_STEP_SEND_DRIVER_MESSAGES = 4;
    private static final int NET_TASK_STEP_SEND_EVENTS = 2;

    /**
     * Markers for the phases around the sending chain: before it, during the pause, and after the
     * pause.
     */
    private static final int DTSTEP_SLEEP = 48;
    private static final int DTSTEP_PAST = 49;
    private static final int DTSTEP_PRE = 1;

    public NetTask(IFeedbackSink feedbackSink, boolean canRun)
    {
        mCanRun = canRun;
        mFeedbackSink = feedbackSink;

        mSendErrorsCount = 0;
        // Seeds the cached count so that the first send only broadcasts if the count actually
        // changes.
        mEntriesToSendCount = mDriverLogDatabaseManager.getDriverLogAndRelayEntriesCount(null, 1);

        // Backdating the ping and last-HTTP timestamps by a day makes timers measured from them
        // start long expired, unless their interval is longer than a day.
        DTDateTime anyPastTimestamp = DTDateTime.now().getDateOffsetByDays(-1);

        HttpSend.setLastHttpTimestamp(anyPastTimestamp);
        mLastPingTimestampUtc = anyPastTimestamp;

        // Must run after the settings module is assigned, because the delay list is read from it.
        initializeThrottling();
    }

    @Override
    public void execute()
    {
        // Each call runs the whole chain and the trailing pause, so the caller's loop sets the
        // overall cadence.
        performOneCycle();
    }

    /**
     * The flag is read by the pause loop in performOneCycle(), which exits at its next one-second
     * check; the flag is cleared after the pause ends.
     */
    public void requestProcessingNow()
    {
        mRequestProcessingCycle = true;
    }

    /**
     * Moves the static timestamp a day back so that the next checkHandleDriverMessages() finds its
     * interval expired and dispatches the queue.
     */
    public static void forceHandleDriverMessageAsap()
    {
        mLastDriverMessageSendAndSyncTimestampUtc = DTDateTime.now().getDateOffsetByDays(-1);
    }

    /**
     * Geo-tagging runs before the network check, so it proceeds even when the network is
     * unavailable. The network is claimed under the manager's lock and always released in finally,
     * even if a step throws. Because sendResult is overwritten by each step, only the most recent
     * step's error stops the chain; an idle result lets the next step run.
     */
    private void performOneCycle()
    {
        setNetDispatchThreadStep(DTSTEP_PRE); // Notice that this step constant is equal to one


        try
        {
            // Wrapped separately so that a failing feedback sink cannot prevent the cycle's work.
            sendFeedback(6, COM_NET_DISPATCH_ALIVE);
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "performOneCycle(): sendFeedback Exception", e);
        }

        boolean inUse = false; // Controls use of the Data Plan

        final DataNetworkManager dataNetworkManager = DataNetworkManager.getInstance();

        try
        {
            if(mCanRun)
            {
                setNetDispatchThreadStep(NET_TASK_STEP_GEO_TAGS);
                checkHandleGeoTags();
            }

            // canUseNetwork() and setInUse(true) are done under one lock so that no other holder
            // of the same monitor can claim the network between the check and the claim.
            synchronized (dataNetworkManager)
            {
                // Make sure the network is available
                //
                if(dataNetworkManager.canUseNetwork())
                {
                    inUse = true;
                    dataNetworkManager.setInUse(true);
                }
            }

            // With no prior errors canSend() always allows sending. After errors, the whole chain
            // is skipped until the throttling delay has passed since the last attempt.
            if(inUse && canSend())
            {
                // Recorded before any step runs, so the throttling delay is measured from the
                // start of this attempt whatever its outcome.
                mLastSendAttemptTimestampUtc = DTDateTime.now();

                int sendResult = SEND_RESULT_IDLE;

                if(mCanRun)
                {
                    setNetDispatchThreadStep(NET_TASK_STEP_SEND_PING);
                    sendResult = checkSendPing();
                    // processSendResult() returns its argument unchanged; it only updates the
                    // consecutive error count.
                    sendResult = processSendResult(sendResult);
                }

                // If the ping failed and another delayed attempt will be made, then DO NOT attempt to send any data
                //   whether it be event/log or driver message.
                //   Compare: (sendResult != SEND_RESULT_ERROR)
                //
                if(mCanRun && (sendResult != SEND_RESULT_ERROR))
                {
                    setNetDispatchThreadStep(NET_TASK_STEP_SEND_EVENTS);
                    sendResult = checkSendPendingEntries();
                    sendResult = processSendResult(sendResult);
                }

                if(mCanRun && (sendResult != SEND_RESULT_ERROR))
                {
                    setNetDispatchThreadStep(NET_TASK_STEP_SEND_DRIVER_MESSAGES);
                    sendResult = checkHandleDriverMessages();
                    sendResult = processSendResult(sendResult);
                }

                if(mCanRun && (sendResult != SEND_RESULT_ERROR))
                {
                    setNetDispatchThreadStep(NET_TASK_STEP_SEND_NO_ACTUAL_SID_ACTIVITY);
                    sendResult = handleHaveNoActualSidActivities();
                    sendResult = processSendResult(sendResult);
                }

                // Send trip completion status request if trip has been completed and all its stops have been completed
                if(mCanRun && (sendResult != SEND_RESULT_ERROR))
                {
                    setNetDispatchThreadStep(NET_TASK_STEP_SEND_COMPLETED_ROUTE_REQUEST);
                    sendResult = endRoute();
                    sendResult = processSendResult(sendResult);
                }

                // Process parked delayed activities from trip application.
                if(mCanRun && (sendResult != SEND_RESULT_ERROR))
                {
                    setNetDispatchThreadStep(NET_TASK_CHECK_TRIP);
                    sendResult = handleSendFailedDelays();
                    sendResult = processSendResult(sendResult);
                }

            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "performOneCycle(): Exception", e);
        }
        finally
        {
            if(inUse)
            {
                dataNetworkManager.setInUse(false);
            }
        }

        // Each failed step still reaches this point. The cycle only ends early when an exception
        // escapes a step, and that is caught above.
        setNetDispatchThreadStep(DTSTEP_SLEEP);

        int count = CYCLE_PAUSE_SECS; // Pause one second at a time, up to count seconds, so that a stop or a processing request is noticed quickly.
        final LoginApplication loginApp = LoginApplication.getInstance();
        // The wait ends when the task is stopped, when requestProcessingNow() was called, after
        // CYCLE_PAUSE_SECS one-second pauses, or when a logout is found.
        while(mCanRun && !mRequestProcessingCycle && count-- > 0)
        {
            GenUtils.pause(1000);

            if( (loginApp == null) || loginApp.isLoggingOut() )
            {
                // A zero interval leaves the next pending-entry and trip activity checks nothing
                // to wait out.
                mCommFrequency = 0;
                break;  // No need to delay when doing hard logout
            }
        }

        // Cleared after the pause, so a request made during this cycle's work ends only this pause
        // and does not carry over to the next one.
        mRequestProcessingCycle = false;

        setNetDispatchThreadStep(DTSTEP_PAST);

        // Report the cycle count of this Thread.
        //
        long cycleCounter = NetDispatchThread.getInstance().getCycleCount();
        String message = "NetTask cycle count=" + cycleCounter;

        // mSendErrorsCount holds consecutive failures, so a nonzero value here means the most
        // recent counted step failed.
        if( mSendErrorsCount > 0 )
        {
            message += ", error count=" + mSendErrorsCount;
        }

        sendFeedback(1, message);

    }


    /*
     * Tabulate the number of consecutive failures; clear this counter on the first successful transaction.
     */
    private int processSendResult(int sendResult)
    {
        // An idle result matches neither case, so a run of errors followed by idle steps keeps its
        // count. Example: error, idle, error gives a count of 2.
        switch(sendResult)
        {
            case SEND_RESULT_SUCCESS:
                // Clear the error count
                mSendErrorsCount = 0;
                break;

            case SEND_RESULT_ERROR:
                mSendErrorsCount += 1;
                break;
        }

        return sendResult;
    }

    /**
     * Example with delays [5,30,60]: after two failures the delay is 30, so a cycle 12 seconds
     * after the last attempt is skipped, while one 31 seconds after proceeds. A negative span also
     * lets sending go ahead.
     */
    private boolean canSend()
    {
        if( mSendErrorsCount > 0 )
        {
            final DTDateTime timestamp = DTDateTime.now();

            // A day in the past makes the span exceed any delay within a day, so the first check
            // after errors passes.
            if(mLastSendAttemptTimestampUtc == null)
            {
                // Get a timestamp, as it could be out of synchronization
                mLastSendAttemptTimestampUtc = timestamp.getDateOffsetByDays(-1);
            }

            DTTimeSpan timeSpan = new DTTimeSpan(timestamp, mLastSendAttemptTimestampUtc);
            final int seconds = getThrottlingDelay(mSendErrorsCount);

            final long sends = timeSpan.getTotalSeconds();

            return ((sends >= seconds) || (sends < 0));
        }

        return true;
    }

    /**
     * A ping is due when any of four things holds: the periodic interval has expired, no HTTP
     * exchange has happened within the inactivity interval, the session is offline and the offline
     * ping interval has expired, or diagnostic information was requested. If none holds the result
     * is idle.
     */
    private int checkSendPing()
    {
        int sendResult = SEND_RESULT_IDLE;

        try
        {
            int secondsLeft;
            int periodicPingSeconds = mSettingModule.getPeriodicPingIntervalSec();
            if(periodicPingSeconds > 0)
            {
                secondsLeft = DTUtils.getSecondsLeft(mLastPingTimestampUtc, periodicPingSeconds);
            }
            else
            {
                // A positive placeholder means this timer can never be the one that makes a ping
                // due.
                secondsLeft = 1; //disabled
            }

            // Inactivity ping timer is updated on each successful http POST
            int minsLeft = DTUtils.getSecondsLeft(HttpSend.getLastHttpTimestamp(), mSettingModule.getInactivityPingIntervalSec()); //Inactivity test

            int seconds;
            if(isIgnitionSessionOffline())
            {
                seconds = DTUtils.getSecondsLeft(mLastPingTimestampUtc, mSettingModule.getOfflineLoginPingIntervalSec());
            }
            else
            {
                // While online, the offline ping timer is likewise held positive so it never
                // triggers.
                seconds = 1;
            }

            final boolean sendDiagnosticInformation = TimeCorrection.getSendDiagnosticInformationFlag();

            if( !((secondsLeft < 0) || (minsLeft < 0) || (seconds < 0) || sendDiagnosticInformation) )
            {
                return SEND_RESULT_IDLE;
            }

            // If sendPing() throws, the catch leaves the result idle, so a thrown exception does
            // not count as a send error.
            if(sendPing())
            {
                sendResult = SEND_RESULT_SUCCESS;
                mLastPingTimestampUtc = DTDateTime.now();

                // Clear flag that enables sending diagnostic information
                TimeCorrection.setSendDiagnosticInformationFlag(false);
            }
            else
            {
                sendResult = SEND_RESULT_ERROR;
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "checkSendPing(): Exception", e);
        }
        finally
        {
            if(sendResult != SEND_RESULT_IDLE)
            {
                Logger.get().z(LOG_TAG, "checkSendPing(): sendResult: " + getSendResultToString(sendResult));
            }
        }

        return sendResult;
    }

    /**
     * Sends only once the interval since the last successful send has run out and the session is
     * online. After a send attempt it refreshes the pending count, broadcasts if the count
     * changed, and shortens the interval to PENDING_SEND_FREQ while entries remain.
     */
    private int checkSendPendingEntries()
    {
        int sendResult = SEND_RESULT_IDLE;

        try
        {
            DTDateTime timestamp = DTDateTime.now();

            // A future timestamp, as after the clock moves back, would otherwise hold sending off
            // until the clock caught up.
            if(mLastEntriesSentTimestampUtc == null || mLastEntriesSentTimestampUtc.isGreater(timestamp))
            {
                // Get a timestamp, as it could be out of synchronization
                mLastEntriesSentTimestampUtc = timestamp.getDateOffsetByDays(-1);
            }

            int seconds = DTUtils.getSecondsLeft(mLastEntriesSentTimestampUtc, mCommFrequency);
            if((seconds > 0) || isIgnitionSessionOffline())
            {
                // Sending forced to idle until timer expires
            }
            else
            {
                sendResult = sendPendingEntries();

                if(sendResult == SEND_RESULT_SUCCESS)
                {
                    // Advanced only on success, so a failed send is retried on the next permitted
                    // cycle rather than after a full interval.
                    mLastEntriesSentTimestampUtc = DTDateTime.now();
                }

                // If the pending entries count has changed, update the property and broadcast that change
                //
                int entriesCount = mEntriesToSendCount;
                int pendingEntriesCount = mDriverLogDatabaseManager.getDriverLogAndRelayEntriesCount(null, 1);
                mEntriesToSendCount = pendingEntriesCount;
                if(entriesCount != pendingEntriesCount)
                {
                    sendEntriesSentChangedBroadcast(pendingEntriesCount);
                }

                // Example: with 3 entries still pending the next send is due after 15 seconds;
                // once the queue is empty the configured communication frequency applies.
                mCommFrequency = (mEntriesToSendCount > 0) ? PENDING_SEND_FREQ : mSettingModule.getCommunicationFrequency();
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "checkSendPendingEntries(): Exception", e);
        }

        return sendResult;
    }

    /**
     * The new value is now plus the offset. A negative offset makes the next pending-entry send
     * due sooner; a positive one delays it.
     */
    public static void adjustLastEventSendTimeStamp(long offsetMillis)
    {
        mLastEntriesSentTimestampUtc = new DTDateTime(DTDateTime.now().getTime() + offsetMillis);
    }

    /**
     * The driver list from the database is extended with the logged-in driver and co-driver,
     * skipping empty ids and duplicates. Entries are then sent driver by driver. The first failing
     * driver ends the loop with an error, an empty list gives idle, and an exception gives idle,
     * so the exception does not add to the error count.
     */
    private int sendPendingEntries()
    {
        final PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();
        int sendResult = SEND_RESULT_ERROR;

        try
        {
            final List<String> driverIds = mDriverLogDatabaseManager.getDriverLogAndObcEntryDriverList(1);

            final LoginApplication loginApp = LoginApplication.getInstance(); // Needed to get the ids for the the active driver and co-driver (if co-driver is logged in)
            if(loginApp.isLogin())
            {
                final String driverId = loginApp.getDriverId();
                if(!StringUtils.isEmpty(driverId) && !driverIds.contains(driverId))
                {
                    driverIds.add(driverId);
                }

                if(loginApp.isCoLogin())
                {
                    final String coDriverId = loginApp.getCoDriverId();
                    if(!StringUtils.isEmpty(coDriverId) && !driverIds.contains(coDriverId))
                    {
                        driverIds.add(coDriverId);
                    }
                }
            }

            if(driverIds.size() > 0)
            {
                // Send unsent driver log entries and OBC entries for each driver involved
                //
                final DriverLogAndObcEntriesHttpUtils httpUtils = DriverLogAndObcEntriesHttpUtils.getInstance();
                // Success is assumed until one driver's send fails, which stops the loop so later
                // drivers wait for the next cycle.
                sendResult = SEND_RESULT_SUCCESS;   // This is a starting point for the following loop.
                String driverId = "";
                for(int index = 0; index < driverIds.size(); index++)
                {
                    driverId = driverIds.get(index);

                    if(!httpUtils.sendPendingEntries(driverId))
                    {
                        sendResult = SEND_RESULT_ERROR;
                        break;
                    }
                }

                if(sendResult != SEND_RESULT_SUCCESS)
                {
                    // driverId still holds the driver whose send failed, because the loop broke
                    // right after the failure.
                    final String message = "sendPendingEntries(): error sending pending entries for driver: " + driverId;

                    Logger.get().w(LOG_TAG, message);
                }
            }
            else
            {
                sendResult = SEND_RESULT_IDLE;
            }
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "sendPendingEntries(): Exception", e);
            sendResult = SEND_RESULT_IDLE;

        }
        finally
        {
            if(sendResult != SEND_RESULT_IDLE)
            {
                // Only non-idle outcomes are timed in the log, so empty cycles add nothing.
                final String message = String.format(Locale.US,
                        "sendPendingEntries(): sendResult: %1$s, total processing time: %2$.6f seconds",
                        getSendResultToString(sendResult),
                        performanceTimer.getElapsedTimeAtThisPointFromStart());

                Logger.get().v(LOG_TAG, message);
            }
        }

        return sendResult;
    }

    /**
     * Each request carries a fresh random UUID along with the session, driver, vehicle and
     * application details. The method returns whether request.send() succeeded, and any exception
     * passes to checkSendPing(). The elapsed time is logged in finally on every path.
     */
    private boolean sendPing()
    {
        final PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();

        try
        {
            sendFeedback(4, "Sending PING");

            DeviceSession deviceSession = DeviceSession.getInstance();

            PingRequest request = new PingRequest(UUID.randomUUID().toString(),
                    deviceSession.getCompanyId(),
                    deviceSession.getDeviceId(),
                    LoginApplication.getInstance().getDriverId(),
                    VehicleApplication.getLinkedVehicleSid(),
                    1,
                    1,
                    IgnitionApp.getAppName(),
                    "XRSAndroid_" + IgnitionApp.getAppVersion());
            PingResponse response = new PingResponse();

            if(request.send(response))
            {
                Logger.get().w(LOG_TAG, request.bodyToString());
                return true;
            }
            
            return false;
        }
        finally
        {
            final String message = String.format(Locale.US,
                    "sendPing(): Total processing time: %1$.6f seconds",
                    performanceTimer.getElapsedTimeAtThisPointFromStart());

            Logger.get().z(LOG_TAG, message);
        }
    }

    // This method sends queued driver messages and "accepted" or "rejected" driver messages
    //
    private int checkHandleDriverMessages()
    {
        // The default is error, so an exception or a failed dispatch both count as an error, while
        // a timer that has not expired gives idle.
        int sendResult = SEND_RESULT_ERROR;

        try
        {
            DTDateTime timestamp = DTDateTime.now();

            if(mLastDriverMessageSendAndSyncTimestampUtc == null)
            {
                // Get a timestamp, as it could be out of synchronization
                mLastDriverMessageSendAndSyncTimestampUtc = timestamp.getDateOffsetByDays(-1);
            }

            final int messageFrequencyInSeconds = mSettingModule.getCommunicationFrequency();

            final int seconds = DTUtils.getSecondsLeft(mLastDriverMessageSendAndSyncTimestampUtc, messageFrequencyInSeconds);
            if((seconds > 0) || isIgnitionSessionOffline())
            {
                sendResult = SEND_RESULT_IDLE;
            }
            else
            {
                // The timestamp is advanced before dispatching, so a failed dispatch waits a full
                // communication interval unless forceHandleDriverMessageAsap() or
                // sendPendingDataAsap() moves it back.
                mLastDriverMessageSendAndSyncTimestampUtc = timestamp;

                final IMessaging messaging = mContainer.resolve(IMessaging.class);
                if(messaging.dispatchMessageQueue())
                {
                    sendResult = SEND_RESULT_SUCCESS;
                }
                else
                {
                    Logger.get().v(LOG_TAG, "checkHandleDriverMessages(): sendResult: " + getSendResultToString(sendResult));
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "checkHandleDriverMessages(): Exception", e);
        }

        return sendResult;
    }

    /*
     *  Updates the geo tag of driver log entries awaiting geo tagging with the nearest city and distance,
     *   processing the higher priority entries first.
     */
    private void checkHandleGeoTags()
    {
        // The higher priority group is processed first, and the second group is only tried if the
        // first did not end in error.
        int processResult = SEND_RESULT_ERROR;	// A default is established so that 'finally' reports correctly

        try
        {
            // Process the geo tagging with higher priority
            //
            List<IDriverLogEntry> list = mDriverLogDatabaseManager.getDriverLogEntriesByDisposition(6);
            // The boolean passed here is forwarded to updateDriverLogEntryGeoTag() for each entry
            // in this group.
            processResult = updateGeoTagInformation(list, true);

            if(processResult != SEND_RESULT_ERROR)
            {
                list = mDriverLogDatabaseManager.getDriverLogEntriesByDisposition(7);
                processResult = updateGeoTagInformation(list, false);
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "checkHandleGeoTags(): Exception", e);
        }
        finally
        {
            if(processResult != SEND_RESULT_IDLE)
            {
                Logger.get().z(LOG_TAG, "checkHandleGeoTags(): sendResult: " + getSendResultToString(processResult));
            }
        }
    }

    /** This method looks up the geo tag for each entry and updates the entry in the database.
     *
     * @param list A reference to the collection of IDriverLogEntry objects to process.
     * @param setDispositionSendNow Passed on when updating the geo tag of each entry.
     * @return int processResult the result of updating information.
     */
    private int updateGeoTagInformation(final List<IDriverLogEntry> list, boolean setDispositionSendNow)
    {
        // Stays idle when the list is empty or the geo tag service is not initialized; otherwise
        // it becomes success after the first updated entry.
        int processResult = SEND_RESULT_IDLE;

        try
        {
            if((list.size() > 0) && mGeoTag.isInitialized())
            {
                // The loop condition also checks processResult, so the continue in the inner catch
                // ends the loop and leaves the remaining entries for a later cycle.
                for(int index = 0; (index < list.size()) && (processResult != SEND_RESULT_ERROR); index++)
                {
                    final IDriverLogEntry entry = list.get(index);

                    final IDriverLogEntryLocation locationEntry = (IDriverLogEntryLocation)entry;
                    String geoTag = "";

                    try
                    {
                        final float lat = locationEntry.getLat();
                        final float lon = locationEntry.getLon();
                        final int stateCode = locationEntry.getStateCode();

                        final String logMessage = String.format(Locale.US,
                                "updateGeoTagInformation(): DLE type=%1$d, lat=%2$.6f, lon=%3$.6f, stateCode=%4$d",
                                entry.getEventType(), lat, lon, stateCode);

                        Logger.get().i(LOG_TAG, logMessage);

                        GpsLocation geopoint = new GpsLocation(lat, lon);

                        // Only a valid coordinate is looked up. Otherwise any location already on
                        // the entry is kept, and an empty value is stored in its place when there
                        // is none.
                        if(geopoint.isValidGps())
                        {
                            geoTag = mGeoTag.getNearestCityAndDistanceByLocation(lat, lon, stateCode)
                                    .getLocation(IgnitionGlobals.isLenUnitKm());
                        }
                        else
                        {
                            // Retain the value if it is already present
                            //
                            geoTag = locationEntry.getLocation();
                            if(!StringUtils.hasContent(geoTag))
                            {
                                geoTag = "";    // Set it to the default, then use default value "" for geoTag
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        processResult = SEND_RESULT_ERROR;
                        Logger.get().e(LOG_TAG, "updateGeoTagInformation(): Inner Exception", e);
                        continue;
                    }
                    catch(Throwable t)
                    {
                        // A non-Exception Throwable is rethrown. If an earlier entry in this run
                        // succeeded, an empty geo tag is first stored for the current entry.
                        if(processResult == SEND_RESULT_SUCCESS)
                        {
                            // Store the default geoTag for this entry before the error propagates.
                            //
                            locationEntry.setLocation("");
                            mDriverLogDatabaseManager.updateDriverLogEntryGeoTag(entry, setDispositionSendNow);

                            Logger.get().z(LOG_TAG, String.format("updateGeoTagInformation(): geoTag is \"%s\"", ""));
                        }
                        throw t;
                    }

                    // Having created the proper geoTag (which can default to ""), update the entry.
                    //
                    locationEntry.setLocation(geoTag);
                    // Every entry that reaches this point is written back, even with an empty geo
                    // tag.
                    mDriverLogDatabaseManager.updateDriverLogEntryGeoTag(entry, setDispositionSendNow);

                    Logger.get().z(LOG_TAG, String.format("updateGeoTagInformation(): geoTag is \"%s\"", geoTag));
                    processResult = SEND_RESULT_SUCCESS;
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "updateGeoTagInformation(): Exception", e);
            processResult = SEND_RESULT_ERROR;
        }

        return processResult;
    }

    /**
     * Example with delays [5,30,60]: errorCount 1 gives index 0 and 5 seconds, errorCount 2 gives
     * 30, and errorCount 5 gives index 4, which is past the end, so the last delay of 60 is used.
     * With zero errors or no delays the result is 0.
     */
    private int getThrottlingDelay(int errorCount)
    {
        int seconds = 0;

        if((errorCount > 0) && (mThrottlingDelays != null) && (mThrottlingDelays.length != 0))
        {
            try
            {
                int delay = errorCount - 1;

                if(delay >= mThrottlingDelays.length)
                {
                    delay = mThrottlingDelays[mThrottlingDelays.length - 1];
                }
                else
                {
                    delay = mThrottlingDelays[delay];
                }

                seconds = delay;
            }
            catch(Exception e)
            {
                Logger.get().e(LOG_TAG, "getThrottlingDelay(): Exception", e);
            }
        }

        return seconds;
    }

    /*
     * Create a collection of integers from the setting supplied as throttling delays
     * and then convert to an array.
     */
    private void initializeThrottling()
    {
        // Example: a setting of "10,x,-3,20" gives [10,20], because an item that StringUtils.toInt
        // turns into a negative value, including its -1 fallback, is dropped. A setting with no
        // usable items leaves an empty array, so getThrottlingDelay() returns 0.
        String[] throttlingDelays = StringUtils.split(mSettingModule.getNetworkErrorDelays(), ',');
        List<Integer> collection = new ArrayList<Integer>(throttlingDelays.length);

        for(String item : throttlingDelays)
        {
            int value = StringUtils.toInt(item, -1);
            if(value >= 0)
                collection.add(value);
        }

        mThrottlingDelays = new int[collection.size()];

        for(int index = 0; index < collection.size(); index++)
            mThrottlingDelays[index] = collection.get(index).intValue();
    }

    /**
     * Feedback is skipped during logout or when no sink was given, and any exception from the sink
     * is logged and swallowed, so feedback never interrupts a cycle.
     */
    private void sendFeedback(int feedbackId, String message)
    {
        final LoginApplication loginApp = LoginApplication.getInstance();

        if((loginApp == null) || loginApp.isLoggingOut())
        {
            // No feedback when doing hard logout
        }
        else if(mFeedbackSink == null)
        {
            // No feedback sink to report to
        }
        else
        {
            try
            {
                mFeedbackSink.processFeedback(feedbackId, message, true, null);
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "sendFeedback(): Exception", e);
            }
        }
    }

    /**
     * Runs only when the trip application is enabled. It shares mCommFrequency with pending-entry
     * sends, so it is checked every 15 seconds while entries are pending. The timestamp is
     * advanced before the call, so a failure waits a full interval before the next try.
     */
    private int handleHaveNoActualSidActivities()
    {
        int sendResult = SEND_RESULT_IDLE;

        try
        {
            final boolean tripApplicationEnabled = mSettingModule.isTripAppEnabled();

            if(tripApplicationEnabled)
            {
                if(mLastTripActivityCheckTimestampUtc == null)
                {
                    mLastTripActivityCheckTimestampUtc = DTDateTime.now().getDateOffsetByDays(-1);
                }

                final int seconds = DTUtils.getSecondsLeft(mLastTripActivityCheckTimestampUtc, mCommFrequency);

                if((seconds > 0) || isIgnitionSessionOffline())
                {
                    // Sending forced to idle until timer expires
                }
                else
                {
                    final TripApplication tripApplication = TripApplication.getInstance();
                    if(tripApplication != null)
                    {
                        mLastTripActivityCheckTimestampUtc = DTDateTime.now();
                        sendResult = tripApplication.processNoActualSidActivities() ? SEND_RESULT_SUCCESS : SEND_RESULT_ERROR;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "handleHaveNoActualSidActivities(): Exception", e);
        }

        return sendResult;
    }

    // Set the step to track the status of the Thread. Calling this method overwrites any previous step that was set.
    //
    private void setNetDispatchThreadStep(int step)
    {
        // The step value is kept by the dispatch thread and is replaced by the next call.
        final NetDispatchThread netDispatchThread = NetDispatchThread.getInstance();

        netDispatchThread.setThreadStep(step);
    }

    /**
     * Sends a broadcast that the number of entries pending for sending with NetTask has changed.
     *
     * @param entriesCount The number of pending entries reported.
     */
    private void sendEntriesSentChangedBroadcast(int entriesCount)
    {
        final String message = String.format(Locale.US,
                "sendEntriesSentChangedBroadcast(): sending broadcast that %1$d pending entries are present!",
                entriesCount);
        Logger.get().v(LOG_TAG, message);

        // The Context is resolved from the container on every broadcast, so it must be registered
        // before the first count change.
        final Context context = mContainer.resolve(Context.class);

        final Intent intent = new Intent(ENTRIES_SENT_CHANGED_ACTION);
        intent.putExtra(ENTRIES_TO_SEND_COUNT_EXTRA, entriesCount);

        context.sendBroadcast(intent);
    }

    /**
     * Gets the number of entries currently on the queue for sending with NetTask.
     *
     * @return Returns the number of entries currently on the queue.
     */
    public int getEntriesToSendCount()
    {
        // Besides reading the count, a nonzero count resets the throttle and timers through
        // sendPendingDataAsap(). The refreshed cache also means checkSendPendingEntries() will not
        // broadcast a change already read here.
        int entriesCount = mDriverLogDatabaseManager.getDriverLogAndRelayEntriesCount( null, 1);

        final String message = String.format(Locale.US, "getEntriesToSendCount(): found %1$d pending entries!", entriesCount);
        Logger.get().v(LOG_TAG, message);

        if(entriesCount > 0)
        {
            // Always send entries you know about as soon as possible.
            //
            sendPendingDataAsap();
        }

        mEntriesToSendCount = entriesCount;

        return entriesCount;
    }

    /**
     * Zeroing the error count lets canSend() pass. Moving the three timestamps a day back makes
     * the next cycle send pending entries and driver messages without waiting out their intervals.
     */
    public void sendPendingDataAsap()
    {
        mSendErrorsCount = 0;

        final DTDateTime unableToSendTimestampUtc = DTDateTime.now().getDateOffsetByDays(-1);

        mLastSendAttemptTimestampUtc = unableToSendTimestampUtc;
        mLastEntriesSentTimestampUtc = unableToSendTimestampUtc;
        mLastDriverMessageSendAndSyncTimestampUtc = unableToSendTimestampUtc;
    }

    /**
     * Runs only when the trip application is enabled and no driver id is present. It then sends a
     * completed-route status request if the current unfinished trip is in progress and all its
     * stops are completed.
     */
    private int endRoute()
    {
        // Nothing to do if the trip application is disabled
        final boolean tripAppEnabled = mSettingModule.isTripAppEnabled();
        if(!tripAppEnabled)
        {
            return SEND_RESULT_IDLE;
        }

        // Nothing to do if driverId is non-empty
        final String driverId = LoginApplication.getInstance().getDriverId();
        if(StringUtils.hasContent(driverId))
        {
            return SEND_RESULT_IDLE;
        }

        int sendResult = SEND_RESULT_IDLE;

        try
        {
            final TripDatabaseHelper tripDatabaseHelper = TripDatabaseHelper.getInstance();
            final ITripDetail currentTripDetail = tripDatabaseHelper.getCurrentNotCompletedTripDetail();

            if(currentTripDetail != null && currentTripDetail.isInProgress() && currentTripDetail.areAllStopsCompleted())
            {
                final TripApplication tripApplication = TripApplication.getInstance();
                if(tripApplication != null)
                {
                    // A planned trip is identified by its SID and any other trip by its actual
                    // SID.
                    final long sid = (currentTripDetail.isPlannedTrip()) ? currentTripDetail.getSID()
                            : currentTripDetail.getActualSID();

                    final String message = "endRoute(): Trip in progress and all stops completed. " +
                            "TripDetail = %1$s";
                    Logger.get().d(LOG_TAG, String.format(message, currentTripDetail.toString()));

                    // Send completed route status request and process the send result
                    final int status = tripApplication.sendUpdateTripStatusRequest(
                                    currentTripDetail.getDriverId(),
                                    sid,
                                    (byte) 6,
                                    currentTripDetail.isPlannedTrip(),
                                    currentTripDetail.getStatus()).getResponseStatus();
                    // Statuses 0 and 94 end the trip locally and count as success, statuses 2 and
                    // -2 count as an error, and any other status leaves the result idle so it does
                    // not affect the throttle.
                    switch(status)
                    {
                        case 0:
                        case 94:
                        {
                            // Call endTrip(...)
                            Logger.get().d(LOG_TAG, "endRoute(): sendUpdateTripStatusRequest() was successful, calling endTrip()");
                            tripApplication.endTrip(currentTripDetail.getDriverId(), currentTripDetail, null);
                            sendResult = SEND_RESULT_SUCCESS;
                            break;
                        }
                        case 2:
                        case -2:
                            sendResult = SEND_RESULT_ERROR;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "endRoute(): Exception", e);
        }

        return sendResult;
    }

    /**
     * Delegates to the trip application when it is enabled and present; its boolean result becomes
     * success or error, and an exception leaves the result idle.
     */
    private int handleSendFailedDelays()
    {
        int sendResult = SEND_RESULT_IDLE;
        boolean success;

        try
        {
            final boolean tripApplicationEnabled = mSettingModule.isTripAppEnabled();

            if(tripApplicationEnabled)
            {
                final TripApplication tripApplication = TripApplication.getInstance();
                if(tripApplication != null)
                {
                    success = tripApplication.handleSendFailedDelays();
                    sendResult = success ? SEND_RESULT_SUCCESS : SEND_RESULT_ERROR;
                }
            }
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "handleSendFailedDelays(): Exception", e);
        }

        return sendResult;
    }

    /**
     * Used only for log text; an unknown code gives an empty string.
     */
    private String getSendResultToString(int sendResult)
    {
        switch(sendResult)
        {
            case SEND_RESULT_SUCCESS:
                return "success";
            case SEND_RESULT_ERROR:
                return "error";
            case SEND_RESULT_IDLE:
                return "idle";
        }
        return "";
    }

    /**
     * Method will return the session offline state for both the active driver and co driver (if they are logged in).
     * Just one log in session for either driver will evaluate to offline, which in turn will be reported here.
     *
     * @return boolean value, true if either the driver or the co driver session is offline, otherwise false
     */
    private boolean isIgnitionSessionOffline()
    {
        // Offline is checked for both sessions, and either one being offline makes every timed
        // send step report idle.
        return mIgnitionSession.isOffline(true) || mIgnitionSession.isOffline(false);
    }

}
