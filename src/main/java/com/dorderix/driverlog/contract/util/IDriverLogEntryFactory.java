/*
 * Declares how driver log entries are built: one builder per entry kind, each taking the event
 * time, usually a driver id, and values for that event, then returning that entry's interface.
 * Some builders also take an IDriverLog or an IVehicleInfo for context, while others take plain
 * values only. Readers rebuild entries from a pair of header and detail byte arrays or from demo
 * strings, and toDemoString goes from an entry back to a string. getDriverLogEntryCreator hands
 * out a creator per type code, so an entry can be made later without naming its class.
 */
package com.dorderix.driverlog.contract.util;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IFingerprintDriverLogEntry;
import com.dorderix.driverlog.contract.IHosAcceptedUnassignedActivityLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.IIntermediateDriverLogEntry;
import com.dorderix.driverlog.contract.IMobileAuditDriverLogEntry;
import com.dorderix.driverlog.contract.IRejectedUvaDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.driverlog.contract.assist.ILogEditedInfo;
import com.dorderix.driverlog.contract.expand.IStartOfDayDevRemarkDriverLogEntry;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.vehicle.contract.IVehicleInfo;

import java.util.UUID;

import org.json.JSONObject;

public interface IDriverLogEntryFactory
{
    /**
     * Unlike createDiagnosticMalfunctionDriverLogEntry, this one takes no driver log and carries
     * the record sequence itself; 0 means the next generated sequence is used.
     */
    IDiagnosticMalfunctionDriverLogEntry createUdpDiagnosticDriverLogEntry(DTDateTime entrytime,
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
                                                                           short recordSequence);
    
	/**
	 * Builds an audit entry that records the original and the updated event for the driver.
	 */
	IMobileAuditDriverLogEntry createMobileAuditDriverLogEntry(DTDateTime entrytime,
															   String driverId,
															   String originalEvent,
															   String updatedEvent);
	
    /**
     * Builds an inspection entry; the serial number is set on the entry after it is built.
     */
    IInspectionDriverLogEntry createInspectionDriverLogEntry(DTDateTime entrytime,
                                                             String driverId,
                                                             int duration,
                                                             int inspectionType,
                                                             int vehicleType,
                                                             String btAddress,
                                                             ITrailer trailer,
                                                             int lastInspAck,
                                                             int failed,
                                                             int safe,
                                                             float odometer,
                                                             String note,
                                                             int ruleId,
                                                             String location,
                                                             String manualLocation,
                                                             int haz,
                                                             int stateCode,
                                                             long serialNumber);
	
    /**
     * Pairs the accepted activity with its event number and a UUID that ties it to its pair.
     * Unlike the rejected UVA builder further down, it passes no position, odometer or engine
     * hours.
     */
    IHosAcceptedUnassignedActivityLogEntry createAcceptedUvaDriverLogEntry(DTDateTime timestamp,
            															   String driverId,
            															   long eventNumber,
            															   UUID uvaPairGuid);
    
    /**
     * The driver log is passed in so the entry can be bound to it; for driver -999 the record
     * sequence continues from lastRecordSequence.
     */
    IDiagnosticMalfunctionDriverLogEntry createDiagnosticMalfunctionDriverLogEntry(IDriverLog driverlog,
																					DTDateTime entrytime,
												                     				int eventcode,
												                     				float latitude,
												                     				float longtitude,
												                     				int stateCode,
												                     				long serialNumber,
												                     				float odometer,
																					int diagnosticCode,
																					int subCode,
																					int systemId,
																					float engineHours,
												                     				long lastRecordSequence);
    
    /**
     * Takes no status value itself: the time, driver, vehicle snapshot and owning log are the only
     * inputs.
     */
    IDutyStatusDriverLogEntry createDutyStatusDriverLogEntry(DTDateTime timestamp,
            												 String driverId,
            												 IVehicleInfo vehicleInfo,
            												 IDriverLog driverLog);
    
    /**
     * The odometer arrives already in miles and the engine hours as elapsed hours, both floats.
     * eventType is a plain int code, followed by the ELD serial number.
     */
    IEldLoginLogoutDriverLogEntry createEldLoginLogoutDriverLogEntry(DTDateTime timestamp,
    														 		 String driverId,
    														 		 float odometerInMiles,
    														 		 float elapsedEngineHours,
    														 		 int eventType,
    														 		 long serialNumber);
    
    /**
     * Records an engine on or off event together with the shipping documents, ELD vehicle id,
     * serial number and trailer names at that moment.
     */
    IEngineOnOffDataLogEntry createEngineOnOffDriverLogEntry(DTDateTime timestamp,
    														 String driverId,
    														 int eventType,
    														 String shippingDocumentNumbers,
    														 short recordOrigin,
    														 String eldVehicleId,
    														 long serialNumber,
    														 String trailerNames,
    														 short distanceSinceLastValidCoordinate,
											            	 IVehicleInfo vehicleInfo,
											            	 IDriverLog driverLog);
    
