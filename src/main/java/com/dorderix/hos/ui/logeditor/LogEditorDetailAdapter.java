/*
 * Binds a list of driver log entries to RecyclerView rows, each showing an ID label, the entry
 * time, title and body text, plus edit, reassign and remove icons. A resolved modify checker and
 * the showEdit flag decide which icons are visible. Row IDs come either from a resolved generator
 * keyed by position (auto mode) or from a caller-supplied list indexed by position (manual mode);
 * in manual mode the text colors also follow the edit mode and each entry's edited or deleted
 * state. Taps on a row or an icon are passed with the adapter position to every listener in the
 * matching list. The entry list is supplied through setEntries, and each holder keeps the symbol
 * mode, symbol list and edit mode it had when created.
 */
package com.dorderix.hos.ui.logeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLogEntryModifyChecker;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the detail adapter interface and its reassign and remove options, and getAdapter
 * returns this instance, so callers that hold only the interface can still attach it to a
 * RecyclerView.
 */
public class LogEditorDetailAdapter extends RecyclerView.Adapter<LogEditorDetailAdapter.ViewHolder> implements ILogDetailAdapter,ILogDetailAdapter.ILogDetailAdapterReassignOption,ILogDetailAdapter.ILogDetailAdapterRemoveOption
{
    private final Context mContext;
    /**
     * Null until setEntries is called; getItemCount then reports 0, but getItem and
     * onBindViewHolder read the list without a null check.
     */
    private List<IDriverLogEntry> mDriverLogEntries;
    private final List<OnItemClickListener> mListeners;
    private final List<OnReassignItemClickListener> mReassignListeners;
    private final List<OnRemoveItemClickListener> mRemoveListeners;
    /**
     * Gates the reassign and remove icons, and the edit icon together with canEdit; canDelete
     * alone can still make the edit icon eligible.
     */
    private final boolean mShowEdit;

    private static final String LOG_TAG = LogEditorDetailAdapter.class.getSimpleName();

    private static final int LOG_DETAIL_SYMBOL_AUTO_MODE=1;
    public static final int LOG_DETAIL_SYMBOL_MANUAL_MODE=2;

    /**
     * Fixed at construction: it is MANUAL only when the five-argument constructor gets MANUAL and
     * a non-null list, otherwise AUTO.
     */
    private int mLogDetailSymbolMode;

    private List<String> mLogDetailSymbolList;

    /**
     * Static, so every adapter instance shares these colors; they are written by initColor of the
     * most recent manual-mode adapter and stay 0 until one runs.
     */
    private static int mLogDetailOriginalTextColor;
    private static int mLogDetailEditedTextColor;
    private static int mLogDetailDeletedTextColor;
    private static int mLogDetailTimeTextColor;
    private static int mLogDetailMainTextColor;

    /**
     * Stays 0 unless manual mode is accepted; setLogDetail acts only on the values 2 and 3, and
     * any other value leaves a recycled row's colors unchanged.
     */
    private int mLogEditMode;

    /**
     * Constructor
     *
     * @param context    the context used to inflate the list items
     * @param showEdit   flag to determine whether the edit image should be shown
     */
    public LogEditorDetailAdapter(final Context context, final boolean showEdit) {
        mContext = context;
        mShowEdit = showEdit;
        mLogDetailSymbolMode = LOG_DETAIL_SYMBOL_AUTO_MODE;
        mListeners = new ArrayList<>();
        mReassignListeners=new ArrayList<>();
        mRemoveListeners=new ArrayList<>();
    }

