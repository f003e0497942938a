/*
 * Builds a one-day summary of a driver's log: tractors and trailers used, shipping references,
 * distance driven, odometer and engine-hour ranges, yard move and personal conveyance miles,
 * location, and diagnostic and malfunction indicators. calculate resets the state, then
 * parseEvents replays the day's driver log entries in time order through one handler per event
 * type, and calcFinalize adds the live odometer reading, the current location and distance-fix
 * values. The handlers share mutable fields that model an open distance session (opened by
 * pre-trip inspections, incoming vehicle associations or start-of-day remarks) and an open ELD
 * trip (login/logout), so results depend on entries arriving in order. The getters report the
 * outcome of the last calculate call, and getDailyHOSRulesResults separately runs the rules engine
 * for a day.
 */
package com.pelrarel.ignition.application.hos.graphiclog.logic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDistanceFixDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.expand.IStartOfDayDevRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.dvir.util.TrailerListProcessor;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.SynchronizeHosCalculationWorker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.task.UdpDiagnosticRecord;
import com.pelrarel.ignition.service.task.UdpDiagnosticRecordFile;
import com.pelrarel.ignition.service.task.UdpDiagnosticRecordHolder;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Handlers are private and are called only from parseEvents and from addStartOfDayRemark, which
 * feeds synthetic entries back through the inspection, association and ELD login/logout handlers.
 */
public class DaySummary
{
    private static final String LOG_TAG = DaySummary.class.getSimpleName();
    /**
     * Joins successive values of one shipping field, so manifests "A" then "B" read "A; B".
     */
    private static final String DISPLAY_SEPARATOR = "; ";
    private String mManifest;
    private String mRouteNo;
    private String mShipper;
    private String mLoadId;
    private String mVehicleId;
    /**
     * Tractors for the day, keyed by serial number: starting events add a tractor, and ending
     * events dated before the day remove it; rebuilt by calcPrepare.
     */
    private DaySummaryVehicles mTractors;
    /**
     * Trailer names, filled at the end of parseEvents from TrailerListProcessor rather than from
     * individual events.
     */
    private DaySummaryVehicles mTrailers;
    /**
     * Engine-hour trips closed within the day, one per matching login/logout pair; replaced by
     * calcPrepare and handed out directly by getTripDetails.
     */
    private List<SummaryTripDetail> mTripDetails = new ArrayList<>();
    /**
     * Odometer segments for the day; a detail may be appended when a session opens, replaced by
     * openEldSession, or appended when a session closes.
     */
    private List<SummaryDistanceDetail> mDistanceDetails = new ArrayList<>();
    /**
     * Engine hours at the start of the current trip; after each trip closes it takes that trip's
     * end reading, so the next trip continues from it.
     */
    private double mStartEngineHours;
    /**
     * Engine hours supplied to calculate; zeroed by calcFinalize unless checkFinalEngineHours
     * accepts them.
     */
    private double mFinalEngineHours;
    /**
     * Engine hours at the last same-day ELD login; checkFinalEngineHours compares the final
     * reading with it.
     */
    private double mLastEngineHours;
    /**
     * Vehicle serial number of the most recent trip start; a trip end produces a detail only when
     * its serial matches.
     */
    private long mLastTripSerialNumber;
    /**
     * Odometer at which the current segment started; each closed segment's end reading becomes the
     * next segment's start.
     */
    private double mStartOdometerInMiles;
    private long mFinalOdometerSerialNumber;
    private long mFinalEngineHourSerialNumber;
    /**
     * Odometer supplied to calculate; addFinalOdometer adds the distance from mLastOdometerInMiles
     * up to it while a session is still open.
     */
    private double mFinalOdometerInMiles;
    /**
     * Last odometer reading already counted into mDistanceInMiles. Each increment adds the new
     * reading minus this value and then moves it forward, so miles counted by a duty status are
     * not counted again when the session closes.
     */
    private double mLastOdometerInMiles;
    /**
     * Vehicle serial number of the open distance session; closing events and the final odometer
     * count distance only when their serial matches it.
     */
    private long mLastDistanceSerialNumber;
    /**
     * Running distance for the day, built from odometer increments and then replaced or topped up
     * by distance-fix values in calcFinalize.
     */
    private double mDistanceInMiles;
    /**
     * Serial number and ELD vehicle id of the current ELD login; both are cleared on logout and
     * used to label distance details of the same vehicle.
     */
    private long mEldSessionSerialNumber;
    private String mEldSessionVehicleId;
    /**
     * Position in mDistanceDetails of the detail created when the current distance session opened,
     * or -1 when no session is open.
     */
    private int mOpenDistanceDetailIndex = -1;
    /**
     * ELD vehicle id bound to the open distance session; when set, it takes precedence over
     * mVehicleId for that session's details.
     */
    private String mDistanceSessionVehicleId;
    /**
     * Yard move and personal conveyance miles covered while the current session is open; added to
     * the detail written when the session closes.
     */
    private double mOpenSessionExcludedDistanceInMiles;
    /**
     * Local time of the open ELD trip; null means no trip is open.
     */
    private DTDateTime mLastTripStart;
    /**
     * Local time at which the current distance session opened; many handlers treat a non-null
     * value as an open session.
     */
    private DTDateTime mLastDistanceStart;
    /**
     * Set true when an ELD login starts a trip and false when an inspection or incoming
     * association starts a distance session; copied into each new detail.
     */
    private boolean mIsEldVehicle;
    /**
     * Passed to the vehicle resolver when parseEvents creates it.
     */
    private String mHeaderBuildId;
    /**
     * Odometer at the start of a drive segment counted while no distance session is open; 0 means
     * no segment is open.
     */
    private double mUvaDriveSegmentOdometerStart;

    /**
     * True between a begin and its end; further begins are ignored until the end arrives.
     */
    private boolean mFoundYardMoveBegin;
    private boolean mFoundPersonalConveyanceBegin;

    /**
     * Odometer at the pending yard move begin, clamped to zero or more.
     */
    private double mLastYardMoveStartOdometerInMiles;
    private double mLastPersonalConveyanceStartOdometerInMiles = 0;
    /**
     * Totals reported by getYmDistanceInMiles and getPcDistanceInMiles.
     */
    private double mYardMoveDistanceInMiles;
    private double mPersonalConveyanceDistanceInMiles;
    /**
     * Sum of the day's add-type distance-fix values, each truncated to whole miles.
     */
    private double mDistanceFixAddInMiles;
    /**
     * Last set-type distance-fix value of the day; a non-zero value replaces the computed distance
     * in calcFinalize.
     */
    private double mDistanceFixSetInMiles;
    /**
     * Latest non-empty location from duty statuses or start-of-day remarks, overwritten in
     * calcFinalize by the city nearest the current GPS fix when the summarised day is the current
     * one.
     */
    private String mLocation = "";

    /**
     * Diagnostic and malfunction flags and the one-character code from the last reported code, set
     * by calculateDiagnosticMalfunctionCodes.
     */
    private boolean mDiagnostic = false;
    private String mDiagnosticCode = "";
    private boolean mMalfunction = false;
    private String mMalfunctionCode = "";
    /**
     * Null until parseEvents finds the driver log; then true only when one of the day's
     * diagnostic/malfunction entries has event code 3.
     */
    private Boolean mUnidentifiedDriverRecord = null;

    // If this flag is on, just eat odometer logs.
    private boolean mIsInHosExempt = false;
    /**
     * Window in seconds after the day end in which a start-of-company-day remark still counts for
     * this day.
     */
    public static final long ONE_MINUTE = 60L;

    private final Fleet mFleet = Fleet.getInstance();
    private final IPortableIoC mContainer = Container.getInstance();
    /**
     * Services resolved once from the shared container when the object is created.
     */
    private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
    private final IDriverLogEntryFactory mDriverLogEntryFactory = mContainer.resolve(IDriverLogEntryFactory.class);
    private final DiagnosticMalfunctionHeaderCalculator mDiagnosticMalfunctionHeaderCalculator =
            mContainer.resolve(DiagnosticMalfunctionHeaderCalculator.class);
    /**
     * Which event kind currently drives tractors and distance; set per calculation in parseEvents
     * and switched by ELD login/logout.
     */
    private ProcessingDataSource mDataSource;
    /**
     * True when a vehicle association exists at or before the day end; then missing logouts and
     * start-of-day remarks are turned into associations instead of inspections.
     */
    private boolean mUseVehicleAssociationForProcessing = false;
    /**
     * Day start hour given to calculate, used for every same-day comparison in the handlers.
     */
    private int mDayStartHour;

    /**
     * Looks up vehicle metadata for each detail; created in parseEvents and logged in calculate's
     * finally block.
     */
    private SummaryVehicleResolver mVehicleResolver;

    /**
     * Inspection handlers act only under Inspection. An ELD login switches to EldLoginLogout, and
     * its logout switches back to VehicleAssociation or Inspection depending on
     * mUseVehicleAssociationForProcessing.
     */
    private enum ProcessingDataSource
    {
        Inspection,
        VehicleAssociation,
        EldLoginLogout
    }

    /**
     * Snapshot of one ELD trip: engine hours at login and logout plus the resolved vehicle's
     * metadata, copied at construction.
     */
    public static class SummaryTripDetail
    {
        private final double mStartEngineHours;
        private final double mEndEngineHours;
        private final String mVehicleName;
        private final String mVehiclePlate;
        private final String mVehicleVin;
        private final String mVehicleId;
        private final long mVehicleSerialNumber;
        private final boolean mIsVehicleVinValid;
        private final String mVehicleResolutionId;
        private final boolean mIsEldVehicle;

        public double getStartEngineHours()
        {
            return mStartEngineHours;
        }

        public double getEndEngineHours()
        {
            return mEndEngineHours;
        }

        public String getVehicleName()
        {
            return mVehicleName;
        }

        public String getVehiclePlate()
        {
            return mVehiclePlate;
        }

        public String getVehicleVin()
        {
            return mVehicleVin;
        }

        public String getVehicleId()
        {
            return mVehicleId;
        }

        public long getVehicleSerialNumber()
        {
            return mVehicleSerialNumber;
        }

        public boolean isVehicleVinValid()
        {
            return mIsVehicleVinValid;
        }

        public String getVehicleResolutionId()
        {
            return mVehicleResolutionId;
        }

        public boolean isEldVehicle()
        {
            return mIsEldVehicle;
        }

