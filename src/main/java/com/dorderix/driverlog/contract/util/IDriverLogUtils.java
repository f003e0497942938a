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
    void createCameraPasswordChangeEvent(long vehicleSid, long cameraSid, String driverId, String oldPassword, String newPassword, byte statusCode);

    /**
     * Builds the vehicle info accuracy flags for the entry; the overload uses the given position
     * and the personal conveyance state at the given time.
     */
    byte calculateVehicleInfoAccuracy(IDriverLog log, IDriverLogEntry entry);

    byte calculateVehicleInfoAccuracy(DTDateTime eventTime,
                                      float latitude,
                                      float longitude,
                                      IDriverLog log);

    /**
     * Creates a missed rest break remark when asked to, the duty status is not 2 and the missed
     * break time is after the time the rest break was required.
     */
    void checkAndCreateMissedBreak(IDriverLog log,
                                   DTDateTime restBreakRequiredTime,
                                   DTDateTime missedBreakTime,
                                   int dutyStatus,
                                   boolean createMissedBreakRemark);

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
     * The state change entry supplies the position of the violation; without a violation time its
     * time is used.
     */
    void createViolationStartDriverLogEntry(IDriverLog drivelog,
            int type,
            int ruleId,
            IHosStateChangeObcEntry entry,
            DTDateTime violationTime);

    /**
     * The duty status entry that ends the violation supplies the end time and position.
     */
    void createViolationEndDriverLogEntry(IDriverLog drivelog,
            DTDateTime violationStartTime,
            int type,
            int ruleId,
            IDutyStatusDriverLogEntry dutyStatusEntry);
    
    /**
     * With no time given, the entry needs its time from elsewhere; the overload below takes it
     * explicitly.
     */
    void createRuleChangeDriverLogEntry(IDriverLog driverlog, int newHosRuleId, int oldHosRuleId);
    
    void createRuleChangeDriverLogEntry(IDriverLog driverlog,
                                        DTDateTime time,
                                        int newHosRuleId,
                                        int oldHosRuleId);

    void createCycleChangeDriverLogEntry(IDriverLog driverlog, DTDateTime changetime, int cycleChangeUsed, String location);

    void createLowDutyTimeDriverLogEntry(IDriverLog driverlog, int timerType, int minutesLeftOnDuty);

    void createLowDriveTimeDriverLogEntry(IDriverLog driverlog, int driveMinutesLeft);

    /**
     * Daily totals for the log: drive and duty times, the time left, the day's distance and
     * seconds per duty status, and the reset dates.
     */
    void createHosDailyDriverLogEntry(IDriverLog driverlog,
            DTDateTime date,
            int totalDriveTime,
            int totalOnDutyTime,
            int availableDriveTimeLeft,
            int totalDutyTime,
            int onDutyTimeLeft,
            int weeklyDutyTimeLeft,
            int currentDutyStatus,
            double dailyDistance,
            int recapTomorrow,
            DTDateTime nextAvailableResetPeriod,
            DTDateTime resetCompleteOn,
            int dailyOffDutySeconds,
            int dailyOnDutySeconds,
            int dailySleeperBerthSeconds,
            int dailyDriveSeconds,
            int longOnDutySecondsLeft,
            int remainingTimeOnRestBreakClock);
    
    /**
     * Records a distance fix of the given fix type with its value and comment.
     */
    void createDistanceFix(IDriverLog driverlog, DTDateTime date, int fixType, float distanceFix, String comment);

    void createHosMobileAuditDriverLogEntry(IDriverLog driverlog, DTDateTime date, String originalEvent, String updatedEvent);

    void createHourlyOdometerDriverLogEntry(IDriverLog driverlog, DTDateTime switchTime, IVehicleInfo vehicleInfo);

    void createScheduleDetentionDriverLogEntry(IDriverLog driverlog, String vehicleId, String siteId, String stopName, int detentionNumber, DTDateTime arrivalTime);
    
    /**
     * Records the arrival at the stop with the stop and trip SIDs, the odometer and the total fuel
     * used.
     */
    IStopArrivalDriverLogEntry createStopArrivalDriverLogEntry(IDriverLog driverLog,
            IStop stop,
            long stopSid,
            long tripSid,
            float odometer,
            float totalFuelUsed);

    /**
     * Same arguments as the arrival method.
     */
    void createStopDepartureDriverLogEntry(IDriverLog driverLog,
            IStop stop,
            long stopSid,
            long tripSid,
            float odometer,
            float totalFuelUsed);

    /**
     * delaySid names the delay at this stop; the begin time is when the delay started.
     */
    void createDelayDriverLogEntry(IDriverLog driverLog,
            IStop stop,
            long stopSid,
            long delaySid,
            long tripSid,
            DTDateTime delayBeginTime);

    void createScheduleArrivalDriverLogEntry(IDriverLog driverlog,
            String vehicleId,
            String siteId,
            String stopName,
            String scheduledStopId,
            boolean isManualEvent,
            IScheduleStop scheduleStop);

    void createScheduleDepartureDriverLogEntry(IDriverLog driverlog, 
            String vehicleId, 
            String siteId,
            String stopName,
            String scheduledStopId,
            boolean isManualEvent,
            IScheduleStop scheduleStop);

    /**
     * The odometer is given in miles.
     */
    void createVehicleAssociationDriverLogEntry(IDriverLog driverlog, DTDateTime associationtime, float rodsOdometerMiles, int odometerSource, int vehicleAssociationMethod, int vehicleAssociationType, long serialNumber);

    /**
     * Unlike the overload below, this one passes failure to the caller as an exception.
     */
    void createVehicleAssociationDriverLogEntryOrThrow(IDriverLog driverlog, DTDateTime associationtime, long serialNumber, float rodsOdometerMiles, int odometerSource, int vehicleAssociationMethod, int vehicleAssociationType) throws Exception;

    void createVehicleAssociationDriverLogEntry(IDriverLog driverlog, DTDateTime associationtime, long serialNumber, float rodsOdometerMiles, int odometerSource, int vehicleAssociationMethod, int vehicleAssociationType);

    void createYardMoveDriverLogEntry(IDriverLog driverlog, DTDateTime ymtime, int type, IVehicleInfo vehicleInfo, String location, boolean removeYmFromEldEvents);

    /**
     * This overload also takes an explicit RODS data check.
     */
    void createYardMoveDriverLogEntry(IDriverLog driverlog, DTDateTime ymtime, int type, IVehicleInfo vehicleInfo, String location, int recordOrigin, boolean removeYmFromEldEvents);

    void createFingerprintDriverLogEntry(IDriverLog driverLog);

    void createEngineOnOffDriverLogEntry(IDriverLog driverlog,
            DTDateTime time,
            int eventCode,
            String shippingDocumentNumbers,
            short recordOrigin,
            String tractor,
            long serialNumber,
            String trailer,
            IVehicleInfo vehicleInfo);

    /**
     * isManualChangeRequested marks a change the driver asked for; the entry then takes the current
     * validated vehicle data instead of the given one.
     */
    void createOperatingZoneChangeDriverLogEntry(IDriverLog driverlog,
            String eventLocation,
            DTDateTime eventTime,
            OperatingZone operatingZone,
            IVehicleInfo currentVehicleInfo,
            DTDateTime confirmedTime,
            float lat,
            float lon,
            boolean isManualChangeRequested);

    void createPersonalConveyanceDriverLogEntry(IDriverLog driverlog,
            DTDateTime entryTime,
            int beginEndFlag,
            IVehicleInfo currentVehicleInfo,
            String eventLocation,
            boolean removePcFromEldEvents);

    /**
     * Same as the overload above, with an explicit event origin.
     */
    void createPersonalConveyanceDriverLogEntry(IDriverLog driverLog,
                                                DTDateTime entryTime,
                                                int beginEndFlag,
                                                IVehicleInfo currentVehicleInfo,
                                                String eventLocation,
                                                boolean removePcFromEldEvents,
                                                int eventOrigin);

    /**
     * Records the personal conveyance distance limit that was passed.
     */
    void createPersonalConveyanceDistanceExceededDriverLogEntry(IDriverLog driverlog, float distance);

    void createWorkTimeExtensionDriverLogEntry(IDriverLog driverlog,
            DTDateTime time,
            int workTimeExtReason,
            int detail,
            short origin,
            String comment,
            byte deferralStatus,
            short deferredTime,
            DTDateTime localTime);

    void createTripInboundMessageLink(IDriverLog log, DTDateTime entryTime, long tripSid, long stopSid, String messageId);
    
    void createCoDriverDriverLogEntry(DTDateTime time, int driverChangeType, boolean isDriver, String eventUuid, int isLoggedIn);
    
    /**
     * Both overloads return a long for the new shipper info entry.
     */
    long createShipperInfoDriverLogEntry(IDriverLog driverLog, IShipping shipping, DTDateTime editedTime);
    
    long createShipperInfoDriverLogEntry(IDriverLog driverLog, IShipping shipping);
    
    /**
     * The flags mark automatic and submitted events and whether a manual location may be asked
     * for; the two comments are the special driving condition comments.
     */
    void createDutyStatusDriverLogEntry(IDriverLog driverLog,
            int status,
            DTDateTime entryTime,
            int dutyTimeOffset,
            boolean isAutomatic,
            IHosStateChangeObcEntry hosStateChangeEntry,
            String manualLocation,
            GpsLocation gpsLocation,
            boolean allowManualDS,
            boolean isSubmitted,
            String logEditComment,
            String specialDrivingCommentOne,
            String specialDrivingCommentTwo);

    void createOilfieldDriverLogEntry(IDriverLog driverLog,
            int oilfieldReason,
            int oilfieldWaitStatus,
            IHosStateChangeObcEntry hosStateChangeEntry);

    void createOilfieldDriverLogEntry(IDriverLog driverLog,
            DTDateTime entryTime,
            int oilfieldReason,
            int oilfieldWaitStatus);

    /**
     * Returns whether the entry was created.
     */
    boolean createEldLoginLogoutDriverLogEntry(IDriverLog driverLog, DTDateTime entryTime, int eventType, String loginUserName);

    void createLoginLogoutDriverLogEntry(boolean isDriver, int eventCode);

    void createDriverCarrierChangeDriverLogEntry(IDriverLog driverLog, DTDateTime entryTime, UUID carrierId, boolean updateUnsentCount);

    void createExceptionDriverLogEntry(IDriverLog driverLog, int exceptionType, String exceptionText);

    void createMessageOwnerDriverLogEntry(IDriverLog driverLog, List<String> ownerIds);

    void createCertificationOfRecordsDriverLogEntry(IDriverLog log, DTDateTime entryTime, DTDateTime certifiedDate, int certificationCount);

    void createFuelPurchaseDriverLogEvent(IDriverLog log,
            DTDateTime purchaseTime,
            float quantity,
            float price,
            String vendor,
            String stateName,
            String receiptNumber,
            int volumeUnit,
            int stateCode);

    /**
     * The overloads differ only in an optional timestamp, detail and edited time.
     */
    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, int type, int detail, String text);

    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, int type, String text);

    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, DTDateTime timestamp, int type, int detail, String text);

    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, DTDateTime timestamp, int type, int detail, String text, DTDateTime editedTime);

    void createRemarkDriverLogEntryTypeDetail(IDriverLog driverLog, DTDateTime timestamp, int type, String text);

    void createStartOfDayRemarkDriverLogEntry(IDriverLog driverLog, DTDateTime entryTime, float odometer, float engineHours);

    /**
     * The last two values are the times since the odometer and the engine hours were last valid;
     * past the ELD time-to-live the odometer or engine hours are stored as -1.
     */
    void createDiagnosticMalfunctionDriverLogEntry(IDriverLog driverlog,
            DTDateTime entrytime,
            int eventcode,
            float latitude,
            float longitude,
            int stateCode,
            long serialNumber,
            float odometer,
            int diagnosticCode,
            int subCode,
            int systemId,
            float engineHours,
            int timeSinceValidOdometer,
            int timeSinceValidEngineHours);

    /**
     * protocolDetected picks the diagnostic code: 4 when a protocol was detected, 3 when not.
     */
    void createMissingDataDiagnosticDriverLogEntry(IDriverLog driverLog,
            DTDateTime entryTime,
            GpsLocation gpsLocation,
            String location,
            long eldSerialNumber,
            float odometer,
            float engineHours,
            boolean protocolDetected);
    
    void createLogAcknowledgeDriverLogEntry(IDriverLog log, DTDateTime latestLogTime, int acknowledgeDays, Long[] auditIds);
    
    /**
     * Records the repair of the inspection's defects: who repaired them, the work done, when, and
     * whether the vehicle is safe.
     */
    void createCertifyRepairDriverLogEntry(IDriverLog log, DTDateTime entryTime, long inspectionSid, String defectIds, String mechanicNames, String workPerformed, DTDateTime repairDate, boolean isSafe);
    
    void createDriverLogEditedDriverLogEntry(IDriverLog log, DTDateTime entryTime, int beginEndFlag, List<DTDateTime> editedDates);
    
    void createInspectionDriverLogEntry(IDriverLog log,
            DTDateTime entryTime,
            int duration,
            int inspectionType,
            boolean isTractor,
            String tractorAddress,
            ITrailer trailer,
            boolean isTrailerInventory,
            int hosRuleId,
            String notes,
            int lastInspAck,
            String location,
            float odometer,
            String manualLocation,
            int stateCode,
            GpsLocation gpsLocation,
            boolean hasCachedMobileGpsLocation,
            int isFormFailInspection,
            boolean isSafeToOperate);
    
    /**
     * Same as the overload above, with a flag saying whether the stored trailer inspection state is
     * changed.
     */
    void createInspectionDriverLogEntry(IDriverLog log,
                                        DTDateTime entryTime,
                                        int duration,
                                        int inspectionType,
                                        boolean isTractor,
                                        String tractorAddress,
                                        ITrailer trailer,
                                        boolean isTrailerInventory,
                                        int hosRuleId,
                                        String notes,
                                        int lastInspAck,
                                        String location,
                                        float odometer,
                                        String manualLocation,
                                        int stateCode,
                                        GpsLocation gpsLocation,
                                        boolean hasCachedMobileGpsLocation,
                                        int isFormFailInspection,
                                        boolean isSafeToOperate,
                                        boolean modifyTrailers);
    
    void createRouteOwnerDriverLogEntry(IDriverLog log, List<Long> routeIds, List<Long> ownerIds);

    /**
     * Records the accepted unassigned activity for the driver, with its event number and UVA pair
     * GUID.
     */
    void createAcceptedUvaEntry(IDriverLog driverLog,
            DTDateTime timeStamp,
            String driverId,
            byte locationDescSource,
            byte vehicleLocType,
            DTDateTime startTime,
            float latitude,
            float longitude,
            long odometer,
            DTDateTime endTime,
            long eventNumber,
            UUID uvaPairGuid);

	/**
	 * Adds a rejected UVA entry with the given values.
	 *
	 * @param driverLog target driver log
	 * @param timeStamp the time at which the event took place
	 * @param driverId the driver the entry is for
	 * @param eventNumber number of the rejected event
	 * @param motionStatus motion (HOS) status of the rejected event
	 * @param odometer odometer value at which the event took place
	 * @param engineHours engine hours at which the event took place
	 * @param distance distance of the rejected event
	 * @param latitude latitude reported by device when this event occurred
	 * @param longitude longitude reported by device when this event occurred
	 * @param stateCode state code of the location
	 */
	void createRejectUVAEntry(IDriverLog driverLog,
							  DTDateTime timeStamp,
							  String driverId,
							  long eventNumber,
							  byte motionStatus,
							  float odometer,
							  double engineHours,
							  short distance,
							  float latitude,
							  float longitude,
							  int stateCode);

	/**
	 * Adds a rejected UVA entry with the given values.
	 *
	 * @param driverLog target driver log
	 * @param timeStamp the time at which the event took place
	 * @param driverId the driver the entry is for
	 * @param eventNumber number of the rejected event
	 * @param motionStatus motion (HOS) status of the rejected event
	 * @param odometer odometer value at which the event took place
	 * @param engineHours engine hours at which the event took place
	 * @param distance distance of the rejected event
	 * @param latitude latitude reported by device when this event occurred
	 * @param longitude longitude reported by device when this event occurred
	 * @param stateCode state code of the location
	 */
	void createRejectUVAEntryOrThrow(IDriverLog driverLog,
									 DTDateTime timeStamp,
									 String driverId,
									 long eventNumber,
									 byte motionStatus,
									 float odometer,
									 double engineHours,
									 short distance,
									 float latitude,
									 float longitude,
									 int stateCode) throws IllegalStateException;

	/**
	 * Persists a boundary entry for an associated unassigned activity and throws
	 * IllegalStateException if that fails.
	 */
	void persistAssociatedUvaBoundaryEntryOrThrow(IDriverLog driverLog,
			DTDateTime entryTime,
			String driverId,
			int dutyStatus,
			IVehicleInfo vehicleInfo) throws IllegalStateException;

	/**
	 * Stores raw data that failed to decode, with its length.
	 */
	void createCorruptDriverLogEntry(IDriverLog driverLog,
			int corruptDataLength,
			byte[] corruptData);

	IDriverHistory getNewDriverHistory(Integer timeZone,
			String carrier,
			String carrierAddress,
			String fleet,
			String fleetAddress,
			String usDotNumber,
			Integer exemptStatus,
			Integer startOfDay,
			String timeZoneAbbr);

	void createRouteVehicleAssociationDriverLogEntry(IDriverLog driverLog, List<ITripDetail> tripDetailList);

	/**
	 * Returns whether any of the attributes listed in requiredAttributes is missing.
	 */
	boolean hasMissingAttributes(IDriverLogEntry driverLogEntry,
								IDriverLogEntryLocation locationInfoFromDriverLogEntry,
								IEldAttributes eldAttr,
								IRodsAttributes rodsAttributes,
								int[] requiredAttributes);

	/**
	 * gpsOffDuringYM says GPS was off during a yard move; a missing data diagnostic is then written
	 * only while code 3 events outnumber code 4 events.
	 */
	void processMissingDataDiagnostic(IDriverLog driverLog,
			IDriverLogEntry entry,
			IEldAttributes eldVehicleAttr,
			IRodsAttributes rodsVehicleAttr,
			int[] requiredAttributes,
			boolean gpsOffDuringYM);

	void createIntermediateDriverLogEntry(IDriverLog driverLog,
											DTDateTime entryTime,
											int eventCode);

	void createDriverVehicleLinkDriverLogEntry(IDriverLog driverLog);

	/**
	 * The trigger start and end times bound the video the driver asked for.
	 */
	void createDriverTriggeredVideoDriverLogEntry(String driverId,
			long recordSequence,
			int version,
			DTDateTime triggerDateTime,
			DTDateTime triggerStartTime,
			DTDateTime triggerEndTime,
			String cameraSsid,
			int videoStatus,
			String videoName,
			String videoPath,
			float durationInSeconds,
			DTDateTime videoStartDateTime,
			String fileStoreServerAddress,
			long requestTime,
			int flag,
			int deltaInSeconds);

	/**
	 * The event number and segment number identify the engine event the video belongs to.
	 */
	void createEngineTriggeredVideoDriverLogEntry(String driverId,
			DTDateTime triggerDateTime,
			int triggerEventType,
			int version,
			long recordSequence,
			long eventNumber,
			long segmentNumber,
			String cameraSsid,
			int videoStatus,
			String videoName,
			String videoPath,
			float durationInSeconds,
			DTDateTime videoStartDateTime,
			String fileStoreServerAddress,
			int flag,
			int deltaInSeconds);

	void createUserTriggeredVideoDriverLogEntry(String driverId,
			long userTriggerId,
			int version,
			long recordSequence,
			String cameraSsid,
			int videoStatus,
			String videoName,
			String videoPath,
			float durationInSeconds,
			DTDateTime videoStartDateTime,
			String fileStoreServerAddress,
			int requestType,
			int flag,
			int deltaInSeconds);

	void createRetryUploadVideoDriverLogEntry(String driverId,
			int version,
			long recordSequence,
			String cameraSsid,
			String videoName,
			int videoStatus,
			String fileStoreServerAddress,
			float durationInSeconds,
			DTDateTime videoStartDateTime,
			String videoPath,
			DTDateTime triggerDateTime,
			long userTriggerId,
			int flag,
			int deltaInSeconds);

	/**
	 * Records a camera heartbeat with the status of each part of the camera.
	 */
	void createVideoHeartbeatLogEntry(String driverId,
			byte ssidVisibility,
			byte availabilityStatus,
			DTDateTime lastConnectionAttempt,
			byte currentlyRecording,
			String mostRecentFile,
			byte directSdCardStatus,
			byte ignitionStatus,
			String cameraSerialNumber,
			String cameraModel,
			String firmwareVersion,
			byte relayVoltage,
			byte hosDutyStatus,
			byte indirectSdCardStatus);
}
