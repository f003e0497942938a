/*
 * Runs hours-of-service processing for the logged-in driver and co-driver as a lazily created
 * singleton driven by repeated tick() calls. Pub/sub subscribers registered at start-up only queue
 * vehicle state-change, motion and OBC connection events; tick() takes the shared application
 * lock, refreshes the driver and co-driver logs and sessions, and turns those queued events into
 * duty-status entries. It then schedules intermediate log entries while driving, arms, shows or
 * times out the On Duty prompt after a stop, and starts UVA review work. Once the accumulated tick
 * count has advanced by six it runs the HOS rule calculation, which records violations and
 * Canadian deferral remarks. The prompt trigger time, the first-prompt flag and the latest vehicle
 * state-change entry are persisted in record storage so they survive a restart, and UVA review
 * state is shared with a background retrieval thread through volatile and atomic fields.
 */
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
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.CheckWarningType;
import com.pelrarel.ignition.notification.Event;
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
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IIntermediateDriverLogEntry;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.obc.contract.entry.IntermediateLogObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.xrselddatafile.contract.IEldAttributes;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.SessionCacheManager;
import java.util.Locale;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataWorker;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.service.YesNoNotificationService;
import com.pelrarel.ignition.session.Driver;
import java.util.concurrent.TimeUnit;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesPresent;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataResolver;
import com.pelrarel.ignition.application.view.IBaseContract;
import java.util.Collections;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.common.module.Config;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.common.sound.TTSSounds;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.pubsub.contract.Mode;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.lib.routetracker.AVLQueue;
import com.pelrarel.ignition.service.task.HosObcEntryStore;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorderix.busevents.contract.application.GeoFenceDetectionCompleted;
import com.dorderix.obc.contract.entry.HosStateChangeObcEntry;
import com.pelrarel.ignition.application.geohash.util.GeofenceManager;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.common.module.HOSModule;
import java.util.TimerTask;

public class HOSProcessor implements iDSController, iHOSCalcEvents
{
    /**
     * Number of accumulated ticks between two HOS rule calculations. The initializer of
     * mLastHosRecalculationTick uses its negative, so the very first tick with mTick 0 already
     * passes the check in isTimeForCalculation (0 - (-6) = 6). That check and recalculateHosAsap
     * repeat the value 6 as a literal, so all three places have to be changed together.
     */
    private static final int HOS_RECALCULATION_INTERVAL = 6;

	/** Tag name for logging */
	private static final String LOG_TAG = "HOSProcessor";
	
	/** Warning window, in minutes, for the pessimistic on-duty time left when in optimistic mode */
	private static final int PESSIMISTIC_TIME_ON_OPTIMISTIC_WINDOW = 30;

	/**
	 * Zero, used both as the day start hour handed to the co-driver calculation when no co-driver
	 * log exists and as the lower bound of the seconds-left range in
	 * checkExpiringPessimisticTimeOnOptimistic.
	 */
	private static final int ZERO_TIME_OFFSET = 0;
	
	public static final long PROMPT_DRIVE_TO_ON_DUTY_TIME = 5;
	
	public static final long UVA_SHORT_STOP_SEGMENT_DURATION_SECONDS = 360;
	
	public static final long INTERMEDIATE_LOG_INTERVAL = 60;
	
	/**
	 * Holds the same text as the storage key literal written by setLatestHosStateChangeObcEntry
	 * and read back by getLatestHosStateChangeObcEntry; if one is renamed without the other, the
	 * persisted entry is written and read under different keys.
	 */
	private static final String LATEST_HOS_STATE_CHANGE_OBC_ENTRY = "LatestHosStateChangeObcEntry";
	
	/**
	 * Same text as the record-store key literal that setPromptDriverForDutyStatusTriggerTime
	 * writes and retrieveDutyStatusTriggerData reads; the stored value is the prompt trigger time
	 * as epoch milliseconds in a one-element list.
	 */
	private static final String RECORD_STORE_DUTY_STATUS_TRIGGER_TIME = "DutyStatusTriggerTime";

	/**
	 * Same text as PROMPT_STATUS_PREFIX and as the literal read in retrieveDutyStatusTriggerData,
	 * so all three name the single stored boolean of the first-prompt flag.
	 */
	private static final String AUTO_ON_FIRST_PROMPT = "PromptStatus";
	
	private static final long AUTO_CORRECTION_TIME_WINDOW = 10;
	
	private static final int ACTIVE_WINDOW_LOOKAHEAD_GRACE_SECONDS = 60;
	
	/**
	 * Matches the 10-second upper skew literal in isExistingPostDriveAutoOnDutyEquivalentToPrompt,
	 * where a prompt time up to 10 seconds after the stop-plus-360-seconds boundary still matches
	 * an existing On Duty entry.
	 */
	private static final long POST_DRIVE_BOUNDARY_EQUIVALENCE_TOLERANCE_SECONDS = 10L;
	/**
	 * Matches the 3000 millisecond literal handed to tryLock in
	 * clearPostDriveOnDutyPromptDutyStatus, the longest wait for the duty-status-change lock
	 * before the post-drive On Duty check continues without it.
	 */
	private static final long POST_DRIVE_PROMPT_DUTY_STATUS_LOCK_TIMEOUT_MS = 3000L;

	/**
	 * Same width as the 10000 divisor in getUvaReviewSourceKeyTimeBucket and the 10000 millisecond
	 * tolerance in UvaReviewSourceSegmentWindow.covers; both decide when two UVA review segments
	 * are treated as the same.
	 */
	private static final long UVA_REVIEW_SOURCE_KEY_TIME_BUCKET_MILLIS = 10000L;

	private final static int YMPC_HOSELD_DELAY_OFFSET = 7;

	/**
	 * Static, so it is not reset by clearInstance. Null means the unassigned duty-status query in
	 * getUnidentifiedDriverDutyStatusEvents has no lower bound.
	 * detectUnassignedIntermediateLogNeeded sets it to the minimum date after its first pass, the
	 * historic UVA callback in initialize moves it to the last intermediate timestamp, and every
	 * query starts one second after it.
	 */
	private static DTDateTime lastUnassignedIntermediateEventTimeStamp;

	/**
	 * Interval in minutes, applied with getDateOffsetByMinutes. With 60, driving first seen at
	 * 10:00 gets its first intermediate timestamp at 11:00. It is static and changed through
	 * setIntermediateLogCreationInterval, so a new value applies to the next timestamp computed,
	 * not to one already stored in a session.
	 */
	private static long mIntermediateLogCreationInterval = 60L;
	
    /**
     * Set to true whenever a non-null prompt trigger time is stored, and cleared by the Yes answer
     * and at the start of processHosStateChange. processVehicleMotionStateChangedEvent only
     * re-arms or cancels the prompt while it is set. Clearing the trigger time does not reset it.
     */
    private boolean mIsPromptCycleToChangeToOnDuty = false;	
    
    /**
     * Reset right before each calculation and raised by onShiftResetEvent when a calculator
     * reports a shift reset; detectCalculation compares it with the session right after calculate
     * returns and copies it there when they differ. Volatile because the writes come from the
     * calculator callback.
     */
    private volatile boolean mCoDriverShiftResetFired;
    private volatile boolean mDriverShiftResetFired;
	/**
	 * Event processors created in initialize(); each one subscribes to pub/sub only inside the
	 * main-thread runnable posted at the end of initialize(). The motion processor queues motion
	 * events that tick() drains through processVehicleMotionStateChangedEvent.
	 */
	private EldLoginStateChangedProcessor mEldLoginStateChangedProcessor;
    private VehicleMotionStateChangedProcessor mVehicleMotionStateChangedProcessor;
    private DiscoveredUVEventsProcessor mDiscoveredUVEventsProcessor;
    private UnhandledUvaEntriesProcessor mUnhandledUvaEntriesProcessor;
    private HistoricUvaEntriesProcessor mHistoricUvaEntriesProcessor;

    /**
     * Last positive odometer value passed to checkWarnOdometerGap, truncated to an int and
     * mirrored into the runtime data store so the next restored session can compare against it.
     */
    private int mLastOdometerSinceStart;

	/**	 -- SINGLETON --	 */
	private static HOSProcessor mInstance;
    
    /**
     * Makes the odometer gap check in checkWarnOdometerGap run only once after a session restore;
     * it is never cleared in this class.
     */
    private boolean mOdometerGapIsChecked;

    /**
     * Set by other code through setCertificationPending; when true, a stop event received while
     * the driver is not in status 2 re-opens certification of previous log days.
     */
    private boolean mCertificationPending;
    /**
     * Seconds the driver has spent in duty status 0 or 1, raised by 60 on each run of
     * RefreshTimerTask and reset to zero there for any other status, and also reset by every
     * duty-status change written by this class.
     */
    private int mDriverAccumulateSeconds;
    private int mCoDriverAccumulateSeconds;
    private IDriverLog mCoDriverLog;
    /**
     * Calculators rebuilt on each calculation by initDriverCurrentHosRules and
     * initCoDriverCurrentHosRules. The callbacks onNewBigResetEvent, onShiftResetEvent and
     * onCanadianDeferralViolation compare their sender with these two references to tell the
     * driver from the co-driver.
     */
    private HOSCalc mHosCalc;
    private HOSCalc mCoHosCalc;
    private IEvent<ObcConnectionChanged> mConnectionChanged;
    private IEvent<HosCalcResultsChanged> mHosResultsCalcChanged;
    private IEvent<HosStateChangeEntryReceived> mHosStateChangeEntryReceived;
    /**
     * Concurrent queue filled by the pub/sub subscriber on a background thread and emptied only by
     * tick(), so state-change events are applied under the application lock in arrival order.
     */
    private Queue<HosStateChangeEntryReceived> mHosscReceivedEventQueue;
    /**
     * Day-1 deferral state kept between calls of checkForCanOffDutyDeferral;
     * createCanOffDutyDeferralDayTwoEvent reads the flag and advances the date.
     */
    private boolean mExistOffDutyDeferralDay1Entry;
    private DTDateTime mOffDutyDeferralDay1EntryDate;
    /**
     * Mirrored into record storage by setFirstAutoOnDutyPrompted and restored from there by
     * retrieveDutyStatusTriggerData after a restart.
     */
    private boolean mFirstAutoOnDutyPrompted;
    private boolean mHasShownDeferralDay2Notification;
    /**
     * Chooses the primary or co-driver log and session in createCanOffDutyDeferralDayTwoEvent;
     * checkForCanOffDutyDeferral sets it from the driver it checked last.
     */
    private boolean mIsDeferForPrimaryDriver;
    /**
     * Set when a deferral prompt should be shown in the app; handleCalculationResults shows it
     * only while the dashboard is the current view, and showDeferralDay2Prompt clears it.
     */
    private boolean mIsDeferralPromptNeeded;
    /**
     * Seconds shown on the deferred-time confirmation screen: the day-2 mandatory off-duty seconds
     * minus the rule's small reset seconds, computed in checkForCanOffDutyDeferral.
     */
    private int mMaxDeferredTime;
    private int mTimeToDeferOnSecondDay;
    /**
     * Last state-change entry accepted by processHosStateChange. The background loop in
     * checkForFutureAutoDrivingEvent polls it, and setLatestHosStateChangeObcEntry persists it as
     * JSON.
     */
    private IHosStateChangeObcEntry mLatestHosStateChangeObcEntry;
    private List<DTDateTime> mNonCertifiedDatesBeforeEdits;
    /**
     * True between startChangeToOnDutyMonitoring and endChangeToOnDutyMonitoring; it guards the
     * unregister and service stop so they run once per prompt.
     */
    private boolean mNotificationInitialized;
    /**
     * Time the On Duty prompt started; detectPromptDriverForDutyStatus treats 60 seconds after it
     * as an unanswered prompt.
     */
    private DTDateTime mNotificationStartTime;
    /**
     * Batch of handled UVA entries waiting for acknowledgement. Null means no batch is open, and
     * then queueHosscUvaAckIfEligible adds nothing. tick() opens it before draining state-change
     * events and flushPendingHosscUvaAcks closes it once the payload is persisted.
     */
    private List<HosEldObcEntry> mPendingHosscUvaEvents;
    /**
     * Minute timer started by calculateContinuousOffTime; a null task means no timer is running
     * and the next call starts one.
     */
    private RefreshTimerTask mRefreshTask;
    private Timer mRefreshTimer;
    /**
     * Sum of all tick arguments since start or clearInstance; isTimeForCalculation compares it
     * with mLastHosRecalculationTick.
     */
    private long mTick;
    /**
     * Makes the prompt display once per armed trigger time; every store or clear of the trigger
     * time resets it to false.
     */
    private boolean mWasDriverPromptForDutyStatusShown;

	/** Lock object */
	private final Object mLock = new Object();
	/** Lock object */
	private final Object mCoDriverIntermediateLock = new Object();
	/** Record time of when duty status change prompt should trigger */
	private volatile DTDateTime mPromptDriverForDutyStatusTriggerTimeUtc;
	/**
	 * Stop time that armed the current prompt, or null. setPromptDriverForDutyStatusTriggerTime
	 * clears it, so callers store it right after setting the trigger. It keeps an armed prompt
	 * alive against duty-status changes that are not newer than it, and plus 360 seconds it is the
	 * reference time for the delayed driving check after a prompt timeout.
	 */
	private volatile DTDateTime mPromptDriverForDutyStatusArmingStopTimeUtc;
	
	/**
	 * Created lazily by getDutyStatusHandler, through which every use in this class goes.
	 */
	private DutyStatusHandler mDutyStatusHandler;
    /**
     * Refreshed from LoginApplication on every tick; the co-driver session is null until co-driver
     * synchronization is done.
     */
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
						// No: monitoring ends, and only while the vehicle is stopped the prompt is
						// re-armed five minutes from now; when moving, the armed state is left as
						// it is.
						case "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO":
							endChangeToOnDutyMonitoring();
							if (!VehicleApplication.getInstance().isInMotion()) {
								onNoButtonClicked();
							}
							break;
						// Yes: the driver is switched from Drive to On Duty and, on the first duty
						// status of the day, asked to certify previous days.
						case "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES":
							endChangeToOnDutyMonitoring();
							onYesButtonClicked();
							break;
						// Motion started: the prompt closes and the armed trigger, first-prompt
						// flag and stored state-change entry are cleared.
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
    
	/**
	 * Lets only one UVA review retrieval run at a time: startUvaReviewDataRetrieval takes it with
	 * compareAndSet and the main-thread part of that retrieval releases it. clearUvaReviewState
	 * also resets it.
	 */
	private final AtomicBoolean mIsUvaReviewRetrievalRunning = new AtomicBoolean(false);
	/**
	 * Bumped at each retrieval start and by clearUvaReviewState; a result built under an older
	 * number is dropped on the main thread. Example: a retrieval starts as generation 5, the state
	 * is cleared to 6 while it builds, and on delivery 5 ≠ 6 discards it.
	 */
	private final AtomicInteger mUvaRetrievalGeneration = new AtomicInteger(0);
	/**
	 * True once the review router accepted a presentation made by routeToManualUvaReview;
	 * hasPendingOrActiveUvaReview counts it, which keeps a disconnection from clearing UVA state.
	 */
	private volatile boolean mIsUvaWorkflowActive = false;

    /**
     * Dates edited by the driver, set and read by other code through the getter and setter; the
     * list reference is handed out as stored.
     */
    private List<DTDateTime> mEditedDates =  new ArrayList<>();
	/**
	 * OBC connection events queued by the background subscriber and applied in tick() through
	 * handleObcConnectionChange.
	 */
	private Queue<ObcConnectionChanged> mConnectionChangedEventQueue;
	/** Save state of UVA data. */
	private volatile boolean mIsUvaDataSaved = true;
	/** Last UVA review data */
	private volatile IUvaReviewData mUvaReviewData;
	/** Source of the last built UVA review dataset */
	private volatile UvaReviewSource mUvaReviewSource;
	/** Source identity used for prompt tracking segments */
	private volatile String mPromptedUvaReviewSourceKey;
	/**
	 * Unmodifiable segment windows of the last prompted source, or null;
	 * isUvaReviewSourceAlreadyPrompted uses them, while UVA data is marked saved, to suppress a
	 * new prompt for a source covered by the earlier one.
	 */
	private volatile List<UvaReviewSourceSegmentWindow> mPromptedUvaReviewSegmentWindows;
	/**
	 * Backdated On Duty time stored when the delayed driving check switches automatically.
	 * changeDutyStatus consumes it once as the entry time, and processHosStateChange treats it as
	 * the driver's latest selection when it falls between the current entry and the event.
	 */
	private volatile DTDateTime mRealOnDutyPromptChangeTime;
	
	//================= Dependencies ======================
	private final IPortableIoC mContainer = Container.getInstance();
	/**
	 * Dependencies are resolved while the singleton is being constructed, so the container must
	 * already hold these types before the first getInstance call.
	 */
	private final Context mApplicationContext = mContainer.resolve(Context.class);
	private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
	
	private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
	private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
	private final IDriverLogDatabaseManager mDriverLogDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
	/**
	 * Initial value only; getEventAndSession replaces it on every tick.
	 */
	private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
	
	private final LoginApplication mLoginApplication = LoginApplication.getInstance();
	
	private final HOSApplication mHosApplication = HOSApplication.getInstance();
	private final RecStoreUtils mRecStoreUtils = RecStoreUtils.getInstance(mApplicationContext);
	/**
	 * Durable store for UVA acknowledgement payloads that flushPendingHosscUvaAcks persists for
	 * retry.
	 */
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
	 * Lazy singleton guarded by the class monitor. The first call runs initialize(), which removes
	 * stored UVA OBC entries, restores prompt state and schedules the pub/sub subscriptions, so
	 * that call has side effects beyond creating the object.
	 */
	public static synchronized HOSProcessor getInstance()
    {
        if (mInstance == null)
            mInstance = new HOSProcessor();

        return mInstance;
    }
	
	/**
	 * All start-up work runs from the constructor through initialize().
	 */
	private HOSProcessor()
	{
		initialize();
	}

	/**
	 * Resets the tick counters, stops background processes and clears warning and UVA review state.
	 */
	public void clearInstance()
    {
		// Ticks restart at 0 and the last calculation tick is also 0, so the next calculation
		// waits until six ticks have been added (0 - 0 < 6), unlike the first start where the
		// initializer -6 lets tick 0 calculate. The static unassigned intermediate timestamp and
		// the pub/sub subscriptions are not touched.
		mTick = 0;
		mLastHosRecalculationTick = 0;
		// Forces the next tick with a driver log to seed duty-status state again through
		// hydrateDutyStatusFromDriverLog.
		mDutyStatusHydrated = false;
		stopBackgroundProcesses();
		// Replaces every feedback record, which resets each warning's send state to a fresh
		// record.
		initWarningMessageMap();
		clearUvaReviewState();
	}

	// Calculation times queued for the next HOS calculation; guarded by its own monitor.
	private final Deque<DTDateTime> mHosCalcDateTimeQueue = new ArrayDeque<>();
	
