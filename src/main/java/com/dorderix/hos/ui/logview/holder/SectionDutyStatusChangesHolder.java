package com.dorderix.hos.ui.logview.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.PersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.YardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.geo.contract.GeoConstants;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.LogDetailItemRowView;
import com.dorderix.hos.ui.logview.helper.EldDataHelper;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.DataElementDictionary;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This class is the holder base for a Log Detail Item that displays types of
 * log data pertaining to Section 1, Duty Status Changes. This
 * representation contains details specific to a driver log with eld data
 *
 */

public class SectionDutyStatusChangesHolder extends RecyclerView.ViewHolder implements ILogViewDetailInspectorHolder {
    /**
     * Holder for one Section 1 row; rows start with empty values and become visible only through
     * setTextAndReveal, so a row left untouched for an entry keeps its layout visibility.
     */
    private Context mContext;
    private TextView mSectionHeaderTextView;
    private LogDetailItemRowView mDateRowView;
    private LogDetailItemRowView mIdTimeRowView;
    private LogDetailItemRowView mTypeRowView;

    private LogDetailItemRowView mLocationRowView;
    private LogDetailItemRowView mLatitudeRowView;
    private LogDetailItemRowView mLongitudeRowView;
    private LogDetailItemRowView mDistanceLastValCoordRowView;
    private LogDetailItemRowView mCMVRowView;
    private LogDetailItemRowView mAccumulatedVehicleUnitsRowView;
    private LogDetailItemRowView mElapsedEngineHoursRowView;
    private LogDetailItemRowView mOdometerRowView;
    private LogDetailItemRowView mRecordStatusRowView;
    private LogDetailItemRowView mRecordOriginRowView;
    private LogDetailItemRowView mSequenceIdRowView;

    private SectionHolderUtils mSectionHolderUtils;
    private String[] mSymbols;
    private EldDataHelper mEldDataHelper;
    private final List<ILogDetailAdapter.OnItemClickListener> mListeners;

    /**
     * Rebuilt by initializeNonEmptyRows as a fixed-size list from Arrays.asList, so adding or
     * removing elements on it throws.
     */
    private List<LogDetailItemRowView> mNonEmptyRows = new ArrayList<>();

