/*
 * Binds one engine power-up log entry to a fixed set of label/value rows inside a RecyclerView
 * item, and passes taps on the item to every registered click listener along with the item's
 * adapter position. The constructor looks up each row once and clears its value. setLogDetail runs
 * on each bind. It first clears values and hides the optional rows again, so a recycled holder
 * does not show value text left from an earlier entry. The interfaces the entry implements decide
 * how far binding goes: a plain entry gets only symbol and time, inspector-display entries add
 * location and type, ELD entries add sequence id, engine hours and odometer, and each entry that
 * reaches the end gets coordinates, distance and CMV from EldDataHelper.
 */
package com.dorderix.hos.ui.logview.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
 * <p>
 *
 * The {@link RecyclerView} view holder for Engine power on event or Engine power up event
 * </p>
 */
public class SectionEnginePowerHolder extends RecyclerView.ViewHolder implements ILogViewDetailInspectorHolder {
    /**
     * Used only to resolve the section header string.
     */
    private final Context mContext;
    /**
     * Indexed by setLogDetail's symbolIndex; the chosen symbol becomes the label of the id/time
     * row.
     */
    private final String[] mSymbols;
    private final EldDataHelper mEldDataHelper;
    /**
     * Kept as the reference given, so the click handler iterates whatever the list holds at click
     * time.
     */
    private final List<ILogDetailAdapter.OnItemClickListener> mListeners;
    private final DriverSession mDriverSession;
    private final TextView mSectionHeaderTextView;
    /**
     * Rows whose values are cleared on each bind, besides the date row; it starts empty and is
     * replaced by initializeNonEmptyRows, so clearAllRows must run after that call.
     */
    private List<LogDetailItemRowView> mNonEmptyRows = new ArrayList<>();
    private final LogDetailItemRowView mSpaceRowView;
    private final LogDetailItemRowView mDateRowView;
    private final LogDetailItemRowView mIdTimeRowView;
    private final LogDetailItemRowView mTypeRowView;
    private final LogDetailItemRowView mLocationRowView;
    private final LogDetailItemRowView mOdometerRowView;
    private final LogDetailItemRowView mEngineHoursRowView;
    private final LogDetailItemRowView mSequenceIdRowView;
    private final LogDetailItemRowView mLatitudeRowView;
    private final LogDetailItemRowView mLongitudeRowView;
    private final LogDetailItemRowView mDistanceLastValCoordRowView;
    private final LogDetailItemRowView mCMVRowView;
    private final SectionHolderUtils mSectionHolderUtils;

