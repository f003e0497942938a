/*
 * Shows trips and schedule stops under Past, Today and Future tabs, and lets the user add a route
 * or end, suspend or resume the current trip. Every refresh runs the same chain. Trip and stop
 * data are reloaded from the TripApplication and ScheduleStopManager singletons, filtered for
 * mSelectedTab and pushed into one RoutesScheduledStopsListAdapter. Then the tab badges, the
 * empty-state layout and the buttons are reset from the result. The broadcast receiver and
 * UpdateTripStatusWorker feedback both trigger that chain. A status change goes through a
 * confirmation screen, then onActivityResult starts the worker and processFeedback shows any
 * warning, refreshes and closes the wait screen.
 */
package com.pelrarel.ignition.application.trip.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.schedule.ScheduleStopManager;
import com.pelrarel.ignition.application.schedule.view.ScheduleDetailActivity;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.view.adapter.RoutesListAdapter;
import com.pelrarel.ignition.application.trip.view.adapter.RoutesScheduledStopsListAdapter;
import com.pelrarel.ignition.application.trip.worker.UpdateTripStatusWorker;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is used to display the trips. Trips are displayed in 3 tabs(Today tab, future tab and
 * Past tab)
 * 
 * 
 */
public class TripApplicationActivity
   extends TitleBarActivity
   implements RoutesListAdapter.OnTripChildListItemClickListener, View.OnClickListener, IFeedbackSink
{

   /** id for the Intent key to put tab id of activity scheduled... */
   public static final String INTENT_KEY_SELECTED_TAB =
                                                         "com.pelrarel.ignition.application.trip.view.TripApplicationActivity.INTENT_KEY_SELECTED_TAB";
   /** Past trips 0 */
   public static final int TRIP_TAB_PAST = 0;
   /** Today's trips 1 */
   public static final int TRIP_TAB_TODAY = 1;
   /** Future trips 2 */
   public static final int TRIP_TAB_FUTURE = 2;

   /**
    * Request codes for startConfirmActivityCannotGoBack; they must stay distinct so
    * onActivityResult can tell which confirmation returned, and each maps to the status byte sent:
    * end 6, suspend 5, resume 3.
    */
   private static final int REQUEST_CONFIRM_TRIP_END = 0;
   private static final int REQUEST_CONFIRM_TRIP_SUSPEND = 1;
   private static final int REQUEST_CONFIRM_TRIP_RESUME = 2;

   /**
    * Both are singletons fetched in initData; every data query on this screen goes through them,
    * so initData must run before any refresh.
    */
   private TripApplication mTripApplication;
   private ScheduleStopManager mScheduleStopManager;
   /**
    * The same list object is handed to the adapter; updateTripListData clears and refills it for
    * the selected tab, holding at most the current trip on Today, the queued trips on Future, and
    * nothing on Past.
    */
   private List<ITripDetail> mTrips; // trip list for display,
   /**
    * Never null after initTripData, which replaces a null result with an empty list so the Future
    * branch can addAll it.
    */
   private List<ITripDetail> mQueuedTrips;
   /**
    * Copy of TripApplication's current trip, re-read only in initTripData; button state and the
    * confirmation texts read this copy, while onActivityResult reads the current trip afresh.
    */
   private ITripDetail mCurrentTrip;
   /**
    * Matches the REFRESH_TRIP_SCREEN action; built in initData and registered in onCreate.
    */
   private IntentFilter mIntentFilter;
   /**
    * Schedule stops for the selected tab, as adapter option items; on the Past tab with completion
    * sorting, updateTripListData replaces it with completed stops.
    */
   private List<OptionListItem> mScheduleOptionListItemList;

   /**
    * Holds TRIP_TAB_PAST, TRIP_TAB_TODAY or TRIP_TAB_FUTURE; initData overwrites this default from
    * the launching intent.
    */
   private int mSelectedTab = TRIP_TAB_TODAY;
   /**
    * Copied once from the messaging config in initData; when set, stops are split by completion as
    * well as date: in-progress stops move to Today and completed ones are listed only under Past.
    */
   private boolean mIsSortScheduleByCompletionState;
   /**
    * Set only when a resume is confirmed, passed to processUpdateTripStatusResult with the next
    * feedback, then cleared.
    */
   private boolean mResumeFlag;

   private View mPastTab;
   private View mTodayTab;
   private View mFutureTab;
   private TextView mPastTabTextView;
   private TextView mTodayTabTextView;
   private TextView mFutureTabTextView;
   private TextView mPastStopNumTextView;
   private TextView mTodayStopNumTextView;
   private TextView mFutureStopNumTextView;

   private TripExpandableListView mTripExpandListView;
   private View mNoTripDetailsLayout;
   private TextView mNoRoutePromptTextView;
   private RoutesScheduledStopsListAdapter mAdapter;

   private View mAddRouteLayout;
   private Button mAddRouteButton;
   private Button mEndRouteButton;
   private Button mSuspendRouteButton;

   private BroadcastReceiver mReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // The extra defaults to true, so a broadcast without it still refreshes; only an explicit
         // false skips the refresh.
         boolean isNitFirst = intent.getBooleanExtra("com.pelrarel.ignition.application.trip.TripApplication.STOP_DATA_REFRESHED", true);
         if (isNitFirst)
         {
            refreshList();
            refreshStopCount();
         }

      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.trip_activity);
      initTitleBar(true, getString(R.string.schedule_app_name), null);
      // initData must precede initViews because initViews calls setButtonsStatus, which reads
      // mCurrentTrip and the sort flag; initViewsData then needs both views and filtered data to
      // build the adapter.
      initData();
      initViews();
      initViewsData();
      refreshStopCount();

      // On API 34 and higher a context-registered receiver must declare an export flag or
      // registration throws; older versions use the two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      {
         registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
      }
      else
      {
         registerReceiver(mReceiver, mIntentFilter);
      }

      // Registered last, so TripApplication only reaches this activity once its views and adapter
      // exist; onDestroy undoes it.
      mTripApplication.registerTripUiActivity(this);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // Button state is re-derived on every return to the screen, but mCurrentTrip itself is only
      // re-read by refreshList.
      setButtonsStatus();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
   }

   @Override
   protected void onDestroy()
   {
      // Undoes both registrations made in onCreate, before super.onDestroy.
      unregisterReceiver(mReceiver);
      mTripApplication.unregisterTripUiActivity();
      super.onDestroy();
   }

   @Override
   public void onChildListTripHeaderClick(int groupPosition, int childPosition, ITripDetail trip)
   {
      Intent intent = new Intent(this, TripDetailActivity.class);
      intent.putExtra("com.pelrarel.ignition.application.trip.view.TripDetailActivity.INTENT_KEY_TRIP_ID", trip.getID());
      startActivity(intent);
   }

   @Override
   public void onChildListTripStopsClick(int groupPosition,
      ITripDetail trip,
      StopDetail stop)
   {
      Intent intent = new Intent(this, StopDetailActivity.class);
      // A planned stop is identified by its stop id, an unplanned one by its UUID; the boolean
      // extra carries isPlannedStop() as is.
      intent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_STOP_ID", stop.isPlannedStop() ? stop.getStopId()
         : stop.getUnplannedUUID());
      intent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_IS_UPLANNED_STOP", stop.isPlannedStop());
      startActivity(intent);
   }

   @Override
   public void onChildListAddStopButtonClick(ITripDetail trip)
   {
      // Adding a stop is allowed only when the trip status is 3; any other status shows a
      // one-button warning using the config's route/trip wording.
      if (trip.getStatus() != 3)
      {
         startDialogBox(
            getString(R.string.system_state_warn),
            getString(R.string.trip_add_unplanned_stop_with_queued_stop_prompt, TripApplication
               .getInstance().getLowerRouteTripStringByTripConfig()),
            IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
      }
      else
      {
         // Even with status 3, a stop already in progress blocks the add; otherwise
         // AddUnplannedStopActivity opens with the trip id.
         if (TripApplication.getInstance().hasStopsInProgress())
         {
            startDialogBox(getString(R.string.system_state_warn), getString(R.string.trip_add_unplanned_stop_within_inprogress_stop),
               IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, getString(R.string.btn_ok), null);
         }
         else
         {
            Intent intent = new Intent(this, AddUnplannedStopActivity.class);
            intent.putExtra("com.pelrarel.ignition.application.trip.view.TRIP_SID_OF_UNPLANNED_STOP", trip.getID());
            startActivity(intent);
         }
      }
   }

   @Override
   public void onClick(View view)
   {

      // Tab clicks re-filter the data; the action buttons open dialogs or confirmation screens
      // whose replies come back in onActivityResult.
      if (view == mTodayTab)
      {
         changeTripTabBySelected(TRIP_TAB_TODAY);
      }
      else if (view == mFutureTab)
      {
         changeTripTabBySelected(TRIP_TAB_FUTURE);
      }
      else if (view == mPastTab)
      {
         changeTripTabBySelected(TRIP_TAB_PAST);
      }

      else if (view == mAddRouteButton)
      {
         startEnterRouteIdDialog();
      }

      else if (view == mEndRouteButton)
      {
         // End is only offered for an in-progress trip; the text differs by whether all stops are
         // completed, and either way the reply returns with REQUEST_CONFIRM_TRIP_END.
         if (mCurrentTrip.isInProgress())
         {
            String contentString = null;
            String title = null;
            if (mCurrentTrip.areAllStopsCompleted())
            {
               contentString =
                  getString(R.string.trip_detail_end_trip_dialog_content_all_stop_complete,
                     mCurrentTrip.getRouteID(), TripApplication.getInstance()
                        .getLowerRouteTripStringByTripConfig());
               title = getString(R.string.trip_activity_end_trip_text_current_tab);
            }
            else
            {
               contentString =
                  getString(R.string.trip_detail_end_trip_dialog_content_un_complete_stop_exist,
                     mCurrentTrip.getRouteID(), TripApplication.getInstance()
                        .getUpperRouteTripStringByTripConfig());
               title = getString(R.string.trip_detail_end_trip_text,
                  TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            }

            startConfirmActivityCannotGoBack(false, title, null, false, contentString,
               getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_TRIP_END);

         }
      }
      else if (view == mSuspendRouteButton)
      {
         didClickSuspendResumeButton();
      }
      // Runs after every click, tab changes included, to re-sync End and Suspend with
      // mCurrentTrip.
      setButtonsStatus();
   }

   private void didClickSuspendResumeButton()
   {
      // Status 5 is the status for which setButtonsStatus labels this button Resume, so it opens
      // the resume confirmation; other statuses open the suspend confirmation unless the trip is
      // already completed.
      if (mCurrentTrip.getStatus() == 5)
      {
         resumeRoute();
      }
      else
      {
         if (mCurrentTrip.isCompleted())
         {
            // trip is already completed, only refresh the buttons
            setButtonsStatus();
         }
         else
         {
            suspendRoute();
         }
      }
   }

   private void resumeRoute()
   {
      String contentString =
         getString(R.string.trip_detail_resume_trip_content, mCurrentTrip.getRouteID(),
            TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
      String title = getString(R.string.trip_activity_resume_trip_text_current_tab);
      // A confirmed reply reaches onActivityResult as REQUEST_CONFIRM_TRIP_RESUME, which sets
      // mResumeFlag before sending status 3.
      startConfirmActivityCannotGoBack(false, title, null, false, contentString,
         getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_TRIP_RESUME);

   }

   private void suspendRoute()
   {
      String contentString =
         getString(R.string.trip_retrieve_by_routeId_confirm_trip_suspend_content,
            mCurrentTrip.getRouteID(), TripApplication.getInstance()
               .getUpperRouteTripStringByTripConfig());
      String title =
         getString(R.string.trip_detail_suspend_trip_text, TripApplication.getInstance()
            .getUpperRouteTripStringByTripConfig());
      // A confirmed reply reaches onActivityResult as REQUEST_CONFIRM_TRIP_SUSPEND, which sends
      // status 5.
      startConfirmActivityCannotGoBack(false, title, null, false, contentString,
         getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_TRIP_SUSPEND);
   }

   /**
    * change Tab status when user click other tab
    * 
    * @param tripTabId
    *           the selected tab
    */
   public void changeTripTabBySelected(int tripTabId)
   {
      // refreshList rebuilds everything for the new tab and may already expand the single route;
      // when it does not, every group is collapsed so groups opened on the previous tab do not
      // stay open.
      mSelectedTab = tripTabId;

      refreshList();
      if (!expandSingleRouteUnderCurrentTab())
      {
         collapseExpandbleListView();
      }
   }

   private void initData()
   {

      mTripApplication = TripApplication.getInstance();
      mScheduleStopManager = ScheduleStopManager.getInstance();
      mIntentFilter = new IntentFilter("com.pelrarel.ignition.application.trip.TripApplication.REFRESH_TRIP_SCREEN_WITH_DATA_UPDATE");
      // Defaults to Today when the intent has no tab extra; a value outside 0 to 2 makes
      // updateTripListData take its last branch, so no trips are shown.
      mSelectedTab =
         getIntent().getIntExtra(INTENT_KEY_SELECTED_TAB, TripApplicationActivity.TRIP_TAB_TODAY);
      mTrips = new ArrayList<ITripDetail>();
      // Must be set before initScheduleStopListData, which branches on it.
      setSortScheduleByCompletionState(Config.getInstance().getMessagingModule()
         .isSortScheduleByCompletionAllowed());
      initTripData();
      initScheduleStopListData();

   }

   private void initTripData()
   {
      // Called on every refresh; the current trip appended here is discarded by the clear in
      // updateTripListData, which rebuilds mTrips per tab.
      mQueuedTrips = mTripApplication.getQueuedTrips();
      mCurrentTrip = mTripApplication.getCurrentTrip();
      if (mCurrentTrip != null)
         mTrips.add(mCurrentTrip);

      if (mQueuedTrips == null)
         mQueuedTrips = new ArrayList<ITripDetail>();

   }

   private void initScheduleStopListData()
   {
      List<IScheduleStop> filteredStopList = null;
      // With completion sorting, Today gains in-progress stops, Future loses them, and completed
      // stops are dropped. Example: Today's date list [A,B] with A completed and in-progress [B,D]
      // becomes [A,B,D], then [B,D].
      if (isSortScheduleByCompletionState())
      {
         List<IScheduleStop> stopListWithTabFilter =
            mTripApplication.filterScheduleStopsByDateType(mSelectedTab);
         // Past keeps this copy, minus completed stops; with sorting on, updateTripListData later
         // replaces the Past list with completed stops.
         filteredStopList = new ArrayList<IScheduleStop>(stopListWithTabFilter);

         if (mSelectedTab == TripApplicationActivity.TRIP_TAB_TODAY)
         {
            filteredStopList = getAllCurrentStopsWhenSortByCompletion(stopListWithTabFilter);
         }
         else if (mSelectedTab == TripApplicationActivity.TRIP_TAB_FUTURE)
         {
            filteredStopList = getAllFutureStopsWhenSortByCompletion(stopListWithTabFilter);
         }
         filteredStopList = removeCompletedStops(filteredStopList);
      }
      else
      {
         // Without completion sorting the date filter alone decides, and completed stops stay
         // under their date tab.
         filteredStopList = mTripApplication.filterScheduleStopsByDateType(mSelectedTab);
      }
      mScheduleOptionListItemList = mTripApplication.toOptionListItemList(filteredStopList);
   }

   /**
    * In-progress stops are shown under today's tab, therefore they are removed from the Future tab.
    * Used when sort by "completion state" is enabled
    * 
    * @param stopListWithTabFilter The stop list which contained stops which matched current tab date
    *           type
    * @return The new list contained stops which can be displayed under Future tab
    */
   private List<IScheduleStop> getAllFutureStopsWhenSortByCompletion(List<IScheduleStop> stopListWithTabFilter)
   {
      // Works on a copy so the caller's list is unchanged; membership uses the stops' equals.
      // Example: tab list [A,B,C] with B in progress gives [A,C].
      List<IScheduleStop> filteredStopList = new ArrayList<IScheduleStop>(stopListWithTabFilter);
      List<IScheduleStop> inProgressStopList = mScheduleStopManager.getInProgressScheduleStops();

      for (IScheduleStop stop : stopListWithTabFilter)
      {
         if (inProgressStopList.contains(stop))
         {
            filteredStopList.remove(stop);
         }
      }
      return filteredStopList;
   }

   /**
    * Adds the in-progress stops which are not yet in the list, so that they are displayed under
    * today's tab. Used when sort by "completion state" is enabled
    * 
    * @param stopListWithTabFilter The stop list which contained stops which matched current tab date
    *           type
    * @return The new list contained stops which can be displayed under today's tab
    */
   private List<IScheduleStop> getAllCurrentStopsWhenSortByCompletion(List<IScheduleStop> stopListWithTabFilter)
   {
      List<IScheduleStop> filteredStopList = new ArrayList<IScheduleStop>(stopListWithTabFilter);
      List<IScheduleStop> inProgressStopList = mScheduleStopManager.getInProgressScheduleStops();

      // Only in-progress stops absent from the tab list are appended, so none is listed twice.
      // Example: [A,B] with in-progress [B,D] gives [A,B,D].
      for (IScheduleStop stop : inProgressStopList)
      {
         if (!stopListWithTabFilter.contains(stop))
         {
            filteredStopList.add(stop);
         }
      }
      return filteredStopList;
   }
   private List<IScheduleStop> removeCompletedStops(List<IScheduleStop> originalStopList)
   {
      List<IScheduleStop> filteredStopList = new ArrayList<IScheduleStop>();
      // The flag is checked inside the loop, so the result is empty whenever completion sorting is
      // off; both callers only reach here with the flag set.
      for (IScheduleStop stop : originalStopList)
      {
         // 269484032 is the completed stop status
         if (isSortScheduleByCompletionState() && stop.getStopStatus() != 269484032)
         {
            filteredStopList.add(stop);
         }
      }
      return filteredStopList;

   }
   private void initViews()
   {

      // Tabs and the three action buttons all send clicks to onClick, which tells them apart by
      // view reference.
      mPastTab = findViewById(R.id.trip_activity_past_tab);
      mTodayTab = findViewById(R.id.trip_activity_today_tab);
      mFutureTab = findViewById(R.id.trip_activity_future_tab);
      mPastTab.setOnClickListener(this);
      mTodayTab.setOnClickListener(this);
      mFutureTab.setOnClickListener(this);

      mPastTabTextView = (TextView)findViewById(R.id.trip_activity_past_tab_textview);
      mTodayTabTextView = (TextView)findViewById(R.id.trip_activity_today_tab_textview);
      mFutureTabTextView = (TextView)findViewById(R.id.trip_activity_future_tab_textview);
      mPastStopNumTextView = (TextView)findViewById(R.id.trip_activity_past_num_textview);
      mTodayStopNumTextView = (TextView)findViewById(R.id.trip_activity_today_num_textview);
      mFutureStopNumTextView = (TextView)findViewById(R.id.trip_activity_future_num_text);
      mNoTripDetailsLayout = findViewById(R.id.trip_activity_no_trip_details);
      mTripExpandListView = (TripExpandableListView)findViewById(R.id.trip_activity_expand_listview);
      mAddRouteLayout = findViewById(R.id.trip_activity_add_route_layout);
      mAddRouteButton = (Button)findViewById(R.id.trip_activity_add_route_button);
      // Initial labels; setButtonsStatus later switches the suspend button between Suspend and
      // Resume text.
      mAddRouteButton.setText(getString(R.string.trip_activity_add_route_current_tab_text));
      mAddRouteButton.setOnClickListener(this);
      mEndRouteButton = (Button)findViewById(R.id.trip_activity_end_route_button);
      mEndRouteButton.setText(getString(R.string.trip_activity_end_trip_text_current_tab));
      mEndRouteButton.setOnClickListener(this);
      mSuspendRouteButton = (Button)findViewById(R.id.trip_activity_suspend_route_button);
      mSuspendRouteButton.setText(getString(R.string.trip_activity_suspend_trip_text_current_tab));
      mSuspendRouteButton.setOnClickListener(this);

      mNoRoutePromptTextView = (TextView)findViewById(R.id.trip_activity_no_trip_textview);

      // set "end trip" & "suspend trip" button status by the current trip
      setButtonsStatus();

   }

   private void initViewsData()
   {
      // The adapter must exist before updateTripListData calls refreshWithData, and
      // resetViewsStatus reads the lists that call fills.
      initListViewData();
      updateTripListData();
      resetViewsStatus();
   }

   private void initListViewData()
   {
      // The activity is passed as the adapter's click listener, so trip header, stop and Add Stop
      // clicks come back to the onChildList methods.
      mAdapter = new RoutesScheduledStopsListAdapter(this, mTrips, mScheduleOptionListItemList,
         mTripApplication.getScheduleSortMethod(), this);
      mTripExpandListView.setAdapter(mAdapter);
      mTripExpandListView.setOnScheduleStopClickListener(new TripExpandableListView.OnScheduleStopClickListener()
      {

         @Override
         public void onClickScheduleStop(ScheduleStop stop, int position)
         {
            if (stop == null)
            {
               return;
            }
            // Marks the stop's message read only when the messaging app is available;
            // ScheduleDetailActivity opens keyed by message id either way.
            IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
            if (messaging.isAppAvailable())
               messaging.readMessage(stop);

            Intent intent = new Intent(TripApplicationActivity.this, ScheduleDetailActivity.class);
            intent.putExtra("com.pelrarel.ignition.application.schedule.view.ScheduleStopDetailActivity.STOP_LIST_SELECTED_MESSAGE_ID",
               stop.getMessageId());
            startActivity(intent);

         }
      });
   }

   private void refreshStopCount()
   {
      int pastNotCompletedStopCount = mTripApplication.getPastNotCompletedStopCount();
      // Each badge is hidden at zero or below, shows the number up to 99, and shows "99+" above
      // that; for example 100 gives "99+" and 7 gives "7".
      if (pastNotCompletedStopCount <= 0)
      {
         mPastStopNumTextView.setVisibility(View.GONE);
      }
      else
      {
         mPastStopNumTextView.setVisibility(View.VISIBLE);
         String STR_99_PLUS = "99+";
         String pastStopStr =
            pastNotCompletedStopCount > 99 ? STR_99_PLUS : Integer
               .toString(pastNotCompletedStopCount);
         mPastStopNumTextView.setText(pastStopStr);
      }

      int currentNotCompletedStopCount;
      // With completion sorting, the Today count repeats the steps initScheduleStopListData uses
      // for Today, so badge and list agree; the literal 1 equals TRIP_TAB_TODAY.
      if (isSortScheduleByCompletionState())
      {
         List<IScheduleStop> currentStopList = mTripApplication.filterScheduleStopsByDateType(1);
         currentStopList = getAllCurrentStopsWhenSortByCompletion(currentStopList);
         currentStopList = removeCompletedStops(currentStopList);
         currentNotCompletedStopCount = currentStopList.size();
      }
      else
      {
         currentNotCompletedStopCount = mTripApplication.getCurrentNotCompletedStopCount();
      }

      if (currentNotCompletedStopCount <= 0)
      {
         mTodayStopNumTextView.setVisibility(View.GONE);
      }
      else
      {
         mTodayStopNumTextView.setVisibility(View.VISIBLE);
         String STR_99_PLUS = "99+";
         String todayStopStr =
            currentNotCompletedStopCount > 99 ? STR_99_PLUS : Integer
               .toString(currentNotCompletedStopCount);
         mTodayStopNumTextView.setText(todayStopStr);
      }

      int futureNotCompletedStopCount;
      // Same for Future, where the literal 2 equals TRIP_TAB_FUTURE; the Past count always comes
      // from getPastNotCompletedStopCount.
      if (isSortScheduleByCompletionState())
      {
         List<IScheduleStop> futureStopList = mTripApplication.filterScheduleStopsByDateType(2);
         futureStopList = getAllFutureStopsWhenSortByCompletion(futureStopList);
         futureStopList = removeCompletedStops(futureStopList);
         futureNotCompletedStopCount = futureStopList.size();
      }
      else
      {
         futureNotCompletedStopCount = mTripApplication.getFutureNotCompletedStopCount();
      }

      if (futureNotCompletedStopCount <= 0)
      {
         mFutureStopNumTextView.setVisibility(View.GONE);
      }
      else
      {
         mFutureStopNumTextView.setVisibility(View.VISIBLE);
         String STR_99_PLUS = "99+";
         String futureStopStr =
            futureNotCompletedStopCount > 99 ? STR_99_PLUS : Integer
               .toString(futureNotCompletedStopCount);
         mFutureStopNumTextView.setText(futureStopStr);
      }

   }

   private void startEnterRouteIdDialog()
   {
      startActivity(new Intent(this, EnterRouteIdActivity.class));
   }

   /**
    * refresh data, and refresh list view
    */
   private void refreshList()
   {
      // Trip and stop lists are reloaded before updateTripListData pushes them to the adapter, and
      // resetViewsStatus runs last because it reads those lists to choose the empty-state layout.
      initTripData();
      initScheduleStopListData();
      refreshStopCount();
      updateTripListData();
      resetViewsStatus();

   }

   private void collapseExpandbleListView()
   {
      // Collapses every group the adapter currently reports.
      for (int i = 0; i < mAdapter.getGroupCount(); i++)
      {
         mTripExpandListView.collapseGroup(i);
      }
   }

   private void updateTripListData()
   {
      // Today shows only the current trip and Future all queued trips; Past never shows trips.
      mTrips.clear();
      if (mSelectedTab == TripApplicationActivity.TRIP_TAB_TODAY)
      {
         if (mCurrentTrip != null)
         {
            mTrips.add(mCurrentTrip);
         }
      }
      else if (mSelectedTab == TripApplicationActivity.TRIP_TAB_FUTURE)
      {
         mTrips.addAll(mQueuedTrips);
      }
      else if (this.mSelectedTab == TripApplicationActivity.TRIP_TAB_PAST
         && isSortScheduleByCompletionState())
      {
         // if it's selected tab is Past tab
         // there is no trip list, but has stop list
         List<IScheduleStop> allStops =
            mTripApplication.filterAllScheduleStopsByDateType();
         List<IScheduleStop> completedStops =
            new ArrayList<IScheduleStop>();
         // With completion sorting, Past lists every stop, across all dates, whose status equals
         // the completed value, replacing the list built by initScheduleStopListData.
         for (IScheduleStop stop : allStops)
         {
            if (stop.getStopStatus() == 269484032)
            {
               completedStops.add(stop);
            }
         }
         mScheduleOptionListItemList = mTripApplication.toOptionListItemList(completedStops);
      }
      else
      {
         // Past tab without sort by completion state,
         // in this case, the trip list is left empty
         mTrips.clear();
      }

      // Both lists go in one call so trip groups and stop rows stay in step.
      mAdapter.refreshWithData(mTrips, mScheduleOptionListItemList);
   }

   private void resetViewsStatus()
   {
      // resetMainContentLayoutViews must run before setAddRouteButtonView, which reads the
      // empty-state visibility it sets.
      resetTripTabViews();
      resetMainContentLayoutViews();
      setAddRouteButtonView();
   }

   private void resetTripTabViews()
   {
      mPastTab.setSelected(mSelectedTab == TripApplicationActivity.TRIP_TAB_PAST);
      mTodayTab.setSelected(mSelectedTab == TripApplicationActivity.TRIP_TAB_TODAY);
      mFutureTab.setSelected(mSelectedTab == TripApplicationActivity.TRIP_TAB_FUTURE);
      mPastTabTextView.setTextColor(ContextCompat.getColor(this, mSelectedTab == TripApplicationActivity.TRIP_TAB_PAST ? R.color.COMMON_FONT_COLOR_PRIMARY
         : R.color.TRIP_FONT_COLOR));
      mTodayTabTextView.setTextColor(ContextCompat.getColor(this, mSelectedTab == TripApplicationActivity.TRIP_TAB_TODAY ? R.color.COMMON_FONT_COLOR_PRIMARY
         : R.color.TRIP_FONT_COLOR));
      mFutureTabTextView.setTextColor(ContextCompat.getColor(this, mSelectedTab == TripApplicationActivity.TRIP_TAB_FUTURE ? R.color.COMMON_FONT_COLOR_PRIMARY
         : R.color.TRIP_FONT_COLOR));

   }

   private void resetMainContentLayoutViews()
   {
      // The empty-state layout replaces the list only when there are neither trips nor schedule
      // stops; Past and a disabled trip app get the no-stops text, otherwise the text uses the
      // config's route/trip wording.
      if (!haveTripStops() && !haveScheduleStops())
      {
         if (this.mSelectedTab == TripApplicationActivity.TRIP_TAB_PAST)
         {
            // set no stop prompt text
            mNoRoutePromptTextView.setText(R.string.schedule_my_schedule_no_schedule_stops);
         }
         else if (!Config.getInstance().getSettingModule().isTripAppEnabled())
         {
            // if trip app is disabled, set no stop prompt text
            mNoRoutePromptTextView.setText(R.string.schedule_my_schedule_no_schedule_stops);
         }
         else
         {
            mNoRoutePromptTextView.setText(getString(R.string.trip_activity_no_trip,
               TripApplication.getInstance().getLowerRouteTripStringByTripConfig()));
         }
         mNoTripDetailsLayout.setVisibility(View.VISIBLE);
         mTripExpandListView.setVisibility(View.GONE);
      }
      else
      {
         mNoTripDetailsLayout.setVisibility(View.GONE);
         mTripExpandListView.setVisibility(View.VISIBLE);
         expandSingleRouteUnderCurrentTab();
      }
   }

   private boolean haveTripStops()
   {
      return mTrips != null && !mTrips.isEmpty();
   }

   private boolean haveScheduleStops()
   {
      return mScheduleOptionListItemList != null && !mScheduleOptionListItemList.isEmpty();

   }

   private void setAddRouteButtonView()
   {
      // With the trip app disabled the add-route area is hidden on every tab.
      if (!Config.getInstance().getSettingModule().isTripAppEnabled())
      {
         mAddRouteLayout.setVisibility(View.GONE);
         return;
      }

      if (mSelectedTab == TripApplicationActivity.TRIP_TAB_TODAY)
      {
         mAddRouteLayout.setVisibility(View.VISIBLE);
         refreshAddRouteButtonStatus();
      }
      else
      {
         // On Past and Future the area is INVISIBLE, keeping its space, while the empty-state
         // layout shows, and GONE while the list shows.
         if (mNoTripDetailsLayout.getVisibility() == View.VISIBLE)
         {
            mAddRouteLayout.setVisibility(View.INVISIBLE);
         }
         else
         {
            mAddRouteLayout.setVisibility(View.GONE);
         }
      }

   }

   /**
    * refresh AddRouteButton Status according to "are multiple trips allowed?" and "active trip"
    */
   private void refreshAddRouteButtonStatus()
   {
      Config config = Config.getInstance();
      // When multiple trips are allowed the enabled state is left as it was; otherwise the button
      // is enabled only with no active trip and no accepted routes.
      if (config.getTripModule().isAllowMultipleTrips())
      {
         return;
      }

      if (mTripApplication.getActiveTrip() == null && !mTripApplication.haveAcceptedRoutes())
      {
         mAddRouteButton.setEnabled(true);
      }
      else
      {
         mAddRouteButton.setEnabled(false);
      }
   }

   /**
    * Expand the single route under current tab automatically. This method should be called after
    * tab changed
    * 
    * @return True if only on route will be expanded; otherwise, return false
    */
   private boolean expandSingleRouteUnderCurrentTab()
   {
      if (mSelectedTab == TripApplicationActivity.TRIP_TAB_TODAY)
      {
         // If no stops under "schedule" section but have one route under "trip" section
         // which means the expand operation will be run when current selected tab is Today tab
         if (mScheduleOptionListItemList == null || mScheduleOptionListItemList.size() == 0)
         {
            // Expands group index 1 only on Today with no schedule items and exactly two adapter
            // groups; any other case changes nothing and returns false.
            if (mAdapter.getGroupCount() == 2)
            {
                mTripExpandListView.expandGroup(1);
                return true;
            }
         }
      }

      return false;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // The trip is read from TripApplication at reply time rather than from mCurrentTrip; planned
      // trips are addressed by SID, others by actual SID, and the present status is sent along.
      ITripDetail theTrip = TripApplication.getInstance().getCurrentTrip();

      switch (requestCode)
      {

         case REQUEST_CONFIRM_TRIP_END:
            if (resultCode == Activity.RESULT_OK)
               sendUpdateTripStatusRequest(theTrip.isPlannedTrip() ? theTrip.getSID()
                  : theTrip.getActualSID(),
                  (byte) 6, theTrip.isPlannedTrip(),
                  theTrip.getStatus());
            break;
         case REQUEST_CONFIRM_TRIP_SUSPEND:
            if (resultCode == Activity.RESULT_OK)
               sendUpdateTripStatusRequest(theTrip.isPlannedTrip() ? theTrip.getSID()
                  : theTrip.getActualSID(),
                  (byte) 5, theTrip.isPlannedTrip(),
                  theTrip.getStatus());
            break;
         case REQUEST_CONFIRM_TRIP_RESUME:
            if (resultCode == Activity.RESULT_OK)
            {
               // Set before the request so processFeedback can pass it to
               // processUpdateTripStatusResult.
               mResumeFlag = true;
               sendUpdateTripStatusRequest(theTrip.isPlannedTrip() ? theTrip.getSID()
                  : theTrip.getActualSID(),
                  (byte) 3, theTrip.isPlannedTrip(),
                  theTrip.getStatus());
            }
            break;
         default:
            break;
      }
   }

   /**
    * The wait screen stays until processFeedback finishes the same WAIT_SCREEN_VIEW_ID; the worker
    * receives this activity as its feedback sink, so its result arrives in processFeedback.
    */
   private void sendUpdateTripStatusRequest(long tripSid, byte status, boolean isPlannedTrip,
      byte currentStatus)
   {

      // show wait screen
      showWaitScreen(getString(R.string.trip_update_trip_status_wait_view_prompt, "", TripApplication.getInstance().getLowerRouteTripStringByTripConfig()),
         ConductActivityBaseActivity.WAIT_SCREEN_VIEW_ID);

      // send message
      UpdateTripStatusWorker theWorker =
         new UpdateTripStatusWorker(tripSid,
            status, isPlannedTrip, currentStatus, this);
      theWorker.execute();
   }

   private void setButtonsStatus()
   {
      // No current trip disables both buttons.
      if (mCurrentTrip == null)
      {
         // it is not inprogress
         // disabled
         mEndRouteButton.setEnabled(false);
         mSuspendRouteButton.setEnabled(false);
      }
      else
      {
         switch (mCurrentTrip.getStatus())
         {
            case 1:
               // buttons keep their current status
            break;

            case 3:
               // enable end route button if trip active
               mEndRouteButton.setEnabled(true);
               mSuspendRouteButton.setEnabled(true);
               mSuspendRouteButton.setText(getString(R.string.trip_activity_suspend_trip_text_current_tab));
            break;

            // Disables End and relabels the suspend button Resume; didClickSuspendResumeButton
            // checks the same status 5 to choose resume.
            case 5:
               mEndRouteButton.setEnabled(false);
               mSuspendRouteButton.setEnabled(true);
               mSuspendRouteButton.setText(getString(R.string.trip_activity_resume_trip_text_current_tab));
            break;

            case 2:
               // trip is not active
               // disabled
               mEndRouteButton.setEnabled(false);
               mSuspendRouteButton.setEnabled(false);
               mSuspendRouteButton.setText(getString(R.string.trip_activity_suspend_trip_text_current_tab));

            break;
            
            default:
               mEndRouteButton.setEnabled(false);
               mSuspendRouteButton.setEnabled(false);
            break;
         }
      }
      // With completion sorting the Past tab is relabelled as completed, matching the
      // completed-only list updateTripListData builds for it.
      if(isSortScheduleByCompletionState()){
         mPastTabTextView.setText(getString(R.string.schedule_my_schedule_completed));
      }
   }

   @Override
   public int processFeedback(int requestId, String feedbackId,
      boolean success, Object feedbackEx)
   {
      
      String dialogContent = null;
      // Each feedback id maps to the status byte given to processUpdateTripStatusResult: queued 2,
      // in progress 3, complete 6, suspend 5; an unknown id leaves dialogContent null, so there is
      // no dialog but the refresh still runs.
      switch(feedbackId){
         case "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_QUEUED_FEEDBACK":
            dialogContent = mTripApplication
               .processUpdateTripStatusResult((HttpResponse)feedbackEx,
                  (byte) 2, mCurrentTrip, mResumeFlag);
         break;
         case "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_IN_PROGRESS_FEEDBACK":
            dialogContent = mTripApplication
               .processUpdateTripStatusResult((HttpResponse)feedbackEx,
                  (byte) 3, mCurrentTrip, mResumeFlag);
         break;
         case "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_COMPLETE_FEEDBACK":
            dialogContent = mTripApplication
               .processUpdateTripStatusResult((HttpResponse)feedbackEx,
                  (byte) 6, mCurrentTrip, mResumeFlag);
         break;
         case "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_SUSPEND_FEEDBACK":
            dialogContent = mTripApplication
               .processUpdateTripStatusResult((HttpResponse)feedbackEx,
                  (byte) 5, mCurrentTrip, mResumeFlag);
      }
      

      if (dialogContent != null)
      {
         startDialogBox(getString(R.string.system_state_warn), dialogContent,
            IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
      }

      // Re-reads the current trip before setButtonsStatus, so the buttons reflect the new status.
      refreshList();

      setButtonsStatus();
      if(mResumeFlag){
         mResumeFlag = false;
      }
      // Closes the wait screen opened in sendUpdateTripStatusRequest; the method always returns 0.
      AppViewHandler.getInstance().finishView(
         ConductActivityBaseActivity.WAIT_SCREEN_VIEW_ID);
      return 0;
   }
   public boolean isSortScheduleByCompletionState()
   {
      return mIsSortScheduleByCompletionState;
   }

   public void setSortScheduleByCompletionState(boolean isSortScheduleByCompletionState)
   {
      this.mIsSortScheduleByCompletionState = isSortScheduleByCompletionState;
   }

}
