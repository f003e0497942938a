/*
 * Tracks ELD diagnostic and malfunction states for the driver, the co-driver, the unassigned
 * driver and the vehicle. It writes the matching diagnostic/malfunction driver log entries and
 * posts a DiagnosticMalfunctionChanged event when those states change. Pub/sub handlers only queue
 * incoming events and wake the task thread. execute then drains the queues in a fixed order and
 * runs the power, engine sync, timing, position, data recording, eRODS, paper log mode and missing
 * data checks once. OBC-sourced entries pass through five DiagnosticMalfunctionProcessor objects,
 * each paired with a last-processed timestamp, while the mobile checks build state objects
 * themselves. Everything is persisted through RecStoreUtils when the dirty flag is set and is
 * reloaded in the constructor.
 */
package com.pelrarel.ignition.service.task;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import com.dorderix.busevents.contract.application.DiagnosticMalfunctionChanged;
import com.dorderix.busevents.contract.application.DiagnosticMalfunctionEntriesRetrieved;
import com.dorderix.busevents.contract.application.DriverStatusChanged;
import com.dorderix.busevents.contract.application.EldLoginStateChanged;
import com.dorderix.busevents.contract.application.ErodsFileTransferred;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.PaperLogModeChanged;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesRetrieved;
import com.dorderix.busevents.contract.application.UnsupportedObcVersionDetected;
import com.dorderix.busevents.contract.application.VehicleAssociationChanged;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionState;
import com.dorderix.common.contract.diagnosticmalfunction.ISystemDiagnosticMalfunctionState;
import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.logger.contract.ILog;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.ListUtils;
import com.dorderix.utility.MD5Utils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTInterval;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.thread.MainHandler;
import com.dorderix.xrselddatafile.contract.IEldAttributes;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.MemoryDiagnosticData;
import com.pelrarel.ignition.common.http.PlatformCalls;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.ReferenceTime;
import com.pelrarel.ignition.lib.http.TlsSocketFactory;
import com.pelrarel.ignition.lib.util.FileUtils;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.net.ssl.HttpsURLConnection;

/**
 * Owns three per-person SystemDiagnosticMalfunctionState objects for mobile-detected conditions,
 * while the states held inside the five processors form the separately persisted vehicle state;
 * the aggregate getters merge the two.
 */
public class DiagnosticMalfunctionMonitorTask extends ITask
{
	/**
	 * Days; after a successful eRODS file self-test attemptToGenerateErodsFile schedules the next
	 * test with the same 7-day span.
	 */
	public static final long                                                  SUCCESSFUL_FILE_GENERATION_RETEST_INTERVAL                        = 7L;
	/**
	 * Hours; a failed eRODS file self-test is retried after the same 24-hour offset.
	 */
	public static final long                                                  FAILED_FILE_GENERATION_RETEST_INTERVAL                            = 24L;
	public static final short                                                 CREATE_NEW_SEQUENCE_ID                                            = 0;
	/**
	 * Seconds: 15 minutes gives 900.
	 */
	public static final int                                                   UVA_DIAGNOSTIC_CLEAR_THRESHOLD                                    = 15*60;
	/**
	 * Seconds: 30 minutes gives 1800, the same accumulated driving limit
	 * performUdpRecordMonitoring uses.
	 */
	private static final int                                                  UVA_DIAGNOSTIC_ACTIVE_THRESHOLD                                   = 30*60;
	/**
	 * Seconds (1800); the engine sync processors read their live threshold through
	 * HiddenDiagnosticsActivity rather than from this field.
	 */
	public static final long                                                  ENGINE_SYNC_TIME_THRESHOLD                                        = 30*60;
	/**
	 * Seconds: 60 minutes gives 3600.
	 */
	public static final long                                                  POSITION_COMPLIANCE_THRESHOLD                                     = 60*60;
	/**
	 * Seconds (600); performTimingMonitoring compares the clock deviation against the same
	 * 600-second limit.
	 */
	private static final long                                                 TIMING_COMPLIANCE_THRESHOLD                                       = 10*60;
	/**
	 * Hours, negative so that an hour offset from now lands in the past: now offset by -24 hours
	 * is where a 24-hour window starts.
	 */
	public static final long                                                  MALFUNCTION_TIME_WINDOW_LENGTH                                    = -24;
	private static final String                                               LOG_TAG = DiagnosticMalfunctionMonitorTask.class.getSimpleName();
	/**
	 * Percentage points added to the heap alert percentage to get the level at which the device
	 * data recording malfunction clears; performMobileDataRecordingMonitoring adds the same 15,
	 * capped at 100.
	 */
	private static final int                                                  DATA_RECORDING_CLEAR_MEMORY_THRESHOLD_DELTA                       = 15;

	/**
	 * The device storage clear level is the storage threshold times this factor, e.g. 100 MiB
	 * gives 200 MiB.
	 */
	private static final int                                                  DATA_RECORDING_CLEAR_STORAGE_THRESHOLD_FACTOR                     = 2;
	
	/**
	 * Called through wakeUp after each handler queues an event, so the queued event can be handled
	 * without waiting for the next regular cycle.
	 */
	private final IWakeUpThread                                               mWakeUpThread;
    /**
     * Filled by the pub/sub handlers and drained by performOneCycle, which may run on another
     * thread; ConcurrentLinkedQueue allows adding and polling at the same time without locks.
     */
    private final Queue<VehicleAssociationChanged>                            mVaChangedEventQueue;
    private final Queue<DriverStatusChanged>                                  mDriverChangedEventQueue;
    private final Queue<DiagnosticMalfunctionEntriesRetrieved>                mDmRetrievedEventQueue;
    private final Queue<com.dorderix.busevents.contract.application.PaperLogModeChanged> mPlmChangedEventQueue;
    private final Queue<com.dorderix.busevents.contract.application.EldLoginStateChanged> mEldLoginStateChangedEventQueue;
    private final Queue<ErodsFileTransferred>                          		  mErodsFileTransferredEventQueue;
    private final Queue<UnsupportedObcVersionDetected>						  mUnsupportedObcVersionDetectedEventQueue;
    private final Queue<ObcConnectionChanged>								  mObcConnectionChangedEventQueue;
    private final Queue<UnhandledUvaEntriesRetrieved>						  mUnhandledUvaEntriesRetrievedEventQueue;
	
	/**
	 * Each processor is paired with a last-processed timestamp. The DTDateTime object stays final
	 * because performObcMonitoringWithTransform advances it in place with setTime, and saveData
	 * and restoreData persist its value.
	 */
	private final DiagnosticMalfunctionProcessor                              mPowerComplianceDmProcessor;
	private final DTDateTime                                                  mLastProcessedPowerComplianceTimestamp;
	/**
	 * Mobile-side states per person. processDriverChangedEvent replaces or swaps these objects,
	 * and restoreData builds them from storage, so they are never null after construction when
	 * storage reads succeed.
	 */
	private SystemDiagnosticMalfunctionState								  mDriverDmState;
	private SystemDiagnosticMalfunctionState								  mCoDriverDmState;
	/**
	 * Receives the timing, data recording and missing data states on every change, and the power
	 * state when no logged-in driver is present.
	 */
	private SystemDiagnosticMalfunctionState								  mUnassignedDmState;
	private final DiagnosticMalfunctionProcessor                              mEngineSyncDmProcessor;
	private final DTDateTime                                                  mLastProcessedEngineSyncTimestamp;
	private final DiagnosticMalfunctionProcessor                              mPositionComplianceDmProcessor;
	private final DTDateTime                                                  mLastProcessedPositionComplianceTimestamp;
	
	private final DiagnosticMalfunctionProcessor                              mDataRecordingDmProcessor;
	private final DTDateTime                                                  mLastProcessedDataRecordingTimestamp;
	private List<IDriverLogEntry>                                             mUdpDriverLogEntries;
	/**
	 * Both flags start true and go false on an OBC disconnect. They return to true only through
	 * onUdpCommandSuccessful and onReadAllCommandSuccessful, and canProcessObcDiagMalfEntries
	 * needs both.
	 */
	private boolean                                                           mHaveReceivedUdpRequestSinceLastDisconnection = true;
	private boolean                                                           mHaveReceivedReadAllSinceLastDisconnection = true;

		
	/**
	 * Fed with power compliance OBC entries rewritten as engine sync entries by
	 * performObcEngineSyncPowerMonitoring, so a power gap can also raise engine sync states.
	 */
	private final DiagnosticMalfunctionProcessor                              mEngineSyncFromPowerComplianceDmProcessor;
	private final DTDateTime                                                  mLastProcessedEngineSyncFromPowerComplianceTimestamp;
	/**
	 * Reused by storeCycleInfo on every cycle; setData only replaces its AVL when the new one has
	 * a valid odometer, so the last good reading survives invalid ones.
	 */
	private final CycleInfo                                                   mCycleInfo;
	
	/**
	 * Read and written only through the synchronized isDataDirty and setIsDataDirty, because
	 * processor callbacks and the cycle both set it.
	 */
	private boolean                                                           mIsDataDirty = false;
			
	private final LoginApplication                                            mLoginApplication;
	private final ApplicationManager                                          mApplicationManager;
	private final Context                                                     mApplicationContext;
	private final RecStoreUtils                                               mRecStoreUtils;
	/**
	 * Record-store keys: the class simple name for the scalar record and "ClassName.driver",
	 * "ClassName.coDriver" and so on for the states; mLastCycleStorage is CycleInfo's simple name.
	 * Changing any of them orphans data that is already saved.
	 */
	private final String                                                      mClassStorage;
	private final String                                                      mDriverStorage;
	private final String                                                      mCoDriverStorage;
	private final String                                                      mUnassignedStorage;
	private final String                                                      mVehicleStorage;
	private final String                                                      mLastCycleStorage;
	/**
	 * Set at the end of each completed cycle and also restored from the cycle record at startup.
	 */
	private DTDateTime                                                        mLastCycleTimeUtc;
	/**
	 * Non-null only after a restart whose stored AVL had a valid, recent odometer;
	 * performMobilePowerMonitoring consumes it and then clears it.
	 */
	private CycleInfo                                                         mAppRestartCycleInfo;
	/**
	 * Driver id to flag: false means logged in and eligible for malfunction paper log mode, true
	 * means this class started paper log mode for that driver, and an absent key means neither
	 * start nor end is attempted.
	 */
	private Map<String, Boolean>                                              mInPlmFromMalfunction;
	private final IDriverLogDatabaseManager                                   mDriverLogDatabaseManager;
	private final IDriverLogManager                                           mDriverLogManager;
	private final IDriverLogUtils                                             mDriverLogUtils;
	private final IHos                                                        mHos;
	private IPubSub                                                           mPubSub;
	private final Config                                                      mConfig;
	private final HOSModule                                                   mHosModule;
	private final UdpDiagnosticRecordHolder                                   mUdpDiagnosticRecordHolder;
	private final IDriverLogEntryFactory                                      mDriverLogEntryFactory;
	/**
	 * Serial of the linked OBC, 0 when not associated; used to pick the latest driver log entry
	 * per hardware and to query stored OBC entries.
	 */
	private long                                                              mObcSerialNumber = 0;
	/**
	 * Last non-zero serial seen at association; attemptToGenerateErodsFile treats any difference
	 * from mObcSerialNumber as an OBC change.
	 */
	private long                                                              mPreviousObcSerialNumber = 0;
	/**
	 * Gates all OBC processor monitoring and the mobile power distance check. It turns true once a
	 * non-empty DM retrieval has been stored and false on association, disassociation or driver
	 * logout.
	 */
	private boolean                                                           mCanProcessMobileDiagMalfEntries = false;
	/**
	 * Set by ELD login state events, where event code 1 enables it, and cleared on driver logout;
	 * saved and restored with the class record.
	 */
	private boolean                                                           mCanProcessEldEntries = false;
	/**
	 * True while a vehicle association is active; storeCycleInfo only writes cycle data while it
	 * is set.
	 */
	private boolean                                                           mAssociatedToVehicle;
	/**
	 * Null until the first timing check, which makes the elapsed time the full epoch seconds, so
	 * the first cycle always checks.
	 */
	private DTDateTime                                                        mLastTimingCheckUtc = null;
	/**
	 * While set, the timing check retries after a quarter of the normal interval instead of the
	 * full one.
	 */
	private boolean                                                           mReferenceTimeError = false;
	/**
	 * Start of the current low-heap period, null when heap is above the alert level; the
	 * malfunction waits until the period is long enough.
	 */
	private DTDateTime                                                        mDataRecordingMalfunctionMemoryStartTimeUtc = null;
	
	/**
	 * Power compliance distance limit, compared with summed odometer differences and read live by
	 * the distance-based calculator.
	 */
	private float                                                             mDistanceThreshold;
	/**
	 * Seconds between timing checks.
	 */
	private int                                                               mTimingCheckInterval;
	private final boolean                                                     mDataRecordingMalfOnObc = false;
	private boolean                                                           mDataRecordingMalfOnDevice = false;
	/**
	 * Free storage limit in the MiB units getStorageFreeSpace returns.
	 */
	private int                                                               mDataRecordingMalfunctionStorageThreshold;
	/**
	 * Maximum allowed value of AvlData.getTimeSinceValidOdometer for an odometer to count as
	 * recent.
	 */
	private int                                                               mEldTimeToLive;
	/**
	 * Milliseconds, used for the EDS health request together with mReadTimeout.
	 */
	private int                                                               mConnectionTimeout;
	private int                                                               mReadTimeout;
	
	/**
	 * UTC due time of the next US eRODS file self-test, null until the first test; the Canadian
	 * field below plays the same role.
	 */
	private DTDateTime                                                        mErodsFileTestDateUtc = null;
	private DTDateTime 														  mErodsFileTestDateUtcCanadian = null;
	private DTDateTime 														  mErodsTransferTestDateUtc = null;
	/**
	 * Consecutive failed self-tests; below CONSECUTIVE_ERROR_THRESHOLD they raise a diagnostic,
	 * and at or above it a malfunction.
	 */
	private int 															  mErodsFileErrorCount = 0;
	private int 															  mErodsFileErrorCountCanadian = 0;
	/**
	 * Counts EDS health attempts within one Canadian test and is reset to 0 after the retry loop.
	 */
	private int 															  mFileTransferAttempts = 0;
	/**
	 * Ensures a pending test date is dropped only once per activation of the self-test diagnostic
	 * mode, and re-arms when that mode is off.
	 */
	private boolean 														  mIsTestDateReseted;
	/**
	 * Refreshed at the start of each cycle from the driver log, or 0 when nobody is logged in;
	 * used for the day and window boundaries.
	 */
	private int                                                               mDayStartHour;

	/**
	 * Not final because cleanup nulls them after unsubscribing.
	 */
	private IEvent<VehicleAssociationChanged>                       mVaChanged;
	private IEvent<DriverStatusChanged>                             mDriverChanged;
	private IEvent<DiagnosticMalfunctionEntriesRetrieved>           mDmRetrieved;
	private IEvent<PaperLogModeChanged>                             mPlmChanged;
	private IEvent<EldLoginStateChanged>                            mEldLoginStateChanged;
	private IEvent<ErodsFileTransferred>                   			mErodsFileTransferred;
	private IEvent<UnsupportedObcVersionDetected>					mUnsupportedObcVersionDetected;	
	private IEvent<ObcConnectionChanged>							mObcConnectionChangedDetected;
	private IEvent<UnhandledUvaEntriesRetrieved>					mUnhandledUvaEntriesRetrievedDetected;
	
	/**
	 * Main-looper handler used so that subscribe and unsubscribe run on the main thread.
	 */
	private final Handler                                           mMainThreadHandler;

	/**
	 * Names of the persisted fields; saveData writes and restoreData parses the same strings, so
	 * renaming one loses the stored value.
	 */
	private static final String INIT_STR_DRIVER                                   = "driver";
	private static final String INIT_STR_CO_DRIVER                                = "coDriver";
	private static final String INIT_STR_UNASSIGNED                               = "unassigned";
	private static final String INIT_STR_VEHICLE                                  = "vehicle";
	private static final String INIT_STR_LAST_CYCLE_TIME                          = "lastCycleTime";
	/**
	 * mapToString and restoreData use the same two characters as literals, so a driver id
	 * containing '/' would split into two tokens on restore.
	 */
	private static final char   KEY_VALUE_SEPARATOR                               = ':';
	private static final char   PAIR_SEPARATOR                                    = '/';
	private static final String INIT_STR_OBC_SERIAL_NUMBER                        = "relaySerialNumber";
	private static final String INIT_STR_PREV_OBC_SERIAL_NUMBER                   = "previousRelaySerialNumber";
	private static final String INIT_STR_PLM_FROM_MALFUNCTION					  = "inPlmFromMalfunction";
	private static final String INIT_STR_PROCESS_DIAG_MALF_ENTRIES				  = "canProcessDiagMalfEntries";
	private static final String INIT_STR_PROCESS_ELD_ENTRIES				  	  = "canProcessEldEntries";
	private static final String INIT_STR_ASSOCIATED_TO_VEHICLE					  = "associatedToVehicle";

	private static final String INIT_STR_ERODS_TRANSFER_TEST_DATE                 = "erodsTransferTestDate";
	private static final String INIT_STR_ERODS_FILE_TEST_DATE                     = "erodsFileTestDate";
	private static final String INIT_STR_ERODS_FILE_ERROR_COUNT					  = "erodsFileErrorCount";
	// Canadian variants
	private static final String INIT_STR_ERODS_FILE_TEST_DATE_CAN                 = "erodsFileTestDateCan";
	private static final String INIT_STR_ERODS_FILE_ERROR_COUNT_CAN				  = "erodsFileErrorCountCan";

	/**
	 * getEdsHealth sends this header with the same literal values, so the health check is not
	 * served from a cache.
	 */
	private static final String CACHE_CONTROL                                     = "Cache-Control";
	private static final String CACHE_CONTROL_NO_CACHE                            = "no-cache";
	
