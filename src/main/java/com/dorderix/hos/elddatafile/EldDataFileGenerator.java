/*
 * Assembles one ELD data file for a driver log, the primary or the secondary one, by filling an
 * IEldDataFileBuilder and returning the built lines, their MD5 hash and identifying data as an
 * EldDataFileInfo. createEldDataFile fills the header (driver, co-driver, carrier, ELD
 * registration ids, position, odometer, engine hours, zone and deferral), then the log entries of
 * a window reaching back over the displayed days, the users, vehicles, unidentified-driver records
 * and annotations. For Canadian files it also builds one extra builder per day, each filled by the
 * extended-line helpers in a fixed order. Those helpers read state that createEldDataFile stores
 * in fields (driver log, configuration, fleet, container, header odometer and engine hours). They
 * also pass per-day results through fields: the CMV maps and serial number set by earlier lines
 * are read by the HOS record line.
 */
package com.dorderix.hos.elddatafile;

import android.content.Context;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IHourlyOdometerDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.MD5Utils;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.VehicleIdNumberUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTInterval;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.vehicleReadings.VehicleReadings;
import com.dorderix.utility.vehicleReadings.VehicleReadingsManager;
import com.dorderix.xrselddatafile.contract.CarrierMotorVehicle;
import com.dorderix.xrselddatafile.contract.DriverAnnotationData;
import com.dorderix.xrselddatafile.contract.ICarrierMotorVehicle;
import com.dorderix.xrselddatafile.contract.IDriverAnnotationData;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDataFile;
import com.dorderix.xrselddatafile.contract.IEldDataFileBuilder;
import com.dorderix.xrselddatafile.contract.IEldLoginLogoutData;
import com.dorderix.xrselddatafile.contract.IEldWorkTimeExtData;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.hos.entity.Carrier;
import com.pelrarel.ignition.application.hos.graphiclog.logic.DaySummary;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;
import com.pelrarel.ignition.application.hos.worker.SynchronizeHosCalculationWorker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.CoDriverModel;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.VehicleUserList;
import com.pelrarel.ignition.application.vehicle.util.VehicleUser;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.model.EldRegistration;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.util.DriverHistoryUtils;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverCoDrivers;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EldDataFileGenerator
{
    private static final String LOG_TAG = EldDataFileGenerator.class.getSimpleName();

    /**
     * Joins several values into one extended-segment field, so two co-drivers, trailers or
     * vehicles come out as "A;B" and the parallel name, id and VIN strings stay aligned by
     * position.
     */
    private static final String SEMICOLON_SEPARATOR = ";";
    /**
     * Prefix of the fallback key used when no valid VIN identifies a vehicle: "id:" plus the
     * lower-cased vehicle id or name, so "Truck7" becomes "id:truck7"; isIdentityReadingsKey
     * treats such keys as identity keys that a later valid VIN does not replace.
     */
    private static final String VEHICLE_IDENTITY_KEY_PREFIX = "id:";
    /**
     * Prefix of the last-resort readings key, built from the serial number when neither a valid
     * VIN nor any vehicle id or name is known.
     */
    private static final String VEHICLE_SERIAL_KEY_PREFIX = "serial:";
    /**
     * Written to the header in place of a CDL number or jurisdiction that the driver record leaves
     * empty; non-empty values from the driver win.
     */
    private static final String DEFAULT_DRIVER_CDL_NUMBER = "NA";
    private static final String DEFAULT_DRIVER_CDL_JURISDICTION = "OT";
    /**
     * Fallback used in two roles: the number of displayed log days when no HOS rule is found, and
     * the rule hours passed to the Canadian carrier setters when no rule or no value is available.
     */
    private static final int DEFAULT_CYCLE = 7;
    /**
     * Operating zone written when the driver log has no zone recorded at the time asked for.
     */
    private static final int DEFAULT_OPERATING_ZONE = 1;
    /**
     * Shared default for both the deferral status byte and the deferral time when no matching
     * work-time extension entry exists.
     */
    private static final int DEFAULT_DEFERRAL_TIME_AND_STATUS = 0;

    /**
     * Held for the life of the generator; only the VehicleUserList lookup reads it.
     */
    private final Context mContext;
    /**
     * These references are filled at the start of each createEldDataFile call and then read by the
     * private helpers, so those helpers depend on that call having run first.
     */
    private IPortableIoC mContainer;
    private Config mConfig;
    private IDriverLog mDriverLog;
    private SessionCacheManager mSessionCacheManager;

    /**
     * Serial number chosen per extended day by generateVehicleUsedExtendedLine and then passed to
     * DaySummary in generateHosRecordExtendedLine, which is why the vehicle-used line must be
     * built before the HOS record line.
     */
    private long mSerialNumber = 0;
    /**
     * Header odometer and engine hours, where -1 means unknown. They are set once per
     * createEldDataFile from the validated AVL or, for Canadian files, from the latest entries of
     * the day, and every extended segment reuses the same values.
     */
    private float mEngineHours = 0;
    private float mTotalVehicleMiles = 0;

    private Fleet mFleet;
    private VehicleReadingsManager mVehicleReadingsManager;
    /**
     * Maps a lower-cased vehicle id or name to the first readings key assigned to it, so later
     * details naming the same vehicle merge into one reading; reset for every extended day.
     */
    private Map<String, String> mVehicleReadingsKeysByIdentity = new HashMap<>();
    /**
     * Running excluded distance per readings key within one day, added detail by detail and
     * subtracted from that key's total distance.
     */
    private Map<String, Double> mExcludedDistanceByReadingsKey = new HashMap<>();
    /**
     * Per-day CMV key to lower-cased vehicle identity, kept in insertion order;
     * buildVehicleListsForCmv rebuilds it and getReadingsInCmvListOrder walks it so odometer
     * values line up with the CMV list.
     */
    private Map<String, String> mCmvIdentitiesByKey = new LinkedHashMap<>();
    /**
     * Per-day CMV key to VIN, blank for an invalid VIN; processCmvVehicleLists reads it to build
     * the VIN string that parallels the vehicle names.
     */
    private Map<String, String> mCmvVinsByKey = new LinkedHashMap<>();


    /**
     * Picks which builder setter and which carrier fields setCarrierOnBuilder writes: the US
     * header gets a DOT number and name, both Canadian kinds get the Canadian carrier record.
     */
    private enum CarrierSetterType
    {
        US_HEADER,
        CANADIAN_HEADER,
        CANADIAN_EXTENDED
    }


    /**
     * Only stores the context; all other state is gathered per call inside createEldDataFile.
     */
    public EldDataFileGenerator(Context context)
    {
        mContext = context;
    }


    /**
     * Builds one complete data file for the primary (bPrimary true) or secondary driver log. The
     * header is filled first, then the entries of a window spanning the displayed days up to now,
     * users, vehicles, unidentified-driver records and annotations; Canadian files also receive
     * one extended segment per day. With no driver log, or a log driver id that no longer resolves
     * to a driver, the file is built from a nearly empty builder with the default ELD ids.
     */
    public EldDataFileInfo createEldDataFile(boolean bPrimary, String strFileComment, int jurisdictionID, int fileCounter, int fileCount, IHos.JurisdictionType fileJurisdictionType, String strFileRegenerateId)
    {
        String strDriverID = "";
        String strDriverPasscode = "";

        // Stored in the field because generateCanErodsExtendedHeader resolves one extra builder
        // per day from it.
        mContainer = Container.getInstance();

        // This builder collects every header field, entry list and user list below and is built
        // only once, inside generateEldDataFileInfo.
        IEldDataFileBuilder driverDataFileBuilder = mContainer.resolve(IEldDataFileBuilder.class, true);
        IDriverLogManager driverLogManager = mContainer.resolve(IDriverLogManager.class);

        mDriverLog = driverLogManager.getDriverLog(bPrimary);
        mSessionCacheManager = SessionCacheManager.getInstance();

        if (mDriverLog == null)
        {
            // Neither driver id nor passcode is known here, so both go out as empty strings.
            return(generateEldDataFileInfo(driverDataFileBuilder, strDriverID, strDriverPasscode, HOSModule.getDefaultEldRegistrationId(),HOSModule.getDefaultEldId(),strFileComment, jurisdictionID, fileCounter, fileCount, fileJurisdictionType, strFileRegenerateId, HOSModule.getDefaultCertificationId()));
        }

        LoginApplication application = LoginApplication.getInstance();
        String strDriverLogID = mDriverLog.getDriverId();

        // If this driver was deleted, just return an empty driver data file info.
        Driver driver = application.getDriverById(strDriverLogID);
        if (driver == null)
        {
            // Carries the log's driver id but an empty passcode, since no driver record exists to
            // supply one.
            return(generateEldDataFileInfo(driverDataFileBuilder, strDriverLogID, strDriverPasscode, HOSModule.getDefaultEldRegistrationId(),HOSModule.getDefaultEldId(),strFileComment, jurisdictionID, fileCounter, fileCount, fileJurisdictionType, strFileRegenerateId, HOSModule.getDefaultCertificationId()));
        }

        // UTC start of the current log day using the driver log's own day start hour; the US
        // carrier lookup, the Canadian deferral search and the header day end all derive from it.
        DTDateTime clWorkingTime = DTUtils.getDayStartInUtc(DTDateTime.now(), mDriverLog.getDayStartHour());

        // Set the driver info.
        int nCurrentDayStartHour = application.getDriverSession(bPrimary).getActiveStartOfDay();
        IDriverLogUtils driverLogUtils = mContainer.resolve(IDriverLogUtils.class);
        mConfig = Config.getInstance();
        // This driver's HOS module supplies the ELD registrations; the extended carrier line later
        // asks mConfig for the module without a driver id.
        HOSModule hosModule = mConfig.getHosModule(strDriverLogID);
        mFleet = Fleet.getInstance();

        InspectionState inspectionState = InspectionState.getInstance();

        // The most recent HOS rule id decides the number of displayed days; without a matching
        // rule the window falls back to DEFAULT_CYCLE days.
        int nHosRuleId = mDriverLog.getLastHosRuleId();
        IHosRule hosRule = mConfig.getHosRules().getRule(nHosRuleId);
        int nLogDisplayDays = DEFAULT_CYCLE;
        if (hosRule != null)
        {
            nLogDisplayDays = hosRule.getLogDisplayDays();
        }

        // The last login/logout entry of the displayed days provides the ELD registration information.
        int nLastDraOffset = nLogDisplayDays;
        // Set the snapshot time.
        DTDateTime clDateTimeSnapShot = DTDateTime.now();
        // Start of the export window: the day start, by the session's start hour, nLogDisplayDays
        // days before today. With 7 displayed days, a snapshot taken on a Wednesday opens the
        // window at the start of the previous Wednesday, and the entry queries below end at that
        // same snapshot.
        DTDateTime clDraOffsetTimeWorkingTime = DTUtils.getDayStartInUtc(clDateTimeSnapShot, -nLastDraOffset, nCurrentDayStartHour);
        // Type 64 entries are the login/logout ones, as labeled in the Canadian branch, so the
        // cast holds; null when none falls in the window, which leaves the default ELD ids.
        IEldLoginLogoutDriverLogEntry entry = (IEldLoginLogoutDriverLogEntry) mDriverLog.getLastDriverLogEntry(64, clDraOffsetTimeWorkingTime, clDateTimeSnapShot);

        // Defaults kept unless a login/logout entry is found in the window.
        String eldId = HOSModule.getDefaultEldId();
        String eldRegId = HOSModule.getDefaultEldRegistrationId();
        String eldCertId = HOSModule.getDefaultCertificationId();

        if (entry != null)
        {
            // Retrieves ELD information from latest login entry information.
            EldRegistration eldRegistration;
            // Looks the registration up by the entry's ELD id when it has one, otherwise by the
            // entry's serial number; the three ids then replace the defaults together.
            if (StringUtils.hasContent(entry.getEldId()))
            {
                eldRegistration = hosModule.getEldRegistration(entry.getEldId());
            }
            else
            {
                eldRegistration = hosModule.getEldRegistration(entry.getSerialNumber());
            }
            eldId = eldRegistration.getEldId();
            eldRegId = eldRegistration.getEldRegId();
            eldCertId = eldRegistration.getEldCertId();

        }

        Logger.get().w(LOG_TAG, String.format(Locale.US, "createEldDataFile(): ELD for Header Segment: ELD ID: (%s) , ELD Registration ID: (%s), ELD Certification ID: (%s) ", eldId, eldRegId, eldCertId));

        // If CDLNumber passed to Driver Data File is empty, it will be set to default value("NA").
        String cdlNumber = driver.getCdlNumber();
        String cdlJurisdiction = driver.getCdlJurisdictionAbbrev();
        String driverCdlNumber = DEFAULT_DRIVER_CDL_NUMBER;
        String driverCdlJurisdiction = DEFAULT_DRIVER_CDL_JURISDICTION;

        // The defaults are replaced independently, so a driver with a CDL number but no
        // jurisdiction gets that number with "OT".
        if (!StringUtils.isEmpty(cdlNumber))
        {
            driverCdlNumber = cdlNumber;
        }

        if (!StringUtils.isEmpty(cdlJurisdiction))
        {
            driverCdlJurisdiction = cdlJurisdiction;
        }

        // Missing names are only logged; the builder still receives whatever the driver record
        // holds.
        if (StringUtils.isEmpty(driver.getFirstName()) || StringUtils.isEmpty(driver.getLastName()))
        {
            Logger.get().w(LOG_TAG, String.format(Locale.US, "createEldDataFile(): Driver for Header Segment: LastName(%s), FirstName(%s), ID(%s)",driver.getLastName(), driver.getFirstName(), driver.getId()));
        }

        driverDataFileBuilder.setDriver(driver.getLastName(),
                                        driver.getFirstName(),
                                        driver.getId(),
                                        driver.getSid(),
                                        driverCdlJurisdiction,
                                        driverCdlNumber);

        Driver coDriver = null;
        // Co-driver data is only set during a co-login. The session's other driver becomes the
        // co-driver: if the log's driver is the one logged in, the session co-driver is used,
        // otherwise the session's main driver.
        if (application.isCoLogin())
        {
            //Set coDriver if currently logged in.
            if (application.getDriverId().equals(driver.getId()))
            {
                // If driver is currently logged in, get coDriver.
                coDriver = application.getCoDriver();
            }
            else
            {
                // If co-driver is currently logged in, coDriver is actually the driver.
                coDriver = application.getDriver();
            }

            // Empty strings still set the co-driver fields when no second driver can be found.
            if (coDriver == null)
            {
                driverDataFileBuilder.setCoDriver("", "", "");
            }
            else
            {
                if (StringUtils.isEmpty(coDriver.getFirstName()) || StringUtils.isEmpty(coDriver.getLastName()))
                {
                    Logger.get().w(LOG_TAG, String.format(Locale.US, "createEldDataFile(): empty Co-Driver for Header Segment: LastName(%s), FirstName(%s), ID(%s)",coDriver.getLastName(), coDriver.getFirstName(), coDriver.getId()));
                }

                driverDataFileBuilder.setCoDriver(coDriver.getLastName(), coDriver.getFirstName(), coDriver.getId());
            }
        }

        driverDataFileBuilder.setEldExempt(driver.isEldExempt());

        // Set the rule days for the data file.
        int nRuleDays = 8;
        // Rule days fall back to 8 without a rule; otherwise the rule's long on-duty time frame is
        // cast to int, so a value of 7.5 would become 7.
        if (hosRule != null)
        {
            nRuleDays = (int)hosRule.getLongOnDutyTimeFrame();
        }
        driverDataFileBuilder.setRuleDays(nRuleDays);

        // Set the driver log earliest day start time offset for the data file.
        driverDataFileBuilder.setDayStartHour(nCurrentDayStartHour);

        // Set the user's timezone offset for the data file.
        driverDataFileBuilder.setTimeZoneOffset(DTUtils.getCurrentTimeZone(clDateTimeSnapShot));


        // The header CMV is written only when the linked on-board unit is associated with a
        // driver.
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        if(linkedObc.isAssociatedToDriver())
        {
            setHeaderCarrierMotorVehicle(driverDataFileBuilder, linkedObc);
        }


        // Set when the position used comes from a driver log entry carrying a manual location; the
        // accuracy byte then comes from VehicleInfoAccuracy.setManualPosition instead of the
        // computed value.
        boolean needSetManualPosition = false;


        GpsLocation currentLocation = new GpsLocation();

        // Try to get a valid last AVL in IgnitionGlobals to use for odometer and engine hours.
        AvlData lastAvlUpdate = IgnitionGlobals.getValidatedAvl();
        // The validated AVL supplies odometer and engine hours; the queue's last GPS-valid AVL is
        // only used for position in the Canadian fallback.
        boolean hasValidAvl = lastAvlUpdate != null;

        // The last AVL in the AVL queue that has a valid GPS position.
        AvlData lastAvlWithGps = IgnitionGlobals.getAvlQueue().lastElementWithValidGps();
        boolean hasAvlWithGps = lastAvlWithGps != null;

        // -1 marks an unknown reading. US files keep -1 when no validated AVL exists; the Canadian
        // branch below replaces it with values from the day's entries.
        mTotalVehicleMiles = hasValidAvl ? lastAvlUpdate.getOdometer() : -1;
        mEngineHours = hasValidAvl ? lastAvlUpdate.getTotalEngineHours() : -1;

        float currentLatitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
        float currentLongitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
        // Time passed to the accuracy calculation; it stays at the snapshot time only when no
        // newer source replaces it.
        DTDateTime gpsEventTime = clDateTimeSnapShot;

        // If the last AVL in IgnitionGlobals has no GPS, use the driver log entries of the day for ERODS.
        if (hasValidAvl && lastAvlUpdate.hasValidGps())
        {
            // With a GPS-valid AVL, position, event time, odometer and engine hours all come from
            // the same AVL record.
            gpsEventTime = lastAvlUpdate.getDateTime();
            currentLatitude = lastAvlUpdate.getLatitude();
            currentLongitude = lastAvlUpdate.getLongitude();
        }
        else
        {
            // US files take no fallback, so they keep the invalid latitude and longitude constants
            // and the snapshot time.
            if (fileJurisdictionType == IHos.JurisdictionType.CAN_ERODS)
            {
                // Get the odometer, engine hours and the GPS from the latest login/logout, hourly odometer or duty status entry of the day.
                final IDriverLog activeDriverLog = mDriverLog;

                // Today's bounds are computed in local time with the session's start hour and
                // converted to UTC for the entry queries.
                DTDateTime localDate = DTDateTime.now();
                localDate = DTUtils.toLocal(localDate);

                DTDateTime localDayStart = localDate.getDayStart(nCurrentDayStartHour);
                DTDateTime localDayEnd = localDate.getDayEnd(nCurrentDayStartHour);

                final DTDateTime utcDayStart = DTUtils.fromLocal(localDayStart);
                final DTDateTime utcDayEnd = DTUtils.fromLocal(localDayEnd);

                // Newest entry of each of three types within today; any of them may be null.
                final IDriverLogEntry loginLogoutEntry = activeDriverLog.getLastDriverLogEntry(64, utcDayStart, utcDayEnd); // LoginLogout
                final IDriverLogEntry hourly = activeDriverLog.getLastDriverLogEntry(100, utcDayStart, utcDayEnd); // Hourly
                final IDriverLogEntry dutyStatus = activeDriverLog.getLastDriverLogEntry(41, utcDayStart, utcDayEnd); // Duty status

                // recentTime tracks the newer of the login/logout and hourly entries. Example:
                // login at 08:00, hourly at 09:00 and duty status at 08:30 give the hourly entry's
                // position, readings and time, because 08:30 is not after 09:00.
                DTDateTime recentTime = null;
                DTDateTime recentEntryTime = clDateTimeSnapShot;
                IDriverLogEntryLocation recentLocation = null;
                float recentTimeOdometer = -1;
                float recentTimeEngineHours = -1;

                if (loginLogoutEntry != null)
                {
                    recentTime = loginLogoutEntry.getTimestamp();
                    recentEntryTime = recentTime;
                    recentLocation = (IDriverLogEntryLocation) loginLogoutEntry;
                    IEldLoginLogoutDriverLogEntry loginLogoutDriverLogEntry = (IEldLoginLogoutDriverLogEntry) loginLogoutEntry;
                    recentTimeOdometer = loginLogoutDriverLogEntry.getOdometer();
                    recentTimeEngineHours = loginLogoutDriverLogEntry.getEngineHours();
                }

                if (hourly != null)
                {
                    DTDateTime temp = hourly.getTimestamp();
                    // An hourly entry also wins when there was no login/logout entry, even if its
                    // own timestamp is null.
                    if (recentTime == null || (temp != null && temp.isGreater(recentTime)))
                    {
                        recentLocation = (IDriverLogEntryLocation) hourly;
                        IHourlyOdometerDriverLogEntry basicalDriviceInfoDriverLogEntry = (IHourlyOdometerDriverLogEntry) hourly;
                        recentTimeOdometer = basicalDriviceInfoDriverLogEntry.getOdometer();
                        recentTimeEngineHours = basicalDriviceInfoDriverLogEntry.getEngineHours();
                        recentEntryTime = temp;
                        recentTime = temp;
                    }
                }

                // Event time for the login/logout or hourly choice; overwritten below only when
                // the duty status entry is newer.
                gpsEventTime = recentEntryTime;
                if (dutyStatus != null)
                {
                    DTDateTime temp = dutyStatus.getTimestamp();
                    // The duty status entry is compared with the newer of the other two; when it
                    // wins, its odometer and engine hours come from its ELD data view.
                    if (recentTime == null || (temp != null && temp.isGreater(recentTime)))
                    {
                        recentLocation = (IDriverLogEntryLocation) dutyStatus;
                        IEldData eldData = (IEldData) dutyStatus;
                        gpsEventTime = temp;
                        recentTimeOdometer = eldData.getOdometer();
                        recentTimeEngineHours = eldData.getEngineHours();
                    }
                }

                // Distance in feet since the last valid coordinate within which the AVL queue
                // position is preferred over a log entry position.
                final float odometerEngineHoursGpsAvlJoinMaxDistanceFeet = 5.0f;

                // Use the AVL queue position when the last AVL is within the distance threshold of its last valid coordinate.
                // If the AVL object does not include a distance-since-valid-coordinate, use the driver log entry position.
                if (hasValidAvl && lastAvlUpdate.getDistanceSinceValidCoordinate() < odometerEngineHoursGpsAvlJoinMaxDistanceFeet && lastAvlUpdate.getDistanceSinceValidCoordinate() != -1 && hasAvlWithGps)
                {
                    // Used when the validated AVL reports a known distance (not -1) below 5 feet
                    // since its last valid coordinate and the queue holds a GPS-valid AVL; 3 feet
                    // takes the queue position, while 7 feet or -1 takes the chosen entry's
                    // position.
                    currentLatitude = lastAvlWithGps.getLatitude();
                    currentLongitude = lastAvlWithGps.getLongitude();
                }
                else if (recentLocation != null)
                {
                    currentLatitude = recentLocation.getLat();
                    currentLongitude = recentLocation.getLon();

                    // A manual location on the chosen entry only flags the accuracy override; the
                    // latitude and longitude read above are still the ones written.
                    if (recentLocation.getManualLocation() != null)
                    {
                        needSetManualPosition = true;
                    }
                }

                // Without a valid last AVL, the odometer and engine hours come from the driver log entries.
                if (mTotalVehicleMiles == -1)
                {
                    // Only values still at -1 are replaced, so an AVL odometer is kept even when
                    // that AVL had no valid GPS; the entry value may itself be -1 when no entry
                    // was found.
                    mTotalVehicleMiles = recentTimeOdometer;
                }
                if (mEngineHours == -1)
                {
                    mEngineHours = recentTimeEngineHours;
                }
            }
        }

        // Set the current vehicle location for the data file.
        byte horizontalDilutionOfPrecision = driverLogUtils.calculateVehicleInfoAccuracy(gpsEventTime, currentLatitude, currentLongitude, mDriverLog);
        // currentLocation keeps the computed accuracy even when a manual position is flagged, and
        // it is reused as the location of every Canadian extended segment.
        currentLocation.setLongitude(currentLongitude);
        currentLocation.setLatitude(currentLatitude);
        currentLocation.setHorizontalAccuracy(horizontalDilutionOfPrecision);

        driverDataFileBuilder.setCurrentLocation(currentLatitude, currentLongitude, needSetManualPosition ? VehicleInfoAccuracy.setManualPosition((byte)0) : horizontalDilutionOfPrecision);

        // Set the vehicle odometer for the data file.
        driverDataFileBuilder.setCurrentVehicleMiles(mTotalVehicleMiles);

        // Set the vehicle engine hours for the data file.
        driverDataFileBuilder.setCurrentTotalEngineHours(mEngineHours);

        // Set the carrier information based on multi-authority status.
        if (fileJurisdictionType == IHos.JurisdictionType.US_ERODS)
        {
            // Resolve carrier once for the day
            DTDateTime currentDayEndTimeInUTC = DTUtils.toLocal(clWorkingTime).getDayEnd(nCurrentDayStartHour);
            // The US carrier is resolved as of the end of the current log day, converted back to
            // UTC.
            currentDayEndTimeInUTC = DTUtils.fromLocal(currentDayEndTimeInUTC);

            // The US header passes no driver history or rule hours.
            resolveAndSetCarrierInformation(currentDayEndTimeInUTC, driverDataFileBuilder, CarrierSetterType.US_HEADER, hosModule, null, null);

            // Set the operating zone for the data file.
            driverDataFileBuilder.setOperatingZone(OperatingZone.USA.getValue());
        }
        else
        {
            Logger.get().d(LOG_TAG, "createEldDataFile: Setting Canadian carrier information for ELD data file header");

            // Canadian ERODS
            int nHosRuleIdForHeader = mDriverLog.getLastHosRuleId();
            // Rule hours for the Canadian header come from the same last HOS rule, defaulting to
            // DEFAULT_CYCLE.
            IHosRule hosRuleForHeader = Config.getInstance().getHosRules().getRule(nHosRuleIdForHeader);
            int nRuleHours = DEFAULT_CYCLE;

            if (hosRuleForHeader != null)
            {
                nRuleHours = (int)hosRuleForHeader.getLongOnDutyTimeFrame();
            }

            // Get the driver history for the current day.
            DTDateTime localTime = DTUtils.toLocal(DTDateTime.now());
            // Today's driver history provides the carrier name and addresses used when no
            // multi-authority carrier record applies.
            IDriverHistory driverHistory = mSessionCacheManager.getDriverHistory(strDriverLogID, localTime, nCurrentDayStartHour);

            DTDateTime currentDayEndTimeInUTC = DTUtils.toLocal(clWorkingTime).getDayEnd(nCurrentDayStartHour);
            currentDayEndTimeInUTC = DTUtils.fromLocal(currentDayEndTimeInUTC);

            resolveAndSetCarrierInformation(currentDayEndTimeInUTC, driverDataFileBuilder, CarrierSetterType.CANADIAN_HEADER, hosModule, driverHistory, nRuleHours);

            // Set the operating zone for the data file.
            int nOperatingZoneValue;
            // Zone as of now; DEFAULT_OPERATING_ZONE when none is recorded.
            OperatingZone lastOperatingZone = mDriverLog.getLastOperatingZoneByTime(DTDateTime.now());
            if (lastOperatingZone != null)
            {
                nOperatingZoneValue = lastOperatingZone.getValue();
            }
            else
            {
                nOperatingZoneValue = DEFAULT_OPERATING_ZONE;
            }

            // Set the deferral info for the data file.
            List<IDriverLogEntry> workTimeDriverLogEntry = mDriverLog.getDriverLogEntriesAfterCertainTimeInclusive(47, clWorkingTime);
            // set default deferral time and status to 0 ,if NO ExtWorkTime or extWorkTime.type != 4
            byte deferralStatus = DEFAULT_DEFERRAL_TIME_AND_STATUS;
            short deferralTime = DEFAULT_DEFERRAL_TIME_AND_STATUS;
            // Type 47 entries since the start of the day are scanned from last to first, and the
            // first one with type 4 supplies both deferral values. Example: a type 4 entry at
            // 06:00 and a type 2 entry at 09:00 give the 06:00 values; with no type 4 entry both
            // stay 0.
            if (!workTimeDriverLogEntry.isEmpty())
            {
                for(int i= (workTimeDriverLogEntry.size() - 1); i >=0 ; i--)
                {
                    IWorkTimeExtDriverLogEntry extWorkTime = (IWorkTimeExtDriverLogEntry) workTimeDriverLogEntry.get(i);
                    if (extWorkTime.getType() == 4)
                    {
                        IEldWorkTimeExtData logEntry = (IEldWorkTimeExtData) extWorkTime;
                        deferralStatus = logEntry.getDeferralStatus();
                        deferralTime = logEntry.getDeferredTime();
                        break;
                    }
                }
            }
            driverDataFileBuilder.setOperatingZone(nOperatingZoneValue);
            driverDataFileBuilder.setDeferralInfo(deferralStatus, deferralTime);
        }

        // Set the current date/time for the data file.
        driverDataFileBuilder.setCurrentDateTimeInUtc(clDateTimeSnapShot);


        // Set the ELD Id for the data file.
        driverDataFileBuilder.setEldId(eldId);

        // Set the ELD Registration Id for the data file.
        driverDataFileBuilder.setEldRegistrationId(eldRegId);
        // Set the ELD Certification Id for the data file.
        driverDataFileBuilder.setEldCertificationId(eldCertId);

        // Set the file comment for the data file.
        driverDataFileBuilder.setFileComment(strFileComment);


        // Set the shipping documents information for the data file.
        List<String> shippingDocumentNumbers = new ArrayList<>();
        // A single-element list holding the latest shipping information string.
        shippingDocumentNumbers.add(ShippingList.getInstance().getLatestShippingInfo(true));
        driverDataFileBuilder.setShippingDocumentNumbers(shippingDocumentNumbers);


        // Set the trailer manifest information for the data file.
        driverDataFileBuilder.setTrailers(inspectionState.getTrailerNameList());

        //------------------------------------
        // all eld data and driver log entries
        //------------------------------------

        // Get driver log entries to populate the elddata list.
        final List<IDriverLogEntry> allDriverLogEntries = new ArrayList<IDriverLogEntry>();

        // Most recent type 41 entry up to the window start, with no lower bound, so the file also
        // carries the duty status already in force when the window opens.
        IDriverLogEntry lastEntry = mDriverLog.getLastDriverLogEntry(41, null, clDraOffsetTimeWorkingTime);
        if (lastEntry != null)
        {
            allDriverLogEntries.add(lastEntry);
        }

        final DTDateTime logStartDate = clDraOffsetTimeWorkingTime;
        final DTDateTime logEndDate = clDateTimeSnapShot;
        // Entry types fetched for the window; the same array is used for the log's driver and for
        // entries stored under the previous-driver id "-998".
        final Integer[] bypassDayStartEntries =
                new Integer[]
                        {
                            41, 49, 64, 65, 66, 67, 68, 47, 105, 106, 69
                        };


        List<IDriverLogEntry> driverLogList1 = mDriverLog.getDriverLogEntriesBetweenTimes(bypassDayStartEntries, logStartDate, logEndDate, -1, true);
        allDriverLogEntries.addAll(driverLogList1);

        // Get Driver log entries associated with previous drivers
        List<IDriverLogEntry> previousDriversLogEntryListWithinRange = mDriverLog.getDriverLogEntriesBetweenTimesByDriverId(bypassDayStartEntries, logStartDate, logEndDate, -1, true, "-998");
        // Entries under "-998" also cause the unknown-driver user to be added further down.
        allDriverLogEntries.addAll(previousDriversLogEntryListWithinRange);

        // Used to tell whether an edit came from the current driver.
        long currentDriverSid = driver.getUserSid();
        String currentDriverUsername = driver.getUsername();

        // Entries actually exported, filled by the loop below in sorted order.
        List<IEldData> usbDriverLogs  = new ArrayList<>();


        final IDriverLogDatabaseManager dbManager = mContainer.resolve(IDriverLogDatabaseManager.class);

        // Collect the users that need to be exported.
        Map<String, IUser> users = new LinkedHashMap<>();

        // Get the user list for the current vehicle.
        final List<IUser> userDataArray = new ArrayList<>();
        // Expired drivers are removed before the list is read; the loop that follows only logs
        // users whose first or last name is empty.
        VehicleUserList sharedList = VehicleUserList.getInstance(mContext);
        sharedList.removeExpiredDriversFromList();
        List vehicleUsersList = sharedList.getUserList();

        for (VehicleUser userList : (List<VehicleUser>) vehicleUsersList)
        {
            if (StringUtils.isEmpty(userList.getFirstName()) || StringUtils.isEmpty(userList.getLastName()))
            {
                Logger.get().w(LOG_TAG, String.format(Locale.US, "createEldDataFile(): Driver info inside User List: FirstName (%s), LastName (%s)",userList.getFirstName(), userList.getLastName()));
            }
        }

        // Add the logged in driver and the logged in co-driver to the users.
        users.put(driver.getId(), driver);
        // The users map keeps insertion order, so the log's driver comes first and the co-driver
        // second; both are keyed by driver id.
        if (coDriver != null)
        {
            users.put(coDriver.getId(), coDriver);
        }

        if (!vehicleUsersList.isEmpty())
        {
            // containsUser returns -1 when the driver's username is absent; the driver is then
            // appended to the vehicle user list only if both names are present.
            if(sharedList.containsUser(driver.getUsername()) == -1) //if driver not in userList
            {
                // Get driver information for user list.
                List<IUser> userList = vehicleUsersList;
                VehicleUser newDriverUser = new VehicleUser(driver, DTDateTime.now());
                String firstName = newDriverUser.getFirstName();
                String lastName = newDriverUser.getLastName();
                if (StringUtils.hasContent(firstName) && StringUtils.hasContent(lastName))
                {
                    userList.add(newDriverUser);
                }
                else
                {
                    Logger.get().w(LOG_TAG, String.format(Locale.US, "createEldDataFile(): new user not added to user list: FirstName(%s), LastName(%s)", firstName, lastName));
                }
            }

            // Sorted by VehicleUser's natural order, then each user is added under its username
            // unless that key already exists.
            Collections.sort(vehicleUsersList);
            for (IUser user : (List<IUser>) vehicleUsersList)
            {
                if (!users.containsKey(user.getUsername()))
                {
                    users.put(user.getUsername(), user);
                }
            }
        }


        // Placeholder user for editors that are not otherwise known; filtered out below.
        final Driver emptyDriver = new Driver("EMPTY_DRIVER", "EMPTY_DRIVER", "EMPTY_DRIVER", false);
        // Long.MIN_VALUE marks this placeholder; the export loop drops every user with that sid
        // and logs its key instead.
        emptyDriver.setSid(Long.MIN_VALUE);

        // Duty status and type 67 entries recorded under the unidentified-driver id "-999"; they
        // feed the UDP list and, when non-empty, add the unidentified-driver user.
        List<IDriverLogEntry> udpDutyStatusEntries = dbManager.getDriverLogEntriesByType(new Integer[] {41, 67},
                logStartDate,
                logEndDate,
                "-999",
                -1,
                true);
        Logger.get().w(LOG_TAG, "createEldDataFile(): udpDutyStatusEntries Size=" + udpDutyStatusEntries.size());


        // Type 66 and 65 entries of the unidentified driver are merged into the main entry list,
        // unlike the UDP entries above.
        List<IDriverLogEntry> allUnidentifiedEntries =
                dbManager.getDriverLogEntriesByType(new Integer[] {66,
                        65
                        },
                        logStartDate,
                        logEndDate,
                        "-999",
                        -1,
                        true);
        Logger.get().w(LOG_TAG, "createEldDataFile(): allUnidentifiedEntries Size=" + allUnidentifiedEntries.size());

        if (!allUnidentifiedEntries.isEmpty())
        {
            allDriverLogEntries.addAll(allUnidentifiedEntries);
        }

        // Sorted by entry time here and reversed after the loop, so the builder receives the
        // opposite of the comparator's order.
        Collections.sort(allDriverLogEntries, IDriverLogEntry.ENTRY_TIME_COMPARATOR);

        // Used to track when the cache manager needs to be queried to get a new driver start of day.
        // Initialized with the default, but not final reference so it can be changed within the loop.
        int dayHistoryStartHour = nCurrentDayStartHour;

        // localEntryTime and driverHistory cache the current log day, so history is fetched once
        // per day change rather than per entry.
        DTDateTime localEntryTime = null;
        IDriverHistory driverHistory = null;
        boolean isExempt = false;
        // Get the value of isLastOperatingZoneCanadian once before the loop to avoid repeat database hits.
        boolean isLastOperatingZoneCanadian = mDriverLog.isLastOperatingZoneCanadian();

        Boolean hasGPSBadSerialEvent = false;
        boolean isPcDriverIntended = false;
        DTDateTime pcDriverIntendedTime = null;

        for (final IDriverLogEntry entry1 : allDriverLogEntries)
        {
            final DTDateTime entryUtcTime = entry1.getTimestamp();
            final DTDateTime entryLocalTime = DTUtils.toLocal(entryUtcTime);

            // A new history is fetched whenever an entry falls on another log day, judged with the
            // previous history's start hour; entries at 23:00 and 01:00 with a start hour of 0
            // trigger two lookups. The new history may also change the start hour used for the
            // next comparison.
            if (localEntryTime == null || !localEntryTime.isSameDate(entryLocalTime, dayHistoryStartHour))
            {
                localEntryTime = entryLocalTime;

                driverHistory = mSessionCacheManager.getDriverHistory(strDriverLogID, localEntryTime, dayHistoryStartHour);
                isExempt = DriverHistoryUtils.getExemptStatus(driverHistory, driver);
                dayHistoryStartHour = DriverHistoryUtils.getStartOfDay(driverHistory, mDriverLog);
            }

            // If the log is for an exempt day, skip the entries that shouldProcessDriverLogEntry rejects.
            if (isExempt)
            {
                // On exempt days only entries accepted by shouldProcessDriverLogEntry are
                // exported; the rest are skipped before the editor and serial checks.
                if (!shouldProcessDriverLogEntry(entry1))
                {
                    continue;
                }
            }

            final long editedBySid;
            // Entries without edit info leave the users map unchanged.
            if (entry1 instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit logEditEntry = (IDriverLogEntryEdit) entry1;
                editedBySid = logEditEntry.getEditedBySid();

                // Editors other than the current driver get the placeholder user.
                if (editedBySid > 0 && editedBySid != currentDriverSid)
                {
                    // Keyed by the sid as text, so the editor merge below can swap in the real
                    // editor record.
                    users.put(String.valueOf(editedBySid), emptyDriver);
                }
                else if ((editedBySid == 0) || (editedBySid == currentDriverSid))
                {
                    // A sid of 0 counts as the current driver, who is added again under the
                    // username.
                    users.put(currentDriverUsername, driver);
                }
            }

            // A serial number of 0 or below on any entry that passed the exempt filter, even one
            // later dropped by the PC rule, adds an empty CMV record to the vehicle list.
            if (entry1.getSerialNumber() <= 0)
            {
                hasGPSBadSerialEvent = true;
            }

            // If the current Operating Zone is Canadian:
            // once a PC intended entry (type 49) is found, later entries are only added for the
            // types listed below, until the next duty status entry ends the PC period.
            if (isLastOperatingZoneCanadian)
            {
                IDriverLogEntry cerlogEntry = null;
                if (entry1.getEventType() == 49)
                {
                    cerlogEntry = entry1;
                }

                // PC Intended entry found
                if (cerlogEntry != null)
                {
                    // pcDriverIntendedTime records when PC started; the type 49 entry itself is
                    // exported here.
                    isPcDriverIntended = true;
                    pcDriverIntendedTime = entry1.getTimestamp();
                    usbDriverLogs.add((IEldData) entry1);
                }
                // Check if the current driver already intended PC, and the entry happened After the intended PC.
                if (isPcDriverIntended)
                {
                    // The comparison is strict, so the type 49 entry is not added a second time;
                    // any other entry stamped exactly at the PC start is neither added nor logged.
                    if (pcDriverIntendedTime != null && entryUtcTime != null && entryUtcTime.isGreater(pcDriverIntendedTime))
                    {
                       switch (entry1.getEventType())
                       {
                           case 41:
                           case 46:
                           case 66:
                           case 105:
                           case 106:
                               usbDriverLogs.add((IEldData) entry1);
                               // A duty status entry closes the PC period after being exported, so
                               // later entries go back to the normal path.
                               if(entry1.getEventType() == 41) {
                                   isPcDriverIntended = false;
                               }
                               break;
                           // Other types inside the PC period are dropped and only logged at debug
                           // level.
                           default:
                               Logger.get().d(LOG_TAG, String.format(Locale.US,"createEldDataFile(): DriverLogEntryLocalTimestamp: %1$s, Type: %2$s wasn't added to the eldData because driver is in PC. " ,
                                       entryLocalTime, entry1.getEventType()));
                               break;
                       }
                    }
                }
                else // driver is not in PC
                {
                    usbDriverLogs.add((IEldData) entry1);
                }
            }
            else
            {
                // Outside the Canadian zone every entry that passed the exempt filter is exported.
                usbDriverLogs.add((IEldData) entry1);
            }
        }

        Collections.reverse(usbDriverLogs);
        driverDataFileBuilder.setEldData(usbDriverLogs);

        // Get the editors list for the driver.
        final List<IUser> editorArray = mSessionCacheManager.getEditors(strDriverLogID);

        // Merge the editors info into the usersArray
        for (IUser editor : editorArray)
        {
            // Only keys already in the map are replaced: an editor known by username replaces that
            // entry, and one known by sid replaces its placeholder. Editors never referenced by an
            // exported entry are not added.
            if (users.containsKey(editor.getUsername()))
            {
                users.put(editor.getUsername(), editor);
                continue;
            }

            if (users.containsKey(String.valueOf(editor.getUserSid())))
            {
                users.put(String.valueOf(editor.getUserSid()), editor);
            }
        }

        // The unidentified-driver user is added under "-999" when either unidentified query found
        // entries.
        if (!allUnidentifiedEntries.isEmpty() || !udpDutyStatusEntries.isEmpty())
        {
            users.put("-999", sharedList.UNIDENTIFIED_DRIVER);
        }

        if (!previousDriversLogEntryListWithinRange.isEmpty())
        {
            users.put("-998", sharedList.UNKNOWN_DRIVER);
        }

        // Create driver data users for binary export.
        final ArrayList<IUser> dataFormatUsers = new ArrayList<IUser>();

        for (final Map.Entry<String, IUser> user : users.entrySet())
        {
            // A user still holding the placeholder sid is an editor that matched neither the
            // editor list nor a driver, and is left out of the export.
            final IUser userInfo = user.getValue();
            // Skip the placeholder users of unknown editors.
            if (userInfo.getUserSid() != Long.MIN_VALUE)
            {
                dataFormatUsers.add(userInfo);
            }
            else
            {
                Logger.get().e(LOG_TAG, String.format(Locale.US,"createEldDataFile(): EditedBySid (%1$s) not defined in editors or driver(s)", user.getKey()));
            }

        }

        // Set the users info for the data file.
        driverDataFileBuilder.setUsers(dataFormatUsers);


        // Get the vehicle info for binary export of cmv header
        final LinkedHashMap<String, ICarrierMotorVehicle> carrierMotorVehicleMap = buildCarrierMotorVehicleMap(strDriverLogID, usbDriverLogs, isLastOperatingZoneCanadian, hasGPSBadSerialEvent);

        // The CMV list follows the map's insertion order: vehicles-used entries first, then
        // vehicle ids found only in exported entries, and the empty record last when flagged.
        driverDataFileBuilder.setCarrierMotorVehicles(new ArrayList<>(carrierMotorVehicleMap.values()));


        // Create the data formatted UDPs list.
        final ArrayList<IEldData> dataFormatUdps = new ArrayList<>();

        // UDP entries are walked from last to first; only edit-capable entries with record status
        // 1 or 2 are kept, so the output is the query's order reversed and filtered.
        for (int index = (udpDutyStatusEntries.size() - 1); index >= 0; index--)
        {
            final IDriverLogEntry entry1 = udpDutyStatusEntries.get(index);
            if (entry1 instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit)entry1;
                if (editEntry.getRecordStatus() == 1 || editEntry.getRecordStatus() == 2)
                {
                    dataFormatUdps.add((IEldData)entry1);
                }
            }
        }

        // Set the udp info for the data file.
        driverDataFileBuilder.setUdpData(dataFormatUdps);

        // Set the driver annotation entry for the data file.
        List<IDriverLogEntry> driverAnnotationEntryList = dbManager.getDriverLogEntriesByTypeInclusive(new Integer[] {43}, logStartDate, logEndDate, strDriverLogID, -1, false);
        // Type 43 entries of this driver become annotations only when a type 41 entry exists at or
        // before their time; that entry's time is stored alongside the annotation's own time.
        List<IDriverAnnotationData> driverAnnotationDataList = new ArrayList<>();

        for(IDriverLogEntry driverLogEntry : driverAnnotationEntryList)
        {
            ICoDriverDriverLogEntry coDriverDriverLogEntry = (ICoDriverDriverLogEntry) driverLogEntry;
            DTDateTime coDriverLogTimestamp = coDriverDriverLogEntry.getTimestamp();
            int typeFlag = coDriverDriverLogEntry.getTypeFlag();

            IDriverLogEntry lastDutyStatusEntry = dbManager.getLastDriverLogEntryBeforeOrEqualsCertainTime(41,
                    coDriverLogTimestamp,
                    strDriverLogID);

            if (lastDutyStatusEntry != null && coDriverLogTimestamp != null )
            {
                DTDateTime lastEventTime = lastDutyStatusEntry.getTimestamp();

                boolean isCodriverActivation = false;
                // typeFlag 1 marks an activation. For typeFlag 2 the last type 40 entry decides: a
                // non-zero action means activation; action 0 at exactly the annotation's time
                // drops the annotation when that entry is a co-driver one and otherwise records
                // false; action 0 at another time, or no type 40 entry, records false. Any other
                // flag records false.
                if (typeFlag == 1)
                {
                    isCodriverActivation = true;
                }
                else if (typeFlag == 2)
                {
                    IDriverLogEntry lastDriverLogEntry = dbManager.
                            getLastDriverLogEntryBeforeOrEqualsCertainTime(40,
                                                                       coDriverLogTimestamp,
                                                                       strDriverLogID);
                    if (lastDriverLogEntry != null)
                    {
                        if (((ILoginLogoutDriverLogEntry) lastDriverLogEntry).getAction() != 0)
                        {
                            isCodriverActivation = true;
                        }
                        else
                        {
                            DTDateTime lastDTDateTime = lastDriverLogEntry.getTimestamp();
                            if(lastDTDateTime != null && lastDTDateTime.equals(coDriverDriverLogEntry.getTimestamp()))
                            {
                                if (((ILoginLogoutDriverLogEntry) lastDriverLogEntry).isCoDriver())
                                {
                                    isCodriverActivation = false;
                                    // Skips the add below, so no annotation is written for this
                                    // entry.
                                    continue;
                                }
                                else
                                {
                                    isCodriverActivation = false;
                                }
                            }
                        }
                    }
                }
                driverAnnotationDataList.add(new DriverAnnotationData(lastEventTime, coDriverLogTimestamp, isCodriverActivation));
            }
        }

        driverDataFileBuilder.setDriverAnnotationData(driverAnnotationDataList);

        if (fileJurisdictionType == IHos.JurisdictionType.CAN_ERODS)
        {
            // Only Canadian files get the per-day extended segments; they reuse the header
            // location computed above.
            generateCanErodsExtendedHeader(driverDataFileBuilder,nLogDisplayDays,nCurrentDayStartHour,currentLocation, strDriverLogID,driver,driverLogUtils);
        }

        // The driver's password goes out as the passcode, and the ELD ids are those chosen from
        // the last login/logout entry or the defaults.
        return (generateEldDataFileInfo(driverDataFileBuilder, driver.getId(), driver.getPassword(), eldRegId, eldId, strFileComment, jurisdictionID, fileCounter, fileCount, fileJurisdictionType, strFileRegenerateId, eldCertId));
    }

    /**
     * Builds nLogDisplayDays + 1 extra builders, today first and then one per earlier day (8 for 7
     * displayed days), and hands them to the main builder as the extended segment. For each day
     * the helpers run in a fixed order, because the vehicle-used line sets mSerialNumber and the
     * CMV line rebuilds the CMV maps that the HOS record line reads.
     */
    private void generateCanErodsExtendedHeader(IEldDataFileBuilder driverDataFileBuilder, int nLogDisplayDays,int nCurrentDayStartHour, GpsLocation currentLocation, String strDriverLogID, Driver driver, IDriverLogUtils driverLogUtils)
    {
        // extended file segment logic
        // one extended segment per day, from today back over the displayed days
        List<IEldDataFileBuilder> eldFileBuilderList = new ArrayList<>();
        //driver and codrivers
        DriverCoDrivers coDriverList = new DriverCoDrivers(strDriverLogID, true);
        // Co-driver history is read once and filtered per day.
        List<CoDriverModel> coDriverListFromDatabase = coDriverList.getCoDriverModels();
        for (int i = 0; i <= nLogDisplayDays; i++)
        {
            // logic for extended file segment
            IEldDataFileBuilder driverDataFileBuilderClone = mContainer.resolve(IEldDataFileBuilder.class, true);
            DTDateTime localTime = DTUtils.toLocal(null);
            // Day i is the local date i days back; its bounds use the session start hour, with the
            // start converted to UTC and the end kept both local (for DaySummary) and in UTC.
            DTDateTime driverLogDate = localTime.getDateOffsetByDays(-i);
            DTDateTime clWorkingTime = DTUtils.fromLocal(driverLogDate.getDayStart(nCurrentDayStartHour));
            DTDateTime currentDayEndTimeInLocal = driverLogDate.getDayEnd(nCurrentDayStartHour);
            DTDateTime currentDayEndTimeInUTC = DTUtils.fromLocal(currentDayEndTimeInLocal);

            // History looked up for the local date; the carrier and exempt lines accept null
            // history.
            IDriverHistory driverHistory = mSessionCacheManager.getDriverHistory(strDriverLogID, driverLogDate, nCurrentDayStartHour);
            // Interval used to test whether timestamps fall inside this day.
            DTInterval logDateTimeRange = new DTInterval(clWorkingTime, currentDayEndTimeInUTC);

            //Co-Drivers
            generateCoDriverExtendedLine(coDriverListFromDatabase, logDateTimeRange, driverDataFileBuilderClone);

            //Carrier Motor Vehicle
            generateCmvExtendedLine(clWorkingTime, currentDayEndTimeInUTC, driverDataFileBuilderClone, logDateTimeRange);

            //Carrier
            generateCarrierExtendedLine(driverHistory, currentDayEndTimeInUTC, driverDataFileBuilderClone);

            //Exempted Drivers
            generateExemptDriverExtendedLine(driverHistory, driver, driverDataFileBuilderClone);

            //Vehicle used
            generateVehicleUsedExtendedLine(clWorkingTime, driverLogUtils, currentDayEndTimeInUTC, logDateTimeRange, currentLocation, driverDataFileBuilderClone);

            //HOS record and extended recaps
            generateHosRecordExtendedLine(clWorkingTime, currentDayEndTimeInUTC, strDriverLogID, currentDayEndTimeInLocal, nCurrentDayStartHour, logDateTimeRange, driverDataFileBuilderClone);

            //Deferral and operating zone Status as of midnight
            generateDeferralOperatingZoneExtendedLine(clWorkingTime, currentDayEndTimeInUTC, driverDataFileBuilderClone);

            eldFileBuilderList.add(driverDataFileBuilderClone);
        }

        driverDataFileBuilder.setEldDataForExtendedSegment(eldFileBuilderList);
    }

    /**
     * Collects one day's co-drivers into three parallel semicolon-separated strings of ids, last
     * names and first names, in database order.
     */
    private void generateCoDriverExtendedLine(List<CoDriverModel> coDriverListFromDatabase, DTInterval logDateTimeRange, IEldDataFileBuilder driverDataFileBuilderClone)
    {
        boolean isLastCodriverForDay = true;
        // co drivers
        List<String> coDriverIds = new ArrayList<>();
        List<String> coDriverLastNames = new ArrayList<>();
        List<String> coDriverFirstNames = new ArrayList<>();

        for(CoDriverModel coDriver : coDriverListFromDatabase)
        {
            DTDateTime beginTime = coDriver.getBeginTime();
            DTDateTime endTime = coDriver.getEndTime();

            // A co-driver counts only if the session began by the end of the day; the first
            // open-ended session (null end time) found is added once, and isLastCodriverForDay
            // keeps later open-ended ones out.
            if(logDateTimeRange.startsAfterTimestamp(beginTime) || logDateTimeRange.containsTimestampInclusive(beginTime))
            { // begins before the end of the day or within the day
                if (endTime == null && isLastCodriverForDay)
                {
                    coDriverIds.add(coDriver.getCoDriverId());
                    coDriverLastNames.add(coDriver.getCoDriverLastName());
                    coDriverFirstNames.add(coDriver.getCoDriverFirstName());
                    // last co-driver with account open
                    isLastCodriverForDay = false;
                }
                // add the co-driver when it ends after the start of the day or within the day
                if(logDateTimeRange.endsBeforeTimestamp(endTime) || logDateTimeRange.containsTimestampInclusive(endTime))
                {
                    // Sessions whose end falls inside the day or after its start are added; two
                    // such co-drivers A and B give "A;B".
                    coDriverIds.add(coDriver.getCoDriverId());
                    coDriverLastNames.add(coDriver.getCoDriverLastName());
                    coDriverFirstNames.add(coDriver.getCoDriverFirstName());

                }
            }
        }
        // Each list is joined with the semicolon, so position n of all three strings describes the
        // same co-driver.
        String coDriverLastName = StringUtils.merge(coDriverLastNames, SEMICOLON_SEPARATOR);
        String coDriverFirstName = StringUtils.merge(coDriverFirstNames, SEMICOLON_SEPARATOR);
        String coDriverId = StringUtils.merge(coDriverIds, SEMICOLON_SEPARATOR);

        // set co drivers
        driverDataFileBuilderClone.setCoDriverFirstNamesForExtendedSegment(coDriverFirstName);
        driverDataFileBuilderClone.setCoDriverLastNamesForExtendedSegment(coDriverLastName);
        driverDataFileBuilderClone.setCoDriverIdsForExtendedSegment(coDriverId);
    }

    /**
     * Writes the header CMV from the fleet tractor bound to the linked unit's device id; with no
     * such tractor nothing is written. If the unit reports a vehicle name that differs, ignoring
     * case, from the tractor's name, that name is used with the VIN of the fleet tractor carrying
     * it as vehicle id, or an empty VIN. Example: unit name "T12" on tractor "T10" writes "T12"
     * with fleet vehicle "T12"'s VIN.
     */
    private void setHeaderCarrierMotorVehicle(IEldDataFileBuilder builder, LinkedObc linkedObc)
    {
        Tractor tractor = mFleet.getTractorByAddress(linkedObc.getObcDeviceId());

        if(tractor == null)
        {
            return;
        }

        String obcVehicleName = linkedObc.getVehicleName();

        if(StringUtils.hasContent(obcVehicleName))
        {
            if(!obcVehicleName.equalsIgnoreCase(tractor.getName()))
            {
                Tractor tractorByVehicleId = mFleet.getTractorByVehicleId(obcVehicleName);
                String tractorVin = (tractorByVehicleId == null) ? "" : tractorByVehicleId.getVin();
                builder.setCarrierMotorVehicle(obcVehicleName, tractorVin);
                return;
            }
        }
        builder.setCarrierMotorVehicle(tractor.getName(), tractor.getVin());
    }

    /**
     * Builds the day's CMV and trailer lines from type 64 entries over a range that may extend
     * past the day on both sides.
     */
    private void generateCmvExtendedLine(DTDateTime clWorkingTime, DTDateTime currentDayEndTimeInUTC, IEldDataFileBuilder driverDataFileBuilderClone, DTInterval logDateTimeRange)
    {
        IEldLoginLogoutDriverLogEntry firstEntryAfterLastTimeForDay = (IEldLoginLogoutDriverLogEntry) mDriverLog.getLastDriverLogEntryBeforeCertainTime(64, clWorkingTime);
        IEldLoginLogoutDriverLogEntry firstEntryAfterEndTimeForDay = (IEldLoginLogoutDriverLogEntry) mDriverLog.getFirstDriverLogEntryAfterCertainTime(64, currentDayEndTimeInUTC);

        DTDateTime previousTime = clWorkingTime;
        DTDateTime localTime = currentDayEndTimeInUTC;

        final int eventCodeLogin = 1;
        final int eventCodeLogout = 2;
        // A login (event code 1) that is the last type 64 entry before the day start moves the
        // range start back to it; a logout (code 2) that is the first entry after the day end
        // moves the range end forward. Example: a login at 22:00 the evening before and a logout
        // at 02:00 the next morning widen the range to 22:00–02:00, so that vehicle is listed even
        // without a login inside the day.
        if (firstEntryAfterLastTimeForDay != null && firstEntryAfterLastTimeForDay.getEventCode() == eventCodeLogin)
        {
            // include the login that is still open at the start of the day
            previousTime = firstEntryAfterLastTimeForDay.getTimestamp();
        }
        if (firstEntryAfterEndTimeForDay != null && firstEntryAfterEndTimeForDay.getEventCode() == eventCodeLogout)
        {
            // include the first logout after the end of the day
            localTime = firstEntryAfterEndTimeForDay.getTimestamp();
        }

        // Entries in the widened range, inclusive at both ends, in the order the driver log
        // returns them.
        List<IDriverLogEntry> lastValidVehicleIdsPerDayList = mDriverLog.getDriverLogEntriesBetweenTimesInclusive(64, previousTime, localTime);


        processCmvVehicleLists(buildVehicleListsForCmv(lastValidVehicleIdsPerDayList), driverDataFileBuilderClone);
        // Trailers are queried over the widened range but filtered back to the day itself.
        processTrailersForCmv(previousTime, localTime, logDateTimeRange, driverDataFileBuilderClone);
    }

    /**
     * Collects trailer names from type 71 inspection entries with inspType 1 and vehicleType 2,
     * and from type 45 hook/drop remarks of subtype 130, keeping only those stamped within the
     * day, inclusive. A HashSet removes duplicate names but gives no fixed order, so the order
     * inside the joined string is not defined.
     */
    private void processTrailersForCmv(DTDateTime startDateTime, DTDateTime endDateTime, DTInterval logDateTimeRange, IEldDataFileBuilder driverDataFileBuilderClone)
    {
        // this function iterates over the IDriverLogEntry to identify the use of trailers
        Set<String> trailerList = new HashSet<>();
        List<IDriverLogEntry> inspLogEntryList = mDriverLog.getDriverLogEntriesBetweenTimesInclusive(71, startDateTime, endDateTime);
        for(IDriverLogEntry entry : inspLogEntryList)
        {
            if(entry instanceof IInspectionDriverLogEntry)
            {
                IInspectionDriverLogEntry logEntry = (IInspectionDriverLogEntry) entry;
                DTDateTime inspDateTime = logEntry.getTimestamp();
                if(logEntry.getInspType() ==  1 && logEntry.getVehicleType() == 2 && inspDateTime.isLessEq(logDateTimeRange.getEndTime()) && inspDateTime.isGreaterEq(logDateTimeRange.getStartTime()))
                {
                    trailerList.add(getTrailerName(logEntry));
                    Logger.get().w(LOG_TAG, "createEldDataFile(): IInspectionDriverLogEntry Found pre-trip=" + ((logEntry.getTimestamp() != null) ? logEntry.getTimestamp().toString() : "null"));
                }
            }
        }

        List<IDriverLogEntry> remarkLogEntryList = mDriverLog.getDriverLogEntriesBetweenTimesInclusive(45, startDateTime, endDateTime);
        for(IDriverLogEntry entry : remarkLogEntryList)
        {
            if(entry instanceof IRemarkDriverLogEntry) {
                IRemarkDriverLogEntry logEntry = (IRemarkDriverLogEntry) entry;

                if(logEntry.isDvirHookDropTrailerRemark())
                {
                    DTDateTime remarkDateTime = logEntry.getTimestamp();
                    if(logEntry.getRemarkSubType() == 130 && remarkDateTime.isLessEq(logDateTimeRange.getEndTime()) && remarkDateTime.isGreaterEq(logDateTimeRange.getStartTime()))
                    {
                        trailerList.add(getTrailerName(logEntry));
                        Logger.get().w(LOG_TAG, "createEldDataFile(): IRemarkDriverLogEntry Found Hook Trailer=" + ((logEntry.getTimestamp() != null) ? logEntry.getTimestamp().toString() : "null"));
                    }
                }
            }
        }

        StringBuilder trailerSb = new StringBuilder();

        for(String trailer : trailerList)
        {
            if(trailerSb.length() == 0)
            {
                trailerSb.append(trailer);
            }
            else
            {
                trailerSb.append(SEMICOLON_SEPARATOR).append(trailer);
            }
        }

        // With no trailers the setter receives an empty string.
        if(trailerSb.length() > 0)
        {
            driverDataFileBuilderClone.setTrailers(trailerSb.toString());
        }
        else
        {
            driverDataFileBuilderClone.setTrailers("");
        }
    }

    /**
     * Builds the day's ordered CMV map, key to vehicle name, from the vehicle ids of the
     * login/logout entries, and rebuilds the CMV identity and VIN maps alongside it.
     */
    private Map<String, String> buildVehicleListsForCmv(List<IDriverLogEntry> lastValidVehicleIdsPerDayList)
    {
        Map<String, String> listMap = new LinkedHashMap<>();
        // Fresh maps per day, so no vehicle from an earlier day carries into this day's CMV or
        // readings order.
        mCmvIdentitiesByKey = new LinkedHashMap<>();
        mCmvVinsByKey = new LinkedHashMap<>();

        IDriverLog activeDriverLog = mDriverLog;
        String driverId = activeDriverLog.getDriverId();
        // Cached vehicles-used table, keyed by vehicle id with the VIN as value; the fleet is only
        // asked when an id is missing from it.
        Map<String, String> vehiclesUsedArray = mSessionCacheManager.getVehiclesUsed(driverId);
        Map<String, String> vehiclesUsedByVin = vehiclesUsedArray;


        List<String> loginLogoutDriverLogIdList = new ArrayList<>();
        for(IDriverLogEntry log: lastValidVehicleIdsPerDayList)
        {
            String vehicleId = ((IEldLoginLogoutDriverLogEntry)log).getEldVehicleId();
            // Entries with an empty vehicle id are dropped.
            if(StringUtils.hasContent(vehicleId))
            {
                loginLogoutDriverLogIdList.add(vehicleId);
            }
        }

        // iterate the collected vehicle ids from last to first
        for (int i = (loginLogoutDriverLogIdList.size() - 1); i >= 0; i--)
        {
            // Iterating from the last entry backward makes the most recent use of a vehicle decide
            // its position; processCmvVehicleLists later reverses the map. Example: ids T1, T2, T1
            // in entry order give map order T1, T2 and output "T2;T1".
            String driverLogId = loginLogoutDriverLogIdList.get(i);

            // set the vehicle name
            String vehicleName = driverLogId;
            String vin = null;
            boolean vinFoundByVehicleId = vehiclesUsedByVin.containsKey(driverLogId);
            // fleet is only queried if the vehicle id is not found in the vehiclesUsed table.
            Tractor tractor = vinFoundByVehicleId ? null : mFleet.getTractorByVehicleId(driverLogId);

            if (vinFoundByVehicleId)
            {
                vin = vehiclesUsedByVin.get(driverLogId);
            }
            else if (tractor != null)
            {
                vin = tractor.getVin();
            }
            // The fleet name replaces the logged id only when the VIN came from the fleet; a
            // vehicles-used hit keeps the id as the name.
            if (!vinFoundByVehicleId && tractor != null)
            {
                vehicleName = tractor.getName();
            }

            if (!vinFoundByVehicleId && tractor == null)
            {
                Logger.get().w(LOG_TAG, String.format("generateCmvExtendedLine: Vehicle not found in Fleet table - ID: %s", driverLogId));
            }

            // Lower-cased with Locale.ROOT, so "Truck7" and "TRUCK7" count as one vehicle.
            String vehicleIdentity = driverLogId.toLowerCase(Locale.ROOT);

            // A vehicle already listed under any key is skipped.
            if (!mCmvIdentitiesByKey.containsValue(vehicleIdentity))
            {
                // The key is the VIN when there is one, else "id:" plus the identity. If another
                // identity already took that VIN as its key, this one falls back to its id key, so
                // two ids sharing one VIN still get two CMV entries.
                String vehicleKey = StringUtils.hasContent(vin) ? vin : VEHICLE_IDENTITY_KEY_PREFIX + vehicleIdentity;
                if (listMap.containsKey(vehicleKey))
                {
                    vehicleKey = VEHICLE_IDENTITY_KEY_PREFIX + vehicleIdentity;
                }
                // Only names taken from the fleet are cut, to their first 10 characters:
                // "LONGTRUCK123" becomes "LONGTRUCK1".
                if(vehicleName.length() >= 10 && tractor != null)
                {
                    vehicleName = vehicleName.substring(0,10); // keep only the first 10 characters of a fleet vehicle name
                }
                listMap.put(vehicleKey, vehicleName);
                mCmvIdentitiesByKey.put(vehicleKey, vehicleIdentity);
                // Invalid VINs are stored blank, though the key built above may still be that VIN.
                mCmvVinsByKey.put(vehicleKey, VehicleIdNumberUtils.isInvalidVin(vin) ? "" : vin);
            }
        }
        return listMap;
    }

    /**
     * Writes the vehicle-name and VIN strings in reverse map order, separated by semicolons so
     * both stay aligned. A VIN missing from mCmvVinsByKey falls back to the key itself unless the
     * key starts with "id:"; keys V and "id:t2" with no stored VINs give "V;". It relies on
     * mCmvVinsByKey as last set by buildVehicleListsForCmv.
     */
    public void processCmvVehicleLists(Map<String, String> vehicleList, IEldDataFileBuilder driverDataFileBuilderClone)
    {
        StringBuilder vehicleStr = new StringBuilder();
        StringBuilder vinStr = new StringBuilder();

        List<Map.Entry<String, String>> entryList = new ArrayList<>(vehicleList.entrySet());
        Collections.reverse(entryList);
        boolean isFirstEntry = true;
        for (Map.Entry<String, String> entry : entryList)
        {
            if (!isFirstEntry)
            {
                vehicleStr.append(SEMICOLON_SEPARATOR);
                vinStr.append(SEMICOLON_SEPARATOR);
            }
            vehicleStr.append(entry.getValue());
            String cmvVin = mCmvVinsByKey.get(entry.getKey());
            if (cmvVin == null)
            {
                cmvVin = entry.getKey().startsWith(VEHICLE_IDENTITY_KEY_PREFIX) ? "" : entry.getKey();
            }
            vinStr.append(cmvVin);

            isFirstEntry = false;
        }

        // An empty map still sets an empty CMV, so the day's segment has the field.
        if(vehicleStr.length() > 0)
        {
            driverDataFileBuilderClone.setCarrierMotorVehicle(vehicleStr.toString(), vinStr.toString());
        }
        else
        {
            // no vehicle was found, so the builder gets an empty CMV.
            driverDataFileBuilderClone.setCarrierMotorVehicle("", "");
            Logger.get().d(LOG_TAG, "generateCmvExtendedLine: No vehicles added to CMV list");
        }
    }

    /**
     * Prefers the name stored on the entry; an inspection falls back to its trailer's full name
     * and a hook/drop remark to its trailer id. Other entry kinds give an empty name.
     */
    private String getTrailerName(IDriverLogEntry logEntry)
    {
        if(logEntry instanceof IInspectionDriverLogEntry)
        {
            IInspectionDriverLogEntry inspectionLog = (IInspectionDriverLogEntry) logEntry;
            return (!StringUtils.hasContent(inspectionLog.getTrailerName()))
                ? inspectionLog.getTrailer().getFullName() : inspectionLog.getTrailerName();
        }
        else if(logEntry instanceof  IRemarkDriverLogEntry)
        {
            IRemarkDriverLogEntry remarkEntry = (IRemarkDriverLogEntry) logEntry;
            return (!StringUtils.hasContent(remarkEntry.getTrailerName()))
                ? remarkEntry.getTrailerIdForHookDropRemark() : remarkEntry.getTrailerName();
        }

        return "";
    }

    /**
     * Writes the day's Canadian carrier, taking rule hours from the HOS rule in force at the day
     * end (DEFAULT_CYCLE without one), then the day start hour from that day's history.
     */
    private void generateCarrierExtendedLine(IDriverHistory driverHistory, DTDateTime currentDayEndTimeInUTC, IEldDataFileBuilder driverDataFileBuilderClone)
    {
        int nRuleHours = DEFAULT_CYCLE;

        int lastHosRuleIdByTime = mDriverLog.getLastHosRuleIdByTime(currentDayEndTimeInUTC);
        final IHosRule hosRuleForEntryTime = Config.getInstance().getHosRules().getRule(lastHosRuleIdByTime);
        if (hosRuleForEntryTime != null)
        {
            nRuleHours = (int)hosRuleForEntryTime.getLongOnDutyTimeFrame();
        }

        // Module fetched without a driver id, unlike the header, which used the driver's module.
        HOSModule hosModule = mConfig.getHosModule();

        resolveAndSetCarrierInformation(currentDayEndTimeInUTC, driverDataFileBuilderClone, CarrierSetterType.CANADIAN_EXTENDED, hosModule, driverHistory, nRuleHours);

        // set the day start hour
        int dayStartHour = DriverHistoryUtils.getStartOfDay(driverHistory, mDriverLog);

        driverDataFileBuilderClone.setDayStartHour(dayStartHour);

        // set time zone offset
        DTDateTime dateTimeNow = DTDateTime.now();
        // The offset is taken for the current time, so every day's segment carries today's offset.
        driverDataFileBuilderClone.setTimeZoneOffset(DTUtils.getCurrentTimeZone(dateTimeNow));
    }

    private void generateExemptDriverExtendedLine(IDriverHistory driverHistory, Driver driver, IEldDataFileBuilder driverDataFileBuilderClone)
    {
        // Without history the setter is not called, leaving the fresh builder's own value.
        if(driverHistory != null)
        {
            driverDataFileBuilderClone.setEldExempt(DriverHistoryUtils.getExemptStatus(driverHistory, driver));
        }
    }

    /**
     * Sets the day's location, snapshot time, odometer and engine hours, and picks mSerialNumber
     * for DaySummary. Sources, each later one overriding: a logout within the day; an hourly entry
     * at the day end; the last hourly entry of the day; for today, the validated AVL.
     */
    private void generateVehicleUsedExtendedLine(DTDateTime clWorkingTime, IDriverLogUtils driverLogUtils, DTDateTime currentDayEndTimeInUTC, DTInterval logDateTimeRange, GpsLocation currentLocation, IEldDataFileBuilder driverDataFileBuilderClone)
    {
        IEldLoginLogoutDriverLogEntry lastLoginLogout = (IEldLoginLogoutDriverLogEntry)mDriverLog.getLastDriverLogEntryBeforeCertainTime(64, currentDayEndTimeInUTC);


        float currentLatitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
        float currentLongitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
        // Computed for invalid coordinates at the day start; the only caller passes a location,
        // which replaces this value below.
        byte horizontalDilutionOfPrecision = driverLogUtils.calculateVehicleInfoAccuracy(clWorkingTime, currentLatitude, currentLongitude, mDriverLog);
        // set the serialnumber
        mSerialNumber = 0;
        // Set the snapshot time.
        DTDateTime clDateTimeSnapShot = clWorkingTime;
        // A last type 64 entry that is a logout (code 2) inside the day supplies serial and time;
        // a logout before the day leaves serial 0 and the day start, and the hourly lookups below
        // are skipped.
        if(lastLoginLogout != null && lastLoginLogout.getEventCode() == 2 && logDateTimeRange.containsTimestampInclusive(lastLoginLogout.getTimestamp()))
        {
            // the last logout of the day is within the day
            mSerialNumber = lastLoginLogout.getSerialNumber();
            clDateTimeSnapShot = lastLoginLogout.getTimestamp();
        }

        // latest possible login/logout record in eld
        if (lastLoginLogout == null || lastLoginLogout.getEventCode() == 1)
        {
            // 1- no entry found in eld for the day
            // 2- only login existed with no previous logout entry
            // retrieve the hourly odometer entry at the end of the day
            IHourlyOdometerDriverLogEntry nextLoginLogout = (IHourlyOdometerDriverLogEntry) mDriverLog.getFirstDriverLogEntryBetweenTimesInclusive(100, currentDayEndTimeInUTC, currentDayEndTimeInUTC.getDateOffsetBySeconds(1));
            // An hourly entry stamped from the day end up to one second later gives its serial and
            // a snapshot one second before its time; with a midnight day start, an entry at
            // 00:00:00 gives 23:59:59 of this day.
            if (nextLoginLogout != null)
            {
                mSerialNumber = nextLoginLogout.getSerialNumber();
                if (nextLoginLogout.getTimestamp() != null)
                {
                    clDateTimeSnapShot = nextLoginLogout.getTimestamp().getDateOffsetBySeconds(-1);
                }
            }
            else
            {
                // otherwise use the last hourly odometer entry of the day
                VehicleApplication.getLinkedObc();
                // Otherwise the last hourly entry within the day supplies serial and time; with
                // none the serial stays 0 and the snapshot stays at the day start.
                IHourlyOdometerDriverLogEntry lastHourlyEntry = (IHourlyOdometerDriverLogEntry) mDriverLog.getLastDriverLogEntryBetweenTimesInclusive(100, clWorkingTime, currentDayEndTimeInUTC);
                if (lastHourlyEntry != null)
                {
                    mSerialNumber = lastHourlyEntry.getSerialNumber();
                    clDateTimeSnapShot = lastHourlyEntry.getTimestamp();
                }
            }
        }

        AvlData lastAvlUpdate = IgnitionGlobals.getValidatedAvl();
        // For the day containing now, a validated AVL with valid GPS overrides serial and snapshot
        // with its own serial and the current time.
        if(lastAvlUpdate != null && lastAvlUpdate.hasValidGps() && logDateTimeRange.containsTimestampInclusive(DTDateTime.now()))
        {
            // for today, a valid AVL provides the serial number
            mSerialNumber = lastAvlUpdate.getSerialNoLong();
            clDateTimeSnapShot = DTDateTime.now();
        }

        if(currentLocation != null)
        {
            // Every day reuses the header position and accuracy.
            currentLatitude = currentLocation.getLatitude();
            currentLongitude = currentLocation.getLongitude();
            horizontalDilutionOfPrecision = (byte)currentLocation.getHorizontalAccuracy();
        }

        driverDataFileBuilderClone.setCurrentLocation(currentLatitude, currentLongitude, horizontalDilutionOfPrecision);

        // set the snapshot time, whether it is from LoginLogout entry or latest possible data
        driverDataFileBuilderClone.setCurrentDateTimeInUtc(clDateTimeSnapShot);


        // Set the vehicle engine hours for the data file.
        driverDataFileBuilderClone.setCurrentTotalEngineHours(mEngineHours);

        // Set the vehicle odometer for the data file.
        driverDataFileBuilderClone.setCurrentVehicleMiles(mTotalVehicleMiles);
    }

    /**
     * Computes the day's HOS totals and per-vehicle odometer strings. Readings state is reset per
     * day; totals come from the HOS worker, distances from DaySummary, and output order follows
     * the CMV list built earlier for the same day.
     */
    private void generateHosRecordExtendedLine(DTDateTime clWorkingTime, DTDateTime currentDayEndTimeInUTC,String strDriverLogID, DTDateTime currentDayEndTime, int nCurrentDayStartHour, DTInterval logDateTimeRange, IEldDataFileBuilder driverDataFileBuilderClone)
    {
        DTDateTime lastValidUtcTimePerDay = currentDayEndTimeInUTC;
        List<String> mileageList = new ArrayList<>();
        List<String> startOdometerList = new ArrayList<>();
        List<String> lastOdometerList = new ArrayList<>();
        // Fresh per-day readings and key maps; getVehicleReadingsKey and addExcludedDistance
        // depend on them starting empty.
        mVehicleReadingsManager = new VehicleReadingsManager();
        mVehicleReadingsKeysByIdentity = new HashMap<>();
        mExcludedDistanceByReadingsKey = new HashMap<>();

        int lastHosRuleIdByTime = mDriverLog.getLastHosRuleIdByTime(lastValidUtcTimePerDay);
        final IHosRule hosRule = mConfig.getHosRules().getRule(lastHosRuleIdByTime);

        List<IDriverLogEntry> dutyStatusEntry = mDriverLog.getHosEngineCalcEntries(clWorkingTime, lastValidUtcTimePerDay, 3);

        Driver tempDriver = LoginApplication.getInstance().getDriverById(strDriverLogID);
        boolean sBWillPair = tempDriver != null && tempDriver.getSBWillPair();

        // the calculation does not go past the current time
        DTDateTime adjustingEndTime = lastValidUtcTimePerDay;
        // The calculation never runs past now, so today's figures stop at the current time.
        if(lastValidUtcTimePerDay.isGreater(DTDateTime.now()))
        {
            adjustingEndTime = DTDateTime.now();
        }

        DTDateTime localTime = adjustingEndTime;
        // using the worker for the calculations of the day
        SynchronizeHosCalculationWorker synchronizeHOSCalculationWorker;
        HOSRulesResults hosResults;

        int effectiveShortOnDutyTime = 0;
        int totalLongOnDutyTime = 0;
        int totalLongOnDutyTimeLeft = 0;
        // Without a rule, a failed sync or null results, all three totals stay 0.
        if (null != hosRule)
        {
            synchronizeHOSCalculationWorker = new SynchronizeHosCalculationWorker(
                    hosRule, dutyStatusEntry, nCurrentDayStartHour,
                    localTime, sBWillPair, mDriverLog);

            final ISynchronizeAppContract.SyncRequestResult syncRequestResult = synchronizeHOSCalculationWorker.performOperation();
            if (ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS == syncRequestResult)
            {
                hosResults = synchronizeHOSCalculationWorker.getHOSRulesResults();
                if(null != hosResults)
                {
                    effectiveShortOnDutyTime = hosResults.getEffectiveShortOnDutySeconds();
                    totalLongOnDutyTime = hosResults.getTotalLongOnDutySeconds();
                    totalLongOnDutyTimeLeft = hosResults.getTotalLongOnDutySecondsLeft();
                }
            }
        }

        // Seconds from the worker become whole minutes through DTUtils.getTruncatedMinutes.
        int totalMinutesInWorkShift = DTUtils.getTruncatedMinutes(effectiveShortOnDutyTime);
        int totalMinutesInCycle = DTUtils.getTruncatedMinutes(totalLongOnDutyTime);
        int remainingMinutesInCycle = DTUtils.getTruncatedMinutes(totalLongOnDutyTimeLeft);

        DaySummary daySummary = new DaySummary();
        // DaySummary gets the header odometer and engine hours and the serial chosen by the
        // vehicle-used line for this day.
        daySummary.calculate(strDriverLogID, currentDayEndTime, mTotalVehicleMiles, mEngineHours, mSerialNumber, nCurrentDayStartHour);

        List<DaySummary.SummaryDistanceDetail> distanceDetails = daySummary.getDistanceDetails();
        for(DaySummary.SummaryDistanceDetail detail : distanceDetails)
        {
            // Details for the same vehicle resolve to one readings key, and excluded distance
            // accumulates per key across details.
            String readingsKey = getVehicleReadingsKey(detail.getVehicleVin(), detail.getVehicleId(), detail.getVehicleName(), detail.getVehicleSerialNumber());
            VehicleReadings readings = mVehicleReadingsManager.get(readingsKey);
            double excludedDistanceMiles = addExcludedDistance(readingsKey, detail.getExcludedDistanceInMiles());
            // Negative start odometers are clamped to 0 before use.
            double startOdometerMiles = NumberUtils.clamp(detail.getStartOdometerInMiles(), 0.0, Double.MAX_VALUE).doubleValue();
            double endOdometerMiles = detail.getEndOdometerInMiles();

            // A reading with a start odometer above 0 is extended: its start is kept, this
            // detail's span is added and the end moved. Example: 100→150 with 5 excluded, then
            // 200→230 with 2 excluded, gives start 100, end 230, total 80 and 73 without PC and
            // YM. A start of 0 or below counts as no reading and restarts the totals.
            if (readings != null && !(readings.getVehicleStartOdometer() <= 0))
            {
                double vehicleTodayTotalDistance = readings.getVehicleTodayTotalDistance() + (endOdometerMiles - startOdometerMiles);

                readings.setVehicleTodayTotalDistance(vehicleTodayTotalDistance);
                readings.setVehicleTodayTotalDistanceWithoutPCAndYM((vehicleTodayTotalDistance - excludedDistanceMiles));
                readings.setVehicleEndOdometer(endOdometerMiles);
                processVehicleInformation(readingsKey, readings);
            }
            else
            {
                if(readings == null)
                {
                    readings = new VehicleReadings();
                }

                double total = (endOdometerMiles - startOdometerMiles);
                readings.setVehicleTodayTotalDistance(total);
                readings.setVehicleTodayTotalDistanceWithoutPCAndYM(total - excludedDistanceMiles);
                readings.setVehicleStartOdometer(startOdometerMiles);
                readings.setVehicleEndOdometer(endOdometerMiles);
                processVehicleInformation(readingsKey, readings);
            }

            // Vehicles without an ELD get their name from the distance detail; ELD vehicles are
            // named from the trip details below.
            if (!detail.isEldVehicle() && StringUtils.hasContent(detail.getVehicleName()))
            {
                // vehicle names of vehicles without avl
                processVehicleInformationByVehicleName(readingsKey, detail.getVehicleName());
            }
        }

        final List<DaySummary.SummaryTripDetail> tripDetails = daySummary.getTripDetails();
        for (final DaySummary.SummaryTripDetail detail : tripDetails)
        {
            if (detail.isEldVehicle() && StringUtils.hasContent(detail.getVehicleName()))
            {
                // vehicle names of vehicles with avl
                processVehicleInformationByVehicleName(getVehicleReadingsKey(detail.getVehicleVin(), detail.getVehicleId(), detail.getVehicleName(), detail.getVehicleSerialNumber()), detail.getVehicleName());
            }
        }

        // when day is "today"
        if(logDateTimeRange.containsTimestampInclusive(DTDateTime.now()))
        {
            // Process the associated vehicle and its odometer if there's a vehicle associated to driver
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            String linkedObcDriver = linkedObc.getDriverId();
            String activeDriverId = mDriverLog.getDriverId();
            VehicleApplication vehicleApplication = VehicleApplication.getInstance();

            // Only for today, and only when the linked unit is associated and either bound to this
            // log's driver or the vehicle application is in state 8448.
            if (linkedObc.isAssociatedToDriver()
                && (linkedObcDriver != null && linkedObcDriver.equals(activeDriverId) || vehicleApplication.isInState(8448))
                )
            {
                String vehicleListPerDayReadingsKey = "";
                String lastAvlListPerDayVehicleName = "";

                Fleet fleet = Fleet.getInstance();

                final Tractor tractor = fleet.getTractorByAddress(linkedObc.getObcDeviceId());
                if (tractor != null)
                {
                    final String vehicleId = linkedObc.getVehicleName();
                    boolean vehicleNameFleetNameMatch = true;
                    // The unit's vehicle name is used when it differs from the tractor's name, and
                    // then the VIN is left blank, so the key falls back to an identity or serial
                    // key.
                    if ((StringUtils.hasContent(vehicleId)) && !vehicleId.equalsIgnoreCase(tractor.getName()))
                    {
                        vehicleNameFleetNameMatch = false;
                    }
                    final String vehicleName = (vehicleNameFleetNameMatch) ? tractor.getName() : vehicleId;
                    lastAvlListPerDayVehicleName = vehicleName;

                    final String vehicleVin = (vehicleNameFleetNameMatch) ? tractor.getVin() : "";
                    // The linked unit's serial number is the last fallback for the key.
                    vehicleListPerDayReadingsKey = getVehicleReadingsKey(vehicleVin, vehicleId, vehicleName, linkedObc.getSerialNoLong());

                    processVehicleInformationByVehicleName(vehicleListPerDayReadingsKey, lastAvlListPerDayVehicleName);
                }


                // set the last available vehicle odometer
                if (daySummary.isFinalOdometerValid() && tractor != null)
                {

                    // Same extend-or-start rule as the detail loop, but with the day's overall
                    // start and end odometers and with the excluded distance already gathered for
                    // this key, not added again.
                    VehicleReadings readings = mVehicleReadingsManager.get(vehicleListPerDayReadingsKey);
                    double startOdometerMiles = NumberUtils.clamp(daySummary.getStartOdometerInMiles(), 0.0, Double.MAX_VALUE).doubleValue();
                    double endOdometerMiles = daySummary.getEndOdometerInMiles();


                    if (readings != null && !(readings.getVehicleStartOdometer() <= 0))
                    {
                        double vehicleTodayTotalDistance = readings.getVehicleTodayTotalDistance() + (endOdometerMiles - startOdometerMiles);
                        readings.setVehicleTodayTotalDistance(vehicleTodayTotalDistance);
                        readings.setVehicleTodayTotalDistanceWithoutPCAndYM(vehicleTodayTotalDistance - getExcludedDistance(vehicleListPerDayReadingsKey));
                        readings.setVehicleEndOdometer(endOdometerMiles);
                        processVehicleInformation(vehicleListPerDayReadingsKey, readings);
                    }
                    else
                    {
                        if (readings == null)
                        {
                            readings = new VehicleReadings();
                        }

                        double total = (endOdometerMiles - startOdometerMiles);
                        readings.setVehicleTodayTotalDistance(total);
                        readings.setVehicleTodayTotalDistanceWithoutPCAndYM(total - getExcludedDistance(vehicleListPerDayReadingsKey));
                        readings.setVehicleStartOdometer(startOdometerMiles);
                        readings.setVehicleEndOdometer(endOdometerMiles);
                        processVehicleInformation(vehicleListPerDayReadingsKey, readings);
                    }
                }
            }
        }

        HashMap<String, VehicleReadings> vehicleReadingsHashMap = mVehicleReadingsManager.getHashMap();
        if(!vehicleReadingsHashMap.isEmpty())
        {
            // Readings are written in CMV order so position n of the mileage and odometer strings
            // matches position n of the day's vehicle list; readings with no CMV match follow.
            for(VehicleReadings readings : getReadingsInCmvListOrder(vehicleReadingsHashMap))
            {
                // Values are written with String.valueOf, so 73.0 appears as "73.0".
                mileageList.add(String.valueOf(readings.getVehicleTodayTotalDistanceWithoutPCAndYM()));
                startOdometerList.add(String.valueOf(readings.getVehicleStartOdometer()));
                lastOdometerList.add(String.valueOf(readings.getVehicleEndOdometer()));
            }
        }

        // join the values for output :
        // t1;t2; ... ;tn

        String startOdometerStr = "";
        String lastOdometerStr = "";
        String mileageStr = "";

        startOdometerStr = StringUtils.merge(startOdometerList, SEMICOLON_SEPARATOR);
        lastOdometerStr = StringUtils.merge(lastOdometerList, SEMICOLON_SEPARATOR);
        mileageStr = StringUtils.merge(mileageList, SEMICOLON_SEPARATOR);

        // set total minutes
        driverDataFileBuilderClone.setTotalMinutesInWorkShift(totalMinutesInWorkShift);

        // set cycle ttl minutes...
        driverDataFileBuilderClone.setTotalMinutesInCycle(totalMinutesInCycle);

        // set cycle minutes left...
        driverDataFileBuilderClone.setRemainingMinutesInCycle(remainingMinutesInCycle);


        // set odometers and mileage as strings
        driverDataFileBuilderClone.setStartOdometerString(startOdometerStr);
        driverDataFileBuilderClone.setEndOdometerString(lastOdometerStr);
        driverDataFileBuilderClone.setCurrentVehicleMilesString(mileageStr);

    }

    /**
     * Writes the operating zone and deferral values in force at the end of one day.
     */
    private void generateDeferralOperatingZoneExtendedLine(DTDateTime clWorkingTime, DTDateTime currentDayEndTimeInUTC, IEldDataFileBuilder driverDataFileBuilderClone)
    {
        // Set the deferral info for the data file.
        List<IDriverLogEntry> workTimeDriverLogEntry = mDriverLog.getDriverLogEntriesBetweenTimesInclusive(47, clWorkingTime, currentDayEndTimeInUTC);
        // Set the operating zone for the data file.
        int operatingZoneValue;
        // set default deferral time and status to 0 ,if NO ExtWorkTime or extWorkTime.type != 4
        byte deferralStatus = DEFAULT_DEFERRAL_TIME_AND_STATUS;
        short deferralTime = DEFAULT_DEFERRAL_TIME_AND_STATUS;

        OperatingZone lastOperatingZone = mDriverLog.getLastOperatingZoneByTime(currentDayEndTimeInUTC);
        // Zone at the day end; if absent or 0, the zone as of now; if that is absent too,
        // DEFAULT_OPERATING_ZONE.
        operatingZoneValue = (lastOperatingZone != null) ? lastOperatingZone.getValue() : 0;
        // A zero or missing value at the day end falls back to the latest operating zone, or to
        // the default zone when none was recorded.
        if (operatingZoneValue == 0)
        {
            OperatingZone lastOperatingZoneLatest = mDriverLog.getLastOperatingZoneByTime(DTDateTime.now());
            operatingZoneValue = (lastOperatingZoneLatest != null) ? lastOperatingZoneLatest.getValue() : DEFAULT_OPERATING_ZONE;
        }

        if (!workTimeDriverLogEntry.isEmpty())
        {
            // Same backward search as the header, limited to type 47 entries inside the day: the
            // latest with type 4 wins, else both values stay 0.
            for(int i= (workTimeDriverLogEntry.size() - 1); i >=0 ; i--)
            {
                IWorkTimeExtDriverLogEntry extWorkTime = (IWorkTimeExtDriverLogEntry) workTimeDriverLogEntry.get(i);
                if (extWorkTime.getType() == 4)
                {
                    IEldWorkTimeExtData logEntry = (IEldWorkTimeExtData) extWorkTime;
                    deferralStatus = logEntry.getDeferralStatus();
                    deferralTime = logEntry.getDeferredTime();
                    break;
                }
            }
        }
        driverDataFileBuilderClone.setOperatingZone(operatingZoneValue);
        driverDataFileBuilderClone.setDeferralInfo(deferralStatus, deferralTime);
    }

    /**
     * Filter for exempt days: types 64 and 65 pass, type 41 passes only with duty status 2, and
     * any other type is dropped.
     */
    private boolean shouldProcessDriverLogEntry(IDriverLogEntry entry)
    {
        final int EVENT_CODE_ELD_ON_DUTY = 2;

        final int eventType = entry.getEventType();
        if (eventType == 64)
        {
            return true;
        }
        else if (eventType == 65)
        {
            return true;
        }
        else if (eventType == 41)
        {
            return ((IDutyStatusDriverLogEntry)entry).getDutyStatus() == EVENT_CODE_ELD_ON_DUTY;
        }
        return false;
    }

    /**
     * Adds one detail's excluded distance to the running total for its key and returns the new
     * total; 5 then 2 for one key return 5 and then 7.
     */
    private double addExcludedDistance(String readingsKey, double excludedDistance)
    {
        double excludedDistanceTotal = getExcludedDistance(readingsKey) + excludedDistance;
        mExcludedDistanceByReadingsKey.put(readingsKey, excludedDistanceTotal);

        return excludedDistanceTotal;
    }

    /**
     * Returns 0 for a key with no excluded distance yet.
     */
    private double getExcludedDistance(String readingsKey)
    {
        Double excludedDistance = mExcludedDistanceByReadingsKey.get(readingsKey);
        return excludedDistance == null ? 0 : excludedDistance;
    }

    /**
     * Orders the day's readings to match the CMV string: CMV entries are walked in reverse
     * insertion order, as processCmvVehicleLists writes them, each resolved through its identity
     * to a readings key or, failing that, its own CMV key. Each reading is added once; readings
     * matching no CMV entry are appended in reversed HashMap iteration order, which is not
     * defined.
     */
    private List<VehicleReadings> getReadingsInCmvListOrder(Map<String, VehicleReadings> vehicleReadingsHashMap)
    {
        List<Map.Entry<String, VehicleReadings>> readingsEntryList = new ArrayList<>(vehicleReadingsHashMap.entrySet());
        Collections.reverse(readingsEntryList);

        List<Map.Entry<String, String>> cmvIdentityEntryList = new ArrayList<>(mCmvIdentitiesByKey.entrySet());
        Collections.reverse(cmvIdentityEntryList);

        List<VehicleReadings> orderedReadings = new ArrayList<>();
        for (Map.Entry<String, String> cmvEntry : cmvIdentityEntryList)
        {
            String readingsKey = mVehicleReadingsKeysByIdentity.get(cmvEntry.getValue());
            if (readingsKey == null || !vehicleReadingsHashMap.containsKey(readingsKey))
            {
                readingsKey = cmvEntry.getKey();
            }
            VehicleReadings readings = vehicleReadingsHashMap.get(readingsKey);
            if (readings != null && !orderedReadings.contains(readings))
            {
                orderedReadings.add(readings);
            }
        }

        for (Map.Entry<String, VehicleReadings> readingsEntry : readingsEntryList)
        {
            if (!orderedReadings.contains(readingsEntry.getValue()))
            {
                orderedReadings.add(readingsEntry.getValue());
            }
        }

        return orderedReadings;
    }

    /**
     * Chooses the key that groups all readings of one vehicle for the day. Identities are the
     * lower-cased id and name; a name that differs from the id is ignored. A key already recorded
     * for the id, or else the name, is reused when it is an identity or serial key or when the VIN
     * is invalid; otherwise a valid VIN is the key. Fallbacks are "id:" plus id, "id:" plus name,
     * "serial:" plus serial, and an empty string only when the VIN is null.
     */
    private String getVehicleReadingsKey(String vin, String vehicleId, String vehicleName, long serialNumber)
    {
        String vehicleIdIdentity = getVehicleIdentity(vehicleId);
        String vehicleNameIdentity = getVehicleIdentity(vehicleName);

        if (vehicleIdIdentity != null && vehicleNameIdentity != null && !vehicleIdIdentity.equals(vehicleNameIdentity))
        {
            vehicleNameIdentity = null;
        }

        String existingReadingsKey = null;
        if (vehicleIdIdentity != null)
        {
            existingReadingsKey = mVehicleReadingsKeysByIdentity.get(vehicleIdIdentity);
        }
        if (existingReadingsKey == null && vehicleNameIdentity != null)
        {
            existingReadingsKey = mVehicleReadingsKeysByIdentity.get(vehicleNameIdentity);
        }

        String readingsKey = vin;
        // Example: a first detail with an invalid VIN and id "T7" gets "id:t7"; a later detail
        // with valid VIN V and id "t7" still gets "id:t7", so both merge. A first detail with VIN
        // V and id "T8" makes V the key, and a later invalid-VIN detail for "T8" reuses V.
        if (VehicleIdNumberUtils.isInvalidVin(vin) || (existingReadingsKey != null && isIdentityReadingsKey(existingReadingsKey)))
        {
            if (existingReadingsKey != null)
            {
                readingsKey = existingReadingsKey;
            }
            else if (vehicleIdIdentity != null)
            {
                readingsKey = VEHICLE_IDENTITY_KEY_PREFIX + vehicleIdIdentity;
            }
            else if (vehicleNameIdentity != null)
            {
                readingsKey = VEHICLE_IDENTITY_KEY_PREFIX + vehicleNameIdentity;
            }
            else if (serialNumber != 0)
            {
                readingsKey = VEHICLE_SERIAL_KEY_PREFIX + serialNumber;
            }
            else if (readingsKey == null)
            {
                readingsKey = "";
            }
        }

        // putIfAbsent keeps the first key registered for an identity, so the first detail seen
        // decides the key for later ones.
        if (vehicleIdIdentity != null)
        {
            mVehicleReadingsKeysByIdentity.putIfAbsent(vehicleIdIdentity, readingsKey);
        }
        if (vehicleNameIdentity != null)
        {
            mVehicleReadingsKeysByIdentity.putIfAbsent(vehicleNameIdentity, readingsKey);
        }

        return readingsKey;
    }

    private static String getVehicleIdentity(String vehicleValue)
    {
        // Empty or null values give null, which getVehicleReadingsKey treats as no identity.
        return StringUtils.hasContent(vehicleValue) ? vehicleValue.toLowerCase(Locale.ROOT) : null;
    }

    private static boolean isIdentityReadingsKey(String readingsKey)
    {
        return readingsKey.startsWith(VEHICLE_IDENTITY_KEY_PREFIX) || readingsKey.startsWith(VEHICLE_SERIAL_KEY_PREFIX);
    }

    private void processVehicleInformation(String vehicleListPerDayReadingsKey, VehicleReadings vehicleReading)
    {
        mVehicleReadingsManager.add(vehicleListPerDayReadingsKey, vehicleReading);
    }

    /**
     * Sets only the name, creating an empty reading if the key has none, so a vehicle named here
     * still appears in the output lists.
     */
    private void processVehicleInformationByVehicleName(String vehicleListPerDayVin, String vehicleName)
    {
        VehicleReadings readings = mVehicleReadingsManager.get(vehicleListPerDayVin);
        if (readings == null)
        {
            readings = new VehicleReadings();
        }
        readings.setVehicleName(vehicleName);
        mVehicleReadingsManager.add(vehicleListPerDayVin, readings);
    }
    private EldDataFileInfo generateEldDataFileInfo(IEldDataFileBuilder driverDataFileBuilder,
                                                    String strDriverLogID,
                                                    String strPasscode,
                                                    String eldRegId,
                                                    String eldId,
                                                    String strFileComment,
                                                    int jurisdictionID,
                                                    int fileCounter,
                                                    int fileCount,
                                                    IHos.JurisdictionType fileJurisdictionType,
                                                    String strFileRegenerateId,
                                                    String eldCertId)
    {
        // The builder is built once; the file name and lines come from that single result.
        final IEldDataFile eldDataFile = driverDataFileBuilder.build();

        final String fileName = eldDataFile.getEldDataFileName();

        // Generate the data file for export.
        final List<String> eldDataFileLines;
        // US files use the standard lines; every other jurisdiction type uses the Canadian lines.
        if (fileJurisdictionType == IHos.JurisdictionType.US_ERODS)
        {
            eldDataFileLines = eldDataFile.getEldDataFileLines();
        }
        else
        {
            eldDataFileLines = eldDataFile.getCanadianEldDataFileLines();
        }

        // The hash covers exactly the lines returned, which are paired with a new random UUID and
        // the current time as sync time.
        String strMD5 = MD5Utils.computeFileMd5Hash(eldDataFileLines);
        UUID uuid = UUID.randomUUID();
        DTDateTime clLastDatabaseSyncTimeInUtc = DTDateTime.now();

        return (new EldDataFileInfo(uuid,
                clLastDatabaseSyncTimeInUtc,
                DeviceSession.getInstance().getCompanyId(),
                strDriverLogID,
                strPasscode,
                eldRegId,
                eldId,
                strFileComment,
                fileName,
                eldDataFileLines,
                strMD5,
                jurisdictionID,
                fileCounter, fileCount,
                fileJurisdictionType,
                strFileRegenerateId,
                eldCertId));
    }

    /**
     * Builds the CMV map from the vehicles used by the driver and the vehicle ids of the exported entries.
     * An empty CMV is added when an entry has a bad serial number or a vehicle that could not be resolved.
     */
    private LinkedHashMap<String, ICarrierMotorVehicle> buildCarrierMotorVehicleMap(String loggedInDriverId, List<IEldData> usbDriverLogs, boolean isLastOperatingZoneCanadian, boolean hasFleetIdentifierEmpty)
    {
        // collect the vehiclesUsed info
        final Map<String, String> vehicleList = mSessionCacheManager.getVehiclesUsed(loggedInDriverId);

        // Collect the valid vins.
        final LinkedHashMap<String, ICarrierMotorVehicle> biMap = new LinkedHashMap<>();

        // Vehicles-used entries with both an id and a VIN come first, in the cache's order;
        // incomplete ones are logged and skipped.
        for (Map.Entry<String, String> entry : vehicleList.entrySet())
        {
            // only entries with both vehicle id and VIN are valid
            String entryKey = entry.getKey();
            String entryValue = entry.getValue();

            if (StringUtils.hasContent(entryKey) && StringUtils.hasContent(entryValue))
            {
                biMap.put(entryKey, new CarrierMotorVehicle(entryKey, entryValue));
                continue;
            }

            Logger.get().w(LOG_TAG, String.format("Skipping invalid vehicle entry - ID: %s, VIN: %s", entryKey, entryValue));
        }

        for (IEldData logEntry : usbDriverLogs)
        {
            // Set the vehicle info for export.
            String usbDriverlogVehicleId = logEntry.getEldVehicleId();

            // if the vehicle id is set and not in the map, add it
            if (StringUtils.hasContent(usbDriverlogVehicleId) && !biMap.containsKey(usbDriverlogVehicleId))
            {
                // An id found only in exported entries is added with its fleet tractor's VIN. With
                // no tractor, the empty record is flagged, except for login/logout data while the
                // last zone is Canadian.
                Tractor tractor = mFleet.getTractorByVehicleId(usbDriverlogVehicleId);

                if (tractor != null)
                {
                    biMap.put(usbDriverlogVehicleId, new CarrierMotorVehicle(usbDriverlogVehicleId, tractor.getVin()));
                }
                else
                {
                    // in the Canadian operating zone, login/logout entries do not need a known tractor
                    if (!isLastOperatingZoneCanadian || !(logEntry instanceof IEldLoginLogoutData))
                    {
                        hasFleetIdentifierEmpty = true;
                    }
                }
            }
        }

        // One empty CMV record under the "" key, whether flagged by a bad serial number or by an
        // unresolved vehicle.
        if (hasFleetIdentifierEmpty)
        {
            biMap.put("", new CarrierMotorVehicle("", ""));
        }

        return biMap;
    }

    /**
     * Centralized method to resolve and set carrier information on the builder.
     * Handles multi-authority mode and fallback logic for all data file segments.
     */
    private void resolveAndSetCarrierInformation(DTDateTime currentDayEndTimeInUTC, IEldDataFileBuilder driverDataFileBuilder, CarrierSetterType setterType, HOSModule hosModule, IDriverHistory driverHistory, Integer ruleHours)
    {
        // Multi-authority disabled: Use existing single-authority logic
        if (!hosModule.isMultiAuthorityEnabled())
        {
            // Without multi-authority the module and history values are used.
            Logger.get().d(LOG_TAG, "resolveAndSetCarrierInformation: Multi-authority disabled, using default behavior");
            setCarrierOnBuilder(driverDataFileBuilder, setterType, hosModule, null, driverHistory, ruleHours);
            return;
        }

        // Multi-authority enabled: Get current assigned carrier for given date
        Logger.get().d(LOG_TAG, "Multi-authority enabled, searching for active carrier");
        // With multi-authority, the carrier change entry in force at the day end picks a carrier
        // record valid on that date; a missing entry or record falls back to the same values as
        // single-authority mode.
        final IDriverCarrierChangeEntry carrierChangeEntry = mDriverLog.getCurrentAssignedCarrier(currentDayEndTimeInUTC);
        if (carrierChangeEntry != null)
        {
            final Carrier carrier = CarrierDatabaseHelper.getInstance().getCarrierByDate(carrierChangeEntry.getCarrierIdentity().toString(), currentDayEndTimeInUTC);
            if (carrier != null)
            {
                // Use selected carrier
                setCarrierOnBuilder(driverDataFileBuilder, setterType, hosModule, carrier, driverHistory, ruleHours);
            }
            else
            {
                Logger.get().w(LOG_TAG, "resolveAndSetCarrierInformation: Failed to resolve carrier from change entry, using fallback");
                setCarrierOnBuilder(driverDataFileBuilder, setterType, hosModule, null, driverHistory, ruleHours);
            }
        }
        else
        {
            // No change entry: Fall back to the default carrier
            Logger.get().w(LOG_TAG, "resolveAndSetCarrierInformation: No carrier change entry found, using fallback");
            setCarrierOnBuilder(driverDataFileBuilder, setterType, hosModule, null, driverHistory, ruleHours);
        }
    }

    /**
     * Sets carrier information on the builder based on the setter type.
     */
    private void setCarrierOnBuilder(IEldDataFileBuilder driverDataFileBuilder, CarrierSetterType setterType, HOSModule hosModule,
                                     Carrier carrier, IDriverHistory driverHistory, Integer ruleHours)
    {
        // The US header gets the carrier's DOT number and name, or the module's. Both Canadian
        // kinds take the fleet address from history; with a carrier record they use its Canada
        // registration number, name and formatted address, otherwise the module's DOT number with
        // the name and address from history. Null history gives empty strings; null rule hours
        // give DEFAULT_CYCLE.
        switch (setterType)
        {
            case US_HEADER:
                if (carrier != null)
                {
                    driverDataFileBuilder.setCarrier(carrier.getUsDOTNumber(), carrier.getCarrierName());
                }
                else
                {
                    driverDataFileBuilder.setCarrier(hosModule.getDotNumber(), hosModule.getCarrierName());
                }
                break;

            case CANADIAN_HEADER:
            case CANADIAN_EXTENDED:
                String fleetAddressValue = (driverHistory != null) ? driverHistory.getFleetAddress() : "";
                String carrierNameValue = (driverHistory != null) ? driverHistory.getCarrier() : "";
                String carrierAddressValue = (driverHistory != null) ? driverHistory.getCarrierAddress() : "";
                int hours = (ruleHours != null) ? ruleHours : DEFAULT_CYCLE;

                if (carrier != null)
                {
                    driverDataFileBuilder.setCanadianCarrier(carrier.getCanadaRegNumber(),
                                                          carrier.getCarrierName(),
                                                          fleetAddressValue,
                                                          formatCarrierAddress(carrier),
                                                          hours);
                }
                else
                {
                    driverDataFileBuilder.setCanadianCarrier(hosModule.getDotNumber(),
                                                          carrierNameValue,
                                                          fleetAddressValue,
                                                          carrierAddressValue,
                                                          hours);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Formats a carrier entity's address components into a single address string.
     */
    private String formatCarrierAddress(Carrier carrier)
    {
        // A null carrier gives an empty address; otherwise street, city, state and zip are
        // combined by StringUtils.formatAddress.
        if (carrier == null)
        {
            return "";
        }

        return StringUtils.formatAddress(carrier.getStreetAddress(),
                                         carrier.getCity(),
                                         carrier.getState(),
                                         carrier.getZip());
    }
}
