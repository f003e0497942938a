/*
 * Lists driver log entries in a RecyclerView in one of two layouts. In the Canadian operating
 * zone, setEntries reorders entries into sections through LogDetailSectionPresenter, each row's
 * view type is its section type, and a matching section holder is created. Otherwise entries keep
 * their order, every row uses one inspector layout, and US symbols are numbered over active
 * records. setOperatingZoneCanadian and setLogDateTime must come before setEntries, which reads
 * both. setDriverSession must come before rows are created, or every row gets the empty holder.
 */
package com.dorderix.hos.ui.logview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.helper.EldDataHelper;
import com.dorderix.hos.ui.logview.holder.EmptyDriverLogEntry;
import com.dorderix.hos.ui.logview.holder.ILogViewDetailInspectorHolder;
import com.dorderix.hos.ui.logview.holder.LogViewDetailInspectorHolder;
import com.dorderix.hos.ui.logview.holder.SectionCommentsHolder;
import com.dorderix.hos.ui.logview.holder.SectionCycleChangesHolder;
import com.dorderix.hos.ui.logview.holder.SectionDutyStatusChangesHolder;
import com.dorderix.hos.ui.logview.holder.SectionEmptyHeaderHolder;
import com.dorderix.hos.ui.logview.holder.SectionEmptyHolder;
import com.dorderix.hos.ui.logview.holder.SectionEnginePowerHolder;
import com.dorderix.hos.ui.logview.holder.SectionLoginLogoutHolder;
import com.dorderix.hos.ui.logview.model.IDriverLogEntrySection;
import com.dorderix.hos.ui.logview.presenter.LogDetailSectionPresenter;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.List;

class LogDetailInspectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ILogDetailAdapter, ILogDetailAdapter.OnPopulate {

    private static final String LOG_TAG = "LogDetailInspectionAdapter";

    private final Context mContext;
    /**
     * The same list object is passed to every holder constructor except the two empty ones.
     */
    private final List<ILogDetailAdapter.OnItemClickListener> mListeners;
    private final EldDataHelper mEldDataHelper;

    /**
     * Row source for getItemCount, getItem and onBindViewHolder. In the Canadian zone it is the
     * section-ordered list, and position n here must match position n of
     * mDriverLogEntrySectionList.
     */
    private List<IDriverLogEntry> mDriverLogEntries;
    /**
     * Assigned only by setEntries in the Canadian zone with screen mode 0 or 1; it is null until
     * then, and both getPositionInSectionList and Canadian getItemViewType need it set first.
     */
    private List<IDriverLogEntrySection> mDriverLogEntrySectionList;
    /**
     * Stays null until generateSymbols fills it; while null, onCreateViewHolder returns only empty
     * holders.
     */
    private String[] mSymbols;
    private DriverSession mDriverSession;
    private DTDateTime mLogDateTime;
    private boolean mIsOperatingZoneCanadian;

    /**
     * Constructor accepting only context.
     *
     * @param context the context
     */
    LogDetailInspectionAdapter(Context context) {
        mContext = context;
        mListeners = new ArrayList<ILogDetailAdapter.OnItemClickListener>();
        mEldDataHelper = new EldDataHelper();
    }

    public void setOperatingZoneCanadian(boolean isOperatingZoneCanadian) {
        mIsOperatingZoneCanadian = isOperatingZoneCanadian;
    }

    public void setDriverSession(DriverSession driverSession) {
        mDriverSession = driverSession;
    }

    @Override
    public void setLogDetailSymbolList(List<String> datasets) {
        mLogDetailSymbolList = datasets;
    }

    /**
     * Filled through the OnPopulate callback and read only by generateSymbols in the Canadian
     * zone; when it is null there, mSymbols is left as it was.
     */
    private List<String> mLogDetailSymbolList;