        /**
         * Copies each metadata value so the detail keeps no reference to the metadata object;
         * isEldVehicle reflects the summary's state at the time the detail is built.
         */
        SummaryTripDetail(double startEngineHours, double endEngineHours, boolean isEldVehicle, SummaryVehicleMetadata vehicleMetadata)
        {
            mStartEngineHours = startEngineHours;
            mEndEngineHours = endEngineHours;
            mVehicleName = vehicleMetadata.getName();
            mVehiclePlate = vehicleMetadata.getPlate();
            mVehicleVin = vehicleMetadata.getVin();
            mVehicleId = vehicleMetadata.getRequestedVehicleId();
            mVehicleSerialNumber = vehicleMetadata.getSerialNumber();
            mIsVehicleVinValid = vehicleMetadata.isVinValid();
            mVehicleResolutionId = vehicleMetadata.getResolutionId();
            mIsEldVehicle = isEldVehicle;
        }
    }

    /**
     * Snapshot of one odometer segment and its vehicle; only the excluded yard move and personal
     * conveyance miles can change after construction.
     */
    public static class SummaryDistanceDetail
    {
        private final double mStartOdometerInMiles;
        private final double mEndOdometerInMiles;
        /**
         * Not final because withSessionExcludedDistance adds the session's excluded miles after
         * the detail is built.
         */
        private double mExcludedDistanceInMiles;
        private final String mVehicleName;
        private final String mVehiclePlate;
        private final String mVehicleVin;
        private final String mVehicleId;
        private final long mVehicleSerialNumber;
        private final boolean mIsVehicleVinValid;
        private final String mVehicleResolutionId;
        private final boolean mIsEldVehicle;
        public double getStartOdometerInMiles()
        {
            return mStartOdometerInMiles;
        }
        public double getEndOdometerInMiles()
        {
            return mEndOdometerInMiles;
        }
        public double getExcludedDistanceInMiles() { return mExcludedDistanceInMiles; }
        /**
         * Accumulates, so two calls add both amounts.
         */
        void addExcludedDistance(double distanceInMiles)
        {
            mExcludedDistanceInMiles += distanceInMiles;
        }
        public String getVehicleName()
        {
            return mVehicleName;
        }
        public String getVehiclePlate()
        {
            return mVehiclePlate;
        }
        public String getVehicleVin()
        {
            return mVehicleVin;
        }
        public String getVehicleId()
        {
            return mVehicleId;
        }
        public long getVehicleSerialNumber()
        {
            return mVehicleSerialNumber;
        }

        public boolean isVehicleVinValid()
        {
            return mIsVehicleVinValid;
        }

        public String getVehicleResolutionId()
        {
            return mVehicleResolutionId;
        }

        public boolean isEldVehicle()
        {
            return mIsEldVehicle;
        }

        SummaryDistanceDetail(double startOdometerInMiles, double endOdometerInMiles, boolean isEldVehicle, SummaryVehicleMetadata vehicleMetadata)
        {
            mStartOdometerInMiles = startOdometerInMiles;
            mEndOdometerInMiles = endOdometerInMiles;
            mVehicleName = vehicleMetadata.getName();
            mVehiclePlate = vehicleMetadata.getPlate();
            mVehicleVin = vehicleMetadata.getVin();
            mVehicleId = vehicleMetadata.getRequestedVehicleId();
            mVehicleSerialNumber = vehicleMetadata.getSerialNumber();
            mIsVehicleVinValid = vehicleMetadata.isVinValid();
            mVehicleResolutionId = vehicleMetadata.getResolutionId();
            mIsEldVehicle = isEldVehicle;
        }
    }

    /**
     * Affects only calculate calls made after it, because parseEvents hands the value to a newly
     * created resolver.
     */
    public void setHeaderBuildId(String headerBuildId)
    {
        mHeaderBuildId = headerBuildId;
    }

    /**
     * Summarises the day containing date for driverId. The final odometer and engine hours belong
     * to the vehicle with unitSerialNumber and are kept only if they continue the day's last
     * session on that vehicle. Exceptions are logged and not rethrown, so the fields hold whatever
     * processing reached.
     */
    public void calculate(String driverId, @NonNull DTDateTime date, double endOdometerInMiles, double endEngineHours, long unitSerialNumber, int dayStartHour)
    {
        mDayStartHour = dayStartHour;
        // today is the local start of the summarised day at dayStartHour; all handlers compare
        // event dates against it.
        DTDateTime today = date.getDayStart(dayStartHour);

        // Must come before the four assignments below because it zeroes the final readings.
        calcPrepare();
        mFinalOdometerInMiles = endOdometerInMiles;
        mFinalEngineHours = endEngineHours;
        mFinalOdometerSerialNumber = unitSerialNumber;
        mFinalEngineHourSerialNumber = unitSerialNumber;
        // Both validity flags start false and only calcFinalize sets them, so an exception in
        // parseEvents leaves them false.
        mFinalOdometerValid = false;
        mFinalEngineHoursValid = false;
        // Cleared so the finally block logs only a resolver created by this call.
        mVehicleResolver = null;

        try
        {
            parseEvents(today, driverId);
            calcFinalize(today);

        }
        catch (Exception e)
        {
            // When parseEvents throws, calcFinalize is skipped.
            Logger.get().w(LOG_TAG, "calculate(): Exception", e);
        }
        finally
        {
            if (mVehicleResolver != null)
            {
                // Runs even after an exception.
                mVehicleResolver.logSummary();
            }
        }
    }

    /**
     * Replays the driver's log for the day into the summary fields. The setup runs in a fixed
     * order: data source and HOS exemption are set first, missing logouts are written before the
     * day's entries are fetched, and diagnostic codes are computed before replay. Entries are then
     * dispatched by event type in list order, followed by a late start-of-day remark and trailer
     * names.
     */
    private void parseEvents(@NonNull DTDateTime today, String driverId)
    {
        IDriverLog driverLog = mDriverLogManager.getLog(driverId);
        // Without a log the calcPrepare defaults stay, mUnidentifiedDriverRecord stays null, and
        // calcFinalize still runs.
        if (driverLog == null)
            return;
        // Day bounds converted with DTUtils.fromLocal; the end is the next day's start at the same
        // hour.
        DTDateTime startTime = DTUtils.fromLocal(today);
        DTDateTime endTime = DTUtils.fromLocal(today.getDateOffsetByDays(1));
        // The resolver is scoped to the same bounds; every resolveVehicleFrom call below depends
        // on it.
        mVehicleResolver = new SummaryVehicleResolver(new FleetVehicleSource(driverId), startTime, endTime);

        mVehicleResolver.setHeaderBuildId(mHeaderBuildId);
        mVehicleResolver.setDriverId(driverId);
        IDriverLog resolutionDriverLog = mDriverLogManager.getDriverLog();
        // The role is primary when driverId is the manager's current log driver, coDriver
        // otherwise, and unknown when either is missing.
        if (resolutionDriverLog != null && driverId != null)
            mVehicleResolver.setDriverRole(driverId.equals(resolutionDriverLog.getDriverId()) ? "primary" : "coDriver");
        else
            mVehicleResolver.setDriverRole("unknown");

        // 62: vehicle association
        IVehicleAssociationDriverLogEntry lastVehicleAssociation = (IVehicleAssociationDriverLogEntry)driverLog.getLastDriverLogEntryBeforeCertainTimeInclusive(
                62,
                endTime);
        // A single vehicle association at or before the day end switches the whole calculation to
        // association-driven distance; otherwise inspections drive it.
        mDataSource = ProcessingDataSource.Inspection;
        mUseVehicleAssociationForProcessing = false;
        if (lastVehicleAssociation != null)
        {
            mDataSource = ProcessingDataSource.VehicleAssociation;
            mUseVehicleAssociationForProcessing = true;
        }
        // The exemption state at the day start comes from the last type-12 remark before it;
        // type-12 remarks inside the day update it as they are replayed.
        IRemarkDriverLogEntry lastRuleException = driverLog.getLastRemarkBeforeCertainTime(12, startTime);
        mIsInHosExempt = lastRuleException != null && lastRuleException.getRemarkSubType() == 120;
        mUnidentifiedDriverRecord = false;
        // The driver log's own day start hour, which may differ from the dayStartHour passed to
        // calculate, defines the day-end time used for diagnostics.
        int logDayStartHour = driverLog.getDayStartHour();
        DTDateTime today2359 = DTUtils.fromLocal(today.getDayEnd(logDayStartHour));
        // 53: diagnostic/malfunction
        List<IDiagnosticMalfunctionDriverLogEntry> diagnosticMalfunctionEntries = driverLog.getDiagnosticMalfunctionDriverLogEntries(
                53, startTime, today2359);
        // Stops at the first entry with event code 3.
        if (!diagnosticMalfunctionEntries.isEmpty())
        {
            for (IDiagnosticMalfunctionDriverLogEntry entry : diagnosticMalfunctionEntries)
            {
                if (entry.getEventCode() == 3) {
                    mUnidentifiedDriverRecord = true;
                    break;
                }
            }
        }

        // Runs after mUseVehicleAssociationForProcessing is set, because the synthetic entries it
        // writes depend on that flag, and before the day's entries are queried, so anything it
        // writes is already in the log when the query runs.
        checkForMissingEldLogoutEntries(driverLog, startTime);

        List<IDriverLogEntry> hosEntries = driverLog.getHosDaySummaryEntries(startTime, endTime);

        // May append one synthetic diagnostic entry to hosEntries and returns it, or null, for the
        // diagnostic code calculation below.
        IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = addFakeUvaDiagnosticEvents(hosEntries, today2359);
        boolean isCanadianOperatingZone = driverLog.isLastOperatingZoneCanadian();

        // Diagnostic history reaches 14 days back in a Canadian operating zone and 7 days
        // otherwise, counted from the current day start rather than from the summarised day.
        DTDateTime historyTime = DTDateTime.now().getDayStart(logDayStartHour).getDateOffsetByDays(isCanadianOperatingZone ? -14 : -7);
        calculateDiagnosticMalfunctionCodes(today2359, driverId, historyTime, diagnosticMalfunctionDriverLogEntry);

        // The handlers depend on list order: a closing event counts only if it is later than the
        // open session's start.
        for (IDriverLogEntry entry : hosEntries)
        {
            // Handlers receive local time; addEldLoginLogoutEvent and
            // addCoDriverVehicleAssociation also use the entry's raw timestamp.
            DTDateTime timestamp = DTUtils.toLocal(entry.getTimestamp());
            switch (entry.getEventType())
            {
                case 41: // duty status
                    addDutyStatusEvent(today, timestamp, (IDutyStatusDriverLogEntry)entry);
                    break;

                case 68: // yard move
                    addYardMoveEvent(today, timestamp, (IYardMoveDriverLogEntry)entry);
                    break;

                case 49: // personal conveyance
                    addPersonalConveyanceEvent(today, timestamp, (IPersonalConveyanceDriverLogEntry)entry);
                    break;

                case 42: // shipping info
                    addShipperInfoEvent(today, timestamp, (IShipperInfoDriverLogEntry)entry);
                    break;

                case 71: // inspection

                    // Collect source vehicle information used in graphical logs.
                    IInspectionDriverLogEntry inspectionDriverLogEntry = (IInspectionDriverLogEntry)entry;
                    // Inspection type 1 is handled as pre-trip and type 2 as post-trip; other
                    // types are ignored.
                    if (inspectionDriverLogEntry.getInspType() == 1)
                        addPreInspectionEvent(today, timestamp, inspectionDriverLogEntry);
                    else if (inspectionDriverLogEntry.getInspType() == 2)
                        addPostInspectionEvent(today, timestamp, inspectionDriverLogEntry);
                    break;

                case 45: // remark

                    IRemarkDriverLogEntry remarkDriverLogEntry = (IRemarkDriverLogEntry)entry;
                    if (remarkDriverLogEntry.isDevRemark())
                    {
                        // Dev remarks are rewrapped by the factory to test for a
                        // start-of-company-day remark; other dev remarks are dropped.
                        IStartOfDayDevRemarkDriverLogEntry startOfDayRemarkEntry =
                                mDriverLogEntryFactory.createStartOfDayRemarkDriverLogEntry(remarkDriverLogEntry);

                        if (startOfDayRemarkEntry.isStartOfCompanyDayRemark())
                            addStartOfDayRemark(driverLog, today, timestamp, startOfDayRemarkEntry, entry.getSerialNumber());
                    }
                    else if (remarkDriverLogEntry.getRemarkType() == 12)
                    {
                        // Type-12 remarks update the HOS exemption flag for the entries that
                        // follow.
                        addHosExemptEvent(remarkDriverLogEntry);
                    }
                    else if (remarkDriverLogEntry.getRemarkType() == 15)
                    {
                        // Type-15 remarks record a co-driver vehicle association taken from the
                        // remark text.
                        addCoDriverVehicleAssociation(remarkDriverLogEntry, entry.getTimestamp());
                    }
                    break;

                case 44: // distance fix

                    addDistanceFixEvent(today, timestamp, (IDistanceFixDriverLogEntry)entry);
                    break;

                case 64: // ELD login/logout

                    addEldLoginLogoutEvent(today, timestamp, (IEldLoginLogoutDriverLogEntry)entry);
                    break;

                case 62: // vehicle association

                    // Collect source vehicle information used in graphical logs.
                    addVehicleAssociationEvent(today, timestamp, (IVehicleAssociationDriverLogEntry)entry);
                    break;
            }
        }

        // Handle a start-of-company-day remark logged within a minute after the end of the day.
        IDriverLogEntry driverLogEntry = driverLog.getLastDriverLogEntryBeforeCertainTimeInclusive(45, endTime.getDateOffsetBySeconds(ONE_MINUTE));
        // The lookup reaches one minute past the day end, and the strict timestamp test keeps only
        // a remark after the end. A start-of-day remark 30 seconds after the day end is therefore
        // handled as a following-day remark by addStartOfDayRemark.
        if ((driverLogEntry != null) && Objects.requireNonNull(driverLogEntry.getTimestamp()).isGreater(endTime))
        {
            if (driverLogEntry instanceof IRemarkDriverLogEntry)
            {
                IRemarkDriverLogEntry remarkDriverLogEntry = (IRemarkDriverLogEntry)driverLogEntry;
                if (remarkDriverLogEntry.isDevRemark())
                {
                    IStartOfDayDevRemarkDriverLogEntry startOfDayRemarkEntry =
                            mDriverLogEntryFactory.createStartOfDayRemarkDriverLogEntry(remarkDriverLogEntry);

                    if (startOfDayRemarkEntry.isStartOfCompanyDayRemark())
                        addStartOfDayRemark(driverLog, today, DTUtils.toLocal(driverLogEntry.getTimestamp()), startOfDayRemarkEntry, driverLogEntry.getSerialNumber());
                }
            }
        }

        // Resolve and populate trailer names
        TrailerListProcessor trailerProcessor = new TrailerListProcessor(driverLog, startTime, true);
        // Trailer ids come from the processor run over the log from the day start; each is added
        // by name.
        List<String> trailerList = trailerProcessor.getTrailerIds();
        for (String trailerName: trailerList)
        {
            mTrailers.add(trailerName);
        }
    }

