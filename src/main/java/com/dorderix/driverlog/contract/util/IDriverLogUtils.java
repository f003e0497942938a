package com.dorderix.driverlog.contract.util;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IStopArrivalDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.assist.IRodsAttributes;
import com.dorderix.driverlog.contract.assist.IShipping;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.vehicle.contract.IVehicleInfo;
import com.dorderix.xrselddatafile.contract.IEldAttributes;

import java.util.List;
import java.util.UUID;

/**
 * Helpers that create driver log entries of many kinds and add them to a log.
 */
public interface IDriverLogUtils
{
    void createCameraPasswordChangeEvent(long date, long privacyEndDate, String encryptedPassword, String salt, String algorithm, byte iterations);

    /**
     * Rates how well the vehicle info fits the entry; the overload compares a reported odometer
     * against the vehicle info odometer at the given time.
     */
    byte calculateVehicleInfoAccuracy(IDriverLog log, IDriverLogEntry entry);

    byte calculateVehicleInfoAccuracy(DTDateTime entrytime,
                                      float reportedOdometer,
                                      float vehicleInfoOdometer,
                                      IDriverLog log);

    /**
     * Checks the span from start to end under the given rule and creates a missed break entry when
     * one is due.
     */
    void checkAndCreateMissedBreak(IDriverLog log,
                                   DTDateTime startTime,
                                   DTDateTime endTime,
                                   int ruleId,
                                   boolean isCoDriver);

    /**
     * Copies the engine-on entry into the given log.
     */
    void copyEngineOnDriverLogEntry(IDriverLogEntry entry, IDriverLog log);

    /**
     * Fills the entry's optional vehicle fields from vehicle info and the ELD and RODS attributes.
     */
    void fillInOptionalVehicleInfo(IDriverLogEntry entry,
                                   IDriverLog log,
                                   IVehicleInfo vehicleInfo,
                                   IEldAttributes vehicleAttr,
                                   IRodsAttributes rodsAttr);

    /**
     * Collects the log's pending entries whose times fall between the start and end times.
     */
    List<IDriverLogEntry> getDdaPendingDriverLogEntries(IDriverLog log,
                                                        DTDateTime startTime,
                                                        DTDateTime endTime);

    void deleteLastViolation(IDriverLog log);
            
    /**
     * The state change entry supplies the context of the violation; the cycle start time ties it
     * to its cycle.
     */
    void createViolationStartDriverLogEntry(IDriverLog drivelog,
            int type,
            int exceeded,
            IHosStateChangeObcEntry entry,
            DTDateTime cycleStartTime);

    /**
     * The cycle renewal duty status entry is the one that ends the violation.
     */
    void createViolationEndDriverLogEntry(IDriverLog drivelog,
            DTDateTime renewTime,
            int type,
            int renewed,
            IDutyStatusDriverLogEntry cycleRenewalEntry);
    
    /**
     * With no time given, the entry needs its time from elsewhere; the overload below takes it
     * explicitly.
     */
    void createRuleChangeDriverLogEntry(IDriverLog driverlog, int accumulatornumber, int rule);
    
    void createRuleChangeDriverLogEntry(IDriverLog driverlog,
                                        DTDateTime time,
                                        int accumulatornumber,
                                        int rule);

    void createCycleChangeDriverLogEntry(IDriverLog driverlog, DTDateTime changetime, int source, String location);

    void createLowDutyTimeDriverLogEntry(IDriverLog driverlog, int timerType, int duration);

    void createLowDriveTimeDriverLogEntry(IDriverLog driverlog, int accumulatornumber);

    /**
     * Daily totals for the log; the renewal, cycle and recap fields describe the cycle state on
     * that day.
     */
    void createHosDailyDriverLogEntry(IDriverLog driverlog,
            DTDateTime date,
            int drivetime,
            int dutytime,
            int onduty,
            int offduty,
            int sleeping,
            int available,
            int recapWaitingAvailable,
            double distance,
            int isCycleRenewal,
            DTDateTime cycleStartTime,
            DTDateTime renewalTime,
            int cycleNumber,
            int recapIndicator,
            int recapDays,
            int recapChecksum,
            int totalVehicels,
            int totalElapsedTime);
    
    /**
     * The distance from origin is given in the default distance unit.
     */
    void createDistanceFix(IDriverLog driverlog, DTDateTime date, int event, float rodsDistanceFromOriginByDefaultUnit, String location);

