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

/**
 * Factory for driver log entries: builds each entry type from its field values, from stored header
 * and detail bytes, or from a demo string.
 */
public interface IDriverLogEntryFactory
{
    /**
     * Unlike the overload below, this one takes no driver log and carries a short sequence value
     * instead of engine seconds.
     */
    IDiagnosticMalfunctionDriverLogEntry createUdpDiagnosticDriverLogEntry(DTDateTime entrytime,
                                                                           int eventcode,
                                                                           float latitude,
                                                                           float longitude,
                                                                           int eventsource,
                                                                           long odometer,
                                                                           float speed,
                                                                           int eventlocationdescription,
                                                                           int eventdatacheck,
                                                                           int distanceUnit,
                                                                           float eventdatavalue,
                                                                           short sequenceValue);
    
	/**
	 * Builds an audit entry that records a label and value pair at the given time and location.
	 */
	IMobileAuditDriverLogEntry createMobileAuditDriverLogEntry(DTDateTime entrytime,
															   String location,
															   String label,
															   String value);
	
    /**
     * Position is given as integer microdegrees, so 1.5 degrees is 1500000; the signed time is in
     * UTC seconds.
     */
    IInspectionDriverLogEntry createInspectionDriverLogEntry(DTDateTime entrytime,
                                                             String location,
                                                             int type,
                                                             int result,
                                                             int odometer,
                                                             String notes,
                                                             ITrailer trailer,
                                                             int status,
                                                             int hasUnitsToRepair,
                                                             int hasTrailerToRepair,
                                                             float distance,
                                                             String signer,
                                                             int signregionid,
                                                             String signbase64,
                                                             String sigtype,
                                                             int latmicrodegrees,
                                                             int lonmicrodegrees,
                                                             long signeddatetimeinutcsecs);
	
    /**
     * Ties the accepted entry to its unassigned activity through the given UUID.
     */
    IHosAcceptedUnassignedActivityLogEntry createAcceptedUvaDriverLogEntry(DTDateTime timestamp,
            															   String remark,
            															   long odometer,
            															   UUID uvaid);
    
    /**
     * The driver log is passed in so the entry can be bound to it; engine time is given in
     * seconds.
     */
    IDiagnosticMalfunctionDriverLogEntry createDiagnosticMalfunctionDriverLogEntry(IDriverLog driverlog,
																					DTDateTime entrytime,
												                     				int eventcode,
												                     				float latitude,
												                     				float longtitude,
												                     				int eventsource,
												                     				long odometer,
												                     				float speed,
																					int eventlocationdescription,
																					int eventdatacheck,
																					int distanceunit,
																					float eventdatavalue,
												                     				long engineseconds);
    
    /**
     * Vehicle info and the driver log give the entry its vehicle and driver context.
     */
    IDutyStatusDriverLogEntry createDutyStatusDriverLogEntry(DTDateTime timestamp,
            												 String location,
            												 IVehicleInfo vehicleInfo,
            												 IDriverLog driverLog);
    
    IEldLoginLogoutDriverLogEntry createEldLoginLogoutDriverLogEntry(DTDateTime timestamp,
    														 		 String location,
    														 		 float latitude,
    														 		 float longitude,
    														 		 int eventType,
    														 		 long odometer);
    
    /**
     * Records an engine on or off event together with the vehicle, tractor and trailer identifiers
     * at that moment.
     */
    IEngineOnOffDataLogEntry createEngineOnOffDriverLogEntry(DTDateTime timestamp,
    														 String location,
    														 int eventType,
    														 String vin,
    														 short eventMode,
    														 String tractorId,
    														 long odometer,
    														 String trailerId,
    														 short sequenceNumber,
											            	 IVehicleInfo vehicleInfo,
											            	 IDriverLog driverLog);
    
    IFingerprintDriverLogEntry createFingerprintDriverLogEntry(DTDateTime timestamp,
			 												   String userId);
    