    /**
     * Walks ELD login/logout entries from eventTime onward and tracks the vehicle of the open
     * login. When a login for a different vehicle arrives before a logout, it writes the missing
     * closing entries for the earlier vehicle into the driver log, and it stops at the first
     * failure to write them.
     */
    private void checkForMissingEldLogoutEntries(IDriverLog driverLog, DTDateTime eventTime)
    {
        // 64: ELD login/logout events
        List<IDriverLogEntry> loginLogoutEvents = driverLog.getDriverLogEntriesBetweenTimesInclusive(new Integer[]{64}, eventTime, null, -6, false);
        long currentVehicleSerial = 0;
        IEldLoginLogoutDriverLogEntry loginEvent = null;
        for (IDriverLogEntry entry : loginLogoutEvents)
        {
            // Entries without ELD data are skipped.
            if (!(entry instanceof IEldData))
                continue;
            IEldLoginLogoutDriverLogEntry loginLogoutEvent = (IEldLoginLogoutDriverLogEntry)entry;
            switch (loginLogoutEvent.getEventCode())
            {
                case 1: // login
                    // currentVehicleSerial of 0 means no login is open, so this login opens one.
                    if (currentVehicleSerial == 0)
                    {
                        currentVehicleSerial = loginLogoutEvent.getSerialNumber();
                        loginEvent = loginLogoutEvent;
                        continue;
                    }
                    // If we hit another login event before receiving a logout event, ignore it.
                    if (loginLogoutEvent.getSerialNumber() == currentVehicleSerial)
                        continue;
                    // Assume another login event is for a different vehicle and add a missing logout event.
                    Logger.get().d(LOG_TAG,
                            String.format(Locale.US, "checkForMissingEldLogoutEntries(): no ELD logout found for vehicle serial number %1$d",
                                    currentVehicleSerial));
                    // Closes the earlier vehicle between its login and this login. This login is
                    // not recorded as open afterwards, so a logout for it changes nothing and the
                    // next login opens a new session.
                    if (!addMissingEldData(driverLog, currentVehicleSerial, loginEvent.getTimestamp(), loginLogoutEvent.getTimestamp()))
                    {
                        Logger.get().w(LOG_TAG,
                                String.format(Locale.US, "checkForMissingEldLogoutEntries(): could not create missing ELD entries for vehicle serial number %1$d",
                                        currentVehicleSerial));
                        // Returning ends the scan, so later pairs are not checked in this call.
                        return;
                    }
                    currentVehicleSerial = 0;
                    loginEvent = null;
                    break;
                case 2: // logout
                    // A logout with no open login, or for the open vehicle, closes the session; a
                    // logout for another vehicle is ignored.
                    if (currentVehicleSerial == 0 || loginLogoutEvent.getSerialNumber() == currentVehicleSerial)
                    {
                        currentVehicleSerial = 0;
                        loginEvent = null;
                    }
                    break;
            }
        }
    }

    /**
     * Picks the newest UDP diagnostic record whose display window covers the target day. If its
     * status is 1 and it is still inside the summary display range, builds a diagnostic entry
     * stamped at today2359, appends it to hosEntries and returns it. Returns null when there is no
     * record file or no record qualifies.
     */
    private IDiagnosticMalfunctionDriverLogEntry addFakeUvaDiagnosticEvents(List<IDriverLogEntry> hosEntries, DTDateTime today2359)
    {
        UdpDiagnosticRecordHolder udpDiagnosticRecordHolder = mContainer.resolve(UdpDiagnosticRecordHolder.class);
        UdpDiagnosticRecordFile udpDiagnosticRecordFile = udpDiagnosticRecordHolder.get();
        if (udpDiagnosticRecordFile == null)
            return null;

        // Default display window; replaced by the active HOS rule's log display days when the
        // manager has a current log and the rule is found.
        int summaryDisplayDays = 7;

        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (driverLog != null)
        {
            int activeRuleId = driverLog.getLastHosRuleId();
            Config config = mContainer.resolve(Config.class);
            IHosRule rule = config.getHosRules().getRule(activeRuleId);
            if (rule != null)
            {
                summaryDisplayDays = rule.getLogDisplayDays();
            }
        }

        // Without an active driver log, the summarised day's start hour is used.
        int logDayStartHour = driverLog != null ? driverLog.getDayStartHour() : mDayStartHour;
        // today here is the end of the current day, not of the summarised day; it separates the
        // current day from earlier days.
        DTDateTime today = DTDateTime.now().getDayEnd(logDayStartHour);
        UdpDiagnosticRecord targetedUdpDiagnosticRecord = null;

        for (UdpDiagnosticRecord udpDiagnosticRecord : udpDiagnosticRecordFile.getUdpDiagnosticRecords())
        {
            DTDateTime recordTimestamp = udpDiagnosticRecord.getTimestamp();
            DTDateTime recordExpirationTimestamp = recordTimestamp.getDateOffsetByDays(summaryDisplayDays);
            // For a record whose window ends before the current day end, the target moves back one
            // day when the summarised day is the current one or later; otherwise the summarised
            // day end is the target.
            DTDateTime targetedTimestamp = (today2359.isSameCalendarDate(today) || today2359.isGreater(today)) &&
                    recordExpirationTimestamp.isLess(today) ? today2359.getDateOffsetByDays(-1) : today2359;

            // A record qualifies when it is earlier than the target and its window ends at or
            // after it; with a 7-day window, a record on day 1 covers targets up to day 8.
            if (targetedTimestamp.isGreater(recordTimestamp) &&
                    recordExpirationTimestamp.isGreaterEq(targetedTimestamp))
            {
                // Among qualifying records the latest timestamp wins.
                if (targetedUdpDiagnosticRecord == null ||
                        recordTimestamp.isGreater(targetedUdpDiagnosticRecord.getTimestamp()))
                {
                    targetedUdpDiagnosticRecord = udpDiagnosticRecord;
                }
            }
        }

        IDiagnosticMalfunctionDriverLogEntry diagnosticMalfunctionDriverLogEntry = null;
        // just18 is the current day start moved back by the display window.
        DTDateTime just18 = DTDateTime.now().getDayStart(mDayStartHour).getDateOffsetByDays(-summaryDisplayDays);
        if (targetedUdpDiagnosticRecord != null)
        {
            DTDateTime recordExpirationTimestamp = targetedUdpDiagnosticRecord.getTimestamp().getDateOffsetByDays(summaryDisplayDays);
            // Requires status 1 and either a record start on or after just18, or a start before
            // just18 with the window still open after it.
            if (targetedUdpDiagnosticRecord.getStatus() == 1 &&
                    (targetedUdpDiagnosticRecord.getTimestamp().isGreaterEq(just18) ||
                            just18.isGreater(targetedUdpDiagnosticRecord.getTimestamp()) && recordExpirationTimestamp.isGreater(just18)))
            {
                long selectedVehicleSerialNumber = 0;
                // Uses the validated AVL serial number when it exists and is non-negative,
                // otherwise 0.
                if (IgnitionGlobals.getValidatedAvl() != null && IgnitionGlobals.getValidatedAvl().getSerialNoLong() >= 0)
                    selectedVehicleSerialNumber = IgnitionGlobals.getValidatedAvl().getSerialNoLong();
                // Coordinates, state, odometer, engine hours and sequence id come from the record;
                // the time is the summarised day end.
                diagnosticMalfunctionDriverLogEntry = mDriverLogEntryFactory.createUdpDiagnosticDriverLogEntry(
                        today2359,
                        3,
                        targetedUdpDiagnosticRecord.getLatitude(),
                        targetedUdpDiagnosticRecord.getLongitude(),
                        targetedUdpDiagnosticRecord.getStateCode(),
                        selectedVehicleSerialNumber,
                        targetedUdpDiagnosticRecord.getOdometer(),
                        53,
                        0,
                        1,
                        targetedUdpDiagnosticRecord.getEngineHours(),
                        targetedUdpDiagnosticRecord.getSequenceId());

                // Appended after the log's entries, so it comes last in the replay list.
                hosEntries.add(diagnosticMalfunctionDriverLogEntry);
            }
        }

        return diagnosticMalfunctionDriverLogEntry;
    }

