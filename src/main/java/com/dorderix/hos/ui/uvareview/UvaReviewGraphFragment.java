/*
 * Shows one UVA review day as an HOS graph above a scrollable list of driver log entries, and
 * keeps the two in step. In onResume the presenter comes from the host activity, gets the date
 * held in the arguments, and starts loading. It then hands back IUvaReviewGraphData through
 * updateUvaReviewGraphData, which fills the daily status totals, rebuilds the list adapter and
 * initialises the chart. Scrolling the list moves the graph to the hour of the first visible
 * entry, and showFirstVisibleLogDetail scrolls the list to the first entry inside the graph
 * window. The mIsValidScroll and mIsFirstRemarkOk flags stop each side from bouncing the other
 * back. The graph window's start, length and zoom state are saved and restored when the fragment
 * is recreated.
 */
package com.dorderix.hos.ui.uvareview;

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

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewGraphData;
import com.dorderix.hos.ui.GraphLogViewFragment;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logeditor.LogEditorDetailAdapter;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.ILogViewContract;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;

/**
 * Registers itself with the host container as a GraphNotifyFragment so the container can push
 * graph data, header text and zoom changes into it.
 */
public class UvaReviewGraphFragment extends GraphLogViewFragment
        implements View.OnClickListener, ILogViewContract.GraphLogView, IUvaReviewContract.GraphNotifyFragment {
    private static final String LOG_TAG = "UvaReviewGraphFragment";

    /**
     * Saved-state keys for the graph window; onSaveInstanceState writes them and onCreateView
     * reads them back when restoring.
     */
    private static final String KEY_GRAPH_START_DAY_SECONDS = "KEY_GRAPH_START_DAY_SECONDS";
    private static final String KEY_GRAPH_LENGTH_SECONDS = "KEY_GRAPH_LENGTH_SECONDS";
    private static final String KEY_GRAPH_IS_DAY_ZOOM = "KEY_GRAPH_IS_DAY_ZOOM";
    /**
     * Argument key holding the date to show, stored as the long from DTDateTime.getTime() and
     * rebuilt in onResume.
     */
    private static final String DATE_FOR_GRAPH = "DATE_FOR_GRAPH";

    private TextView mCurrentDateTextView;
    private TextView mDriverInfoTextView;
    private TextView mHosRuleTextView;
    private TextView mOffTimeTextView;
    private TextView mSbTimeTextView;
    private TextView mDTimeTextView;
    private TextView mOnTimeTextView;

    private RecyclerView mUvaReviewDetailRecyclerView;
    private LogEditorDetailAdapter mLogEditorDetailAdapter;
    private ImageButton mZoomInButton;
    private ImageButton mZoomOutButton;
    /**
     * Defaults to now so that a fresh onCreateView can place the graph window before any data
     * arrives; updateUvaReviewGraphData replaces it with the date of the loaded data.
     */
    private DTDateTime mCurrentDateUtc = DTDateTime.now();
    /**
     * Set when a list scroll has just repositioned the graph, so the next
     * showFirstVisibleLogDetail call returns once without scrolling the list back to a different
     * entry.
     */
    private boolean mIsFirstRemarkOk = false;

    //Notify interfaces
    private ILogDetailAdapter.OnItemClickListener mOnItemClickListener = new ILogDetailAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // A tapped row brings the graph to that entry's time.
            processUvaReviewDetailClicked(position);
        }
    };

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Uses the inherited layout manager; this can be RecyclerView.NO_POSITION (-1) when
            // the list is empty, which the item-count check below keeps away from getItem.
            int firstVisibleItemPosition = mLogDetailLayoutManager.findFirstVisibleItemPosition();

            // Acts only when the top row changes, so scrolling within the same row does not move
            // the graph again.
            if (mCurrentFirstLogDetail != firstVisibleItemPosition) {
                mCurrentFirstLogDetail = firstVisibleItemPosition;

                // mIsValidScroll is false right after showFirstVisibleLogDetail calls
                // scrollToPosition, so that programmatic scroll does not push the graph back.
                if (mIsValidScroll && mLogEditorDetailAdapter.getItemCount() > 0) {
                    processUvaReviewDetailScrolled(firstVisibleItemPosition);
                }
            }
            // Reset after each callback, so only the first onScrolled after a programmatic scroll
            // is ignored and later user scrolls count again.
            mIsValidScroll = true;
        }
    };

    private IUvaReviewGraphData mUvaReviewGraphData;

    /** Container to interact with this fragment */
    private IUvaReviewContract.FragmentContainer<IUvaReviewContract.Presenter> mFragmentContainer = null;
    /** Presenter obtained from the container */
    private IUvaReviewContract.Presenter mPresenter = null;

    /**
     * Creates the fragment with the date to show in the graph stored in its arguments.
     * @param dateUtc the date to show in the graph
     */
    public static UvaReviewGraphFragment newInstance(DTDateTime dateUtc) {
        // Builds the fragment through arguments instead of a constructor parameter, so the date
        // survives the system recreating the fragment.
        UvaReviewGraphFragment fragment = new UvaReviewGraphFragment();

        Bundle args = new Bundle();
        args.putLong(DATE_FOR_GRAPH, dateUtc.getTime());
        fragment.setArguments(args);

        return fragment;
    }

    /********** Life cycle of Fragment **********/

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // This fragment adds no menu items, so the framework does not call onCreateOptionsMenu for
        // it.
        this.setHasOptionsMenu(false);
        View rootView = layoutInflater.inflate(R.layout.host_editor_graph_fragment, viewGroup, false);

        mCurrentDateTextView = (TextView) rootView.findViewById(R.id.current_date_text_view);
        mDriverInfoTextView = rootView.findViewById(R.id.driver_info_text_view);
        mHosRuleTextView = rootView.findViewById(R.id.hos_rule_text_view);

        ((Button) rootView.findViewById(R.id.host_editor_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the host's back stack and does nothing if the container returns no
                // manager.
                FragmentManager fragmentManager = mFragmentContainer.getSupportFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
        });

        mZoomInButton = (ImageButton) rootView.findViewById(R.id.zoom_in_button);

        // The zoom controls exist only in layouts that have a zoom-in button. Without one, no zoom
        // listener is set and mZoomOutButton stays null, which is why updateZoomStatus checks
        // mZoomInButton first.
        if (mZoomInButton != null) {
            mZoomInButton.setOnClickListener(this);
            mZoomOutButton = (ImageButton) rootView.findViewById(R.id.zoom_out_button);
            mZoomOutButton.setOnClickListener(this);

            ((Button) rootView.findViewById(R.id.zoom_6h_button)).setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.zoom_8h_button)).setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.zoom_12h_button)).setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.zoom_24h_button)).setOnClickListener(this);
        }

        mOffTimeTextView = rootView.findViewById(R.id.off_time_text_view);
        mSbTimeTextView = rootView.findViewById(R.id.sb_time_text_view);
        mDTimeTextView = rootView.findViewById(R.id.d_time_text_view);
        mOnTimeTextView = rootView.findViewById(R.id.on_time_text_view);

        mUvaReviewDetailRecyclerView = rootView.findViewById(R.id.host_editor_detail_recycler_view);
        // The inherited layout manager is shared with the scroll listener and
        // showFirstVisibleLogDetail, which read and set the top position through it.
        mLogDetailLayoutManager = new LinearLayoutManager(getContext());
        mUvaReviewDetailRecyclerView.setLayoutManager(mLogDetailLayoutManager);
        // Placeholder adapter so the list has one before data arrives; setNewAdapter replaces it
        // once the presenter delivers data.
        mLogEditorDetailAdapter = new LogEditorDetailAdapter(getContext(), false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(layoutInflater.getContext(), DividerItemDecoration.VERTICAL);

        mUvaReviewDetailRecyclerView.addItemDecoration(dividerItemDecoration);
        mUvaReviewDetailRecyclerView.setAdapter(mLogEditorDetailAdapter);

        mHosGraphView = rootView.findViewById(R.id.hos_graph_view);
        mHosGraphView.setLogView(this);
        mHosGraphView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i2, int i3, int i4,
                                       int i5, int i6, int i7, int i8) {
                // Redraws the graph whenever its bounds change, so it is drawn for its current
                // size.
                mHosGraphView.refresh();
            }
        });

        if (savedInstanceState == null) {
            // if starting from fresh state, start the graph six hours before the current local time
            mHosGraphView.setStartDaySeconds((DTUtils.toLocal(mCurrentDateUtc).getHour()+2) * 60 * 60 + DTUtils.toLocal(mCurrentDateUtc).getMinute() * 60 - 28800);
        } else {
            // Restores exactly the three values onSaveInstanceState stored, so the graph reopens
            // at the same window and zoom.
            int startDaySeconds = savedInstanceState.getInt(KEY_GRAPH_START_DAY_SECONDS);
            int lengthSeconds = savedInstanceState.getInt(KEY_GRAPH_LENGTH_SECONDS);
            boolean isDayZoom = savedInstanceState.getBoolean(KEY_GRAPH_IS_DAY_ZOOM);

            mHosGraphView.restoreStatus(startDaySeconds, lengthSeconds, isDayZoom);
        }

        return rootView;
    }

    private void processUvaReviewDetailClicked(int position) {
        IDriverLogEntry driverLogEntry = mLogEditorDetailAdapter.getItem(position);
        // Turns the entry's timestamp into seconds from the start of the graph's day, the unit the
        // graph positions by.
        int dayOffsetSeconds = mHosGraphView.getDayOffsetSeconds(driverLogEntry.getTimestamp());
        // The graph is repositioned only when isValidTime returns false for that offset; otherwise
        // it is left where it is.
        if (!mHosGraphView.isValidTime(dayOffsetSeconds)) {
            mHosGraphView.positionAtDaySeconds(dayOffsetSeconds);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the container interface, or this cast fails when the
        // fragment is attached.
        mFragmentContainer = (IUvaReviewContract.FragmentContainer<IUvaReviewContract.Presenter>) Objects.uncheckedCast(context);
        // Registration here is paired with removal in onDetach, so the container never holds a
        // detached fragment.
        mFragmentContainer.addGraphNotifyFragment(this);
    }

    @Override
    public void onDetach() {
        mFragmentContainer.removeGraphNotifyFragment(this);
        mFragmentContainer = null;

        // The presenter is dropped with the container and fetched again in onResume, so presenter
        // calls are only valid between resume and detach.
        mPresenter = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mLogEditorDetailAdapter != null) {
            // Click and scroll listeners are attached only while the fragment is started and are
            // removed in onStop, so no callbacks run while it is stopped.
            mLogEditorDetailAdapter.addOnItemClickListener(mOnItemClickListener);
        }

        mUvaReviewDetailRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    @Override
    public void onStop() {
        mUvaReviewDetailRecyclerView.removeOnScrollListener(mOnScrollListener);
        if (mLogEditorDetailAdapter != null) {
            mLogEditorDetailAdapter.removeOnItemClickListener(mOnItemClickListener);
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mHosGraphView != null) {
            // Lets the graph view release its resources before the fragment's view hierarchy is
            // torn down.
            mHosGraphView.onDestroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched on every resume because onDetach clears it.
        mPresenter = mFragmentContainer.getPresenter();
        Bundle bundle = getArguments();
        // On each resume the date from the arguments is selected again and the presenter is
        // restarted with the container's loader manager, which leads to updateUvaReviewGraphData.
        if (bundle != null) {
            DTDateTime dtDateTime = new DTDateTime(bundle.getLong(DATE_FOR_GRAPH));
            mPresenter.selectUvaGraphDate(dtDateTime);
            mPresenter.start(mFragmentContainer.getSupportLoaderManager());
        }
    }
    /********** Life cycle of Fragment **********/


    /** 데이터 셋팅 **/

    @Override
    public void updateUvaReviewGraphData(IUvaReviewGraphData uvaReviewGraphData) {
        // Data that arrives while there is no presenter is dropped, because showLogScreen and the
        // methods it calls rely on the presenter.
        if (mPresenter != null) {
            mUvaReviewGraphData = uvaReviewGraphData;
            mCurrentDateUtc = mUvaReviewGraphData.getDateUtc();

            showLogScreen();
        }
    }

    @Override
    public void setDriverInfo(String driverInfo) {
        mDriverInfoTextView.setText(driverInfo);
    }

    @Override
    public void setDateInfo(String dateInfo) {
        mCurrentDateTextView.setText(dateInfo);
    }

    @Override
    public void setHosRule(String hosRule) {
        mHosRuleTextView.setText(hosRule);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the presenter; this expects the fragment to have been
        // resumed so that mPresenter is set.
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any menu selection that reaches this fragment counts as
        // handled.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current graph window so onCreateView can restore it after recreation.
        outState.putInt(KEY_GRAPH_START_DAY_SECONDS, mHosGraphView.getStartDaySeconds());
        outState.putInt(KEY_GRAPH_LENGTH_SECONDS, mHosGraphView.getLengthSeconds());
        outState.putBoolean(KEY_GRAPH_IS_DAY_ZOOM, mHosGraphView.isDayZoom());
    }

    @Override
    public void onClick(View v) {
        // Zoom in and out act on the graph directly, while the 6, 8, 12 and 24 hour buttons go
        // through the presenter.
        int id = v.getId();
        if (id == R.id.zoom_in_button) {
            mHosGraphView.zoomIn();
        } else if (id == R.id.zoom_out_button) {
            mHosGraphView.zoomOut();
        } else if (id == R.id.zoom_6h_button) {
            mPresenter.zoomSixHours();
        } else if (id == R.id.zoom_8h_button) {
            mPresenter.zoomEightHours();
        } else if (id == R.id.zoom_12h_button) {
            mPresenter.zoomTwelveHours();
        } else if (id == R.id.zoom_24h_button) {
            mPresenter.zoomFullDay();
        }
    }

    private void processUvaReviewDetailScrolled(int firstVisibleItemPosition) {
        IDriverLogEntry item = mLogEditorDetailAdapter.getItem(firstVisibleItemPosition);
        // The graph's window start and the entry's offset, both in seconds from the start of the
        // day.
        int startPosition = mHosGraphView.getStartDaySeconds();
        int visibleDaySecond = mHosGraphView.getDayOffsetSeconds(item.getTimestamp());
        // Truncates to the whole hour; for example, an entry at 09:47 gives 35220 seconds, and
        // 35220 / 3600 * 3600 = 32400 (09:00).
        int hourSecond = visibleDaySecond / 3600 * 3600;

        if (startPosition != hourSecond) {

            // Moves when the entry's hour is before the window start, or when the window does not
            // end at the full-day boundary. If the window already ends at the end of the day and
            // the entry's hour is after its start, the graph stays put.
            if (startPosition > hourSecond || mHosGraphView.getEndDaySeconds() != mHosGraphView.getFullDaySeconds()) {
                // Set before positioning so that the next showFirstVisibleLogDetail call is
                // skipped instead of scrolling the list to a different entry.
                mIsFirstRemarkOk = true;
                mHosGraphView.positionAtDaySeconds(hourSecond);
            }
        }
    }

    @Override
    public void updateZoomStatus() {
        if (mZoomInButton != null) {
            // Both buttons are enabled first, so at most the one at its limit ends up disabled.
            mZoomInButton.setEnabled(true);
            mZoomOutButton.setEnabled(true);

            int lengthSeconds = mHosGraphView.getLengthSeconds();

            // A one-hour window (3600 seconds) is the zoom-in limit, and a full-day window is the
            // zoom-out limit.
            if (lengthSeconds == 3600) {
                mZoomInButton.setEnabled(false);
            } else if (lengthSeconds == mHosGraphView.getFullDaySeconds()) {
                mZoomOutButton.setEnabled(false);
            }
        }
    }

    @Override
    public void showFirstVisibleLogDetail() {
        // Consumes the flag set by processUvaReviewDetailScrolled; the early return also skips the
        // scroll below, so the list stays where the user put it.
        if (mIsFirstRemarkOk) {
            mIsFirstRemarkOk = false;
            return;
        } else {

            try {
                if (mLogDetailList != null) {
                    if(mLogDetailList.size() > 0)
                    {
                        // index follows the loop position so the match can be used directly as a
                        // list position.
                        int index = -1;
                        for(IDriverLogEntry entry : mLogDetailList)
                        {
                            index++;
                            int driverLogEntry = mHosGraphView.getDayOffsetSeconds(entry.getTimestamp());
                            int startPosition = mHosGraphView.getStartDaySeconds();
                            int endPosition = mHosGraphView.getEndDaySeconds();

                            // Both window bounds are inclusive. If no entry falls inside the
                            // window, mCurrentFirstLogDetail keeps its previous value and the list
                            // scrolls there.
                            if (driverLogEntry >= startPosition && driverLogEntry <= endPosition) {
                                mCurrentFirstLogDetail = index;
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e) {
                // Failures are logged and the method still falls through to the scroll below.
                SysLog.warn(268435472, LOG_TAG, "Exception occurs in showFirstVisibleLogDetail()!", e);
            }
        }
        // Marks the coming onScrolled as programmatic so the scroll listener does not move the
        // graph in response.
        this.mIsValidScroll = false;
        this.mLogDetailLayoutManager.scrollToPosition(mCurrentFirstLogDetail);
    }

    private void showLogScreen() {
        // Order: the presenter sets the date title, then the daily totals, the entry list and
        // finally the graph are filled from the same data.
        if (mUvaReviewGraphData != null) {
            // 날짜 정보
            mPresenter.showDateTitle();

            // 하단 daily 정보
            showDailyStatusTime();
            showLogDetails();
            showGraph();
        }

    }

    private void showDailyStatusTime() {
        // The four totals all come from the current day's record, not from the whole set of days.
        int offDutySeconds = mUvaReviewGraphData.getCurrentDaily().getOffDutySeconds();
        int sleeperBerthSeconds = mUvaReviewGraphData.getCurrentDaily().getSleeperBerthSeconds();
        int driveSeconds = mUvaReviewGraphData.getCurrentDaily().getDriveSeconds();
        int onDutySeconds = mUvaReviewGraphData.getCurrentDaily().getOnDutySeconds();

        mOffTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(offDutySeconds));
        mSbTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(sleeperBerthSeconds));
        mDTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(driveSeconds));
        mOnTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(onDutySeconds));
    }

    private void showLogDetails() {
        // New data always starts with the first entry as the top row.
        mCurrentFirstLogDetail = 0;
        LogEditorDetailAdapter adapter;
        // In log edit screen mode, edit mode 1 shows only the current day's entries and symbols.
        // Any other edit mode shows the entries and symbols for all days. Outside edit screen
        // mode, the current day is shown.
        if (mPresenter.isLogEditScreenMode()) {
            if (mPresenter.getLogEditMode() == 1) {
                mLogDetailList = mUvaReviewGraphData.getCurrentDaily().getLogDetailNormalList();
                adapter = new LogEditorDetailAdapter(this.getContext(), false, 2, mUvaReviewGraphData.getCurrentLogDetailSymbolList(), mPresenter.getLogEditMode());
            } else {
                mLogDetailList = mUvaReviewGraphData.getAllDailyLogDetailList();
                adapter = new LogEditorDetailAdapter(this.getContext(), false, 2, mUvaReviewGraphData.getAllLogDetailSymbolList(), mPresenter.getLogEditMode());
            }
        } else {
            mLogDetailList = mUvaReviewGraphData.getCurrentDaily().getLogDetailNormalList();
            adapter = new LogEditorDetailAdapter(this.getContext(), false, 2, mUvaReviewGraphData.getCurrentLogDetailSymbolList(), mPresenter.getLogEditMode());
        }

        // A null list is replaced with an empty one, so the adapter and showFirstVisibleLogDetail
        // always have a list to work with.
        if (mLogDetailList == null) {
            mLogDetailList = new ArrayList<>();
        }

        adapter.setEntries(mLogDetailList);
        // Swaps the adapter instead of updating the old one, since the symbol list and edit mode
        // are fixed when the adapter is built.
        this.setNewAdapter(adapter);
    }

    private void setNewAdapter(LogEditorDetailAdapter adapter) {
        if (mLogEditorDetailAdapter != null) {
            // Detaches the listener from the outgoing adapter so stale rows no longer drive the
            // graph.
            mLogEditorDetailAdapter.removeOnItemClickListener(mOnItemClickListener);
        }
        mLogEditorDetailAdapter = adapter;
        // The listener is added now only if onStart has already run; otherwise onStart attaches it
        // to this new adapter.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            mLogEditorDetailAdapter.addOnItemClickListener(mOnItemClickListener);
        }
        // The new adapter replaces the one created in onCreateView. The click listener moves to
        // the new adapter while started; otherwise onStart adds it.
        mUvaReviewDetailRecyclerView.setAdapter(mLogEditorDetailAdapter.getAdapter());
    }

    private void showGraph() {
        // The chart is rebuilt from the stored date, the presenter's edit mode and day start hour,
        // and the full graph data.
        mHosGraphView.initChart(mCurrentDateUtc, mPresenter.getLogEditMode(), false, mUvaReviewGraphData,
                mPresenter.getDayStartHour());
    }

    @Override
    public boolean isLogEditScreenMode() {
        // Lets the graph view ask whether edit screen mode is active; this needs the presenter to
        // be set.
        return mPresenter.isLogEditScreenMode();
    }

    @Override
    public void showFullDayGraph() {
        // The show*Graph callbacks forward to the graph view's matching zoom or one-hour step
        // operation.
        mHosGraphView.zoomFullDay();
    }

    @Override
    public void showSixHoursGraph() {
        mHosGraphView.zoomSixHours();
    }

    @Override
    public void showEightHoursGraph() {
        mHosGraphView.zoomEightHours();
    }

    @Override
    public void showTwelveHoursGraph() {
        mHosGraphView.zoomTwelveHours();
    }

    @Override
    public void showPreviousHourGraph() {
        mHosGraphView.previousHour();
    }

    @Override
    public void showNextHourGraph() {
        mHosGraphView.nextHour();
    }

}
