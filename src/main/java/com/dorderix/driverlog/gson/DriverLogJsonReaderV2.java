/*
 * Sets up a GsonBuilder to read driver log entries polymorphically. A ClassJsonAdapter keyed on
 * the "RecType" property maps each record type number to one entry interface and is registered for
 * IDriverLogEntry. Every interface it maps also gets its own adapter, built with the driverId
 * passed in, alongside adapters for the user, driver history, vehicle used and DTDateTime types
 * that entry adapters need. The shared DTDateTime adapter is what the context.deserialize calls in
 * DriverHistoryJsonAdapter and DriverLogEntryJsonAdapter resolve to. Nothing is parsed here; the
 * caller must build Gson from this builder after the call.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.GsonBuilder;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.ICycleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDistanceFixDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IHosAcceptedUnassignedActivityLogEntry;
import com.dorderix.driverlog.contract.IHourlyOdometerDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.IIntermediateDriverLogEntry;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IOperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.assist.IVehicleUsed;
import com.dorderix.driverlog.contract.gson.IDriverLogReaderV2;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gson.ClassJsonAdapter;
import com.dorderix.utility.gson.DTDateTimeJsonAdapter;
import com.dorderix.xrselddatafile.contract.IUser;

/**
 * Holds no state, so one instance can set up any number of builders; each call creates fresh
 * adapter instances bound to that call's driverId.
 */
public class DriverLogJsonReaderV2 implements IDriverLogReaderV2 {

    /**
     * driverId is handed to each entry adapter; the same builder must be used afterwards so
     * the registrations take effect.
     */
    @Override
    public void addDriverLogEntryReaderAdapters(GsonBuilder gson, String driverId) {

        //
        // driverLogEntryJsonAdapter: maps the "RecType" value to the entry interface
        //
        ClassJsonAdapter<IDriverLogEntry> driverLogEntryJsonAdapter = new ClassJsonAdapter<>("RecType");
        // Keys are the decimal text of the record type, so 41 registers as "41"; these numbers
        // must match what DriverLogEntryJsonAdapter.serialize writes under "RecType" from
        // getRecordType, or written entries will not map back to their interface.
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(41), IDutyStatusDriverLogEntry.class);
        // Registration order does not follow the numbers; 108 comes second here but is just one
        // more key in the same map.
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(108), IDriverCarrierChangeEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(40), ILoginLogoutDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(45), IRemarkDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(47), IWorkTimeExtDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(46), IRuleChangeDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(44), IDistanceFixDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(71), IInspectionDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(43), ICoDriverDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(48), IViolationDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(49), IPersonalConveyanceDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(42), IShipperInfoDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(62), IVehicleAssociationDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(69), ICertificationOfRecordsDriverLogEntry.class);
        // Types 62 to 69 and 100 to 108 sit in blocks apart from 40 to 49, so a new code should be
        // checked against every line here to avoid reusing a number.
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(64), IEldLoginLogoutDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(65), IEngineOnOffDataLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(66), IDiagnosticMalfunctionDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(67), IIntermediateDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(68), IYardMoveDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(100), IHourlyOdometerDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(105), ICycleChangeDriverLogEntry.class);
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(106), IOperatingZoneChangeDriverLogEntry.class);
        // Each of the 23 interfaces mapped above has a matching adapter in the registration chain
        // below, so adding a record type takes both a registerClassType line here and an adapter
        // built with driverId. The chain returns the same builder, and registerTypeAdapter does
        // not check that an adapter's generic type matches the interface it is registered for.
        driverLogEntryJsonAdapter.registerClassType(String.valueOf(107), IHosAcceptedUnassignedActivityLogEntry.class);

        //
        // gson factory
        //
        gson.registerTypeAdapter(IUser.class, new EditorJsonAdapter())
                .registerTypeAdapter(IDriverHistory.class, new DriverHistoryJsonAdapter())
                .registerTypeAdapter(IVehicleUsed.class, new VehicleUsedJsonAdapter())
                .registerTypeAdapter(DTDateTime.class, new DTDateTimeJsonAdapter())
                .registerTypeAdapter(IDriverLogEntry.class, driverLogEntryJsonAdapter)
                .registerTypeAdapter(IDutyStatusDriverLogEntry.class, new DutyStatusJsonAdapter(driverId))
                .registerTypeAdapter(ILoginLogoutDriverLogEntry.class, new LoginLogoutJsonAdapter(driverId))
                .registerTypeAdapter(IDriverCarrierChangeEntry.class, new DriverCarrierChangeJsonAdapter(driverId))
                .registerTypeAdapter(IRemarkDriverLogEntry.class, new RemarkJsonAdapter(driverId))
                .registerTypeAdapter(IWorkTimeExtDriverLogEntry.class, new WorkTimeExtJsonAdapter(driverId))
                .registerTypeAdapter(IRuleChangeDriverLogEntry.class, new RuleChangeJsonAdapter(driverId))
                .registerTypeAdapter(IDistanceFixDriverLogEntry.class, new DistanceFixJsonAdapter(driverId))
                .registerTypeAdapter(IInspectionDriverLogEntry.class, new InspectionJsonAdapter(driverId))
                .registerTypeAdapter(ICoDriverDriverLogEntry.class, new CoDriverJsonAdapter(driverId))
                .registerTypeAdapter(IViolationDriverLogEntry.class, new ViolationJsonAdapter(driverId))
                .registerTypeAdapter(IPersonalConveyanceDriverLogEntry.class, new PersonalConveyanceJsonAdapter(driverId))
                .registerTypeAdapter(IShipperInfoDriverLogEntry.class, new ShipperInfoJsonAdapter(driverId))
                .registerTypeAdapter(IVehicleAssociationDriverLogEntry.class, new VehicleAssociationJsonAdapter(driverId))
                .registerTypeAdapter(ICertificationOfRecordsDriverLogEntry.class, new CertificationOfRecordsJsonAdapter(driverId))
                .registerTypeAdapter(IEldLoginLogoutDriverLogEntry.class, new EldLoginLogoutJsonAdapter(driverId))
                .registerTypeAdapter(IEngineOnOffDataLogEntry.class, new EngineOnOffJsonAdapter(driverId))
                .registerTypeAdapter(IDiagnosticMalfunctionDriverLogEntry.class, new DiagnosticMalfunctionJsonAdapter(driverId))
                .registerTypeAdapter(IIntermediateDriverLogEntry.class, new IntermediateJsonAdapter(driverId))
                .registerTypeAdapter(IYardMoveDriverLogEntry.class, new YardMoveJsonAdapter(driverId))
                .registerTypeAdapter(IHourlyOdometerDriverLogEntry.class, new HourlyOdometerJsonAdapter(driverId))
                .registerTypeAdapter(ICycleChangeDriverLogEntry.class, new CycleChangeJsonAdapter(driverId))
                .registerTypeAdapter(IOperatingZoneChangeDriverLogEntry.class, new OperatingZoneChangeJsonAdapter(driverId))
                .registerTypeAdapter(IHosAcceptedUnassignedActivityLogEntry.class, new HosAcceptedUnassignedActivityJsonAdapter(driverId));

    }
}