    /**
     * Constructor
     *
     * @param context        the context for the driver log entry list items
     * @param showEdit       flag to determine whether the edit image should be shown
     * @param symbolMode     manual set symbol mode,ManualMode:2, AutoMode:1
     * @param symbolList     manual set symbol list
     * @param editMode       log edit mode used to choose the text colors
     */
    public LogEditorDetailAdapter(final Context context, final boolean showEdit,final int symbolMode, final List<String> symbolList, final int editMode) {
        this(context,showEdit);

        // A null list falls back to auto mode, and then editMode is ignored and no colors are
        // loaded.
        if(symbolMode==LOG_DETAIL_SYMBOL_MANUAL_MODE && symbolList!=null) {
            mLogDetailSymbolMode=symbolMode;
            mLogDetailSymbolList=symbolList;
            mLogEditMode=editMode;
            // The only place the shared static colors are resolved from resources.
            initColor();
        }else{
            mLogDetailSymbolMode=LOG_DETAIL_SYMBOL_AUTO_MODE;
        }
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
     * Set the driver log entries to display
     */
    public void setEntries(List<IDriverLogEntry> entries) {
        // Stores the caller's list reference without copying it or notifying RecyclerView, so the
        // caller has to trigger a refresh after changing entries.
        mDriverLogEntries = entries;
    }

    @Override
    public void addOnItemClickListener(final OnItemClickListener listener) {
        // Duplicates are not filtered: a listener added twice is called twice per tap, and one
        // remove call takes out only its first occurrence.
        mListeners.add(listener);
    }

    @Override
    public void removeOnItemClickListener(final OnItemClickListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void addOnReassignItemClickListener(ILogDetailAdapter.OnReassignItemClickListener listener) {
        mReassignListeners.add(listener);
    }

    @Override
    public void removeOnReassignItemClickListener(ILogDetailAdapter.OnReassignItemClickListener listener) {
        mReassignListeners.remove(listener);
    }

    @Override
    public void addOnRemoveItemClickListener(OnRemoveItemClickListener listener) {
        mRemoveListeners.add(listener);
    }

    @Override
    public void removeOnRemoveItemClickListener(OnRemoveItemClickListener listener) {
        mRemoveListeners.remove(listener);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.log_editor_entry_list_item, parent, false);
        // The holder takes a snapshot of mode, symbol list and edit mode, so these settings are
        // fixed for its whole life.
        return new ViewHolder(view,mLogDetailSymbolMode,mLogDetailSymbolList,mLogEditMode);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // RecyclerView binds only positions below getItemCount, so the list is non-null whenever
        // this runs.
        holder.setLogDetail(position, mDriverLogEntries.get(position));
    }

    @Override
    public int getItemCount() {
        return mDriverLogEntries == null ? 0 : mDriverLogEntries.size();
    }

    @Override
    public IDriverLogEntry getItem(int position)
    {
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
        private final TextView mType;
        private final TextView mLocation;
        private final ImageView mEditImage;
        private final ImageView mReassignImage;
        private final ImageView mRemoveImage;
        /**
         * Resolved from the container once per holder, when it is created, and reused on every
         * rebind.
         */
        private final IDriverLogEntryModifyChecker mDriverLogEntryModifyChecker= Container.getInstance().resolve(IDriverLogEntryModifyChecker.class);
        private final int mLogDetailSymbolMode;
        private final List<String> mLogDetailSymbolList;
        private final int mLogEditMode;

        ViewHolder(final View itemView,final int logDetailSymbolMode,List<String> symbolList,int editMode)
        {
            super(itemView);

            mId = (TextView) itemView.findViewById(R.id.log_detail_id);
            mTime = (TextView) itemView.findViewById(R.id.log_detail_time);
            mType = (TextView) itemView.findViewById(R.id.log_detail_type);
            mLocation = (TextView) itemView.findViewById(R.id.log_detail_location);
            mEditImage = (ImageView) itemView.findViewById(R.id.log_detail_edit_image);
            mReassignImage = (ImageView) itemView.findViewById(R.id.log_detail_reassign_image);
            mRemoveImage = (ImageView) itemView.findViewById(R.id.log_detail_remove_image);

            mLogDetailSymbolMode=logDetailSymbolMode;
            mLogDetailSymbolList=symbolList;
            mLogEditMode=editMode;

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // The guard skips taps that arrive while the holder has no adapter position,
                    // for example after its item was removed and before the next layout.
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                    {
                        // The listener lists are plain ArrayLists, so a listener that adds or
                        // removes listeners during this callback causes a
                        // ConcurrentModificationException.
                        for (final ILogDetailAdapter.OnItemClickListener listener : mListeners)
                        {
                            listener.onItemClick(v, position);
                        }
                    }
                }
            });

            mReassignImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                    {
                        for (final ILogDetailAdapter.OnReassignItemClickListener listener : mReassignListeners)
                        {
                            listener.onReassignItemClick(v, position);
                        }
                    }
                }
            });

            mRemoveImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                    {
                        for (final ILogDetailAdapter.OnRemoveItemClickListener listener : mRemoveListeners)
                        {
                            listener.onRemoveItemClick(v, position);
                        }
                    }
                }
            });
        }

        void setLogDetail(final int position, final IDriverLogEntry logEntry)
        {
            String logDetailId=null;

            if(mLogDetailSymbolMode==LOG_DETAIL_SYMBOL_MANUAL_MODE){
                // The symbol list is indexed by the same position as the entries, so it must hold
                // at least as many items as the entry list, or this throws
                // IndexOutOfBoundsException.
                logDetailId=mLogDetailSymbolList.get(position);

                // edit mode 2 shows edited colors, edit mode 3 picks colors per entry state
                if(mLogEditMode==2){
                    setCurrentLogDetailTextColor();

                }else if(mLogEditMode==3){
                    setOriginalAndCurrentLogDetailTextColor(logEntry);
                }

            }else{
                // Resolved again on every bind; the ID depends only on the row position, not on
                // the entry.
                final ILogEntryIdGenerator logEntryIdGenerator = Container.getInstance().resolve(ILogEntryIdGenerator.class);
                logDetailId= logEntryIdGenerator.generateLogEntryId(position);
            }

            // only show edit image if this is allowed
            if ( (mShowEdit && mDriverLogEntryModifyChecker.canEdit(logEntry))
                    || mDriverLogEntryModifyChecker.canDelete(logEntry))
            {
                // Eligibility alone is not enough: for example, with showEdit false, canDelete
                // true and canEditWithCurrentDutyStatus true the icon is shown, but if the last
                // check is false it is hidden.
                if(mDriverLogEntryModifyChecker.canEditWithCurrentDutyStatus(logEntry)) {
                    mEditImage.setVisibility(View.VISIBLE);

                }else{
                    mEditImage.setVisibility(View.GONE);
                }
            }
            else
            {
                // Every branch sets visibility explicitly because holders are recycled and would
                // otherwise keep the previous entry's icon state.
                mEditImage.setVisibility(View.GONE);
            }

            if ( mShowEdit
                && mDriverLogEntryModifyChecker.canReassign(logEntry))
            {
                mReassignImage.setVisibility(View.VISIBLE);
            }
            else
            {
                mReassignImage.setVisibility(View.GONE);
            }

            if ( mShowEdit
                    && mDriverLogEntryModifyChecker.canRemove(logEntry))
            {
                mRemoveImage.setVisibility(View.VISIBLE);
            }
            else
            {
                mRemoveImage.setVisibility(View.GONE);
            }

            // In manual mode this shows the caller's symbol; in auto mode it shows the generated
            // ID.
            mId.setText(logDetailId);
            // A pattern without "ap" is a 24-hour clock, so a local time of 14:05:09 is shown as
            // 14:05:09.
            mTime.setText(DTUtils.toLocal(logEntry.getTimestamp()).toString("hh:mm:ss"));

            // The cast sits outside the try, so an entry that does not implement IDisplayInfo
            // throws ClassCastException here instead of being caught below.
            final IDisplayInfo displayInfo =
                    (IDisplayInfo) logEntry;
            try
            {
                // use try/catch in case the implementation of this throws an error
                mType.setText(displayInfo.getTitleLabel());
                mLocation.setText(displayInfo.getBodyLabel());
            }
            catch (Exception e)
            {
                // if something goes wrong then just skip this
                mType.setText("");
                mLocation.setText("");
                SysLog.error(268435472, LOG_TAG, "exception occurs in " +
                        "method implementations of interface IGraphRemark, remark:" + logEntry.toString(), e);

            }
        }

        private void setOriginalLogDetailTextColor()
        {
            mId.setTextColor(mLogDetailOriginalTextColor);
            mTime.setTextColor(mLogDetailTimeTextColor);
            mType.setTextColor(mLogDetailMainTextColor);
            mLocation.setTextColor(mLogDetailMainTextColor);
        }

        private void setCurrentLogDetailTextColor()
        {
            mId.setTextColor(mLogDetailEditedTextColor);
            mTime.setTextColor(mLogDetailTimeTextColor);
            mType.setTextColor(mLogDetailMainTextColor);
            mLocation.setTextColor(mLogDetailMainTextColor);
        }

        /**
         * Unlike the other color helpers, this paints all four fields, time and main text
         * included, in the deleted color.
         */
        private void setDeleteRemarkTextColor()
        {
            mId.setTextColor(mLogDetailDeletedTextColor);
            mTime.setTextColor(mLogDetailDeletedTextColor);
            mType.setTextColor(mLogDetailDeletedTextColor);
            mLocation.setTextColor(mLogDetailDeletedTextColor);
        }

         //set color when there is original log detail and current log detail
        private void setOriginalAndCurrentLogDetailTextColor(IDriverLogEntry logEntry)
        {
            // Entries that do not implement IDriverLogEntryEdit, or are not edited, get original
            // colors; isDeleted is consulted only for edited entries, so an unedited entry flagged
            // deleted still shows original colors.
            if(logEntry instanceof  IDriverLogEntryEdit) {
                IDriverLogEntryEdit driverLogEntryEdit=(IDriverLogEntryEdit)logEntry;

                if( driverLogEntryEdit.isEdited()) {
                    if(driverLogEntryEdit.isDeleted()){
                        setDeleteRemarkTextColor();
                    }else{
                        setCurrentLogDetailTextColor();
                    }

                }else{
                    setOriginalLogDetailTextColor();
                }
            }else{
                setOriginalLogDetailTextColor();
            }
        }
    }
}
