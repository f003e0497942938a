package com.dorderix.hos.ui.logview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.hos.ui.GraphLogViewFragment;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

import java.util.ArrayList;

/**
 * Main page of the log view: the driver's graph, the daily status totals and the log details. In
 * the log edit screen modes it shows the original, current or both logs, as the presenter's log
 * edit mode says.
 */
public class LogViewMainFragment extends GraphLogViewFragment implements
        View.OnClickListener,
        ILogViewContract.GraphLogView,
        ILogViewContract.NotifyFragment,
        ILogViewContract.GraphNotifyFragment
{
    private static final String LOG_TAG = "LogViewMainFragment";

    private static final String KEY_GRAPH_START_DAY_SECONDS = "KEY_GRAPH_START_DAY_SECONDS";
    private static final String KEY_GRAPH_LENGTH_SECONDS = "KEY_GRAPH_LENGTH_SECONDS";
    private static final String KEY_GRAPH_IS_DAY_ZOOM = "KEY_GRAPH_IS_DAY_ZOOM";

    private static final int MENU_LOG_OPTIONS = Menu.FIRST + 7;
    private static final int MENU_LOG_OPTIONS_ORDER = 1;
    private static final int MENU_SWITCH_VIEW = Menu.FIRST + 8;
    private static final int MENU_SWITCH_VIEW_ORDER = 2;

    private View mRootView;
    private View mLogViewMainAreaLayout;
    private View mLogViewMainWaitAreaLayout;
    private ImageButton mPreviousDayButton;
    private ImageButton mNextDayButton;
    private TextView mCurrentDateTextView;
    private TextView mDriverInfoTextView;
    private TextView mHosRuleTextView;
    private TextView mOffTimeTextView;
    private TextView mSbTimeTextView;
    private TextView mDTimeTextView;
    private TextView mOnTimeTextView;
    private RecyclerView mLogDetailRecyclerView;
    private ImageButton mZoomInButton;
    private ImageButton mZoomOutButton;
    private ImageButton mSwitchViewButton;
    private MenuItem mSwitchViewMenu;

    private DTDateTime mCurrentDateUtc = DTDateTime.now();
    private LogViewData mLogViewData;
    private boolean mHasLogOptions = false;
    private boolean mIsFirstLogDetailOk = false;

    private ILogDetailAdapter mLogDetailAdapter;
    private LogDetailInspectionAdapter mLogDetailInspectionAdapter;

    private ILogViewContract.FragmentContainer<ILogViewContract.Presenter> mFragmentContainer = null;
    private ILogViewContract.Presenter mPresenter = null;

    private final ILogDetailAdapter.OnItemClickListener mOnItemClickListener = new ILogDetailAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            processLogDetailClicked(position);
        }
    };

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            // The graph follows the list only when the top visible row changes.
            int currentLogDetail = mLogDetailLayoutManager.findFirstVisibleItemPosition();
            if (mCurrentFirstLogDetail != currentLogDetail)
            {
                mCurrentFirstLogDetail = currentLogDetail;
                if (mIsValidScroll && mLogDetailAdapter != null && mLogDetailAdapter.getAdapter().getItemCount() > 0)
                {
                    processLogDetailScrolled(mCurrentFirstLogDetail);
                }
            }

            // Scrolls made by the fragment itself are ignored once.
            mIsValidScroll = true;
        }
    };

    public LogViewMainFragment()
    {
        // Required empty public constructor
    }

    public static LogViewMainFragment newInstance()
    {
        return new LogViewMainFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        mRootView = inflater.inflate(R.layout.log_view_main_fragment, container, false);

        mLogViewMainAreaLayout = mRootView.findViewById(R.id.log_view_main_area_layout);
        mLogViewMainWaitAreaLayout = mRootView.findViewById(R.id.log_view_main_wait_area_layout);

        mPreviousDayButton = mRootView.findViewById(R.id.previous_day_button);
        mPreviousDayButton.setOnClickListener(this);
        mNextDayButton = mRootView.findViewById(R.id.next_day_button);
        mNextDayButton.setOnClickListener(this);

        mCurrentDateTextView = mRootView.findViewById(R.id.current_date_text_view);
        mDriverInfoTextView = mRootView.findViewById(R.id.driver_info_text_view);
        mHosRuleTextView = mRootView.findViewById(R.id.hos_rule_text_view);

        // Without zoom buttons in the layout, zooming goes through the Log Options menu item.
        mZoomInButton = mRootView.findViewById(R.id.zoom_in_button);
        if (mZoomInButton != null)
        {
            mZoomInButton.setOnClickListener(this);
            mZoomOutButton = mRootView.findViewById(R.id.zoom_out_button);
            mZoomOutButton.setOnClickListener(this);

            Button button = mRootView.findViewById(R.id.zoom_6h_button);
            button.setOnClickListener(this);
            button = mRootView.findViewById(R.id.zoom_8h_button);
            button.setOnClickListener(this);
            button = mRootView.findViewById(R.id.zoom_12h_button);
            button.setOnClickListener(this);
            button = mRootView.findViewById(R.id.zoom_24h_button);
            button.setOnClickListener(this);
        }
        else
        {
            mHasLogOptions = true;
        }

        mOffTimeTextView = mRootView.findViewById(R.id.off_time_text_view);
        mSbTimeTextView = mRootView.findViewById(R.id.sb_time_text_view);
        mDTimeTextView = mRootView.findViewById(R.id.d_time_text_view);
        mOnTimeTextView = mRootView.findViewById(R.id.on_time_text_view);

        Context context = getContext();
        mLogDetailRecyclerView = mRootView.findViewById(R.id.log_detail_recycler_view);
        mLogDetailLayoutManager = new LinearLayoutManager(context);
        mLogDetailRecyclerView.setLayoutManager(mLogDetailLayoutManager);
        mLogDetailRecyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        mLogDetailInspectionAdapter = new LogDetailInspectionAdapter(context);
        mLogDetailInspectionAdapter.setEntries(new ArrayList<IDriverLogEntry>(), 0);
        setNewAdapter(mLogDetailInspectionAdapter);

        mHosGraphView = mRootView.findViewById(R.id.hos_graph_view);
        mHosGraphView.setLogView(this);
        mHosGraphView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                mHosGraphView.refresh();
            }
        });

        if (savedInstanceState == null)
        {
            // The graph opens six hours before the current local time.
            DTDateTime localNow = DTUtils.toLocal(mCurrentDateUtc);
            mHosGraphView.setStartDaySeconds((localNow.getHour() - 6) * 3600 + localNow.getMinute() * 60);
        }
        else
        {
            mHosGraphView.restoreStatus(savedInstanceState.getInt(KEY_GRAPH_START_DAY_SECONDS),
                    savedInstanceState.getInt(KEY_GRAPH_LENGTH_SECONDS),
                    savedInstanceState.getBoolean(KEY_GRAPH_IS_DAY_ZOOM));
        }

        setLoading(true);

        return mRootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        mFragmentContainer = Objects.uncheckedCast(context);
        mFragmentContainer.addNotifyFragment(this);
        mFragmentContainer.addGraphNotifyFragment(this);
    }

    @Override
    public void onDetach()
    {
        mFragmentContainer.removeGraphNotifyFragment(this);
        mFragmentContainer.removeNotifyFragment(this);
        mFragmentContainer = null;
        mPresenter = null;

        super.onDetach();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        mLogDetailAdapter.addOnItemClickListener(mOnItemClickListener);
        mLogDetailRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    @Override
    public void onStop()
    {
        mLogDetailRecyclerView.removeOnScrollListener(mOnScrollListener);
        mLogDetailAdapter.removeOnItemClickListener(mOnItemClickListener);

        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        if (mHosGraphView != null)
        {
            mHosGraphView.onDestroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onDetach clears the presenter, so it is fetched again on every resume.
        mPresenter = mFragmentContainer.getPresenter();

        // The switch view button shows only in the log edit screen modes of the zoom layout;
        // otherwise the options menu carries the switch.
        mSwitchViewButton = null;
        if (mPresenter.isLogEditScreenMode() && mZoomInButton != null)
        {
            mSwitchViewButton = mRootView.findViewById(R.id.switch_view_button);
            mSwitchViewButton.setVisibility(View.VISIBLE);
            mSwitchViewButton.setOnClickListener(this);
        }

        mPresenter.start(mFragmentContainer.getSupportLoaderManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A recreated fragment gets its result before onResume has fetched the presenter.
        if (mPresenter == null)
        {
            mPresenter = mFragmentContainer.getPresenter();
        }
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        if (mHasLogOptions)
        {
            menu.add(Menu.NONE, MENU_LOG_OPTIONS, MENU_LOG_OPTIONS_ORDER, R.string.hos_menu_log_options);
        }

        mSwitchViewMenu = null;
        if (mPresenter != null && mPresenter.isLogEditScreenMode() && mSwitchViewButton == null)
        {
            mSwitchViewMenu = menu.add(Menu.NONE, MENU_SWITCH_VIEW, MENU_SWITCH_VIEW_ORDER, R.string.hos_log_switch_view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if (id == MENU_LOG_OPTIONS)
        {
            mPresenter.showHosLogViewMenu(mHosGraphView.getStartDaySeconds(), mHosGraphView.getEndDaySeconds(), mHosGraphView.getFullDaySeconds());
        }
        else if (id == MENU_SWITCH_VIEW)
        {
            mPresenter.switchLogEditView();
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_GRAPH_START_DAY_SECONDS, mHosGraphView.getStartDaySeconds());
        outState.putInt(KEY_GRAPH_LENGTH_SECONDS, mHosGraphView.getLengthSeconds());
        outState.putBoolean(KEY_GRAPH_IS_DAY_ZOOM, mHosGraphView.isDayZoom());
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.previous_day_button)
        {
            mPresenter.selectPreviousDate();
        }
        else if (id == R.id.next_day_button)
        {
            mPresenter.selectNextDate();
        }
        else if (id == R.id.zoom_in_button)
        {
            mHosGraphView.zoomIn();
        }
        else if (id == R.id.zoom_out_button)
        {
            mHosGraphView.zoomOut();
        }
        else if (id == R.id.zoom_6h_button)
        {
            mPresenter.zoomSixHours();
        }
        else if (id == R.id.zoom_8h_button)
        {
            mPresenter.zoomEightHours();
        }
        else if (id == R.id.zoom_12h_button)
        {
            mPresenter.zoomTwelveHours();
        }
        else if (id == R.id.zoom_24h_button)
        {
            mPresenter.zoomFullDay();
        }
        else if (id == R.id.switch_view_button)
        {
            mPresenter.switchLogEditView();
        }
    }

    private void processLogDetailScrolled(int currentLogDetail)
    {
        IDriverLogEntry logEntry = mLogDetailAdapter.getItem(currentLogDetail);
        if (logEntry == null || logEntry.getTimestamp() == null)
        {
            return;
        }

        // The graph is aligned to the whole hour of the top row.
        int currentDaySeconds = (mHosGraphView.getDayOffsetSeconds(logEntry.getTimestamp()) / 3600) * 3600;
        int startDaySeconds = mHosGraphView.getStartDaySeconds();
        if (startDaySeconds != currentDaySeconds
                && (startDaySeconds > currentDaySeconds || mHosGraphView.getEndDaySeconds() != mHosGraphView.getFullDaySeconds()))
        {
            // The list moves the graph, so the graph's next callback must not move the list back.
            mIsFirstLogDetailOk = true;
            mHosGraphView.positionAtDaySeconds(currentDaySeconds);
        }
    }

    private void processLogDetailClicked(int index)
    {
        IDriverLogEntry logEntry = mLogDetailAdapter.getItem(index);
        if (logEntry == null || logEntry.getTimestamp() == null)
        {
            return;
        }

        // Only scroll the graph when the entry lies outside its current range.
        int positionSeconds = mHosGraphView.getDayOffsetSeconds(logEntry.getTimestamp());
        if (!mHosGraphView.isValidTime(positionSeconds))
        {
            mHosGraphView.positionAtDaySeconds(positionSeconds);
        }
    }

    @Override
    public boolean isCanadianOperatingZone()
    {
        return mLogViewData != null && mLogViewData.isOperatingZoneCanadian();
    }

    @Override
    public boolean isLogEditScreenMode()
    {
        return mPresenter != null && mPresenter.isLogEditScreenMode();
    }

    @Override
    public void updateZoomStatus()
    {
        if (mZoomInButton != null)
        {
            // One hour is the narrowest zoom and the full day the widest.
            int lengthSeconds = mHosGraphView.getLengthSeconds();
            mZoomInButton.setEnabled(lengthSeconds != 3600);
            mZoomOutButton.setEnabled(lengthSeconds != mHosGraphView.getFullDaySeconds());
        }
    }

    @Override
    public void showFirstVisibleLogDetail()
    {
        if (mIsFirstLogDetailOk)
        {
            mIsFirstLogDetailOk = false;
            return;
        }

        boolean foundVisible = false;
        try
        {
            if (mLogDetailList != null)
            {
                int position = 0;
                for (IDriverLogEntry logEntry : mLogDetailList)
                {
                    if (logEntry.getTimestamp() != null)
                    {
                        int daySeconds = mHosGraphView.getDayOffsetSeconds(logEntry.getTimestamp());
                        if (daySeconds >= mHosGraphView.getStartDaySeconds() && daySeconds <= mHosGraphView.getEndDaySeconds())
                        {
                            mCurrentFirstLogDetail = position;
                            foundVisible = true;
                            break;
                        }
                    }
                    position++;
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "showFirstVisibleLogDetail(): Exception", e);
        }

        mIsValidScroll = false;
        mLogDetailLayoutManager.scrollToPosition(toAdapterPosition(mCurrentFirstLogDetail, foundVisible));
    }

    @Override
    public void showSelectedLogDetail(int daySeconds)
    {
        super.showSelectedLogDetail(daySeconds);

        // The base class scrolls to the list index; the Canadian sections list it elsewhere.
        if (mLogDetailAdapter == mLogDetailInspectionAdapter && isCanadianOperatingZone())
        {
            mLogDetailLayoutManager.scrollToPositionWithOffset(toAdapterPosition(mCurrentFirstLogDetail, true), 0);
        }
    }

    private int toAdapterPosition(int listIndex, boolean found)
    {
        if (found && mLogDetailAdapter == mLogDetailInspectionAdapter && isCanadianOperatingZone())
        {
            return mLogDetailInspectionAdapter.getPositionInSectionList(listIndex);
        }
        return listIndex;
    }

    private void showLogScreen()
    {
        if (mLogViewData != null)
        {
            // The totals and the list both read the daily that the log edit mode selects.
            updateSwitchViewEnable();
            updateAllowedDays();
            showDateTitle();
            showDailyStatusTime();
            showLogDetails();
            showGraph();
        }
    }

    /**
     * Original only (log edit mode 1) in the log edit screen; the current log otherwise.
     */
    private HosGraphData.Daily getDisplayedDaily()
    {
        HosGraphData graphData = mLogViewData.getDriverGraphData();
        if (mPresenter.isLogEditScreenMode() && mPresenter.getLogEditMode() == ILogViewContract.LOG_EDIT_MODE_ORIGINAL)
        {
            return graphData.getOriginalDaily();
        }
        return graphData.getCurrentDaily();
    }

    private void updateSwitchViewEnable()
    {
        // Switching between original and current only means something on an edited day.
        boolean isEditedForThisDay = mLogViewData.getDriverGraphData().isEditedForThisDay();
        if (mSwitchViewButton != null)
        {
            mSwitchViewButton.setEnabled(isEditedForThisDay);
        }
        if (mSwitchViewMenu != null)
        {
            mSwitchViewMenu.setEnabled(isEditedForThisDay);
        }
    }

    private void updateAllowedDays()
    {
        DTDateTime currentDate = DTUtils.toLocal(mCurrentDateUtc);
        DTDateTime today = DTUtils.toLocal(DTDateTime.now());
        int dayStartHour = mPresenter.getDayStartHour();

        // No day after today, and none before the log display days of the shown daily.
        mNextDayButton.setEnabled(!currentDate.isGreaterEqDate(today, dayStartHour));

        DTDateTime oldestDay = today.getDateOffsetByDays(-getDisplayedDaily().getLogDisplayDays());
        mPreviousDayButton.setEnabled(!currentDate.isLessEqDate(oldestDay, dayStartHour));
    }

    private void showDateTitle()
    {
        DTDateTime currentDate = DTUtils.toLocal(mCurrentDateUtc);
        DTDateTime today = DTUtils.toLocal(DTDateTime.now());
        String dateText = currentDate.toString("yyyy-MM-dd");

        mDriverInfoTextView.setText(mLogViewData.getDriverInfo());
        mHosRuleTextView.setText(getDisplayedDaily().getRuleAbbreviation());

        if (mPresenter.isLogEditScreenMode())
        {
            if (mLogViewData.getDriverGraphData().isEditedForThisDay())
            {
                int suffixId;
                switch (mPresenter.getLogEditMode())
                {
                    case 1:
                        suffixId = R.string.hos_log_date_original;
                        break;
                    case 2:
                        suffixId = R.string.hos_log_date_current;
                        break;
                    default:
                        suffixId = R.string.hos_log_date_original_current;
                        break;
                }
                dateText = String.format("%1$s%2$s", dateText, getString(suffixId));
            }
        }
        else if (currentDate.isSameDate(today, mPresenter.getDayStartHour()))
        {
            dateText = String.format("%1$s%2$s", dateText, getString(R.string.hos_log_date_today));
        }

        mCurrentDateTextView.setText(dateText);
    }

    private void showDailyStatusTime()
    {
        HosGraphData.Daily daily = getDisplayedDaily();

        // Today's totals still grow, so they are truncated to whole minutes; past days are rounded.
        boolean isToday = DTUtils.toLocal(mCurrentDateUtc).isSameDate(DTUtils.toLocal(DTDateTime.now()), mPresenter.getDayStartHour());
        mOffTimeTextView.setText(formatSeconds(daily.getOffDutySeconds(), isToday));
        mSbTimeTextView.setText(formatSeconds(daily.getSleeperBerthSeconds(), isToday));
        mDTimeTextView.setText(formatSeconds(daily.getDriveSeconds(), isToday));
        mOnTimeTextView.setText(formatSeconds(daily.getOnDutySeconds(), isToday));
    }

    private static String formatSeconds(int seconds, boolean truncate)
    {
        return truncate ? StringUtils.secondsToTruncatedMinutesPretty(seconds) : StringUtils.secondsToRoundedMinutesPretty(seconds);
    }

    private void showLogDetails()
    {
        mCurrentFirstLogDetail = 0;
        HosGraphData graphData = mLogViewData.getDriverGraphData();
        ILogDetailAdapter adapter;

        if (mPresenter.isLogEditScreenMode())
        {
            // Edited rows are marked with the symbols of the current, or of all, entries.
            LogDetailNormalAdapter normalAdapter;
            switch (mPresenter.getLogEditMode())
            {
                case 1:
                    mLogDetailList = graphData.getOriginalDaily().getLogDetailNormalList();
                    normalAdapter = new LogDetailNormalAdapter(getContext());
                    break;
                case 2:
                    mLogDetailList = graphData.getCurrentDaily().getLogDetailNormalList();
                    normalAdapter = new LogDetailNormalAdapter(getContext(), LogDetailNormalAdapter.LOG_DETAIL_SYMBOL_MANUAL_MODE,
                            graphData.getCurrentLogDetailSymbolList(), mPresenter.getLogEditMode());
                    break;
                default:
                    mLogDetailList = graphData.getAllDailyLogDetailList();
                    normalAdapter = new LogDetailNormalAdapter(getContext(), LogDetailNormalAdapter.LOG_DETAIL_SYMBOL_MANUAL_MODE,
                            graphData.getAllLogDetailSymbolList(), mPresenter.getLogEditMode());
                    break;
            }
            if (mLogDetailList == null)
            {
                mLogDetailList = new ArrayList<>();
            }
            normalAdapter.setOperatingZoneCanadian(mPresenter.isOperatingZoneCanadian());
            normalAdapter.setDriverSession(mPresenter.getDriverLogSession());
            normalAdapter.setEntries(mLogDetailList);
            adapter = normalAdapter;
        }
        else
        {
            // The inspector view; the Canadian zone groups it in sections (screen mode 0 is the main page).
            mLogDetailList = graphData.getDailyLogDetailInspectorList();
            if (mLogDetailList == null)
            {
                mLogDetailList = new ArrayList<>();
            }
            mLogDetailInspectionAdapter.setOperatingZoneCanadian(mPresenter.isOperatingZoneCanadian());
            mLogDetailInspectionAdapter.setDriverSession(mPresenter.getDriverLogSession());
            mLogDetailInspectionAdapter.setLogDateTime(mCurrentDateUtc);
            mLogDetailInspectionAdapter.setEntries(mLogDetailList, 0);
            adapter = mLogDetailInspectionAdapter;
        }

        setNewAdapter(adapter);
    }

    private void setNewAdapter(ILogDetailAdapter adapter)
    {
        // Only one adapter is subscribed to the click listener at a time.
        if (mLogDetailAdapter != null)
        {
            mLogDetailAdapter.removeOnItemClickListener(mOnItemClickListener);
        }
        mLogDetailAdapter = adapter;
        mLogDetailAdapter.addOnItemClickListener(mOnItemClickListener);
        mLogDetailRecyclerView.setAdapter(mLogDetailAdapter.getAdapter());
    }

    private void showGraph()
    {
        mHosGraphView.initChart(mCurrentDateUtc, mPresenter.getLogEditMode(), !mPresenter.isLogEditScreenMode(),
                mLogViewData.getDriverGraphData(), mPresenter.getDayStartHour());
    }

    @Override
    public void setLoading(boolean isLoading)
    {
        // Without a presenter (before onResume, after onDetach) the layout keeps its state.
        if (mPresenter != null)
        {
            mLogViewMainAreaLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            mLogViewMainWaitAreaLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showLogViewData(LogViewData logViewData)
    {
        // Data arriving after detach is dropped.
        if (mPresenter != null)
        {
            mLogViewData = logViewData;
            mCurrentDateUtc = mLogViewData.getDriverGraphData().getDateUtc();
            showLogScreen();
        }
    }

    @Override
    public void showFullDayGraph()
    {
        mHosGraphView.zoomFullDay();
    }

    @Override
    public void showSixHoursGraph()
    {
        mHosGraphView.zoomSixHours();
    }

    @Override
    public void showEightHoursGraph()
    {
        mHosGraphView.zoomEightHours();
    }

    @Override
    public void showTwelveHoursGraph()
    {
        mHosGraphView.zoomTwelveHours();
    }

    @Override
    public void showPreviousHourGraph()
    {
        mHosGraphView.previousHour();
    }

    @Override
    public void showNextHourGraph()
    {
        mHosGraphView.nextHour();
    }
}