    public void setEntries(List<IDriverLogEntry> driverLogEntryList, int screenMode) {
        // Order logEntries by sections (Section 1, Section 2, Section 3, Section 4, Section 5, Section 6)
        if (mIsOperatingZoneCanadian) {
            if (screenMode == 0) { // main fragment
                Logger.get().v(LOG_TAG, "setEntries(): mIsOperatingZoneCanadian: " + mIsOperatingZoneCanadian + " LOG_VIEW_MAIN_FRAGMENT");
                LogDetailSectionPresenter logDetailSectionPresenter = new LogDetailSectionPresenter(0);
                logDetailSectionPresenter.setLogDateTime(mLogDateTime);
                // The adapter passes itself, which implements OnPopulate, so the presenter has a
                // route to setLogDetailSymbolList before generateSymbols runs.
                mDriverLogEntrySectionList = logDetailSectionPresenter.getDriverLogEntriesOrderedBySections(driverLogEntryList, this);
                mDriverLogEntries = logDetailSectionPresenter.getDriverLogEntriesOrderedBySection();
            } else if (screenMode == 1) { // unidentified fragment
                Logger.get().v(LOG_TAG, "setEntries(): mIsOperatingZoneCanadian: " + mIsOperatingZoneCanadian + " LOG_VIEW_UNIDENTIFIED_FRAGMENT");
                LogDetailSectionPresenter logDetailSectionPresenter = new LogDetailSectionPresenter(1);
                logDetailSectionPresenter.setLogDateTime(mLogDateTime);
                mDriverLogEntrySectionList = logDetailSectionPresenter.getDriverLogEntriesOrderedBySections(driverLogEntryList, this);
                mDriverLogEntries = logDetailSectionPresenter.getDriverLogEntriesOrderedBySection();
            }
        } else {
            Logger.get().v(LOG_TAG, "setEntries(): mIsOperatingZoneCanadian: " + mIsOperatingZoneCanadian);
            // Outside the Canadian zone screenMode is ignored, entries keep the given order, and
            // the section list is left untouched.
            mDriverLogEntries = driverLogEntryList;
        }

        // Runs after the lists are set, since US symbols are sized from mDriverLogEntries. A
        // Canadian screenMode other than 0 or 1 leaves both lists from the previous call.
        generateSymbols();
    }

    public void setLogDateTime(DTDateTime logDateTime) {
        mLogDateTime = logDateTime;
    }

    /**
     * @param sectionIndex the index in the mDriverLogEntrySectionList
     * @return the position in the recyclerview
     */
    public int getPositionInSectionList(int sectionIndex) {
        // Scans rows in display order and returns the first row whose getIndex() equals
        // sectionIndex. Example: with indexes 5, 6, 8, asking for 8 returns 2; asking for 7
        // matches nothing and returns 7 unchanged.
        int position = 0;
        for (IDriverLogEntrySection item : mDriverLogEntrySectionList) {
            if (item.getIndex() == sectionIndex) {
                return position;
            }
            position++;
        }
        return sectionIndex;
    }

    /**
     * Generate symbols method.
     */
    private void generateSymbols() {
        if (mIsOperatingZoneCanadian) {

            if (mLogDetailSymbolList != null) {
                mSymbols = new String[mLogDetailSymbolList.size()];
                for (int index = 0; index < mLogDetailSymbolList.size(); index++) {
                    mSymbols[index] = mLogDetailSymbolList.get(index);
                }
            }

        } else {

            // us symbols
            mSymbols = new String[mDriverLogEntries.size()];
            ILogEntryIdGenerator logEntryIdGenerator = Container.getInstance().resolve(ILogEntryIdGenerator.class);
            // The counter advances only on status 1, so ids stay consecutive across skipped rows.
            // Example: statuses 1, 2, 1 give ids generated from counts 0 and 1 at rows 0 and 2,
            // and an empty string at row 1.
            int logCount = 0;
            for (int i = 0; i < mSymbols.length; i++) {
                if (mDriverLogEntries.get(i).getRecordStatus() == 1) { // active record
                    mSymbols[i] = logEntryIdGenerator.generateLogEntryId(logCount);
                    logCount++;
                } else {
                    mSymbols[i] = ""; // don't support symbols for inactive entries
                }
            }
        }
    }