	/**
	 * Timestamps are appended at the tail and detectCalculation pops one from the head per
	 * calculation, so queued times are used in the order added. Adding a time does not force a
	 * calculation by itself; it waits for the next due calculation.
	 */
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
		// After this, the next unassigned duty-status query has no lower bound and reads all
		// unassigned events again.
		lastUnassignedIntermediateEventTimeStamp = null;
	}

	private static final int AUTO_CHANGE_TO_ON_DUTY_TIME_SECONDS  = 60;

	/**
	 * Set once the driver log's current duty status was copied into the session; clearInstance
	 * clears it so the next tick seeds again.
	 */
	private boolean mDutyStatusHydrated;

	/**
	 * Values passed as the hosStateCode argument of processViolations, which only acts on 0, 1 and
	 * 2; the tick path passes 1 and the state-change and correction paths pass 0 directly.
	 */
	private static final int THREAD_PROCESS_VIOLATION_BT = 0;
	private static final int THREAD_PROCESS_VIOLATION_HOS_TICK = 1;
    private static final int THREAD_PROCESS_VIOLATION_OTHER = 2;
	/**
	 * Labels carried into violation log lines to name the trigger; processHosStateChange and
	 * changeStatusByDutyStatusCorrection pass the same texts as literals.
	 */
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
		// Held for the whole calculation with the shared session result lock, so both drivers'
		// results are replaced without interleaving with other holders of that lock.
		synchronized (DriverSession.mHosRuleResultLock) {
			// Returns false until six ticks have passed since the last calculation;
			// recalculateHosAsap makes the next call return true.
			if (isTimeForCalculation()) {
				// determine when should be the calculation date/time
				DTDateTime calculationUtcDt;
				synchronized (mHosCalcDateTimeQueue) {
					// A queued calculation time is used first, otherwise now; exactly one queued
					// time is consumed per calculation.
					calculationUtcDt = mHosCalcDateTimeQueue.isEmpty() ? DTDateTime.now() : mHosCalcDateTimeQueue.pop();
				}
				// init/update HosRules
				initDriverCurrentHosRules();
				// The driver's calculator is rebuilt from the current rule just above on every
				// calculation, so a rule change takes effect here; the co-driver's is rebuilt only
				// once co-driver synchronization is done.
				if (mLoginApplication.isCoSynchronizeDone()) {
					initCoDriverCurrentHosRules();
				}

				// only trigger HOS calc if allowed
				if ((mHosCalc != null) &&
						(mHosApplication.isHosEngineCalculationAllowed(true))) {
					// Cleared right before calculate, so only a shift reset reported through
					// onShiftResetEvent for this calculation can raise it.
					mDriverShiftResetFired = false;
					Logger.get().v(LOG_TAG, String.format("detectCalculation(): HOS calc for driver at (UTC): %1$s",calculationUtcDt.toString()));
					// Optimistic mode follows the driver's SB will-pair setting and is passed as
					// the sixth calculate argument.
					boolean isOptimistic = mDriverSession != null && mDriverSession.getDriver() != null && mDriverSession.getDriver().getSBWillPair();
					//get entries for optimistic computation...
					List<IDriverLogEntry> entries = mDriverLog.getHosEngineCalcEntries(calculationUtcDt, 2);
					// Entries are fetched for the calculation time with window argument 2; the
					// earliest of them bounds the span of HOS rules requested up to the
					// calculation time.
					DTDateTime earliestDt = IDriverLog.getEarliestDt(entries);
					// The driver result is stored on the session before violations are processed,
					// because processViolations reads session.getLastHOSResults().
					setHosRulesResultToSession(mHosCalc.calculate(mDriverLog.getUniqueHosRules(earliestDt, calculationUtcDt),
							entries,
							calculationUtcDt,
							DTUtils.getTimeOffsets(),
							mDriverLog.getDayStartHour(),
							isOptimistic, false), true);
					// Copies this calculation's shift reset flag into the session only when it
					// differs from the stored one.
					if (mDriverSession.isShiftReset() != mDriverShiftResetFired) {
						mDriverSession.setShiftReset(mDriverShiftResetFired);
					}
					// Code 1 makes processViolations evaluate the new result for violation starts
					// and ends.
					processViolations(mDriverSession, THREAD_PROCESS_VIOLATION_HOS_TICK, null, VIOLATION_PROCESS_TRIGGERED_BY_TICK);

					// A deferral update flagged by checkDay1DeferralChange is checked after each
					// calculation; checkForDeferralUpdate clears the flag once it prompts.
					if (mDriverSession.isPromptForDeferralUpdated()) {
						checkForDeferralUpdate(mDriverSession);
					}

					//...calculate and check pessimistic time for notification
					if(isOptimistic){
						// A second pass with optimism off and the last flag true gives the
						// pessimistic on-duty time; that result is used only for the warning and
						// is not stored on the session.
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

				// Same flow for the co-driver. A missing co-driver log gives null entries and
				// rules and day start hour 0.
				if ((mLoginApplication.isCoSynchronizeDone()) && (mCoHosCalc != null) &&
						mHosApplication.isHosEngineCalculationAllowed(false)) {
					// Reset co-driver hos engine shift reset flag.
					mCoDriverShiftResetFired = false;
					Logger.get().v(LOG_TAG, String.format("detectCalculation(): HOS calc for co-driver at (UTC): %1$s",calculationUtcDt.toString()));
					boolean isOptimistic = (mCoDriverSession != null) && (mCoDriverSession.getDriver() != null)
									&& mCoDriverSession.getDriver().getSBWillPair();
					// A null co-driver log leaves the entry list null, which getEarliestDt
					// receives as is.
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
					// More queued times remain, so the next tick calculates again instead of
					// waiting six ticks.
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
		// Seconds of on-duty time left without the split berth under the pessimistic result.
		int pessimisticOnDuty = pessimisticCalculation.getOnDutySecondsLeftNoSplitBerth();
		FeedbackInformation fi = mWarningMessageMap.get(CheckWarningType.PESSIMISTIC_TIME_ON_OPTIMISTIC_WARNING);
		// Without a feedback record for this warning type nothing is sent.
		if (fi == null) {
			return;
		}
		// The window is 30 × 60 = 1800 seconds. With 2000 seconds left the record is reset to
		// NotSent and its send time cleared, so a later drop into the window warns again.
		if (pessimisticOnDuty > PESSIMISTIC_TIME_ON_OPTIMISTIC_WINDOW * 60){
			// Above the window: re-arm the warning
			fi.setEventSendResult(EventSendResult.NotSent);
			fi.setEventSendTime(null);
		}
		EventSendResult eventSendResult = fi.getEventSendResult();
		// A notification still in flight is not sent a second time.
		if (eventSendResult.equals(EventSendResult.Sending)){
			return; // Skip if currently sending
		}
		// Warns for 0 to 1800 seconds left when nothing was sent yet or the last send was not
		// displayed; for example 1200 seconds left with NotSent sends, while 1200 with
		// SentSuccessfully stays quiet until the time rises above 1800 again.
		if ((pessimisticOnDuty >= ZERO_TIME_OFFSET) && (pessimisticOnDuty <= PESSIMISTIC_TIME_ON_OPTIMISTIC_WINDOW * 60) &&
				(eventSendResult.equals(EventSendResult.NotSent) || (eventSendResult.equals(EventSendResult.SentButNotDisplayed)))){
			DTDateTime now = DTDateTime.now();
			DTDateTime calculationTime = pessimisticCalculation.getCalculationDateTime();
			if (fi.getEventSendTime() == null){
				// No notification has been sent yet within this window
				int differenceInTime = (calculationTime != null) ? (int)new DTTimeSpan(now, calculationTime).getTotalSeconds() : 0;
				Object[] param = new Object[1];
				// The expiry is formatted as a local clock time and inserted as the only message
				// argument.
				param[0] = DTUtils.toLocal(now.getDateOffsetBySeconds(pessimisticOnDuty - differenceInTime)).toString("hh:mm:ss ap");
				String title = mApplicationContext.getString(R.string.notification_split_off_sb_pairing_title);
				String msg = mApplicationContext.getString(R.string.notification_split_off_sb_pairing_pessimistic,param);
				Logger.get().i(LOG_TAG, "checkExpiringPessimisticTimeOnOptimistic(): "+pessimisticOnDuty);

				PessimisticOnOptimisticTimeWarningEvent event = new PessimisticOnOptimisticTimeWarningEvent();
				// createNotification reuses a stored notification when the last one was sent but
				// not displayed; the level value is passed through unchanged.
				Notification n = createNotification(
						CheckWarningType.PESSIMISTIC_TIME_ON_OPTIMISTIC_WARNING,
						1048836,
						title, msg, event);
				ApplicationManager.getInstance().sendNotification(n);
				// Marks the send as in flight; PessimisticOnOptimisticTimeWarningEvent moves the
				// state on when the notification is acknowledged.
				fi.setEventSendResult(EventSendResult.Sending);
			}

		}
	}


   /**
    * Lets the duty status handler do its per-tick work for the driver and, after co-driver
    * synchronization, for the co-driver; when either call reports true, the next tick runs a
    * calculation.
    */
   private void detectDutyStatusHandler()
   {
      boolean primary = false;
      boolean coDriver = false;

      DutyStatusHandler dutyStatusHandler = getDutyStatusHandler();
      if (dutyStatusHandler != null)
      {
         primary = dutyStatusHandler.tick(mDriverLog, mDriverSession, true);

         if (mLoginApplication.isCoSynchronizeDone())
         {
            coDriver = dutyStatusHandler.tick(mCoDriverLog, mCoDriverSession, false);
         }
      }

      if (primary || coDriver)
      {
         recalculateHosAsap();
      }
   }


   /**
    * Checks only the prompt trigger state, without the manual-drive exception of the overload
    * below.
    */
   private boolean isViolationCreationAllowed()
   {
      return isViolationCreationAllowed(null);
   }


   /**
    * A pending prompt trigger time blocks violation creation, except when the given log's last
    * duty-status entry (type 41) before now is a manually entered status 2. Example: trigger armed
    * and the last entry an automatic status 2 gives false; the same entry entered manually gives
    * true.
    */
   public boolean isViolationCreationAllowed(IDriverLog driverLog)
   {
      // allowed unless the driver has been prompted for a duty status change
      boolean allowed = mPromptDriverForDutyStatusTriggerTimeUtc == null;

      if (driverLog != null)
      {
         IDutyStatusDriverLogEntry driverLogEntry =
            (IDutyStatusDriverLogEntry) driverLog.getLastDriverLogEntryBeforeCertainTime(41, DTDateTime.now());
         if (driverLogEntry != null &&
             driverLogEntry.getDutyStatus() == 2 &&
             !driverLogEntry.isAutoChanged())
         {
            // a manually entered driving status always allows violation creation
            return true;
         }
      }
      return allowed;
   }


   /**
    * Reads this serial's engine on/off entries (type 65) before the event in the order returned by
    * the descending query, and returns the first one with event code 1, or null when none exists.
    */
   private IEngineOnOffDataLogEntry getLastReceivedEngineOnDriverLogEntry(DTDateTime eventTimestamp, long serialNumber)
   {
      IEngineOnOffDataLogEntry returnEntry = null;
      List<IDriverLogEntry> listEntry;

      Integer[] typeArray = {65};
      listEntry = mDriverLogDatabaseManager.getDriverLogEntriesBySerialNumberBeforeCertainTimeDesc(typeArray, eventTimestamp, serialNumber);

      for (IDriverLogEntry abstractDriverLogEntry: listEntry)
      {
         IEngineOnOffDataLogEntry engineOnOffDataLogEntry = (IEngineOnOffDataLogEntry) abstractDriverLogEntry;

         // event code 1 marks an engine-on event
         if (engineOnOffDataLogEntry.getEldAttributes().getEventCode() == 1)
         {
            returnEntry = engineOnOffDataLogEntry;
            break;
         }
      }

      return returnEntry;
   }


   /**
    * Creates intermediate entries while the driver is in status 2 once the stored next timestamp
    * is reached. The timestamp is set one interval after the tick that first sees driving, or
    * after the tick that follows a creation; with interval 60 and driving seen at 10:00:03, the
    * entry is stamped 11:00:03 and the next one about an hour after the following tick.
    */
   private void detectIntermediateLogNeeded(IDriverLog driverLog, IDriverLog coDriverLog)
   {
      LinkedObc linkedObc = VehicleApplication.getLinkedObc();

      if(driverLog == null)
      {
         return;
      }

      // Without a driver association on the linked OBC no timestamps are scheduled or created.
      if (!linkedObc.isAssociatedToDriver())
      {
         return;
      }

      DTDateTime currentTime = DTDateTime.now();

      int currentDutyStatus = driverLog.getCurrentDutyStatus();
      DTDateTime primDriverNextTimestamp;
      DTDateTime coDriverNextTimestamp;

      // Canadian logs: the co-driver follows the primary driver's timestamp instead of keeping its
      // own schedule.
      if (driverLog.isLastOperatingZoneCanadian())
      {
         primDriverNextTimestamp = mDriverSession.getNextIntermediateTimestamp();
         coDriverNextTimestamp = coDriverLog != null ? mCoDriverSession.getNextIntermediateTimestamp() : null;

         // when not driving, any pending intermediate timestamp is cleared
         if (currentDutyStatus != 2)
         {
            mDriverSession.setNextIntermediateTimestamp(null);
            if (coDriverLog != null)
            {
               mCoDriverSession.setNextIntermediateTimestamp(null);
            }
            return;
         }

         if (primDriverNextTimestamp == null)
         {
            // The first tick in driving only schedules; nothing is created on this tick.
            primDriverNextTimestamp = currentTime.getDateOffsetByMinutes(mIntermediateLogCreationInterval);
            mDriverSession.setNextIntermediateTimestamp(primDriverNextTimestamp);
            Logger.get().d(LOG_TAG, "detectIntermediateLogNeeded(): Next Intermediate log entry will " +
                  "be created for primary driver at " + primDriverNextTimestamp);
            return;
         }

         if (coDriverNextTimestamp == null && coDriverLog != null)
         {
            // The co-driver receives the primary's timestamp on the following tick, so both
            // entries fall due together.
            mCoDriverSession.setNextIntermediateTimestamp(primDriverNextTimestamp);
            Logger.get().d(LOG_TAG, "detectIntermediateLogNeeded(): Next Intermediate log entry will " +
                  "be created for co-driver at " + primDriverNextTimestamp);
            return;
         }

         byte crrHosState = linkedObc.getLastObcAvls().getCrrHosState();
         // On a non-ELD vehicle creation waits until the last AVL reports state 1; the stored
         // timestamps stay, so the first later tick that qualifies creates the entry with the
         // original timestamp.
         if (!linkedObc.isEldVehicle() && crrHosState != 1)
         {
            return;
         }

         // The entry gets the scheduled timestamp, not the tick time; clearing it first lets the
         // next tick schedule the following interval.
         if (currentTime.isGreaterEq(primDriverNextTimestamp))
         {
            mDriverSession.setNextIntermediateTimestamp(null);

            // create intermediate driver log entry
            mDriverLogUtils.createIntermediateDriverLogEntry(driverLog, primDriverNextTimestamp, 1);
            Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): generating " + "an Intermediate DLE for primary driver %1$s at %2$s", driverLog.getDriverId(), primDriverNextTimestamp));
         }

         if (coDriverLog != null && currentTime.isGreaterEq(coDriverNextTimestamp))
         {
            mCoDriverSession.setNextIntermediateTimestamp(null);

            // create intermediate driver log entry
            mDriverLogUtils.createIntermediateDriverLogEntry(coDriverLog, coDriverNextTimestamp, 1);
            Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): generating " + "an Intermediate DLE for co-driver %1$s at %2$s", coDriverLog.getDriverId(), coDriverNextTimestamp));
         }
      }
      else
      {
         // Other zones: the co-driver keeps its own schedule, guarded by
         // mCoDriverIntermediateLock.
         switch (currentDutyStatus)
         {
            case 2:
               primDriverNextTimestamp = mDriverSession.getNextIntermediateTimestamp();
               if (primDriverNextTimestamp == null)
               {
                  primDriverNextTimestamp = currentTime.getDateOffsetByMinutes(mIntermediateLogCreationInterval);
                  Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): Next Intermediate log entry for %1$s will be created at %2$s", driverLog.getDriverId(), primDriverNextTimestamp));
                  mDriverSession.setNextIntermediateTimestamp(primDriverNextTimestamp);
                  // Scheduling returns here, so the co-driver and the session cache update below
                  // are handled on a later tick.
                  return;
               }

               if (currentTime.isGreaterEq(primDriverNextTimestamp))
               {
                  mDriverSession.setNextIntermediateTimestamp(null);

                  // create intermediate driver log entry
                  mDriverLogUtils.createIntermediateDriverLogEntry(driverLog, primDriverNextTimestamp, 1);
                  Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): generating " + "an Intermediate DLE for %1$s at %2$s", driverLog.getDriverId(), primDriverNextTimestamp));
               }

               if (coDriverLog != null)
               {
                  synchronized (mCoDriverIntermediateLock)
                  {
                     coDriverNextTimestamp = mCoDriverSession.getNextIntermediateTimestamp();
                     if (coDriverNextTimestamp == null)
                     {
                        coDriverNextTimestamp = currentTime.getDateOffsetByMinutes(mIntermediateLogCreationInterval);
                        Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): Next Intermediate log entry for %1$s will be created at %2$s", coDriverLog.getDriverId(), coDriverNextTimestamp));
                        mCoDriverSession.setNextIntermediateTimestamp(coDriverNextTimestamp);
                        // Returning after scheduling the co-driver also skips the session cache
                        // update for this tick.
                        return;
                     }

                     if (currentTime.isGreaterEq(coDriverNextTimestamp))
                     {
                        mCoDriverSession.setNextIntermediateTimestamp(null);

                        // create intermediate driver log entry for co-driver
                        mDriverLogUtils.createIntermediateDriverLogEntry(coDriverLog, coDriverNextTimestamp, 1);
                        Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): generating " + "an Intermediate DLE for %1$s at %2$s", coDriverLog.getDriverId(), coDriverNextTimestamp));
                     }
                  }
               }
               break;

            // Any status other than 2 drops pending timestamps, so a return to driving starts a
            // fresh interval from that tick.
            default:
               mDriverSession.setNextIntermediateTimestamp(null);

               if (coDriverLog != null)
               {
                  synchronized (mCoDriverIntermediateLock)
                  {
                     mCoDriverSession.setNextIntermediateTimestamp(null);
                  }
               }
               break;
         }
      }

      // Stores the updated next-timestamp fields of both sessions in the session cache.
      SessionCacheManager.getInstance().updateDriverSession(mDriverSession);

      if (coDriverLog != null)
      {
         SessionCacheManager.getInstance().updateDriverSession(mCoDriverSession);
      }
   }


   /**
    * Creates intermediate entries for the unassigned driver from OBC intermediate records, one per
    * interval inside each unassigned drive found since the last processed time.
    */
   private void detectUnassignedIntermediateLogNeeded()
   {
      List<IDutyStatusDriverLogEntry> unidentifiedDutyStatusList = getUnidentifiedDriverDutyStatusEvents();
      Logger.get().d(LOG_TAG, String.format(Locale.US, "detectUnassignedIntermediateLogNeeded(): " +
            "unidentifiedDutyStatusList size= %1$d", unidentifiedDutyStatusList.size()));

      List<DTDateTime> unassignedIntermediateList =
         getUnassignedIntermediateEventsTimestamps(unidentifiedDutyStatusList);
      Logger.get().d(LOG_TAG, String.format(Locale.US, "detectUnassignedIntermediateLogNeeded(): " +
         "unassignedIntermediateList size= %1$d", unassignedIntermediateList.size()));

      IObc obc = Container.getInstance().resolve(IObcManager.class).get();
      long obcSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
      // Serial 0 means no linked OBC serial; the lower bound is initialized and no entries are
      // created this time.
      if (obcSerialNumber == 0)
      {
         Logger.get().w(LOG_TAG, "detectUnassignedIntermediateLogNeeded(): linked OBC / serial number unavailable; deferring intermediate-log creation");
         if (lastUnassignedIntermediateEventTimeStamp == null)
         {
            lastUnassignedIntermediateEventTimeStamp = DTUtils.getMinDate();
         }
         return;
      }

      for (DTDateTime timeStamp : unassignedIntermediateList)
      {
         try
         {
            // Timestamps for which the OBC has no intermediate record, or no OBC is available, are
            // skipped.
            IntermediateLogObcEntry intermediateLog = obc != null ? obc.getIntermediateLog(timeStamp) : null;
            if (intermediateLog == null)
            {
               continue;
            }

            Logger.get().d(LOG_TAG, String.format("detectUnassignedIntermediateLogNeeded(): getIntermediateLog()= %1$s", intermediateLog));

            // "-999" is the unassigned driver's user id
            IDriverLog driverLog = mDriverLogManager.getLog("-999");
            if (driverLog == null)
            {
               Logger.get().e(LOG_TAG, "detectUnassignedIntermediateLogNeeded(): null driver log");
               // Without an unassigned driver log the remaining timestamps are abandoned for this
               // pass.
               return;
            }

            IDriverLogEntryFactory factory = mContainer.resolve(IDriverLogEntryFactory.class);

            IEngineOnOffDataLogEntry engineOnOffDataLogEntry = getLastReceivedEngineOnDriverLogEntry(intermediateLog.getDateTime(),
                  obcSerialNumber);
            // -1 marks distance and engine hours as unknown when no earlier engine-on entry
            // exists; otherwise both are differences from that entry. Example: odometer 1250.5 at
            // the intermediate point and 1200.0 at engine on gives 50.5.
            float distanceSincePreviousDLE = -1.0f;
            float elapsedEngineHours = -1.0f;
            if (engineOnOffDataLogEntry != null)
            {
               IEldAttributes eldAttributes = engineOnOffDataLogEntry.getEldAttributes();
               distanceSincePreviousDLE = (float) (intermediateLog.getOdometer() - eldAttributes.getOdometerMiles());
               elapsedEngineHours = (float) (intermediateLog.getTotalEngineHours() - eldAttributes.getEngineHours());
            }

            IIntermediateDriverLogEntry intermediateDriverLogEntry =
               factory.createIntermediateDriverLogEntry(timeStamp, "-999", 1,
                     intermediateLog.getLatitude(), intermediateLog.getLongitude(), intermediateLog.getOdometer(),
                     intermediateLog.getTotalEngineHours(), elapsedEngineHours, distanceSincePreviousDLE, driverLog);
            // Entries that support record sequences take the next sequence number before being
            // added.
            if (intermediateDriverLogEntry instanceof IRecordSequenceEdit)
            {
               ((IRecordSequenceEdit)intermediateDriverLogEntry).nextRecordSequence();
            }

            boolean addActiveDriverChangeEvent = false;
            // Add mode 6 is used for timestamps after the last processed time, otherwise 7; on a
            // pass where the lower bound is still null, every entry is added with 7.
            if (lastUnassignedIntermediateEventTimeStamp != null)
            {
               addActiveDriverChangeEvent = timeStamp.isGreater(lastUnassignedIntermediateEventTimeStamp);
            }

            if (intermediateDriverLogEntry != null)
            {
               Logger.get().d(LOG_TAG, String.format("detectUnassignedIntermediateLogNeeded(): " +
                  "intermediateDriverLogEntry = %1$s", intermediateDriverLogEntry.toFullString()));
            }

            // One failing timestamp is logged by the catch below and does not stop the remaining
            // ones.
            driverLog.addDriverLogEntry(intermediateDriverLogEntry,
               ((addActiveDriverChangeEvent) ? 6 : 7));
         }
         catch (Exception ex)
         {
            Logger.get().e(LOG_TAG, "detectUnassignedIntermediateLogNeeded(): " +
               "unexpected exception processing intermediateLogTimestamp=" +
               timeStamp, ex);
         }
      }

      // Leaves a non-null lower bound after the first pass, so later queries start one second
      // after the minimum date.
      if (lastUnassignedIntermediateEventTimeStamp == null)
      {
         lastUnassignedIntermediateEventTimeStamp = DTUtils.getMinDate();
      }
   }


   /**
    * Pairs each status 2 event with the event directly after it and, when that one is status 3,
    * lists one timestamp per interval after the drive start up to the interval holding the status
    * 3 event. Example with interval 60: drive at 08:00 and status 3 at 10:30 give 09:00 and 10:00;
    * status 3 at 08:45 gives none; status 3 at exactly 10:00 gives only 09:00.
    */
   private List<DTDateTime> getUnassignedIntermediateEventsTimestamps(List<IDutyStatusDriverLogEntry>
      unidentifiedDutyStatusList)
   {
      Logger.get().d(LOG_TAG, "getUnassignedIntermediateEventsTimestamps(): start processing");

      Logger.get().d(LOG_TAG, String.format(Locale.US, "getUnassignedIntermediateEventsTimestamps(): mIntermediateLogCreationInterval = %1$d", mIntermediateLogCreationInterval));

      List<DTDateTime> unassignedIntermediateList = new ArrayList<>();
      // Fewer than two events cannot form a drive/status-3 pair.
      if (unidentifiedDutyStatusList.size() < 2)
      {
         return unassignedIntermediateList;
      }

      int lastIndex = unidentifiedDutyStatusList.size() - 1;
      for (int startDutyStatusEventIndex = 0; startDutyStatusEventIndex < lastIndex; startDutyStatusEventIndex++)
      {
         IDutyStatusDriverLogEntry unassignedDutyStatusDriverLogEntry1 =
            unidentifiedDutyStatusList.get(startDutyStatusEventIndex);
         // Only a status 2 event can open a pair; a status 2 followed by any status other than 3
         // produces nothing.
         if (unassignedDutyStatusDriverLogEntry1.getDutyStatus() != 2)
         {
            continue;
         }

         DTDateTime dutyStatusEvent1TimeStamp = unassignedDutyStatusDriverLogEntry1.getTimestamp();
         if (dutyStatusEvent1TimeStamp == null)
         {
            continue;
         }

         // the first intermediate timestamp is one interval after the driving event
         DTDateTime intermediateTimeStamp =
            dutyStatusEvent1TimeStamp.getDateOffsetByMinutes(mIntermediateLogCreationInterval);

         int endDutyStatusEventIndex = startDutyStatusEventIndex + 1;
         if (endDutyStatusEventIndex >= unidentifiedDutyStatusList.size())
         {
            continue;
         }

         IDutyStatusDriverLogEntry unassignedDutyStatusDriverLogEntry2 =
            unidentifiedDutyStatusList.get(endDutyStatusEventIndex);
         if (unassignedDutyStatusDriverLogEntry2.getDutyStatus() != 3)
         {
            continue;
         }

         DTDateTime dutyStatusEvent2TimeStamp = unassignedDutyStatusDriverLogEntry2.getTimestamp();
         // A status 3 inside the first interval, bounds inclusive, means the drive ended before
         // any intermediate time.
         if (dutyStatusEvent2TimeStamp == null
            || dutyStatusEvent2TimeStamp.isBetweenPeriodInclusive(dutyStatusEvent1TimeStamp, intermediateTimeStamp))
         {
            continue;
         }

         unassignedIntermediateList.add(intermediateTimeStamp);

         // add one timestamp per interval until the interval containing the following event is reached
         boolean recurseThroughIntervals = true;
         while (recurseThroughIntervals)
         {
            DTDateTime nextIntermediateTimeStamp =
               intermediateTimeStamp.getDateOffsetByMinutes(mIntermediateLogCreationInterval);
            // The loop stops at the interval whose inclusive bounds hold the status 3 time, so no
            // timestamp after that event is listed.
            if (dutyStatusEvent2TimeStamp.isBetweenPeriodInclusive(intermediateTimeStamp, nextIntermediateTimeStamp))
            {
               recurseThroughIntervals = false;
            }
            else
            {
               unassignedIntermediateList.add(nextIntermediateTimeStamp);
            }
            intermediateTimeStamp = nextIntermediateTimeStamp;
         }
      }

      Logger.get().d(LOG_TAG, String.format(Locale.US,
         "getUnassignedIntermediateEventsTimestamps(): unassignedIntermediateList size= %1$d",
         unassignedIntermediateList.size()));
      return unassignedIntermediateList;
   }


   /**
    * Reads unassigned (-999) duty-status entries (type 41) from one second after the last
    * processed time, or all of them when it is null; the caller pairs them in the returned order.
    */
   private List<IDutyStatusDriverLogEntry> getUnidentifiedDriverDutyStatusEvents()
   {
      List<IDutyStatusDriverLogEntry> unidentifiedDutyStatusList = new ArrayList<IDutyStatusDriverLogEntry>();

      Integer[] typeArray = {41};
      Logger.get().d(LOG_TAG, String.format("getUnidentifiedDriverDutyStatusEvents(): " +
         "DB Query: startDateTime = %1$s; endDateTime = null", lastUnassignedIntermediateEventTimeStamp));

      DTDateTime periodStartTimestamp = lastUnassignedIntermediateEventTimeStamp == null ? null : lastUnassignedIntermediateEventTimeStamp.getDateOffsetBySeconds(1L);
      List<IDriverLogEntry> unassignedDutyStatusEvents = mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(typeArray,
         periodStartTimestamp, null, "-999", -1, true);
      for (IDriverLogEntry abstractDriverLogEntry : unassignedDutyStatusEvents)
      {
         IDutyStatusDriverLogEntry driverLogEntry = (IDutyStatusDriverLogEntry) abstractDriverLogEntry;
         unidentifiedDutyStatusList.add(driverLogEntry);

         int dutyStatus = driverLogEntry.getDutyStatus();
         DTDateTime timestamp = abstractDriverLogEntry.getTimestamp();
         Logger.get().d(LOG_TAG, String.format("getUnidentifiedDriverDutyStatusEvents(): "
            + "duty status= %1$s; timestamp= %2$s; event content= %3$s", dutyStatus, timestamp,
            abstractDriverLogEntry));
      }

      return unidentifiedDutyStatusList;
   }


    /**
     * Shows the On Duty prompt once the armed trigger time has passed while the current status is
     * Drive, and handles a prompt left unanswered for 60 seconds.
     */
    private void detectPromptDriverForDutyStatus() {
        // Prompt driver to change duty status
        if (mPromptDriverForDutyStatusTriggerTimeUtc != null
                && DTDateTime.now().isGreater(mPromptDriverForDutyStatusTriggerTimeUtc)
                && mHosApplication.isCurrentDutyStatusDrive()) {
            // An exempt driver is not prompted; switch from Drive to On automatically instead.
            final Driver driver = mLoginApplication.getDriver();
            // An ELD-exempt driver is switched silently; the trigger is cleared only when the
            // switch really happens, and a pairing stop re-arms it instead.
            if (driver != null && driver.isEldExempt()) {
                if (!deferSilentSwitchIfPairingStopProtectsLiveDrive()) {
                    switchFromDriveToOn();
                    mPromptDriverForDutyStatusTriggerTimeUtc = null;
                }
                // else: the countdown was re-armed instead of switching.
            } else if (!mWasDriverPromptForDutyStatusShown) {
                // Reached once per armed trigger, because the shown flag is reset whenever a new
                // trigger time is stored.
                IgnitionGlobals.setDriverPromptForDutyStatusDisplayAllowed(true);

                // In integration mode the prompt is requested through a pub/sub event; otherwise
                // the app is brought to the front and the prompt shows on the current view.
                if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
                    mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.HOS_SHOW_AUTOMATIC_DUTY_STATUS_CHANGE_PROMPT", 3));
                } else {
                    setFirstAutoOnDutyPrompted(false);
                    GeoFenceHandler.getInstance().checkForYardMovePromptNeedsDismiss();
                    mAppViewHandler.bringApplicationToFront();
                    mAppViewHandler.postToCurrentView(appView -> mHosUi.showDriverPromptForDutyStatus(appView.getContext(), Activity.RESULT_OK));
                }

                // Monitoring starts in both cases, so the 60-second timeout below applies to
                // either prompt.
                startChangeToOnDutyMonitoring();

                mWasDriverPromptForDutyStatusShown = true;
            }
        }

        // mNotificationStartTime is cleared by endChangeToOnDutyMonitoring, so this timeout fires
        // once per prompt.
        if (mNotificationStartTime != null) {
            final DTTimeSpan timeSpan = new DTTimeSpan(mNotificationStartTime);

            if (timeSpan.getTotalSeconds() >= 60) {
                Logger.get().i(LOG_TAG,
                        String.format(Locale.US,
                                "detectPromptDriverForDutyStatus(): prompt timed out (mNotificationStartTime=%1$s); checking for later driving events",
                                mNotificationStartTime));

                endChangeToOnDutyMonitoring();

                // Check for continued driving, from 6 minutes after the arming stop time when one is set.
                final DTDateTime armingStopTime = mPromptDriverForDutyStatusArmingStopTimeUtc;
                // Example: arming stop at 10:00 gives a reference time of 10:06:00; without an
                // arming stop the reference time is now.
                final DTDateTime delayedEventArmingTime = armingStopTime != null
                        ? armingStopTime.getDateOffsetBySeconds(360)
                        : DTDateTime.now();
                // Waits in the background for later driving before deciding between cancelling the
                // prompt and switching to On Duty backdated to the reference time.
                checkForFutureAutoDrivingEvent(delayedEventArmingTime);
            }
        }
    }


    /**
     * Listens for the yes, no and driving actions, starts the notification service when allowed,
     * and starts the timeout clock; the receiver is registered even when no notification is shown.
     */
    private void startChangeToOnDutyMonitoring() {
        IntentFilter intentFilter = new IntentFilter("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES");
        intentFilter.addAction("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO");
        intentFilter.addAction("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_DRIVING");

        mLocalBroadcastManager.registerReceiver(mChangeToOnDutyReceiver, intentFilter);

        if (canNotificationBeDisplayed()) {
            Intent intent = getYesNoNotificationServiceIntent();
            intent.putExtra("YesNoNotificationService.KEY_TITLE", mApplicationContext.getString(R.string.hos_prompt_driver_change_status_title));
            intent.putExtra("YesNoNotificationService.KEY_CONTENT", mApplicationContext.getString(R.string.hos_prompt_driver_switch_to_on_duty));
            intent.putExtra("YesNoNotificationService.KEY_YES_ACTION", "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES");
            intent.putExtra("YesNoNotificationService.KEY_NO_ACTION", "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO");
            if (!IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
                // The tap intent that opens the HOS prompt screen is attached only outside
                // integration mode.
                intent.putExtra("YesNoNotificationService.KEY_UI_INTENT", getHosUiIntent());
            }

            ContextCompat.startForegroundService(mApplicationContext, intent);
        }

        // Start of the 60-second timeout checked by detectPromptDriverForDutyStatus.
        mNotificationStartTime = DTDateTime.now();
        mNotificationInitialized = true;
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "startChangeToOnDutyMonitoring(): mNotificationStartTime Initialized withtime : %1$s",
                mNotificationStartTime));
    }


    /**
     * Stops receiving intents sent from 'YesNoNotificationService'
     */
    private void endChangeToOnDutyMonitoring() {
        // Only the first call after startChangeToOnDutyMonitoring does anything, so an answer and
        // a timeout do not unregister twice.
        if (mNotificationInitialized) {
            mLocalBroadcastManager.unregisterReceiver(mChangeToOnDutyReceiver);
            mApplicationContext.stopService(getYesNoNotificationServiceIntent());

            mNotificationStartTime = null;
            mNotificationInitialized = false;

            // Re-enables automatic duty-status handling for both drivers once the prompt ends.
            final DutyStatusHandler dutyStatusHandler = getDutyStatusHandler();
            String driverId = mDriverLog.getDriverId();
            if (driverId != null) {
                dutyStatusHandler.setEnabled(driverId, true);
            }

            if (mLoginApplication.isCoSynchronizeDone()) {
                if (mCoDriverLog != null) {
                    driverId = mCoDriverLog.getDriverId();
                    if (driverId != null) {
                        dutyStatusHandler.setEnabled(driverId, true);
                    }
                }
            }
        }
    }


    @NonNull
    private Intent getYesNoNotificationServiceIntent() {
        return new Intent(mApplicationContext, YesNoNotificationService.class);
    }


    @NonNull
    private PendingIntent getHosUiIntent() {
        return mHosUi.getDriverPromptForDutyStatusIntent(mApplicationContext, Activity.RESULT_OK);
    }


    private boolean canNotificationBeDisplayed() {
        // Notifications should always show on SDK Platforms greater than Pie
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            return true;

        // At Pie and below, there's a hidden diagnostic option to disable the notification
        return HiddenDiagnosticsActivity.isDisplayChangeDutyStatusNotificationAllowed();
    }


    /**
     * The state-change entry is read before switching, because switchFromDriveToOn clears it
     * through clearPromptDriverForDutyStatus.
     */
    private void onYesButtonClicked() {
        //Get Duty state change obc entry required later to create duty status entry
        final IHosStateChangeObcEntry obcEntry = mHosStateChangeInfoHolder.getInfo();

        // Ends the prompt cycle, so later motion changes no longer re-arm the prompt.
        mIsPromptCycleToChangeToOnDuty = false;

        closeHosUiActivity();
        switchFromDriveToOn();

        if (obcEntry != null) {
            // When the new On Duty is the first duty status of the day at the stop time,
            // certification of previous log days is offered.
            final boolean isFirstLogOfDay = HOSApplication.getInstance().isFirstDutyStatusOfDay(
                    true,
                    obcEntry.getDateTime(),
                    3);

            if (isFirstLogOfDay) {
                mAppViewHandler.postToCurrentView(appView -> mHosUi.showCertifyPreviousLogDays(appView.getContext(), Activity.RESULT_OK));
            }
        }
    }


    /**
     * Posts the certify-after-edit screen to the current view; the flag chooses whether an
     * incomplete-certification error dialog may be shown.
     */
    void certifyPendingPreviousLogDays(final boolean showCertifyIncompleteErrorDialog) {
        mAppViewHandler.postToCurrentView(appView -> mHosUi.showCertifyPreviousDayLogsAfterAnEdit(appView.getContext(), IBaseContract.REQUEST_CERTIFY_PREVIOUS_DAY_LOGS, showCertifyIncompleteErrorDialog));
    }


    boolean isCertificationPending() {
        return mCertificationPending;
    }


    public void setCertificationPending(boolean certificationPending) {
        this.mCertificationPending = certificationPending;
    }


    /**
     * Returns the stored list reference as is; callers share it with this class.
     */
    public List<DTDateTime> getNonCertifiedDatesBeforeEdits() {
        return mNonCertifiedDatesBeforeEdits;
    }


    public void setNonCertifiedDatesBeforeEdits(List<DTDateTime> nonCertifiedDatesBeforeEdits) {
        this.mNonCertifiedDatesBeforeEdits = nonCertifiedDatesBeforeEdits;
    }


    public List<DTDateTime> getEditedDates() {
        return mEditedDates;
    }


    public void setEditedDates(List<DTDateTime> newEditedDates) {
        this.mEditedDates = newEditedDates;
    }


    /**
     * Closes the prompt and re-arms it five minutes from now; storing a trigger also clears the
     * arming stop and the shown flag, so the prompt shows again when that time passes.
     */
    private void onNoButtonClicked() {
        closeHosUiActivity();

        setPromptDriverForDutyStatusTriggerTime(DTDateTime.now().getDateOffsetByMinutes(5));
    }


    private void onMotionStarted() {
        closeHosUiActivity();
        // Clears the trigger, the first-prompt flag and the stored state-change entry.
        clearPromptDriverForDutyStatus();

        Logger.get().z(LOG_TAG, "onMotionStarted()");
    }


    private void closeHosUiActivity() {
        // Further prompt displays are blocked first, then the current activity is finished only if
        // it is the driver prompt screen.
        IgnitionGlobals.setDriverPromptForDutyStatusDisplayAllowed(false);

        // It doesn't matter what view we actually have as long as
        // it's the HOS Driver Prompt activity we can finish it.
        final BaseViewModel baseViewModel = Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());
        if (baseViewModel != null) {
            final Class<? extends Activity> currentViewClass = baseViewModel.getViewClass();
            if (currentViewClass != null && mHosUi.isViewClassDriverPromptForDutyStatus(currentViewClass)) {
                baseViewModel.addViewAction(appView -> appView.finishDisplay(Activity.RESULT_CANCELED));
            }
        }
    }


    private void switchFromDriveToOn() {
        // Automatic change to status 3; the entry time is resolved in changeDutyStatus.
        changeDutyStatus(3, true);
    }


    /**
     * Skips the exempt driver's automatic Drive to On switch while a pairing stop protects a live
     * automatic Drive, re-arming the ON Duty prompt instead. Returns {@code true} when the switch
     * must be skipped.
     */
    private boolean deferSilentSwitchIfPairingStopProtectsLiveDrive() {
        if (!isPairingStopProtectingLiveAutomaticDrive()) {
            return false;
        }

        Logger.get().i(LOG_TAG, "deferSilentSwitchIfPairingStopProtectsLiveDrive(): pairing stop still protects a live automatic Drive; re-arming the ON Duty prompt instead of switching");

        // Re-arm the 5-minute countdown.
        setPromptDriverForDutyStatusTriggerTime(DTDateTime.now().getDateOffsetByMinutes(5));
        return true;
    }


    /**
     * True when the stored state-change entry is an ELD entry marked as a pairing stop and the
     * driver's current duty status is status 2 recorded with origin 1.
     */
    private boolean isPairingStopProtectingLiveAutomaticDrive() {
        final IHosStateChangeObcEntry obcEntry = mHosStateChangeInfoHolder.getInfo();
        if (!(obcEntry instanceof HosEldObcEntry) || !UvaReviewDataWorker.isPairingStop((HosEldObcEntry) obcEntry)) {
            return false;
        }

        final IDriverLog driverLog = mDriverLog;
        final IDutyStatusDriverLogEntry currentDutyEntry = driverLog != null ? driverLog.getCurrentDutyStatusDriverLogEntry() : null;
        return currentDutyEntry != null
                && currentDutyEntry.getDutyStatus() == 2
                && currentDutyEntry.getRecordOrigin() == 1;
    }


    /**
     * Manual changes pass automatic=false and let changeDutyStatus pick the entry time.
     */
    public void manualDutyStatusChange(int newDutyStatus) {
        changeDutyStatus(newDutyStatus, false);
    }


    public void manualDutyStatusChange(int newDutyStatus, DTDateTime entryTime) {
        changeDutyStatus(newDutyStatus, false, entryTime);
    }


    /**
     * Entry time: an explicit time wins, then the stored real On Duty prompt time, which is
     * consumed once, then now. Example: after the delayed driving check stores 10:06 and calls
     * onYesButtonClicked, the On Duty entry is stamped 10:06 rather than the call time.
     */
    private void changeDutyStatus(int newDutyStatus, boolean automatic, DTDateTime entryTime) {
        final IHosStateChangeObcEntry obcEntry = mHosStateChangeInfoHolder.getInfo();

        boolean isRealOnDutyDuration = false;

        if (entryTime == null) {
            if (mRealOnDutyPromptChangeTime != null) {
                entryTime = mRealOnDutyPromptChangeTime;
                mRealOnDutyPromptChangeTime = null;
                isRealOnDutyDuration = true;
            } else {
                entryTime = DTDateTime.now();
            }
        }

        // The HOS state comes from the stored state-change entry, or 2 when none is stored; it
        // later decides whether updateDriverSession changes the session.
        final int hosState = obcEntry != null ? (int) obcEntry.getCrrHosState() : 2;
        clearPromptDutyStatus(newDutyStatus, automatic, entryTime, obcEntry, hosState, isRealOnDutyDuration);
    }


    private void changeDutyStatus(int newDutyStatus, boolean automatic) {
        changeDutyStatus(newDutyStatus, automatic, null);
    }


    /**
     * An On Duty change tied to a stored stop entry goes through the duplicate-checked post-drive
     * path; every other change clears the prompt and writes the entry directly.
     */
    private void clearPromptDutyStatus(int newDutyStatus, boolean automatic, final DTDateTime entryTime, final IHosStateChangeObcEntry obcEntry, int hosState, boolean isRealOnDutyDuration) {
        if (newDutyStatus == 3 && obcEntry != null) {
            clearPostDriveOnDutyPromptDutyStatus(newDutyStatus, automatic, entryTime, obcEntry, hosState, isRealOnDutyDuration);
        } else {
            clearPromptDriverForDutyStatus();
            getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, newDutyStatus, entryTime, 0, automatic, obcEntry);
            setDriverAccumulateSeconds(0);
            setCoDriverAccumulateSeconds(0);
            // hosState is handed to updateDriverSession as its type, which decides whether the
            // session's selected status changes.
            updateDriverSession(hosState, newDutyStatus, entryTime);
        }
    }


    /**
     * Takes the duty-status-change lock for up to 3 seconds so the check for an existing
     * post-drive On Duty and the creation do not interleave with another change; on timeout or
     * interrupt it proceeds without the lock.
     */
    private void clearPostDriveOnDutyPromptDutyStatus(final int newDutyStatus,
                                                      final boolean automatic,
                                                      final DTDateTime entryTime,
                                                      final IHosStateChangeObcEntry obcEntry,
                                                      final int hosState,
                                                      final boolean isRealOnDutyDuration) {
        // Serialize the check-then-create below with other duty status changes.
        final HOSApplication hosApplication = mHosApplication;
        final Lock dutyStatusChangeLock = hosApplication != null ? hosApplication.getDutyStatusChangeLock() : null;
        final boolean lockAcquired;
        if (dutyStatusChangeLock != null) {
            boolean acquired = false;
            try {
                // The wait is bounded; on timeout we proceed without the lock.
                acquired = dutyStatusChangeLock.tryLock(3000, TimeUnit.MILLISECONDS);
                if (!acquired) {
                    Logger.get().w(LOG_TAG, "clearPostDriveOnDutyPromptDutyStatus(): timed out acquiring the duty-status-change lock; continuing without lock");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status that catching the exception cleared.
                Thread.currentThread().interrupt();
                Logger.get().e(LOG_TAG, "clearPostDriveOnDutyPromptDutyStatus(): interrupted acquiring the duty-status-change lock; continuing without lock", e);
            }
            lockAcquired = acquired;
        } else {
            lockAcquired = false;
        }
        try {
            clearPostDriveOnDutyPromptDutyStatusLocked(newDutyStatus, automatic, entryTime, obcEntry,
                    hosState, isRealOnDutyDuration);
        } finally {
            // Unlocks only a lock this call actually acquired.
            if (lockAcquired) {
                dutyStatusChangeLock.unlock();
            }
        }
    }


    private void clearPostDriveOnDutyPromptDutyStatusLocked(final int newDutyStatus,
                                                            final boolean automatic,
                                                            final DTDateTime entryTime,
                                                            final IHosStateChangeObcEntry obcEntry,
                                                            final int hosState,
                                                            final boolean isRealOnDutyDuration) {
        // Prompt state is cleared first, so readers see no armed prompt whichever branch follows.
        clearPromptDriverForDutyStatus();

        // Looks for an automatic On Duty already written for this stop; the flag says whether a
        // backdated prompt time may also match an equivalent entry at the stop boundary.
        final IDutyStatusDriverLogEntry existingOnDutyForStop =
                resolvePostDriveOnDutyForStop(obcEntry.getDateTime(), entryTime, isRealOnDutyDuration);

        if (existingOnDutyForStop != null) {
            final DTDateTime existingTimestamp = existingOnDutyForStop.getTimestamp();
            Logger.get().d(LOG_TAG,
                    "clearPostDriveOnDutyPromptDutyStatusLocked(): post-drive On Duty already exists"
                            + " for stop at " + existingTimestamp + "; skipping duplicate creation");
            setDriverAccumulateSeconds(0);
            setCoDriverAccumulateSeconds(0);
            // The session is aligned to the existing entry's time instead of the prompt time, and
            // no second entry is written.
            updateDriverSession(hosState, newDutyStatus, existingTimestamp);
            return;
        }

        getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, newDutyStatus, entryTime, 0, automatic, obcEntry);
        setDriverAccumulateSeconds(0);
        setCoDriverAccumulateSeconds(0);

        updateDriverSession(hosState, newDutyStatus, entryTime);
    }


    /**
     * Automatic switch to status 2; type 1 makes updateDriverSession commit it unless a later
     * non-drive status exists.
     */
    public void switchToDrive(DTDateTime entryTime) {
        getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, 2, entryTime, "", 0, true);
        setDriverAccumulateSeconds(0);
        setCoDriverAccumulateSeconds(0);

        updateDriverSession(1, 2, entryTime);
    }


    public void switchToDriveFromYM(DTDateTime eventTimeStamp, int dutyStatus){
        // Writes an automatic change to the given status with no state-change entry and clears the
        // DSChangeFromYMGF flag when it is set.
        getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, dutyStatus, eventTimeStamp, 0, true, null);

        // Clear DSChangeFromYMGF flag
        if(HOSApplication.getInstance().isDSChangeFromYMGF()){
            HOSApplication.getInstance().setDSChangeFromYMGF(false);
        }
        setDriverAccumulateSeconds(0);
        setCoDriverAccumulateSeconds(0);

        updateDriverSession(1, dutyStatus, eventTimeStamp);
    }


    /**
     * Triggers UI for UVA Review
     */
    private void detectUva() {
        // Decides on each tick whether to present the UVA review: an already prompted source is
        // suppressed, cached data is presented directly, otherwise a background retrieval starts,
        // and in integration mode the retrieval posts an event instead of presenting.
        final BaseViewModel baseViewModel = Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());

        final boolean canShowUvaReview = HOSApplication.getInstance().canShowUvaReview();
        // In-app presentation needs a view model that allows UVA review, the app in the foreground
        // and integration mode not in the foreground.
        final boolean shouldShowUVAReviewOnInAppUI =
                !IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()
                        && baseViewModel != null
                        && baseViewModel.canShowUvaReview()
                        && IgnitionApp.getInstance().isAppInForeground();
        final UvaReviewSource reviewSource = mUvaReviewSource;
        final boolean hasReviewSource = hasReviewSource(reviewSource);
        final int reviewSourceSegmentCount = hasReviewSource ? reviewSource.getSegments().size() : 0;
        final int reviewItemCount = hasReviewSource ? reviewSource.countAllEvents() : 0;

        if (hasReviewSource) {
            final String reviewSourceKey = buildUvaReviewSourceKey(reviewSource);
            Logger.get().z(LOG_TAG, String.format(Locale.US, "detectUva(): reviewSourceSegments=%1$d, reviewItems=%2$d, canShowUvaReview(%3$b), Activity(%4$s)",
                    reviewSourceSegmentCount,
                    reviewItemCount,
                    canShowUvaReview,
                    (baseViewModel == null) ? "null" : mAppViewHandler.getCurrentViewClass().getSimpleName()));
            if (canShowUvaReview) {
                Logger.get().d(LOG_TAG, "detectUva(): calling showUvaReviewConfirm()");
                // A source equal to the prompted one, or covered by it while data is saved, is not
                // shown again.
                if (isUvaReviewSourceAlreadyPrompted(reviewSource, reviewSourceKey)) {
                    Logger.get().d(LOG_TAG, "detectUva(): duplicate UVA review source already prompted; suppressing");
                    return;
                }
                if (shouldShowUVAReviewOnInAppUI) {
                    // Data cached by an earlier retrieval is presented; the source is marked
                    // prompted only if the router accepted the presentation.
                    if (mUvaReviewData != null) {
                        baseViewModel.addViewAction(appView -> {
                            final boolean presented = mUvaReviewRouter.requestPresentation(appView.getActivity());
                            if (presented) {
                                markUvaReviewSourcePrompted(reviewSource, reviewSourceKey);
                            }
                        });
                    } else {
                        // A retrieval starts only when some event in the source still lacks driver
                        // acceptance.
                        if (checkForUnacceptedUva(reviewSource)) {
                            startUvaReviewDataRetrieval(true);
                        }
                    }
                } else if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
                    startUvaReviewDataRetrieval(false);
                }
            }
        }
    }


    /**
     * Builds review data on a new thread from a snapshot of the source, so later changes to the
     * source do not affect the build, then finishes on the main thread.
     */
    private void startUvaReviewDataRetrieval(final boolean presentInView) {
        // A second call while one retrieval is running returns at once.
        final boolean acquired = mIsUvaReviewRetrievalRunning.compareAndSet(false, true);
        if (!acquired) {
            Logger.get().e(LOG_TAG,
                    "startUvaReviewDataRetrieval(): already running, skipping");
            return;
        }

        final int generation = mUvaRetrievalGeneration.incrementAndGet();
        final UvaReviewSource currentSource = mUvaReviewSource;
        final UvaReviewSource reviewSource = currentSource != null
                ? currentSource.snapshot()
                : null;
        // The source was cleared before start; the flag is released here because no thread will
        // release it.
        if (reviewSource == null) {
            Logger.get().d(LOG_TAG,
                    "startUvaReviewDataRetrieval(): source cleared before retrieval started; aborting");
            mIsUvaReviewRetrievalRunning.set(false);
            return;
        }

        new Thread(() -> {
            try {
                final IUvaReviewData reviewData =
                        UvaReviewDataWorker.getInstance().buildReviewDataFromSource(reviewSource);
                final List<IUvaReview> uvaReviews = reviewData.getUvaReviews();

                final UvaReviewDataResolver resolver = new UvaReviewDataResolver(
                        mApplicationContext, true, uvaReviews);
                // May auto-save rejected long UVAs; when it does, the manual review route below is
                // skipped.
                final boolean isFinalUvaSaveFlow =
                        processUvaReviewsToAutoSave(uvaReviews, resolver);

                mMainThreadHandler.post(() -> {
                    try {
                        // Results from a retrieval invalidated by clearUvaReviewState or by a
                        // newer start are dropped.
                        if (generation != mUvaRetrievalGeneration.get()) {
                            Logger.get().w(LOG_TAG,
                                    "startUvaReviewDataRetrieval(): stale generation, discarding");
                            return;
                        }
                        if (!hasReviewSource(mUvaReviewSource)
                                || !HOSApplication.getInstance().canShowUvaReview()) {
                            Logger.get().w(LOG_TAG,
                                    "startUvaReviewDataRetrieval(): conditions no longer met after build");
                            return;
                        }

                        final BaseViewModel<IBaseContract.View> model =
                                Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());
                        // If the view can no longer show the review, the built data is cached and
                        // detectUva presents it on a later tick.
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
                        // Released only after the main-thread decision, so a new retrieval cannot
                        // overlap this one.
                        mIsUvaReviewRetrievalRunning.set(false);
                    }
                });
            } catch (Exception e) {
                Logger.get().e(LOG_TAG,
                        "startUvaReviewDataRetrieval(): error building review data", e);
                // On a build error the flag is also released on the main thread, keeping every
                // release on one thread.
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
        // Rejection always runs first; auto-save happens only when final save is enabled and at
        // least one long UVA was rejected, otherwise the data goes to manual review.
        final boolean wasLongUvaRejected = resolver.rejectLongUvas(uvaReviews);
        Logger.get().d(LOG_TAG,
                String.format(Locale.getDefault(),
                        "detectUva(): uvaReviews size=%d, wasLongUvaRejected=%b",
                        uvaReviews.size(), wasLongUvaRejected));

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

        // The data is stored before presenting, so detectUva and getUvaReviewData see it. Source
        // and key are captured now, so the prompted marker matches what was routed even if the
        // source changes before the view action runs.
        mUvaReviewData = reviewData;
        final UvaReviewSource promptedSource = mUvaReviewSource;
        final String promptedSourceKey = buildUvaReviewSourceKey(promptedSource);

        if (presentInView) {
            model.addViewAction(view -> {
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
            // Without a view the source is marked prompted at once and the review count is posted
            // as an event for another screen to handle.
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
        // Unlike hasPendingUvaReview, this also counts an active workflow and a running retrieval,
        // and counts cached data even with no reviews.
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
        // An exact key match counts as prompted. With a different key, coverage by the prompted
        // windows only counts while UVA data is marked saved, so unsaved data can be prompted
        // again.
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
        final List<UvaReviewSourceSegmentWindow> promptedSegmentWindows =
                mPromptedUvaReviewSegmentWindows;
        // No prompted windows, or any current segment without a window, means not covered.
        if (promptedSegmentWindows == null
                || promptedSegmentWindows.isEmpty()) {
            return false;
        }
        List<UvaReviewSourceSegmentWindow> currentSegmentWindows =
                buildSegmentWindowsFromReviewSource(source);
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
        // Each segment becomes start bucket:stop bucket:duration bucket:start state:stop state,
        // with 10-second buckets. Example: start 1700000012345 ms and stop 1700000372000 ms with
        // states 2 and 1 give 170000001:170000037:35:2:1. Segment keys are sorted as strings and
        // joined with commas, so segment order does not change the key; if any segment lacks a
        // window the key falls back to sorted event numbers.
        if (!hasReviewSource(source)) {
            return null;
        }
        List<UvaReviewSource.ReviewSegment> reviewSegments = source.getSegments();
        if (reviewSegments.isEmpty()) {
            return buildUvaReviewEventNumberSourceKey(source);
        }
        List<String> segmentSourceKeys = new ArrayList<>();
        for (UvaReviewSource.ReviewSegment reviewSegment : reviewSegments) {
            String segmentSourceKey = buildUvaReviewSegmentSourceKey(reviewSegment);
            if (segmentSourceKey == null) {
                return buildUvaReviewEventNumberSourceKey(source);
            }
            segmentSourceKeys.add(segmentSourceKey);
        }
        if (segmentSourceKeys.isEmpty()) {
            return buildUvaReviewEventNumberSourceKey(source);
        }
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
        // One segment without a window empties the whole result, so coverage treats the source as
        // unknown rather than partly covered.
        if (!hasReviewSource(source)) {
            return Collections.emptyList();
        }
        final List<UvaReviewSource.ReviewSegment> reviewSegments = source.getSegments();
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
        // Uses the segment's logical start and stop entries; their current HOS states become part
        // of the window.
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
        // Integer division: 1700000012345 / 10000 = 170000001, so times within the same 10-second
        // bucket give the same key part.
        return time / 10000L;
    }


    /**
     * builds a stable source key from the event numbers of the source
     *
     * @param source copied UVA source snapshot
     * @return sorted event-number source key, or null when no event number is available
     */
    private String buildUvaReviewEventNumberSourceKey(final UvaReviewSource source) {
        // Fallback key built from event numbers. Example: events 42, 7 and 19 give 7,19,42, sorted
        // numerically on the Long values; null events are skipped.
        if (source == null) {
            return null;
        }
        List<HosEldObcEntry> sourceEvents = source.toAllEvents();
        if (sourceEvents == null || sourceEvents.isEmpty()) {
            return null;
        }
        List<Long> eventNumbers = new ArrayList<>();
        for (HosEldObcEntry sourceEvent : sourceEvents) {
            if (sourceEvent != null) {
                eventNumbers.add(sourceEvent.getEventNumber());
            }
        }
        if (eventNumbers.isEmpty()) {
            return null;
        }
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
        // A null key leaves the previous key in place, while the windows are always replaced and
        // become null when none can be built.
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
        // Nothing to release when no source was marked prompted; otherwise key, windows and cached
        // data are dropped so detectUva builds and prompts again.
        if (mPromptedUvaReviewSourceKey == null) {
            return;
        }

        Logger.get().d(LOG_TAG,
                "releasePromptedUvaReviewSourceForRetry(): UVA review flow was interrupted; " +
                        "allowing current source to prompt again");
        mPromptedUvaReviewSourceKey = null;
        mPromptedUvaReviewSegmentWindows = null;
        mUvaReviewData = null;
    }


    /**
     * Refreshes session and log references on every tick, adds the tick count, and seeds
     * duty-status state the first time a driver log is available.
     */
    private void getEventAndSession(int tick) {
        mDriverSession = mLoginApplication.getDriverSession();
        mDriverLog = mDriverLogManager.getDriverLog();
        mTick += tick;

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
        // Copies each driver's current duty-status entry into the session as selected status, time
        // and auto flag, then registers the driver's status with the handler (0 when none). The
        // hydrated flag is set only when a driver log exists.
        IDutyStatusDriverLogEntry driverDutyStatusEntry = null;
        IDutyStatusDriverLogEntry coDriverDutyStatusEntry = null;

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

        getDutyStatusHandler().registerCurrentDS(
            driverDutyStatusEntry != null ? driverDutyStatusEntry.getDutyStatus() : 0);
    }


    /**
     * Runs one processing pass under mApplicationLock. When the lock cannot be taken within 250 ms
     * the pass is skipped, and its tick count is not added either.
     */
    public void tick(int tick) {
        if (!waitForLock()) {
            return;
        }

        // The lock is held from here, so the finally block always has a lock to release.
        try {
            PerformanceTimer timer = new PerformanceTimer();
            timer.start();
            getEventAndSession(tick);

            // Only the session refresh runs when nobody is logged in or no driver log exists.
            if (mLoginApplication.isLogin() && mDriverLog != null) {
                // Opens the UVA acknowledgement batch before state-change events are drained, so
                // handled UVA entries can be queued into it.
                ensurePendingHosscUvaBatchInitialized();

                // Process all queued HOSSC events to ensure each valid HOSSC event is processed.
                int hsscEventsProcessed = 0;
                // Drains every queued state-change event in arrival order within this tick.
                for (HosStateChangeEntryReceived entry = mHosscReceivedEventQueue.poll();
                     entry != null;
                     entry = mHosscReceivedEventQueue.poll()) {

                    processHosStateChange(entry.getHosStateChangObcEntry());
                    hsscEventsProcessed++;
                }
                // Persists the batch collected above; on failure it stays open and the next tick
                // adds to it.
                flushPendingHosscUvaAcks();

                if (hsscEventsProcessed > 1) {
                    String msg = String.format(Locale.US,"tick(): Processed %d HOSSC Events", hsscEventsProcessed);
                    Logger.get().z(LOG_TAG, msg);
                }

                // Process all queued VMSC events before calculateContinuousOffTime()
                mVehicleMotionStateChangedProcessor.drain(this::processVehicleMotionStateChangedEvent);

                // Motion events were drained just above, before the timer start, so the prompt
                // state they change is current for the steps below.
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

                // Starts the minute accumulation timer on the first call only.
                calculateContinuousOffTime();

                detectDutyStatusHandler();

                detectIntermediateLogNeeded(mDriverLog, mCoDriverLog);

                // Runs after the duty status handler and this tick's state-change events, so the
                // prompt check sees their results.
                detectPromptDriverForDutyStatus();

                detectUva();

                // detectCalculation() runs after all change detections are done
                detectCalculation();

                // The OBC check is skipped once a forced logout has started.
                if (!mLoginApplication.hasInitiatedForceLogout()) {
                    checkDrivingWithNoObc();
                }


                // Logs the pass duration only when it took more than one second.
                if (timer.getElapsedTimeAtThisPointFromStart() > 1.0) {
                    String msg = String.format(Locale.US,
                            "tick(): Total processing time: %1$.6f seconds",
                            timer.getElapsedTimeAtThisPointFromStart());
                    Logger.get().z(LOG_TAG, msg);
                }
            }
        } finally {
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
        // Keeps only events whose previous HOS state is not 0, in their original order.
        List<HosEldObcEntry> ret = new ArrayList<HosEldObcEntry>();
        for (HosEldObcEntry entry : events) {
            if (entry.getPrevHosState() != 0) {
                ret.add(entry);
            }
        }
        return ret;
    }

    
    /*
     * Checks for an automatic driving duty status that was not created by the currently linked OBC.
     *
     * If the driver is logged in, ELD-logged-in now and was associated and ELD-logged-in when the
     * driving status started, the driving status is changed to a manual drive and the On Duty
     * prompt is re-armed.
     */
    private void checkDrivingWithNoObc()
    {   
        // Re-stamps an automatic status 2 that did not come from the linked OBC, or any automatic
        // status 2 when the linked serial is 0, as a manual one, and only when every check below
        // passes.
        IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
        // Serial number of the linked OBC.
        long linkedSerialNo = VehicleApplication.getLinkedObc().getSerialNoLong();
            
        if ((null != dutyStatusDriverLogEntry)
            // Verify if the driver is driving with auto assigned duty status.
            && (2 == dutyStatusDriverLogEntry.getDutyStatus())
            && dutyStatusDriverLogEntry.isAutoChanged() 
            // Verify if this driving duty status event is not assigned by the linked OBC automatically.
            && ((0 == linkedSerialNo)
                || (linkedSerialNo != dutyStatusDriverLogEntry.getSerialNumber()))
            )
        {
            // Find the last login/logout event.
            IDriverLogEntry driverLogEntry = mDriverLog.getLastDriverLogEntry(40);
            // Type 40 is the login/logout entry; action 1 is treated as logged in.
            if (null != driverLogEntry)
            {
                ILoginLogoutDriverLogEntry loginLogoutDriverLogEntry = (ILoginLogoutDriverLogEntry) driverLogEntry;
            
                // Verify if this impacted driver is currently logged in.
                if (1 == loginLogoutDriverLogEntry.getAction())
                {
                    DTDateTime currentTime = DTDateTime.now();
                    // The driver must be ELD-logged-in at the current time.
                    if (!mDriverLog.isDriverEldLoggedIn(currentTime))
                    {
                        Logger.get().d(LOG_TAG, "checkDrivingWithNoObc(): skipped re-stamp; "
                                + String.format(Locale.US,
                                        "currentEldLoggedIn=false, originSerial=%1$d",
                                        dutyStatusDriverLogEntry.getSerialNumber()));
                        return;
                    }

                    // Time at which the driving duty status started.
                    DTDateTime originEventUtc = dutyStatusDriverLogEntry.getTimestamp();

                    // Verify that the vehicle of the driving event was associated at that time.
                    boolean originAssociated = hasActiveAssociationForSerialAtTime(
                            mDriverLog, originEventUtc, dutyStatusDriverLogEntry.getSerialNumber());
                    // The association check accepts an association of this serial in force at the
                    // drive start or one minute later.
                    if (!originAssociated)
                    {
                        Logger.get().d(LOG_TAG, "checkDrivingWithNoObc(): skipped re-stamp; "
                                + String.format(Locale.US,
                                        "currentEldLoggedIn=true, originAssociated=%1$b, originSerial=%2$d",
                                        originAssociated, dutyStatusDriverLogEntry.getSerialNumber()));
                        return;
                    }

                    // Verify that the driver was ELD-logged-in when the driving event occurred.
                    boolean originEldLoggedIn = mDriverLog.isDriverEldLoggedIn(originEventUtc);
                    if (!originEldLoggedIn)
                    {
                        Logger.get().d(LOG_TAG, "checkDrivingWithNoObc(): skipped re-stamp; "
                                + String.format(Locale.US,
                                        "currentEldLoggedIn=true, originAssociated=true, originEldLoggedIn=%1$b, originSerial=%2$d",
                                        originEldLoggedIn, dutyStatusDriverLogEntry.getSerialNumber()));
                        return;
                    }
                    
                    DTDateTime loginEventTime = loginLogoutDriverLogEntry.getTimestamp();
                    // Example: login at 09:00 gives 09:05; checked at 09:03 the new entry is
                    // stamped 09:00 (the login time), checked at 09:10 it is stamped 09:10.
                    DTDateTime loginTimeAdditive = (null != loginEventTime) ? loginEventTime.getDateOffsetByMinutes(5) : null;
                    
                    // If the current time is later than the login time + 5 minutes, or there is no login time,
                    // use the current time as the event time; otherwise use the login time.
                    DTDateTime autoChangedEventTime = ((null == loginTimeAdditive) || currentTime.isGreater(loginTimeAdditive))
                                                    ? currentTime : loginEventTime;
                    
                    // Written as a manual change (automatic=false) with no state-change entry,
                    // then a fresh prompt is armed five minutes after its time.
                    getDutyStatusHandler().changeDutyStatusEvent(mDriverLog, 2, autoChangedEventTime, 0, false, null);
                    // Clear pending OnDuty prompt state.
                    clearPromptDriverForDutyStatus();
                    // Arm a new On Duty prompt for the manual drive.
                    triggerManualDriveDSChangeToOnDutyPrompt(autoChangedEventTime);
                    Logger.get().v(LOG_TAG, "checkDrivingWithNoObc(): autoSelectDutyStatus to MANUAL DRIVE");
                }
            }
        }
    }

    
    /**
     * Tells the driver from the co-driver by comparing the sender with the two calculators; an
     * unknown sender does nothing.
     */
    @Override
    public void onNewBigResetEvent(HOSCalc hosCalc, DTDateTime timeGenerated) 
    {
        // big reset
        IDriverLog driverLog = null;       
        DriverSession driverSession = null;
        if (hosCalc == mHosCalc) 
        {
            
            driverLog = mDriverLog;
            driverSession = mDriverSession;            
         
        } 
        else if (hosCalc == mCoHosCalc) 
        {
            
            driverLog = mCoDriverLog;
            driverSession = mCoDriverSession;
           
        }
        
        if (null != driverLog && null != driverSession)
        {
            // With automatic big reset selection a remark of type 4 is written at the reset time;
            // otherwise only the first detected time is kept on the session for manual handling.
            if (Config.getInstance().getHosModule(driverLog.getDriverId()).getAutoBigResetSelection()) 
            {
                mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                        driverLog, 
                        timeGenerated,
                        4, 
                        "");
            } 
            else 
            {
                if (null == driverSession.getManualBigResetTime())
                {
                    driverSession.setManualBigResetTime(timeGenerated);                 
                }
            }

            // Detect a new active start of day.
            mHosApplication.detectNewActiveStartOfDay(driverSession);
        }
    }

        
    
    /**
     * Tries to acquire mutex
     */
    public boolean waitForLock()
    {
        // Returns true when the lock was taken within 250 ms, and the caller must then release
        // mApplicationLock. An interrupt while waiting returns false, and the thread's interrupt
        // status stays cleared as tryLock leaves it.
        boolean gotLock = false;
        
        try 
        {
            gotLock=mApplicationLock.tryLock(250, TimeUnit.MILLISECONDS);
        } 
        catch (InterruptedException e1) 
        {
            gotLock=false;
        } 
        
        return gotLock;
    }


    /**
     * Writes a remark of type 10 for a Canadian deferral cancellation reported by a calculator.
     * Mapping: violation 11 → 112, 12 → 113, 13 → 110, 14 → 111, each with its string resource.
     * The driver's remark is gated by isViolationCreationAllowed(); the co-driver's has no such
     * check.
     */
    @Override
    public void onCanadianDeferralViolation(HOSCalc hosCalc, DTDateTime timeGenerated, int violationType) 
    {
        IDriverLog driverLog = null;
        
        int deferralType = 0;
        String description = "";
        int assocCode = -1;
        
        if (hosCalc == mHosCalc) 
        {          
            // check if violation creation is allowed regards the current state of EM
            if (isViolationCreationAllowed())
            {
                driverLog = mDriverLog; 
            }
        } 
        else if (hosCalc == mCoHosCalc) 
        {
            driverLog = mCoDriverLog;
        }

        if (null != driverLog)
        {              
            switch (violationType) 
            {
                case 11:
                    deferralType = 112;
                    assocCode = R.string.hos_violation_name_can_deferral_cancel_day2_total_drive;
                    break;
                case 12:
                    deferralType = 113;
                    assocCode = R.string.hos_violation_name_can_deferral_cancel_day2_total_offduty;
                    break;
                case 13:
                    deferralType = 110;
                    assocCode = R.string.hos_violation_name_can_deferral_cancel_day1_offduty;
                    break;
                case 14:
                    deferralType = 111;
                    assocCode = R.string.hos_violation_name_can_deferral_cancel_day2_offduty;
                    break;
                default:
                    break;
            }
            
            // Unknown violation types leave assocCode at -1, so the remark is still created with
            // deferral type 0 and an empty description.
            if (assocCode >= 0)
            {
                description = mApplicationContext.getString(assocCode);
            }
            
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                    driverLog, 
                    timeGenerated,
                    10, 
                    deferralType,
                    description);
        }
    }


    /*
     * Indicates that the HOS Calc has registered a shift reset event
     */
    @Override
    public void onShiftResetEvent(HOSCalc hosCalc, DTDateTime timeGenerated)
    {
        // Raises the flag for the calculator that reported the reset; detectCalculation resets it
        // before each calculation and copies it afterwards.
        if (mHosCalc == hosCalc)
        {
            mDriverShiftResetFired = true;
        }
        else if (mCoHosCalc == hosCalc)
        {
            mCoDriverShiftResetFired = true;
        }
      
        Logger.get().z(LOG_TAG, String.format("onShiftResetEvent(): shiftResetTime=%1$s", timeGenerated.toString()));
    }

    
    @Override
    public int getSelectedDutyStatus()
    {
        // Reads the primary driver's session only.
        return mDriverSession.getSelectedDutyStatus();
    }




    @Override
    public DTDateTime getLastDSChangeTimestamp() 
    {
        return mDriverSession.getDutyStatusChangeTime();
    }

    
    
    /**
     * Ignored when the chosen session is null.
     */
    public void setDriverTimeOffset(int offsetMilliSec, boolean isDriver)
    {
        if (isDriver)
        {
            if (null != mDriverSession)
            {
                mDriverSession.setTimeOffset(offsetMilliSec);
            }
        }
        else
        {
            if (null != mCoDriverSession)
            {
                mCoDriverSession.setTimeOffset(offsetMilliSec);
            }
        }
    }

    
    public long getTick()
    {
        return mTick;
    }

    
    /**
     * The co-driver's selection is written only after co-driver synchronization and with a session
     * present.
     */
    public void selectDutyStatus(int selectedDS, DTDateTime selectedDateTime, boolean autoSelected, boolean isDriver) 
    {
        if (isDriver)
        {
            mDriverSession.setSelectedDutyStatus(selectedDS, selectedDateTime, autoSelected);
        }
        else
        {
            if (mLoginApplication.isCoSynchronizeDone())
            {
                if (null != mCoDriverSession)
                {
                    mCoDriverSession.setSelectedDutyStatus(selectedDS, selectedDateTime, autoSelected);
                }
            }

        }
    }

    
    public void recalculateHosAsap()
    {
        // Sets the last calculation tick to -6, so the next check sees at least 6 for any
        // non-negative tick count; e.g. mTick 100 gives 100 - (-6) = 106.
        mLastHosRecalculationTick = -6L;
    }


    /**
     * Replaces the driver's calculator with one for the current rule and moves this listener to
     * it, so callbacks from the old calculator no longer reach this class. A null rule or an
     * exception keeps the previous calculator.
     */
    private void initDriverCurrentHosRules() {
        try {
            IHosRule hosRule = mHosApplication.getDriverHosRule();
            
            if(hosRule != null) {
                if (mHosCalc != null)
                {
                    mHosCalc.removeHOSCalcEvents(this);
                }
                
                // Create HOS Calc. calculator
                mHosCalc = new HOSCalc(hosRule);      
                
                mHosCalc.addHOSCalcEvents(this);
            }
        }
        catch(Exception e){
            Logger.get().e(LOG_TAG, "initDriverCurrentHosRules(): Exception", e);
        }
    }

    
    /**
     * Same replacement for the co-driver's calculator.
     */
    private void initCoDriverCurrentHosRules() 
    {
        try {
            IHosRule hosRule = mHosApplication.getCoDriverHosRule();
            
            if(hosRule != null) {
                if (mCoHosCalc != null)
                {
                    mCoHosCalc.removeHOSCalcEvents(this);
                }
                mCoHosCalc = new HOSCalc(hosRule);                       
                mCoHosCalc.addHOSCalcEvents(this);
            }
        }
        catch(Exception e){
            Logger.get().e(LOG_TAG, "initCoDriverCurrentHosRules(): Exception", e);
        }
    }

    
    /**
     * Applies to the driver only, and only while a driver log exists.
     */
    @Override
    public void autoSelectDutyStatus(int newDutyStatus, DTDateTime autoChangeEventTime, boolean autoSelected) 
    {
        if (null != mDriverLog)
        {
            selectDutyStatus(newDutyStatus, autoChangeEventTime, autoSelected, true);
        }
    }

    
    /**
     * Ends the oilfield wait with an entry tied to the state-change entry when the driver's last
     * HOS result shows it on.
     */
    private void checkOilfieldAutoEnd(IHosStateChangeObcEntry obcEntry)
    {
        //if oilfield wait switched on, we should finish oilfield entry
        if (null != obcEntry)
        {
            if (null != mDriverSession && null != mDriverSession.getLastHOSResults() && mDriverSession.getLastHOSResults().isOilfieldWaitOn()) 
            {
                mDriverLogUtils.createOilfieldDriverLogEntry(
                    mDriverLog,
                    3,
                    1, obcEntry);
                
                Logger.get().d(LOG_TAG, "checkOilfieldAutoEnd(): created oilfield end driver log entry");
                
            }
        }
    }

    
    /**
     * Same as checkOilfieldAutoEnd, stamped with the AVL time, for the duty-status correction
     * path.
     */
    private void checkOilfieldAutoEndInAvl(AvlData avlData)
    {
        //if oilfield wait switched on, we should finish oilfield entry
        if (null != avlData)
        {
            if (null != mDriverSession && null != mDriverSession.getLastHOSResults() && mDriverSession.getLastHOSResults().isOilfieldWaitOn()) 
            {
                mDriverLogUtils.createOilfieldDriverLogEntry(
                    mDriverLog, avlData.getDateTime(),
                    3,
                    1);
                
                Logger.get().v(LOG_TAG, "checkOilfieldAutoEndInAvl(): created oilfield driver log entry");
            }
        }
    }

    
    public int getDriverAccumulateSeconds()
    {
        return mDriverAccumulateSeconds;
    }

    
    public void setDriverAccumulateSeconds(int accumulateSeconds)
    {
        mDriverAccumulateSeconds = accumulateSeconds;
    }

    
    public int getCoDriverAccumulateSeconds()
    {
        return mCoDriverAccumulateSeconds;
    }


    private boolean isPromptCycleToChangeToOnDuty()
    {
        return mIsPromptCycleToChangeToOnDuty;
    }

    
    public boolean isFirstAutoOnDutyPrompted()
    {
        return mFirstAutoOnDutyPrompted;
    }

    
    public void setCoDriverAccumulateSeconds(int accumulateSeconds)
    {
        mCoDriverAccumulateSeconds = accumulateSeconds;
    }


    /**
     * Clears prompt-related state for arming the On Duty prompt.
     */
    public void clearPromptDriverForDutyStatus()
    {
        // Clears the first-prompt flag and trigger, both persisted, and the stored state-change
        // entry that onYesButtonClicked and changeDutyStatus read.
        setFirstAutoOnDutyPrompted(false);
        setPromptDriverForDutyStatusTriggerTime(null);
        mHosStateChangeInfoHolder.setStateChangeInfo(null);
    }


    /**
     * Clears prompt state after a duty-status change, unless the change is not
     * newer than the current armed-stop timestamp.
     */
    private void clearPromptDriverForDutyStatusForDutyStatusChange(DTDateTime dutyStatusChangeTime)
    {
        // Keep an armed prompt when the duty status change is not newer than the arming stop.
        DTDateTime armedPromptAnchorTime = mPromptDriverForDutyStatusArmingStopTimeUtc;
        // Example: arming stop 10:00:00; a change at 10:00:00 keeps the prompt, one at 10:00:01
        // clears it. Without an arming stop or a change time the prompt is cleared.
        if (armedPromptAnchorTime != null
            && dutyStatusChangeTime != null
            && !dutyStatusChangeTime.isGreater(armedPromptAnchorTime))
        {
            Logger.get().i(LOG_TAG,
                    String.format(Locale.US,
                            "clearPromptDriverForDutyStatusForDutyStatusChange(): keeping armed ON Duty prompt; duty status change at %1$s is not newer than the arming stop at %2$s",
                            dutyStatusChangeTime.toUniversalString(),
                            armedPromptAnchorTime.toUniversalString()));
            return;
        }

        clearPromptDriverForDutyStatus();
    }


    /**
     * Decides whether a duplicate assigned mobile-disconnected UVA stop is still processed:
     * only when no automatic duty status with the same event number was logged within
     * 360 seconds after the stop.
     */
    private boolean shouldProcessDuplicateAssignedUvaStop(IHosStateChangeObcEntry hosStateChangeObcEntry,
                                                          int crrHosState)
    {
        // Only a duplicate stop (state 2) that is an assigned, mobile-disconnected UVA ELD entry
        // is a candidate.
        if (hosStateChangeObcEntry == null
                || !hosStateChangeObcEntry.isDuplicateEvent()
                || crrHosState != 2
                || !(hosStateChangeObcEntry instanceof HosEldObcEntry))
        {
            return false;
        }

        HosEldObcEntry hosEldObcEntry = (HosEldObcEntry) hosStateChangeObcEntry;
        // Only assigned mobile-disconnected UVA stops are considered.
        if (!hosEldObcEntry.isAssignedModeUva() || !hosEldObcEntry.isMobileDisconnectedUva())
        {
            return false;
        }

        DTDateTime stopTimeUtc = hosStateChangeObcEntry.getDateTime();
        // End of the window in which an already applied stop is searched.
        DTDateTime windowEndUtc = stopTimeUtc.getDateOffsetBySeconds(360);
        // Example: event number 70000 gives 70000 & 0xffff = 4464, which is compared with the
        // unsigned record sequence of automatic entries.
        long originalVehicleDriveEventId = hosStateChangeObcEntry.getEventNumber();
        // Lower 16 bits of the event number, compared against the ELD record sequence.
        int originalVehicleDriveEventId16 = (int) (originalVehicleDriveEventId & 0xffff);

        // Look for an automatic transition stamped with the same ELD event number as the live stop.
        for (IDriverLogEntry driverLogEntry : mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                41,
                stopTimeUtc,
                windowEndUtc))
        {
            // Scans type 41 entries from the stop to 360 seconds after it; a matching automatic
            // status 0 or 3 means the stop was already applied, so the replay is refused.
            IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) driverLogEntry;
            // Ignore entries that are not automatic ELD duty statuses.
            if (!dutyStatusDriverLogEntry.isAutoChanged()
                    || !(dutyStatusDriverLogEntry instanceof IEldDutyStatusData))
            {
                continue;
            }

            int dutyStatus = dutyStatusDriverLogEntry.getDutyStatus();
            // Only duty statuses 0 and 3 are compared.
            if (dutyStatus != 0
                    && dutyStatus != 3)
            {
                continue;
            }

            IEldAttributes eldAttributes = ((IEldDutyStatusData) dutyStatusDriverLogEntry).getEldAttributes();
            if (eldAttributes != null
                    && Short.toUnsignedInt(eldAttributes.getRecordSequence()) == originalVehicleDriveEventId16)
            {
                return false;
            }
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "shouldProcessDuplicateAssignedUvaStop(): allowing duplicate STOP UVA replay; event#=%1$d,stop=%2$s, expectedAutoTransition=%3$s",
                originalVehicleDriveEventId,
                stopTimeUtc.toUniversalString(),
                windowEndUtc.toUniversalString()));

        // No applied transition was found, so the duplicate stop is processed.
        return true;
    }


    /**
     * Blocks assigned mobile-disconnected UVA stops that do not belong to the current driver.
     * Allows them if the event's vehicle was associated around the event timestamp or the event
     * is attributable to the live OBC association.
     */
    private boolean shouldBlockAssignedMobileDisconnectedUvaForCurrentDriver(IDriverLog driverLog, IHosStateChangeObcEntry hosStateChangeObcEntry)
    {
        // Non-ELD entries and UVAs other than assigned mobile-disconnected ones are never blocked
        // here.
        if (!(hosStateChangeObcEntry instanceof HosEldObcEntry))
        {
            return false;
        }

        HosEldObcEntry hosEldObcEntry = (HosEldObcEntry) hosStateChangeObcEntry;
        if (!hosEldObcEntry.isAssignedModeUva() || !hosEldObcEntry.isMobileDisconnectedUva())
        {
            return false;
        }

        // Without a driver id there is no owner context, so reject the assigned event.
        if (!StringUtils.hasContent(driverLog.getDriverId()))
        {
            // Blocks when the log has no driver id; an association of the event's serial at the
            // event time or one minute later allows it, and otherwise only attribution to the live
            // OBC association does.
            return true;
        }

        // Allow the event when its vehicle was associated to the driver around the event time.
        if (hasActiveAssociationForSerialAtTime(driverLog, hosEldObcEntry.getDateTime(), hosEldObcEntry.getSerialNumber()))
        {
            return false;
        }

        return !VehicleApplication.isAttributableToLiveObcAssociation(driverLog, hosEldObcEntry, VehicleApplication.getLinkedObc());
    }


    /**
     * Checks whether one serial was associated to the driver at the given time or one minute later.
     */
    private boolean hasActiveAssociationForSerialAtTime(IDriverLog driverLog, DTDateTime dateTimeUtc, long vdmSerialNumber)
    {
        // Example: event at 10:00:00 and association logged at 10:00:30: the 10:00:00 lookup
        // misses it, the 10:01:00 lookup finds it, so the result is true.
        if (dateTimeUtc == null)
        {
            return false;
        }

        DTDateTime dateTimePlusOneMinute = dateTimeUtc.getDateOffsetBySeconds(60);

        return (isVehicleAssociatedAtTime(driverLog, dateTimeUtc, vdmSerialNumber)
                || isVehicleAssociatedAtTime(driverLog, dateTimePlusOneMinute, vdmSerialNumber));
    }


    /**
     * The association entry in force at that time must name this serial and have association type
     * 1.
     */
    private boolean isVehicleAssociatedAtTime(IDriverLog driverLog, DTDateTime timeUtc, long vdmSerialNumber)
    {
        IVehicleAssociationDriverLogEntry vehicleAssociationDriverLogEntry =
            driverLog.getVehicleAssociationEventBeforeCertainTime(timeUtc);
        
        return vehicleAssociationDriverLogEntry != null
                && vehicleAssociationDriverLogEntry.getSerialNumber() == vdmSerialNumber
                && vehicleAssociationDriverLogEntry.getVehicleAssociationType() == 1;
    }


    /**
     * Blocks HOS state changes unless they land in an active association window.
     */
    private boolean shouldBlockHosStateChangeOutsideActiveWindow(IDriverLog driverLog, IHosStateChangeObcEntry hosStateChangeObcEntry)
    {
        // Entries other than ELD entries pass. An ELD entry passes when the driver is in an
        // association period at its time or one minute later.
        if (!(hosStateChangeObcEntry instanceof HosEldObcEntry))
        {
            return false;
        }

        DTDateTime eventDateTimeUtc = ((HosEldObcEntry) hosStateChangeObcEntry).getDateTime();
        // Also accept the event if the driver is in an association period one minute later.
        DTDateTime eventDateTimePlusOneMinuteUtc = eventDateTimeUtc.getDateOffsetBySeconds(60);
        boolean inActiveAssociationWindow =
                driverLog.isDriverInAssociationPeriod(eventDateTimeUtc)
                || driverLog.isDriverInAssociationPeriod(eventDateTimePlusOneMinuteUtc);

        return !inActiveAssociationWindow;
    }


    /**
     * Determines whether an assigned mobile-disconnected UVA stop should trigger a prompt.
     * A prompt is required only within 360 seconds after the event.
     */
    private boolean shouldPromptForAssignedMobileDisconnectedUvaStop(HosEldObcEntry hosEldObcEntry)
    {
        // Example: an assigned mobile-disconnected stop at 10:00 prompts until just before 10:06
        // and not from 10:06 on.
        if (!hosEldObcEntry.isAssignedModeUva()
                || !hosEldObcEntry.isMobileDisconnectedUva()
                || hosEldObcEntry.getCrrHosState() != 2)
        {
            return false;
        }

        DTDateTime wakeTimeUtc = hosEldObcEntry.getDateTime();
        DTDateTime wakeExpiryUtc = wakeTimeUtc.getDateOffsetBySeconds(360);
        return DTDateTime.now().isLess(wakeExpiryUtc);
    }


  /**
   * Stores or clears the trigger in memory and storage. Clearing does not reset
   * mIsPromptCycleToChangeToOnDuty. Every call clears the arming stop and the shown flag, so
   * callers needing an arming stop set it after this call.
   */
  private void setPromptDriverForDutyStatusTriggerTime(final DTDateTime promptDriverForDutyStatusTriggerTimeUtc) {

    // The old record is removed first, so storage holds at most the latest trigger.
    mRecStoreUtils.removeAllRecords("DutyStatusTriggerTime");

    if (promptDriverForDutyStatusTriggerTimeUtc != null) {
      Logger.get().i(LOG_TAG, String.format("setPromptDriverForDutyStatusTriggerTime(): will show ON Duty prompt at %1$s", promptDriverForDutyStatusTriggerTimeUtc.toUniversalString()));
      // Stored as epoch milliseconds for retrieveDutyStatusTriggerData.
      mRecStoreUtils.writeTextStorage("DutyStatusTriggerTime", new ArrayList<>(Collections.singletonList(Long.toString(promptDriverForDutyStatusTriggerTimeUtc.getTime()))));
      mIsPromptCycleToChangeToOnDuty = true;
    } else {
      Logger.get().i(LOG_TAG, "setPromptDriverForDutyStatusTriggerTime(): prompt for duty status trigger time has been cleared");
    }
    mPromptDriverForDutyStatusTriggerTimeUtc = promptDriverForDutyStatusTriggerTimeUtc;
    mPromptDriverForDutyStatusArmingStopTimeUtc = null;
    mWasDriverPromptForDutyStatusShown = false;
  }


  /**
   * The arming stop is stored after the trigger because storing the trigger clears it. Example:
   * manual drive stopped at 10:00 gives a prompt at 10:05.
   */
  void triggerManualDriveDSChangeToOnDutyPrompt(DTDateTime timeWhenManualDriveStopped) {
    // start/restart countdown timer for 5mins after last manual driving stop
    DTDateTime promptTriggerTime = timeWhenManualDriveStopped.getDateOffsetByMinutes(5L);
    setFirstAutoOnDutyPrompted(true);
    setPromptDriverForDutyStatusTriggerTime(promptTriggerTime);
    mPromptDriverForDutyStatusArmingStopTimeUtc = timeWhenManualDriveStopped;
    Logger.get().d(LOG_TAG, String.format("triggerManualDriveDSChangeToOnDutyPrompt(): Vehicle stopped with manual driving - countdown timer started. Will show ON Duty prompt at %1$s", promptTriggerTime));
  }


  /**
   * Restores a stored trigger only while it is still in the future; a passed trigger deletes both
   * the trigger and prompt-status records. Example: stored 10:05 and restart at 10:02 restores it;
   * restart at 10:07 removes it. The prompt-status list was read before that deletion, so the flag
   * is still restored from it.
   */
  private void retrieveDutyStatusTriggerData() {
    List<String> promptTime = mRecStoreUtils.readTextStorage("DutyStatusTriggerTime");
    List<String> isFirstPromptShown = mRecStoreUtils.readTextStorage("PromptStatus");
    if (!promptTime.isEmpty()) {
      DTDateTime currentTime = DTDateTime.now();
      DTDateTime triggerTime = new DTDateTime(Long.parseLong(promptTime.get(0)));
      if (currentTime.isLess(triggerTime)) {
        mPromptDriverForDutyStatusTriggerTimeUtc = triggerTime;
      } else {
        mRecStoreUtils.removeAllRecords("DutyStatusTriggerTime");
        mRecStoreUtils.removeAllRecords("PromptStatus");
      }
    }
    if (!isFirstPromptShown.isEmpty()) {
      mFirstAutoOnDutyPrompted = Boolean.parseBoolean(isFirstPromptShown.get(0));
    }
  }


  /**
   * Starts a timer whose first run is immediate and then once per minute (60000 ms); later calls
   * do nothing while a task exists.
   */
  public void calculateContinuousOffTime() {

    if (mRefreshTask == null) {
      mRefreshTimer = new Timer();
      mRefreshTask = new RefreshTimerTask();
      mRefreshTimer.schedule(mRefreshTask, 0, (long) 1 * 60 * 1000);
    }
  }


  /**
   * Stop the background timer that refreshes hos.
   */
  void stopBackgroundProcesses() {
    // Cancelling and clearing both fields lets the next calculateContinuousOffTime start a new
    // timer.
    try {
      if (mRefreshTimer != null) {
        mRefreshTimer.cancel();
        mRefreshTask = null;
        mRefreshTimer = null;
      }
    } catch (Exception e) {
      Logger.get().e(LOG_TAG, "stopBackgroundProcesses(): Exception", e);
    }
  }


  /**
   * Swaps the driver's and the co-driver's accumulated seconds.
   */
  void switchDriverAccumulateSeconds() {
    int tempDriverAccumulateSeconds = mDriverAccumulateSeconds;
    mDriverAccumulateSeconds = mCoDriverAccumulateSeconds;
    mCoDriverAccumulateSeconds = tempDriverAccumulateSeconds;
  }


  public int getLastOdometerSinceStart() {
    return mLastOdometerSinceStart;
  }


  /**
   * Lazy creation without synchronization.
   */
  public DutyStatusHandler getDutyStatusHandler() {
    if (mDutyStatusHandler == null) {
      mDutyStatusHandler = new DutyStatusHandler();
    }
    return mDutyStatusHandler;
  }


  /**
   * Save hos rule result on session (Driver)
   *
   * @param hosRulesResult HOS rule result
   * @param isDriver       true, set on Driver's session; false, set on Co-Driver's session
   */

  private void setHosRulesResultToSession(HOSRulesResults hosRulesResult, boolean isDriver) {
    // Results are stored only while logged in; the driver's is stored with the flag true, the
    // co-driver's without it.
    if (hosRulesResult != null && mLoginApplication.isLogin()) {
      if (isDriver && (mDriverSession != null)) {
        mDriverSession.setLastHOSResults(hosRulesResult, true);
      } else if (mCoDriverSession != null) {
        mCoDriverSession.setLastHOSResults(hosRulesResult);
      }

      Logger.get().z(LOG_TAG, "setHosRulesResultToSession(): HOS rule result: " + hosRulesResult);
    }
  }


  /**
   * Writes a violation start only when the rule id resolves, is not short-haul, and no start of
   * this type exists at exactly this time; the return value lets createViolation play the sound
   * once.
   */
  private boolean createViolationStartEventNoDuplicate(IDriverLog log, int ruleType, int ruleID,
                                                       IHosStateChangeObcEntry hosStateChangeObcEntry, DTDateTime violationTime) {
    IHosRule violatedRule = Config.getInstance().getHosRules().getRule(ruleID);
    boolean violationCreated = false;

    if ((violatedRule != null) && (!violatedRule.isShortHaulRule()) && (log.getViolationStartEventsAtCertainTime(ruleType, violationTime) == null)) {
      mDriverLogUtils.createViolationStartDriverLogEntry(log, ruleType, ruleID, hosStateChangeObcEntry, violationTime);
      violationCreated = true;
    }
    return violationCreated;
  }


  /**
   * Skips the end when one of this type already exists at the entry's time.
   */
  private void createViolationEndEventNoDuplicate(IDriverLog log, DTDateTime startEventTime, int ruleType, int ruleID, IDutyStatusDriverLogEntry latestEntry) {
    if (log.getViolationEndEventsAtCertainTime(ruleType, latestEntry.getTimestamp()) == null)
      mDriverLogUtils.createViolationEndDriverLogEntry(log, startEventTime, ruleType, ruleID, latestEntry);
  }


  private void createViolation(IDriverLog log, int ruleType, String preRecordedSoundFileName, IHosStateChangeObcEntry hosStateChangeObcEntry, DTDateTime violationTime, String triggeredBy) {

    // A pending prompt blocks creation unless the latest status is manual Drive; a blocked call
    // reloads the stored trigger data and only logs.
    if (isViolationCreationAllowed(log)) {
      synchronized (mLock) {
        Logger.get().d(LOG_TAG, String.format(Locale.US, "createViolation(): Violation Start(%1$d) at %2$s triggeredBy: %3$s",
                ruleType, violationTime.toUniversalString(), triggeredBy));
        if (createViolationStartEventNoDuplicate(log, ruleType, log.getLastHosRuleId(), hosStateChangeObcEntry, violationTime)) {
          AppSounds.play(0, preRecordedSoundFileName, mApplicationContext);
          // The spoken alert plays only in motion, with speech-in-motion enabled and nothing else
          // being spoken.
          if (VehicleApplication.getInstance().isInMotion() && Config.getInstance().getMessagingModule().isTextToSpeechWhileMotion() &&
                  !TTSSounds.getInstance().isSpeaking()) {
            Notification violationNotification = NotificationFactory.create(Event.HOS_DRIVE_TIME_VIOLATION, null);
            violationNotification.config(0, true, false, true, false);
            TTSSounds.getInstance().playPreRecordSound(violationNotification.getSoundId(), mApplicationContext.getResources().getConfiguration().locale,
                    violationNotification.getPreRecordSoundName(), "");
          }
        }

        // Closes the violation at the next non-drive status after it when one already exists.
        IDutyStatusDriverLogEntry latestDutyStatus = log.getNextNonDriveDutyStatus(violationTime);
        if (latestDutyStatus != null) {
          Logger.get().d(LOG_TAG, String.format(Locale.US, "createViolation(): Violation End(%1$d) for Violation Start at %2$s triggeredBy: %3$s",
                  ruleType, violationTime.toUniversalString(), triggeredBy));
          createViolationEndEventNoDuplicate(log, violationTime, ruleType, log.getLastHosRuleId(), latestDutyStatus);
        }
      }
    } else {
      retrieveDutyStatusTriggerData();
      Logger.get().d(LOG_TAG, String.format(Locale.US, "createViolation(): inBlackoutPeriod for Violation(%1$d) at %2$s triggeredBy: %3$s",
              ruleType, violationTime.toUniversalString(), triggeredBy));
    }
  }


  private void createPreviousViolation(int ruleType, IHosStateChangeObcEntry hosStateChangeObcEntry, DTDateTime violationTime, String triggeredBy) {
    int violatedRuleID;
    Logger.get().d(LOG_TAG, "createPreviousViolation(): Step 1 triggeredBy: " + triggeredBy);
    if (hosStateChangeObcEntry == null) {
      return;
    }

    DTDateTime currTime = hosStateChangeObcEntry.getDateTime();

    if (violationTime != null) {

      Logger.get().d(LOG_TAG, "createPreviousViolation(): Step 2 Start triggeredBy: " + triggeredBy);

      // Rule id in force at the entry time; when the configured rules do not know it, the default
      // rule for the entry's state code is used.
      violatedRuleID = mDriverLog.getLastHosRuleIdByTime(currTime);
      IHosRule violatedRule = Config.getInstance().getHosRules().getRule(violatedRuleID);

      if (violatedRule == null) {

        violatedRuleID = HOSApplication.getDefaultHOSRule(mDriverLog, hosStateChangeObcEntry.getStateCode());
      }

      createViolationStartEventNoDuplicate(mDriverLog, ruleType, violatedRuleID, hosStateChangeObcEntry, violationTime);
    }
  }


  /**
   * On a non-drive status, closes each violation start that is open at that time, skipping ends
   * that already exist.
   */
  public void checkForEndViolationEvent(IDriverLog log, IDutyStatusDriverLogEntry latestEntry) {
    final int latestDutyStatus = latestEntry.getDutyStatus();
    if (latestDutyStatus != 2) {
      //Get each violation start event and see if any matches. If so, create appropriate end event

      List<IViolationDriverLogEntry> violationEventList = log.getViolationStartEvents(latestEntry.getTimestamp());
      for (IViolationDriverLogEntry vStartEvent : violationEventList) {
        createViolationEndEventNoDuplicate(log, vStartEvent.getTimestamp(), vStartEvent.getType(), vStartEvent.getRuleId(), latestEntry);
      }
    }
  }


  /**
   * Synchronized on this object, so violation passes from the tick and from state-change handling
   * do not overlap.
   */
  private synchronized void processViolations(DriverSession session, int hosStateCode, IHosStateChangeObcEntry hosStateChangeObcEntry, String triggeredBy) {

    // Only process violations for these state codes.
    switch (hosStateCode) {
      case 0:
      case 1:
      case 2:
        processViolations(session, hosStateChangeObcEntry, triggeredBy);
        break;
      default:
        break;
    }
  }


  /**
   * Works from the session's last result, only when it is in violation and not short-haul. Types
   * 10, 0, 1, 16, 2 and 18 use their first time only; Canadian types 3 to 9 use every time.
   */
  private void processViolations(DriverSession session, IHosStateChangeObcEntry hosStateChangeObcEntry, String triggeredBy) {

    final HOSRulesResults lastHOSResult = session.getLastHOSResults();
    if (lastHOSResult == null) {
      return;
    }

    if ((!lastHOSResult.getHosRules().isShortHaulRule()) && (lastHOSResult.isInViolation())) {
      List<DTDateTime> violationTime;
      IDriverLog log = mDriverLogManager.getLog(session.getDriverId());

      //No Reset Break Violation
      violationTime = lastHOSResult.getViolationTimes(10);

      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 10, "No Reset Break violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }

      //New 11 Hour Violation
      violationTime = lastHOSResult.getViolationTimes(0);
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 0, "New 11h violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }

      //New 14 Hour Violation
      violationTime = lastHOSResult.getViolationTimes(1);
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 1, "New 14h violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }

      //New BigDay 16h Violation
      violationTime = lastHOSResult.getViolationTimes(16);
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 16, "New Big day 16h violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }

      //New 7 day Violation
      violationTime = lastHOSResult.getViolationTimes(2);
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 2, "New 7d violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }


      //check for more remaining Canadian violations
      if (lastHOSResult.getHosRules().isCanadianRule()) {
        //Check for all other violation types from 3 to 9
        int currType = 3;

        while (currType <= 9) {
          violationTime = lastHOSResult.getViolationTimes(currType);
          if (violationTime != null) {
            for (DTDateTime aViolationTime : violationTime) {
              createViolation(log, currType, "New violation " + currType, hosStateChangeObcEntry, aViolationTime, triggeredBy);
            }
          }
          currType++;
        }
      } else {
        //American Specific Violations
        // check passenger seat status changed from OFF Duty
        violationTime = lastHOSResult.getViolationTimes(18);
        if (null != violationTime && !violationTime.isEmpty()) {
          createViolation(log, 18, "New Passenger seat off duty", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
        }
      }
    }
  }



  /**
   * Check if previous violations should exist during drive
   */
  private void checkPreviousMissedViolationsDuringDriving(DTDateTime startEventTimeStamp, IHosStateChangeObcEntry currOBCEntry) {
    // Only stop entries (state 2) trigger the check, comparing results at the drive start and at
    // the stop.
    if (currOBCEntry.getCrrHosState() != 2) {
      return;
    }

    DTDateTime startDrivingTime = getStartDrivingTimeBeforeCertainTime(startEventTimeStamp);

    if (startDrivingTime == null) {
      return;
    }

    HOSRulesResults initResult = mHosApplication.calculateHosRulesResultForCertainTime(mDriverLog, startDrivingTime);
    HOSRulesResults currResult = mHosApplication.calculateHosRulesResultForCertainTime(mDriverLog, startEventTimeStamp);

    processPreviousMissedViolationsDuringDriving(initResult, currResult);
  }


  /**
   * get the start time of drive
   */
  private DTDateTime getStartDrivingTimeBeforeCertainTime(DTDateTime certainTime) {
    // Returns the time of the last type 41 entry before the given time only when it is status 2,
    // else null.
    DTDateTime startOnDutyTime = null;
    // Get the last duty status entry before the certain time
    IDriverLogEntry onDutyDriverLogEntry = mDriverLog.getLastDriverLogEntryBeforeCertainTime(41, certainTime);
    // Confirm it's a driving duty status
    if (onDutyDriverLogEntry != null && ((IDutyStatusDriverLogEntry) onDutyDriverLogEntry).getDutyStatus() == 2) {
      startOnDutyTime = onDutyDriverLogEntry.getTimestamp();
    }
    return startOnDutyTime;
  }


  /**
   * Pairs the first violation time of each type before and after the drive; Canadian rules add
   * types 3 to 9, others add type 18.
   */
  private void processPreviousMissedViolationsDuringDriving(HOSRulesResults initResult, HOSRulesResults currResult) {
    if (initResult == null || currResult == null) {
      return;
    }

    //No Reset Break Violation
    DTDateTime initResultTimeStamp = initResult.getFirstViolationTime(10);
    DTDateTime currResultTimeStamp = currResult.getFirstViolationTime(10);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 10);

    //New 11 Hour Violation
    initResultTimeStamp = initResult.getFirstViolationTime(0);
    currResultTimeStamp = currResult.getFirstViolationTime(0);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 0);

    //New 14 Hour Violation
    initResultTimeStamp = initResult.getFirstViolationTime(1);
    currResultTimeStamp = currResult.getFirstViolationTime(1);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 1);

    //New 16 Hour Violation
    initResultTimeStamp = initResult.getFirstViolationTime(16);
    currResultTimeStamp = currResult.getFirstViolationTime(16);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 16);

    //New 7 Day Violation
    initResultTimeStamp = initResult.getFirstViolationTime(2);
    currResultTimeStamp = currResult.getFirstViolationTime(2);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 2);

    //check for more remaining Canadian violations
    if (currResult.getHosRules().isCanadianRule()) {
      //Check for all other violation types from 3 to 9
      int currType = 3;
      while (currType <= 9) {
        initResultTimeStamp = initResult.getFirstViolationTime(currType);
        currResultTimeStamp = currResult.getFirstViolationTime(currType);
        createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, currType);
        currType++;
      }
    } else {
      //check U.S. seat off duty
      initResultTimeStamp = initResult.getFirstViolationTime(18);
      currResultTimeStamp = currResult.getFirstViolationTime(18);
      createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 18);
    }
  }


  /**
   * Creates a start at the later time when the type first appears during the drive, or when it
   * existed before but no start was written at the earlier time. Example: none at drive start and
   * 11:05 at the stop gives a start at 11:05; 10:40 at both with a start logged at 10:40 gives
   * nothing.
   */
  private void createPreviousMissedViolationsDuringDriving(DTDateTime initResultTimeStamp, DTDateTime currResultTimeStamp, int violationType) {

    boolean existingViolation = false;

    if (initResultTimeStamp != null && currResultTimeStamp != null &&
            mDriverLog.getViolationStartEventsAtCertainTime(violationType, initResultTimeStamp) != null) {
      existingViolation = true;
    }

    if (initResultTimeStamp == null && currResultTimeStamp != null ||
            currResultTimeStamp != null && !existingViolation) {
      int violatedRuleID = mDriverLog.getLastHosRuleIdByTime(currResultTimeStamp);
      IHosRule rule = Config.getInstance().getHosRules().checkRule(violatedRuleID);
      // An unknown rule id falls back to the default rule for the earlier time.
      if (rule == null) {
        violatedRuleID = HOSApplication.getDefaultHOSRule(mDriverLog, initResultTimeStamp);
      }
      createViolationStartEventNoDuplicate(mDriverLog, violationType, violatedRuleID, null, currResultTimeStamp);
    }
  }


  /**
   * Writes past violation starts through createPreviousViolation with no sound and no end event;
   * types 16 and 18 are not part of this pass.
   */
  private void processPreviousViolations(HOSRulesResults hosRulesResults, IHosStateChangeObcEntry hosStateChangeObcEntry, String triggeredBy) {

    if ((hosRulesResults == null) || (hosRulesResults.getHosRules().isShortHaulRule()))
      return; //Exit if there are no results or short haul mode

    List<DTDateTime> violationTime;
    //No Reset Break Violation
    violationTime = hosRulesResults.getViolationTimes(10);
    if (violationTime != null && !violationTime.isEmpty()) {
      createPreviousViolation(10, hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
    }

    //New 11 Hour Violation
    violationTime = hosRulesResults.getViolationTimes(0);
    if (violationTime != null && !violationTime.isEmpty()) {
      createPreviousViolation(0, hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
    }

    //New 14 Hour Violation
    violationTime = hosRulesResults.getViolationTimes(1);
    if (violationTime != null && !violationTime.isEmpty()) {
      createPreviousViolation(1, hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
    }

    //New 7 day Violation
    violationTime = hosRulesResults.getViolationTimes(2);
    if (violationTime != null && !violationTime.isEmpty()) {
      createPreviousViolation(2, hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
    }

    //check for more remaining Canadian violations
    if (hosRulesResults.getHosRules().isCanadianRule()) {
      //Check for all other violation types from 3 to 9
      int currType = 3;
      while (currType <= 9) {
        violationTime = hosRulesResults.getViolationTimes(currType);
        if (violationTime != null) {
          for (DTDateTime aViolationTime : violationTime) {
            createPreviousViolation(currType, hosStateChangeObcEntry, aViolationTime, triggeredBy);
          }
        }
        currType++;
      }
    }
  }


  /**
   * call this function to create remark
   */
  public void checkForCoDriverOffDutyInMovingVehicle(boolean isCodriverActivity, int dutyStatus, DTDateTime creationTime) {
    // Writes a type 5 remark on the co-driver log when one side drives while the co-driver is in
    // status 0, if the co-driver rule allows off duty in a moving vehicle, the co-driver is not
    // already in the passenger seat at that time and is not logging out.
    final IHosRule coHosRule = mHosApplication.getCoDriverHosRule();
    if (coHosRule == null) {
      return;
    }

    // check if remark is allowed for co-driver's off duty | sleeper in moving vehicle
    if (coHosRule.getMaxOffDutyInMovingVehicleSeconds() > 0) {
      IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
      // check if the activity is the driver's or the co-driver's
      if (isCodriverActivity) {
        if (coDriverLog != null && dutyStatus == 2 && coDriverLog.getCurrentDutyStatus() == 0) {
          if (!coDriverLog.isInPassengerSeatOfMovingVehicle(creationTime) && !mLoginApplication.isCoDriverDoingLogOut()) {
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(coDriverLog, creationTime, 5, "");
          }
        }
      } else {
        final IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if ((dutyStatus == 0) && (coDriverLog != null) && (driverLog != null) && (driverLog.getCurrentDutyStatus() == 2) && (!coDriverLog.isInPassengerSeatOfMovingVehicle(creationTime)) && (!mLoginApplication.isCoDriverDoingLogOut())) {
          mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(coDriverLog, creationTime, 5, "");
        }
      }
    }
  }


    /**
     * Flags a deferral update when, on deferral day 2 under the Canadian federal south rule, the
     * current status 3 follows a break and no special driving condition is pending.
     */
    void checkDay1DeferralChange(DriverSession driverSession) {
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
        int canadianDeferralDay = 1;
        IHosRule hosRules = null;
        if (hosRulesResults != null) {
            canadianDeferralDay = hosRulesResults.getCanadianDeferralDay();
            hosRules = hosRulesResults.getHosRules();
        }

        if (hosRules != null && hosRules.isCanadianFederalSouth() && canadianDeferralDay == 2) {
            final IDriverLog driverLog = mDriverLogManager.getLog(driverSession.getDriverId());
            if (driverLog == null) {
                return;
            }
            IDutyStatusDriverLogEntry currentDutyStatusDriverLogEntry = driverLog.getCurrentDutyStatusDriverLogEntry();
            if (currentDutyStatusDriverLogEntry == null) {
                return;
            }

            final DTDateTime currentTime = currentDutyStatusDriverLogEntry.getTimestamp();

            final int currentDutyStatus = currentDutyStatusDriverLogEntry.getDutyStatus();
            IDutyStatusDriverLogEntry previousEntry = driverLog.getPreviousDutyStatus(currentTime);
            // No previous entry counts as status 0.
            int previousDutyStatus = (previousEntry == null) ? 0 : previousEntry.getDutyStatus();

            SpecialDrivingCondition specialDrivingCondition = mHosApplication.getPendingSpecialDrivingCondition();
            if (DutyStatus.isBreak(previousDutyStatus) &&
                    currentDutyStatus == 3 &&
                    specialDrivingCondition == null) {
                driverSession.setPromptForDeferralUpdated(true);
            }
        }
    }


    /**
     * Example: a day-1 deferral of 120 minutes is 7200 seconds; with 5400 seconds left the driver
     * is prompted and the flag cleared; with 7200 or more left nothing happens and the flag stays.
     */
    private void checkForDeferralUpdate(DriverSession driverSession)
    {
        if ( driverSession == null )
        {
            return;
        }

        final String driverId = driverSession.getDriverId();

        IDriverLog driverLog = mDriverLogManager.getLog(driverId);
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();

        if (driverLog == null || hosRulesResults == null)
        {
            return;
        }
        IWorkTimeExtDriverLogEntry workTimeExtensionDriverLogEntry = driverLog.getLastOffDutyDeferralEntryToday(1);

        if ( workTimeExtensionDriverLogEntry == null )
        {
            return;
        }

        int maxDeferralSecondsLeft = hosRulesResults.getCanadianMaxDeferralSeconds();
        int lastOffDutyDeferralEntrySeconds = workTimeExtensionDriverLogEntry.getDeferredTime() * 60;
        Logger.get().d(LOG_TAG, String.format(Locale.US, "checkReconfirmDeferralTime(): maxDeferralSecondsLeft = %1$d, lastOffDutyDeferralEntrySeconds = %2$d", maxDeferralSecondsLeft, lastOffDutyDeferralEntrySeconds));
        //The last deferral time is longer than the deferral time left.
        if (lastOffDutyDeferralEntrySeconds > maxDeferralSecondsLeft)
        {
            if ( !IgnitionGlobals.isMilesAheadIntegrationEnabled() )
            {
                mAppViewHandler.bringApplicationToFront();
                mAppViewHandler.postToCurrentView(v -> mHosUi.showDriverPromptForDeferralAfterOffDutyTime(v.getContext(), 3));
            }
            else
            {
                mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY1_TIME_UPDATE",
                        3));
            }

            driverSession.setPromptForDeferralUpdated(false);
        }
    }


    /**
     * Checks the Canadian off-duty deferral state of the driver and flags or posts a deferral prompt
     * when one is needed.
     * 
     * @param appDriverLog The driver's log.
     * @param driverSession The driver session.
     */
    void checkForCanOffDutyDeferral(IDriverLog appDriverLog, DriverSession driverSession)
    {
        // Decides per Canadian deferral day whether a deferral prompt is needed and records day-2
        // entries.
        if (driverSession == null || driverSession.getDriver() == null) {
            return;
        }
        
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
        if (hosRulesResults == null) {
            return;    // Not a HOS driver.
        }
        
        if (appDriverLog.isLastOperatingZoneCanadian() == false) {
            return;    // US driver
        }
        
        mIsDeferForPrimaryDriver = driverSession.getDriver().isPrimaryDriver();
        
        int deferralDay = hosRulesResults.getCanadianDeferralDay();
        
        HOSRulesResults deferralDayResults = null;
        
        // Day 9 needs no recalculation; other days stop when there is no day-1 deferral to
        // recalculate around.
        if(deferralDay != 9){
            deferralDayResults = getHosCalcResultsForDeferralDay2(appDriverLog, driverSession);
        }
        
        if(deferralDayResults == null && deferralDay != 9){
            return;
        }
        
        /*Determine day of Deferral
         *reset mMaxDeferredTime
         */ 
        switch (deferralDay)
        {
            case 1:
            case 2:
                // Detail 0 marks day 1 and detail 1 marks day 2; any other detail keeps the
                // earlier stored state.
                IWorkTimeExtDriverLogEntry workTimeExtensionDriverLogEntry = appDriverLog.getLastOffDutyDeferralEntry();

                if (workTimeExtensionDriverLogEntry != null)
                {
                    //check to see if the deferral is on day 1.
                    if (workTimeExtensionDriverLogEntry.getDetail() == 0)
                    {
                        mExistOffDutyDeferralDay1Entry = true;
                        mOffDutyDeferralDay1EntryDate = workTimeExtensionDriverLogEntry.getTimestamp();
                    }
                    else if (workTimeExtensionDriverLogEntry.getDetail() == 1)
                    {
                        mExistOffDutyDeferralDay1Entry = false;
                    }
                }
                
                //if no day 1 off duty deferral exists or it was made today, there is nothing to prompt.
                if (mExistOffDutyDeferralDay1Entry == false || workTimeExtensionDriverLogEntry == null || workTimeExtensionDriverLogEntry.getTimestamp() == null
                        || workTimeExtensionDriverLogEntry.getTimestamp().isSameCalendarDate(DTDateTime.now()) == true)
                {
                    // No prompt without a day-1 entry made on an earlier calendar day.
                    Logger.get().d(LOG_TAG, "checkForCanOffDutyDeferral: No previous Deferral");
                    return;
                }
                
                // Identify max deferral time on day 2
                mTimeToDeferOnSecondDay = deferralDayResults.getCanadianDeferralDay2MandatoryOffDutySeconds();
                
                // Deduct the small reset time from the day 2 mandatory off-duty time.
                mMaxDeferredTime = mTimeToDeferOnSecondDay - deferralDayResults.getHosRules().getSmallResetSeconds();
                
                // Example: 10800 mandatory seconds minus 1800 small reset seconds gives 9000 for
                // the confirm screen.
                if ( !IgnitionGlobals.isMilesAheadIntegrationEnabled() )
                {
                    // Prompt the driver on the UI
                    mIsDeferralPromptNeeded = true;
                }
                else
                {
                        mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_DEFERRAL_AFTER_DEFERRAL_DAY_2",
                                3));
                }
                break;
            
            case 4:

                // Day 4: prompt only while no entry with detail 2 exists today.
                workTimeExtensionDriverLogEntry = appDriverLog.getLastOffDutyDeferralEntryToday( 2 );

                // Identify max deferral time on day 2
                mTimeToDeferOnSecondDay = deferralDayResults.getCanadianDeferralDay2MandatoryOffDutySeconds();

                // Deduct the small reset time from the day 2 mandatory off-duty time.
                mMaxDeferredTime = mTimeToDeferOnSecondDay - deferralDayResults.getHosRules().getSmallResetSeconds();
                if (workTimeExtensionDriverLogEntry == null)
                {
                    if ( !IgnitionGlobals.isMilesAheadIntegrationEnabled() )
                    {
                        // Prompt the driver on the UI
                        mIsDeferralPromptNeeded = true;
                    }
                    else
                    {
                        mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY2_TIME_CONFIRMATION",
                                3));
                    }
                }
   
                break;

            case 9:

                // Identify the last generated off-duty deferral entry.
                workTimeExtensionDriverLogEntry = appDriverLog.getLastOffDutyDeferralEntry();

                // The last off-duty deferral entry is a day 1 entry: prompt the driver.
                if ( ( workTimeExtensionDriverLogEntry != null)
                    &&(workTimeExtensionDriverLogEntry.getDetail() == 0))
                {
                    if ( !IgnitionGlobals.isMilesAheadIntegrationEnabled() )
                    {
                        mIsDeferralPromptNeeded = true;
                    }
                    else
                    {
                        mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY2_TIME_CONFIRMATION",
                                3));
                    }
                    
                }

                // Record a time extension entry with detail 2 unless the last one already has it.
                if ( ( workTimeExtensionDriverLogEntry != null)
                    &&(workTimeExtensionDriverLogEntry.getDetail() != 2))
                {
                    // Records the day-2 status entry once; later calls see detail 2 and skip it.
                    mDriverLogUtils.createWorkTimeExtensionDriverLogEntry(mDriverLog, null, 4, 2, (short) 2, "",
                            (byte) 0, (short) 0, DTUtils.toLocal(DTDateTime.now()));
                    mHasShownDeferralDay2Notification = false;
                }

                break;

            default:

                // Any other day re-arms the one-time check in handleCalculationResults.
                mHasShownDeferralDay2Notification = false;

                break;
        }

    }


    /**
     * Runs the HOS calculation around the day of the last off-duty deferral day 1 entry.
     * 
     * @param driverLog The log to perform the calc for.
     * @param driverSession The session of the driver to perform the calc for.
     * 
     * @return The HOS results, or null if there is no calculator or no day 1 deferral entry.
     */
    public HOSRulesResults getHosCalcResultsForDeferralDay2(IDriverLog driverLog, DriverSession driverSession)
    {
        // Determine if the last deferral entry was made on day 1.
        IWorkTimeExtDriverLogEntry workTimeExtensionDriverLogEntry = driverLog.getLastOffDutyDeferralEntry();
        // Needs a driver calculator and a last deferral entry with detail 0.
        if ( ( mHosCalc == null) || (workTimeExtensionDriverLogEntry == null) || (workTimeExtensionDriverLogEntry.getDetail() != 0))
        {
            return null;
        }
        
        // Whether the driver has SB will-pair set.
        Driver driver = driverSession.getDriver();
        boolean combinedIncludesSB = ( (driver != null) && ( driver.getSBWillPair()) );
        
        // Identify the date for the simulated calculation.
        DTDateTime dayStartPlusOneSecond;

        if ( workTimeExtensionDriverLogEntry.getTimestamp() != null)
        {
            // Start of the day of the deferral entry.
            DTDateTime dayStart = DTUtils.getDayStartInUtc(workTimeExtensionDriverLogEntry.getTimestamp(), driverLog.getDayStartHour());
            // Example: deferral day start S gives S+1 s; entries are read from one day before, and
            // the calculation runs to one day after.
            dayStartPlusOneSecond = dayStart.getDateOffsetBySeconds(1L);
        }
        else
        {
            // No timestamp: use the start of the previous day.
            DTDateTime currentTime = DTDateTime.now();
            DTDateTime currentDay = DTUtils.getDayStartInUtc(currentTime.getPreviousDay(), driverLog.getDayStartHour());
            dayStartPlusOneSecond = currentDay.getDateOffsetBySeconds(1L);
        }
        
        DTDateTime recalcDate = dayStartPlusOneSecond.getPreviousDay();
        DTDateTime recalcEndDate = dayStartPlusOneSecond.getNextDay();

        // Entries, rules and day start hour come from the driver log field, not the argument.
        List<IDriverLogEntry> currDriverLogEntries = mDriverLog.getHosEngineCalcEntries(recalcDate, 2);
        DTDateTime firstDate = IDriverLog.getEarliestDt(currDriverLogEntries);
        
        
        return mHosCalc.calculate(mDriverLog.getUniqueHosRules(firstDate, recalcDate), currDriverLogEntries, recalcEndDate, DTUtils.getTimeOffsets(), mDriverLog.getDayStartHour(), combinedIncludesSB, true);
    }


    /**
     * Creates the day 2 off-duty deferral time extension driver log entry with the remaining deferral
     * time in minutes.
     */
    public void createCanOffDutyDeferralDayTwoEvent()
    {
        // Uses the driver picked in checkForCanOffDutyDeferral.
        DriverSession driverSession = mLoginApplication.getDriverSession(mIsDeferForPrimaryDriver);
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsDeferForPrimaryDriver);
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
        short deferTimeMins = 0;

        if ( hosRulesResults != null )
        {
            // Integer division: 5430 seconds gives 90 minutes.
            deferTimeMins = (short) ((hosRulesResults.getCanadianMaxDeferralSeconds()) / 60);
        }

        //configured status times are local
        DTDateTime statusTime = (mExistOffDutyDeferralDay1Entry == true) ?
            DTUtils.getDayStartInUtc(mOffDutyDeferralDay1EntryDate = mOffDutyDeferralDay1EntryDate.getNextDay() ,mDriverLog.getDayStartHour()) : DTDateTime.now();

        // With a day-1 entry the time is the day start after it; the assignment inside the
        // expression also advances the stored day-1 date by one day on each call.
        mDriverLogUtils.createWorkTimeExtensionDriverLogEntry(driverLog, null, 4, 1, (short) 2, "", (byte) 2,deferTimeMins,DTUtils.toLocal(statusTime));
    }


    /**
     * True with a valid GPS fix in the validated AVL; otherwise the cached mobile location is
     * checked with the AVL odometer, or -1 without AVL.
     */
    private boolean hasValidObcGpsOrMobileGps(DTDateTime timestamp) {
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        if (avlData != null && avlData.hasValidGps()) {
            return true;
        }

        float odometer = avlData == null ? -1F : avlData.getOdometer();
        MobileGPSRequestManager mobileGPSRequestManager = MobileGPSRequestManager.getInstance();
        return mobileGPSRequestManager.isGpsLocationValid(mobileGPSRequestManager.getCachedGpsLocation(), odometer, timestamp);
    }


    /**
     * Applies a queued motion change: tells the review router, re-arms or cancels the prompt
     * during a prompt cycle, and offers pending certification after stopping.
     */
    private void processVehicleMotionStateChangedEvent(VehicleMotionStateChanged vehicleMotionStateChanged)
    {
        Logger.get().d(LOG_TAG, String.format("processVehicleMotionStateChangedEvent(): isPromptDriverForDutyStatusCycle %1$b", isPromptCycleToChangeToOnDuty()));

        if (vehicleMotionStateChanged != null)
        {
            mUvaReviewRouter.notifyMotionState(vehicleMotionStateChanged.isInMotion());
        }

        // Prompt Driver for Duty Status Cycle
        if (isPromptCycleToChangeToOnDuty())
        {
            if (vehicleMotionStateChanged.isInMotion())
            {
                // Motion cancels the armed prompt.
                onMotionStarted();
                Logger.get().i(LOG_TAG, "processVehicleMotionStateChangedEvent(): Vehicle is moving under the threshold");
            }
            else
            {
                // Example: trigger at 10:03 and a stop at 10:00 gives 10:05, later than 10:03, so
                // 10:03 stays; without a trigger or with one at 10:08, 10:05 is stored.
                DTDateTime stopDTDateTime = DTDateTime.now().getDateOffsetByMinutes(5L);
                if (mPromptDriverForDutyStatusTriggerTimeUtc == null || stopDTDateTime.isLess(mPromptDriverForDutyStatusTriggerTimeUtc))
                {
                    setPromptDriverForDutyStatusTriggerTime(stopDTDateTime);
                }
                else
                {
                    Logger.get().i(LOG_TAG, String.format(Locale.US
                            , "processVehicleMotionStateChangedEvent(): keeping existing ON Duty prompt at %1$s instead of delaying to %2$s"
                            , mPromptDriverForDutyStatusTriggerTimeUtc.toUniversalString()
                            , stopDTDateTime.toUniversalString()
                    ));
                }
                Logger.get().i(LOG_TAG, "processVehicleMotionStateChangedEvent(): Vehicle has stopped from the threshold");
            }
        }

        //If certification is pending, but we are not driving, certify pending log days post motion state synchronization.
        if (vehicleMotionStateChanged.isInMotion() == false && isCertificationPending()
                && mDriverLog.getCurrentDutyStatus() != 2)
        {
            // Certification runs only when stopped and not in status 2; the argument tells whether
            // the primary driver is active.
            certifyPendingPreviousLogDays(mLoginApplication.isPrimaryDriverActive());
        }
    }


    /**
     * If an HOSSC duty-status change was handled, adds its UVA entry to the pending batch so that it is
     * acknowledged by {@link #flushPendingHosscUvaAcks()}. Entries already in the batch are skipped, and
     * nothing is added while no batch is open.
     *
     * @param entry  the ELD obc entry for the HOSSC duty status change
     * @param result the result of handling the duty status change
     */
    private void queueHosscUvaAckIfEligible( IHosStateChangeObcEntry entry, DutyStatusHandler.HosStateChangeDutyStatusResult result)
    {
        // Do not ack UVAs whose duty-status change was not handled.
        if ( result == DutyStatusHandler.HosStateChangeDutyStatusResult.NOT_HANDLED )
        {
            Logger.get().d(LOG_TAG,
                    "queueHosscUvaAckIfEligible(): HOSSC duty-status change was not handled; skipping UVA ack");
            return;
        }

        if ( !(entry instanceof HosEldObcEntry) )
        {
            return;
        }

        final HosEldObcEntry hosEldEntry = (HosEldObcEntry) entry;
        // Only UVA ELD entries are acknowledged.
        if ( !hosEldEntry.isUva() )
        {
            return;
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US, "queueHosscUvaAckIfEligible(): HOSSC auto-resolved UVA entry; event#=%1$d; UvaGenerated=0x%2$02X; ackQueued=%3$b; batched=%3$b",
                hosEldEntry.getEventNumber(),
                hosEldEntry.getUvaGenerated(),
                mPendingHosscUvaEvents != null));

        // With no batch open the entry is logged but not queued.
        if ( mPendingHosscUvaEvents != null )
        {
            if ( hasPendingHosscUvaEvent( hosEldEntry))
            {
                Logger.get().d( LOG_TAG, String.format(Locale.US, "queueHosscUvaAckIfEligible(): duplicate pending HOSSC UVA suppressed; event#=%1$d; assigned=%2$b; serial=%3$d",
                        hosEldEntry.getEventNumber(),
                        hosEldEntry.isAssignedModeUva(),
                        hosEldEntry.getSerialNumber()));
                return;
            }

            mPendingHosscUvaEvents.add(hosEldEntry);
        }
    }


    /**
     * Keeps a retained batch, so events from a failed flush are not lost.
     */
    private void ensurePendingHosscUvaBatchInitialized()
    {
        // Open a new batch if none is open.
        if (mPendingHosscUvaEvents == null)
        {
            mPendingHosscUvaEvents = new ArrayList<>();
        }
    }


    /**
     * Identity is event number, assigned flag and serial.
     */
    private boolean hasPendingHosscUvaEvent(HosEldObcEntry candidate)
    {
        if (mPendingHosscUvaEvents == null)
        {
            return false;
        }

        for (HosEldObcEntry queued : mPendingHosscUvaEvents)
        {
            if (queued.getEventNumber() == candidate.getEventNumber()
                    && queued.isAssignedModeUva() == candidate.isAssignedModeUva()
                    && queued.getSerialNumber() == candidate.getSerialNumber())
            {
                return true;
            }
        }

        return false;
    }


    private void flushPendingHosscUvaAcks()
    {
        // An empty batch is just closed.
        if (mPendingHosscUvaEvents == null || mPendingHosscUvaEvents.isEmpty())
        {
            mPendingHosscUvaEvents = null;
            return;
        }

        // Assigned and unassigned statuses are built by the unhandled UVA processor.
        HosscResolvedUvaAckPayload payload = mUnhandledUvaEntriesProcessor.buildHosscResolvedUvaAckPayload(mPendingHosscUvaEvents);
        // Persist for durable retry, clear the in-memory queue only after confirmed persist.
        if ( mHosscResolvedUvaAckStore.appendOrMerge( payload))
        {
            Logger.get().i(LOG_TAG, String.format(Locale.US, "flushPendingHosscUvaAcks(): persisted %1$d assigned + %2$d unassigned status(es) for durable retry; firstEvent#=%3$d",
                    payload.getAssignedStatuses().size(),
                    payload.getUnassignedStatuses().size(),
                    mPendingHosscUvaEvents.isEmpty() ? -1L : mPendingHosscUvaEvents.get(0).getEventNumber()));
            mPendingHosscUvaEvents = null;
        }
        else
        {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "flushPendingHosscUvaAcks(): persistence failed for %1$d event(s); batch retained for retry on next tick",
                    mPendingHosscUvaEvents.size()));
        }
    }


   /**
    * Processes a HOS state change event reported by the OBC.
    * 
    * @param hosEvent An IHosStateChangeObcEntry.
    */
   public synchronized void processHosStateChange(IHosStateChangeObcEntry hosEvent)
   {
      // Synchronized with other callers; needs a driver log, a session and an event.
      if (mDriverLog == null || mDriverSession == null || hosEvent == null)
      {
         Logger.get().d(
               LOG_TAG,
               String.format("processHosStateChange(): mDriverEventLog is %1$s, mDriverSession is %2$s, hosEvent is %3$s",
                     mDriverLog == null ? "null" : "not null",
                     mDriverSession == null ? "null" : "not null", hosEvent == null ? "null"
                           : "not null"));
         return;
      }

      Logger.get().d(LOG_TAG, String.format(Locale.US, "processHosStateChange(): received IHosStateChangeObcEntry for OBC event # %1$d", hosEvent.getEventNumber()));

      // Assigned mobile-disconnected UVA entries without a matching association are dropped before
      // any state changes.
      if (shouldBlockAssignedMobileDisconnectedUvaForCurrentDriver(mDriverLog, hosEvent))
      {
         final HosEldObcEntry event = (HosEldObcEntry) hosEvent;
         final DTDateTime eventTime = event.getDateTime();

         Logger.get().d(LOG_TAG,
               String.format(
                     Locale.US,
                     "processHosStateChange(): ignoring assigned mobile-disconnected UVA event#=%1$d at %2$s for driverId=%3$s; no matching vehicle association for serial=%4$d",
                     event.getEventNumber(),
                     eventTime.toUniversalString(),
                     mDriverLog.getDriverId(),
                     event.getSerialNumber()));
         return;
      }

      // Reject any HOSSC entries that are outside all vehicle-association-active windows.
      if (shouldBlockHosStateChangeOutsideActiveWindow(mDriverLog, hosEvent))
      {
         final HosEldObcEntry event = (HosEldObcEntry) hosEvent;
         final DTDateTime eventTime = event.getDateTime();
         Logger.get().d(LOG_TAG,
               String.format(Locale.US,
                     "processHosStateChange(): ignoring HOSSC event outside active vehicle-association "
                           + "window; event#=%1$d, eventTime=%2$s, driverId=%3$s, serial=%4$d",
                     event.getEventNumber(),
                     eventTime.toUniversalString(),
                     mDriverLog.getDriverId(),
                     event.getSerialNumber()));
         return;
      }

      // The entry is recorded and persisted before the state checks, so the delayed driving check
      // also sees events this method ignores below.
      setLatestHosStateChangeObcEntry(hosEvent);

      byte crrHosState = hosEvent.getCrrHosState();
      String crrHosStateName = BaseObcEntry.getHosStateName(crrHosState);
      // Any state-change event ends the motion-driven prompt cycle.
      mIsPromptCycleToChangeToOnDuty = false;

      // Driving: an unanswered personal conveyance or yard move prompt is ended one second before
      // the event, e.g. 09:59:59 for an event at 10:00:00.
      if (crrHosState == 1)
      {
         HOSApplication hosApplication = (HOSApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_HOS);
         // An unanswered PC or YM prompt is ended one second before the vehicle started moving.
         final DTDateTime transitionTime = hosEvent.getDateTime().getDateOffsetBySeconds(-1L);
         if (mHosApplication.isAwaitingPcConfirmation())
         {
            Logger.get().d(LOG_TAG, "processHosStateChange(): Vehicle is in motion and driver did not respond to Personal Conveyance prompt. Ending PC.");
            PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog(), transitionTime, null, true);
            mHosApplication.isAwaitingPcConfirmation(false);
         }
         else if(hosApplication.isEndYardMovePromptShowing())
         {
            Logger.get().d(LOG_TAG, "processHosStateChange(): Vehicle is in motion and driver did not respond to Yard Move prompt. Ending YM.");
            YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog(), transitionTime, null, true);
            hosApplication.setEndYardMovePromptShowing(false);
         }
      }
      // State 0 events, and events with personal conveyance or yard move active at the event time
      // or 7 seconds after, stop after being recorded.
      DTDateTime hosChangeTime = hosEvent.getDateTime();

      // Skip the event while personal conveyance or yard move is active at the event time or 7 seconds after it.
      if (crrHosState != 0 && !mDriverLog.checkLatestPersonalConveyanceStatus(hosChangeTime)
                           && !mDriverLog.checkLatestYardMoveStatus(hosChangeTime)
                           && !mDriverLog.checkLatestPersonalConveyanceStatus(hosChangeTime.getDateOffsetBySeconds(7L))
                           && !mDriverLog.checkLatestYardMoveStatus(hosChangeTime.getDateOffsetBySeconds(7L)))
      {
         hosChangeTime = hosEvent.getDateTime();
         if (mDriverLog != null)
         {
            byte prevHosState = hosEvent.getPrevHosState();
            String obcHosStateName = BaseObcEntry.getHosStateName(prevHosState);

            Logger.get().d(
                  LOG_TAG,
                  String.format(Locale.US,
                        "processHosStateChange(): indicates %1$s --> %2$s, event time: %3$s, duplicate=%4$b", obcHosStateName,
                        crrHosStateName, hosEvent.getDateTime().toUniversalString(), hosEvent.isDuplicateEvent()));

            // Looks up the last duty status before the event time plus one second, so an entry
            // stamped at the event time is found.
            IDutyStatusDriverLogEntry dsEventBeforeHOSSC = (IDutyStatusDriverLogEntry) mDriverLog.getLastDriverLogEntryBeforeCertainTime(41, hosChangeTime.getDateOffsetBySeconds(1L));
            IDutyStatusDriverLogEntry currentDsEvent = mDriverLog.getCurrentDutyStatusDriverLogEntry();
            int currentDutyStatus;

            if (currentDsEvent != null)
            {
               Logger.get().d(
                     LOG_TAG,
                     String.format("processHosStateChange(): currentDsEvent: %1$s, event time: %2$s",
                           currentDsEvent, currentDsEvent.getTimestamp() != null ? currentDsEvent.getTimestamp()
                                 .toUniversalString() : "null"));
               currentDutyStatus = currentDsEvent.getDutyStatus();
            }
            else
            {
               Logger.get().d(LOG_TAG, "processHosStateChange(): currentDsEvent is NULL");
               currentDutyStatus = 0;
            }

            // Set when a manual duty status change shares the HOSSC timestamp and the event is moved one second later.
            boolean didTheDsChange = false;

            if (dsEventBeforeHOSSC != null)
            {
               Logger.get().d(LOG_TAG,
                     String.format("processHosStateChange(): dsEventBeforeHOSSC: %1$s, event time: %2$s",
                           dsEventBeforeHOSSC, dsEventBeforeHOSSC.getTimestamp() != null ? dsEventBeforeHOSSC
                                 .getTimestamp().toUniversalString() : "null"));

               // Same timestamp: an automatic entry means the event was already applied; a manual
               // one moves the event one second later.
               if (dsEventBeforeHOSSC.getTimestamp().isEq(hosChangeTime))
               {
                  Logger.get().d(
                        LOG_TAG,
                        String.format("processHosStateChange(): vehicle %1$s in motion",
                              VehicleApplication.getInstance().isInMotion() ? "is" : "is not"));
                  if (dsEventBeforeHOSSC.isAutoChanged())
                  {
                     Logger.get().d(LOG_TAG, "processHosStateChange(): dsEventBeforeHOSSC == hosscTimestamp -- returning");

                     // Already applied: acknowledge the UVA, and for a drive event over an
                     // automatic Drive deactivate the statuses within the late drive.
                     queueHosscUvaAckIfEligible(
                           hosEvent,
                           DutyStatusHandler.HosStateChangeDutyStatusResult.HANDLED_WITHOUT_NEW_ENTRY);
                     if (crrHosState == 1 && dsEventBeforeHOSSC.getDutyStatus() == 2)
                     {
                        deactivateDutyStatusesWithinLateDrive(hosChangeTime, hosEvent.getSerialNumber());
                     }
                     return;
                  }
                  else
                  {
                     didTheDsChange = true;
                     hosChangeTime = hosChangeTime.getDateOffsetBySeconds(1L);
                     // The event copy carries the moved time for all steps below.
                     hosEvent = hosEvent.copyWithNewTimestamp(hosChangeTime);
                     if (hosEvent == null)
                     {
                        Logger.get().i(LOG_TAG, "processHosStateChange(): error updating the HOSSC event -- returning");
                        return;
                     }

                     Logger.get().i(
                           LOG_TAG,
                           String.format(
                                 "processHosStateChange(): manual duty status change found at same time as HOSSC event. "
                                       + "Updating the HOSSC event to %1$s to correct this.",
                                 hosChangeTime.toUniversalString()));
                  }
               }
            }
            else
            {
               Logger.get().d(LOG_TAG, "processHosStateChange(): dsEventBeforeHOSSC is NULL");
            }

            int dsBeforeHOSSC = dsEventBeforeHOSSC == null ? 0 : dsEventBeforeHOSSC
                  .getDutyStatus();
            Logger.get().z(LOG_TAG, String.format(Locale.US, "processHosStateChange(): dsBeforeHOSSC=%1$s", DutyStatus.getSymbol(dsBeforeHOSSC)));

            // Nothing to do while personal conveyance was active before the event time.
            if (mDriverLog.checkPersonalConveyanceStatusForPreviousTime(hosEvent.getDateTime())) 
            {
               // Personal conveyance before the event time: no change and no acknowledgement.
               return;
            }

            int newDutyStatus;
            // Driving gives status 2, unless a remark of type 12 with subtype 120 precedes the
            // event, which gives 3 and leaves the prompt armed.
            if (crrHosState == 1)
            {
               // A system remark of subtype 120 before the change selects status 3; otherwise the new status is 2.
               IRemarkDriverLogEntry pcDsBeforeHosChange = mDriverLog.getLastRemarkBeforeCertainTime(12, hosChangeTime);
               if (pcDsBeforeHosChange != null && pcDsBeforeHosChange.getRemarkSubType() == 120)
               {
                  newDutyStatus = 3;
               }
               else
               {
                  clearPromptDriverForDutyStatusForDutyStatusChange(hosChangeTime);
                  newDutyStatus = 2;
               }
               
            }
            else if (crrHosState == 2)
            {
               // Non-ELD stop: a manual non-drive status stays.
               if (!VehicleApplication.getLinkedObc().isEldVehicle())
               {
                  // Keep a manual duty status that is not driving on a non-ELD vehicle.
                  if (currentDsEvent != null && currentDutyStatus != 2 && !currentDsEvent.isAutoChanged())
                  {
                     return;
                  }
               }
               // A stop only acts when the status before it is Drive.
               if (dsBeforeHOSSC != 2)
               {
                  Logger.get().d(LOG_TAG, "processHosStateChange(): returning -- nothing to do");
                  return;
               }

               // The do/while(false) is a breakable block: non-UVA gives 3, mobile-disconnected
               // UVA gives the status before the drive with breaks mapped to 3, other UVA gives 3.
               do
               {
                  if (!(hosEvent instanceof HosEldObcEntry) || !((HosEldObcEntry) hosEvent).isUva())
                  {
                     newDutyStatus = 3;
                     break;
                  }

                  if (((HosEldObcEntry) hosEvent).isMobileDisconnectedUva())
                  {
                     // Walk back from the last duty status before the event to find the status before driving.
                     int dsBeforeDriveWalkBack = mDriverLog.walkBackToPreDriveDutyStatus(dsEventBeforeHOSSC.getTimestamp());
                     newDutyStatus = getPostDriveDutyStatusForMobileDisconnectedUva(dsBeforeDriveWalkBack);
                     Logger.get().d(LOG_TAG, String.format(Locale.US, "processHosStateChange(): mobile disconnected UVA, dsBeforeDriveWalkBack=%1$s, dsBeforeDriveAfterOverride=%2$s",
                           DutyStatus.getSymbol(dsBeforeDriveWalkBack), DutyStatus.getSymbol(newDutyStatus)));
                  }
                  else
                  {
                     newDutyStatus = 3;
                  }
                  break;
               }
               while (false);

               // A break selected at or before the stop wins over the automatic status.
               int selectedDutyStatus = mDriverSession.getSelectedDutyStatus();
               DTDateTime dutyStatusChangeTime = mDriverSession.getDutyStatusChangeTime();
               if (DutyStatus.isBreak(selectedDutyStatus) && dutyStatusChangeTime.isLessEq(hosChangeTime))
               {
                  Logger.get().d(LOG_TAG, "processHosStateChange(): returning -- nothing to do when duty status is changing to break!");
                  return;
               }
            }
            else
            {
               // Any other state maps to status 4.
               newDutyStatus = 4;
            }

            // Duplicate means no current entry or a current entry with mode 2.
            boolean isDuplicate = currentDsEvent == null || currentDsEvent.getMode() == 2;

            // Driver's latest selection time: the backdated prompt time when it lies between the
            // current entry and the event (it then counts as status 3), else the current entry
            // time, else now. Example: entry 09:50, prompt time 10:06, event 10:10 gives 10:06 and
            // status 3.
            DTDateTime lastDutyStatusUserSelectedTime = DTDateTime.now();
            if (mRealOnDutyPromptChangeTime != null && 
                  currentDsEvent != null && 
                  currentDsEvent.getTimestamp() != null &&
                  mRealOnDutyPromptChangeTime.isGreaterEq(currentDsEvent.getTimestamp()) &&
                  mRealOnDutyPromptChangeTime.isLess(hosChangeTime))
            {
               lastDutyStatusUserSelectedTime = mRealOnDutyPromptChangeTime;
               currentDutyStatus = 3;
            }
            else if (currentDsEvent != null && currentDsEvent.getTimestamp() != null)
            {
               lastDutyStatusUserSelectedTime = currentDsEvent.getTimestamp();
            }

            // True when the event is at or after that selection, so it is the newest change; false
            // sends it to the late-event branch.
            boolean isDriverSelectedDSImmediatelyBeforeHOSTransition =
                  currentDsEvent == null || hosChangeTime.isGreaterEq(lastDutyStatusUserSelectedTime);

            // Same status again as the newest change: no entry, but the UVA is acknowledged.
            if (isDriverSelectedDSImmediatelyBeforeHOSTransition && newDutyStatus == currentDutyStatus && isDuplicate)
            {
               Logger.get().z(LOG_TAG, String.format(Locale.US, "processHosStateChange(): Ignoring duplicate duty status: %1$s",
                     DutyStatus.getSymbol(newDutyStatus)));
               queueHosscUvaAckIfEligible(
                     hosEvent,
                     DutyStatusHandler.HosStateChangeDutyStatusResult.HANDLED_WITHOUT_NEW_ENTRY);
               return;
            }

            Logger.get().d(
                  LOG_TAG,
                  String.format(Locale.US, "processHosStateChange(): currentDutyStatus=%1$s, newDutyStatus=%2$s",
                        DutyStatus.getSymbol(currentDutyStatus), DutyStatus.getSymbol(newDutyStatus)));

            // Forces a calculation on the next tick.
            recalculateHosAsap();
            
            boolean isAssignedUvaStopDuplicate = hosEvent.isDuplicateEvent();
            
            boolean shouldProcessUvaStopDuplicate = shouldProcessDuplicateAssignedUvaStop(hosEvent, crrHosState);

            // Three cases: the previous OBC state is unknown, the event is at or after the driver's
            // latest duty status change, or the event is before it.
            if (isDriverSelectedDSImmediatelyBeforeHOSTransition && prevHosState == 0)
            {
               // Unknown previous state: a stop while in status 3, 1 or 0 is ignored.
               if (  crrHosState == 2 && 
                     (currentDutyStatus == 3 ||
                      currentDutyStatus == 1 ||
                      currentDutyStatus == 0) )
               {
                  Logger.get().d(
                        LOG_TAG,
                        String.format("processHosStateChange(): Ignore HosStateChangeObcEntry. "
                              + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                              + "But driver's current HOS status=%3$s, PrevHOSState=Unknown",
                              BaseObcEntry.getHosStateName((int) crrHosState),
                              BaseObcEntry.getHosStateName((int) prevHosState),
                              DutyStatus.getSymbol(currentDutyStatus)));
                  return;
               }

               // Unknown previous state: driving while already in status 2 only clears the prompt.
               if (crrHosState == 1 && currentDutyStatus == 2)
               {
                  clearPromptDriverForDutyStatusForDutyStatusChange(hosChangeTime);
                  Logger.get().d(
                        LOG_TAG,
                        String.format("processHosStateChange(): Ignore HosStateChangeObcEntry. "
                              + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                              + "But driver's current HOS status=%3$s. PrevHOSState=Unknown",
                              BaseObcEntry.getHosStateName((int) crrHosState),
                              BaseObcEntry.getHosStateName((int) prevHosState),
                              DutyStatus.getSymbol(currentDutyStatus)));
                  return;
               }

               checkPreviousMissedViolationsDuringDriving(hosChangeTime, hosEvent);
               checkOilfieldAutoEnd(hosEvent);
               // Writes the entry at the event time; the handler's result decides whether the UVA
               // is acknowledged.
               queueHosscUvaAckIfEligible(
                     hosEvent,
                     getDutyStatusHandler()
                           .changeDutyStatusEventForResult(
                                 mDriverLog,
                                 newDutyStatus,
                                 hosEvent.getDateTime(),
                                 0,
                                 true,
                                 hosEvent,
                                 didTheDsChange));
               setDriverAccumulateSeconds(0);
               setCoDriverAccumulateSeconds(0);

               // Process violations when driving
               if (crrHosState == 1)
               {
                  clearPromptDriverForDutyStatusForDutyStatusChange(hosChangeTime);
                  processViolations(
                        mDriverSession,
                        0,
                        hosEvent,
                        "VIOLATION_PROCESS_TRIGGERED_BY_OBC_HOSSC_EVENT");
               }

               // The state decides in updateDriverSession whether the session changes.
               updateDriverSession(crrHosState, newDutyStatus, hosEvent.getDateTime());

               Logger.get().d(
                     LOG_TAG,
                     "processHosStateChange(): " + DutyStatus.getSymbol(currentDutyStatus) + " -> "
                           + BaseObcEntry.getHosStateName((int) crrHosState)
                           + " ---RT 1:DR 2:ON--- PrevHOSState = Unknown");
            }
            else if (isDriverSelectedDSImmediatelyBeforeHOSTransition)
            {
               Logger.get()
               .d(
                     LOG_TAG,
                     String.format(
                           Locale.US,
                           "processHosStateChange(): isDuplicate=%1$b, shouldProcessDupUvaStop=%2$b, "
                                 + "obcState=%3$s, selectedDS=%4$s, isAssignedUva=%5$b, isMobileDisconnectedUva=%6$b",
                           isAssignedUvaStopDuplicate,
                           shouldProcessUvaStopDuplicate,
                           BaseObcEntry.getHosStateName((int) crrHosState),
                           DutyStatus.getSymbol(mDriverSession.getSelectedDutyStatus()),
                           hosEvent instanceof HosEldObcEntry && ((HosEldObcEntry) hosEvent).isAssignedModeUva(),
                           hosEvent instanceof HosEldObcEntry
                                 && ((HosEldObcEntry) hosEvent).isMobileDisconnectedUva()));

               // Duplicate events are dropped unless the assigned UVA stop replay was approved.
               if (isAssignedUvaStopDuplicate && !shouldProcessUvaStopDuplicate)
               {
                  Logger.get().d(
                        LOG_TAG,
                        String.format(
                              Locale.US,
                              "processHosStateChange(): duplicate event dropped; obcState=%1$s, eventTime=%2$s, eventNum=%3$d",
                              BaseObcEntry.getHosStateName((int) crrHosState),
                              hosChangeTime.toUniversalString(),
                              hosEvent.getEventNumber()));
               }
               else
               {
                  // A stop during a break is ignored.
                  if (crrHosState == 2 && DutyStatus.isBreak(currentDutyStatus))
                  {
                     Logger.get().d(
                           LOG_TAG,
                           String.format("processHosStateChange(): Ignore HosStateChangeObcEntry. "
                                 + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                                 + "But driver's current HOS status=%3$s",
                                 BaseObcEntry.getHosStateName((int) crrHosState),
                                 BaseObcEntry.getHosStateName((int) prevHosState),
                                 DutyStatus.getSymbol(currentDutyStatus)));
                     return;
                  }

                  // ELD stop: assigned UVAs only arm a prompt within six minutes; stops over 300
                  // seconds old are written at the stop time; a fresher stop while the session
                  // shows status 2 arms the prompt. Example: stop 10:00 seen at 10:06 is written;
                  // seen at 10:02 it arms a prompt for 10:05.
                  if (VehicleApplication.getLinkedObc().isEldVehicle() && crrHosState == 2)
                  {
                     checkPreviousMissedViolationsDuringDriving(hosChangeTime, hosEvent);
                     checkOilfieldAutoEnd(hosEvent);

                     DTTimeSpan drivingTimeDelta = new DTTimeSpan(hosChangeTime);
                     
                     boolean isAssignedUva = hosEvent instanceof HosEldObcEntry ? ((HosEldObcEntry)hosEvent).isAssignedModeUva() : false;
                     
                     if (isAssignedUva)
                     {
                        Logger.get().d(
                              LOG_TAG,
                              String.format("processHosStateChange(): Ignore isAssignedModeUva HosStateChangeObcEntry. "
                                    + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                                    + "But driver's current HOS status=%3$s",
                                    BaseObcEntry.getHosStateName((int) crrHosState),
                                    BaseObcEntry.getHosStateName((int) prevHosState),
                                    DutyStatus.getSymbol(currentDutyStatus)));
                        
                        if (shouldPromptForAssignedMobileDisconnectedUvaStop((HosEldObcEntry)hosEvent))
                        {
                           setPromptDriverForDutyStatusTriggerTime(hosChangeTime, hosEvent);
                        }

                        // Ends the status correction monitor as the other paths do before
                        // returning.
                        StatusCorrectionMonitor.getInstance().terminate();

                        return;
                     }

                     if (drivingTimeDelta.getTotalSeconds() > 300L)
                     {
                        Logger.get().d(
                              LOG_TAG,
                              String.format(
                                    "processHosStateChange(): Drive to ON duty time threshold exceeded. "
                                          + "Switching from %1$s -> %2$s.",
                                    DutyStatus.getSymbol(currentDutyStatus),
                                    DutyStatus.getSymbol(newDutyStatus)));
                        queueHosscUvaAckIfEligible(
                              hosEvent,
                              getDutyStatusHandler()
                                    .changeDutyStatusEventForResult(
                                          mDriverLog,
                                          newDutyStatus,
                                          hosChangeTime,
                                          0,
                                          true,
                                          hosEvent,
                                          false));
                        setDriverAccumulateSeconds(0);
                        setCoDriverAccumulateSeconds(0);
                        updateDriverSession(crrHosState, newDutyStatus, hosChangeTime);
                     }
                     else if (mDriverSession.getSelectedDutyStatus() == 2)
                     {
                        // Short stop: prompt the driver instead of changing the duty status.
                        setPromptDriverForDutyStatusTriggerTime(hosChangeTime, hosEvent);
                     }
                     else
                     {
                        Logger.get()
                              .w(LOG_TAG,
                                    String.format(
                                          Locale.US,
                                          "processHosStateChange(): ELD STOPPED path \u2014 no transition created; "
                                                + "isAssignedUva=%1$b, timeSpanSec=%2$d, selectedDS=%3$s, newDS=%4$s",
                                          isAssignedUva,
                                          drivingTimeDelta.getTotalSeconds(),
                                          DutyStatus.getSymbol(mDriverSession.getSelectedDutyStatus()),
                                          DutyStatus.getSymbol(newDutyStatus)));
                     }

                  }
                  else
                  {
                     // Other cases write the entry at once; status 3 is stamped with the current
                     // time and other statuses with the event time.
                     Logger.get().d(LOG_TAG, "processHosStateChange(): creating an auto duty status event");
                     checkPreviousMissedViolationsDuringDriving(hosChangeTime, hosEvent);

                     final DTDateTime transitionTime = newDutyStatus == 3
                           ? DTDateTime.now()
                           : hosChangeTime;
                     checkOilfieldAutoEnd(hosEvent);
                     queueHosscUvaAckIfEligible(
                           hosEvent,
                           getDutyStatusHandler()
                                 .changeDutyStatusEventForResult(
                                       mDriverLog,
                                       newDutyStatus,
                                       transitionTime,
                                       0,
                                       true,
                                       hosEvent,
                                       didTheDsChange));
                     setDriverAccumulateSeconds(0);
                     setCoDriverAccumulateSeconds(0);

                     // If vehicle is driving, evaluate driving window violation and then deactivate manual and PC status changes during driving
                     if (crrHosState == 1)
                     {
                        clearPromptDriverForDutyStatusForDutyStatusChange(hosChangeTime);
                        processViolations(
                              mDriverSession,
                              0,
                              hosEvent,
                              "VIOLATION_PROCESS_TRIGGERED_BY_OBC_HOSSC_EVENT");

                        // Deactivates drive-related entries logged from one second after the event
                        // up to now.
                        List<IDriverLogEntry> drivingLogEntry = mDriverLog
                              .getNextDrivingDutyStatusChange(hosChangeTime.getDateOffsetBySeconds(1L));

                        if (!drivingLogEntry.isEmpty())
                        {
                           UvaReviewDataResolver.deactivateDutyStatusEvents(drivingLogEntry, hosChangeTime, DTDateTime.now(), true, mDriverLog);
                        }
                     }

                     updateDriverSession(crrHosState, newDutyStatus, hosChangeTime);
                     Logger.get()
                           .d(LOG_TAG,
                                 "processHosStateChange(): " + DutyStatus.getSymbol(currentDutyStatus) + " -> "
                                       + BaseObcEntry.getHosStateName((int) crrHosState) + " ---RT 1:DR 2:ON--- ");
                  }
               }

            }
            else
            {

               // Late event: older than the driver's latest change.
               checkPreviousMissedViolationsDuringDriving(hosChangeTime, hosEvent);
               
               // Set when the current driving status was recorded after this stop event.
               int countDaysWithRespectToLocalServerTime = 0;
               // Counts a current Drive entry newer than this stop, which forces the stop's own
               // time below.
               if (crrHosState == 2 && newDutyStatus == 3)
               {
                  if (currentDsEvent != null && currentDsEvent.getDutyStatus() == 2)
                  {
                     if (currentDsEvent.getTimestamp() != null && currentDsEvent.getTimestamp().isGreater(hosChangeTime))
                     {
                        countDaysWithRespectToLocalServerTime++;
                     }
                  }
               }
               DTDateTime countDaysSinceInitNextSequenceForThisLog;
               // Canadian status 3 without that newer Drive is stamped now; every other case keeps
               // the event time.
               if (mDriverLog.isLastOperatingZoneCanadian()
                     && newDutyStatus == 3
                     && countDaysWithRespectToLocalServerTime == 0)
               {
                  countDaysSinceInitNextSequenceForThisLog = DTDateTime.now();
               }
               else
               {
                  countDaysSinceInitNextSequenceForThisLog = hosChangeTime;
               }

               // Assigned UVAs are not written on the late path.
               if (hosEvent instanceof HosEldObcEntry ? ((HosEldObcEntry) hosEvent).isAssignedModeUva() : false)
               {
                  Logger.get().d(
                        LOG_TAG,
                        String.format("processHosStateChange(): Ignore isAssignedModeUva HosStateChangeObcEntry. "
                              + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                              + "But driver's current HOS status=%3$s",
                              BaseObcEntry.getHosStateName((int) crrHosState),
                              BaseObcEntry.getHosStateName((int) prevHosState),
                              DutyStatus.getSymbol(currentDutyStatus)));
                  StatusCorrectionMonitor.getInstance().terminate();
                  return;
               }

               // Any duty-status entry of this driver within 360 seconds after the stop replaces
               // the stop boundary.
               if (hosEvent.getCrrHosState() == 2 && hasManualOnOrOffDutyWithinShortStopWindow(countDaysSinceInitNextSequenceForThisLog))
               {
                  Logger.get().d(LOG_TAG, "processHosStateChange(): Skipping logicalStop boundary due to manual ON/OFF duty after stop");
                  StatusCorrectionMonitor.getInstance().terminate();
                  return;
               }

               hosEvent.getCrrHosState();
               // Writes the late entry at the chosen time.
               queueHosscUvaAckIfEligible(
                     hosEvent,
                     getDutyStatusHandler()
                     .changeDutyStatusEventForResult(
                           mDriverLog,
                           newDutyStatus,
                           countDaysSinceInitNextSequenceForThisLog,
                           0,
                           true,
                           hosEvent,
                           didTheDsChange));
               
               // A late drive deactivates statuses between it and the stop that closes it.
               if (crrHosState == 1)
               {
                  deactivateDutyStatusesWithinLateDrive(hosChangeTime, hosEvent.getSerialNumber());
               }

               IDutyStatusDriverLogEntry currentDutyStatusEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
               // The stop changed an older boundary while a newer status exists, so the session
               // follows the newest logged status.
               final boolean isStaleStopTransitionReconciliation = crrHosState == 2
                     && currentDutyStatusEntry != null
                     && currentDutyStatusEntry.getTimestamp() != null
                     && currentDutyStatusEntry.getTimestamp().isGreater(hosChangeTime);

               // A stale stop reconciles the session to the newest persisted duty status.
               if (isStaleStopTransitionReconciliation)
               {
                  Logger.get().i(
                        LOG_TAG,
                        String.format(
                              Locale.US,
                              "processHosStateChange(): stale STOP at %1$s closed the preceding boundary; reconciling session to newer current status %2$s at %3$s",
                              hosChangeTime.toUniversalString(),
                              DutyStatus.getSymbol(DutyStatus.getType(currentDutyStatusEntry.getDutyStatus())),
                              currentDutyStatusEntry.getTimestamp().toUniversalString()));
                  mDriverSession.setSelectedDutyStatus(
                        currentDutyStatusEntry.getDutyStatus(),
                        currentDutyStatusEntry.getTimestamp(),
                        currentDutyStatusEntry.isAutoChanged());
               }
               else
               {
                  updateDriverSession(crrHosState, newDutyStatus, hosChangeTime);
               }

               // If vehicle is driving, deactivate manual and PC status changes during driving
               if (crrHosState == 1)
               {
                  List<IDriverLogEntry> drivingLogEntry = mDriverLog.getNextDrivingDutyStatusChange(
                        hosChangeTime.getDateOffsetBySeconds(1L));

                  if (!drivingLogEntry.isEmpty())
                  {
                     UvaReviewDataResolver.deactivateDutyStatusEvents(drivingLogEntry, hosChangeTime, DTDateTime.now(), true, mDriverLog);
                  }
               }

               Logger.get()
                     .d(LOG_TAG,
                           String.format(
                                 "processHosStateChange(): HosStateChangeObcEntry time is before the driver's most recent DS change. "
                                       + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                                       + "Driver's current HOS status=%3$s. OBC's current HOS change time=%4$s. "
                                       + "Driver's current DS change time=%5$s",
                                 BaseObcEntry.getHosStateName((int) crrHosState),
                                 BaseObcEntry.getHosStateName((int) prevHosState),
                                 DutyStatus.getSymbol(currentDutyStatus),
                                 hosChangeTime.toUniversalString(),
                                 currentDsEvent != null
                                       ? currentDsEvent.getTimestamp().toUniversalString()
                                       : "null"));

               // A manual change 1 to 10 seconds away from a late drive event: a further entry is
               // written one second after the manual change and replaces the event for the
               // violation check. Example: manual change at 10:00:00 with a span of 4 seconds
               // gives 10:00:01.
               if (crrHosState == 1)
               {
                  // See if the driver made a manual change shortly before the HOSSC event
                  if (currentDsEvent != null)
                  {
                     boolean driverSelectedDsChange = !currentDsEvent.isAutoChanged();

                     if (driverSelectedDsChange)
                     {
                        DTDateTime ds = currentDsEvent.getTimestamp();
                        DTTimeSpan chgspan = new DTTimeSpan(ds, hosChangeTime);
                        long span = chgspan.getTotalSeconds();

                        Logger.get().d(
                              LOG_TAG,
                              String.format("processHosStateChange(): vehicle %1$s in motion",
                                    VehicleApplication.getInstance().isInMotion() ? "is" : "is not"));

                        if (span > 0 && span <= 10L)
                        {
                           // Move the HOSSC event to one second after the driver's manual change
                           DTDateTime correctedChangeTime = ds.getDateOffsetBySeconds(1L);
                           IHosStateChangeObcEntry hosEventAfterDriverChange = hosEvent.copyWithNewTimestamp(correctedChangeTime);
                           Logger.get()
                                 .i(LOG_TAG,
                                       String.format(
                                             Locale.US,
                                             "processHosStateChange(): manual duty status change found at delta %1$d "
                                                   + "seconds. Creating an IHosStateChangeObcEntry at %2$s to correct this.",
                                             span,
                                             correctedChangeTime.toUniversalString()));
                           queueHosscUvaAckIfEligible(
                                 hosEvent,
                                 getDutyStatusHandler()
                                       .changeDutyStatusEventForResult(
                                             mDriverLog,
                                             newDutyStatus,
                                             correctedChangeTime,
                                             0,
                                             true,
                                             hosEventAfterDriverChange, true));

                           if (crrHosState == 1)
                           {
                              List<IDriverLogEntry> drivingLogEntry = mDriverLog.getNextDrivingDutyStatusChange(
                                    hosChangeTime.getDateOffsetBySeconds(1L));
                              if (!drivingLogEntry.isEmpty())
                              {
                                 UvaReviewDataResolver.deactivateDutyStatusEvents(
                                       drivingLogEntry, hosChangeTime, DTDateTime.now(), true, mDriverLog);
                              }
                           }

                           updateDriverSession(crrHosState, newDutyStatus, correctedChangeTime);
                           hosChangeTime = correctedChangeTime;
                           hosEvent = hosEventAfterDriverChange;
                        }
                        else
                        {
                           Logger.get().i(
                                 LOG_TAG,
                                 String.format(
                                       Locale.US,
                                       "processHosStateChange(): manual duty status change found at delta %1$d "
                                             + "seconds. No correction made.", span));
                        }
                     }   
                  }

                  // Past violations at the (possibly moved) drive time are written without sound.
                  HOSRulesResults hosRulesResult =
                        mHosApplication.calculateHosRulesResultForCertainTime(mDriverLog, hosChangeTime);
                  if (hosRulesResult != null && hosRulesResult.getViolations().hasViolations())
                  {
                     processPreviousViolations(hosRulesResult, hosEvent, "VIOLATION_PROCESS_TRIGGERED_BY_OBC_HOSSC_EVENT");
                  }
               }
            }

            // Every path reaching here ends the status correction monitor.
            StatusCorrectionMonitor.getInstance().terminate();
         }
      }
   }


    /**
     * Short-stop window in seconds, used by the late-drive walk, the post-drive On Duty search and
     * the manual-change check.
     */
    private static final long UVA_DRIVE_MIN_STOP_INTERVAL = 360;


    // Minutes after a vehicle stop at which the On Duty prompt is triggered, unless the vehicle starts moving again.
    private static final long PROMPT_DRIVER_FOR_DUTY_STATUS_STOP_INTERVAL_MINUTES = 5;

    // Storage key of the prompt status flag
    private static final String PROMPT_STATUS_PREFIX = "PromptStatus";



    /**
     * Deactivates the duty statuses recorded between a late relay drive at {@code drivingEventTime}
     * and the relay stop that the later HOS ELD entries show as closing it, unless a special driving
     * condition overlaps that interval. Driver-confirmed entries are preserved, and Drive is resumed
     * after the last of them when no Drive entry follows it.
     *
     * @param drivingEventTime       late relay-start timestamp
     * @param activeSerialNumberUsed serial number that the considered HOS ELD entries must carry
     */
    private void deactivateDutyStatusesWithinLateDrive(final DTDateTime drivingEventTime,
            final long activeSerialNumberUsed)
    {
        // Not applied to Canadian logs.
        if (mDriverLog.isLastOperatingZoneCanadian())
        {
            return;
        }

        final String driverId = mDriverLog.getDriverId();

        // Gather the HOS ELD entries (type 25) recorded since the driving event.
        final List<EntryStorageRecord> previousHosStateChangeRecords =
                mDriverLogDatabaseManager.getObcEntryRecordsByType(new Integer[]{25},
                driverId, drivingEventTime, null);
        // Type 25 records since the driving event, filtered to later, same-serial,
        // trigger-reason-1 state transitions.
        final List<HosEldObcEntry> previousHosStateChangeObcEntries = new ArrayList<>();
        for (EntryStorageRecord previousHosStateChangeRecord : previousHosStateChangeRecords)
        {
            try
            {
                // Keep the state transitions of the same vehicle that occurred after the driving event
                HosEldObcEntry entry = new HosEldObcEntry(previousHosStateChangeRecord.getValue());
                DTDateTime eventTimeUtc = entry.getDateTime();
                if (eventTimeUtc != null && eventTimeUtc.isGreater(drivingEventTime)
                        && entry.getSerialNumber() == activeSerialNumberUsed
                        && BaseObcEntry.hasTriggerReason(entry.getEventTrigger(), 1)
                        && entry.getCrrHosState() != entry.getPrevHosState())
                {
                    previousHosStateChangeObcEntries.add(entry);
                }
            }
            catch (ObcEntryLengthException ex)
            {
                Logger.get().w(LOG_TAG, "deactivateDutyStatusesWithinLateDrive(): invalid HOS ELD entry", ex);
            }
        }

        // Sort the entries by timestamp from earliest to latest, ties processed from earliest to latest event number.
        Collections.sort(previousHosStateChangeObcEntries, (leftEntry, rightEntry) ->
        {
            // Chronological with event number as tie-breaker, so equal times are walked in a
            // stable order.
            int comparison = Long.compare(leftEntry.getDateTime().getTime(), rightEntry.getDateTime().getTime());
            return comparison == 0
                    ? Long.compare(leftEntry.getEventNumber(), rightEntry.getEventNumber())
                    : comparison;
        });

        // Despite its name, realDrivingTimeUtc holds the time of the stop being checked;
        // closingDrivingPauseTimeUtc is the latest accepted stop.
        DTDateTime realDrivingTimeUtc = null;
        DTDateTime closingDrivingPauseTimeUtc = null;
        List<DTDateTime> plausibleDrivingResumeTimeSet = new ArrayList<>();
        plausibleDrivingResumeTimeSet.add(drivingEventTime);

        // Walk the transitions in order. A stop (state 2) opens a pause; driving (state 1) resumed within
        // 360 seconds with no manual duty status change in between closes it as a short stop.
        // Any other transition ends the walk.
        for (HosEldObcEntry previousHosStateChangeObcEntry : previousHosStateChangeObcEntries)
        {
            // Example: drive at 10:00; a stop at 10:10 after an automatic status at 10:00 is
            // accepted; a drive at 10:13 before 10:16 with no manual change resumes; a stop at
            // 10:40 after an automatic status at 10:13 is accepted; the closing stop is 10:40.
            DTDateTime dateTime = previousHosStateChangeObcEntry.getDateTime();
            if (previousHosStateChangeObcEntry.getCrrHosState() != 2)
            {
                if (previousHosStateChangeObcEntry.getCrrHosState() == 1)
                {
                    // Driving already known to resume here
                    if (realDrivingTimeUtc == null && plausibleDrivingResumeTimeSet.contains(dateTime))
                    {
                        continue;
                    }
                    if (realDrivingTimeUtc != null && dateTime.isGreater(realDrivingTimeUtc))
                    {
                        DTDateTime waterMarkUtcExclusive = realDrivingTimeUtc.getDateOffsetBySeconds(
                                UVA_DRIVE_MIN_STOP_INTERVAL);
                        if (dateTime.isLess(waterMarkUtcExclusive))
                        {
                            boolean foundManualDutyStatusChange = false;
                            for (IDriverLogEntry driverLogEntry : mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                                    41, realDrivingTimeUtc, dateTime))
                            {
                                IDutyStatusDriverLogEntry dutyStatusEntry =
                                        (IDutyStatusDriverLogEntry) driverLogEntry;
                                if (!dutyStatusEntry.isAutoChanged()
                                        && dutyStatusEntry.getTimestamp().isLess(dateTime))
                                {
                                    foundManualDutyStatusChange = true;
                                    break;
                                }
                            }
                            // A short stop: driving continues from here
                            if (!foundManualDutyStatusChange)
                            {
                                plausibleDrivingResumeTimeSet.add(dateTime);
                                realDrivingTimeUtc = null;
                                continue;
                            }
                        }
                    }
                }

                // Other transitions, or a drive after 360 seconds or after a manual change, end
                // the walk.
                break;
            }

            if (realDrivingTimeUtc == null)
            {
                // The stop must follow an automatic duty status at a known driving resumption.
                IDutyStatusDriverLogEntry previousDriverEntry = mDriverLog
                        .getLastAutomaticDutyStatus(driverId, dateTime, activeSerialNumberUsed);
                // The stop must follow an automatic status at a known drive time; otherwise the
                // walk ends.
                if (previousDriverEntry == null
                        || !plausibleDrivingResumeTimeSet.contains(previousDriverEntry.getTimestamp()))
                {
                    break;
                }

                realDrivingTimeUtc = dateTime;
                closingDrivingPauseTimeUtc = realDrivingTimeUtc;
            }

            // A pairing stop is accepted as closing and then ends the walk.
            if (UvaReviewDataWorker.isPairingStop(previousHosStateChangeObcEntry))
            {
                break; // A pairing stop ends the continuous driving.
            }
        }

        // No accepted stop leaves the entries untouched.
        if (closingDrivingPauseTimeUtc == null)
        {
            return; // Nothing to deactivate as no closing stop was found in the gathered records.
        }

        // Keep the duty statuses when a special driving condition overlaps the interval.
        if (mDriverLog.overlapsSpecialDrivingCondition(
                49, drivingEventTime, closingDrivingPauseTimeUtc) ||
                mDriverLog.overlapsSpecialDrivingCondition(
                        68, drivingEventTime, closingDrivingPauseTimeUtc))
        {
            // Reached when a special driving condition of type 49 or 68 overlaps the span; the
            // statuses are kept.
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "deactivateDutyStatusesWithinLateDrive(): a special driving condition "
                            + "overlaps the relay drive at %1$s; keeping the duty statuses",
                    drivingEventTime.toUniversalString()));
            return;
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US, "deactivateDutyStatusesWithinLateDrive(): " +
                "relay drive at %1$s already ended by relay stop at %2$s; deactivating the duty statuses between them",
                drivingEventTime.toUniversalString(), closingDrivingPauseTimeUtc.toUniversalString()));

        // Drive entries stay, driver-confirmed entries stay, everything else in the span is
        // deactivated.
        List<IDriverLogEntry> entriesToDeactivate = new ArrayList<>();
        IDutyStatusDriverLogEntry lastDriverEntry = null;
        boolean isAlreadyOnDuty = false;
        for (IDriverLogEntry driverLogEntry : mDriverLog.getDriverLogEntriesBetweenTimes(
                41, drivingEventTime, closingDrivingPauseTimeUtc))
        {
            IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry) driverLogEntry;

            // Drive entries stay; one after a preserved entry means Drive was already resumed.
            if (dutyStatusEntry.getDutyStatus() == 2)
            {
                if (lastDriverEntry != null
                        && dutyStatusEntry.getTimestamp().isGreater(lastDriverEntry.getTimestamp()))
                {
                    // A Drive after the last preserved entry means driving already resumed.
                    isAlreadyOnDuty = true;
                }

                continue;
            }

            // A driver-confirmed status (one with a UVA pair GUID) is preserved.
            String uvaPairStartGuid = dutyStatusEntry.getUvaPairGuid();
            if (uvaPairStartGuid != null && !uvaPairStartGuid.isEmpty())
            {
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "deactivateDutyStatusesWithinLateDrive(): preserving a driver-confirmed "
                                + "duty-status entry at %1$s within late-drive window [%2$s, %3$s]",
                        dutyStatusEntry.getTimestamp(), drivingEventTime, closingDrivingPauseTimeUtc));
                lastDriverEntry = dutyStatusEntry;
                isAlreadyOnDuty = false;
                continue;
            }

            entriesToDeactivate.add(driverLogEntry);
        }

        UvaReviewDataResolver.deactivateDutyStatusEvents(entriesToDeactivate, drivingEventTime,
                closingDrivingPauseTimeUtc, true, mDriverLog);
        // Otherwise Drive is resumed after the last preserved entry.
        if (lastDriverEntry != null && !isAlreadyOnDuty)
        {
            resumeDriveAfterPreservedUvaPairEntry(lastDriverEntry, closingDrivingPauseTimeUtc);
        }
    }


    /**
     * Resumes Drive one second after a driver-confirmed entry that deactivation preserved,
     * provided that this is still before the closing relay stop.
     */
    private void resumeDriveAfterPreservedUvaPairEntry(IDutyStatusDriverLogEntry preservedEntry,
            DTDateTime closingDrivingPauseTimeUtc)
    {
        // Example: preserved entry at 10:20:00 and closing stop 10:40:00 give Drive at 10:20:01; a
        // preserved entry at 10:39:59 gives 10:40:00, not before the stop, so nothing.
        DTDateTime resumeDriveTimeUtc = preservedEntry.getTimestamp().getDateOffsetBySeconds(1);
        if (!resumeDriveTimeUtc.isLess(closingDrivingPauseTimeUtc))
        {
            return;
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US,
                "resumeDriveAfterPreservedUvaPairEntry(): resuming Drive at %1$s after a preserved "
                        + "driver-confirmed entry at %2$s, proven continuous by the relay stop at %3$s",
                resumeDriveTimeUtc, preservedEntry.getTimestamp(), closingDrivingPauseTimeUtc));
        getDutyStatusHandler().changeDutyStatusEvent(mDriverLog,
                2, resumeDriveTimeUtc,
                0, true, null);
    }


    /**
     * Returns true if a duty-status entry of the current driver exists within 360 seconds
     * after the given trip stop time.
     *
     * @param tripStopTime timestamp of the vehicle-stop trigger
     * @return true if such a duty-status entry exists within the window
     */
    private boolean hasManualOnOrOffDutyWithinShortStopWindow(DTDateTime tripStopTime)
    {
        // Despite its name, any duty-status entry of this driver within 360 seconds after the stop
        // counts.
        final IDriverLogEntry existingEntry =
                mDriverLog.getFirstDriverLogEntryAfterCertainTimeWithinSeconds(
                        41,
                        tripStopTime,
                        mDriverSession.getDriverId(),
                        UVA_DRIVE_MIN_STOP_INTERVAL);
        return existingEntry != null;
    }


    /**
     * Sets the time when the prompt for duty start is expected to be shown (stop time + 5 minutes)
     * and logs a debug message with the prompt trigger time
     */
    private void setPromptDriverForDutyStatusTriggerTime(DTDateTime tripStopTime,
                                                         IHosStateChangeObcEntry hosStateChangeObcEntry)
    {
        // Example: stop 10:00 gives a prompt at 10:05. The arming stop and state-change entry are
        // stored after the trigger because storing the trigger clears the arming stop.
        final DTDateTime promptTime = tripStopTime.getDateOffsetByMinutes(PROMPT_DRIVER_FOR_DUTY_STATUS_STOP_INTERVAL_MINUTES);
        Logger.get().d(LOG_TAG, String.format(
                "processHosStateChange(): Vehicle stopped - countdown timer started. Will show " +
                        "ON Duty prompt at %1$s", promptTime));

        // persist that a new prompt should be shown when needed conditions satisfy
        setFirstAutoOnDutyPrompted(true);
        setPromptDriverForDutyStatusTriggerTime(promptTime);
        mPromptDriverForDutyStatusArmingStopTimeUtc = tripStopTime;
        mHosStateChangeInfoHolder.setStateChangeInfo(hosStateChangeObcEntry);
    }


    /**
     * Returns true if the pending On Duty prompt belongs to the same stop as the given entry
     * of the active driver: matched by event number and serial number, or else by stop times
     * that are equal or at most 6 minutes apart.
     */
    private boolean isPromptPendingForMobileDisconnectedStop(
            String activeDriverId,
            HosEldObcEntry candidateEntry)
    {
        // Needs an armed prompt, a driver log, a stored entry and a matching driver id.
        if (mPromptDriverForDutyStatusTriggerTimeUtc == null
                || mDriverLog == null)
        {
            return false;
        }

        IHosStateChangeObcEntry activePrompt =
                mHosStateChangeInfoHolder.getInfo();
        if (activePrompt == null || !activeDriverId.equals(mDriverLog.getDriverId()))
        {
            return false;
        }

        // Example: stored event 500 serial 9 and candidate 500 serial 9 give true; 500 against 501
        // give false; unknown event numbers with stops at 10:00 and 10:05 give 300000 ms ≤ 360000,
        // true.
        boolean eventNumberCompatible = activePrompt.getEventNumber() > 0
                && candidateEntry.getEventNumber() > 0
                && activePrompt.getEventNumber() == candidateEntry.getEventNumber();
        boolean serialCompatible = activePrompt.getSerialNumber() <= 0
                || candidateEntry.getSerialNumber() <= 0
                || activePrompt.getSerialNumber() == candidateEntry.getSerialNumber();
        if (eventNumberCompatible && serialCompatible)
        {
            // The same event number from a compatible serial number identifies this stop.
            return true;
        }

        if (activePrompt.getEventNumber() > 0
                && candidateEntry.getEventNumber() > 0
                && activePrompt.getEventNumber() != candidateEntry.getEventNumber())
        {
            return false;
        }
        if (activePrompt.getSerialNumber() > 0
                && candidateEntry.getSerialNumber() > 0
                && activePrompt.getSerialNumber() != candidateEntry.getSerialNumber())
        {
            return false;
        }

        DTDateTime activeStopUtc = activePrompt.getDateTime();
        DTDateTime candidateStopUtc = candidateEntry.getDateTime();
        if (activeStopUtc == null || candidateStopUtc == null)
        {
            return false;
        }
        if (activeStopUtc.equals(candidateStopUtc) && serialCompatible)
        {
            return true;
        }
        // Stops at most 6 minutes apart are treated as the same stop.
        return Math.abs(activeStopUtc.getTime() - candidateStopUtc.getTime()) <= 360_000;
    }


    /**
     * Finds the automatic On Duty that belongs to this stop's prompt: the exact prompt time first,
     * then, when allowed, an equivalent entry at the boundary; other automatic On Duty entries at
     * stop plus 360 seconds are deleted.
     */
    private IDutyStatusDriverLogEntry resolvePostDriveOnDutyForStop(DTDateTime tripStopTime, 
                                                                    DTDateTime promptTimestampUtc,
                                                                    boolean promptAlreadyShown)
    {
        if (mDriverLog == null)
        {
            return null;
        }
        List<IDutyStatusDriverLogEntry> existingOnDutyEntries = getAutoOnDutyEntriesWithinShortStopWindow(tripStopTime);
        IDutyStatusDriverLogEntry promptOwnedOnDuty = null;
        // Exact match on the prompt timestamp
        for (IDutyStatusDriverLogEntry autoOnDutyEntry : existingOnDutyEntries)
        {
            if (promptTimestampUtc.equals(autoOnDutyEntry.getTimestamp()))
            {
                promptOwnedOnDuty = autoOnDutyEntry;
                break;
            }
        }

        // Otherwise, when allowed, accept an equivalent automatic On Duty
        if (promptOwnedOnDuty == null && promptAlreadyShown)
        {
            for (IDutyStatusDriverLogEntry autoOnDutyEntry : existingOnDutyEntries)
            {
                if (isExistingPostDriveAutoOnDutyEquivalentToPrompt(tripStopTime,
                        promptTimestampUtc, autoOnDutyEntry.getTimestamp()))
                {
                    promptOwnedOnDuty = autoOnDutyEntry;
                    break;
                }
            }
        }
        // Remove any other automatic On Duty exactly 360 seconds after the stop.
        DTDateTime closingBoundaryUtc =
                tripStopTime.getDateOffsetBySeconds(UVA_DRIVE_MIN_STOP_INTERVAL);
        // Example: stop 10:00 and prompt-owned entry at 10:05; another automatic On Duty at
        // 10:06:00 is deleted.
        for (IDutyStatusDriverLogEntry existingOnDutyEntry : existingOnDutyEntries)
        {
            if (existingOnDutyEntry != promptOwnedOnDuty
                    && closingBoundaryUtc.equals(existingOnDutyEntry.getTimestamp()))
            {
                boolean wasDeletedFromDisk =
                        mDriverLog.deleteDriverLogEntry(existingOnDutyEntry);
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "resolvePostDriveOnDutyForStop(): removed stale UVA boundary On Duty "
                                + "at %1$s before prompt-owned On Duty at %2$s; deleted=%3$b",
                        existingOnDutyEntry.getTimestamp(), promptTimestampUtc,
                        wasDeletedFromDisk));
            }
        }
        if (promptOwnedOnDuty != null)
        {
            Logger.get().d(LOG_TAG,
                    "resolvePostDriveOnDutyForStop(): reusing existing post-drive On Duty at "
                            + promptOwnedOnDuty.getTimestamp()
                            + " for prompt-owned timestamp at " + promptTimestampUtc
                            + "; skipping deletion to avoid needless delete+recreate");
        }
        else if (existingOnDutyEntries.isEmpty())
        {
            Logger.get().d(LOG_TAG,
                    "resolvePostDriveOnDutyForStop(): no post-drive On Duty found for stop at "
                            + tripStopTime);
        }
        return promptOwnedOnDuty;
    }


    private boolean isExistingPostDriveAutoOnDutyEquivalentToPrompt(
            DTDateTime tripStopTime,
            DTDateTime promptTimestampUtc,
            DTDateTime existingOnDutyTimestampUtc)
    {
        // Example: stop 10:00:00 gives boundary 10:06:00; prompt times 10:05:00 to 10:06:10 match
        // an entry at 10:06:00, while 10:06:11 does not.
        if (existingOnDutyTimestampUtc == null)
        {
            return false;
        }

        // Always exact-match the prompt.
        if (promptTimestampUtc.equals(existingOnDutyTimestampUtc))
        {
            return true;
        }

        // Otherwise only an entry exactly 360 seconds after the stop qualifies.
        DTDateTime trailingAnchorUtc =
                tripStopTime.getDateOffsetBySeconds(UVA_DRIVE_MIN_STOP_INTERVAL);
        if (!trailingAnchorUtc.equals(existingOnDutyTimestampUtc))
        {
            return false;
        }

        // ...and only for a prompt between stop + 5 minutes and 10 seconds after that entry.
        DTDateTime promptAnchorUtc =
                tripStopTime.getDateOffsetByMinutes(PROMPT_DRIVER_FOR_DUTY_STATUS_STOP_INTERVAL_MINUTES);
        DTDateTime promptSkewLowerBoundUtc = promptAnchorUtc;
        DTDateTime promptSkewUpperBoundInclusiveUtc =
                trailingAnchorUtc.getDateOffsetBySeconds(10);

        return promptTimestampUtc.isGreaterEq(promptSkewLowerBoundUtc)
                && promptTimestampUtc.isLessEq(promptSkewUpperBoundInclusiveUtc);
    }


    private List<IDutyStatusDriverLogEntry> getAutoOnDutyEntriesWithinShortStopWindow(DTDateTime tripStopTime)
    {
        // Collects automatic status 3 entries of this driver after the stop and up to 360 seconds
        // after it.
        List<IDutyStatusDriverLogEntry> results = new ArrayList<>();
        if (mDriverLog == null)
        {
            return results;
        }
        String driverId = mDriverLog.getDriverId();
        DTDateTime resumeDriveTimeUtc =
                tripStopTime.getDateOffsetBySeconds(UVA_DRIVE_MIN_STOP_INTERVAL);

        for (IDriverLogEntry driverLogEntry : mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                41, tripStopTime, resumeDriveTimeUtc))
        {
            if (!(driverLogEntry instanceof IDutyStatusDriverLogEntry))
            {
                continue;
            }

            if (driverId != null && !driverId.equals(driverLogEntry.getDriverId()))
            {
                continue;
            }

            IDutyStatusDriverLogEntry dutyStatusLogEntry = (IDutyStatusDriverLogEntry) driverLogEntry;
            DTDateTime entryTimeUtc = dutyStatusLogEntry.getTimestamp();
            if (entryTimeUtc == null || entryTimeUtc.isLessEq(tripStopTime))
            {
                continue;
            }

            // Only automatic On Duty entries
            if (dutyStatusLogEntry.getDutyStatus() != 3 ||
                    !dutyStatusLogEntry.isAutoChanged())
            {
                continue;
            }

            results.add(dutyStatusLogEntry);
        }

        return results;
    }


    /**
     * Waits in the background, up to the configured extra processing time, for a driving event.
     * A driving event at or before the trigger time cancels the ON Duty prompt; otherwise the
     * driver is switched to ON Duty automatically.
     *
     * @param triggerTime time at which the ON Duty prompt is triggered
     */
    private void checkForFutureAutoDrivingEvent(final DTDateTime triggerTime)
    {
        // Polls the latest state-change entry every 250 ms on an io thread until the configured
        // extra processing time passes.
        Single.create((SingleOnSubscribe<Boolean>) emitter -> {
            String driverId = LoginApplication.getInstance().getActiveDriverSession().getDriverId();
            DTDateTime maxWaitEndTime = DTDateTime.now()
                    .getDateOffsetBySeconds(Config.getInstance().getHosModule(driverId).getDrivingEventsExtraProcessingTime());
            boolean foundDrivingState = false;
            while (true)
            {
                DTDateTime currTime = DTDateTime.now();
                IHosStateChangeObcEntry latestHosStateInformation = mLatestHosStateChangeObcEntry;
                DTDateTime eventTimeUtc = null;
                if (null != latestHosStateInformation)
                {
                    eventTimeUtc = latestHosStateInformation.getDateTime();
                }
                DTDateTime armingStopTimeUtc = mPromptDriverForDutyStatusArmingStopTimeUtc;
                // A drive counts only when after the arming stop, or when no arming stop exists.
                boolean isEventTimeUtcAfterUvaWindow = armingStopTimeUtc == null ||
                        (eventTimeUtc != null && eventTimeUtc.isGreater(armingStopTimeUtc));

                // Return if we found a drive state
                if (null != latestHosStateInformation &&
                        latestHosStateInformation.getCrrHosState() == 1 &&
                        eventTimeUtc != null)
                {
                    // Example: trigger 10:06, arming stop 10:00: drive at 10:04 is found; drive at
                    // 10:07 ends the wait without one.
                    if (isEventTimeUtcAfterUvaWindow &&
                            eventTimeUtc.isLessEq(triggerTime))
                    {
                        foundDrivingState = true;
                        break;
                    }
                    else if (eventTimeUtc.isGreater(triggerTime))
                    {
                        break;
                    }
                }

                // wait for the vehicle to report motion
                Thread.sleep(250);

                // Compared with the time read before sleeping.
                if (!maxWaitEndTime.isGreater(currTime))
                {
                    // timed out without finding a driving state
                    break;
                }
            }
            emitter.onSuccess(foundDrivingState);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                    }

                    @Override
                    public void onSuccess(Boolean foundDrivingState)
                    {
                        // a driving event was found, cancel the prompt
                        if (foundDrivingState)
                        {
                            Logger.get().i(LOG_TAG,
                                    "checkForFutureAutoDrivingEvent(): later driving event found; " +
                                            "cancelling On Duty prompt");
                            // A found drive clears the backdated time and cancels the prompt.
                            mRealOnDutyPromptChangeTime = null;
                            onMotionStarted();
                        }
                        else
                        {
                            if (deferSilentSwitchIfPairingStopProtectsLiveDrive())
                            {
                                return;
                            }
                            // Otherwise automatically change the state to ON Duty
                            Logger.get().i(LOG_TAG,
                                    "checkForFutureAutoDrivingEvent(): automatically " +
                                            "switching the driver to On Duty");
                            // The switch is backdated to the trigger time through
                            // changeDutyStatus.
                            mRealOnDutyPromptChangeTime = triggerTime;
                            onYesButtonClicked();
                        }
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // An error is handled like no drive found.
                        if (deferSilentSwitchIfPairingStopProtectsLiveDrive())
                        {
                            return;
                        }
                        // otherwise automatically change the state to ON Duty
                        mRealOnDutyPromptChangeTime = triggerTime;
                        onYesButtonClicked();
                    }
                });
    }


    /**
     * Sets the flag telling whether the automatic On Duty prompt was armed for the present
     * stopping-starting session of the vehicle. Saves the flag to the storage.
     *
     * @param promptStatus - flag value
     */
    private void setFirstAutoOnDutyPrompted(boolean promptStatus)
    {
        // Restored by retrieveDutyStatusTriggerData after a restart.
        mFirstAutoOnDutyPrompted = promptStatus;
        ArrayList<String> values = new ArrayList<>(Collections.singletonList(String.valueOf(promptStatus)));
        mRecStoreUtils.writeTextStorage(PROMPT_STATUS_PREFIX, values);
    }



    /**
     * Only disconnections act: with no review pending or active, stored UVA OBC entries (type 8)
     * are removed and review state is cleared.
     */
    private void handleObcConnectionChange(final ObcConnectionChanged obcConnectionChanged)
    {
        if (obcConnectionChanged != null && !obcConnectionChanged.isObcConnected())
        {
            // Keep the UVA entries and review state while a review is pending or active.
            if (hasPendingOrActiveUvaReview())
            {
                Logger.get().i(LOG_TAG, "handleObcConnectionChange(): pending or active "
                        + "UVA review; deferring removeAllObcEntries(UVA) and "
                        + "clearUvaReviewState() until the review source reaches a terminal outcome.");
                return;
            }
            mDriverLogDatabaseManager.removeAllObcEntries(null, 8);
            clearUvaReviewState();
        }
    }


	/**
	 * Runs for every published calculation result; results built from local log events are
	 * ignored.
	 */
	private void handleCalculationResults(HosCalcResultsChanged event) {

		if (event == null || event.isLocalDriverLogEventsUsed()) {
			return;
		}
		
		int driverDS = mDriverLog.getCurrentDutyStatus();

		// For the driver's first status 3 of the day, Canadian deferral is checked once per cycle.
		if ((mHosCalc != null)
				&& mLoginApplication.getDriverId().equals(event.getDriverId())
				&& (driverDS == 3)
				&& mHosApplication.isFirstDutyStatusOfDay(true,
				DTDateTime.now(), 3)) {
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

		// Big day usage takes precedence over adverse conditions; neither returns.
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
			// Example: recorded timestamp 14:00 and used 13:00 give the in-violation annotation;
			// used 15:00 gives the usage annotation.
			mHosApplication.annotateInViolation(timestamp,
					usedTimestamp, mDriverLog,
					unassignedBigDayChanged);
		} else {
			mHosApplication.annotateBigDayOrAdverseCondition(usedTimestamp, mDriverLog, unassignedBigDayChanged);
		}
		BaseViewModel currentViewModel = Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());
		// A pending deferral prompt is shown only on the dashboard.
		if (currentViewModel != null && java.util.Objects.equals(currentViewModel.getViewClass().getCanonicalName(), DashboardActivity.class.getName())) {
			if(mIsDeferralPromptNeeded){
				showDeferralDay2Prompt();
			}
		}
	}


	/**
	 * Outside personal conveyance, writes an automatic status (3 for a HOS-exempt tractor, else 2)
	 * and processes violations.
	 */
	void changeStatusByDutyStatusCorrection(DTDateTime timeStamp, AvlData avlData) {
		if (!mDriverLog.checkPersonalConveyanceStatusForPreviousTime(timeStamp)) {
			String obcDeviceId = VehicleApplication.getLinkedObc().getObcDeviceId();
			Tractor tractor = Fleet.getInstance().getTractorByAddress(obcDeviceId);
			int newDutyStatus;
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

			updateDriverSession(1, newDutyStatus, timeStamp);

			processViolations(mDriverSession, 0, null, "VIOLATION_PROCESS_TRIGGERED_BY_STATUS_CORRECTION_MONITOR");

			checkOilfieldAutoEndInAvl(avlData);
		}
	}


	/**
	 * Commits when type is 1, or type 2 while the session shows status 2. Example: type 2 with
	 * session 3 does nothing.
	 */
	private void updateDriverSession(int type, int status, DTDateTime dateTime) {
		int currentDS = mDriverSession.getSelectedDutyStatus();

		if (((type == 2)
				&& (currentDS == 2))
				|| (type == 1)) {

			// A backdated DRIVE status followed by a later non-drive status is not committed;
			// the session is re-synced to the latest logged duty status instead.
			if (status == 2 && mDriverLog != null && dateTime != null) {
				// Example: Drive at 09:00 with a non-drive at 09:30 is re-synced to 09:30 or a
				// newer current entry.
				IDutyStatusDriverLogEntry nextNonDrive =
						mDriverLog.getNextNonDriveDutyStatus(dateTime);
				if (nextNonDrive != null && nextNonDrive.getTimestamp() != null
						&& nextNonDrive.getTimestamp().isGreater(dateTime)) {
					IDutyStatusDriverLogEntry currentEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
					IDutyStatusDriverLogEntry entryToSync = nextNonDrive;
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
			AvlData last = avlQueue.lastElementWithValidOdometer();
			if (last != null) {
				checkWarnOdometerGap(last.getOdometer());
			}
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "processAvlQueue(): Exception", ex);
		}
	}


	/**
	 * Example: stored 1000, current 1250, threshold 200: 250 > 200 writes an exception entry.
	 */
	private void checkWarnOdometerGap(float datumOdometr) {
		//Working procedure is: check odometer
		//Compare odometers
		//if difference is not above the configured gap threshold - no action
		//if difference is above the configured gap threshold - create an exception log entry


		int odometr = (int) datumOdometr;

		// Non-positive readings are ignored.
		if (odometr <= 0) {
			return;
		}

		int differrenceInOdometers;
		int criticalOdometerDifferrence = Config.getInstance().getSettingModule().getMinGapMilesThreshold();

		if (mLoginApplication.isSessionRestored() && !mOdometerGapIsChecked ) {
			int lastOdometerFromStop = ApplicationsRuntimeData.getInstance().getLastOdometer();
			if (lastOdometerFromStop > 0) {
				differrenceInOdometers = odometr - lastOdometerFromStop;
				if (differrenceInOdometers > criticalOdometerDifferrence) {
					mDriverLogUtils.createExceptionDriverLogEntry(mDriverLog, 1, "");
				}
			}

			mOdometerGapIsChecked = true;
		}

		mLastOdometerSinceStart = odometr;
		ApplicationsRuntimeData.getInstance().setLastOdometer(mLastOdometerSinceStart);
	}


	/**
	 * One-time work during start-up.
	 */
	private void initialize() {
		// Removes stored UVA OBC entries (type 8) at start-up.
		mDriverLogDatabaseManager.removeAllObcEntries(null, 8);
		// Restored before the session refresh.
		retrieveDutyStatusTriggerData();
		getEventAndSession(0);

		// Queues exist before the subscribers register on the main thread below.
		mHosscReceivedEventQueue = new ConcurrentLinkedQueue<>();
		mVehicleMotionStateChangedProcessor = new VehicleMotionStateChangedProcessor(mPubSub);
		mDiscoveredUVEventsProcessor = new DiscoveredUVEventsProcessor(mPubSub);
		mConnectionChangedEventQueue = new ConcurrentLinkedQueue<>();

		// Without hydration the handler starts at status 0.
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
				// Only entries with trigger reason 1 are queued.
				if (eventObj != null && eventObj.getHosStateChangObcEntry() != null) {
					if (BaseObcEntry.hasTriggerReason(eventObj.getHosStateChangObcEntry().getEventTrigger(), 1)) {
						mHosscReceivedEventQueue.add(eventObj);
					}
				}
			}
		};
		// Callbacks for the review source, prompt arming, the pending-prompt check and handler
		// enabling.
		mUnhandledUvaEntriesProcessor = new UnhandledUvaEntriesProcessor(mPubSub, mContainer, mDriverLogManager, mDriverLogDatabaseManager,
				mLoginApplication, mContainer.resolve(HosObcEntryStore.class),
				this::setUvaReviewSource,
				this::setPromptDriverForDutyStatusTriggerTime,
				this::isPromptPendingForMobileDisconnectedStop,
				(trigger, entry) -> getDutyStatusHandler().enableIfCurrentIsNotAutoDrive(trigger, entry));
		mHistoricUvaEntriesProcessor = new HistoricUvaEntriesProcessor(mPubSub, mContainer, mDriverLogManager,
				mDriverLogDatabaseManager, mLoginApplication, (unassignedIntermediateRequired, lastIntermediateTimestamp) -> {
			// Intermediate entries for unassigned driving are created from this callback, and the
			// lower bound moves to the last intermediate timestamp.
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

		// All subscriptions register in one main-thread runnable; events published before it runs
		// are not received here.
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


	/**
	 * The flag is cleared right after the action is queued.
	 */
	private void showDeferralDay2Prompt() {
		BaseViewModel currentViewModel = Objects.uncheckedCast(mAppViewHandler.getCurrentViewModel());
		currentViewModel.addViewAction(activity -> mHosUi.showDeferredTimeConfirmScreen(activity.getActivity(), mMaxDeferredTime, mTimeToDeferOnSecondDay, IBaseContract.REQUEST_CODE_DEFERRED_TIME_CONFIRM));
		mIsDeferralPromptNeeded = false;
	}


	/**
	 * Replaces all three records with fresh ones.
	 */
	private void initWarningMessageMap() {
		//CODRIVER NOTIFICATION
			mWarningMessageMap.put(CheckWarningType.CO_DRIVER_IN_PASSENGER_NEAR_MAXIMUM, new FeedbackInformation());

		//CODRIVER CANCEL PASSENGER NOTIFICATION
			mWarningMessageMap.put(CheckWarningType.CO_DRIVER_IN_SLEEPER_NEAR_LIMIT_TO_CANCEL_PASSENGER_SEAT, new FeedbackInformation());

		//PESSIMISTIC TIME ON OPTIMISTIC WARNING
			mWarningMessageMap.put(CheckWarningType.PESSIMISTIC_TIME_ON_OPTIMISTIC_WARNING, new FeedbackInformation());

	}


	/**
	 * Example: mTick 12 and last 6 give 6 ≥ 6, true, and last becomes 12.
	 */
	private boolean isTimeForCalculation() {
		if (mTick - mLastHosRecalculationTick >= 6) {
			mLastHosRecalculationTick = mTick;
			return true;
		}
		return false;
	}


	/**
	 * An empty source clears the prompted markers; null does not.
	 */
	private void setUvaReviewSource(UvaReviewSource uvaReviewSource) {
		mUvaReviewSource = uvaReviewSource;
		final int segmentCount = uvaReviewSource == null ? 0 : uvaReviewSource.getSegments().size();
		final int eventCount = uvaReviewSource == null ? 0 : uvaReviewSource.countAllEvents();
		Logger.get().i(LOG_TAG, String.format(Locale.US, "setUvaReviewSource(): uvaReviewSource segment count %1$d; uvaReviewSource event count %2$d",
				segmentCount,
				eventCount));
		if (uvaReviewSource != null && uvaReviewSource.isEmpty()) {
			mPromptedUvaReviewSourceKey = null;
			mPromptedUvaReviewSegmentWindows = null;
		}
		if (uvaReviewSource != null) {
			mUvaReviewRouter.notifyMotionState(VehicleApplication.getInstance().isInMotion());
		}
	}


	public boolean hasUva() {
		return hasReviewSource(mUvaReviewSource);
	}


	/**
	 * Returns a snapshot or null.
	 */
	public UvaReviewSource getUvaReviewSource() {
		final UvaReviewSource uvaReviewSource = mUvaReviewSource;
		return hasReviewSource(uvaReviewSource) ? uvaReviewSource.snapshot() : null;
	}


	/**
	 * The generation bump invalidates an in-flight retrieval; prompted markers are kept.
	 */
	public void clearUvaReviewState() {
		mIsUvaWorkflowActive = false;
		mIsUvaReviewRetrievalRunning.set(false);
		mUvaRetrievalGeneration.incrementAndGet();
		setUvaReviewSource(null);
		mUvaReviewData = null;
		mUvaReviewRouter.reset();
	}


	/**
	 * Interval in minutes.
	 */
	public static long getIntermediateLogCreationInterval() {
		return mIntermediateLogCreationInterval;
	}


	public static void setIntermediateLogCreationInterval(long intermediateLogCreationInterval) {
		mIntermediateLogCreationInterval = intermediateLogCreationInterval;
	}


	/**
	 * Reuses the stored notification after a sent-but-not-displayed result.
	 */
	private Notification createNotification(CheckWarningType type, int level, String title, String message, SerializableFeedback feedback) {
		FeedbackInformation information = mWarningMessageMap.get(type);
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


    /**
     * Counts a non-empty source, or cached data with reviews.
     */
    public boolean hasPendingUvaReview() {
        if (hasReviewSource(mUvaReviewSource)) {
            return true;
        }
        IUvaReviewData uvaReviewData = mUvaReviewData;
        if (uvaReviewData == null) {
            return false;
        }
        List<IUvaReview> uvaReviews = uvaReviewData.getUvaReviews();
        return uvaReviews != null && !uvaReviews.isEmpty();
    }


    public void setIsUvaDataSaved(boolean saved) {
        mIsUvaDataSaved = saved;
    }


    public boolean isUvaDataSaved(){
        return mIsUvaDataSaved;
    }


    /**
     * When yard move geofencing and prompting are enabled, looks up the site at the vehicle
     * position, asks the host for a type-2 site without arrival points, then handles the entry and
     * posts completion.
     */
    private void initiateGeoFenceEntryCheck() {
        HOSModule hosModule = Config.getInstance().getHosModule();
        if (hosModule.isYmgfEnabled() && hosModule.getPromptYardMoveInGeofence()) {
            if (mLoginApplication == null) return;

            AvlData avlData = IgnitionGlobals.getValidatedAvl();
            if (avlData == null){
                Logger.get().w(LOG_TAG, "initiateGeoFenceEntryCheck(): no AvlData found");
                return;
            }

            PolygonPoint polygonPoint = new PolygonPoint(avlData.getLatitude(), avlData.getLongitude());
            GeofenceManager geofenceManager = GeofenceManager.getInstance();

            Site site = geofenceManager.getSiteForVehicleLocation(polygonPoint);
            if(site ==null){
                return;
            }
            List<String> siteIds = new ArrayList<String>();
            siteIds.add(site.getSiteId());
            // arrival geocode type 2 without polygon points: fetch the site from the host
            if (site.getArrivalGeoCodeType()==2 && site.getArrivalPolygonPoints().isEmpty()) {
                geofenceManager.requestSitesFromHost(siteIds);
            }

            geofenceManager.handleEnteringGeoFence(polygonPoint);
            mPubSub.post(new GeoFenceDetectionCompleted(1));
        }
    }


    /**
     * Gson writes null as the text null; a write failure is only logged.
     */
    public void setLatestHosStateChangeObcEntry(IHosStateChangeObcEntry obcEntry) {
        mLatestHosStateChangeObcEntry = obcEntry;
        // store the last detected status
        Gson gson = new GsonBuilder().create();
        String obcEntryStr = gson.toJson(obcEntry);

        try {
            List<String> tmpLst = new ArrayList<String>();
            tmpLst.add(obcEntryStr);
            mRecStoreUtils.writeTextStorage("LatestHosStateChangeObcEntry", tmpLst);
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "save(): EXCEPTION", ex);
        }
    }


    /**
     * Read back as HosStateChangeObcEntry, not a subclass.
     */
    public IHosStateChangeObcEntry getLatestHosStateChangeObcEntry() {
        if (mLatestHosStateChangeObcEntry != null) {
            return mLatestHosStateChangeObcEntry;
        } else {
            List entries = mRecStoreUtils.readTextStorage("LatestHosStateChangeObcEntry");
            Gson gson = new GsonBuilder().create();
            if (!entries.isEmpty()) {
                String hosStateChangeObcEntryStr = (String) entries.get(0);
                mLatestHosStateChangeObcEntry = gson.fromJson(hosStateChangeObcEntryStr, HosStateChangeObcEntry.class);
            }
        }
        return mLatestHosStateChangeObcEntry;
    }


    /**
     * Example: a break gives 3; status 3 gives 3.
     */
    static int getPostDriveDutyStatusForMobileDisconnectedUva(int currentDutyStatus) {
        return DutyStatus.isBreak(currentDutyStatus) ? 3 : currentDutyStatus;
    }


    //////////////////////////////////////////////////////////////////////////////
    // iHOSCalcEvents Implementation
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBigResetsEvent(HOSCalc sender, ArrayList<DTDateTime> detectionTimes) {

    }


    /**
     * NOTIFICATION_ACK_NO_DISPLAY gives SentButNotDisplayed; NOTIFICATION_ACK_OK gives
     * SentSuccessfully and clears the stored notification.
     */
    private class PessimisticOnOptimisticTimeWarningEvent implements SerializableFeedback {
        private static final long serialVersionUID = 1L;

        @Override
        public int processFeedback(int notificationId, String actionDescriptorStr, boolean log, Object extra) {

            Logger.get().v(LOG_TAG, "PessimisticOnOptimisticTimeWarningEvent.processFeedback(): " + actionDescriptorStr);

            FeedbackInformation feedback = mWarningMessageMap.get(CheckWarningType.PESSIMISTIC_TIME_ON_OPTIMISTIC_WARNING);
            if (feedback != null) {
                if (actionDescriptorStr.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY")) {
                    feedback.setEventSendResult(EventSendResult.SentButNotDisplayed);
                }
                else if (actionDescriptorStr.equals("IBaseContract.NOTIFICATION_ACK_OK")) {
                    feedback.setEventSendResult(EventSendResult.SentSuccessfully);
                    feedback.setNotification(null);
                }
            }

            return 0;
        }
    }


    /**
     * Start and stop times in milliseconds plus the start and stop HOS states of a segment.
     */
    private class UvaReviewSourceSegmentWindow {
        private final long mStartTimeMillis;
        private final long mStopTimeMillis;
        private final int mStartHosState;
        private final int mStopHosState;

        UvaReviewSourceSegmentWindow(long startTimeMillis, long stopTimeMillis, int startHosState, int stopHosState) {
            mStartTimeMillis = startTimeMillis;
            mStopTimeMillis = stopTimeMillis;
            mStartHosState = startHosState;
            mStopHosState = stopHosState;
        }

        /**
         * Example: prompted 10:00:00–10:06:00 with states 2 and 1; current 09:59:55–10:06:08 is
         * covered (10 s tolerance), 09:59:45 is not.
         */
        boolean covers(UvaReviewSourceSegmentWindow segmentWindow) {
            return mStartHosState == segmentWindow.mStartHosState
                    && mStopHosState == segmentWindow.mStopHosState
                    && mStopTimeMillis >= mStartTimeMillis
                    && segmentWindow.mStopTimeMillis >= segmentWindow.mStartTimeMillis
                    && segmentWindow.mStartTimeMillis >= mStartTimeMillis - 10000L
                    && segmentWindow.mStopTimeMillis <= mStopTimeMillis + 10000L;
        }

        String toSourceKey() {
            long segmentDurationMillis = mStopTimeMillis - mStartTimeMillis;

            return getUvaReviewSourceKeyTimeBucket(mStartTimeMillis)
                    + ":"
                    + getUvaReviewSourceKeyTimeBucket(mStopTimeMillis)
                    + ":"
                    + getUvaReviewSourceKeyTimeBucket(segmentDurationMillis)
                    + ":"
                    + mStartHosState
                    + ":"
                    + mStopHosState;
        }
    }


    /**
     * Runs on the Timer thread once a minute; example: three runs in status 0 give 180.
     */
    private class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {

            // checked every minute: statuses 0 and 1 keep accumulating, any other status resets
            int currentDutyStatus = mDriverLog.getCurrentDutyStatus();

            if (currentDutyStatus == 0 || currentDutyStatus == 1) {
                mDriverAccumulateSeconds += 60;
            } else {
                mDriverAccumulateSeconds = 0;
            }
            Logger.get().z(LOG_TAG,
                    String.format(Locale.US, "RefreshTimerTask: driverAccumulateTime=%1$d seconds", mDriverAccumulateSeconds));

            if (mLoginApplication != null) {
                if (mLoginApplication.isCoSynchronizeDone()) {
                    if (mCoDriverLog == null) {
                        mCoDriverLog = mDriverLogManager.getCoDriverLog();
                    }

                    int currentCoDutyStatus = 0;
                    if (mCoDriverLog != null) {
                        currentCoDutyStatus = mCoDriverLog.getCurrentDutyStatus();
                    }
                    if (currentCoDutyStatus == 0 || currentCoDutyStatus == 1) {
                        mCoDriverAccumulateSeconds += 60;
                    } else {
                        mCoDriverAccumulateSeconds = 0;
                    }
                    Logger.get().v(LOG_TAG,
                            String.format(Locale.US, "RefreshTimerTask: coDriverAccumulateTime=%1$d seconds", mCoDriverAccumulateSeconds));
                }
            }
        }
    }
}