    public SectionEnginePowerHolder(View itemView, DriverSession session, List<ILogDetailAdapter.OnItemClickListener> listeners, EldDataHelper helper, Context context, String[] symbols) {
        super(itemView);
        mDriverSession = session;
        mListeners = listeners;
        mEldDataHelper = helper;
        mContext = context;
        mSymbols = symbols;
        mSectionHolderUtils = new SectionHolderUtils();

        // define object for regular entry data row
        mSectionHeaderTextView = (TextView) itemView.findViewById(R.id.log_section_detail_id);
        mSpaceRowView = itemView.findViewById(R.id.log_space_id);
        mDateRowView = itemView.findViewById(R.id.log_detail_date_row);
        mIdTimeRowView = itemView.findViewById(R.id.log_detail_id_row);
        mTypeRowView = itemView.findViewById(R.id.log_detail_event_type_row);
        mLocationRowView = itemView.findViewById(R.id.log_detail_location_row);
        mOdometerRowView = itemView.findViewById(R.id.log_detail_odometer_row);
        mEngineHoursRowView = itemView.findViewById(R.id.log_detail_engine_hours_row);
        mSequenceIdRowView = itemView.findViewById(R.id.log_detail_sequence_id_row);
        mLatitudeRowView = itemView.findViewById(R.id.log_detail_location_latitude_row);
        mLongitudeRowView = itemView.findViewById(R.id.log_detail_location_longitude_row);
        mDistanceLastValCoordRowView = itemView.findViewById(R.id.log_detail_distance_last_val_coord_row);
        mCMVRowView = itemView.findViewById(R.id.log_detail_cmv_row);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the holder has no current adapter
                // position, for example during removal; such taps are dropped instead of being
                // reported as -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    for(ILogDetailAdapter.OnItemClickListener listener: mListeners) {
                        listener.onItemClick(v, position);
                    }
                }
            }
        });

        // The order matters: with the initial empty list, clearAllRows would clear only the date
        // row.
        initializeNonEmptyRows();
        clearAllRows();
    }

    private void initializeNonEmptyRows() {
        // Arrays.asList returns a fixed-size list, which is why clearAllRows copies it into a new
        // ArrayList instead of adding the date row to it.
        mNonEmptyRows = Arrays.asList(
            mIdTimeRowView, mTypeRowView, mLocationRowView,
            mOdometerRowView, mEngineHoursRowView, mSequenceIdRowView,
            mLatitudeRowView, mLongitudeRowView, mDistanceLastValCoordRowView,
            mCMVRowView
        );
    }

    @Override
    public void setLogDetail(int symbolIndex, IDriverLogEntry driverLogEntry, boolean showHeader, int sectionType, boolean usesKm) {

        // Repeated on every bind because the same holder is reused for different entries.
        initializeNonEmptyRows();
        clearAllRows();

        // symbolIndex must be a valid index into mSymbols or this throws.
        String symbol = mSymbols[symbolIndex];

        // Set the log event symbol.
        mIdTimeRowView.setLabelText(symbol);

        // Set the timestamp without the milliseconds
        String timeStr = DTUtils.toLocal(driverLogEntry.getTimestamp()).toString("hh:mm:ss");

        mIdTimeRowView.setValueText(timeStr);
        // The date row is always hidden in this section.
        mDateRowView.setVisibility(View.GONE);

        if (showHeader) {
            String header = getHeader();
            mSectionHeaderTextView.setText(header);
            mSectionHeaderTextView.setVisibility(View.VISIBLE);
            mSpaceRowView.setVisibility(View.VISIBLE);
        } else {
            mSectionHeaderTextView.setVisibility(View.GONE);
            mSpaceRowView.setVisibility(View.GONE);
        }

        // Default away all the unique entry parts not required
        hideOptionalRows();

        // Entries without inspector display info stop here with only symbol and time filled in;
        // the location, type and coordinate rows stay hidden.
        if (!(driverLogEntry instanceof IInspectorDisplayInfo)) {
            return;
        }

        IInspectorDisplayInfo inspectorDisplayInfo = (IInspectorDisplayInfo) driverLogEntry;

        // Fallback order is the geotag converted to the chosen distance unit, then the manual
        // location, then the empty default.
        String location = getDefaultValue();

        if (driverLogEntry instanceof IDriverLogEntryLocation) {
            IDriverLogEntryLocation locationInterface = (IDriverLogEntryLocation) driverLogEntry;

            GeoConstants.DistanceUnits distanceUnit = usesKm ? GeoConstants.DistanceUnits.KILOMETERS : GeoConstants.DistanceUnits.MILES;
            location = GeoUtils.convertGeoTagDistance(locationInterface.getLocation(), distanceUnit);

            if (!StringUtils.hasContent(location)) {
                location = locationInterface.getManualLocation();

                if (!StringUtils.hasContent(location)) {
                    location = getDefaultValue();
                }
            }
        }

        // Revealed even when every source was empty, so the row can appear with a blank value.
        setTextAndReveal(mLocationRowView, location);

        // Status
        IDriverLogEntry driverLog = driverLogEntry;
        // 45 is the remark event type
        if (driverLog.getEventType() == 45) {
            // Entries of event type 45 must implement IRemarkDriverLogEntry, or this cast throws
            // ClassCastException.
            setTextAndReveal(mTypeRowView, mSectionHolderUtils.getRemarkEventText((IRemarkDriverLogEntry) driverLog, inspectorDisplayInfo.getInspectionLabel()));
        } else {
            setTextAndReveal(mTypeRowView, inspectorDisplayInfo.getInspectionLabel());
        }

        // inspectorDisplayInfo is the same object as driverLogEntry, so this check also covers the
        // IEldData cast below.
        if (inspectorDisplayInfo instanceof IEldData) {
            // Work-time extension entries that are not off-duty deferrals return here, before the
            // sequence id and the helper-driven coordinate, distance and CMV rows, which stay
            // hidden.
            if (driverLogEntry instanceof IWorkTimeExtDriverLogEntry
                && !((IWorkTimeExtDriverLogEntry) driverLogEntry).isOffDutyDeferral()) {
                return;
            }

            IEldData eldData = (IEldData) driverLogEntry;

            setTextAndReveal(mSequenceIdRowView, DataElementDictionary.getSequenceId(eldData.getSequenceId()));

            String engineHours = getDefaultValue();
            String odometer = getDefaultValue();
            // -1 marks a value that is not available
            if ((eldData.getEngineHours() != -1.0f)
                && (eldData.getEngineHours() > 0.0f)) {
                // Only positive hours get a value, with one decimal, e.g. 1234.56 becomes
                // "1234.6"; the decimal separator follows the default locale.
                engineHours = String.format(Locale.getDefault(),"%1$.1f", eldData.getEngineHours());
            }

            if (eldData.getOdometer() != -1.0f
                && (eldData.getOdometer() > 0.0f)) {
                // The result of GeoUtils.milesToKm is printed with no decimals, e.g. 160.9 becomes
                // "161".
                odometer = String.format(Locale.getDefault(),"%1$.0f", GeoUtils.milesToKm(eldData.getOdometer()));
            }

            // These two rows are not hidden by hideOptionalRows, so when they are not revealed
            // here they keep whatever visibility they already had, with an empty value.
            if (!engineHours.equals("")) {
                setTextAndReveal(mEngineHoursRowView, engineHours);
            }

            if (!odometer.equals("")) {
                setTextAndReveal(mOdometerRowView, odometer);
            }

            if (eldData instanceof IEldDutyStatusData) {
                IEldDutyStatusData statusData = (IEldDutyStatusData) eldData;

                // Only positive counts are shown, as a whole number.
                if (statusData.getMilesSinceLastValidCoordinate() > 0) {
                    setTextAndReveal(mDistanceLastValCoordRowView, String.format(Locale.getDefault(),
                        "%d", statusData.getMilesSinceLastValidCoordinate()));
                }

                setTextAndReveal(mCMVRowView, String.format(Locale.getDefault(), "%s",
                    eldData.getEldVehicleId()));
            }
        }

        // These run for every entry that gets this far and write the distance and CMV rows again,
        // so the EldDataHelper values replace any set in the duty-status block and both rows are
        // revealed whatever the helper returns.
        setCoordinates(driverLogEntry);
        setLastValidCoordinates(driverLogEntry);
        setCmv(driverLogEntry);
    }

    /**
     * Resets values only; visibility is left to hideOptionalRows and the callers.
     */
    private void clearAllRows() {
        List<LogDetailItemRowView> allRows = new ArrayList<>();
        allRows.add(mDateRowView);
        allRows.addAll(mNonEmptyRows);
        for (LogDetailItemRowView row: allRows) {
            row.setValueText("");
        }
    }

    /**
     * The empty-string checks on engine hours and odometer compare against this same placeholder.
     */
    private String getDefaultValue() {
        return "";
    }

    private void setCoordinates(IDriverLogEntry driverLogEntry) {
        String latitude = mEldDataHelper.getLatitude(driverLogEntry);
        String longitude = mEldDataHelper.getLongitude(driverLogEntry);
        // If either coordinate is null, both rows stay hidden.
        if (latitude != null && longitude != null) {
            setTextAndReveal(mLatitudeRowView, latitude);
            setTextAndReveal(mLongitudeRowView, longitude);
        }
    }

    private void setLastValidCoordinates(IDriverLogEntry driverLogEntry) {
        String distanceInKmSinceLastValidCoordinates = mEldDataHelper.getDistanceInKmSinceLastValidCoordinates(
            driverLogEntry);
        setTextAndReveal(mDistanceLastValCoordRowView, distanceInKmSinceLastValidCoordinates);
    }

    private void setCmv(IDriverLogEntry driverLogEntry) {
        String cmv = mEldDataHelper.getCmv(driverLogEntry);
        setTextAndReveal(mCMVRowView, cmv);
    }

    /**
     * The value is set before the row is made visible; every row shown during binding passes
     * through here.
     */
    private void setTextAndReveal(LogDetailItemRowView rowView, String value) {
        rowView.setValueText(value);
        rowView.setVisibility(View.VISIBLE);
    }

    /**
     * The id/time, date, odometer and engine hours rows are not touched here.
     */
    private void hideOptionalRows() {
        mTypeRowView.setVisibility(View.GONE);
        mLocationRowView.setVisibility(View.GONE);
        mLatitudeRowView.setVisibility(View.GONE);
        mLongitudeRowView.setVisibility(View.GONE);
        mDistanceLastValCoordRowView.setVisibility(View.GONE);
        mCMVRowView.setVisibility(View.GONE);
        mSequenceIdRowView.setVisibility(View.GONE);
    }

    /**
     * The header text comes from a string resource and does not depend on the entry.
     */
    public final String getHeader() {
        return mContext.getString(R.string.hos_log_section_6_engine_power_up);
    }
}
