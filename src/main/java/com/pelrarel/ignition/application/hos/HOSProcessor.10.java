package com.pelrarel.ignition.application.hos;
import android.os.Handler;
import com.dorderix.busevents.contract.application.HosCalcResultsChanged;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.obc.HosStateChangeEntryReceived;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.ui.IUvaReviewRouter;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.Objects;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.routetracker.AVLQueue;
import com.pelrarel.ignition.notification.CheckWarningType;
import com.pelrarel.ignition.notification.EventSendResult;
import com.pelrarel.ignition.notification.FeedbackInformation;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.service.task.HosObcEntryStore;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;
import com.pelrarel.ignition.session.DriverSession;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HOSProcessor implements iDSController, iHOSCalcEvents {
	
	private static final String LOG_TAG;
	private static DTDateTime lastUnassignedIntermediateEventTimeStamp = null;
	private boolean mDutyStatusHydrated;
	private final IPortableIoC mContainer = Container.getInstance();
	private HOSCalc mHosCalc;
	private final HOSApplication mHosApplication = HOSApplication.getInstance();
	private final IDriverLogDatabaseManager mDriverLogDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
	private long mLastHosRecalculationTick = -6;
	private DriverSession mDriverSession;
	private HistoricUvaEntriesProcessor mHistoricUvaEntriesProcessor;
	private UnhandledUvaEntriesProcessor mUnhandledUvaEntriesProcessor;
	private VehicleMotionStateChangedProcessor mVehicleMotionStateChangedProcessor;
	private DiscoveredUVEventsProcessor mDiscoveredUVEventsProcessor;
	private EldLoginStateChangedProcessor mEldLoginStateChangedProcessor;
	private static long mIntermediateLogCreationInterval;
	
	private IEvent<HosStateChangeEntryReceived> mHosStateChangeEntryReceived;
	private Queue<HosStateChangeEntryReceived> mHosscReceivedEventQueue;
	
	private IEvent<HosCalcResultsChanged> mHosResultsCalcChanged;
	private Queue<ObcConnectionChanged> mConnectionChangedEventQueue;
	private IEvent<ObcConnectionChanged> mConnectionChanged;

	private int mMaxDeferredTime;
	private int mTimeToDeferOnSecondDay;
	private boolean mHasShownDeferralDay2Notification;
	private boolean mIsDeferralPromptNeeded;
	private volatile DTDateTime mRealOnDutyPromptChangeTime;
	
	private long mTick;
	private int mLastOdometerSinceStart;
	private boolean mOdometerGapIsChecked;

	private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
	private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
	private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
	private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
	private final LoginApplication mLoginApplication = LoginApplication.getInstance();
	private final IHosUi mHosUi = mContainer.resolve(IHosUi.class);
	private final IUvaReviewRouter mUvaReviewRouter = mContainer.resolve(IUvaReviewRouter.class);
	private final AppViewHandler mAppViewHandler = AppViewHandler.getInstance();
	private final UdpEventProcessor mUdpEventProcessor = mContainer.resolve(UdpEventProcessor.class);
	private final Handler mMainThreadHandler = mContainer.resolve(MainHandler.class);
	private final Map<CheckWarningType, FeedbackInformation> mWarningMessageMap = new HashMap<>();
	private volatile UvaReviewSource mUvaReviewSource;
	private volatile IUvaReviewData mUvaReviewData;
	private final AtomicBoolean mIsUvaReviewRetrievalRunning = new AtomicBoolean(false);
	private final AtomicInteger mUvaRetrievalGeneration = new AtomicInteger(0);
	private volatile boolean mIsUvaWorkflowActive = false;
	private volatile String mPromptedUvaReviewSourceKey;
	private volatile List<UvaReviewSourceSegmentWindow> mPromptedUvaReviewSegmentWindows;

	/**
	 * Recalculations built from local driver log events are ignored here. Only results for a
	 * driver with a session and stored HOS results go on to annotation.
	 */
	private void handleCalculationResults(HosCalcResultsChanged event) {

		if (event == null || event.isLocalDriverLogEventsUsed()) {
			return;
		}
		
		int driverDS = mDriverLog.getCurrentDutyStatus();

		// The day-2 deferral check runs only for the logged-in driver, when the current duty
		// status is 3 and is the first such status of the day.
		if ((mHosCalc != null)
				&& mLoginApplication.getDriverId().equals(event.getDriverId())
				&& (driverDS == 3)
				&& mHosApplication.isFirstDutyStatusOfDay(true,
				DTDateTime.now(), 3)) {
			// The flag makes the deferral check run at most once for the life of this processor,
			// even though results events keep arriving.
			if (!mHasShownDeferralDay2Notification) {
				checkForCanOffDutyDeferral(mDriverLog, mDriverSession);
				mHasShownDeferralDay2Notification = true;
			}
		}

		DriverSession driverSession = mLoginApplication
				.getDriverSessionById(event.getDriverId());

		if (driverSession == null) {
			return;
		}

		HOSRulesResults results = driverSession.getLastHOSResults();
		if (results == null) {
			return;
		}

		// 1 when the big day is used, 0 when adverse conditions are used
		int unassignedBigDayChanged = 0;
		DTDateTime timestamp = null;
		DTDateTime usedTimestamp = null;

		// Big-day use wins over adverse conditions when both are set. If neither has a used
		// timestamp, there is nothing to annotate and the method returns.
		if (results.getBigDayUsedTimestamp() != null) {
			timestamp = results.getBigDayTimestamp();
			usedTimestamp = results.getBigDayUsedTimestamp();

			unassignedBigDayChanged = 1;
		} else {
			if (results.getAdverseConditionsUsedTimestamp() != null) {
				timestamp = results.getAdverseConditionsTimestamp();
				usedTimestamp = results.getAdverseConditionsUsedTimestamp();
			} else {
				return;
			}
		}

		// Create annotation.
		if ((timestamp != null) && timestamp.isGreaterEq(usedTimestamp)) {
			mHosApplication.annotateInViolation(timestamp,
					usedTimestamp, mDriverLog,
					unassignedBigDayChanged);
		} else {
			mHosApplication.annotateBigDayOrAdverseCondition(usedTimestamp, mDriverLog, unassignedBigDayChanged);
		}
		// The deferral prompt is shown only while the dashboard is the current view. Otherwise
		// mIsDeferralPromptNeeded stays set for a later results event.
		BaseViewModel currentViewModel = Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());
		if (currentViewModel != null && java.util.Objects.equals(currentViewModel.getViewClass().getCanonicalName(), DashboardActivity.class.getName())) {
			if(mIsDeferralPromptNeeded){
				showDeferralDay2Prompt();
			}
		}
	}

	void changeStatusByDutyStatusCorrection(DTDateTime timeStamp, AvlData avlData) {
		// No status change is made when the previous time is covered by personal conveyance.
		if (!mDriverLog.checkPersonalConveyanceStatusForPreviousTime(timeStamp)) {
			String obcDeviceId = VehicleApplication.getLinkedObc().getObcDeviceId();
			Tractor tractor = Fleet.getInstance().getTractorByAddress(obcDeviceId);
			int newDutyStatus;
			// An HOS-exempt tractor gets duty status 3 instead of 2. A missing tractor counts as
			// not exempt.
			if (tractor != null && tractor.isHosExempt()) {
				newDutyStatus = 3;
			} else {
				newDutyStatus = 2;
			}
			getDutyStatusHandler().changeDutyStatusEvent(mDriverLog,
					newDutyStatus,
					timeStamp,
					"",
					0,
					true);

			// The session is updated before violations are processed, so the violation pass sees
			// the new selected status.
			updateDriverSession(1, newDutyStatus, timeStamp);

			processViolations(mDriverSession, 0, null, "VIOLATION_PROCESS_TRIGGERED_BY_STATUS_CORRECTION_MONITOR");

			checkOilfieldAutoEndInAvl(avlData);
		}
	}

	/**
	 * Type 1 always updates the session. Type 2 updates it only while the currently selected
	 * status is 2.
	 */
	private void updateDriverSession(int type, int status, DTDateTime dateTime) {
		int currentDS = mDriverSession.getSelectedDutyStatus();

		if (((type == 2)
				&& (currentDS == 2))
				|| (type == 1)) {

			// A backdated DRIVE status followed by a later non-drive status is not committed;
			// the session is re-synced to the latest logged duty status instead.
			if (status == 2 && mDriverLog != null && dateTime != null) {
				// If the log already holds a later non-drive status, committing this drive status
				// would show the session as driving when it is not.
				IDutyStatusDriverLogEntry nextNonDrive =
						mDriverLog.getNextNonDriveDutyStatus(dateTime);
				if (nextNonDrive != null && nextNonDrive.getTimestamp() != null
						&& nextNonDrive.getTimestamp().isGreater(dateTime)) {
					IDutyStatusDriverLogEntry currentEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
					IDutyStatusDriverLogEntry entryToSync = nextNonDrive;
					// The newer of the next non-drive entry and the current entry is used, so the
					// session never moves back in time.
					if (currentEntry != null && currentEntry.getTimestamp() != null
							&& currentEntry.getTimestamp().isGreater(nextNonDrive.getTimestamp())) {
						entryToSync = currentEntry;
					}
					Logger.get().d(LOG_TAG, "updateDriverSession(): suppressing backdated DRIVE; re-syncing to current DS at "
							+ entryToSync.getTimestamp().toUniversalString()
							+ " -> " + DutyStatus.getSymbol(entryToSync.getDutyStatus()));
					mDriverSession.setSelectedDutyStatus(entryToSync.getDutyStatus(),
							entryToSync.getTimestamp(), entryToSync.isAutoChanged());
					return;
				}
			}
			Logger.get().v(LOG_TAG, "updateDriverSession(): " + DutyStatus.getSymbol(currentDS) + " -> " + DutyStatus.getSymbol(status));
			mDriverSession.setSelectedDutyStatus(status, dateTime, true);
		}

	}

	void processAvlQueue(AVLQueue avlQueue) {
		try {
			// Only the newest queued sample with a valid odometer is checked; earlier samples are
			// skipped.
			AvlData last = avlQueue.lastElementWithValidOdometer();
			if (last != null) {
				checkWarnOdometerGap(last.getOdometer());
			}
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "processAvlQueue(): Exception", ex);
		}
	}

	private void checkWarnOdometerGap(float datumOdometr) {
		//Working procedure is: check odometer
		//Compare odometers
		//if difference is not above the configured gap threshold - no action
		//if difference is above the configured gap threshold - create an exception log entry


		int odometr = (int) datumOdometr;

		if (odometr <= 0) {
			return;
		}

		int differrenceInOdometers;
		int criticalOdometerDifferrence = Config.getInstance().getSettingModule().getMinGapMilesThreshold();

		// The gap against the last stored odometer is checked once per restored session. For
		// example, with a stored 1000, a current 1050 and a threshold of 40, the gap of 50 creates
		// an exception entry.
		if (mLoginApplication.isSessionRestored() && !mOdometerGapIsChecked ) {
			int lastOdometerFromStop = ApplicationsRuntimeData.getInstance().getLastOdometer();
			// A stored value of 0 or less means there is no earlier reading. The check is still
			// marked done, so it is not retried.
			if (lastOdometerFromStop > 0) {
				differrenceInOdometers = odometr - lastOdometerFromStop;
				if (differrenceInOdometers > criticalOdometerDifferrence) {
					mDriverLogUtils.createExceptionDriverLogEntry(mDriverLog, 1, "");
				}
			}

			mOdometerGapIsChecked = true;
		}

		// The stored odometer is updated on every valid reading, so the next restored session
		// compares against the latest one.
		mLastOdometerSinceStart = odometr;
		ApplicationsRuntimeData.getInstance().setLastOdometer(mLastOdometerSinceStart);
	}

	/**
	 * One-time work during start-up.
	 */
	private void initialize() {
		// OBC entries of kind 8 left from an earlier run are cleared before duty status data is
		// loaded.
		mDriverLogDatabaseManager.removeAllObcEntries(null, 8);
		retrieveDutyStatusTriggerData();
		getEventAndSession(0);

		// The queues must exist before the listeners that add to them are subscribed below.
		mHosscReceivedEventQueue = new ConcurrentLinkedQueue<>();
		mVehicleMotionStateChangedProcessor = new VehicleMotionStateChangedProcessor(mPubSub);
		mDiscoveredUVEventsProcessor = new DiscoveredUVEventsProcessor(mPubSub);
		mConnectionChangedEventQueue = new ConcurrentLinkedQueue<>();

		// The current duty status is registered only when hydration has not already set it.
		if (!mDutyStatusHydrated) {
			getDutyStatusHandler().registerCurrentDS(0);
		}

		ApplicationsRuntimeData.getInstance().setUnexpectedDrivingReported(false);

		VehicleApplication.getLinkedObc().setVehicleInMotion(false);

		Logger.get().v(LOG_TAG, "initialize(): EventsLog = " + mDriverLog);

		initWarningMessageMap();
		mHosStateChangeEntryReceived = new IEvent<HosStateChangeEntryReceived>() {

			@Override
			public void onEvent(final HosStateChangeEntryReceived eventObj) {
				// Only state-change entries whose trigger has reason 1 are queued. Null events or
				// entries are dropped.
				if (eventObj != null && eventObj.getHosStateChangObcEntry() != null) {
					if (BaseObcEntry.hasTriggerReason(eventObj.getHosStateChangObcEntry().getEventTrigger(), 1)) {
						mHosscReceivedEventQueue.add(eventObj);
					}
				}
			}
		};
		mUnhandledUvaEntriesProcessor = new UnhandledUvaEntriesProcessor(mPubSub, mContainer, mDriverLogManager, mDriverLogDatabaseManager,
				mLoginApplication, mContainer.resolve(HosObcEntryStore.class),
				this::setUvaReviewSource,
				this::setPromptDriverForDutyStatusTriggerTime,
				this::isPromptPendingForMobileDisconnectedStop,
				(trigger, entry) -> getDutyStatusHandler().enableIfCurrentIsNotAutoDrive(trigger, entry));
		mHistoricUvaEntriesProcessor = new HistoricUvaEntriesProcessor(mPubSub, mContainer, mDriverLogManager,
				mDriverLogDatabaseManager, mLoginApplication, (unassignedIntermediateRequired, lastIntermediateTimestamp) -> {
			if (unassignedIntermediateRequired) {
				detectUnassignedIntermediateLogNeeded();
			}
			if (lastIntermediateTimestamp != null) {
				lastUnassignedIntermediateEventTimeStamp = lastIntermediateTimestamp;
			}
		});

		mConnectionChanged = new IEvent<ObcConnectionChanged>() {

			@Override
			public void onEvent(final ObcConnectionChanged eventObj) {
				if (eventObj == null) {
					return;
				}
				mConnectionChangedEventQueue.add(eventObj);
			}
		};
		mEldLoginStateChangedProcessor = new EldLoginStateChangedProcessor(mPubSub, mDriverLogDatabaseManager, mLoginApplication,
				ObcCommunicationDispatchThread.getInstance(), this::initiateGeoFenceEntryCheck);
		mHosResultsCalcChanged = new IEvent<HosCalcResultsChanged>() {

			@Override
			public void onEvent(final HosCalcResultsChanged event) {
				handleCalculationResults(event);
			}
		};

		// All subscriptions are made in a single posted main-thread task, after every listener and
		// processor above has been built. No event can reach a half-built processor.
		mMainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				mPubSub.subscribe(mHosStateChangeEntryReceived, Mode.Background);
				mVehicleMotionStateChangedProcessor.subscribe();
				mDiscoveredUVEventsProcessor.subscribe();
				mUnhandledUvaEntriesProcessor.subscribe();
				mHistoricUvaEntriesProcessor.subscribe();
				mUdpEventProcessor.subscribe();
				mPubSub.subscribe(mConnectionChanged, Mode.Background);
				mEldLoginStateChangedProcessor.subscribe();
				mPubSub.subscribe(mHosResultsCalcChanged, Mode.Background);
			}
		});
	}

	private void showDeferralDay2Prompt() {
		BaseViewModel currentViewModel = Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());
		// This assumes a current view model exists. The only caller in this file checks that
		// first.
		currentViewModel.addViewAction(activity -> mHosUi.showDeferredTimeConfirmScreen(activity.getActivity(), mMaxDeferredTime, mTimeToDeferOnSecondDay, 2049));
		// The flag is cleared once the action is queued, so the prompt is queued at most once per
		// request.
		mIsDeferralPromptNeeded = false;
	}

	private void initWarningMessageMap() {
		//CODRIVER NOTIFICATION
			mWarningMessageMap.put(CheckWarningType.CO_DRIVER_IN_PASSENGER_NEAR_MAXIMUM, new FeedbackInformation());

		//CODRIVER CANCEL PASSENGER NOTIFICATION
			mWarningMessageMap.put(CheckWarningType.CO_DRIVER_IN_SLEEPER_NEAR_LIMIT_TO_CANCEL_PASSENGER_SEAT, new FeedbackInformation());

		//PESSIMISTIC TIME ON OPTIMISTIC WARNING
			mWarningMessageMap.put(CheckWarningType.PESSIMISTIC_TIME_ON_OPTIMISTIC_WARNING, new FeedbackInformation());

	}

	private boolean isTimeForCalculation() {
		// mLastHosRecalculationTick starts at -6, so the first tick (0) already qualifies. Later
		// calculations run at most once every 6 ticks: 0, 6, 12 and so on.
		if (mTick - mLastHosRecalculationTick >= 6) {
			mLastHosRecalculationTick = mTick;
			return true;
		}
		return false;
	}

	private void setUvaReviewSource(UvaReviewSource uvaReviewSource) {
		mUvaReviewSource = uvaReviewSource;
		final int segmentCount = uvaReviewSource == null ? 0 : uvaReviewSource.getSegments().size();
		final int eventCount = uvaReviewSource == null ? 0 : uvaReviewSource.countAllEvents();
		Logger.get().i(LOG_TAG, String.format(Locale.US, "setUvaReviewSource(): uvaReviewSource segment count %1$d; uvaReviewSource event count %2$d",
				segmentCount,
				eventCount));
		// An empty source clears the remembered prompt key and segment windows, so a later
		// non-empty source is treated as new.
		if (uvaReviewSource != null && uvaReviewSource.isEmpty()) {
			mPromptedUvaReviewSourceKey = null;
			mPromptedUvaReviewSegmentWindows = null;
		}
		// The router hears the current motion state only when a source is set, not when it is
		// cleared.
		if (uvaReviewSource != null) {
			mUvaReviewRouter.notifyMotionState(VehicleApplication.getInstance().isInMotion());
		}
	}

	public boolean hasUva() {
		return hasReviewSource(mUvaReviewSource);
	}

	public UvaReviewSource getUvaReviewSource() {
		// The volatile field is read once, so the check and the snapshot use the same object even
		// if another thread replaces it.
		final UvaReviewSource uvaReviewSource = mUvaReviewSource;
		return hasReviewSource(uvaReviewSource) ? uvaReviewSource.snapshot() : null;
	}

	public void clearUvaReviewState() {
		// The generation counter is bumped along with clearing the running flag. A retrieval
		// started before the clear then holds an outdated generation value.
		mIsUvaWorkflowActive = false;
		mIsUvaReviewRetrievalRunning.set(false);
		mUvaRetrievalGeneration.incrementAndGet();
		setUvaReviewSource(null);
		mUvaReviewData = null;
		mUvaReviewRouter.reset();
	}

	public static long getIntermediateLogCreationInterval() {
		return mIntermediateLogCreationInterval;
	}

	public static void setIntermediateLogCreationInterval(long intermediateLogCreationInterval) {
		mIntermediateLogCreationInterval = intermediateLogCreationInterval;
	}

	private Notification createNotification(CheckWarningType type, int level, String title, String message, SerializableFeedback feedback) {
		FeedbackInformation information = mWarningMessageMap.get(type);
		// A notification that was sent but never displayed is reused instead of building a
		// duplicate.
		if (information != null && information.getEventSendResult() == EventSendResult.SentButNotDisplayed && information.getNotification() != null) {
			return information.getNotification();
		}
		return NotificationFactory.create(level, title, message, feedback);
	}

	/**
	 * @return the recorded real on-duty prompt change time, or {@code null} if none has been recorded.
	 */
	DTDateTime getRealOnDutyPromptChangeTime() {
		return mRealOnDutyPromptChangeTime;
	}

	public IUvaReviewData getUvaReviewData() {
		return mUvaReviewData;
	}
}
