/*
 * Turns batches of unhandled UVA events from the OBC into driver-log changes in three phases, all
 * run on one private handler thread. Phase 1 (buildPreparedList) groups events into UvaSegment
 * objects by resolved driver and by gaps under 360 seconds, auto-reviews what the rules allow and
 * may arm a prompt trigger. Phase 2 (attemptPhase2Ack) sends ACKs for the auto-reviewed events
 * under the OBC lock and retries every 250 ms. Phase 3 (runPhase3) commits a persistence plan
 * under the duty-status-change lock, or writes a JSON recovery file when it cannot. Connection and
 * UDP events maintain a disconnected-driving anchor that later drives duty-status deactivation.
 */
package com.pelrarel.ignition.application.hos;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.UdpEntriesRetrieved;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesRetrieved;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataResolver;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.task.HosObcEntryStore;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * An instance can go through several subscribe()/unsubscribe() cycles. Each subscribe() creates a
 * fresh handler thread, and the three pub/sub listeners only post work onto it. The phase methods,
 * the in-flight flag and the pending event are therefore touched from that one thread, apart from
 * the resets in unsubscribe().
 */
public class UnhandledUvaEntriesProcessor {

    private static final String LOG_TAG = UnhandledUvaEntriesProcessor.class.getSimpleName();
    /**
     * Resolved under the public Documents directory by writeUnhandledUvaRollbackRecoveryFile,
     * which creates the missing directories with mkdirs() before each file is written.
     */
    private static final String UNHANDLED_UVA_RECOVERY_RELATIVE_PATH = "ExampleVendor/XRS/uva_recovery";
    /**
     * Used twice. hasDutyStatusEntryAt searches ±1 s around a status-3 boundary, so a boundary at
     * 10:06:00 matches an existing entry anywhere from 10:05:59 to 10:06:01 inclusive.
     * deactivateEventsWhileDrivingInDisconnection starts its window one second after the anchor.
     */
    private static final long BOUNDARY_DEDUPE_TOLERANCE_SECONDS = 1L;
    /**
     * runPhase3 waits this long for the duty-status-change lock. The ACK has already gone to the
     * OBC by then, so a timeout ends in a recovery file rather than a retry.
     */
    private static final long POST_ACK_DUTY_STATUS_LOCK_TIMEOUT_MS = 3000L;
    /**
     * Written at byte offset 77 of every synthetic HosEldObcEntry built in Phase 1: the synthetic
     * drive, the clamp stop and the boundary stop.
     */
    private static final byte SYNTHETIC_EVENT_UVA_GENERATED_FLAGS = 7;
    /**
     * Maximum age of the last AVL snapshot that may be used to stamp vehicle data on a
     * synthesized boundary stop.
     */
    private static final long LIVE_VEHICLE_DATA_MAX_AGE_SECONDS = 20L;

    /**
     * Used to register and unregister the three listeners below. It never publishes from this
     * class.
     */
    private final IPubSub mPubSub;
    /**
     * Used to resolve the IObcManager that supplies the IObc for Phase 2, and the IDriverLogUtils
     * that Phase 3 writes through.
     */
    private final IPortableIoC mContainer;
    /**
     * Source of the active, co-driver and unassigned driver logs. Each phase looks them up fresh
     * instead of keeping them, so a log swap between phases is picked up.
     */
    private final IDriverLogManager mDriverLogManager;
    /**
     * Read only by hasStoppedHosEldEntryAfter, which scans raw stored OBC records when it decides
     * whether a disconnected drive was interrupted.
     */
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    /**
     * Supplies the driver session, which gives the login time used to anchor a disconnected drive
     * and the selected duty status synced after a commit, and the driver checked before the review
     * source is published.
     */
    private final LoginApplication mLoginApplication;
    /**
     * Plays two roles in Phase 3. commitUnhandledUvaPostAckWrites wraps executePersistencePlan as
     * one commit and reports whether it was rolled back, and storeHosObcEntry writes each raw
     * event inside that commit.
     */
    private final HosObcEntryStore mHosObcEntryStore;
    /**
     * Receives the review source after a successful Phase 3. publishReviewSource passes null
     * instead when the source is empty, there is no driver, or the driver is ELD-exempt.
     */
    private final Consumer<UvaReviewSource> mOnUvaReviewSourceReady;
    /**
     * Called at most once per Phase 1 from applyPromptTrigger, with the stop time and the stop
     * entry that should arm the prompt.
     */
    private final BiConsumer<DTDateTime, IHosStateChangeObcEntry> mOnSetPromptTriggerTime;
    /**
     * Consulted only when a drive-stop segment's stop would get duty status 3. A true result skips
     * that boundary so it is not written twice.
     */
    private final BiPredicate<String, HosEldObcEntry> mIsPromptPendingForStop;
    /**
     * Invoked after a committed Phase 3 once for the driver log and once for the co-driver log,
     * skipping logs that are null or have a null driver id.
     */
    private final BiConsumer<String, IDutyStatusDriverLogEntry> mOnDutyStatusCommitted;

    /**
     * Background thread that hosts all {@link Handler}-posted work.
     */
    private HandlerThread mHandlerThread;

    /**
     * Handler bound to {@link #mHandlerThread}'s looper.
     */
    private Handler mHandler;

    /**
     * True when the OBC is known to be disconnected. Set from {@link ObcConnectionChanged}
     * events and cleared when UDP or unhandled UVA entries are retrieved.
     */
    private volatile boolean mObcDisconnected = false;

    /**
     * Start of the automatic drive in progress when the OBC disconnected. Cleared once the
     * disconnected-driving window has been resolved, after Phase 3 completes or on unsubscribe.
     */
    private volatile DTDateTime mDisconnectedDrivingStartTime;
    /**
     * Runs on the pub/sub background thread and does no work there; it only forwards the event to
     * the handler thread. Because subscribe() and unsubscribe() hold the same monitor, mHandler is
     * read here either as the live handler or as null.
     */
    private final IEvent<UnhandledUvaEntriesRetrieved> mSubscriber = new IEvent<UnhandledUvaEntriesRetrieved>() {
        @Override
        public void onEvent(UnhandledUvaEntriesRetrieved event) {
            if (event != null) {
                final UnhandledUvaEntriesRetrieved eventSnapshot = event;
                synchronized (UnhandledUvaEntriesProcessor.this) {
                    if (mHandler != null) {
                        // Phase 1 and everything after it run later on the handler thread, in
                        // posting order relative to the connection and UDP listeners.
                        mHandler.post(() -> UnhandledUvaEntriesProcessor.this.onEvent(eventSnapshot));
                    } else {
                        // Happens between construction and subscribe(), or after unsubscribe().
                        // The event is lost and is not buffered in mPendingEvent.
                        Logger.get().w(LOG_TAG, "mSubscriber: received event before subscribe(); dropped");
                    }
                }
            }
        }
    };