    @Override
    public void addOnItemClickListener(ILogDetailAdapter.OnItemClickListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeOnItemClickListener(ILogDetailAdapter.OnItemClickListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Checked first, for every view type and both zones, so rows drawn before the session and
        // symbols are set still get a holder.
        if (mDriverSession == null || mSymbols == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.log_detail_section_empty, parent, false);
            return new SectionEmptyHolder(view);
        }

        View view;

        if (mIsOperatingZoneCanadian) {
            // view type is the section type
            switch (viewType) {
                // Only section types 1, 2, 3, 4 and 6 have layouts. Type 0, which getItemViewType
                // returns for EmptyDriverLogEntry rows, and any other value fall to the empty
                // header holder.
                case 1:
                    view = LayoutInflater.from(mContext).inflate(R.layout.log_detail_section_duty_status_changes, parent, false);
                    return new SectionDutyStatusChangesHolder(view, mDriverSession, mListeners, mEldDataHelper, mContext, mSymbols);
                case 2:
                    view = LayoutInflater.from(mContext).inflate(R.layout.log_detail_section_login_logout, parent, false);
                    // Only the login/logout holder also receives mLogDateTime.
                    return new SectionLoginLogoutHolder(view, mDriverSession, mListeners, mEldDataHelper, mContext, mSymbols, mLogDateTime);
                case 3:
                    view = LayoutInflater.from(mContext).inflate(R.layout.log_detail_section_cycle_changes, parent, false);
                    return new SectionCycleChangesHolder(view, mListeners, mEldDataHelper, mContext, mSymbols);
                case 4:
                    view = LayoutInflater.from(mContext).inflate(R.layout.log_detail_section_comments, parent, false);
                    return new SectionCommentsHolder(view, mListeners, mContext, mSymbols);
                case 6:
                    view = LayoutInflater.from(mContext).inflate(R.layout.log_detail_section_engine_power, parent, false);
                    return new SectionEnginePowerHolder(view, mDriverSession, mListeners, mEldDataHelper, mContext, mSymbols);
                default:
                    view = LayoutInflater.from(mContext).inflate(R.layout.log_detail_section_empty, parent, false);
                    return new SectionEmptyHeaderHolder(view, mContext);
            }
        } else {
            // Outside the Canadian zone getItemViewType returns 0 for every row, so this one
            // layout serves them all.
            view = LayoutInflater.from(mContext).inflate(R.layout.log_detail_inspector_list_item, parent, false);
            return new LogViewDetailInspectorHolder(view, mDriverSession, mListeners, mEldDataHelper, mContext, mSymbols);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mIsOperatingZoneCanadian) {
            // Rows that are EmptyDriverLogEntry instances map to type 0, which reaches the default
            // case in onCreateViewHolder.
            if (mDriverLogEntrySectionList.get(position) instanceof EmptyDriverLogEntry) {
                return 0;
            } else {
                return mDriverLogEntrySectionList.get(position).getSectionType();
            }
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder from onCreateViewHolder, the empty ones included, is cast to
        // ILogViewDetailInspectorHolder here, so each must implement it. The Canadian call passes
        // the row's first-in-section flag and section type; the US call passes false, 0 and false.
        if (mIsOperatingZoneCanadian) {
            ((ILogViewDetailInspectorHolder) holder).setLogDetail(position, mDriverLogEntries.get(position), mDriverLogEntrySectionList.get(position).isFirstElement(), mDriverLogEntrySectionList.get(position).getSectionType(), true);
        } else {
            ((ILogViewDetailInspectorHolder) holder).setLogDetail(position, mDriverLogEntries.get(position), false, 0, false);
        }
    }

    @Override
    public int getItemCount() {
        // Counts mDriverLogEntries. In the Canadian zone the section list must therefore be at
        // least as long, since getItemViewType indexes it with the same positions.
        return mDriverLogEntries.size();
    }

    @Override
    public IDriverLogEntry getItem(int item) {
        return mDriverLogEntries.get(item);
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        // Returns itself, so code holding only ILogDetailAdapter can attach it to a RecyclerView.
        return this;
    }
}
