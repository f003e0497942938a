/*
 * Runs the periodic exchange with the linked OBC for the dispatch thread. execute either sends a
 * relay keep-alive when no AVL refresh is due, or runs performOneCycle. Under the OBC lock,
 * performOneCycle pulls AVL data, uploads configuration and mobile GPS, retrieves and acknowledges
 * diagnostic, UVA and UDP event sets, and sends driver-association commands. Results leave through
 * IPubSub posts, EventBus publishes, the driver-log database and feedback messages. A persisted
 * send-error counter sets the throttling delay and decides when the session is torn down. Public
 * request methods set flags and queue download-now requests that later cycles consume; fetched
 * all-events batches are processed after the lock is released, and a failed tail is kept for
 * replay under a per-mode retry policy.
 */
package com.pelrarel.ignition.service.task;

import android.os.SystemClock;
import android.util.Pair;

import com.dorderix.busevents.contract.application.DiagnosticMalfunctionEntriesRetrieved;
import com.dorderix.busevents.contract.application.EldLoginStateChanged;
import com.dorderix.busevents.contract.application.HistoricUvaEntriesRetrieved;
import com.dorderix.busevents.contract.application.ObcConfigured;
import com.dorderix.busevents.contract.application.UdpEntriesRetrieved;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesRetrieved;
import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.busevents.contract.obc.CompressedDataSetReceived;
import com.dorderix.busevents.contract.obc.EngineStateChangeReceived;
import com.dorderix.busevents.contract.obc.HosStateChangeEntryReceived;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.contract.communication.IBluetoothChannel;
import com.dorderix.obc.contract.communication.ICommunicationChannel;
import com.dorderix.obc.contract.entry.AvlsObcEntry;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.BlackBoxExceptionObcEntry;
import com.dorderix.obc.contract.entry.CompressedDataSetObcEntry;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.HosStateChangeObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.entry.OperationalProfileObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.AvlDiagnosticData;
import com.dorderix.obc.contract.type.EventsRetrievalResult;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.BluetoothUtils;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.datetime.TimeCorrection;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.HosscResolvedUvaAckPayload;
import com.pelrarel.ignition.application.hos.HosscResolvedUvaAckStore;
import com.pelrarel.ignition.application.hos.StatusCorrectionMonitor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.VehicleConnectionStatus;
import com.pelrarel.ignition.application.vehicle.VehicleUserList;
import com.pelrarel.ignition.application.vehicle.engine.EngineState;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.camera.CameraDeltaHandler;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.wifi.data.access.WifiNetworkCredentialsStore;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EngineTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.OperationalProfileEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleConnectedEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.common.obc.ObcForceStopStatus;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ObcCommunicationTask extends ITask {
    private final static String LOG_TAG = ObcCommunicationTask.class.getSimpleName();
    /**
     * Key under which saveData writes the persisted send-error count; it equals the simple class
     * name.
     */
    private final String mClassStorage = LOG_TAG;
    // number of cycles between cycle-count feedback messages
    private final static int OBC_CYCLE_DISPLAY_RATE = 7;
    private final static String COM_OBC_DISPATCH_ALIVE = "OBC DispatchThread alive";
    public final static String COM_DATA_CREATE_START_OF_DAY_EVENT = "COM_DATA_CREATE_START_OF_DAY_EVENT";
    public final static String COM_DATA_UPDATE_DUTY_STATUS_EVENT_LOCATION = "COM_DATA_UPDATE_DUTY_STATUS_EVENT_LOCATION";
    public final static String COM_DATA_CORRECT_DUTY_STATUS = "COM_DATA_CORRECT_DUTY_STATUS";

    /**
     * Used as the AVL download interval passed to DTUtils.getSecondsLeft through
     * getAvlSamplingRate, and as the sample-rate argument of the time adjustment applied to
     * GPS-valid AVL samples.
     */
    public static final int OBC_AVL_SAMPLE_RATE = 2;
    /**
     * Step markers written to the dispatch thread through setThreadStep as a cycle moves from
     * pre-work to AVL retrieval, all-events retrieval, the closing sleep and past the sleep.
     */
    private static final int OBCDT_STEP_PRE = 51;
    private static final int OBCDT_STEP_GET_AVL = 52;
    private static final int OBCDT_STEP_GET_ALL_EVENT = 61;
    private static final int OBCDT_STEP_SLEEP = 98;
    private static final int OBCDT_STEP_PAST = 99;

    /**
     * Added to the OBC connect count to bound how far the send error count may grow.
     */
    private static final int OBC_RECONNECT_PARTIAL_INCREMENT_ERROR_COUNT_BUFFER = 5;
    /**
     * Window (in milliseconds) used in {@link #evaluateAndApplySessionReset} to decide whether
     * the OBC session dropped shortly after a driver association was sent. If more than this
     * many milliseconds have elapsed since then, no exponential backoff is applied.
     * Corresponds to 90 seconds.
     */
    private static final long LOGIN_RESET_THRESHOLD_MS = 90_000L;

    /** Base delay (milliseconds) for the exponential login-reset backoff. */
    private static final long LOGIN_RESET_BASE_BACKOFF_MS = 30_000L;

    /** Maximum backoff delay (milliseconds). */
    private static final long LOGIN_RESET_MAX_BACKOFF_MS = 120_000L;

    /** Maximum time between an HOS event and the driver association for the event to be attributed to the driver. */
    private static final long LOGIN_MOTION_HOS_EVENT_ASSOCIATION_GRACE_MS = 60_000L;

    /**
     * Idle threshold passed to isKeepAliveNeeded; a relay keep-alive is sent only when the OBC
     * reports that one is needed for this threshold.
     */
    private static final long RELAY_KEEPALIVE_THRESHOLD_MS = 3_000L;

    /**
     * Length of the stress gate opened by a keep-alive that fails on an open channel. While the
     * gate is open, sendPendingDriverAssociationCommand holds back association (true) commands;
     * clearErrorCount lifts the gate early.
     */
    private static final long RELAY_STRESS_GATE_MS = 3_000L;

    /**
     * Number of consecutive non-address session resets after which the driver-facing status turns
     * to Failure and the linked OBC is marked disconnected. Below it the connected flag is kept
     * and a recovery refresh is requested instead.
     */
    private static final int REAUTH_FAILURE_THRESHOLD_FOR_APP_DISCONNECTED = 2;

    /**
     * Parameter name under which the error count is written by saveData.
     */
    private static final String SEND_ERRORS_COUNT = "sendErrorsCount";

    /**
     * Dispatch-thread wait intervals in milliseconds. SHORT_PAUSE applies only when the configured
     * frequency is 0 and the OBC is ready; LONG_PAUSE applies otherwise.
     */
    private static final long SHORT_PAUSE = 100L;
    private static final long LONG_PAUSE = 2000L;

    /**
     * Consecutive failed OBC operations since the last success. It picks the throttling delay,
     * feeds the session-reset check and the fully-connected statistic, and stops growing at
     * connect count plus OBC_RECONNECT_PARTIAL_INCREMENT_ERROR_COUNT_BUFFER. Every change is
     * persisted by saveData.
     */
    private int mSendErrorsCount;

    /**
     * Time of the last unthrottled communication pass or of a failed relay keep-alive;
     * canCommunicateWithTimer measures the throttling delay from it.
     */
    private DTDateTime mLastSendAttempt;
    /**
     * Start of the previous AVL download, used only for the elapsed-time log line and reset at
     * each download.
     */
    private DTDateTime mStartAvl;
    /**
     * Start time of the last successful AVL download. Moving it back a day, as the constructor and
     * downloadAVLDataASAP do, makes a download due.
     */
    private DTDateTime mLastAvlDownload;
    private DTDateTime mLastRealTimeDumpAvlToShared;
    private DTDateTime mLastSendGpsToObcTime;
    /**
     * Extra seconds of sleep after a cycle; each one-second pause of the closing loop subtracts
     * one. pauseCommunication caps it at 1800, and every request method sets it to 0.
     */
    private long mCommunicationPause;
    /**
     * Pending event count reported by the latest AVL sample. A value above zero makes the cycle
     * fetch all events and keeps execute out of its keep-alive-only branch; only a complete,
     * non-empty and successfully processed fetch sets it back to 0.
     */
    private int mLeftEventCount;
    /**
     * Whether the batch held in mRetainedAllEvents came from a complete fetch; it is passed back
     * as retrievalComplete when the batch is replayed.
     */
    private boolean mRetainedAllEventsComplete;
    private IObc mObc;
    // set once the OBC has been accessed in the current cycle
    private boolean mObcAccessedInThisPass;
    /**
     * Set by doDownloadCurrentAvl, so the duty-status correction request is only made in cycles
     * that attempted an AVL download.
     */
    private boolean mTriedRetrieveAvlInCurrentCycle;

    /**
     * Count of pending download-now requests; each one lets a single later throttling check pass
     * at once. Only the synchronized accessors touch it.
     */
    private int mDownloadNowRequest = 0;
    // forces an AVL download on the next cycle
    private volatile boolean mDownloadAvlNow = false;

    /**
     * Request flags set by the public get... methods. Each is cleared only when its retrieval ends
     * COMPLETE, or by applyUdpRetrievalOutcome for the UDP flags.
     */
    private boolean mNeedToRetrieveAllDiagnosticMalfunctionEvents;
    private boolean mNeedToRetrieveUnhandledUvaEvents;
    private boolean mNeedToRetrieveHistoricUvaEvents;
    private boolean mNeedToRetrieveUdpEvents;
    private boolean mNeedToRetrieveAllUdpEvents;
    /**
     * Set when an unhandled UDP pass completed while a UDP_ALL request is still pending, so
     * shouldRetrieveUnhandledUdpEvents stops repeating that pass.
     */
    private volatile boolean mUnhandledUdpCompleted;
    /**
     * Incremented under the object lock by each UDP request and by an OBC address change.
     * attemptUdpRetrieval snapshots it, so a retrieval that started before a newer request cannot
     * clear the request flags.
     */
    private int mUdpDiscoveryGeneration;
    /**
     * Gate for all UDP retrieval: set by getAllUdpEvents and cleared when an EldLoginStateChanged
     * event with code 2 arrives.
     */
    private boolean mIsReadyToRetrieveUdpEvents;

    /**
     * UDP statuses queued by acknowledgeUdpEvents and sent to the OBC in a later cycle by
     * acknowledgeUdpList.
     */
    private final List<UnassignedEntryStatus> udpAckList = new ArrayList<>();

    private final IFeedbackSink mFeedbackSink;
    private boolean mIsLastAvlGpsAvailable = false;

    /**
     * BT address seen in the previous cycle; evaluateAndApplySessionReset compares it with the
     * current one to detect a switch to a different OBC.
     */
    private String mLastBtAddress;

    /**
     * Static so other components can read the snapshot result through haveReceivedSnapshotEvents;
     * volatile so a read from another thread sees the latest write.
     */
    private static volatile boolean mReceivedSnapshotEvents = false;
    /**
     * Counter of consecutive AVL samples whose ECM speed is -1.0; detectInvalidSpeed uses it to
     * decide which samples to change.
     */
    private int mInvalidAvlSpeedCount;

    /**
     * Tail of an all-events batch that failed local processing, kept so retryRetainedAllEvents can
     * replay it starting from the entry that failed.
     */
    private final List<BaseObcEntry> mRetainedAllEvents = new ArrayList<>();

    /**
     * Tracks eligibility and outcomes per request mode. Each retrieval checks isEligible before
     * contacting the OBC and reports its result back afterwards.
     */
    private final EventRetrievalRetryPolicy mEventRetrievalRetryPolicy = new EventRetrievalRetryPolicy();

    /**
     * Orders entries by timestamp, then by event number when two timestamps are equal.
     */
    private static final Comparator<BaseObcEntry> OBC_ENTRY_TIME_COMPARATOR =
            Comparator.comparingLong((BaseObcEntry e) -> e.getDateTime().getTime())
                    .thenComparingLong(BaseObcEntry::getEventNumber);

    /**
     * Sorts in place, then drops every entry whose event number was already seen, so the earliest
     * copy survives. Example: #5 at 10:00, #3 at 10:01 and #5 at 10:02 sort into that order, and
     * the #5 at 10:02 is removed with a debug log.
     */
    private static void sortAndDedupe(List<BaseObcEntry> entries) {
        entries.sort(OBC_ENTRY_TIME_COMPARATOR);

        Set<Long> seen = new HashSet<>();
        entries.removeIf(entry -> {
            if (seen.add(entry.getEventNumber())) return false;
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "sortAndDedupe(): duplicate event removed — event number: %1$d, type: 0x%2$02X, time: %3$s",
                    entry.getEventNumber(), entry.getEventType(), entry.getDateTime().toUniversalString()));
            return true;
        });
    }

    /**
     * Counts successful mobile GPS sends so that only every fifth success is logged.
     */
    private int mGpsLoopCount = 0;
    private int[] mThrottlingDelays = { 1, 1, 2, 4, 6 };

    /**
     * elapsedRealtime of the last non-recovery association (true) send; 0 means none is being
     * tracked. evaluateAndApplySessionReset uses it to tell a reset that follows soon after a
     * login from one that ends a long-lived session.
     */
    private long mLastDriverAssocSentMs = 0L;

    /**
     * Consecutive resets within LOGIN_RESET_THRESHOLD_MS of an association send; it sets the
     * exponent of the backoff.
     */
    private int mLoginTriggeredResetCount = 0;

    /**
     * elapsedRealtime until which association (true) commands are withheld; 0 means no backoff.
     * elapsedRealtime is monotonic, so wall-clock changes neither shorten nor stretch the window.
     */
    private long mDriverAssocBackoffEndMs = 0L;

    /**
     * elapsedRealtime until which association commands are held after a failed relay keep-alive;
     * any clearErrorCount call sets it back to 0.
     */
    private long mRelayStressGateEndMs = 0L;

    /**
     * Non-address session resets since the last cycle that ended with zero send errors, compared
     * against REAUTH_FAILURE_THRESHOLD_FOR_APP_DISCONNECTED.
     */
    private int mConsecutiveReauthFailureCount = 0;

    /**
     * Connection status last published to the app. It starts as Unknown and returns to Unknown on
     * an address change.
     */
    private VehicleConnectionStatus.StatusCode mAppVisibleConnectionStatus =
            VehicleConnectionStatus.StatusCode.Unknown;

    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final IObcManager mObcManager;
    private final HosObcEntryStore mHosObcEntryStore;
    private final ObcCommunicationDispatchThread mObcCommunicationDispatchThread;
    private final DiagnosticMalfunctionMonitorThread mDiagnosticMalfunctionMonitorThread;
    private final VehicleUserList mVehicleUserList;
    private final RecStoreUtils mRecStoreUtils;
    private final HosscResolvedUvaAckStore mHosscResolvedUvaAckStore;
    private final IPubSub mPubSub;

    /**
     * How a HOS state change entry is handled. PUBLISH and SUPPRESS_UVA both post
     * HosStateChangeEntryReceived, SUPPRESS_UVA with an extra debug note; SUPPRESS_UNASSOCIATED
     * posts nothing.
     */
    enum HosPublishDecision {
        PUBLISH,
        SUPPRESS_UVA,
        SUPPRESS_UNASSOCIATED
    }

    /**
     * Resolves collaborators from the container and sets the AVL-related times one day back so a
     * download is due at once. It also loads the default throttling delays and registers a
     * login-state listener.
     */
    public ObcCommunicationTask(IFeedbackSink feedbackSink) {
        IPortableIoC ioc = Container.getInstance();
        mDriverLogManager = ioc.resolve(IDriverLogManager.class);
        mDriverLogDatabaseManager = ioc.resolve(IDriverLogDatabaseManager.class);
        mObcManager = ioc.resolve(IObcManager.class);
        mHosObcEntryStore = ioc.resolve(HosObcEntryStore.class);
        mObcCommunicationDispatchThread = ObcCommunicationDispatchThread.getInstance();
        mDiagnosticMalfunctionMonitorThread = DiagnosticMalfunctionMonitorThread.getInstance();
        mVehicleUserList = VehicleUserList.getInstance(IgnitionApp.getContext());
        mRecStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
        // The ack store reads and writes through the same RecStoreUtils instance that holds the
        // error count.
        mHosscResolvedUvaAckStore = new HosscResolvedUvaAckStore(mRecStoreUtils);

        mSendErrorsCount = 0;

        mFeedbackSink = feedbackSink;

        DTDateTime now = DTDateTime.now();
        mStartAvl = now;
        mLastAvlDownload = now.getDateOffsetByDays(-1);
        mLastRealTimeDumpAvlToShared = now.getDateOffsetByDays(-1);
        mLastSendGpsToObcTime = now.getDateOffsetByDays(-1);

        mLastBtAddress = null;

        // Replaces the field's initial delay table with the parsed default list.
        initializeCommunicationThrottling();

        mPubSub = ioc.resolve(IPubSub.class);
        // The subscription is registered inside a runnable posted to the main handler, so it takes
        // effect only once that runnable runs.
        ioc.resolve(MainHandler.class).post(new Runnable() {
            @Override
            public void run() {
                mPubSub.subscribe(new IEvent<EldLoginStateChanged>() {
                    @Override
                    public void onEvent(EldLoginStateChanged data) {
                        if (data.getEventCode() == 2) {
                            // UDP retrieval waits for the next getAllUdpEvents() request
                            mIsReadyToRetrieveUdpEvents = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * Entry point called by the dispatch thread. It chooses between a keep-alive-only pass and a
     * full cycle, then sets how long the thread waits before the next call; nothing happens while
     * the dispatch thread cannot run.
     */
    @Override
    public void execute() {
        if (mObcCommunicationDispatchThread.canRun()) {
            mObc = mObcManager.get();

            if(mObc != null) {
                mObc.reEnableCommunication();
            }

            int freq = VehicleApplication.getInstance().getObcCommunicationFrequency();
            // When freq is above 0, a positive value here with no pending events and a runnable
            // thread selects the keep-alive-only branch below.
            int timeSinceLastAvlDownload = DTUtils.getSecondsLeft(mLastAvlDownload, freq);

            long newWaitInterval = LONG_PAUSE;

            // No AVL refresh is due yet: only keep the relay link alive.
            if (freq > 0 &&
                    timeSinceLastAvlDownload > 0 &&
                    mLeftEventCount <= 0 &&
                    mObcCommunicationDispatchThread.canRun()) {

                if (!allowedToCommunicate()) {
                    // since we are not allowed to communicate, we reset the obc state
                    SystemState.resetObcState();
                } else if (mObc != null && mObc.getDeviceType() == IObc.TelematicsDeviceType.XRSRelay) {
                    // Relay-only keep-alive to prevent the relay ACL timeout.
                    if (mObc.getCommunicationChannel().isOpen()
                            && mObc.isKeepAliveNeeded(RELAY_KEEPALIVE_THRESHOLD_MS)
                            && mObc.waitForLock()) {
                        try {
                            // Checked again after the lock is held, because another lock holder
                            // may have talked to the relay while this thread waited.
                            if (mObc.isKeepAliveNeeded(RELAY_KEEPALIVE_THRESHOLD_MS)) {
                                sendRelayKeepAlive();
                            }
                        } catch (Exception ex) {
                            Logger.get().e(LOG_TAG, "execute(): keep-alive Exception", ex);
                        } finally {
                            mObc.releaseLock();
                        }
                    }
                }

                // Wait LONG_PAUSE before the next dispatch.
                mObcCommunicationDispatchThread.setWaitInterval(LONG_PAUSE);
            } else {
                // While resuming a session, wait until the resume processing is complete before communicating
                boolean isResumeSession = IgnitionGlobals.isResumeSession();
                // Example: in a resume session the cycle runs once resume processing is complete,
                // even if isReady is false; outside a resume session it needs isReady.
                boolean isResumeSessionProcessingComplete = isResumeSession ? IgnitionGlobals.isResumeProcessingComplete() : false;
                boolean isReady = mObc != null ? mObc.isReady() : false;

                if(mObc != null &&
                    ((!isResumeSession && isReady) || isResumeSessionProcessingComplete)) {
                    performOneCycle();
                } else {
                    Logger.get().z(LOG_TAG, "execute() Skipping OBC communication processing. " +
                                                    String.format("Resume session: %1$s Resume session Complete: %2$s OBC Ready: %3$s",
                                                    isResumeSession, isResumeSessionProcessingComplete,
                                                    mObc != null ? isReady : "not associated"));
                }

                // If we're polling the OBC constantly (OBC freq == 0),
                // the SHORT pause is used.
                // Otherwise, the default LONG pause is used.
                if ((mObc != null && mObc.isReady()) && freq == 0) {
                    newWaitInterval = SHORT_PAUSE;
                }

                mObcCommunicationDispatchThread.setWaitInterval(newWaitInterval);
            }
        }
    }

    /**
     * Consumes one pending download-now request. Example: three request calls let the next three
     * throttling checks return true at once.
     */
    private synchronized boolean checkDownloadNowRequest() {
        boolean ret = mDownloadNowRequest > 0;
        if (ret)
            mDownloadNowRequest--;
        return ret;
    }

    private synchronized void incDownloadNowRequest() {
        mDownloadNowRequest++;
    }

    /**
     * The timeout counts seconds of the closing sleep loop, and values above 1800 are clamped. A
     * zero or negative value leaves no extra pause, because the loop only counts down while the
     * value is above 0.
     */
    public void pauseCommunication(int timeout) {
        mCommunicationPause = timeout;
        if (mCommunicationPause > 1800L) {
            mCommunicationPause = 1800L;
        }
    }

    /**
     * Forces the next AVL download three ways: a day-old last-download time, a download-now
     * request that bypasses throttling, and the mDownloadAvlNow flag checked by
     * checkHandleAvlDownload.
     */
    public void downloadAVLDataASAP() {
        mLastAvlDownload = DTDateTime.now().getDateOffsetByDays(-1);
        incDownloadNowRequest();
        mDownloadAvlNow = true;
        //remove communication pause to get ASAP
        mCommunicationPause = 0;
    }

    /**
     * One full pass. Work that talks to the OBC runs under waitForLock, all-events processing runs
     * after the lock is released, and the method then sleeps in one-second steps. It returns
     * without counting a cycle when the dispatch thread cannot run or a Bluetooth rapid-reset
     * backoff is active, which leaves the OBC lock free.
     */
    private void performOneCycle() {
        if (!mObcCommunicationDispatchThread.canRun()) {
            return;
        }

        if (isBtRapidResetBackoffActive()) {
            Logger.get().v(LOG_TAG, "performOneCycle(): skipping cycle — BT rapid-reset backoff active; leaving OBC mutex free.");
            return;
        }

        // The cycle count drives the feedback message sent every OBC_CYCLE_DISPLAY_RATE cycles at
        // the end of the method.
        mObcCommunicationDispatchThread.incrementCycleCount();

        setObcCommunicationDispatchThreadStep(OBCDT_STEP_PRE);
        try {
            sendFeedback(6, COM_OBC_DISPATCH_ALIVE, null);
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "performOneCycle(): sendFeedback Exception", ex);
        }

        // Add a lock here in order NOT to compete with other processes
        EventsRetrievalResult allEventsResult = null;
        List<BaseObcEntry> allEventsToProcess = null;
        boolean allEventsRetrievalComplete = false;
        boolean processAllEvents = false;
        // The all-events fetch results are carried out of the locked block in the locals above, so
        // processing them does not hold the OBC lock.
        if (mObc.waitForLock()) {
            try {
                // Cleared on each pass. canAccessObc then lets each gated step below run only if
                // no earlier step in this pass has already set the flag by using the OBC.
                mObcAccessedInThisPass = false;
                // When throttled, the whole block is skipped and mLastSendAttempt keeps its old
                // value.
                if (canCommunicateWithTimer()) {

                    // Get the linked OBC information

                    LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                    String btAddress = linkedObc.getObcDeviceId();

                    // Must run before mLastBtAddress is overwritten, because it compares the
                    // previous address with the new one. A reset disconnects the OBC and updates
                    // the backoff and failure counters.
                    evaluateAndApplySessionReset(linkedObc, btAddress);
                    mLastBtAddress = btAddress;

                    // With no linked device id none of the OBC work below runs, but
                    // mLastSendAttempt is still refreshed.
                    if(StringUtils.hasContent(btAddress)) {

                        // Enter the "continuous connection" mode, if supported. This mode allows other operations to be performed the connection
                        if (canAccessObc() && mObc.isContinuousModeSupported() && !mObc.isInContinuousMode()) {
                            Logger.get().z(LOG_TAG, "performOneCycle(): enter continuous mode");

                            mObcAccessedInThisPass = true;
                            // connect counts as this pass's OBC access. Entering continuous mode
                            // clears the error count; failing to enter it increments the count.
                            mObc.connect();
                            if (mObc.isInContinuousMode()) {
                                // We entered into the continuous mode
                                clearErrorCount();
                            } else {
                                incrementErrorCount();
                            }
                        }

                        // Process UVA events.
                        // These can occur at any point in the session, so we might as well handle them here
                        if (mNeedToRetrieveUnhandledUvaEvents && mObcCommunicationDispatchThread.canRun()) {

                            // Unhandled UVA retrieval is gated by canRun and the retry policy but
                            // not by canAccessObc, so it can run after the continuous-mode
                            // connect. The request flag is cleared only on COMPLETE.
                            if(mEventRetrievalRetryPolicy.isEligible(EventsRetrievalResult.RequestMode.UVA_UNHANDLED))
                            {
                                Tuple<EventsRetrievalResult.Outcome, List<HosEldObcEntry>> result = retrieveUvaEvents(true);
                                List<HosEldObcEntry> entries = result.getSecond();
                                if (entries != null) {
                                    if (result.getFirst() == EventsRetrievalResult.Outcome.COMPLETE) {
                                        mNeedToRetrieveUnhandledUvaEvents = false;
                                    }

                                    // The entry count goes to setObcReadyTimeForUvaUdp, as the
                                    // diagnostic, UDP and acknowledgement paths do with their
                                    // counts.
                                    mObc.setObcReadyTimeForUvaUdp(entries.size());
                                    // mark the UVA data as not saved while subscribers process it
                                    HOSProcessor.getInstance().setIsUvaDataSaved(false);
                                    // The finally restores the saved flag even if a subscriber
                                    // throws, so isDoneProcessingUnhandledUva does not stay false
                                    // after a failed post.
                                    try {
                                        UnhandledUvaEntriesRetrieved unhandledUvaEntriesRetrieved = new UnhandledUvaEntriesRetrieved(entries);
                                        mPubSub.post(unhandledUvaEntriesRetrieved);
                                    } finally {
                                        HOSProcessor.getInstance().setIsUvaDataSaved(true);
                                    }
                                }
                            }
                        }

                        // Get current AVL data and events

                        boolean avlEventsSuccess = false;
                        // Reset each cycle, so detectCorrectDutyStatus runs only when
                        // doDownloadCurrentAvl was entered in this cycle.
                        mTriedRetrieveAvlInCurrentCycle = false;
                        if (canAccessObc()) {
                            setObcCommunicationDispatchThreadStep(OBCDT_STEP_GET_AVL);
                            avlEventsSuccess = checkHandleAvlDownload();
                        } else {
                            // We didn't attempt to retrieve the AVL data
                            avlEventsSuccess = false;
                        }

                        if (mObcCommunicationDispatchThread.canRun() && canAccessObc()) {

                            // ELD vehicles check for a pending configuration update on every
                            // cycle; other vehicles check only after a successful AVL whose
                            // current HOS status is not 1.
                            if (VehicleApplication.getLinkedObc().isEldVehicle()) {
                                checkUpdatedObcConfig();
                            } else {
                                // Non-ELD OBCs only get the configuration when the last AVL reports an HOS status other than 1
                                if (avlEventsSuccess) {
                                    AvlData avlData = IgnitionGlobals.getLastAvlData();
                                    // avlData can be null; log its value.
                                    Logger.get().i(LOG_TAG, String.format(
                                            "performOneCycle(): avldata = %1$s, HosStatus = %2$s",
                                            avlData, avlData != null ? avlData.getCurrentHosStatus() : null));

                                    if (avlData != null && (avlData.getCurrentHosStatus() != 1)) {
                                        checkUpdatedObcConfig();
                                    }
                                }
                            }
                        }

                        // While a force-stop check is active, the first successful AVL with HOS
                        // status other than 1 stamps the snapshot start time and clears the
                        // snapshot flag. processAllEvents later compares type 12 entries with that
                        // time.
                        if (mObcCommunicationDispatchThread.canRun() && checkForceStopCommand()) {
                            if (avlEventsSuccess) {
                                AvlData currentAvl = IgnitionGlobals.getLastAvlData();
                                ObcForceStopStatus status = VehicleApplication.getLinkedObc().getObcForceStopStatus();
                                if (currentAvl != null && (currentAvl.getCurrentHosStatus() != 1)) {
                                    if (status.getStartCheckSnapEventTime() == null) {
                                        status.setStartCheckSnapEventTime(currentAvl.getDateTime());
                                        setReceivedSnapshotEvents(false);
                                    }
                                }
                            }
                        }

                        if (canAccessObc()) {
                            // Mobile GPS is sent only when the linked OBC supports it and the
                            // connection is in continuous mode; sendMobileGpsToObc limits itself
                            // to one send per 5 seconds.
                            if (linkedObc.isMobileGpsSupported() && mObc.isInContinuousMode()) {
                                sendMobileGpsToObc();
                            }
                        }

                        // We can retrieve the error codes while enabled or disabled
                        if (canAccessObc() && mNeedToRetrieveAllDiagnosticMalfunctionEvents) {
                            // Cleared only on COMPLETE; FAILED and PARTIAL_PREFIX keep the
                            // request, so a later eligible cycle retries.
                            if (mEventRetrievalRetryPolicy.isEligible(EventsRetrievalResult.RequestMode.DIAGNOSTIC_MALFUNCTION_ALL)) {
                                EventsRetrievalResult.Outcome result = retrieveAllDiagnosticMalfunctionEvents();
                                if(result == EventsRetrievalResult.Outcome.COMPLETE){
                                    mNeedToRetrieveAllDiagnosticMalfunctionEvents = false;
                                }
                            }
                        }

                        if (canAccessObc() && !udpAckList.isEmpty()) {
                            acknowledgeUdpList();
                        }

                        // Persisted UVA acknowledgements are replayed whenever the store reports
                        // pending rows, including rows kept from earlier failed sends or from
                        // other OBCs.
                        if (canAccessObc() && mHosscResolvedUvaAckStore.hasPending()) {
                            acknowledgePersistedHosscUvaAckList();
                        }

                        // UDP retrieval happens only after getAllUdpEvents has set the ready flag.
                        // A UDP_ALL pass runs first when wanted; it returns true on a partial
                        // result in the current generation, which skips the unhandled pass.
                        if (mIsReadyToRetrieveUdpEvents) {

                            boolean retrieveUnhandled = true;

                            if (canAccessObc() && shouldRetrieveAllUdpEvents()) {
                                retrieveUnhandled = !attemptUdpRetrieval(false,
                                        mEventRetrievalRetryPolicy.isEligible(EventsRetrievalResult.RequestMode.UDP_ALL));
                            }

                            // An attempted UDP_ALL pass marks the OBC as accessed, so the
                            // unhandled pass runs in this cycle only when UDP_ALL was not wanted
                            // or not eligible.
                            if (retrieveUnhandled && canAccessObc() && shouldRetrieveUnhandledUdpEvents()) {
                                attemptUdpRetrieval(true,
                                        mEventRetrievalRetryPolicy.isEligible(EventsRetrievalResult.RequestMode.UDP_UNHANDLED));

                            }
                        }

                        // Historic UVA retrieval waits until HOSProcessor reports the UVA data
                        // saved.
                        if(canAccessObc() && mNeedToRetrieveHistoricUvaEvents && isDoneProcessingUnhandledUva()) {

                            if(mEventRetrievalRetryPolicy.isEligible(EventsRetrievalResult.RequestMode.UVA_HISTORIC))
                            {
                                EventsRetrievalResult.Outcome result = retrieveUvaEvents(false).getFirst();
                                if(result == EventsRetrievalResult.Outcome.COMPLETE){
                                    mNeedToRetrieveHistoricUvaEvents = false;
                                }
                            }
                        }

                        if (canAccessObc()) {
                            if (!InspectionState.getInstance().isInspectionInProgress()) {
                                setObcCommunicationDispatchThreadStep(OBCDT_STEP_GET_ALL_EVENT);
                                // mLeftEventCount comes from the latest AVL, so the all-events
                                // fetch happens only while the OBC reports pending events and no
                                // inspection is in progress.
                                if (mLeftEventCount > 0){
                                    if(mEventRetrievalRetryPolicy.isEligible(EventsRetrievalResult.RequestMode.UNSENT_ALL)){

                                        allEventsRetrievalComplete = false;
                                        processAllEvents = true;
                                        allEventsResult = fetchAllEventsResultViaBt();
                                        // A NOT_ATTEMPTED result skips post-processing entirely;
                                        // every other outcome is handed to checkEventsDownload
                                        // after the lock is released.
                                        processAllEvents = allEventsResult.getOutcome()
                                                != EventsRetrievalResult.Outcome.NOT_ATTEMPTED;
                                        // Order matters here. The retry outcome is recorded first,
                                        // or deferred when there are events to process.
                                        // Completeness is computed next, and only then is the
                                        // error count updated and the batch copied.
                                        recordAllEventsRetrievalResult(allEventsResult);
                                        allEventsRetrievalComplete =
                                                isAllEventsRetrievalComplete(allEventsResult);
                                        allEventsToProcess = applyAllEventsRetrievalResult(allEventsResult);
                                    }
                                }
                            }
                        }

                        // If there are no more events left, mark all events as received for the force-stop check
                        if (mObcCommunicationDispatchThread.canRun() &&
                                checkForceStopCommand() &&
                                mLeftEventCount == 0 &&
                                avlEventsSuccess) {
                            VehicleApplication.getLinkedObc().
                                    getObcForceStopStatus().setAllEventsReceived(true);
                        }

                        // Ask the feedback sink to check the duty status
                        if(mObcCommunicationDispatchThread.canRun() &&
                                mTriedRetrieveAvlInCurrentCycle &&
                                StatusCorrectionMonitor.getInstance().isMonitorStarted()) {
                            detectCorrectDutyStatus(avlEventsSuccess);
                        }

                        // The user list upload is also gated, so it runs only when no earlier step
                        // in this pass used the OBC.
                        if(canAccessObc() && mVehicleUserList.needToUploadUpdatedList()) {
                            Logger.get().z(LOG_TAG, "performOneCycle(): uploadUserListToObc() called.");
                            uploadUserListToObc();
                        }

                        // Connection status is published only when this pass actually talked to
                        // the OBC. For the statistics, fully connected means errors below the
                        // connect count; the app-visible status instead requires zero errors.
                        if(mObcAccessedInThisPass) {

                            // Update the connection statistics...note that we failed to fully connect
                            // if the number of errors is greater than or equal to the connect count
                            boolean isFullyConnected = (mSendErrorsCount < mObc.getConnectCount());

                            // Example: one send error in this cycle with a connect count of 3
                            // counts as fully connected in the statistics (1 < 3), but the
                            // app-visible status treats the cycle as failed.
                            VehicleConnectionStatus.StatusCode cachedStatus = computeAppVisibleConnectionStatus(
                                    mSendErrorsCount == 0);
                            publishVehicleConnectedEvent(cachedStatus, cachedStatus == VehicleConnectionStatus.StatusCode.Success ?
                                    VehicleConnectionStatus.ErrorCode.Success : VehicleConnectionStatus.ErrorCode.FailureToConnect);

                            ConnectStats.incObcConnections(isFullyConnected);
                            // The linked OBC is marked connected only when the resolved status is
                            // Success and a driver is associated; IgnitionGlobals is saved only
                            // when setConnected reports a change.
                            if (cachedStatus == VehicleConnectionStatus.StatusCode.Success &&
                                    linkedObc.isAssociatedToDriver()) {
                                if (linkedObc.setConnected(true)) {
                                    IgnitionGlobals.save();
                                }
                            }
                        }

                        // Passing canAccessObc withholds the association command when another step
                        // in this pass already used the OBC.
                        sendPendingDriverAssociationCommand(linkedObc, canAccessObc());

                        // If we connected in continuous mode, then we need to exit now
                        if(canAccessObc() && !mObc.isContinuousModeSupported() && mObc.isInContinuousMode()) {
                            Logger.get().d(LOG_TAG, "performOneCycle(): exitContinuousMode");

                            ConnectStats.incObcConnections(false);
                            linkedObc.setConnected(false);
                            mObc.disconnect();
                        }

                        // Check if XRS has internet access
                        if (WifiNetworkCredentialsStore.getInstance().getNetworkUsed() == WifiNetworkCredentialsStore.NetworkUsed.OBC){
                            if(mObc != null && mObc.isReady()) {
                                Logger.get().v(LOG_TAG, "performOneCycle(): Check if XRS has internet access");
                                if(DeviceUtils.deviceRequiresWifiHotspot()) {
                                    Logger.get().v(LOG_TAG, "performOneCycle(): Bypass attempt to connect to OBC provided wifi hotspot");
                                }
                            }
                        }
                    }
                    // Refreshed on every unthrottled pass, whether it succeeded or not, which
                    // restarts the throttling delay.
                    mLastSendAttempt = DTDateTime.now();
                }
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, "performOneCycle(): Exception", ex);
            } finally {
                mObc.releaseLock();
            }
        }
        // Runs outside the OBC lock. When no fresh batch was fetched, a previously retained batch
        // is retried instead, so the two never run in the same cycle.
        if (processAllEvents) {
            checkEventsDownload(
                    allEventsToProcess,
                    allEventsRetrievalComplete,
                    allEventsResult);
        } else {
            retryRetainedAllEvents();
        }

        // Second relay keep-alive opportunity in case the work of this cycle left the relay link idle.
        if (mObc != null && allowedToCommunicate()
                && mObc.getDeviceType() == IObc.TelematicsDeviceType.XRSRelay) {
            // Second keep-alive check, made after the batch processing, with the same recheck once
            // the lock is held.
            if (mObc.getCommunicationChannel().isOpen()
                    && mObc.isKeepAliveNeeded(RELAY_KEEPALIVE_THRESHOLD_MS)
                    && mObc.waitForLock()) {
                try {
                    if (mObc.isKeepAliveNeeded(RELAY_KEEPALIVE_THRESHOLD_MS)) {
                        sendRelayKeepAlive();
                    }
                } catch (Exception ex) {
                    Logger.get().e(LOG_TAG, "performOneCycle(): post-processing keep-alive Exception", ex);
                } finally {
                    mObc.releaseLock();
                }
            }
        }

        // The loop below sleeps at least one second, plus one second for each remaining unit of
        // mCommunicationPause, and keeps sleeping during an OBC upgrade. It skips the sleep
        // entirely while any retrieval request is eligible. Example: a pause of 3 gives 3
        // one-second sleeps, because the first iteration also counts the pause down.
        setObcCommunicationDispatchThreadStep(OBCDT_STEP_SLEEP);

        // Sleep for a bit, looking to see if anything has signalled us to continue
        // if there is an OBC upgrade running, pause normal communication with OBC
        for (int pauseCount = 1; mObcCommunicationDispatchThread.canRun() &&
                    (pauseCount > 0 || mCommunicationPause > 0 ||
                    IgnitionGlobals.isInObcUpgrade()) && !hasEligibleEventRetrievalWork(); pauseCount--) {
            GenUtils.pause(1000L);
            if (mCommunicationPause > 0)
                --mCommunicationPause;
        }
        final long localLoopCount = mObcCommunicationDispatchThread.getCycleCount();
        setObcCommunicationDispatchThreadStep(OBCDT_STEP_PAST);
        // Example: with OBC_CYCLE_DISPLAY_RATE at 7, the feedback goes out on cycles 7, 14, 21 and
        // so on.
        if (localLoopCount % OBC_CYCLE_DISPLAY_RATE == 0) {
            // send the thread data.
            sendFeedback(1, "OBC communication cycle count: " + localLoopCount, null);
        }
    }

    /**
     * Sends a pending driver association command. A disassociation goes out whenever it is pending
     * and deliverable; an association is held back during the login-reset backoff or the relay
     * stress gate. A return code other than -1 counts as sent.
     */
    void sendPendingDriverAssociationCommand(LinkedObc linkedObc, boolean deliverable) {
        LinkedObc.DriverAssociationPendingState pendingState =
                linkedObc.getDriverAssociationPendingState();
        if (!pendingState.isNeeded()) {
            return;
        }

        if (!deliverable) {
            return;
        }
        boolean associate = linkedObc.isAssociatedToDriver();
        boolean recoveryRefreshOnly = pendingState.isRecoveryRefreshOnly();
        long nowBrk = SystemClock.elapsedRealtime();
        boolean inLoginBackoff = nowBrk < mDriverAssocBackoffEndMs;
        boolean inStressGate = nowBrk < mRelayStressGateEndMs;
        if (associate && (inLoginBackoff || inStressGate)) {
            Logger.get().d(LOG_TAG, String.format(Locale.ROOT,
                    "performOneCycle(): driverAssoc(true) suppressed — loginBackoff=%b (remaining=%d s) stressGate=%b (remaining=%d s).",
                    inLoginBackoff,
                    inLoginBackoff ? (mDriverAssocBackoffEndMs - nowBrk) / 1000L : 0L,
                    inStressGate,
                    inStressGate ? (mRelayStressGateEndMs - nowBrk) / 1000L : 0L));
            return;
        }

        Logger.get().d(LOG_TAG, "performOneCycle(): need to re-send setDriverAssociation command");
        int rc = mObc.setDriverAssociation(associate);
        if (rc != -1) {
            // The generation check leaves pending any command that was marked while this send was
            // in flight, so the newer command goes out in a later cycle.
            if (!linkedObc.clearDriverAssociationCommandIfCurrent(pendingState.getGeneration())) {
                Logger.get().d(LOG_TAG, "sendPendingDriverAssociationCommand(): a newer driver-association command "
                        + "was marked while this send was in flight; leaving it pending for the next eligible cycle.");
            }
            // A normal association send starts the login-reset window read by
            // evaluateAndApplySessionReset. A recovery-only refresh does not, so a reset after it
            // is not counted as login-triggered. A disassociation clears all login-reset tracking.
            if (associate) {
                if (recoveryRefreshOnly) {
                    Logger.get().d(LOG_TAG, "sendPendingDriverAssociationCommand(): "
                            + "recovery-only resend sent; login-reset window left untouched.");
                } else {
                    mLastDriverAssocSentMs = SystemClock.elapsedRealtime();
                }
            } else {
                mLoginTriggeredResetCount = 0;
                mDriverAssocBackoffEndMs = 0L;
                mLastDriverAssocSentMs = 0L;
            }
        }
    }

    private boolean isDoneProcessingUnhandledUva() {
        return HOSProcessor.getInstance().isUvaDataSaved();
    }

    /**
     * Exceptions thrown by the sink are logged and do not reach the cycle; nothing is sent when no
     * sink was supplied.
     */
    private void sendFeedback(int msgType, String text, Object obj) {
        if (mFeedbackSink != null) {
            try {
                mFeedbackSink.processFeedback(msgType, text, true, obj);
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, "sendFeedback(): Exception", ex);
            }
        }
    }

    /**
     * Marks the pass as having used the OBC before the fetch, so no later gated step runs even if
     * the fetch throws. An exception becomes a FAILED UNSENT_ALL result for the retry policy.
     */
    private EventsRetrievalResult fetchAllEventsResultViaBt() {
        mObcAccessedInThisPass = true;
        try {
            return mObc.retrieveAllEventsResult(20480);
        } catch (Exception ex) {
            // Convert a BT fetch exception into a FAILED outcome so the retry policy handles it.
            Logger.get().e(LOG_TAG, "fetchAllEventsResultViaBt(): BT fetch exception", ex);
            return EventsRetrievalResult.failed(EventsRetrievalResult.RequestMode.UNSENT_ALL);
        }
    }

    /**
     * A COMPLETE outcome with no events is not treated as complete, so it neither clears the error
     * count nor zeroes mLeftEventCount.
     */
    static boolean isAllEventsRetrievalComplete(EventsRetrievalResult result) {
        return result.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE
                && !result.getEvents().isEmpty();
    }

    /**
     * Records the retry outcome for fetches that have nothing to process. Results that carry
     * events are recorded later by applyAllEventsPostProcessingOutcome, once processing has
     * succeeded or failed. An empty COMPLETE goes through recordEmptyCompleteResult.
     */
    void recordAllEventsRetrievalResult(EventsRetrievalResult result) {
        if (hasAllEventsToProcess(result)) {
            return;
        }
        if (result.getOutcome() == EventsRetrievalResult.Outcome.COMPLETE
                && !isAllEventsRetrievalComplete(result)) {
            mEventRetrievalRetryPolicy.recordEmptyCompleteResult(
                    EventsRetrievalResult.RequestMode.UNSENT_ALL);
            return;
        }
        mEventRetrievalRetryPolicy.recordRetrievalResult(
                EventsRetrievalResult.RequestMode.UNSENT_ALL,
                result);
    }

    /**
     * True for a COMPLETE or PARTIAL_PREFIX outcome with at least one event.
     */
    static boolean hasAllEventsToProcess(EventsRetrievalResult result) {
        EventsRetrievalResult.Outcome outcome = result.getOutcome();
        return (outcome == EventsRetrievalResult.Outcome.COMPLETE
                || outcome == EventsRetrievalResult.Outcome.PARTIAL_PREFIX)
                && !result.getEvents().isEmpty();
    }

    /**
     * Runs after a freshly fetched batch has been processed. A processing failure is recorded as a
     * local failure rather than a retrieval failure. On success a complete batch zeroes
     * mLeftEventCount and the fetch result is recorded. Results without events were recorded
     * earlier and are ignored here.
     */
    void applyAllEventsPostProcessingOutcome(
            EventsRetrievalResult result,
            boolean retrievalComplete,
            boolean postProcessingSucceeded) {

        if (!hasAllEventsToProcess(result)) {
            return;
        }

        if (!postProcessingSucceeded) {
            mEventRetrievalRetryPolicy.recordLocalProcessingFailure(
                    EventsRetrievalResult.RequestMode.UNSENT_ALL);

            return;
        }

        // All pending events were retrieved
        if (retrievalComplete) {
            mLeftEventCount = 0;
        }

        mEventRetrievalRetryPolicy.recordRetrievalResult(
                EventsRetrievalResult.RequestMode.UNSENT_ALL,
                result);
    }

    /**
     * Returns the events to process and updates the error count. A complete non-empty fetch clears
     * the count and returns a copy. PARTIAL_PREFIX increments the count but still returns its
     * prefix. FAILED or an empty COMPLETE increments the count and returns null; NOT_ATTEMPTED
     * leaves the count alone and returns null.
     */
    List<BaseObcEntry> applyAllEventsRetrievalResult(EventsRetrievalResult result) {
        if (isAllEventsRetrievalComplete(result)) {
            clearErrorCount();
            return new ArrayList<>(result.getEvents());
        }

        if (result.getOutcome() != EventsRetrievalResult.Outcome.NOT_ATTEMPTED) {
            incrementErrorCount();
        }

        if (result.getOutcome() == EventsRetrievalResult.Outcome.PARTIAL_PREFIX) {
            return new ArrayList<>(result.getEvents());
        }

        return null;
    }

    private void checkEventsDownload(List<BaseObcEntry> entries, boolean retrievalComplete, EventsRetrievalResult retrievalResult) {
        processAllEvents(entries, retrievalComplete, retrievalResult, false);
    }

    /**
     * Replays a retained batch when the retry policy allows UNSENT_ALL. The list is copied and
     * cleared first, so a failed replay re-retains only the entries from its own failure point.
     */
    void retryRetainedAllEvents() {
        if (mRetainedAllEvents.isEmpty()
                || !mEventRetrievalRetryPolicy.isEligible(EventsRetrievalResult.RequestMode.UNSENT_ALL)) {
            return;
        }

        List<BaseObcEntry> entriesToRetry = new ArrayList<>(mRetainedAllEvents);
        boolean retrievalComplete = mRetainedAllEventsComplete;
        mRetainedAllEvents.clear();

        Logger.get().d(LOG_TAG, "retryRetainedAllEvents(): retrying " + entriesToRetry.size() + " retained event(s)");
        processAllEvents(entriesToRetry, retrievalComplete, null, true);
    }

    /**
     * Appends the entries from fromIndex to the end; a negative index counts as 0, and an index
     * equal to the size retains nothing. The completeness flag is overwritten, not combined.
     */
    void retainUnprocessedAllEvents(List<BaseObcEntry> entries, int fromIndex, boolean retrievalComplete) {
        mRetainedAllEvents.addAll(entries.subList(Math.max(0, fromIndex), entries.size()));
        mRetainedAllEventsComplete = retrievalComplete;
    }

    boolean hasRetainedAllEvents() {
        return !mRetainedAllEvents.isEmpty();
    }

    /**
     * Processes a batch in order: an optional video trigger, driver resolution, then per-type
     * handling, with a write to the driver-log database where required. On an exception processing
     * stops at the failing entry; diagnostic entries before it that were not yet posted are
     * posted, and the rest is retained for replay. Replays report straight to the retry policy;
     * fresh batches go through applyAllEventsPostProcessingOutcome and SystemState.
     */
    void processAllEvents(List<BaseObcEntry> entries, boolean retrievalComplete, EventsRetrievalResult retrievalResult, boolean replayRetainedEvents) {

        boolean postProcessingSucceeded = false;
        boolean entryProcessingFailed = false;
        int processedEntryCount = 0;
        int diagnosticEntryCountToRetain = 0;
        boolean diagnosticEntriesPublished = false;
        List<DiagnosticMalfunctionObcEntry> diagnosticEntries = new ArrayList<>();
        final PerformanceTimer processTimer = new PerformanceTimer();
        processTimer.start();

        // Did we receive some CERs?
        if (entries != null) {

            // Need to process them all now!
            List<BaseObcEntry> unprocessedEntries = entries;

            // The labeled block lets an empty list leave without touching the database;
            // postProcessingSucceeded then stays false.
            enteredPostProcessing:
            {
                try {
                    if (entries.isEmpty()) {
                        break enteredPostProcessing;
                    }

                    IDriverLog driverLog = mDriverLogManager.getDriverLog();

                    // Retrieve the list of configured video trigger event types from shared preferences
                    boolean videoRecordingEnabled = Config.getInstance().getSettingModule().isEnableVideoApp();
                    // The trigger list is read only when video recording is enabled; otherwise it
                    // stays null and the trigger check is skipped.
                    List<Tuple<Integer, Integer>> configuredEventTypes =
                            videoRecordingEnabled
                                ? VideoManager.getInstance().getConfigFromSharedPreferences().getVideoTriggerEventTypesAsInt()
                                : null;
                    // Now process all the entries
                    for(int dx=0; dx< unprocessedEntries.size(); dx++) {

                        // Both counters are set before the entry is handled, so after an exception
                        // they name the failing entry and the diagnostic entries collected before
                        // it.
                        processedEntryCount = dx;
                        diagnosticEntryCountToRetain = diagnosticEntries.size();
                        BaseObcEntry baseEntry = unprocessedEntries.get(dx);
                        //extracted the trigger from Cer into a method that can be called for all event triggers
                        if(videoRecordingEnabled) {
                            int eventType = baseEntry.getEventType();
                            // The first tuple whose event type and specific trigger both match
                            // publishes one trigger event. getSpecificTriggerEvent returns -1 for
                            // types other than 8, so a tuple for another type matches only if its
                            // second value is -1.
                            for (Tuple<Integer, Integer> eventTypeTuple : configuredEventTypes) {
                                if ((eventType == eventTypeTuple.getFirst()) &&
                                        (getSpecificTriggerEvent(baseEntry) == eventTypeTuple.getSecond())) {
                                    createCerTriggerEventData(baseEntry, eventType);
                                    break;
                                }
                            }
                        }
                        boolean bSaveToDriverLogDatabase = true;

                        // Determine the driver for this entry.  note that if there isn't a currently
                        // signed in driver, "-999" is used as the driver
                        String driverId = "-999";
                        // The all-events path asks the driver log to auto-associate, unlike the
                        // AVL path.
                        if (driverLog != null) {
                            driverId = driverLog.getAssociatedDriverId(baseEntry.getDateTime(), baseEntry.getSerialNumber(), true/*autoAssociate*/);
                        }

                        if (baseEntry instanceof HosStateChangeObcEntry || baseEntry instanceof HosEldObcEntry) {
                            IHosStateChangeObcEntry hosEntry = (IHosStateChangeObcEntry) baseEntry;
                            // A -999 driver may be replaced by the logged-in driver for a
                            // login-motion event, as resolveDriverIdForLoginMotionHosEvent
                            // decides.
                            driverId = resolveDriverIdForLoginMotionHosEvent(driverLog, driverId, hosEntry);

                            // Check for debug options for obc driver log
                            AppDebug.processObcEventsInDebugMode("Get HOS State Change event", hosEntry.toString());

                            // Every HOS entry is stored in the HOS entry store whatever publish
                            // decision follows, and it is never written to the driver-log
                            // database.
                            mHosObcEntryStore.storeHosObcEntry(hosEntry, driverId, 1);

                            switch (classifyHosStateChangePublish(driverId, hosEntry)) {
                                case PUBLISH:
                                    mPubSub.post(new HosStateChangeEntryReceived(hosEntry, driverId));
                                    break;
                                case SUPPRESS_UVA:
                                    // The event is published for the OBC ack; the UVA duty status is
                                    // owned by the historical UVA processor.
                                    Logger.get().d(LOG_TAG, "checkEventsDownload(): UVA HOS event published for OBC ack; duty-status owned by historical UVA processor");
                                    mPubSub.post(new HosStateChangeEntryReceived(hosEntry, driverId));
                                    break;
                                case SUPPRESS_UNASSOCIATED:
                                    // Ignore HOS events that come through that are not associated to a driver
                                    Logger.get().w(LOG_TAG, "checkEventsDownload(): ignoring unassociated HOS event");
                                    break;
                            }
                            bSaveToDriverLogDatabase = false;

                        } else if (baseEntry instanceof DiagnosticMalfunctionObcEntry) {

                            // Diagnostic entries are collected here and posted once after the
                            // loop, with the second constructor argument true.
                            diagnosticEntries.add((DiagnosticMalfunctionObcEntry) baseEntry);
                            bSaveToDriverLogDatabase = false;

                        } else if (baseEntry instanceof EngineStateChangeObcEntry) {

                            // Engine state changes are posted and, because the save flag stays
                            // true, also stored in the driver-log database.
                            EngineStateChangeObcEntry stateEntry = (EngineStateChangeObcEntry) baseEntry;
                            EngineStateChangeReceived escReceived = new EngineStateChangeReceived(stateEntry, driverId);
                            mPubSub.post(escReceived);

                        } else if (baseEntry instanceof CompressedDataSetObcEntry) {
                            // The vehicle data reporting pair supplies the two diagnostic codes
                            // forwarded with the compressed data set.
                            Pair<String, String> diagCodes = VehicleApplication.getInstance().getVehicleDataReportingInfo();
                            String cer92DiagCode = diagCodes.first;
                            String cerc2DiagCode = diagCodes.second;
                            CompressedDataSetObcEntry compressedDataSetEntry = (CompressedDataSetObcEntry) baseEntry;
                            CompressedDataSetReceived cdsReceived = new CompressedDataSetReceived(compressedDataSetEntry, driverId, VehicleApplication.getLinkedObc().getVehicleName(), cer92DiagCode, cerc2DiagCode);
                            mPubSub.post(cdsReceived);
                            // CompressedDataSet events are published, not stored in the driver log
                            bSaveToDriverLogDatabase = false;

                        } else {

                            // Did we get a snapshot of the data?
                            if(baseEntry.getEventType() == 12) {
                                // see if CER Snapshot received after checking for forcestop
                                if (ObcCommunicationTask.this.checkSnapShot()) {
                                    DTDateTime startTime = VehicleApplication.getLinkedObc().getObcForceStopStatus().getStartCheckSnapEventTime();
                                    ObcCommunicationTask.setReceivedSnapshotEvents(baseEntry.getDateTime().isGreaterEq(startTime));
                                }
                            }

                            if (!driverId.equals("-999")) {

                                // check to see if this entry updates the operational profile -- if so - create and send item to subscribers
                                if (baseEntry.getEventType() == 17) {
                                    // An event type 17 entry becomes an operational profile event
                                    // only when a driver is associated and the odometer length
                                    // check passes; it is stored in either case.
                                    if (OperationalProfileObcEntry.isValidOdometerLength(baseEntry)) {
                                        OperationalProfileObcEntry opProfileEntry = new OperationalProfileObcEntry(baseEntry.getBytes());
                                        processOperationalProfileEvent(opProfileEntry);
                                    }
                                }
                            }

                        }

                        if (bSaveToDriverLogDatabase) {

                            // For event type 17 the driver is looked up again without
                            // auto-association, falling back to the co-driver log when the driver
                            // log gives -999.
                            if( baseEntry.getEventType() == 17){

                                // For the operational profile event, if the driver id is -999,
                                // check the codriver as well. If the codriver is active,
                                // use its driver id for the op profile event
                                driverId = "-999";
                                if (driverLog != null) {
                                    driverId = driverLog.getAssociatedDriverId(baseEntry.getDateTime(), baseEntry.getSerialNumber(), false/*autoAssociate*/);
                                }
                                IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
                                // If this is a CoDriver and driver log is available
                                if (driverId.equals("-999") && coDriverLog != null) {
                                    driverId = coDriverLog.getAssociatedDriverId(baseEntry.getDateTime(), baseEntry.getSerialNumber(), false);
                                }
                            }

                            // Store this entry for the driver
                            long id = mDriverLogDatabaseManager.addObcEntry(baseEntry.getBytes(), driverId, baseEntry.getDateTime(),
                                    baseEntry.getSerialNumber(), baseEntry.getEventNumber(), baseEntry.getEventType());

                            // A -1 id from addObcEntry is turned into an exception, so this entry
                            // and those after it are retained for replay.
                            if (id == -1) {
                                throw new IllegalStateException("Failed to store OBC entry, event number: " + baseEntry.getEventNumber());
                            }

                            // Check for debug options for obc driver and co-driver log
                            AppDebug.processObcEventsInDebugMode("OBC Events", baseEntry.toString());
                        }

                        // Every entry goes to processObcEventsToBin, whatever its type, before the
                        // next one is handled.
                        AppDebug.processObcEventsToBin(baseEntry.getBytes());
                    }
                    // After the loop the counters point past the end. An exception from the
                    // diagnostic post then retains no entries but posts the collected diagnostics
                    // again; an exception from the monitor callback retains and replays nothing.
                    processedEntryCount = unprocessedEntries.size();
                    diagnosticEntryCountToRetain = diagnosticEntries.size();
                    if (!diagnosticEntries.isEmpty()) {
                        DiagnosticMalfunctionEntriesRetrieved diagnosticEntriesRetrieved =
                                new DiagnosticMalfunctionEntriesRetrieved(diagnosticEntries, true);
                        mPubSub.post(diagnosticEntriesRetrieved);
                        diagnosticEntriesPublished = true;
                    }
                    // The monitor thread is told that the read-all succeeded only for complete
                    // batches, whether fresh or replayed.
                    if (retrievalComplete) {
                        mDiagnosticMalfunctionMonitorThread.onReadAllCommandSuccessful();
                    }
                    postProcessingSucceeded = true;
                }
                catch(Exception ex){
                    Logger.get().e(LOG_TAG, "checkEventsDownload(): Exception", ex);
                    // Keep every fetched event replayable from the entry that failed.
                    entryProcessingFailed = true;
                }
            }

            // Replay happens only when the exception came from processing a non-empty batch.
            if (entryProcessingFailed && (entries != null) && !entries.isEmpty()) {
                handleAllEventsProcessingFailure(
                        entries,
                        processedEntryCount,
                        retrievalComplete,
                        diagnosticEntriesPublished
                                ? Collections.<DiagnosticMalfunctionObcEntry>emptyList()
                                : diagnosticEntries.subList(0, diagnosticEntryCountToRetain));
            }
        }

        // Replays skip applyAllEventsPostProcessingOutcome and the SystemState update; a
        // successful replay is recorded as COMPLETE for UNSENT_ALL.
        if (replayRetainedEvents) {
            if (entryProcessingFailed) {
                mEventRetrievalRetryPolicy.recordLocalProcessingFailure(
                        EventsRetrievalResult.RequestMode.UNSENT_ALL);
            } else {
                mEventRetrievalRetryPolicy.recordOutcome(
                        EventsRetrievalResult.RequestMode.UNSENT_ALL,
                        EventsRetrievalResult.Outcome.COMPLETE);
            }
            return;
        }

        if (retrievalResult != null) {
            applyAllEventsPostProcessingOutcome(
                    retrievalResult,
                    retrievalComplete,
                    !entryProcessingFailed);
        }

        // Only a successfully processed complete batch reports connected; failures and partial or
        // empty batches report false.
        SystemState.downloadEventsConnected(postProcessingSucceeded && retrievalComplete);

        String timeString = String.format(Locale.US, "checkEventsDownload(): end: post-processing time: %1$.6f seconds", processTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, timeString);
    }

    /**
     * Posts the diagnostic entries that preceded the failure and had not yet been posted, logging
     * any exception from that post, then retains the remaining entries from firstUnsafeIndex on.
     */
    private void handleAllEventsProcessingFailure(
            List<BaseObcEntry> entries,
            int firstUnsafeIndex,
            boolean retrievalComplete,
            List<DiagnosticMalfunctionObcEntry> diagnosticEntriesToReplay) {

        if (!diagnosticEntriesToReplay.isEmpty()) {
            try {
                mPubSub.post(new DiagnosticMalfunctionEntriesRetrieved(
                        new ArrayList<>(diagnosticEntriesToReplay),
                        true));
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, "handleAllEventsProcessingFailure(): Exception", ex);
            }
        }

        retainUnprocessedAllEvents(
                entries,
                firstUnsafeIndex,
                retrievalComplete);
    }

    /*
     * Publishes an EngineTriggered event on the EventBus for an OBC entry that matches a
     * configured video trigger event type.
     */
    private void createCerTriggerEventData(BaseObcEntry baseObcEntry, int eventType) {

        DTDateTime dateTime = baseObcEntry.getDateTime();
        String triggerMessage = "Mobile Received Engine Event(EventType=" +
                eventType +
                "), Timestamp=" +
                dateTime.toString("yyyy-MM-dd HH:mm:ss");
        Logger.get().d(LOG_TAG, triggerMessage);

        // The event carries the entry's serial, segment and event numbers, its timestamp and its
        // type for EngineTriggered subscribers.
        EngineTriggeredEventData triggerEvent = new EngineTriggeredEventData();
        triggerEvent.setSerialNumber(baseObcEntry.getSerialNumber());
        triggerEvent.setSegmentNumber(baseObcEntry.getSegmentNumber());
        triggerEvent.setEventTimestamp(dateTime);
        triggerEvent.setEventNumber(baseObcEntry.getEventNumber());
        triggerEvent.setEventTriggerType(baseObcEntry.getEventType());
        EventBus.publish(BusEvent.EngineTriggered, triggerEvent);
        String message = "Published EngineTrigger Event: " + triggerEvent;
        CommonUtils.printLog(message);
        Logger.get().d(LOG_TAG, message);
    }

    /**
     * For event type 8 the entry is cast to BlackBoxExceptionObcEntry and its specific reason
     * returned; any other type logs a warning and returns -1.
     */
    private int getSpecificTriggerEvent(BaseObcEntry baseObcEntry) {
        int blackBoxEventReason = -1;
        if(baseObcEntry.getEventType() != 8){
            Logger.get().w(LOG_TAG, String.format(Locale.US, "The event type: %1$d is not supported to trigger a video upload",baseObcEntry.getEventType()));
        } else{
            blackBoxEventReason = ((BlackBoxExceptionObcEntry) baseObcEntry).getSpecificReasonForBlackBoxEvent();
        }
        return blackBoxEventReason;
    }

    // Upload the OBC config if needed.
    private void checkUpdatedObcConfig() {
        // Runs only when the linked OBC flags a pending config update. Success needs both the
        // upload and the OBC info refresh that follows it; either failing increments the error
        // count. An ObcConfigured event with the result is posted in every case.
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();

        if (linkedObc.needsConfigUpdate()) {
            Logger.get().d(LOG_TAG, "checkUpdateObcConfig(): Needs update.");

            boolean result = false;

            try {
                // Get the configuration information and download it to the OBC
                mObcAccessedInThisPass = true;
                String config = linkedObc.getObcConfigAsString();
                Logger.get().d(LOG_TAG, "checkUpdatedObcConfig(): Needs update. Config: " + config);

                if (mObc.uploadConfig(config)) {
                    Logger.get().d(LOG_TAG, "checkUpdatedObcConfig(): Update success.");

                    // The pending flag and the local config are updated as soon as the upload
                    // succeeds, even if the info refresh afterwards fails.
                    linkedObc.resetNeedsConfigUpdate();
                    completeUpgradeObcConfig();
                    result = true;

                    // Need to get the OBC info again once the config has been updated
                    if (!VehicleApplication.getInstance().updateObcInfo()) {
                        result = false;
                        Logger.get().i(LOG_TAG, "checkUpdatedObcConfig(): failed to retrieve OBC info");
                    }
                } else {
                    result = false;
                }
            } catch (Exception ex) {
                result = false;
                Logger.get().e(LOG_TAG, "checkUpdatedObcConfig(): Exception", ex);
            } finally {
                if (result) {
                    clearErrorCount();
                } else {
                    incrementErrorCount();
                }

                // Let the system know we attempted to update the OBC config and whether it succeeded or not.
                mPubSub.post(new ObcConfigured(DTDateTime.now(), result));
            }
        }
    }

    /**
     * Sends a keep-alive to the relay. A failure on an open channel opens the relay stress gate,
     * which suppresses the driver association command for a short time.
     */
    private void sendRelayKeepAlive() {
        // Counts as OBC access for this pass. Success clears the error count and the stress gate.
        // A failure on an open channel opens the gate, restarts the throttling delay and
        // increments the errors; a closed channel is left to reconnect without counting an error.
        mObcAccessedInThisPass = true;
        Logger.get().d(LOG_TAG, "sendRelayKeepAlive(): sending keep-alive to prevent RELAY ACL timeout");
        if (mObc.sendKeepAlive()) {
            clearErrorCount();
        } else if (mObc.getCommunicationChannel().isOpen()) {

            mRelayStressGateEndMs = SystemClock.elapsedRealtime() + RELAY_STRESS_GATE_MS;
            Logger.get().w(LOG_TAG, String.format(Locale.ROOT,
                    "sendRelayKeepAlive(): keep-alive failed on open channel (relay stress) — "
                            + "driverAssoc suppressed for up to %d s or until next successful OBC command.",
                    RELAY_STRESS_GATE_MS / 1000L));
            mLastSendAttempt = DTDateTime.now();
            incrementErrorCount();
        } else {
            Logger.get().d(LOG_TAG, "sendRelayKeepAlive(): channel closed (clean ACL-down from idle-timeout) — skipping error increment for transparent reconnect");
        }
    }

    private void sendMobileGpsToObc() {
        try {

            // Update every 5 seconds and send it to OBC.
            DTTimeSpan elapsedSpan = new DTTimeSpan(mLastSendGpsToObcTime);
            // Elapsed time is compared in milliseconds and as an absolute value, so a clock change
            // in either direction still allows a send. Example: 4,999 ms since the last send
            // skips; 5,000 ms sends.
            int freq = 5000;
            if (Math.abs(elapsedSpan.getTime()) >= freq) {

                // Send the GPS location data
                GpsLocation location = MobileGPSRequestManager.getInstance().getCachedGpsLocation();
                // With no cached location nothing is sent, but the send time below is still
                // updated, so the next attempt waits another 5 seconds.
                if(location != null) {
                    if (mObc.sendMobileGps(location)) {
                        mGpsLoopCount++;
                        if (mGpsLoopCount >= 5) {
                            Logger.get().d(LOG_TAG, "sendMobileGpsToObc() successful: " + location);
                            mGpsLoopCount = 0;
                        }

                    } else {
                        Logger.get().d(LOG_TAG, "sendMobileGpsToObc() FAILED: " + location);
                    }
                }

                // Update the send time
                mLastSendGpsToObcTime = DTDateTime.now();
            }
        } catch(Exception ex) {
            Logger.get().e(LOG_TAG, "sendMobileGpsToObc(): Exception", ex);
        }
    }

    // complete the OBC config update locally
    private void completeUpgradeObcConfig(){
        Config.getInstance().getObcModule().updateLocalConfig();
    }

    /**
     * Decides whether an AVL download is due. On success it records the new download time and
     * stamps the linked OBC's active time the first time only. The forced flag is cleared after
     * the attempt, whether it succeeded or not.
     */
    private boolean checkHandleAvlDownload() {
        boolean avlDownloadSuccess = false;
        try {
            int freq = getAvlSamplingRate();
            // Example with freq 2: a value of 0 or below, a value above 2, or a forced download
            // triggers the download; a value of 1 or 2 does not.
            int timeLeft = DTUtils.getSecondsLeft(mLastAvlDownload, freq);
            // We were set to now or a time in the future, so we might need to download AVL
            if (timeLeft <= 0 || timeLeft > freq || mDownloadAvlNow) {

                // The time is taken before the download, so the next interval is measured from its
                // start.
                DTDateTime newDownload = DTDateTime.now();
                avlDownloadSuccess = doDownloadCurrentAvl(mLastBtAddress);
                if (avlDownloadSuccess) {
                    mLastAvlDownload = newDownload;
                    LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                    if (linkedObc.getActiveTime() == null) {
                        linkedObc.setActiveTime(DTDateTime.now());
                        IgnitionGlobals.save();
                    }
                }

                mDownloadAvlNow = false;
            }
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "checkHandleAvlDownload() Exception", ex);
        }
        return avlDownloadSuccess;
    }

    /**
     * Pulls the current AVL and any entries sent with it, builds AvlData from the last AVLS entry,
     * forwards HOS changes, then publishes the AVL. Success needs an AVL with a serial number;
     * success clears the error count and any other result increments it.
     */
    private boolean doDownloadCurrentAvl(String btAddress) {


        mTriedRetrieveAvlInCurrentCycle = true;
        final PerformanceTimer processTimer = new PerformanceTimer();
        processTimer.start();
        boolean avlDownloadSuccess = false;
        try {
            String tempTimeString = "doDownloadCurrentAvl(): " + String.format(Locale.US, " begin: time since last send attempt: %1$d seconds, time since last AVL: %2$d seconds",
                    new DTTimeSpan(mLastSendAttempt).getTotalSeconds(),
                    new DTTimeSpan(mStartAvl).getTotalSeconds());
            mStartAvl = DTDateTime.now();

            // This is needed to correct the AVL times...we don't know the OBC's clock, so we'll assume the
            // AVL time is respect to the mobile device's clock
            DTDateTime mobileTime = DTDateTime.nowOnMobile();

            // The mobile time read above precedes this request, so a fallback AVL timestamp
            // reflects the moment of the request.
            List<BaseObcEntry> avlAndEvents = mObc.retrieveCurrentAvlAndEvents();
            AvlData avlData = null;
            if (avlAndEvents != null && !avlAndEvents.isEmpty()) {
                for(int loopCount = 0; loopCount < avlAndEvents.size(); loopCount ++) {

                    BaseObcEntry obcEntry = avlAndEvents.get(loopCount);
                    if(obcEntry instanceof AvlsObcEntry) {
                        AvlsObcEntry avls = (AvlsObcEntry) obcEntry;
                        // Each AVLS entry overwrites the previous one, so with several AVLS
                        // entries in the list the last one ends up in avlData and on the linked
                        // OBC.
                        VehicleApplication.getLinkedObc().setLastObcAvls(avls);

                        avlData = new AvlData(
                                avls.getEventVersion(),
                                avls.getDateTime(),
                                avls.getGpsLongitude(),
                                avls.getGpsLatitude(),
                                avls.getOdometer(),
                                avls.getGpsSpeed(),
                                avls.getEcmSpeed(),
                                avls.getCrrMotionState(),
                                Long.toString(avls.getSerialNumber()),
                                avls.getGpsHeading(),
                                avls.getTotalEngineHours());

                        avlData.setObcDeviceId(btAddress);
                        avlData.setRawBytes(avls.getBytes());
                        avlData.setPendingEventCount(avls.getPendingEventsNum());
                        avlData.setCurrentHosStatus(avls.getCrrHosState());
                        avlData.setIgnitionState(avls.getIgnitionState());
                        avlData.setEngineState(avls.getCurrentEngineState());
                        avlData.setStateCode(avls.getCrrJurisdiction());
                        avlData.setTotalFuelUsed(avls.getTotalFuelUsed());
                        avlData.setTotalIdleFuelUsed(avls.getTotalIdleFuelUsed());
                        avlData.setTimeSinceValidOdometer(avls.getTimeSinceValidOdometer());
                        avlData.setTimeSinceValidEngineHours(avls.getTimeSinceValidTotalEngineHours());
                        avlData.setOdometerAtPowerCycle(avls.getOdometerAtEnginePc());
                        avlData.setEngineHoursAtPowerCycle(avls.getTotalEngineHoursAtEnginePc());
                        avlData.setTimeSinceValidOdometerAtPowerCycle(avls.getTimeSinceValidOdometerAtEnginePc());
                        avlData.setTimeSinceValidEngineHoursAtPowerCycle(avls.getTimeSinceValidEngineHoursAtEnginePc());
                        avlData.setDistanceSinceValidGPS(avls.getDistanceSinceValidGps());
                        // Without a valid device timestamp, the AVL takes the mobile time from
                        // before the request, shifted by the TimeCorrection offset in seconds.
                        if (!avlData.hasValidDateTime()) {
                            avlData.setDateTime(mobileTime.getDateOffsetBySeconds( TimeCorrection.getCorrectionFix()));
                        }

                        // Check for debug options for obc driver log
                        AppDebug.processObcEventsInDebugMode("Get AVL event", avls.toString());

                        tempTimeString += String.format(Locale.US, " avlData: %1$s", avlData.getDiagStrings());

                        // Send the state of the engine to EngineState
                        EngineState.getInstance().checkEngineState(avlData, avlData.getDateTime(), avlData.getEngineState());

                    } else if(((obcEntry instanceof HosStateChangeObcEntry) || (obcEntry instanceof HosEldObcEntry)) &&
                            !InspectionState.getInstance().isInspectionInProgress()) {
                        IHosStateChangeObcEntry hosEntry = (IHosStateChangeObcEntry) obcEntry;

                        // Check for debug options for obc driver log
                        AppDebug.processObcEventsInDebugMode("Get HOS State Change event", hosEntry.toString());

                        // HOS entries that arrive with the AVL are skipped while an inspection is
                        // in progress; the driver is looked up without auto-association.
                        IDriverLog driverLog = mDriverLogManager.getDriverLog();
                        String driverId = "-999";
                        if(driverLog != null) {
                            driverId = driverLog.getAssociatedDriverId(hosEntry.getDateTime(), hosEntry.getSerialNumber(), false/*autoAssociate*/);
                        }
                        driverId = resolveDriverIdForLoginMotionHosEvent(driverLog, driverId, hosEntry);

                        // Let the entry store check whether this HOS event duplicates one that needs forced processing
                        mHosObcEntryStore.checkDuplicatedEventForForceProcessing(hosEntry, driverId);

                        // Unlike processAllEvents, this path asks the store to check for a
                        // duplicate needing forced processing instead of calling storeHosObcEntry.
                        switch (classifyHosStateChangePublish(driverId, hosEntry)) {
                            case PUBLISH:
                                mPubSub.post(new HosStateChangeEntryReceived(hosEntry, driverId));
                                break;
                            case SUPPRESS_UVA:
                                Logger.get().d(LOG_TAG, "doDownloadCurrentAvl(): UVA HOS event published for OBC ack; duty-status owned by historical UVA processor");
                                mPubSub.post(new HosStateChangeEntryReceived(hosEntry, driverId));
                                break;
                            case SUPPRESS_UNASSOCIATED:
                                Logger.get().w(LOG_TAG, "doDownloadCurrentAvl(): ignoring unassociated HOS event");
                                break;
                        }
                    }

                    AppDebug.processObcEventsToBin(obcEntry.getBytes());
                }
            }

            // The AVL's pending event count is copied into mLeftEventCount, which decides whether
            // the next cycle fetches all events.
            if(avlData != null && StringUtils.hasContent(avlData.getSerialNo())) {
                mLeftEventCount = avlData.getPendingEventCount();
                tempTimeString += String.format(Locale.US, " event count: %1$d", mLeftEventCount);

                // Valid GPS data?
                if(!avlData.hasValidGps()) {
                    mIsLastAvlGpsAvailable = false;
                } else {
                    // Only GPS-valid samples get the time adjustment and update the camera time
                    // delta.
                    avlData.AdjustCorrectionFix(mobileTime, OBC_AVL_SAMPLE_RATE);

                    AvlDiagnosticData diagnosticData = mObc.getAvlDiagnosticData();
                    if(diagnosticData != null) {
                        CameraDeltaHandler.setObcToMobileTimeDelta(diagnosticData.getVehicleToMobileDeltaTime());
                    }
                    mIsLastAvlGpsAvailable = true;
                }

                // Update global state, and based on that global state inform all subscribers of the avl data
                SystemState.avlDataObtained(avlData);
                // Mark as downloaded
                avlDownloadSuccess = true;

                // If we have exceeded 2hrs and Create Shared AVL is enabled on settings, update the last realtime shared dump
                if (Config.getInstance().getSettingModule().isCreateSharedAVL()) {
                    DTDateTime now = DTDateTime.now();
                    DTTimeSpan timeSpan = new DTTimeSpan(now, mLastRealTimeDumpAvlToShared);
                    // mLastRealTimeDumpAvlToShared starts a day back, so the first valid AVL with
                    // the setting on moves it forward; later moves need more than 120 minutes.
                    if (timeSpan.getTotalMinutes() > 120L) {
                        mLastRealTimeDumpAvlToShared = now;
                    }
                }

                // Speed filtering runs before the AvlDataReceived post, so subscribers of that
                // event see the adjusted ECM speed.
                detectInvalidSpeed(avlData);

                AvlDataReceived avlDataReceived = new AvlDataReceived(avlData);
                mPubSub.post(avlDataReceived);
            } else {
                // A missing AVL, or one without a serial number, is reported to SystemState as
                // null and counts as a failed download.
                SystemState.avlDataObtained(null);
            }

            tempTimeString += String.format(Locale.US, "doDownloadCurrentAvl(): end: total processing time: %1$.6f seconds", processTimer.getElapsedTimeAtThisPointFromStart());
            Logger.get().z(LOG_TAG, tempTimeString);
        } catch (Exception ex) {
            SystemState.avlDataObtained(null);
            Logger.get().e(LOG_TAG, "doDownloadCurrentAvl(): Exception", ex);
        } finally {
            if (avlDownloadSuccess) {
                clearErrorCount();
            } else {
                incrementErrorCount();
            }
        }
        return avlDownloadSuccess;
    }

    /**
     * Indicates if we're allowed to talk to the OBC.  This checks the type of the linked OBC and
     * that the DispatchThread isn't exiting.
     *
     * @return true if we're allowed to talk to the OBC.
     */
    private boolean allowedToCommunicate() {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();

        if (mObc == null) {
            Logger.get().w(LOG_TAG, "allowedToCommunicate(): No OBC is available");
            return false;
        }
        IObc.TelematicsDeviceType telematicsDeviceType = linkedObc.getTelematicsDeviceType();
        if(telematicsDeviceType == IObc.TelematicsDeviceType.Unknown) {
            Logger.get().d(LOG_TAG, "allowedToCommunicate(): Unknown OBC is available");
            return false;
        }

        // Example: an associated black-box device, an XRSRelay or an IVGA passes; an unassociated
        // black-box device of any other type does not.
        boolean requiresXrsBlackBoxOrXrsWifiDevice = linkedObc.isBlackBoxDevice() && linkedObc.isAssociatedToDriver();
        requiresXrsBlackBoxOrXrsWifiDevice |= telematicsDeviceType == IObc.TelematicsDeviceType.XRSRelay || telematicsDeviceType == IObc.TelematicsDeviceType.IVGA;

        if(!requiresXrsBlackBoxOrXrsWifiDevice) {
            return false;
        }

        return mObcCommunicationDispatchThread.canRun();
    }

    /**
     * Checks if the timer has expired, and if so, if we should try to communicate so
     * 1) We're allowed (see allowedToCommunicate())
     * 2) We have been requested to communicate, or we've been pushed out past the communication
     * time (either increases for errors on the vehicle comm bus otherwise raw timer).
     * NOTE:  If this function returns false, we didn't just decide to not try to communicate to the
     *        OBC, it says we're not allowed to.  If the timer has expired, it will return true.
     *
     * @return true if we should try to communicate.
     */
    private boolean canCommunicateWithTimer() {
        // Checks in order: the permission gate, then a pending download-now request, then the
        // throttling delay. A missing last-attempt time counts as a day ago, and a negative
        // elapsed time, as after the clock moves back, counts as expired.
        boolean allowedToCommunicate = allowedToCommunicate();
        if( !allowedToCommunicate ) {
            // Since we are not allowed to communicate, reset the obc state
            SystemState.resetObcState();
            return false;
        }

        // if we have a download now request, try to connect now
        if (checkDownloadNowRequest()) {
            return true;
        }

        if (mLastSendAttempt == null) {
            mLastSendAttempt = DTDateTime.now().getDateOffsetByDays(-1);
        }

        DTTimeSpan elapsedSpan = new DTTimeSpan(mLastSendAttempt);
        if (elapsedSpan.getTotalSeconds() < 0) {
            return true;
        }

        // Example with the delays 1,1,2,10,30: 0 errors waits 1 second, 3 errors wait 10 seconds,
        // and 7 errors wait 30 seconds.
        int delay = getCommunicationThrottlingDelay();

        if (elapsedSpan.getTotalSeconds() >= delay) {
            return true;
        }

        return false;
    }

    /**
     * Indexes the delay table by the error count, using the last entry once the count reaches the
     * table length; an empty table gives 1 second.
     */
    private int getCommunicationThrottlingDelay() {
        int ret = 1;
        if (mThrottlingDelays == null || mThrottlingDelays.length == 0) {
            return ret;
        }

        try {
            if (mSendErrorsCount >= mThrottlingDelays.length) {
                ret = mThrottlingDelays[mThrottlingDelays.length - 1];
            } else {
                ret = mThrottlingDelays[mSendErrorsCount];
            }
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "getCommunicationThrottlingDelay(): Exception", ex);
        }

        return ret;
    }

    private void initializeCommunicationThrottling() {
        initializeCommunicationThrottling("1,1,2,10,30");
    }
    /**
     * Parses a comma list; any value that is negative, or for which StringUtils.toInt returns its
     * -1 default, is dropped. Example: "1,-2,10" yields the table 1,10.
     */
    private void initializeCommunicationThrottling(String throttleValueList) {
        String[] arrayStrings = StringUtils.split(throttleValueList, ',');
        List<Integer> arrayInts = new ArrayList<Integer>(arrayStrings.length);

        for (String item : arrayStrings) {
            int val = StringUtils.toInt(item, -1);
            if (val >= 0) {
                arrayInts.add(val);
            }
        }

        mThrottlingDelays = new int[arrayInts.size()];
        for (int dx=0; dx<arrayInts.size(); dx++) {
            mThrottlingDelays[dx] = arrayInts.get(dx);
        }
    }

    /**
     * Replaces an ECM speed of -1.0 with 0 on every second consecutive occurrence, and any other
     * speed resets the counter. Example: -1, -1, -1 become -1, 0, -1, because the counter restarts
     * after each replacement.
     */
    private void detectInvalidSpeed(AvlData avlData) {
        if (avlData == null) {
            return;
        }

        if (avlData.getEcmSpeed() == -1.0F) {
            ++mInvalidAvlSpeedCount;
            if (mInvalidAvlSpeedCount < 2) {
                return;
            }

            avlData.setEcmSpeed(0.0F);
        }

        mInvalidAvlSpeedCount = 0;
    }

    /**
     * Publishes the entry for route stop matching when the trip setting allows it and the entry
     * qualifies. It sends start-of-day feedback when trigger 32 is set and the entry's local hour
     * equals the driver's active start-of-day hour.
     */
    private void processOperationalProfileEvent(OperationalProfileObcEntry opProfEntry) {
        // Publish route stop matching information to the bus
        if ( Config.getInstance().getTripModule().getUseOperationalProfileAsStopArrivalDepartureTime() ) {
            if (opProfEntry.isUsedToMatchRouteStop()) {
                OperationalProfileEventData data = new OperationalProfileEventData(opProfEntry);
                EventBus.publish(BusEvent.OperationalProfileEvent, data);
            }
        }

        // On receiving an operational profile event search for eventTrigger with value of 0x20
        // and if found and timestamp matches with the start of the day hour, then send
        // feedback with message ID and success flag
        if(BaseObcEntry.hasTriggerReason(opProfEntry.getEventTrigger(), 32)) {
            DTDateTime now = opProfEntry.getDateTime();
            int startOfDayHour = LoginApplication.getInstance().getDriverSession().getActiveStartOfDay();
            // Example: with a start of day of 6, an entry at 06:40 local time sends the feedback
            // and one at 07:00 does not.
            int nowHour = DTUtils.toLocal(now).getHour();

            if(nowHour == startOfDayHour) {
                sendFeedback(6, COM_DATA_CREATE_START_OF_DAY_EVENT, opProfEntry);
            }
        }
    }

    /**
     * A force-stop check counts as active while its start time is set.
     */
    private boolean checkForceStopCommand() {
        ObcForceStopStatus status = VehicleApplication.getLinkedObc().getObcForceStopStatus();
        return (status.getStartCheckStatusTime() != null);
    }

    private boolean checkSnapShot() {
        ObcForceStopStatus status = VehicleApplication.getLinkedObc().getObcForceStopStatus();
        return (status.getStartCheckSnapEventTime() != null);
    }

    private void detectLocationUpdate(AvlData avlData) {
        sendFeedback(6, COM_DATA_UPDATE_DUTY_STATUS_EVENT_LOCATION, avlData);
    }

    /**
     * Passes whether the AVL download succeeded as the feedback flag; unlike sendFeedback, this
     * calls the sink directly.
     */
    private void detectCorrectDutyStatus(boolean avlDataAvailable) {
        mFeedbackSink.processFeedback(IFeedbackSink.FT_COM, COM_DATA_CORRECT_DUTY_STATUS, avlDataAvailable, null);
    }

    private void setObcCommunicationDispatchThreadStep(int val) {
        mObcCommunicationDispatchThread.setThreadStep(val);
    }

    public void publishVehicleConnectedEvent(VehicleConnectionStatus.StatusCode obcConnected, VehicleConnectionStatus.ErrorCode errorCode ){

        VehicleConnectionStatus connectionStatus = new VehicleConnectionStatus();
        connectionStatus.setStatus(obcConnected);
        connectionStatus.setBeginTime(DTDateTime.now());
        connectionStatus.setErrorCode(errorCode);
        VehicleConnectedEventData evData = new VehicleConnectedEventData(connectionStatus);
        EventBus.publish(BusEvent.VehicleConnected, evData);
    }

    /**
     * Each request method sets its flag, queues a download-now request so the next cycle skips
     * throttling, and cancels any communication pause.
     */
    public void getAllDiagnosticMalfunctionEvents() {
        mNeedToRetrieveAllDiagnosticMalfunctionEvents = true;
        incDownloadNowRequest();
        mCommunicationPause = 0;
    }

    public void getUnhandledUvaEvents() {
        mNeedToRetrieveUnhandledUvaEvents = true;
        incDownloadNowRequest();
        mCommunicationPause = 0;
    }

    /**
     * The generation bump makes the result of a UDP retrieval already in flight stale, and
     * clearing the completed marker lets the unhandled pass run again. Both change under the
     * object lock that attemptUdpRetrieval also takes.
     */
    public void getUnhandledUdpEvents() {
        synchronized (this) {
            mUdpDiscoveryGeneration++;
            mNeedToRetrieveUdpEvents = true;
            mUnhandledUdpCompleted = false;
        }
        incDownloadNowRequest();
        mCommunicationPause = 0;
    }

    public void getHistoricUvaEvents() {
        mNeedToRetrieveHistoricUvaEvents = true;
        incDownloadNowRequest();
        mCommunicationPause = 0;
    }

    /**
     * Does not set mNeedToRetrieveUdpEvents, so shouldRetrieveAllUdpEvents becomes true only once
     * getUnhandledUdpEvents, or a partial UDP_ALL result, sets that flag as well. It also opens
     * the UDP ready gate and calls requestUdpReset on the retry policy.
     */
    public void getAllUdpEvents() {
        mNeedToRetrieveAllUdpEvents = true;
        synchronized (this) {
            mUdpDiscoveryGeneration++;
            mUnhandledUdpCompleted = false;
        }
        mIsReadyToRetrieveUdpEvents = true;
        mEventRetrievalRetryPolicy.requestUdpReset();
        incDownloadNowRequest();
        mCommunicationPause = 0;
    }

    /**
     * Statuses are appended, so repeated calls accumulate until the next successful
     * acknowledgement.
     */
    public void acknowledgeUdpEvents(List<UnassignedEntryStatus> list) {
        udpAckList.addAll(list);
        incDownloadNowRequest();
        mCommunicationPause = 0;
    }

    public static boolean haveReceivedSnapshotEvents() {
        return mReceivedSnapshotEvents;
    }

    public static void setReceivedSnapshotEvents(boolean bReceivedSnapshotEvents) {
        mReceivedSnapshotEvents = bReceivedSnapshotEvents;
    }

    /**
     * Fetches all diagnostic and malfunction events, sorts and dedupes them, and posts only the
     * DiagnosticMalfunctionObcEntry items, with the second constructor argument false.
     * PARTIAL_PREFIX results are posted too but increment the error count; only COMPLETE clears
     * it. The outcome is returned, so the caller keeps the request on anything but COMPLETE.
     */
    private EventsRetrievalResult.Outcome retrieveAllDiagnosticMalfunctionEvents() {

        EventsRetrievalResult.Outcome retrievalOutcome = EventsRetrievalResult.Outcome.FAILED;
        List<DiagnosticMalfunctionObcEntry> entries = new ArrayList<>();
        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        mObc.pauseProcessingIfNeeded();

        List<BaseObcEntry> allEvents = null;
        boolean retrievalComplete = false;
        boolean retainEvents = false;

        try {
            Logger.get().d(LOG_TAG, "Retrieve diagnostic and malfunction events");
            mObcAccessedInThisPass = true;
            EventsRetrievalResult retrievalResult =
                    mObc.retrieveAllDiagnosticMalfunctionEventsResult(102400);
            retrievalOutcome = retrievalResult.getOutcome();
            retrievalComplete = retrievalOutcome == EventsRetrievalResult.Outcome.COMPLETE;
            retainEvents = retrievalComplete
                    || retrievalOutcome == EventsRetrievalResult.Outcome.PARTIAL_PREFIX;

            // FAILED and NOT_ATTEMPTED results are recorded and returned without posting anything.
            if (!retainEvents) {
                mEventRetrievalRetryPolicy.recordRetrievalResult(
                        EventsRetrievalResult.RequestMode.DIAGNOSTIC_MALFUNCTION_ALL,
                        retrievalResult);
                return retrievalOutcome;
            }

            List<BaseObcEntry> retainedEvents = new ArrayList<>(retrievalResult.getEvents());
            if (!retainedEvents.isEmpty()) {
                sortAndDedupe(retainedEvents);
                for (BaseObcEntry entry : retainedEvents) {
                    if (entry instanceof DiagnosticMalfunctionObcEntry) {
                        entries.add((DiagnosticMalfunctionObcEntry) entry);
                    }
                    AppDebug.processObcEventsToBin(entry.getBytes());
                }
            }
            mEventRetrievalRetryPolicy.recordRetrievalResult(
                    EventsRetrievalResult.RequestMode.DIAGNOSTIC_MALFUNCTION_ALL,
                    retrievalResult);
            allEvents = retainedEvents;
        }
        catch(Exception ex) {
            Logger.get().e(LOG_TAG, "retrieveAllDiagnosticMalfunctionEvents(): Exception", ex);
            retrievalOutcome = EventsRetrievalResult.Outcome.FAILED;
            // An exception is recorded as a local processing failure only when it follows a usable
            // result.
            if (retainEvents) {
                mEventRetrievalRetryPolicy.recordLocalProcessingFailure(
                        EventsRetrievalResult.RequestMode.DIAGNOSTIC_MALFUNCTION_ALL);
            }
        } finally {
            if (retrievalOutcome != EventsRetrievalResult.Outcome.NOT_ATTEMPTED) {
                if (retrievalComplete) {
                    clearErrorCount();
                } else {
                    incrementErrorCount();
                }
            }
        }

        //publish all diagnostic/malfunction events to listeners
        if (allEvents != null) {
            int timesize = allEvents.size();
            if (timesize > 0) {
                String timeString = String.format(Locale.US, "retrieveAllDiagnosticMalfunctionEvents(): retrieved %1$d diagnostic/malfunction events, processing time to this point: %2$.6f seconds", timesize, timer.getElapsedTimeAtThisPointFromStart());
                Logger.get().d(LOG_TAG, timeString);
                // A non-empty batch passes its size to setObcReadyTimeForUvaUdp; an empty complete
                // result still posts an empty event.
                mObc.setObcReadyTimeForUvaUdp(timesize);
            }
            DiagnosticMalfunctionEntriesRetrieved diagnosticMalfunctionEntriesRetrievedEvent = new DiagnosticMalfunctionEntriesRetrieved(entries, false);
            mPubSub.post(diagnosticMalfunctionEntriesRetrievedEvent);
        }

        String timeString = String.format(Locale.US, "retrieveAllDiagnosticMalfunctionEvents(): Total processing time: %1$.6f seconds",timer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, timeString);
        return retrievalOutcome;
    }

    /**
     * Retrieves unhandled or historic UVA events and accepts only COMPLETE results. HOS ELD
     * entries with trigger reason 1 are collected as UVAs, and every other entry is stored with
     * driver -999. Historic UVAs are posted here; unhandled ones are returned for the caller to
     * post.
     */
    private Tuple<EventsRetrievalResult.Outcome, List<HosEldObcEntry>> retrieveUvaEvents(boolean bResetUnhandledFlag) {

        EventsRetrievalResult.Outcome retrievalOutcome = EventsRetrievalResult.Outcome.FAILED;
        List<BaseObcEntry> allEvents = null;
        boolean retrievalSucceeded = false;
        EventsRetrievalResult.RequestMode requestMode = bResetUnhandledFlag
                ? EventsRetrievalResult.RequestMode.UVA_UNHANDLED
                : EventsRetrievalResult.RequestMode.UVA_HISTORIC;
        List<HosEldObcEntry> uvas = new ArrayList<>();

        Logger.get().z(LOG_TAG, String.format("retrieveUvaEvents(): retrieve %1$s UVA",
                bResetUnhandledFlag ? "unhandled" : "historic" ));

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        mObc.pauseProcessingIfNeeded();

        try {
            mObcAccessedInThisPass = true;
            EventsRetrievalResult retrievalResult =
                    mObc.retrieveUvaEventsResult(
                            bResetUnhandledFlag,
                            102400);
            retrievalOutcome = retrievalResult.getOutcome();
            // Non-COMPLETE outcomes are recorded and returned with a null list, so performOneCycle
            // posts nothing and keeps the request.
            if (retrievalOutcome != EventsRetrievalResult.Outcome.COMPLETE) {
                mEventRetrievalRetryPolicy.recordRetrievalResult(
                        requestMode,
                        retrievalResult);
                return new Tuple<>(retrievalOutcome, null);
            }
            retrievalSucceeded = true;
            allEvents = new ArrayList<>(retrievalResult.getEvents());

            // Process all the events in the list
            if(!allEvents.isEmpty()) {

                // loop through all the events received
                sortAndDedupe(allEvents);
                for(BaseObcEntry event : allEvents) {

                    Logger.get().v(LOG_TAG, String.format(
                            Locale.US,"retrieveUvaEvents(): event type: 0x%1$02X, event number: %2$d, trigger reason: 0x%3$02X",
                            event.getEventType(), event.getEventNumber(), event.getEventTrigger()));

                    boolean bProcess = true;
                    if (event instanceof HosEldObcEntry) {
                        HosEldObcEntry hosEldObcEntry = (HosEldObcEntry) event;
                        // Entries with trigger reason 1 go only to the UVA list and are not stored
                        // in the driver-log database here.
                        if (BaseObcEntry.hasTriggerReason(hosEldObcEntry.getEventTrigger(), 1)) {
                            bProcess = false;
                            uvas.add(hosEldObcEntry);
                        }
                    }

                    if (bProcess) {

                        // Store the entry without a driver
                        mDriverLogDatabaseManager.addObcEntry(event.getBytes(), "-999", event.getDateTime(), event.getSerialNumber(),
                                event.getEventNumber(), event.getEventType());
                    }
                    AppDebug.processObcEventsToBin(event.getBytes());
                }
            }
            mEventRetrievalRetryPolicy.recordRetrievalResult(
                    requestMode,
                    retrievalResult);
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "retrieveUvaEvents(): Exception", ex);
            retrievalOutcome = EventsRetrievalResult.Outcome.FAILED;
            if (retrievalSucceeded) {
                mEventRetrievalRetryPolicy.recordLocalProcessingFailure(requestMode);
            }
            allEvents = null;
        } finally {
            if (retrievalOutcome != EventsRetrievalResult.Outcome.NOT_ATTEMPTED) {
                // An exception after a COMPLETE fetch still clears the error count, because the
                // OBC exchange itself succeeded; the local failure goes to the retry policy
                // instead.
                if (retrievalOutcome != EventsRetrievalResult.Outcome.COMPLETE && !retrievalSucceeded) {
                    incrementErrorCount();
                } else {
                    clearErrorCount();
                }
            }
        }

        if (allEvents != null) {

            //publish all UVA events to listeners
            if (bResetUnhandledFlag) {
                int count = allEvents.size();
                if (count > 0) {
                    String timeString = String.format(Locale.US, "retrieveUvaEvents(): retrieved %1$d unhandled UVA events, processing time to this point: %2$.6f seconds", count, timer.getElapsedTimeAtThisPointFromStart());
                    Logger.get().d(LOG_TAG, timeString);
                }
            } else {
                String timeString = String.format(Locale.US, "retrieveUvaEvents(): retrieved %1$d historic UVA events, processing time to this point: %2$.6f seconds", allEvents.size(), timer.getElapsedTimeAtThisPointFromStart());
                Logger.get().d(LOG_TAG, timeString);

                HistoricUvaEntriesRetrieved historicUvaEntriesRetrieved = new HistoricUvaEntriesRetrieved(uvas);
                mPubSub.post(historicUvaEntriesRetrieved);
            }
        }

        String timeString = String.format(Locale.US, "retrieveUvaEvents(): Total processing time: %1$.6f seconds",timer.getElapsedTimeAtThisPointFromStart());
        Logger.get().d(LOG_TAG, timeString);
        // The exception path sets FAILED, so it also returns a null list.
        return new Tuple<>(
                retrievalOutcome,
                retrievalOutcome == EventsRetrievalResult.Outcome.COMPLETE
                        ? uvas
                        : null);
    }

    boolean applyUdpRetrievalOutcome(boolean unhandledOnly, EventsRetrievalResult.Outcome retrievalOutcome) {
        synchronized (this) {
            return applyUdpRetrievalOutcome(unhandledOnly, retrievalOutcome, mUdpDiscoveryGeneration);
        }
    }

    /**
     * Applies a UDP result against the generation captured when the retrieval started. The
     * one-argument overload uses the current generation, so its results are never stale.
     */
    boolean applyUdpRetrievalOutcome(
            boolean unhandledOnly,
            EventsRetrievalResult.Outcome retrievalOutcome,
            int requestGeneration) {
        synchronized (this) {
            return applyUdpRetrievalOutcomeLocked(
                    unhandledOnly,
                    retrievalOutcome,
                    requestGeneration);
        }
    }

    private boolean applyUdpRetrievalOutcomeLocked(
            boolean unhandledOnly,
            EventsRetrievalResult.Outcome retrievalOutcome,
            int requestGeneration) {
        // Stale COMPLETE results, and stale PARTIAL_PREFIX results of a UDP_ALL pass, are ignored
        // so that a newer request stays pending. Stale FAILED results fall through and change
        // nothing.
        if (requestGeneration != mUdpDiscoveryGeneration
                && (retrievalOutcome == EventsRetrievalResult.Outcome.COMPLETE
                || (!unhandledOnly
                && retrievalOutcome == EventsRetrievalResult.Outcome.PARTIAL_PREFIX))) {
            return false;
        }

        if (retrievalOutcome == EventsRetrievalResult.Outcome.COMPLETE) {
            // Example: a UDP_ALL request is pending and the unhandled pass completes. Only
            // mUnhandledUdpCompleted is set, so the unhandled pass stops repeating while UDP_ALL
            // is still retried.
            if (unhandledOnly && mNeedToRetrieveAllUdpEvents) {
                // A UDP_ALL request is still pending; only note that the unhandled pass completed.
                mUnhandledUdpCompleted = true;
                return false;
            }
            // mark UDP events as having been processed
            mNeedToRetrieveUdpEvents = false;
            mUnhandledUdpCompleted = false;
            if (!unhandledOnly) {
                mNeedToRetrieveAllUdpEvents = false;
            }
            // A completed pass clears the UDP request, and for UDP_ALL the all flag as well, then
            // notifies the monitor thread.
            mDiagnosticMalfunctionMonitorThread.onUdpCommandSuccessful();
            return false;
        }

        // A partial UDP_ALL result hands over to unhandled retrieval and returns true, which
        // performOneCycle uses to skip the unhandled pass in that cycle.
        if (!unhandledOnly && retrievalOutcome == EventsRetrievalResult.Outcome.PARTIAL_PREFIX) {
            // Partial UDP_ALL retrieval: continue with the unhandled request.
            mNeedToRetrieveAllUdpEvents = false;
            mNeedToRetrieveUdpEvents = true;
            mUnhandledUdpCompleted = false;
            return true;
        }

        return false;
    }

    /**
     * True when any requested retrieval is eligible now; the closing sleep loop uses it to skip
     * sleeping. Each term pairs a request flag with eligibility, since && binds before ||.
     */
    boolean hasEligibleEventRetrievalWork() {
        return mNeedToRetrieveAllDiagnosticMalfunctionEvents
                && mEventRetrievalRetryPolicy.isEligible(
                EventsRetrievalResult.RequestMode.DIAGNOSTIC_MALFUNCTION_ALL)
                || mNeedToRetrieveUnhandledUvaEvents
                && mEventRetrievalRetryPolicy.isEligible(
                EventsRetrievalResult.RequestMode.UVA_UNHANDLED)
                || mNeedToRetrieveHistoricUvaEvents
                && mEventRetrievalRetryPolicy.isEligible(
                EventsRetrievalResult.RequestMode.UVA_HISTORIC)
                || shouldRetrieveAllUdpEvents()
                && mEventRetrievalRetryPolicy.isEligible(
                EventsRetrievalResult.RequestMode.UDP_ALL)
                || shouldRetrieveUnhandledUdpEvents()
                && mEventRetrievalRetryPolicy.isEligible(
                EventsRetrievalResult.RequestMode.UDP_UNHANDLED);
    }

    boolean shouldRetrieveAllUdpEvents() {
        return mNeedToRetrieveUdpEvents && mNeedToRetrieveAllUdpEvents;
    }

    /**
     * The unhandled pass is wanted while UDP is requested and no unhandled pass has completed
     * under a pending UDP_ALL.
     */
    boolean shouldRetrieveUnhandledUdpEvents() {
        return mNeedToRetrieveUdpEvents && !mUnhandledUdpCompleted;
    }

    /**
     * Retrieves unhandled or all UDP events. COMPLETE and PARTIAL_PREFIX batches are sorted and
     * deduped, and their engine-state and diagnostic entries are posted together in one event.
     * Only COMPLETE clears the error count.
     */
    private EventsRetrievalResult.Outcome retrieveUdpEvents(boolean unhandledOnly) {

        EventsRetrievalResult.Outcome retrievalOutcome = EventsRetrievalResult.Outcome.FAILED;
        List<BaseObcEntry> allEvents = Collections.emptyList();
        EventsRetrievalResult.RequestMode requestMode = unhandledOnly
                ? EventsRetrievalResult.RequestMode.UDP_UNHANDLED
                : EventsRetrievalResult.RequestMode.UDP_ALL;
        List<EngineStateChangeObcEntry> engineStateChangeObcEntryList = new ArrayList<>();
        List<DiagnosticMalfunctionObcEntry> diagnosticMalfunctionObcEntryList = new ArrayList<>();
        boolean postProcessingAttempted = false;
        boolean retrievalComplete = false;

        Logger.get().d(LOG_TAG, String.format("retrieveUdpEvents(): Retrieve %1$s UDP",
                unhandledOnly ? "unhandled" : "all" ));

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        mObc.pauseProcessingIfNeeded();

        try {
            mObcAccessedInThisPass = true;
            EventsRetrievalResult retrievalResult =
                    mObc.retrieveUdpEventsResult(
                            unhandledOnly,
                            102400);
            retrievalOutcome = retrievalResult.getOutcome();
            retrievalComplete = retrievalOutcome == EventsRetrievalResult.Outcome.COMPLETE;
            boolean retainEvents = retrievalComplete
                    || retrievalOutcome == EventsRetrievalResult.Outcome.PARTIAL_PREFIX;
            postProcessingAttempted = retainEvents;
            // The events are copied before the outcome check, so the size log after the try sees
            // them.
            allEvents = new ArrayList<>(retrievalResult.getEvents());

            // Process all the events in the list
            if (!retainEvents) {
                mEventRetrievalRetryPolicy.recordRetrievalResult(
                        requestMode,
                        retrievalResult);
                return retrievalOutcome;
            } else {
                // A partial result is logged with its declared, read and acknowledged counts and
                // is then processed like a complete one.
                if (retrievalOutcome == EventsRetrievalResult.Outcome.PARTIAL_PREFIX) {
                    Logger.get().w(LOG_TAG, String.format(Locale.US,
                            "retrieveUdpEvents(): partial UDP retrieval: declaredCount=%1$d, readCount=%2$d, acknowledgedCount=%3$d",
                            retrievalResult.getDeclaredCount(),
                            retrievalResult.getReadCount(),
                            retrievalResult.getAcknowledgedCount()));
                }
                if (!allEvents.isEmpty()) {
                    // loop through all the events received
                    sortAndDedupe(allEvents);
                    for (BaseObcEntry event : allEvents) {

                        Logger.get().d(LOG_TAG, String.format(
                                Locale.US, "retrieveUdpEvents(): event type: 0x%1$02X, event number: %2$d, trigger reason: 0x%3$02X",
                                event.getEventType(), event.getEventNumber(), event.getEventTrigger()));

                        // Engine State changes and Diagnostic Malfunctions are published;
                        // other events are stored without a driver
                        if (event instanceof EngineStateChangeObcEntry) {
                            EngineStateChangeObcEntry escEvent = (EngineStateChangeObcEntry) event;
                            engineStateChangeObcEntryList.add(escEvent);
                            Logger.get().d(LOG_TAG, String.format("retrieveUdpEvents(): Retrieved UDP ESC event= %1$s", engineStateChangeObcEntryList.get(engineStateChangeObcEntryList.size() - 1).toString()));

                        } else if (event instanceof DiagnosticMalfunctionObcEntry) {
                            DiagnosticMalfunctionObcEntry dmEvent = (DiagnosticMalfunctionObcEntry) event;
                            diagnosticMalfunctionObcEntryList.add(dmEvent);
                            Logger.get().d(LOG_TAG, String.format("retrieveUdpEvents(): Retrieved UDP DM event= %1$s", diagnosticMalfunctionObcEntryList.get(diagnosticMalfunctionObcEntryList.size() - 1).toString()));
                        } else {
                            Logger.get().d(LOG_TAG, "retrieveUdpEvents(): Unexpected event received of type: " + event.getEventType());
                            mDriverLogDatabaseManager.addObcEntry(event.getBytes(), "-999", event.getDateTime(), event.getSerialNumber(),
                                    event.getEventNumber(), event.getEventType());
                        }
                        AppDebug.processObcEventsToBin(event.getBytes());
                    }
                }
                mEventRetrievalRetryPolicy.recordRetrievalResult(
                        requestMode,
                        retrievalResult);
            }

        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "retrieveUdpEvents(): Exception", ex);
            retrievalOutcome = EventsRetrievalResult.Outcome.FAILED;
            if (postProcessingAttempted) {
                mEventRetrievalRetryPolicy.recordLocalProcessingFailure(requestMode);
            }
        } finally {
            if (retrievalOutcome != EventsRetrievalResult.Outcome.NOT_ATTEMPTED) {
                if (retrievalComplete) {
                    clearErrorCount();
                } else {
                    incrementErrorCount();
                }
            }
        }

        // An exception sets the outcome to FAILED, so nothing is posted after a processing
        // failure.
        if (retrievalOutcome == EventsRetrievalResult.Outcome.COMPLETE
                || retrievalOutcome == EventsRetrievalResult.Outcome.PARTIAL_PREFIX) {
            int timesize = allEvents.size();
            if (timesize > 0) {
                String timeString = String.format(Locale.US, "retrieveUdpEvents(): retrieved %1$d UDP events, processing time to this point: %2$.6f seconds", timesize, timer.getElapsedTimeAtThisPointFromStart());
                Logger.get().d(LOG_TAG, timeString);
                mObc.setObcReadyTimeForUvaUdp(timesize);
            }
            UdpEntriesRetrieved udpEntriesRetrievedEvent = new UdpEntriesRetrieved(engineStateChangeObcEntryList, diagnosticMalfunctionObcEntryList);
            mPubSub.post(udpEntriesRetrievedEvent);
        }

        String timeString = String.format(Locale.US, "retrieveUdpEvents(): Total processing time: %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart());
        Logger.get().z(LOG_TAG, timeString);

        return retrievalOutcome;
    }

    /**
     * Returns false without touching the OBC when the retry policy does not allow the mode. The
     * generation is read under the lock before the retrieval, so a request arriving during it
     * makes the result stale.
     */
    boolean attemptUdpRetrieval(boolean unhandledOnly, boolean retrievalEligible) {
        if (!retrievalEligible) {
            return false;
        }

        int requestGeneration;
        synchronized (this) {
            requestGeneration = mUdpDiscoveryGeneration;
        }
        EventsRetrievalResult.Outcome outcome = retrieveUdpEvents(unhandledOnly);
        return applyUdpRetrievalOutcome(unhandledOnly, outcome, requestGeneration);
    }

    /**
     * Tears the session down when the BT address changed, or when errors reached the connect count
     * while the channel is closed. An address change clears the backoff, retry and UDP tracking
     * and marks the OBC disconnected. Other resets apply the login backoff when an association was
     * sent recently and count a re-authentication failure. Returns whether a reset happened.
     */
    boolean evaluateAndApplySessionReset(LinkedObc linkedObc, String currentBtAddress) {
        // Both addresses must have content for a change to count.
        boolean addressChanged = StringUtils.hasContent(mLastBtAddress)
                && StringUtils.hasContent(currentBtAddress)
                && !BluetoothUtils.isSameBtAddress(mLastBtAddress, currentBtAddress);
        boolean errorThresholdExceeded = mSendErrorsCount >= mObc.getConnectCount();
        ICommunicationChannel channel = mObc.getCommunicationChannel();
        boolean channelIsOpen = channel != null && channel.isOpen();

        if (!shouldResetObcSession(addressChanged, errorThresholdExceeded, channelIsOpen)) {
            return false;
        }

        Logger.get().d(LOG_TAG, String.format(Locale.ROOT,
                "evaluateAndApplySessionReset(): exitContinuousMode — reason=%1$s (currentAddress=%2$s, mLastBtAddress=%3$s, mSendErrorsCount=%4$d, addressChanged=%5$s, errorThresholdExceeded=%6$s, channelOpen=%7$s)",
                addressChanged ? "addressChange" : "errorThreshold",
                currentBtAddress,
                mLastBtAddress == null ? "null" : mLastBtAddress,
                mSendErrorsCount,
                addressChanged,
                errorThresholdExceeded,
                channelIsOpen));

        if (addressChanged) {
            // New OBC: reset the login-reset tracking and retry state
            mLoginTriggeredResetCount = 0;
            mDriverAssocBackoffEndMs = 0L;
            mLastDriverAssocSentMs = 0L;
            mRelayStressGateEndMs = 0L;
            btRapidResetBackoffReset();
            mEventRetrievalRetryPolicy.resetAll();
            synchronized (this) {
                mUdpDiscoveryGeneration++;
                mUnhandledUdpCompleted = false;
            }
        } else if (mLastDriverAssocSentMs > 0L) {
            // Reset shortly after a driver association was sent: apply an exponential backoff
            // before the association is sent again.
            long nowMs = SystemClock.elapsedRealtime();
            // Example: an association sent 40 s before the reset counts as login-triggered, being
            // under 90 s; one sent 120 s before does not, and the counter and backoff are cleared.
            long timeSinceAssocMs = nowMs - mLastDriverAssocSentMs;
            if (timeSinceAssocMs < LOGIN_RESET_THRESHOLD_MS) {
                mLoginTriggeredResetCount++;
                // The backoff doubles with each consecutive login-triggered reset and is capped:
                // reset 1 gives 30 s, reset 2 gives 60 s, and reset 3 and later give 120 s. The
                // exponent cap of 6 keeps the shift small.
                int multiplier = 1 << Math.min(mLoginTriggeredResetCount - 1, 6);
                long backoffMs = Math.min((long) multiplier * LOGIN_RESET_BASE_BACKOFF_MS, LOGIN_RESET_MAX_BACKOFF_MS);
                mDriverAssocBackoffEndMs = nowMs + backoffMs;
                Logger.get().w(LOG_TAG, String.format(Locale.ROOT,
                        "evaluateAndApplySessionReset(): login-triggered reset #%d detected (timeSinceAssoc=%d ms < threshold=%d ms). "
                                + "driverAssoc suppressed for %d s.",
                        mLoginTriggeredResetCount,
                        timeSinceAssocMs,
                        LOGIN_RESET_THRESHOLD_MS,
                        backoffMs / 1000L));
            } else {

                if (mLoginTriggeredResetCount > 0) {
                    Logger.get().d(LOG_TAG, String.format(Locale.ROOT,
                            "evaluateAndApplySessionReset(): long-lived session after driverAssoc (timeSinceAssoc=%d ms). "
                                    + "Resetting login-reset counter (was %d).",
                            timeSinceAssocMs, mLoginTriggeredResetCount));
                }
                mLoginTriggeredResetCount = 0;
                mDriverAssocBackoffEndMs = 0L;
            }
        }

        // Address changes reset the re-authentication failure tracking; other resets count as failures.
        if (addressChanged) {
            mConsecutiveReauthFailureCount = 0;
            mAppVisibleConnectionStatus = VehicleConnectionStatus.StatusCode.Unknown;
        } else {
            mConsecutiveReauthFailureCount++;
            Logger.get().w(LOG_TAG, String.format(Locale.ROOT,
                    "evaluateAndApplySessionReset(): re-authentication failure #%d (driver-facing disconnect threshold=%d)",
                    mConsecutiveReauthFailureCount,
                    REAUTH_FAILURE_THRESHOLD_FOR_APP_DISCONNECTED));
        }
        ConnectStats.incObcConnections(false);
        // Address-change resets go straight to disconnected. Other failures keep connected
        // while below the threshold, then disconnect once the threshold is reached.
        if (addressChanged || mConsecutiveReauthFailureCount >= REAUTH_FAILURE_THRESHOLD_FOR_APP_DISCONNECTED) {
            // Example: the first non-address failure keeps the OBC connected and requests a
            // recovery-only association refresh; the second reaches the threshold of 2 and
            // disconnects, unless a zero-error cycle reset the count in between.
            linkedObc.setConnected(false);
        } else {
            linkedObc.markDriverAssociationRecoveryRefreshNeeded();
        }
        // The disconnect comes after the state updates, in every reset case.
        mObc.disconnect();
        return true;
    }

    /**
     * A cycle with zero send errors counts as a success and clears the re-authentication failure
     * count before the status is resolved. The cached status is updated and logged only when it
     * changes.
     */
    private VehicleConnectionStatus.StatusCode computeAppVisibleConnectionStatus(boolean appCycleSucceeded) {
        if (appCycleSucceeded) {
            mConsecutiveReauthFailureCount = 0;
        }
        VehicleConnectionStatus.StatusCode newStatus = resolveAppVisibleConnectionStatus(
                mAppVisibleConnectionStatus,
                appCycleSucceeded,
                mConsecutiveReauthFailureCount,
                REAUTH_FAILURE_THRESHOLD_FOR_APP_DISCONNECTED);
        if (newStatus != mAppVisibleConnectionStatus) {
            Logger.get().d(LOG_TAG, String.format(Locale.ROOT,
                    "computeAppVisibleConnectionStatus(): %s -> %s (appCycleSuccessful=%s, consecutiveReauthFailures=%d, threshold=%d)",
                    mAppVisibleConnectionStatus,
                    newStatus,
                    appCycleSucceeded,
                    mConsecutiveReauthFailureCount,
                    REAUTH_FAILURE_THRESHOLD_FOR_APP_DISCONNECTED));
            mAppVisibleConnectionStatus = newStatus;
        }
        return mAppVisibleConnectionStatus;
    }

    /**
     * Success always wins. Unknown turns into Failure, Failure stays until a success, and Success
     * stays until the failure count reaches the threshold. Example with a threshold of 2: Success
     * with 1 failure stays Success; with 2 failures it becomes Failure.
     */
    static VehicleConnectionStatus.StatusCode resolveAppVisibleConnectionStatus(
            VehicleConnectionStatus.StatusCode previousAppVisibleStatus,
            boolean appCycleSucceeded,
            int consecutiveReauthFailures,
            int disconnectAfterReauthFailures
    ) {
        if (appCycleSucceeded) {
            return VehicleConnectionStatus.StatusCode.Success;
        }
        if (previousAppVisibleStatus == VehicleConnectionStatus.StatusCode.Unknown) {
            return VehicleConnectionStatus.StatusCode.Failure;
        }
        if (previousAppVisibleStatus == VehicleConnectionStatus.StatusCode.Failure) {
            return VehicleConnectionStatus.StatusCode.Failure;
        }
        return consecutiveReauthFailures >= disconnectAfterReauthFailures
                ? VehicleConnectionStatus.StatusCode.Failure
                : VehicleConnectionStatus.StatusCode.Success;
    }

    /**
     * The count stops growing at connect count plus the buffer. Example: with a connect count of 3
     * it stops at 8. Each change is persisted.
     */
    private void incrementErrorCount() {
        if( mSendErrorsCount < mObc.getConnectCount() + OBC_RECONNECT_PARTIAL_INCREMENT_ERROR_COUNT_BUFFER) {
            int errorsBefore = mSendErrorsCount;
            mSendErrorsCount++;
            saveData();
            ICommunicationChannel channel = mObc.getCommunicationChannel();
            Logger.get().w(LOG_TAG, String.format(Locale.ROOT,
                    "incrementErrorCount(): errorCount %d->%d (threshold=%d, channelOpen=%s)",
                    errorsBefore, mSendErrorsCount, mObc.getConnectCount(),
                    channel != null && channel.isOpen()));
        }
    }

    /**
     * Always lifts the relay stress gate, even when the count is already 0; storage is rewritten
     * only when the count changes.
     */
    private void clearErrorCount() {
        if (mSendErrorsCount != 0) {
            Logger.get().d(LOG_TAG, String.format(Locale.ROOT,
                    "clearErrorCount(): errorCount cleared (was %d)", mSendErrorsCount));
            mSendErrorsCount = 0;
            saveData();
        }
        // Relay recovered — lift the stress gate so the next driver association command can be sent.
        mRelayStressGateEndMs = 0L;
    }

    /**
     * Writes a single parameter line holding the count under mClassStorage; a failed write is only
     * logged.
     */
    private void saveData() {
        List<String> list = new ArrayList<String> ();
        StringBuilder temp = new StringBuilder();
        StringUtils.appendParameter(temp, SEND_ERRORS_COUNT, mSendErrorsCount);
        list.add(temp.toString());

        if (!mRecStoreUtils.writeTextStorage(mClassStorage, list)) {
            Logger.get().e(LOG_TAG, "saveData(): failed to write data to persistent storage");
        }
    }

    private void restoreData() {
        List<String> list = mRecStoreUtils.readTextStorage(mClassStorage);
        if (!list.isEmpty()) {
            String data = list.get(0);
            mSendErrorsCount = StringUtils.getParseValue(data, SEND_ERRORS_COUNT, 0);
        }
    }

    /**
     * Success clears the error count; a failed upload is only logged and does not increment it.
     */
    private void uploadUserListToObc() {
        mObcAccessedInThisPass = true;
        boolean updateResult = mVehicleUserList.uploadFileToObc();

        if (updateResult) {
            clearErrorCount();
        }
        Logger.get().z(LOG_TAG, String.format("uploadUserListToObc(): result=%1$s", updateResult ? "success":"FAILED"));
    }

    /**
     * Sends the queued UDP acknowledgements in one call. An exception or a false result increments
     * the error count and leaves the queue as it was for the next cycle; success clears the count.
     */
    private boolean acknowledgeUdpList() {
        boolean ackSuccess = true;
        List<UnassignedEntryStatus> listToAck = udpAckList;
        PerformanceTimer timer = new PerformanceTimer();

        Logger.get().d(LOG_TAG, "acknowledgeUdpList(): ACKing UDP");

        timer.start();
        mObc.pauseProcessingIfNeeded();
        try {
            mObcAccessedInThisPass = true;
            ackSuccess = mObc.acknowledgeUdpEvents(listToAck);
        }
        catch(Exception ex ) {
            Logger.get().e(LOG_TAG, "acknowledgeUdpList(): Exception", ex);
            incrementErrorCount();
            String timeString = String.format(Locale.US, "acknowledgeUdpList(): Total processing time: %1$.6f seconds",timer.getElapsedTimeAtThisPointFromStart());
            Logger.get().z(LOG_TAG, timeString);
            return false;
        }

        if (!ackSuccess) {
            incrementErrorCount();
            return false;
        }

        clearErrorCount();

        int timeSize = listToAck.size();
        if (timeSize > 0) {
            String timeString = String.format(Locale.US, "acknowledgeUdpList(): acknowledged %1$d UDP events, processing time to this point: %2$.6f seconds", timeSize, timer.getElapsedTimeAtThisPointFromStart());
            Logger.get().d(LOG_TAG, timeString);
            mObc.setObcReadyTimeForUvaUdp(timeSize);
            //remove acked from list
            udpAckList.removeAll(listToAck);
        }

        String timeString = String.format(Locale.US, "acknowledgeUdpList(): Total processing time: %1$.6f seconds",timer.getElapsedTimeAtThisPointFromStart());
        Logger.get().z(LOG_TAG, timeString);
        return ackSuccess;
    }

    /**
     * Replays persisted UVA acknowledgements for the linked OBC only. Assigned rows are sent
     * first, then unassigned ones, and rows leave the store only after their send succeeded. A
     * failure part-way therefore removes the group already sent and keeps the rest. Rows from
     * other OBCs stay in the store.
     */
    private boolean acknowledgePersistedHosscUvaAckList() {
        HosscResolvedUvaAckPayload payload = mHosscResolvedUvaAckStore.load();
        if (payload == null || payload.isEmpty()) {
            return true;
        }

        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        // Without a linked OBC the serial is -1, so a row matches only if its source serial is
        // also -1.
        long currentObcSerialNo = linkedObc != null ? linkedObc.getSerialNoLong() : -1L;
        List<HosscResolvedUvaAckPayload.AckRow> currentAssigned = new ArrayList<>();
        List<HosscResolvedUvaAckPayload.AckRow> currentUnassigned = new ArrayList<>();
        List<HosscResolvedUvaAckPayload.AckRow> deferredAssigned = new ArrayList<>();
        List<HosscResolvedUvaAckPayload.AckRow> deferredUnassigned = new ArrayList<>();

        partitionHosscAckRowsForCurrentObc(payload.getAssignedRows(), currentObcSerialNo, currentAssigned, deferredAssigned);
        partitionHosscAckRowsForCurrentObc(payload.getUnassignedRows(), currentObcSerialNo, currentUnassigned, deferredUnassigned);

        if (currentAssigned.isEmpty() && currentUnassigned.isEmpty()) {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "acknowledgePersistedHosscUvaAckList(): deferred %1$d assigned + %2$d unassigned ACK row(s); source OBC serial does not match current linked OBC serial=%3$d",
                    deferredAssigned.size(),
                    deferredUnassigned.size(),
                    currentObcSerialNo));
            return true;
        }

        mObcAccessedInThisPass = true;
        mObc.pauseProcessingIfNeeded();

        boolean enhancedProcessingSupported = isEnhancedUvaObc();
        List<HosscResolvedUvaAckPayload.AckRow> ackedAssigned = new ArrayList<>();
        List<HosscResolvedUvaAckPayload.AckRow> ackedUnassigned = new ArrayList<>();
        // Rows move from pending to acked only once their ACK was sent, so a cleanup rewrite
        // only removes delivered ACKs from the store.
        List<HosscResolvedUvaAckPayload.AckRow> pendingAssigned = new ArrayList<>(currentAssigned);
        List<HosscResolvedUvaAckPayload.AckRow> pendingUnassigned = new ArrayList<>(currentUnassigned);
        try {
            // Assigned ACKs: enhanced OBCs use the specific acknowledgement, others the simple assigned ACK.
            if (!pendingAssigned.isEmpty()) {
                List<UnassignedEntryStatus> statuses = toUnassignedEntryStatuses(pendingAssigned);
                // Enhanced OBCs, including those with no info entry, take the specific
                // acknowledgement with argument 0; others take acknowledgeAssignedUvaEvents with
                // only the count.
                boolean sendOk = enhancedProcessingSupported
                        ? mObc.sendSpecificUnassignedEventsAcknowledgement(statuses, 0)
                        : mObc.acknowledgeAssignedUvaEvents(statuses.size());
                if (!sendOk) {
                    // On a failure of this first send, ackedAssigned and ackedUnassigned are still
                    // empty, so the cleanup removes nothing.
                    if (!mHosscResolvedUvaAckStore.removeAcknowledgedStatuses(ackedAssigned, ackedUnassigned)) {
                        Logger.get().e(LOG_TAG, String.format(Locale.US,
                                "acknowledgePersistedHosscUvaAckList(): assigned ACK failed; cleanup rewrite failed (%1$d assigned, %2$d unassigned)",
                                ackedAssigned.size(),
                                ackedUnassigned.size()));
                    }
                    incrementErrorCount();
                    Logger.get().e(LOG_TAG, "acknowledgePersistedHosscUvaAckList(): assigned ACK failed; retaining store");
                    return false;
                }

                ackedAssigned.addAll(pendingAssigned);
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "acknowledgePersistedHosscUvaAckList(): sent %1$d assigned ACK(s)",
                        pendingAssigned.size()));
                pendingAssigned.clear();
            }

            // Unassigned ACKs go through the specific acknowledgement.
            if (!pendingUnassigned.isEmpty()) {
                List<UnassignedEntryStatus> statuses = toUnassignedEntryStatuses(pendingUnassigned);
                // Example: the assigned send succeeded and this one fails. The assigned rows are
                // removed from the store, and the unassigned rows remain for a later cycle.
                if (!mObc.sendSpecificUnassignedEventsAcknowledgement(statuses, 1)) {
                    if (!mHosscResolvedUvaAckStore.removeAcknowledgedStatuses(ackedAssigned, ackedUnassigned)) {
                        Logger.get().e(LOG_TAG, String.format(Locale.US,
                                "acknowledgePersistedHosscUvaAckList(): unassigned ACK failed; cleanup rewrite failed (%1$d assigned, %2$d unassigned)",
                                ackedAssigned.size(),
                                ackedUnassigned.size()));
                    }
                    incrementErrorCount();
                    Logger.get().e(LOG_TAG, "acknowledgePersistedHosscUvaAckList(): unassigned ACK failed; retaining store");
                    return false;
                }

                ackedUnassigned.addAll(pendingUnassigned);
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "acknowledgePersistedHosscUvaAckList(): sent %1$d unassigned ACK(s)",
                        pendingUnassigned.size()));
                pendingUnassigned.clear();
            }

            try {
                // A failed rewrite after successful sends returns false without touching the error
                // count, since the OBC exchange worked; the rows may be sent again later.
                if (!mHosscResolvedUvaAckStore.removeAcknowledgedStatuses(ackedAssigned, ackedUnassigned)) {
                    Logger.get().e(LOG_TAG, "acknowledgePersistedHosscUvaAckList(): store rewrite failed after successful ACKs; preserving BT health counter (replay may repeat)");
                    return false;
                }
            } catch (Exception rewriteEx) {
                Logger.get().e(LOG_TAG, "acknowledgePersistedHosscUvaAckList(): store rewrite threw after successful ACKs; preserving BT health counter (replay may repeat)", rewriteEx);
                return false;
            }
            clearErrorCount();
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "acknowledgePersistedHosscUvaAckList(): cleared %1$d assigned, %2$d unassigned ACK(s); deferred %3$d assigned, %4$d unassigned for other OBC(s)",
                    currentAssigned.size(),
                    currentUnassigned.size(),
                    deferredAssigned.size(),
                    deferredUnassigned.size()));
            return true;
        } catch (Exception ex) {
            // On an exception, rows already sent are still removed, with any cleanup exception
            // logged, before the error count is incremented.
            try {
                if (!mHosscResolvedUvaAckStore.removeAcknowledgedStatuses(ackedAssigned, ackedUnassigned)) {
                    Logger.get().e(LOG_TAG, String.format(Locale.US,
                            "acknowledgePersistedHosscUvaAckList(): exception during ACK replay; cleanup rewrite failed (%1$d assigned, %2$d unassigned)",
                            ackedAssigned.size(),
                            ackedUnassigned.size()));
                }
            } catch (Exception cleanupEx) {
                Logger.get().e(LOG_TAG, "acknowledgePersistedHosscUvaAckList(): cleanup rewrite threw", cleanupEx);
            }
            incrementErrorCount();
            Logger.get().e(LOG_TAG, "acknowledgePersistedHosscUvaAckList(): Exception", ex);
            return false;
        }
    }

    /**
     * Example: with a current serial of 1001 and rows from 1001 and 1002, the 1001 row goes to
     * currentObcRows and the 1002 row to deferredRows.
     */
    private void partitionHosscAckRowsForCurrentObc(
            List<HosscResolvedUvaAckPayload.AckRow> rows,
            long currentObcSerialNo,
            List<HosscResolvedUvaAckPayload.AckRow> currentObcRows,
            List<HosscResolvedUvaAckPayload.AckRow> deferredRows) {
        for (HosscResolvedUvaAckPayload.AckRow row : rows) {
            if (row.getSourceObcSerialNumber() == currentObcSerialNo) {
                currentObcRows.add(row);
            } else {
                deferredRows.add(row);
            }
        }
    }

    private List<UnassignedEntryStatus> toUnassignedEntryStatuses(
            List<HosscResolvedUvaAckPayload.AckRow> rows) {
        List<UnassignedEntryStatus> statuses = new ArrayList<>(rows.size());
        for (HosscResolvedUvaAckPayload.AckRow row : rows) {
            statuses.add(row.getStatus());
        }
        return statuses;
    }

    /**
     * A missing info entry is treated as enhanced.
     */
    private boolean isEnhancedUvaObc() {
        InfoObcEntry infoObc = VehicleApplication.getLinkedObc().getInfoObcEntry();
        return infoObc == null || infoObc.enhancedUvaProcessingSupported();
    }

    /**
     * False once any gated step in this pass has used the OBC, or when the dispatch thread cannot
     * run.
     */
    private boolean canAccessObc() {
        return (!mObcAccessedInThisPass && mObcCommunicationDispatchThread.canRun());
    }

    /**
     * Only Bluetooth channels can report a rapid-reset backoff; other channels and a null OBC give
     * false.
     */
    private boolean isBtRapidResetBackoffActive() {
        if (mObc == null) {
            return false;
        }

        ICommunicationChannel channel = mObc.getCommunicationChannel();
        return channel instanceof IBluetoothChannel
                && ((IBluetoothChannel) channel).isRapidResetBackoffActive();
    }

    /**
     * Clears the backoff on Bluetooth channels only; evaluateAndApplySessionReset calls it when
     * the address changes.
     */
    private void btRapidResetBackoffReset() {
        if (mObc == null) {
            return;
        }

        ICommunicationChannel channel = mObc.getCommunicationChannel();
        if (channel instanceof IBluetoothChannel) {
            ((IBluetoothChannel) channel).btRapidResetBackoffReset();
        }
    }

    /**
     * Only HOS ELD entries can count as UVA.
     */
    private static boolean isUva(IHosStateChangeObcEntry hosEntry) {
        return hosEntry instanceof HosEldObcEntry
                && ((HosEldObcEntry) hosEntry).isUva();
    }

    /**
     * The UVA check comes first, so a UVA entry is posted even with driver -999; a non-UVA entry
     * is posted only with a known driver.
     */
    static HosPublishDecision classifyHosStateChangePublish(String driverId, IHosStateChangeObcEntry hosEntry) {
        if (isUva(hosEntry)) {
            return HosPublishDecision.SUPPRESS_UVA;
        }

        if (driverId == null || "-999".equals(driverId)) {
            return HosPublishDecision.SUPPRESS_UNASSOCIATED;
        }

        return HosPublishDecision.PUBLISH;
    }

    /**
     * Keeps a known driver id. A -999 id is replaced by the logged-in driver only when all of
     * these hold: the entry is not a UVA, it has trigger reason 1, and its HOS state moves between
     * 1 and 2 in either direction. It must also come from the linked OBC associated to a driver,
     * with the association at most 60 s after the event.
     */
    static String resolveDriverIdForLoginMotionHosEvent(IDriverLog driverLog,
                                                        String driverId,
                                                        IHosStateChangeObcEntry hosEntry) {
        if (driverId != null && !"-999".equals(driverId)) {
            return driverId;
        }

        if (driverLog == null || !StringUtils.hasContent(driverLog.getDriverId()) || "-999".equals(driverLog.getDriverId())) {
            return driverId;
        }
        // Only non-UVA events with trigger reason 1 and a state change between 1 and 2
        // are attributed to the current driver.
        if (isUva(hosEntry) || !BaseObcEntry.hasTriggerReason(hosEntry.getEventTrigger(), 1)) {
            return driverId;
        }

        byte prevHosState = hosEntry.getPrevHosState();
        byte currentHosState = hosEntry.getCrrHosState();
        if (!(prevHosState == 2 && currentHosState == 1) && !(prevHosState == 1 && currentHosState == 2)) {
            return driverId;
        }

        // In here we are checking if:
        //  -- the linked OBC is associated to a driver.
        //  -- current event is for the linked obc.
        //  -- the driver association happened at most 60 seconds after the hos event time.
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        if (linkedObc == null
                || !linkedObc.isAssociatedToDriver()
                || linkedObc.getSerialNoLong() != hosEntry.getSerialNumber()) {
            return driverId;
        }

        DTDateTime associationTime = linkedObc.getAssociationTime();
        DTDateTime hosEntryTime = hosEntry.getDateTime();
        if (associationTime == null || hosEntryTime == null) {
            return driverId;
        }

        // Example: an event at 10:00:00 and an association at 10:00:45 give 45,000 ms, within the
        // grace, so the driver is used; an association at 10:01:30 gives 90,000 ms and keeps -999.
        // An association before the event gives a negative delta, which also passes.
        long deltaMs = associationTime.getTime() - hosEntryTime.getTime();
        if (deltaMs > LOGIN_MOTION_HOS_EVENT_ASSOCIATION_GRACE_MS) {
            return driverId;
        }

        return driverLog.getDriverId();
    }

    static boolean shouldPublishHosStateChange(String driverId, IHosStateChangeObcEntry hosEntry) {
        return classifyHosStateChangePublish(driverId, hosEntry) == HosPublishDecision.PUBLISH;
    }

    private int getAvlSamplingRate() {

        return OBC_AVL_SAMPLE_RATE;
    }

    /** Decides whether the OBC session reset should fire for the current teardown request. */
    static boolean shouldResetObcSession(
            boolean addressChanged,
            boolean errorThresholdExceeded,
            boolean channelIsOpen
    ) {

        // Example: same address, errors at the connect count and the channel open means no reset;
        // the same values with the channel closed mean a reset; an address change resets in every
        // case.
        return addressChanged || (errorThresholdExceeded && !channelIsOpen);
    }
}
