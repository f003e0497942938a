/*
 * Shows one day of driver log data as a graph above a scrollable list of entries, for reviewing or
 * editing host edits, and keeps the two views in step. The hosting activity, reached through the
 * container stored in onAttach, supplies the presenter in onResume. The presenter is then given
 * the date from the arguments and started, and it pushes results back through
 * updateHostEditReviewGraphData and the text and zoom callbacks. Each data update runs
 * showLogScreen, which refreshes the switch-view control, the daily totals, the list adapter and
 * the graph in that order. Scrolling the list moves the graph to the hour of the top entry, graph
 * moves scroll the list to the first entry inside the window, and two flags stop each side from
 * echoing the other.
 */
package com.dorderix.hos.ui.hosteditreview;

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
import com.dorderix.hos.ui.GraphLogViewFragment;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewGraphData;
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
 * Host Edit view logic with graph on top and list on bottom.
 */
public class HostEditReviewGraphFragment extends GraphLogViewFragment implements View.OnClickListener, ILogViewContract.GraphLogView, IHostEditReviewContract.GraphNotifyFragment
{
    private static final String LOG_TAG = "HostEditReviewGraphFragment";

    /**
     * Argument key for the date given to newInstance and read back in onResume.
     */
    private static final String DATE_FOR_GRAPH = "DATE_FOR_GRAPH";
    /**
     * Saved-state keys for the graph window, written in onSaveInstanceState and read in
     * onCreateView.
     */
    private static final String KEY_GRAPH_START_DAY_SECONDS = "KEY_GRAPH_START_DAY_SECONDS";
    private static final String KEY_GRAPH_LENGTH_SECONDS = "KEY_GRAPH_LENGTH_SECONDS";
    private static final String KEY_GRAPH_IS_DAY_ZOOM = "KEY_GRAPH_IS_DAY_ZOOM";
    /**
     * The switch-view menu item uses 1 both as its item id, which onOptionsItemSelected matches,
     * and as its order within the menu.
     */
    private static final int MENU_SWITCH_VIEW_ORDER = 1;
    private static final int MENU_SWITCH_VIEW = 1;

    /**
     * Starts as the current time so onCreateView can place the initial window before any data
     * arrives; each data update replaces it with the data's date, which is then passed to
     * initChart.
     */
    private DTDateTime mCurrentDateUtc = DTDateTime.now();
    private View mRootView;

    private TextView mCurrentDateTextView;
    private TextView mDriverInfoTextView;
    private TextView mHosRuleTextView;
    private TextView mOffTimeTextView;
    private TextView mSbTimeTextView;
    private TextView mDTimeTextView;
    private TextView mOnTimeTextView;
    private RecyclerView mHostEditorDetailRecyclerView;
    private LogEditorDetailAdapter mLogEditorDetailAdapter;

    private ImageButton mZoomInButton;
    private ImageButton mZoomOutButton;

    private HostEditReviewGraphData mHostEditReviewGraphData;

    /**
     * Set just before the list-driven scroll moves the graph, so that the next
     * showFirstVisibleLogDetail call returns at once instead of scrolling the list back; that call
     * clears it again.
     */
    private boolean mIsFirstRemarkOk = false;