    /**
     * Constructor
     *
     * @param context The calling context
     * @param item    View inflated based on the layout generated in log detail adapter to be inflated and used in this holder
     */
    public SectionDutyStatusChangesHolder(View item, DriverSession session, List<ILogDetailAdapter.OnItemClickListener> listeners, EldDataHelper eldDataHelper,
                                   Context context, String[] symbols) {
        super(item);

        //save the calling listener and add a callback for onClick
        mListeners = listeners;

        //save the eld data helper
        mEldDataHelper = eldDataHelper;

        //save the calling context
        mContext = context;

        //Object to hold the log data symbol options
        mSymbols = symbols;

        //Object to handle commonly shared, low level tasks among holders
        mSectionHolderUtils = new SectionHolderUtils();

        //Handles on all views within the row representation
        mSectionHeaderTextView = item.findViewById(R.id.log_section_detail_id);
        mDateRowView = item.findViewById(R.id.log_detail_date_row);
        mIdTimeRowView = item.findViewById(R.id.log_detail_id_row);
        mTypeRowView = item.findViewById(R.id.log_detail_event_type_row);

        mLocationRowView = item.findViewById(R.id.log_detail_location_row);
        mLatitudeRowView = item.findViewById(R.id.log_detail_location_latitude_row);
        mLongitudeRowView = item.findViewById(R.id.log_detail_location_longitude_row);
        mDistanceLastValCoordRowView = item.findViewById(R.id.log_detail_distance_last_val_coord_row);
        mCMVRowView = item.findViewById(R.id.log_detail_cmv_row);
        // Kept local because it is only hidden here and never filled; the kilometers row carries
        // the accumulated distance instead.
        LogDetailItemRowView mAccumulatedVehicleMilesRowView = item.findViewById(R.id.log_detail_acc_vehicle_miles_row);
        mAccumulatedVehicleUnitsRowView = item.findViewById(R.id.log_detail_acc_vehicle_kilometers_row);
        // The vehicle miles row is never shown
        mAccumulatedVehicleMilesRowView.setVisibility(View.GONE);
        mElapsedEngineHoursRowView = item.findViewById(R.id.log_detail_elapsed_engine_hours_row);
        mOdometerRowView = item.findViewById(R.id.log_detail_odometer_row);
        mRecordStatusRowView = item.findViewById(R.id.log_detail_record_status_row);
        mRecordOriginRowView = item.findViewById(R.id.log_detail_record_origin_row);
        mSequenceIdRowView = item.findViewById(R.id.log_detail_sequence_id_row);

        item.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // A holder being removed or not yet bound reports NO_POSITION; listeners are only
                // called with a real adapter position.
                int position = getAdapterPosition();

                if (position != RecyclerView.NO_POSITION) {

                    //step through all listeners and call back
                    for (ILogDetailAdapter.OnItemClickListener listener : mListeners) {
                        listener.onItemClick(v, position);
                    }
                }
            }
        });

        // Order matters: clearAllRows reads mNonEmptyRows, so the list must be built first or only
        // the date row would be cleared.
        initializeNonEmptyRows();
        clearAllRows();
    }

    /**
     * Initialize all non-empty rows
     */
    private void initializeNonEmptyRows() {
        // Every row that setLogDetail may fill must be listed here, or a recycled holder would
        // show a value from the previous entry.
        mNonEmptyRows = Arrays.asList(mIdTimeRowView,
                mTypeRowView,
                mLocationRowView,
                mRecordOriginRowView,
                mAccumulatedVehicleUnitsRowView,
                mOdometerRowView,
                mElapsedEngineHoursRowView,
                mRecordStatusRowView,
                mSequenceIdRowView,
                mLatitudeRowView,
                mLongitudeRowView,
                mDistanceLastValCoordRowView,
                mCMVRowView);
    }

    /**
     * Empty the value text for all views
     */
    private void clearAllRows() {
        // The date row is cleared too but kept out of mNonEmptyRows because it is always hidden in
        // setLogDetail.
        List<LogDetailItemRowView> rowList = new ArrayList<>();
        rowList.add(mDateRowView);
        rowList.addAll(mNonEmptyRows);
        for (LogDetailItemRowView row : rowList) {
            row.setValueText("");
        }
    }

    /**
     * Get the section header
     *
     * @return Section header text string
     */
    public final String getHeader() {
        return mContext.getString(R.string.hos_log_section_1_duty_status_changes);
    }

    /**
     * Set HOS log data detail by constructing H.O.S log data from entry and detail
     *
     * @param dutyStatusSymbol The symbol for the given duty status event
     * @param entry            The IDriverLogEntry to show details for
     * @param displaySection   True if the section header is to be displayed, else false
     */
    @Override
    public void setLogDetail(int dutyStatusSymbol, IDriverLogEntry entry, boolean displaySection, int sectionNumber, boolean usesKilometers) {
        // Holders are recycled, so values from the last bound entry are wiped before binding;
        // visibility is not reset here.
        initializeNonEmptyRows();
        clearAllRows();

        // dutyStatusSymbol must be a valid index into mSymbols or this throws
        // ArrayIndexOutOfBoundsException.
        String symbol = mSymbols[dutyStatusSymbol];
        mIdTimeRowView.setLabelText(symbol);
        mIdTimeRowView.setValueText(DTUtils.toLocal(entry.getTimestamp()).toString("hh:mm:ss"));

        //No date row for this entry
        mDateRowView.setVisibility(View.GONE);

        //Set the section header for the given item
        if (displaySection) {
            String header = getHeader();
            mSectionHeaderTextView.setText(header);
            mSectionHeaderTextView.setVisibility(View.VISIBLE);
        } else {
            mSectionHeaderTextView.setVisibility(View.GONE);
        }

        // Entries without inspector info show only the time and header; all other rows keep their
        // cleared, empty values.
        if (!(entry instanceof IInspectorDisplayInfo)) {
            return;
        }

        //Safe to cast definition
        IInspectorDisplayInfo inspectorEntry = (IInspectorDisplayInfo) entry;

        //display location information.
        String location = getDefaultValue();

        //get the location string
        if (entry instanceof IDriverLogEntryLocation) {
            IDriverLogEntryLocation locationEntry = (IDriverLogEntryLocation) entry;

            GeoConstants.DistanceUnits distanceUnit = usesKilometers ? GeoConstants.DistanceUnits.KILOMETERS : GeoConstants.DistanceUnits.MILES;
            location = GeoUtils.convertGeoTagDistance(locationEntry.getLocation(), distanceUnit);

            // when the geo tag gives an empty string, use manual location
            // and when there is no manual location use default value
            if (!location.equals("Invalid GPS Data") && StringUtils.isEmpty(location)) {
                location = locationEntry.getManualLocation();
            }

            // A null or blank manual location ends up as the default empty value, so the row is
            // still revealed but empty.
            if (StringUtils.hasContent(location)) {
                // set back non-empty location
            } else {
                location = getDefaultValue();
            }
        }

        setTextAndReveal(mLocationRowView, location);

        //set the event type of remarks (event type 45) specifically. Else the inspector string is used.
        if (entry.getEventType() == 45) {
            String eventText = mSectionHolderUtils.getRemarkEventText((IRemarkDriverLogEntry) entry, inspectorEntry.getInspectionLabel());

            setTextAndReveal(mTypeRowView, eventText);
        } else {
            setTextAndReveal(mTypeRowView, inspectorEntry.getInspectionLabel());
        }

        if (inspectorEntry instanceof IEldData) {
            // only display info for IEldData...

            // work time extension entries other than off duty deferral show no further info
            if (entry instanceof IWorkTimeExtDriverLogEntry && !((IWorkTimeExtDriverLogEntry) entry).isOffDutyDeferral()) {
                // Returning here also skips the coordinate, CMV, origin and status rows set at the
                // end of the method.
                return;
            }

            IEldData eldEntry = (IEldData) entry;

            setTextAndReveal(mSequenceIdRowView, DataElementDictionary.getSequenceId(eldEntry.getSequenceId()));

            //display the odometer
            String odometer;
            // Only personal conveyance and yard move entries show an odometer; others hide the
            // row, and an empty odometer leaves it hidden.
            if (eldEntry instanceof PersonalConveyanceDriverLogEntry || eldEntry instanceof YardMoveDriverLogEntry) {
                odometer = mSectionHolderUtils.getOdometer(entry);
            } else {
                odometer = "";
                mOdometerRowView.setVisibility(View.GONE);
            }

            if (!odometer.equals("")) {

                setTextAndReveal(mOdometerRowView, odometer);
            }

            if (eldEntry instanceof IEldDutyStatusData) {
                IEldDutyStatusData eldDutyEntry = (IEldDutyStatusData) eldEntry;

                // Accumulated distance in kilometers - rounded to whole units
                String accumulatedVehicleUnits = "";
                // Stored in miles and converted to kilometers before rounding, e.g. 10 miles gives
                // about 16.09 km, shown as "16". A negative value leaves the row empty.
                double eldDutyEntryAccumulatedVehicleMiles = eldDutyEntry.getMilesSinceEngineOn();
                eldDutyEntryAccumulatedVehicleMiles = GeoUtils.milesToKm(eldDutyEntryAccumulatedVehicleMiles);
                double df = NumberUtils.roundDouble(eldDutyEntryAccumulatedVehicleMiles, 0);
                if (df >= 0) {
                    accumulatedVehicleUnits = String.format(Locale.getDefault(), "%1$.0f", df);
                }
                setTextAndReveal(mAccumulatedVehicleUnitsRowView, accumulatedVehicleUnits);

                // ESH
                String eldDutyEntryEngineHours = "";
                // A negative engine-hours value means no data and shows an empty row; otherwise
                // one decimal place, e.g. 3.46 shows as "3.5".
                if (eldDutyEntry.getEngineHoursSinceEngineOn() >= 0) {
                    eldDutyEntryEngineHours = String.valueOf(NumberUtils.roundDouble(eldDutyEntry.getEngineHoursSinceEngineOn(), 1));
                }
                setTextAndReveal(mElapsedEngineHoursRowView, eldDutyEntryEngineHours);

                //record status
                setTextAndReveal(mRecordStatusRowView, mSectionHolderUtils.getRecordStatusString(eldDutyEntry.getRecordStatus(), mContext));

                //record origin
                int recordOriginType = mEldDataHelper.getRecordOrigin(entry);
                setTextAndReveal(mRecordOriginRowView, mSectionHolderUtils.getRecordOriginString(recordOriginType, mContext));

                //CMV
                setTextAndReveal(mCMVRowView, String.format(Locale.getDefault(), "%s", eldEntry.getEldVehicleId()));
            }
        } //end - if (inspectorEntry instanceof IEldData)

        // These run for every IInspectorDisplayInfo entry, ELD or not, and win over any values set
        // above for the same rows.
        setCoordinates(entry);
        setLastValidCoordinates(entry);
        setCmv(entry);
        setRecordOrigin(entry);
        setRecordStatus(entry);
    }

    /**
     * Get default value of layouts
     *
     * @return default value
     */
    private String getDefaultValue() {
        return "";
    }

    /**
     * Set coordinates on coordinate rows. If no coordinate data exists, the rows are left unchanged.
     *
     * @param item The item with data.
     */
    private void setCoordinates(IDriverLogEntry item) {

        String latitude = mEldDataHelper.getLatitude(item);
        String longitude = mEldDataHelper.getLongitude(item);
        // Both values must be present; if either is null the two rows keep their cleared, empty
        // values and prior visibility.
        if ((latitude != null) && (longitude != null)) {
            setTextAndReveal(mLatitudeRowView, latitude);
            setTextAndReveal(mLongitudeRowView, longitude);
        }
    }

    /**
     * Set distance since last valid coordinates.
     *
     * @param item The item with data.
     */
    private void setLastValidCoordinates(IDriverLogEntry item) {

        String lastValidCoordinates = mEldDataHelper.getDistanceInKmSinceLastValidCoordinates(item);
        setTextAndReveal(mDistanceLastValCoordRowView, lastValidCoordinates);
    }

    /**
     * Set CMV.
     *
     * @param item The item with data.
     */
    private void setCmv(IDriverLogEntry item) {

        String cmv = mEldDataHelper.getCmv(item);
        setTextAndReveal(mCMVRowView, cmv);
    }

    /**
     * Set information about where a log is generated.
     *
     * @param item log to get origin.
     */
    private void setRecordOrigin(IDriverLogEntry item) {

        int recordOrigin = mEldDataHelper.getRecordOrigin(item);
        // Replaces the layout label every bind, so the origin row always carries this label after
        // a full bind.
        mRecordOriginRowView.setLabelText(mContext.getString(R.string.log_detail_label_can_origin));
        setTextAndReveal(mRecordOriginRowView, DataElementDictionary.getRecordOrigin(recordOrigin));
    }

    /**
     * Sets record status
     *
     * @param item The item with data
     */
    private void setRecordStatus(IDriverLogEntry item) {

        int recordStatus = item.getRecordStatus();
        // Shows the raw numeric status, unlike the localized string set in the ELD block.
        setTextAndReveal(mRecordStatusRowView, String.format(Locale.getDefault(), "%d", recordStatus));
    }

    /**
     * The only place rows become visible; any row given text here is shown even when the text is
     * empty.
     */
    private void setTextAndReveal(LogDetailItemRowView row, String text) {
        row.setValueText(text);
        row.setVisibility(View.VISIBLE);
    }
}