    /**
     * Builds an intermediate entry from a position sample with its speed, heading, accuracy and
     * fuel used.
     */
    IIntermediateDriverLogEntry createIntermediateDriverLogEntry(DTDateTime timestamp,
                                                                 String address,
                                                                 int intermediateType,
                                                                 float latitude,
                                                                 float longitude,
                                                                 float speed,
                                                                 float heading,
                                                                 float accuracy,
                                                                 float totalFuelUsed,
                                                                 IDriverLog driverLog);
    
    /**
     * With no arguments this gives a fresh edit record; the overload below rebuilds one from JSON.
     */
    ILogEditedInfo createLogEditedInfo();
	
	ILogEditedInfo createLogEditedInfo(JSONObject jsonObj);
    
    IRuleChangeDriverLogEntry createRuleChangeDriverLogEntry(DTDateTime timestamp,
                                                                   String location,
                                                                   int accumulatorNumber,
                                                                   int ruleId);

    IRemarkDriverLogEntry createRemarkDriverLogEntryTypeDetail(DTDateTime timestamp,
                                                               int type,
                                                               int detail,
                                                               String text,
                                                               String location);
    
    /**
     * The no-argument form gives an empty violation entry whose fields are set later.
     */
    IViolationDriverLogEntry createViolationDriverLogEntry();
	
	IViolationDriverLogEntry createViolationDriverLogEntry(DTDateTime timestamp,
														   int type,
														   int exceeded,
														   String location);
	
	/**
	 * The end entry keeps a link to the duty status entry that ended the violation.
	 */
	IViolationEndDriverLogEntry createViolationEndDriverLogEntry(DTDateTime timestamp,
																 int type,
																 int exceeded,
																 String location,
																 IDutyStatusDriverLogEntry dutyStatus);
    
    IVehicleAssociationDriverLogEntry createVehicleAssociationDriverLogEntry(DTDateTime timestamp,
                                                                             String location,
                                                                             float odometer,
                                                                             int role,
                                                                             int status,
                                                                             int dataCheck,
                                                                             long eldUserId);
	
	/**
	 * Rejected positions are shorts in hundredths of a degree, so 45.67 degrees is 4567, which
	 * keeps the short range to plus or minus 327.67 degrees.
	 */
	IRejectedUvaDriverLogEntry createRejectedUvaDriverLogEntry(DTDateTime timeStamp,
															   String location,
															   long odometer,
															   String uvaId,
															   byte reason,
															   byte vehicleLocType,
															   double vehicleLatLon,
															   double viheleLonLon,
															   short rejectedLatLonInHundredthDegrees,
															   short rejectedLonLonInHundredthDegrees,
															   byte locationDesc,
															   float distanceFromOrigin,
															   float distanceFromVehicle,
								                     	       int vehicleDistanceDataCheck);

	/**
	 * Wraps an existing remark entry as a start-of-day remark.
	 */
	IStartOfDayDevRemarkDriverLogEntry createStartOfDayRemarkDriverLogEntry(IRemarkDriverLogEntry rdle);

    /**
     * Decodes an entry from its stored header and detail byte arrays.
     */
    IDriverLogEntry fromLocalBytes(byte[] headerbytes, byte[] detailbytes);

    IDriverLogEntry fromDemoString(String data, int type);

    IDriverLogEntry fromDemoString(String data, String base, int type);

    /**
     * The type selects which entry class decodes the bytes; isLocal tells local storage apart from
     * another source.
     */
    IDriverLogEntry buildFromBytes(int type, byte[] headerbytes, byte[] detailbytes, boolean isLocal);

    /**
     * Returns a creator that makes an empty entry of the given log type.
     */
    IFunction0<IDriverLogEntry> getDriverLogEntryCreator(int type);

    /**
     * Writes the entry in the same text form that fromDemoString reads back.
     */
    String toDemoString(IDriverLogEntry entry);
}