    /**
     * Writes closing entries for vehicle serialNumber after its last ELD data between loginTime
     * and currentTime: an association or post-trip inspection one second after that data, then an
     * ELD logout one second later. For data at 10:15:00 they land at 10:15:01 and 10:15:02.
     * Returns false when no entry of that vehicle has both readings.
     */
    private boolean addMissingEldData(IDriverLog driverLog, long serialNumber, DTDateTime loginTime, DTDateTime currentTime)
    {
        List<IDriverLogEntry> eldEntries = driverLog.getEldDataEntries(loginTime, currentTime);
        // Scans newest first, so the first match is the vehicle's last usable reading.
        for (int i = eldEntries.size() - 1; i >= 0; i--)
        {
            IDriverLogEntry entry = eldEntries.get(i);
            long eventSerialNumber = entry.getSerialNumber();
            // Every entry returned here is cast to IEldData.
            IEldData eldData = (IEldData)entry;
            float odometer = eldData.getOdometer();
            float engineHours = eldData.getEngineHours();
            // A reading of -1.0 in either field marks it missing, and such entries are passed
            // over.
            if (eventSerialNumber == serialNumber && odometer != -1.0F && engineHours != -1.0F)
            {
                DTDateTime eventTime = entry.getTimestamp();
                if (eventTime == null)
                    continue;
                // Place the new entries one second after the last ELD data of the vehicle.
                eventTime = eventTime.getDateOffsetBySeconds(1);
                // The entry type follows the data source rule used for the whole summary:
                // association when associations drive distance, inspection otherwise.
                if (mUseVehicleAssociationForProcessing)
                {
                    IVehicleAssociationDriverLogEntry vehicleAssociation = mDriverLogEntryFactory.createVehicleAssociationDriverLogEntry(
                            eventTime,
                            "",
                            odometer,
                            0,
                            0,
                            0,
                            serialNumber);

                    // Add the new entry to the driver log
                    long rawId = driverLog.addDriverLogEntry(vehicleAssociation, 10);
                    Logger.get().d(LOG_TAG,
                            String.format(Locale.US, "addMissingEldData(): created rawId=%1$d vehicle disassociation DLE: %2$s",
                                    rawId,
                                    vehicleAssociation.toString()));
                }
                else
                {
                    IInspectionDriverLogEntry postTripInspection = mDriverLogEntryFactory.createInspectionDriverLogEntry(
                            eventTime,
                            "",
                            0,
                            2,
                            1,
                            "",
                            null,
                            0,
                            0,
                            1,
                            odometer,
                            "",
                            -1,
                            "",
                            "",
                            0,
                            0,
                            serialNumber);

                    // Add the new entry to the driver log
                    long rawId = driverLog.addDriverLogEntry(postTripInspection, 10);
                    Logger.get().d(LOG_TAG,
                            String.format(Locale.US, "addMissingEldData(): created rawId=%1$d post-trip inspection DLE: %2$s",
                                    rawId,
                                    postTripInspection.toString()));
                }

                // One more second so the logout follows the entry above
                eventTime = eventTime.getDateOffsetBySeconds(1);
                IEldLoginLogoutDriverLogEntry eldLoginLogout = mDriverLogEntryFactory.createEldLoginLogoutDriverLogEntry(
                        eventTime,
                        "",
                        odometer,
                        engineHours,
                        2,
                        serialNumber);

                // Add the new entry to the driver log
                long rawId = driverLog.addDriverLogEntry(eldLoginLogout, 10);
                Logger.get().d(LOG_TAG,
                        String.format(Locale.US, "addMissingEldData(): created rawId=%1$d ELD logout DLE: %2$s",
                                rawId,
                                eldLoginLogout.toString()));
                // Returns after the first match, so one set of entries is written per call.
                return true;
            }
        }
        return false;
    }

