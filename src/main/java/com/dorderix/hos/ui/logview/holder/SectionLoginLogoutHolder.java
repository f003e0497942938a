/*
 * Fills one RecyclerView item with the details of a single driver log entry: a symbol with the
 * local time, an optional date row, an optional section header and, for entries that carry
 * inspector display info, rows for event type, sequence id, engine hours, odometer, additional
 * info and CMV. The adapter builds the holder with a symbol array, a log date and click listeners,
 * then calls setLogDetail on each bind. setLogDetail first empties the row texts, then writes only
 * the rows that the entry's interfaces call for, revealing each through setTextAndReveal. Later
 * steps overwrite earlier ones, so the order of steps in setLogDetail decides which value a row
 * finally shows.
 */
package com.dorderix.hos.ui.logview.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.LogDetailItemRowView;
import com.dorderix.hos.ui.logview.helper.EldDataHelper;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.DataElementDictionary;
import com.dorderix.xrselddatafile.contract.IEldCertificationOfRecordsData;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SectionLoginLogoutHolder extends RecyclerView.ViewHolder implements ILogViewDetailInspectorHolder {
    private TextView mSectionHeaderTextView;
    private LogDetailItemRowView mSpaceRowView;
    private LogDetailItemRowView mDateRowView;
    private LogDetailItemRowView mIdTimeRowView;
    private LogDetailItemRowView mTypeRowView;
    private LogDetailItemRowView mOdometerRowView;
    private LogDetailItemRowView mEngineHoursRowView;
    private LogDetailItemRowView mSequenceIdRowView;
    private LogDetailItemRowView mAdditionalInfoRowView;
    private LogDetailItemRowView mCMVRowView;
    /**
     * Rows that clearAllRows empties along with the date row. initializeNonEmptyRows replaces this
     * with a fixed-size list from Arrays.asList, so adding to or removing from it would throw.
     */
    private List<LogDetailItemRowView> mNonEmptyRows = new ArrayList<>();
    private final SectionHolderUtils mSectionHolderUtils;
    private final List<ILogDetailAdapter.OnItemClickListener> mListeners;
    private final EldDataHelper mEldDataHelper;
    private final Context mContext;

    /**
     * Read at the bind index, so it must hold an element for every index passed to setLogDetail.
     */
    private final String[] mSymbols;
    /**
     * The log's day. It is formatted as given, without conversion to local time, and compared with
     * the local date of certification-of-records entries.
     */
    private final DTDateTime mLogDateTime;
    /**
     * The date shown in the date row. It is cleared with the row on each bind, so a recycled
     * holder does not keep the value from its previous entry.
     */
    private String mDateEntry;

    public SectionLoginLogoutHolder(View itemView, DriverSession driverSession, List<ILogDetailAdapter.OnItemClickListener> listeners, EldDataHelper eldDataHelper, Context context, String[] symbols, DTDateTime logDateTime) {
        super(itemView);
        mListeners = listeners;
        mEldDataHelper = eldDataHelper;
        mContext = context;
        mSymbols = symbols;
        mDateEntry = "";
        mLogDateTime = logDateTime;

        mSectionHolderUtils = new SectionHolderUtils();
        mSectionHeaderTextView = (TextView) itemView.findViewById(R.id.log_section_detail_id);
        mSpaceRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_space_id);
        mDateRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_date_row);
        mIdTimeRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_id_row);
        mTypeRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_event_type_row);
        mOdometerRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_odometer_row);
        mEngineHoursRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_engine_hours_row);
        mSequenceIdRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_sequence_id_row);
        mAdditionalInfoRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_additional_info_row);
        mCMVRowView = (LogDetailItemRowView) itemView.findViewById(R.id.log_detail_cmv_row);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition returns NO_POSITION when the holder has no current position
                // in the adapter, and listeners are not notified then.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    for (ILogDetailAdapter.OnItemClickListener listener : mListeners) {
                        listener.onItemClick(view, position);
                    } // end for
                }
            }
        });

        // Runs the same reset as each bind, so the views start with empty values before the first
        // bind.
        initializeNonEmptyRows();
        clearAllRows();
    }

    private void initializeNonEmptyRows() {
        mNonEmptyRows = Arrays.asList(
            mIdTimeRowView,
            mTypeRowView,
            mOdometerRowView,
            mEngineHoursRowView,
            mSequenceIdRowView,
            mAdditionalInfoRowView,
            mCMVRowView
        );
    }

    /**
     * Only the value text is emptied; visibility and labels are left as they were.
     */
    private void clearAllRows() {
        List<LogDetailItemRowView> rows = new ArrayList<>();
        rows.add(mDateRowView);
        rows.addAll(mNonEmptyRows);
        for (LogDetailItemRowView row : rows) {
            row.setValueText("");
        } // end for
        mDateEntry = "";
    }

    /**
     * Read from a string resource each time; it is shown only when setLogDetail gets displayHeader
     * as true.
     */
    public final String getHeader() {
        return mContext.getString(R.string.hos_log_section_2_login_logout);
    }

    @Override
    public void setLogDetail(int index, IDriverLogEntry driverLogEntry, boolean displayHeader, int sectionDriverLogType, boolean usesKilometers) {
        // Resetting first keeps values from this holder's previous entry out of rows that the new
        // entry does not write.
        initializeNonEmptyRows();
        clearAllRows();
        // We want to choose and display only the rows that we use for this Duty Status
        // We don't want to see any rows that are empty

        // Rows used here
        // -- Row Date (when is visible)
        // -- Row Event Type
        // -- Row Odometer
        // -- Row Engine Hours
        // -- Row Sequence Id
        // -- Row Additional Info
        // -- Row CMV

        final String symbol = mSymbols[index];
        {
            /* Log Id. */
            mIdTimeRowView.setLabelText(symbol);
            // The timestamp is shown in local time on a 24-hour clock, as "hh" without "ap" gives
            // the hour unchanged. For example, 13:05:09 local time shows as 13:05:09.
            DTDateTime dateTime = driverLogEntry.getTimestamp();
            DTDateTime localDateTime = DTUtils.toLocal(dateTime);
            String hour = localDateTime.toString("hh:mm:ss");
            mIdTimeRowView.setValueText(hour);
        }

        // This section header does not change depending of displayHeader
        if (mDateRowView != null) {
            // Only certification-of-records entries can show the date row; every other entry type
            // hides it.
            if (driverLogEntry instanceof ICertificationOfRecordsDriverLogEntry) {
                // If the entry's local timestamp falls on a different day than the log date, the
                // two strings differ and the row shows the entry's own date; on the same day the
                // row is hidden.
                String logDtEntry = mLogDateTime.toString("yyyy-MM-dd");
                DTDateTime dateTime = driverLogEntry.getTimestamp();
                DTDateTime localDateTime = DTUtils.toLocal(dateTime);
                String dateEntry = localDateTime.toString("yyyy-MM-dd");
                // We display this row if is a date different to the log date
                if (!logDtEntry.equals(dateEntry)) {
                    // The stored date was cleared with the row above, so the date row is set and
                    // revealed on every such bind.
                    if (mDateEntry.isEmpty() || !mDateEntry.equalsIgnoreCase(dateEntry)) {
                        mDateEntry = dateEntry;
                        mDateRowView.setValueText(dateEntry);
                        mDateRowView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDateRowView.setVisibility(View.GONE);
                }
            } else {
                mDateRowView.setVisibility(View.GONE);
            }
        }

        // The header and the space row above it are shown or hidden together.
        if (displayHeader) {
            final String header = getHeader();
            mSectionHeaderTextView.setText(header);
            mSectionHeaderTextView.setVisibility(View.VISIBLE);
            mSpaceRowView.setVisibility(View.VISIBLE);
        } else {
            mSectionHeaderTextView.setVisibility(View.GONE);
            mSpaceRowView.setVisibility(View.GONE);
        }

        // Entries without inspector display info stop here, with only the id/time, date and header
        // set; the other rows keep their emptied text.
        if (!(driverLogEntry instanceof IInspectorDisplayInfo)) {
            return;
        }

        IInspectorDisplayInfo inspectorDisplayInfo = (IInspectorDisplayInfo) driverLogEntry;

        // Event type 45 is a remark entry
        if (driverLogEntry.getEventType() == 45) {
            // The cast requires every entry with event type 45 to implement IRemarkDriverLogEntry,
            // or a ClassCastException is thrown.
            String label = mSectionHolderUtils.getRemarkEventText((IRemarkDriverLogEntry) driverLogEntry, inspectorDisplayInfo.getInspectionLabel());
            setTextAndReveal(mTypeRowView, label);
        } else {
            setTextAndReveal(mTypeRowView, inspectorDisplayInfo.getInspectionLabel());
        } // end if

        if (inspectorDisplayInfo instanceof IEldData) {
            // A work-time-extension entry that is not an off-duty deferral returns here with only
            // its type row set, skipping the sequence id, engine hours, odometer, setCmv and
            // diagnostic steps below.
            if (driverLogEntry instanceof IWorkTimeExtDriverLogEntry && !((IWorkTimeExtDriverLogEntry) driverLogEntry).isOffDutyDeferral()) {
                return;
            }

            if (driverLogEntry instanceof ICertificationOfRecordsDriverLogEntry) {
                // The "%s" format turns the vehicle id into text, and a null id would appear as
                // "null".
                setTextAndReveal(mCMVRowView, String.format(Locale.getDefault(), "%s", ((IEldCertificationOfRecordsData) driverLogEntry).getEldVehicleId()));
                final String timeZoneOffsetText = mContext.getString(R.string.eld_event_certification_of_records_timezone_offset);
                // The entry's time zone offset is formatted by DataElementDictionary using the
                // label text from resources, and the result goes in the additional info row.
                final String timeZoneOffset = DataElementDictionary.getTimeZoneFormatted(((ICertificationOfRecordsDriverLogEntry) driverLogEntry).getTimeZoneOffset(), timeZoneOffsetText);
                setTextAndReveal(mAdditionalInfoRowView, timeZoneOffset);
            }

            /* Sequence Id. */
            final int sequanceId = ((IEldData)driverLogEntry).getSequenceId();
            // Every IEldData entry that gets past the early return shows its sequence id,
            // formatted by DataElementDictionary.
            setTextAndReveal(mSequenceIdRowView, DataElementDictionary.getSequenceId(sequanceId));

            // Both start as the empty default, so their rows stay unrevealed unless a
            // diagnostic/malfunction or login/logout entry supplies a value above zero.
            String engineHoursStr = getDefaultValue();
            String odometerStr = getDefaultValue();
            if (driverLogEntry instanceof IDiagnosticMalfunctionDriverLogEntry ||
                    driverLogEntry instanceof IEldLoginLogoutDriverLogEntry){
                    final float engineHours = ((IEldData) driverLogEntry).getEngineHours();
                    // Only values above zero are shown; -1, zero and negatives keep the default.
                    // For example, 12.46 engine hours becomes "12.5" in a locale that uses a
                    // period for decimals.
                    if (engineHours != -1 && engineHours > 0) {
                        engineHoursStr = String.format(Locale.getDefault(), "%1$.1f", engineHours);
                    } // end if

                    final float odometer = ((IEldData) driverLogEntry).getOdometer();
                    if (odometer != -1 && odometer > 0) {
                        // The odometer is passed through GeoUtils.milesToKm and rounded to a whole
                        // number, so a converted value of 160.9 shows as "161".
                        odometerStr = String.format(Locale.getDefault(), "%1$.0f", GeoUtils.milesToKm(odometer));
                    } else {
                        odometerStr = getDefaultValue();
                    } // end if

            }

            // Engine Hours
            if (!engineHoursStr.equals(getDefaultValue())) {
                setTextAndReveal(mEngineHoursRowView, engineHoursStr);
            }

            // Odometer
            if (!odometerStr.equals(getDefaultValue())) {
                setTextAndReveal(mOdometerRowView, odometerStr);
            }

            // Duty-status entries put their vehicle id in the CMV row, which setCmv below then
            // overwrites.
            if (driverLogEntry instanceof IEldDutyStatusData) {
                setTextAndReveal(mCMVRowView, String.format(Locale.getDefault(), "%s", ((IEldData) driverLogEntry).getEldVehicleId()));
            }
        } // end if

        // Runs for every entry that reaches this point, so the CMV row ends up with the helper's
        // value in place of any vehicle id written above.
        setCmv(driverLogEntry);

        // This runs last, so its event label and additional info replace the type and additional
        // info values written earlier.
        if (driverLogEntry instanceof IDiagnosticMalfunctionDriverLogEntry) {
            processDataDiagnosticAndMalfunction((IDiagnosticMalfunctionDriverLogEntry) driverLogEntry);
        } // end if
    }

    /**
     * The empty string stands for "no value" in the engine hours and odometer checks.
     */
    private String getDefaultValue() {
        return "";
    }

    private void setCmv(IDriverLogEntry driverLogEntry) {
        final String cmv = mEldDataHelper.getCmv(driverLogEntry);
        setTextAndReveal(mCMVRowView, cmv);
    }

    /**
     * The event code gives the type row's label and the diagnostic/malfunction code character
     * gives the additional info text, both resolved through DataElementDictionary.
     */
    private void processDataDiagnosticAndMalfunction(IDiagnosticMalfunctionDriverLogEntry driverLog) {
        final int eventCode = driverLog.getEventCode();
        final char dataCheckCode = driverLog.getDiagnosticMalfunctionCode();

        final String malfunctionIndicatorStatus = DataElementDictionary.getInspectionLabel(mContext, eventCode);
        setTextAndReveal(mTypeRowView, malfunctionIndicatorStatus);

        final String additionalInfo = DataElementDictionary.getAdditionalInfo(mContext, dataCheckCode);
        setTextAndReveal(mAdditionalInfoRowView, additionalInfo);
    }

    /**
     * Every row that setLogDetail fills is made visible here, with no check on whether the text is
     * empty.
     */
    private void setTextAndReveal(final LogDetailItemRowView rowView, final String valueText) {
        rowView.setValueText(valueText);
        rowView.setVisibility(View.VISIBLE);
    }
}