    void createHosMobileAuditDriverLogEntry(IDriverLog driverlog, DTDateTime date, String address, String remark);

    void createHourlyOdometerDriverLogEntry(IDriverLog driverlog, DTDateTime switchTime, IVehicleInfo vehicleInfo);

    void createScheduleDetentionDriverLogEntry(IDriverLog driverlog, String customerName, String scheduleStopID, String location, int detentionactualduration, DTDateTime scheduleDetentionStartTime);
    
    /**
     * Arrival odometer is in meters and duration in seconds; the two distances come from the
     * default source and from the Skyhook location service.
     */
    IStopArrivalDriverLogEntry createStopArrivalDriverLogEntry(IDriverLog driverLog,
            IStop stop,
            long odometerInMeters,
            long durationInSeconds,
            float defaultDistanceToStopInMeters,
            float skyhookDistanceToStopInMeters);

    /**
     * Mind the order: duration comes before odometer here, the reverse of the arrival method.
     */
    void createStopDepartureDriverLogEntry(IDriverLog driverLog,
            IStop stop,
            long durationInSeconds,
            long odometerInMeters,
            float defaultDistanceFromStopInMeters,
            float skyhookDistanceFromStopInMeters);

    /**
     * Duration comes before odometer here too; delayId names the delay at this stop.
     */
    void createDelayDriverLogEntry(IDriverLog driverLog,
            IStop stop,
            long delayId,
            long durationInSeconds,
            long odometerInMeters,
            DTDateTime delayStartTime);

    void createScheduleArrivalDriverLogEntry(IDriverLog driverlog,
            String customerName,
            String scheduleStopID,
            String scheduleLocationID,
            String destinationCityState,
            boolean isOnline,
            IScheduleStop scheduleStop);

    void createScheduleDepartureDriverLogEntry(IDriverLog driverlog, 
            String customerName, 
            String scheduleStopID,
            String scheduleLocationID,
            String destinationCityState,
            boolean onlineMode,
            IScheduleStop scheduleStop);

    /**
     * The odometer is given in miles.
     */
    void createVehicleAssociationDriverLogEntry(IDriverLog driverlog, DTDateTime associationtime, float rodsOdometerMiles, int role, int status, int dataCheck, long eldUserId);

    /**
     * Unlike the overload below, this one passes failure to the caller as an exception.
     */
    void createVehicleAssociationDriverLogEntryOrThrow(IDriverLog driverlog, DTDateTime associationtime, long associatedVehicleId, float rodsOdometerMiles, int role, int status, int dataCheck) throws Exception;

    void createVehicleAssociationDriverLogEntry(IDriverLog driverlog, DTDateTime associationtime, long associatedVehicleId, float rodsOdometerMiles, int role, int status, int dataCheck);

    void createYardMoveDriverLogEntry(IDriverLog driverlog, DTDateTime ymtime, int type, IVehicleInfo vehicleInfo, String location, boolean inYardMove);

    /**
     * This overload also takes an explicit RODS data check.
     */
    void createYardMoveDriverLogEntry(IDriverLog driverlog, DTDateTime ymtime, int type, IVehicleInfo vehicleInfo, String location, int rodsDataCheck, boolean inYardMove);

    void createFingerprintDriverLogEntry(IDriverLog cdl);

    void createEngineOnOffDriverLogEntry(IDriverLog driverlog,
            DTDateTime time,
            int dataCheck,
            String coopVin,
            short onoff,
            String tractor,
            long odometer,
            String trailer,
            IVehicleInfo vehicleInfo);

    /**
     * isCheckDistanceTime tells the method whether to check distance and time before it writes the
     * entry.
     */
    void createOperatingZoneChangeDriverLogEntry(IDriverLog driverlog,
            String eventLocation,
            DTDateTime eventTime,
            OperatingZone operatingZone,
            IVehicleInfo currentVehicleInfo,
            DTDateTime vehicleInfoTime,
            float lat,
            float lon,
            boolean isCheckDistanceTime);

    void createPersonalConveyanceDriverLogEntry(IDriverLog driverlog,
            DTDateTime entryTime,
            int eventEditedAndOrRecordStatus,
            IVehicleInfo currentVehicleInfo,
            String eventLocation,
            boolean isCheckDistanceTime);

