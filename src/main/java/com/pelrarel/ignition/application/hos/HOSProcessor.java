package com.pelrarel.ignition.application.hos;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dorderix.busevents.contract.application.HosCalcResultsChanged;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.obc.HosStateChangeEntryReceived;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.ui.IUvaReviewRouter;
import com.dorderix.hos.contract.util.IHosStateChangeInfoHolder;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.CheckWarningType;
import com.pelrarel.ignition.notification.EventSendResult;
import com.pelrarel.ignition.notification.FeedbackInformation;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HOSProcessor implements iDSController, iHOSCalcEvents
{
    private static final int HOS_RECALCULATION_INTERVAL = 6;

	/** Tag name for logging */
	private static final String LOG_TAG = "HOSProcessor";
	
	/** Warning window, in minutes, for the pessimistic on-duty time left when in optimistic mode */
	private static final int PESSIMISTIC_TIME_ON_OPTIMISTIC_WINDOW = 30;

	private static final int ZERO_TIME_OFFSET = 0;
	
	public static final long PROMPT_DRIVE_TO_ON_DUTY_TIME = 5;
	
	public static final long UVA_SHORT_STOP_SEGMENT_DURATION_SECONDS = 360;
	
	public static final long INTERMEDIATE_LOG_INTERVAL = 60;
	
	private static final String LATEST_HOS_STATE_CHANGE_OBC_ENTRY = "LatestHosStateChangeObcEntry";
	
	private static final String RECORD_STORE_DUTY_STATUS_TRIGGER_TIME = "DutyStatusTriggerTime";

	private static final String AUTO_ON_FIRST_PROMPT = "PromptStatus";
	
	private static final long AUTO_CORRECTION_TIME_WINDOW = 10;
	
	private static final int ACTIVE_WINDOW_LOOKAHEAD_GRACE_SECONDS = 60;
	
	private static final long POST_DRIVE_BOUNDARY_EQUIVALENCE_TOLERANCE_SECONDS = 10L;
	private static final long POST_DRIVE_PROMPT_DUTY_STATUS_LOCK_TIMEOUT_MS = 3000L;

	private static final long UVA_REVIEW_SOURCE_KEY_TIME_BUCKET_MILLIS = 10000L;

	private final static int YMPC_HOSELD_DELAY_OFFSET = 7;

	private static DTDateTime lastUnassignedIntermediateEventTimeStamp;

	private static long mIntermediateLogCreationInterval = 60L;
	
    private boolean mIsPromptCycleToChangeToOnDuty = false;	
    
    private volatile boolean mCoDriverShiftResetFired;
    private volatile boolean mDriverShiftResetFired;
	private EldLoginStateChangedProcessor mEldLoginStateChangedProcessor;
    private VehicleMotionStateChangedProcessor mVehicleMotionStateChangedProcessor;
    private DiscoveredUVEventsProcessor mDiscoveredUVEventsProcessor;
    private UnhandledUvaEntriesProcessor mUnhandledUvaEntriesProcessor;
    private HistoricUvaEntriesProcessor mHistoricUvaEntriesProcessor;

    private int mLastOdometerSinceStart;

	/**	 -- SINGLETON --	 */
	private static HOSProcessor mInstance;
    
    private boolean mOdometerGapIsChecked;

    private boolean mCertificationPending;
    private int mDriverAccumulateSeconds;
    private int mCoDriverAccumulateSeconds;
    private IDriverLog mCoDriverLog;
    private HOSCalc mHosCalc;
    private HOSCalc mCoHosCalc;
    private IEvent<ObcConnectionChanged> mConnectionChanged;
    private IEvent<HosCalcResultsChanged> mHosResultsCalcChanged;
    private IEvent<HosStateChangeEntryReceived> mHosStateChangeEntryReceived;
    private Queue<HosStateChangeEntryReceived> mHosscReceivedEventQueue;
    private boolean mExistOffDutyDeferralDay1Entry;
    private DTDateTime mOffDutyDeferralDay1EntryDate;
    private boolean mFirstAutoOnDutyPrompted;
    private boolean mHasShownDeferralDay2Notification;
    private boolean mIsDeferForPrimaryDriver;
    private boolean mIsDeferralPromptNeeded;
    private int mMaxDeferredTime;
    private int mTimeToDeferOnSecondDay;
    private IHosStateChangeObcEntry mLatestHosStateChangeObcEntry;
    private List<DTDateTime> mNonCertifiedDatesBeforeEdits;
    private boolean mNotificationInitialized;
    private DTDateTime mNotificationStartTime;
    private List<HosEldObcEntry> mPendingHosscUvaEvents;
    private RefreshTimerTask mRefreshTask;
    private Timer mRefreshTimer;
    private long mTick;
    private boolean mWasDriverPromptForDutyStatusShown;

	/** Lock object */
	private final Object mLock = new Object();
	/** Lock object */
	private final Object mCoDriverIntermediateLock = new Object();
	/** Record time of when duty status change prompt should trigger */
	private volatile DTDateTime mPromptDriverForDutyStatusTriggerTimeUtc;
	private volatile DTDateTime mPromptDriverForDutyStatusArmingStopTimeUtc;
	
	private DutyStatusHandler mDutyStatusHandler;
    private DriverSession mDriverSession;
    private DriverSession mCoDriverSession;
    
	/** Receiver for the various On-Duty Prompt options */
	private final BroadcastReceiver mChangeToOnDutyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			if (i != null) {
				String action = i.getAction();
				Logger.get().i(LOG_TAG, String.format("mChangeToOnDutyReceiver.onReceive(): got action=%1$s", StringUtils.hasContent(action) ? action : "null"));

				if (action != null) {
					switch (action) {
						case "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO":
							// On every answer the on-duty monitoring ends first, before the chosen
							// action runs. For No, the No action is skipped while the vehicle is
							// in motion.
							endChangeToOnDutyMonitoring();
							if (!VehicleApplication.getInstance().isInMotion()) {
								onNoButtonClicked();
							}
							break;
						case "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES":
							endChangeToOnDutyMonitoring();
							onYesButtonClicked();
							break;
						case "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_DRIVING":
							endChangeToOnDutyMonitoring();
							onMotionStarted();
							break;
					}
				}
			}
		}
	};
	
	/**
	 * Tracks the tick of the last HOS rules recalculation.
	 */
	private long mLastHosRecalculationTick = -HOS_RECALCULATION_INTERVAL;

    // feedback state of each warning notification, keyed by warning type
    private final Map<CheckWarningType, FeedbackInformation> mWarningMessageMap = new HashMap<>();
    
	private final AtomicBoolean mIsUvaReviewRetrievalRunning = new AtomicBoolean(false);
	private final AtomicInteger mUvaRetrievalGeneration = new AtomicInteger(0);
	private volatile boolean mIsUvaWorkflowActive = false;

    private List<DTDateTime> mEditedDates =  new ArrayList<>();
	private Queue<ObcConnectionChanged> mConnectionChangedEventQueue;
	/** Save state of UVA data. */
	private volatile boolean mIsUvaDataSaved = true;
	/** Last UVA review data */
	private volatile IUvaReviewData mUvaReviewData;
	/** Source of the last built UVA review dataset */
	private volatile UvaReviewSource mUvaReviewSource;
	/** Source identity used for prompt tracking segments */
	private volatile String mPromptedUvaReviewSourceKey;
	private volatile List<UvaReviewSourceSegmentWindow> mPromptedUvaReviewSegmentWindows;
	private volatile DTDateTime mRealOnDutyPromptChangeTime;
	
	//================= Dependencies ======================
	private final IPortableIoC mContainer = Container.getInstance();
	private final Context mApplicationContext = mContainer.resolve(Context.class);
	private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
	
	private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
	private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
	private final IDriverLogDatabaseManager mDriverLogDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
	private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
	
	private final LoginApplication mLoginApplication = LoginApplication.getInstance();
	
	private final HOSApplication mHosApplication = HOSApplication.getInstance();
	private final RecStoreUtils mRecStoreUtils = RecStoreUtils.getInstance(mApplicationContext);
	private HosscResolvedUvaAckStore mHosscResolvedUvaAckStore = new HosscResolvedUvaAckStore(mRecStoreUtils);

	private final IHosStateChangeInfoHolder mHosStateChangeInfoHolder = mContainer.resolve(IHosStateChangeInfoHolder.class);
	private final LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mApplicationContext);
	private final IHosUi mHosUi = mContainer.resolve(IHosUi.class);
	private final IUvaReviewRouter mUvaReviewRouter = mContainer.resolve(IUvaReviewRouter.class);
	private final AppViewHandler mAppViewHandler = AppViewHandler.getInstance();
	private final UdpEventProcessor mUdpEventProcessor = mContainer.resolve(UdpEventProcessor.class);
	private final Handler mMainThreadHandler = mContainer.resolve(MainHandler.class);

	//================= / Dependencies ======================

	private final Lock mApplicationLock = new ReentrantLock();

	/**
	 * The instance is created lazily under the class lock, so concurrent first calls share one
	 * instance.
	 */
	public static synchronized HOSProcessor getInstance()
    {
        if (mInstance == null)
            mInstance = new HOSProcessor();

        return mInstance;
    }
	
	private HOSProcessor()
	{
		initialize();
	}

	/**
	 * Resets the tick counters, stops background processes and clears warning and UVA review state.
	 */
	public void clearInstance()
    {
		// Both tick counters are set to zero together, so the recalculation interval is measured
		// from the next ticks.
		mTick = 0;
		mLastHosRecalculationTick = 0;
		mDutyStatusHydrated = false;
		stopBackgroundProcesses();
		initWarningMessageMap();
		clearUvaReviewState();
	}

	// Calculation times queued for the next HOS calculation; guarded by its own monitor.
	private final Deque<DTDateTime> mHosCalcDateTimeQueue = new ArrayDeque<>();
	
	public void addHosCalculationTime(DTDateTime timestamp)
	{
		synchronized (mHosCalcDateTimeQueue)
		{
			mHosCalcDateTimeQueue.add(timestamp);
		}
	}

	/**
     * Clears the last unassigned intermediate event time stamp.
     */
	public static void resetUnassignedIntermediateEventTimeStamp()
	{
		lastUnassignedIntermediateEventTimeStamp = null;
	}

	private static final int AUTO_CHANGE_TO_ON_DUTY_TIME_SECONDS  = 60;

	private boolean mDutyStatusHydrated;

	private static final int THREAD_PROCESS_VIOLATION_BT = 0;
	private static final int THREAD_PROCESS_VIOLATION_HOS_TICK = 1;
    private static final int THREAD_PROCESS_VIOLATION_OTHER = 2;
	private static final String VIOLATION_PROCESS_TRIGGERED_BY_TICK = "VIOLATION_PROCESS_TRIGGERED_BY_AUTO_DUTY_STATUS_CHANGE";
	private static final String VIOLATION_PROCESS_TRIGGERED_BY_OBC_HOSSC_EVENT = "VIOLATION_PROCESS_TRIGGERED_BY_OBC_HOSSC_EVENT";
	private static final String VIOLATION_PROCESS_TRIGGERED_BY_STATUS_CORRECTION_MONITOR = "VIOLATION_PROCESS_TRIGGERED_BY_STATUS_CORRECTION_MONITOR";  

	/**
	 * Runs the HOS calculation for the driver and, once co-driver synchronization is done, for the co-driver,
	 * then processes violations and deferral updates. For a driver with optimistic split sleeper pairing a
	 * pessimistic calculation is also run to check the expiring on-duty time.
	 */
	private void detectCalculation()
	{
		// The whole calculation runs under the shared session result lock, so results for driver
		// and co-driver are written without interleaving with other users of that lock.
		synchronized (DriverSession.mHosRuleResultLock) {
			if (isTimeForCalculation()) {
				// determine when should be the calculation date/time
				DTDateTime calculationUtcDt;
				synchronized (mHosCalcDateTimeQueue) {
					// Queued calculation times are used oldest first; with nothing queued the
					// calculation runs for the current time. Only one queued time is consumed per
					// pass.
					calculationUtcDt = mHosCalcDateTimeQueue.isEmpty() ? DTDateTime.now() : mHosCalcDateTimeQueue.pop();
				}
				// init/update HosRules
				initDriverCurrentHosRules();
				// Co-driver rules are only set up once co-driver synchronization is done; before
				// that the co-driver calculation below is skipped as well.
				if (mLoginApplication.isCoSynchronizeDone()) {
					initCoDriverCurrentHosRules();
				}

				// only trigger HOS calc if allowed
				if ((mHosCalc != null) &&
						(mHosApplication.isHosEngineCalculationAllowed(true))) {
					// The flag is cleared before calculating, and the session is updated
					// afterwards only when its value differs from the flag, so a reset is kept
					// only if this calculation signalled one again.
					mDriverShiftResetFired = false;
					Logger.get().v(LOG_TAG, String.format("detectCalculation(): HOS calc for driver at (UTC): %1$s",calculationUtcDt.toString()));
					boolean isOptimistic = mDriverSession != null && mDriverSession.getDriver() != null && mDriverSession.getDriver().getSBWillPair();
					//get entries for optimistic computation...
					List<IDriverLogEntry> entries = mDriverLog.getHosEngineCalcEntries(calculationUtcDt, 2);
					DTDateTime earliestDt = IDriverLog.getEarliestDt(entries);
					setHosRulesResultToSession(mHosCalc.calculate(mDriverLog.getUniqueHosRules(earliestDt, calculationUtcDt),
							entries,
							calculationUtcDt,
							DTUtils.getTimeOffsets(),
							mDriverLog.getDayStartHour(),
							isOptimistic, false), true);
					if (mDriverSession.isShiftReset() != mDriverShiftResetFired) {
						mDriverSession.setShiftReset(mDriverShiftResetFired);
					}
					processViolations(mDriverSession, THREAD_PROCESS_VIOLATION_HOS_TICK, null, VIOLATION_PROCESS_TRIGGERED_BY_TICK);

					if (mDriverSession.isPromptForDeferralUpdated()) {
						checkForDeferralUpdate(mDriverSession);
					}

					//...calculate and check pessimistic time for notification
					if(isOptimistic){
						List<IDriverLogEntry> entriesPessimistic = mDriverLog.getHosEngineCalcEntries(calculationUtcDt, 2);
						DTDateTime earliestDt2 = IDriverLog.getEarliestDt(entriesPessimistic);
						HOSRulesResults pessimisticCalculation = mHosCalc.calculate(mDriverLog.getUniqueHosRules(earliestDt2, calculationUtcDt),
								entriesPessimistic,
								calculationUtcDt,
								DTUtils.getTimeOffsets(),
								mDriverLog.getDayStartHour(),
								false, true);
						if (pessimisticCalculation != null){
							Logger.get().z(LOG_TAG, "detectCalculation: pessimisticCalculation");
							checkExpiringPessimisticTimeOnOptimistic(pessimisticCalculation);
						}
					}
				}

				if ((mLoginApplication.isCoSynchronizeDone()) && (mCoHosCalc != null) &&
						mHosApplication.isHosEngineCalculationAllowed(false)) {
					// Reset co-driver hos engine shift reset flag.
					mCoDriverShiftResetFired = false;
					Logger.get().v(LOG_TAG, String.format("detectCalculation(): HOS calc for co-driver at (UTC): %1$s",calculationUtcDt.toString()));
					boolean isOptimistic = (mCoDriverSession != null) && (mCoDriverSession.getDriver() != null)
									&& mCoDriverSession.getDriver().getSBWillPair();
					// Without a co-driver log, the entries and the rules are passed as null and
					// the day start hour as 0.
					List<IDriverLogEntry> hoursCoDriverLog = (mCoDriverLog != null) ? mCoDriverLog.getHosEngineCalcEntries(calculationUtcDt, 2) : null;
					DTDateTime earliestDt = IDriverLog.getEarliestDt(hoursCoDriverLog);
					setHosRulesResultToSession(mCoHosCalc.calculate((mCoDriverLog != null) ? mCoDriverLog.getUniqueHosRules(earliestDt, calculationUtcDt) : null,
							hoursCoDriverLog,
							calculationUtcDt,
							DTUtils.getTimeOffsets(),
							(mCoDriverLog != null)? mCoDriverLog.getDayStartHour() : ZERO_TIME_OFFSET,
							isOptimistic, false), false);
					if(mCoDriverSession.isShiftReset() != mCoDriverShiftResetFired) {
						mCoDriverSession.setShiftReset(mCoDriverShiftResetFired);
					}
					processViolations(mCoDriverSession, THREAD_PROCESS_VIOLATION_HOS_TICK, null, VIOLATION_PROCESS_TRIGGERED_BY_TICK);
					if (mCoDriverSession.isPromptForDeferralUpdated()) {
						checkForDeferralUpdate(mCoDriverSession);
					}
				}


				// Recalculate soon if more calculation times are queued
				synchronized (mHosCalcDateTimeQueue) {
					// Any times still queued after this pass trigger another calculation soon, so
					// a burst of queued times is drained one per pass rather than all at once.
					if (!mHosCalcDateTimeQueue.isEmpty()) {
						recalculateHosAsap();
					}
				}
			}
		}


	}
	/**
	 * Sends a warning notification once when the pessimistic on-duty time left falls into the warning window,
	 * and re-arms the warning when the time is above the window again.
	 * @param pessimisticCalculation The pessimistic calculation results
	 * */
	private void checkExpiringPessimisticTimeOnOptimistic(HOSRulesResults pessimisticCalculation){
		int pessimisticOnDuty = pessimisticCalculation.getOnDutySecondsLeftNoSplitBerth();
		FeedbackInformation fi = mWarningMessageMap.get(CheckWarningType.PESSIMISTIC_TIME_ON_OPTIMISTIC_WARNING);
		// Without a feedback entry for this warning type there is no state to track it, so no
		// warning is sent.
		if (fi == null) {
			return;
		}
		// The window is in minutes and the time left is in seconds, so the limit is 30 * 60 = 1800
		// seconds. Only a value above 1800 re-arms the warning, so it is sent at most once per
		// entry into the window.
		if (pessimisticOnDuty > PESSIMISTIC_TIME_ON_OPTIMISTIC_WINDOW * 60){
			// Above the window: re-arm the warning
			fi.setEventSendResult(EventSendResult.NotSent);
			fi.setEventSendTime(null);
		}
		EventSendResult eventSendResult = fi.getEventSendResult();
		// A warning already in flight is not sent again; the state only leaves Sending through
		// code outside this method or through the re-arm above.
		if (eventSendResult.equals(EventSendResult.Sending)){
			return; // Skip if currently sending
		}
		// Negative time left is ignored, so no warning is raised once the pessimistic time has
		// already run out. A warning that was sent but not displayed may be sent again.
		if ((pessimisticOnDuty >= ZERO_TIME_OFFSET) && (pessimisticOnDuty <= PESSIMISTIC_TIME_ON_OPTIMISTIC_WINDOW * 60) &&
				(eventSendResult.equals(EventSendResult.NotSent) || (eventSendResult.equals(EventSendResult.SentButNotDisplayed)))){
			DTDateTime now = DTDateTime.now();
			DTDateTime calculationTime = pessimisticCalculation.getCalculationDateTime();
			// A send time that is set means a notification already went out in this window, so
			// nothing is resent until the re-arm clears it.
			if (fi.getEventSendTime() == null){
				// No notification has been sent yet within this window
				int differenceInTime = (calculationTime != null) ? (int)new DTTimeSpan(now, calculationTime).getTotalSeconds() : 0;
				Object[] param = new Object[1];
				// The shown time is when the pessimistic on-duty time runs out, measured from now:
				// the seconds left at calculation time minus the seconds elapsed since then. For
				// example, 1500 seconds left and a calculation made 20 seconds ago put the expiry
				// 1480 seconds from now.
				param[0] = DTUtils.toLocal(now.getDateOffsetBySeconds(pessimisticOnDuty - differenceInTime)).toString("hh:mm:ss ap");
				String title = mApplicationContext.getString(R.string.notification_split_off_sb_pairing_title);
				String msg = mApplicationContext.getString(R.string.notification_split_off_sb_pairing_pessimistic,param);
				Logger.get().i(LOG_TAG, "checkExpiringPessimisticTimeOnOptimistic(): "+pessimisticOnDuty);

				PessimisticOnOptimisticTimeWarningEvent event = new PessimisticOnOptimisticTimeWarningEvent();
				Notification n = createNotification(
						CheckWarningType.PESSIMISTIC_TIME_ON_OPTIMISTIC_WARNING,
						1048836,
						title, msg, event);
				ApplicationManager.getInstance().sendNotification(n);
				// Marking the warning as Sending right after handing it over keeps later ticks
				// from queuing a duplicate.
				fi.setEventSendResult(EventSendResult.Sending);
			}

		}
	}
}
