/*
 * Converts driver log entries between their stored forms and live objects, and builds new entries
 * for the rest of the app. A numeric entry type code chooses the concrete class in three separate
 * tables. buildFromBytes fills a blank instance from local bytes or from a host transaction
 * stream, buildFromBody builds one from demo text, and getDriverLogEntryCreator returns a function
 * that makes blank instances. The create methods fill location, ELD and RODS attributes from a
 * validated vehicle snapshot, the driver's HOS config and the driver log. Engine on/off creation
 * can also ask DriverLogUtils for a missing-data diagnostic, and diagnostic entries get their
 * record sequence either from the entry itself or from an earlier ignition-off value.
 */
package com.dorderix.driverlog.util;

import android.content.Context;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.CertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.CertifyRepairDriverLogEntry;
import com.dorderix.driverlog.CoDriverDriverLogEntry;
import com.dorderix.driverlog.CorruptEventDriverLogEntry;
import com.dorderix.driverlog.CycleChangeDriverLogEntry;
import com.dorderix.driverlog.DelayDriverLogEntry;
import com.dorderix.driverlog.DiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.DistanceFixDriverLogEntry;
import com.dorderix.driverlog.DriverCarrierChangeEntry;
import com.dorderix.driverlog.DriverLogEntry;
import com.dorderix.driverlog.DriverTriggeredVideoDriverLogEntry;
import com.dorderix.driverlog.DriverVehicleLinkDriverLogEntry;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.EldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.EngineOnOffDriverLogEntry;
import com.dorderix.driverlog.EngineTriggeredVideoDriverLogEntry;
import com.dorderix.driverlog.ExceptionDriverLogEntry;
import com.dorderix.driverlog.FingerprintDriverLogEntry;
import com.dorderix.driverlog.FuelPurchaseDriverLogEntry;
import com.dorderix.driverlog.HosAcceptedUnassignedActivityLogEntry;
import com.dorderix.driverlog.HosDailyLogDriverLogEntry;
import com.dorderix.driverlog.HosLowDriveTimeDriverLogEntry;
import com.dorderix.driverlog.HosLowDutyTimeDriverLogEntry;
import com.dorderix.driverlog.HourlyOdometerDriverLogEntry;
import com.dorderix.driverlog.InspectionDriverLogEntry;
import com.dorderix.driverlog.IntermediateDriverLogEntry;
import com.dorderix.driverlog.LogAcknowledgeDriverLogEntry;
import com.dorderix.driverlog.LoginLogoutDriverLogEntry;
import com.dorderix.driverlog.MessageOwnerDriverLogEntry;
import com.dorderix.driverlog.MobileAuditDriverLogEntry;
import com.dorderix.driverlog.OperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.PersonalConveyanceDistanceExceededDriverLogEntry;
import com.dorderix.driverlog.PersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.RejectedUvaDriverLogEntry;
import com.dorderix.driverlog.RemarkDriverLogEntry;
import com.dorderix.driverlog.RetryUploadVideoDriverLogEntry;
import com.dorderix.driverlog.RouteOwnerDriverLogEntry;
import com.dorderix.driverlog.RouteVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.RuleChangeDriverLogEntry;
import com.dorderix.driverlog.ScheduleArrivalDriverLogEntry;
import com.dorderix.driverlog.ScheduleDepartureDriverLogEntry;
import com.dorderix.driverlog.ScheduleDetentionDriverLogEntry;
import com.dorderix.driverlog.ShipperInfoDriverLogEntry;
import com.dorderix.driverlog.StopArrivalDriverLogEntry;
import com.dorderix.driverlog.StopDepartureDriverLogEntry;
import com.dorderix.driverlog.TripInboundMessageLinkDriverLogEntry;
import com.dorderix.driverlog.UserTriggeredVideoMobileEvent;
import com.dorderix.driverlog.VehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.VideoHeartbeatDriverLogEntry;
import com.dorderix.driverlog.ViolationDriverLogEntry;
import com.dorderix.driverlog.ViolationEndDriverLogEntry;
import com.dorderix.driverlog.WorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.YardMoveDriverLogEntry;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.assist.DriverLogEntryLocation;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.assist.LogEditedInfo;
import com.dorderix.driverlog.assist.RodsAttributes;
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
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.assist.ILogEditedInfo;
import com.dorderix.driverlog.contract.expand.IStartOfDayDevRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.expand.StartOfDayDevRemarkDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.vehicle.contract.IVehicleInfo;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.vehicle.util.ValidatedVehicleInfo;
import com.pelrarel.ignition.common.module.Config;

import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements IDriverLogEntryFactory. The three type-code tables (buildFromBytes, buildFromBody,
 * getDriverLogEntryCreator) are kept by hand and do not list the same codes, so a new entry type
 * has to be added to each table that should know it.
 */
public class DriverLogEntryFactory implements IDriverLogEntryFactory {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String LOG_TAG = "DriverLogEntryFactory";
    /**
     * Equals 65536, the number of distinct 16-bit values.
     */
    private static final int MAX_UNSIGNED_SHORT_VALUE = 0x10000;

    /**
     * Android context given at construction and kept for the factory's lifetime.
     */
    private final Context mContext;

    public DriverLogEntryFactory(Context context) {
        mContext = context;
    }

