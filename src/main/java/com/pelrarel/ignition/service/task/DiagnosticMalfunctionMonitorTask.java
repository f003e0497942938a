package com.pelrarel.ignition.service.task;

import android.content.Context;
import android.os.Handler;
import com.dorderix.busevents.contract.application.DiagnosticMalfunctionEntriesRetrieved;
import com.dorderix.busevents.contract.application.DriverStatusChanged;
import com.dorderix.busevents.contract.application.EldLoginStateChanged;
import com.dorderix.busevents.contract.application.ErodsFileTransferred;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.PaperLogModeChanged;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesRetrieved;
import com.dorderix.busevents.contract.application.UnsupportedObcVersionDetected;
import com.dorderix.busevents.contract.application.VehicleAssociationChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DiagnosticMalfunctionMonitorTask extends ITask
{
	public static final long                                                  SUCCESSFUL_FILE_GENERATION_RETEST_INTERVAL                        = 7L;
	public static final long                                                  FAILED_FILE_GENERATION_RETEST_INTERVAL                            = 24L;
	public static final short                                                 CREATE_NEW_SEQUENCE_ID                                            = 0;
	/**
	 * The thresholds below are written as minutes times 60, e.g. 15*60 = 900 and 30*60 = 1800.
	 */
	public static final int                                                   UVA_DIAGNOSTIC_CLEAR_THRESHOLD                                    = 15*60;
	private static final int                                                  UVA_DIAGNOSTIC_ACTIVE_THRESHOLD                                   = 30*60;
	public static final long                                                  ENGINE_SYNC_TIME_THRESHOLD                                        = 30*60;
	public static final long                                                  POSITION_COMPLIANCE_THRESHOLD                                     = 60*60;
	private static final long                                                 TIMING_COMPLIANCE_THRESHOLD                                       = 10*60;
	public static final long                                                  MALFUNCTION_TIME_WINDOW_LENGTH                                    = -24;
	private static final String                                               LOG_TAG = DiagnosticMalfunctionMonitorTask.class.getSimpleName();
	private static final int                                                  DATA_RECORDING_CLEAR_MEMORY_THRESHOLD_DELTA                       = 15;

	private static final int                                                  DATA_RECORDING_CLEAR_STORAGE_THRESHOLD_FACTOR                     = 2;
	
	private final IWakeUpThread                                               mWakeUpThread;
    private final Queue<VehicleAssociationChanged>                            mVaChangedEventQueue;
    private final Queue<DriverStatusChanged>                                  mDriverChangedEventQueue;
    private final Queue<DiagnosticMalfunctionEntriesRetrieved>                mDmRetrievedEventQueue;
    /**
     * This queue and the next are typed with fully qualified names, but they are the same types as
     * the imported PaperLogModeChanged and EldLoginStateChanged.
     */
    private final Queue<com.dorderix.busevents.contract.application.PaperLogModeChanged> mPlmChangedEventQueue;
    private final Queue<com.dorderix.busevents.contract.application.EldLoginStateChanged> mEldLoginStateChangedEventQueue;
    private final Queue<ErodsFileTransferred>                          		  mErodsFileTransferredEventQueue;
    private final Queue<UnsupportedObcVersionDetected>						  mUnsupportedObcVersionDetectedEventQueue;
    private final Queue<ObcConnectionChanged>								  mObcConnectionChangedEventQueue;
    private final Queue<UnhandledUvaEntriesRetrieved>						  mUnhandledUvaEntriesRetrievedEventQueue;
	
	private final DiagnosticMalfunctionProcessor                              mPowerComplianceDmProcessor;
	private final DTDateTime                                                  mLastProcessedPowerComplianceTimestamp;
	private SystemDiagnosticMalfunctionState								  mDriverDmState;
	private SystemDiagnosticMalfunctionState								  mCoDriverDmState;
	private SystemDiagnosticMalfunctionState								  mUnassignedDmState;
	private final DiagnosticMalfunctionProcessor                              mEngineSyncDmProcessor;
	private final DTDateTime                                                  mLastProcessedEngineSyncTimestamp;
	private final DiagnosticMalfunctionProcessor                              mPositionComplianceDmProcessor;
	private final DTDateTime                                                  mLastProcessedPositionComplianceTimestamp;
	
	private final DiagnosticMalfunctionProcessor                              mDataRecordingDmProcessor;
	private final DTDateTime                                                  mLastProcessedDataRecordingTimestamp;
	private List<IDriverLogEntry>                                             mUdpDriverLogEntries;
	/**
	 * These start true, so before any disconnection nothing counts as a missing request.
	 */
	private boolean                                                           mHaveReceivedUdpRequestSinceLastDisconnection = true;
	private boolean                                                           mHaveReceivedReadAllSinceLastDisconnection = true;

		
	private final DiagnosticMalfunctionProcessor                              mEngineSyncFromPowerComplianceDmProcessor;
	private final DTDateTime                                                  mLastProcessedEngineSyncFromPowerComplianceTimestamp;
	private final CycleInfo                                                   mCycleInfo;
	
	private boolean                                                           mIsDataDirty = false;
			
	private final LoginApplication                                            mLoginApplication;
	private final ApplicationManager                                          mApplicationManager;
	private final Context                                                     mApplicationContext;
	private final RecStoreUtils                                               mRecStoreUtils;
	private final String                                                      mClassStorage;
	private final String                                                      mDriverStorage;
	private final String                                                      mCoDriverStorage;
	private final String                                                      mUnassignedStorage;
	private final String                                                      mVehicleStorage;
	private final String                                                      mLastCycleStorage;
	private DTDateTime                                                        mLastCycleTimeUtc;
	private CycleInfo                                                         mAppRestartCycleInfo;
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
	private long                                                              mObcSerialNumber = 0;
	private long                                                              mPreviousObcSerialNumber = 0;
	private boolean                                                           mCanProcessMobileDiagMalfEntries = false;
	private boolean                                                           mCanProcessEldEntries = false;
	private boolean                                                           mAssociatedToVehicle;
	private DTDateTime                                                        mLastTimingCheckUtc = null;
	private boolean                                                           mReferenceTimeError = false;
	private DTDateTime                                                        mDataRecordingMalfunctionMemoryStartTimeUtc = null;
	
	private float                                                             mDistanceThreshold;
	private int                                                               mTimingCheckInterval;
	/**
	 * This flag is final and false, so a data recording malfunction is never reported as coming
	 * from the OBC. Only the device-side flag can change.
	 */
	private final boolean                                                     mDataRecordingMalfOnObc = false;
	private boolean                                                           mDataRecordingMalfOnDevice = false;
	private int                                                               mDataRecordingMalfunctionStorageThreshold;
	private int                                                               mEldTimeToLive;
	private int                                                               mConnectionTimeout;
	private int                                                               mReadTimeout;
	
	private DTDateTime                                                        mErodsFileTestDateUtc = null;
	private DTDateTime 														  mErodsFileTestDateUtcCanadian = null;
	private DTDateTime 														  mErodsTransferTestDateUtc = null;
	private int 															  mErodsFileErrorCount = 0;
	private int 															  mErodsFileErrorCountCanadian = 0;
	private int 															  mFileTransferAttempts = 0;
	private boolean 														  mIsTestDateReseted;
	private int                                                               mDayStartHour;

	private IEvent<VehicleAssociationChanged>                       mVaChanged;
	private IEvent<DriverStatusChanged>                             mDriverChanged;
	private IEvent<DiagnosticMalfunctionEntriesRetrieved>           mDmRetrieved;
	private IEvent<PaperLogModeChanged>                             mPlmChanged;
	private IEvent<EldLoginStateChanged>                            mEldLoginStateChanged;
	private IEvent<ErodsFileTransferred>                   			mErodsFileTransferred;
	private IEvent<UnsupportedObcVersionDetected>					mUnsupportedObcVersionDetected;	
	private IEvent<ObcConnectionChanged>							mObcConnectionChangedDetected;
	private IEvent<UnhandledUvaEntriesRetrieved>					mUnhandledUvaEntriesRetrievedDetected;
	
	private final Handler                                           mMainThreadHandler;

	/**
	 * These suffixes and the separators below form the keys and key/value pairs used when the task
	 * state is written to and read from storage. Changing them would stop previously saved values
	 * from being found.
	 */
	private static final String INIT_STR_DRIVER                                   = "driver";
	private static final String INIT_STR_CO_DRIVER                                = "coDriver";
	private static final String INIT_STR_UNASSIGNED                               = "unassigned";
	private static final String INIT_STR_VEHICLE                                  = "vehicle";
	private static final String INIT_STR_LAST_CYCLE_TIME                          = "lastCycleTime";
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

	private static final String CACHE_CONTROL                                     = "Cache-Control";
	private static final String CACHE_CONTROL_NO_CACHE                            = "no-cache";
	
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
		
		// This reads mDistanceThreshold each time it is called, not once here. The calculator
		// therefore sees the value assigned further down from the HOS module or the default, even
		// though it is built before that assignment.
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
		
		// This callback is shared by every processor. Any activation marks the persisted data
		// dirty and publishes a changed event, whichever check raised it.
		final IFunction1<Boolean, Void> onMalfunctionActive = new IFunction1<Boolean, Void>(){
			@Override
			public Void call(Boolean isActive) {
				setIsDataDirty(true);
				publishDmChangedBusEvent();
				return null;
			}
		};

		// Both engine sync processors use this callback. The status test always reads
		// mEngineSyncDmProcessor, even when the call comes from
		// mEngineSyncFromPowerComplianceDmProcessor.
		final IFunction1<Boolean, Void> engineSyncMalfunctionActive = new IFunction1<Boolean, Void>(){
			@Override
			public Void call(Boolean isActive) {
				
				/* notify the driver of an active engine sync malfunction unless in paper log mode */
				if (mEngineSyncDmProcessor.getCurrentDiagnosticState().getStatus() == 1 && 
						isActive && !mLoginApplication.getDriverSession().getPaperLogMode().isInPaperLogMode()) {
					
					Notification notification = NotificationFactory.create(17891344, null);
					mApplicationManager.sendNotification(notification);					
				}
				
				// This is always delegated, so the dirty flag and bus event happen whether or not
				// a notification was sent.
				return onMalfunctionActive.call(isActive);
			}
		};
		
		mPowerComplianceDmProcessor                      = new DiagnosticMalfunctionProcessor(new DistanceBasedMalfunctionCalculator(distanceThresholdFn, malfunctionTimeWindowLengthFn), onMalfunctionActive);
		// Each last-processed timestamp starts at time 0, before any real entry time.
		mLastProcessedPowerComplianceTimestamp           = new DTDateTime(0);
		mEngineSyncDmProcessor                           = new DiagnosticMalfunctionProcessor(new TimeBasedMalfunctionCalculator(engineSyncTimeThresholdFn, malfunctionTimeWindowLengthFn), engineSyncMalfunctionActive);
		mLastProcessedEngineSyncTimestamp                = new DTDateTime(0);		
		mPositionComplianceDmProcessor                   = new DiagnosticMalfunctionProcessor(new TimeBasedMalfunctionCalculator(positionComplianceThresholdFn, malfunctionTimeWindowLengthFn), onMalfunctionActive);
		mLastProcessedPositionComplianceTimestamp        = new DTDateTime(0);
		
		mDataRecordingDmProcessor                        = new DiagnosticMalfunctionProcessor(new DataRecordingMalfunctionCalculator(), onMalfunctionActive);
		mLastProcessedDataRecordingTimestamp             = new DTDateTime(0);
		mEngineSyncFromPowerComplianceDmProcessor        = new DiagnosticMalfunctionProcessor(new EngineHoursMalfunctionCalculator(engineSyncTimeThresholdFn, malfunctionTimeWindowLengthFn), engineSyncMalfunctionActive);
		mLastProcessedEngineSyncFromPowerComplianceTimestamp = new DTDateTime(0);
		mCycleInfo                                       = new CycleInfo();
		
		mLoginApplication                                = LoginApplication.getInstance();
		mApplicationManager                              = ApplicationManager.getInstance();

		final IPortableIoC ioc                                = Container.getInstance();
		mApplicationContext                              = ioc.resolve(Context.class);
		mRecStoreUtils                                   = RecStoreUtils.getInstance(mApplicationContext);
		mClassStorage                                    = LOG_TAG;
		// Keys are built as "<simple class name>.<suffix>", e.g.
		// "DiagnosticMalfunctionMonitorTask.driver", so each driver role gets its own record-store
		// entry under the class name.
		mDriverStorage                                   = String.format("%1$s.%2$s", mClassStorage, INIT_STR_DRIVER); //$NON-NLS-1$
		mCoDriverStorage                                 = String.format("%1$s.%2$s", mClassStorage, INIT_STR_CO_DRIVER); //$NON-NLS-1$
		mUnassignedStorage                               = String.format("%1$s.%2$s", mClassStorage, INIT_STR_UNASSIGNED); //$NON-NLS-1$
		mVehicleStorage                                  = String.format("%1$s.%2$s", mClassStorage, INIT_STR_VEHICLE); //$NON-NLS-1$
		mLastCycleStorage                                = CycleInfo.class.getSimpleName();
		mInPlmFromMalfunction        			         = new HashMap<String, Boolean>();
		
		// restoreData runs before the IoC-resolved finals below and the HOS thresholds are
		// assigned. At this point those fields still hold null or 0, so anything restored here
		// must not depend on them.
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
		
		// Without a HOS module, fixed fallback values are used so every threshold still has a
		// usable value.
		if ( mHosModule != null )
		{
			mDistanceThreshold                         = mHosModule.getEldPowerComplianceMonitoringDistance();
			// The HOS setting is in minutes and the field holds seconds, e.g. 60 becomes 3600,
			// matching the default below.
			mTimingCheckInterval                       = mHosModule.getEldTimingComplianceMonitoringInterval() * 60;
			mDataRecordingMalfunctionStorageThreshold  = mHosModule.getEldDataRecordingComplianceMonitoringAvailableStorage();
			mEldTimeToLive                             = mHosModule.getEldTimeToLive();
			// The timeouts are configured in seconds and multiplied into milliseconds as a long
			// before the int cast, e.g. 20 becomes 20000.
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
			
		// When no previous cycle record exists, restart processing is skipped and
		// mAppRestartCycleInfo stays null.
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

		// While a resumed session has not finished its resume processing, the whole cycle is
		// skipped and retried on the next execute.
		if (IgnitionGlobals.isResumeSession()
				&& !IgnitionGlobals.isResumeProcessingComplete()) {

			Logger.get()
					.d(LOG_TAG,
							"execute(): resume processing has not completed. Skipping cyclic processing."); //$NON-NLS-1$
		} else {
			// Exceptions are logged and swallowed so that one failing cycle does not stop later
			// calls to execute.
			try {
				performOneCycle();
			} catch (Exception e) {
				Logger.get().e(LOG_TAG,
						"execute(): Exception in performOneCycle()", e); //$NON-NLS-1$
			}
		}
	}
}