    /**
     * Created only in log edit mode when there is no on-screen switch button, and null otherwise,
     * which updateSwitchViewEnable checks.
     */
    private MenuItem mSwitchViewMenu;
    /**
     * Registered on the current adapter only between onStart and onStop, and moved to each new
     * adapter by setNewAdapter.
     */
    private final ILogDetailAdapter.OnItemClickListener mOnItemClickListener = new ILogDetailAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(View view, int position)
        {
            processHostEditorDetailClicked(position);
        }
    };

    /**
     * Reacts only when the first visible row changes. The new row is recorded either way, but the
     * graph is moved only when mIsValidScroll is true and the list has items.
     * showFirstVisibleLogDetail clears the flag before its own scroll so that scroll does not
     * drive the graph back. The flag is set true after every callback, so at most one callback is
     * skipped.
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            final int firstVisibleItemPosition = mLogDetailLayoutManager.findFirstVisibleItemPosition();
            if (mCurrentFirstLogDetail != firstVisibleItemPosition)
            {
                mCurrentFirstLogDetail = firstVisibleItemPosition;
                if ((mIsValidScroll) && (mLogEditorDetailAdapter.getItemCount() > 0))
                {
                    processHostEditorDetailScrolled(firstVisibleItemPosition);
                }
            }
            mIsValidScroll = true;
        }
    };

    /**
     * The hosting activity seen through its container interface, set in onAttach and null after
     * onDetach.
     */
    private IHostEditReviewContract.FragmentContainer<IHostEditReviewContract.Presenter> mFragmentContainer = null;
    /**
     * Fetched from the container in onResume and cleared in onDetach;
     * updateHostEditReviewGraphData ignores data while it is null.
     */
    private IHostEditReviewContract.Presenter mPresenter = null;

    /**
     * Set only in onResume, when the layout has zoom controls and the screen is in log edit mode.
     * onCreateOptionsMenu adds the menu item only while this is null, so at most one of the two
     * switch controls is used.
     */
    private ImageButton mSwitchViewButton = null;

    /**
     * Creates a new instance of this fragment.
     * @param fragmentDateTime The date of this fragment.
     * @return The new fragment instance.
     */
    public static HostEditReviewGraphFragment newInstance(DTDateTime fragmentDateTime)
    {
        // Stores the date's getTime value under DATE_FOR_GRAPH; onResume rebuilds a DTDateTime
        // from it and hands it to the presenter on every resume.
        HostEditReviewGraphFragment hostEditReviewGraphFragment = new HostEditReviewGraphFragment();

        Bundle dataBundle = new Bundle();
        dataBundle.putLong(DATE_FOR_GRAPH, fragmentDateTime.getTime());
        hostEditReviewGraphFragment.setArguments(dataBundle);

        return hostEditReviewGraphFragment;
    }

    /**
     * @see androidx.fragment.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Menu items are added in onCreateOptionsMenu only when the fragment asks for a menu.
        setHasOptionsMenu(true);

        // Inflated without attaching, because the fragment manager attaches the returned view
        // itself.
        mRootView = inflater.inflate(R.layout.host_editor_graph_fragment, container, false);

        mCurrentDateTextView = mRootView.findViewById(R.id.current_date_text_view);
        mDriverInfoTextView = mRootView.findViewById(R.id.driver_info_text_view);
        mHosRuleTextView = mRootView.findViewById(R.id.hos_rule_text_view);

        final Button backButton = mRootView.findViewById(R.id.host_editor_back_button);
        // Back resets the action bar title to the host editor title before popping, since onResume
        // replaces it with the graph screen's title.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final HostEditReviewActivity hostEditReviewActivity = (HostEditReviewActivity) getActivity();
                if (hostEditReviewActivity != null)
                {
                    // Update activity title.
                    hostEditReviewActivity.setActionBarTitle(getString(R.string.host_editor_title));
                }

                // Back button returns to the previous fragment.
                final FragmentManager fragmentManager = mFragmentContainer.getSupportFragmentManager();
                if (fragmentManager != null)
                {
                    fragmentManager.popBackStack();
                }
            }
        });

        // Zoom controls are optional in the layout. When the zoom-in button exists, the other zoom
        // buttons are assumed to exist too, and mZoomInButton serves as the marker for this layout
        // variant in onResume and updateZoomStatus.
        mZoomInButton = mRootView.findViewById(R.id.zoom_in_button);
        if (mZoomInButton != null)
        {
            mZoomInButton.setOnClickListener(this);
            mZoomOutButton = mRootView.findViewById(R.id.zoom_out_button);
            mZoomOutButton.setOnClickListener(this);

            Button zoom6hButton = mRootView.findViewById(R.id.zoom_6h_button);
            zoom6hButton.setOnClickListener(this);
            Button zoom8hButton = mRootView.findViewById(R.id.zoom_8h_button);
            zoom8hButton.setOnClickListener(this);
            Button zoom12hButton = mRootView.findViewById(R.id.zoom_12h_button);
            zoom12hButton.setOnClickListener(this);
            Button zoom24hButton = mRootView.findViewById(R.id.zoom_24h_button);
            zoom24hButton.setOnClickListener(this);
        }

        mOffTimeTextView = mRootView.findViewById(R.id.off_time_text_view);
        mSbTimeTextView = mRootView.findViewById(R.id.sb_time_text_view);
        mDTimeTextView = mRootView.findViewById(R.id.d_time_text_view);
        mOnTimeTextView = mRootView.findViewById(R.id.on_time_text_view);

        mHostEditorDetailRecyclerView = mRootView.findViewById(R.id.host_editor_detail_recycler_view);

        // Kept in the inherited field so the scroll listener and showFirstVisibleLogDetail can
        // read and set the first visible row.
        mLogDetailLayoutManager = new LinearLayoutManager(getContext());
        mHostEditorDetailRecyclerView.setLayoutManager(mLogDetailLayoutManager);

        // Empty adapter shown until the first data update; showLogDetails builds a new adapter on
        // every update and swaps it in through setNewAdapter.
        mLogEditorDetailAdapter = new LogEditorDetailAdapter(getContext(), false);

        final RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mHostEditorDetailRecyclerView.addItemDecoration(itemDecoration);
        mHostEditorDetailRecyclerView.setAdapter(mLogEditorDetailAdapter);

        mHosGraphView = mRootView.findViewById(R.id.hos_graph_view);
        // The graph gets this fragment as its log view and is refreshed on every layout change, so
        // its drawing follows any new size.
        mHosGraphView.setLogView(this);
        mHosGraphView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mHosGraphView.refresh();
            }
        });

        if (savedInstanceState == null) {
            // start the graph six hours before the current local time
            int seconds = (DTUtils.toLocal (mCurrentDateUtc).getHour () + 2) * 3600 - 28800;
            seconds += DTUtils.toLocal (mCurrentDateUtc).getMinute () * 60;
            mHosGraphView.setStartDaySeconds (seconds);
        } else {
            // restore
            final int startDaySeconds = savedInstanceState.getInt (KEY_GRAPH_START_DAY_SECONDS);
            final int lengthSeconds = savedInstanceState.getInt (KEY_GRAPH_LENGTH_SECONDS);
            final boolean isDayZoom = savedInstanceState.getBoolean (KEY_GRAPH_IS_DAY_ZOOM);
            mHosGraphView.restoreStatus (startDaySeconds, lengthSeconds, isDayZoom);
        }

        return mRootView;
    }

    /**
     * Converts the tapped entry's timestamp to seconds from the graph's day start. The graph is
     * repositioned at that offset only when isValidTime rejects it; otherwise the graph is left
     * where it is.
     */
    private void processHostEditorDetailClicked(int position)
    {
        final IDriverLogEntry daylogEntry = mLogEditorDetailAdapter.getItem(position);

        final int daySeconds = mHosGraphView.getDayOffsetSeconds(daylogEntry.getTimestamp());

        if (!mHosGraphView.isValidTime(daySeconds))
        {
            mHosGraphView.positionAtDaySeconds(daySeconds);
        }
    }

    /**
     * @see androidx.fragment.app.Fragment#onAttach(Context)
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host context is used as the container without a type check, so the host activity
        // must implement it; registering here lets the container forward graph notifications to
        // this fragment.
        mFragmentContainer = Objects.uncheckedCast(context);
        mFragmentContainer.addGraphNotifyFragment(this);
    }

    /**
     * @see androidx.fragment.app.Fragment#onDetach()
     */
    @Override
    public void onDetach()
    {
        // Unregisters before the references are cleared; clearing mPresenter turns any later data
        // update into a no-op.
        mFragmentContainer.removeGraphNotifyFragment(this);
        mFragmentContainer = null;
        mPresenter = null;
        super.onDetach();
    }

    /**
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Listeners are attached only while the fragment is started, and onStop removes them in
        // reverse order.
        if ( mLogEditorDetailAdapter != null ) {
            mLogEditorDetailAdapter.addOnItemClickListener(mOnItemClickListener);
        }
        mHostEditorDetailRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    /**
     * @see androidx.fragment.app.Fragment#onStop()
     */
    @Override
    public void onStop()
    {
        mHostEditorDetailRecyclerView.removeOnScrollListener(mOnScrollListener);
        if ( mLogEditorDetailAdapter != null ) {
            mLogEditorDetailAdapter.removeOnItemClickListener (mOnItemClickListener);
        }
        super.onStop();
    }

    /**
     * @see androidx.fragment.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView()
    {
        // Graph teardown runs before the base class destroys the view.
        if ( mHosGraphView != null ) {
            mHosGraphView.onDestroy ();
        }
        super.onDestroyView();
    }

    /**
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Update activity title.
        final HostEditReviewActivity hostEditReviewActivity = (HostEditReviewActivity) getActivity();
        if (hostEditReviewActivity != null)
        {
            // Update activity title.
            hostEditReviewActivity.setActionBarTitle(getString(R.string.host_edit_review_graph_not_available_title));
        }

        // The presenter comes from the container here rather than in onAttach, so every method
        // that uses mPresenter depends on onResume having run first, onCreateOptionsMenu included.
        mPresenter = mFragmentContainer.getPresenter();

        // Add switch view button in log edit screen.
        mSwitchViewButton = null;
        // The on-screen switch button is used only in log edit mode, and only in the layout that
        // has zoom controls.
        if ((mPresenter.isLogEditScreenMode()) && (mZoomInButton != null))
        {
            mSwitchViewButton = mRootView.findViewById(R.id.switch_view_button);
            mSwitchViewButton.setVisibility(View.VISIBLE);
            mSwitchViewButton.setOnClickListener(this);
        }

        // Check for parameter to set the date to be shown.
        final Bundle dataBundle = getArguments();
        if (dataBundle != null)
        {
            final DTDateTime fragmentDateTime = new DTDateTime(dataBundle.getLong(DATE_FOR_GRAPH));
            mPresenter.selectHostReviewGraphDate(fragmentDateTime);
        }

        // Start the presenter.
        mPresenter.start(mFragmentContainer.getSupportLoaderManager());
    }

    /**
     * @see com.dorderix.hos.ui.hosteditreview.IHostEditReviewContract.GraphNotifyFragment#updateHostEditReviewGraphData(HostEditReviewGraphData)
     */
    @Override
    public void updateHostEditReviewGraphData(HostEditReviewGraphData hostEditReviewGraphData)
    {
        // Ignore if presenter already cleared.
        if (mPresenter != null)
        {
            // The edit mode is copied onto the data before showLogScreen runs, so the graph and
            // the list see the current mode.
            mHostEditReviewGraphData = hostEditReviewGraphData;
            mHostEditReviewGraphData.setLogEditScreenMode(isLogEditScreenMode());
            mCurrentDateUtc = mHostEditReviewGraphData.getDateUtc();
            showLogScreen();
        }
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#setDriverInfo(String)
     */
    @Override
    public void setDriverInfo(String driverInfo)
    {
        mDriverInfoTextView.setText(driverInfo);
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#setDateInfo(String)
     */
    @Override
    public void setDateInfo(String dateInfo)
    {
        mCurrentDateTextView.setText(dateInfo);
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#setHosRule(String)
     */
    @Override
    public void setHosRule(String hosRule)
    {
        mHosRuleTextView.setText(hosRule);
    }

    /**
     * @see androidx.fragment.app.Fragment#onActivityResult(int, int, Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the presenter, which must already be set by onResume.
        mPresenter.result(requestCode, resultCode, data);
    }

    /**
     * @see androidx.fragment.app.Fragment#onCreateOptionsMenu(Menu,MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Add the "switch view" menu item in log edit screen.
        super.onCreateOptionsMenu(menu, inflater);
        // The menu item is added only in log edit mode, and only when no on-screen switch button
        // was set up in onResume.
        if ((mPresenter.isLogEditScreenMode()) && (mSwitchViewButton == null))
        {
            final CharSequence menuTitle = getString(R.string.hos_log_switch_view);
            final int groupId = Menu.NONE;
            final int menuItemId = MENU_SWITCH_VIEW;
            mSwitchViewMenu = menu.add(groupId, menuItemId, MENU_SWITCH_VIEW_ORDER, menuTitle);
        }
    }

    /**
     * @see androidx.fragment.app.Fragment#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Returns true for every item, so each selection is consumed here, including items other
        // than the switch view.
        super.onOptionsItemSelected(menuItem);

        if (menuItem.getItemId() == MENU_SWITCH_VIEW)
        {
            mPresenter.switchHostEditView();
        }

        return true;
    }

    /**
     * @see androidx.fragment.app.Fragment#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three values are exactly what onCreateView restores, so they must stay in step
        // with the restore keys.
        outState.putInt (KEY_GRAPH_START_DAY_SECONDS, mHosGraphView.getStartDaySeconds ());
        outState.putInt (KEY_GRAPH_LENGTH_SECONDS, mHosGraphView.getLengthSeconds ());
        outState.putBoolean (KEY_GRAPH_IS_DAY_ZOOM, mHosGraphView.isDayZoom ());
    }

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        // Zoom in and zoom out act on the graph directly, while the fixed spans and the view
        // switch go through the presenter.
        if (id == R.id.zoom_in_button)
        {
            mHosGraphView.zoomIn();
        } else if (id == R.id.zoom_out_button)
        {
            mHosGraphView.zoomOut();
        } else if (id == R.id.zoom_6h_button)
        {
            mPresenter.zoomSixHours();
        } else if (id == R.id.zoom_8h_button)
        {
            mPresenter.zoomEightHours();
        } else if (id == R.id.zoom_12h_button)
        {
            mPresenter.zoomTwelveHours();
        } else if (id == R.id.zoom_24h_button)
        {
            mPresenter.zoomFullDay();
        } else if (id == R.id.switch_view_button)
        {
            mPresenter.switchHostEditView();
        }
    }

    @Override
    public boolean isLogEditScreenMode()
    {
        // Delegates to the presenter, so it is valid only after onResume.
        return mPresenter.isLogEditScreenMode();
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#updateZoomStatus()
     */
    @Override
    public void updateZoomStatus()
    {
        // One hour (3600 s) is the narrowest window and the full day is the widest. At either
        // limit the matching button is disabled; otherwise both stay enabled. For example, a 3600
        // s window leaves only zoom-out enabled. Nothing changes when the layout has no zoom
        // controls.
        if (mZoomInButton != null)
        {
            mZoomInButton.setEnabled(true);
            mZoomOutButton.setEnabled(true);
            int zoomView = mHosGraphView.getLengthSeconds();
            if (zoomView == 3600)
            {
                mZoomInButton.setEnabled(false);
            } else if ( zoomView ==  mHosGraphView.getFullDaySeconds()) {
                mZoomOutButton.setEnabled(false);
            }
        }
    }

    /**
     * Finds the first list entry whose offset from the graph's day start lies inside the window,
     * with both ends included, and scrolls the list to it. With entries at 1 h, 4 h and 9 h and a
     * window from 3 h to 9 h, the result is position 1. If no entry falls inside, the previous
     * position is reused, which is 0 right after showLogDetails.
     */
    @Override
    public void showFirstVisibleLogDetail()
    {
        // Ignore event if called by finding first remark on graph.
        if (mIsFirstRemarkOk)
        {
            mIsFirstRemarkOk = false;
            return;
        }

        try
        {
            if ((mLogDetailList != null) && (mLogDetailList.size() > 0))
            {
                int position = -1;
                for (IDriverLogEntry logEntry : mLogDetailList)
                {
                    position++;
                    final int seconds = mHosGraphView.getDayOffsetSeconds(logEntry.getTimestamp());
                    if ((seconds >= mHosGraphView.getStartDaySeconds()) && (seconds <= mHosGraphView.getEndDaySeconds()))
                    {
                        mCurrentFirstLogDetail = position;
                        break;
                    }
                }
            }
        } catch (Exception exception)
        {
            // A failure during the search is logged, and the scroll below still uses the last
            // known position.
            SysLog.warn(268435472, LOG_TAG, "Exception occurs in showFirstVisibleLogDetail()!", exception);
        }

        // Mark invalid event to scroll the detail lists.
        mIsValidScroll = false;

        // Show the first visible item in the log detail list.
        mLogDetailLayoutManager.scrollToPosition(mCurrentFirstLogDetail);
    }

    /**
     * Process scrolled for host editor detail.
     * @param firstVisibleItemPosition The first visible log detail record.
     */
    private void processHostEditorDetailScrolled(int firstVisibleItemPosition)
    {
        // Truncates the top entry's offset to its whole hour: an entry at 20820 s (5 h 47 min)
        // gives hour 5 and daySeconds 18000.
        final IDriverLogEntry daylogEntry = mLogEditorDetailAdapter.getItem(firstVisibleItemPosition);
        final int seconds = mHosGraphView.getDayOffsetSeconds(daylogEntry.getTimestamp());
        final int hour = seconds / 3600;
        final int  daySeconds = hour * 3600;

        // The graph moves only when its start differs from that hour and either lies after it or
        // the window does not yet end at the full day. A start of 25200 s moves back to 18000. A
        // start of 10800 s with the window already ending at the full day stays put, since the
        // later hours are already shown.
        final int centerPointSeconds = mHosGraphView.getStartDaySeconds();
        if ((centerPointSeconds != daySeconds) && ((centerPointSeconds > daySeconds) ||
                (mHosGraphView.getEndDaySeconds() != mHosGraphView.getFullDaySeconds())))
        {
            // Set before the move so the graph move does not scroll the list again through
            // showFirstVisibleLogDetail.
            mIsFirstRemarkOk = true;
            mHosGraphView.positionAtDaySeconds(daySeconds);
        }
    }

    /**
     * Show and refresh the log data.
     */
    private void showLogScreen()
    {
        // The steps run only once data has arrived. The list is filled before initChart, so
        // mLogDetailList is current when the graph is drawn.
        if (mHostEditReviewGraphData != null)
        {
            updateSwitchViewEnable();

            // Update date title text view.
            mPresenter.showDateTitle();

            // Show driver daily status time.
            showDailyStatusTime();

            // Show log details in recycler view.
            showLogDetails();

            // Show log data in graph view.
            showGraph();
        }
    }

    /**
     * Update Switch View Enable.
     */
    private void updateSwitchViewEnable()
    {
        // Update the "switch view" menu item in log edit screen.
        if (mPresenter.isLogEditScreenMode())
        {
            // The switch control is enabled only when the data reports edits for this day. Each
            // control is null-checked because at most one of them exists.
            if (mHostEditReviewGraphData.isEditedForThisDay()) {
                if (mSwitchViewButton != null)
                {
                    mSwitchViewButton.setEnabled(true);
                }

                if (mSwitchViewMenu != null)
                {
                    mSwitchViewMenu.setEnabled(true);
                }
            } else  {
                if (mSwitchViewButton != null)
                {
                    mSwitchViewButton.setEnabled(false);
                }

                if (mSwitchViewMenu != null)
                {
                    mSwitchViewMenu.setEnabled(false);
                }
            }

        }
    }

    /**
     * Show driver daily status time.
     */
    private void showDailyStatusTime()
    {
        // Show the original daily totals in original edit mode, otherwise the current ones.
        final int offDutySeconds;
        final int sleeperBerthSeconds;
        final int driveSeconds;
        final int onDutySeconds;

        // Log edit mode 1 shows the original totals; any other mode, and review mode, show the
        // current ones. Each value is formatted with secondsToTruncatedMinutesPretty.
        if ((mPresenter.isLogEditScreenMode()) && (mPresenter.getLogEditMode() == 1))
        {
            offDutySeconds = mHostEditReviewGraphData.getOriginalDaily().getOffDutySeconds();
            sleeperBerthSeconds = mHostEditReviewGraphData.getOriginalDaily().getSleeperBerthSeconds();
            driveSeconds = mHostEditReviewGraphData.getOriginalDaily().getDriveSeconds();
            onDutySeconds = mHostEditReviewGraphData.getOriginalDaily().getOnDutySeconds();
        }
        else
        {
            offDutySeconds = mHostEditReviewGraphData.getCurrentDaily().getOffDutySeconds();
            sleeperBerthSeconds = mHostEditReviewGraphData.getCurrentDaily().getSleeperBerthSeconds();
            driveSeconds = mHostEditReviewGraphData.getCurrentDaily().getDriveSeconds();
            onDutySeconds = mHostEditReviewGraphData.getCurrentDaily().getOnDutySeconds();
        }

        mOffTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(offDutySeconds));
        mSbTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(sleeperBerthSeconds));
        mDTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(driveSeconds));
        mOnTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(onDutySeconds));
    }

    /**
     * Show log details in recycler view.
     */
    private void showLogDetails()
    {
        // Reset so the new list starts at its first row until the graph reports a window.
        mCurrentFirstLogDetail = 0;
        final LogEditorDetailAdapter logEditorDetailAdapter;
        if (mPresenter.isLogEditScreenMode())
        {
            // For log editor only.
            final int logType = mPresenter.getLogEditMode();
            // Log original or changes only.
            switch (logType)
            {
                // Mode 1 lists the original entries in a plain adapter. Mode 2 lists the current
                // entries with their symbols. Any other mode lists every entry of the day with all
                // symbols. Every mode except 1 also passes the mode to the adapter.
                case 1:
                    mLogDetailList = mHostEditReviewGraphData.getOriginalDaily().getLogDetailNormalList();
                    logEditorDetailAdapter = new LogEditorDetailAdapter(getContext(), false);
                    break;

                case 2:
                    mLogDetailList = mHostEditReviewGraphData.getCurrentDaily().getLogDetailNormalList();
                    logEditorDetailAdapter = new LogEditorDetailAdapter(getContext(), false,
                            2,
                            mHostEditReviewGraphData.getCurrentLogDetailSymbolList(), mPresenter.getLogEditMode());
                    break;

                default:
                    mLogDetailList = mHostEditReviewGraphData.getAllDailyLogDetailList();
                    logEditorDetailAdapter = new LogEditorDetailAdapter(getContext(), false,
                            2,
                            mHostEditReviewGraphData.getAllLogDetailSymbolList(), mPresenter.getLogEditMode());
                    break;
            }
        }
        else
        {
            // For log review only.
            mLogDetailList = mHostEditReviewGraphData.getCurrentDaily().getLogDetailNormalList();
            logEditorDetailAdapter = new LogEditorDetailAdapter(getContext(), false);
        }

        // Update detail list.
        if (mLogDetailList == null)
        {
            // A null list becomes an empty list, so the adapter and showFirstVisibleLogDetail
            // always receive a list.
            mLogDetailList = new ArrayList<>();
        }
        logEditorDetailAdapter.setEntries(mLogDetailList);
        setNewAdapter(logEditorDetailAdapter);
    }

    /**
     * Moves the item click listener from the old adapter to the new one, adding it only when the
     * fragment is started so that the removal in onStop stays balanced. The recycler view receives
     * the result of the new adapter's getAdapter().
     */
    private void setNewAdapter( LogEditorDetailAdapter adapter ) {
        mLogEditorDetailAdapter.removeOnItemClickListener(mOnItemClickListener);
        mLogEditorDetailAdapter = adapter;
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            mLogEditorDetailAdapter.addOnItemClickListener(mOnItemClickListener);
        }
        mHostEditorDetailRecyclerView.setAdapter(mLogEditorDetailAdapter.getAdapter());
    }

    /**
     * Show log data in graph view.
     */
    private void showGraph()
    {
        // Open to the current view window instead of setting to full day.
        mHosGraphView.initChart(mCurrentDateUtc, mPresenter.getLogEditMode(), false, mHostEditReviewGraphData, mPresenter.getDayStartHour());
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#showFullDayGraph()
     */
    @Override
    public void showFullDayGraph()
    {
        // Force graph to full day view.
        mHosGraphView.zoomFullDay();
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#showSixHoursGraph()
     */
    @Override
    public void showSixHoursGraph()
    {
        // Force graph to six hours view.
        mHosGraphView.zoomSixHours();
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#showEightHoursGraph()
     */
    @Override
    public void showEightHoursGraph()
    {
        // Force graph to eight hours view.
        mHosGraphView.zoomEightHours();
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#showTwelveHoursGraph()
     */
    @Override
    public void showTwelveHoursGraph()
    {
        // Force graph to twelve hours view.
        mHosGraphView.zoomTwelveHours();
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#showPreviousHourGraph()
     */
    @Override
    public void showPreviousHourGraph()
    {
        // Force graph to display previous hour.
        mHosGraphView.previousHour();
    }

    /**
     * @see IHostEditReviewContract.GraphNotifyFragment#showNextHourGraph()
     */
    @Override
    public void showNextHourGraph()
    {
        // Force graph to display next hour.
        mHosGraphView.nextHour();
    }

}