    /**
     * Tracks OBC connectivity. The flag is written twice: immediately on the pub/sub thread, so
     * Phase 1 checks can see it, and again on the handler thread, where it is ordered with the
     * other posted work.
     */
    private final IEvent<ObcConnectionChanged> mObcConnectSubscriber = new IEvent<ObcConnectionChanged>() {
        @Override
        public void onEvent(ObcConnectionChanged event) {
            if (event != null) {
                boolean isObcConnected = event.isObcConnected();
                boolean isObcDisconnected = !isObcConnected;
                // Update the flag immediately; the posted lambda sets the same value again.
                mObcDisconnected = isObcDisconnected;
                Logger.get().i(LOG_TAG, String.format("mObcConnectSubscriber: OBC %s",
                        isObcConnected ? "connected" : "disconnected"));
                synchronized (UnhandledUvaEntriesProcessor.this) {
                    if (mHandler != null) {
                        // On disconnect the anchor is recomputed on the handler thread. A null
                        // result from getCurrentDrivingStartTime overwrites any earlier anchor. On
                        // connect nothing else changes: the anchor stays until it is resolved or
                        // unsubscribe() runs.
                        mHandler.post(() -> {
                            mObcDisconnected = isObcDisconnected;
                            if (isObcDisconnected) {
                                // Capture the anchor only; the cleanup happens later in
                                // resolveDisconnectedDrivingWindow() or the persistence plan.
                                mDisconnectedDrivingStartTime = getCurrentDrivingStartTime(mDriverLogManager.getDriverLog());
                                Logger.get().i(LOG_TAG, String.format("mObcConnectSubscriber: mDisconnectedDrivingStartTime %s", mDisconnectedDrivingStartTime));
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * A UDP retrieval is treated like an unhandled-UVA retrieval as evidence that the OBC is
     * reachable again. It gives the pending disconnected-driving window another chance to resolve.
     */
    private final IEvent<UdpEntriesRetrieved> mUdpSubscriber = new IEvent<UdpEntriesRetrieved>() {
        @Override
        public void onEvent(UdpEntriesRetrieved event) {
            if (event != null) {
                synchronized (UnhandledUvaEntriesProcessor.this) {
                    if (mHandler != null) {
                        mHandler.post(() -> UnhandledUvaEntriesProcessor.this.onUdpEntriesRetrieved());
                    } else {
                        Logger.get().w(LOG_TAG, "mUdpSubscriber: received event before subscribe(); dropped");
                    }
                }
            }
        }
    };

    /**
     * True while Phase 2 (ACK send) or Phase 3 (apply prepared list) of a UVA event is running.
     * Set to {@code true} before Phase 2 begins; cleared in {@link #clearInFlight()} when Phase 3
     * completes or the event aborts.  New events arriving while this flag is set are buffered in
     * {@link #mPendingEvent} for retry after the current event finishes.
     *
     * <p><b>Thread contract:</b> only read or written on the {@link #mHandler} thread, except
     * for the reset in {@link #unsubscribe()}.</p>
     */
    private boolean mPhase2Phase3InFlight = false;

    /**
     * Single-slot buffer for an event that arrived while Phase 2 or Phase 3 was in flight.
     * On {@link #clearInFlight()}, the buffered event is picked up and processing restarts
     * from Phase 1.  Only one event is buffered at a time; a newer event replaces an older one.
     *
     * <p><b>Thread contract:</b> same as {@link #mPhase2Phase3InFlight}.</p>
     */
    private UnhandledUvaEntriesRetrieved mPendingEvent = null;

    /**
     * Creates an UnhandledUvaEntriesProcessor with all required dependencies.
     */
    public UnhandledUvaEntriesProcessor(IPubSub pubSub,
                                        IPortableIoC container,
                                        IDriverLogManager driverLogManager,
                                        IDriverLogDatabaseManager driverLogDatabaseManager,
                                        LoginApplication loginApplication,
                                        HosObcEntryStore hosObcEntryStore,
                                        Consumer<UvaReviewSource> onUvaReviewSourceReady,
                                        BiConsumer<DTDateTime, IHosStateChangeObcEntry> onSetPromptTriggerTime,
                                        BiPredicate<String, HosEldObcEntry> isPromptPendingForStop,
                                        BiConsumer<String, IDutyStatusDriverLogEntry> onDutyStatusCommitted) {
        // Only stores dependencies. No thread exists and nothing is subscribed until subscribe()
        // runs.
        mPubSub = pubSub;
        mContainer = container;
        mDriverLogManager = driverLogManager;
        mDriverLogDatabaseManager = driverLogDatabaseManager;
        mLoginApplication = loginApplication;
        mHosObcEntryStore = hosObcEntryStore;
        mOnUvaReviewSourceReady = onUvaReviewSourceReady;
        mOnSetPromptTriggerTime = onSetPromptTriggerTime;
        mIsPromptPendingForStop = isPromptPendingForStop;
        mOnDutyStatusCommitted = onDutyStatusCommitted;
    }

    // region Lifecycle

    public synchronized void subscribe() {
        // Calling unsubscribe() first lets subscribe() be repeated without leaking a handler
        // thread or registering the listeners twice. It also resets the flags, the anchor and the
        // pending event.
        unsubscribe();
        // The thread and handler are created before the listeners are registered, so the first
        // delivered event finds a non-null mHandler.
        mHandlerThread = new HandlerThread("UnhandledUvaEntriesProcessor");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // Background mode keeps listener callbacks off the caller's thread. Each listener still
        // re-posts to mHandler, so the processing order is set by the handler's queue.
        mPubSub.subscribe(mSubscriber, Mode.Background);
        mPubSub.subscribe(mObcConnectSubscriber, Mode.Background);
        mPubSub.subscribe(mUdpSubscriber, Mode.Background);
    }

    public synchronized void unsubscribe() {
        unsubscribeQuietly(mSubscriber);
        unsubscribeQuietly(mObcConnectSubscriber);
        unsubscribeQuietly(mUdpSubscriber);
        // These resets run on the caller's thread. That is the one exception to the handler-thread
        // contract of mPhase2Phase3InFlight and mPendingEvent.
        mObcDisconnected = false;
        mDisconnectedDrivingStartTime = null;
        mPhase2Phase3InFlight = false;
        mPendingEvent = null;
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            // quitSafely lets messages that are already due finish but discards delayed ones, such
            // as a pending 250 ms ACK retry. Such a retry then never reaches clearInFlight, so the
            // resets above are what return the guard to false.
            mHandlerThread.quitSafely();
        }
        // With mHandler null, the listeners drop events, the ACK-retry path and drainPendingEvent
        // stop scheduling work, and any code still running on the old thread sees no handler.
        mHandler = null;
        mHandlerThread = null;
    }

    /**
     * Called from unsubscribe(), and therefore also from subscribe() before anything is
     * registered. An unregistered listener is the expected case; other exceptions are logged so
     * that the rest of the teardown still runs.
     */
    private <T> void unsubscribeQuietly(IEvent<T> event) {
        try {
            mPubSub.unsubscribe(event);
        } catch (IllegalArgumentException ignore) {
            // Subscriber was not registered; safe to ignore.
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "unsubscribe(): Exception while unsubscribing", ex);
        }
    }
    // endregion

    /**
     * Builds the {@link HosscResolvedUvaAckPayload} that acknowledges the given resolved HOS ELD
     * events, split into assigned-mode and unassigned-mode UVA rows.
     */
    public HosscResolvedUvaAckPayload buildHosscResolvedUvaAckPayload(List<HosEldObcEntry> resolvedEntries) {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        String resolvedDriverId = driverLog != null ? driverLog.getDriverId() : null;

        // Both lists are sized to the input as an upper bound, because each entry goes into
        // exactly one of them.
        List<HosscResolvedUvaAckPayload.AckRow> assignedRows = new ArrayList<>(resolvedEntries.size());
        List<HosscResolvedUvaAckPayload.AckRow> unassignedRows = new ArrayList<>(resolvedEntries.size());
        for (HosEldObcEntry entry : resolvedEntries) {
            boolean assignedMode = entry.isAssignedModeUva();
            // Every row carries status byte 1. This differs from PreparedUvaList.getUvaToAck,
            // which sends 1 or 0 depending on each segment's review result.
            UnassignedEntryStatus uvaEntry = new UnassignedEntryStatus(
                    (byte) 1,
                    entry.getEventNumber(),
                    assignedMode);
            HosscResolvedUvaAckPayload.AckRow row = new HosscResolvedUvaAckPayload.AckRow(
                    uvaEntry, entry.getSerialNumber());
            // Entries are routed by their own assigned-mode flag. For example, three entries of
            // which two are assigned-mode produce two assigned rows and one unassigned row.
            if (assignedMode) {
                assignedRows.add(row);
            } else {
                unassignedRows.add(row);
            }
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "buildHosscResolvedUvaAckPayload(): events=%1$d → assigned=%2$d unassigned=%3$d",
                resolvedEntries.size(), assignedRows.size(), unassignedRows.size()));

        return HosscResolvedUvaAckPayload.fromRows(assignedRows, unassignedRows);
    }

    // region Subscriber handlers

    /**
     * Entry point called on the {@link #mHandler} thread from the {@link UnhandledUvaEntriesRetrieved}
     * pub/sub event.  Delegates to {@link #processUnhandledUvaRetrievedEvent}.
     */
    private void onEvent(UnhandledUvaEntriesRetrieved event) {
        // Always runs on the handler thread because mSubscriber posts it there. Events arriving
        // while Phase 2/3 is in flight are queued inside processUnhandledUvaRetrievedEvent, not
        // here.
        processUnhandledUvaRetrievedEvent(event);
    }

    private void onUdpEntriesRetrieved() {
        // Clears the flag on the handler thread and then tries to settle any anchored disconnected
        // drive, using the driver log as it is at this moment.
        mObcDisconnected = false;
        resolveDisconnectedDrivingWindow();
    }

    /**
     * Executes Phase 1 (build prepared list) for an incoming UVA event, then kicks off
     * the asynchronous Phase 2 (ACK send) → Phase 3 (apply list) chain via
     * {@link #attemptPhase2Ack}.
     *
     * <p><b>Re-entrancy guard:</b> if {@link #mPhase2Phase3InFlight} is already {@code true} —
     * meaning a previous event's Phase 2 or Phase 3 is still running — this event is stored in
     * {@link #mPendingEvent} and returned immediately.  The stored event is picked up by
     * {@link #clearInFlight()} after the in-flight event finishes, restarting from Phase 1.</p>
     *
     * <p><b>Thread contract:</b> must be called on the {@link #mHandler} thread.</p>
     */
    private void processUnhandledUvaRetrievedEvent(UnhandledUvaEntriesRetrieved event) {
        // A retrieved UVA batch shows the OBC is reachable, so the flag is cleared first. A
        // disconnect during Phase 1 sets it again through the listener's immediate write and is
        // caught by the check after Phase 1.
        mObcDisconnected = false;

        // Phases 2 and 3 span several handler messages through the delayed ACK retries. Without
        // this guard a second event could start its own ACK while the first list is only partly
        // applied.
        if (mPhase2Phase3InFlight) {
            Logger.get().i(LOG_TAG, "processUnhandledUvaRetrievedEvent(): Phase 2/3 in-flight; queuing event");
            mPendingEvent = event;
            return;
        }

        // LinkedObc is used without a null check. Only its InfoObcEntry may be null.
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        InfoObcEntry obcUvaSupportEntry = linkedObc.getInfoObcEntry();
        if (obcUvaSupportEntry == null) {
            Logger.get().w(LOG_TAG, "buildPreparedList(): InfoObcEntry is null (OBC info not yet available); defaulting to modern OBC mode");
        }
        // A null InfoObcEntry counts as enhanced support. This choice sets both how legacy
        // assigned-mode events are segmented in Phase 1 and which ACK call Phase 2 uses.
        boolean enhancedUvaProcessing =
                obcUvaSupportEntry == null || obcUvaSupportEntry.enhancedUvaProcessingSupported();

        // Phase 1: build the segment list entirely from in-memory data; no OBC calls.
        PreparedUvaList preparedList = buildPreparedList(event, enhancedUvaProcessing);
        Logger.get().d(LOG_TAG, String.format(Locale.US, "processUnhandledUvaRetrievedEvent(): Phase 1 complete; segments=%1$d events=%2$d",
                preparedList.getSegments().size(), countSegmentEvents(preparedList)));

        // Handler-posted connection updates cannot run until this method returns, so this check
        // can only see the immediate write that mObcConnectSubscriber makes on the pub/sub thread.
        // Aborting here sends no ACK and leaves the OBC's events unacknowledged.
        if (mObcDisconnected) {
            Logger.get().i(LOG_TAG, "processUnhandledUvaRetrievedEvent(): OBC disconnected during Phase 1; aborting UVA processing");
            return;
        }

        // Empty means no segments and no relay-reboot stops. No persistence plan will carry the
        // disconnected-driving cleanup in that case, so the window is resolved directly before
        // returning.
        if (preparedList.isEmpty()) {
            resolveDisconnectedDrivingWindow();
            Logger.get().i(LOG_TAG, "processUnhandledUvaRetrievedEvent(): Segment list is empty after Phase 1");
            return;
        }

        // The OBC is resolved only after Phase 1 produced work, so an empty batch never needs an
        // OBC instance.
        IObc obc = mContainer.resolve(IObcManager.class).get();
        if (obc == null) {
            Logger.get().i(LOG_TAG, "processUnhandledUvaRetrievedEvent(): IObc is null; aborting");
            return;
        }

        // The guard is set before the first attempt. Events that arrive during the delayed retries
        // or during Phase 3 are then buffered rather than processed in parallel.
        mPhase2Phase3InFlight = true;
        // A retry count of 0 marks the first attempt. attemptPhase2Ack re-posts itself with
        // increasing counts and keeps the same prepared list.
        attemptPhase2Ack(preparedList, obc, enhancedUvaProcessing, 0);
    }

    /**
     * Phase 2 (ACK to the OBC) → Phase 3 (apply prepared list) runner. When the OBC lock cannot
     * be obtained, the attempt is re-posted on {@link #mHandler} after 250 ms, up to 20 attempts
     * for relay devices and 3 attempts otherwise.
     *
     * <p>Phase 3 runs only after a successful ACK. On ACK failure, disconnection or exhausted
     * retries, the in-flight guard is cleared instead.</p>
     *
     * <p><b>Thread contract:</b> must be called on the {@link #mHandler} thread.</p>
     *
     * @param preparedList     ordered working list produced by {@link #buildPreparedList}.
     * @param obc              the active OBC obtained from {@link IObcManager}.
     * @param enhancedUvaProcessing {@code true} when the OBC supports enhanced UVA processing.
     * @param retryCount       number of prior OBC-acquire attempts (0 on first call).
     */
    private void attemptPhase2Ack(PreparedUvaList preparedList,
                                  IObc obc,
                                  boolean enhancedUvaProcessing,
                                  int retryCount) {
        // The budget is 20 attempts for the relay device type and 3 otherwise. With 250 ms between
        // attempts, that is 19 delays (4.75 s) against 2 delays (0.5 s), plus whatever time each
        // waitForLock call takes.
        int maxRetryCount = (obc.getDeviceType() == IObc.TelematicsDeviceType.XRSRelay) ? 20 : 3;
        // Counts start at 0. With a budget of 3, calls with counts 0, 1 and 2 make attempts and
        // the call with count 3 gives up, so exactly three attempts are made.
        if (retryCount >= maxRetryCount) {
            Logger.get().e(LOG_TAG, "processUnhandledUvaRetrievedEvent(): " +
                    "could not acquire OBC lock after " + maxRetryCount + " attempts; aborting");
            clearInFlight();
            return;
        }
        // Checked before every attempt, so a disconnect during the retry delay stops the chain
        // before any ACK is sent.
        if (mObcDisconnected) {
            Logger.get().i(LOG_TAG, "processUnhandledUvaRetrievedEvent(): OBC disconnected before ACK retry " + retryCount + "; aborting");
            clearInFlight();
            return;
        }
        Logger.get().d(LOG_TAG, String.format(Locale.US, "attemptPhase2Ack(): Phase 2 attempt %1$d of %2$d; waiting for OBC lock",
                retryCount + 1, maxRetryCount));

        // A true result means this thread holds the OBC lock. The finally below releases it even
        // if sendResolvedUvaAcks throws.
        if (obc.waitForLock()) {
            boolean ackSucceeded;
            try {
                ackSucceeded = sendResolvedUvaAcks(preparedList, obc, enhancedUvaProcessing);
            } finally {
                obc.releaseLock();
            }
            Logger.get().d(LOG_TAG, "attemptPhase2Ack(): Phase 2 complete (ackSucceeded=" + ackSucceeded + "); OBC lock released");
            // No recovery file is written on this path, unlike the post-ACK failures in runPhase3.
            if (!ackSucceeded) {
                Logger.get().e(LOG_TAG, "processUnhandledUvaRetrievedEvent(): UVA ACK failed; aborting");
                clearInFlight();
                return;
            }
            // Phase 3 starts only after the OBC lock is released, so the database work never holds
            // the OBC lock.
            runPhase3(preparedList);
        } else {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "processUnhandledUvaRetrievedEvent(): failed to obtain OBC lock. retryCount=%1$d", retryCount));
            // The handler is copied into a local variable because unsubscribe() can set the field
            // to null from another thread between the check and the post.
            Handler handler = mHandler;
            if (handler != null) {
                // The retry reuses the same prepared list and OBC, so Phase 1 is not recomputed
                // during retries. The in-flight guard stays true through the 250 ms delay.
                handler.postDelayed(() -> attemptPhase2Ack(preparedList, obc, enhancedUvaProcessing, retryCount + 1), 250L);
            } else {
                Logger.get().w(LOG_TAG, "processUnhandledUvaRetrievedEvent(): handler is null; cannot schedule ACK retry");
                clearInFlight();
            }
        }
    }

    private void runPhase3(PreparedUvaList preparedList) {
        // The ACK has already reached the OBC at this point. The OBC will not resend these events,
        // so instead of writing to the database the would-be plan is saved to a recovery file.
        if (mObcDisconnected) {
            Logger.get().i(LOG_TAG, "processUnhandledUvaRetrievedEvent(): OBC disconnected after Phase 2; aborting DB writes");
            writeUnhandledUvaPostAckRecoveryFile(
                    preparedList,
                    "processUnhandledUvaRetrievedEvent(): OBC disconnected after ACK");
            clearInFlight();
            return;
        }
        // This lock is shared with other duty-status changes through HOSApplication. It is taken
        // with a timeout so the handler thread cannot block indefinitely.
        Lock dutyStatusChangeLock = HOSApplication.getInstance().getDutyStatusChangeLock();
        // A monotonic start time that the log lines use to report how long the lock wait and the
        // commit took.
        long phase3StartedAtNanos = System.nanoTime();
        Logger.get().d(LOG_TAG, "runPhase3(): Phase 3 entered; waiting for the duty-status-change lock");
        boolean lockAcquired = false;
        try {
            lockAcquired = dutyStatusChangeLock.tryLock(
                    POST_ACK_DUTY_STATUS_LOCK_TIMEOUT_MS,
                    TimeUnit.MILLISECONDS);
            if (!lockAcquired) {
                Logger.get().e(LOG_TAG,
                        "runPhase3(): timed out acquiring the duty-status-change lock after "
                                + elapsedMillisSince(phase3StartedAtNanos) + " ms");
                writeUnhandledUvaPostAckRecoveryFile(
                        preparedList,
                        "runPhase3(): timed out acquiring the duty-status-change lock after ACK");
                clearInFlight();
                return;
            }

            Logger.get().d(LOG_TAG, "runPhase3(): duty-status-change lock acquired after "
                    + elapsedMillisSince(phase3StartedAtNanos) + " ms");
            // The whole commit runs while the duty-status-change lock is held, so no other
            // duty-status change can interleave with the plan's writes.
            boolean persistenceSucceeded = applyPreparedList(preparedList);
            // applyPreparedList has already written its own recovery file on rollback, so this
            // path only logs and releases the guard.
            if (!persistenceSucceeded) {
                Logger.get().e(
                        LOG_TAG,
                        "processUnhandledUvaRetrievedEvent(): Phase 3 persistence failed after ACK; skipping post-commit side effects to preserve DB consistency after "
                                + elapsedMillisSince(phase3StartedAtNanos) + " ms");
                clearInFlight();
                return;
            }
            // Runs only after a successful commit, in this order: sync the session's selected duty
            // status, publish the review source, then drop the disconnected-driving anchor. The
            // anchor is cleared whether or not the plan carried a cleanup range.
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            syncSelectedDutyStatus(driverLog);
            publishReviewSource(preparedList.getReviewSource());
            mDisconnectedDrivingStartTime = null;
            Logger.get().d(LOG_TAG, "runPhase3(): Phase 3 complete after "
                    + elapsedMillisSince(phase3StartedAtNanos) + " ms");
            // This runs inside the try, before the finally unlocks. Because drainPendingEvent
            // posts the next event instead of running it, that event starts only after the lock is
            // released.
            clearInFlight();
        } catch (InterruptedException ex) {
            Logger.get().w(LOG_TAG,
                    "runPhase3(): interrupted acquiring the duty-status-change lock after "
                            + elapsedMillisSince(phase3StartedAtNanos) + " ms: " + ex);
            // The interrupt status is restored so that code later on this thread, including a
            // quitting looper, can still see it.
            Thread.currentThread().interrupt();
            writeUnhandledUvaPostAckRecoveryFile(
                    preparedList,
                    "runPhase3(): interrupted acquiring the duty-status-change lock after ACK");
            clearInFlight();
        } finally {
            // lockAcquired stays false on the timeout and interrupt paths, so unlock runs only
            // when tryLock succeeded.
            if (lockAcquired) {
                dutyStatusChangeLock.unlock();
            }
        }
    }

    /**
     * Clears the in-flight guard and, if an event arrived during Phase 2 or Phase 3,
     * re-enqueues it on {@link #mHandler} for a fresh Phase 1 run.
     *
     * <p><b>Thread contract:</b> must be called on the {@link #mHandler} thread.</p>
     */
    private void clearInFlight() {
        // Every Phase 2/3 exit path, success or failure, ends here, so the guard cannot stay set
        // after a finished event.
        mPhase2Phase3InFlight = false;
        drainPendingEvent();
    }

    /**
     * Reprocesses the single buffered event (if any) that arrived while Phase 2 or Phase 3
     * was in flight, restarting it from Phase 1 via {@link #processUnhandledUvaRetrievedEvent}.
     *
     * <p><b>Thread contract:</b> must be called on the {@link #mHandler} thread.</p>
     */
    private void drainPendingEvent() {
        // The slot is read and cleared before posting, so the re-posted event starts from a clean
        // state and a newer arrival can take the slot again.
        UnhandledUvaEntriesRetrieved pending = mPendingEvent;
        mPendingEvent = null;
        if (pending != null) {
            Logger.get().i(LOG_TAG, "drainPendingEvent(): processing deferred UVA event");
            Handler handler = mHandler;
            if (handler != null) {
                // The event is posted rather than called directly, so the current call stack,
                // including runPhase3's unlock in finally, finishes before the buffered event's
                // Phase 1 begins.
                handler.post(() -> processUnhandledUvaRetrievedEvent(pending));
            } else {
                Logger.get().w(LOG_TAG, "drainPendingEvent(): handler is null; deferred event dropped");
            }
        }
    }

    // endregion

    // region Phase 1 — Prepared list builder (no OBC assumptions)

    /**
     * Builds a {@link PreparedUvaList} from all accumulated UVA events in {@code event},
     * using in-memory driver-log data only.
     *
     * <p>Events are grouped into {@link UvaSegment} instances by associated driver and
     * drive/stop continuity. Disassociated segments are auto-reviewed where the rules allow,
     * synthetic boundary events are added where needed, and the prompt trigger is selected.
     * Relay reboot stop events are kept separately.</p>
     *
     * <p><b>Thread contract:</b> always called from the {@link #mHandler} thread via
     * {@link #processUnhandledUvaRetrievedEvent}.</p>
     */
    private PreparedUvaList buildPreparedList(UnhandledUvaEntriesRetrieved event, boolean enhancedUvaProcessing) {
        // Both logs are read once here, and the segmenting, attribution and prompt checks all use
        // these two references.
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
        // One timestamp is captured and reused for the cycle start, prompt eligibility and,
        // through PreparedUvaList, the later persistence plan. Every decision for this batch
        // therefore sees the same instant.
        DTDateTime classificationTimeSnapshot = DTDateTime.now();
        // Without a driver log, rule id -1 and day-start hour 0 are used. If the rule lookup then
        // returns null, seven display days are assumed.
        int hosRuleId = driverLog != null ? driverLog.getLastHosRuleId() : -1;
        int dayStartHour = driverLog != null ? driverLog.getDayStartHour() : 0;
        IHosRule hosRule = Objects.requireNonNull(Config.getInstance().getHosRules()).getRule(hosRuleId);
        int logDisplayDays = hosRule != null ? hosRule.getLogDisplayDays() : 7;
        // Start of the displayed log period; older disassociated events are out of cycle.
        DTDateTime cycleStartTime = DTUtils.fromLocal(DTUtils.toLocal(classificationTimeSnapshot)
                .getDayStart(dayStartHour).getDateOffsetByDays(-logDisplayDays));
        HOSModule hosModule = Config.getInstance().getHosModule();
        // Default of 480 minutes (8 hours) when no HOS module is configured. The same default
        // appears wherever the rejection time is read in this class.
        int uvaRejectionTimeMinutes = hosModule != null ? hosModule.getUvaRejectionTime() : 480;

        List<UvaSegment> segments = new ArrayList<>();
        // Relay-reboot stops bypass segmenting entirely. They are only acknowledged in Phase 2,
        // and when they are the only content they trigger the disconnected-driving cleanup.
        List<HosEldObcEntry> relayRebootStopEvents = new ArrayList<>();
        UvaSegment segment = null;
        // Each entry is compared only with the current open segment and its last or logical-stop
        // event, so the segments depend on the order that getUvaReceived returns.
        for (HosEldObcEntry entry : event.getUvaReceived()) {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "buildPreparedList(): time=%1$s num=%2$d ind=0x%3$02X %4$s\u2192%5$s",
                    entry.getDateTime().toUniversalString(),
                    entry.getEventNumber(),
                    entry.getUvaGenerated(),
                    BaseObcEntry.getHosStateName(entry.getPrevHosState()),
                    BaseObcEntry.getHosStateName(entry.getCrrHosState())));
            // Entries going from state 0 to state 2 never join a segment. Only those flagged as
            // UVA are kept, so that they can be acknowledged.
            if (isRelayRebootStopEvent(entry)) {
                if (entry.isUva()) {
                    relayRebootStopEvents.add(entry);
                }
                continue;
            }

            // A null result means no single driver could be attributed. Such entries use the
            // "-999" id, which resolveDriverLogForDriverId maps to the unassigned driver log.
            String driverId = resolveAssociatedDriver(entry, driverLog, coDriverLog);
            boolean associated = driverId != null;
            if (!associated) {
                driverId = "-999";
            }
            UvaSegment.AssocMode assocMode = associated ? UvaSegment.AssocMode.ASSOCIATED : UvaSegment.AssocMode.DISASSOCIATED;
            // Associated segments start out auto-accepted. Disassociated ones start with no
            // review, which leaves them for driver review unless a later rule rejects them.
            UvaSegment.ReviewResult reviewResult = associated ? UvaSegment.ReviewResult.ACCEPTED : UvaSegment.ReviewResult.NONE;
            UvaSegment.ReviewMode reviewMode = associated ? UvaSegment.ReviewMode.AUTO : UvaSegment.ReviewMode.NONE;

            // Without enhanced processing, an assigned-mode entry with no resolvable driver
            // becomes its own auto-rejected segment. The current open segment is left as it is and
            // keeps collecting later entries.
            if (!associated && entry.isAssignedModeUva() && !enhancedUvaProcessing) {
                segments.add(new UvaSegment(entry, "-999", UvaSegment.AssocMode.DISASSOCIATED, (byte) 1,
                        UvaSegment.ReviewResult.REJECTED, UvaSegment.ReviewMode.AUTO));
                continue;
            }

            // Only states 1 and 2 are segmented. An entry in any other state falls through both
            // branches and is dropped from the list.
            byte currentHosState = entry.getCrrHosState();
            if (currentHosState == 1) {
                // A change of association mode or driver id closes the current segment, so each
                // segment belongs to exactly one owner.
                if (segment != null && (segment.mAssocMode != assocMode || !driverId.equals(segment.mDriverId))) {
                    addPreparedSegment(segments, segment, cycleStartTime);
                    segment = null;
                }
                if (segment == null) {
                    segment = new UvaSegment(entry, driverId, assocMode, (byte) 1, reviewResult, reviewMode);
                } else if (segment.endsWithDrive()) {
                    HosEldObcEntry lastEvent = segment.getLastEvent();
                    if (new DTTimeSpan(entry.getDateTime(), lastEvent.getDateTime()).getTotalSeconds() < 360L) {
                        segment.appendEvent(entry);
                    } else {
                        // A disassociated drive that is followed by another drive, with no stop in
                        // between and a gap of 360 s or more, is auto-rejected before it is
                        // closed.
                        if (!associated) {
                            segment.setReviewResult(UvaSegment.ReviewResult.REJECTED);
                            segment.setReviewMode(UvaSegment.ReviewMode.AUTO);
                        }
                        addPreparedSegment(segments, segment, cycleStartTime);
                        segment = new UvaSegment(entry, driverId, assocMode, (byte) 1, reviewResult, reviewMode);
                    }
                } else {
                    // The segment already has a stop. A drive resuming less than 360 s after the
                    // logical stop continues the same segment as a short stop; a later drive
                    // starts a new segment.
                    long gapFromStopSeconds = segment.secondsFromLogicalStop(entry.getDateTime());
                    Logger.get().d(LOG_TAG, "gapFromStopSeconds=" + gapFromStopSeconds + " drive=" + entry.getDateTime());
                    if (gapFromStopSeconds < 360L) {
                        segment.appendEvent(entry);
                    } else {
                        addPreparedSegment(segments, segment, cycleStartTime);
                        segment = new UvaSegment(entry, driverId, assocMode, (byte) 1, reviewResult, reviewMode);
                    }
                }
            } else if (currentHosState == 2) {
                // An associated drive whose stop is no longer attributed to that driver still ends
                // with that stop. The stop closes the associated segment instead of opening a
                // disassociated one.
                if (shouldCloseAssociatedDriveAfterAssociationEnd(segment, entry, assocMode)) {
                    segment.appendEvent(entry);
                    addPreparedSegment(segments, segment, cycleStartTime);
                    segment = null;
                    continue;
                }
                // Before an owner change closes an open disassociated drive, the drive may get a
                // synthetic stop at the association time, so it does not stay open.
                if (segment != null && (segment.mAssocMode != assocMode || !driverId.equals(segment.mDriverId))) {
                    closeOpenDriveAtAssociationBoundary(segment, driverLog, cycleStartTime, uvaRejectionTimeMinutes);
                    addPreparedSegment(segments, segment, cycleStartTime);
                    segment = null;
                }
                if (segment != null && !segment.endsWithStop()) {
                    if (associated) {
                        segment.appendEvent(entry);
                    } else {
                        // A non-null remainder means the disassociated drive ran longer than the
                        // rejection time. The drive is auto-rejected and the remainder becomes a
                        // separate segment. On a null result the segment stays current.
                        UvaSegment remainder = segment.tryAppendStop(entry, uvaRejectionTimeMinutes);
                        if (remainder != null) {
                            segment.setReviewResult(UvaSegment.ReviewResult.REJECTED);
                            segment.setReviewMode(UvaSegment.ReviewMode.AUTO);
                            addPreparedSegment(segments, segment, cycleStartTime);
                            addPreparedSegment(segments, remainder, cycleStartTime);
                            Logger.get().w(LOG_TAG, String.format(Locale.US,
                                    "buildPreparedList(): long UVA drive auto-rejected: startDateTime=%s, eventNumber=%d",
                                    segment.getLogicalStart().getDateTime(),
                                    segment.getLogicalStart().getEventNumber()));
                            segment = null;
                        }
                    }
                } else {
                    if (segment != null) {
                        // A second stop less than 360 s after the segment's logical stop is folded
                        // into it. Otherwise the segment is closed and the stop is handled as an
                        // orphan below.
                        if (segment.secondsFromLogicalStop(entry.getDateTime()) < 360L) {
                            segment.appendEvent(entry);
                            continue;
                        }
                        addPreparedSegment(segments, segment, cycleStartTime);
                        segment = null;
                    }
                    // An orphan stop for an associated driver gets a synthetic start when the
                    // driver has an earlier automatic duty status. The synthetic drive is marked
                    // duplicate, so getUvaToAck leaves it out of the ACK and
                    // executePersistencePlan writes no boundary for it.
                    if (associated) {
                        IDutyStatusDriverLogEntry preDutyStatus = driverLog != null
                                ? driverLog.getLastAutomaticDutyStatus(driverId, entry.getDateTime()) : null;
                        if (preDutyStatus != null) {
                            Logger.get().i(LOG_TAG, "buildPreparedList(): preDutyStatus: " + preDutyStatus.getTimestamp());
                            // Synthetic drive at the last automatic duty status so the orphan stop gets a start.
                            HosEldObcEntry syntheticDrive = new HosEldObcEntry(1);
                            // Integer.MAX_VALUE marks entries created here rather than received
                            // from the OBC. The clamp stop and the boundary stop use the same
                            // value.
                            syntheticDrive.setEventNumber(Integer.MAX_VALUE);
                            syntheticDrive.setDateTime(preDutyStatus.getTimestamp());
                            syntheticDrive.getBytes()[44] = 1;
                            syntheticDrive.getBytes()[77] = SYNTHETIC_EVENT_UVA_GENERATED_FLAGS;
                            syntheticDrive.setDuplicateEvent(true);
                            segment = new UvaSegment(syntheticDrive, driverId, UvaSegment.AssocMode.ASSOCIATED, (byte) 1,
                                    UvaSegment.ReviewResult.ACCEPTED, UvaSegment.ReviewMode.AUTO);
                            segment.appendEvent(entry);
                        } else {
                            // With no earlier automatic duty status, the stop becomes its own
                            // accepted segment and is not kept as the current segment.
                            segments.add(new UvaSegment(entry, driverId, UvaSegment.AssocMode.ASSOCIATED, (byte) 1,
                                    UvaSegment.ReviewResult.ACCEPTED, UvaSegment.ReviewMode.AUTO));
                        }
                    } else {
                        // A disassociated orphan stop is auto-rejected at once. Its in-cycle flag
                        // comes from its own time.
                        segments.add(createAutoRejectedDisassociatedSegment(entry, cycleStartTime));
                    }
                }
            }
        }
        // A segment still open when the loop ends gets the same boundary handling as one closed by
        // an owner change.
        if (segment != null) {
            closeOpenDriveAtAssociationBoundary(segment, driverLog, cycleStartTime, uvaRejectionTimeMinutes);
            addPreparedSegment(segments, segment, cycleStartTime);
        }
        // Runs after every segment is built, because it needs association times from segments that
        // come later in the list.
        clampDisassociatedStopsBeforeAssociations(segments, cycleStartTime, driverLog, coDriverLog);
        // Runs last, so the prompt decision sees the final review state, including segments that
        // the clamp split.
        applyPromptTrigger(segments, driverLog, classificationTimeSnapshot);

        return new PreparedUvaList(segments, relayRebootStopEvents, classificationTimeSnapshot);
    }

    /**
     * Splits unresolved disassociated segments that span the start of a later associated
     * segment: the trailing stop becomes its own auto-rejected segment and the original
     * segment is closed with a synthetic stop at the association time.
     */
    private void clampDisassociatedStopsBeforeAssociations(List<UvaSegment> segments, DTDateTime cycleStartTime,
                                                           IDriverLog driverLog, IDriverLog coDriverLog) {
        DTDateTime earliestAssociationTime = null;
        // The list is walked from the end, so at each index earliestAssociationTime holds the
        // earliest association time among associated segments later in the list.
        for (int index = segments.size() - 1; index >= 0; index--) {
            UvaSegment segment = segments.get(index);
            if (segment.mAssocMode == UvaSegment.AssocMode.ASSOCIATED) {
                DTDateTime associationTime = resolveAssociationTimestamp(segment, driverLog, coDriverLog);
                if (earliestAssociationTime == null || associationTime.isLess(earliestAssociationTime)) {
                    earliestAssociationTime = associationTime;
                }
            } else if (earliestAssociationTime != null && !segment.isResolved()) {
                HosEldObcEntry logicalStop = segment.getLogicalStop();
                // Only segments that straddle the association are split. For example, a
                // disassociated drive from 09:50 to a stop at 10:20 with an association at 10:05
                // becomes 09:50 to 10:05, and the 10:20 stop goes into its own rejected segment.
                if (logicalStop != null && segment.getLogicalStart().getDateTime().isLess(earliestAssociationTime)
                        && logicalStop.getDateTime().isGreater(earliestAssociationTime)) {
                    // Inserting at index + 1 puts the detached stop at a position the backward
                    // walk has already passed, so the new segment is not examined again.
                    segments.add(index + 1, createAutoRejectedDisassociatedSegment(segment.detachTrailingStop(), cycleStartTime));
                    HosEldObcEntry syntheticStop = new HosEldObcEntry(1);
                    syntheticStop.setEventNumber(Integer.MAX_VALUE);
                    syntheticStop.setDateTime(earliestAssociationTime);
                    syntheticStop.getBytes()[44] = 2;
                    syntheticStop.getBytes()[77] = SYNTHETIC_EVENT_UVA_GENERATED_FLAGS;
                    syntheticStop.setDuplicateEvent(true);
                    segment.appendEvent(syntheticStop);
                    // The segment now has a stop, so its auto-review state is stamped again.
                    stampAutoReviewState(segment, cycleStartTime);
                }
            }
        }
    }

    /**
     * Association time for an associated segment. First choice is a type-1 association in the
     * owner log before the segment start on the same serial. Second is the live OBC association
     * time for assigned mobile-disconnected events. Otherwise the segment start time is used.
     */
    private DTDateTime resolveAssociationTimestamp(UvaSegment segment, IDriverLog driverLog, IDriverLog coDriverLog) {
        DTDateTime segmentStartTime = segment.getLogicalStart().getDateTime();
        IDriverLog ownerLog = driverLog;
        // A segment whose driver id does not match the active log is assumed to belong to the
        // co-driver log, which may itself be null.
        if (ownerLog == null || !segment.mDriverId.equals(ownerLog.getDriverId())) {
            ownerLog = coDriverLog;
        }
        if (ownerLog == null) {
            return segmentStartTime;
        }
        HosEldObcEntry representativeEvent = resolveRepresentativeEvent(segment);
        IVehicleAssociationDriverLogEntry association = ownerLog.getVehicleAssociationEventBeforeCertainTime(segmentStartTime);
        if (association != null
                && association.getTimestamp() != null
                && association.getTimestamp().isLess(segmentStartTime)
                && association.getSerialNumber() == representativeEvent.getSerialNumber()
                && association.getVehicleAssociationType() == 1) {
            return association.getTimestamp();
        }
        if (representativeEvent.isAssignedModeUva() && representativeEvent.isMobileDisconnectedUva()) {
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            if (VehicleApplication.isAttributableToLiveObcAssociation(ownerLog, representativeEvent, linkedObc)) {
                DTDateTime associationTime = linkedObc.getAssociationTime();
                if (associationTime != null) {
                    return associationTime;
                }
            }
        }
        return segmentStartTime;
    }

    /**
     * Skips entries marked duplicate, which includes every synthetic entry built in Phase 1, so
     * serial and mode checks use an event that came from the OBC. It falls back to the logical
     * start when all events are duplicates.
     */
    private HosEldObcEntry resolveRepresentativeEvent(UvaSegment segment) {
        for (HosEldObcEntry event : segment.mEvents) {
            if (!event.isDuplicateEvent()) {
                return event;
            }
        }
        return segment.getLogicalStart();
    }

    /**
     * Checks run in order. A live-confirmed automatic drive wins even for unassigned-mode events.
     * Otherwise unassigned-mode events go to review, and assigned-mode events are checked against
     * both logs, where a match in both counts as ambiguous.
     */
    private String resolveAssociatedDriver(HosEldObcEntry entry, IDriverLog driverLog, IDriverLog coDriverLog) {
        String liveConfirmedDriverId = resolveAlreadyLiveConfirmedDriver(entry, driverLog, coDriverLog);
        if (liveConfirmedDriverId != null) {
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "resolveAssociatedDriver(): event#=%1$d at %2$s is unassigned-mode UVA (0x%3$02X); already live-confirmed for %4$s, attributing instead of queuing for review",
                    entry.getEventNumber(), entry.getDateTime().toUniversalString(),
                    entry.getUvaGenerated(), liveConfirmedDriverId));
            return liveConfirmedDriverId;
        }
        if (!entry.isAssignedModeUva()) {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "resolveAssociatedDriver(): unassigned-mode event#=%1$d at %2$s; sending to review",
                    entry.getEventNumber(), entry.getDateTime().toUniversalString()));
            return null;
        }
        String driverId = resolveAssociatedDriver(entry, driverLog);
        // The co-driver check is skipped when both references point to the same log object, so a
        // single log cannot cause a false ambiguity.
        String coDriverId = coDriverLog != null && coDriverLog != driverLog
                ? resolveAssociatedDriver(entry, coDriverLog) : null;
        if (driverId != null && coDriverId != null) {
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "resolveAssociatedDriver(): both %1$s and %2$s associated at %3$s; ambiguous, sending event#=%4$d to review",
                    driverId, coDriverId, entry.getDateTime().toUniversalString(), entry.getEventNumber()));
            return null;
        }
        return driverId != null ? driverId : coDriverId;
    }

    /**
     * Each failed check on the association before the event falls back to
     * resolveLiveAssociationFallback, except the back-to-back case, which returns null outright.
     */
    private String resolveAssociatedDriver(HosEldObcEntry entry, IDriverLog driverLog) {
        if (driverLog == null) {
            return null;
        }
        String driverId = driverLog.getDriverId();
        if (driverId == null || "-999".equals(driverId)) {
            return null;
        }
        DTDateTime eventTime = entry.getDateTime();
        IVehicleAssociationDriverLogEntry association = driverLog.getVehicleAssociationEventBeforeCertainTime(eventTime);
        if (association == null) {
            Logger.get().v(LOG_TAG, String.format(Locale.US,
                    "resolveAssociatedDriver(): no vehicle association found for driverId: %1$s at %2$s", driverId,
                    eventTime.toUniversalString()));
            return resolveLiveAssociationFallback(driverLog, entry, driverId);
        }
        DTDateTime associationTime = association.getTimestamp();
        // The association must be strictly before the event. An association stamped at the same
        // instant counts as missing.
        if (associationTime == null || !associationTime.isLess(eventTime)) {
            return resolveLiveAssociationFallback(driverLog, entry, driverId);
        }
        if (association.getVehicleAssociationType() != 1) {
            return resolveLiveAssociationFallback(driverLog, entry, driverId);
        }
        if (association.getSerialNumber() != entry.getSerialNumber()) {
            return resolveLiveAssociationFallback(driverLog, entry, driverId);
        }
        IVehicleAssociationDriverLogEntry nextAssociation = findNextVehicleAssociation(driverLog, eventTime);
        // Another type-1 association on the same serial after the event means the event falls
        // between two associations of that OBC, and it is left unassigned.
        if (isBackToBackReassociationOnSameObc(entry, nextAssociation)) {
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "resolveAssociatedDriver(): back-to-back ASSOCIATE at %1$s and %2$s for driverId: %3$s; event at %4$s is unassigned",
                    associationTime.toUniversalString(),
                    nextAssociation.getTimestamp() != null ? nextAssociation.getTimestamp().toUniversalString() : "null",
                    driverId, eventTime.toUniversalString()));
            return null;
        }
        return driverId;
    }

    private static boolean isBackToBackReassociationOnSameObc(HosEldObcEntry entry,
                                                              IVehicleAssociationDriverLogEntry nextAssociation) {
        return nextAssociation != null
                && nextAssociation.getVehicleAssociationType() == 1
                && nextAssociation.getSerialNumber() == entry.getSerialNumber();
    }

    /**
     * Package-private. It reads the first log entry of type 62 after the time and returns it only
     * if it is a vehicle-association entry with a timestamp strictly later than the time.
     */
    IVehicleAssociationDriverLogEntry findNextVehicleAssociation(IDriverLog driverLog, DTDateTime time) {
        if (driverLog != null && time != null) {
            IDriverLogEntry nextEntry = driverLog.getFirstDriverLogEntryAfterCertainTime(62, time);
            if (!(nextEntry instanceof IVehicleAssociationDriverLogEntry)) {
                return null;
            }
            DTDateTime timestamp = nextEntry.getTimestamp();
            if (timestamp != null && timestamp.isGreater(time)) {
                return (IVehicleAssociationDriverLogEntry) nextEntry;
            }
        }
        return null;
    }

    /**
     * Only assigned-mode, mobile-disconnected events can be attributed through the live OBC
     * association. Every other event that fails the stored-association checks goes to review.
     */
    private String resolveLiveAssociationFallback(IDriverLog driverLog, HosEldObcEntry entry, String driverId) {
        if (!entry.isAssignedModeUva() || !entry.isMobileDisconnectedUva()) {
            return null;
        }
        if (!VehicleApplication.isAttributableToLiveObcAssociation(driverLog, entry, VehicleApplication.getLinkedObc())) {
            return null;
        }
        Logger.get().i(LOG_TAG, String.format(Locale.US,
                "resolveLiveAssociationFallback(): attributing assigned mobile-disconnected UVA event#=%1$d at %2$s to live-associated driverId: %3$s",
                entry.getEventNumber(), entry.getDateTime().toUniversalString(), driverId));
        return driverId;
    }

    /**
     * Uses the same ambiguity rule as resolveAssociatedDriver, logged as an error. Comparing the
     * two logs by identity keeps one shared log from matching itself.
     */
    private String resolveAlreadyLiveConfirmedDriver(HosEldObcEntry entry, IDriverLog driverLog, IDriverLog coDriverLog) {
        String driverId = resolveAlreadyLiveConfirmedDriver(entry, driverLog);
        String coDriverId = coDriverLog == driverLog ? null : resolveAlreadyLiveConfirmedDriver(entry, coDriverLog);
        if (driverId != null && coDriverId != null) {
            Logger.get().e(LOG_TAG, String.format(Locale.US,
                    "resolveAlreadyLiveConfirmedDriver(): both %1$s and %2$s have a live-confirmed automatic entry for event#=%3$d at %4$s; treating as ambiguous",
                    driverId, coDriverId, entry.getEventNumber(), entry.getDateTime().toUniversalString()));
            return null;
        }
        return driverId != null ? driverId : coDriverId;
    }

    /**
     * The "-999" id is never returned as a confirmed driver, even when that log holds a matching
     * drive.
     */
    private String resolveAlreadyLiveConfirmedDriver(HosEldObcEntry entry, IDriverLog driverLog) {
        if (driverLog == null) {
            return null;
        }
        String driverId = driverLog.getDriverId();
        return driverId != null && !"-999".equals(driverId) && hasAlreadyLiveConfirmedAutomaticDrive(entry, driverLog)
                ? driverId : null;
    }

    /**
     * Returns {@code true} when the driver log already holds an automatic drive duty status at
     * exactly the time of this drive event.
     */
    private boolean hasAlreadyLiveConfirmedAutomaticDrive(HosEldObcEntry entry, IDriverLog driverLog) {
        String driverId = driverLog.getDriverId();
        // Only state-1 events can be live-confirmed. A state-2 event returns false without reading
        // the log.
        if (entry.getCrrHosState() != 1) {
            return false;
        }
        // The lookup is inclusive, so a duty status stamped exactly at the event time is found.
        IDriverLogEntry lastEntry = driverLog.getLastDriverLogEntryBeforeCertainTimeInclusive(41, entry.getDateTime());
        if (!(lastEntry instanceof IDutyStatusDriverLogEntry)) {
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "hasAlreadyLiveConfirmedAutomaticDrive(): no duty-status entry found for %1$s at/before %2$s; event#=%3$d",
                    driverId, entry.getDateTime().toUniversalString(), entry.getEventNumber()));
            return false;
        }
        IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry) lastEntry;
        DTDateTime timestamp = dutyStatus.getTimestamp();
        // Times must be exactly equal, with no tolerance. A duty status one second before the
        // event is found by the lookup but fails this test.
        if (timestamp != null && timestamp.isEq(entry.getDateTime())) {
            if (dutyStatus.getDutyStatus() != 2) {
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "hasAlreadyLiveConfirmedAutomaticDrive(): duty-status mismatch for %1$s at %2$s; found dutyStatus=%3$d, expected DRIVE; event#=%4$d",
                        driverId, entry.getDateTime().toUniversalString(), dutyStatus.getDutyStatus(),
                        entry.getEventNumber()));
                return false;
            }
            if (dutyStatus.getRecordOrigin() != 1) {
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "hasAlreadyLiveConfirmedAutomaticDrive(): origin mismatch for %1$s at %2$s; found origin=%3$d, expected ORIGIN_AUTOMATIC; event#=%4$d",
                        driverId, entry.getDateTime().toUniversalString(), dutyStatus.getRecordOrigin(),
                        entry.getEventNumber()));
                return false;
            }
            return true;
        }
        // A delta of -1 appears only in the log line, when the entry has no timestamp.
        long deltaSeconds = timestamp == null ? -1L : new DTTimeSpan(entry.getDateTime(), timestamp).getTotalSeconds();
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "hasAlreadyLiveConfirmedAutomaticDrive(): timestamp mismatch for %1$s; nearest duty-status entry at %2$s vs event at %3$s (delta=%4$ds); event#=%5$d",
                driverId, timestamp, entry.getDateTime().toUniversalString(), deltaSeconds,
                entry.getEventNumber()));
        return false;
    }

    /**
     * True only when the current segment is an associated segment ending in a drive and the
     * incoming state-2 event has a different association mode. buildPreparedList then attaches
     * that stop to the associated drive.
     */
    private boolean shouldCloseAssociatedDriveAfterAssociationEnd(UvaSegment segment, HosEldObcEntry entry,
                                                                  UvaSegment.AssocMode assocMode) {
        return segment != null && segment.mAssocMode == UvaSegment.AssocMode.ASSOCIATED && segment.endsWithDrive()
                && entry.getCrrHosState() == 2 && assocMode != UvaSegment.AssocMode.ASSOCIATED;
    }

    /**
     * The prev/current state pair alone identifies these events. Association and UVA flags are
     * checked later, by the caller.
     */
    private boolean isRelayRebootStopEvent(HosEldObcEntry entry) {
        return entry.getPrevHosState() == 0 && entry.getCrrHosState() == 2;
    }

    /**
     * Accepts null so callers can pass a segment that may not exist. Stamping before adding means
     * every listed segment has its review state set.
     */
    private void addPreparedSegment(List<UvaSegment> segments, UvaSegment segment, DTDateTime cycleStartTime) {
        if (segment == null) {
            return;
        }
        stampAutoReviewState(segment, cycleStartTime);
        segments.add(segment);
    }

    /**
     * The rules are checked in order, and the first match wins: an in-cycle orphan start, then an
     * out-of-window segment, then refreshing the in-cycle flag of segments that are already
     * auto-rejected and disassociated.
     */
    private void stampAutoReviewState(UvaSegment segment, DTDateTime cycleStartTime) {
        if (shouldAutoRejectDisassociatedOrphanStart(segment, cycleStartTime)) {
            // The orphan-start rule requires a start at or after the cycle start, so this always
            // stores 1.
            segment.mIsInCycle = getIsInCycleValue(segment.getLogicalStart().getDateTime(), cycleStartTime);
            segment.setReviewResult(UvaSegment.ReviewResult.REJECTED);
            segment.setReviewMode(UvaSegment.ReviewMode.AUTO);
        } else if (shouldAutoRejectOutOfWindowDisassociatedSegment(segment, cycleStartTime)) {
            segment.mIsInCycle = 0;
            segment.setReviewResult(UvaSegment.ReviewResult.REJECTED);
            segment.setReviewMode(UvaSegment.ReviewMode.AUTO);
        } else if (segment.mAssocMode == UvaSegment.AssocMode.DISASSOCIATED && segment.isRejected()
                && segment.isAutoReviewed()) {
            segment.mIsInCycle = getIsInCycleValue(segment.getLogicalStart().getDateTime(), cycleStartTime);
        }
    }

    /**
     * An orphan start is an unresolved disassociated segment with no stop, a state-1 start, and a
     * start time at or after the cycle start.
     */
    private boolean shouldAutoRejectDisassociatedOrphanStart(UvaSegment segment, DTDateTime cycleStartTime) {
        return segment.mAssocMode == UvaSegment.AssocMode.DISASSOCIATED && !segment.isResolved()
                && segment.getLogicalStop() == null
                && segment.getLogicalStart().getCrrHosState() == 1
                && segment.getLogicalStart().getDateTime().isGreaterEq(cycleStartTime);
    }

    /**
     * Closes an open disassociated drive that started shortly before the last association of
     * the same OBC with a synthetic stop at the association time.
     */
    private void closeOpenDriveAtAssociationBoundary(UvaSegment segment, IDriverLog driverLog, DTDateTime cycleStartTime,
                                                     int uvaRejectionTimeMinutes) {
        // Only unresolved, disassociated segments that end in a drive and have no logical stop
        // qualify. Drives starting before the cycle start are also left open.
        if (driverLog == null || segment.mAssocMode != UvaSegment.AssocMode.DISASSOCIATED || segment.isResolved()
                || segment.getLogicalStop() != null || !segment.endsWithDrive()) {
            return;
        }
        HosEldObcEntry logicalStart = segment.getLogicalStart();
        DTDateTime driveStartTime = logicalStart.getDateTime();
        if (driveStartTime.isLess(cycleStartTime)) {
            return;
        }
        // Uses the driver log's last association, not the association nearest the drive.
        IVehicleAssociationDriverLogEntry lastAssociation = driverLog.getLastVehicleAssociationEvent();
        if (lastAssociation != null && lastAssociation.getVehicleAssociationType() == 1
                && lastAssociation.getSerialNumber() == logicalStart.getSerialNumber()
                && lastAssociation.getTimestamp() != null
                && driveStartTime.isLess(lastAssociation.getTimestamp())) {
            DTDateTime associationTime = lastAssociation.getTimestamp();
            // A drive that starts more than the rejection time before the association stays open.
            // With the 480-minute default, a drive 9 hours before is untouched and one 7 hours
            // before is closed.
            if (new DTTimeSpan(associationTime, driveStartTime).getTotalSeconds() > uvaRejectionTimeMinutes * 60L) {
                return;
            }
            HosEldObcEntry boundaryStop = new HosEldObcEntry(1025);
            boundaryStop.setEventNumber(Integer.MAX_VALUE);
            boundaryStop.setDateTime(associationTime);
            // The serial is copied from the drive so the synthetic stop matches the same OBC in
            // later serial comparisons and in stampLiveVehicleData.
            boundaryStop.setSerialNumber((int) logicalStart.getSerialNumber());
            boundaryStop.getBytes()[44] = 2;
            boundaryStop.getBytes()[45] = 1;
            boundaryStop.getBytes()[77] = SYNTHETIC_EVENT_UVA_GENERATED_FLAGS;
            // Marked duplicate like the other synthetic entries, so it is neither ACKed nor given
            // its own boundary duty status.
            boundaryStop.setDuplicateEvent(true);
            stampLiveVehicleData(boundaryStop, driveStartTime, associationTime);
            segment.appendEvent(boundaryStop);
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "closeOpenDriveAtAssociationBoundary(): closed open pre-association drive event#=%1$d at %2$s with a synthesized boundary stop at %3$s",
                    logicalStart.getEventNumber(), driveStartTime.toUniversalString(),
                    associationTime.toUniversalString()));
        }
    }

    /**
     * Position, odometer and engine data are copied from the last AVL snapshot only when the
     * serial matches, the AVL time is not before the drive start, and the snapshot was received
     * within 20 s of the stop. For example, 15 s qualifies and 25 s does not.
     */
    private void stampLiveVehicleData(HosEldObcEntry entry, DTDateTime driveStartTime, DTDateTime stopTime) {
        IgnitionGlobals.AvlSnapshot lastAvlSnapshot = IgnitionGlobals.getLastAvlSnapshot();
        if (lastAvlSnapshot == null || lastAvlSnapshot.getAvlData() == null) {
            return;
        }
        AvlData avlData = lastAvlSnapshot.getAvlData();
        if (avlData.getSerialNoLong() == entry.getSerialNumber() && avlData.getDateTime() != null
                && !avlData.getDateTime().isLess(driveStartTime)) {
            if (Math.abs(new DTTimeSpan(lastAvlSnapshot.getReceivedAt(), stopTime).getTotalSeconds())
                    > LIVE_VEHICLE_DATA_MAX_AGE_SECONDS) {
                return;
            }
            entry.setVehicleData(avlData.getLatitude(), avlData.getLongitude(), avlData.getOdometer(),
                    avlData.getTotalEngineHours(), avlData.getStateCode());
        }
    }

    /**
     * The stop time decides when there is one, otherwise the start. A drive that began before the
     * cycle but stopped after it is therefore kept.
     */
    private boolean shouldAutoRejectOutOfWindowDisassociatedSegment(UvaSegment segment, DTDateTime cycleStartTime) {
        if (segment.mAssocMode == UvaSegment.AssocMode.DISASSOCIATED && !segment.isResolved()) {
            HosEldObcEntry logicalStop = segment.getLogicalStop();
            if (logicalStop != null) {
                return logicalStop.getDateTime().isLess(cycleStartTime);
            }
            return segment.getLogicalStart().getDateTime().isLess(cycleStartTime);
        }
        return false;
    }

    /**
     * The in-cycle flag is derived from the entry's own time.
     */
    private UvaSegment createAutoRejectedDisassociatedSegment(HosEldObcEntry entry, DTDateTime cycleStartTime) {
        return createAutoRejectedDisassociatedSegment(entry, getIsInCycleValue(entry.getDateTime(), cycleStartTime));
    }

    private UvaSegment createAutoRejectedDisassociatedSegment(HosEldObcEntry entry, byte isInCycle) {
        return new UvaSegment(entry, "-999", UvaSegment.AssocMode.DISASSOCIATED, isInCycle,
                UvaSegment.ReviewResult.REJECTED, UvaSegment.ReviewMode.AUTO);
    }

    /**
     * Times at or after the cycle start give 1; earlier times give 0.
     */
    private byte getIsInCycleValue(DTDateTime time, DTDateTime cycleStartTime) {
        return !time.isLess(cycleStartTime) ? (byte) 1 : (byte) 0;
    }

    /**
     * Walks the segments from the newest and arms the prompt trigger for the latest eligible stop.
     */
    private void applyPromptTrigger(List<UvaSegment> segments, IDriverLog driverLog, DTDateTime classificationTimeSnapshot) {
        for (int index = segments.size() - 1; index >= 0; index--) {
            UvaSegment segment = segments.get(index);
            if (segment.mAssocMode == UvaSegment.AssocMode.DISASSOCIATED) {
                HosEldObcEntry logicalStop = segment.getLogicalStop();
                if (logicalStop != null) {
                    // The prompt is not armed when secondsFromLogicalStop(null) exceeds 300 or
                    // when the driver log already has a duty status after the stop.
                    if (segment.secondsFromLogicalStop(null) > 300L
                            || (driverLog != null && driverLog.getNextDutyStatus(logicalStop.getDateTime()) != null)) {
                        return;
                    }
                    mOnSetPromptTriggerTime.accept(logicalStop.getDateTime(), logicalStop);
                    return;
                }
            } else {
                HosEldObcEntry stopEvent = resolveAssociatedStopEvent(segment);
                if (stopEvent != null && isAssociatedMobileDisconnectedStopEvent(stopEvent)) {
                    if (isPromptEligibleAssociatedMobileDisconnectedStop(stopEvent, segment.mDriverId, driverLog,
                            classificationTimeSnapshot)) {
                        mOnSetPromptTriggerTime.accept(stopEvent.getDateTime(), stopEvent);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Returns the logical stop, or an orphan state-2 start, or null for any other shape. This
     * shared choice keeps prompt and boundary decisions looking at the same entry.
     */
    private HosEldObcEntry resolveAssociatedStopEvent(UvaSegment segment) {
        if (segment.mAssocMode != UvaSegment.AssocMode.ASSOCIATED) {
            return null;
        }
        HosEldObcEntry logicalStop = segment.getLogicalStop();
        if (logicalStop != null) {
            return logicalStop;
        }
        HosEldObcEntry logicalStart = segment.getLogicalStart();
        if (logicalStart == null) {
            return null;
        }
        return logicalStart.getCrrHosState() == 2 ? logicalStart : null;
    }

    private static boolean isAssociatedMobileDisconnectedStopEvent(HosEldObcEntry entry) {
        return entry.isAssignedModeUva() && entry.isMobileDisconnectedUva() && entry.getCrrHosState() == 2;
    }

    /**
     * A status-3 boundary is placed 360 s after the event and every other status at the event
     * time. For example, a stop at 10:00:00 gets status 3 at 10:06:00.
     */
    private static DTDateTime associatedBoundaryTimestamp(HosEldObcEntry entry, int targetDutyStatus) {
        return targetDutyStatus == 3 ? entry.getDateTime().getDateOffsetBySeconds(360L) : entry.getDateTime();
    }

    /**
     * Asks the resolver about the same timestamp that executePersistencePlan would write, so the
     * two checks agree.
     */
    private static boolean wouldTruncateLiveAutomaticDrive(IDriverLog driverLog, HosEldObcEntry entry, int targetDutyStatus) {
        return UvaReviewDataResolver.isLiveAutomaticDriveInEffectAfterStop(driverLog, entry,
                associatedBoundaryTimestamp(entry, targetDutyStatus));
    }

    /**
     * 360 s after the event, the same offset used for status-3 boundaries and for the default end
     * of a deactivation range.
     */
    private static DTDateTime computeAutomaticTransitionTime(HosEldObcEntry entry) {
        return entry.getDateTime().getDateOffsetBySeconds(360L);
    }

    /**
     * Overload taking a segment. It resolves the segment's stop event before delegating.
     */
    private boolean isPromptEligibleAssociatedMobileDisconnectedStop(UvaSegment segment, IDriverLog driverLog,
                                                                     DTDateTime classificationTimeSnapshot) {
        if (driverLog == null) {
            return false;
        }
        return isPromptEligibleAssociatedMobileDisconnectedStop(resolveAssociatedStopEvent(segment), segment.mDriverId,
                driverLog, classificationTimeSnapshot);
    }

    private boolean isPromptEligibleAssociatedMobileDisconnectedStop(HosEldObcEntry stopEvent, String driverId,
                                                                     IDriverLog driverLog,
                                                                     DTDateTime classificationTimeSnapshot) {
        if (stopEvent == null || !isAssociatedMobileDisconnectedStopEvent(stopEvent)) {
            return false;
        }
        if (driverLog == null) {
            return false;
        }
        // Eligible only while the classification time is strictly before stop + 360 s. For a stop
        // at 10:00:00, a snapshot at 10:04:00 qualifies; one at exactly 10:06:00 does not.
        if (!classificationTimeSnapshot.isLess(computeAutomaticTransitionTime(stopEvent))) {
            return false;
        }
        // A manual status other than 1 within 360 s after the stop makes the prompt unnecessary.
        return !hasManualOnOrOffDutyWithinShortStopWindow(driverLog, stopEvent.getDateTime(), driverId);
    }

    /**
     * Sends assigned-mode ACKs first and stops at the first failure. A legacy OBC gets only a
     * count, while enhanced OBCs get the event list with mode 0. Unassigned-mode ACKs follow with
     * mode 1 and decide the result. With nothing to send it returns true.
     */
    private boolean sendResolvedUvaAcks(PreparedUvaList preparedList, IObc obc, boolean enhancedUvaProcessing) {
        List<UnassignedEntryStatus> assignedModeAcks = preparedList.getUvaToAck(true,
                List.of(UvaSegment.ReviewResult.ACCEPTED, UvaSegment.ReviewResult.REJECTED),
                List.of(UvaSegment.ReviewMode.AUTO));
        if (!assignedModeAcks.isEmpty()) {
            if (!enhancedUvaProcessing) {
                int ackCount = assignedModeAcks.size();
                boolean acknowledged = obc.acknowledgeAssignedUvaEvents(ackCount);
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "sendResolvedUvaAcks(): (legacy) acknowledged %1$d, %2$s",
                        ackCount, acknowledged ? "successful" : "FAILED"));
                if (!acknowledged) {
                    return false;
                }
            } else {
                boolean acknowledged = obc.sendSpecificUnassignedEventsAcknowledgement(assignedModeAcks, 0);
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "sendResolvedUvaAcks(): acknowledged %1$d associated UVA, %2$s",
                        assignedModeAcks.size(), acknowledged ? "successful" : "FAILED"));
                if (!acknowledged) {
                    return false;
                }
            }
        }
        List<UnassignedEntryStatus> unassignedModeAcks = preparedList.getUvaToAck(false,
                List.of(UvaSegment.ReviewResult.ACCEPTED, UvaSegment.ReviewResult.REJECTED),
                List.of(UvaSegment.ReviewMode.AUTO));
        if (!unassignedModeAcks.isEmpty()) {
            boolean acknowledged = obc.sendSpecificUnassignedEventsAcknowledgement(unassignedModeAcks, 1);
            // The accepted/rejected split is counted only for the log line. The OBC receives each
            // status byte in the list.
            int acceptedCount = 0;
            for (UnassignedEntryStatus status : unassignedModeAcks) {
                if (status.getStatus() == 1) {
                    acceptedCount++;
                }
            }
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "sendResolvedUvaAcks(): acknowledged %1$d unassigned-mode UVA (%2$d accepted, %3$d rejected), %4$s",
                    unassignedModeAcks.size(), acceptedCount, unassignedModeAcks.size() - acceptedCount,
                    acknowledged ? "successful" : "FAILED"));
            return acknowledged;
        }
        if (assignedModeAcks.isEmpty()) {
            Logger.get().d(LOG_TAG, "sendResolvedUvaAcks(): nothing to acknowledge");
        }
        return true;
    }

    /**
     * Sums raw event counts per segment, including synthetic entries. Used only for logging.
     */
    private static int countSegmentEvents(PreparedUvaList preparedList) {
        int eventCount = 0;
        for (UvaSegment segment : preparedList.getSegments()) {
            eventCount += segment.mEvents.size();
        }
        return eventCount;
    }

    private static long elapsedMillisSince(long startNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    /**
     * Builds a plan only so it can be serialized, because no commit will run. Any exception is
     * logged and swallowed, so the caller still clears the in-flight guard.
     */
    private void writeUnhandledUvaPostAckRecoveryFile(PreparedUvaList preparedList, String failureContext) {
        try {
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            HOSModule hosModule = Config.getInstance().getHosModule();
            int uvaRejectionTimeMinutes = hosModule != null ? hosModule.getUvaRejectionTime() : 480;
            UnhandledUvaPersistencePlan persistencePlan = buildPersistencePlan(
                    preparedList,
                    driverLog,
                    uvaRejectionTimeMinutes);
            File backupFile = writeUnhandledUvaRollbackRecoveryFile(
                    persistencePlan,
                    preparedList,
                    driverLog);
            Logger.get().e(LOG_TAG, String.format(
                    Locale.US,
                    "%1$s; unhandled-UVA recovery file=%2$s",
                    failureContext,
                    backupFile != null ? backupFile.getAbsolutePath() : "unavailable"));
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "writeUnhandledUvaPostAckRecoveryFile(): unable to write recovery file", ex);
        }
    }

    // endregion

    // region Phase 3 — Prepared list applier

    /**
     * Builds the persistence plan for {@code preparedList} and executes it in a single commit
     * via {@link HosObcEntryStore#commitUnhandledUvaPostAckWrites}. When the commit is rolled
     * back, a recovery file is written.
     *
     * @param preparedList fully-computed segment list produced by {@link #buildPreparedList}.
     * @return {@code true} if persistence committed successfully.
     */
    private boolean applyPreparedList(PreparedUvaList preparedList) {
        // The plan is computed before the commit starts. The lambda passed to
        // commitUnhandledUvaPostAckWrites then runs executePersistencePlan, whose thrown
        // exceptions cause the rollback.
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        IDriverLogUtils driverLogUtils = mContainer.resolve(IDriverLogUtils.class);
        HOSModule hosModule = Config.getInstance().getHosModule();
        int uvaRejectionTimeMinutes = hosModule != null ? hosModule.getUvaRejectionTime() : 480;
        UnhandledUvaPersistencePlan persistencePlan = buildPersistencePlan(
                preparedList,
                driverLog,
                uvaRejectionTimeMinutes);
        Logger.get().d(
                LOG_TAG,
                String.format(
                        Locale.US,
                        "applyPreparedList(): delegating persistence; obcStoreRequests=%1$d rejectUvaRequests=%2$d deactivationRanges=%3$d associatedBoundaryRequests=%4$d",
                        persistencePlan.obcStoreRequests.size(),
                        persistencePlan.rejectUvaRequests.size(),
                        persistencePlan.deactivationRanges.size(),
                        persistencePlan.associatedBoundaryRequests.size()));
        long persistenceStartedAtNanos = System.nanoTime();
        boolean persistenceSucceeded = mHosObcEntryStore.commitUnhandledUvaPostAckWrites(
                () -> executePersistencePlan(persistencePlan, driverLog, driverLogUtils));
        Logger.get().d(LOG_TAG, "applyPreparedList(): persistence "
                + (persistenceSucceeded ? "committed" : "rolled back")
                + " after " + elapsedMillisSince(persistenceStartedAtNanos) + " ms");
        if (!persistenceSucceeded) {
            Logger.get().e(
                    LOG_TAG,
                    "applyPreparedList(): Phase 3 persistence rolled back after ACK success. DB is consistent; post-commit runtime effects will be skipped.");
            // The recovery file is written from the same plan whose execution was rolled back, so
            // it describes exactly what failed to commit.
            File backupFile = writeUnhandledUvaRollbackRecoveryFile(
                    persistencePlan,
                    preparedList,
                    driverLog);
            Logger.get().e(LOG_TAG, String.format(
                    Locale.US,
                    "applyPreparedList(): unhandled-UVA rollback recovery file=%1$s",
                    backupFile != null ? backupFile.getAbsolutePath() : "unavailable"));
            return false;
        }
        return true;
    }

    private UnhandledUvaPersistencePlan buildPersistencePlan(
            PreparedUvaList preparedList,
            IDriverLog driverLog,
            int uvaRejectionTimeMinutes) {
        // Reuses Phase 1's snapshot, so the duration and prompt checks here agree with the
        // classification made earlier.
        DTDateTime classificationTimeSnapshot = preparedList.getClassificationTimeSnapshot();
        List<UnhandledUvaPersistencePlan.ObcStoreRequest> obcStoreRequests = new ArrayList<>();
        List<UnhandledUvaPersistencePlan.RejectUvaRequest> rejectUvaRequests = new ArrayList<>();
        List<UnhandledUvaPersistencePlan.DeactivationRange> deactivationRanges = new ArrayList<>();
        List<UnhandledUvaPersistencePlan.AssociatedBoundaryRequest> associatedBoundaryRequests = new ArrayList<>();
        UnhandledUvaPersistencePlan.DeactivationRange disconnectedDrivingCleanup = null;
        // The disconnected-driving cleanup is planned only when the batch held relay-reboot stops
        // and no segments. Otherwise the anchor is cleared after the commit without any cleanup
        // range.
        if (preparedList.shouldDeactivateEventsWhileDrivingInDisconnection() && driverLog != null) {
            disconnectedDrivingCleanup = computeDisconnectedDrivingCleanupRange(
                    driverLog,
                    uvaRejectionTimeMinutes);
        }
        List<UvaSegment> segments = preparedList.getSegments();

        for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
            UvaSegment segment = segments.get(segmentIndex);
            if (segment.mAssocMode == UvaSegment.AssocMode.ASSOCIATED) {
                // Looked up per segment, because co-driver segments need their own log for the
                // range and boundary queries.
                IDriverLog segmentDriverLog = resolveDriverLogForDriverId(segment.mDriverId, driverLog);
                // Every event of an associated segment is stored under that driver with
                // disposition 1, including synthetic entries. executePersistencePlan tolerates a
                // failed store only for duplicate events or events without a valid date.
                for (HosEldObcEntry event : segment.mEvents) {
                    obcStoreRequests.add(new UnhandledUvaPersistencePlan.ObcStoreRequest(
                            event,
                            segment.mDriverId,
                            1));
                }
                // When an associated orphan stop is followed within 360 s by the same driver's
                // drive, both the deactivation range and the boundary requests for the stop are
                // left out.
                boolean suppressBoundary =
                        associatedOrphanStopResumesWithinShortStopWindow(segments, segmentIndex);
                if (segmentDriverLog != null && !suppressBoundary) {
                    UnhandledUvaPersistencePlan.DeactivationRange range =
                            computeAssociatedSegmentDeactivationRange(
                                    segment, segmentDriverLog, uvaRejectionTimeMinutes);
                    if (range != null) {
                        deactivationRanges.add(range);
                    }
                }
                if (suppressBoundary) {
                    Logger.get().d(LOG_TAG,
                            "buildPersistencePlan(): suppressing driven-through orphan-stop On Duty for "
                                    + segment.mDriverId);
                } else {
                    collectAssociatedBoundaryRequests(
                            segment,
                            segmentDriverLog,
                            uvaRejectionTimeMinutes,
                            associatedBoundaryRequests,
                            classificationTimeSnapshot);
                }
            } else if (segment.mAssocMode == UvaSegment.AssocMode.DISASSOCIATED) {
                // Disassociated events are stored under "-999" with disposition 1 when rejected
                // and 8 otherwise. Only rejected events also get a reject-UVA entry.
                int storeValue = segment.isRejected() ? 1 : 8;
                for (HosEldObcEntry event : segment.mEvents) {
                    obcStoreRequests.add(new UnhandledUvaPersistencePlan.ObcStoreRequest(
                            event,
                            segment.mDriverId,
                            storeValue));
                    if (segment.isRejected()) {
                        rejectUvaRequests.add(new UnhandledUvaPersistencePlan.RejectUvaRequest(
                                event,
                                segment.mDriverId));
                    }
                }
            }
        }
        return new UnhandledUvaPersistencePlan(
                obcStoreRequests,
                rejectUvaRequests,
                deactivationRanges,
                associatedBoundaryRequests,
                disconnectedDrivingCleanup,
                preparedList.getReviewSource());
    }

    /**
     * Returns the driver-log span whose duty statuses are replaced by the segment, for one of
     * three shapes: an orphan stop, an open drive, or a drive with a stop. Any shape that fails
     * its checks returns null.
     */
    private UnhandledUvaPersistencePlan.DeactivationRange computeAssociatedSegmentDeactivationRange(
            UvaSegment segment,
            IDriverLog segmentDriverLog,
            int uvaRejectionTimeMinutes) {
        HosEldObcEntry logicalStart = segment.getLogicalStart();
        HosEldObcEntry logicalStop = segment.getLogicalStop();

        if (logicalStart.getCrrHosState() == 2 && logicalStop == null) {
            // Orphan stop: the vehicle stopped with no resume within this UVA window.
            if (shouldProcessAssociatedSegmentEvent(segment, logicalStart)) {
                IDutyStatusDriverLogEntry lastDutyStatus =
                        (IDutyStatusDriverLogEntry) segmentDriverLog.getLastDriverLogEntryBeforeCertainTime(
                                41, logicalStart.getDateTime());
                // The range starts at the last type-41 entry before the stop, which the cast
                // assumes is a duty status. With no such entry it starts at the stop itself.
                DTDateTime deactivationStartTime = lastDutyStatus != null
                        ? lastDutyStatus.getTimestamp() : logicalStart.getDateTime();
                IDriverLogEntry dutyStatusAfterStop =
                        segmentDriverLog.getFirstDriverLogEntryAfterCertainTimeWithinSeconds(
                                41,
                                logicalStart.getDateTime(),
                                segment.mDriverId,
                                360L);
                // The range ends at the first following entry within 360 s whose status is not 1.
                // Otherwise it ends at stop + 360 s; for example, a stop at 10:00:00 with nothing
                // after it ends the range at 10:06:00.
                DTDateTime deactivationEndTime = dutyStatusAfterStop != null
                        && ((IDutyStatusDriverLogEntry) dutyStatusAfterStop).getDutyStatus() != 1
                        ? dutyStatusAfterStop.getTimestamp()
                        : computeAutomaticTransitionTime(logicalStart);
                if (deactivationStartTime != null && deactivationEndTime != null) {
                    return new UnhandledUvaPersistencePlan.DeactivationRange(
                            segment.mDriverId, deactivationStartTime, deactivationEndTime);
                }
            }
        } else if (logicalStart.getCrrHosState() == 1 && logicalStop == null) {
            // Open drive: deactivate from the drive start until now.
            if (shouldProcessAssociatedSegmentEvent(segment, logicalStart)) {
                // An open drive is deactivated up to the present moment, taken fresh here rather
                // than from the classification snapshot.
                DTDateTime now = DTDateTime.now();
                long durationSeconds = new DTTimeSpan(now, logicalStart.getDateTime()).getTotalSeconds();
                // Bounded by the rejection time. With 480 minutes, a drive open for 7 hours is
                // covered and one open for 9 hours is only logged.
                if (durationSeconds <= uvaRejectionTimeMinutes * 60L) {
                    return new UnhandledUvaPersistencePlan.DeactivationRange(
                            segment.mDriverId, logicalStart.getDateTime(), now);
                }
                Logger.get().e(LOG_TAG, String.format(Locale.US, "computeAssociatedSegmentDeactivationRange(): open drive duration %1$ds exceeds rejection threshold %2$dm; skipping deactivation", durationSeconds, uvaRejectionTimeMinutes));
            }
        } else if (logicalStop != null
                && shouldProcessAssociatedSegmentEvent(segment, logicalStart)
                && shouldProcessAssociatedSegmentEvent(segment, logicalStop)) {
            // Drive-stop: a following duty status other than status 1 within 360 s marks the drive end.
            IDriverLogEntry dutyStatusEventAfterStop =
                    segmentDriverLog.getFirstDriverLogEntryAfterCertainTimeWithinSeconds(
                            41,
                            logicalStop.getDateTime(),
                            segment.mDriverId,
                            360L);
            DTDateTime driveEndTime =
                    dutyStatusEventAfterStop != null
                            && ((IDutyStatusDriverLogEntry) dutyStatusEventAfterStop).getDutyStatus() != 1
                            ? dutyStatusEventAfterStop.getTimestamp()
                            : logicalStop.getDateTime();
            // A null end can only come from a following entry without a timestamp, because the
            // stop time is used otherwise.
            if (driveEndTime == null) {
                return null;
            }
            long durationSeconds = new DTTimeSpan(driveEndTime, logicalStart.getDateTime()).getTotalSeconds();
            if (durationSeconds <= uvaRejectionTimeMinutes * 60L) {
                // The duration check uses driveEndTime, but the range end moves to stop + 360 s
                // when no status other than 1 follows the stop.
                DTDateTime deactivationEndTime = dutyStatusEventAfterStop == null
                        || ((IDutyStatusDriverLogEntry) dutyStatusEventAfterStop).getDutyStatus() == 1
                        ? computeAutomaticTransitionTime(logicalStop)
                        : driveEndTime;
                return new UnhandledUvaPersistencePlan.DeactivationRange(
                        segment.mDriverId,
                        logicalStart.getDateTime(),
                        deactivationEndTime);
            }
            Logger.get().e(LOG_TAG, String.format(
                    Locale.US,
                    "computeAssociatedSegmentDeactivationRange(): drive-stop duration %1$ds exceeds rejection threshold %2$dm; skipping deactivation",
                    durationSeconds,
                    uvaRejectionTimeMinutes));
        }
        return null;
    }

    /**
     * Identifies associated-driver orphan-stop segments whose boundary is skipped because the
     * same driver's next segment resumes driving less than six minutes after the stop.
     *
     * <p><b>Thread contract:</b> pure function — safe to call on any thread.</p>
     *
     * @param segments the full ordered segment list.
     * @param index    index of the segment under inspection.
     * @return {@code true} if the boundary should be suppressed for that segment.
     */
    private boolean associatedOrphanStopResumesWithinShortStopWindow(List<UvaSegment> segments, int index) {
        // Example: an associated orphan stop at 10:00:00 followed by the same driver's drive at
        // 10:04:00 gives a gap of 240 s and is suppressed; a drive at 10:06:00 (360 s) is not. A
        // negative gap, where the next segment starts earlier, never suppresses.
        UvaSegment segment = segments.get(index);
        if (segment.mAssocMode != UvaSegment.AssocMode.ASSOCIATED
                || segment.getLogicalStart().getCrrHosState() != 2
                || segment.getLogicalStop() != null) {
            return false;
        }
        int nextIndex = index + 1;
        if (nextIndex >= segments.size()) {
            return false;
        }
        UvaSegment nextSegment = segments.get(nextIndex);
        byte nextStartState = nextSegment.getLogicalStart().getCrrHosState();
        if (nextSegment.mAssocMode != UvaSegment.AssocMode.ASSOCIATED
                || !segment.mDriverId.equals(nextSegment.mDriverId)
                || nextStartState != 1) {
            return false;
        }
        long gapSeconds = new DTTimeSpan(
                nextSegment.getLogicalStart().getDateTime(),
                segment.getLogicalStart().getDateTime()).getTotalSeconds();
        return gapSeconds >= 0 && gapSeconds < 360L;
    }

    /**
     * Adds the duty-status boundaries for an associated segment. An orphan stop gets one boundary
     * with the restored pre-drive status. A drive gets status 2 at its start and, if it has a
     * stop, the pre-drive status at the stop, with each boundary subject to the skip checks below.
     */
    private void collectAssociatedBoundaryRequests(UvaSegment segment,
                                                   IDriverLog driverLog,
                                                   int uvaRejectionTimeMinutes,
                                                   List<UnhandledUvaPersistencePlan.AssociatedBoundaryRequest> associatedBoundaryRequests,
                                                   DTDateTime classificationTimeSnapshot) {
        if (driverLog == null) {
            return;
        }
        HosEldObcEntry logicalStart = segment.getLogicalStart();
        HosEldObcEntry logicalStop = segment.getLogicalStop();
        if (!shouldProcessAssociatedSegmentEvent(segment, logicalStart)) {
            return;
        }
        if (logicalStart.getCrrHosState() == 2 && logicalStop == null) {
            // Orphan stop: restore the pre-drive duty status, or On Duty when there is none.
            int targetDutyStatus;
            // Status 3 is used when the driver has no earlier entry of type 41. Otherwise the
            // log's pre-drive status is used, mapped by HOSProcessor when the stop came from a
            // mobile disconnection.
            if ((IDutyStatusDriverLogEntry) driverLog.getLastDriverLogEntryBeforeCertainTime(
                    41, logicalStart.getDateTime()) == null) {
                targetDutyStatus = 3;
            } else {
                int preDriveStatus = driverLog.walkBackToPreDriveDutyStatus(logicalStart.getDateTime());
                targetDutyStatus = logicalStart.isMobileDisconnectedUva()
                        ? HOSProcessor.getPostDriveDutyStatusForMobileDisconnectedUva(preDriveStatus)
                        : preDriveStatus;
            }
            // A manual status change right after the stop takes precedence and is checked before
            // the prompt and live-drive checks.
            if (hasManualOnOrOffDutyWithinShortStopWindow(
                    driverLog, logicalStart.getDateTime(), segment.mDriverId)) {
                Logger.get().d(LOG_TAG,
                        "collectAssociatedBoundaryRequests(): Skipping orphan-stop boundary due to manual ON/OFF duty after stop");
                return;
            }
            // The prompt decides the post-drive duty status for this stop.
            if (isPromptEligibleAssociatedMobileDisconnectedStop(
                    segment, driverLog, classificationTimeSnapshot)) {
                Logger.get().d(LOG_TAG,
                        "collectAssociatedBoundaryRequests(): Deferring orphan-stop On Duty boundary — prompt will be armed");
                return;
            }
            // Do not cut short a live automatic Drive in effect at the boundary time.
            if (wouldTruncateLiveAutomaticDrive(driverLog, logicalStart, targetDutyStatus)) {
                Logger.get().d(LOG_TAG,
                        "collectAssociatedBoundaryRequests(): Skipping orphan-stop boundary "
                                + "because a live automatic Drive is in effect there");
                return;
            }
            associatedBoundaryRequests.add(new UnhandledUvaPersistencePlan.AssociatedBoundaryRequest(
                    logicalStart,
                    segment.mDriverId,
                    targetDutyStatus));
            return;
        }
        // Any start state other than 1 or 2, or a state-2 start that has a stop, produces no
        // boundary.
        if (logicalStart.getCrrHosState() != 1) {
            return;
        }
        // Skip drives longer than the rejection threshold.
        if (logicalStop != null) {
            // A drive with a stop is measured to its stop; an open drive is measured to the
            // classification snapshot. Either one longer than the rejection time gets no
            // boundaries at all.
            long durationSeconds = new DTTimeSpan(logicalStop.getDateTime(), logicalStart.getDateTime()).getTotalSeconds();
            if (durationSeconds > uvaRejectionTimeMinutes * 60L) {
                Logger.get().e(LOG_TAG, String.format(Locale.US, "collectAssociatedBoundaryRequests(): drive-stop duration %1$ds exceeds rejection threshold %2$dm; skipping", durationSeconds, uvaRejectionTimeMinutes));
                return;
            }
        } else {
            long durationSeconds = new DTTimeSpan(classificationTimeSnapshot, logicalStart.getDateTime()).getTotalSeconds();
            if (durationSeconds > uvaRejectionTimeMinutes * 60L) {
                Logger.get().e(LOG_TAG, String.format(Locale.US, "collectAssociatedBoundaryRequests(): open drive duration %1$ds exceeds rejection threshold %2$dm; skipping", durationSeconds, uvaRejectionTimeMinutes));
                return;
            }
        }
        int preDriveStatus;
        if ((IDutyStatusDriverLogEntry) driverLog.getLastDriverLogEntryBeforeCertainTime(
                41, logicalStart.getDateTime()) == null) {
            // No prior duty status: default to On Duty.
            preDriveStatus = 3;
        } else {
            preDriveStatus = driverLog.walkBackToPreDriveDutyStatus(logicalStart.getDateTime());
            // The mobile-disconnection mapping applies if either end of the drive carries the
            // flag.
            if (logicalStart.isMobileDisconnectedUva() || (logicalStop != null && logicalStop.isMobileDisconnectedUva())) {
                preDriveStatus = HOSProcessor.getPostDriveDutyStatusForMobileDisconnectedUva(preDriveStatus);
            }
        }
        // The status-2 start boundary is skipped when the log already has an automatic status 2 at
        // exactly that time. The stop boundary is still considered afterwards.
        if (!hasAlreadyLiveConfirmedAutomaticDrive(logicalStart, driverLog)) {
            associatedBoundaryRequests.add(new UnhandledUvaPersistencePlan.AssociatedBoundaryRequest(
                    logicalStart,
                    segment.mDriverId,
                    2));
        }
        if (logicalStop != null && shouldProcessAssociatedSegmentEvent(segment, logicalStop)) {
            if (hasManualOnOrOffDutyWithinShortStopWindow(
                    driverLog, logicalStop.getDateTime(), segment.mDriverId)) {
                Logger.get().d(LOG_TAG,
                        "collectAssociatedBoundaryRequests(): Skipping logicalStop boundary due to manual ON/OFF duty after stop");
                return;
            }
            // The prompt decides the post-drive duty status for this stop.
            if (isPromptEligibleAssociatedMobileDisconnectedStop(
                    segment, driverLog, classificationTimeSnapshot)) {
                Logger.get().d(LOG_TAG,
                        "collectAssociatedBoundaryRequests(): Deferring logicalStop On Duty boundary — prompt will be armed");
                return;
            }
            // A pending live prompt for this stop owns the post-drive On Duty.
            if (preDriveStatus == 3
                    && mIsPromptPendingForStop.test(segment.mDriverId, logicalStop)) {
                Logger.get().d(LOG_TAG,
                        "collectAssociatedBoundaryRequests(): Skipping On Duty logicalStop boundary -"
                                + " live prompt owns post-drive On Duty for this stop");
                return;
            }
            // Do not cut short a live automatic Drive in effect at the boundary time.
            if (wouldTruncateLiveAutomaticDrive(driverLog, logicalStop, preDriveStatus)) {
                Logger.get().d(LOG_TAG,
                        "collectAssociatedBoundaryRequests(): Skipping logicalStop boundary "
                                + "because a live automatic Drive is in effect there");
                return;
            }
            associatedBoundaryRequests.add(new UnhandledUvaPersistencePlan.AssociatedBoundaryRequest(
                    logicalStop,
                    segment.mDriverId,
                    preDriveStatus));
        }
    }

    /**
     * Returns {@code true} when a duty-status entry other than status 1 follows the given time
     * within 360 seconds for the driver.
     *
     * @param driverLog driver log that owns the boundary evidence.
     * @param logicalStop timestamp of the stop.
     * @param driverId identifier of the segment owner.
     * @return {@code true} when a nearby duty-status change supersedes synthesized continuity.
     */
    private boolean hasManualOnOrOffDutyWithinShortStopWindow(IDriverLog driverLog, DTDateTime logicalStop,
                                                              String driverId) {
        // The cast assumes every type-41 entry is a duty-status entry. Status 1 within the window
        // does not count as a manual change.
        IDriverLogEntry dutyChangeAfterStop =
            driverLog.getFirstDriverLogEntryAfterCertainTimeWithinSeconds(
                41,
                logicalStop,
                driverId,
                360L);
        return dutyChangeAfterStop != null
            && ((IDutyStatusDriverLogEntry) dutyChangeAfterStop).getDutyStatus() != 1;
    }

    /**
     * Applies the same checks as deactivateEventsWhileDrivingInDisconnection but returns the range
     * instead of writing, so the cleanup runs inside the Phase 3 commit and rolls back with it.
     * The range starts one second after the anchor.
     */
    private UnhandledUvaPersistencePlan.DeactivationRange computeDisconnectedDrivingCleanupRange(
            IDriverLog driverLog,
            int uvaRejectionTimeMinutes) {
        DTDateTime drivingStartTime = mDisconnectedDrivingStartTime;
        if (drivingStartTime == null) {
            return null;
        }

        DTDateTime drivingEndTime = getDisconnectedDrivingEndTime(driverLog, drivingStartTime);
        if (drivingEndTime == null) {
            return null;
        }
        if (drivingEndTime.isLessEq(drivingStartTime)
                || hasStoppedHosEldEntryAfter(driverLog, drivingStartTime, drivingEndTime)) {
            return null;
        }
        if (isDisconnectedDrivingDurationOverLimit(
                drivingStartTime,
                drivingEndTime,
                uvaRejectionTimeMinutes)) {
            return null;
        }

        return new UnhandledUvaPersistencePlan.DeactivationRange(
                getDriverIdOrDefault(driverLog),
                drivingStartTime.getDateOffsetBySeconds(1),
                drivingEndTime);
    }

    /**
     * "-999" stands in when the log or its driver id is null, which routes the cleanup to the
     * unassigned log.
     */
    private String getDriverIdOrDefault(IDriverLog driverLog) {
        String driverId = driverLog != null ? driverLog.getDriverId() : null;
        return driverId != null ? driverId : "-999";
    }

    /**
     * "-999" goes to the unassigned log, falling back to the manager's lookup for that id. Other
     * ids try getLog, then the passed log, the active log and the co-driver log, each compared by
     * driver id; null means no log matches.
     */
    private IDriverLog resolveDriverLogForDriverId(String driverId, IDriverLog fallbackDriverLog) {
        if ("-999".equals(driverId)) {
            IDriverLog unassignedDriverLog = mDriverLogManager.getUnassignedDriverLog();
            return unassignedDriverLog != null ? unassignedDriverLog : mDriverLogManager.getLog(driverId);
        }
        IDriverLog resolvedDriverLog = mDriverLogManager.getLog(driverId);
        if (resolvedDriverLog != null) {
            return resolvedDriverLog;
        }
        if (fallbackDriverLog != null && driverId.equals(fallbackDriverLog.getDriverId())) {
            return fallbackDriverLog;
        }
        IDriverLog activeDriverLog = mDriverLogManager.getDriverLog();
        if (activeDriverLog != null && driverId.equals(activeDriverLog.getDriverId())) {
            return activeDriverLog;
        }
        IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
        if (coDriverLog != null && driverId.equals(coDriverLog.getDriverId())) {
            return coDriverLog;
        }
        return null;
    }

    /**
     * Runs inside the commit in a fixed order: disconnected-driving cleanup, raw event stores,
     * deactivation ranges, reject-UVA entries, then boundary statuses. Deactivation happens before
     * boundaries, so the new statuses are not removed by the ranges.
     */
    private void executePersistencePlan(UnhandledUvaPersistencePlan persistencePlan,
                                        IDriverLog driverLog,
                                        IDriverLogUtils driverLogUtils) throws Exception {
        if (persistencePlan.disconnectedDrivingCleanup != null) {
            IDriverLog driverLogForDriver = resolveDriverLogForDriverId(
                    persistencePlan.disconnectedDrivingCleanup.driverId,
                    driverLog);
            if (driverLogForDriver != null) {
                // Failures propagate so the whole commit is rolled back.
                UvaReviewDataResolver.deactivateDutyStatusEventsWithinUvaBlockOrThrow(
                        persistencePlan.disconnectedDrivingCleanup.startTimestamp,
                        persistencePlan.disconnectedDrivingCleanup.endTimestamp,
                        driverLogForDriver);
            } else {
                Logger.get().e(LOG_TAG, String.format(
                        Locale.US,
                        "executePersistencePlan(): no driver log for driverId=%1$s; skipping disconnected-driving cleanup",
                        persistencePlan.disconnectedDrivingCleanup.driverId));
            }
        }
        for (UnhandledUvaPersistencePlan.ObcStoreRequest obcStoreRequest : persistencePlan.obcStoreRequests) {
            long rawTableGlobalId = mHosObcEntryStore.storeHosObcEntry(
                    obcStoreRequest.event,
                    obcStoreRequest.driverId,
                    obcStoreRequest.disposition);
            // A failed store of a non-duplicate event with a valid date rolls the whole commit back.
            if (rawTableGlobalId == -1L
                    && !obcStoreRequest.event.isDuplicateEvent()
                    && HosObcEntryStore.doesHosStateChangeEventHaveValidDate(obcStoreRequest.event)) {
                throw new IllegalStateException(
                        "executePersistencePlan(): storeHosObcEntry returned DB_INVALID_RAW_ID"
                                + " for non-duplicate valid-GPS event#="
                                + obcStoreRequest.event.getEventNumber()
                                + " driverId=" + obcStoreRequest.driverId);
            }
        }
        for (UnhandledUvaPersistencePlan.DeactivationRange deactivationRange : persistencePlan.deactivationRanges) {
            IDriverLog driverLogForDriver = resolveDriverLogForDriverId(deactivationRange.driverId, driverLog);
            if (driverLogForDriver != null) {
                UvaReviewDataResolver.deactivateDutyStatusEventsWithinUvaBlockOrThrow(
                        deactivationRange.startTimestamp,
                        deactivationRange.endTimestamp,
                        driverLogForDriver);
            } else {
                Logger.get().e(LOG_TAG, String.format(
                        Locale.US,
                        "executePersistencePlan(): no driver log for driverId=%1$s; skipping duty-status deactivation",
                        deactivationRange.driverId));
            }
        }
        for (UnhandledUvaPersistencePlan.RejectUvaRequest rejectUvaRequest : persistencePlan.rejectUvaRequests) {
            IDriverLog driverLogForDriver = resolveDriverLogForDriverId(rejectUvaRequest.driverId, driverLog);
            if (driverLogForDriver == null) {
                Logger.get().e(LOG_TAG, String.format(
                        Locale.US,
                        "executePersistencePlan(): no driver log for driverId=%1$s; skipping reject-UVA entry for event#=%2$d",
                        rejectUvaRequest.driverId,
                        rejectUvaRequest.eventNumber));
                continue;
            }
            driverLogUtils.createRejectUVAEntryOrThrow(
                    driverLogForDriver,
                    rejectUvaRequest.entryTime,
                    rejectUvaRequest.driverId,
                    rejectUvaRequest.eventNumber,
                    rejectUvaRequest.currentHosState,
                    rejectUvaRequest.odometer,
                    rejectUvaRequest.engineHours,
                    rejectUvaRequest.distance,
                    rejectUvaRequest.latitude,
                    rejectUvaRequest.longitude,
                    rejectUvaRequest.stateCode);
        }
        // Persist the associated-driver boundary duty statuses chosen by the plan.
        for (UnhandledUvaPersistencePlan.AssociatedBoundaryRequest boundaryRequest : persistencePlan.associatedBoundaryRequests) {
            IDriverLog driverLogForDriver = resolveDriverLogForDriverId(boundaryRequest.driverId, driverLog);
            if (driverLogForDriver == null) {
                Logger.get().e(LOG_TAG, String.format(
                        Locale.US,
                        "executePersistencePlan(): no driver log for driverId=%1$s; skipping associated boundary entry for event#=%2$d",
                        boundaryRequest.driverId,
                        boundaryRequest.event.getEventNumber()));
                continue;
            }
            // Synthetic stops and drives are marked duplicate and never receive their own boundary
            // status, even if a request for one reached the plan.
            if (boundaryRequest.event.isDuplicateEvent()) {
                Logger.get().d(LOG_TAG, String.format(
                        Locale.US,
                        "executePersistencePlan(): duplicate event for driverId=%1$s; skipping associated boundary entry for event#=%2$d",
                        boundaryRequest.driverId,
                        boundaryRequest.event.getEventNumber()));
                continue;
            }
            DTDateTime timestamp = associatedBoundaryTimestamp(boundaryRequest.event, boundaryRequest.targetDutyStatus);
            // Skipping an existing status keeps the write from being duplicated when the same
            // boundary was already recorded, for example by live processing.
            if (hasDutyStatusEntryAt(driverLogForDriver, timestamp, boundaryRequest.targetDutyStatus)) {
                Logger.get().d(LOG_TAG, String.format(
                        Locale.US,
                        "executePersistencePlan(): dutyStatus=%1$d already exists at %2$s for driverId=%3$s; skipping associated boundary entry for event#=%4$d",
                        boundaryRequest.targetDutyStatus,
                        timestamp.toUniversalString(),
                        boundaryRequest.driverId,
                        boundaryRequest.event.getEventNumber()));
                continue;
            }
            // Strict-throw variant: a failed insert must roll the whole commit back.
            driverLogUtils.persistAssociatedUvaBoundaryEntryOrThrow(
                    driverLogForDriver,
                    timestamp,
                    boundaryRequest.driverId,
                    boundaryRequest.targetDutyStatus,
                    boundaryRequest.event);
        }
    }

    /**
     * Status 3 matches any status-3 entry within ±1 s. Other statuses match only when the latest
     * entry at or before the time has exactly that timestamp and status.
     */
    private boolean hasDutyStatusEntryAt(IDriverLog driverLog, DTDateTime timestamp, int targetDutyStatus) {
        if (targetDutyStatus == 3) {
            for (IDriverLogEntry entry : driverLog.getDriverLogEntriesBetweenTimesInclusive(
                    41,
                    timestamp.getDateOffsetBySeconds(-BOUNDARY_DEDUPE_TOLERANCE_SECONDS),
                    timestamp.getDateOffsetBySeconds(BOUNDARY_DEDUPE_TOLERANCE_SECONDS))) {
                if (entry instanceof IDutyStatusDriverLogEntry
                        && ((IDutyStatusDriverLogEntry) entry).getDutyStatus() == 3) {
                    return true;
                }
            }
            return false;
        }

        IDriverLogEntry lastDutyStatus = driverLog.getLastDriverLogEntryBeforeCertainTimeInclusive(
                41,
                timestamp);
        return lastDutyStatus instanceof IDutyStatusDriverLogEntry
                && timestamp.equals(lastDutyStatus.getTimestamp())
                && ((IDutyStatusDriverLogEntry) lastDutyStatus).getDutyStatus() == targetDutyStatus;
    }

    /**
     * Returns true when the anchored window is settled and the anchor can be dropped: no anchor,
     * the window is empty, a stop interrupted it, it is too long, or its statuses were
     * deactivated. False, with no log or no end yet, keeps the anchor for a later try.
     */
    private boolean deactivateEventsWhileDrivingInDisconnection(IDriverLog driverLog) {
        DTDateTime drivingStartTime = mDisconnectedDrivingStartTime;
        if (drivingStartTime == null) {
            return true;
        }
        if (driverLog == null) {
            return false;
        }

        DTDateTime drivingEndTime = getDisconnectedDrivingEndTime(driverLog, drivingStartTime);
        if (drivingEndTime == null) {
            return false;
        }
        if (drivingEndTime.isLessEq(drivingStartTime)
                || hasStoppedHosEldEntryAfter(driverLog, drivingStartTime, drivingEndTime)) {
            return true;
        }

        HOSModule hosModule = Config.getInstance().getHosModule();
        int uvaRejectionTimeMinutes = hosModule != null ? hosModule.getUvaRejectionTime() : 480;
        if (isDisconnectedDrivingDurationOverLimit(
                drivingStartTime,
                drivingEndTime,
                uvaRejectionTimeMinutes)) {
            return true;
        }

        // Start one second after the first driving instant so that event itself survives.
        UvaReviewDataResolver.deactivateDutyStatusEventsWithinUvaBlock(
                drivingStartTime.getDateOffsetBySeconds(BOUNDARY_DEDUPE_TOLERANCE_SECONDS),
                drivingEndTime,
                true,
                driverLog);
        return true;
    }

    /**
     * Returns true when the OBC-disconnection driving span exceeds the UVA rejection time.
     *
     * @param drivingStartTime start of the driving run.
     * @param drivingEndTime end of the driving run.
     * @param uvaRejectionTimeMinutes the UVA rejection time in minutes.
     * @return {@code true} when the cleanup must be skipped because the span is too long.
     */
    private boolean isDisconnectedDrivingDurationOverLimit(
            DTDateTime drivingStartTime,
            DTDateTime drivingEndTime,
            int uvaRejectionTimeMinutes) {
        // Compared with the rejection time in seconds. With 480 minutes the limit is 28,800 s, so
        // a 30,000 s span is skipped.
        long durationSeconds = new DTTimeSpan(drivingEndTime, drivingStartTime).getTotalSeconds();
        if (durationSeconds > uvaRejectionTimeMinutes * 60L) {
            Logger.get().w(
                    LOG_TAG,
                    String.format(
                            Locale.US,
                            "Disconnected driving duration %d seconds exceeds UVA rejection time threshold between %s and %s; skipping deactivation.",
                            durationSeconds,
                            drivingStartTime,
                            drivingEndTime));
            return true;
        }
        return false;
    }

    /**
     * Called when an empty batch or a UDP retrieval arrives. The anchor stays set when the
     * resolution is not yet possible.
     */
    private void resolveDisconnectedDrivingWindow() {
        if (mDisconnectedDrivingStartTime == null) {
            return;
        }
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (deactivateEventsWhileDrivingInDisconnection(driverLog)) {
            mDisconnectedDrivingStartTime = null;
        }
    }

    /**
     * Finds when the current automatic drive began, for use as the disconnection anchor. Entries
     * older than the login time are ignored. The newer of the current duty status and the latest
     * OBC state decides, and an automatic status-2 timestamp is preferred when present.
     */
    private DTDateTime getCurrentDrivingStartTime(IDriverLog driverLog) {
        if (driverLog == null) {
            return null;
        }

        DTDateTime loginTime = mLoginApplication.getDriverSession().getLoginTime();
        HosEldObcEntry latestObcEntry = driverLog.getNewestHosEldObcEntry();
        DTDateTime latestObcTimestamp = latestObcEntry != null ? latestObcEntry.getDateTime() : null;
        // OBC state from before this login cannot anchor a drive in this session.
        boolean hasObcStateForCurrentSession = latestObcTimestamp != null && !latestObcTimestamp.isLess(loginTime);

        IDutyStatusDriverLogEntry currentDutyStatus = driverLog.getCurrentDutyStatusDriverLogEntry();
        DTDateTime currentTimestamp = currentDutyStatus != null ? currentDutyStatus.getTimestamp() : null;
        boolean hasCurrentDutyStatusForSession = currentTimestamp != null && !currentTimestamp.isLess(loginTime);
        boolean currentAutomaticDriving = hasCurrentDutyStatusForSession
                && currentDutyStatus.getDutyStatus() == 2
                && currentDutyStatus.isAutomaticDrivingDutyStatusChange();

        if (!hasObcStateForCurrentSession) {
            // No OBC state for this session; only the driver log's automatic drive can anchor.
            return currentAutomaticDriving ? currentTimestamp : null;
        }

        // A duty status newer than the latest OBC state wins, and it anchors only if it is an
        // automatic status 2.
        if (hasCurrentDutyStatusForSession && currentTimestamp.isGreater(latestObcTimestamp)) {
            return currentAutomaticDriving ? currentTimestamp : null;
        }

        // The latest OBC state is newer and not a drive, so there is nothing to anchor.
        if (latestObcEntry.getCrrHosState() != 1) {
            return null;
        }

        // Use timestamp of the automatic drive status if possible, fall back to latest ELD
        // state from OBC.
        return currentAutomaticDriving ? currentTimestamp : latestObcTimestamp;
    }

    /**
     * When the log is not in status 2, the window ends now. While still in status 2, it ends one
     * second before a duty status newer than the anchor. With no newer status it returns null, and
     * the caller waits.
     */
    private DTDateTime getDisconnectedDrivingEndTime(IDriverLog driverLog, DTDateTime driveStartTime) {
        boolean isCurrentlyDriving = driverLog.getCurrentDutyStatus() == 2;
        if (!isCurrentlyDriving) {
            // No longer driving: the window ends now.
            return DTDateTime.now();
        }

        IDutyStatusDriverLogEntry currentDutyStatus = driverLog.getCurrentDutyStatusDriverLogEntry();
        DTDateTime currentTimestamp = currentDutyStatus != null ? currentDutyStatus.getTimestamp() : null;
        boolean hasCurrentDutyStatusForWindow = currentTimestamp != null && currentTimestamp.isGreater(driveStartTime);
        if (!hasCurrentDutyStatusForWindow) {
            return null;
        }
        return currentTimestamp.getDateOffsetBySeconds(-1);
    }

    /**
     * Checks the driver's own stored records, then the "-999" records, so a stop filed as
     * unassigned also counts as interrupting the drive.
     */
    private boolean hasStoppedHosEldEntryAfter(IDriverLog driverLog, DTDateTime startTime, DTDateTime endTime) {
        String driverId = driverLog.getDriverId();
        if (driverId != null && hasStoppedHosEldEntryAfter(driverId, startTime, endTime)) {
            return true;
        }
        return !"-999".equals(driverId)
                && hasStoppedHosEldEntryAfter("-999", startTime, endTime);
    }

    private boolean hasStoppedHosEldEntryAfter(String driverId, DTDateTime startTime, DTDateTime endTime) {
        // Reads stored records of type 25 for the driver between the two times. Each record is
        // parsed and tested below.
        List<EntryStorageRecord> rawEntries = mDriverLogDatabaseManager.getObcEntryRecordsByType(
                new Integer[]{25},
                driverId,
                startTime,
                endTime);
        if (rawEntries == null) {
            return false;
        }
        for (EntryStorageRecord rawEntry : rawEntries) {
            try {
                // Records that fail to parse are logged and skipped, so one malformed record
                // cannot hide a valid stop.
                HosEldObcEntry entry = new HosEldObcEntry(rawEntry.getValue());
                // The window is half-open, (start, end], so a stop stamped exactly at the anchor
                // is not counted.
                if (entry.getDateTime().isGreater(startTime)
                        && entry.getDateTime().isLessEq(endTime)
                        && entry.getCrrHosState() == 2) {
                    return true;
                }
            } catch (ObcEntryLengthException e) {
                Logger.get().w(LOG_TAG, "hasStoppedHosEldEntryAfter(): invalid HOS ELD entry", e);
            }
        }
        return false;
    }

    /**
     * Always calls the callback, with null when there is nothing to review or no driver to review
     * it, so a stale review source is replaced.
     */
    private void publishReviewSource(UvaReviewSource reviewSource) {
        Driver driver = mLoginApplication.getDriver();
        if (reviewSource.isEmpty() || driver == null || driver.isEldExempt()) {
            Logger.get().d(LOG_TAG, "publishReviewSource(): set UVA review source to null");
            mOnUvaReviewSourceReady.accept(null);
        } else {
            Logger.get().d(LOG_TAG, "publishReviewSource(): published segment-based UVA review source");
            mOnUvaReviewSourceReady.accept(reviewSource);
        }
    }

    /**
     * Aligns the session's selected status with the log's current duty status after the commit,
     * then reports the committed status of each log to the callback.
     */
    private void syncSelectedDutyStatus(IDriverLog driverLog) {
        if (driverLog == null) {
            return;
        }

        DriverSession driverSession = mLoginApplication.getDriverSession();
        IDutyStatusDriverLogEntry currentDutyStatus = driverLog.getCurrentDutyStatusDriverLogEntry();
        if (currentDutyStatus != null
                && driverSession.getSelectedDutyStatus() != currentDutyStatus.getDutyStatus()) {
            driverSession.setSelectedDutyStatus(
                    currentDutyStatus.getDutyStatus(),
                    currentDutyStatus.getTimestamp(),
                    currentDutyStatus.isAutoChanged());
        }

        // Report the committed duty status of the driver and the co-driver.
        IDriverLog[] driverLogsToCommit = {driverLog, mDriverLogManager.getCoDriverLog()};
        for (IDriverLog driverLogToCommit : driverLogsToCommit) {
            if (driverLogToCommit == null || driverLogToCommit.getDriverId() == null) {
                continue;
            }
            mOnDutyStatusCommitted.accept(
                    driverLogToCommit.getDriverId(),
                    driverLogToCommit.getCurrentDutyStatusDriverLogEntry());
        }
    }

    /**
     * Associated segment events must also carry the UVA flag. Synthetic entries depend on the raw
     * bytes set when they were built.
     */
    private boolean shouldProcessAssociatedSegmentEvent(UvaSegment segment, HosEldObcEntry event) {
        return segment.mAssocMode == UvaSegment.AssocMode.ASSOCIATED && event.isUva();
    }

    /**
     * Writes a JSON summary of the persistence plan to the public documents directory so the
     * data can be recovered after a failed Phase 3.
     *
     * @return the written file, or {@code null} when it could not be written.
     */
    File writeUnhandledUvaRollbackRecoveryFile(UnhandledUvaPersistencePlan persistencePlan,
                                               PreparedUvaList preparedList,
                                               IDriverLog driverLog) {
        // Returns the written file, or null after logging for every failure, including a missing
        // directory. Callers only log the path, so a failure here never changes the Phase 3
        // outcome.
        try {
            File documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File recoveryDirectory = new File(documentsDirectory, UNHANDLED_UVA_RECOVERY_RELATIVE_PATH);
            if (!recoveryDirectory.exists() && !recoveryDirectory.mkdirs()) {
                Logger.get().e(LOG_TAG, String.format(Locale.US,
                        "writeUnhandledUvaRollbackRecoveryFile(): failed to create directory %1$s",
                        recoveryDirectory.getAbsolutePath()));
                return null;
            }
            // Colons in the UTC string are replaced so the value can be used in a file name. The
            // same string is written into the JSON.
            String timestampUtc = DTDateTime.now().toUniversalString().replace(':', '-');
            // 0 when there is no driver log. The driver id then falls back to "-999" below.
            long driverSid = driverLog != null ? driverLog.getDriverSid() : 0L;
            String fileName = String.format(Locale.US, "unhandled_uva_%1$s_%2$d.json", timestampUtc, driverSid);
            File recoveryFile = new File(recoveryDirectory, fileName);
            String json = buildUnhandledUvaRollbackRecoveryJson(persistencePlan, preparedList,
                    driverLog != null && driverLog.getDriverId() != null ? driverLog.getDriverId() : "-999",
                    driverSid, timestampUtc);
            // Both the stream and the writer are closed by try-with-resources, even if write
            // throws.
            try (FileOutputStream stream = new FileOutputStream(recoveryFile);
                 OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8")) {
                writer.write(json);
                writer.flush();
            }
            return recoveryFile;
        } catch (IOException ex) {
            Logger.get().e(LOG_TAG, "writeUnhandledUvaRollbackRecoveryFile(): failed to write recovery file", ex);
            return null;
        } catch (SecurityException ex) {
            Logger.get().e(LOG_TAG,
                    "writeUnhandledUvaRollbackRecoveryFile(): security exception writing recovery file; file not written",
                    ex);
            return null;
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG,
                    "writeUnhandledUvaRollbackRecoveryFile(): unexpected exception writing recovery file; file not written",
                    ex);
            return null;
        }
    }

    /**
     * Records the counts, event numbers, the disposition and reject entry of each stored event,
     * and a summary of each segment. Deactivation ranges and boundary requests appear only as the
     * disconnected-cleanup flag.
     */
    private String buildUnhandledUvaRollbackRecoveryJson(UnhandledUvaPersistencePlan persistencePlan,
                                                         PreparedUvaList preparedList,
                                                         String driverId,
                                                         long driverSid,
                                                         String timestampUtc) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "unhandled_uva_rollback");
        root.addProperty("timestampUtc", timestampUtc);
        root.addProperty("driverId", driverId);
        root.addProperty("driverSid", driverSid);
        root.addProperty("totalObcStoreRequests", persistencePlan.obcStoreRequests.size());
        root.addProperty("totalRejectUvaRequests", persistencePlan.rejectUvaRequests.size());
        root.addProperty("disconnectedDrivingCleanupIncluded", persistencePlan.disconnectedDrivingCleanup != null);

        JsonArray allEventNumbers = new JsonArray();
        for (UnhandledUvaPersistencePlan.ObcStoreRequest request : persistencePlan.obcStoreRequests) {
            allEventNumbers.add(request.event.getEventNumber());
        }
        root.add("allEventNumbers", allEventNumbers);

        JsonArray obcStoreDispositions = new JsonArray();
        for (UnhandledUvaPersistencePlan.ObcStoreRequest request : persistencePlan.obcStoreRequests) {
            JsonObject item = new JsonObject();
            item.addProperty("eventNumber", request.event.getEventNumber());
            item.addProperty("driverId", request.driverId);
            item.addProperty("disposition", request.disposition);
            obcStoreDispositions.add(item);
        }
        root.add("obcStoreDispositions", obcStoreDispositions);

        JsonArray rejectUvaEntries = new JsonArray();
        for (UnhandledUvaPersistencePlan.RejectUvaRequest request : persistencePlan.rejectUvaRequests) {
            JsonObject item = new JsonObject();
            item.addProperty("eventNumber", request.eventNumber);
            item.addProperty("driverId", request.driverId);
            item.addProperty("entryTimeUtc", request.entryTime != null ? request.entryTime.toUniversalString() : null);
            rejectUvaEntries.add(item);
        }
        root.add("rejectUvaEntries", rejectUvaEntries);

        JsonArray segmentsArray = new JsonArray();
        for (UvaSegment segment : preparedList.getSegments()) {
            JsonObject item = new JsonObject();
            item.addProperty("driverId", segment.mDriverId);
            item.addProperty("assocMode", segment.mAssocMode.name());
            item.addProperty("reviewResult", segment.getReviewResult().name());
            item.addProperty("reviewMode", segment.getReviewMode().name());
            item.addProperty("eventCount", segment.mEvents.size());
            HosEldObcEntry logicalStart = segment.getLogicalStart();
            HosEldObcEntry logicalStop = segment.getLogicalStop();
            item.addProperty("logicalStartUtc",
                    logicalStart != null ? logicalStart.getDateTime().toUniversalString() : null);
            item.addProperty("logicalStopUtc",
                    logicalStop != null ? logicalStop.getDateTime().toUniversalString() : null);
            segmentsArray.add(item);
        }
        root.add("segments", segmentsArray);
        return root.toString();
    }

    // endregion

    static final class PreparedUvaList {
        /**
         * The caller's list is kept, not copied. Phase 1 finishes all insertions before
         * construction, and getSegments returns a read-only view of it.
         */
        private final List<UvaSegment> mSegments;
        private final List<HosEldObcEntry> mRelayRebootStopEvents;
        private final DTDateTime mClassificationTimeSnapshot;

        /**
         * These shorter constructors default to no relay stops and to the current time as the
         * snapshot. Phase 1 uses the full constructor to pass its own snapshot.
         */
        PreparedUvaList(List<UvaSegment> segments) {
            this(segments, Collections.emptyList(), DTDateTime.now());
        }

        PreparedUvaList(List<UvaSegment> segments, List<HosEldObcEntry> relayRebootStopEvents) {
            this(segments, relayRebootStopEvents, DTDateTime.now());
        }

        PreparedUvaList(List<UvaSegment> segments, List<HosEldObcEntry> relayRebootStopEvents,
                        DTDateTime classificationTimeSnapshot) {
            mSegments = segments;
            mRelayRebootStopEvents = relayRebootStopEvents;
            mClassificationTimeSnapshot = classificationTimeSnapshot;
        }

        DTDateTime getClassificationTimeSnapshot() {
            return mClassificationTimeSnapshot;
        }

        boolean isEmpty() {
            // Empty only when there are neither segments nor relay stops. A batch with only relay
            // stops still goes through Phase 2 to be acknowledged.
            return mSegments.isEmpty() && mRelayRebootStopEvents.isEmpty();
        }

        boolean shouldDeactivateEventsWhileDrivingInDisconnection() {
            // True exactly when relay stops are the only content. buildPersistencePlan uses this
            // to plan the disconnected-driving cleanup.
            return mSegments.isEmpty() && !mRelayRebootStopEvents.isEmpty();
        }

        List<UvaSegment> getSegments() {
            return Collections.unmodifiableList(mSegments);
        }

        UvaReviewSource getReviewSource() {
            return UvaReviewSource.fromSegments(mSegments);
        }

        /**
         * Collects the ACK statuses for one mode. Each segment's matching non-duplicate events get
         * status 1 when the segment is accepted and 0 otherwise; relay stops follow. Phase 2 calls
         * this once with assignedMode true and once with false.
         */
        List<UnassignedEntryStatus> getUvaToAck(boolean assignedMode, List<UvaSegment.ReviewResult> reviewResults,
                                                List<UvaSegment.ReviewMode> reviewModes) {
            List<UnassignedEntryStatus> statuses = new ArrayList<>();
            for (UvaSegment segment : mSegments) {
                for (HosEldObcEntry entry : segment.toUvaEvents(assignedMode, reviewResults, reviewModes)) {
                    if (entry.isDuplicateEvent()) {
                        Logger.get().d(UnhandledUvaEntriesProcessor.LOG_TAG,
                                "Skipping duplicate event in ACK: " + entry.getEventNumber());
                        continue;
                    }
                    statuses.add(new UnassignedEntryStatus(segment.isAccepted() ? (byte) 1 : (byte) 0,
                            entry.getEventNumber(), assignedMode));
                }
            }
            // Relay reboot stops are accepted in assigned mode and rejected otherwise.
            for (HosEldObcEntry entry : mRelayRebootStopEvents) {
                boolean entryAssignedMode = entry.isAssignedModeUva();
                UvaSegment.ReviewResult result = entryAssignedMode ? UvaSegment.ReviewResult.ACCEPTED
                        : UvaSegment.ReviewResult.REJECTED;
                // Example: an assigned-mode relay stop, queried with assignedMode true, results
                // including ACCEPTED and modes including AUTO, gives status 1. The same stop is
                // never returned for the unassigned-mode query.
                if (assignedMode == entryAssignedMode && reviewResults.contains(result)
                        && reviewModes.contains(UvaSegment.ReviewMode.AUTO)) {
                    statuses.add(new UnassignedEntryStatus(entryAssignedMode ? (byte) 1 : (byte) 0,
                            entry.getEventNumber(), assignedMode));
                }
            }
            return statuses;
        }

        /**
         * Flattens each segment's deactivation events in list order.
         */
        List<HosEldObcEntry> getToDeactivate() {
            List<HosEldObcEntry> events = new ArrayList<>();
            for (UvaSegment segment : mSegments) {
                events.addAll(segment.toDeactivationEvents());
            }
            return events;
        }

        /**
         * Flattens each segment's boundary list in list order.
         */
        List<HosEldObcEntry> getWorkingList() {
            List<HosEldObcEntry> events = new ArrayList<>();
            for (UvaSegment segment : mSegments) {
                events.addAll(segment.toBoundaryList());
            }
            return events;
        }
    }

    /**
     * Built once per Phase 3 attempt, or once for a recovery file. Its lists are plain ArrayLists,
     * and executePersistencePlan and the JSON writer only read them.
     */
    private static final class UnhandledUvaPersistencePlan {
        final List<ObcStoreRequest> obcStoreRequests;
        final List<RejectUvaRequest> rejectUvaRequests;
        final List<DeactivationRange> deactivationRanges;
        final List<AssociatedBoundaryRequest> associatedBoundaryRequests;
        /**
         * Null unless the batch had only relay stops and computeDisconnectedDrivingCleanupRange
         * found a valid window.
         */
        final DeactivationRange disconnectedDrivingCleanup;
        final UvaReviewSource reviewSource;

        UnhandledUvaPersistencePlan(List<ObcStoreRequest> obcStoreRequests, List<RejectUvaRequest> rejectUvaRequests,
                                    List<DeactivationRange> deactivationRanges,
                                    List<AssociatedBoundaryRequest> associatedBoundaryRequests,
                                    DeactivationRange disconnectedDrivingCleanup, UvaReviewSource reviewSource) {
            this.obcStoreRequests = obcStoreRequests;
            this.rejectUvaRequests = rejectUvaRequests;
            this.deactivationRanges = deactivationRanges;
            this.associatedBoundaryRequests = associatedBoundaryRequests;
            this.disconnectedDrivingCleanup = disconnectedDrivingCleanup;
            this.reviewSource = reviewSource;
        }

        static final class DeactivationRange {
            final String driverId;
            final DTDateTime startTimestamp;
            final DTDateTime endTimestamp;

            DeactivationRange(String driverId, DTDateTime startTimestamp, DTDateTime endTimestamp) {
                this.driverId = driverId;
                this.startTimestamp = startTimestamp;
                this.endTimestamp = endTimestamp;
            }
        }

        static final class AssociatedBoundaryRequest {
            final HosEldObcEntry event;
            final String driverId;
            /**
             * The duty status to write. Its value also sets the timestamp: status 3 goes 360 s
             * after the event, other statuses at the event time.
             */
            final int targetDutyStatus;

            AssociatedBoundaryRequest(HosEldObcEntry event, String driverId, int targetDutyStatus) {
                this.event = event;
                this.driverId = driverId;
                this.targetDutyStatus = targetDutyStatus;
            }
        }

        static final class RejectUvaRequest {
            final DTDateTime entryTime;
            final String driverId;
            final long eventNumber;
            final byte currentHosState;
            final float odometer;
            final double engineHours;
            final short distance;
            final float latitude;
            final float longitude;
            final int stateCode;

            /**
             * Copies the entry's time, number, state, odometer, engine hours, distance, position
             * and state code when the plan is built. executePersistencePlan and the recovery JSON
             * read these copies, not the entry.
             */
            RejectUvaRequest(HosEldObcEntry entry, String driverId) {
                entryTime = entry.getDateTime();
                this.driverId = driverId;
                eventNumber = entry.getEventNumber();
                currentHosState = entry.getCrrHosState();
                odometer = entry.getOdometer();
                engineHours = entry.getEngineHours();
                distance = entry.getDistanceSinceValidCoordinate();
                latitude = entry.getLatitude();
                longitude = entry.getLongitude();
                stateCode = entry.getStateCode();
            }
        }

        static final class ObcStoreRequest {
            final HosEldObcEntry event;
            final String driverId;
            /**
             * 1 for associated events and rejected disassociated events, 8 for unreviewed
             * disassociated events.
             */
            final int disposition;

            ObcStoreRequest(HosEldObcEntry event, String driverId, int disposition) {
                this.event = event;
                this.driverId = driverId;
                this.disposition = disposition;
            }
        }
    }
}