    /**
     * Reads the type code from the first byte and delegates to buildFromBytes in local mode.
     * Returns null for null input, for a code with no matching class, for an entry whose parse
     * fails, or when the delegate throws (logged here). For example, a first byte of 0x29 gives
     * code 41, which buildFromBytes maps to DutyStatusDriverLogEntry.
     */
    @Override
    public IDriverLogEntry fromLocalBytes(byte[] bytes, byte[] extraBytes) {
        if (bytes == null) {
            return null;
        }

        IDriverLogEntry entry = null;
        // Java bytes are signed, so a first byte above 0x7F turns into a negative code. No case in
        // buildFromBytes matches a negative code, so the result is null.
        int driverLogEntryType = bytes[0];
        try {
            // Passing false selects the local branch, where the main bytes are parsed first and
            // extraBytes after them.
            entry = buildFromBytes(driverLogEntryType, bytes, extraBytes, false);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "fromLocalBytes(): Exception, driverLogEntryType=%1$d", driverLogEntryType), e);
        }

        return entry;
    }

    /**
     * Creates a blank instance for the code, then fills it from the host stream when fromHostBytes
     * is true, or otherwise from bytes plus optional extraBytes. An entry whose isParseOk is false
     * is logged as a warning and replaced by null. An unknown code also gives null. Exceptions are
     * logged with the type code instead of being rethrown.
     */
    @Override
    public IDriverLogEntry buildFromBytes(int driverLogEntryType, byte[] bytes, byte[] extraBytes, boolean fromHostBytes) {
        // Declared as DriverLogEntry rather than the interface so that the local and host parse
        // methods and isParseOk can be called directly on it.
        DriverLogEntry entry = null;
        try {
            // Maps each supported type code to a blank instance. Any other code leaves entry null
            // and skips parsing entirely. This table is not the same as the other two: 96 is built
            // here but has no creator in getDriverLogEntryCreator, and 102 appears only in
            // buildFromBody.
            switch (driverLogEntryType) {
                case 40:
                    entry = new LoginLogoutDriverLogEntry();
                    break;
                case 41:
                    entry = new DutyStatusDriverLogEntry();
                    break;
                case 42:
                    entry = new ShipperInfoDriverLogEntry();
                    break;
                case 43:
                    entry = new CoDriverDriverLogEntry();
                    break;
                case 44:
                    entry = new DistanceFixDriverLogEntry();
                    break;
                case 45:
                    entry = new RemarkDriverLogEntry();
                    break;
                case 46:
                    entry = new RuleChangeDriverLogEntry();
                    break;
                case 47:
                    entry = new WorkTimeExtDriverLogEntry();
                    break;
                case 48:
                    entry = new ViolationDriverLogEntry();
                    break;
                case 49:
                    entry = new PersonalConveyanceDriverLogEntry();
                    break;
                case 50:
                    entry = new HosDailyLogDriverLogEntry();
                    break;
                case 51:
                    entry = new LogAcknowledgeDriverLogEntry();
                    break;
                case 52:
                    entry = new ExceptionDriverLogEntry();
                    break;
                case 53:
                    entry = new ViolationEndDriverLogEntry();
                    break;
                case 54:
                    entry = new PersonalConveyanceDistanceExceededDriverLogEntry();
                    break;
                case 55:
                    entry = new HosLowDriveTimeDriverLogEntry();
                    break;
                case 56:
                    entry = new HosLowDutyTimeDriverLogEntry();
                    break;
                case 57:
                    entry = new ScheduleArrivalDriverLogEntry();
                    break;
                case 58:
                    entry = new ScheduleDepartureDriverLogEntry();
                    break;
                case 59:
                    entry = new ScheduleDetentionDriverLogEntry();
                    break;
                case 60:
                    entry = new DriverVehicleLinkDriverLogEntry();
                    break;
                case 61:
                    entry = new FingerprintDriverLogEntry();
                    break;
                case 62:
                    entry = new VehicleAssociationDriverLogEntry();
                    break;
                case 63:
                    entry = new FuelPurchaseDriverLogEntry();
                    break;
                case 64:
                    entry = new EldLoginLogoutDriverLogEntry();
                    break;
                case 65:
                    entry = new EngineOnOffDriverLogEntry();
                    break;
                case 66:
                    entry = new DiagnosticMalfunctionDriverLogEntry();
                    break;
                case 67:
                    entry = new IntermediateDriverLogEntry();
                    break;
                case 68:
                    entry = new YardMoveDriverLogEntry();
                    break;
                case 69:
                    entry = new CertificationOfRecordsDriverLogEntry();
                    break;
                case 96:
                    entry = new TripInboundMessageLinkDriverLogEntry();
                    break;
                case 105:
                    entry = new CycleChangeDriverLogEntry();
                    break;
                case 107:
                    entry = new HosAcceptedUnassignedActivityLogEntry();
                    break;
                case 106:
                    entry = new OperatingZoneChangeDriverLogEntry();
                    break;
                case 90:
                    entry = new StopArrivalDriverLogEntry();
                    break;
                case 91:
                    entry = new StopDepartureDriverLogEntry();
                    break;
                case 92:
                    entry = new RouteOwnerDriverLogEntry();
                    break;
                case 93:
                    entry = new MessageOwnerDriverLogEntry();
                    break;
                case 94:
                    entry = new RouteVehicleAssociationDriverLogEntry();
                    break;
                case 95:
                    entry = new DelayDriverLogEntry();
                    break;
                case 11:
                    entry = new CorruptEventDriverLogEntry();
                    break;
                case 100:
                    entry = new HourlyOdometerDriverLogEntry();
                    break;
                case 71:
                    entry = new InspectionDriverLogEntry();
                    break;
                case 72:
                    entry = new CertifyRepairDriverLogEntry();
                    break;
                case 108:
                    entry = new DriverCarrierChangeEntry();
                    break;
                case 23:
                    entry = new EngineTriggeredVideoDriverLogEntry();
                    break;
                case 24:
                    entry = new UserTriggeredVideoMobileEvent();
                    break;
                case 25:
                    entry = new RetryUploadVideoDriverLogEntry();
                    break;
                case 26:
                    entry = new DriverTriggeredVideoDriverLogEntry();
                    break;
                case 27:
                    entry = new VideoHeartbeatDriverLogEntry();
                    break;
                case 103:
                    entry = new RejectedUvaDriverLogEntry();
                    break;
                default:
                    break;
            }

            // Parsing runs only when a class matched, so an unknown code returns null without
            // touching the input.
            if (entry != null) {
                boolean parseSucceeded = false;
                // In host mode, bytes and extraBytes are never read, and all of the entry's data
                // comes from the resolved stream.
                if (fromHostBytes) {
                    // The stream comes from the container rather than from the arguments. The
                    // entry then reads itself from that stream.
                    ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
                    entry.fromHostBytes(stream);
                    // After the entry comes an int. If it is positive and the entry supports
                    // edits, the original version of the entry follows in the stream. Because of
                    // the && order, the int is always read, even when the entry does not implement
                    // IDriverLogEntryEdit.
                    if ((stream.readInt() > 0) && (entry instanceof IDriverLogEntryEdit)) {
                        DriverLogEntryEdit driverLogEntryEdit = entry.getDriverLogEntryEdit();
                        // Captures the stream's bytes from its current index as the original's raw
                        // form. This happens before the original is parsed, so the copy starts
                        // where the original begins.
                        driverLogEntryEdit.setOriginalEntryBytes(stream.subBytes(stream.getIndex()));

                        // The original is a second instance of the same concrete class, made by
                        // reflection. Every class that reaches this line therefore needs an
                        // accessible no-argument constructor, and any reflection failure lands in
                        // the catch below.
                        IDriverLogEntry originalEntry = (IDriverLogEntry) entry.getClass().newInstance();
                        // Parses the original from the same stream, which moves the stream past
                        // the original's data.
                        originalEntry.fromHostBytes(stream);

                        driverLogEntryEdit.setOriginalEntry(originalEntry);
                        // Reads and discards the int that follows the original entry.
                        stream.readInt();
                    }
                    // Success depends only on the outer entry's parse result. The original's
                    // isParseOk is never checked.
                    parseSucceeded = entry.isParseOk();
                } else {
                    // Main bytes are parsed first. Extra bytes are applied only when they are
                    // non-null and non-empty, so a zero-length array has the same effect as null.
                    entry.fromLocalBytes(bytes);
                    if ((extraBytes != null) && (extraBytes.length > 0)) {
                        entry.fromLocalExtraBytes(extraBytes);
                    }
                    parseSucceeded = entry.isParseOk();
                }

                // A failed parse is logged and the result set to null, so a half-filled entry is
                // not handed back.
                if (!parseSucceeded) {
                    Logger.get().w(LOG_TAG, String.format(Locale.US, "buildFromBytes(): failed to parse the entry, driverLogEntryType=%1$d", driverLogEntryType));
                    entry = null;
                }
            }
        } catch (Exception e) {
            // Exceptions from construction, reflection or parsing are logged together with the
            // type code and are not propagated to the caller.
            Logger.get().e(LOG_TAG, String.format(Locale.US, "buildFromBytes(): Exception, driverLogEntryType=%1$d", driverLogEntryType), e);
        }

        return entry;
    }

    /**
     * Formats an entry as "timestamp|eventType|text". The timestamp is written as a universal
     * string, or as "null" when it is missing, and the text comes from entry.toString().
     * fromDemoString reads the middle field back as the entry type code. If toString produces a
     * '|', the line splits into more than three fields and fromDemoString rejects it.
     */
    @Override
    public String toDemoString(IDriverLogEntry entry) {
        StringBuilder builder = new StringBuilder();
        String translated = entry.toString();
        DTDateTime timestamp = entry.getTimestamp();

        // convert into string
        builder.append((timestamp != null) ? timestamp.toUniversalString() : "null")
                .append("|")
                .append(entry.getEventType())
                .append("|")
                .append(translated);

        return builder.toString();
    }

    /**
     * Parses a demo line into an entry owned by the given driver. The line needs exactly three
     * '|'-separated fields: time, type code and body. The time is shifted by dayOffset days. For
     * example, "T|45|body" with dayOffset 2 gives a RemarkDriverLogEntry two days after T with
     * driverId set. Returns null when the field count is wrong or buildFromBody builds nothing.
     */
    @Override
    public IDriverLogEntry fromDemoString(String driverId, String demoString, int dayOffset) {
        DriverLogEntry entry = null;

        // parse string
        String[] content = StringUtils.split(demoString, '|');
        // A body that contains '|' splits into more than three fields, so the whole line is
        // rejected and null is returned.
        if (content.length == 3) {
            // parse event type and content
            DTDateTime timestamp = (new DTDateTime(content[0])).getDateOffsetByDays(dayOffset);
            // Type text that cannot be parsed falls back to 0. No case in buildFromBody handles 0,
            // so such a line yields null.
            int logEntryType = StringUtils.toInt(content[1], 0);
            entry = (DriverLogEntry) buildFromBody(logEntryType, content[2], timestamp);

            // set DID
            if (entry != null) {
                // The caller's driver id replaces whatever the body holds. The cast to
                // DriverLogEntry above is what makes setDriverId reachable here.
                entry.setDriverId(driverId);
            }
        }

        return entry;
    }

    /**
     * Uses the same parsing as the overload above, except that the driver id comes from the body
     * itself.
     */
    @Override
    public IDriverLogEntry fromDemoString(String demoString, int dayOffset) {
        DriverLogEntry entry = null;

        // parse string
        String[] content = StringUtils.split(demoString, '|');
        if (content.length == 3) {
            // parse event type and content
            DTDateTime timestamp = (new DTDateTime(content[0])).getDateOffsetByDays(dayOffset);
            int logEntryType = StringUtils.toInt(content[1], 0);
            entry = (DriverLogEntry) buildFromBody(logEntryType, content[2], timestamp);

            // set DID
            if (entry != null) {
                // Reads the body's "did" value, passing an empty string as the default for when it
                // is absent.
                entry.setDriverId(StringUtils.getParseValue(content[2], "did", ""));
            }
        }

        return entry;
    }

    /**
     * Builds an entry from demo body text and an already shifted timestamp, using each class's
     * text constructor. Most constructors also take a trailing (byte) 1. Codes 49, 50, 51 and 69
     * are listed but build nothing, and unlisted codes also give null. If a constructor throws,
     * entry was never assigned, so the method logs the body and returns null.
     */
    private IDriverLogEntry buildFromBody(int logEntryType, String body, DTDateTime timestamp) {
        DriverLogEntry entry = null;

        try {
            switch (logEntryType) {
                case 40:
                    entry = new LoginLogoutDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 41:
                    entry = new DutyStatusDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 42:
                    entry = new ShipperInfoDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 43:
                    entry = new CoDriverDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 44:
                    entry = new DistanceFixDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 45:
                    entry = new RemarkDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 46:
                    entry = new RuleChangeDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 47:
                    entry = new WorkTimeExtDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 48:
                    entry = new ViolationDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                // Codes 49, 50 and 51 have cases here but no constructor call, so demo lines with
                // these codes produce null.
                case 49:
                    break;
                case 50:
                    break;
                case 51:
                    break;
                case 52:
                    entry = new ExceptionDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 53:
                    entry = new ViolationEndDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 54:
                    entry = new PersonalConveyanceDistanceExceededDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 55:
                    entry = new HosLowDriveTimeDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 56:
                    entry = new HosLowDutyTimeDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 57:
                    entry = new ScheduleArrivalDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 58:
                    entry = new ScheduleDepartureDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 59:
                    entry = new ScheduleDetentionDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 60:
                    entry = new DriverVehicleLinkDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 90:
                    entry = new StopArrivalDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 91:
                    entry = new StopDepartureDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 11:
                    entry = new CorruptEventDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 62:
                    entry = new VehicleAssociationDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 100:
                    // Codes 100 and 106 use two-argument constructors, with no trailing byte.
                    entry = new HourlyOdometerDriverLogEntry(timestamp, body);
                    break;
                case 102:
                    // Code 102 exists only in this table; buildFromBytes and
                    // getDriverLogEntryCreator both return null for it.
                    entry = new MobileAuditDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 106:
                    entry = new OperatingZoneChangeDriverLogEntry(timestamp, body);
                    break;
                // Code 69 is built from bytes and has a creator, but produces nothing from demo
                // text.
                case 69:
                    break;
                case 72:
                    entry = new CertifyRepairDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 71:
                    entry = new InspectionDriverLogEntry(timestamp, body, (byte) 1);
                    break;
                case 108:
                    entry = new DriverCarrierChangeEntry(timestamp, body, (byte) 1);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The log line includes the full body text, so the failing demo input can be seen in
            // the log.
            Logger.get().e(LOG_TAG, "buildFromBody(): Exception, body: " + body, e);
        }

        return entry;
    }

    @Override
    public IVehicleAssociationDriverLogEntry createVehicleAssociationDriverLogEntry(DTDateTime timestamp, String driverId, float odometerInMiles, int odometerSource, int vehicleAssociationMethod, int vehicleAssociationType, long serialNumber) {
        // The constructor takes the association and odometer data but not the serial number, so
        // the serial number is set on the next line.
        VehicleAssociationDriverLogEntry entry = new VehicleAssociationDriverLogEntry(timestamp, driverId, odometerInMiles, odometerSource, vehicleAssociationMethod, vehicleAssociationType);
        entry.setSerialNumber(serialNumber);
        return entry;
    }

    @Override
    public IEldLoginLogoutDriverLogEntry createEldLoginLogoutDriverLogEntry(DTDateTime timestamp, String driverId, float odometerInMiles, float elapsedEngineHours, int eventCode, long serialNumber) {
        // The ELD id is looked up from the driver's HOS module by the registration for this serial
        // number. It is then passed to the constructor along with the literal "na".
        String eldId = Config.getInstance().getHosModule(driverId).getEldRegistration(serialNumber).getEldId();
        EldLoginLogoutDriverLogEntry entry = new EldLoginLogoutDriverLogEntry(timestamp, driverId, eventCode, "na", eldId);
        // Odometer and engine hours are not constructor arguments, so they are written into the
        // entry's ELD attributes after construction.
        EldAttributes eldAttributes = entry.getEldAttributes();
        eldAttributes.setOdometerMiles(odometerInMiles);
        eldAttributes.setEngineHours(elapsedEngineHours);
        entry.setSerialNumber(serialNumber);

        return entry;
    }

    @Override
    public IInspectionDriverLogEntry createInspectionDriverLogEntry(DTDateTime timestamp,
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
                                                                    long serialNumber) {
        // Every inspection field passes through to the constructor unchanged and in the same
        // order. Only the serial number is set separately afterwards.
        InspectionDriverLogEntry entry = new InspectionDriverLogEntry(timestamp, driverId,
                duration, inspectionType, vehicleType, btAddress, trailer,
                lastInspAck, failed, safe, odometer, note,
                ruleId, location, manualLocation, haz, stateCode);
        entry.setSerialNumber(serialNumber);
        return entry;
    }

    @Override
    public IRuleChangeDriverLogEntry createRuleChangeDriverLogEntry(DTDateTime timestamp, String driverId, int newRuleId, int previousRuleId) {
        // Pass-through. The argument order is the same as this method's order.
        return new RuleChangeDriverLogEntry(timestamp, driverId, newRuleId, previousRuleId);
    }

    @Override
    public IRemarkDriverLogEntry createRemarkDriverLogEntryTypeDetail(DTDateTime timestamp, int remarkType, int remarkSubType, String text, String driverId) {
        // The argument order changes here: driverId, which comes last in this method's signature,
        // becomes the constructor's second argument.
        return new RemarkDriverLogEntry(timestamp, driverId, remarkType, remarkSubType, text);
    }

    @Override
    public IDutyStatusDriverLogEntry createDutyStatusDriverLogEntry(DTDateTime timestamp, String driverId, IVehicleInfo vehicleInfo, IDriverLog driverLog) {
        // Without vehicle info, the entry is returned with only what the constructor sets, which
        // is the timestamp and driver id. It has no location, ELD readings or RODS values.
        DutyStatusDriverLogEntry dutyStatusDriverLogEntry = new DutyStatusDriverLogEntry(timestamp, driverId);
        if (vehicleInfo != null) {
            // Resolves the utility from the container; it is used only for the accuracy value
            // below.
            IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
            // The driver's ELD time-to-live, in minutes, is passed to ValidatedVehicleInfo
            // together with the flag true. The wrapped values are then read back through that
            // wrapper.
            int currentValidTimeInMinutes = Config.getInstance().getHosModule(driverId).getEldTimeToLive();
            ValidatedVehicleInfo validatedVehicleInfo = new ValidatedVehicleInfo(vehicleInfo, currentValidTimeInMinutes, true);

            // Copies latitude, longitude and state code from the validated snapshot into the
            // entry's location.
            DriverLogEntryLocation location = dutyStatusDriverLogEntry.getDriverLogEntryLocation();
            location.setLat(validatedVehicleInfo.getLatitude());
            location.setLon(validatedVehicleInfo.getLongitude());
            location.setStateCode(validatedVehicleInfo.getStateCode());

            EldAttributes eldAttributes = dutyStatusDriverLogEntry.getEldAttributes();
            eldAttributes.setOdometerMiles(validatedVehicleInfo.getOdometerMiles());
            eldAttributes.setEngineHours(validatedVehicleInfo.getEngineHours());
            // Accuracy is computed last, once the entry already holds the validated location,
            // odometer and engine hours, and it is based on the driver log and this entry.
            eldAttributes.setVehicleInfoAccuracy(driverLogUtils.calculateVehicleInfoAccuracy(driverLog, dutyStatusDriverLogEntry));

            RodsAttributes rodsAttributes = dutyStatusDriverLogEntry.getRodsAttributes();
            // RODS attributes can be null. In that case the distance since the last valid
            // coordinate and the hours and miles since engine on are left unset.
            if (rodsAttributes != null) {
                rodsAttributes.setMileSinceLastValidCoordinate(validatedVehicleInfo.getDistanceSinceValidCoordinate());
                rodsAttributes.setHoursSinceEngineOn(validatedVehicleInfo.getElapsedHoursSinceEngineOn());
                rodsAttributes.setMilesSinceEngineOn(validatedVehicleInfo.getAccumulatedMilesSinceEngineOn());
            }
        }

        return dutyStatusDriverLogEntry;
    }

    @Override
    public IRejectedUvaDriverLogEntry createRejectedUvaDriverLogEntry(DTDateTime timestamp, String driverId, long eventNumber, String comment, byte motionStatus, byte isVisible, double odometer, double engineHours, short distance, short recordSequence, byte isInUvaCycle, float latitude, float longitude, int stateCode) {
        // Pass-through, with all fourteen values given to the constructor in the same order.
        return new RejectedUvaDriverLogEntry(timestamp, driverId, eventNumber, comment, motionStatus, isVisible, odometer, engineHours, distance, recordSequence, isInUvaCycle, latitude, longitude, stateCode);
    }

    @Override
    public IHosAcceptedUnassignedActivityLogEntry createAcceptedUvaDriverLogEntry(DTDateTime timestamp, String driverId, long eventNumber, UUID uvaPairGuid) {
        // Pass-through that links the accepted activity to the event number and the UVA pair GUID.
        return new HosAcceptedUnassignedActivityLogEntry(timestamp, driverId, eventNumber, uvaPairGuid);
    }

    @Override
    public IMobileAuditDriverLogEntry createMobileAuditDriverLogEntry(DTDateTime timestamp, String driverId, String originalEvent, String updatedEvent) {
        // Pass-through holding the original and updated event text.
        return new MobileAuditDriverLogEntry(timestamp, driverId, originalEvent, updatedEvent);
    }

    /**
     * Builds an engine on/off entry. When vehicle info is present, it fills location and ELD
     * readings the same way the duty status path does, but with no RODS values. For entries with a
     * non-empty ELD vehicle id, it then runs the missing-data check and writes a debug line.
     */
    @Override
    public IEngineOnOffDataLogEntry createEngineOnOffDriverLogEntry(DTDateTime timestamp,
                                                                    String driverId,
                                                                    int eventCode,
                                                                    String shippingDocumentNumbers,
                                                                    short recordOrigin,
                                                                    String eldVehicleId,
                                                                    long serialNumber,
                                                                    String trailerNames,
                                                                    short distanceSinceLastValidCoordinate,
                                                                    IVehicleInfo vehicleInfo,
                                                                    IDriverLog driverLog) {
        EngineOnOffDriverLogEntry entry = new EngineOnOffDriverLogEntry(timestamp, driverId, eventCode, shippingDocumentNumbers, recordOrigin, eldVehicleId, serialNumber, trailerNames, distanceSinceLastValidCoordinate);

        if (vehicleInfo != null) {
            IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
            int currentValidTimeInMinutes = Config.getInstance().getHosModule(driverId).getEldTimeToLive();
            ValidatedVehicleInfo validatedVehicleInfo = new ValidatedVehicleInfo(vehicleInfo, currentValidTimeInMinutes, true);

            DriverLogEntryLocation location = entry.getDriverLogEntryLocation();
            location.setLat(validatedVehicleInfo.getLatitude());
            location.setLon(validatedVehicleInfo.getLongitude());
            location.setStateCode(validatedVehicleInfo.getStateCode());

            EldAttributes eldAttributes = entry.getEldAttributes();
            eldAttributes.setOdometerMiles(validatedVehicleInfo.getOdometerMiles());
            eldAttributes.setEngineHours(validatedVehicleInfo.getEngineHours());
            eldAttributes.setVehicleInfoAccuracy(driverLogUtils.calculateVehicleInfoAccuracy(driverLog, entry));
        }

        // Attribute numbers passed to hasMissingAttributes as the attributes to skip.
        int[] skipAttributes = {1, 3, 5, 6, 9};

        // add distance since last valid coordinate
        RodsAttributes rodsAttributes = new RodsAttributes();
        // This RodsAttributes is created just for the missing-data check and is not attached to
        // the entry. It carries only the distance since the last valid coordinate.
        rodsAttributes.setMileSinceLastValidCoordinate(entry.getDistanceSinceLastValidCoordinates());

        // Entries with an empty ELD vehicle id skip both the missing-data check and the debug log.
        if (!entry.getEldVehicleId().isEmpty()) {
            processMissingDataDiagnostic(driverLog, entry, driverId, entry.getEldAttributes(), rodsAttributes, skipAttributes);

            // The event code is written as text using the entry's own formatter.
            Logger.get().d(LOG_TAG, String.format("createEngineOnOffUdpLogEntry(): %1$s, %2$s", entry.getEventCodeString(eventCode), entry));
        }

        return entry;
    }

    /**
     * Decides whether to create a missing-data diagnostic at this entry's time. It does so when
     * attributes are missing, or when the latest earlier diagnostic with code '3' is active, and
     * only if the driver id has content.
     */
    private void processMissingDataDiagnostic(IDriverLog driverLog, EngineOnOffDriverLogEntry driverLogEntry, String driverId, EldAttributes eldAttributes, RodsAttributes rodsAttributes, int[] skipAttributes) {
        // Builds its own DriverLogUtils from the IgnitionApp context instead of resolving
        // IDriverLogUtils from the container as the other methods do.
        DriverLogUtils driverLogUtils = new DriverLogUtils(IgnitionApp.getContext());
        // foundMissing comes from hasMissingAttributes, called with the entry (passed twice), its
        // ELD attributes, the local RODS attributes and the skip list.
        boolean foundMissing = driverLogUtils.hasMissingAttributes(driverLogEntry, driverLogEntry, eldAttributes, rodsAttributes, skipAttributes);

        // 66 is the code that buildFromBytes maps to DiagnosticMalfunctionDriverLogEntry, which is
        // why the loop below can cast each element to IDiagnosticMalfunctionDriverLogEntry. Only
        // entries before this entry's timestamp are requested.
        List<IDriverLogEntry> entryList = driverLog.getDriverLogEntriesBeforeCertainTime(66,
                driverLogEntry.getTimestamp());

        // find most recent diagnostic code 3
        IDiagnosticMalfunctionDriverLogEntry mostRecent = null;
        // Walks from the last element backwards, so the first match found is the latest one in the
        // list. An empty list leaves mostRecent null.
        for (ListIterator<IDriverLogEntry> iter = entryList.listIterator(entryList.size()); iter.hasPrevious(); ) {
            IDiagnosticMalfunctionDriverLogEntry mostRecentCandidate = (IDiagnosticMalfunctionDriverLogEntry) iter.previous();
            if (mostRecentCandidate.getDiagnosticMalfunctionCode() == '3') {
                mostRecent = mostRecentCandidate;
                break;
            }
        }

        // Only that latest matching entry is checked. If its event code is anything but 3,
        // hasActiveDiagnostic is false, even if an earlier match had event code 3.
        boolean hasActiveDiagnostic = (mostRecent != null) && (mostRecent.getEventCode() == 3);
        // The final argument is !foundMissing. For example, with foundMissing false and an active
        // diagnostic it passes true, and whenever attributes are missing it passes false.
        if ((foundMissing || hasActiveDiagnostic) && StringUtils.hasContent(driverId)) {
            // create a missing data diagnostic entry at the entry's timestamp
            driverLogUtils.createMissingDataDiagnosticDriverLogEntry(driverLog, driverLogEntry.getTimestamp(),
                    new GpsLocation(driverLogEntry.getLat(), driverLogEntry.getLon(), driverLogEntry.getStateCode()),
                    driverLogEntry.getLocation(), driverLogEntry.getSerialNumber(), (float) eldAttributes.getOdometerMiles(), (float) eldAttributes.getEngineHours(), !foundMissing);
        }

    }

    @Override
    public IDiagnosticMalfunctionDriverLogEntry createUdpDiagnosticDriverLogEntry(DTDateTime timestamp, int eventCode, float lat, float lon, int stateCode, long serialNumber, float odometer, int diagnosticCode, int subCode, int systemId, float engineHours, short recordSequence) {
        // Coordinates that fail isValidGps are replaced by a null location rather than stored as
        // given.
        GpsLocation gpsLocation = new GpsLocation(lat, lon, stateCode);
        if (!gpsLocation.isValidGps()) {
            gpsLocation = null;
        }

        // The driver id is always "-999" and the location text is empty. All readings and codes go
        // straight to the constructor.
        DiagnosticMalfunctionDriverLogEntry entry = new DiagnosticMalfunctionDriverLogEntry(timestamp, "-999",
                eventCode, gpsLocation, "", serialNumber, odometer, diagnosticCode, subCode, systemId, engineHours);

        // A record sequence of 0 means the UDP packet did not supply one, so the entry takes its
        // own next sequence. Any other value, including a negative short, is stored as given.
        if (recordSequence == 0) {
            entry.nextRecordSequence();
        } else {
            // use the record sequence from the UDP packet
            entry.getEldAttributes().setRecordSequence(recordSequence);
        }

        return entry;
    }

    /**
     * Builds a diagnostic for the log's driver, using notNullStr to turn a null id into a string
     * for the constructor. For the "-999" id, the record sequence is derived from
     * oldValidIgnOffRs; for any other driver, the entry advances its own sequence.
     */
    @Override
    public IDiagnosticMalfunctionDriverLogEntry createDiagnosticMalfunctionDriverLogEntry(IDriverLog driverLog,
                                                                                          DTDateTime timestamp,
                                                                                          int eventCode,
                                                                                          float lat,
                                                                                          float lon,
                                                                                          int stateCode,
                                                                                          long serialNumber,
                                                                                          float odometer,
                                                                                          int diagnosticCode,
                                                                                          int subCode,
                                                                                          int systemId,
                                                                                          float engineHours,
                                                                                          long oldValidIgnOffRs) {
        // build GpsLocation
        GpsLocation gpsLocation = new GpsLocation(lat, lon, stateCode);
        // An invalid GPS fix becomes a null location, the same as in the UDP variant.
        if (!gpsLocation.isValidGps()) {
            gpsLocation = null;
        }

        // build driver log entry
        DiagnosticMalfunctionDriverLogEntry entry = new DiagnosticMalfunctionDriverLogEntry(timestamp, StringUtils.notNullStr(driverLog.getDriverId()),
                eventCode, gpsLocation, "", serialNumber, odometer, diagnosticCode, subCode, systemId, engineHours);

        // Only the exact id "-999" takes the derived-sequence path.
        if (driverLog.getDriverId().contentEquals("-999")) {
            // derive the record sequence from the last valid ignition-off record sequence
            short lastRs = (short) (oldValidIgnOffRs % 0x10000);
            // Worked example: oldValidIgnOffRs 70000 % 65536 is 4464, and event code 1 or 2 makes
            // it 4465. For 131071 the remainder 65535 casts to short -1, and adding one wraps it
            // to 0. A negative long gives a negative remainder before the cast.
            if ((eventCode == 1) || (eventCode == 2)) {
                // increment for event codes 1 and 2
                lastRs = (short) (lastRs + 1);
            }
            // The derived value replaces whatever sequence the constructor set.
            entry.getEldAttributes().setRecordSequence(lastRs);
        } else {
            // Drivers other than "-999" get the entry's next sequence, ignoring oldValidIgnOffRs.
            entry.nextRecordSequence();
        }

        return entry;
    }

    /**
     * Builds an intermediate entry from raw values without any vehicle-info validation. It sets
     * latitude and longitude (no state code), odometer, engine hours, accuracy, and RODS hours and
     * miles since engine on.
     */
    @Override
    public IIntermediateDriverLogEntry createIntermediateDriverLogEntry(DTDateTime timestamp, String driverId, int beginOrEndFlag, float lat, float lon, float odometer, float engineHours, float hoursSinceEogn, float milesSinceEogn, IDriverLog driverLog) {
        // build driver log entry
        IntermediateDriverLogEntry intermediateDriverLogEntry = new IntermediateDriverLogEntry(timestamp, driverId, beginOrEndFlag);
        DriverLogEntryLocation driverLogEntryLocation = intermediateDriverLogEntry.getDriverLogEntryLocation();
        driverLogEntryLocation.setLat(lat);
        driverLogEntryLocation.setLon(lon);

        EldAttributes eldAttributes = intermediateDriverLogEntry.getEldAttributes();
        eldAttributes.setOdometerMiles(odometer);
        eldAttributes.setEngineHours(engineHours);

        IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
        // Accuracy is computed after odometer and engine hours are written but before the RODS
        // values are set.
        eldAttributes.setVehicleInfoAccuracy(driverLogUtils.calculateVehicleInfoAccuracy(driverLog, intermediateDriverLogEntry));

        RodsAttributes rodsAttributes = intermediateDriverLogEntry.getRodsAttributes();

        // RODS hours and miles since engine on are taken directly from the hoursSinceEogn and
        // milesSinceEogn arguments.
        rodsAttributes.setHoursSinceEngineOn(hoursSinceEogn);
        rodsAttributes.setMilesSinceEngineOn(milesSinceEogn);

        return intermediateDriverLogEntry;
    }

    @Override
    public ILogEditedInfo createLogEditedInfo() {
        // Returns a new empty edit-info object.
        return new LogEditedInfo();
    }

    @Override
    public ILogEditedInfo createLogEditedInfo(JSONObject jsonObject) {
        // Builds edit info from the given JSON object.
        return new LogEditedInfo(jsonObject);
    }

    @Override
    public IFingerprintDriverLogEntry createFingerprintDriverLogEntry(DTDateTime timestamp, String driverId) {
        // Pass-through with only a timestamp and driver id.
        return new FingerprintDriverLogEntry(timestamp, driverId);
    }

    @Override
    public IStartOfDayDevRemarkDriverLogEntry createStartOfDayRemarkDriverLogEntry(IRemarkDriverLogEntry remark) {
        // Wraps the given remark in a start-of-day dev remark entry.
        return new StartOfDayDevRemarkDriverLogEntry(remark);
    }

    @Override
    public IViolationDriverLogEntry createViolationDriverLogEntry() {
        // Returns a violation entry with no fields set by this factory.
        return new ViolationDriverLogEntry();
    }

    @Override
    public IViolationDriverLogEntry createViolationDriverLogEntry(DTDateTime timestamp, int ruleId, int type, String driverId) {
        // Reorders the arguments: this method takes ruleId, type, driverId, while the constructor
        // expects driverId, ruleId, type.
        return new ViolationDriverLogEntry(timestamp, driverId, ruleId, type);
    }

    @Override
    public IViolationEndDriverLogEntry createViolationEndDriverLogEntry(DTDateTime violationStartTime, int type, int ruleId, String driverId, IDutyStatusDriverLogEntry dutyStatusDriverLogEntry) {
        // The entry takes its timestamp from the duty status entry, while violationStartTime is
        // passed as a separate value.
        ViolationEndDriverLogEntry violationEndDriverLogEntry = new ViolationEndDriverLogEntry(dutyStatusDriverLogEntry.getTimestamp(), violationStartTime, driverId, ruleId, type);
        // The location is copied field by field from the duty status entry. That entry must also
        // implement IDriverLogEntryLocation, or the cast below throws ClassCastException. The
        // constructor takes type after ruleId, which is the reverse of this method's parameter
        // order.
        DriverLogEntryLocation location = violationEndDriverLogEntry.getDriverLogEntryLocation();
        IDriverLogEntryLocation dutyStatusLocation = (IDriverLogEntryLocation) dutyStatusDriverLogEntry;
        location.setLat(dutyStatusLocation.getLat());
        location.setLon(dutyStatusLocation.getLon());
        location.setStateCode(dutyStatusLocation.getStateCode());

        return violationEndDriverLogEntry;
    }

    /**
     * Returns a function that makes a new blank entry on every call, with no parsing. It returns
     * null for code 96 and for any code not listed, including 102.
     */
    @Override
    public IFunction0<IDriverLogEntry> getDriverLogEntryCreator(int driverLogEntryType) {
        switch (driverLogEntryType) {
            case 40:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new LoginLogoutDriverLogEntry();
                    }
                };
            case 41:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new DutyStatusDriverLogEntry();
                    }
                };
            case 42:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new ShipperInfoDriverLogEntry();
                    }
                };
            case 43:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new CoDriverDriverLogEntry();
                    }
                };
            case 45:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new RemarkDriverLogEntry();
                    }
                };
            case 46:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new RuleChangeDriverLogEntry();
                    }
                };
            case 47:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new WorkTimeExtDriverLogEntry();
                    }
                };
            case 48:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new ViolationDriverLogEntry();
                    }
                };
            case 50:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new HosDailyLogDriverLogEntry();
                    }
                };
            case 49:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new PersonalConveyanceDriverLogEntry();
                    }
                };
            case 44:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new DistanceFixDriverLogEntry();
                    }
                };
            case 51:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new LogAcknowledgeDriverLogEntry();
                    }
                };
            case 52:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new ExceptionDriverLogEntry();
                    }
                };
            case 53:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new ViolationEndDriverLogEntry();
                    }
                };
            case 54:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new PersonalConveyanceDistanceExceededDriverLogEntry();
                    }
                };
            case 55:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new HosLowDriveTimeDriverLogEntry();
                    }
                };
            case 56:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new HosLowDutyTimeDriverLogEntry();
                    }
                };
            case 57:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new ScheduleArrivalDriverLogEntry();
                    }
                };
            case 58:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new ScheduleDepartureDriverLogEntry();
                    }
                };
            case 59:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new ScheduleDetentionDriverLogEntry();
                    }
                };
            case 60:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new DriverVehicleLinkDriverLogEntry();
                    }
                };
            case 11:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new CorruptEventDriverLogEntry();
                    }
                };
            case 61:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new FingerprintDriverLogEntry();
                    }
                };
            case 62:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new VehicleAssociationDriverLogEntry();
                    }
                };
            case 63:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new FuelPurchaseDriverLogEntry();
                    }
                };
            case 64:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new EldLoginLogoutDriverLogEntry();
                    }
                };
            case 65:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new EngineOnOffDriverLogEntry();
                    }
                };
            case 66:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new DiagnosticMalfunctionDriverLogEntry();
                    }
                };
            case 67:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new IntermediateDriverLogEntry();
                    }
                };
            case 68:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new YardMoveDriverLogEntry();
                    }
                };
            case 69:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new CertificationOfRecordsDriverLogEntry();
                    }
                };

            // Code 96 is built by buildFromBytes but has no creator here, so callers get null just
            // as they would for an unknown code.
            case 96:
                return null;
            case 105:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new CycleChangeDriverLogEntry();
                    }
                };
            case 107:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new HosAcceptedUnassignedActivityLogEntry();
                    }
                };
            case 106:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new OperatingZoneChangeDriverLogEntry();
                    }
                };
            case 90:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new StopArrivalDriverLogEntry();
                    }
                };
            case 91:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new StopDepartureDriverLogEntry();
                    }
                };
            case 92:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new RouteOwnerDriverLogEntry();
                    }
                };
            case 93:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new MessageOwnerDriverLogEntry();
                    }
                };
            case 94:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new RouteVehicleAssociationDriverLogEntry();
                    }
                };
            case 95:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new DelayDriverLogEntry();
                    }
                };
            case 71:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new InspectionDriverLogEntry();
                    }
                };
            case 72:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new CertifyRepairDriverLogEntry();
                    }
                };
            case 108:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new DriverCarrierChangeEntry();
                    }
                };
            case 23:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new EngineTriggeredVideoDriverLogEntry();
                    }
                };
            case 24:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new UserTriggeredVideoMobileEvent();
                    }
                };
            case 25:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new RetryUploadVideoDriverLogEntry();
                    }
                };
            case 26:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new DriverTriggeredVideoDriverLogEntry();
                    }
                };
            case 27:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new VideoHeartbeatDriverLogEntry();
                    }
                };
            case 103:
                return new IFunction0<IDriverLogEntry>() {
                    @Override
                    public IDriverLogEntry call() {
                        return new RejectedUvaDriverLogEntry();
                    }
                };
        }

        // Every code not matched above, including negative values, ends here as null.
        return null;
    }
}
