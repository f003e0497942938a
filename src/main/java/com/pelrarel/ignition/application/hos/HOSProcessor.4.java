package com.pelrarel.ignition.application.hos;
import android.content.Context;
import android.os.Handler;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesPresent;
import com.dorderix.busevents.contract.obc.HosStateChangeEntryReceived;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.hos.contract.ui.IUvaReviewRouter;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataResolver;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataWorker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.session.DriverSession;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HOSProcessor
        implements iDSController, iHOSCalcEvents {

    private static final String LOG_TAG;

    private IDriverLog mCoDriverLog;
    private DriverSession mCoDriverSession;
    private Queue<ObcConnectionChanged> mConnectionChangedEventQueue;
    private DriverSession mDriverSession;
    private boolean mDutyStatusHydrated;
    private Queue<HosStateChangeEntryReceived> mHosscReceivedEventQueue;
    private VehicleMotionStateChangedProcessor mVehicleMotionStateChangedProcessor;

    /**
     * context of the application
     */
    private final Context mApplicationContext = mContainer.resolve(Context.class);

    private long mTick;
    private final LoginApplication mLoginApplication = LoginApplication.getInstance();
    private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
    private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
    private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
    private final IUvaReviewRouter mUvaReviewRouter = mContainer.resolve(IUvaReviewRouter.class);
    private final AppViewHandler mAppViewHandler = AppViewHandler.getInstance();
    private final Handler mMainThreadHandler = mContainer.resolve(MainHandler.class);
    private final Lock mApplicationLock = new ReentrantLock();
    /**
     * the current unhandled UVA review data
     */
    private volatile IUvaReviewData mUvaReviewData;
    /**
     * current UVA review source; a snapshot of it is taken when a retrieval starts
     */
    private volatile UvaReviewSource mUvaReviewSource;
    /**
     * stable identity of the UVA review source already prompted to the driver
     */
    private volatile String mPromptedUvaReviewSourceKey;
    /**
     * time windows already covered by the current UVA prompt
     */
    private volatile List<UvaReviewSourceSegmentWindow> mPromptedUvaReviewSegmentWindows;
    /**
     * prevents overlapping retrieval threads and duplicate UnhandledUvaEntriesPresent posts
     */
    private final AtomicBoolean mIsUvaReviewRetrievalRunning = new AtomicBoolean(false);
    /**
     * generation counter for UVA review retrievals.
     * Background threads compare their captured value to discard stale results.
     */
    private final AtomicInteger mUvaRetrievalGeneration = new AtomicInteger(0);
    private volatile boolean mIsUvaWorkflowActive = false;
    private volatile boolean mIsUvaDataSaved = true;

    private void startUvaReviewDataRetrieval(final boolean presentInView) {
        // Only one retrieval may run at a time; every later exit path must reset this flag, or no
        // retrieval can start again.
        final boolean acquired = mIsUvaReviewRetrievalRunning.compareAndSet(false, true);
        if (!acquired) {
            Logger.get().e(LOG_TAG,
                    "startUvaReviewDataRetrieval(): already running, skipping");
            return;
        }

        // Bumped before the worker thread starts, so any earlier thread still posting a result
        // sees a different value and discards its result.
        final int generation = mUvaRetrievalGeneration.incrementAndGet();
        // Reads the volatile field once, so the null check and the snapshot use the same object
        // even if the field is replaced or cleared meanwhile.
        final UvaReviewSource currentSource = mUvaReviewSource;
        final UvaReviewSource reviewSource = currentSource != null
                ? currentSource.snapshot()
                : null;
        // This exit is taken before a thread exists, so the running flag is reset here directly.
        if (reviewSource == null) {
            Logger.get().d(LOG_TAG,
                    "startUvaReviewDataRetrieval(): source cleared before retrieval started; aborting");
            mIsUvaReviewRetrievalRunning.set(false);
            return;
        }

        // The build and the auto-save decision run off the main thread; only the posted block
        // below touches view state.
        new Thread(() -> {
            try {
                final IUvaReviewData reviewData =
                        UvaReviewDataWorker.getInstance().buildReviewDataFromSource(reviewSource);
                final List<IUvaReview> uvaReviews = reviewData.getUvaReviews();

                final UvaReviewDataResolver resolver = new UvaReviewDataResolver(
                        mApplicationContext, true, uvaReviews);
                final boolean isFinalUvaSaveFlow =
                        processUvaReviewsToAutoSave(uvaReviews, resolver);

                // Results are applied on the main thread. The running flag is cleared there in the
                // finally block, so a new retrieval cannot start until this result has been either
                // applied or discarded.
                mMainThreadHandler.post(() -> {
                    try {
                        if (generation != mUvaRetrievalGeneration.get()) {
                            Logger.get().w(LOG_TAG,
                                    "startUvaReviewDataRetrieval(): stale generation, discarding");
                            return;
                        }
                        // The live source is read again here, not the snapshot, because it may
                        // have been cleared while the build ran.
                        if (!hasReviewSource(mUvaReviewSource)
                                || !HOSApplication.getInstance().canShowUvaReview()) {
                            Logger.get().w(LOG_TAG,
                                    "startUvaReviewDataRetrieval(): conditions no longer met after build");
                            return;
                        }

                        final BaseViewModel<IBaseContract.View> model =
                                Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());
                        // When the view cannot show the review now, the built data is kept in
                        // mUvaReviewData and not thrown away, so a later tick can use it without a
                        // rebuild.
                        if (presentInView && (model == null
                                || !model.canShowUvaReview()
                                || !IgnitionApp.getInstance().isAppInForeground())) {
                            mUvaReviewData = reviewData;
                            Logger.get().d(LOG_TAG,
                                    "startUvaReviewDataRetrieval(): view conditions no longer " +
                                    "met; caching built data for next tick");
                            return;
                        }

                        if (presentInView) {
                            // When the data went into the final auto-save flow, the queued view
                            // action does nothing, so the manual review is not shown.
                            model.addViewAction(view -> {
                                if (!isFinalUvaSaveFlow) {
                                    routeToManualUvaReview(
                                            reviewData, uvaReviews.size(), model, true);
                                }
                            });
                        } else if (!isFinalUvaSaveFlow) {
                            routeToManualUvaReview(
                                    reviewData, uvaReviews.size(), model, false);
                        }
                    } finally {
                        mIsUvaReviewRetrievalRunning.set(false);
                    }
                });
            } catch (Exception e) {
                // Any failure in the build or the auto-save step lands here. The reset is posted
                // to the main thread so that it stays in order with result posts from other
                // threads.
                Logger.get().e(LOG_TAG,
                        "startUvaReviewDataRetrieval(): error building review data", e);
                mMainThreadHandler.post(() -> mIsUvaReviewRetrievalRunning.set(false));
            }
        }, "UvaReviewDataRetrieval").start();
    }

    /**
     * decides whether these UVAs should enter the final auto-save flow
     *
     * @param uvaReviews UVA reviews in the current source
     * @param resolver   UVA data resolver used for final save
     * @return true when the UVA data should only be saved, not shown to the manual review UI
     */
    private boolean processUvaReviewsToAutoSave(List<IUvaReview> uvaReviews,
            UvaReviewDataResolver resolver) {
        // rejectLongUvas is called on every path, so it takes effect even when final save is
        // disabled. Only its result and the final-save setting decide whether the manual UI is
        // skipped.
        final boolean wasLongUvaRejected = resolver.rejectLongUvas(uvaReviews);
        Logger.get().d(LOG_TAG,
                String.format(Locale.getDefault(),
                        "detectUva(): uvaReviews size=%d, wasLongUvaRejected=%b",
                        uvaReviews.size(), wasLongUvaRejected));

        // Both conditions are needed: long UVAs must have been rejected and final save must be
        // enabled. Otherwise the reviews go on to manual review.
        if (resolver.isFinalSaveEnabled() && wasLongUvaRejected) {
            resolver.validateAndSaveLongUvas();
            return true;
        }
        return false;
    }

    /**
     * routes the driver into the manual UVA review workflow for unresolved UVA data
     *
     * @param reviewData    built UVA review data
     * @param uvaReviewSize number of UVA reviews in the built data
     * @param model         current foreground view model when the route is tick-driven
     * @param presentInView true to present the review from the current view
     */
    private void routeToManualUvaReview(final IUvaReviewData reviewData,
            final int uvaReviewSize,
            final BaseViewModel<IBaseContract.View> model,
            final boolean presentInView) {

        // The data is stored before the presentation request, so it is also pending while the view
        // action waits or when the request is refused.
        mUvaReviewData = reviewData;
        // The source and its key are captured now, so the prompted marker matches the source that
        // was current when routing began, not when the view action later runs.
        final UvaReviewSource promptedSource = mUvaReviewSource;
        final String promptedSourceKey = buildUvaReviewSourceKey(promptedSource);

        if (presentInView) {
            model.addViewAction(view -> {
                // The source is marked as prompted and the workflow as active only when the router
                // accepts the request. After a refusal the same source can be prompted again.
                if (mUvaReviewRouter.requestPresentation(view.getActivity())) {
                    mIsUvaWorkflowActive = true;
                    Logger.get().i(LOG_TAG,
                            String.format(Locale.getDefault(), "routeToManualUvaReview(): " +
                                            "UVA workflow is now active; uvaReviews.size=%d",
                                    uvaReviewSize));
                    markUvaReviewSourcePrompted(promptedSource, promptedSourceKey);
                } else {
                    Logger.get().w(LOG_TAG,
                            "routeToManualUvaReview(): requestPresentation() returned " +
                                    "false; UVA workflow NOT marked active.");
                }
            });
        } else {
            // With no view, the source is marked before the event is posted, so a handler of the
            // event that checks the marker already sees the source as prompted.
            markUvaReviewSourcePrompted(promptedSource, promptedSourceKey);
            UnhandledUvaEntriesPresent uvaEvent = new UnhandledUvaEntriesPresent(uvaReviewSize);
            mPubSub.post(uvaEvent);
        }
    }

    /**
     * checks the current UVA source for any UVA event that still needs driver acceptance
     *
     * @param source copied UVA source snapshot
     * @return true if at least one UVA event is not driver-accepted
     */
    private boolean checkForUnacceptedUva(final UvaReviewSource source) {
        for (final UvaReviewSource.ReviewSegment segment : source.getSegments()) {
            for (final HosEldObcEntry existingEvent : segment.getEvents()) {
                // An event counts only when it is a UVA that the driver has not accepted. A source
                // holding only accepted UVAs returns false.
                if (existingEvent.isUva() && !existingEvent.isAcceptedUva()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * checks whether a UVA source exists and contains at least one event
     *
     * @param source copied UVA source snapshot
     * @return true if the source has any events
     */
    private boolean hasReviewSource(final UvaReviewSource source) {
        return source != null && !source.isEmpty();
    }

    /**
     * checks whether some UVA review is currently pending or active
     *
     * @return true if UVA workflow, source, data, or retrieval is in progress
     */
    private boolean hasPendingOrActiveUvaReview() {
        // The retrieval flag is included so that a build still in progress, with no data yet,
        // still counts as pending.
        return mIsUvaWorkflowActive
                || hasReviewSource(mUvaReviewSource)
                || mUvaReviewData != null
                || mIsUvaReviewRetrievalRunning.get();
    }

    /**
     * checks whether the current source is the same review source already prompted to driver
     *
     * @param source       copied UVA source snapshot
     * @param sourceKey    source key built from that snapshot
     * @return true if already prompted to driver
     */
    private boolean isUvaReviewSourceAlreadyPrompted(final UvaReviewSource source,
            final String sourceKey) {
        // An exact key match counts as prompted on its own. Window coverage is the second test,
        // and it applies only while mIsUvaDataSaved is true.
        if (sourceKey != null && sourceKey.equals(mPromptedUvaReviewSourceKey)) {
            return true;
        }
        return mIsUvaDataSaved && isUvaReviewSourceCoveredByPromptedSegments(source);
    }

    /**
     * checks whether each current review segment is covered by the prompted segment windows
     *
     * @param source copied UVA source snapshot
     * @return true if all current segments are covered by the prompted source
     */
    private boolean isUvaReviewSourceCoveredByPromptedSegments(final UvaReviewSource source) {
        // The volatile list is read into a local once, so all coverage checks below use the same
        // list.
        final List<UvaReviewSourceSegmentWindow> promptedSegmentWindows =
                mPromptedUvaReviewSegmentWindows;
        if (promptedSegmentWindows == null
                || promptedSegmentWindows.isEmpty()) {
            return false;
        }
        List<UvaReviewSourceSegmentWindow> currentSegmentWindows =
                buildSegmentWindowsFromReviewSource(source);
        // An empty result means some segment had no usable window. That counts as not covered, so
        // the driver is prompted again.
        if (currentSegmentWindows.isEmpty()) {
            return false;
        }
        for (UvaReviewSourceSegmentWindow currentSegmentWindow : currentSegmentWindows) {
            if (!isUvaReviewSegmentWindowCovered(
                    currentSegmentWindow, promptedSegmentWindows)) {
                return false;
            }
        }
        return true;
    }

    /**
     * checks whether one current review segment is covered by the prompted segment windows
     *
     * @param currentSegmentWindow    current UVA review segment window
     * @param promptedSegmentWindows  segment windows already covered by the current prompt
     * @return true when any prompted segment fully covers the current segment
     */
    private boolean isUvaReviewSegmentWindowCovered(
            final UvaReviewSourceSegmentWindow currentSegmentWindow,
            final List<UvaReviewSourceSegmentWindow> promptedSegmentWindows) {
        for (final UvaReviewSourceSegmentWindow promptedSegmentWindow : promptedSegmentWindows) {
            if (promptedSegmentWindow.covers(currentSegmentWindow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * builds a stable source key from the current review segments
     *
     * @param source copied UVA source snapshot
     * @return stable source key, or null when no key can be built
     */
    private String buildUvaReviewSourceKey(final UvaReviewSource source) {
        // Returns null when the source is null or empty, so an empty source never matches a stored
        // key.
        if (!hasReviewSource(source)) {
            return null;
        }
        List<UvaReviewSource.ReviewSegment> reviewSegments = source.getSegments();
        if (reviewSegments.isEmpty()) {
            // When the segments cannot produce a key, the key is built from event numbers instead.
            return buildUvaReviewEventNumberSourceKey(source);
        }
        List<String> segmentSourceKeys = new ArrayList<>();
        for (UvaReviewSource.ReviewSegment reviewSegment : reviewSegments) {
            String segmentSourceKey = buildUvaReviewSegmentSourceKey(reviewSegment);
            if (segmentSourceKey == null) {
                // One segment without a usable window makes the whole source fall back to the
                // event-number key. Mixing the two kinds of key could give two keys for the same
                // source.
                return buildUvaReviewEventNumberSourceKey(source);
            }
            segmentSourceKeys.add(segmentSourceKey);
        }
        if (segmentSourceKeys.isEmpty()) {
            return buildUvaReviewEventNumberSourceKey(source);
        }
        // Sorting makes the key independent of segment order. Segments [B, A] and [A, B] give the
        // same key.
        Collections.sort(segmentSourceKeys);
        StringBuilder sourceKeyBuilder = new StringBuilder();
        for (String segmentSourceKey : segmentSourceKeys) {
            if (sourceKeyBuilder.length() > 0) {
                sourceKeyBuilder.append(',');
            }
            sourceKeyBuilder.append(segmentSourceKey);
        }
        return sourceKeyBuilder.toString();
    }

    /**
     * builds one stable source key from a review segment time window
     *
     * @param reviewSegment UVA review segment
     * @return stable segment source key, or null if time window cannot be built
     */
    private String buildUvaReviewSegmentSourceKey(
            final UvaReviewSource.ReviewSegment reviewSegment) {
        UvaReviewSourceSegmentWindow segmentWindow =
                buildSegmentWindowFromReviewSegment(reviewSegment);
        if (segmentWindow == null) {
            return null;
        }
        return segmentWindow.toSourceKey();
    }

    /**
     * builds segment windows from the copied source captured for this prompt
     *
     * @param source copied UVA source snapshot
     * @return segment windows, or an empty list when they cannot be built
     */
    private List<UvaReviewSourceSegmentWindow> buildSegmentWindowsFromReviewSource(
            final UvaReviewSource source) {
        if (!hasReviewSource(source)) {
            return Collections.emptyList();
        }
        final List<UvaReviewSource.ReviewSegment> reviewSegments = source.getSegments();
        // This returns an empty list when any segment has no window, never a partial list, so
        // callers treat such a source as having no windows at all.
        if (reviewSegments == null || reviewSegments.isEmpty()) {
            return Collections.emptyList();
        }
        final List<UvaReviewSourceSegmentWindow> segmentWindows = new ArrayList<>();
        for (final UvaReviewSource.ReviewSegment reviewSegment : reviewSegments) {
            final UvaReviewSourceSegmentWindow segmentWindow =
                    buildSegmentWindowFromReviewSegment(reviewSegment);
            if (segmentWindow == null) {
                return Collections.emptyList();
            }
            segmentWindows.add(segmentWindow);
        }
        return segmentWindows;
    }

    /**
     * builds one segment time window from a review segment
     *
     * @param reviewSegment UVA review segment
     * @return segment time window, or null if logical start/stop is unavailable
     */
    private UvaReviewSourceSegmentWindow buildSegmentWindowFromReviewSegment(
            final UvaReviewSource.ReviewSegment reviewSegment) {
        if (reviewSegment == null) {
            return null;
        }
        final HosEldObcEntry segmentStart = reviewSegment.getLogicalStart();
        final HosEldObcEntry segmentStop = reviewSegment.getLogicalStop();
        if (segmentStart == null || segmentStop == null) {
            return null;
        }
        final DTDateTime startDateTime = segmentStart.getDateTime();
        final DTDateTime stopDateTime = segmentStop.getDateTime();
        if (startDateTime == null || stopDateTime == null) {
            return null;
        }
        final long startTime = startDateTime.getTime();
        final long stopTime = stopDateTime.getTime();
        // A window holds the start and stop times in millis and the current HOS state at each end.
        return new UvaReviewSourceSegmentWindow(startTime, stopTime,
                segmentStart.getCrrHosState(), segmentStop.getCrrHosState());
    }

    /**
     * converts HOS time to a loose 10-second bucket for source keys
     *
     * @param time HOS time in millis
     * @return coarse time bucket
     */
    private long getUvaReviewSourceKeyTimeBucket(final long time) {
        // Integer division floors the time to 10-second buckets: 1,234,567 ms becomes bucket 123,
        // and every time from 1,230,000 to 1,239,999 ms falls into that bucket.
        return time / 10000L;
    }

    /**
     * builds a stable source key from the event numbers of the source
     *
     * @param source copied UVA source snapshot
     * @return sorted event-number source key, or null when no event number is available
     */
    private String buildUvaReviewEventNumberSourceKey(final UvaReviewSource source) {
        if (source == null) {
            return null;
        }
        List<HosEldObcEntry> sourceEvents = source.toAllEvents();
        if (sourceEvents == null || sourceEvents.isEmpty()) {
            return null;
        }
        List<Long> eventNumbers = new ArrayList<>();
        for (HosEldObcEntry sourceEvent : sourceEvents) {
            // Null entries are skipped. When every entry is null, the key is null, not an empty
            // string.
            if (sourceEvent != null) {
                eventNumbers.add(sourceEvent.getEventNumber());
            }
        }
        if (eventNumbers.isEmpty()) {
            return null;
        }
        // Sorted so that the key does not depend on event order: numbers 7, 3, 5 give the key
        // "3,5,7".
        Collections.sort(eventNumbers);
        StringBuilder eventNumberSourceKeyBuilder = new StringBuilder();
        for (Long eventNumber : eventNumbers) {
            if (eventNumberSourceKeyBuilder.length() > 0) {
                eventNumberSourceKeyBuilder.append(',');
            }
            eventNumberSourceKeyBuilder.append(eventNumber);
        }
        return eventNumberSourceKeyBuilder.toString();
    }

    /**
     * stores the identity of the UVA source that was prompted to the driver
     *
     * @param source        current UVA source snapshot
     * @param sourceKey     pre-built source key, or null to keep the previous key
     */
    private void markUvaReviewSourcePrompted(final UvaReviewSource source,
            final String sourceKey) {
        // A null key keeps the earlier key, but the windows are always replaced. An empty result
        // sets them to null, which disables the window coverage check.
        if (sourceKey != null) {
            mPromptedUvaReviewSourceKey = sourceKey;
        }
        List<UvaReviewSourceSegmentWindow> promptedSegmentWindows =
                buildSegmentWindowsFromReviewSource(source);
        mPromptedUvaReviewSegmentWindows = promptedSegmentWindows.isEmpty()
                ? null
                : Collections.unmodifiableList(promptedSegmentWindows);
    }

    /**
     * Releases only the current prompted-source marker after an interrupted review flow,
     * so that the current source can be prompted again.
     */
    public void releasePromptedUvaReviewSourceForRetry() {
        // When no key is stored, the windows and the cached data are also left as they are.
        if (mPromptedUvaReviewSourceKey == null) {
            return;
        }

        Logger.get().d(LOG_TAG,
                "releasePromptedUvaReviewSourceForRetry(): UVA review flow was interrupted; " +
                        "allowing current source to prompt again");
        mPromptedUvaReviewSourceKey = null;
        mPromptedUvaReviewSegmentWindows = null;
        // The cached data is cleared too, so a retry rebuilds the data and does not reuse the data
        // of the interrupted flow.
        mUvaReviewData = null;
    }

    private void getEventAndSession(int tick) {
        mDriverSession = mLoginApplication.getDriverSession();
        mDriverLog = mDriverLogManager.getDriverLog();
        mTick += tick;

        // The co-driver references are cleared until co-synchronization is done, so a stale
        // co-driver log is not used.
        if (mLoginApplication.isCoSynchronizeDone()) {
            mCoDriverSession = mLoginApplication.getCoDriverSession();
            mCoDriverLog = mDriverLogManager.getCoDriverLog();
        } else {
            mCoDriverSession = null;
            mCoDriverLog = null;
        }

        // Hydrate the current duty status from the driver log the first time it becomes available.
        if (!mDutyStatusHydrated && mDriverLog != null) {
            hydrateDutyStatusFromDriverLog();
        }

        Logger.get().z(LOG_TAG, "getEventAndSession(): mTick=" + mTick);
    }

    /**
     * Seeds the in-memory duty-status state from the latest driver/co-driver duty-status entries.
     */
    private void hydrateDutyStatusFromDriverLog() {
        IDutyStatusDriverLogEntry driverDutyStatusEntry = null;
        IDutyStatusDriverLogEntry coDriverDutyStatusEntry = null;

        // The hydrated flag is set only when a driver log exists, so hydration is retried on later
        // ticks until the log appears.
        if (mDriverLog != null) {
            driverDutyStatusEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
            if (driverDutyStatusEntry != null) {
                selectDutyStatus(driverDutyStatusEntry.getDutyStatus(),
                    driverDutyStatusEntry.getTimestamp(),
                    driverDutyStatusEntry.isAutoChanged(),
                    true);
            }

            if (mLoginApplication.isCoSynchronizeDone()) {
                mCoDriverLog = mDriverLogManager.getCoDriverLog();
                if (mCoDriverLog != null) {
                    coDriverDutyStatusEntry = mCoDriverLog.getCurrentDutyStatusDriverLogEntry();
                    if (coDriverDutyStatusEntry != null) {
                        selectDutyStatus(coDriverDutyStatusEntry.getDutyStatus(),
                            coDriverDutyStatusEntry.getTimestamp(),
                            coDriverDutyStatusEntry.isAutoChanged(),
                            false);
                    }
                }
            }

            mDutyStatusHydrated = true;
        }

        // This runs even when there is no driver log. Duty status 0 is registered when there is no
        // current driver entry.
        getDutyStatusHandler().registerCurrentDS(
            driverDutyStatusEntry != null ? driverDutyStatusEntry.getDutyStatus() : 0);
    }

    public void tick(int tick) {
        // When the lock cannot be taken, the whole tick is skipped. The tick value is not added to
        // mTick, because getEventAndSession never runs.
        if (!waitForLock()) {
            return;
        }

        try {
            PerformanceTimer timer = new PerformanceTimer();
            timer.start();
            getEventAndSession(tick);

            if (mLoginApplication.isLogin() && mDriverLog != null) {
                // The pending batch is set up before the HOSSC queue is drained, and pending
                // acknowledgements are flushed only after the whole queue has been processed.
                ensurePendingHosscUvaBatchInitialized();

                // Process all queued HOSSC events to ensure each valid HOSSC event is processed.
                int hsscEventsProcessed = 0;
                // The queue is polled until it is empty, so every event queued before this point
                // is handled within one tick.
                for (HosStateChangeEntryReceived entry = mHosscReceivedEventQueue.poll();
                     entry != null;
                     entry = mHosscReceivedEventQueue.poll()) {

                    processHosStateChange(entry.getHosStateChangObcEntry());
                    hsscEventsProcessed++;
                }
                flushPendingHosscUvaAcks();

                if (hsscEventsProcessed > 1) {
                    String msg = String.format(Locale.US,"tick(): Processed %d HOSSC Events", hsscEventsProcessed);
                    Logger.get().z(LOG_TAG, msg);
                }

                // Process all queued VMSC events before calculateContinuousOffTime()
                mVehicleMotionStateChangedProcessor.drain(this::processVehicleMotionStateChangedEvent);

                int numEvents = 0;

                // Process all queued OBC events
                for (ObcConnectionChanged entry = mConnectionChangedEventQueue.poll();
                     entry != null;
                     entry = mConnectionChangedEventQueue.poll()) {

                    handleObcConnectionChange(entry);
                    numEvents++;
                }

                if (numEvents > 1) {
                    String msg = String.format(Locale.US,"tick(): Processed %d OBC connection changed Events", numEvents);
                    Logger.get().v(LOG_TAG, msg);
                }

                // This must follow the vehicle motion and OBC connection processing so that it
                // uses the updated state.
                calculateContinuousOffTime();

                detectDutyStatusHandler();

                detectIntermediateLogNeeded(mDriverLog, mCoDriverLog);

                detectPromptDriverForDutyStatus();

                detectUva();

                // detectCalculation() runs after all change detections are done
                detectCalculation();

                // The check for driving with no OBC is skipped once a forced logout has been
                // started.
                if (!mLoginApplication.hasInitiatedForceLogout()) {
                    checkDrivingWithNoObc();
                }


                if (timer.getElapsedTimeAtThisPointFromStart() > 1.0) {
                    String msg = String.format(Locale.US,
                            "tick(): Total processing time: %1$.6f seconds",
                            timer.getElapsedTimeAtThisPointFromStart());
                    Logger.get().z(LOG_TAG, msg);
                }
            }
        } finally {
            // The lock is released in finally, so it is freed even when any step of the tick
            // throws.
            mApplicationLock.unlock();
        }
    }

    /**
     * remove all events with previous hos state unknown
     *
     * @param events events to filter
     * @return the events whose previous hos state is known
     */
    private List<HosEldObcEntry> removePreviousStateUnknownEvents(List<HosEldObcEntry> events) {
        List<HosEldObcEntry> ret = new ArrayList<HosEldObcEntry>();
        for (HosEldObcEntry entry : events) {
            // Previous HOS state 0 is the unknown value that this filter removes.
            if (entry.getPrevHosState() != 0) {
                ret.add(entry);
            }
        }
        return ret;
    }

}