    /**
     * Resets shipping text, odometer, engine-hour and session state and rebuilds the vehicle and
     * detail collections before each calculation.
     */
    private void calcPrepare()
    {
        mManifest = "";
        mRouteNo = "";
        mShipper = "";
        mLoadId = "";
        mLastDistanceStart = null;
        mLastDistanceSerialNumber = 0L;
        mEldSessionSerialNumber = 0L;
        mEldSessionVehicleId = null;
        mOpenDistanceDetailIndex = -1;
        mDistanceSessionVehicleId = null;
        mOpenSessionExcludedDistanceInMiles = 0.0;
        mDistanceInMiles = 0.0;
        mLastOdometerInMiles = 0.0;
        mFinalOdometerInMiles = 0.0;
        mFinalOdometerSerialNumber = 0L;
        mFinalEngineHourSerialNumber = 0L;
        mStartOdometerInMiles = 0.0;
        mUvaDriveSegmentOdometerStart = 0.0;
        mIsEldVehicle = false;
        mLastTripStart = null;
        mLastTripSerialNumber = 0L;
        mLastEngineHours = 0.0;
        mFinalEngineHours = 0.0;
        mStartEngineHours = 0.0;
        mDistanceFixAddInMiles = 0.0;
        mDistanceFixSetInMiles = 0.0;

        // If construction fails, the previous collections stay in place and the failure is only
        // logged.
        try
        {
            mTractors = new DaySummaryVehicles(true);
            mTrailers = new DaySummaryVehicles(false);
            mTripDetails = new ArrayList<>();
            mDistanceDetails = new ArrayList<SummaryDistanceDetail>();
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "calcPrepare(): Exception", e);
        }
    }

    /**
     * Completes the summary after replay: updates the location from the current GPS fix, adds the
     * final odometer distance, validates both final readings and applies distance-fix values.
     */
    private void calcFinalize(DTDateTime today)
    {
        DTDateTime now = DTUtils.toLocal(DTDateTime.now());
        // Only a summary of the current day uses the live position, and only when the geotag
        // service is initialised; otherwise the parsed location stays.
        if (today.isSameDate(now, mDayStartHour))
        {
            AvlData avl = IgnitionGlobals.getValidatedAvl();
            if (avl != null && avl.hasValidGps())
            {
                IGeoTag geoTag = mContainer.resolve(IGeoTag.class);
                if (geoTag.isInitialized())
                {
                    mLocation = geoTag.getNearestCityAndDistanceByLocation(avl.getLatitude(), avl.getLongitude(), avl.getStateCode()).getLocation(IgnitionGlobals.isLenUnitKm());
                }
            }
        }

        // Check final odometer and engine hours.
        if (!mFoundPersonalConveyanceBegin || !mFoundYardMoveBegin)
        {
            // The final readings are checked unless both a yard move and a personal conveyance are
            // still open; in that case the supplied readings stay as they are with both validity
            // flags false.
            mFinalOdometerValid = addFinalOdometer(today, now);
            if (!mFinalOdometerValid)
            {
                // A rejected final odometer zeroes start, last and final readings, so
                // getStartOdometerInMiles and getEndOdometerInMiles both return 0.
                mLastOdometerInMiles = 0;
                mLastDistanceSerialNumber = 0;
                mFinalOdometerInMiles = 0;
                mFinalOdometerSerialNumber = 0;
                mStartOdometerInMiles = 0;
            }

            // Engine hours follow the same rule: a rejected final reading zeroes the start and
            // final values.
            mFinalEngineHoursValid = checkFinalEngineHours(today, now);
            if (!mFinalEngineHoursValid)
            {
                mLastEngineHours = 0.0;
                mFinalEngineHourSerialNumber = 0;
                mFinalEngineHours = 0.0;
                mStartEngineHours = 0.0;
            }
        }

        // Distance from distance fix
        if (!GenUtils.isSimilar(mDistanceFixSetInMiles, 0))
            mDistanceInMiles = mDistanceFixSetInMiles;

        // The last non-zero set-type value replaces the computed distance first and the add-type
        // sum is applied on top: computed 250, set 300 and add 20 give 320. A set-type value of 0
        // counts as absent.
        if (!GenUtils.isSimilar(mDistanceFixAddInMiles, 0))
            mDistanceInMiles += mDistanceFixAddInMiles;
    }

    /** Called for a pre-trip inspection event */
    private void addPreInspectionEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventLocalTime, @NonNull IInspectionDriverLogEntry logEntry)
    {
        // Opens a distance session for the inspected vehicle when inspections drive the summary
        // and the inspection is later than any open session start. A zero or negative odometer
        // still opens the session but keeps the previous serial, vehicle id and readings.
        try
        {
            if ((logEntry.isVehicle()) && (mDataSource == ProcessingDataSource.Inspection))
            {
                // Add the source vehicle
                long sourceVehicleSN = logEntry.getSerialNumber();
                mTractors.add(sourceVehicleSN);

                // A later pre-trip replaces the open session; an earlier or equal one only adds
                // the tractor.
                if ((mLastDistanceStart == null) || eventLocalTime.isGreater(mLastDistanceStart))
                {
                    mIsEldVehicle = false;
                    mLastDistanceStart = eventLocalTime;
                    mOpenSessionExcludedDistanceInMiles = 0.0;
                    if (logEntry.getOdometer() > 0)
                    {
                        mLastDistanceSerialNumber = sourceVehicleSN;
                        // mVehicleId becomes the fleet tractor name for the serial, or null when
                        // the fleet does not know it; it labels details until an ELD vehicle id is
                        // bound.
                        if (mFleet.getTractor(sourceVehicleSN) != null)
                        {
                            mVehicleId = mFleet.getTractor(sourceVehicleSN).getName();
                        }
                        else
                        {
                            mVehicleId = null;
                        }
                        // A pre-trip before the day only labels the session; the day's start
                        // odometer comes only from a same-day pre-trip, and inspection sessions
                        // carry no engine hours.
                        if (eventLocalTime.isSameDate(today, mDayStartHour))
                        {
                            mStartOdometerInMiles = logEntry.getOdometer();
                            mStartEngineHours = 0;
                            mLastOdometerInMiles = mStartOdometerInMiles;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "addPreInspectionEvent(): Exception", e);
        }
    }

    /**
     * Ends the inspection-driven distance session. A post-trip before the day removes the tractor;
     * otherwise the tractor is added and the segment is recorded if a session is open and the
     * post-trip is later than its start.
     */
    private void addPostInspectionEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventLocalTime, @NonNull IInspectionDriverLogEntry logEntry)
    {
        try
        {
            if (eventLocalTime.isLessDate(today, mDayStartHour))
            {
                if ((logEntry.isVehicle()) && (mDataSource == ProcessingDataSource.Inspection))
                {
                    // An inspection before today removes the vehicle
                    long sourceVehicleSN = logEntry.getSerialNumber();
                    mTractors.remove(sourceVehicleSN);
                }
            }
            else
            {
                if ((logEntry.isVehicle()) && (mDataSource == ProcessingDataSource.Inspection))
                {
                    // Add the source vehicle
                    long sourceVehicleSN = logEntry.getSerialNumber();
                    mTractors.add(sourceVehicleSN);
                    if ((mLastDistanceStart != null) && eventLocalTime.isGreater(mLastDistanceStart))
                    {
                        double startOdometerInMiles = mStartOdometerInMiles;
                        double endOdometerInMiles = logEntry.getOdometer();
                        // Only segments that start no later than the day and end on or after it
                        // are recorded.
                        if (mLastDistanceStart.isLessEqDate(today, mDayStartHour) &&
                            (today.isLessEqDate(eventLocalTime, mDayStartHour)))
                        {
                            // A detail and distance come only from a post-trip for the session's
                            // vehicle; a different vehicle just starts the next segment from its
                            // reading.
                            if (mLastDistanceSerialNumber == sourceVehicleSN)
                            {
                                mDistanceDetails.add(withSessionExcludedDistance(
                                    new SummaryDistanceDetail(startOdometerInMiles, endOdometerInMiles, mIsEldVehicle,
                                        resolveVehicleFromLocal(mVehicleId, sourceVehicleSN, eventLocalTime))));
                                // This condition adds distance only when the end reading is at
                                // or above the last reading.
                                if ((endOdometerInMiles > 0) && (mLastOdometerInMiles > 0) &&
                                    (endOdometerInMiles >= mLastOdometerInMiles) && !mIsInHosExempt)
                                {
                                    // With last reading 1080 and end reading 1120 this adds 40; a
                                    // lower end reading or an active HOS exemption adds nothing.
                                    mDistanceInMiles += (endOdometerInMiles - mLastOdometerInMiles);
                                }
                            }
                            // The end reading becomes the next segment's start and the last
                            // counted reading even when no distance was added.
                            mStartOdometerInMiles = endOdometerInMiles;
                            mLastOdometerInMiles = endOdometerInMiles;
                            mLastDistanceSerialNumber = sourceVehicleSN;
                            if (mFleet.getTractor(sourceVehicleSN) != null)
                            {
                                mVehicleId = mFleet.getTractor(sourceVehicleSN).getName();
                            }
                            else
                            {
                                mVehicleId = null;
                            }
                        }
                    }
                    // The session closes whether or not anything was recorded.
                    mLastDistanceStart = null;
                    mOpenSessionExcludedDistanceInMiles = 0.0;
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "addPostInspectionEvent(): Exception", e);
        }
    }

    /**
     * Starts an ELD trip: adds the tractor and, if this login is later than any open trip, makes
     * it the open trip and marks the summary as ELD.
     */
    private void addTripStartData(long targetVehicleSN, @NonNull DTDateTime today, @NonNull DTDateTime eventLocalTime, double startEngineHours)
    {
        mTractors.add(targetVehicleSN);
        if ((mLastTripStart == null) || eventLocalTime.isGreater(mLastTripStart))
        {
            mLastTripStart = eventLocalTime;
            mIsEldVehicle = true;
            mLastTripSerialNumber = targetVehicleSN;

            // Engine hours from a login before the day are not taken, so mStartEngineHours keeps
            // its previous value for a trip carried into the day.
            if (eventLocalTime.isSameDate(today, mDayStartHour))
            {
                mStartEngineHours = startEngineHours;
                mLastEngineHours = startEngineHours;
            }
        }
    }

    /**
     * Ends the open ELD trip. A logout before the day removes the tractor; otherwise a detail is
     * recorded when the trip spans the day and the logout is for the trip's vehicle. Login at
     * 1200.5 and logout at 1208.0 engine hours give a 1200.5–1208.0 detail, and 1208.0 becomes the
     * next start.
     */
    private void addTripEndData(long sourceVehicleSN, String vehicleId, @NonNull DTDateTime today, @NonNull DTDateTime eventLocalTime, double endEngineHours, @NonNull DTDateTime eventUtcTime)
    {
        if (eventLocalTime.isLessDate(today, mDayStartHour))
        {
            mTractors.remove(sourceVehicleSN);
        }
        else
        {
            mTractors.add(sourceVehicleSN);
            if ((mLastTripStart != null) && eventLocalTime.isGreater(mLastTripStart))
            {
                double startEngineHours = mStartEngineHours;
                if (mLastTripStart.isLessEqDate(today, mDayStartHour) &&
                    (today.isLessEqDate(eventLocalTime, mDayStartHour)))
                {
                    if (mLastTripSerialNumber == sourceVehicleSN)
                    {
                        mTripDetails.add(new SummaryTripDetail(startEngineHours, endEngineHours, mIsEldVehicle,
                                resolveVehicleFromUtc(vehicleId, sourceVehicleSN, eventUtcTime)));
                    }
                    // Also runs for a different vehicle, so the next trip starts from this
                    // logout's reading.
                    mStartEngineHours = endEngineHours;
                    mLastTripSerialNumber = sourceVehicleSN;
                }
            }
            // Cleared whenever the logout is on or after the day, whether or not a detail was
            // made.
            mLastTripStart = null;
        }
    }

    /**
     * Opens an association-driven distance session for the incoming vehicle if it is later than
     * any open session. A same-day association sets the start readings, and an opening detail runs
     * from the current start odometer to this reading, which is zero-length for a same-day
     * association.
     */
    private void addDistanceStartData(long newVehicleSN, @NonNull DTDateTime today, @NonNull DTDateTime eventLocalTime, double startOdometerInMiles)
    {
            if ((mLastDistanceStart == null) || eventLocalTime.isGreater(mLastDistanceStart))
            {
                mLastDistanceStart = eventLocalTime;
                mIsEldVehicle = false;
                mLastDistanceSerialNumber = newVehicleSN;
                if (mFleet.getTractor(newVehicleSN) != null)
                {
                    mVehicleId = mFleet.getTractor(newVehicleSN).getName();
                }
                else
                {
                    mVehicleId = null;
                }
                if (eventLocalTime.isSameDate(today, mDayStartHour))
                {
                    mStartOdometerInMiles = startOdometerInMiles;
                    mLastOdometerInMiles = startOdometerInMiles;
                }
                // openDistanceSession runs while the argument is evaluated, before add, so the
                // index it stores is the position this detail takes.
                mDistanceDetails.add(new SummaryDistanceDetail(mStartOdometerInMiles, startOdometerInMiles, mIsEldVehicle,
                        resolveVehicleFromLocal(openDistanceSession(newVehicleSN), newVehicleSN, eventLocalTime)));
            }
    }

    /**
     * Closes the association-driven session for the outgoing vehicle when the event is on or after
     * the day. If the session started no later than the day and the vehicle matches, it appends
     * the closing detail with its excluded miles and adds the remaining increment to the day's
     * distance.
     */
    private void addDistanceEndData(long sourceVehicleSN, @NonNull DTDateTime today, @NonNull DTDateTime eventLocalTime,
        double endOdometerInMiles)
    {
        if (eventLocalTime.isGreaterEqDate(today, mDayStartHour))
        {
            if ((mLastDistanceStart != null) && eventLocalTime.isGreater(mLastDistanceStart))
            {
                double startOdometerInMiles = mStartOdometerInMiles;
                if (mLastDistanceStart.isLessEqDate(today, mDayStartHour) &&
                    (today.isLessEqDate(eventLocalTime, mDayStartHour)))
                {
                    if (mLastDistanceSerialNumber == sourceVehicleSN)
                    {
                        // A negative start reading produces no detail.
                        if (startOdometerInMiles >= 0.0)
                        {
                            // The ELD vehicle id bound to the session is preferred over the fleet
                            // name.
                            String detailVehicleId = mDistanceSessionVehicleId != null ? mDistanceSessionVehicleId : mVehicleId;
                            mDistanceDetails.add(withSessionExcludedDistance(
                                new SummaryDistanceDetail(startOdometerInMiles, endOdometerInMiles, mIsEldVehicle,
                                    resolveVehicleFromLocal(detailVehicleId, sourceVehicleSN, eventLocalTime))));
                        }

                        // This adds distance only when the end reading is at or above the last
                        // reading.
                        if ((endOdometerInMiles > 0) && (mLastOdometerInMiles > 0) &&
                            (endOdometerInMiles >= mLastOdometerInMiles) && !mIsInHosExempt)
                        {
                            mDistanceInMiles += (endOdometerInMiles - mLastOdometerInMiles);
                        }
                    }
                    // The end reading becomes the baseline for the next segment whatever vehicle
                    // it belongs to.
                    mStartOdometerInMiles = endOdometerInMiles;
                    mLastOdometerInMiles = endOdometerInMiles;
                    mLastDistanceSerialNumber = sourceVehicleSN;
                    if (mFleet.getTractor(sourceVehicleSN) != null)
                    {
                        mVehicleId = mFleet.getTractor(sourceVehicleSN).getName();
                    }
                    else
                    {
                        mVehicleId = null;
                    }
                }
            }
            // Session start and session binding are cleared together; events before the day leave
            // the session open.
            mLastDistanceStart = null;
            closeDistanceSession();
        }
    }

    /**
     * Marks the next detail index as the open session's detail, clears its excluded miles, and
     * binds the ELD vehicle id when an ELD session is open for the same serial. Returns the id to
     * label the opening detail with: the bound ELD id if any, else mVehicleId.
     */
    private String openDistanceSession(long sourceVehicleSN)
    {
        mOpenDistanceDetailIndex = mDistanceDetails.size();
        mOpenSessionExcludedDistanceInMiles = 0.0;
        mDistanceSessionVehicleId = mEldSessionVehicleId != null
            && mEldSessionSerialNumber == sourceVehicleSN
            ? mEldSessionVehicleId : null;
        return mDistanceSessionVehicleId != null ? mDistanceSessionVehicleId : mVehicleId;
    }

    private void closeDistanceSession()
    {
        mOpenDistanceDetailIndex = -1;
        mDistanceSessionVehicleId = null;
        mOpenSessionExcludedDistanceInMiles = 0.0;
    }

    /**
     * Records the ELD session; an empty vehicle id is ignored and leaves any earlier session in
     * place. If an unbound distance session is open for the same vehicle, the session is bound to
     * this id and its opening detail is rebuilt with the resolved vehicle, unless the id already
     * matches ignoring case.
     */
    private void openEldSession(long unitSN, String vehicleId)
    {
        if (StringUtils.isEmpty(vehicleId))
        {
            return;
        }

        mEldSessionSerialNumber = unitSN;
        mEldSessionVehicleId = vehicleId;
        if (mDistanceSessionVehicleId == null &&
            mOpenDistanceDetailIndex >= 0 &&
            mOpenDistanceDetailIndex < mDistanceDetails.size() &&
            mLastDistanceStart != null &&
            mLastDistanceSerialNumber == unitSN)
        {
            mDistanceSessionVehicleId = vehicleId;
            SummaryDistanceDetail openDetail = mDistanceDetails.get(mOpenDistanceDetailIndex);
            if (vehicleId.equalsIgnoreCase(openDetail.getVehicleId()))
            {
                return;
            }

            // Details are immutable apart from excluded miles, so a new detail is built from the
            // old readings and set at the same index.
            SummaryDistanceDetail updatedDetail = new SummaryDistanceDetail(
                openDetail.getStartOdometerInMiles(),
                openDetail.getEndOdometerInMiles(),
                openDetail.isEldVehicle(),
                resolveVehicleFromLocal(vehicleId, unitSN, mLastDistanceStart));
            mDistanceDetails.set(mOpenDistanceDetailIndex, updatedDetail);
        }
    }

    /**
     * Called on logout; a distance session keeps any id already bound to it.
     */
    private void closeEldSession()
    {
        mEldSessionSerialNumber = 0L;
        mEldSessionVehicleId = null;
    }

    /**
     * A login (event code 1) makes ELD login/logout the data source, starts a trip and opens an
     * ELD session. Any other code counts as a logout only while ELD is the data source; it
     * restores association or inspection as the source, ends the trip and clears the ELD session.
     */
    private void addEldLoginLogoutEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventLocalTime, @NonNull IEldLoginLogoutDriverLogEntry entry) {
        // Entries without ELD data are skipped with a warning.
        if (!(entry instanceof IEldData)) {
            Logger.get().w(LOG_TAG, "addEldLoginLogoutEvent(): ELD Login/Logout driver log entry is missing required ELD data");
            return;
        }
        IEldData eldData = (IEldData)entry;
        DTDateTime eventUtcTime = entry.getTimestamp();
        try {
            // 1: login
            if (eldData.getEventCode() == 1) {
                mDataSource = ProcessingDataSource.EldLoginLogout;
                addTripStartData(entry.getSerialNumber(), today, eventLocalTime, eldData.getEngineHours());
                openEldSession(entry.getSerialNumber(), eldData.getEldVehicleId());
            } else if (mDataSource == ProcessingDataSource.EldLoginLogout) {
                mDataSource = mUseVehicleAssociationForProcessing ? ProcessingDataSource.VehicleAssociation : ProcessingDataSource.Inspection;
                addTripEndData(entry.getSerialNumber(), eldData.getEldVehicleId(), today, eventLocalTime, eldData.getEngineHours(), eventUtcTime);
                closeEldSession();
            }
        } catch (Exception e) {
            Logger.get().w(LOG_TAG, "addEldLoginLogoutEvent(): Exception", e);
        }
    }

    /**
     * Association type 1 opens a distance session and any other type closes it; unlike
     * inspections, associations are handled whatever mDataSource is.
     */
    private void addVehicleAssociationEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventLocalTime, @NonNull IVehicleAssociationDriverLogEntry entry)
    {
        try
        {
            // 1: incoming vehicle
            if (entry.getVehicleAssociationType() == 1)
                addDistanceStartData(entry.getSerialNumber(), today, eventLocalTime, entry.getOdometer());
            else
                addDistanceEndData(entry.getSerialNumber(), today, eventLocalTime, entry.getOdometer());
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "addVehicleAssociationEvent(): Exception", e);
        }
    }

    /**
     * Only same-day entries count; types 1 to 4 go to manifest, route, shipper with commodity and
     * load id with bill of lading, and other types are ignored.
     */
    private void addShipperInfoEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventUtcAdjustedTime, @NonNull IShipperInfoDriverLogEntry entry)
    {
        if (eventUtcAdjustedTime.isSameDate(today, mDayStartHour))
        {
            int shippingType = entry.getShippingType();
            String firstInfoPart = entry.getShippingInfoOrManifest();

            switch (shippingType)
            {
                case 1: // manifest
                    addManifestInfo(firstInfoPart);
                    break;
                case 2: // route number
                    addRouteInfo(firstInfoPart);
                    break;
                case 3: // shipper and commodity
                    addShippingCommodityInfo(firstInfoPart, entry.getCommodity());
                    break;
                case 4: // load id / bill of lading
                    addLoadIdBillOfLadingInfo(firstInfoPart, entry.getCommodity());
                    break;
            }
        }
    }

    /**
     * The first value is taken as is, with null turned into an empty string; later non-empty
     * values are appended after the separator, so empty values never add a stray separator.
     */
    private void addManifestInfo(String manifestInfo)
    {
        if (StringUtils.isEmpty(mManifest))
            mManifest = StringUtils.notNullStr(manifestInfo);
        else if (StringUtils.hasContent(manifestInfo))
            mManifest += DISPLAY_SEPARATOR + manifestInfo;
    }

    /**
     * Same joining rule as the manifest.
     */
    private void addRouteInfo(String routeInfo)
    {
        if (StringUtils.isEmpty(mRouteNo))
            mRouteNo = StringUtils.notNullStr(routeInfo);
        else if (StringUtils.hasContent(routeInfo))
            mRouteNo += DISPLAY_SEPARATOR + routeInfo;
    }

    /**
     * Shipper and commodity are first combined into one value by Shipping, then joined like the
     * manifest.
     */
    private void addShippingCommodityInfo(String shippingNfo, String commodityInfo)
    {
        String format = Shipping.formatMultiPartShippingInfo(shippingNfo, commodityInfo);

        if (StringUtils.isEmpty(mShipper))
            mShipper = StringUtils.notNullStr(format);
        else if (StringUtils.hasContent(format))
            mShipper += DISPLAY_SEPARATOR + format;
    }

    private void addLoadIdBillOfLadingInfo(String firstInfoPart, String secondInfoPart)
    {
        String format = Shipping.formatMultiPartShippingInfo(firstInfoPart, secondInfoPart);

        if (StringUtils.isEmpty(mLoadId))
            mLoadId = StringUtils.notNullStr(format);
        else if (StringUtils.hasContent(format))
            mLoadId += DISPLAY_SEPARATOR + format;
    }

    /**
     * The final odometer is plausible when positive and 0 to 1500 miles beyond the last counted
     * reading: final 5000 with last 4800 gives 200, accepted; with last 3000 it gives 2000,
     * rejected.
     */
    private boolean isFinalOdometerProbable()
    {
        double distance = mFinalOdometerInMiles - mLastOdometerInMiles;

        return (mFinalOdometerInMiles > 0) && (distance >= 0)
            && (distance <= 1500.0);
    }

    /**
     * Adds the distance from the last counted reading up to the supplied final odometer when the
     * summarised day is the current one, a session is still open, the reading belongs to the
     * session's vehicle and is plausible, and no HOS exemption is active. Returns whether the
     * final reading was used.
     */
    private boolean addFinalOdometer(DTDateTime today, DTDateTime now)
    {
        if (today.isSameDate(now, mDayStartHour) && (mLastDistanceStart != null))
        {
            if ((mFinalOdometerInMiles > 0) && (mLastOdometerInMiles > 0) &&
                (mFinalOdometerInMiles >= mLastOdometerInMiles) &&
                (mLastDistanceSerialNumber == mFinalOdometerSerialNumber) && isFinalOdometerProbable() && !mIsInHosExempt)
            {
                mDistanceInMiles += (mFinalOdometerInMiles - mLastOdometerInMiles);

                return true;
            }
        }
        return false;
    }

    /**
     * Only validates: the day must be the current one, an ELD trip open, the reading on the trip's
     * vehicle and not below the last login reading, and no HOS exemption active. Nothing is added
     * to any total.
     */
    private boolean checkFinalEngineHours(DTDateTime today, DTDateTime now)
    {
        if (today.isSameDate(now, mDayStartHour) && (mLastTripStart != null))
        {
            if ((mFinalEngineHours > 0) && (mLastEngineHours > 0) &&
                (mFinalEngineHours >= mLastEngineHours) &&
                (mLastTripSerialNumber == mFinalEngineHourSerialNumber) && !mIsInHosExempt)
                return true;
        }
        return false;
    }

    /**
     * Only same-day entries apply; each value is truncated to whole miles, so 12.9 counts as 12.
     */
    private void addDistanceFixEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventUtcAdjustedTime, @NonNull IDistanceFixDriverLogEntry entry)
    {
        if (today.isSameDate(eventUtcAdjustedTime, mDayStartHour))
        {
            int type = entry.getType();
            switch (type)
            {
                case 1: // add
                    // Add-type values accumulate across the day.
                    mDistanceFixAddInMiles += (int)entry.getFix();
                    break;
                case 2: // set
                    // Set-type values overwrite, so the last one of the day wins.
                    mDistanceFixSetInMiles = (int)entry.getFix();
                    break;
            }
        }
    }

    /**
     * Tracks yard move (68) and personal conveyance (49) miles from begin and end odometer
     * readings on the summarised day, then lets the reading advance the open distance session.
     * Without an open session, a begin at 500 and an end at 503 add 3 to the yard move total and 3
     * to the day's distance.
     */
    private void processDriverEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventUtcAdjustedTime,
                                           int code, boolean begin, double odometer)
    {
        if (!today.isSameDate(eventUtcAdjustedTime, mDayStartHour))
            return;
        // Negative odometer readings count as zero.
        odometer = Math.max(0, odometer);

        if (begin)
        {
            // Only the first begin counts until an end arrives.
            if ((code == 68) && !mFoundYardMoveBegin)
            {
                mLastYardMoveStartOdometerInMiles = odometer;
                mFoundYardMoveBegin = true;
            }
            else if ((code == 49) && !mFoundPersonalConveyanceBegin)
            {
                mLastPersonalConveyanceStartOdometerInMiles = odometer;
                mFoundPersonalConveyanceBegin = true;
            }
        }
        else
        {
            if ((code == 68) && mFoundYardMoveBegin)
            {
                mFoundYardMoveBegin = false;
                // An end reading at or below the begin adds nothing, but the pair is still closed.
                if (odometer > mLastYardMoveStartOdometerInMiles)
                {
                    double distance = odometer - mLastYardMoveStartOdometerInMiles;
                    mYardMoveDistanceInMiles += distance;
                    addSessionExcludedDistance(distance);
                    mLastYardMoveStartOdometerInMiles = 0;
                    // Without an open session the miles are counted here; with one, the block
                    // below counts them through the session's last reading.
                    if (mLastDistanceStart == null)
                        mDistanceInMiles += distance;
                }
            }
            else if ((code == 49) && mFoundPersonalConveyanceBegin)
            {
                mFoundPersonalConveyanceBegin = false;
                if (odometer > mLastPersonalConveyanceStartOdometerInMiles)
                {
                    double distance = odometer - mLastPersonalConveyanceStartOdometerInMiles;
                    mPersonalConveyanceDistanceInMiles += distance;
                    addSessionExcludedDistance(distance);
                    mLastPersonalConveyanceStartOdometerInMiles = 0;
                    if (mLastDistanceStart == null)
                        mDistanceInMiles += distance;
                }
            }
        }

        // With an open session at last reading 500 and a yard move end at 503, the session gains 3
        // miles here while the same 3 miles are recorded as excluded for the closing detail.
        if ((mLastDistanceStart != null) && (odometer > 0) && (odometer >= mLastOdometerInMiles))
        {
            mDistanceInMiles += (odometer - mLastOdometerInMiles);
            mLastOdometerInMiles = odometer;
        }
    }

    /**
     * Excluded miles accumulate only while a distance session is open.
     */
    private void addSessionExcludedDistance(double distanceInMiles)
    {
        if (mLastDistanceStart != null)
        {
            mOpenSessionExcludedDistanceInMiles += distanceInMiles;
        }
    }

    /**
     * Stamps a closing detail with the open session's excluded miles and returns the same object.
     */
    private SummaryDistanceDetail withSessionExcludedDistance(SummaryDistanceDetail detail)
    {
        detail.addExcludedDistance(mOpenSessionExcludedDistanceInMiles);
        return detail;
    }

    /**
     * Event code 2 marks the begin; other codes end the move.
     */
    private void addYardMoveEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventUtcAdjustedTime, @NonNull IYardMoveDriverLogEntry entry)
    {
        boolean yardMoveBegin = (entry.getEldAttributes().getEventCode() == 2);
        processDriverEvent(today, eventUtcAdjustedTime, 68, yardMoveBegin, entry.getOdometer());
    }

    private void addPersonalConveyanceEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventUtcAdjustedTime, @NonNull IPersonalConveyanceDriverLogEntry entry)
    {
        // A begin/end flag of 0 marks the begin.
        boolean yardMoveBegin = (entry.getBeginEndFlag() == 0);
        processDriverEvent(today, eventUtcAdjustedTime, 49, yardMoveBegin, entry.getOdometer());
    }

    /**
     * Handles a start-of-company-day remark for the day or the following day. On the day, the
     * remark's odometer and vehicle become the day's starting point, noting whether that vehicle's
     * ELD login was open at day start. On the following day, it adds miles up to the remark's
     * odometer. It then splits the sessions at the remark, same-day only if the odometer is
     * positive.
     */
    private void addStartOfDayRemark(IDriverLog driverLog, DTDateTime today, DTDateTime eventLocalTime, IStartOfDayDevRemarkDriverLogEntry entry, long serialNumber)
    {
        // Set the location and then continue to process.  It was already filtered for start of company day.
        if (entry instanceof IDriverLogEntryLocation)
        {
            IDriverLogEntryLocation entryLocation = (IDriverLogEntryLocation) entry;
            if (StringUtils.hasContent(entryLocation.getLocation()))
            {
                mLocation = entryLocation.getLocation();
            }
        }

        boolean addStartOfDayDistance = false;
        boolean hasEldLogin = false;

        // Only compute the distance and eld vehicle if the event local time is on the correct day, or the following day
        String eldVehicleId = null;
        double odometer = 0.0;
        if (today.isSameDate(eventLocalTime, mDayStartHour))
        {
            // Takes the last login/logout at or before the day start; only a login (code 1) for
            // the remark's vehicle counts as an open ELD login.
            IEldLoginLogoutDriverLogEntry loginEvent = (IEldLoginLogoutDriverLogEntry) driverLog.getLastDriverLogEntryBeforeCertainTimeInclusive(64, DTUtils.fromLocal(today));
            if (loginEvent != null && loginEvent.getEventCode() == 1 && loginEvent.getSerialNumber() == serialNumber)
            {
                hasEldLogin = true;
            }
            // The ELD vehicle id is read only from that login and only when it carries ELD data.
            eldVehicleId = hasEldLogin && loginEvent instanceof IEldData ? ((IEldData) loginEvent).getEldVehicleId() : null;

            odometer = entry.getOdometer();
            // The remark's reading becomes the last counted odometer, so later increments are
            // measured from it.
            mLastOdometerInMiles = odometer;
            mLastDistanceSerialNumber = serialNumber;
            if (mFleet.getTractor(serialNumber) != null)
            {
                mVehicleId = mFleet.getTractor(serialNumber).getName();
            }
            else
            {
                mVehicleId = null;
            }

            // Trips and distance both follow the remark's vehicle from here on.
            mLastTripSerialNumber = serialNumber;
            if (odometer > 0)
            {
                addStartOfDayDistance = true;
            }

        }
        else if (today.isSameDate(eventLocalTime.getPreviousDay(), mDayStartHour)) {
            // A remark on the following day adds the distance up to its odometer.
            addStartOfDayDistance = true;
            // Last counted 1080 and a next-day remark at 1120 add 40 miles unless an HOS exemption
            // is active.
            double lastOdometer = mLastOdometerInMiles;
            odometer = entry.getOdometer();
            if ((odometer > 0) && (lastOdometer > 0) && (odometer >= lastOdometer) && !mIsInHosExempt)
            {
                mDistanceInMiles += (odometer - lastOdometer);
            }
            mLastOdometerInMiles = odometer;
        }

        if (addStartOfDayDistance)
        {
            // Close a session one second before the remark and open a new one at the remark.
            DTDateTime sessionTime = DTUtils.toLocal(DTUtils.fromLocal(eventLocalTime).getDateOffsetBySeconds(-1));
            // Binds the ELD vehicle id before the synthetic entries so the reopened distance
            // session picks it up; a null id leaves the ELD session unchanged.
            openEldSession(serialNumber, eldVehicleId);
            // The synthetic pair follows the data source rule: an outgoing then incoming
            // association, or a post-trip then pre-trip inspection, both at the remark's odometer.
            // These entries go only to the handlers and are not written to the driver log.
            if (mUseVehicleAssociationForProcessing)
            {
                addVehicleAssociationEvent(today, sessionTime,
                        mDriverLogEntryFactory.createVehicleAssociationDriverLogEntry(
                                sessionTime,
                                "",
                                (float) odometer,
                                0,
                                0,
                                0,
                                serialNumber));

                addVehicleAssociationEvent(today, eventLocalTime,
                        mDriverLogEntryFactory.createVehicleAssociationDriverLogEntry(
                                eventLocalTime,
                                "",
                                (float) odometer,
                                0,
                                0,
                                1,
                                serialNumber));
            }
            else
            {
                // When inspections are not the data source, both inspection handlers ignore these
                // entries.
                addPostInspectionEvent(today, sessionTime,
                        mDriverLogEntryFactory.createInspectionDriverLogEntry(
                                sessionTime,
                                "",
                                0,
                                2,
                                1,
                                "",
                                null,
                                0,
                                0,
                                1,
                                (float) odometer,
                                "",
                                -1,
                                "",
                                "",
                                0,
                                0,
                                serialNumber));

                addPreInspectionEvent(today, eventLocalTime,
                        mDriverLogEntryFactory.createInspectionDriverLogEntry(
                                eventLocalTime,
                                "",
                                0,
                                1,
                                1,
                                "",
                                null,
                                0,
                                0,
                                1,
                                (float) odometer,
                                "",
                                -1,
                                "",
                                "",
                                0,
                                0,
                                serialNumber));
            }

            // The ELD trip is split the same way when ELD drives the summary or a login was open
            // at the day start; the synthetic logout is processed only while ELD is the data
            // source.
            if (mDataSource == ProcessingDataSource.EldLoginLogout || hasEldLogin)
            {
                mIsEldVehicle = true;
                double startOdometer = odometer;
                double startEngineHours = entry.getEngineHours();
                // ELD logout before the remark, login at the remark
                addEldLoginLogoutEvent(today, sessionTime,
                        mDriverLogEntryFactory.createEldLoginLogoutDriverLogEntry(
                                sessionTime,
                                "",
                                (float) startOdometer,
                                (float) startEngineHours,
                                2,
                                serialNumber));
                addEldLoginLogoutEvent(today, eventLocalTime,
                        mDriverLogEntryFactory.createEldLoginLogoutDriverLogEntry(
                                eventLocalTime,
                                "",
                                (float) startOdometer,
                                (float) startEngineHours,
                                1,
                                serialNumber));
                // Binds the id from the login found above again, since the synthetic logout may
                // have cleared the ELD session.
                openEldSession(serialNumber, eldVehicleId);
            }
        }
    }

    /**
     * For a same-day duty status, updates the location and counts distance. While a distance
     * session is open and the mode is not 4, the odometer advances the session; otherwise distance
     * is counted per drive segment.
     */
    private void addDutyStatusEvent(@NonNull DTDateTime today, @NonNull DTDateTime eventUtcAdjustedTime, @NonNull IDutyStatusDriverLogEntry dutyStatus)
    {
        if (!today.isSameDate(eventUtcAdjustedTime, mDayStartHour))
            return;
        // Set the location.  It was already filtered for start of company day.
        if (dutyStatus instanceof IDriverLogEntryLocation)
        {
            IDriverLogEntryLocation entryLocation = (IDriverLogEntryLocation) dutyStatus;
            if (StringUtils.hasContent(entryLocation.getLocation()))
            {
                mLocation = entryLocation.getLocation();
            }
        }

        double odometer = dutyStatus.getOdometer();

        // Calculate the total system distance based on odometer readings
        if ((mLastDistanceStart != null) && (dutyStatus.getMode() != 4))
        {
            // A last reading of 0 means nothing has been counted yet; the first reading only sets
            // the baseline and takes over the vehicle, adding no distance.
            if (mLastOdometerInMiles == 0.0)
            {
                mLastOdometerInMiles = odometer;
                mLastDistanceSerialNumber = dutyStatus.getSerialNumber();
                if (mFleet.getTractor(mLastDistanceSerialNumber) != null)
                {
                    mVehicleId = mFleet.getTractor(mLastDistanceSerialNumber).getName();
                }
                else
                {
                    mVehicleId = null;
                }
                mLastTripSerialNumber = dutyStatus.getSerialNumber();
            }
            else if (odometer > 0)
            {
                // Last 1000 and a duty status at 1080 add 80; a lower reading resets the baseline
                // without adding.
                if ((mLastOdometerInMiles > 0) && (odometer >= mLastOdometerInMiles) && !mIsInHosExempt)
                {
                    mDistanceInMiles += (odometer - mLastOdometerInMiles);
                }
                mLastOdometerInMiles = odometer;
            }
        }
        else
        {
            // Without an open distance session, count the distance of each drive segment (duty status 2).
            int dutyStatusCode = dutyStatus.getDutyStatus();
            // A drive status at 2000 opens a segment; a later non-drive status at 2050 adds 50 and
            // closes it.
            if (mUvaDriveSegmentOdometerStart == 0)
            {
                if (odometer > 0 && dutyStatusCode == 2)
                {
                    mUvaDriveSegmentOdometerStart = odometer;
                }
            }
            else if (odometer > 0 && dutyStatusCode != 2)
            {
                // A non-drive status with a lower reading closes the segment without adding.
                if (mUvaDriveSegmentOdometerStart > 0 && odometer >= mUvaDriveSegmentOdometerStart && !mIsInHosExempt)
                {
                    mDistanceInMiles += (odometer - mUvaDriveSegmentOdometerStart);
                }
                mUvaDriveSegmentOdometerStart = 0;
            }
        }
    }

    /**
     * Uses the HOS rules engine to calculate the most accurate Daily Rules Results possible. This call is synchronous,
     * so it can be slow.
     *
     * @param driver         current driver stats
     * @param log            the daily log
     * @param rule           to use for the calculation. This rule may be different than the current active rule ID.
     * @param today          the time up to which to compute rule results, capped at the current time
     * @param now            passed with today to select the engine calculation entries
     * @param isCoDriver     true then retrieve the codriver view
     * @return               computed results for the day. Null if there's an error.
     */
    public HOSRulesResults getDailyHOSRulesResults(@Nullable final Driver driver, IDriverLog log, IHosRule rule,
                                                   @NonNull final DTDateTime today, @NonNull final DTDateTime now,
                                                   boolean isCoDriver)
    {
        // Entries are selected from the given log by now and today.
        List<IDriverLogEntry> engineCalcData =
            log.getHosEngineCalcEntries(
                now, today,
                3);

        // Sleeper berth pairing needs a driver; without one it is off.
        boolean isSleeperBerthPairingEnabled = (driver != null) && driver.getSBWillPair();

        HOSRulesResults results = null;
        LoginApplication app = LoginApplication.getInstance();
        // Start of day comes from the driver or co-driver session, not from the log passed in.
        int startOfDay = app.getDriverSession(isCoDriver).getActiveStartOfDay();
        // Results are computed up to today, capped at the current time.
        DTDateTime nowTime = today.isGreater(DTDateTime.now()) ? DTDateTime.now() : today;
        if (rule != null)
        {
            SynchronizeHosCalculationWorker worker =
                new SynchronizeHosCalculationWorker(rule, engineCalcData, startOfDay, nowTime,
                                                    isSleeperBerthPairingEnabled, log);

            // Any result other than success leaves null, as does a null rule.
            ISynchronizeAppContract.SyncRequestResult result = worker.performOperation();
            if (result == ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS)
            {
                results = worker.getHOSRulesResults();
            }
        }
        return results;
    }

    /**
     * Returns 0 when no results are available; the two cycle getters below do the same.
     */
    public int getEffectiveShiftOnDutySeconds(HOSRulesResults results)
    {
        return results != null ? results.getEffectiveShortOnDutySeconds() : 0;
    }

    public int getSecondsInCycle(HOSRulesResults results)
    {
        return results != null ? results.getTotalLongOnDutySeconds() : 0;
    }

    public int getSecondsRemainingInCycle(HOSRulesResults results)
    {
        return results != null ? results.getTotalLongOnDutySecondsLeft() : 0;
    }

    public double getPcDistanceInMiles()
    {
        return mPersonalConveyanceDistanceInMiles;
    }

    public double getYmDistanceInMiles()
    {
        return mYardMoveDistanceInMiles;
    }

    /**
     * Trimmed tractor list text, or an empty string when there is none.
     */
    String getTractorNames()
    {
        String vehicleNames = mTractors.toString().trim();
        return StringUtils.isEmpty(vehicleNames) ? "" : vehicleNames;
    }

    public String getTrailerNames()
    {
        String trailerNames = mTrailers.toString().trim();
        return StringUtils.isEmpty(trailerNames) ? "" : trailerNames;
    }

    /**
     * getRouteNumber, getShipper and getLoadId trim the same way.
     */
    public String getManifest()
    {
        String manifest = mManifest.trim();
        return StringUtils.isEmpty(manifest) ? "" : manifest;
    }

    public String getRouteNumber()
    {
        return mRouteNo.trim();
    }

    public String getShipper()
    {
        return mShipper.trim();
    }

    public String getLoadId()
    {
        return mLoadId.trim();
    }

    public double getDistanceInMiles()
    {
        return mDistanceInMiles;
    }

    /**
     * Returns the live list, which the next calculate replaces.
     */
    public List<SummaryTripDetail> getTripDetails()
    {
        return mTripDetails;
    }

    public List<SummaryDistanceDetail> getDistanceDetails()
    {
        return mDistanceDetails;
    }

    public double getStartOdometerInMiles()
    {
        return mStartOdometerInMiles;
    }

    /**
     * The supplied final odometer, or 0 when calcFinalize rejected it; getEndEngineHours behaves
     * the same for engine hours.
     */
    public double getEndOdometerInMiles()
    {
        return mFinalOdometerInMiles;
    }

    public double getStartEngineHours()
    {
        return mStartEngineHours;
    }

    public double getEndEngineHours()
    {
        return mFinalEngineHours;
    }

    public String getLocation()
    {
        return mLocation;
    }

    /**
     * Autoboxed from the primitive flag.
     */
    public Boolean getDiagnostic() {
        return mDiagnostic;
    }

    public String getDiagnosticCode() {
        return mDiagnosticCode;
    }

    /**
     * Records the co-driver's vehicle as a zero-length distance detail at the current start
     * odometer, labelled from the remark text; blank text becomes null so the resolver gets no
     * requested id. It neither opens nor closes a session.
     */
    private void addCoDriverVehicleAssociation(IRemarkDriverLogEntry remarkDriverLogEntry, DTDateTime eventUtcTime)
    {
        String vehicleId = remarkDriverLogEntry.getText();
        if (!StringUtils.hasContent(vehicleId))
        {
            vehicleId = null;
        }

        mDistanceDetails.add(new SummaryDistanceDetail(mStartOdometerInMiles, mStartOdometerInMiles, false,
                resolveVehicleFromUtc(vehicleId, remarkDriverLogEntry.getSerialNumber(), eventUtcTime)));
    }

    public Boolean getUnidentifiedDriverRecord()
    {
        return mUnidentifiedDriverRecord;
    }

    public Boolean getMalfunction() {
        return mMalfunction;
    }

    public String getMalfunctionCode() {
        return mMalfunctionCode;
    }

    /**
     * Asks the header calculator for the day's diagnostic codes, including the synthetic UDP
     * diagnostic entry when given, and for malfunction codes without it. Each flag is set when its
     * list is non-empty, and its code is the list's last element turned into one character; an
     * empty list yields an empty code.
     */
    private void calculateDiagnosticMalfunctionCodes(@NonNull DTDateTime todayEndAt2359, String driverId,
                                                     @NonNull DTDateTime historyTime, @Nullable IDiagnosticMalfunctionDriverLogEntry todaysUvadDriverLogEntry)
    {
        // Include today's UVA diagnostic entry, if any.
        List<IDiagnosticMalfunctionDriverLogEntry> driverLogEntries = new ArrayList<>();
        if (todaysUvadDriverLogEntry != null)
            driverLogEntries.add(todaysUvadDriverLogEntry);

        List<Integer> diagnosticCodes = mDiagnosticMalfunctionHeaderCalculator.getDiagnosticCodeForDay(todayEndAt2359,
                driverId, historyTime, driverLogEntries);
        List<Integer> malfunctionCodes = mDiagnosticMalfunctionHeaderCalculator.getMalfunctionCodeForDay(todayEndAt2359,
                driverId, historyTime);

        mDiagnostic = !diagnosticCodes.isEmpty();
        if (mDiagnostic)
        {
            mDiagnosticCode = String.valueOf(((char) diagnosticCodes.get(diagnosticCodes.size() - 1).intValue()));
        }
        else
        {
            mDiagnosticCode = "";
        }

        mMalfunction = !malfunctionCodes.isEmpty();
        if (mMalfunction)
        {
            mMalfunctionCode = String.valueOf(((char) malfunctionCodes.get(malfunctionCodes.size() - 1).intValue()));
        }
        else
        {
            mMalfunctionCode = "";
        }
    }

    /**
     * Each type-12 remark replaces the flag: subtype 120 turns exemption on, any other subtype
     * turns it off; a null entry is ignored.
     */
    private void addHosExemptEvent(IRemarkDriverLogEntry remarkDriverLogEntry)
    {
        if (remarkDriverLogEntry != null)
            mIsInHosExempt = remarkDriverLogEntry.getRemarkSubType() == 120;
    }

    /**
     * Converts the local time with DTUtils.fromLocal; a null time passes through as null.
     */
    private SummaryVehicleMetadata resolveVehicleFromLocal(String requestedVehicleId, long serialNumber, DTDateTime eventLocalTime)
    {
        return resolveVehicleFromUtc(requestedVehicleId, serialNumber, eventLocalTime == null ? null : DTUtils.fromLocal(eventLocalTime));
    }

    /**
     * Requires parseEvents to have created the resolver for this calculation.
     */
    private SummaryVehicleMetadata resolveVehicleFromUtc(String requestedVehicleId, long serialNumber, DTDateTime eventUtcTime)
    {
        return mVehicleResolver.resolve(requestedVehicleId, serialNumber, eventUtcTime);
    }

    /**
     * Set false at the start of calculate and true only when addFinalOdometer accepts the final
     * reading.
     */
    private boolean mFinalOdometerValid;

    public boolean isFinalOdometerValid()
    {
        return mFinalOdometerValid;
    }

    /**
     * Set false at the start of calculate and true only when checkFinalEngineHours accepts the
     * final reading.
     */
    private boolean mFinalEngineHoursValid;

    public boolean isFinalEngineHoursValid()
    {
        return mFinalEngineHoursValid;
    }
}
