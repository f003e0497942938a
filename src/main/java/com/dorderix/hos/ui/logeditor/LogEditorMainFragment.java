/*
 * Shows one day of a driver's hours-of-service log as a graph plus a scrollable entry list, and
 * lets the user move between days, zoom the graph and act on entries. A presenter taken from the
 * host in onResume loads data and calls back into showLogEditorData, which redraws the date title,
 * daily totals, entry list and graph. The list and graph follow each other through the scroll
 * listener and showFirstVisibleLogDetail. Row taps open an editor when the entry passes the
 * editability and modify checks, while reassign taps run an acknowledge dialog followed by a
 * co-driver password dialog. Two static flags, set through getLogButtonState and cleared in
 * onDetach and resetLogEditor, keep reassign and remove taps exclusive of each other.
 */
package com.dorderix.hos.ui.logeditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryModifyChecker;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.ui.GraphLogViewFragment;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hosgraph.HosGraphView;
import com.dorderix.hos.ui.logeditor.model.LogEditorData;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.ILogViewContract;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Log editor main fragment.
 */
public class LogEditorMainFragment
  extends GraphLogViewFragment
  implements View.OnClickListener,
             ILogViewContract.GraphLogView,
             ILogEditorContract.NotifyFragment,
             ILogEditorContract.GraphNotifyFragment
{
  /**
   * Bundle keys under which onSaveInstanceState stores the graph window and onCreateView reads it
   * back, restoring the same start, length and day-zoom state after recreation.
   */
  private static final String KEY_GRAPH_IS_DAY_ZOOM = "KEY_GRAPH_IS_DAY_ZOOM";
  private static final String KEY_GRAPH_LENGTH_SECONDS = "KEY_GRAPH_LENGTH_SECONDS";
  private static final String KEY_GRAPH_START_DAY_SECONDS = "KEY_GRAPH_START_DAY_SECONDS";
  private static final String LOG_TAG = "LogEditorMainFragment";
  /**
   * Menu item ids and their orders; onOptionsItemSelected matches on the ids, and the lower order
   * places log options ahead of the switch-view entry.
   */
  private static final int MENU_LOG_OPTIONS_ORDER = 1;
  private static final int MENU_LOG_OPTIONS = 10;
  private static final int MENU_SWITCH_VIEW_ORDER = 2;
  private static final int MENU_SWITCH_VIEW = 11;
  /**
   * Static, so both values are shared by every instance of this fragment rather than held per
   * view. While mReassignDriveTime is set, remove taps are ignored; while mUndoUVA is set,
   * reassign taps are ignored. Both are written by getLogButtonState and cleared by onDetach and
   * resetLogEditor, and the co-driver accept button also sets mReassignDriveTime.
   */
  private static boolean mReassignDriveTime;
  private static boolean mUndoUVA;

  /**
   * Day being shown, kept in UTC and converted to local time wherever it is displayed or compared;
   * replaced by the date carried in each LogEditorData.
   */
  private DTDateTime mCurrentDateUtc = DTDateTime.now();
  private LogEditorData mLogEditorData;
  private View mRootView;
  private View mLogEditorMainAreaLayout;
  private View mLogEditorMainWaitAreaLayout;
  private ImageButton mPreviousDayButton;
  private TextView mCurrentDateTextView;
  private TextView mHosRuleTextView;
  private TextView mDriverInfoTextView;
  private ImageButton mNextDayButton;
  /**
   * Set in onCreateView when the layout has no zoom-in button; in that case the options menu gets
   * a log-options item in place of the on-screen zoom controls.
   */
  private boolean mHasLogOptions = false;
  private ImageButton mZoomInButton;
  private ImageButton mZoomOutButton;
  private TextView mOffTimeTextView;
  private TextView mSbTimeTextView;
  private TextView mDTimeTextView;
  private TextView mOnTimeTextView;
  private RecyclerView mLogEditorDetailRecyclerView;
  private LogEditorDetailAdapter mLogEditorDetailAdapter;
  /**
   * Set when a list scroll has just moved the graph, so the next showFirstVisibleLogDetail call
   * keeps the list where the user scrolled instead of recomputing the first visible row.
   */
  private boolean mIsFirstRemarkOk = false;
  /**
   * Passed to each LogEditorDetailAdapter when it is built, so disableLogEditorEditActions affects
   * only adapters created after the call, such as those built in showLogDetails.
   */
  private boolean mAllowEditActions = true;

  private String mActiveDriverName;
  private String mCoDriverName;

  /**
   * Routes row taps to processLogEditorDetailClicked; it is attached to whichever adapter is
   * current, through onStart and setNewAdapter.
   */
  private final ILogDetailAdapter.OnItemClickListener mOnItemClickListener = new ILogDetailAdapter.OnItemClickListener()
  {
    @Override
    public void onItemClick(View view, int position)
    {
      processLogEditorDetailClicked(position);
    }
  };

  private final ILogDetailAdapter.OnReassignItemClickListener mOnReassignItemClickListener = new ILogDetailAdapter.OnReassignItemClickListener()
  {
    @Override
    public void onReassignItemClick(View view, int position)
    {
      // Reassignment is blocked while undo-UVA is selected; otherwise the acknowledge dialog
      // starts the reassign flow for this row.
      if (!mUndoUVA)
      {
        showDriverAcknowledgeActionDialog(position);
      }
    }
  };

  private final ILogDetailAdapter.OnRemoveItemClickListener mOnRemoveItemClickListener = new ILogDetailAdapter.OnRemoveItemClickListener()
  {
    @Override
    public void onRemoveItemClick(View view, int position)
    {
      // Removal is blocked while reassign-drive-time is selected; otherwise the presenter opens
      // the editor in remove mode for the row's entry.
      if (!mReassignDriveTime)
      {
        IDriverLogEntry entry = mLogEditorDetailAdapter.getItem(position);
        mPresenter.showLogEditorInRemoveUvaMode(entry);
      }
    }
  };

  /**
   * Moves the graph to follow the list as the user scrolls.
   */
  private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
  {
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
      super.onScrolled(recyclerView, dx, dy);

      int logDetail = mLogDetailLayoutManager.findFirstVisibleItemPosition();
      // Reacts only when the first visible row changes, not on every pixel of scrolling.
      if (mCurrentFirstLogDetail != logDetail)
      {
        mCurrentFirstLogDetail = logDetail;

        // showFirstVisibleLogDetail clears mIsValidScroll before scrolling the list itself, so the
        // first scroll event after that does not drive the graph; the flag is set again at the end
        // of every event.
        if (mIsValidScroll)
        {
          // An empty adapter has no item to look up, so no graph move is attempted.
          if (mLogEditorDetailAdapter.getItemCount() > 0)
          {
            processLogEditorDetailScrolled(logDetail);
          }
        }
      }

      mIsValidScroll = true;
    }
  };

  public static LogEditorMainFragment newInstance()
  {
    return new LogEditorMainFragment();
  }

  /**
   * Resolved from the dependency container in the constructor and used in
   * processLogEditorDetailClicked to decide whether the entry editor may open.
   */
  private IDriverLogEntryModifyChecker mDriverLogEntryModifyChecker;

  /**
   * Host activity seen through its container interface; set in onAttach and cleared in onDetach.
   * The presenter is read from it on every onResume, so code that runs earlier finds mPresenter
   * null.
   */
  private ILogEditorContract.FragmentContainer<ILogEditorContract.Presenter> mFragmentContainer = null;
  private ILogEditorContract.Presenter mPresenter = null;

  private ImageButton mSwitchViewButton = null;
  private MenuItem mSwitchViewMenu;

  /**
   * Pending dual-driver-approval entries, loaded on the first isLogEntryEditable call and reused
   * by later calls.
   */
  private List<IDriverLogEntry> mPendingDdaDriverLogEntries;

  public LogEditorMainFragment()
  {
    mDriverLogEntryModifyChecker = Container.getInstance().resolve(IDriverLogEntryModifyChecker.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Makes the framework call onCreateOptionsMenu, which adds the log-options and switch-view
    // items.
    setHasOptionsMenu(true);
    mRootView = inflater.inflate(R.layout.log_editor_main_fragment, container, false);

    mLogEditorMainAreaLayout = mRootView.findViewById(R.id.log_editor_main_area_layout);
    mLogEditorMainWaitAreaLayout = mRootView.findViewById(R.id.log_editor_main_wait_area_layout);

    mPreviousDayButton = ((ImageButton) mRootView.findViewById(R.id.previous_day_button));
    mPreviousDayButton.setOnClickListener(this);

    mCurrentDateTextView = (TextView) mRootView.findViewById(R.id.current_date_text_view);
    mDriverInfoTextView = (TextView) mRootView.findViewById(R.id.driver_info_text_view);
    mHosRuleTextView = (TextView) mRootView.findViewById(R.id.hos_rule_text_view);

    mNextDayButton = ((ImageButton) mRootView.findViewById(R.id.next_day_button));
    mNextDayButton.setOnClickListener(this);

    // Layouts with zoom controls wire the step and preset zoom buttons; layouts without them fall
    // back to the options-menu entry that mHasLogOptions records.
    if ((mZoomInButton = ((ImageButton) mRootView.findViewById(R.id.zoom_in_button))) != null)
    {
      mZoomInButton.setOnClickListener(this);

      mZoomOutButton = ((ImageButton) mRootView.findViewById(R.id.zoom_out_button));
      mZoomOutButton.setOnClickListener(this);

      Button button = ((Button) mRootView.findViewById(R.id.zoom_6h_button));
      button.setOnClickListener(this);
      button = ((Button) mRootView.findViewById(R.id.zoom_8h_button));
      button.setOnClickListener(this);
      button = ((Button) mRootView.findViewById(R.id.zoom_12h_button));
      button.setOnClickListener(this);
      button = ((Button) mRootView.findViewById(R.id.zoom_24h_button));
      button.setOnClickListener(this);
    }
    else
    {
      mHasLogOptions = true;
    }

    mOffTimeTextView = (TextView) mRootView.findViewById(R.id.off_time_text_view);
    mSbTimeTextView = (TextView) mRootView.findViewById(R.id.sb_time_text_view);
    mDTimeTextView = (TextView) mRootView.findViewById(R.id.d_time_text_view);
    mOnTimeTextView = (TextView) mRootView.findViewById(R.id.on_time_text_view);

    mLogEditorDetailRecyclerView = (RecyclerView) mRootView.findViewById(R.id.log_editor_detail_recycler_view);
    // The layout manager is kept so the scroll listener can read the first visible position and
    // showFirstVisibleLogDetail can scroll to a position.
    mLogDetailLayoutManager = new LinearLayoutManager(getContext());
    mLogEditorDetailRecyclerView.setLayoutManager(mLogDetailLayoutManager);
    // Gives the list an adapter before any data arrives; showLogDetails replaces it through
    // setNewAdapter once data is shown.
    mLogEditorDetailAdapter = new LogEditorDetailAdapter(getContext(), mAllowEditActions);
    final DividerItemDecoration divider = new DividerItemDecoration(inflater.getContext(), LinearLayout.VERTICAL);
    mLogEditorDetailRecyclerView.addItemDecoration(divider);
    mLogEditorDetailRecyclerView.setAdapter(mLogEditorDetailAdapter);

    mHosGraphView = (HosGraphView)mRootView.findViewById(R.id.hos_graph_view);
    mHosGraphView.setLogView(this);
    // Refreshes the graph after every layout pass so its drawing matches its new bounds.
    mHosGraphView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mHosGraphView.refresh();
      }
    });

    LoginApplication loginApplication = LoginApplication.getInstance();
    // Names are picked by which driver is active: the active name goes into the acknowledge and
    // result dialogs, the other into the co-driver prompts.
    mActiveDriverName = loginApplication.isPrimaryDriverActive() ? loginApplication.getDriverName() : loginApplication.getCoDriverName();
    mCoDriverName = loginApplication.isPrimaryDriverActive() ? loginApplication.getCoDriverName() : loginApplication.getDriverName();

    // A fresh start places the graph by the current local time; a recreated view restores the
    // saved start, length and day-zoom state instead.
    if(savedInstanceState == null)
    {
      // (hour + 2) * 3600 - 8 * 3600 reduces to (hour - 6) * 3600, plus the minutes in seconds. At
      // 14:30 local this gives 57600 - 28800 + 1800 = 30600, i.e. 08:30. Before 06:00 the result
      // is negative, for example 03:00 gives -10800, and it is passed on as is.
      int graphStartDaySeconds = (DTUtils.toLocal(mCurrentDateUtc).getHour() + 2)*3600 - 8*3600 + DTUtils.toLocal(mCurrentDateUtc).getMinute()*60; // start six hours before the current local time
      mHosGraphView.setStartDaySeconds(graphStartDaySeconds);
    }
    else
    {
      int startDaySeconds = savedInstanceState.getInt(LogEditorMainFragment.KEY_GRAPH_START_DAY_SECONDS);
      int lengthSeconds = savedInstanceState.getInt(LogEditorMainFragment.KEY_GRAPH_LENGTH_SECONDS);
      boolean isDayZoom = savedInstanceState.getBoolean(LogEditorMainFragment.KEY_GRAPH_IS_DAY_ZOOM);

      mHosGraphView.restoreStatus(startDaySeconds, lengthSeconds, isDayZoom);
    }

    // Shows the wait area only if mPresenter is already set, because setLoading does nothing
    // without a presenter.
    setLoading(true);

    return mRootView;
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // The host context must implement the container interface; registering as both notify
    // fragments lets the host call the contract methods this class overrides.
    mFragmentContainer = Objects.uncheckedCast(context);
    mFragmentContainer.addNotifyFragment(this);
    mFragmentContainer.addGraphNotifyFragment(this);
  }

  @Override
  public void onDetach()
  {
    // Unregisters before the container reference is dropped, reversing onAttach; the static flags
    // are reset so a later instance starts with neither reassign nor undo selected.
    mFragmentContainer.removeGraphNotifyFragment(this);
    mFragmentContainer.removeNotifyFragment(this);

    mFragmentContainer = null;
    mPresenter = null;

    mUndoUVA = false;
    mReassignDriveTime = false;
    super.onDetach();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Listeners are attached while the fragment is started and detached again in onStop, so rows
    // do not deliver taps to a stopped fragment.
    if (mLogEditorDetailAdapter != null)
    {
      mLogEditorDetailAdapter.addOnItemClickListener(mOnItemClickListener);
      mLogEditorDetailAdapter.addOnReassignItemClickListener(mOnReassignItemClickListener);
      mLogEditorDetailAdapter.addOnRemoveItemClickListener(mOnRemoveItemClickListener);
    }

    mLogEditorDetailRecyclerView.addOnScrollListener(mOnScrollListener);
  }

  @Override
  public void onStop()
  {
    mLogEditorDetailRecyclerView.removeOnScrollListener(mOnScrollListener);

    if (mLogEditorDetailAdapter != null)
    {
      mLogEditorDetailAdapter.removeOnItemClickListener(mOnItemClickListener);
      mLogEditorDetailAdapter.removeOnReassignItemClickListener(mOnReassignItemClickListener);
      mLogEditorDetailAdapter.removeOnRemoveItemClickListener(mOnRemoveItemClickListener);
    }
    super.onStop();
  }

  @Override
  public void onDestroyView()
  {
    if (mHosGraphView != null)
    {
      // Lets the graph release its own resources before the view hierarchy is torn down.
      mHosGraphView.onDestroy();
    }

    super.onDestroyView();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The presenter is read again on every resume; onCreateOptionsMenu, onClick and the display
    // methods depend on it being set.
    mPresenter = mFragmentContainer.getPresenter();
    // Reset on each resume so that, outside edit-screen mode or on layouts without zoom controls,
    // the button counts as absent and the options menu offers switch-view instead.
    mSwitchViewButton = null;
    if (mPresenter.isLogEditScreenMode() && mZoomInButton != null)
    {
      this.mSwitchViewButton = (ImageButton) mRootView.findViewById(R.id.switch_view_button);
      this.mSwitchViewButton.setVisibility(View.VISIBLE); // When it's clicked it always switches to another mode
      this.mSwitchViewButton.setOnClickListener(this);
    }
    // Starts loading with the host's loader manager; results arrive later through
    // showLogEditorData.
    mPresenter.start(mFragmentContainer.getSupportLoaderManager());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Results from activities the presenter launched are handed back to it.
    mPresenter.result(requestCode, resultCode, data);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    if (mHasLogOptions)
    {
      menu.add(0, MENU_LOG_OPTIONS, MENU_LOG_OPTIONS_ORDER, R.string.hos_menu_log_options);
    }

    // The switch-view menu item is added only in edit-screen mode and only when onResume did not
    // set up the on-screen switch button, so the item stands in for the button.
    if (mPresenter.isLogEditScreenMode())
    {
      //We don't show menu when switch view button exists
      if (this.mSwitchViewButton == null)
      {
        this.mSwitchViewMenu = menu.add(0, MENU_SWITCH_VIEW, MENU_SWITCH_VIEW_ORDER, getString(R.string.hos_log_switch_view));
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    super.onOptionsItemSelected(item);

    if (item.getItemId() == MENU_LOG_OPTIONS)
    {
      // Show log edit menu
      mPresenter.showHosLogViewMenu(mHosGraphView.getStartDaySeconds(), mHosGraphView.getEndDaySeconds(), mHosGraphView.getFullDaySeconds());
    }
    else if (item.getItemId() == MENU_SWITCH_VIEW)
    {
      //Switch log view
      mPresenter.switchLogEditView();
    }

    // Returns true for any item, so every selection counts as handled here.
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putInt(LogEditorMainFragment.KEY_GRAPH_START_DAY_SECONDS, mHosGraphView.getStartDaySeconds());
    outState.putInt(LogEditorMainFragment.KEY_GRAPH_LENGTH_SECONDS, mHosGraphView.getLengthSeconds());
    outState.putBoolean(LogEditorMainFragment.KEY_GRAPH_IS_DAY_ZOOM, mHosGraphView.isDayZoom());
  }

  @Override
  public void onClick(View v)
  {
    // Day navigation and preset zooms go through the presenter, while the step zoom buttons act on
    // the graph directly; updateAllowedDays keeps the day buttons' enabled state.
    int viewId = v.getId();

    if (viewId == R.id.previous_day_button)
    {
      mPresenter.selectPreviousDate();
    }
    else if (viewId == R.id.next_day_button)
    {
      mPresenter.selectNextDate();
    }
    else if (viewId == R.id.zoom_in_button)
    {
      mHosGraphView.zoomIn();
    }
    else if (viewId == R.id.zoom_out_button)
    {
      mHosGraphView.zoomOut();
    }
    else if (viewId == R.id.zoom_6h_button)
    {
      mPresenter.zoomSixHours();
    }
    else if (viewId == R.id.zoom_8h_button)
    {
      mPresenter.zoomEightHours();
    }
    else if (viewId == R.id.zoom_12h_button)
    {
      mPresenter.zoomTwelveHours();
    }
    else if (viewId == R.id.zoom_24h_button)
    {
      mPresenter.zoomFullDay();
    }
    else if (viewId == R.id.switch_view_button)
    {
      mPresenter.switchLogEditView();
    }
  }

  @Override
  public boolean isLogEditScreenMode()
  {
    return mPresenter.isLogEditScreenMode();
  }

  private void processLogEditorDetailScrolled(int scrolledPosition)
  {
    // Aligns the graph with the first visible row. The entry's offset within the day is floored to
    // a whole hour, e.g. 9000 s becomes 7200 s, so the graph starts on an hour boundary.
    IDriverLogEntry entry = mLogEditorDetailAdapter.getItem(scrolledPosition);
    int daySecond = mHosGraphView.getDayOffsetSeconds(entry.getTimestamp());
    daySecond = (daySecond / 3600) * 3600;
    int startDaySecond = mHosGraphView.getStartDaySeconds();

    if (startDaySecond != daySecond)
    {
      // The graph moves when the entry's hour lies before the current start, or, when it lies
      // later, only if the window does not yet end at the full day; once it does, scrolling
      // further down leaves the graph in place.
      if ((startDaySecond > daySecond) || (mHosGraphView.getEndDaySeconds() != mHosGraphView.getFullDaySeconds()))
      {
        // Marks this move as list-driven so the following showFirstVisibleLogDetail call does not
        // re-scroll the list.
        mIsFirstRemarkOk = true;
        mHosGraphView.positionAtDaySeconds(daySecond);
      }
    }
  }

  private void processLogEditorDetailClicked(int clickedPosition)
  {
    IDriverLogEntry entry = mLogEditorDetailAdapter.getItem(clickedPosition);

    // Entries that isLogEntryEditable rejects only produce the dual-driver-approval alert and
    // never reach the editor.
    if (isLogEntryEditable(clickedPosition))
    {
      int daySecond = mHosGraphView.getDayOffsetSeconds(entry.getTimestamp());

      // Brings the tapped entry's time into the graph window when it lies outside it.
      if (!mHosGraphView.isValidTime(daySecond))
      {
        mHosGraphView.positionAtDaySeconds(daySecond);
      }

      // The editor opens only when both modify checks pass; otherwise the tap has no effect beyond
      // the graph move above.
      if (mDriverLogEntryModifyChecker.canEdit(entry) && mDriverLogEntryModifyChecker.canEditWithCurrentDutyStatus(entry))
      {
        mPresenter.showDriverLogEntryEditor(entry);
      }
    }
    else
    {
      mPresenter.showDualDriverApprovalAlertMessage();
    }
  }

  /**
   * First step of reassignment: the active driver acknowledges, and OK opens the co-driver
   * password dialog for the same row; Cancel ends the flow.
   */
  private void showDriverAcknowledgeActionDialog(final int position)
  {
    new AlertDialog.Builder(getContext(), com.pelrarel.xrsmainlibs.R.style.Dorderix_Alert_Dialog)
        .setMessage(String.format(Locale.US, getString(R.string.hos_log_editor_reassign_acklowledge_message), mActiveDriverName))
        .setNegativeButton(getString(R.string.btn_cancel), null)
        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int i)
          {
            dialogInterface.dismiss();
            showCoDriverPasswordInputDialog(position);
          }
        })
        .create()
        .show();
  }

  private void showCoDriverPasswordInputDialog(final int position)
  {
    // The entry is captured when the dialog is built, so accept acts on this entry even if the
    // adapter is replaced while the dialog is open.
    final IDriverLogEntry entry = mLogEditorDetailAdapter.getItem(position);
    View passwordLayout = View.inflate(getContext(), R.layout.codriver_confirm_reassign, null);
    TextView reassignMessageTextView = (TextView) passwordLayout.findViewById(R.id.text_view_reassign_message);
    final EditText editTextPasswordCoDriver = (EditText) passwordLayout.findViewById(R.id.edit_text_pass_codriver);
    final Button btnAccept = (Button) passwordLayout.findViewById(R.id.btn_accept);
    Button btnReject = (Button) passwordLayout.findViewById(R.id.btn_reject);

    reassignMessageTextView.setText(String.format(getString(R.string.hos_log_editor_reassign_password_request_message), mCoDriverName, DTUtils.toLocal(entry.getTimestamp()).toString(), mActiveDriverName));

    final AlertDialog dialog = new AlertDialog.Builder(getContext(), com.pelrarel.xrsmainlibs.R.style.Dorderix_Alert_Dialog)
        .setView(passwordLayout)
        .create();
    // Accept sets the static reassign flag before the password is checked, so the flag stays set
    // even when the password is rejected.
    btnAccept.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        mReassignDriveTime = true;
        String passwordCoDriver = editTextPasswordCoDriver.getText().toString();
        processLogEditorReassignClicked(entry, passwordCoDriver);
        dialog.dismiss();
      }
    });
    // Reject shows the rejection notice naming the active driver and closes the password dialog
    // without reassigning anything.
    btnReject.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showReassignmentDriveEventRejectedDialog();
        dialog.dismiss();
      }
    });
    editTextPasswordCoDriver.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
      {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
      {
        // Accept is enabled only while the password field holds text, and its colour follows the
        // enabled state.
        if (charSequence.length() > 0)
        {
          btnAccept.setEnabled(true);
          btnAccept.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        else
        {
          btnAccept.setEnabled(false);
          btnAccept.setTextColor(getResources().getColor(R.color.colorPrimaryLight1));
        }
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
      }
    });

    dialog.show();
  }

  @Override
  public void showSaveCoDriverLogEditorAfterSavingDialog(DialogInterface.OnClickListener OnClickListener)
  {
    // The listener passed in runs when the driver presses OK on the co-driver review notice.
    showOkSimpleDialogWithMessage(String.format(Locale.US, getString(R.string.hos_log_editor_reassign_co_driver_log_review), mCoDriverName), OnClickListener);
  }

  private void showReassignmentDriveEventRejectedDialog()
  {
    showOkSimpleDialogWithMessage(String.format(Locale.US, getString(R.string.hos_log_editor_reassign_rejected_message), mActiveDriverName), null);
  }

  @Override
  public void showReassignedDriveEventAcceptedDialog()
  {
    showOkSimpleDialogWithMessage(String.format(Locale.US, getString(R.string.hos_log_editor_reassign_accepted_message), mActiveDriverName), null);
  }

  @Override
  public void showReviewCoDriverLogsDialog()
  {
    showOkSimpleDialogWithMessage(String.format(Locale.US, getString(R.string.hos_log_editor_reassign_show_co_driver_log), mCoDriverName, mActiveDriverName), null);
  }

  /**
   * Shared helper for the reassignment notices; the dialog cannot be cancelled, so it closes only
   * through OK, and a null listener means OK just dismisses it.
   */
  private void showOkSimpleDialogWithMessage(String message, DialogInterface.OnClickListener OnClickListener)
  {
    new AlertDialog.Builder(getContext(), com.pelrarel.xrsmainlibs.R.style.Dorderix_Alert_Dialog)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(getString(R.string.btn_ok), OnClickListener)
        .create()
        .show();
  }

  private void showPasswordInvalid()
  {
    new AlertDialog.Builder(getContext(), com.pelrarel.xrsmainlibs.R.style.Dorderix_Alert_Dialog)
        .setTitle(getString(R.string.hos_log_editor_reassign_password_invalid_message))
        .setPositiveButton(getString(R.string.btn_ok), null)
        .create()
        .show();
  }

  /**
   * The presenter both validates the co-driver password and performs the reassignment; an invalid
   * password only shows the error dialog.
   */
  private void processLogEditorReassignClicked(IDriverLogEntry entry, String passwordCoDriver)
  {
    if (mPresenter.isCoDriverPasswordValid(passwordCoDriver))
    {
      mPresenter.reassignDriverSegmentToCoDriver(entry);
    }
    else
    {
      showPasswordInvalid();
    }
  }

  /**
   * An entry is editable unless its timestamp falls inside the inclusive first-to-last timestamp
   * range of a pending dual-driver-approval transaction and its event type is 41. Pending entries
   * are looked up from the day start of the date the last rule's display-day count before today up
   * to the end of today, both using the log's own day start hour.
   */
  private boolean isLogEntryEditable(int position)
  {
    IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
    IDriverLog driverLog = driverLogManager.getDriverLog(mPresenter.isPrimaryDriver());
    IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
    // Holds the current local time, from which both ends of the lookup window are built.
    DTDateTime todayUtc = DTUtils.toLocal(DTDateTime.now());
    int newDayStartHour = driverLog.getDayStartHour();
    int lastHosRuleId = driverLog.getLastHosRuleId();
    // Example: with a display-day count of 7, the window starts at the day start of the date seven
    // days before today.
    DTDateTime startDate = todayUtc.getDateOffsetByDays(-Config.getInstance().getHosRules().getRule(lastHosRuleId).getLogDisplayDays()).getDayStart(newDayStartHour);
    DTDateTime endDate = todayUtc.getDayEnd(newDayStartHour);
    List<DTDateTime> ddaPendingTransactionLogEntryTimestamps = new ArrayList<>();
    List<DTDateTime> ddaLastPendingTransactionLogEntryTimestamps = new ArrayList<>();
    String previousDdaTransactionId = "";
    DTDateTime previousTimestamp = null;

    if (mPendingDdaDriverLogEntries == null)
    {
      mPendingDdaDriverLogEntries = driverLogUtils.getDdaPendingDriverLogEntries(driverLog, startDate, endDate);
    }

    // Groups consecutive entries by DDA transaction id into [first, last] timestamp ranges. The
    // first list gets a start each time the id changes. The second gets the previous group's last
    // timestamp when a new group begins, plus once more after the loop.
    for (IDriverLogEntry entry : mPendingDdaDriverLogEntries)
    {
      // The cast requires each pending entry to implement IDualDriverApproval.
      IDualDriverApproval entryDualDriver = (IDualDriverApproval) entry;
      if (previousDdaTransactionId.equals(entryDualDriver.getDdaTransactionId()))
      {
        // previousTimestamp moves on every entry, so each group, even a single-entry one, records
        // its own last timestamp as its end.
        previousTimestamp = entry.getTimestamp();
      }
      else
      {
        // Trace for ids A, A, B at t1, t2, t3: t1 opens group A; t2 only moves previousTimestamp;
        // t3 opens B and closes A with t2; the final close adds t3. Result: starts [t1, t3], ends
        // [t2, t3].
        ddaPendingTransactionLogEntryTimestamps.add(entry.getTimestamp());
        if (!previousDdaTransactionId.isEmpty())
        {
          ddaLastPendingTransactionLogEntryTimestamps.add(previousTimestamp);
        }
        previousTimestamp = entry.getTimestamp();
      }

      previousDdaTransactionId = entryDualDriver.getDdaTransactionId();
    }

    // Closes the last group. This is skipped while previousTimestamp is still null, which happens
    // only when there are no pending entries.
    if (previousTimestamp != null)
    {
      ddaLastPendingTransactionLogEntryTimestamps.add(previousTimestamp); // last
    }

    IDriverLogEntry entry = mLogEditorDetailAdapter.getItem(position);
    DTDateTime entryTimestamp = entry.getTimestamp();
    // Indexes both lists by i; they line up one to one.
    for (int i=0; i<ddaPendingTransactionLogEntryTimestamps.size(); i++)
    {
      DTDateTime startTimestamp = ddaPendingTransactionLogEntryTimestamps.get(i);
      DTDateTime endTimestamp = ddaLastPendingTransactionLogEntryTimestamps.get(i);
      // Ranges with a missing bound are skipped, and both bounds are inclusive.
      if ((startTimestamp != null) && (endTimestamp != null))
      {
        if (entryTimestamp.isGreaterEq(startTimestamp) && entryTimestamp.isLessEq(endTimestamp))
        {
          // Only event type 41 makes an entry inside a pending range read-only; other entries in
          // the same range stay editable.
          if (entry.getEventType() == 41)
          {
            return false;
          }
        }
      }
    }

    return true;
  }

  @Override
  public void updateZoomStatus()
  {
    // Only layouts with zoom buttons need this. Zoom in stops at a one-hour window (3600 s) and
    // zoom out at the full day; between those both buttons stay enabled.
    if (mZoomInButton != null)
    {
      mZoomInButton.setEnabled(true);
      mZoomOutButton.setEnabled(true);
      int lengthSeconds = mHosGraphView.getLengthSeconds();

      if (lengthSeconds == 3600)
      {
        mZoomInButton.setEnabled(false);
      }
      else if (lengthSeconds == mHosGraphView.getFullDaySeconds())
      {
        mZoomOutButton.setEnabled(false);
      }
    }
  }

  @Override
  public void showFirstVisibleLogDetail()
  {
    // After a list-driven graph move the flag is consumed and the list keeps its last
    // first-visible row.
    if (mIsFirstRemarkOk)
    {
      mIsFirstRemarkOk = false;
    }
    else
    {
      try
      {
        // Finds the first entry whose day offset lies within the graph's start and end seconds,
        // inclusive; if none does, mCurrentFirstLogDetail keeps its previous value.
        int idx = 0;

        if (mLogDetailList != null)
        {
          if (0 < mLogDetailList.size())
          {
            Iterator<IDriverLogEntry> it = mLogDetailList.iterator();
            while (it.hasNext())
            {
              IDriverLogEntry logEntry = it.next();
              int daySeconds = mHosGraphView.getDayOffsetSeconds(logEntry.getTimestamp());

              if ((daySeconds >= mHosGraphView.getStartDaySeconds()) && (daySeconds <= mHosGraphView.getEndDaySeconds()))
              {
                mCurrentFirstLogDetail = idx;
                break;
              }

              idx++;
            }
          }
        }
      }
      catch (Exception e)
      {
        // A failure during the search is logged and the list still scrolls to the last known row.
        SysLog.warn(268435472, LOG_TAG, "Exception occurs in showFirstVisibleLogDetail()!", e);
      }
    }

    // Suppresses the graph update for the scroll this call is about to cause.
    mIsValidScroll = false;
    mLogDetailLayoutManager.scrollToPosition(mCurrentFirstLogDetail);
  }

  private void showLogScreen()
  {
    // Runs only once data has arrived; each step redraws one part of the screen from the same
    // mLogEditorData.
    if (mLogEditorData != null)
    {
      updateSwitchViewEnable();
      updateAllowedDays();

      //Update date label (with today or not log)
      showDateTitle();

      // Update day off/sb/driving/on duty time
      showDailyStatusTime();

      // Update log detail list
      showLogDetails();

      // Update graph
      showGraph();
    }
  }

  private void updateSwitchViewEnable()
  {
    if (mPresenter.isLogEditScreenMode())
    {
      // Switching is enabled only for a day that has been edited, on the button and on the menu
      // item, whichever exists.
      boolean isEditedForThisDay = mLogEditorData.isEditedForThisDay();

      if (isEditedForThisDay)
      {
        if (this.mSwitchViewButton != null)
        {
          this.mSwitchViewButton.setEnabled(true);
        }
        if (this.mSwitchViewMenu != null)
        {
          this.mSwitchViewMenu.setEnabled(true);
        }
      }
      else
      {
        //Disable switch button clicking
        if (this.mSwitchViewButton != null)
        {
          this.mSwitchViewButton.setEnabled(false);
        }
        if (this.mSwitchViewMenu != null)
        {
          this.mSwitchViewMenu.setEnabled(false);
        }
      }
    }
  }

  private void updateAllowedDays()
  {
    // Day boundaries in both comparisons use the presenter's day start hour rather than midnight.
    DTDateTime currentDate = DTUtils.toLocal(mCurrentDateUtc);
    DTDateTime today = DTUtils.toLocal(DTDateTime.now());
    int newDayStarHour = mPresenter.getDayStartHour();

    // if SHOWING_TODAY -> disable next button
    if (currentDate.isGreaterEqDate(today, newDayStarHour))
    {
      mNextDayButton.setEnabled(false);
    }
    else
    {
      mNextDayButton.setEnabled(true);
    }

    // if log edit screen showing the original log
    DTDateTime lastDateForThisTeam;
    // In edit-screen mode 1 the oldest reachable day follows the original daily's display-day
    // count; every other case uses the current daily's. Example: a count of 7 disables Previous
    // once the shown date is on or before today minus 7 days.
    if (mPresenter.isLogEditScreenMode() && (mPresenter.getLogEditMode() == 1))
    {
      lastDateForThisTeam = today.getDateOffsetByDays(-mLogEditorData.getOriginalDaily().getLogDisplayDays());
    }
    else
    {
      lastDateForThisTeam = today.getDateOffsetByDays(-mLogEditorData.getCurrentDaily().getLogDisplayDays());
    }

    // if currentDate is the oldest -> disable previous button
    if (currentDate.isLessEqDate(lastDateForThisTeam, newDayStarHour))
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
    DTDateTime currentDate = DTUtils.toLocal(mCurrentDateUtc);
    DTDateTime today = DTUtils.toLocal(DTDateTime.now());
    mDriverInfoTextView.setText(mLogEditorData.getDriverInfo());

    // In edit-screen mode an edited day is labelled by mode: 1 gets the original suffix and
    // original rule, 2 the current suffix, any other the combined suffix. Unedited days and the
    // plain log view show the current rule, and only the plain view adds the today suffix.
    if (mPresenter.isLogEditScreenMode())
    {
      if (mLogEditorData.isEditedForThisDay())
      {
        switch (mPresenter.getLogEditMode())
        {
          case 1:
            mCurrentDateTextView.setText(String.format("%1$s%2$s", currentDate.toString("yyyy-MM-dd"), getString(R.string.hos_log_date_original)));
            mHosRuleTextView.setText(mLogEditorData.getOriginalDaily().getRuleAbbreviation());
            break;
          case 2:
            mCurrentDateTextView.setText(String.format("%1$s%2$s", currentDate.toString("yyyy-MM-dd"), getString(R.string.hos_log_date_current)));
            mHosRuleTextView.setText(mLogEditorData.getCurrentDaily().getRuleAbbreviation());
            break;
          default:
            mCurrentDateTextView.setText(String.format("%1$s%2$s", currentDate.toString("yyyy-MM-dd"), getString(R.string.hos_log_date_original_current)));
            mHosRuleTextView.setText(mLogEditorData.getCurrentDaily().getRuleAbbreviation());
            break;
        }
      }
      else
      {
        mCurrentDateTextView.setText(currentDate.toString("yyyy-MM-dd"));
        mHosRuleTextView.setText(mLogEditorData.getCurrentDaily().getRuleAbbreviation());
      }
    }
    else
    {
      if (currentDate.isSameDate(today, mPresenter.getDayStartHour()))
      {
        mCurrentDateTextView.setText(String.format("%1$s%2$s", currentDate.toString("yyyy-MM-dd"), getString(R.string.hos_log_date_today)));
      }
      else
      {
        mCurrentDateTextView.setText(currentDate.toString("yyyy-MM-dd"));
      }

      mHosRuleTextView.setText(mLogEditorData.getCurrentDaily().getRuleAbbreviation());
    }
  }

  private void showDailyStatusTime()
  {
    int offDuration;
    int sbDuration;
    int drivingDuration;
    int onDuration;

    // In edit-screen mode 1 the totals come from the original daily; all other cases use the
    // current daily. Seconds are shown truncated to whole minutes.
    if (mPresenter.isLogEditScreenMode() && (mPresenter.getLogEditMode() == 1))
    {
      offDuration = mLogEditorData.getOriginalDaily().getOffDutySeconds();
      sbDuration = mLogEditorData.getOriginalDaily().getSleeperBerthSeconds();
      drivingDuration = mLogEditorData.getOriginalDaily().getDriveSeconds();
      onDuration = mLogEditorData.getOriginalDaily().getOnDutySeconds();
    }
    else
    {
      offDuration = mLogEditorData.getCurrentDaily().getOffDutySeconds();
      sbDuration = mLogEditorData.getCurrentDaily().getSleeperBerthSeconds();
      drivingDuration = mLogEditorData.getCurrentDaily().getDriveSeconds();
      onDuration = mLogEditorData.getCurrentDaily().getOnDutySeconds();
    }

    mOffTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(offDuration));
    mSbTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(sbDuration));
    mDTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(drivingDuration));
    mOnTimeTextView.setText(StringUtils.secondsToTruncatedMinutesPretty(onDuration));
  }

  private void showLogDetails()
  {
    // Resets the remembered first row, since a new list is about to be shown.
    mCurrentFirstLogDetail = 0;
    LogEditorDetailAdapter detailAdapter;
    if (mPresenter.isLogEditScreenMode())
    {
      // Mode 1 lists the original entries with a plain adapter; mode 2 lists the current entries
      // with the current symbol list; other modes list all entries with the combined symbol list.
      switch (mPresenter.getLogEditMode())
      {
        case 1:
          mLogDetailList = mLogEditorData.getOriginalDaily().getLogDetailNormalList();
          detailAdapter = new LogEditorDetailAdapter(getContext(), mAllowEditActions);
          break;
        case 2:
          mLogDetailList = mLogEditorData.getCurrentDaily().getLogDetailNormalList();
          detailAdapter = new LogEditorDetailAdapter(getContext(), mAllowEditActions, 2, mLogEditorData.getCurrentLogDetailSymbolList(), mPresenter.getLogEditMode());
          break;
        default:
          mLogDetailList = mLogEditorData.getAllDailyLogDetailList();
          detailAdapter = new LogEditorDetailAdapter(getContext(), mAllowEditActions, 2, mLogEditorData.getAllLogDetailSymbolList(), mPresenter.getLogEditMode());
          break;
      }
    }
    else
    {
      mLogDetailList = mLogEditorData.getCurrentDaily().getLogDetailNormalList();
      detailAdapter = new LogEditorDetailAdapter(getContext(), mAllowEditActions);
    }

    // A missing list becomes empty so the adapter, the presenter and the scroll code all receive a
    // list.
    if (mLogDetailList == null)
    {
      mLogDetailList = new ArrayList<>();
    }

    detailAdapter.setEntries(mLogDetailList);
    // The presenter receives the same list object the adapter shows.
    mPresenter.setReassignedDriverLogEntries(mLogDetailList);
    setNewAdapter(detailAdapter);
  }

  private void setNewAdapter(LogEditorDetailAdapter detailAdapter)
  {
    // Moves the three listeners from the old adapter to the new one so only the shown adapter
    // delivers taps; the RecyclerView receives the adapter's getAdapter() result.
    if (mLogEditorDetailAdapter != null)
    {
      mLogEditorDetailAdapter.removeOnItemClickListener(mOnItemClickListener);
      mLogEditorDetailAdapter.removeOnReassignItemClickListener(mOnReassignItemClickListener);
      mLogEditorDetailAdapter.removeOnRemoveItemClickListener(mOnRemoveItemClickListener);
    }

    mLogEditorDetailAdapter = detailAdapter;
    mLogEditorDetailAdapter.addOnItemClickListener(mOnItemClickListener);
    mLogEditorDetailAdapter.addOnReassignItemClickListener(mOnReassignItemClickListener);
    mLogEditorDetailAdapter.addOnRemoveItemClickListener(mOnRemoveItemClickListener);
    mLogEditorDetailRecyclerView.setAdapter(mLogEditorDetailAdapter.getAdapter());
  }

  private void showGraph()
  {
    // Hands the date, edit mode, data and day start hour to the graph, which redraws from them.
    mHosGraphView.initChart(mCurrentDateUtc, mPresenter.getLogEditMode(), false, mLogEditorData, mPresenter.getDayStartHour());
  }

  @Override
  public void setLoading(boolean isLoading)
  {
    // Does nothing until a presenter is set, leaving both areas as they are.
    if (mPresenter != null)
    {
      if (isLoading)
      {
        mLogEditorMainAreaLayout.setVisibility(View.GONE);
        mLogEditorMainWaitAreaLayout.setVisibility(View.VISIBLE);
      }
      else
      {
        mLogEditorMainAreaLayout.setVisibility(View.VISIBLE);
        mLogEditorMainWaitAreaLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void disableLogEditorEditActions()
  {
    mAllowEditActions = false;
  }

  @Override
  public void showLogEditorData(LogEditorData logEditorData)
  {
    // Data delivered while no presenter is set, before onResume or after onDetach, is dropped;
    // otherwise the shown date follows the data before the screen is redrawn.
    if (mPresenter != null)
    {
      mLogEditorData = logEditorData;
      mCurrentDateUtc = mLogEditorData.getDateUtc();
      showLogScreen();
    }
  }

  /**
   * This and the following zoom and hour-step methods forward to the graph's own operations.
   */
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

  /**
   * Clears both static button flags, as onDetach does.
   */
  public void resetLogEditor()
  {
    mUndoUVA = false;
    mReassignDriveTime = false;
  }

  /**
   * Stores the two selections in the static flags that gate reassign and remove taps.
   */
  @Override
  public void getLogButtonState(boolean isSelectedReassignDrive, boolean isSelectedUndoUVA)
  {
    mReassignDriveTime = isSelectedReassignDrive;
    mUndoUVA = isSelectedUndoUVA;
  }

}