    /**
     * Same as the overload above, with an explicit event origin.
     */
    void createPersonalConveyanceDriverLogEntry(IDriverLog driverLog,
                                                DTDateTime entryTime,
                                                int eventEditedAndOrRecordStatus,
                                                IVehicleInfo currentVehicleInfo,
                                                String eventLocation,
                                                boolean isCheckDistanceTime,
                                                int eventOrigin);

    /**
     * Records the odometer at which the personal conveyance distance limit was passed.
     */
    void createPersonalConveyanceDistanceExceededDriverLogEntry(IDriverLog driverlog, float odometer);

    void createWorkTimeExtensionDriverLogEntry(IDriverLog driverlog,
            DTDateTime time,
            int dataCheck,
            int exceeded,
            short event,
            String location,
            byte originDesc,
            short added,
            DTDateTime extensionTime);

    void createTripInboundMessageLink(IDriverLog log, DTDateTime entryTime, long messageId, long tripId, String location);
    
    void createCoDriverDriverLogEntry(DTDateTime time, int status, boolean isActiveCoDriver, String location, int userId);
    
    /**
     * Both overloads return a long for the new shipper info entry.
     */
    long createShipperInfoDriverLogEntry(IDriverLog driverLog, IShipping shipping, DTDateTime deliveryTime);
    
    long createShipperInfoDriverLogEntry(IDriverLog driverLog, IShipping shipping);
    
    /**
     * The flags mark automatic, co-driver and ELD accessory events; the VIN and trailer ID record
     * the state at departure.
     */
    void createDutyStatusDriverLogEntry(IDriverLog driverLog,
            int status,
            DTDateTime entryTime,
            int eventType,
            boolean isAutomatic,
            IHosStateChangeObcEntry hosStateChangeEntry,
            String location,
            GpsLocation gpsLocation,
            boolean isCoDriver,
            boolean isEldAccessory,
            String eldAccessoryNotes,
            String vinAtDeparture,
            String trailerIdAtDeparture);

    void createOilfieldDriverLogEntry(IDriverLog driverLog,
            int status,
            int eventType,
            IHosStateChangeObcEntry hosStateChangeEntry);

    void createOilfieldDriverLogEntry(IDriverLog driverLog,
            DTDateTime entryTime,
            int status,
            int eventType);

    /**
     * Returns whether the entry was created.
     */
    boolean createEldLoginLogoutDriverLogEntry(IDriverLog driverLog, DTDateTime entryTime, int eventType, String location);

    void createLoginLogoutDriverLogEntry(boolean isLogin, int userId);

    void createDriverCarrierChangeDriverLogEntry(IDriverLog driverLog, DTDateTime entryTime, UUID carrierId, boolean isLogin);

    void createExceptionDriverLogEntry(IDriverLog driverLog, int exceptionType, String location);

    void createMessageOwnerDriverLogEntry(IDriverLog driverLog, List<String> ownerIds);

    void createCertificationOfRecordsDriverLogEntry(IDriverLog log, DTDateTime entryTime, DTDateTime certifiedDate, int certificationCount);

    void createFuelPurchaseDriverLogEvent(IDriverLog log,
            DTDateTime purchaseTime,
            float quantity,
            float price,
            String vendor,
            String location,
            String receiptNumber,
            int fuelType,
            int unitOfMeasure);

