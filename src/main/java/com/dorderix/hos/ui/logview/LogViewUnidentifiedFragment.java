/*
 * Shows one day of unidentified driving: a time graph, time totals per duty status, and a
 * scrollable list of log entries, with buttons to step between days and zoom the graph. The host
 * activity, cast to a fragment container in onAttach, supplies the presenter in onResume. The
 * presenter then loads data and calls showLogViewData, which redraws the title, totals, list and
 * graph. The graph and the list follow each other both ways: list scrolls move the graph to the
 * entry's hour, and graph callbacks scroll the list. mIsValidScroll and mIsFirstLogDetailOk stop
 * each side from echoing back a move the other has just made.
 */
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
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.hos.ui.GraphLogViewFragment;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.ArrayList;

public class LogViewUnidentifiedFragment extends GraphLogViewFragment implements
        View.OnClickListener,
        ILogViewContract.GraphLogView,
        ILogViewContract.NotifyFragment,
        ILogViewContract.GraphNotifyFragment
{
    /**
     * Tag passed to the Logger when the list-sync methods catch an exception.
     */
    private static final String LOG_TAG = "LogViewUnidentifiedFragment";

    /**
     * Bundle keys under which onSaveInstanceState stores the graph window and onCreateView reads
     * it back after recreation.
     */
    private static final String KEY_GRAPH_START_DAY_SECONDS = "KEY_GRAPH_START_DAY_SECONDS";
    private static final String KEY_GRAPH_LENGTH_SECONDS = "KEY_GRAPH_LENGTH_SECONDS";
    private static final String KEY_GRAPH_IS_DAY_ZOOM = "KEY_GRAPH_IS_DAY_ZOOM";

    /**
     * When the current time is within this many hours of the end of the log day, the first graph
     * window is anchored at the current time instead of six hours before it.
     */
    private static final long DISPLAY_BUFFER_HOURS = 2L;

    /**
     * Item id for the log options menu entry; onOptionsItemSelected matches on it.
     */
    private static final int MENU_LOG_OPTIONS = Menu.FIRST + 9;
    private static final int MENU_LOG_OPTIONS_ORDER = 1;

    private ImageButton mPreviousDayButton;
    private ImageButton mNextDayButton;
    private TextView mCurrentDateTextView;
    private TextView mDriverInfoTextView;
    private TextView mVehicleTextView;
    private View mLogViewUnidentifiedAreaLayout;
    private View mLogViewUnidentifiedWaitAreaLayout;
    private TextView mLogViewUnidentifiedNotAvailableTextView;

    private DTDateTime mCurrentDateUtc = DTDateTime.now();
    private LogViewData mLogViewData;

    private TextView mOffTimeTextView;
    private TextView mSbTimeTextView;
    private TextView mDTimeTextView;
    private TextView mOnTimeTextView;
    private TextView mTotalHoursTextView;
    private TextView mLogDetailNoDataTextView;
    private RecyclerView mLogDetailRecyclerView;
    private Context mContext;

    private ImageButton mZoomInButton;
    private ImageButton mZoomOutButton;

    /**
     * Holds the sum of the four status durations in seconds, not hours; showDailyStatusTime sets
     * it and showTotalHours reads it.
     */
    private int mTotalHours;
    /**
     * True only when the inflated layout has no zoom buttons, in which case a log options menu
     * entry is added instead.
     */
    private boolean mHasLogOptions = false;
    /**
     * One-shot flag: set when a list scroll moves the graph, then consumed by the next
     * showFirstVisibleLogDetail so the list is not scrolled back in response.
     */
    private boolean mIsFirstLogDetailOk = false;

    /**
     * The concrete adapter that is always built; mLogDetailAdapter is the adapter currently
     * attached, and it is the one holding mOnItemClickListener.
     */
    private LogDetailInspectionAdapter mLogDetailInspectionAdapter;
    private ILogDetailAdapter mLogDetailAdapter;

    private ILogViewContract.FragmentContainer<ILogViewContract.Presenter> mFragmentContainer = null;
    private ILogViewContract.Presenter mPresenter = null;

    /**
     * Clicking a list row moves the graph to that entry if its time is outside the visible window.
     */
    private ILogDetailAdapter.OnItemClickListener mOnItemClickListener = new ILogDetailAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            processLogDetailClicked(position);
        }
    };

    /**
     * Fires on every scroll but acts only when the first visible row index changes. Programmatic
     * scrolls from showFirstVisibleLogDetail and showSelectedLogDetail clear mIsValidScroll first,
     * so their scroll does not drive the graph.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            int currentLogDetail = mLogDetailLayoutManager.findFirstVisibleItemPosition();

            if (mCurrentFirstLogDetail != currentLogDetail)
            {
                mCurrentFirstLogDetail = currentLogDetail;

                if (mIsValidScroll)
                {
                    // Skips empty lists, where there is no entry to look up for the row index.
                    if (mLogDetailInspectionAdapter.getItemCount() > 0)
                    {
                        processLogDetailScrolled(mCurrentFirstLogDetail);
                    }
                }
            }

            // This is to ignore scroll when the fragment is created
            mIsValidScroll = true;
        }
    };

    public LogViewUnidentifiedFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment LogViewUnidentifiedFragment.
     */
    public static LogViewUnidentifiedFragment newInstance()
    {
        LogViewUnidentifiedFragment fragment = new LogViewUnidentifiedFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needed for onCreateOptionsMenu to be called, which adds the log options item when there
        // are no zoom buttons.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.log_view_unidentified_fragment, container, false);

        mLogViewUnidentifiedAreaLayout = root.findViewById(R.id.log_view_unidentified_area_layout);
        mLogViewUnidentifiedWaitAreaLayout = root.findViewById(R.id.log_view_unidentified_wait_area_layout);
        mLogViewUnidentifiedNotAvailableTextView = root.findViewById(R.id.log_view_unidentified_not_available_text_view);

        mPreviousDayButton = root.findViewById(R.id.previous_day_button);
        mPreviousDayButton.setOnClickListener(this);

        mCurrentDateTextView = root.findViewById(R.id.current_date_text_view);
        mDriverInfoTextView = root.findViewById(R.id.driver_info_text_view);
        mVehicleTextView = root.findViewById(R.id.hos_rule_text_view);

        mNextDayButton = root.findViewById(R.id.next_day_button);
        mNextDayButton.setOnClickListener(this);

        // Only some layouts contain the zoom controls; the null check on the zoom-in button
        // decides for all six zoom buttons.
        mZoomInButton = root.findViewById(R.id.zoom_in_button);
        if (mZoomInButton != null)
        {
            mZoomInButton.setOnClickListener(this);

            mZoomOutButton = root.findViewById(R.id.zoom_out_button);
            mZoomOutButton.setOnClickListener(this);

            Button zoom6HButton = root.findViewById(R.id.zoom_6h_button);
            zoom6HButton.setOnClickListener(this);

            Button zoom8HButton = root.findViewById(R.id.zoom_8h_button);
            zoom8HButton.setOnClickListener(this);

            Button zoom12HButton = root.findViewById(R.id.zoom_12h_button);
            zoom12HButton.setOnClickListener(this);

            Button zoom24HButton = root.findViewById(R.id.zoom_24h_button);
            zoom24HButton.setOnClickListener(this);
        }
        else
        {
            mHasLogOptions = true;
        }

        mOffTimeTextView = root.findViewById(R.id.off_time_text_view);
        mSbTimeTextView = root.findViewById(R.id.sb_time_text_view);
        mDTimeTextView = root.findViewById(R.id.d_time_text_view);
        mOnTimeTextView = root.findViewById(R.id.on_time_text_view);
        mTotalHoursTextView = root.findViewById(R.id.total_hours_text_view);
        mLogDetailNoDataTextView = root.findViewById(R.id.log_detail_no_data);

        // mContext is taken here, so it is only set once the view has been created.
        mContext = getContext();
        mLogDetailRecyclerView = root.findViewById(R.id.log_detail_recycler_view);
        mLogDetailLayoutManager = new LinearLayoutManager(mContext);
        mLogDetailRecyclerView.setLayoutManager(mLogDetailLayoutManager);

        mLogDetailInspectionAdapter = new LogDetailInspectionAdapter(getContext());

        DividerItemDecoration rvInspectionDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        mLogDetailRecyclerView.addItemDecoration(rvInspectionDecoration);

        mLogDetailAdapter = mLogDetailInspectionAdapter;
        // When data is already held, for example after the view was recreated, the list is rebuilt
        // from the previous entries with the Canadian-zone setting. Otherwise the empty adapter is
        // attached, and showLogDetails fills it later.
        if( mLogViewData != null && mLogViewData.isOperatingZoneCanadian())
        {
            mLogDetailInspectionAdapter.setOperatingZoneCanadian(mPresenter.isOperatingZoneCanadian());
            mLogDetailInspectionAdapter.setEntries(mLogDetailList, 1);
            setNewAdapter(mLogDetailInspectionAdapter);
        }
        else
        {
            mLogDetailRecyclerView.setAdapter(mLogDetailInspectionAdapter);
        }


        mHosGraphView = root.findViewById(R.id.hos_graph_view);
        mHosGraphView.setLogView(this);

        // Refresh the graph whenever its layout changes
        mHosGraphView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The graph is redrawn on every size or position change, such as a rotation, so
                // its scale matches the new bounds.
                mHosGraphView.refresh();
            }
        });

        // Check if it is the first time the fragment is created or due to orientation change
        // or any other forced destroys and creates
        if (savedInstanceState == null)
        {
            // Position the graph so that the current time is visible
            int startDayOffsetSeconds = 0;

            LoginApplication app = LoginApplication.getInstance();
            // The log day starts at the active driver's start-of-day hour, so day bounds are
            // computed in local time and then converted back to UTC.
            int activeStartOfDay = app.getDriverSession(app.isPrimaryDriverActive()).getActiveStartOfDay();
            DTDateTime localDate = DTUtils.toLocal(mCurrentDateUtc);
            DTDateTime startOfDay = localDate.getDayStart(activeStartOfDay);
            DTDateTime startOfDayPlusOneDay = startOfDay.getNextDay();

            DTDateTime startOfDayUtc = DTUtils.fromLocal(startOfDay);
            DTDateTime startOfDayPlusOneDayUtc = DTUtils.fromLocal(startOfDayPlusOneDay);

            // If now plus the two-hour buffer passes the next day start, the window is anchored at
            // the current time. Otherwise it starts six hours back, but never before the day
            // start.
            DTDateTime endDate = mCurrentDateUtc.getDateOffsetByHours(DISPLAY_BUFFER_HOURS);
            if (endDate.isGreater(startOfDayPlusOneDayUtc))
            {
                // The offset is 86400 minus the seconds the span reports between the day end and
                // now. For example, a span of 3600 s gives 82800, which is one hour before the day
                // end. The constant assumes a 24-hour day.
                startDayOffsetSeconds = 86400 - (int) (new DTTimeSpan(startOfDayPlusOneDayUtc, mCurrentDateUtc)).getTotalSeconds();
            }
            else
            {
                // Example: with the day starting at 00:00 and the current time 14:00, the start
                // time is 08:00 and the span is 28800 s. Before 06:00 the start time falls before
                // the day start, so the offset stays 0.
                DTDateTime startTime = mCurrentDateUtc.getDateOffsetByHours(-6);
                if (!startTime.isLess(startOfDayUtc))
                {
                    startDayOffsetSeconds = (int) (new DTTimeSpan(startTime, startOfDayUtc)).getTotalSeconds();
                }
            }
            mHosGraphView.setStartDaySeconds(startDayOffsetSeconds);
        }
        else
        {
            // Restores the exact window and zoom mode saved in onSaveInstanceState instead of
            // recomputing them from the current time.
            int startDaySeconds = savedInstanceState.getInt(KEY_GRAPH_START_DAY_SECONDS);
            int lengthSeconds = savedInstanceState.getInt(KEY_GRAPH_LENGTH_SECONDS);
            boolean isDayZoom = savedInstanceState.getBoolean(KEY_GRAPH_IS_DAY_ZOOM);
            mHosGraphView.restoreStatus(startDaySeconds, lengthSeconds, isDayZoom);
        }

        // This only changes the layout when mPresenter is already set. mPresenter is set in
        // onResume and cleared in onDetach, so on a first creation this call does nothing.
        setLoading(true);

        return root;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The hosting context is used as the container; registering here lets it send
        // notifications to this fragment until onDetach unregisters it.
        mFragmentContainer = Objects.uncheckedCast(context);
        mFragmentContainer.addNotifyFragment(this);
        mFragmentContainer.addGraphNotifyFragment(this);
    }

    @Override
    public void onDetach()
    {
        // Unregisters in the reverse order of onAttach. Clearing mPresenter makes setLoading and
        // showLogViewData ignore any callbacks that arrive after detaching.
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

        // The click listener is added only while started, and onStop removes it. setNewAdapter
        // moves it when the adapter is swapped, so only the attached adapter holds it.
        if (this.mLogDetailAdapter != null )
        {
            this.mLogDetailAdapter.addOnItemClickListener(mOnItemClickListener);
        }

        mLogDetailRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    @Override
    public void onStop()
    {
        mLogDetailRecyclerView.removeOnScrollListener(mOnScrollListener);

        if (mLogDetailAdapter != null) {
            mLogDetailAdapter.removeOnItemClickListener(mOnItemClickListener);
        }

        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        if (mHosGraphView != null)
        {
            // Lets the graph release whatever it holds before the view hierarchy goes away.
            mHosGraphView.onDestroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reset mPresenter because it gets cleared in onDetach()
        mPresenter = mFragmentContainer.getPresenter();
        // The presenter is fetched again on every resume and started with the host's loader
        // manager. Loading results then come back through setLoading and showLogViewData.
        mPresenter.start(mFragmentContainer.getSupportLoaderManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every activity result to the presenter without filtering by request code.
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        if (mHasLogOptions)
        {
            // The item is added only for layouts without zoom buttons, at order 1 and with no
            // group.
            menu.add(Menu.NONE, MENU_LOG_OPTIONS, MENU_LOG_OPTIONS_ORDER, R.string.hos_menu_log_options);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if( id == MENU_LOG_OPTIONS)
        {
            // Passes the graph's current window and full-day length so the presenter's menu can
            // act on what is on screen.
            mPresenter.showHosLogViewMenu(mHosGraphView.getStartDaySeconds(), mHosGraphView.getEndDaySeconds(), mHosGraphView.getFullDaySeconds());
        }

        // Returns true for every item, even ones this fragment does not handle.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The graph window (start offset, length and zoom mode) is saved so a recreation shows the
        // same range.
        outState.putInt(KEY_GRAPH_START_DAY_SECONDS, mHosGraphView.getStartDaySeconds());
        outState.putInt(KEY_GRAPH_LENGTH_SECONDS, mHosGraphView.getLengthSeconds());
        outState.putBoolean(KEY_GRAPH_IS_DAY_ZOOM, mHosGraphView.isDayZoom());
    }

    @Override
    public void onClick(View v)
    {
        // Day stepping and the fixed 6, 8, 12 and 24 hour zooms go through the presenter. Zoom in
        // and zoom out act directly on the graph.
        int id = v.getId();
        if( id == R.id.previous_day_button)
        {
            mPresenter.selectPreviousDate();
        }
        else if( id == R.id.next_day_button)
        {
            mPresenter.selectNextDate();
        }
        else if( id == R.id.zoom_in_button)
        {
            mHosGraphView.zoomIn();
        }
        else if( id == R.id.zoom_out_button)
        {
            mHosGraphView.zoomOut();
        }
        else if( id == R.id.zoom_6h_button)
        {
            mPresenter.zoomSixHours();
        }
        else if( id == R.id.zoom_8h_button)
        {
            mPresenter.zoomEightHours();
        }
        else if( id == R.id.zoom_12h_button)
        {
            mPresenter.zoomTwelveHours();
        }
        else if( id == R.id.zoom_24h_button)
        {
            mPresenter.zoomFullDay();
        }
    }

    /**
     * Moves the graph so it starts at the whole hour of the row now at the top of the list.
     */
    private void processLogDetailScrolled(int currentLogDetail)
    {
        IDriverLogEntry logEntry = mLogDetailAdapter.getItem(currentLogDetail);
        if (logEntry != null) {
            int daySeconds = mHosGraphView.getDayOffsetSeconds(logEntry.getTimestamp());
            // Integer division truncates the offset to whole hours. For example, 5430 s gives 1
            // hour, which is 3600 s.
            int daySecondsHours = daySeconds / 3600;
            int currentDaySeconds = daySecondsHours * 3600;
            int startDaySeconds = mHosGraphView.getStartDaySeconds();

            if (startDaySeconds == currentDaySeconds)
            {
                // Already at the starting day seconds
                return;
            }

            // The graph moves back for an earlier hour, or for a later hour only while the window
            // does not yet end at the full day end. This keeps the window from being pushed past
            // the end of the day.
            if (startDaySeconds > currentDaySeconds || mHosGraphView.getEndDaySeconds() != mHosGraphView.getFullDaySeconds())
            {
                // The list drives the graph here, so the next showFirstVisibleLogDetail() is skipped
                mIsFirstLogDetailOk = true;
                mHosGraphView.positionAtDaySeconds(currentDaySeconds);
            }
        }
    }

    private void processLogDetailClicked(int index)
    {
        IDriverLogEntry logEntry = mLogDetailAdapter.getItem(index);
        // The entry's timestamp is turned into a graph day offset so it can be tested against the
        // visible window.
        int postionSeconds = mHosGraphView.getDayOffsetSeconds(logEntry.getTimestamp());

        // Only scroll if the log detail time is outside current graph range
        if (!mHosGraphView.isValidTime(postionSeconds)) {
            mHosGraphView.positionAtDaySeconds(postionSeconds);
        }
    }

    @Override
    public boolean isCanadianOperatingZone()
    {
        // Requires mLogViewData to be set; showLogViewData sets it.
        return mLogViewData.isOperatingZoneCanadian();
    }

    @Override
    public void updateZoomStatus()
    {
        // Only layouts with zoom buttons have anything to update. Both buttons are enabled first,
        // then zoom-in is disabled at the one-hour minimum (3600 s) and zoom-out at the full day.
        if( mZoomInButton != null )
        {
            mZoomInButton.setEnabled(true);
            mZoomOutButton.setEnabled(true);
            int lengthSeconds = mHosGraphView.getLengthSeconds();
            if (lengthSeconds == 3600) {
                mZoomInButton.setEnabled(false);
            } else if (lengthSeconds == mHosGraphView.getFullDaySeconds())
            {
                mZoomOutButton.setEnabled(false);
            }
        }
    }

    @Override
    public void showFirstVisibleLogDetail()
    {
        // Consumes the flag set by processLogDetailScrolled, so a graph move caused by the list
        // does not scroll the list again.
        if (mIsFirstLogDetailOk) {
            mIsFirstLogDetailOk = false;
            return;
        }

        boolean foundVisible = false;
        try {

            if (mLogDetailList != null && mLogDetailList.size() > 0) {

                int position = -1;
                for (IDriverLogEntry logEntry : mLogDetailList)
                {
                    // The index counts every entry, including those skipped for a null timestamp,
                    // so it stays equal to the entry's index in mLogDetailList.
                    position++;

                    DTDateTime logEntryTimestamp = logEntry.getTimestamp();
                    if (logEntryTimestamp == null) {
                        continue;
                    }
                    // The graph's day offset already counts from the day start hour, so the
                    // entry timestamp is compared with the graph window as it is.
                    int logEntryStartPosition = mHosGraphView.getDayOffsetSeconds(logEntryTimestamp);
                    int startDaySeconds = mHosGraphView.getStartDaySeconds();
                    int endDaySeconds = mHosGraphView.getEndDaySeconds();
                    // Picks the first entry whose offset lies inside the window, with both ends
                    // included. If none does, mCurrentFirstLogDetail keeps its previous value,
                    // which is 0 right after showLogDetails.
                    if (logEntryStartPosition >= startDaySeconds && logEntryStartPosition <= endDaySeconds)
                    {
                        mCurrentFirstLogDetail = position;
                        foundVisible = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "showFirstVisibleLogDetail(): Exception", e);
        }

        // When setting the position, the scroll callback has to be ignored
        mIsValidScroll = false;
        // In the Canadian zone the adapter's rows differ from mLogDetailList indexes, so the found
        // index is converted to its position in the section list.
        if (mLogViewData.isOperatingZoneCanadian() && foundVisible) {
            mCurrentFirstLogDetail = mLogDetailInspectionAdapter.getPositionInSectionList(mCurrentFirstLogDetail);
        }
        // scrollToPosition only brings the row into view and does not force it to the top.
        mLogDetailLayoutManager.scrollToPosition(mCurrentFirstLogDetail);
    }

    @Override
    public void showSelectedLogDetail(int daySeconds)
    {
        // Finds the entry whose start is nearest to daySeconds. The early break relies on the
        // entries being in time order, since it stops at the first one whose distance grows.
        boolean foundVisible = false;
        try
        {
            if (mLogDetailList != null && mLogDetailList.isEmpty() == false)
            {
                int index = -1;
                int diffSeconds = Integer.MAX_VALUE;
                for( IDriverLogEntry logEntry : mLogDetailList )
                {
                    index++;
                    int logEntryStart = mHosGraphView.getDayOffsetSeconds(logEntry.getTimestamp());
                    int sectionDiff = Math.abs(logEntryStart - daySeconds);

                    // Find the entry closest to daySeconds, keeping the earlier one on a tie
                    if(sectionDiff > diffSeconds)
                    {
                        break;
                    }
                    else if( sectionDiff == diffSeconds)
                    {
                        // On a tie, a later entry at or after daySeconds loses. For example, with
                        // daySeconds 3600 and entries at 0, 3000 and 4200, the distances are 3600,
                        // 600 and 600, so index 1 at 3000 is kept.
                        if( daySeconds <= logEntryStart )
                        {
                            break;
                        }
                    }

                    diffSeconds = sectionDiff;
                    mCurrentFirstLogDetail = index;
                    foundVisible = true;
                }
            }
        }
        catch (Exception ex)
        {
            Logger.get().w(LOG_TAG, "showSelectedLogDetail(): Exception", ex);
        }

        // When setting the position, the scroll callback has to be ignored
        mIsValidScroll = false;

        if (mLogViewData.isOperatingZoneCanadian() && foundVisible) {
            mCurrentFirstLogDetail = mLogDetailInspectionAdapter.getPositionInSectionList(mCurrentFirstLogDetail);
        }
        // An offset of 0 places the chosen row at the top of the list, unlike scrollToPosition in
        // showFirstVisibleLogDetail.
        mLogDetailLayoutManager.scrollToPositionWithOffset(mCurrentFirstLogDetail, 0);
    }

    @Override
    public boolean isLogEditScreenMode()
    {
        // This view is read-only, so it never reports log edit mode.
        return false;
    }

    private void showLogScreen()
    {
        if (mLogViewData != null)
        {
            // showDailyStatusTime must run before showTotalHours, because it computes mTotalHours.
            // Nothing is drawn until data has arrived.
            updateAllowedDays();
            showDateTitle();
            showDailyStatusTime();
            showTotalHours();
            showLogDetails();
            showGraph();
        }
    }

    private void updateAllowedDays()
    {
        DTDateTime dateLocal = DTUtils.toLocal(mCurrentDateUtc);
        DTDateTime today = DTUtils.toLocal(DTDateTime.now());

        // Day comparisons below use the presenter's day start hour, so a "date" here means a log
        // day rather than a calendar day.
        int activeStartOfDay = mPresenter.getDayStartHour();

        // can't go beyond a current day
        if (dateLocal.isGreaterEqDate(today, activeStartOfDay))
        {
            // Next is disabled on the current log day or any later one.
            mNextDayButton.setEnabled(false);
        }
        else
        {
            mNextDayButton.setEnabled(true);
        }

        // can't go before the allowed display days
        int allowedDays = mLogViewData.getUnidentifiedGraphData().getCurrentDaily().getLogDisplayDays();
        // The earliest reachable day is the display-day count before today; previous is disabled
        // on or before it. For example, with 7 display days, the day 7 days back is the last one
        // that can be shown.
        DTDateTime pastDays = today.getDateOffsetByDays(-allowedDays);

        if (dateLocal.isLessEqDate(pastDays, activeStartOfDay))
        {
            mPreviousDayButton.setEnabled(false);
        }
        else
        {
            mPreviousDayButton.setEnabled(true);
        }
    }

    private void showDateTitle()
    {
        DTDateTime current = DTUtils.toLocal(mCurrentDateUtc);
        DTDateTime today = DTUtils.toLocal(DTDateTime.now());

        mDriverInfoTextView.setText(mLogViewData.getUnidentifiedInfo());

        int activeStartOfDay = mPresenter.getDayStartHour();
        if (current.isSameDate(today, activeStartOfDay))
        {
            String todayText = getString(R.string.hos_log_date_today);
            // On the current log day, the "today" text is placed right after the yyyy-MM-dd date
            // with no separator.
            mCurrentDateTextView.setText(String.format("%1$s%2$s", current.toString("yyyy-MM-dd"), todayText));
        }
        else
        {
            mCurrentDateTextView.setText(current.toString("yyyy-MM-dd"));
        }

        mVehicleTextView.setText(mLogViewData.getVehicleInfo());
    }

    private void showDailyStatusTime()
    {
        // Daily status time of current daily
        int offSeconds = mLogViewData.getUnidentifiedGraphData().getCurrentDaily().getOffDutySeconds();
        int sbSeconds = mLogViewData.getUnidentifiedGraphData().getCurrentDaily().getSleeperBerthSeconds();
        int dSeconds = mLogViewData.getUnidentifiedGraphData().getCurrentDaily().getDriveSeconds();
        int onSeconds = mLogViewData.getUnidentifiedGraphData().getCurrentDaily().getOnDutySeconds();
        // Adds the seconds of all four statuses; showTotalHours formats this sum.
        mTotalHours = offSeconds + sbSeconds + dSeconds + onSeconds;

        DTDateTime localDate = DTUtils.toLocal(mCurrentDateUtc);
        DTDateTime today = DTUtils.toLocal(DTDateTime.now());

        boolean isToday = localDate.isSameDate(today, mPresenter.getDayStartHour());
        // Today's totals, which are still running, are truncated to minutes, while past days are
        // rounded.
        mOffTimeTextView.setText(isToday ?
                StringUtils.secondsToTruncatedMinutesPretty(offSeconds) :
                StringUtils.secondsToRoundedMinutesPretty(offSeconds));
        mSbTimeTextView.setText(isToday ?
                StringUtils.secondsToTruncatedMinutesPretty(sbSeconds) :
                StringUtils.secondsToRoundedMinutesPretty(sbSeconds));
        mDTimeTextView.setText(isToday ?
                StringUtils.secondsToTruncatedMinutesPretty(dSeconds) :
                StringUtils.secondsToRoundedMinutesPretty(dSeconds));
        mOnTimeTextView.setText(isToday ?
                StringUtils.secondsToTruncatedMinutesPretty(onSeconds) :
                StringUtils.secondsToRoundedMinutesPretty(onSeconds));
    }

    private void showTotalHours()
    {
        DTDateTime localDate = DTUtils.toLocal(mCurrentDateUtc);
        DTDateTime today = DTUtils.toLocal(DTDateTime.now());

        boolean isToday = localDate.isSameDate(today, mPresenter.getDayStartHour());
        // Uses the same truncate-today and round-past rule as the per-status times.
        mTotalHoursTextView.setText(isToday ?
                StringUtils.secondsToTruncatedMinutesPretty(mTotalHours) :
                StringUtils.secondsToRoundedMinutesPretty(mTotalHours));
    }

    private void showLogDetails()
    {
        // Resets the list position for the new day before the entries are replaced.
        mCurrentFirstLogDetail = 0;

        mLogDetailList = mLogViewData.getUnidentifiedGraphData().getDailyLogDetailInspectorList();
        if (mLogDetailList == null)
        {
            // A missing list becomes an empty one, so the adapter and the sync loops never see
            // null.
            mLogDetailList = new ArrayList<>();
        }

        mLogDetailInspectionAdapter.setOperatingZoneCanadian(mPresenter.isOperatingZoneCanadian());
        mLogDetailInspectionAdapter.setDriverSession(mPresenter.getDriverLogSession());
        mLogDetailInspectionAdapter.setEntries(mLogDetailList, 1);
        // Re-attaching through setNewAdapter moves the click listener to the adapter being shown.
        setNewAdapter(mLogDetailInspectionAdapter);

        // In the Canadian zone the list stays visible even with no entries. Elsewhere, an empty
        // list is replaced by the no-data text.
        if (mLogViewData.isOperatingZoneCanadian())
        {
            mLogDetailNoDataTextView.setVisibility(View.GONE);
            mLogDetailRecyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mLogDetailList.size() == 0)
            {
                mLogDetailNoDataTextView.setVisibility(View.VISIBLE);
                mLogDetailRecyclerView.setVisibility(View.GONE);
            }
            else
            {
                mLogDetailNoDataTextView.setVisibility(View.GONE);
                mLogDetailRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setNewAdapter(ILogDetailAdapter adapter)
    {
        // Removes the click listener from the old adapter before adding it to the new one, so it
        // is never registered twice.
        if (mLogDetailAdapter != null) {
            mLogDetailAdapter.removeOnItemClickListener(mOnItemClickListener);
        }
        mLogDetailAdapter = adapter;
        mLogDetailAdapter.addOnItemClickListener(mOnItemClickListener);
        mLogDetailRecyclerView.setAdapter(mLogDetailAdapter.getAdapter());
    }

    private void showGraph()
    {
        // Rebuilds the graph for the shown day, in the presenter's edit mode and day start hour.
        mHosGraphView.initChart(mCurrentDateUtc, mPresenter.getLogEditMode(), true, mLogViewData.getUnidentifiedGraphData(), mPresenter.getDayStartHour());
    }

    /**
     * Set visibility of the log view when it's loading or not
     * @param isLoading true - for loading, false - for content
     */
    @Override
    public void setLoading(boolean isLoading)
    {
        // Does nothing before onResume or after onDetach, when mPresenter is null. Otherwise it
        // shows exactly one of three states: waiting, content, or the "not available" text.
        if (mPresenter != null)
        {
            if( isLoading )
            {
                mLogViewUnidentifiedAreaLayout.setVisibility(View.GONE);
                mLogViewUnidentifiedWaitAreaLayout.setVisibility(View.VISIBLE);
                mLogViewUnidentifiedNotAvailableTextView.setVisibility(View.GONE);
            }
            else
            {
                // After loading, content is shown only when data exists and the data marks
                // unidentified logs as available for this day.
                if( mLogViewData != null && mLogViewData.isUnidentifiedAvailableForThisDay())
                {
                    mLogViewUnidentifiedAreaLayout.setVisibility(View.VISIBLE);
                    mLogViewUnidentifiedNotAvailableTextView.setVisibility(View.GONE);
                }
                else
                {
                    mLogViewUnidentifiedAreaLayout.setVisibility(View.GONE);
                    mLogViewUnidentifiedNotAvailableTextView.setVisibility(View.VISIBLE);
                }
                mLogViewUnidentifiedWaitAreaLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showLogViewData(LogViewData logViewData)
    {
        // Data that arrives while detached is dropped. Otherwise the shown date is taken from the
        // data before redrawing, so the title, day limits and graph all describe the loaded day.
        if( mPresenter != null)
        {
            mLogViewData = logViewData;
            mCurrentDateUtc = mLogViewData.getUnidentifiedGraphData().getDateUtc();
            showLogScreen();
        }
    }

    @Override
    public void showFullDayGraph()
    {
        // The following methods run the zoom or hour-step that the presenter asks for directly on
        // the graph.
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