	/**
	 * Order matters here. The storage keys must exist before restoreData, the thresholds must be
	 * read before performAppRestartProcessing compares odometer age with mEldTimeToLive, and
	 * subscription is posted last, so handlers never run before the fields they use are set.
	 */
	public DiagnosticMalfunctionMonitorTask(IWakeUpThread wakeUpThread)
	{
		super();
		
		mWakeUpThread = wakeUpThread;
		
		/* initialize queues used for pub/sub event queuing */
		mVaChangedEventQueue                   = new ConcurrentLinkedQueue<VehicleAssociationChanged>();
	    mDriverChangedEventQueue               = new ConcurrentLinkedQueue<DriverStatusChanged>();
	    mDmRetrievedEventQueue                 = new ConcurrentLinkedQueue<DiagnosticMalfunctionEntriesRetrieved>();
	    mPlmChangedEventQueue                  = new ConcurrentLinkedQueue<PaperLogModeChanged>();
	    mEldLoginStateChangedEventQueue        = new ConcurrentLinkedQueue<EldLoginStateChanged>();
	   	mErodsFileTransferredEventQueue = new ConcurrentLinkedQueue<ErodsFileTransferred>();
	    mUnsupportedObcVersionDetectedEventQueue			   = new ConcurrentLinkedQueue<UnsupportedObcVersionDetected>();
	    mObcConnectionChangedEventQueue						   = new ConcurrentLinkedQueue<ObcConnectionChanged>();
	    mUnhandledUvaEntriesRetrievedEventQueue				   = new ConcurrentLinkedQueue<UnhandledUvaEntriesRetrieved>();
	    
		// Suppliers are evaluated on every call, so thresholds changed in
		// HiddenDiagnosticsActivity reach the calculators without rebuilding the processors.
		final IFunction0<Long> engineSyncTimeThresholdFn		= new IFunction0<Long>(){
			@Override
			public Long call() {
				return HiddenDiagnosticsActivity.getEngineSyncTimeThreshold();
			}
		};
		
		final IFunction0<Long> positionComplianceThresholdFn	= new IFunction0<Long>(){
			@Override
			public Long call() {
				return HiddenDiagnosticsActivity.getPositionComplianceThreshold();
			}
		};
		
		// Reads the field at call time, so a distance reloaded on driver login reaches the
		// distance calculator without recreating it.
		final IFunction0<Double> distanceThresholdFn			= new IFunction0<Double>(){
			@Override
			public Double call() {
				return (double)mDistanceThreshold;
			}
		};
		
		final IFunction0<Long> malfunctionTimeWindowLengthFn	= new IFunction0<Long>(){
			@Override
			public Long call() {
				return HiddenDiagnosticsActivity.getMalfunctionTimeWindowLength();
			}
		};
		
		// Shared change callback: the isActive argument is ignored, and any processor update marks
		// data dirty and publishes the aggregated state.
		final IFunction1<Boolean, Void> onMalfunctionActive = new IFunction1<Boolean, Void>(){
			@Override
			public Void call(Boolean isActive) {
				setIsDataDirty(true);
				publishDmChangedBusEvent();
				return null;
			}
		};

		// Shared by both engine sync processors, but the notification test reads only
		// mEngineSyncDmProcessor's diagnostic status, so it fires only when that diagnostic is
		// active, the change is an activation and the driver is not in paper log mode.
		final IFunction1<Boolean, Void> engineSyncMalfunctionActive = new IFunction1<Boolean, Void>(){
			@Override
			public Void call(Boolean isActive) {
				
				/* notify the driver of an active engine sync malfunction unless in paper log mode */
				if (mEngineSyncDmProcessor.getCurrentDiagnosticState().getStatus() == 1 && 
						isActive && !mLoginApplication.getDriverSession().getPaperLogMode().isInPaperLogMode()) {
					
					Notification notification = NotificationFactory.create(17891344, null);
					mApplicationManager.sendNotification(notification);					
				}
				
				// Runs whether or not a notification was sent, so the change is still saved and
				// published.
				return onMalfunctionActive.call(isActive);
			}
		};
		
		// Power uses a distance-based calculator, engine sync and position use time-based ones,
		// and engine sync from power uses engine hours. All share the same window supplier and
		// start with an epoch-zero timestamp, so the first pass treats every stored entry as new.
		mPowerComplianceDmProcessor                      = new DiagnosticMalfunctionProcessor(new DistanceBasedMalfunctionCalculator(distanceThresholdFn, malfunctionTimeWindowLengthFn), onMalfunctionActive);
		mLastProcessedPowerComplianceTimestamp           = new DTDateTime(0);
		mEngineSyncDmProcessor                           = new DiagnosticMalfunctionProcessor(new TimeBasedMalfunctionCalculator(engineSyncTimeThresholdFn, malfunctionTimeWindowLengthFn), engineSyncMalfunctionActive);
		mLastProcessedEngineSyncTimestamp                = new DTDateTime(0);		
		mPositionComplianceDmProcessor                   = new DiagnosticMalfunctionProcessor(new TimeBasedMalfunctionCalculator(positionComplianceThresholdFn, malfunctionTimeWindowLengthFn), onMalfunctionActive);
		mLastProcessedPositionComplianceTimestamp        = new DTDateTime(0);
		
		// The data recording calculator takes no threshold suppliers, and only its malfunction
		// state is part of the vehicle state.
		mDataRecordingDmProcessor                        = new DiagnosticMalfunctionProcessor(new DataRecordingMalfunctionCalculator(), onMalfunctionActive);
		mLastProcessedDataRecordingTimestamp             = new DTDateTime(0);
		mEngineSyncFromPowerComplianceDmProcessor        = new DiagnosticMalfunctionProcessor(new EngineHoursMalfunctionCalculator(engineSyncTimeThresholdFn, malfunctionTimeWindowLengthFn), engineSyncMalfunctionActive);
		mLastProcessedEngineSyncFromPowerComplianceTimestamp = new DTDateTime(0);
		mCycleInfo                                       = new CycleInfo();
		
		mLoginApplication                                = LoginApplication.getInstance();
		mApplicationManager                              = ApplicationManager.getInstance();

		// Dependencies come from the container; restoreData below runs before the driver log and
		// HOS services are resolved, so it may only use mRecStoreUtils.
		final IPortableIoC ioc                                = Container.getInstance();
		mApplicationContext                              = ioc.resolve(Context.class);
		mRecStoreUtils                                   = RecStoreUtils.getInstance(mApplicationContext);
		mClassStorage                                    = LOG_TAG;
		// Gives keys such as "DiagnosticMalfunctionMonitorTask.driver".
		mDriverStorage                                   = String.format("%1$s.%2$s", mClassStorage, INIT_STR_DRIVER); //$NON-NLS-1$
		mCoDriverStorage                                 = String.format("%1$s.%2$s", mClassStorage, INIT_STR_CO_DRIVER); //$NON-NLS-1$
		mUnassignedStorage                               = String.format("%1$s.%2$s", mClassStorage, INIT_STR_UNASSIGNED); //$NON-NLS-1$
		mVehicleStorage                                  = String.format("%1$s.%2$s", mClassStorage, INIT_STR_VEHICLE); //$NON-NLS-1$
		mLastCycleStorage                                = CycleInfo.class.getSimpleName();
		mInPlmFromMalfunction        			         = new HashMap<String, Boolean>();
		
		// Must come after the key strings and the map are set; it also overwrites
		// mInPlmFromMalfunction when a class record exists.
		restoreData();
						
		mDriverLogDatabaseManager                        = ioc.resolve(IDriverLogDatabaseManager.class);
		mDriverLogManager                                = ioc.resolve(IDriverLogManager.class);
		mDriverLogUtils                                  = ioc.resolve(IDriverLogUtils.class);
		mHos                                             = ioc.resolve(IHos.class);
		mPubSub                                          = ioc.resolve(IPubSub.class);
		mConfig                                          = Config.getInstance();
		mHosModule                                       = mConfig.getHosModule();
		mUdpDiagnosticRecordHolder                       = ioc.resolve(UdpDiagnosticRecordHolder.class);
		mDriverLogEntryFactory                           = ioc.resolve(IDriverLogEntryFactory.class);
		
		// Without a HOS module, fixed defaults are used: 15 distance units, a 3600-second timing
		// interval, 100 MiB storage, a 30 odometer time-to-live and 20 s/60 s timeouts.
		if ( mHosModule != null )
		{
			mDistanceThreshold                         = mHosModule.getEldPowerComplianceMonitoringDistance();
			// Minutes to seconds, e.g. 60 gives 3600.
			mTimingCheckInterval                       = mHosModule.getEldTimingComplianceMonitoringInterval() * 60;
			mDataRecordingMalfunctionStorageThreshold  = mHosModule.getEldDataRecordingComplianceMonitoringAvailableStorage();
			mEldTimeToLive                             = mHosModule.getEldTimeToLive();
			// Seconds to milliseconds, e.g. 20 gives 20000, as the connection timeouts expect.
			mConnectionTimeout                         = (int)(mHosModule.getEtsConnectionTimeout() * 1000L);
			mReadTimeout                               = (int)(mHosModule.getEtsReadTimeout() * 1000L);
		}
		else
		{
			mDistanceThreshold                         = 15.0F;
			mTimingCheckInterval                       = 3600; // 60 minutes (in seconds) for Timing compliance monitoring interval.
			mDataRecordingMalfunctionStorageThreshold  = 100;
			mEldTimeToLive                             = 30;
			mConnectionTimeout                         = (int)(20.0 * 1000L); // 20 seconds connection timeout
			mReadTimeout                               = (int)(60.0 * 1000L); // 60 seconds read timeout
		}
			
		// Reading the cycle record also restores mLastCycleTimeUtc; a record holding only the time
		// line yields null here.
		CycleInfo lastCycleInfo = getLastCycleInfo();
		if ( lastCycleInfo != null )
		{
		    performAppRestartProcessing(lastCycleInfo);
		}
		else
		{
			mAppRestartCycleInfo = null;
		}
			
        /* event handlers for container events */
	    mVaChanged = new IEvent<VehicleAssociationChanged>() {
	        @Override
	        public void onEvent(final VehicleAssociationChanged evtArgs)
	        {
	        	receiveVaChangedEvent(evtArgs);
	        }
	    };
	    
	    mDriverChanged = new IEvent<DriverStatusChanged>() {
	        @Override
	        public void onEvent(final DriverStatusChanged evtArgs)
	        {
	        	receiveDriverChangedEvent(evtArgs);
	        }
	    };
	    
	    mDmRetrieved = new IEvent<DiagnosticMalfunctionEntriesRetrieved>() {
	        @Override
	        public void onEvent(final DiagnosticMalfunctionEntriesRetrieved evtArgs)
	        {
	        	receiveDmRetrievedEvent(evtArgs);
	        }
	    };
	    
	    mPlmChanged      = new IEvent<PaperLogModeChanged>() {
	        @Override
	        public void onEvent(final PaperLogModeChanged evtArgs)
	        {
	        	receivePlmChangedEvent(evtArgs);
	        }
	    };
	    
	    mEldLoginStateChanged            = new IEvent<EldLoginStateChanged>() {
	        @Override
	        public void onEvent(final EldLoginStateChanged evtArgs)
	        {
	        	receiveEldLoginStateChangedEvent(evtArgs);
	        }
	    };

	   	mErodsFileTransferred            = new IEvent<ErodsFileTransferred>() {
	        @Override
	        public void onEvent(final ErodsFileTransferred evtArgs)
	        {
	        	receiveErodsFileTransferredEvent(evtArgs);
	        }
	    };

	    mUnsupportedObcVersionDetected            = new IEvent<UnsupportedObcVersionDetected>() {
	        @Override
	        public void onEvent(final UnsupportedObcVersionDetected evtArgs)
	        {
	        	receiveUnsupportedObcVersionDetectedEvent(evtArgs);
	        }
	    };
	    
	    mObcConnectionChangedDetected                      = new IEvent<ObcConnectionChanged>(){

			@Override
			public void onEvent(ObcConnectionChanged evtArgs) {
				receiveObcConnectionChangedEvent(evtArgs);
			}	    	
	    }; 

	    mUnhandledUvaEntriesRetrievedDetected	= new IEvent<UnhandledUvaEntriesRetrieved>(){
			@Override
			public void onEvent(UnhandledUvaEntriesRetrieved evtArgs) {
				receiveUnhandledUvaEntriesRetrieved(evtArgs);
			}	    	
	    };
	    
		// The main handler is resolved last because both subscription here and cleanup later post
		// to it.
		mMainThreadHandler                       = ioc.resolve(MainHandler.class);
		
		/* subscribe to events on the main thread */
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {

			    mPubSub.subscribe(mVaChanged);
			    mPubSub.subscribe(mDriverChanged);
			    mPubSub.subscribe(mDmRetrieved);
			    mPubSub.subscribe(mPlmChanged);
			    mPubSub.subscribe(mEldLoginStateChanged);
			    mPubSub.subscribe(mErodsFileTransferred);
			    mPubSub.subscribe(mUnsupportedObcVersionDetected);
			    mPubSub.subscribe(mObcConnectionChangedDetected);
			    mPubSub.subscribe(mUnhandledUvaEntriesRetrievedDetected);
				}
			});
		
	}

	@Override
	public void execute()
	{

		// While a resumed session is still replaying, whole cycles are skipped, so queued events
		// wait until resume processing completes.
		if (IgnitionGlobals.isResumeSession()
				&& !IgnitionGlobals.isResumeProcessingComplete()) {

			Logger.get()
					.d(LOG_TAG,
							"execute(): resume processing has not completed. Skipping cyclic processing."); //$NON-NLS-1$
		} else {
			// Any exception is logged and swallowed, so one failing cycle does not stop later
			// executions; state changed before the throw stays unsaved until a later cycle saves
			// it.
			try {
				performOneCycle();
			} catch (Exception e) {
				Logger.get().e(LOG_TAG,
						"execute(): Exception in performOneCycle()", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Processes all queued events and then runs every monitoring check once.
	 */
	private void performOneCycle()
	{
		// Connection changes are drained first so a disconnect clears the OBC flags before other
		// events in the same cycle are handled.
		for (ObcConnectionChanged obcConnectionChanged = mObcConnectionChangedEventQueue.poll(); obcConnectionChanged != null; obcConnectionChanged = mObcConnectionChangedEventQueue.poll())
		{
			processObcConnectionChangedEvent(obcConnectionChanged);
		}
		for (DiagnosticMalfunctionEntriesRetrieved dmRetrievedEvent = mDmRetrievedEventQueue.poll(); dmRetrievedEvent != null; dmRetrievedEvent = mDmRetrievedEventQueue.poll())
		{
			processDmRetrievedEvent(dmRetrievedEvent);
		}
		for (UnhandledUvaEntriesRetrieved unhandledUvaEntriesRetrievedEvent = mUnhandledUvaEntriesRetrievedEventQueue.poll(); unhandledUvaEntriesRetrievedEvent != null; unhandledUvaEntriesRetrievedEvent = mUnhandledUvaEntriesRetrievedEventQueue.poll())
		{
			processUnhandledUvaEntriesRetrievedEvent(unhandledUvaEntriesRetrievedEvent);
		}
		for (DriverStatusChanged driverStatusChanged = mDriverChangedEventQueue.poll(); driverStatusChanged != null; driverStatusChanged = mDriverChangedEventQueue.poll())
		{
			processDriverChangedEvent(driverStatusChanged);
		}
		// Association events run after DM retrievals, so when both are queued in one cycle the
		// association leaves mCanProcessMobileDiagMalfEntries false again.
		for (VehicleAssociationChanged vehicleAssociationChanged = mVaChangedEventQueue.poll(); vehicleAssociationChanged != null; vehicleAssociationChanged = mVaChangedEventQueue.poll())
		{
			processVaChangedEvent(vehicleAssociationChanged);
		}
		for (UnsupportedObcVersionDetected unsupportedObcVersionDetected = mUnsupportedObcVersionDetectedEventQueue.poll(); unsupportedObcVersionDetected != null; unsupportedObcVersionDetected = mUnsupportedObcVersionDetectedEventQueue.poll())
		{
			processUnsupportedObcVersionEvent(unsupportedObcVersionDetected);
		}
		for (EldLoginStateChanged eldLoginStateChanged = mEldLoginStateChangedEventQueue.poll(); eldLoginStateChanged != null; eldLoginStateChanged = mEldLoginStateChangedEventQueue.poll())
		{
			processEldLoginStateChangedEvent(eldLoginStateChanged);
		}
		for (PaperLogModeChanged paperLogModeChanged = mPlmChangedEventQueue.poll(); paperLogModeChanged != null; paperLogModeChanged = mPlmChangedEventQueue.poll())
		{
			processPlmChangedEvent(paperLogModeChanged);
		}
		for (ErodsFileTransferred erodsFileTransferred = mErodsFileTransferredEventQueue.poll(); erodsFileTransferred != null; erodsFileTransferred = mErodsFileTransferredEventQueue.poll())
		{
			processErodsFileTransferredEvent(erodsFileTransferred);
		}

		// The day start hour must be refreshed before the checks because the window and "current
		// day" queries below use it.
		if (mLoginApplication.isLogin())
		{
			IDriverLog driverLog = mDriverLogManager.getDriverLog();
			mDayStartHour = (driverLog != null) ? driverLog.getDayStartHour() : 0;
		}
		else
		{
			mDayStartHour = 0;
		}

		// The checks run in a fixed order; the paper log end check runs after all malfunction
		// checks so it sees their final states for this cycle.
		performPowerMonitoring();
		performEngineSynchronizationMonitoring();
		performTimingMonitoring();
		performPositionMonitoring();
		performDataRecordingMonitoring();
		performErodsFileGenerationMonitoring(false);
		performErodsFileTransferMonitoring();
		checkEndPaperLogMode();
		performMissingDataMonitoring();

		// Saving only when dirty keeps record-store writes to cycles that changed something; a
		// failed save leaves the flag set so the next cycle retries.
		if (isDataDirty())
		{
			saveData();
		}

		// The cycle time and cycle info are written on every completed cycle, so after a restart
		// the last record reflects the most recent cycle.
		mLastCycleTimeUtc = DTDateTime.now();
		storeCycleInfo();
	}

	/**
	 * Stores a received diagnostic/malfunction OBC entry for the driver or co-driver it belongs to.
	 * 
	 * @param entry the entry to process
	 * @param isRetrievedInRealTime true if the entry was retrieved in realtime
	 */
	private void processReceivedDmEvent(DiagnosticMalfunctionObcEntry entry, boolean isRetrievedInRealTime) {
		// Resolves which logged-in person owned the entry at its time and serial, then stores the
		// raw entry in the driver log database for later processor queries.
		if (entry == null)
		{
			return;
		}
		String logMessage = String.format("processDmReceivedEvent(): processing a received DM event: %1$s", entry);
		Logger.get().d(LOG_TAG, logMessage);
		IDriverLog log = mDriverLogManager.getDriverLog();
		
		// "-999" is this method's "no driver found" marker. The co-driver log is only asked when
		// the driver log yields it, and "-999" itself is stored when neither log claims the entry.
		String driverId = "-999";
		if (log != null) {
			driverId = log.getAssociatedDriverId(entry.getDateTime(), entry.getSerialNumber(), true);
		}

		if(driverId.equals("-999")) {

			log = mDriverLogManager.getCoDriverLog();

			if(log != null) {
				driverId = log.getAssociatedDriverId(entry.getDateTime(), entry.getSerialNumber(), true);
			}
		}

		// Marks whether the entry came in live or from a retrieval of stored entries before it is
		// persisted.
		entry.setReceivedInRealtime(isRetrievedInRealTime);


		// Sent status is 1 unless the entry carries a non-zero previously-sent flag, in which case
		// it is 2.
		int sentStatus = 1;

		if(entry.getPreviouslySentFlag() != 0)
		{
			sentStatus = 2;
		}
		mDriverLogDatabaseManager.addObcEntry(entry.getBytes(), 
											  driverId, 
											  entry.getDateTime(), 
											  entry.getSerialNumber(), 
											  entry.getEventNumber(), 
											  entry.getEventType(), 
											  true,
											  sentStatus);
	}

	/**
	 * Receives a ObcVersionDetected event.
	 *
	 * @param unsupportedObcVersionDetected	the UnsupportedObcVersionDetected event instance
	 */
	private void receiveUnsupportedObcVersionDetectedEvent(UnsupportedObcVersionDetected unsupportedObcVersionDetected)
	{
		// Null events are dropped; the other receive methods below follow the same pattern for
		// their own queues.
		if (unsupportedObcVersionDetected != null)
		{
			mUnsupportedObcVersionDetectedEventQueue.add(unsupportedObcVersionDetected);
			wakeUp();
		}
	}

	/**
	 * Processes OBC version unsupported events.
	 *
	 * @param unsupportedObcVersionDetected	the UnsupportedObcVersionDetected event instance
	 */
	private void processUnsupportedObcVersionEvent(UnsupportedObcVersionDetected unsupportedObcVersionDetected)
	{
		if (unsupportedObcVersionDetected != null)
		{
			// Passes 4 as the recorder type instead of the default 2 used by the one-argument
			// overload.
			final int ELD_DATA_RECORDING_COMPLIANCE_MALFUNCTION_CODE = 0x04;
			checkBeginPaperLogMode("Other Malfunction", ELD_DATA_RECORDING_COMPLIANCE_MALFUNCTION_CODE);
			// Marked dirty because checkBeginPaperLogMode may have changed mInPlmFromMalfunction.
			setIsDataDirty(true);
		}
	}

	/**
	 * Receives a VehicleAssociationChanged event
	 *
	 * @param vehicleAssociationChanged	the VehicleAssociationChanged event instance
	 */
	private void receiveVaChangedEvent(VehicleAssociationChanged vehicleAssociationChanged)
	{
		if (vehicleAssociationChanged != null)
		{
			mVaChangedEventQueue.add(vehicleAssociationChanged);
			wakeUp();
		}
	}

	/**
	 * Processes a VehicleAssociationChanged event
	 * 
	 * @param vehicleAssociationChanged the VehicleAssociationChanged event instance
	 */
	private void processVaChangedEvent(VehicleAssociationChanged vehicleAssociationChanged)
	{
		// Ignores association changes caused by a driver switch so that the current states are not
		// reset during a switch.
		if (vehicleAssociationChanged == null)
		{
			return;
		}
		
		// If the obc was disconnected due to a driver switch then ignore this event.
		if(vehicleAssociationChanged.getTriggerType() == IVehicleAssociationEventData.EventSourceType.DriverSwitched)
		{
			return;
		}
		
		// Type 1 is handled as an association; any other type is treated as a disassociation.
		if (vehicleAssociationChanged.getType() == 1) 
		{
			mAssociatedToVehicle = true;
			mCanProcessMobileDiagMalfEntries = false;

			// Clears stored OBC entries selected by these arguments before processing resumes;
			// processing stays blocked until the next DM retrieval sets the flag again.
			mDriverLogDatabaseManager.removeAllObcEntries(null, 2, new Integer[]{Integer.valueOf(23)});
			mObcSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
			// Keeps the last non-zero serial: linking OBC 1234 sets both fields to 1234, while a
			// serial of 0 leaves the previous value untouched.
			mPreviousObcSerialNumber = (mObcSerialNumber == 0) ? mPreviousObcSerialNumber : mObcSerialNumber;
			
			// If a malfunction is still active, begin paper log mode.
			if (isDataRecordingComplianceMalfunctionActive())
			{
				checkBeginPaperLogMode("Data Recording Compliance");
			}

			if (isTimingComplianceMalfunctionActive())
			{
				checkBeginPaperLogMode("Timing Compliance");
			}
		}
		else
		{
			// Disassociation resets both serials, blocks processing and clears every OBC-derived
			// state through clearDiagnosticMalfunctionState.
			mAssociatedToVehicle = false;
			mCanProcessMobileDiagMalfEntries = false;
			mObcSerialNumber = 0;
			mPreviousObcSerialNumber = 0;
			clearDiagnosticMalfunctionState();
		}
		
		// Both branches change persisted fields, so the class record is rewritten on the next
		// save.
		setIsDataDirty(true);
	}

	/**
	 * Receives an EldLoginStateChanged event.
	 *
	 * @param eldLoginStateChanged	the EldLoginStateChanged event instance
	 */
	private void receiveEldLoginStateChangedEvent(EldLoginStateChanged eldLoginStateChanged)
	{
		if (eldLoginStateChanged != null)
		{
			mEldLoginStateChangedEventQueue.add(eldLoginStateChanged);
			wakeUp();
		}
	}

	/**
	 * Processes an EldLoginStateChanged event.
	 *
	 * @param eldLoginStateChanged	the EldLoginStateChanged event instance
	 */
	private void processEldLoginStateChangedEvent(EldLoginStateChanged eldLoginStateChanged)
	{
		if (eldLoginStateChanged != null)
		{
			// Only event code 1 enables ELD processing; any other code disables it without further
			// action.
			mCanProcessEldEntries = (eldLoginStateChanged.getEventCode() == 1);
			if (mCanProcessEldEntries)
			{
				// On ELD login an eRODS test runs at once when no failures are pending, and the
				// UVA diagnostic file is read from the OBC so the unassigned log and state match
				// it.
				performErodsFileGenerationMonitoring(true);
				retrieveUvaDiagnosticObcFile();
			}
		}
	}

	/**
	 * Receives an ErodsFileTransferred event.
	 *
	 * @param erodsFileTransferred	the ErodsFileTransferred event instance
	 */
	private void receiveErodsFileTransferredEvent(ErodsFileTransferred erodsFileTransferred)
	{
		if (erodsFileTransferred != null)
		{
			mErodsFileTransferredEventQueue.add(erodsFileTransferred);
			wakeUp();
		}
	}

	/**
	 * Processes an ErodsFileTransferred event by adding a remark to the driver's log.
	 *
	 * @param erodsFileTransferred	the ErodsFileTransferred event instance
	 */
	private void processErodsFileTransferredEvent(ErodsFileTransferred erodsFileTransferred)
	{
		if (erodsFileTransferred != null)
		{
			// The remark goes to the log of the driver named in the event rather than to the
			// current driver.
			IDriverLog log = mDriverLogManager.getLog(erodsFileTransferred.getDriverId());
			int remarkDetail;
			// Transfer type 1 uses detail 160 on success or 161 on failure; any other type uses
			// 162 or 163.
			if (erodsFileTransferred.getFileTransferType() == 1)
			{
				remarkDetail = erodsFileTransferred.isSuccess() ? 160 : 161;
			}
			else
			{
				remarkDetail = erodsFileTransferred.isSuccess() ? 162 : 163;
			}
			// Remark type 16 is written with the driver's comment from the event.
			mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(log, 16, remarkDetail, erodsFileTransferred.getDriverComment());

			String logMessage = String.format(Locale.US,
				"processErodsFileTransferredEvent(): transfer date: %1$s, driver ID: %2$s, transfer type: %3$s, transfer mode: %4$s, file name: '%5$s', UUID: %6$s, jurisdictionType: %7$s, destinationEmail: %8$s, result: %9$s",
				erodsFileTransferred.getFileTransferredDate().toUniversalString(), erodsFileTransferred.getDriverId(),
				EldDataFileInfo.getTransferTypeAsString(erodsFileTransferred.getFileTransferType()),
				EldDataFileInfo.getTransferModeAsString(erodsFileTransferred.getFileTransferMode()),
				erodsFileTransferred.getEldDataFilename(), erodsFileTransferred.getFileTransferRequestUuid(),
				erodsFileTransferred.getJurisdictionType(), erodsFileTransferred.getDestinationEmail(),
				erodsFileTransferred.getResultDescription());
			Logger.get().i(LOG_TAG, logMessage);
		}
	}

	/**
	 * Receives a DriverStatusChanged event.
	 *
	 * @param driverStatusChanged	the DriverStatusChanged event instance
	 */
	private void receiveDriverChangedEvent(DriverStatusChanged driverStatusChanged)
	{
		if (driverStatusChanged != null)
		{
			mDriverChangedEventQueue.add(driverStatusChanged);
			wakeUp();
		}
	}
	
	/**
	 * Processes a DriverStatus event
	 * 
	 * @param driverChanged the DriverStatusChanged event instance
	 */
	private void processDriverChangedEvent(DriverStatusChanged driverChanged)
	{
		if (driverChanged == null)
		{
			return;
		}
		
		// Driver actions are single bit values; any action not listed returns without marking data
		// dirty.
		switch(driverChanged.getDriverAction())
		{
			// Driver
			case 1:
			{
				// Driver login starts both people with empty states, marks the driver eligible for
				// malfunction paper log mode and reloads thresholds, which may have changed with
				// the login.
				mDriverDmState = new SystemDiagnosticMalfunctionState();
				mCoDriverDmState = new SystemDiagnosticMalfunctionState();
				mInPlmFromMalfunction.put(driverChanged.getDriverId(),  false);
				if (mHosModule != null)
				{
					mDistanceThreshold = mHosModule.getEldPowerComplianceMonitoringDistance();
					mTimingCheckInterval = mHosModule.getEldTimingComplianceMonitoringInterval() * 60;
					mDataRecordingMalfunctionStorageThreshold = mHosModule.getEldDataRecordingComplianceMonitoringAvailableStorage();
					mEldTimeToLive = mHosModule.getEldTimeToLive();
				}
				break;
			}
			// Driver logout clears only the driver state, drops the driver from the paper log map
			// and blocks both mobile and ELD processing.
			case 2:
			{
				mDriverDmState = new SystemDiagnosticMalfunctionState();
				mInPlmFromMalfunction.remove(driverChanged.getDriverId());
				mAssociatedToVehicle = false;
				mCanProcessMobileDiagMalfEntries = false;
				mCanProcessEldEntries = false;
				break;
			}
			// The co-driver's state moves to the driver slot and a fresh co-driver state takes its
			// place; the processors are told no co-driver is logged in.
			case 32:
			{
				mDriverDmState = mCoDriverDmState;
				mCoDriverDmState = new SystemDiagnosticMalfunctionState();
				mInPlmFromMalfunction.remove(driverChanged.getDriverId());
				setCoDriverLoginStateInDmProcessors(false);
				break;
			}
			// Co-Driver
			case 4:
			{
				// Co-driver login starts with an empty state and is marked eligible for
				// malfunction paper log mode.
				mCoDriverDmState = new SystemDiagnosticMalfunctionState();	
				mInPlmFromMalfunction.put(driverChanged.getDriverId(), false);
				setCoDriverLoginStateInDmProcessors(true);
				break;
			}
			case 8:
			{
				// Co-driver logout discards the co-driver state and removes its paper log entry.
				mCoDriverDmState = new SystemDiagnosticMalfunctionState();
				mInPlmFromMalfunction.remove(driverChanged.getDriverId());
				setCoDriverLoginStateInDmProcessors(false);
				break;
			}
			case 16:
			{
				// swap the driver and co-driver states
				SystemDiagnosticMalfunctionState driverDmState = mDriverDmState;
				mDriverDmState = mCoDriverDmState;
				mCoDriverDmState = driverDmState;
				break;
			}
			default:
			{
				// Returns before the dirty flag is set, so unknown actions change nothing.
				return;
			}
		}
		
		// Every handled action changes a persisted state or map, so the next cycle saves.
		setIsDataDirty(true);
	}
	
	/**
	 * Receives an PaperLogModeChanged Event.
	 * 
	 * @param paperLogModeChanged the PaperLogModeChanged event instance
	 *
	 */
	private void receivePlmChangedEvent(PaperLogModeChanged paperLogModeChanged)
	{
		if (paperLogModeChanged != null)
		{
			mPlmChangedEventQueue.add(paperLogModeChanged);
			wakeUp();
		}
	}
	
	/**
	 * Processes an PaperLogModeChanged Event.
	 * 
	 * @param paperLogModeChanged the PaperLogModeChanged event instance
	 */
	private void processPlmChangedEvent(PaperLogModeChanged paperLogModeChanged)
	{
		if (paperLogModeChanged == null)
		{
			return;
		}
		
		// Position, vehicle and odometer values fall back to invalid markers and serial 0 when no
		// validated AVL is available.
		boolean dmFound = false;
		float latitude 		= GpsLocation.GPS_LATITUDE_INVALID_VALUE;
		float longitude		= GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
		int stateCode 		= GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
		long serialNo 		= 0; // default value
		float odometer 		= -1;
		float engineHours	= -1;
		int odometerSource	= -1;
		int engineHoursSource = -1;

		// Values come from the latest validated AVL, not from the event.
		AvlData avlData = IgnitionGlobals.getValidatedAvl();
		if (avlData != null)
		{
			latitude 	  = avlData.getLatitude();
			longitude	  = avlData.getLongitude();
			stateCode 	  = avlData.getStateCode();
			serialNo  	  = avlData.getSerialNoLong();
			odometer  	  = avlData.getOdometer();
			engineHours  	  = avlData.getTotalEngineHours();
			odometerSource  = avlData.getTimeSinceValidOdometer();
			engineHoursSource  = avlData.getTimeSinceValidTotalEngineHours();
		}
		
		DTDateTime dateTime = paperLogModeChanged.getEventTime();
		int activationCode = paperLogModeChanged.getSubCode();
		
		// Action 0 activates and action 1 deactivates; other actions leave dmFound false, so
		// nothing is saved or published.
		if (paperLogModeChanged.getPaperLogModeAction() == 0) // active
		{	
			if (mLoginApplication.isLogin()) 
			{
				// Status 1 with the event's sub code; every activation replaces the other
				// compliance state even when no log entry is written.
				DiagnosticMalfunctionState state = new DiagnosticMalfunctionState(1, dateTime, activationCode, 0);
				
				// Only activation codes 1 and 4 write a code 79 driver log entry and get system id
				// 1; other codes only update the state.
				if (activationCode == 1 || activationCode == 4)
				{
					IDriverLog log = mDriverLogManager.getDriverLog();
					mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(log, dateTime, 1,
						latitude, longitude, stateCode, serialNo, odometer, 79, activationCode, 1,
						engineHours, odometerSource, engineHoursSource);
					// System id 1 is what isMobileMalfunctionActive requires for the other
					// compliance state to count.
					state.setSystemId(1);
				}

				// add the dm state object to the processor so that it can be
				// updated on the next cycle
				mDriverDmState.setOtherComplianceMalfState(state);
				dmFound = true;
			}
			
			// The co-driver is handled separately, with the same rules applied to its own log and
			// state.
			if (mLoginApplication.isCoLogin()) 
			{
				DiagnosticMalfunctionState state = new DiagnosticMalfunctionState(1, dateTime, activationCode, 0);
				
				if (activationCode == 1 || activationCode == 4)
				{
					IDriverLog log = mDriverLogManager.getCoDriverLog();
					mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(log, dateTime, 1,
						latitude, longitude, stateCode, serialNo, odometer, 79, activationCode, 1, 
						engineHours, odometerSource, engineHoursSource);
					state.setSystemId(1);
				}

				// add the dm state object to the processor so that it can be
				// updated on the next cycle
				mCoDriverDmState.setOtherComplianceMalfState(state);
				dmFound = true;
			}
		}
		else if (paperLogModeChanged.getPaperLogModeAction() == 1) // inactive
		{
			// On deactivation the driver's state is replaced with status 0 and the driver becomes
			// eligible again for malfunction paper log mode.
			if (mLoginApplication.isLogin())
			{
				DiagnosticMalfunctionState state = new DiagnosticMalfunctionState(0, dateTime, activationCode, 0);
				
				IDriverLog driverLog = mDriverLogManager.getDriverLog();
									

				// A clearing entry is only written when today's newest code 79 entry with sub code
				// 1 or 4 for this serial is still active, which avoids duplicate clears.
				if ((activationCode == 1 || activationCode == 4) 
					&& isOtherMalfunctionCurrentlyActive(driverLog, serialNo))
				{
					mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driverLog, dateTime, 2,
						latitude, longitude, stateCode, serialNo, odometer, 79, activationCode, 1, 
						engineHours, odometerSource, engineHoursSource);
						state.setSystemId(1);
				}

				// add the dm state object to the processor so that it can be
				// updated on the next cycle
				mDriverDmState.setOtherComplianceMalfState(state);
				
				// Resetting the flag to false lets checkBeginPaperLogMode start paper log mode
				// again on a later malfunction.
				mInPlmFromMalfunction.put(mLoginApplication.getDriverId(), false);
				dmFound = true;
			}
			
			if (mLoginApplication.isCoLogin())
			{
				DiagnosticMalfunctionState state = new DiagnosticMalfunctionState(0, dateTime, activationCode, 0);
				
				IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
									

				if ((activationCode == 1 || activationCode == 4)
					&& isOtherMalfunctionCurrentlyActive(coDriverLog, serialNo))
				{
					mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(coDriverLog, dateTime, 2,
						latitude, longitude, stateCode, serialNo, odometer, 79, activationCode, 1,
						engineHours, odometerSource, engineHoursSource);
					state.setSystemId(1);
				}

				mCoDriverDmState.setOtherComplianceMalfState(state);
				
				mInPlmFromMalfunction.put(mLoginApplication.getCoDriverId(), false);
				dmFound = true;
			}
		}
		
		// Publishing only when someone was logged in avoids posting unchanged state.
		if (dmFound)
		{
			setIsDataDirty(true);
			publishDmChangedBusEvent();
		}
	}
	/**
	 * Receives a DmRetrieved Event.
	 * 
	 * @param dmRetrievedEvent the DiagnosticMalfunctionEntriesRetrieved event instance
	 */
	private void receiveDmRetrievedEvent(DiagnosticMalfunctionEntriesRetrieved dmRetrievedEvent)
	{
		if (dmRetrievedEvent != null)
		{
			mDmRetrievedEventQueue.add(dmRetrievedEvent);
			wakeUp();
		}
	}

	/**
	 * Processes a DmRetrieved Event.
	 * 
	 * @param dmRetrievedEvent the DiagnosticMalfunctionEntriesRetrieved event instance
	 */
	private void processDmRetrievedEvent(DiagnosticMalfunctionEntriesRetrieved dmRetrievedEvent)
	{
		if (dmRetrievedEvent == null)
		{
			return;
		}

		// Despite the local name, the list holds the DM OBC entries from the retrieval event.
		List<DiagnosticMalfunctionObcEntry> uvaList = dmRetrievedEvent.getDiagnosticMalfunctionEventsReceived();

		// if the list is null or empty then there is nothing to process.
		if ((uvaList == null) || (uvaList.isEmpty()))
		{
			return;
		}
 
		// process the active list 
		for (DiagnosticMalfunctionObcEntry entry : uvaList)
		{
			// All entries of one event share its realtime flag.
			processReceivedDmEvent(entry, dmRetrievedEvent.isRetrievedInRealtime());
		}

		// mobile diagnostic/malfunction entries can now be processed
		mCanProcessMobileDiagMalfEntries = true;
	}

	/**
	 * Receives an UnhandledUvaEntriesRetrieved Event.
	 * 
	 * @param unhandledUvaEntriesRetrievedEvent the UnhandledUvaEntriesRetrieved event instance
	 */
	private void receiveUnhandledUvaEntriesRetrieved(UnhandledUvaEntriesRetrieved unhandledUvaEntriesRetrievedEvent)
	{
		if (unhandledUvaEntriesRetrievedEvent != null)
		{
			mUnhandledUvaEntriesRetrievedEventQueue.add(unhandledUvaEntriesRetrievedEvent);
			wakeUp();
		}
	}

	/**
	 * Processes an UnhandledUvaEntriesRetrieved Event.
	 * 
	 * @param unhandledUvaEntriesRetrievedEvent the UnhandledUvaEntriesRetrieved event instance
	 */
	private void processUnhandledUvaEntriesRetrievedEvent(UnhandledUvaEntriesRetrieved unhandledUvaEntriesRetrievedEvent)
	{
		// hand the unhandled UVA entries over to the UDP record monitoring
		performUdpRecordMonitoring(unhandledUvaEntriesRetrievedEvent.getUvaReceived());
	}

	/**
	 * Receives an ObcConnectionChangedEvent
	 * 
	 * @param obcConnectionChangedEvent 	the ObcConnectionChangedEvent instance
	 */
	private void receiveObcConnectionChangedEvent(ObcConnectionChanged obcConnectionChangedEvent)
	{
		if(obcConnectionChangedEvent != null)
		{
			mObcConnectionChangedEventQueue.add(obcConnectionChangedEvent);
			wakeUp();
		}
	}

	/**
	 * Processes an ObcConnectionChangedEvent
	 * 
	 * @param obcConnectionChangedEvent 	the ObcConnectionChangedEvent instance
	 */
	private void processObcConnectionChangedEvent(ObcConnectionChanged obcConnectionChangedEvent)
	{
		// Only a disconnect changes state; reconnecting does not restore the flags, which wait for
		// successful UDP and read-all commands.
		if(!obcConnectionChangedEvent.isObcConnected())
		{
			mHaveReceivedReadAllSinceLastDisconnection = false;
			mHaveReceivedUdpRequestSinceLastDisconnection = false;
		}
	}

	/**
	 * Does all of the power malfunction monitoring/checking.
	 */
	private void performPowerMonitoring()
	{
		// OBC power entries go through the plain processor first and then through the engine sync
		// copy; the mobile check in between uses driver log entries only.
		performObcPowerMonitoring();
		performMobilePowerMonitoring();
		performObcEngineSyncPowerMonitoring();
	}

	/**
	 * Does all of the power malfunction monitoring/checking for the OBC devices.
	 */
	private void performObcPowerMonitoring()
	{
		Logger.get().z(LOG_TAG, "performObcPowerMonitoring(): checking for malfunctions");
		// The timestamp object is passed by reference so performObcMonitoringWithTransform can
		// advance it in place.
		performObcMonitoring(49, mLastProcessedPowerComplianceTimestamp, mPowerComplianceDmProcessor);
	}

    /**
     * Monitors the OBC for power compliance malfunction entries and creates a copy of each one with a modified timestamp, malfunction code,
     * sub code and event number, so that the copy is processed as an engine synchronization entry.
     */
    private void performObcEngineSyncPowerMonitoring() {
        Logger.get().z(LOG_TAG, "performObcEngineSyncPowerMonitoring(): checking for malfunctions");

        // Maps each stored code 49 entry to an engine sync entry before the processor sees it,
        // because the engine-hours calculator works on code 50 entries.
        final IFunction1<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry> obcEngineSyncCopyEntry = new IFunction1<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry>() {

            @Override
            public IDiagnosticMalfunctionObcEntry call(IDiagnosticMalfunctionObcEntry powerComplianceEntry) {
                try {
                    IDiagnosticMalfunctionObcEntry result = new DiagnosticMalfunctionObcEntry(powerComplianceEntry);
                    // Example: a power entry at 10:00:00 with event number 41 becomes an entry at
                    // 10:00:01 with event number 42, code 50 and sub code 1.
                    result.setDateTime(powerComplianceEntry.getDateTime().getDateOffsetBySeconds(1L));
                    result.setCode(50);
                    result.setSubCode(1);
                    result.setEventNumber(powerComplianceEntry.getEventNumber() + 1L);
                    return result;
                } catch (ObcEntryLengthException ex) {
                    Logger.get().e(LOG_TAG, "performObcEngineSyncPowerMonitoring(): copy of DM event failed: ", ex);
                    // On exception, return the original entry passed in
                    return powerComplianceEntry;
                }
            }
        };

        // Uses its own timestamp, so the copies are tracked independently of the plain power
        // processor's progress.
        performObcMonitoringWithTransform(49, this.mLastProcessedEngineSyncFromPowerComplianceTimestamp, this.mEngineSyncFromPowerComplianceDmProcessor, obcEngineSyncCopyEntry);
    }

    /**
     * Two phases: first, after an app restart on the same vehicle with a changed odometer, it logs
     * the power gap; then it sums odometer distance between paired code 49 entries and raises a
     * malfunction when the sum reaches mDistanceThreshold.
     */
    private void performMobilePowerMonitoring() {
        // process AppRestartCycleInfo, the power compliance malf might need to be recorded when we power cycle
        IDiagnosticMalfunctionDriverLogEntry avlEntry = null;
        // Restart handling runs regardless of mCanProcessMobileDiagMalfEntries and keeps retrying
        // on later cycles until a newer validated AVL shows up.
        if (mAppRestartCycleInfo != null) {
            AvlData currentAvl = IgnitionGlobals.getValidatedAvl();
            if (currentAvl != null) {
                AvlData lastAvl = mAppRestartCycleInfo.getAvlData();
                //if this is the same truck record the entry
                if (lastAvl != null && lastAvl.getSerialNoLong() == currentAvl.getSerialNoLong()) {
                    DTDateTime appRestartTimestamp = lastAvl.getDateTime();
                    //and it's a restart where the avl time changed
                    if (currentAvl.getDateTime().isGreater(appRestartTimestamp)) {
                        //if the current avl has a valid odometer
                        float appRestartOdometer = currentAvl.getOdometer();
                        // A restart is only recorded when the current odometer is valid and
                        // recent; otherwise the stored cycle is kept for a later cycle.
                        if (appRestartOdometer != -1.0f && currentAvl.getTimeSinceValidOdometer() <= mEldTimeToLive) {
                            //and it's a different odometer record it
                            float lastOdometer = lastAvl.getOdometer();
                            // An unchanged odometer means the vehicle did not move while the app
                            // was down, so no entries are written, but the cycle record is still
                            // cleared.
                            if (lastOdometer != appRestartOdometer) {
                                DTDateTime timestamp = mAppRestartCycleInfo.getTimestamp();
                                DTDateTime nowTimestamp = DTDateTime.now();
                                long serialNumber = lastAvl.getSerialNoLong();
                                //record in driver log if driver is logged on.
                                if (mLoginApplication.isLogin()) {
                                    IDriverLog driver0DriverLog = mDriverLogManager.getDriverLog();
                                    // For the driver, four entries are written: codes 49 and 50 in
                                    // category 3 at the last cycle time (the 50 one second later),
                                    // then both codes again in category 4 at now, one second
                                    // apart.
                                    if (canCreatePowerDiagnosticDriverLogEntry(driver0DriverLog, 49, serialNumber)) {
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, timestamp, 3, lastAvl.getLatitude(), lastAvl.getLongitude(), lastAvl.getStateCode(), serialNumber, lastOdometer, 49, 0, 1, lastAvl.getTotalEngineHours(), lastAvl.getTimeSinceValidOdometer(), lastAvl.getTimeSinceValidTotalEngineHours());
                                        if (timestamp != null) {
                                            mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, timestamp.getDateOffsetBySeconds(1L), 3, lastAvl.getLatitude(), lastAvl.getLongitude(), lastAvl.getStateCode(), serialNumber, lastOdometer, 50, 1, 1, lastAvl.getTotalEngineHours(), lastAvl.getTimeSinceValidOdometer(), lastAvl.getTimeSinceValidTotalEngineHours());
                                        }
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, nowTimestamp, 4, currentAvl.getLatitude(), currentAvl.getLongitude(), currentAvl.getStateCode(), serialNumber, appRestartOdometer, 49, 0, 1, currentAvl.getTotalEngineHours(), currentAvl.getTimeSinceValidOdometer(), currentAvl.getTimeSinceValidTotalEngineHours());
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, nowTimestamp.getDateOffsetBySeconds(1L), 4, currentAvl.getLatitude(), currentAvl.getLongitude(), currentAvl.getStateCode(), serialNumber, appRestartOdometer, 50, 1, 1, currentAvl.getTotalEngineHours(), currentAvl.getTimeSinceValidOdometer(), currentAvl.getTimeSinceValidTotalEngineHours());
                                    }
                                }
                                // The co-driver gets only the code 49 pair, without the engine
                                // sync copies.
                                if (mLoginApplication.isCoLogin()) {
                                    IDriverLog driver1DriverLog = mDriverLogManager.getCoDriverLog();
                                    if (canCreatePowerDiagnosticDriverLogEntry(driver1DriverLog, 49, serialNumber)) {
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver1DriverLog, timestamp, 3, lastAvl.getLatitude(), lastAvl.getLongitude(), lastAvl.getStateCode(), serialNumber, lastOdometer, 49, 0, 1, lastAvl.getTotalEngineHours(), lastAvl.getTimeSinceValidOdometer(), lastAvl.getTimeSinceValidTotalEngineHours());
                                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver1DriverLog, nowTimestamp, 4, currentAvl.getLatitude(), currentAvl.getLongitude(), currentAvl.getStateCode(), serialNumber, appRestartOdometer, 49, 0, 1, currentAvl.getTotalEngineHours(), currentAvl.getTimeSinceValidOdometer(), currentAvl.getTimeSinceValidTotalEngineHours());
                                    }
                                }
                            }
                            //clear cycle info
                            mAppRestartCycleInfo = null;
                            // Clears the stored cycle so the same gap is not logged again on the
                            // next cycle.
                            clearCycleInfo();
                        }
                    }
                } else {
                    //start over the avl serial number has probably changed(or it's uninitialized)
                    mAppRestartCycleInfo = null;
                    clearCycleInfo();
                }
            }
        }

        // The distance part needs stored DM entries to have been received since association.
        if (!mCanProcessMobileDiagMalfEntries) {
            return;
        }

        long malfunctionTimeWindowLength = HiddenDiagnosticsActivity.getMalfunctionTimeWindowLength();
        // Window start: with a window length of -24, the cutoff is 24 hours before now; closing
        // entries older than that are skipped.
        DTDateTime timeCutoff = DTDateTime.now().getDateOffsetByHours(malfunctionTimeWindowLength);

        boolean newPowerComplAcvtive = false;
        float totalMalfDistance = 0.0f;
        try {
            IDriverLog currentDriverLog = this.mDriverLogManager.getDriverLog();

            // Only the primary driver's log is walked; the distance found is applied to every
            // state afterwards.
            List<IDiagnosticMalfunctionDriverLogEntry> dmEntries = getDiagnosticMalfunctionDriverLogEntries(currentDriverLog, 49);

            // Worked example with a threshold of 15: category 3 at 1000, category 4 at 1006,
            // category 3 at 1010, category 4 at 1020 gives 6 + 10 = 16, so the loop stops at the
            // second closing entry, which becomes avlEntry.
            float beginingOdometer = -1;

            //walk the list to get the total(if there is one)
            for (IDiagnosticMalfunctionDriverLogEntry entry : dmEntries) {
                // only entries with system id 1 are used
                if (entry.getSystemId() != 1) {
                    continue;
                }

                // Category 3 opens a pair by recording the odometer; a later category 3 before any
                // close overwrites it.
                if (entry.getEventCode() == 3) {
                    beginingOdometer = entry.getOdometer();
                } else if (entry.getEventCode() == 4) {
                    // reset beginning odometer if timestamp of engine on event is older than the malf time window
                    DTDateTime entryTimestamp = entry.getTimestamp();
                    // A closing entry before the cutoff discards the open pair, so only pairs
                    // closed inside the window add distance.
                    if (entryTimestamp != null && entryTimestamp.isLess(timeCutoff)) {
                        beginingOdometer = -1;
                        continue;
                    }
                    // set the active ending odometer to monitor
                    float odometer = entry.getOdometer();
                    // calculate accumulated distance
                    if (beginingOdometer == -1 || odometer == -1) {
                        continue;
                    }
                    // endodo > beginodo
                    else if(odometer > beginingOdometer) {
                        // update total malfunction distance
                        totalMalfDistance += (odometer - beginingOdometer);
                        // Remembers the entry that last added distance; its time, position and
                        // odometer describe the activation.
                        avlEntry = entry;
                        // check for the threshold
                        if (totalMalfDistance >= this.mDistanceThreshold) {
                            // threshold met, check for malf
                            break;
                        }
                        // After adding, the pair is closed so the next category 3 starts a new
                        // one.
                        beginingOdometer = -1;
                    }
                    else {
                        //cycle
                        beginingOdometer = -1;
                        // A closing odometer at or below the opening one (e.g. after an odometer
                        // reset) contributes nothing and closes the pair.
                        continue;
                    }

                }

            }

            // is the distance actively monitored?
            if (isPowerComplianceMalfunctionActive()) {
                // update distance
                updatePowerComplianceMalfunctionTotalDistance(totalMalfDistance);
                // An active malfunction only gets its accumulated distance refreshed; no new entry
                // or state is created.
                return;
            }

            DiagnosticMalfunctionState newPowerCompliance = null;

            // Both the distance and an entry that added it are required; a zero threshold with no
            // pairs still yields no activation because avlEntry stays null.
            if (totalMalfDistance >= this.mDistanceThreshold && avlEntry != null) {

                // threshold met: activate the malfunction as of the entry that reached it
                newPowerCompliance = new DiagnosticMalfunctionState(1, avlEntry.getTimestamp(), 0, 1, totalMalfDistance);

                // Each flag records whether a log entry was written for that person, which decides
                // whether the unassigned state is also set.
                boolean driver0EntryCreated = false;
                boolean driver1EntryCreated = false;
                // driver 0;
                if (mLoginApplication.isLogin()) {
                    IDriverLog driver0DriverLog = this.mDriverLogManager.getDriverLog();
                    // create a driver log entry if we're not already active
                    if (this.mDriverDmState.getPowerComplianceMalfState().getStatus() != 1) {
                        // driver log entry - create
                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, avlEntry.getTimestamp(), 1, avlEntry.getLat(), avlEntry.getLon(), avlEntry.getStateCode(), avlEntry.getSerialNumber(), avlEntry.getOdometer(), 80, 0, 1, avlEntry.getEngineHours(), 0, 0);
                        driver0EntryCreated = true;
                    }
                    // diagnostic cycle state - activate
                    this.mDriverDmState.setPowerComplianceMalfState(newPowerCompliance);
                    newPowerComplAcvtive = true;
                }
                // driver 1;
                if (mLoginApplication.isCoLogin()) {
                    IDriverLog driver1DriverLog = this.mDriverLogManager.getCoDriverLog();
                    // create a driver log entry if we're not already active
                    if (this.mCoDriverDmState.getPowerComplianceMalfState().getStatus() != 1) {
                        // driver log entry - create
                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver1DriverLog, avlEntry.getTimestamp(), 1, avlEntry.getLat(), avlEntry.getLon(), avlEntry.getStateCode(), avlEntry.getSerialNumber(), avlEntry.getOdometer(), 80, 0, 1, avlEntry.getEngineHours(), 0, 0);
                        driver1EntryCreated = true;
                    }
                    // diagnostic cycle state - activate
                    this.mCoDriverDmState.setPowerComplianceMalfState(newPowerCompliance);
                    newPowerComplAcvtive = true;
                }
                // if neither driver entry was created, set the unassigned driver entry
                if (!driver0EntryCreated && !driver1EntryCreated) {
                    // With nobody logged in, the activation goes to the unassigned state so the
                    // aggregated getters still report it.
                    this.mUnassignedDmState.setPowerComplianceMalfState(newPowerCompliance);
                    newPowerComplAcvtive = true;
                }
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "performMobilePowerMonitoring(): Exception:", e);
        } finally {
            // save/publish changes if necessary
            if (newPowerComplAcvtive) {
                // Save and publish happen in finally, so an activation is still reported even when
                // a later step throws.
                setIsDataDirty(true);
                publishDmChangedBusEvent();
            }
        }
    }

    /**
     * check if the malfunction entries distance changed. If it has, update it, else return
     *
     * @param totalMalfDistance the accumulated malfunction distance
     */
    private void updatePowerComplianceMalfunctionTotalDistance(float totalMalfDistance) {
        // Only active states whose stored distance differs are touched, so repeated cycles with
        // the same total do not mark data dirty.
        boolean entryModified = false;
        // check if driver malf is active
        if (this.mDriverDmState.getPowerComplianceMalfState().getStatus() == 1 &&
                this.mDriverDmState.getPowerComplianceMalfState().getAccumulatedUnits() != totalMalfDistance) {
            this.mDriverDmState.getPowerComplianceMalfState().setAccumulatedUnits(totalMalfDistance);
            entryModified = true;
        }
        // check if co-driver malf is active
        if (this.mCoDriverDmState.getPowerComplianceMalfState().getStatus() == 1 &&
                this.mCoDriverDmState.getPowerComplianceMalfState().getAccumulatedUnits() != totalMalfDistance) {
            this.mCoDriverDmState.getPowerComplianceMalfState().setAccumulatedUnits(totalMalfDistance);
            entryModified = true;
        }
        // check if unassigned malf is active
        if (this.mUnassignedDmState.getPowerComplianceMalfState().getStatus() == 1 &&
                this.mUnassignedDmState.getPowerComplianceMalfState().getAccumulatedUnits() != totalMalfDistance) {
            this.mUnassignedDmState.getPowerComplianceMalfState().setAccumulatedUnits(totalMalfDistance);
            entryModified = true;
        }
        // save if necessary
        if (entryModified) {
            setIsDataDirty(true);
        }
    }

    /**
     * Monitors the OBC for engine synchronization malfunction entries.
     */
    private void performEngineSynchronizationMonitoring() {
        Logger.get().z(LOG_TAG, "performEngineSynchronizationMonitoring(): checking for malfunctions");
        // Passes code 50 with the engine sync processor's own timestamp.
        this.performObcMonitoring(50, this.mLastProcessedEngineSyncTimestamp, this.mEngineSyncDmProcessor);
    }

    /**
     * detects if the timing compliance malf exists
     * create an entry in the driver log and save the data.
     */
    private void performTimingMonitoring() {
        // Both times are epoch seconds; the absolute difference also triggers a check when the
        // clock has jumped backwards.
        long currentTime = DTDateTime.now().getTotalSeconds();
        // A missing last check counts as 0, so the first cycle always checks.
        long lastTimingCheck = this.mLastTimingCheckUtc == null ? 0 : this.mLastTimingCheckUtc.getTotalSeconds();
        long diff = Math.abs(currentTime - lastTimingCheck);

        //if enough time has passed
        if (diff >= mTimingCheckInterval ||
            ( mReferenceTimeError && diff >= mTimingCheckInterval/4 )) {
            //check for the malfunction
            this.mLastTimingCheckUtc = DTDateTime.now();

            // Without a HOS module or a reference time, referenceTime stays -1 and the check is
            // retried sooner.
            HOSModule hosModule = mConfig.getHosModule();
            Tuple<Integer, Long> timeTuple = (hosModule != null) ? ReferenceTime.getInstance().getReferenceTime(hosModule.getTimeReferenceSource()) : null;
            long referenceTime = -1;
            if (timeTuple != null) {
                referenceTime = timeTuple.getSecond();
            }

            // Example: with an interval of 3600 s, a failed lookup sets the error flag, so the
            // next attempt comes after 900 s instead of an hour.
            if (referenceTime == -1) {
                mReferenceTimeError = true;
                return;
            }
            mReferenceTimeError = false;

            DTDateTime dateTime = DTDateTime.now();

            // The reference value is in milliseconds and is divided by 1000 before comparing; e.g.
            // reference 1,700,000,700,000 ms against system 1,700,000,000 s gives a 700 s
            // deviation, over the 600 s limit.
            long systemTime = dateTime.getTotalSeconds();
            // deviation from the reference time in seconds
            long deviation = Math.abs((referenceTime / 1000) - systemTime);

            // whether the malf is currently active
            boolean timeDeviationCurrentState = this.isTimingComplianceMalfunctionActive();

            // if the deviation is more than 10 min
            if (deviation > 600) {
                // Only a transition from inactive to active writes entries; a deviation that
                // persists while already active does nothing.
                if (!timeDeviationCurrentState) {
                    // Status 1, sub code 0, system id 1; the same object is stored for every
                    // person.
                    DiagnosticMalfunctionState timeDeviationState = new DiagnosticMalfunctionState(1, dateTime, 0, 1);
                    boolean driverStateUpdated = false;

                    // set default values
                    float latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
                    float longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
                    int stateCode = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
                    long serialNumber = 0L;
                    float odometer = -1.0f;
                    float engineHours = -1.0f;
                    int timeSinceValidOdometer = -1;
                    int timeSinceValidEngineHours = -1;

                    // set avl data values
                    AvlData avl = IgnitionGlobals.getValidatedAvl();
                    if (avl != null) {
                        latitude = avl.getLatitude();
                        longitude = avl.getLongitude();
                        stateCode = avl.getStateCode();
                        serialNumber = avl.getSerialNoLong();
                        odometer = avl.getOdometer();
                        engineHours = avl.getTotalEngineHours();
                        timeSinceValidOdometer = avl.getTimeSinceValidOdometer();
                        timeSinceValidEngineHours = avl.getTimeSinceValidTotalEngineHours();
                    }

                    // driver 0
                    if (this.mLoginApplication.isLogin()) {
                        // A code 84 entry is only written when today's newest code 84 entry for
                        // this serial is not already active, so a reactivation on the same day
                        // adds no duplicate.
                        IDriverLog driver0DriverLog = this.mDriverLogManager.getDriverLog();
                        // create a driver log entry if we're not already active on that day.
                        if (!isMalfunctionActiveOnCurrentDay(driver0DriverLog, 84, serialNumber)) {
                            // driver log entry - create
                            mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver0DriverLog, dateTime, 1, latitude, longitude, stateCode, serialNumber, odometer, 84, 0, 1, engineHours, timeSinceValidOdometer, timeSinceValidEngineHours);
                        }
                        // diagnostic cycle state - activate
                        this.mDriverDmState.setTimingComplianceMalfState(timeDeviationState);
                        driverStateUpdated = true;
                    }

                    // driver 1
                    if (this.mLoginApplication.isCoLogin()) {
                        IDriverLog driver1DriverLog = this.mDriverLogManager.getCoDriverLog();
                        // create a driver log entry if we're not already active on that day.
                        if (!isMalfunctionActiveOnCurrentDay(driver1DriverLog, 84, serialNumber)) {
                            // driver log entry - create
                            mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driver1DriverLog, dateTime, 1, latitude, longitude, stateCode, serialNumber, odometer, 84, 0, 1, engineHours, timeSinceValidOdometer, timeSinceValidEngineHours);
                        }
                        // diagnostic cycle state - activate
                        this.mCoDriverDmState.setTimingComplianceMalfState(timeDeviationState);
                        driverStateUpdated = true;
                    }

                    // unassigned driver
                    // diagnostic cycle state
                    this.mUnassignedDmState.setTimingComplianceMalfState(timeDeviationState);

                    // save
                    setIsDataDirty(true);
                    // notify
                    publishDmChangedBusEvent();

                    // check whether paper log mode should begin for a logged in driver
                    if (driverStateUpdated) {
                        checkBeginPaperLogMode("Timing Compliance");
                    }
                }
            }
            // detected cleared malf but time deviation was active,
            else if (timeDeviationCurrentState) {
                // Clearing is unconditional per logged-in person: a category 2, code 84 entry is
                // written without checking today's entries.
                DiagnosticMalfunctionState timeDeviationState = new DiagnosticMalfunctionState(0, dateTime, 0, 1);

                // driver 0
                if (this.mLoginApplication.isLogin()) {
                    IDriverLog driver0DriverLog = this.mDriverLogManager.getDriverLog();
                    // createDriverLogEntry uses the latest validated AVL for location, or
                    // mObcSerialNumber and invalid values when none exists.
                    createDriverLogEntry(driver0DriverLog, dateTime, 2, 84);
                    // diagnostic cycle state - deactivate
                    this.mDriverDmState.setTimingComplianceMalfState(timeDeviationState);
                }

                // driver 1
                if (this.mLoginApplication.isCoLogin()) {
                    IDriverLog driver1DriverLog = this.mDriverLogManager.getCoDriverLog();
                    createDriverLogEntry(driver1DriverLog, dateTime, 2, 84);
                    // diagnostic cycle state - deactivate
                    this.mCoDriverDmState.setTimingComplianceMalfState(timeDeviationState);
                }

                // unassigned driver
                // diagnostic cycle state - deactivate
                this.mUnassignedDmState.setTimingComplianceMalfState(timeDeviationState);

                // save
                setIsDataDirty(true);
                // notify
                publishDmChangedBusEvent();

            }

        }

    }

    /**
     * Monitors the OBC for position compliance malfunction entries.
     */
    private void performPositionMonitoring() {
        Logger.get().z(LOG_TAG, "performPositionMonitoring(): checking for malfunctions");
        // Position compliance uses code 1, one of the two codes for which
        // performObcMonitoringWithTransform passes true as the processor's third argument.
        this.performObcMonitoring(1, this.mLastProcessedPositionComplianceTimestamp, this.mPositionComplianceDmProcessor);
    }

    /**
     * Monitors the OBC and the mobile created entries for data recording malfunctions.
     */
    private void performDataRecordingMonitoring() {
        // Process data recording entries from the obc
        performObcDataRecordingMonitoring();
        // Process mobile created data recording entries
        performMobileDataRecordingMonitoring();
    }

    private void performObcDataRecordingMonitoring() {
        Logger.get().z(LOG_TAG, "performObcDataRecordingMonitoring(): checking for malfunctions");
        // Code 82 is passed to the processor with true as its third argument, as for code 1.
        this.performObcMonitoring(82, this.mLastProcessedDataRecordingTimestamp, this.mDataRecordingDmProcessor);
    }

    /**
     * Raises a device data recording malfunction when internal storage, external storage or heap
     * stays low, and clears it only when all three are back above higher clear levels. The gap
     * between set and clear levels avoids flapping.
     */
    private void performMobileDataRecordingMonitoring()
    {
        // Defaults: a 15% heap alert level and a 300-second (5-minute) minimum low-heap duration;
        // the module value is in minutes and is multiplied by 60.
        int availableAlertPercent = 15;
        int malfunctionDurationSeconds = 300;
        if (mHosModule != null)
        {
            availableAlertPercent = mHosModule.getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage();
            malfunctionDurationSeconds = mHosModule.getEldDataRecordingAvailableMemoryMalfunctionDuration() * 60;
        }
        int availableHeapPercent;
        // Hardcoded transition percent from OBC implementation.
        int clearHeapPercent = Math.min(availableAlertPercent + 15, 100);
        // Example: a 100 MiB threshold gives a 200 MiB clear level, and an alert of 15% gives a
        // heap clear level of 30% (an alert of 90% is capped at 100%).
        int clearMemory = mDataRecordingMalfunctionStorageThreshold * 2;
        // Free space in MiB of the internal data partition.
        int internalFreeMemory = getStorageFreeSpace(Environment.getDataDirectory());
        // Free space of the folder PermissionUtils returns, in the same MiB units.
        int sdCardFreeMemory = getStorageFreeSpace(PermissionUtils.getFolder(""));
        boolean internalMemoryThresholdMet = false;
        boolean sdCardMemoryThresholdMet = false;
        boolean memoryUsageThresholdMet = false;

        MemoryDiagnosticData memoryDiagnosticData = MemoryDiagnosticData.getMemoryDiagnosticData();
        availableHeapPercent = memoryDiagnosticData.getAvailableHeapPercent();

        // mDataRecordingMalfOnDevice is kept only in memory; saveData does not write it, so after
        // a restart detection starts again from inactive.
        if (!mDataRecordingMalfOnDevice)
        {
            if (internalFreeMemory <= mDataRecordingMalfunctionStorageThreshold)
            {
                internalMemoryThresholdMet = true;
            }

            if (sdCardFreeMemory <= mDataRecordingMalfunctionStorageThreshold)
            {
                sdCardMemoryThresholdMet = true;
            }

            if (availableHeapPercent <= availableAlertPercent)
            {
                // The first low reading starts the timer; it is reset as soon as the heap recovers
                // above the alert level.
                if (mDataRecordingMalfunctionMemoryStartTimeUtc == null)
                {
                    mDataRecordingMalfunctionMemoryStartTimeUtc = DTDateTime.now();
                }

                //  Don't report memory malfunctions until the low memory condition has been occurring for a certain duration
                //  to avoid false positives
                DTTimeSpan timeSpan = new DTTimeSpan(mDataRecordingMalfunctionMemoryStartTimeUtc);

                long durationOfMemoryUsageExceededSeconds = timeSpan.getTotalSeconds();

                // Example: low heap first seen at 10:00 with a 300 s duration stays unreported
                // until 10:05.
                if (durationOfMemoryUsageExceededSeconds >= malfunctionDurationSeconds)
                {
                    memoryUsageThresholdMet = true;
                }

                String message = String.format(Locale.US, "performDataRecordingMonitoring(): high memory usage detected: total memory=%1$d, free memory=%2$d, max heap=%3$d, used memory=%4$d, available heap=%5$d, available heap percent=%6$d, duration=%7$d, heapMalfunction=%8$b",
                        memoryDiagnosticData.getTotalMemory(),
                        memoryDiagnosticData.getFreeMemory(),
                        memoryDiagnosticData.getMaxHeap(),
                        memoryDiagnosticData.getUsedMemory(),
                        memoryDiagnosticData.getAvailableHeap(),
                        availableHeapPercent,
                        durationOfMemoryUsageExceededSeconds,
                        memoryUsageThresholdMet);

                Logger.get().w(LOG_TAG, message);
            }
            else
            {
                mDataRecordingMalfunctionMemoryStartTimeUtc = null;
            }

            // Any one condition activates; the bit flags below record which ones held.
            if (internalMemoryThresholdMet || sdCardMemoryThresholdMet || memoryUsageThresholdMet)
            {
                boolean didActivateLog = false;
                // Set before the log writes, so the malfunction is not raised again on the next
                // cycle even if a write fails.
                mDataRecordingMalfOnDevice = true;
                DTDateTime timestamp = DTDateTime.now();
                int code = 82; // data recording compliance malfunction
                int type = 1; // active

                // Default values if the AVL is null
                float latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
                float longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
                int stateCode = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;

                long obcSerialNumber = 0;
                float odometer = -1;
                float engineHours = -1;
                int timeSinceValidOdometer = -1;
                int timeSinceValidEngineHours = -1;

                AvlData avlData = IgnitionGlobals.getValidatedAvl();
                if (avlData != null)
                {
                    // If the avl is valid, override the defaults
                    latitude = avlData.getLatitude();
                    longitude = avlData.getLongitude();
                    stateCode = avlData.getStateCode();
                    obcSerialNumber = avlData.getSerialNoLong();
                    odometer = avlData.getOdometer();
                    engineHours = avlData.getTotalEngineHours();
                    timeSinceValidOdometer = avlData.getTimeSinceValidOdometer();
                    timeSinceValidEngineHours = avlData.getTimeSinceValidTotalEngineHours();
                }

                // Bit flags: 1 = internal storage, 2 = SD card, 4 = memory usage
                int dataRecordingMalfunction = 0;

                if (internalMemoryThresholdMet)
                {
                    dataRecordingMalfunction = 1;
                }

                if (sdCardMemoryThresholdMet)
                {
                    dataRecordingMalfunction |= 2;
                }

                if (memoryUsageThresholdMet)
                {
                    dataRecordingMalfunction |= 4;
                }

                // The sub code carries the bit flags, e.g. low internal storage plus low heap
                // gives 1 | 4 = 5.
                int status = 1;

                DiagnosticMalfunctionState dmState = new DiagnosticMalfunctionState(type,
                                                                                    timestamp,
                                                                                    dataRecordingMalfunction,
                                                                                    status);

                // The per-person state is set even when no log entry was written because one was
                // already active today for this serial.
                if (mLoginApplication.isLogin())
                {
                    IDriverLog driverLog = mDriverLogManager.getDriverLog();

                    // Only active if the current day has no other
                    // ELD malfunctions of the same code
                    if (!isMalfunctionActiveOnCurrentDay(driverLog, code, obcSerialNumber))
                    {
                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driverLog, timestamp, type, latitude,
                                                                                  longitude, stateCode,
                                                                                  obcSerialNumber, odometer, code,
                                                                                  dataRecordingMalfunction, status,
                                                                                  engineHours, timeSinceValidOdometer,
                                                                                  timeSinceValidEngineHours);
                    }

                    mDriverDmState.setDataRecordingComplianceMalfState(dmState);
                    didActivateLog = true;
                }

                if (mLoginApplication.isCoLogin())
                {
                    IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

                    // Only active if the current day has no other
                    // ELD malfunctions of the same code
                    if (!isMalfunctionActiveOnCurrentDay(coDriverLog, code, obcSerialNumber))
                    {
                        mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(coDriverLog, timestamp, type, latitude,
                                                                                  longitude, stateCode,
                                                                                  obcSerialNumber, odometer, code,
                                                                                  dataRecordingMalfunction, status,
                                                                                  engineHours, timeSinceValidOdometer,
                                                                                  timeSinceValidEngineHours);
                    }

                    mCoDriverDmState.setDataRecordingComplianceMalfState(dmState);
                    didActivateLog = true;
                }

                // The unassigned state is always updated, so
                // isDataRecordingComplianceMalfunctionActive reports the malfunction with nobody
                // logged in.
                mUnassignedDmState.setDataRecordingComplianceMalfState(dmState);

                setIsDataDirty(true);
                publishDmChangedBusEvent();

                // Paper log mode is only considered when a logged-in person received the state.
                if (didActivateLog)
                {
                    checkBeginPaperLogMode("Data Recording Compliance");
                }
            }
        }
        else // Diagnostic turned off logic for Data Recording Malfunction
        {
            if (internalFreeMemory >= clearMemory && sdCardFreeMemory >= clearMemory && availableHeapPercent >= clearHeapPercent)
            {
                // Resetting the low-heap timer here makes a later low-heap period start a new
                // duration count.
                mDataRecordingMalfOnDevice = false;
                mDataRecordingMalfunctionMemoryStartTimeUtc = null;
                DTDateTime timestamp = DTDateTime.now();
                DiagnosticMalfunctionState dmState = new DiagnosticMalfunctionState(0,
                                                                                    timestamp,
                                                                                    0,
                                                                                    1);

                if (mLoginApplication.isLogin())
                {
                    IDriverLog driverLog = mDriverLogManager.getDriverLog();

                    createDriverLogEntry(driverLog, timestamp, 2, 82);

                    mDriverDmState.setDataRecordingComplianceMalfState(dmState);
                }

                if (mLoginApplication.isCoLogin())
                {
                    IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

                    createDriverLogEntry(coDriverLog, timestamp, 2, 82);

                    mCoDriverDmState.setDataRecordingComplianceMalfState(dmState);
                }

                mUnassignedDmState.setDataRecordingComplianceMalfState(dmState);

                setIsDataDirty(true);
                publishDmChangedBusEvent();
            }
        }
    }

    /**
     * Convenience overload with no transform; the entries reach the processor unchanged.
     */
    private void performObcMonitoring(int diagnosticMalfunction,
                                      DTDateTime currentHash,
                                      DiagnosticMalfunctionProcessor processor)
    {
        performObcMonitoringWithTransform(diagnosticMalfunction, currentHash, processor, null);
    }

    /**
     * Splits the stored OBC entries for a code into history (up to the mark) and changed (from one
     * second after it), lets the processor decide state changes, then advances the mark. The mark
     * is a shared object, so the caller sees the new value.
     */
    private void performObcMonitoringWithTransform(int diagnosticMalfunction,
                                                   DTDateTime currentHash,
                                                   DiagnosticMalfunctionProcessor processor,
                                                   IFunction1<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry> transform)
    {
        // Stored entries are only processed after a DM retrieval and while both the UDP and
        // read-all commands have succeeded since the last disconnect.
        if (mCanProcessMobileDiagMalfEntries && canProcessObcDiagMalfEntries())
        {
            // History: entries with no lower bound up to the mark, for the current OBC serial.
            List<IDiagnosticMalfunctionObcEntry> history = mDriverLogDatabaseManager.getDiagnosticMalfunctionObcEntries(diagnosticMalfunction, null,
                                                                                                                        currentHash, mObcSerialNumber);
            // Changed: entries from mark + 1 s with no upper bound; e.g. a mark of 10:00:00
            // fetches entries from 10:00:01 on.
            List<IDiagnosticMalfunctionObcEntry> changedEntries = mDriverLogDatabaseManager.getDiagnosticMalfunctionObcEntries(diagnosticMalfunction,
                                                                                                                               currentHash.getDateOffsetBySeconds(1L),
                                                                                                                               null,
                                                                                                                               mObcSerialNumber);
            // The same transform is applied to both lists so history and changes are in the same
            // form.
            if (transform != null)
            {
                history = ListUtils.map(history, transform);
                changedEntries = ListUtils.map(changedEntries, transform);
            }
            // Codes 82 and 1 pass true as the third argument; every other code passes false.
            boolean dmUpdated = processor.process(changedEntries, history, diagnosticMalfunction == 82
                    || diagnosticMalfunction == 1);

            if (!changedEntries.isEmpty())
            {
                // Moves the mark to the last changed entry's time, so the next cycle fetches only
                // later entries; an empty list leaves it where it was.
                currentHash.setTime(changedEntries.get(changedEntries.size() - 1).getDateTime().getTime());
            }

            // Saves and publishes only when the processor reports a state change.
            if (dmUpdated)
            {
                setIsDataDirty(true);
                publishDmChangedBusEvent();
            }
        }
    }

    /**
     * Decides whether unassigned driving in the log window passed 30 minutes. If so, it logs one
     * UVA diagnostic for the unassigned driver, sets the unassigned state and records it in the
     * UDP diagnostic file; when the file already shows an active diagnostic, it only updates the
     * holder.
     */
    private void performUdpRecordMonitoring(List<HosEldObcEntry> allVehicleObcEntries)
    {
        final int numSecondsInSixMins = 360;
        final int numSecondsInThirtyMins = 1800;
        IDriverLog dlLogin = mDriverLogManager.getDriverLog();
        IHosRule rule;
        // Window length comes from the driver's last HOS rule, or 7 days when no driver log or
        // rule is found.
        int logDisplayDays = 7;
        if (dlLogin != null && (rule = mConfig.getHosRules().getRule(dlLogin.getLastHosRuleId())) != null)
        {
            logDisplayDays = rule.getLogDisplayDays();
        }
        // Example: with day start hour 0 and 7 days, the window starts at midnight seven days
        // before today.
        final DTDateTime earliestUvaEventTime = DTDateTime.now().getDayStart(mDayStartHour).getDateOffsetByDays(-logDisplayDays);

        // The holder caches the file; it is only read from the OBC when the holder is empty.
        UdpDiagnosticRecordFile udpDiagnosticRecordFile = mUdpDiagnosticRecordHolder.get();
        if (udpDiagnosticRecordFile == null)
        {
            udpDiagnosticRecordFile = UdpDiagnosticRecordFile.retrieveFileFromObc(mDayStartHour);
        }
        final IDriverLog defaultDriverLog = mDriverLogManager.getUnassignedDriverLog();
        // When the file already reports an active diagnostic, no new one is computed; the file is
        // marked as not raised by this ELD login.
        final boolean isDataDiagnosticActive = udpDiagnosticRecordFile.isDiagnosticActiveNow(mDayStartHour, logDisplayDays);
        // UDP - calculate and generate UDP active diagnostic event and persist.
        if (isDataDiagnosticActive)
        {
            udpDiagnosticRecordFile.setDiagnosticActiveFromThisEldLogin(false);
            mUdpDiagnosticRecordHolder.set(udpDiagnosticRecordFile);
        }
        else
        {
            // Keeps unassigned-mode UVA entries at or after the window start, in list order.
            final List<HosEldObcEntry> obcUvas = ListUtils.filter(allVehicleObcEntries, new IFunction1<HosEldObcEntry, Boolean>()
            {
                @Override
                public Boolean call(HosEldObcEntry hosEldObcEntry)
                {
                    return hosEldObcEntry.isUnassignedModeUva() && hosEldObcEntry.getDateTime().isGreaterEq(earliestUvaEventTime);
                }
            });

            // Driving intervals are built from drive and stop events and padded by six minutes
            // after each stop.
            List<DTInterval> drivingTimeIntervals = new ArrayList<DTInterval>();
            HosEldObcEntry initialDrive = null;
            HosEldObcEntry stopPrecedingDrive = null;
            // Calculate distinct periods of time where the vehicle was in motion.
            // These are delineated by gaps of at least six minutes in between recorded UVA events.
            // This is because we cannot be sure that a vehicle wasn't in motion for a few minutes
            // before and after it is turned off due to the fact that movement (binary status) information
            // is only periodically updated.
            for (HosEldObcEntry entry : obcUvas)
            {
                // State 1 is drive and 2 is stop; other states are ignored.
                byte crrHosState = entry.getCrrHosState();
                if (crrHosState == 1) // drive
                {
                    // The first drive opens the first interval.
                    if (initialDrive == null)
                    {
                        initialDrive = entry;
                    }
                    else if (stopPrecedingDrive == null)
                    {
                        Logger.get().w(LOG_TAG, "performUdpRecordMonitoring(): " +
                                                "Two sequential UVA drive events detected with no stop between them");
                    }
                    else
                    {
                        // Seconds between the preceding stop and this drive.
                        long timeSpan = new DTTimeSpan(entry.getDateTime(), stopPrecedingDrive.getDateTime()).getTotalSeconds();
                        // Gaps of more than 360 s close the interval at stop + 6 min and open a
                        // new one; shorter gaps merge both drives into one interval.
                        if (timeSpan > numSecondsInSixMins)
                        {
                            DTDateTime end = stopPrecedingDrive.getDateTime();
                            // Example: drive 10:00, stop 10:10, drive 10:14 merges (4 minutes);
                            // stop 10:20, drive 10:40 closes 10:00–10:26 and opens at 10:40.
                            DTInterval interval = new DTInterval(initialDrive.getDateTime(), end.getDateOffsetBySeconds(numSecondsInSixMins));
                            drivingTimeIntervals.add(interval);
                            initialDrive = entry;
                        }
                        // The stop is consumed either way, so the next stop can be recorded.
                        stopPrecedingDrive = null;
                    }

                }
                else if (crrHosState == 2) // stop
                {
                    // Only the first stop after a drive is kept; a second stop without a drive is
                    // logged and ignored.
                    if (stopPrecedingDrive == null)
                    {
                        stopPrecedingDrive = entry;
                    }
                    else
                    {
                        Logger.get().w(LOG_TAG, "performUdpRecordMonitoring(): " +
                                                "Two sequential UVA stop events detected with no drive between them");
                    }
                }
            }
            // A trailing drive with a stop closes the last interval; a drive with no later stop
            // adds no interval.
            if (initialDrive != null && stopPrecedingDrive != null)
            {
                DTDateTime end = stopPrecedingDrive.getDateTime();
                DTInterval interval = new DTInterval(initialDrive.getDateTime(), end.getDateOffsetBySeconds(numSecondsInSixMins));
                drivingTimeIntervals.add(interval);
            }
            // Running total of driving seconds over earlier intervals.
            long vehicleDrivingSeconds = 0;
            // Loop through the intervals and increment an accumulator.  If tripTime exceeds 30 minutes,
            // generate a diagnostic record (a UVA event created at the same time as the generated diagnostic).
            for (DTInterval interval : drivingTimeIntervals)
            {
                // Continuing the example: 10:00–10:26 gives 1560 s, then 10:40 to stop 10:50 + 6
                // min gives 960 s, and 1560 + 960 = 2520 passes 1800.
                long numDrivingSeconds = vehicleDrivingSeconds + interval.asTimeSpan().getTotalSeconds();
                if (numDrivingSeconds > numSecondsInThirtyMins)
                {
                    // The occurrence is where the 30 minutes were reached: 10:40 plus 1800 − 1560
                    // = 240 s gives 10:44.
                    DTDateTime udpDiagnosticOccurrenceTime =
                            interval.getStartTime().getDateOffsetBySeconds((int) (numSecondsInThirtyMins - vehicleDrivingSeconds));
                    // Reached only when intervals exist, which requires at least one filtered UVA
                    // entry, so index 0 is present.
                    HosEldObcEntry preceedingUvaEvent = obcUvas.get(0);
                    // Get the UVA event which was closest in time to the diagnostic event.
                    // (One should theoretically always have occurred exactly at the time of the diagnostic).
                    for (HosEldObcEntry uva : obcUvas)
                    {
                        // Picks the entry with the smallest getDiffInSeconds value from the
                        // occurrence; ties keep the earlier one.
                        if (udpDiagnosticOccurrenceTime.getDiffInSeconds(uva.getDateTime())
                            < udpDiagnosticOccurrenceTime.getDiffInSeconds(preceedingUvaEvent.getDateTime()))
                        {
                            preceedingUvaEvent = uva;
                        }

                    }
                    // Properties from the UVA event preceding the diagnostic are set on the
                    // diagnostic entry and saved within a diagnostic file on the OBC.
                    IDiagnosticMalfunctionDriverLogEntry entry =
                            mDriverLogEntryFactory.createUdpDiagnosticDriverLogEntry(udpDiagnosticOccurrenceTime,
                                                                                     3,
                                                                                     preceedingUvaEvent.getLatitude(),
                                                                                     preceedingUvaEvent.getLongitude(),
                                                                                     preceedingUvaEvent.getStateCode(),
                                                                                     VehicleApplication.getLinkedObc().getSerialNoLong(),
                                                                                     preceedingUvaEvent.getOdometer(),
                                                                                     53,
                                                                                     0,
                                                                                     1,
                                                                                     (float) preceedingUvaEvent.getEngineHours(),
                                                                                     (short) 0);

                    // The entry is built even without an unassigned log, so the state and file
                    // still record the diagnostic.
                    if (defaultDriverLog != null)
                    {
                        defaultDriverLog.addDriverLogEntry(entry, 6);
                    }

                    // Status 1 at the occurrence time, sub code 0, system id 1.
                    DiagnosticMalfunctionState dmState = new DiagnosticMalfunctionState(1,
                                                                                        udpDiagnosticOccurrenceTime,
                                                                                        0,
                                                                                        1);
                    mUnassignedDmState.setUvaComplianceDiagState(dmState);
                    GpsLocation gpsLoc = entry.getGPSLocation();
                    IEldAttributes eldAttrs = entry.getEldAttributes();
                    UdpDiagnosticRecord udpRecord = new UdpDiagnosticRecord(udpDiagnosticOccurrenceTime,
                                                                            1,
                                                                            gpsLoc.getLatitude(),
                                                                            gpsLoc.getLongitude(),
                                                                            gpsLoc.getStateCode(),
                                                                            (float) eldAttrs.getOdometerMiles(),
                                                                            (float) eldAttrs.getEngineHours(),
                                                                            eldAttrs.getRecordSequence());

                    // The record's location, odometer, engine hours and sequence come from the
                    // entry just built, so the file matches the log.
                    udpDiagnosticRecordFile.addNewUdpDiagnosticRecord(udpRecord);

                    // Marks the diagnostic as raised during this ELD login and stores the file
                    // back in the holder.
                    udpDiagnosticRecordFile.setDiagnosticActiveFromThisEldLogin(true);
                    mUdpDiagnosticRecordHolder.set(udpDiagnosticRecordFile);
                    Logger.get().d(LOG_TAG, String.format(Locale.US, "performUdpRecordMonitoring(): isDiagnosticActiveFromThisEldLogin: %1$s", udpDiagnosticRecordFile.isDiagnosticActiveFromThisEldLogin()));

                    setIsDataDirty(true);
                    publishDmChangedBusEvent();
                    // Only the first crossing is recorded per call.
                    break;
                }
                else
                {
                    vehicleDrivingSeconds = numDrivingSeconds;
                }
            }
        }
    }

    /**
     * Runs the Canadian and then the US self-test, skipping both when an exempt primary driver is
     * logged in or the linked OBC is not a connected ELD vehicle in vehicle state 8448.
     */
    private void performErodsFileGenerationMonitoring(boolean generateNow)
    {
        boolean isPrimaryUserLoggedIn = mLoginApplication.isLogin();
        Driver primaryUserDriver = mLoginApplication.getDriver();
        boolean isPrimaryUserExempt = isPrimaryUserLoggedIn &&
                                      primaryUserDriver != null &&
                                      primaryUserDriver.isEldExempt();

        // If a primary driver is logged in and exempt then do not generate file
        if (isPrimaryUserLoggedIn && isPrimaryUserExempt)
        {
            return;
        }

        // Checked after the exemption test so an exempt driver never triggers OBC calls.
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        if (!linkedObc.isConnected() || !linkedObc.isEldVehicle() || !VehicleApplication.getInstance().isInState(8448))
        {
            return;
        }

        boolean isCoDriverLoggedIn = mLoginApplication.isCoLogin();
        Driver coDriverDriver = mLoginApplication.getCoDriver();
        boolean isCoDriverExempt = isCoDriverLoggedIn &&
                                   coDriverDriver != null &&
                                   coDriverDriver.isEldExempt();

        // One snapshot is used for both jurisdictions so they see the same login and exemption
        // data.
        DriverStatus driverStatus = new DriverStatus(isPrimaryUserLoggedIn,
                                                     isPrimaryUserExempt,
                                                     isCoDriverLoggedIn,
                                                     isCoDriverExempt);

        // The fields are passed by value; attemptToGenerateErodsFile writes the updated date and
        // count back into the fields of the given jurisdiction.
        attemptToGenerateErodsFile(IHos.JurisdictionType.CAN_ERODS,
                                   mErodsFileErrorCountCanadian,
                                   mErodsFileTestDateUtcCanadian,
                                   driverStatus,
                                   generateNow);

        attemptToGenerateErodsFile(IHos.JurisdictionType.US_ERODS,
                                   mErodsFileErrorCount,
                                   mErodsFileTestDateUtc,
                                   driverStatus,
                                   generateNow);
    }

    /**
     * Immutable snapshot of who is logged in and exempt; the data transfer helpers only touch a
     * person who is present and not exempt.
     */
    private static class DriverStatus
    {
        private final boolean mHavePrimaryDriver;
        private final boolean mIsPrimaryExempt;
        private final boolean mHaveCoDriver;
        private final boolean mIsCoExempt;

        DriverStatus(boolean havePrimaryDriver,
                     boolean isPrimaryExempt,
                     boolean haveCoDriver,
                     boolean isCoExempt)
        {
            mHavePrimaryDriver = havePrimaryDriver;
            mIsPrimaryExempt = isPrimaryExempt;
            mHaveCoDriver = haveCoDriver;
            mIsCoExempt = isCoExempt;
        }

        boolean havePrimaryDriver()
        {
            return mHavePrimaryDriver;
        }

        boolean isPrimaryNotExempt()
        {
            return !mIsPrimaryExempt;
        }

        boolean haveCoDriver()
        {
            return mHaveCoDriver;
        }

        boolean isCoNotExempt()
        {
            return !mIsCoExempt;
        }
    }
    /**
     * Failures 1 and 2 raise the data transfer diagnostic; the third consecutive failure switches
     * to the malfunction.
     */
    private static final int CONSECUTIVE_ERROR_THRESHOLD = 3;

    /**
     * PENDING is returned for socket timeouts so the Canadian health check can retry; FAILURE
     * covers every other error.
     */
    public enum TransactionStatusType
    {
        SUCCESS,
        FAILURE,
        PENDING
    }

    private static final int US_SELF_TEST_PERIOD_DAYS = 7;

    /**
     * Self-test mode shortens the success period to 15 minutes and the failure retry to 6 minutes
     * (DEBOUNCE_TIME_MINUTES).
     */
    private static final int SELF_TEST_PERIOD_MINUTES = 15;
    private static final int DEBOUNCE_TIME_MINUTES = 6;

    /**
     * Data cache numbers for the two periodic US transfer test files sent by
     * performErodsFileTransferMonitoring.
     */
    private static final byte SELF_TEST_TRANS_FILE_NUMBER = 1;
    private static final byte SELF_TEST_INSP_FILE_NUMBER = 2;

    /**
     * Runs an eRODS file self-test when it is due, or at once on an event trigger with no pending
     * failures. Success schedules the next test and clears raised states; failure counts up,
     * schedules a retry and raises a diagnostic or malfunction. The updated date and count are
     * written back by jurisdiction.
     */
    private void attemptToGenerateErodsFile(IHos.JurisdictionType jurisdictionType, int errorCount, DTDateTime testDateUtc, DriverStatus driverStatus, boolean isEventTriggered)
    {
        DTDateTime now = DTDateTime.now();
        boolean isDirty = false;

        // When the self-test mode is switched on, the pending test date is dropped once so the test runs right away
        if (IgnitionGlobals.isSelfTestDiagnosticActive())
        {
            // Dropping the date makes the test due at once when self-test mode is switched on.
            if (!mIsTestDateReseted && testDateUtc != null)
            {
                mIsTestDateReseted = true;
                testDateUtc = null;
            }
        }
        else if (mIsTestDateReseted)
        {
            mIsTestDateReseted = false;
        }

        // True when the current serial differs from the last non-zero serial seen at association,
        // e.g. 0 after a disassociation.
        boolean isObcChanged = mPreviousObcSerialNumber != mObcSerialNumber;
        // Waits while a date is set and not yet passed, unless the call is event-triggered with
        // zero errors; e.g. an ELD login with no failures tests at once even before the due date.
        if (testDateUtc != null && (!isEventTriggered || errorCount != 0) && !now.isGreater(testDateUtc))
        {
            // While waiting, an ELD login after failures on a changed OBC re-applies the raised
            // state for the span from the previous test to the next one.
            if (isEventTriggered && errorCount > 0 && isObcChanged)
            {
                // The previous test time is reconstructed by stepping back one retry period: 6
                // minutes in self-test mode, otherwise 24 hours.
                DTDateTime previousTestDateUtc;
                if (IgnitionGlobals.isSelfTestDiagnosticActive())
                {
                    previousTestDateUtc = testDateUtc.getDateOffsetByMinutes(-DEBOUNCE_TIME_MINUTES);
                }
                else
                {
                    previousTestDateUtc = testDateUtc.getDateOffsetByHours(-24L);
                }
                Logger.get().d(LOG_TAG, String.format(Locale.US, "attemptToGenerateErodsFile(): ELD Logging in (%1$s), Previous test @ %2$s, Next test @ %3$s, Error count: %4$d",
                        jurisdictionType.name(), DTUtils.toLocal(previousTestDateUtc), DTUtils.toLocal(testDateUtc), Integer.valueOf(errorCount)));
                isDirty = setDataTransferDiagnosticOrMalfunction(driverStatus, previousTestDateUtc, testDateUtc, errorCount);
            }
        }
        else
        {
            boolean isTestSuccessful;
            if (jurisdictionType == IHos.JurisdictionType.CAN_ERODS)
            {
                TransactionStatusType edsHealth;
                // Polls the EDS health URL until it stops timing out or the configured retry limit
                // is reached.
                do
                {
                    mFileTransferAttempts++;
                    edsHealth = getEdsHealth();
                }
                while (edsHealth == TransactionStatusType.PENDING && mFileTransferAttempts < mHosModule.getEtsMaxConnectionRetries());

                // The Canadian test needs both a written file and a successful health check; the
                // US test only needs the file.
                isTestSuccessful = generateErodsFile(IHos.JurisdictionType.CAN_ERODS) && edsHealth == TransactionStatusType.SUCCESS;
                mFileTransferAttempts = 0;
            }
            else
            {
                isTestSuccessful = generateErodsFile(IHos.JurisdictionType.US_ERODS);
            }

            if (isTestSuccessful)
            {
                // Clears whichever state the count had reached: the diagnostic for 1 or 2
                // failures, the malfunction for 3 or more.
                if (errorCount > 0)
                {
                    if (errorCount < CONSECUTIVE_ERROR_THRESHOLD)
                    {
                        clearDataTransferDiagnostic(driverStatus);
                    }
                    else
                    {
                        clearDataTransferMalfunction(driverStatus);
                    }
                }

                // Adds the period in local time and converts back to UTC; e.g. a success on Monday
                // 09:00 local is next due Monday 09:00 local a week later.
                DTDateTime nowLocal = DTUtils.toLocal(now);
                DTDateTime nextTestDateUtc;
                if (IgnitionGlobals.isSelfTestDiagnosticActive())
                {
                    nextTestDateUtc = DTUtils.fromLocal(nowLocal.getDateOffsetByMinutes(SELF_TEST_PERIOD_MINUTES));
                }
                else
                {
                    nextTestDateUtc = DTUtils.fromLocal(nowLocal.getDateOffsetByDays(7L));
                }
                Logger.get().d(LOG_TAG, String.format(Locale.US, "attemptToGenerateErodsFile(): eRODS transfer (%1$s) self-test successful. Test started @ %2$s, Next test @ %3$s",
                        jurisdictionType.name(), DTUtils.toLocal(now), DTUtils.toLocal(nextTestDateUtc)));
                testDateUtc = nextTestDateUtc;
                errorCount = 0;
            }
            else
            {
                // Example: a failure with a count of 2 makes it 3, so
                // setDataTransferDiagnosticOrMalfunction raises the malfunction and clears the
                // diagnostic.
                errorCount++;
                if (IgnitionGlobals.isSelfTestDiagnosticActive())
                {
                    testDateUtc = now.getDateOffsetByMinutes(DEBOUNCE_TIME_MINUTES);
                }
                else
                {
                    testDateUtc = now.getDateOffsetByHours(24L);
                }
                Logger.get().w(LOG_TAG, String.format(Locale.US, "attemptToGenerateErodsFile(): eRODS transfer (%1$s) self-test failed. Test started @ %2$s, Next test @ %3$s, Error count: %4$d",
                        jurisdictionType.name(), DTUtils.toLocal(now), DTUtils.toLocal(testDateUtc), Integer.valueOf(errorCount)));
                // Its return value is not needed here because isDirty is set for every run test.
                setDataTransferDiagnosticOrMalfunction(driverStatus, now, testDateUtc, errorCount);
            }
            // Every run test changes the date or count, so data is always marked dirty after one.
            isDirty = true;
        }

        // Writes back to the fields of the given jurisdiction only.
        if (jurisdictionType == IHos.JurisdictionType.CAN_ERODS)
        {
            mErodsFileTestDateUtcCanadian = testDateUtc;
            mErodsFileErrorCountCanadian = errorCount;
        }
        else
        {
            mErodsFileTestDateUtc = testDateUtc;
            mErodsFileErrorCount = errorCount;
        }

        if (isDirty)
        {
            setIsDataDirty(true);
            publishDmChangedBusEvent();
        }
    }

    /**
     * Sends a GET to the configured ETS health URL and maps a 200 response to SUCCESS, a socket
     * timeout to PENDING and anything else to FAILURE; both resolved addresses are only logged.
     */
    private TransactionStatusType getEdsHealth()
    {
        TransactionStatusType status = TransactionStatusType.FAILURE;
        try
        {
            ILog log = Logger.get();
            String tag = LOG_TAG;
            log.d(tag, "getEdsHealth(): URL: " + mHosModule.getEtsHealthUrl());
            // The connection is set up with the custom TLS socket factory, the configured timeouts
            // and no caching before the request is made.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(mHosModule.getEtsHealthUrl()).openConnection();
            connection.setSSLSocketFactory(new TlsSocketFactory());
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cache-Control", "no-cache");

            URL url = connection.getURL();
            String host = url.getHost();
            // Uses 443 when the URL has no explicit port.
            int port = url.getPort() != -1 ? url.getPort() : 443;
            String hostAddress = InetAddress.getByName(host).getHostAddress();
            // The host and public address lookups run before the request, so a DNS failure ends in
            // the generic FAILURE branch.
            String publicIpAddress = PlatformCalls.getPublicIpAddress(host, port);

            // getResponseCode performs the request; a timeout here ends in the PENDING branch.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200)
            {
                Logger.get().i(tag, String.format(Locale.US, "getEdsHealth(): Success. DNS Server IP Address: %1$s, Local IP Address: %2$s", hostAddress, publicIpAddress));
                status = TransactionStatusType.SUCCESS;
            }
            else
            {
                Logger.get().e(tag, String.format(Locale.US, "getEdsHealth(): get status failed. DNS Server IP Address: %1$s, Local IP Address: %2$s, Response code: %3$d",
                        hostAddress, publicIpAddress, Integer.valueOf(responseCode)));
            }
        }
        catch (MalformedURLException e)
        {
            Logger.get().e(LOG_TAG, "getEdsHealth(): MalformedURLException", e);
        }
        catch (SocketTimeoutException e)
        {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "getEdsHealth(): SocketTimeoutException. Retrying... Attempt: %1$d", Integer.valueOf(mFileTransferAttempts)), e);
            return TransactionStatusType.PENDING;
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "getEdsHealth(): Exception", e);
        }
        return status;
    }

    /**
     * Periodically sends two US test transfers. It returns early when a HOS module exists but this
     * is not a mobile reference unit, or when no driver is logged in.
     */
    private void performErodsFileTransferMonitoring()
    {
        // && binds tighter than ||, so without a HOS module the test only requires a logged-in
        // driver.
        if (mHosModule != null && !mHosModule.isMobileReferenceUnit() || !mLoginApplication.isLogin())
        {
            return;
        }

        DTDateTime now = DTDateTime.now();

        // Due when never run or when now is past the stored date.
        if (mErodsTransferTestDateUtc == null || now.isGreater(mErodsTransferTestDateUtc))
        {
            EldDataFileInfo testInfo = createEldDataFile(SELF_TEST_TRANS_FILE_NUMBER, IHos.JurisdictionType.US_ERODS);
            mHos.startFileTransfer(testInfo, false);
            testInfo = createEldDataFile(SELF_TEST_INSP_FILE_NUMBER, IHos.JurisdictionType.US_ERODS);
            mHos.startFileTransfer(testInfo, false);

            // Next run is 7 days later in local time, converted back to UTC.
            mErodsTransferTestDateUtc = DTUtils.fromLocal(DTUtils.toLocal(now).getDateOffsetByDays(US_SELF_TEST_PERIOD_DAYS));

            setIsDataDirty(true);
        }
    }

    /**
     * Manual test with a caller-chosen file number; the final true differs from the periodic
     * test's false.
     */
    public void performManualErodsFileTransferTest(int fileNumber)
    {
        EldDataFileInfo testInfo = createEldDataFile(fileNumber, IHos.JurisdictionType.US_ERODS);
        mHos.startFileTransfer(testInfo, true);
    }

    /**
     * Manual Canadian test with file number 4.
     */
    public void performManualCanadianDataFileTransferTest()
    {
        EldDataFileInfo testInfo = createEldDataFile(4, IHos.JurisdictionType.CAN_ERODS);
        mHos.startFileTransfer(testInfo, true);
    }

    /**
     * Sets the missing data diagnostic state for each logged-in person from their newest matching
     * code 66 driver log entry, and mirrors the last computed state into the unassigned state.
     */
    private void performMissingDataMonitoring()
    {
        DTDateTime now = DTDateTime.now();
        // Stays inactive for the unassigned state when nobody is logged in.
        IDiagnosticMalfunctionState missingDataDiagState = new DiagnosticMalfunctionState(0, now, 0, 1);
        IDiagnosticMalfunctionDriverLogEntry unidentifiedDriverDiagnosticLogEntry;

        boolean isDirty = false;

        if (mLoginApplication.isLogin())
        {
            unidentifiedDriverDiagnosticLogEntry = getDiagnosticMalfunctionDriverLogEntry(mDriverLogManager.getDriverLog(), now);
            // Active when the newest matching entry has event code 3; no entry means inactive.
            boolean isUnidentifiedDriverDiagnosticLogEntryActive = unidentifiedDriverDiagnosticLogEntry != null && unidentifiedDriverDiagnosticLogEntry.getEventCode() == 3;
            missingDataDiagState = new DiagnosticMalfunctionState(isUnidentifiedDriverDiagnosticLogEntryActive ? 1 : 0, now, 0, 1);
            IDiagnosticMalfunctionState currentMonitoreStatus = mDriverDmState.getMissingDataDiagState();

            // Only a status change against an existing state marks data dirty; the state object is
            // replaced every cycle regardless.
            if (currentMonitoreStatus != null && currentMonitoreStatus.getStatus() != missingDataDiagState.getStatus())
            {
                isDirty = true;
            }
            mDriverDmState.setMissingDataDiagState(missingDataDiagState);
        }

        if (mLoginApplication.isCoLogin())
        {
            unidentifiedDriverDiagnosticLogEntry = getDiagnosticMalfunctionDriverLogEntry(mDriverLogManager.getCoDriverLog(), now);
            boolean isUnidentifiedDriverDiagnosticLogEntryActive = unidentifiedDriverDiagnosticLogEntry != null && unidentifiedDriverDiagnosticLogEntry.getEventCode() == 3;
            missingDataDiagState = new DiagnosticMalfunctionState(isUnidentifiedDriverDiagnosticLogEntryActive ? 1 : 0, now, 0, 1);

            IDiagnosticMalfunctionState currentMonitoreStatus = mCoDriverDmState.getMissingDataDiagState();
            if (currentMonitoreStatus != null && currentMonitoreStatus.getStatus() != missingDataDiagState.getStatus())
            {
                isDirty = true;
            }
            mCoDriverDmState.setMissingDataDiagState(missingDataDiagState);
        }

        // Receives the co-driver's state when a co-driver is logged in, otherwise the driver's,
        // otherwise the inactive default.
        mUnassignedDmState.setMissingDataDiagState(missingDataDiagState);
        if (isDirty)
        {
            publishDmChangedBusEvent();
            setIsDataDirty(true);
        }
    }

    /**
     * Walks code 66 entries before the given time from newest to oldest and returns the first
     * whose code equals the character '3', or null.
     */
    private IDiagnosticMalfunctionDriverLogEntry getDiagnosticMalfunctionDriverLogEntry(IDriverLog driverLog, DTDateTime utcDateTime)
    {
        // Each entry is cast to IDiagnosticMalfunctionDriverLogEntry, so the code 66 query must
        // return only entries of that type.
        List<IDriverLogEntry> driverLogEntryList = driverLog.getDriverLogEntriesBeforeCertainTime(66, utcDateTime);
        for (ListIterator<IDriverLogEntry> iterator = driverLogEntryList.listIterator(driverLogEntryList.size()); iterator.hasPrevious(); )
        {
            IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = (IDiagnosticMalfunctionDriverLogEntry) iterator.previous();
            if (diagnosticMalfunctionDriverLogEntry.getDiagnosticMalfunctionCode() == '3')
            {
                return diagnosticMalfunctionDriverLogEntry;
            }
        }
        return null;
    }

    /**
     * Raises the data transfer diagnostic (below the threshold) or the malfunction (at or above
     * it) for each logged-in, non-exempt person. It writes a log entry only when none is already
     * active, and returns whether a state object changed.
     */
    private boolean setDataTransferDiagnosticOrMalfunction(DriverStatus driverStatus, final DTDateTime startTime, final DTDateTime endTime, int errorCount)
    {
        DTDateTime nowUtc = DTDateTime.now();
        DiagnosticMalfunctionState newDiagnosticStatus = new DiagnosticMalfunctionState(1, nowUtc, 0, 1);

        boolean isDirty = false;
        // Example: with a count of 2, only the diagnostic path runs; a count of 3 clears the
        // diagnostic and raises the malfunction.
        if (errorCount < CONSECUTIVE_ERROR_THRESHOLD)
        {
            if (driverStatus.havePrimaryDriver() && driverStatus.isPrimaryNotExempt())
            {
                // A diagnostic that is already active keeps its original time.
                if (mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 0)
                {
                    mDriverDmState.setDataTransferComplianceDiagState(newDiagnosticStatus);
                    isDirty = true;
                }
                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                // A category 3, code 52 entry is written unless the newest code 52 entry for this
                // serial in the start–end span is already category 3.
                if (!isDataTransferDiagnosticDriverLogEntryActive(driverLog, startTime, endTime))
                {
                    createDriverLogEntry(driverLog, nowUtc, 3, 52);
                }
            }

            if (driverStatus.haveCoDriver() && driverStatus.isCoNotExempt())
            {
                if (mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 0)
                {
                    mCoDriverDmState.setDataTransferComplianceDiagState(newDiagnosticStatus);
                    isDirty = true;
                }
                IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
                if (!isDataTransferDiagnosticDriverLogEntryActive(driverLog, startTime, endTime))
                {
                    createDriverLogEntry(driverLog, nowUtc, 3, 52);
                }
            }
        }
        else
        {
            // At the threshold the diagnostic is turned off first, so the diagnostic and the
            // malfunction are not both active for one person.
            if (driverStatus.havePrimaryDriver() && driverStatus.isPrimaryNotExempt())
            {
                if (mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1)
                {
                    mDriverDmState.setDataTransferComplianceDiagState(new DiagnosticMalfunctionState(0, nowUtc, 0, 1));
                    isDirty = true;
                }

                if (mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 0)
                {
                    mDriverDmState.setDataTransferComplianceMalfState(newDiagnosticStatus);
                    isDirty = true;
                }

                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                // A category 1, code 83 entry is written unless the newest code 83 entry for this
                // serial is already active.
                if (!isDataTransferMalfunctionDriverLogEntryActive(driverLog))
                {
                    createDriverLogEntry(driverLog, nowUtc, 1, 83);
                }
            }

            if (driverStatus.haveCoDriver() && driverStatus.isCoNotExempt())
            {
                if (mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1)
                {
                    mCoDriverDmState.setDataTransferComplianceDiagState(new DiagnosticMalfunctionState(0, nowUtc, 0, 1));
                    isDirty = true;
                }
                if (mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 0)
                {
                    mCoDriverDmState.setDataTransferComplianceMalfState(newDiagnosticStatus);
                    isDirty = true;
                }
                IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
                if (!isDataTransferMalfunctionDriverLogEntryActive(driverLog))
                {
                    createDriverLogEntry(driverLog, nowUtc, 1, 83);
                }
            }
        }

        // Reflects only state changes, not log entries written.
        return isDirty;
    }

    /**
     * Turns off the data transfer diagnostic for each logged-in, non-exempt person and writes a
     * category 4, code 52 entry when the newest entry up to now is still active.
     */
    private void clearDataTransferDiagnostic(DriverStatus driverStatus)
    {
        DTDateTime nowUtc = DTDateTime.now();
        DiagnosticMalfunctionState inactiveDiagnosticStatus = new DiagnosticMalfunctionState(0, nowUtc, 0, 1);

        if (driverStatus.havePrimaryDriver() && driverStatus.isPrimaryNotExempt())
        {
            if (mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1)
            {
                mDriverDmState.setDataTransferComplianceDiagState(inactiveDiagnosticStatus);
            }

            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            // A null start leaves the query open in the past, so any earlier active entry up to
            // now counts.
            if (isDataTransferDiagnosticDriverLogEntryActive(driverLog, null, nowUtc))
            {
                createDriverLogEntry(driverLog, nowUtc, 4, 52);
            }
        }

        if (driverStatus.haveCoDriver() && driverStatus.isCoNotExempt())
        {
            if (mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1)
            {
                mCoDriverDmState.setDataTransferComplianceDiagState(inactiveDiagnosticStatus);
            }
            IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
            if (isDataTransferDiagnosticDriverLogEntryActive(driverLog, null, nowUtc))
            {
                createDriverLogEntry(driverLog, nowUtc, 4, 52);
            }
        }
    }

    /**
     * Counterpart for the malfunction: turns off the state and writes a category 2, code 83 entry
     * when the newest code 83 entry for the serial is active.
     */
    private void clearDataTransferMalfunction(DriverStatus driverStatus)
    {
        DTDateTime nowUtc = DTDateTime.now();
        DiagnosticMalfunctionState inactiveMalfunctionStatus = new DiagnosticMalfunctionState(0, nowUtc, 0, 1);

        if (driverStatus.havePrimaryDriver() && driverStatus.isPrimaryNotExempt())
        {
            if (mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            {
                mDriverDmState.setDataTransferComplianceMalfState(inactiveMalfunctionStatus);
            }
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            if (isDataTransferMalfunctionDriverLogEntryActive(driverLog))
            {
                createDriverLogEntry(driverLog, nowUtc, 2, 83);
            }
        }

        if (driverStatus.haveCoDriver() && driverStatus.isCoNotExempt())
        {
            if (mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            {
                mCoDriverDmState.setDataTransferComplianceMalfState(inactiveMalfunctionStatus);
            }

            IDriverLog driverLog = mDriverLogManager.getCoDriverLog();

            if (isDataTransferMalfunctionDriverLogEntryActive(driverLog))
            {
                createDriverLogEntry(driverLog, nowUtc, 2, 83);
            }
        }
    }

    /**
     * Resetting the marks to epoch zero makes the next cycle treat every stored OBC entry as
     * changed, and the processors are reset so they rebuild their states from them.
     */
    public void resetUnassignedDmTimestamps()
    {
        mLastProcessedPowerComplianceTimestamp.setTime(0);
        mLastProcessedEngineSyncTimestamp.setTime(0);
        mLastProcessedPositionComplianceTimestamp.setTime(0);
        mLastProcessedDataRecordingTimestamp.setTime(0);
        mLastProcessedEngineSyncFromPowerComplianceTimestamp.setTime(0);

        mPowerComplianceDmProcessor.reset();
        mEngineSyncDmProcessor.reset();
        mPositionComplianceDmProcessor.reset();
        mDataRecordingDmProcessor.reset();
        mEngineSyncFromPowerComplianceDmProcessor.reset();
    }

    /**
     * Together with onReadAllCommandSuccessful it re-enables OBC processing after a disconnect;
     * both must succeed.
     */
    public void onUdpCommandSuccessful()
    {
        mHaveReceivedUdpRequestSinceLastDisconnection = true;
    }

    public void onReadAllCommandSuccessful()
    {
        mHaveReceivedReadAllSinceLastDisconnection = true;
    }

    /**
     * True only when both commands succeeded since the last disconnect; both flags start true, so
     * processing is allowed before any disconnect.
     */
    private boolean canProcessObcDiagMalfEntries()
    {
        return mHaveReceivedUdpRequestSinceLastDisconnection && mHaveReceivedReadAllSinceLastDisconnection;
    }

   /**
    * Checks bit value 4 in the sub code of the engine sync processor's active diagnostic or
    * malfunction; e.g. sub code 5 gives 5 & 4 = 4, so it counts.
    */
   public boolean isEcmSpeedActive()
   {
      IDiagnosticMalfunctionState currentDiagnosticState = mEngineSyncDmProcessor.getCurrentDiagnosticState();
      boolean isActive = (currentDiagnosticState.getStatus() == 1)
            && ((currentDiagnosticState.getSubCode() & 4) == 4);

      IDiagnosticMalfunctionState currentMalfunctionState = mEngineSyncDmProcessor.getCurrentMalfunctionState();
      isActive |= (currentMalfunctionState.getStatus() == 1)
            && ((currentMalfunctionState.getSubCode() & 4) == 4);

      return isActive;
   }

   /**
    * Builds a test transfer from a bundled asset file chosen by jurisdiction, hashed with MD5 and
    * tied to the current driver. It returns null when no driver log or driver exists or when the
    * asset cannot be read.
    */
   private EldDataFileInfo createEldDataFile(int dataCache, IHos.JurisdictionType certification)
   {

      EldDataFileInfo eldDataFileInfo = null;

      String filepath = "";
      if (certification == IHos.JurisdictionType.US_ERODS)
      {
         filepath = "erods/BITH_66021317-000000002";
      }
      else
      {
         filepath = "canadianDataTransfer/BITH_66021317-000000002";
      }

      List<String> allLines = new ArrayList<String>();
      try
      {
         // The asset is read line by line; the list holds the lines without their line breaks.
         BufferedReader in = new BufferedReader(new InputStreamReader(mApplicationContext.getAssets().open(filepath)));
         String line = in.readLine();
         while (line != null)
         {
            allLines.add(line);
            line = in.readLine();
         }
         in.close();

         // The hash is computed over the collected lines, the same list sent in the file info.
         String md5File = MD5Utils.computeFileMd5Hash(allLines);

         IDriverLog driverLog = mDriverLogManager.getDriverLog();
         // The driver is looked up from the driver log's id, so a session without a driver log
         // produces no test file.
         if (driverLog == null)
         {
            return null;
         }
         Driver driver = mLoginApplication.getDriverById(driverLog.getDriverId());
         if (driver == null)
         {
            return null;
         }
         // dataCache is used as the file number; the driver's id and password come from the login
         // application.
         eldDataFileInfo = new EldDataFileInfo(
               UUID.randomUUID(),
               DTDateTime.now(),
               DeviceSession.getInstance().getCompanyId(),
               driver.getId(),
               driver.getPassword(),
               HOSModule.getDefaultEldRegistrationId(),
               HOSModule.getDefaultEldId(),
               "Reference Unit Test",
               "BITH_66021317-000000002",
               allLines,
               md5File,
               dataCache,
               3,
               2,
               certification,
               "",
               HOSModule.getDefaultCertificationId()
         );
      }
      catch (IOException ioe)
      {
         Logger.get().e(LOG_TAG, "createEldDataFile(): IOException", ioe);
      }
      return eldDataFileInfo;
   }

   /**
    * Percentage of free blocks, truncated; e.g. 25,000 available of 100,000 blocks gives 25.
    */
   private int getStorageFreeSpacePercentage(File path)
   {
      StatFs stat = new StatFs(path.getAbsolutePath());
      double sdAvailSize = (double) stat.getAvailableBlocks()
            * (double) stat.getBlockSize();
      // The block count is widened to long before multiplying by the block size, so large
      // partitions do not overflow int.
      double gigaAvailable = sdAvailSize / ((long) stat.getBlockCount() * stat
            .getBlockSize());
      return (int) (gigaAvailable * 100);
   }

   /**
    * Free space in MiB, truncated: e.g. 250,000 blocks of 4096 bytes is 1,024,000,000 bytes, which
    * divided by 1,048,576 gives 976.
    */
   private int getStorageFreeSpace(File path)
   {
      StatFs stat = new StatFs(path.getAbsolutePath());
      long sdAvailSize = (long) stat.getAvailableBlocks()
            * (long) stat.getBlockSize();
      sdAvailSize /= 1048576;
      return (int) sdAvailSize;
   }

   /**
    * Generates an eRODS file in the application's private ELD folder for the specified
    * jurisdiction.
    *
    * @param certification Which jurisdiction certification would be generated.
    * @return True if the file was written successfully.
    */
   private boolean generateErodsFile(IHos.JurisdictionType certification)
   {
      // The hidden diagnostics switch makes every file test fail without touching the disk.
      if (HiddenDiagnosticsActivity.isForceErrorOnErodsFileCreationEnabled())
      {
         return false;
      }

      IHos hos = mHos;

      EldDataFileInfo eldDataFileInfo;
      String eldDataFolderName;
      if (certification == IHos.JurisdictionType.CAN_ERODS)
      {
         eldDataFileInfo = hos.createEldDataFile(true, "Diagnostic and Malfunction data transfer detection logic", 2, 3, 2, IHos.JurisdictionType.CAN_ERODS, "");
         eldDataFolderName = String.format("/data/%1$s/files/Can/Eld/", mApplicationContext.getPackageName());
      }
      else
      {
         eldDataFileInfo = hos.createEldDataFile(true, "Diagnostic and Malfunction data transfer detection logic", 2, 3, 2, IHos.JurisdictionType.US_ERODS, "");
         eldDataFolderName = String.format("/data/%1$s/files/Us/Eld/", mApplicationContext.getPackageName());
      }

      // The file name comes from the generated file info and is placed inside the jurisdiction
      // folder.
      String eldDataFileName = eldDataFolderName + eldDataFileInfo.getEldDataFilename();

      final File root = Environment.getDataDirectory();

      // File(root, child) appends the "/data/<package>/files/..." path under the data directory.
      File eldFile = new File(root, eldDataFileName);
      File eldFolder = new File(root, eldDataFolderName);

      FileOutputStream eldFileStream = null;
      try
      {
         // The folder is deleted and recreated so only the newest self-test file remains.
         if (eldFolder.exists())
         {
            FileUtils.deleteDirectoryRecursive(eldFolder);
         }

         // A failure to create the folder counts as a failed test.
         if (!eldFolder.mkdirs())
         {
            Logger.get().w(LOG_TAG, "generateErodsFile(): failed to create the private access ELD directory");
            return false;
         }

         if (!eldFile.exists() && !eldFile.createNewFile())
         {
            Logger.get().w(LOG_TAG, "generateErodsFile(): failed to create the private access ELD file");
            return false;
         }

         eldFileStream = new FileOutputStream(eldFile);
         for (String eldDataFileLine : eldDataFileInfo.getEldDataFileLines())
         {
            // Lines are written back to back with the platform default encoding, with no separator
            // added between them.
            eldFileStream.write(eldDataFileLine.getBytes());
         }
         eldFileStream.close();
         Logger.get().d(LOG_TAG, "generateErodsFile(): successfully created the eRODS file");

         // Returns true only after every line is written and the stream is closed; the finally
         // block closes it again, which has no further effect.
         return true;

      }
      catch (Exception e)
      {
         Logger.get().e(LOG_TAG, "generateErodsFile(): IOException creating the eRODS file", e);
      }
      finally
      {
         if (eldFileStream != null)
         {
            try
            {
               eldFileStream.close();
            }
            catch (IOException e)
            {
               Logger.get().e(LOG_TAG, "generateErodsFile(): private access file FileOutputStream close error", e);
            }
         }
      }
      return false;
   }

   /**
    * Simple helper to create the required driver log entry.
    *
    * @param driverLog The driver log.
    * @param time the time.
    * @param dmCategory The category.
    * @param code The diagnostic/malfunction code.
    */
   private void createDriverLogEntry(final IDriverLog driverLog, final DTDateTime time, final int dmCategory, final int code)
   {
      // Location and vehicle details fall back to invalid values when no validated AVL is available
      float latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
      float longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
      int avlState = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
      // Falls back to the current OBC serial when no validated AVL exists, so the entry is still
      // tied to the linked hardware.
      long obcSerialNumber = mObcSerialNumber;
      float odometer = -1.0F;
      float engineHours = -1.0F;
      int timeSinceValidOdometer = -1;
      int timeSinceValidEngineHours = -1;
      AvlData latestValidAvlData = IgnitionGlobals.getValidatedAvl();
      if (latestValidAvlData != null)
      {
         latitude = latestValidAvlData.getLatitude();
         longitude = latestValidAvlData.getLongitude();
         avlState = latestValidAvlData.getStateCode();
         obcSerialNumber = latestValidAvlData.getSerialNoLong();
         odometer = latestValidAvlData.getOdometer();
         engineHours = latestValidAvlData.getTotalEngineHours();
         timeSinceValidOdometer = latestValidAvlData.getTimeSinceValidOdometer();
         timeSinceValidEngineHours = latestValidAvlData.getTimeSinceValidTotalEngineHours();
      }
      // Sub code 0 and status 1 are fixed for every entry built by this helper.
      mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driverLog,
            time,
            dmCategory,
            latitude,
            longitude,
            avlState,
            obcSerialNumber,
            odometer,
            code,
            0,
            1,
            engineHours,
            timeSinceValidOdometer,
            timeSinceValidEngineHours);
   }

   /**
    * Posts the aggregated state together with position and any-diagnostic/malfunction flags,
    * computed at the moment of posting.
    */
   private void publishDmChangedBusEvent()
   {
      DiagnosticMalfunctionChanged diagnosticMalfunctionChanged = new DiagnosticMalfunctionChanged(getDiagnosticMalfunctionState(),
            isPositionComplianceDiagnosticActive(),
            isPositionComplianceMalfunctionActive(),
            isAnyDiagnosticActive(),
            isAnyMalfunctionActive());
      mPubSub.post(diagnosticMalfunctionChanged);
   }

   /**
    * Runs on the main thread, matching the subscription in the constructor.
    */
   public void cleanup()
   {
      // Call must be done on main thread
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            // After an earlier cleanup mPubSub is null, so the bus is resolved again before
            // unsubscribing.
            if (mPubSub == null)
            {
               IPortableIoC portableIOC = Container.getInstance();
               mPubSub = portableIOC.resolve(IPubSub.class);
               Logger.get().w(LOG_TAG, "cleanup(): The mPubSub was null: ");

            }
            try
            {
               mPubSub.unsubscribe(mVaChanged);
               mPubSub.unsubscribe(mDriverChanged);
               mPubSub.unsubscribe(mDmRetrieved);
               mPubSub.unsubscribe(mPlmChanged);
               mPubSub.unsubscribe(mEldLoginStateChanged);
               mPubSub.unsubscribe(mErodsFileTransferred);
               mPubSub.unsubscribe(mUnsupportedObcVersionDetected);
               mPubSub.unsubscribe(mObcConnectionChangedDetected);
               mPubSub.unsubscribe(mUnhandledUvaEntriesRetrievedDetected);
            }
            catch (Exception e)
            {
               Logger.get().w(LOG_TAG, "cleanup(): While unsubscribing events: " + e.getMessage());
            }

            // Nulling the handlers and the bus after unsubscribing means a later subscribe or post
            // from this task would need them set again.
            mVaChanged = null;
            mDriverChanged = null;
            mDmRetrieved = null;
            mPlmChanged = null;
            mEldLoginStateChanged = null;
            mErodsFileTransferred = null;
            mUnsupportedObcVersionDetected = null;
            mObcConnectionChangedDetected = null;
            mUnhandledUvaEntriesRetrievedDetected = null;
            mPubSub = null;
         }
      });
   }

   private void wakeUp()
   {
      mWakeUpThread.wakeUpThread();
   }

   /**
    * True when any of the three people has an active timing malfunction; the processors are not
    * consulted because timing is detected only on the device.
    */
   private boolean isTimingComplianceMalfunctionActive()
   {
      // Counts driver, co-driver and unassigned states together.
      return mDriverDmState.getTimingComplianceMalfState().getStatus() == 1
            || mCoDriverDmState.getTimingComplianceMalfState().getStatus() == 1
            || mUnassignedDmState.getTimingComplianceMalfState().getStatus() == 1;
   }


   /**
    * The Position Compliance Diagnostic has its own diagnostic processor.  This will just reach
    * into the respective processor to determine if it has an active diagnostic.
    *
    * @return True if the diagnostic is active.
    */
   public boolean isPositionComplianceDiagnosticActive()
   {
      return mPositionComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1;
   }

   /**
    * The Position Compliance Malfunction has its own processor.  This will just reach
    * into the respective processor to determine if it has an active malfunction.
    *
    * @return True if the malfunction is active.
    */
   public boolean isPositionComplianceMalfunctionActive()
   {
      return mPositionComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1;
   }

   /**
    * Checks the driver, co-driver and unassigned states as well as the power compliance
    * processor for an active diagnostic.
    *
    * @return True if the diagnostic is active.
    */
   public boolean isPowerComplianceDiagnosticActive()
   {
      return mDriverDmState.getPowerComplianceDiagState().getStatus() == 1
            || mCoDriverDmState.getPowerComplianceDiagState().getStatus() == 1
            || mUnassignedDmState.getPowerComplianceDiagState().getStatus() == 1
            || mPowerComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1;
   }

   /**
    * Checks the driver, co-driver and unassigned states as well as the power compliance
    * processor for an active malfunction.
    *
    * @return True if the malfunction is active.
    */
   private boolean isPowerComplianceMalfunctionActive()
   {
      return mDriverDmState.getPowerComplianceMalfState().getStatus() == 1
            || mCoDriverDmState.getPowerComplianceMalfState().getStatus() == 1
            || mUnassignedDmState.getPowerComplianceMalfState().getStatus() == 1
            || mPowerComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1;
   }

   /**
    * The EngineSynchronization Diagnostic has its own processors.  This will just reach
    * into the respective processors to determine if they have an active diagnostic.
    *
    * @return True if the diagnostic is active.
    */
   private boolean isEngineSynchronizationDiagnosticActive()
   {
      return (mEngineSyncDmProcessor.getCurrentDiagnosticState().getStatus() == 1
            || mEngineSyncFromPowerComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1);
   }

   /**
    * The EngineSynchronization Malfunction has its own processors.  This will just reach
    * into the respective processors to determine if they have an active malfunction.
    *
    * @return True if the malfunction is active.
    */
   private boolean isEngineSynchronizationMalfunctionActive()
   {
      return (mEngineSyncDmProcessor.getCurrentMalfunctionState().getStatus() == 1
            || mEngineSyncFromPowerComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1);
   }

   /**
    * Method returns true if ANY data recording compliance malfunction is active.
    *
    * @return True if a data recording compliance malfunction is active.
    */
   private boolean isDataRecordingComplianceMalfunctionActive()
   {
      return mDriverDmState.getDataRecordingComplianceMalfState().getStatus() == 1
            || mCoDriverDmState.getDataRecordingComplianceMalfState().getStatus() == 1
            || mUnassignedDmState.getDataRecordingComplianceMalfState().getStatus() == 1
            || mDataRecordingDmProcessor.getCurrentMalfunctionState().getStatus() == 1;
   }

   /**
    * Method returns true if ANY diagnostic is active.
    */
   public boolean isAnyDiagnosticActive()
   {
      // Counts power and engine sync diagnostics from states and processors, and UVA, data
      // transfer and missing data diagnostics from the three person states; position diagnostics
      // are not included.
      return (isPowerComplianceDiagnosticActive()
            || isEngineSynchronizationDiagnosticActive())
            || mDriverDmState.getUvaComplianceDiagState().getStatus() == 1
            || mCoDriverDmState.getUvaComplianceDiagState().getStatus() == 1
            || mUnassignedDmState.getUvaComplianceDiagState().getStatus() == 1
            || mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1
            || mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1
            || mUnassignedDmState.getDataTransferComplianceDiagState().getStatus() == 1
            || (mDriverDmState.getMissingDataDiagState().getStatus() == 1)
            || (mCoDriverDmState.getMissingDataDiagState().getStatus() == 1)
            || (mUnassignedDmState.getMissingDataDiagState().getStatus() == 1);
   }

   /**
    * Method returns true if ANY malfunction is active.
    */
   public boolean isAnyMalfunctionActive()
   {
      // The other compliance malfunction counts only with sub code 1 or 4, so a sub code 2 paper
      // log entry alone is not reported as a malfunction.
      return (isPowerComplianceMalfunctionActive()
            || isEngineSynchronizationMalfunctionActive()
            || isTimingComplianceMalfunctionActive()
            || isPositionComplianceMalfunctionActive()
            || isDataRecordingComplianceMalfunctionActive())
            || (mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            || (mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            || (mUnassignedDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            || (mDriverDmState.getOtherComplianceMalfState().getStatus() == 1 &&
                           (mDriverDmState.getOtherComplianceMalfState().getSubCode() == 1
                                  || mDriverDmState.getOtherComplianceMalfState().getSubCode() == 4))
            || (mCoDriverDmState.getOtherComplianceMalfState().getStatus() == 1 &&
                           (mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 1
                                  || mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 4))
            || (mUnassignedDmState.getOtherComplianceMalfState().getStatus() == 1
                           && (mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 1
            || mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 4));
   }

   /**
    * Method returns true if an other compliance malfunction with sub code 2 is active and
    * no other malfunction is.
    */
   private boolean isOnlyPlmFromMalfunctionActive()
   {
      // Used by checkEndPaperLogMode: true only when every other malfunction is off and an other
      // compliance malfunction with sub code 2 is on for someone.
      return !isPowerComplianceMalfunctionActive()
            && !isEngineSynchronizationMalfunctionActive()
            && mDriverDmState.getTimingComplianceMalfState().getStatus() == 0
            && mCoDriverDmState.getTimingComplianceMalfState().getStatus() == 0
            && mUnassignedDmState.getTimingComplianceMalfState().getStatus() == 0
            && !isPositionComplianceMalfunctionActive()
            && !isDataRecordingComplianceMalfunctionActive()
            && mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 0
            && mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 0
            && mUnassignedDmState.getDataTransferComplianceMalfState().getStatus() == 0
            && ((mDriverDmState.getOtherComplianceMalfState().getStatus() == 1 &&
            mDriverDmState.getOtherComplianceMalfState().getSubCode() == 2)
            || (mCoDriverDmState.getOtherComplianceMalfState().getStatus() == 1 &&
            mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 2)
            || (mUnassignedDmState.getOtherComplianceMalfState().getStatus() == 1 &&
            mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 2));
   }

    /**
     * Checks whether a mobile malfunction is currently active.
     *
     * @return true if an active malfunction with system id 1 is found
     */
    public boolean isMobileMalfunctionActive() {
        // Only driver and unassigned states are examined; co-driver states are not consulted.
        boolean result = false;

        // DRIVER
        IDiagnosticMalfunctionState powComState = mDriverDmState.getPowerComplianceMalfState();
        IDiagnosticMalfunctionState timeComState = mDriverDmState.getTimingComplianceMalfState();
        IDiagnosticMalfunctionState recordComState = mDriverDmState.getDataRecordingComplianceMalfState();
        IDiagnosticMalfunctionState transComState = mDriverDmState.getDataTransferComplianceMalfState();

        // UNASSIGNED
        IDiagnosticMalfunctionState unassignedPowComState = mUnassignedDmState.getPowerComplianceMalfState();
        IDiagnosticMalfunctionState unassignedTimeComState = mUnassignedDmState.getTimingComplianceMalfState();
        IDiagnosticMalfunctionState unassignedRecordComState = mUnassignedDmState.getDataRecordingComplianceMalfState();
        IDiagnosticMalfunctionState unassignedTransComState = mUnassignedDmState.getDataTransferComplianceMalfState();

        // MISC
        IDiagnosticMalfunctionState otherComState = mDriverDmState.getOtherComplianceMalfState();

        // A state counts only with status 1 and system id 1, the value set on states raised from
        // the mobile side.
        if ((powComState.getStatus() == 1) && (powComState.getSystemId() == 1)) {
            result = true;
        } else if ((timeComState.getStatus() == 1) && (timeComState.getSystemId() == 1)) {
            result = true;
        } else if ((recordComState.getStatus() == 1) && (recordComState.getSystemId() == 1)) {
            result = true;
        } else if ((transComState.getStatus() == 1) && (transComState.getSystemId() == 1)) {
            result = true;
        } else if ((unassignedPowComState.getStatus() == 1) && (unassignedPowComState.getSystemId() == 1)) {
            result = true;
        } else if ((unassignedTimeComState.getStatus() == 1) && (unassignedTimeComState.getSystemId() == 1)) {
            result = true;
        } else if ((unassignedRecordComState.getStatus() == 1) && (unassignedRecordComState.getSystemId() == 1)) {
            result = true;
        } else if ((unassignedTransComState.getStatus() == 1) && (unassignedTransComState.getSystemId() == 1)) {
            result = true;
        } else if ((otherComState.getStatus() == 1) && (otherComState.getSystemId() == 1)
                && ((otherComState.getSubCode() == 1) || (otherComState.getSubCode() == 4))) {
            result = true;
        }
        return result;
    }

    /**
     * Builds a new state object that takes, for each condition, the first active state in the
     * order driver, co-driver, unassigned, then processor; inactive conditions keep the defaults
     * of a fresh object.
     */
    public ISystemDiagnosticMalfunctionState getDiagnosticMalfunctionState() {
        SystemDiagnosticMalfunctionState state = new SystemDiagnosticMalfunctionState();

        // Active state objects are shared by reference, not copied.
        if (mDriverDmState.getPowerComplianceDiagState().getStatus() == 1) {
            state.setPowerComplianceDiagState(mDriverDmState.getPowerComplianceDiagState());
        } else if (mCoDriverDmState.getPowerComplianceDiagState().getStatus() == 1) {
            state.setPowerComplianceDiagState(mCoDriverDmState.getPowerComplianceDiagState());
        } else if (mUnassignedDmState.getPowerComplianceDiagState().getStatus() == 1) {
            state.setPowerComplianceDiagState(mUnassignedDmState.getPowerComplianceDiagState());
        } else if (mPowerComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1) {
            state.setPowerComplianceDiagState(mPowerComplianceDmProcessor.getCurrentDiagnosticState());
        }

        if (mDriverDmState.getPowerComplianceMalfState().getStatus() == 1) {
            state.setPowerComplianceMalfState(mDriverDmState.getPowerComplianceMalfState());
        } else if (mCoDriverDmState.getPowerComplianceMalfState().getStatus() == 1) {
            state.setPowerComplianceMalfState(mCoDriverDmState.getPowerComplianceMalfState());
        } else if (mUnassignedDmState.getPowerComplianceMalfState().getStatus() == 1) {
            state.setPowerComplianceMalfState(mUnassignedDmState.getPowerComplianceMalfState());
        } else if (mPowerComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setPowerComplianceMalfState(mPowerComplianceDmProcessor.getCurrentMalfunctionState());
        }

        // Engine sync comes only from the processors; when both are active, the from-power
        // processor's state is set last and wins.
        if (mEngineSyncDmProcessor.getCurrentDiagnosticState().getStatus() == 1) {
            state.setEngineSyncComplianceDiagState(mEngineSyncDmProcessor.getCurrentDiagnosticState());
        }

        if (mEngineSyncFromPowerComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1) {
            state.setEngineSyncComplianceDiagState(mEngineSyncFromPowerComplianceDmProcessor.getCurrentDiagnosticState());
        }

        if (mEngineSyncDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setEngineSyncComplianceMalfState(mEngineSyncDmProcessor.getCurrentMalfunctionState());
        }
        if (mEngineSyncFromPowerComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setEngineSyncComplianceMalfState(mEngineSyncFromPowerComplianceDmProcessor.getCurrentMalfunctionState());
        }

        // Timing has no processor, so only the three person states are checked.
        if (mDriverDmState.getTimingComplianceMalfState().getStatus() == 1) {
            state.setTimingComplianceMalfState(mDriverDmState.getTimingComplianceMalfState());
        } else if (mCoDriverDmState.getTimingComplianceMalfState().getStatus() == 1) {
            state.setTimingComplianceMalfState(mCoDriverDmState.getTimingComplianceMalfState());
        } else if (mUnassignedDmState.getTimingComplianceMalfState().getStatus() == 1) {
            state.setTimingComplianceMalfState(mUnassignedDmState.getTimingComplianceMalfState());
        }

        if (mPositionComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1) {
            state.setPositionComplianceDiagState(mPositionComplianceDmProcessor.getCurrentDiagnosticState());
        }

        if (mPositionComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setPositionComplianceMalfState(mPositionComplianceDmProcessor.getCurrentMalfunctionState());
        }

        if (mDriverDmState.getDataRecordingComplianceMalfState().getStatus() == 1) {
            state.setDataRecordingComplianceMalfState(mDriverDmState.getDataRecordingComplianceMalfState());
        } else if (mCoDriverDmState.getDataRecordingComplianceMalfState().getStatus() == 1) {
            state.setDataRecordingComplianceMalfState(mCoDriverDmState.getDataRecordingComplianceMalfState());
        } else if (mUnassignedDmState.getDataRecordingComplianceMalfState().getStatus() == 1) {
            state.setDataRecordingComplianceMalfState(mUnassignedDmState.getDataRecordingComplianceMalfState());
        } else if (mDataRecordingDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setDataRecordingComplianceMalfState(mDataRecordingDmProcessor.getCurrentMalfunctionState());
        }

        if (mDriverDmState.getUvaComplianceDiagState().getStatus() == 1) {
            state.setUvaComplianceDiagState(mDriverDmState.getUvaComplianceDiagState());
        } else if (mCoDriverDmState.getUvaComplianceDiagState().getStatus() == 1) {
            state.setUvaComplianceDiagState(mCoDriverDmState.getUvaComplianceDiagState());
        } else if (mUnassignedDmState.getUvaComplianceDiagState().getStatus() == 1) {
            state.setUvaComplianceDiagState(mUnassignedDmState.getUvaComplianceDiagState());
        }

        if (mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1) {
            state.setDataTransferComplianceDiagState(mDriverDmState.getDataTransferComplianceDiagState());
        } else if (mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1) {
            state.setDataTransferComplianceDiagState(mCoDriverDmState.getDataTransferComplianceDiagState());
        } else if (mUnassignedDmState.getDataTransferComplianceDiagState().getStatus() == 1) {
            state.setDataTransferComplianceDiagState(mUnassignedDmState.getDataTransferComplianceDiagState());
        }

        if (mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1) {
            state.setDataTransferComplianceMalfState(mDriverDmState.getDataTransferComplianceMalfState());
        } else if (mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1) {
            state.setDataTransferComplianceMalfState(mCoDriverDmState.getDataTransferComplianceMalfState());
        } else if (mUnassignedDmState.getDataTransferComplianceMalfState().getStatus() == 1) {
            state.setDataTransferComplianceMalfState(mUnassignedDmState.getDataTransferComplianceMalfState());
        }

        // Other compliance states with sub code 2 are left out, matching isAnyMalfunctionActive.
        if ((mDriverDmState.getOtherComplianceMalfState().getStatus() == 1)
                && ((mDriverDmState.getOtherComplianceMalfState().getSubCode() == 1) || (mDriverDmState.getOtherComplianceMalfState().getSubCode() == 4))) {
            state.setOtherComplianceMalfState(mDriverDmState.getOtherComplianceMalfState());
        } else if ((mCoDriverDmState.getOtherComplianceMalfState().getStatus() == 1)
                && ((mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 1) || (mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 4))) {
            state.setOtherComplianceMalfState(mCoDriverDmState.getOtherComplianceMalfState());
        } else if ((mUnassignedDmState.getOtherComplianceMalfState().getStatus() == 1)
                && ((mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 1) || (mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 4))) {
            state.setOtherComplianceMalfState(mUnassignedDmState.getOtherComplianceMalfState());
        }

        if (mDriverDmState.getMissingDataDiagState().getStatus() == 1) {
            state.setMissingDataDiagState(mDriverDmState.getMissingDataDiagState());
        } else if (mCoDriverDmState.getMissingDataDiagState().getStatus() == 1) {
            state.setMissingDataDiagState(mCoDriverDmState.getMissingDataDiagState());
        } else if (mUnassignedDmState.getMissingDataDiagState().getStatus() == 1) {
            state.setMissingDataDiagState(mUnassignedDmState.getMissingDataDiagState());
        }

        return state;
    }

    /**
     * Collects the processor states for saving; the data recording processor contributes only its
     * malfunction state.
     */
    private SystemDiagnosticMalfunctionState getVehicleState() {
        SystemDiagnosticMalfunctionState state = new SystemDiagnosticMalfunctionState();
        state.setPowerComplianceDiagState(mPowerComplianceDmProcessor.getCurrentDiagnosticState());
        state.setPowerComplianceMalfState(mPowerComplianceDmProcessor.getCurrentMalfunctionState());
        state.setEngineSyncComplianceDiagState(mEngineSyncDmProcessor.getCurrentDiagnosticState());
        state.setEngineSyncComplianceMalfState(mEngineSyncDmProcessor.getCurrentMalfunctionState());
        state.setEngineSyncFromPowerComplianceDiagState(mEngineSyncFromPowerComplianceDmProcessor.getCurrentDiagnosticState());
        state.setEngineSyncFromPowerComplianceMalfState(mEngineSyncFromPowerComplianceDmProcessor.getCurrentMalfunctionState());
        state.setPositionComplianceDiagState(mPositionComplianceDmProcessor.getCurrentDiagnosticState());
        state.setPositionComplianceMalfState(mPositionComplianceDmProcessor.getCurrentMalfunctionState());
        state.setDataRecordingComplianceMalfState(mDataRecordingDmProcessor.getCurrentMalfunctionState());
        return state;
    }

    /**
     * Inverse of getVehicleState, used on restore and to reset all processor states with a fresh
     * object.
     */
    private void setVehicleState(SystemDiagnosticMalfunctionState state) {
        mPowerComplianceDmProcessor.setCurrentDiagnosticState(state.getPowerComplianceDiagState());
        mPowerComplianceDmProcessor.setCurrentMalfunctionState(state.getPowerComplianceMalfState());
        mEngineSyncDmProcessor.setCurrentDiagnosticState(state.getEngineSyncComplianceDiagState());
        mEngineSyncDmProcessor.setCurrentMalfunctionState(state.getEngineSyncComplianceMalfState());
        mEngineSyncFromPowerComplianceDmProcessor.setCurrentDiagnosticState(state.getEngineSyncFromPowerComplianceDiagState());
        mEngineSyncFromPowerComplianceDmProcessor.setCurrentMalfunctionState(state.getEngineSyncFromPowerComplianceMalfState());
        mPositionComplianceDmProcessor.setCurrentDiagnosticState(state.getPositionComplianceDiagState());
        mPositionComplianceDmProcessor.setCurrentMalfunctionState(state.getPositionComplianceMalfState());
        mDataRecordingDmProcessor.setCurrentMalfunctionState(state.getDataRecordingComplianceMalfState());
    }

    /**
     * Disassociation cleanup: sets active states in the three person objects to inactive and
     * resets all processor states. Power and data recording states are kept when their system id
     * is not 0.
     */
    private void clearDiagnosticMalfunctionState() {
        // One inactive state, with system id 0, replaces every cleared entry.
        DiagnosticMalfunctionState diagMalfState = new DiagnosticMalfunctionState(0, DTDateTime.now(), 0, 0);
        IDiagnosticMalfunctionState currentState;
        boolean stateChanged = false;

        // Power and data recording states are only cleared for system id 0
        currentState = mDriverDmState.getPowerComplianceDiagState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mDriverDmState.setPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        currentState = mCoDriverDmState.getPowerComplianceDiagState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mCoDriverDmState.setPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        currentState = mUnassignedDmState.getPowerComplianceDiagState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mUnassignedDmState.setPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        currentState = mDriverDmState.getPowerComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mDriverDmState.setPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        currentState = mCoDriverDmState.getPowerComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mCoDriverDmState.setPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        currentState = mUnassignedDmState.getPowerComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mUnassignedDmState.setPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        currentState = mDriverDmState.getDataRecordingComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mDriverDmState.setDataRecordingComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        currentState = mCoDriverDmState.getDataRecordingComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mCoDriverDmState.setDataRecordingComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        currentState = mUnassignedDmState.getDataRecordingComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mUnassignedDmState.setDataRecordingComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getEngineSyncComplianceDiagState().getStatus() == 1) {
            mDriverDmState.setEngineSyncComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getEngineSyncComplianceDiagState().getStatus() == 1) {
            mCoDriverDmState.setEngineSyncComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getEngineSyncComplianceDiagState().getStatus() == 1) {
            mUnassignedDmState.setEngineSyncComplianceDiagState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getEngineSyncComplianceMalfState().getStatus() == 1) {
            mDriverDmState.setEngineSyncComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getEngineSyncComplianceMalfState().getStatus() == 1) {
            mCoDriverDmState.setEngineSyncComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getEngineSyncComplianceMalfState().getStatus() == 1) {
            mUnassignedDmState.setEngineSyncComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getEngineSyncFromPowerComplianceDiagState().getStatus() == 1) {
            mDriverDmState.setEngineSyncFromPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getEngineSyncFromPowerComplianceDiagState().getStatus() == 1) {
            mCoDriverDmState.setEngineSyncFromPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getEngineSyncFromPowerComplianceDiagState().getStatus() == 1) {
            mUnassignedDmState.setEngineSyncFromPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getEngineSyncFromPowerComplianceMalfState().getStatus() == 1) {
            mDriverDmState.setEngineSyncFromPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getEngineSyncFromPowerComplianceMalfState().getStatus() == 1) {
            mCoDriverDmState.setEngineSyncFromPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getEngineSyncFromPowerComplianceMalfState().getStatus() == 1) {
            mUnassignedDmState.setEngineSyncFromPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getPositionComplianceDiagState().getStatus() == 1) {
            mDriverDmState.setPositionComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getPositionComplianceDiagState().getStatus() == 1) {
            mCoDriverDmState.setPositionComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getPositionComplianceDiagState().getStatus() == 1) {
            mUnassignedDmState.setPositionComplianceDiagState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getPositionComplianceMalfState().getStatus() == 1) {
            mDriverDmState.setPositionComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getPositionComplianceMalfState().getStatus() == 1) {
            mCoDriverDmState.setPositionComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getPositionComplianceMalfState().getStatus() == 1) {
            mUnassignedDmState.setPositionComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        SystemDiagnosticMalfunctionState vehicleState = new SystemDiagnosticMalfunctionState();
        // A fresh state object resets every processor's diagnostic and malfunction states at once.
        setVehicleState(vehicleState);

        if (mDriverDmState.getUvaComplianceDiagState().getStatus() == 1) {
            mDriverDmState.setUvaComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getUvaComplianceDiagState().getStatus() == 1) {
            mCoDriverDmState.setUvaComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getUvaComplianceDiagState().getStatus() == 1) {
            mUnassignedDmState.setUvaComplianceDiagState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getOtherComplianceMalfState().getStatus() == 1) {
            mDriverDmState.setOtherComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getOtherComplianceMalfState().getStatus() == 1) {
            mCoDriverDmState.setOtherComplianceMalfState(diagMalfState);
            stateChanged = true;
        } else if (mUnassignedDmState.getOtherComplianceMalfState().getStatus() == 1) {
            mUnassignedDmState.setOtherComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        // Publishes only when a person state changed; the processor reset alone does not trigger a
        // publish.
        if (stateChanged) {
            setIsDataDirty(true);
            publishDmChangedBusEvent();
        }
    }

    /**
     * Writes five records: three person states, the vehicle record (five timestamps followed by
     * the processor states) and one class-parameter line. The dirty flag is cleared only when
     * every write succeeds.
     */
    private void saveData() {
        try {
            // One list is reused for all records and cleared before each write.
            List<String> list = new ArrayList<>(mDriverDmState.toStringList());
            boolean result = mRecStoreUtils.writeTextStorage(mDriverStorage, list);

            list.clear();
            list.addAll(mCoDriverDmState.toStringList());
            result &= mRecStoreUtils.writeTextStorage(mCoDriverStorage, list);

            list.clear();
            list.addAll(mUnassignedDmState.toStringList());
            result &= mRecStoreUtils.writeTextStorage(mUnassignedStorage, list);

            list.clear();
            // The timestamp order must match restoreData's indexes 0–4: power, engine sync, engine
            // sync from power, position, then data recording.
            list.add(mLastProcessedPowerComplianceTimestamp.toString());
            list.add(mLastProcessedEngineSyncTimestamp.toString());
            list.add(mLastProcessedEngineSyncFromPowerComplianceTimestamp.toString());
            list.add(mLastProcessedPositionComplianceTimestamp.toString());
            list.add(mLastProcessedDataRecordingTimestamp.toString());
            list.addAll(getVehicleState().toStringList());
            result &= mRecStoreUtils.writeTextStorage(mVehicleStorage, list);

            // Scalar fields are written as one parameter line; null dates are written as empty
            // strings, which restoreData skips.
            list.clear();
            StringBuilder classParamList = new StringBuilder();
            StringUtils.appendParameter(classParamList, "relaySerialNumber", mObcSerialNumber);
            StringUtils.appendParameter(classParamList, "previousRelaySerialNumber", mPreviousObcSerialNumber);
            StringUtils.appendParameter(classParamList, "canProcessDiagMalfEntries", mCanProcessMobileDiagMalfEntries);
            StringUtils.appendParameter(classParamList, "canProcessEldEntries", mCanProcessEldEntries);
            StringUtils.appendParameter(classParamList, "associatedToVehicle", mAssociatedToVehicle);
            StringUtils.appendParameter(classParamList, "inPlmFromMalfunction", mapToString(mInPlmFromMalfunction));
            StringUtils.appendParameter(classParamList, "erodsFileTestDate", null != mErodsFileTestDateUtc ? mErodsFileTestDateUtc.toString() : "");
            StringUtils.appendParameter(classParamList, "erodsFileErrorCount", mErodsFileErrorCount);
            StringUtils.appendParameter(classParamList, "erodsTransferTestDate", null != mErodsTransferTestDateUtc ? mErodsTransferTestDateUtc.toString() : "");
            StringUtils.appendParameter(classParamList, "erodsFileTestDateCan", null != mErodsFileTestDateUtcCanadian ? mErodsFileTestDateUtcCanadian.toString() : "");
            StringUtils.appendParameter(classParamList, "erodsFileErrorCountCan", mErodsFileErrorCountCanadian);

            list.add(classParamList.toString());
            result &= mRecStoreUtils.writeTextStorage(mClassStorage, list);

            // A failed write leaves data dirty so the next cycle writes all records again.
            if (result) {
                setIsDataDirty(false);
            }
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "saveData(): Exception", e);
        }
    }

    /**
     * Example: driver ids "12" true and "34" false give "{12:true/34:false}", and an empty or null
     * map gives "{}".
     */
    private String mapToString(Map<String, Boolean> in) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');

        if (in != null && !in.isEmpty()) {
            boolean first = true;
            for (Map.Entry<String, Boolean> kvp : in.entrySet()) {
                if (!first) {
                    sb.append('/');
                }
                else {
                    first = false;
                }

                // Each pair is key, ':' and the value formatted with %b.
                String obstr = String.format("%1$s%2$c%3$b", kvp.getKey(), ':', kvp.getValue());
                sb.append(obstr);
            }
        }

        sb.append('}');

        return sb.toString();
    }

    /**
     * Restores the state of the saved data.
     */
    private void restoreData() {
        try {
            // An empty record means nothing was saved, so a fresh default state is used.
            List<String> list = mRecStoreUtils.readTextStorage(mDriverStorage);
            if (!list.isEmpty()) {
                mDriverDmState = new SystemDiagnosticMalfunctionState(list);
            }
            else {
                mDriverDmState = new SystemDiagnosticMalfunctionState();
            }

            list = mRecStoreUtils.readTextStorage(mCoDriverStorage);
            if (!list.isEmpty()) {
                mCoDriverDmState = new SystemDiagnosticMalfunctionState(list);
            }
            else {
                mCoDriverDmState = new SystemDiagnosticMalfunctionState();
            }

            list = mRecStoreUtils.readTextStorage(mUnassignedStorage);
            if (!list.isEmpty()) {
                mUnassignedDmState = new SystemDiagnosticMalfunctionState(list);
            }
            else {
                mUnassignedDmState = new SystemDiagnosticMalfunctionState();
            }

            list = mRecStoreUtils.readTextStorage(mVehicleStorage);
            // Needs more than five lines: the five timestamps plus at least one state line;
            // otherwise the epoch-zero timestamps and default processor states stay.
            if (!list.isEmpty() && list.size() > 5) {
                mLastProcessedPowerComplianceTimestamp.fromString(list.get(0));
                mLastProcessedEngineSyncTimestamp.fromString(list.get(1));
                mLastProcessedEngineSyncFromPowerComplianceTimestamp.fromString(list.get(2));
                mLastProcessedPositionComplianceTimestamp.fromString(list.get(3));
                mLastProcessedDataRecordingTimestamp.fromString(list.get(4));
                setVehicleState(new SystemDiagnosticMalfunctionState(list.subList(5, list.size())));
            }

            list = mRecStoreUtils.readTextStorage(mClassStorage);
            if (!list.isEmpty()) {
                final String classStr = list.get(0);
                mObcSerialNumber = StringUtils.getParseValue(classStr, "relaySerialNumber", 0L);
                mPreviousObcSerialNumber = StringUtils.getParseValue(classStr, "previousRelaySerialNumber", 0L);
                mCanProcessMobileDiagMalfEntries = StringUtils.getParseValue(classStr, "canProcessDiagMalfEntries", false);
                mCanProcessEldEntries = StringUtils.getParseValue(classStr, "canProcessEldEntries", false);
                mAssociatedToVehicle = StringUtils.getParseValue(classStr, "associatedToVehicle", false);

                // The map is rebuilt only when a class record exists; otherwise the constructor's
                // empty map remains.
                mInPlmFromMalfunction = new HashMap<>();
                String prm = StringUtils.getParseValue(classStr, "inPlmFromMalfunction", "");
                if (!StringUtils.isEmpty(prm) && prm.length() >= 2) {
                    // Strips the braces and splits on '/'; each token is split at its first ':',
                    // e.g. "12:true" gives key "12" and value true, and a token without ':' is
                    // skipped.
                    String[] tokens = StringUtils.split(prm.substring(1, prm.length() - 1), '/');
                    for (String t : tokens) {
                        t = t.trim();
                        int colon = t.indexOf(':');
                        if (colon >= 0) {
                            String key = t.substring(0, colon);
                            boolean val = Boolean.parseBoolean(t.substring(colon + 1));
                            mInPlmFromMalfunction.put(key, val);
                        }
                    }
                }

                // Dates are restored only when present; an empty string leaves the field null so
                // the next test is due at once.
                String dateStr = StringUtils.getParseValue(classStr, "erodsFileTestDate", "");
                if (StringUtils.hasContent(dateStr)) {
                    mErodsFileTestDateUtc = new DTDateTime(dateStr);
                }

                mErodsFileErrorCount = StringUtils.getParseValue(classStr, "erodsFileErrorCount", 0);

                dateStr = StringUtils.getParseValue(classStr, "erodsFileTestDateCan", "");
                if (StringUtils.hasContent(dateStr)) {
                    mErodsFileTestDateUtcCanadian = new DTDateTime(dateStr);
                }

                mErodsFileErrorCountCanadian = StringUtils.getParseValue(classStr, "erodsFileErrorCountCan", 0);

                dateStr = StringUtils.getParseValue(classStr, "erodsTransferTestDate", "");
                if (!StringUtils.isEmpty(dateStr)) {
                    mErodsTransferTestDateUtc = new DTDateTime(dateStr);
                }
            }
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "restoreData(): Exception", e);
        }
    }

    /**
     * Human-readable dump of all person and vehicle states plus the eRODS schedule; an exception
     * stops the dump at the failing line and returns what was collected.
     */
    public List<String> getDiagStateInfo() {
        List<String> dump = new ArrayList<>();
        try {
            dump.add("Driver state data");
            dump.addAll(mDriverDmState.toStringList());

            dump.add("Co-driver state data");
            dump.addAll(mCoDriverDmState.toStringList());

            dump.add("Unassigned driver state data");
            dump.addAll(mUnassignedDmState.toStringList());

            dump.add("Vehicle state data");
            dump.addAll(getVehicleState().toStringList());

            dump.add("Data transfer compliance monitoring");
            dump.add(String.format("Next eRODS file creation test: %1$s",
                    null != mErodsFileTestDateUtc ? mErodsFileTestDateUtc.toUniversalString() : ""));
            dump.add(String.format(Locale.US, "eRODS file creation error count: %1$d", mErodsFileErrorCount));
            dump.add(String.format("Next eRODS Canadian file creation test: %1$s",
                    null != mErodsFileTestDateUtcCanadian ? mErodsFileTestDateUtcCanadian.toUniversalString() : ""));
            dump.add(String.format(Locale.US, "eRODS Canadian file creation error count: %1$d",
                    mErodsFileErrorCountCanadian));
            dump.add(String.format("Next eRODS file transfer test: %1$s",
                    null != mErodsTransferTestDateUtc ? mErodsTransferTestDateUtc.toUniversalString() : ""));
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "getDiagStateInfo(): Exception", e);
        }

        return dump;
    }

    /**
     * Resets person states, serials, flags and the paper log map, drops the stored cycle record
     * and saves at once; processor states and eRODS schedules are not changed here.
     */
    public void clearAllData() {
        mDriverDmState = new SystemDiagnosticMalfunctionState();
        mCoDriverDmState = new SystemDiagnosticMalfunctionState();
        mUnassignedDmState = new SystemDiagnosticMalfunctionState();
        mObcSerialNumber = 0L;
        mPreviousObcSerialNumber = 0L;
        mCanProcessMobileDiagMalfEntries = false;
        mCanProcessEldEntries = false;
        mAssociatedToVehicle = false;
        mInPlmFromMalfunction = new HashMap<>();
        mRecStoreUtils.removeAllRecords(mLastCycleStorage);
        saveData();
    }

    /**
     * Retrieves the UVA diagnostic record file from the OBC and logs its records within the
     * allowed time window to the unassigned driver log.
     */
    public void retrieveUvaDiagnosticObcFile() {
        // Window length comes from the driver's last HOS rule, or 7 days when no driver log or
        // rule is found.
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        int logDisplayDays = 7;
        if (driverLog != null) {
            IHosRule rule = mConfig.getHosRules().getRule(driverLog.getLastHosRuleId());
            if (rule != null) {
                logDisplayDays = rule.getLogDisplayDays();
            }
        }
        DTDateTime earliestUvaEventTime = DTDateTime.now().getDayStart(mDayStartHour).getDateOffsetByDays(-logDisplayDays);
        boolean isActive = false;
        // Always reads the file from the OBC, replacing whatever the holder had.
        UdpDiagnosticRecordFile diagnosticRecordFile = UdpDiagnosticRecordFile.retrieveFileFromObc(mDayStartHour);
        IDriverLog unassignedDriverLog = mDriverLogManager.getUnassignedDriverLog();
        boolean isAnyDiagnosticEventApplied = false;

        for (UdpDiagnosticRecord udpDiagnosticRecord : diagnosticRecordFile.getUdpDiagnosticRecords()) {
            // Does this diagnostic record fall within the allowed time window?
            DTDateTime udpDiagnosticRecordTimestamp = udpDiagnosticRecord.getTimestamp();
            DTDateTime udpDiagnosticRecordEndOfDay = udpDiagnosticRecordTimestamp.getDateOffsetByDays(logDisplayDays);

            // Accepts records after the window start, or earlier ones whose timestamp plus the
            // window length still passes it; e.g. with 7 days, a record 3 days before the start is
            // kept, one 8 days before is not.
            if (udpDiagnosticRecordTimestamp.isGreater(earliestUvaEventTime)
                    || (earliestUvaEventTime.isGreater(udpDiagnosticRecordTimestamp) && udpDiagnosticRecordEndOfDay.isGreater(earliestUvaEventTime))) {
                // Overwritten by each accepted record, so it ends as the status of the last
                // accepted one in file order.
                isActive = udpDiagnosticRecord.getStatus() == 1;

                IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry =
                        mDriverLogEntryFactory.createUdpDiagnosticDriverLogEntry(
                                udpDiagnosticRecordTimestamp,
                                isActive ? 3 : 4,
                                udpDiagnosticRecord.getLatitude(),
                                udpDiagnosticRecord.getLongitude(),
                                udpDiagnosticRecord.getStateCode(),
                                VehicleApplication.getLinkedObc().getSerialNoLong(),
                                udpDiagnosticRecord.getOdometer(),
                                53,
                                0,
                                1,
                                udpDiagnosticRecord.getEngineHours(),
                                udpDiagnosticRecord.getSequenceId());
                if (unassignedDriverLog != null) {
                    // Each accepted record becomes a code 53 entry (category 3 when active, 4
                    // otherwise) in the unassigned log, added with 7 instead of the 6 used
                    // elsewhere in this class.
                    unassignedDriverLog.addDriverLogEntry(diagnosticMalfunctionDriverLogEntry, 7);
                }

                // Only records on or after the start of the allowed time window update the unassigned UVA state
                if (udpDiagnosticRecordTimestamp.isSameCalendarDate(earliestUvaEventTime) || udpDiagnosticRecordTimestamp.isGreater(earliestUvaEventTime)) {
                    // Only records on the window start date or later update the unassigned state,
                    // so earlier records appear in the log only.
                    mUnassignedDmState.setUvaComplianceDiagState(new DiagnosticMalfunctionState(udpDiagnosticRecord.getStatus(),
                            udpDiagnosticRecordTimestamp,
                            0,
                            1));
                }

                // Any accepted record triggers a save and publish, even when the state was not
                // touched.
                isAnyDiagnosticEventApplied = true;
            }
        }

        // The active flag follows the status of the last record within the allowed time window
        diagnosticRecordFile.setDiagnosticActiveFromThisEldLogin(isActive);

        // Save the diag telemetry in the UDP data holder
        mUdpDiagnosticRecordHolder.set(diagnosticRecordFile);

        Logger.get().d(LOG_TAG, String.format(Locale.US, "retrieveUvaDiagnosticObcFile(): isDiagnosticActiveFromThisEldLogin: %1$s, " +
                "earliestUvaEventTime: %2$s", diagnosticRecordFile.isDiagnosticActiveFromThisEldLogin(), earliestUvaEventTime.toUniversalString()));

        if (isAnyDiagnosticEventApplied) {
            setIsDataDirty(true);
            publishDmChangedBusEvent();
        }
    }

    /**
     * Logs a cleared UVA diagnostic to the unassigned driver log and resets the unassigned UVA diagnostic state.
     */
    public IDiagnosticMalfunctionDriverLogEntry createUdpDiagnosticClear(DTDateTime timestamp) {
        float latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
        float longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
        int stateCode = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
        // Serial starts as the current OBC serial and is replaced by the AVL serial when a
        // validated AVL exists; odometer and engine hours stay -1 without one.
        long serialNumber = mObcSerialNumber;
        float odometer = -1;
        float engineHours = -1;
        AvlData avlData = IgnitionGlobals.getValidatedAvl();

        if (avlData != null) {
            latitude = avlData.getLatitude();
            longitude = avlData.getLongitude();
            stateCode = avlData.getStateCode();
            serialNumber = avlData.getSerialNoLong();
            odometer = avlData.getOdometer();
            engineHours = avlData.getTotalEngineHours();
        }

        IDiagnosticMalfunctionDriverLogEntry malfunctionDriverLogEntry = mDriverLogEntryFactory.createUdpDiagnosticDriverLogEntry(
                timestamp,
                4,
                latitude,
                longitude,
                stateCode,
                serialNumber,
                odometer,
                53,
                0,
                1,
                engineHours,
                (short) 0);

        IDriverLog unassignedDriverLog = mDriverLogManager.getUnassignedDriverLog();
        if (unassignedDriverLog != null) {
            // Added with 6, the same value performUdpRecordMonitoring uses for its active entries.
            unassignedDriverLog.addDriverLogEntry(malfunctionDriverLogEntry, 6);
        }

        // The cleared state uses system id 0, unlike the system id 1 of the activation in
        // performUdpRecordMonitoring.
        mUnassignedDmState.setUvaComplianceDiagState(new DiagnosticMalfunctionState(0,
                timestamp,
                0,
                0));
        setIsDataDirty(true);
        publishDmChangedBusEvent();

        return malfunctionDriverLogEntry;
    }

    /**
     * Synchronized because the flag is set from processor callbacks and event processing as well
     * as read in performOneCycle.
     */
    private synchronized boolean isDataDirty() {
        return mIsDataDirty;
    }

    private synchronized void setIsDataDirty(boolean value) {
        mIsDataDirty = value;
    }

    /**
     * A null log gives an empty list so callers can iterate without checks.
     */
    private List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntries(IDriverLog eldLog, int filter) {
        if (eldLog == null) {
            return new ArrayList<>();
        }

        // Queries from the window start computed by getOldestStartTimeUtc, with an open end.
        return eldLog.getDiagnosticMalfunctionDriverLogEntries(filter, getOldestStartTimeUtc(eldLog), null);
    }

    /**
     * Like the method above but with explicit bounds; either bound may be null.
     */
    private List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntriesBetweenTimes(
            IDriverLog eldLog, int filter, DTDateTime startTimeUtc, DTDateTime endTimeUtc) {
        if (eldLog == null) {
            return new ArrayList<>();
        }

        return eldLog.getDiagnosticMalfunctionDriverLogEntries(filter, startTimeUtc, endTimeUtc);
    }

    /**
     * Example: local time Wednesday 15:00, day start hour 0 and 7 days gives the previous
     * Wednesday 00:00 local, returned in UTC.
     */
    private DTDateTime getOldestStartTimeUtc(IDriverLog eldLog)
    {
        IHosRule rule = mConfig.getHosRules().getRule(eldLog.getLastHosRuleId());
        int logDisplayDays = rule != null ? rule.getLogDisplayDays() : 7;
        return DTUtils.fromLocal(DTUtils.toLocal(DTDateTime.now()).getDayStart(mDayStartHour).getDateOffsetByDays(-logDisplayDays));
    }

    /**
     * Looks at today's entries for the code, from newest to oldest, and reports whether the newest
     * one for this serial has event code 1; no entry for the serial means inactive.
     */
    private boolean isMalfunctionActiveOnCurrentDay(IDriverLog eldLog, int filter, long serialNumber) {
        if (eldLog == null) {
            return false;
        }

        boolean isMalfunctionActive = false;

        List<IDiagnosticMalfunctionDriverLogEntry> malfunctionDriverLogEntries = eldLog.
                getDiagnosticMalfunctionDriverLogEntries(filter, DTUtils.getDayStartInUtc(DTDateTime.now(), mDayStartHour), null);

        if (!malfunctionDriverLogEntries.isEmpty()) {
            for (int i = malfunctionDriverLogEntries.size() - 1; i >= 0; i--) {
                // Only use the most recent entry from a piece of hardware
                IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = malfunctionDriverLogEntries.get(i);
                if (diagnosticMalfunctionDriverLogEntry.getSerialNumber() == serialNumber) {
                    // Only the newest entry for the serial decides, even if an older one today was
                    // active.
                    isMalfunctionActive = diagnosticMalfunctionDriverLogEntry.getEventCode() == 1;
                    break;
                }
            }
        }

        return isMalfunctionActive;
    }

    /**
     * Returns the newest code 53 entry for the current OBC, searching the whole log window, or
     * only the given date's day bounds when a date is passed.
     */
    private IDiagnosticMalfunctionDriverLogEntry getUvaDiagnosticDriverLogEntry(IDriverLog eldLog, DTDateTime targetDiagnosticDate) {
        List<IDiagnosticMalfunctionDriverLogEntry> uvaDiagnosticMalfunctionDriverLogEntries;

        // Get all of the UVA Compliance Diagnostic entries to find what was most recently applied for this OBC (filter by target date if given)
        if (targetDiagnosticDate == null)
            uvaDiagnosticMalfunctionDriverLogEntries = getDiagnosticMalfunctionDriverLogEntries(eldLog, 53);
        else {
            int dayStartHour = 0;
            if (null != eldLog) {
                dayStartHour = eldLog.getDayStartHour();
            }
            // Day bounds use the log's own day start hour, or 0 without a log.
            DTDateTime startTime = DTUtils.getDayStartInUtc(targetDiagnosticDate, dayStartHour);
            DTDateTime endTime = DTUtils.fromLocal(DTUtils.toLocal(startTime).getDayEnd(dayStartHour));
            uvaDiagnosticMalfunctionDriverLogEntries = getDiagnosticMalfunctionDriverLogEntriesBetweenTimes(eldLog, 53, startTime, endTime);
        }

        if (!uvaDiagnosticMalfunctionDriverLogEntries.isEmpty()) {
            for (int i = uvaDiagnosticMalfunctionDriverLogEntries.size() - 1; i >= 0; i--) {
                // Only use the most recent entry from a piece of hardware
                IDiagnosticMalfunctionDriverLogEntry uvaDiagnosticDriverLogEntry = uvaDiagnosticMalfunctionDriverLogEntries.get(i);
                if (uvaDiagnosticDriverLogEntry.getSerialNumber() == mObcSerialNumber) {
                    return uvaDiagnosticDriverLogEntry;
                }
            }
        }

        return null;
    }

    /**
     * Reports whether the newest code 52 entry for the current OBC within the given bounds has
     * event code 3.
     */
    private boolean isDataTransferDiagnosticDriverLogEntryActive(IDriverLog eldLog, DTDateTime startTimeUtc, DTDateTime endTimeUtc) {
        if (eldLog == null) {
            return false;
        }

        boolean isMalfunctionActive = false;

        List<IDiagnosticMalfunctionDriverLogEntry> malfunctionDriverLogEntries = eldLog.
                getDiagnosticMalfunctionDriverLogEntries(52, startTimeUtc, endTimeUtc);

        if (!malfunctionDriverLogEntries.isEmpty()) {
            for (int i = malfunctionDriverLogEntries.size() - 1; i >= 0; i--) {
                // Only use the most recent entry from a piece of hardware
                IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = malfunctionDriverLogEntries.get(i);
                if (diagnosticMalfunctionDriverLogEntry.getSerialNumber() == mObcSerialNumber) {
                    // Event code 3 is the value setDataTransferDiagnosticOrMalfunction writes when
                    // raising the diagnostic.
                    isMalfunctionActive = diagnosticMalfunctionDriverLogEntry.getEventCode() == 3;
                    break;
                }
            }
        }

        return isMalfunctionActive;
    }

    /**
     * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is thrown as
     * is without the caller having to declare it. The RuntimeException return type lets callers
     * write "throw rethrow(e)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        throw (T) throwable;
    }

    /**
     * Default recorder type 2, also the value used for every co-driver start.
     */
    private void checkBeginPaperLogMode(String reason)
    {
        checkBeginPaperLogMode(reason, 2);
    }

    /**
     * Checks if paper log mode (PLM) should be started for primary and/or co-driver due to a malfunction.
     * <br>
     * Paper logs are not started for this purpose if the logged in driver is ELD exempt.
     *
     * @param reason Start paper log mode for this reason.
     */
    private void checkBeginPaperLogMode(String reason, int recorderType)
    {
        // Starts paper log mode for each logged-in person marked eligible in mInPlmFromMalfunction
        // who is not ELD exempt and not already in paper log mode, subject to the host mode and
        // the hidden diagnostics switch.
        int mode;

        if (mHosModule != null)
        {
            mode = mHosModule.getHostMode();
        }
        else
        {
            mode = 3;
        }

        // The hidden diagnostics switch can disable malfunction-driven paper log mode entirely.
        if (!HiddenDiagnosticsActivity.isPlmOnMalfunctionAllowed())
        {
            return;
        }

        // Host mode 1 never starts paper log mode; any other mode continues, mode 3 with the extra
        // vehicle test below.
        if (mode != 1)
        {
            // In mode 3 nothing is started while connected to a non-ELD vehicle
            if (mode == 3)
            {
                final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                if (linkedObc.isConnected() && !linkedObc.isEldVehicle())
                {
                    return;
                }
            }
            DTDateTime now = DTDateTime.now();

            String driverId = mLoginApplication.getDriverId();
            boolean primaryInPaperLogMode = false;

            // Avoid start for non-open logins
            if (mLoginApplication.isLogin() && mInPlmFromMalfunction.containsKey(driverId))
            {
                Boolean value = mInPlmFromMalfunction.get(driverId);
                if (value != null)
                {
                    // Inverted on purpose: false in the map means eligible and not yet started, so
                    // the start only happens for a false entry.
                    primaryInPaperLogMode = !value;
                }
            }
            if (primaryInPaperLogMode)
            {
                Driver driver = mLoginApplication.getDriver();
                // ELD-exempt drivers are not moved into paper log mode.
                if ((driver != null) && !driver.isEldExempt())
                {
                    PaperLogMode paperLogMode = mLoginApplication.getDriverSession().getPaperLogMode();
                    if (!paperLogMode.isInPaperLogMode())
                    {
                        Logger.get().d(LOG_TAG, String.format("checkBeginPaperLogMode(): setting PLM for driver %1$s, reason: %2$s", driverId, reason));
                        // The flag is set before the mode starts, so checkEndPaperLogMode can
                        // later end only what this class started.
                        mInPlmFromMalfunction.put(driverId, true);
                        // Change UX for PLM event via notification
                        notifyKeepPaperLogs();

                        // The primary driver uses the caller's recorder type and also gets a
                        // notification; the co-driver uses type 2 and gets none.
                        paperLogMode.startPaperLogMode(driverId, now, reason, recorderType);
                    }
                }
            }
            String coDriverId = mLoginApplication.getCoDriverId();
            boolean coDriverInPaperLogMode = false;
            // Avoid start for non-open logins.
            if (mLoginApplication.isCoLogin() && mInPlmFromMalfunction.containsKey(coDriverId))
            {
                Boolean value = mInPlmFromMalfunction.get(coDriverId);
                if (value != null)
                {
                    coDriverInPaperLogMode = !value;
                }
            }
            if (coDriverInPaperLogMode)
            {
                Driver coDriver = mLoginApplication.getCoDriver();
                if ((coDriver != null) && !coDriver.isEldExempt())
                {
                    PaperLogMode paperLogMode = mLoginApplication.getCoDriverSession().getPaperLogMode();
                    if (!paperLogMode.isInPaperLogMode())
                    {
                        Logger.get().d(LOG_TAG, String.format("checkBeginPaperLogMode(): setting PLM for driver %1$s, reason: %2$s", coDriverId, reason));
                        mInPlmFromMalfunction.put(coDriverId, true);
                        paperLogMode.startPaperLogMode(coDriverId, now, reason, 2);
                    }
                }
            }
        }
    }

    /**
     * Checks if paper log mode (PLM) started due to a malfunction should be ended for primary and/or co-driver.
     *
     * @see #checkBeginPaperLogMode(String, int)
     */
    private void checkEndPaperLogMode()
    {
        // Ends paper log mode only when the sole remaining malfunction is the sub code 2 other
        // compliance one.
        if (isOnlyPlmFromMalfunctionActive())
        {
            DTDateTime now = DTDateTime.now();
            // Try to end driver paper log mode
            String driverId = mLoginApplication.getDriverId();
            boolean primaryInPaperLogMode = false;
            // Avoid end for non-open logins
            if (mLoginApplication.isLogin() && mInPlmFromMalfunction.containsKey(driverId))
            {
                Boolean value = mInPlmFromMalfunction.get(driverId);
                if (value != null)
                {
                    // Unlike the start check, true means this class started paper log mode and may
                    // end it.
                    primaryInPaperLogMode = value;
                }
            }
            if (primaryInPaperLogMode)
            {
                PaperLogMode paperLogMode = mLoginApplication.getDriverSession().getPaperLogMode();
                if (paperLogMode.isInPaperLogMode())
                {
                    Logger.get().d(LOG_TAG, String.format("checkEndPaperLogMode(): clearing PLM for driver %1$s as there are no malfunctions", driverId));
                    mInPlmFromMalfunction.put(driverId, false);

                    // Change UX for PLM event via notification
                    notifyResumeUseOfEld();
                    // The notification is sent before ending the mode; the map entry is already
                    // false, so a new malfunction can start it again.
                    paperLogMode.endPaperLogMode(driverId, now, 2);
                }
            }
            // Try to end co-driver paper log mode
            String coDriverId = mLoginApplication.getCoDriverId();
            boolean coPrimaryInPaperLogMode = false;
            // Avoid end for non-open logins
            if (mLoginApplication.isCoLogin() && mInPlmFromMalfunction.containsKey(coDriverId))
            {
                Boolean value = mInPlmFromMalfunction.get(coDriverId);
                if (value != null)
                {
                    coPrimaryInPaperLogMode = value;
                }
            }
            if (coPrimaryInPaperLogMode)
            {
                PaperLogMode paperLogMode = mLoginApplication.getCoDriverSession().getPaperLogMode();
                if (paperLogMode.isInPaperLogMode())
                {
                    Logger.get().d(LOG_TAG, String.format("checkEndPaperLogMode(): clearing PLM for driver %1$s as there are no malfunctions", coDriverId));
                    mInPlmFromMalfunction.put(coDriverId, false);
                    paperLogMode.endPaperLogMode(coDriverId, now, 2);
                }
            }
        }
    }

    /**
     * The bool resource id is passed to NotificationFactory as the notification identifier.
     */
    private void notifyKeepPaperLogs()
    {
        Notification notification = NotificationFactory.create(android.R.bool.config_enableQrCodeScannerOnLockScreen, null);
        mApplicationManager.sendNotification(notification);
    }

    private void notifyResumeUseOfEld()
    {
        Notification notification = NotificationFactory.create(android.R.bool.config_safetyProtectionEnabled, null);
        mApplicationManager.sendNotification(notification);
    }

    /**
     * Checks whether the last transfer malfunction entry for the current OBC serial number is active.
     *
     * @param driverLog the driver log to query the entries
     * @return true if the last transfer malfunction entry for the current serial number is active
     */
    private boolean isDataTransferMalfunctionDriverLogEntryActive(IDriverLog driverLog)
    {
        boolean isTransferMalfunctionFound = false;
        List<IDiagnosticMalfunctionDriverLogEntry> diagnosticMalfunctionEntries =
                getDiagnosticMalfunctionDriverLogEntries(driverLog, 83);

        if (!diagnosticMalfunctionEntries.isEmpty())
        {
            for (int index = diagnosticMalfunctionEntries.size() - 1; index >= 0; --index)
            {
                final IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunction = diagnosticMalfunctionEntries.get(index);
                if (diagnosticMalfunction.getSerialNumber() == mObcSerialNumber)
                {
                    // Only the newest entry for the serial decides; an older active entry behind a
                    // cleared one does not count.
                    if (diagnosticMalfunction.getEventCode() == 1)
                    {
                        isTransferMalfunctionFound = true;
                    }

                    // break out of loop as we are considering only the last entry of transfer malfunction for a serial number
                    break;
                }
            }
        }
        return isTransferMalfunctionFound;
    }

    /**
     * Checks whether the last of today's malfunction entries with sub-code 1 or 4 for the given OBC serial number
     * is active.
     *
     * @param driverLog       the driver log to query the entries
     * @param obcSerialNumber serial number of the OBC
     * @return true if that entry is active
     */
    private boolean isOtherMalfunctionCurrentlyActive(IDriverLog driverLog, long obcSerialNumber)
    {
        boolean isActive = false;
        if (driverLog == null)
        {
            return false;
        }

        // Only today's code 79 entries are read, so an activation from a previous day is not
        // found.
        List<IDiagnosticMalfunctionDriverLogEntry> diagnosticMalfunctionEntries =
                driverLog.getDiagnosticMalfunctionDriverLogEntries(79, DTUtils.getDayStartInUtc(DTDateTime.now(), mDayStartHour), null);

        if (!diagnosticMalfunctionEntries.isEmpty())
        {
            for (int index = diagnosticMalfunctionEntries.size() - 1; index >= 0; --index)
            {
                final IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunction = diagnosticMalfunctionEntries.get(index);
                int subCode = diagnosticMalfunction.getDiagnosticMalfunctionSubCode();
                // Entries with other sub codes or another serial are skipped; the newest matching
                // entry decides.
                if (((subCode == 1) || (subCode == 4)) && (diagnosticMalfunction.getSerialNumber() == obcSerialNumber))
                {
                    if (diagnosticMalfunction.getEventCode() == 1)
                    {
                        isActive = true;
                    }
                    break;
                }
            }
        }
        return isActive;
    }

    private boolean canCreatePowerDiagnosticDriverLogEntry(IDriverLog driverLog, int diagnosticSubCode,
                                                           long obcSerialNumber)
    {
        return canCreatePowerDiagnosticDriverLogEntry(driverLog, diagnosticSubCode, 0, null, obcSerialNumber);
    }

    /**
     * A power diagnostic entry with sub-code 49 can only be created when no malfunction of type 80 is active on the
     * current day. Other sub-codes are always allowed.
     *
     * @return True if the entry is allowed or false if not.
     */
    private boolean canCreatePowerDiagnosticDriverLogEntry(IDriverLog driverLog, int diagnosticSubCode,
                                                           int filterSubType, DTDateTime eventDateTime, long obcSerialNumber)
    {
        // Sub code 49 is refused when today's newest code 80 entry for the serial is active; any
        // other sub code is always allowed.
        return (diagnosticSubCode != 49) || !isMalfunctionActiveOnCurrentDay(driverLog, 80, obcSerialNumber);
    }

    /**
     * Keeps the app restart cycle information only if it holds a valid and recent odometer.
     *
     * @param appRestartCycleInfo provides timestamp and avl data for last engine cycle before the app restart
     */
    private void performAppRestartProcessing(CycleInfo appRestartCycleInfo)
    {
        // Both the timestamp and the AVL must exist; otherwise nothing is kept.
        DTDateTime lastEventTime = appRestartCycleInfo.getTimestamp();
        AvlData lastKnownAvl = appRestartCycleInfo.getAvlData();
        if ((lastEventTime != null) && (lastKnownAvl != null))
        {
            double lastOdometer = lastKnownAvl.getOdometer();
            long age = lastKnownAvl.getTimeSinceValidOdometer();
            // Remember this cycle only if we have a valid and recent odometer
            if ((lastOdometer != -1.0F) && (age <= mEldTimeToLive))
            {
                // Example: with a time-to-live of 30 an odometer aged 45 is dropped, while one
                // aged 10 is kept for performMobilePowerMonitoring.
                mAppRestartCycleInfo = appRestartCycleInfo;
            }
            else
            {
                mAppRestartCycleInfo = null;
            }
        }
        else
        {
            mAppRestartCycleInfo = null;
        }
    }

    /**
     * Saves the last cycle time and, when associated to a vehicle, the last cycle information (timestamp and avl data).
     */
    private void storeCycleInfo()
    {
        // The first line is always the last cycle time; cycle data follows only while a vehicle
        // association is active.
        List<String> cycleInfo = new ArrayList<>();

        // The last cycle time is always saved.
        {
            StringBuilder time = new StringBuilder();
            StringUtils.appendParameter(time, "lastCycleTime", ((mLastCycleTimeUtc == null) ? "" : mLastCycleTimeUtc.toString()));
            cycleInfo.add(time.toString());
        }
        // New cycle data is not saved when obc is not associated
        if (mAssociatedToVehicle)
        {
            DTDateTime now = DTDateTime.now();
            AvlData validatedAvl = IgnitionGlobals.getValidatedAvl();
            // The stored timestamp is now and the AVL is the latest validated one, unless its
            // odometer is invalid, in which case the previous AVL is kept.
            mCycleInfo.setData(now, validatedAvl);
            cycleInfo.addAll(mCycleInfo.toStringList());
        }
        // A write without cycle data still overwrites any earlier cycle lines, so a record made
        // while unassociated only holds the time.
        mRecStoreUtils.writeTextStorage(mLastCycleStorage, cycleInfo);
    }

    /**
     * Provides cleaning of the cycle information (timestamp and avl data) in persistence.
     */
    private void clearCycleInfo()
    {
        // Rewrites the record with only the time line, so getLastCycleInfo returns null after the
        // next restart.
        List<String> cycleInfo = new ArrayList<>();

        // Only the last cycle time is kept.
        {
            StringBuilder time = new StringBuilder();
            StringUtils.appendParameter(time, "lastCycleTime", ((mLastCycleTimeUtc == null) ? "" : mLastCycleTimeUtc.toString()));
            cycleInfo.add(time.toString());
        }
        mRecStoreUtils.writeTextStorage(mLastCycleStorage, cycleInfo);
    }

    /**
     * Provides getting the stored cycle information (timestamp and avl data) from persistence.
     */
    private CycleInfo getLastCycleInfo()
    {
        // Returns null when the record is empty or holds only the time line.
        CycleInfo cycleInfo = null;

        // The returned list is changed in place below when its first element is removed.
        List<String> valueList = mRecStoreUtils.readTextStorage(mLastCycleStorage);

        if (!valueList.isEmpty())
        {
            // First entry is the last cycle event time
            String valueText = StringUtils.getParseValue(valueList.get(0), "lastCycleTime", "");
            if (!StringUtils.isEmpty(valueText))
            {
                mLastCycleTimeUtc = new DTDateTime(valueText);
            }
            // Remove that field
            valueList.remove(0);

            // The remaining lines are the CycleInfo lines written by toStringList.
            if (!valueList.isEmpty())
            {
                cycleInfo = new CycleInfo(valueList);
            }
        }
        return cycleInfo;
    }

    /**
     * Keeps the processors' view of co-driver presence in step with driver change events.
     */
    private void setCoDriverLoginStateInDmProcessors(boolean coDriverLogin)
    {
        mPowerComplianceDmProcessor.setCoDriverLoggedIn(coDriverLogin);
        mEngineSyncDmProcessor.setCoDriverLoggedIn(coDriverLogin);
        mEngineSyncFromPowerComplianceDmProcessor.setCoDriverLoggedIn(coDriverLogin);
        mPositionComplianceDmProcessor.setCoDriverLoggedIn(coDriverLogin);
        mDataRecordingDmProcessor.setCoDriverLoggedIn(coDriverLogin);
    }

    // Determines the event code from the diagnostic entry type and sub-code
    private int getEventCode(int eventType, int eventSubCode)
    {
        // Defaults to 4 for unknown types.
        int eventCode = 4;
        switch (eventType)
        {
            case 1:
            case 49:
            case 50:
            case 52:
            case 53:
            case 54:
                // For these types sub code 1 gives 3 and any other sub code gives 4; e.g. type 52
                // with sub code 1 gives 3.
                if (eventSubCode == 1)
                {
                    eventCode = 3;
                }
                break;
            case 69:
            case 76:
            case 79:
            case 80:
            case 82:
            case 83:
            case 84:
                // For these types sub code 1 gives 1 and any other sub code gives 2; e.g. type 83
                // with sub code 0 gives 2.
                eventCode = (eventSubCode == 1 ? 1 : 2);
                break;
            default:
                break;
        }
        return eventCode;
    }

    /**
     * Provides storage with manipulation of cycle data.
     */
    private static class CycleInfo
    {
        /**
         * Each saved line carries a "data" parameter naming its field (timestamp or avlData),
         * followed by ';' and the value.
         */
        private final static String INIT_STR_DATA          = "data";
        private final static String INIT_STR_TIMESTAMP     = "timestamp";
        private final static String INIT_STR_AVL_DATA      = "avlData";

        /**
         * Both stay null until set or restored; toStringList fills them with defaults when they
         * are null.
         */
        private DTDateTime mTimestamp = null;
        private AvlData mAvlData = null;

        CycleInfo()
        {
        }

        CycleInfo(List<String> savedStringList)
        {
            fromStringList(savedStringList);
        }

        public void setData(DTDateTime timestamp, AvlData avlData)
        {
            mTimestamp = timestamp;
            // An AVL with an invalid odometer is ignored, so the previous AVL remains the last
            // good one.
            if ((avlData != null) && (avlData.getOdometer() != -1.0F))
            {
                mAvlData = avlData;
            }
        }

        public DTDateTime getTimestamp()
        {
            return mTimestamp;
        }

        public AvlData getAvlData()
        {
            return mAvlData;
        }

        /**
         * Provides saving of the last known cycle information (timestamp and avl data). A string list is
         * produced to the caller to further persist to records store later.
         */
        List<String> toStringList()
        {
            // Produces two lines: the timestamp line first, then the AVL line.
            List<String> savedStringList = new ArrayList<String>();

            {
                StringBuilder time = new StringBuilder();
                // A missing timestamp is replaced by now and stored in the field, so later calls
                // reuse that value.
                if (mTimestamp == null)
                {
                    // Use current time if we don't have time, even though it won't be exact.
                    mTimestamp = DTDateTime.now();
                }
                StringUtils.appendParameter(time, INIT_STR_DATA, INIT_STR_TIMESTAMP);
                savedStringList.add(time.append(String.format(";%1$s", mTimestamp)).toString());
            }
            {
                StringBuilder avl = new StringBuilder();
                // A missing AVL is replaced by an empty AvlData and stored, so restore always
                // finds an AVL line.
                if (mAvlData == null)
                {
                    // Store an empty AVL record when none is known
                    mAvlData = new AvlData();
                }
                StringUtils.appendParameter(avl, INIT_STR_DATA, INIT_STR_AVL_DATA);
                savedStringList.add(avl.append(String.format(";%1$s", mAvlData.toInitString())).toString());
            }
            return savedStringList;
        }

        /**
         * Provides getting of the last known cycle information (timestamp and avl data) previously stored
         * as string list.
         */
        private void fromStringList(List<String> saveStringList)
        {
            // Lines may come in any order and unknown names are ignored; a later line with the
            // same name overwrites an earlier one.
            for (String data : saveStringList)
            {
                String value = StringUtils.getParseValue(data, INIT_STR_DATA, "");
                // Everything after the first ';' is the value; a line ending right after ';' is
                // skipped because the index must stay below the length.
                int tsep = data.indexOf(";");
                int total = data.length();

                // The name is read with getParseValue, and the value is taken from after the ';'.
                if (value.compareTo(INIT_STR_TIMESTAMP) == 0)
                {
                    // Timestamp data
                    if ((tsep >= 0) && (++tsep < total))
                    {
                        String stringTime = data.substring(tsep);
                        mTimestamp = new DTDateTime(stringTime);
                    }
                }
                else
                    if (value.compareTo(INIT_STR_AVL_DATA) == 0)
                    {
                        // AVL data
                        if ((tsep >= 0) && (++tsep < total))
                        {
                            String avlData = data.substring(tsep);
                            mAvlData = new AvlData(avlData);
                        }
                    }
            }
        }
    }
}