    /**
     * The overloads differ only in an optional timestamp, detail and edited time.
     */
    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, int type, int detail, String text);

    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, int type, String text);

    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, DTDateTime timestamp, int type, int detail, String text);

    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, DTDateTime timestamp, int type, int detail, String text, DTDateTime editedTime);

    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, DTDateTime timestamp, int type, String text);

    void createStartOfDayRemarkDriverLogEntry(IDriverLog driverLog, DTDateTime entryTime, float latitude, float longitude);

    /**
     * Unlike the factory version, this one takes engine hours and a sequence ID.
     */
    void createDiagnosticMalfunctionDriverLogEntry(IDriverLog driverlog,
            DTDateTime entrytime,
            int eventcode,
            float latitude,
            float longitude,
            int eventsource,
            long odometer,
            float speed,
            int eventlocationdescription,
            int eventdatacheck,
            int distanceunit,
            float eventdatavalue,
            int engineHours,
            int sequenceId);

    /**
     * isCoDriver picks whether the diagnostic is made for the co-driver.
     */
    void createMissingDataDiagnosticDriverLogEntry(IDriverLog driverLog,
            DTDateTime entryTime,
            GpsLocation gpsLocation,
            String location,
            long odometer,
            float latitude,
            float longitude,
            boolean isCoDriver);
    
    void createLogAcknowledgeDriverLogEntry(IDriverLog log, DTDateTime acceptanceTimeInUtcSeconds, int logAccessMode, Long[] logIdentifiers);
    
    /**
     * The odometer is given in tenths, so 1234.5 is 12345.
     */
    void createCertifyRepairDriverLogEntry(IDriverLog log, DTDateTime entryTime, long odometerInTenths, String vehicleId, String signedBy, String signature, DTDateTime signedTime, boolean fixed);
    
    void createDriverLogEditedDriverLogEntry(IDriverLog log, DTDateTime entryTime, int editedStatus, List<DTDateTime> editedIds);
    
    void createInspectionDriverLogEntry(IDriverLog log,
            DTDateTime entryTime,
            int inspectionType,
            int inspectionResult,
            boolean isDefectFound,
            String notes,
            ITrailer trailer,
            boolean isRepairAcknowledged,
            int unitsToRepair,
            String inspector,
            int status,
            String signature,
            float odometerInTenths,
            String country,
            int jurisdiction,
            GpsLocation location,
            boolean isManualInspection,
            int isSignValid,
            boolean hasSignature);
    
    /**
     * Same as the overload above, with a flag for the co-driver.
     */
    void createInspectionDriverLogEntry(IDriverLog log,
                                        DTDateTime entryTime,
                                        int inspectionType,
                                        int inspectionResult,
                                        boolean isDefectFound,
                                        String notes,
                                        ITrailer trailer,
                                        boolean isRepairAcknowledged,
                                        int unitsToRepair,
                                        String inspector,
                                        int status,
                                        String signature,
                                        float odometerInTenths,
                                        String country,
                                        int jurisdiction,
                                        GpsLocation location,
                                        boolean isManualInspection,
                                        int isSignValid,
                                        boolean hasSignature,
                                        boolean isCoDriver);
    
    void createRouteOwnerDriverLogEntry(IDriverLog log, List<Long> routeIds, List<Long> ownerIds);

    /**
     * Records the accepted unassigned activity span from start time to end time, with the
     * position, odometer and engine hours for it.
     */
    void createAcceptedUvaEntry(IDriverLog driverLog,
            DTDateTime timeStamp,
            String location,
            byte locationDescSource,
            byte vehicleLocType,
            DTDateTime startTime,
            float latitude,
            float longitude,
            long odometer,
            DTDateTime endTime,
            long engineHours,
            UUID uvaId);

	/**
	 * Adds a rejected UVA entry with the given values.
	 *
	 * @param driverLog target driver log
	 * @param timeStamp the time at which the event took place
	 * @param uvaId identifier of the UVA
	 * @param odometer odometer value at which the event took place
	 * @param locationDescSource source of the location description
	 * @param vehicleLatLon latitude reported by device when this event occurred
	 * @param vehicleLonLon longitude reported by device when this event occurred
	 * @param rejectedLatLonInHundredthDegrees latitude in hundredth degrees
	 * @param distanceFromOrigin distance from the origin
	 * @param distanceFromVehicle distance from the vehicle
	 * @param vehicleDistanceDataCheck data quality of the distance from the vehicle
	 */
	void createRejectUVAEntry(IDriverLog driverLog,
							  DTDateTime timeStamp,
							  String uvaId,
							  long odometer,
							  byte locationDescSource,
							  float vehicleLatLon,
							  double vehicleLonLon,
							  short rejectedLatLonInHundredthDegrees,
							  float distanceFromOrigin,
							  float distanceFromVehicle,
							  int vehicleDistanceDataCheck);

	/**
	 * Adds a rejected UVA entry with the given values.
	 *
	 * @param driverLog target driver log
	 * @param timeStamp the time at which the event took place
	 * @param uvaId identifier for the UVA
	 * @param odometer odometer value at which the event took place
	 * @param locationDescSource source of the location description
	 * @param vehicleLatLon latitude reported by device when this event occurred
	 * @param vehicleLonLon longitude reported by device when this event occurred
	 * @param rejectedLatLonInHundredthDegrees latitude in hundredth degrees
	 * @param distanceFromOrigin distance from the origin
	 * @param distanceFromVehicle distance from the vehicle
	 * @param vehicleDistanceDataCheck data quality of the distance from the vehicle
	 */
	void createRejectUVAEntryOrThrow(IDriverLog driverLog,
									 DTDateTime timeStamp,
									 String uvaId,
									 long odometer,
									 byte locationDescSource,
									 float vehicleLatLon,
									 double vehicleLonLon,
									 short rejectedLatLonInHundredthDegrees,
									 float distanceFromOrigin,
									 float distanceFromVehicle,
									 int vehicleDistanceDataCheck) throws IllegalStateException;

	/**
	 * Persists a boundary entry for an associated unassigned activity and throws
	 * IllegalStateException if that fails.
	 */
	void persistAssociatedUvaBoundaryEntryOrThrow(IDriverLog driverLog,
			DTDateTime entryTime,
			String location,
			int eventType,
			IVehicleInfo vehicleInfo) throws IllegalStateException;

	/**
	 * Stores raw data that failed to decode, under its log type.
	 */
	void createCorruptDriverLogEntry(IDriverLog driverLog,
			int logtype,
			byte[] data);

	IDriverHistory getNewDriverHistory(Integer driverId,
			String company,
			String carrierName,
			String address,
			String carriername,
			String terminal,
			Integer maxCycleTracking,
			Integer maxDutyDayTracking,
			String truckNumber);

	void createRouteVehicleAssociationDriverLogEntry(IDriverLog driverLog, List<ITripDetail> tripDetailList);

	/**
	 * Fills the missingEldMalfunctionTypes array with the malfunction types found.
	 */
	boolean hasMissingAttributes(IDriverLogEntry driverLogEntry,
								IDriverLogEntryLocation locationInfoFromDriverLogEntry,
								IEldAttributes eldAttr,
								IRodsAttributes rodsAttributes,
								int[] missingEldMalfunctionTypes);

	/**
	 * isKeepingApplicableDataCheckValue says whether existing applicable data check values are
	 * kept.
	 */
	void processMissingDataDiagnostic(IDriverLog driverLog,
			IDriverLogEntry entry,
			IEldAttributes eldVehicleAttr,
			IRodsAttributes rodsVehicleAttr,
			int[] missingEldMalfunctionTypes,
			boolean isKeepingApplicableDataCheckValue);

	void createIntermediateDriverLogEntry(IDriverLog driverLog,
											DTDateTime entryTime,
											int eventSource);

	void createDriverVehicleLinkDriverLogEntry(IDriverLog driverLog);

	/**
	 * Latitude and longitude are ints here while odometer is a float.
	 */
	void createDriverTriggeredVideoDriverLogEntry(String driverId,
			long vehicleId,
			int eventType,
			DTDateTime eventTime,
			DTDateTime startTime,
			DTDateTime endTime,
			String videoId,
			int status,
			String location,
			String cameraId,
			float odometer,
			DTDateTime requestTime,
			String fileName,
			long fileSize,
			int latitude,
			int longitude);

	/**
	 * Start and end times are given as seconds, not DTDateTime.
	 */
	void createEngineTriggeredVideoDriverLogEntry(String driverId,
			DTDateTime eventTime,
			int eventType,
			int status,
			long vehicleId,
			long startTimeInSeconds,
			long endTimeInSeconds,
			String videoId,
			int triggerType,
			String location,
			String cameraId,
			float odometer,
			DTDateTime requestTime,
			String fileName,
			int latitude,
			int longitude);

	void createUserTriggeredVideoDriverLogEntry(String driverId,
			long vehicleId,
			int eventType,
			long eventTimeInSeconds,
			String videoId,
			int status,
			String location,
			String cameraId,
			float odometer,
			DTDateTime requestTime,
			String fileName,
			int duration,
			int latitude,
			int longitude);

	void createRetryUploadVideoDriverLogEntry(String driverId,
			int eventType,
			long vehicleId,
			String videoId,
			String location,
			int status,
			String cameraId,
			float odometer,
			DTDateTime eventTime,
			String fileName,
			DTDateTime requestTime,
			long fileSize,
			int latitude,
			int longitude);

	/**
	 * Records a camera heartbeat with the status of each part of the camera.
	 */
	void createVideoHeartbeatLogEntry(String cameraId,
			byte cameraStatus,
			byte storageStatus,
			DTDateTime heartbeatTime,
			byte recordingStatus,
			String firmwareVersion,
			byte gpsStatus,
			byte connectionStatus,
			String serialNumber,
			String modelName,
			String networkAddress,
			byte roadCameraStatus,
			byte driverCameraStatus,
			byte sdCardStatus);
}