    /**
     * The smallest builder here, taking only the time and the driver id.
     */
    IFingerprintDriverLogEntry createFingerprintDriverLogEntry(DTDateTime timestamp,
			 												   String driverId);
    
    /**
     * Builds an intermediate entry from a position sample with its odometer, engine hours and the
     * hours and miles since engine on.
     */
    IIntermediateDriverLogEntry createIntermediateDriverLogEntry(DTDateTime timestamp,
                                                                 String driverId,
                                                                 int intermediateType,
                                                                 float latitude,
                                                                 float longitude,
                                                                 float odometer,
                                                                 float engineHours,
                                                                 float hoursSinceEngineOn,
                                                                 float milesSinceEngineOn,
                                                                 IDriverLog driverLog);
    
    /**
     * Builds edit info with no input; the overload below builds it from a JSON object instead.
     */
    ILogEditedInfo createLogEditedInfo();
	
	/**
	 * Reads the edit info from an org.json JSONObject.
	 */
	ILogEditedInfo createLogEditedInfo(JSONObject jsonObj);
    
    /**
     * The new rule id comes before the previous one, and both are ints, so swapping them compiles
     * but records the change backwards.
     */
    IRuleChangeDriverLogEntry createRuleChangeDriverLogEntry(DTDateTime timestamp,
                                                                   String driverId,
                                                                   int newRuleId,
                                                                   int previousRuleId);

    /**
     * The driver id comes last, after type, detail and text, while most builders here take it
     * right after the time.
     */
    IRemarkDriverLogEntry createRemarkDriverLogEntryTypeDetail(DTDateTime timestamp,
                                                               int type,
                                                               int detail,
                                                               String text,
                                                               String driverId);
    
    /**
     * The no-argument form gives a violation entry with nothing supplied at construction.
     */
    IViolationDriverLogEntry createViolationDriverLogEntry();
	
	/**
	 * The order is ruleId then type, but createViolationEndDriverLogEntry below takes type then
	 * ruleId; both are ints, so mixing them up still compiles.
	 */
	IViolationDriverLogEntry createViolationDriverLogEntry(DTDateTime timestamp,
														   int ruleId,
														   int type,
														   String driverId);
	
	/**
	 * Takes the violation's start time, not its end, together with the duty status entry passed as
	 * dutyStatus.
	 */
	IViolationEndDriverLogEntry createViolationEndDriverLogEntry(DTDateTime violationStartTime,
																 int type,
																 int ruleId,
																 String driverId,
																 IDutyStatusDriverLogEntry dutyStatus);
    
    /**
     * Odometer source, association method and association type are three separate int codes, with
     * the serial number last.
     */
    IVehicleAssociationDriverLogEntry createVehicleAssociationDriverLogEntry(DTDateTime timestamp,
                                                                             String driverId,
                                                                             float odometer,
                                                                             int odometerSource,
                                                                             int vehicleAssociationMethod,
                                                                             int vehicleAssociationType,
                                                                             long serialNumber);
	
	/**
	 * Builds a rejected UVA entry for the driver from the rejected event's values.
	 */
	IRejectedUvaDriverLogEntry createRejectedUvaDriverLogEntry(DTDateTime timeStamp,
															   String driverId,
															   long eventNumber,
															   String comment,
															   byte motionStatus,
															   byte isVisible,
															   double odometer,
															   double engineHours,
															   short distance,
															   short recordSequence,
															   byte isInUvaCycle,
															   float latitude,
															   float longitude,
								                     	       int stateCode);

	/**
	 * The only input is an existing remark entry, from which the start-of-day remark type is
	 * built.
	 */
	IStartOfDayDevRemarkDriverLogEntry createStartOfDayRemarkDriverLogEntry(IRemarkDriverLogEntry remark);

    /**
     * Unlike buildFromBytes, this takes no type code and no host flag, only the header and detail
     * byte arrays.
     */
    IDriverLogEntry fromLocalBytes(byte[] headerbytes, byte[] detailbytes);

    /**
     * One of two demo-string readers; this one has no driver id argument, and both take a
     * dayOffset.
     */
    IDriverLogEntry fromDemoString(String data, int dayOffset);

    /**
     * Same as the reader above, with an explicit driver id first.
     */
    IDriverLogEntry fromDemoString(String driverId, String demoString, int dayOffset);

    /**
     * The type selects which entry class decodes the bytes; fromHostBytes is true for bytes from
     * the host and false for local storage.
     */
    IDriverLogEntry buildFromBytes(int type, byte[] headerbytes, byte[] detailbytes, boolean fromHostBytes);

    /**
     * Returns a no-argument IFunction0 for a type code rather than an entry, so an entry is only
     * built when the function is called.
     */
    IFunction0<IDriverLogEntry> getDriverLogEntryCreator(int type);

    /**
     * Goes the opposite way from fromDemoString, from an entry to a String.
     */
    String toDemoString(IDriverLogEntry entry);
}
