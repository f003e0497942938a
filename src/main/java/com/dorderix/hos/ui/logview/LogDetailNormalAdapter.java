/*
 * Binds a list of driver log entries to RecyclerView rows that show an id, a time, a title and a
 * location, plus extra detail rows when the operating zone is Canadian. Callers pass in the
 * entries, an optional driver session and the zone flag through setters. Each holder copies the
 * adapter's symbol mode, symbol list and edit mode when it is created, then fills itself on every
 * bind. The row id and its text colours come either from a caller-supplied symbol list (manual
 * mode) or from a generator keyed by position (auto mode). Clicks on a row are forwarded with its
 * adapter position to every registered listener.
 */
package com.dorderix.hos.ui.logview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.geo.contract.GeoConstants;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.holder.SectionHolderUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LogDetailNormalAdapter extends RecyclerView.Adapter<LogDetailNormalAdapter.ViewHolder> implements ILogDetailAdapter
{
    private static final String LOG_TAG = LogDetailNormalAdapter.class.getSimpleName();
    /**
     * Auto mode generates row ids from the position; manual mode reads them from
     * mLogDetailSymbolList and colours rows by mLogEditMode.
     */
    public static final int LOG_DETAIL_SYMBOL_AUTO_MODE = 1;
    public static final int LOG_DETAIL_SYMBOL_MANUAL_MODE = 2;
    private final Context mContext;
    /**
     * Only set in manual mode by the package-private constructor; otherwise it stays 0.
     */
    private int mLogEditMode;
    private int mLogDetailSymbolMode;
    /**
     * In manual mode this list is read by adapter position, so it must hold an element for every
     * entry index.
     */
    private List<String> mLogDetailSymbolList;

    private List<IDriverLogEntry> mDriverLogEntries;
    private DriverSession mDriverSession;
    private final List<OnItemClickListener> mListeners;
    /**
     * These colours are static, so every adapter instance shares them; each call to initColor
     * overwrites them from the context of the adapter that runs it.
     */
    private static int mLogDetailOriginalTextColor;
    private static int mLogDetailEditedTextColor;
    private static int mLogDetailDeletedTextColor;
    private static int mLogDetailTimeTextColor;
    private static int mLogDetailMainTextColor;
    private boolean mIsOperatingZoneCanadian;

    /**
     * This constructor leaves auto mode and loads no colours itself; the colours are still loaded
     * once the first holder is built, because the ViewHolder constructor calls initColor.
     */
    public LogDetailNormalAdapter(Context context)
    {
        mContext = context;
        mLogDetailSymbolMode = LOG_DETAIL_SYMBOL_AUTO_MODE;
        mListeners = new ArrayList<>();
    }

    LogDetailNormalAdapter(Context context, int logDetailSymbolMode, List<String> stringList, int logEditMode)
    {
        this(context);
        initColor();
        // Manual mode needs both the flag and a non-null list. Example: (ctx, MANUAL, null, 3)
        // falls back to auto mode, ignores the list and leaves the edit mode at 0.
        if(logDetailSymbolMode != LOG_DETAIL_SYMBOL_MANUAL_MODE || stringList == null)
        {
            mLogDetailSymbolMode = LOG_DETAIL_SYMBOL_AUTO_MODE;
        }
        else
        {
            mLogDetailSymbolMode = LOG_DETAIL_SYMBOL_MANUAL_MODE;
            mLogDetailSymbolList = stringList;
            mLogEditMode = logEditMode;
        }
    }

    /**
     * Holders already created keep the list reference they copied, so only holders created
     * afterwards see the new list.
     */
    public void setLogDetailSymbolList(List<String> stringList)
    {
        mLogDetailSymbolList = stringList;
    }

    private void initColor()
    {
        mLogDetailOriginalTextColor = ContextCompat.getColor(mContext, R.color.HOS_LOG_DETAIL_ORIGINAL_FONT_COLOR);
        mLogDetailEditedTextColor = ContextCompat.getColor(mContext, R.color.HOS_LOG_DETAIL_EDITED_FONT_COLOR);
        mLogDetailDeletedTextColor = ContextCompat.getColor(mContext, R.color.HOS_LOG_DETAIL_DELETED_FONT_COLOR);
        mLogDetailTimeTextColor = ContextCompat.getColor(mContext, R.color.HOS_LOG_DETAIL_TIME_FONT_COLOR);
        mLogDetailMainTextColor = ContextCompat.getColor(mContext, R.color.HOS_LOG_DETAIL_MAIN_FONT_COLOR);
    }

    /**
     * The list is kept by reference, and the RecyclerView is not notified here; the caller has to
     * notify it after changing the entries.
     */
    public void setEntries(List<IDriverLogEntry> driverLogEntries)
    {
        mDriverLogEntries = driverLogEntries;
    }

    /**
     * The session is only used to choose the distance unit. When it is null, binding falls back to
     * the global length-unit setting.
     */
    public void setDriverSession(DriverSession mSession)
    {
        this.mDriverSession = mSession;
    }

    @Override
    public void addOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        mListeners.add(onItemClickListener);
    }

    @Override
    public void removeOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        mListeners.remove(onItemClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.log_detail_normal_list_item, parent, false);
        // The current mode fields are copied into the holder, so later changes to them do not
        // reach holders that already exist.
        return new ViewHolder(v, mLogDetailSymbolMode, mLogDetailSymbolList, mLogEditMode);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        IDriverLogEntry logEntry = mDriverLogEntries.get(position);
        // For a null entry the holder is left as it was last bound.
        if (logEntry != null)
        {
            holder.setLogDetail(position, logEntry, mIsOperatingZoneCanadian);
            // The date view is hidden on every bind, whatever the entry.
            holder.mDay.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is read at bind time, so it only affects rows bound after it changes.
     */
    public void setOperatingZoneCanadian(boolean isOperatingZoneCanadian)
    {
        mIsOperatingZoneCanadian = isOperatingZoneCanadian;
    }

    @Override
    public int getItemCount()
    {
        // A null list reports zero items, so the RecyclerView never asks for a position in it.
        return (mDriverLogEntries == null) ? 0 : mDriverLogEntries.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Entries of event type 69 get their own view type so their holders are not reused for
        // other entries.
        IDriverLogEntry logEntry = mDriverLogEntries.get(position);
        return (logEntry != null && logEntry.getEventType() == 69) ? 1 : 0;
    }

    @Override
    public IDriverLogEntry getItem(int position)
    {
        // There is no null or bounds check, so the position must be valid for the entries
        // currently set.
        return mDriverLogEntries.get(position);
    }

    @Override
    public RecyclerView.Adapter getAdapter()
    {
        return this;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {

        private final TextView mId;
        private final TextView mTime;
        private final TextView mDay;
        private final TextView mType;
        private final TextView mLocation;
        private final LogDetailItemRowView mCmv;
        private final LogDetailItemRowView mAccumulatedVehicleKilometers;
        private final LogDetailItemRowView mElapsedEngineHours;
        private final LogDetailItemRowView mOdometer;
        private final LogDetailItemRowView mRecordStatus;
        private final LogDetailItemRowView mDeferralRowView;
        private final int mLogDetailSymbolMode;
        private final List<String> mLogDetailSymbolList;
        private final int mLogEditMode;

        /**
         * Replaced by the fixed-size list built in initializeOptionalEmptyRows.
         */
        private List<LogDetailItemRowView> mOptionalRows = new ArrayList<>();

        public ViewHolder(View view, int logDetailSymbolMode, List<String> stringList, int logEditMode)
        {
            super(view);
            // This calls the outer adapter's initColor and loads the shared static colours even
            // when the adapter was built with the public constructor.
            initColor();
            mId = view.findViewById(R.id.log_detail_id);
            mTime = view.findViewById(R.id.log_detail_time);
            mDay =  view.findViewById(R.id.log_detail_date);

            mType = view.findViewById(R.id.log_detail_type);
            mLocation = view.findViewById(R.id.log_detail_location);

            mRecordStatus = view.findViewById(R.id.log_detail_record_status_row);
            mCmv = view.findViewById(R.id.log_detail_cmv_row);
            mAccumulatedVehicleKilometers = view.findViewById(R.id.log_detail_acc_vehicle_kilometers_row);
            mElapsedEngineHours = view.findViewById(R.id.log_detail_elapsed_engine_hours_row);
            mOdometer = view.findViewById(R.id.log_detail_odometer_row);
            mDeferralRowView = view.findViewById(R.id.log_detail_deferral_row);

            mLogDetailSymbolMode = logDetailSymbolMode;
            mLogDetailSymbolList = stringList;
            mLogEditMode = logEditMode;

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // NO_POSITION means the holder is no longer bound to an item, for example
                    // after a removal that has not been laid out yet, so the click is dropped.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION)
                    {
                        // Listeners are called in the order they were added, each with the same
                        // view and position.
                        for (OnItemClickListener listener : mListeners)
                        {
                            listener.onItemClick(v, pos);
                        }
                    }
                }
            });

            // The row list must exist before clearAllRows iterates it, so this order matters.
            initializeOptionalEmptyRows();
            clearAllRows();
        }

        private void initializeOptionalEmptyRows()
        {
            // These six rows stay hidden until additionalElementsForCanada reveals the ones that
            // fit the entry's event type.
            mOptionalRows = Arrays.asList(mRecordStatus, mCmv,
                    mAccumulatedVehicleKilometers, mElapsedEngineHours,
                    mOdometer, mDeferralRowView);
        }

        private void clearAllRows()
        {
            List<LogDetailItemRowView> optionalRows = new ArrayList<>(mOptionalRows);
            for (LogDetailItemRowView optionalRow : optionalRows)
            {
                // Emptying the value and hiding the row keeps rows revealed for a previous entry
                // from showing when the holder is reused.
                optionalRow.setValueText("");
                optionalRow.setVisibility(View.GONE);
            }
        }

        public void setLogDetail(int index, IDriverLogEntry info, boolean isOperatingZoneCanadian)
        {
            // Resetting first means entries outside the Canadian zone, or with unmatched event
            // types, show no optional rows.
            clearAllRows();
            String logDetailIndex;
            if (mLogDetailSymbolMode == LOG_DETAIL_SYMBOL_MANUAL_MODE)
            {
                // The index is the adapter position, so it fails if the symbol list is shorter
                // than the entry list.
                logDetailIndex = mLogDetailSymbolList.get(index);
                // edit mode 2 colours as current, mode 3 by the entry's edit state
                if (mLogEditMode == ILogViewContract.LOG_EDIT_MODE_CURRENT)
                {
                    setCurrentLogDetailTextColor();
                } else if (mLogEditMode == ILogViewContract.LOG_EDIT_MODE_ORIGINAL_AND_CURRENT)
                {
                    setOriginalAndCurrentLogDetailTextColor(info);
                }
            } else
            {
                // The id generator is resolved from the container on each bind and turns the
                // position into the displayed id.
                logDetailIndex = Container.getInstance().resolve(ILogEntryIdGenerator.class).generateLogEntryId(index);
                setNormalLogDetailTextColor();
            }
            mId.setText(logDetailIndex);

            mTime.setText(DTUtils.toLocal(info.getTimestamp()).toString("hh:mm:ss"));

            // This cast is outside the try, so an entry that does not implement IDisplayInfo
            // throws out of the bind; only failures from the lines inside the try are caught.
            final IDisplayInfo displayInfo = (IDisplayInfo) info;
            try
            {
                // The generic title is set first and is replaced only for remark subtypes 100, 130
                // and 131.
                mType.setText(displayInfo.getTitleLabel());
                // remark event
                if (info.getEventType() == 45)
                {
                    IRemarkDriverLogEntry logEntry = (IRemarkDriverLogEntry) info;
                    if (logEntry.getRemarkSubType() == 100)
                    {
                        mType.setText(mContext.getString(R.string.hos_remark_paper_log_start_remark));
                    }
                    else if (logEntry.getRemarkSubType() == 130 ||
                            logEntry.getRemarkSubType() == 131)
                    {
                        // For subtypes 130 and 131 the title is built from the remark text,
                        // trimmed by remark type in getRemarkEventText.
                        mType.setText(getRemarkEventText(logEntry, logEntry.getText()));
                    }
                }
                // The session's unit preference takes precedence; the global setting is used only
                // when no session was set.
                final boolean isKilometers = (mDriverSession != null) ? mDriverSession.isDriversUnitOfDistanceKm() : IgnitionGlobals.isLenUnitKm();
                // The body label is passed through the geo-tag distance conversion so that
                // distances appear in the chosen unit.
                mLocation.setText(GeoUtils.convertGeoTagDistance(displayInfo.getBodyLabel(), isKilometers ? GeoConstants.DistanceUnits.KILOMETERS : GeoConstants.DistanceUnits.MILES));
            } catch (Exception e)
            {
                // On any exception the title and location are blanked, while the id and time
                // already set are kept, and the Canadian rows are still handled below.
                mType.setText("");
                mLocation.setText("");
                SysLog.error(268435472,LOG_TAG,"exception occurs in method implementations of interface IGraphRemark, remark:" + info.toString(), e);
            }
            if(isOperatingZoneCanadian)
            {
                additionalElementsForCanada(info);
            }
        }

        private void additionalElementsForCanada(IDriverLogEntry info)
        {
            // A new helper is made on each bind and supplies the formatted value for each optional
            // row.
            SectionHolderUtils sectionHolderUtils = new SectionHolderUtils();
//            for duty status
            int eventType = info.getEventType();
            // The event-type groups below do not overlap, so each entry fills at most one group;
            // the CMV row is revealed in every group, and other event types leave all optional
            // rows hidden.
            if (eventType == 41 ||
                    eventType == 67 ||
                    eventType == 49 ||
                    eventType == 68)
            {
                // The record status is printed as a decimal integer in the default locale, so its
                // digits follow the device's locale.
                setTextAndReveal(mRecordStatus, String.format(Locale.getDefault(), "%d", info.getRecordStatus()));
                setTextAndReveal(mCmv, sectionHolderUtils.getCmvPowerUnitNumber(info));
                setTextAndReveal(mAccumulatedVehicleKilometers, sectionHolderUtils.getAccumulatedDistance(info));
                setTextAndReveal(mElapsedEngineHours, sectionHolderUtils.getElapsedEngineHours(info));
            }
//            for odometer and engine hours
            if (eventType == 66 ||
                    eventType == 64 ||
                    eventType == 65)
            {
                setTextAndReveal(mOdometer, sectionHolderUtils.getOdometer(info));
                setTextAndReveal(mCmv, sectionHolderUtils.getCmvPowerUnitNumber(info));
                setTextAndReveal(mElapsedEngineHours, sectionHolderUtils.getElapsedEngineHours(info));
            }
//            for deferral event
            if (eventType == 47)
            {
                setTextAndReveal(mRecordStatus, String.format(Locale.getDefault(), "%d", info.getRecordStatus()));
                setTextAndReveal(mDeferralRowView, sectionHolderUtils.getDeferralEventInfo(info));
                setTextAndReveal(mCmv, sectionHolderUtils.getCmvPowerUnitNumber(info));
            }
            if(eventType == 69)
            {
                // This overwrites the label of the deferral row, and nothing shown resets it.
                // Holders for event type 69 have their own view type, so they are not reused for
                // deferral entries.
                setDescriptionAndTextAndReveal(mDeferralRowView, mContext.getString(R.string.log_detail_additional_info), sectionHolderUtils.getUtcInfoCertification(info, mContext));
                setTextAndReveal(mCmv, sectionHolderUtils.getCmvPowerUnitNumber(info));
            }
//            for cycle start
            if(eventType == 106 || eventType == 46)
            {
                setTextAndReveal(mRecordStatus, String.format(Locale.getDefault(), "%d", info.getRecordStatus()));
                setTextAndReveal(mCmv, sectionHolderUtils.getCmvPowerUnitNumber(info));
            }
        }

        /**
         * Only the value changes, so the row keeps the label from its layout or from an earlier
         * setDescriptionAndTextAndReveal call.
         */
        private void setTextAndReveal(LogDetailItemRowView view, String dataStr)
        {
            view.setValueText(dataStr);
            view.setVisibility(View.VISIBLE);
        }

        /**
         * Unlike setTextAndReveal, this also replaces the row's label.
         */
        private void setDescriptionAndTextAndReveal(LogDetailItemRowView view, String labelStr, String dataStr)
        {
            view.setLabelText(labelStr);
            view.setValueText(dataStr);
            view.setVisibility(View.VISIBLE);
        }

        /**
         * Original entries in original-and-current edit mode get the original colour on the id
         * only; the other views use the time and main colours.
         */
        private void setOriginalLogDetailTextColor()
        {
            mId.setTextColor(mLogDetailOriginalTextColor);
            mTime.setTextColor(mLogDetailTimeTextColor);
            mType.setTextColor(mLogDetailMainTextColor);
            mLocation.setTextColor(mLogDetailMainTextColor);
        }

        /**
         * Used in current edit mode and for edited, undeleted entries; only the id colour differs
         * from the original scheme.
         */
        private void setCurrentLogDetailTextColor()
        {
            mId.setTextColor(mLogDetailEditedTextColor);
            mTime.setTextColor(mLogDetailTimeTextColor);
            mType.setTextColor(mLogDetailMainTextColor);
            mLocation.setTextColor(mLogDetailMainTextColor);
        }

        /**
         * Every view of a deleted entry uses the deleted colour.
         */
        private void setDeleteLogDetailTextColor()
        {
            mId.setTextColor(mLogDetailDeletedTextColor);
            mTime.setTextColor(mLogDetailDeletedTextColor);
            mType.setTextColor(mLogDetailDeletedTextColor);
            mLocation.setTextColor(mLogDetailDeletedTextColor);
        }

        /**
         * Auto mode: the id uses the time colour and the time uses the main colour.
         */
        private void setNormalLogDetailTextColor()
        {
            mId.setTextColor(mLogDetailTimeTextColor);
            mTime.setTextColor(mLogDetailMainTextColor);
            mType.setTextColor(mLogDetailMainTextColor);
            mLocation.setTextColor(mLogDetailMainTextColor);
        }

        /**
         * Decision table: a non-editable entry or an unedited one is original; an edited and
         * deleted entry is deleted; an edited entry that is not deleted is current. isDeleted is
         * only consulted for edited entries.
         */
        private void setOriginalAndCurrentLogDetailTextColor(IDriverLogEntry info)
        {
            if (info instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit logEntryEdit = (IDriverLogEntryEdit) info;
                if (logEntryEdit.isEdited())
                {
                    if (logEntryEdit.isDeleted())
                    {
                        setDeleteLogDetailTextColor();
                    } else
                    {
                        setCurrentLogDetailTextColor();
                    }
                } else
                {
                    setOriginalLogDetailTextColor();
                }
            } else
            {
                setOriginalLogDetailTextColor();
            }
        }

        private String getRemarkEventText(IRemarkDriverLogEntry entry, String text)
        {
            StringBuilder remarkEventText = new StringBuilder();
            // remark type 13: drop the last '|'-separated part
            if(entry.getRemarkType() == 13)
            {
                // Text that StringUtils reports as empty is replaced with an empty string before
                // splitting.
                if(StringUtils.isEmpty(text))
                {
                    text = "";
                }
                // Example: "A|B|C" gives words A, B, C and yields "AB", with the kept parts joined
                // without a separator. split also drops trailing empty strings, so "A|B|" gives A,
                // B and yields "A".
                String[] words = text.split("\\|");
                if(words.length > 1)
                {
                    for(int i = 0; i < words.length -1; i++)
                    {
                        remarkEventText.append(words[i]);
                    }
                }
                else
                {
                    // A single part, meaning no '|' in the text, is kept whole.
                    remarkEventText.append(text);
                }
            }
            else
            {
                // Other remark types show the text unchanged.
                remarkEventText.append(text);
            }
            return remarkEventText.toString();
        }
    }

}
