package com.pelrarel.ignition.service.task;
import com.dorderix.busevents.contract.application.DiagnosticMalfunctionEntriesRetrieved;
import com.dorderix.busevents.contract.application.DriverStatusChanged;
import com.dorderix.busevents.contract.application.EldLoginStateChanged;
import com.dorderix.busevents.contract.application.ErodsFileTransferred;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.PaperLogModeChanged;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesRetrieved;
import com.dorderix.busevents.contract.application.UnsupportedObcVersionDetected;
import com.dorderix.busevents.contract.application.VehicleAssociationChanged;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.HOSModule;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Monitors diagnostic and malfunction conditions and processes the related events.
 */
public class DiagnosticMalfunctionMonitorTask extends ITask
{
	private static final String LOG_TAG;

	private SystemDiagnosticMalfunctionState mCoDriverDmState;
	private int mDayStartHour;
	private SystemDiagnosticMalfunctionState mDriverDmState;
	private DTDateTime mLastCycleTimeUtc;

	// events processed by this task
	private final Queue<VehicleAssociationChanged> mVaChangedEventQueue;
	private final Queue<PaperLogModeChanged> mPlmChangedEventQueue;
	private final Queue<EldLoginStateChanged> mEldLoginStateChangedEventQueue;
	private final Queue<ErodsFileTransferred> mErodsFileTransferredEventQueue;
	private final Queue<UnsupportedObcVersionDetected> mUnsupportedObcVersionDetectedEventQueue;
	private final Queue<ObcConnectionChanged> mObcConnectionChangedEventQueue;
	private final Queue<DiagnosticMalfunctionEntriesRetrieved> mDmRetrievedEventQueue;
	private final Queue<UnhandledUvaEntriesRetrieved> mUnhandledUvaEntriesRetrievedEventQueue;
	private final Queue<DriverStatusChanged> mDriverChangedEventQueue;

	private boolean mHaveReceivedUdpRequestSinceLastDisconnection = true;
	private boolean mHaveReceivedReadAllSinceLastDisconnection = true;

	private long mObcSerialNumber = 0;
	private long mPreviousObcSerialNumber = 0;
	private boolean mCanProcessMobileDiagMalfEntries = false;
	private boolean mCanProcessEldEntries = false;
	private boolean mAssociatedToVehicle = false;

	private final DiagnosticMalfunctionProcessor mPowerComplianceDmProcessor;
	private final DTDateTime mLastProcessedPowerComplianceTimestamp;

	private final LoginApplication mLoginApplication;

	private Map<String, Boolean> mInPlmFromMalfunction;

	private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
	private final IDriverLogManager mDriverLogManager;
	private final IDriverLogUtils mDriverLogUtils;
	private final HOSModule mHosModule;

	private float mDistanceThreshold;
	private int mTimingCheckInterval;
	private int mDataRecordingMalfunctionStorageThreshold;
	private int mEldTimeToLive;

