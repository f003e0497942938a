package com.dorderix.hos.ui.logview.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.ICycleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IOperatingZoneChangeDriverLogEntry;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SectionCycleChangesHolder extends RecyclerView.ViewHolder implements ILogViewDetailInspectorHolder {

    private final Context mContext;

    private final TextView mSectionHeaderTextView;

    private final LogDetailItemRowView mDateRowView;
    private final LogDetailItemRowView mIdTimeRowView;
    private final LogDetailItemRowView mTypeRowView;
    private final LogDetailItemRowView mDeferralRowView;
    private final LogDetailItemRowView mLocationRowView;
    private final LogDetailItemRowView mRecordOriginRowView;
    private final LogDetailItemRowView mRecordStatusRowView;
    private final LogDetailItemRowView mSequenceIdRowView;
    private final LogDetailItemRowView mSpaceRowView;
    private final LogDetailItemRowView mLogDetailNewCycleUsedRowView;

    private final LogDetailItemRowView mLatitudeRowView;
    private final LogDetailItemRowView mLongitudeRowView;
    private final LogDetailItemRowView mDistanceLastValCoordRowView;
    private final LogDetailItemRowView mCMVRowView;

    private final String[] mSymbols;
    private final SectionHolderUtils mSectionHolderUtils;
    private final EldDataHelper mEldDataHelper;
    private final List<ILogDetailAdapter.OnItemClickListener> mListeners;

    private List<LogDetailItemRowView> mNonEmptyRows = new ArrayList<>();

    // region LogDetailItemHolder methods

    public SectionCycleChangesHolder(
            View itemView,
            List<ILogDetailAdapter.OnItemClickListener> listeners,
            EldDataHelper eldDataHelper,
            Context context,
            String[] symbols) {
        super(itemView);

        // region properties
        mListeners = listeners;
        mEldDataHelper = eldDataHelper;
        mContext = context;
        mSymbols = symbols;
        mSectionHolderUtils = new SectionHolderUtils();
        // endregion

        // region widgets
        mSectionHeaderTextView = (TextView) itemView.findViewById(R.id.log_section_detail_id);

        mDateRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_date_row);
        mIdTimeRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_id_row);
        mTypeRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_event_type_row);
        mDeferralRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_deferral_row);
        mLocationRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_location_row);
        mRecordOriginRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_record_origin_row);
        mRecordStatusRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_record_status_row);
        mSequenceIdRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_sequence_id_row);
        mSpaceRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_space_id);
        mLogDetailNewCycleUsedRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_new_cycle_used);

        mLatitudeRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_location_latitude_row);
        mLongitudeRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_location_longitude_row);
        mDistanceLastValCoordRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_distance_last_val_coord_row);
        mCMVRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_cmv_row);
        // endregion

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int itemPosition = SectionCycleChangesHolder.this.getAdapterPosition();
                // A click can arrive after the item has been removed from the adapter, when the
                // position is NO_POSITION; listeners are not notified then.
                if (itemPosition != RecyclerView.NO_POSITION) {
                    // Notify all the listeners that an item at a position was clicked
                    for (ILogDetailAdapter.OnItemClickListener clickListener : mListeners) {
                        clickListener.onItemClick(v, itemPosition);
                    }
                }
            }
        });

        // Clear all rows
        initializeNonEmptyRows();
        // Clearing in the constructor means a freshly inflated row never shows placeholder text
        // from the layout.
        clearAllRows();
    }

    /**
     * Generates and stores a list with all the non-empty rows
     */
    private void initializeNonEmptyRows() {
        // The list is rebuilt on every bind, but its contents never change; it only lists the rows
        // whose value text gets cleared.
        mNonEmptyRows = Arrays.asList(
                mIdTimeRowView,
                mTypeRowView,
                mDeferralRowView,
                mLocationRowView,
                mRecordOriginRowView,
                mRecordStatusRowView,
                mSequenceIdRowView,
                mLogDetailNewCycleUsedRowView,
                mLatitudeRowView,
                mLongitudeRowView,
                mDistanceLastValCoordRowView,
                mCMVRowView);
    }

    /**
     * Sets the values of the date row and all non-empty rows to empty string
     */
    private void clearAllRows() {
        // The date row is cleared as well even though setLogDetail always hides it.
        List<LogDetailItemRowView> rowsToClear = new ArrayList<>();
        rowsToClear.add(mDateRowView);
        rowsToClear.addAll(mNonEmptyRows);

        for (LogDetailItemRowView rv : rowsToClear) {
            rv.setValueText("");
        }
    }

    /**
     * Get the header value (used for the log section header which
     * also captures clicks)
     *
     * @return The header string
     */
    public final String getHeader() {
        return mContext.getString(R.string.hos_log_section_3_cycle_changes);
    }

    /**
     * Sets the log detail
     *
     * @param arrayPosition    index of the symbol used as the ID row label
     * @param entry            The log entry
     * @param isSectionHeader  true if this represents a section header row, false if only the log detail is
     *                         shown.
     * @param position         not used
     * @param isKilometerValue true to show location distances in kilometers, false for miles
     */
    @Override
    public void setLogDetail(int arrayPosition,
                             IDriverLogEntry entry,
                             boolean isSectionHeader,
                             int sectionType,
                             boolean isKilometerValue) {

        // Clear all rows
        initializeNonEmptyRows();
        // A holder is reused for different entries, so stale values must be wiped before anything
        // else is set.
        clearAllRows();

        // arrayPosition must be a valid index into mSymbols or this throws
        // ArrayIndexOutOfBoundsException.
        String status = mSymbols[arrayPosition];

        mIdTimeRowView.setLabelText(status);
        // The time goes in the ID row's value with a 24-hour pattern.
        String date = DTUtils.toLocal(entry.getTimestamp()).toString("hh:mm:ss");
        mIdTimeRowView.setValueText(date);

        // Always hidden: the time appears in the ID row
        mDateRowView.setVisibility(View.GONE);

        // Show AT THE VERY LEAST: line spacer, log detail header and log detail
        if (isSectionHeader) {
            String header = getHeader();
            mSectionHeaderTextView.setText(header);
            mSectionHeaderTextView.setVisibility(View.VISIBLE);
            mSpaceRowView.setVisibility(View.VISIBLE);
        } else {
            mSectionHeaderTextView.setVisibility(View.GONE);
            mSpaceRowView.setVisibility(View.GONE);
        }

        // Hide all optional rows
        hideOptionalRows();

        // Entries without inspector display info show only the ID row and, when this is a section
        // header, the header and spacer; every optional row stays hidden.
        if (!(entry instanceof IInspectorDisplayInfo)) {
            return;
        }

        IInspectorDisplayInfo displayInfo = (IInspectorDisplayInfo) entry;
        String locationText = getDefaultValue();

        if (entry instanceof IDriverLogEntryLocation) {
            IDriverLogEntryLocation locationInfo = (IDriverLogEntryLocation) entry;

            GeoConstants.DistanceUnits units = (isKilometerValue ? GeoConstants.DistanceUnits.KILOMETERS : GeoConstants.DistanceUnits.MILES);

            // The geotag text takes priority; the manual location is used only when the geotag
            // text is empty, and if both are empty the row is revealed with an empty value.
            String localeAdjustedText = GeoUtils.convertGeoTagDistance(locationInfo.getLocation(), units);
            if (StringUtils.hasContent(localeAdjustedText)) {
                locationText = localeAdjustedText;
            } else {
                String manualLocationText = locationInfo.getManualLocation();
                if (StringUtils.hasContent(manualLocationText))
                    locationText = manualLocationText;
            }
        }

        setTextAndReveal(mLocationRowView, locationText);

        // 45 is the remark event type
        if (entry.getEventType() == 45) {
            IRemarkDriverLogEntry remarkEntry = (IRemarkDriverLogEntry) entry;
            String locationRemark = displayInfo.getInspectionLabel();
            String remark = mSectionHolderUtils.getRemarkEventText(remarkEntry, locationRemark);
            setTextAndReveal(mTypeRowView, remark);
        } else {
            setTextAndReveal(mTypeRowView, displayInfo.getInspectionLabel());
        }

        // region data elements
        if (displayInfo instanceof IEldData) {

            // Show no further data for an IWorkTimeExtDriverLogEntry
            // that is not an off duty deferral
            if (entry instanceof IWorkTimeExtDriverLogEntry &&
                    !((IWorkTimeExtDriverLogEntry) entry).isOffDutyDeferral()) {
                return;
            }
            // Casts the entry rather than displayInfo; both refer to the same object, so the
            // IEldData check above covers this cast.
            IEldData eldData = (IEldData) entry;
            String sequenceIdString = DataElementDictionary.getSequenceId(eldData.getSequenceId());
            setTextAndReveal(mSequenceIdRowView, sequenceIdString);

            // OCC or Cycle Change
            if (entry instanceof IOperatingZoneChangeDriverLogEntry) {
                setTextAndReveal(mRecordStatusRowView, mSectionHolderUtils.getRecordStatusString(entry.getRecordStatus(), mContext));

            } else if (entry instanceof ICycleChangeDriverLogEntry) {
                ICycleChangeDriverLogEntry cycleChangeEntry = (ICycleChangeDriverLogEntry) entry;

                setTextAndReveal(mLogDetailNewCycleUsedRowView, String.valueOf(cycleChangeEntry.getNewCycleUsedId()));

                // Event Record Status
                String recordStatusText = mSectionHolderUtils.getRecordStatusString(cycleChangeEntry.getRecordStatus(), mContext);
                setTextAndReveal(mRecordStatusRowView, recordStatusText);

                // Event Record Origin
                int recordOriginValue = mEldDataHelper.getRecordOrigin(entry);
                String recordOriginText = mSectionHolderUtils.getRecordOriginString(recordOriginValue, mContext);
                setTextAndReveal(mRecordOriginRowView, recordOriginText);
            }

            // Duty status data can also be a cycle change entry, in which case the record status
            // and origin rows are written twice with the same helpers.
            if (eldData instanceof IEldDutyStatusData) {

                IEldDutyStatusData eldDutyStatusData = (IEldDutyStatusData) eldData;

                // Event Record Status
                String recordStatusText = mSectionHolderUtils.getRecordStatusString(eldDutyStatusData.getRecordStatus(), mContext);
                setTextAndReveal(mRecordStatusRowView, recordStatusText);

                // Event Record Origin
                int recordOriginValue = mEldDataHelper.getRecordOrigin(entry);
                String recordOriginText = mSectionHolderUtils.getRecordOriginString(recordOriginValue, mContext);
                setTextAndReveal(mRecordOriginRowView, recordOriginText);

                // Distance since last valid coordinates
                int distanceSinceLastValidCoordinate = eldDutyStatusData.getMilesSinceLastValidCoordinate();

                // Zero or negative mileage leaves the distance row hidden at this point, although
                // setLastValidCoordinates below may still reveal it.
                if(distanceSinceLastValidCoordinate > 0 ) {

                   String distanceLastValidCoordStr = String.format(Locale.getDefault(),
                            "%d", eldDutyStatusData.getMilesSinceLastValidCoordinate());
                    setTextAndReveal(mDistanceLastValCoordRowView,
                            distanceLastValidCoordStr);
                }

                // CMV ID
                String cmvIdStr = String.format(Locale.getDefault(), "%s", eldData.getEldVehicleId());
                setTextAndReveal(mCMVRowView, cmvIdStr);
            }
        }
        // endregion

        setCoordinates(entry);
        setLastValidCoordinates(entry);
        setCmv(entry);
        setRecordOrigin(entry);
        setRecordStatus(entry);

        // for off duty deferral entry display text "Off Duty Time Deferral"
        // with Day, Deferred amount but ignore type
        // location and coordinate remains empty
        if (entry instanceof IWorkTimeExtDriverLogEntry) {
            processOffDutyDeferral((IWorkTimeExtDriverLogEntry) entry);
        }
    }

    // endregion

    private String getDefaultValue() {
        // The location row falls back to this value when no location source has content.
        return "";
    }

    /**
     * Sets latitude and longitude coordinates
     *
     * @param entry The log entry
     */
    private void setCoordinates(IDriverLogEntry entry) {

        String latitude = mEldDataHelper.getLatitude(entry);
        String longitude = mEldDataHelper.getLongitude(entry);

        // Both coordinates must be non-null to show either; a single missing value hides both
        // rows.
        if (latitude != null && longitude != null) {
            setTextAndReveal(mLatitudeRowView, latitude);
            setTextAndReveal(mLongitudeRowView, longitude);
        }
    }

    /**
     * Sets LastValidCoordinates
     *
     * @param entry The log entry
     */
    private void setLastValidCoordinates(IDriverLogEntry entry) {
        // The helper result is shown unconditionally, so this row becomes visible even if the
        // earlier mileage check left it hidden.
        String distanceInKmSinceLastValidCoordinates = mEldDataHelper.getDistanceInKmSinceLastValidCoordinates(entry);
        setTextAndReveal(mDistanceLastValCoordRowView, distanceInKmSinceLastValidCoordinates);
    }

    /**
     * Sets CMV ID
     *
     * @param entry The log entry
     */
    private void setCmv(IDriverLogEntry entry) {
        String cmvVIN = mEldDataHelper.getCmv(entry);
        setTextAndReveal(mCMVRowView, cmvVIN);
    }

    /**
     * Sets Record Origin
     *
     * @param entry The log entry
     */
    private void setRecordOrigin(IDriverLogEntry entry) {
        int recordOriginValue = mEldDataHelper.getRecordOrigin(entry);

        // The label is replaced on every bind, so the record origin row always carries this label
        // regardless of the layout text.
        mRecordOriginRowView.setLabelText(mContext.getString(R.string.log_detail_label_can_origin));

        // Uses the dictionary text for the origin, replacing the string from SectionHolderUtils
        // written earlier.
        String recordOriginString = DataElementDictionary.getRecordOrigin(recordOriginValue);
        setTextAndReveal(mRecordOriginRowView, recordOriginString);
    }

    /**
     * Sets Record Status
     *
     * @param entry The log entry
     */
    private void setRecordStatus(IDriverLogEntry entry) {
        int eldRecordStatus = entry.getRecordStatus();
        // Shows the raw numeric record status, replacing the descriptive text from
        // getRecordStatusString written earlier.
        String recordStatusString = String.format(Locale.getDefault(), "%d", eldRecordStatus);
        setTextAndReveal(mRecordStatusRowView, recordStatusString);
    }

    /**
     * Displays "Off Duty Time Deferral" with Day, Deferred amount but ignoring type.
     * <p/>
     * Clears location and coordinates.
     *
     * @param entry the off duty deferral entry to display
     */
    private void processOffDutyDeferral(IWorkTimeExtDriverLogEntry entry) {
        String displayName = mContext.getString(R.string.log_detail_off_duty_time_deferral);
        // update type and deferral rows
        setTextAndReveal(mTypeRowView, displayName);

        // convert the detail value to a day number for display; detail 2 is shown as day 0
        int day = entry.getDetail();

        // Detail 2 maps to day 0 and every other value is shifted up by one, so detail 0 shows
        // "Day 1" and detail 1 shows "Day 2".
        int displayDay = day;
        if (displayDay == 2) {
            displayDay = 0;
        } else {
            displayDay++;
        }
        String prettyDeferralTime = StringUtils.minutesToPretty(entry.getDeferredTime(), false);
        String text = String.format(Locale.getDefault(), "Day %1$d (%2$s)", displayDay, prettyDeferralTime);
        setTextAndReveal(mDeferralRowView, text);

        // clear location and coordinates
        setTextAndReveal(mLocationRowView, "");
        String emptyCoordinate = "";
        setTextAndReveal(mLatitudeRowView, emptyCoordinate);
        setTextAndReveal(mLongitudeRowView, emptyCoordinate);
        setTextAndReveal(mDistanceLastValCoordRowView, "");

        // update event/status and sequence id if available
        if (entry instanceof IEldData) {
            IEldData eldData = (IEldData) entry;
            String status = String.format(Locale.getDefault(), "%d", entry.getRecordStatus());
            String seqId = DataElementDictionary.getSequenceId(eldData.getSequenceId());
            setTextAndReveal(mRecordStatusRowView, status);
            setTextAndReveal(mSequenceIdRowView, seqId);
        }
    }

    /**
     * Sets the text to the specified view and shows row view
     *
     * @param rowView The row view to set
     * @param text    The text to set
     */
    private void setTextAndReveal(LogDetailItemRowView rowView, String text) {
        // Visibility is set to VISIBLE even for empty text, so callers must skip this method to
        // keep a row hidden.
        rowView.setValueText(text);
        rowView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides optional line items
     */
    private void hideOptionalRows() {
        // The ID, date and spacer rows are not in this list; their visibility is handled
        // separately in setLogDetail.
        mTypeRowView.setVisibility(View.GONE);
        mDeferralRowView.setVisibility(View.GONE);
        mLocationRowView.setVisibility(View.GONE);
        mRecordOriginRowView.setVisibility(View.GONE);
        mRecordStatusRowView.setVisibility(View.GONE);
        mLogDetailNewCycleUsedRowView.setVisibility(View.GONE);
        mLatitudeRowView.setVisibility(View.GONE);
        mLongitudeRowView.setVisibility(View.GONE);
        mDistanceLastValCoordRowView.setVisibility(View.GONE);
        mCMVRowView.setVisibility(View.GONE);
        mSequenceIdRowView.setVisibility(View.GONE);
    }
}