	/**
	 * Processes all queued events and then runs every monitoring check once.
	 */
	private void performOneCycle()
	{
		// Event queues are drained in a fixed order: connection changes, DM entries, unhandled UVA
		// entries, driver changes, vehicle association, unsupported OBC, ELD login, paper log
		// mode, then file transfers. Driver changes run before paper log mode events so a new
		// driver or co-driver state object exists before a paper log mode change is recorded into
		// it.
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

		// The day start hour is refreshed every cycle, before the monitoring checks run, so they
		// use the current driver's log; with no logged-in driver or no driver log it falls back to
		// 0.
		if (mLoginApplication.isLogin())
		{
			IDriverLog driverLog = mDriverLogManager.getDriverLog();
			mDayStartHour = (driverLog != null) ? driverLog.getDayStartHour() : 0;
		}
		else
		{
			mDayStartHour = 0;
		}

		// The monitoring checks run only after every queued event has been applied, so they see
		// the state those events left behind.
		performPowerMonitoring();
		performEngineSynchronizationMonitoring();
		performTimingMonitoring();
		performPositionMonitoring();
		performDataRecordingMonitoring();
		performErodsFileGenerationMonitoring(false);
		performErodsFileTransferMonitoring();
		checkEndPaperLogMode();
		performMissingDataMonitoring();

		// Data is saved at most once per cycle, and only when an event or a check marked it dirty.
		if (isDataDirty())
		{
			saveData();
		}

		// The cycle time is taken after the checks and the save, so the stored value marks the end
		// of a completed cycle.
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
		// A null entry is ignored and nothing is stored.
		if (entry == null)
		{
			return;
		}
		String logMessage = String.format("processDmReceivedEvent(): processing a received DM event: %1$s", entry);
		Logger.get().d(LOG_TAG, logMessage);
		IDriverLog log = mDriverLogManager.getDriverLog();
		
		// "-999" is the sentinel for "no driver found". If the driver's log does not claim the
		// entry, the co-driver's log is asked next. If neither claims it, the entry is stored
		// under "-999".
		String driverId = "-999";
		if (log != null) {
			driverId = log.getAssociatedDriverId(entry.getDateTime(), entry.getSerialNumber(), true);
		}

		// The lookup falls through to the co-driver both when there is no driver log and when the
		// driver log returns the sentinel itself.
		if(driverId.equals("-999")) {

			log = mDriverLogManager.getCoDriverLog();

			if(log != null) {
				driverId = log.getAssociatedDriverId(entry.getDateTime(), entry.getSerialNumber(), true);
			}
		}

		entry.setReceivedInRealtime(isRetrievedInRealTime);


		// The sent status is 2 when the entry carries a nonzero previously-sent flag, and 1
		// otherwise.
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
		// Every receive method only queues the event and wakes the task. All real processing
		// happens on the task's own cycle in performOneCycle, in the drain order set there.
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
			// Code 0x04 is passed together with the "Other Malfunction" label when paper log mode
			// is started for an unsupported OBC version.
			final int ELD_DATA_RECORDING_COMPLIANCE_MALFUNCTION_CODE = 0x04;
			checkBeginPaperLogMode("Other Malfunction", ELD_DATA_RECORDING_COMPLIANCE_MALFUNCTION_CODE);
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
		if (vehicleAssociationChanged == null)
		{
			return;
		}
		
		// If the obc was disconnected due to a driver switch then ignore this event.
		if(vehicleAssociationChanged.getTriggerType() == IVehicleAssociationEventData.EventSourceType.DriverSwitched)
		{
			return;
		}
		
		// Type 1 is treated as an association; every other type is handled as a disassociation.
		if (vehicleAssociationChanged.getType() == 1) 
		{
			mAssociatedToVehicle = true;
			// Mobile DM entries stay blocked until the next DM entries retrieved event is
			// processed, which sets this flag back to true.
			mCanProcessMobileDiagMalfEntries = false;

			// Stored OBC entries matching status 2 and type 23 are removed on every new
			// association.
			mDriverLogDatabaseManager.removeAllObcEntries(null, 2, new Integer[]{Integer.valueOf(23)});
			mObcSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
			// The previous serial number is kept only when the linked OBC reports serial 0.
			// Otherwise it tracks the current serial.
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
			mAssociatedToVehicle = false;
			mCanProcessMobileDiagMalfEntries = false;
			mObcSerialNumber = 0;
			// On disassociation both serial numbers are reset to 0 and the DM state is cleared, so
			// the next association starts fresh.
			mPreviousObcSerialNumber = 0;
			clearDiagnosticMalfunctionState();
		}
		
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
			// Only event code 1 allows ELD entries to be processed; any other code turns
			// processing off.
			mCanProcessEldEntries = (eldLoginStateChanged.getEventCode() == 1);
			if (mCanProcessEldEntries)
			{
				// Passing true here runs file generation monitoring right away at login, unlike
				// the regular cycle, which passes false.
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
			// The remark is written to the log of the driver ID carried by the event, which may be
			// either driver.
			IDriverLog log = mDriverLogManager.getLog(erodsFileTransferred.getDriverId());
			int remarkDetail;
			// Transfer type 1 maps to remark details 160 and 161 (success and failure). All other
			// types map to 162 and 163. All of these go under remark type 16.
			if (erodsFileTransferred.getFileTransferType() == 1)
			{
				remarkDetail = erodsFileTransferred.isSuccess() ? 160 : 161;
			}
			else
			{
				remarkDetail = erodsFileTransferred.isSuccess() ? 162 : 163;
			}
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
		
		// Driver actions used here: 1 = driver login, 2 = driver logout, 32 = driver logout with
		// the co-driver taking over, 4 = co-driver login, 8 = co-driver logout, 16 = driver and
		// co-driver swap. Any other action returns without marking data dirty.
		switch(driverChanged.getDriverAction())
		{
			// Driver
			case 1:
			{
				// A driver login resets both states, because a fresh driver session starts with no
				// co-driver.
				mDriverDmState = new SystemDiagnosticMalfunctionState();
				mCoDriverDmState = new SystemDiagnosticMalfunctionState();
				mInPlmFromMalfunction.put(driverChanged.getDriverId(),  false);
				// Thresholds are reloaded only on driver login. Without an HOS module, the
				// previous values stay in place.
				if (mHosModule != null)
				{
					mDistanceThreshold = mHosModule.getEldPowerComplianceMonitoringDistance();
					// The timing check interval is configured in minutes and stored in seconds.
					// For example, a configured 10 becomes 600.
					mTimingCheckInterval = mHosModule.getEldTimingComplianceMonitoringInterval() * 60;
					mDataRecordingMalfunctionStorageThreshold = mHosModule.getEldDataRecordingComplianceMonitoringAvailableStorage();
					mEldTimeToLive = mHosModule.getEldTimeToLive();
				}
				break;
			}
			case 2:
			{
				mDriverDmState = new SystemDiagnosticMalfunctionState();
				mInPlmFromMalfunction.remove(driverChanged.getDriverId());
				mAssociatedToVehicle = false;
				mCanProcessMobileDiagMalfEntries = false;
				mCanProcessEldEntries = false;
				break;
			}
			case 32:
			{
				// The co-driver's state object moves into the driver slot, so the remaining driver
				// keeps its diagnostic and malfunction history.
				mDriverDmState = mCoDriverDmState;
				mCoDriverDmState = new SystemDiagnosticMalfunctionState();
				mInPlmFromMalfunction.remove(driverChanged.getDriverId());
				setCoDriverLoginStateInDmProcessors(false);
				break;
			}
			// Co-Driver
			case 4:
			{
				mCoDriverDmState = new SystemDiagnosticMalfunctionState();	
				mInPlmFromMalfunction.put(driverChanged.getDriverId(), false);
				setCoDriverLoginStateInDmProcessors(true);
				break;
			}
			case 8:
			{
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
				return;
			}
		}
		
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
		
		boolean dmFound = false;
		// Location, odometer and engine-hour fields default to invalid markers (-1 or the GPS
		// invalid constants). They are used when no validated AVL is available, and the log
		// entries are still written with these markers.
		float latitude 		= GpsLocation.GPS_LATITUDE_INVALID_VALUE;
		float longitude		= GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
		int stateCode 		= GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
		long serialNo 		= 0; // default value
		float odometer 		= -1;
		float engineHours	= -1;
		int odometerSource	= -1;
		int engineHoursSource = -1;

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
		
		// Action 0 activates paper log mode and action 1 deactivates it. Other actions change
		// nothing and publish nothing.
		if (paperLogModeChanged.getPaperLogModeAction() == 0) // active
		{	
			if (mLoginApplication.isLogin()) 
			{
				DiagnosticMalfunctionState state = new DiagnosticMalfunctionState(1, dateTime, activationCode, 0);
				
				// Only activation codes 1 and 4 write a malfunction log entry (event code 79,
				// record type 1 for activate) and tag the state with system ID 1. Other codes only
				// update the state object.
				if (activationCode == 1 || activationCode == 4)
				{
					IDriverLog log = mDriverLogManager.getDriverLog();
					mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(log, dateTime, 1,
						latitude, longitude, stateCode, serialNo, odometer, 79, activationCode, 1,
						engineHours, odometerSource, engineHoursSource);
					state.setSystemId(1);
				}

				// add the dm state object to the processor so that it can be
				// updated on the next cycle
				mDriverDmState.setOtherComplianceMalfState(state);
				dmFound = true;
			}
			
			// The driver and co-driver are handled independently, so when both are logged in each
			// gets its own entry and state.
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
			if (mLoginApplication.isLogin())
			{
				DiagnosticMalfunctionState state = new DiagnosticMalfunctionState(0, dateTime, activationCode, 0);
				
				IDriverLog driverLog = mDriverLogManager.getDriverLog();
									

				// An inactive log entry is written only if the other malfunction is still active
				// in that log. This avoids writing a clear with no matching active entry.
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
				
				// Leaving paper log mode resets the malfunction-driven flag for that driver.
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
		
		// The bus event is published only when at least one logged-in driver or co-driver state
		// was updated.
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

		List<DiagnosticMalfunctionObcEntry> uvaList = dmRetrievedEvent.getDiagnosticMalfunctionEventsReceived();

		// if the list is null or empty then there is nothing to process.
		if ((uvaList == null) || (uvaList.isEmpty()))
		{
			return;
		}
 
		// process the active list 
		for (DiagnosticMalfunctionObcEntry entry : uvaList)
		{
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
		// On a disconnect both "received since last disconnection" flags are cleared, and they
		// start out true. A connect event does not set them again here.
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
		// OBC power monitoring runs first, then mobile, then OBC engine sync power.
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
		// Code 49 selects the power compliance entries. The processor and the last-processed
		// timestamp passed here are final fields, so the same instances carry over between cycles.
		performObcMonitoring(49, mLastProcessedPowerComplianceTimestamp, mPowerComplianceDmProcessor);
	}

}
