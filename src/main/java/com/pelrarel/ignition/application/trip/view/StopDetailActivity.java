/*
 * Shows one trip stop with a header list, a list of its activities grouped by category, and
 * buttons that begin or complete the stop, open a map or navigator, and add or edit activities.
 * onCreate loads the stop from the intent, either as an object or by id, then builds the views,
 * fills them and registers a receiver that reloads the stop when trip data changes. An action that
 * needs confirmation opens a dialog and records its purpose in mDialogType. The confirm and no
 * handlers switch on that value, act, recompute which buttons are enabled and reset it to 0.
 * Screens started for a result report back through processExtraActivityResult, which reloads trip
 * and stop data.
 */
package com.pelrarel.ignition.application.trip.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.navigator.contract.INavigatorProvider;
import com.dorderix.navigator.contract.NavigationInformation;
import com.dorderix.navigator.contract.NavigatorAction;
import com.dorderix.navigator.contract.NavigatorResultCodes;
import com.dorderix.navigator.contract.entities.Address;
import com.dorderix.navigator.contract.entities.Coordinate;
import com.dorderix.navigator.contract.entities.Destination;
import com.dorderix.navigator.contract.entities.ServiceLocation;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.view.adapter.ActivityCategoryListAdapter;
import com.pelrarel.ignition.application.trip.view.adapter.StopHeaderListAdapter;
import com.pelrarel.ignition.application.trip.view.adapter.TripCommonListAdapter;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.TripModule;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

/**
 * Relies on mStop, mActivity, mDialogType and mSelectedActivityReplyForms inherited from the base
 * class. initStopData may replace mStop with a new object, so code should reread it rather than
 * hold an old reference.
 */
public class StopDetailActivity extends ConductActivityBaseActivity implements View.OnClickListener
{
	private static final String LOG_TAG = "StopDetailActivity";

	/**
	 * Dialog purposes stored in mDialogType when a two-button dialog opens, and dispatched on by
	 * the confirm handler. They must stay distinct from 0, which marks no pending dialog after a
	 * handler runs, and from -1, which both handlers treat specially.
	 */
	private static final int TWO_BUTTON_DIALOG_TYPE_BEGIN_STOP = 1;
	private static final int TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP = 2;
	/** Begin activity, but the stop manual departure didn't notified. */
	private static final int TWO_BUTTON_DIALOG_TYPE_BEGIN_ACTIVITY_NOT_REPLIED = 3;
	/** Stop departured, But trip didn't complete then reply to existing activity. */
	private static final int TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP_REPLY_ACTIVITY = 4;
	/**
	 * Set when the driver asks to edit activities on a stop whose status is 3; confirming opens
	 * the activity editor.
	 */
	private static final int TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP_EDIT_ACTIVITY = 5;

	/**
	 * Request code for the activity-type picker. processExtraActivityResult uses it as a case
	 * label next to EDIT_ACTIVITY_REQUEST_CODE and 5, so it must differ from both or the switch
	 * will not compile.
	 */
	private static final int ADD_NEW_ACTIVITY_REQUEST_CODE = 9;

	/** Intent key for stop data object. */
	public static final String INTENT_KEY_STOP_DETAIL = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_STOP_DETAIL";
	/** Intent key for trip data object. */
	public static final String INTENT_KEY_TRIP_DETAIL = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_TRIP_DETAIL";
	/** Intent key for specifying whether this stop is the last domicile stop. */
	public static final String INTENT_KEY_IS_LAST_DOMICILE_STOP = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_IS_THE_LAST_DOMICILE_STOP";
	/**
	 * Intent key for specifying whether the screen should show as READ-ONLY
	 * (no buttons) or normal mode.
	 */
	public static final String INTENT_KEY_IS_READONLY = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_IS_READONLY";
	/**
	 * Intent key for specifying stopID. If user did not pass Stop object with
	 * intent, user must pass the stopID to retrieve one.
	 */
	public static final String INTENT_KEY_STOP_ID = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_STOP_ID";

	/**
	 * Its value is stored in mIsPlannedStop. True, the default when the extra is absent, makes
	 * initStopData look the stop up by id; false looks it up by UUID among unplanned stops.
	 */
	public static final String INTENT_KEY_IS_UPLANNED_STOP = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_IS_UPLANNED_STOP";

	/** Trip title */
	private TextView mTitleTextView;
	private ListView mStopHeaderListView;
	private ListView mActivityInfoListView;
	private Button mMapButton;
	private TextView mMapLayoutTextView;
	private Button mCompleteButton;
	private Button mBeginButton;
	private Button mEditActivityButton;

	private StopHeaderListAdapter mHeaderAdapter;
	private ActivityCategoryListAdapter mActivityCategoryAdapter;

	private TripApplication mTripApplication;

	private boolean mIsReadOnly = false;
	/**
	 * Read from the intent and cleared after the first onResume that sees it, so the last-domicile
	 * completion prompt is shown only once by this path.
	 */
	boolean mIsLastDomicileStop;
	/**
	 * Only consulted when the stop arrives by id, that is, when no stop object was put in the
	 * intent.
	 */
	boolean mIsPlannedStop;
	/**
	 * Stays null when the stop object was passed in the intent; initStopData then keeps the
	 * existing mStop, so later refreshes never reload it from the application.
	 */
	private String mStopId;

	private Button mAddActivityButton;

	/**
	 * Built in initData, and onCreate registers the receiver with it, so initData must run before
	 * the registration.
	 */
	private IntentFilter mRefreshScreenIntentFilter;
	private static final String GEO_MAPPING_PREFIX = "geo:";
	/**
	 * Answers the trip-screen refresh broadcast, but reloads only when the STOP_DATA_REFRESHED
	 * extra is true and the screen is editable; a read-only screen keeps the stop it opened with.
	 */
	private BroadcastReceiver mRefreshScreenReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			if (intent.getBooleanExtra(
				"com.pelrarel.ignition.application.trip.TripApplication.STOP_DATA_REFRESHED",
				false) && !mIsReadOnly)
			{
				refreshScreen();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_detail_activity);

		// initData must run first, because initViewsData and refreshButtonStatus read mStop and
		// mIsReadOnly. If no stop was found, finish() has been requested but the later calls still
		// run: initViewsData returns early and refreshButtonStatus disables every action button
		// for a null mStop.
		initData();
		initViews();
		initViewsData();

		// Initialize the title bar.
		initTitleBar(!mIsReadOnly, getString(R.string.stop_detail_name), null);
		// From API level 34 a context-registered receiver must say whether it is exported;
		// RECEIVER_EXPORTED lets broadcasts from other apps reach it, while older versions take
		// the two-argument form.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			registerReceiver(mRefreshScreenReceiver, mRefreshScreenIntentFilter, Context.RECEIVER_EXPORTED);
		}
		else
		{
			registerReceiver(mRefreshScreenReceiver, mRefreshScreenIntentFilter);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, including the return from a child screen. When an activity was
		// selected, the stop is reloaded, mActivity is looked up again in that stop by its id and
		// planned flag, and the activity list is rebound. With a stop passed as an object,
		// initStopData keeps the same mStop.
		if (mActivity != null && mActivityCategoryAdapter != null && !mIsReadOnly)
		{
			// Refresh the activity data when the activity resume.
			initStopData();
			mActivity = mStop.getActivityById(mActivity.getID(), !mActivity.isUnPlannedActivity());
			mActivityCategoryAdapter.setData(mStop);
			mActivityCategoryAdapter.notifyDataSetChanged();
		}

		// If the drive has just replied enough domicile stops to make this stop
		// the last domicile stop, display a dialog that prompts the driver to
		// select whether to complete this stop. The request only needs to occur
		// once (the first time this activity is resumed after the stop is
		// determined to be the last domicile stop) and can be ignored by the
		// driver.
		if (mIsLastDomicileStop)
		{
			mTripApplication.showDialogToCompleteStopWhenStopIsLastDomicileStop(mStop);
			mIsLastDomicileStop = false; // do not prompt the driver again
		}
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate, so the receiver is removed before the activity
		// is torn down.
		unregisterReceiver(mRefreshScreenReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView == mMapButton)
		{
			startTripMapDetailView();
		}
		else if (clickedView == mCompleteButton)
		{
			validateToCompleteStop();
		}
		else if (clickedView == mBeginButton)
		{
			beginStopButtonDidClicked();
		}
		else if (clickedView == mAddActivityButton)
		{
			didClickAddActivityButton();
		}
		else if (clickedView == mEditActivityButton)
		{
			didClickEditActivityButton();
		}
	}

	@Override
	protected void processAlertDialogOneButton()
	{
		// A closed one-button alert may follow a change of stop state, so button states are
		// recomputed.
		super.processAlertDialogOneButton();
		refreshButtonStatus();
	}

	@Override
	protected void onClickConfirmDialogOKButton()
	{
		// Dispatches on the purpose recorded when the dialog opened. Value -1 syncs form
		// templates. After the switch, buttons are recomputed and mDialogType is reset to 0, so a
		// later confirm cannot repeat this action.
		switch (mDialogType)
		{
			case -1:
				syncFormTemplates();
				break;
			case TWO_BUTTON_DIALOG_TYPE_BEGIN_STOP:
				Logger.get().d(
					LOG_TAG,
					String.format(
						Locale.US,
						"StopBegin=%1$s",
						mStop.toString()
					)
				);

				// The stop may have changed while the dialog was open. Any status other than 1
				// shows the already-started notice with the actual arrival time instead of
				// beginning the stop.
				if(mStop.getStatus() != 1)
				{
					showStopHasArrivalDialog();
				}
				else
				{
					beginStop();

					// Beginning this stop may make it the last domicile stop, so the completion
					// prompt can follow at once.
					if (mStop.isLastDomicileStop())
					{
						mTripApplication.showDialogToCompleteStopWhenStopIsLastDomicileStop(mStop);
					}
				}
				break;
			case TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP:
				completeStop();
				break;
			case TWO_BUTTON_DIALOG_TYPE_BEGIN_ACTIVITY_NOT_REPLIED:
				// do nothing
				break;
			// Confirming the stop-completed question from startConductActivity goes on to the
			// existing-activity dialog for the activity stored in mActivity.
			case TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP_REPLY_ACTIVITY:
				showExistingActivityHandleDialog();
				break;
			case TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP_EDIT_ACTIVITY:
				startEditStopActivities();
				break;
		}
		refreshButtonStatus();

		mDialogType = 0;
	}

	@Override
	protected void onClickConfirmDialogNoButton()
	{
		// The no button acts only for dialog type -1, where it starts the reply template. For
		// other types it just refreshes buttons and clears the pending type.
		if (mDialogType == -1)
		{
			startReplyTemplate();
		}
		refreshButtonStatus();

		mDialogType = 0;
	}

	@Override
	protected boolean processExtraActivityResult(
		int requestCode,
		int resultCode,
		Intent data)
	{
		// Returns true when the request code belongs to this screen and false otherwise, so the
		// caller can handle other codes. Each handled case reloads trip data and then rereads
		// mStop. For code 5 this happens only on RESULT_OK with an unplanned mActivity, so a
		// cancelled reply leaves the data untouched.
		switch (requestCode)
		{
			case ADD_NEW_ACTIVITY_REQUEST_CODE:
				// Refresh the stop data
				TripManager.getInstance().refreshTripData(true);
				initStopData();
				break;
			case EDIT_ACTIVITY_REQUEST_CODE:
				TripManager.getInstance().refreshTripData(true);
				initStopData();
				break;
			case 5:
				if (resultCode == Activity.RESULT_OK && mActivity.isUnPlannedActivity())
				{
					TripManager.getInstance().refreshTripData(true);
					initStopData();
				}
				break;
			default:
				return false;
		}

		return true;
	}

	private void initData()
	{
		// The filter action together with the extra checked in the receiver decides which
		// broadcasts refresh this screen.
		mRefreshScreenIntentFilter = new IntentFilter("com.pelrarel.ignition.application.trip.TripApplication.REFRESH_TRIP_SCREEN_WITH_DATA_UPDATE");
		mTripApplication = TripApplication.getInstance();

		Intent extraIntent = getIntent();
		if (extraIntent != null)
		{
			mIsLastDomicileStop = extraIntent.getBooleanExtra(INTENT_KEY_IS_LAST_DOMICILE_STOP, false);
			mIsReadOnly = extraIntent.getBooleanExtra(INTENT_KEY_IS_READONLY, false);
			// A stop object in the intent takes priority. The id path is used only when it is
			// absent, and only then does mStopId allow later reloads.
			mStop = (StopDetail) extraIntent.getSerializableExtra(INTENT_KEY_STOP_DETAIL);
			if (mStop == null)
			{
				mStopId = extraIntent.getStringExtra(INTENT_KEY_STOP_ID);
				mIsPlannedStop = extraIntent.getBooleanExtra(INTENT_KEY_IS_UPLANNED_STOP, true);
				initStopData();
			}

			// The trip is attached only when both the stop and a trip extra exist. Otherwise the
			// stop keeps the trip it already carried, which may be null; the title in
			// initViewsData checks for that case.
			if (mStop != null && extraIntent.getSerializableExtra(INTENT_KEY_TRIP_DETAIL) != null)
			{
				ITripDetail tripDetail = (ITripDetail) extraIntent.getSerializableExtra(INTENT_KEY_TRIP_DETAIL);
				mStop.setTrip(tripDetail);
			}
		}

		// The screen cannot work without a stop, so the error is logged under the trip module and
		// the activity finishes.
		if (mStop == null)
		{
			SysLog.error(
				SysLog.SL_MODULE_TRIP, LOG_TAG, "Can not retrieve the stop extra from pre-activity by intent.", null
			);
			this.finish();
		}
	}

	private void initViews()
	{
		mTitleTextView = (TextView) findViewById(R.id.stop_detail_title_textview);
		mStopHeaderListView = (ListView) findViewById(R.id.stop_detail_header_listview);
		mActivityInfoListView = (ListView) findViewById(R.id.stop_detail_activity_info_listview);
		mEditActivityButton = (Button) findViewById(R.id.stop_detail_edit_activity_button);
		mMapButton = (Button) findViewById(R.id.stop_detail_map_button);
		mCompleteButton = (Button) findViewById(R.id.stop_detail_complete_button);
		mBeginButton = (Button) findViewById(R.id.stop_detail_begin_button);
		mAddActivityButton = (Button) findViewById(R.id.stop_detail_add_activity_button);

		setButtonsSize();

		// The map button is shown and given a click listener only when the trip module allows
		// mapping; otherwise it is gone and never receives clicks.
		if (Config.getInstance().getTripModule().isAllowMapping())
		{
			mMapButton.setVisibility(View.VISIBLE);
			if (mMapLayoutTextView != null)
			{
				mMapLayoutTextView.setVisibility(View.VISIBLE);
			}
			mMapButton.setOnClickListener(this);
		}
		else
		{
			mMapButton.setVisibility(View.GONE);
			if (mMapLayoutTextView != null)
			{
				mMapLayoutTextView.setVisibility(View.GONE);
			}
		}

		mEditActivityButton.setOnClickListener(this);
		mCompleteButton.setOnClickListener(this);
		mBeginButton.setOnClickListener(this);
		mAddActivityButton.setOnClickListener(this);
	}

	/**
	 * Use a smaller button text size on short landscape screens.
	 */
	private void setButtonsSize()
	{
		// Only landscape screens under 854 pixels tall shrink. For example, a landscape screen 480
		// pixels tall sets text size 16 on all five buttons, while one 900 pixels tall, or any
		// portrait layout, keeps the layout's size.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int pixelHeight = dm.heightPixels;

			if (pixelHeight < 854)
			{
				mEditActivityButton.setTextSize(16.0F);
				mMapButton.setTextSize(16.0F);
				mCompleteButton.setTextSize(16.0F);
				mBeginButton.setTextSize(16.0F);
				mAddActivityButton.setTextSize(16.0F);
			}
		}
	}

	private void initViewsData()
	{
		if (mStop == null)
		{
			return;
		}

		ITripDetail trip = mStop.getTrip();
		// The title uses the route id, or an empty string when the route id is null or the stop
		// has no trip, along with the configured route-or-trip word.
		mTitleTextView.setText(
			getString(
				R.string.trip_detail_trip_title_text,
				trip != null ? StringUtils.notNullStr(mStop.getTrip().getRouteID()) : "",
				TripApplication.getInstance().getUpperRouteTripStringByTripConfig()
			)
		);

		// Button states are set here, and later changes to mStop show up only through the explicit
		// refreshButtonStatus calls.
		refreshButtonStatus();

		mHeaderAdapter = new StopHeaderListAdapter(
			this,
			mStop
		);
		mActivityCategoryAdapter = new ActivityCategoryListAdapter(
			this,
			mStop
		);

		mStopHeaderListView.setAdapter(mHeaderAdapter);
		mActivityInfoListView.setAdapter(mActivityCategoryAdapter);

		mActivityInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(
				AdapterView<?> parent,
				View view,
				int position,
				long id)
			{
				TripCommonListItem item = (TripCommonListItem) mActivityCategoryAdapter.getItem(position);
				// Only a row at position 1 within its category that also shows an arrow opens the
				// activity; taps on any other position are ignored.
				if (mActivityCategoryAdapter.getPositionInCategory(position) == 1 && item.isArrowShown())
				{
					startConductActivity((ActivityDetail) item.getData());
				}
			}
		});
	}

	protected void startConductActivity(ActivityDetail pActivity)
	{
		// Three trip-level checks come first, each ending with a one-button alert and a return
		// before mActivity is changed: a completed trip, trip status 5 and trip status 2.
		if (mStop.getTrip().isCompleted())
		{
			startDialogBox(
				getString(R.string.trip_activity_conduct_activity_dialog_title),
				getString(
					R.string.trip_activity_manage_trip_complete_dialog_content,
					TripApplication.getInstance().getLowerRouteTripStringByTripConfig()
				),
				IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON
			);
			return;
		}
		if (mStop.getTrip().getStatus() == 5)
		{
			startDialogBox(
				getString(R.string.trip_activity_conduct_activity_dialog_title),
				getString(
					R.string.trip_activity_manage_trip_suspend_dialog_content,
					TripApplication.getInstance().getLowerRouteTripStringByTripConfig()
				),
				IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON
			);
			return;
		}

		if (mStop.getTrip().getStatus() == 2)
		{
			startDialogBox(
				getString(R.string.system_state_warn),
				getString(R.string.trip_add_unplanned_stop_with_queued_stop_prompt, TripApplication.getInstance().getLowerRouteTripStringByTripConfig()),
				IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON
			);
			return;
		}

		// The activity and its reply form SIDs are stored before any dialog opens, so a later
		// confirm that calls showExistingActivityHandleDialog runs with this activity selected.
		mActivity = pActivity;
		mSelectedActivityReplyForms = TripManager.getInstance().getReplyFormSIDsForActivity(mActivity);

		// Stop status 1 only shows an alert, status 3 asks for confirmation first, and status 2
		// goes straight to the activity dialog. Any other status does nothing beyond storing the
		// activity.
		switch (mStop.getStatus())
		{
			case 1:
				startDialogBox(
					getString(R.string.trip_activity_conduct_activity_dialog_title),
					getString(R.string.trip_activity_manage_not_start_dialog_content),
					IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON
				);
				break;
			case 3:
				startDialogBox(
					getString(R.string.trip_activity_conduct_activity_dialog_title),
					getString(R.string.trip_activity_manage_stop_complete_dialog_content),
					IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
					getString(R.string.btn_yes),
					getString(R.string.btn_no)
				);
				mDialogType = TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP_REPLY_ACTIVITY;
				break;
			case 2:
				showExistingActivityHandleDialog();
				break;
			default:
				break;
		}
	}

	private void initStopData()
	{
		// Planned stops are found by id and unplanned stops by UUID, both keyed by mStopId; with a
		// null id the stop passed in the intent is kept.
		if (mStopId == null)
		{
			return;
		}
		// A null result from either lookup becomes mStop; refreshScreen checks for that.
		if (mIsPlannedStop)
		{
			mStop = (StopDetail) mTripApplication.getStopById(mStopId);
		}
		else
		{
			mStop = mTripApplication.getUnplannedStopByUUID(mStopId);
		}
	}

	private void refreshButtonStatus()
	{
		// Read-only screens and missing stops disable all four action buttons. The map button is
		// not managed here.
		if (mIsReadOnly || mStop == null)
		{
			mCompleteButton.setEnabled(false);
			mBeginButton.setEnabled(false);
			mAddActivityButton.setEnabled(false);
			mEditActivityButton.setEnabled(false);
			return;
		}

		// While the host trip is not in progress, every action is disabled whatever the stop
		// status.
		if (!mStop.isHostTripInprogress())
		{
			mCompleteButton.setEnabled(false);
			mBeginButton.setEnabled(false);
			mAddActivityButton.setEnabled(false);
			mEditActivityButton.setEnabled(false);
		}
		else
		{
			TripModule tripModule = Config.getInstance().getTripModule();
			boolean allowBeginStop = tripModule.getAllowDriverBeginStop();
			boolean allowCompleteStop = tripModule.getAllowDriverCompleteStop();
			boolean allowAddUnplannedActivity = tripModule.getAllowDriverAddUnplannedActivity();
			boolean allowEditActivity = tripModule.getAllowDriverEditActivity();

			// By stop status: 1 allows only begin, 2 allows complete, add and edit, 3 allows add
			// and edit, and any other status allows begin as 1 does. Each enabled button also
			// needs its trip module permission, and edit also needs an editable activity. Example:
			// status 2 with complete allowed and add disallowed enables complete and leaves add
			// disabled.
			switch (mStop.getStatus())
			{
				case 1:
					mCompleteButton.setEnabled(false);
					mBeginButton.setEnabled(allowBeginStop);
					mAddActivityButton.setEnabled(false);
					mEditActivityButton.setEnabled(false);

					break;
				case 2:
					mCompleteButton.setEnabled(allowCompleteStop);
					mBeginButton.setEnabled(false);
					mAddActivityButton.setEnabled(allowAddUnplannedActivity);
					setEditActivityButtonStatus(allowEditActivity);

					break;
				case 3:
					mCompleteButton.setEnabled(false);
					mBeginButton.setEnabled(false);
					mAddActivityButton.setEnabled(allowAddUnplannedActivity);
					setEditActivityButtonStatus(allowEditActivity);
					break;
				default:
					mCompleteButton.setEnabled(false);
					mBeginButton.setEnabled(allowBeginStop);
					mAddActivityButton.setEnabled(false);
					mEditActivityButton.setEnabled(false);
					break;
			}
		}
	}

	private void validateToCompleteStop()
	{
		// If every activity is replied, or the configuration hides the warning, the plain
		// completion confirmation opens; otherwise a confirmation warns about unreplied
		// activities. Both dialogs set TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP, so the driver
		// confirms exactly once before completeStop runs.
		boolean isAllActivitiesReplied = TripManager.getInstance().isAllActivitiesReplied(mStop);
		if (isAllActivitiesReplied)
		{
			completeStopButtonDidClicked();
		}
		else
		{
			if (Config.getInstance().getTripModule().isHideWarningWhenDriverDoesNotUpdateStopForms())
			{
				completeStopButtonDidClicked();
			}
			else
			{
				startDialogBox(
					getString(R.string.stop_detail_complete_stop_confirm_dialog_title),
					getString(
						R.string.stop_detail_complete_stop_not_replied_all_activity_confirm_dialog_content,
						mStop.getStopName()
					),
					IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
					getString(R.string.btn_yes),
					getString(R.string.btn_no)
				);

				mDialogType = TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP;
			}
		}
	}

	/**
	 * Manually arrive at the stop and notify the driver.
	 */
	private void beginStop()
	{
		// The conditions are checked again at confirm time because state can change while the
		// dialog is open. The spoken arrival notification, with no dialog, is sent before
		// stopArrival records the arrival. If any check fails, nothing is sent.
		if (mStop.isNotStart() && (false == TripApplication.getInstance().hasStopsInProgress()) && mStop.isHostTripInprogress())
		{
			Notification notification = NotificationFactory.create(
				3,
				Event.TRIP_STOP_ARRIVED_CURRENT,
				"",
				"",
				getContext().getString(
					R.string.notification_stop_manual_arrival_messages_content,
					mStop.getStopName()
				),
				null
			);

			notification.setNotificationPriority(3);
			notification.setDialogNeeded(false);
			notification.setTTSNeeded(true);
			notification.setDriverMessageNeeded(false);
			ApplicationManager.getInstance().sendNotification(notification);

			mTripApplication.stopArrival(mStop, true);
		}

		// User did not cancel beginning for any stops or departure for any
		// stops.
		mTripApplication.setCanceledArrival(false);
		mTripApplication.setCanceledDeparture(false);
	}

	/**
	 * Manually depart from the stop and notify the driver.
	 */
	private void completeStop()
	{
		// Only an in-progress stop is departed: the spoken departure notification is sent,
		// stopDeparture records it and the route-completion prompt is offered. An already
		// completed stop shows its completion time formatted as "hh:mm:ss ap". Other statuses do
		// nothing beyond clearing the flags below.
		if (mStop.isInProgress())
		{
			Notification notification = NotificationFactory.create(
				3,
				Event.TRIP_STOP_DEPARTURE,
				"",
				"",
				getContext().getString(R.string.notification_stop_manual_departure_messages_content),
				null
			);

			notification.setNotificationPriority(3);
			notification.setDialogNeeded(false);
			notification.setTTSNeeded(true);
			notification.setDriverMessageNeeded(false);
			ApplicationManager.getInstance().sendNotification(notification);

			mTripApplication.stopDeparture(mStop, true);
			mTripApplication.showDialogToCompleteRouteWhenAllStopsCompleted();
		}
		else if (mStop.isComplete())
		{
			startDialogBox(
				getResources().getString(R.string.schedule_manual_complete_stop_confirm_title),
				getResources().getString(
					R.string.schedule_manual_complete_stop_stop_already_complete,
					DTUtils.toLocal(mStop.getLastStopStatusTime()).toString("hh:mm:ss ap")
				),
				IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON,
				getResources().getString(R.string.btn_ok),
				null
			);
		}

		// User did not cancel beginning for any stops or departure for any
		// stops.
		mTripApplication.setCanceledArrival(false);
		mTripApplication.setCanceledDeparture(false);
	}

	/**
	 * Show the stop on the trip map, or start navigation to it.
	 */
	private void startTripMapDetailView()
	{
		// With the Google Play services option on, the stop is shown on the internal map with the
		// whole trip as markers. Otherwise an external navigator is asked to drive to the stop.
		if (Config.getInstance().getMessagingModule().isAllowUseGooglePlayService())
		{
			ITripDetail trip = mStop.getTrip();

			Intent intent = new Intent(this, TripMapDetailActivity.class);
			intent.putExtra("com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_MARKERS_DATA", trip);
			// indexOf relies on StopDetail equality, and a stop not found in trip.getStops() gives
			// -1. The read-only flag is passed as the new-route extra.
			intent.putExtra("com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_MARKERS_FOCUS_STOP_INDEX", trip.getStops().indexOf(mStop));
			intent.putExtra("com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_IS_NEW_ROUTE", mIsReadOnly);
			startActivity(intent);
		}
		else
		{
			GpsLocation location = mStop.getStopGeoLocation();

			// A stop without a geo location still navigates, using a default Coordinate plus the
			// postal address.
			Coordinate geo = location != null
				? new Coordinate(
				location.getLatitude(),
				location.getLongitude()
			)
				: new Coordinate();

			Address dpAddress = new Address(
				mStop.getAddress(),
				null,
				mStop.getCity(),
				null,
				mStop.getState(),
				null,
				mStop.getZipCode()
			);

			ServiceLocation destination = new ServiceLocation(
				null,
				mStop.getSiteName(),
				null,
				dpAddress,
				geo
			);

			NavigationInformation navigationInformation = new NavigationInformation(
				new Destination(destination),
				NavigatorAction.Navigate
			);

			// The preferred navigator is resolved from the container. Any result other than
			// Success shows a failure dialog and logs the code's name.
			NavigatorResultCodes code =
				Container.getInstance().resolve(INavigatorProvider.class).getPreferredNavigator(this).navigateToLocation(this, navigationInformation);

			if(code != NavigatorResultCodes.Success)
			{
				startDialogBox(getString(R.string.schedule_stop_mapping_fail_title), getString(R.string.schedule_stop_mapping_fail_content), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);

				Logger.get().e(
					LOG_TAG,
					"Could not start navigator, failure code: " + code.name()
				);
			}
		}
	}

	/**
	 * deal with begin stop button clicked event
	 */
	private void beginStopButtonDidClicked()
	{
		// Begin is offered only for a not-started stop in an in-progress trip. If another stop is
		// already in progress, a plain notice replaces the confirmation, so no arrival can be
		// sent. In-progress and completed stops show the time of their last status change instead.
		if (mStop.isNotStart() && mStop.isHostTripInprogress())
		{
			if (TripApplication.getInstance().hasStopsInProgress())
			{
				// Display a notice when a stop is in progress. Do NOT send an
				// event with "NO" button.
				showStopIsUnactiveDialog();
			}
			else
			{
				// Display a notice to warn the event will be sent when driver
				// clicks "YES" button.
				showBeginStopConfirmDialog();
			}
		}
		else if (mStop.isInProgress())
		{
			// stop already started
			startDialogBox(
				getResources().getString(R.string.schedule_manual_begin_stop_confirm_title),
				getResources().getString(
					R.string.schedule_manual_begin_stop_stop_already_started,
					DTUtils.toLocal(mStop.getLastStopStatusTime()).toString("hh:mm:ss ap")
				),
				IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON,
				getResources().getString(R.string.btn_ok),
				null
			);
		}
		else if (mStop.isComplete())
		{
			startDialogBox(
				getResources().getString(R.string.schedule_manual_complete_stop_confirm_title),
				getResources().getString(
					R.string.schedule_manual_complete_stop_stop_already_complete,
					DTUtils.toLocal(mStop.getLastStopStatusTime()).toString("hh:mm:ss ap")
				),
				IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON,
				getResources().getString(R.string.btn_ok),
				null
			);
		}
	}

	/**
	 * deal with complete stop button clicked event
	 */
	private void completeStopButtonDidClicked()
	{
		// Display a notice to warn the event will be sent when driver clicks
		// "YES" button.
		showCompleteStopConfirmDialog();
	}

	/**
	 * Display a only-ok dialog with title and 1 line contents, to warn the
	 * event can't be sent when driver clicks "OK" button.
	 */
	private void showStopIsUnactiveDialog()
	{
		startDialogBox(
			getString(R.string.stop_detail_begin_stop_with_unactive_stop_dialog_title),
			getString(R.string.stop_detail_begin_stop_with_unactive_stop_dialog_content),
			IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON,
			getString(R.string.btn_ok),
			null
		);
	}

	/**
	 * Display a details dialog with title and 2 lines contents, to warn the
	 * event will be sent when driver presses "YES" button. User can select
	 * YES/NO, the dialog will be closed with effect or no effect.
	 */
	private void showBeginStopConfirmDialog()
	{
		startDialogBox(
			getString(R.string.stop_detail_begin_stop_confirm_dialog_title),
			getString(
				R.string.stop_detail_begin_stop_confirm_dialog_content,
				mStop.getStopName()
			),
			IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
			getString(R.string.btn_yes),
			getString(R.string.btn_no)
		);
		mDialogType = TWO_BUTTON_DIALOG_TYPE_BEGIN_STOP;
	}

	private void showStopHasArrivalDialog()
	{
		startDialogBox(
			getString(R.string.schedule_manual_begin_stop_confirm_title),
			getString(
				R.string.schedule_manual_begin_stop_stop_already_started,
				DTUtils.toLocal(mStop.getActualArrivalTime())
			),
			IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON,
			getResources().getString(R.string.btn_ok),
			null
		);

	}

	/**
	 * Display a details dialog with title and 2 lines contents, to warn the
	 * event will be sent when driver presses "YES" button. User can select
	 * YES/NO, the dialog will be closed with effect or no effect.
	 */
	private void showCompleteStopConfirmDialog()
	{
		// The stop name gets a leading space before it goes into the content string.
		startDialogBox(
			getString(R.string.stop_detail_complete_stop_confirm_dialog_title),
			getString(
				R.string.stop_detail_complete_stop_confirm_dialog_content,
				" " + mStop.getStopName()
			),
			IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
			getString(R.string.btn_yes),
			getString(R.string.btn_no)
		);
		mDialogType = TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP;
	}

	/**
	 * Refresh the Single stop screen when the current stop is updated.
	 */
	private void refreshScreen()
	{
		// Get updated stop data.
		initStopData();

		// A missing stop finishes the screen, but execution continues past finish(), so the
		// adapter updates and the button refresh below still run with a null stop.
		if (mStop == null)
		{
			Logger.get().i(
				LOG_TAG,
				"refreshScreen() - Stop " + mStopId + " is no longer in the database."
			);
			finish();
		}

		if (mStopHeaderListView != null && mStopHeaderListView.getAdapter() != null)
		{
			// The cast requires both list adapters to extend TripCommonListAdapter.
			TripCommonListAdapter adapter = (TripCommonListAdapter) mStopHeaderListView.getAdapter();
			adapter.setData(mStop);
			adapter.notifyDataSetChanged();
		}
		if (mActivityInfoListView != null && mActivityInfoListView.getAdapter() != null)
		{
			TripCommonListAdapter adapter = (TripCommonListAdapter) mActivityInfoListView.getAdapter();
			adapter.setData(mStop);
			adapter.notifyDataSetChanged();
		}

		refreshButtonStatus();
	}

	/**
	 * Must differ from ADD_NEW_ACTIVITY_REQUEST_CODE and 5, because all three are case labels in
	 * processExtraActivityResult.
	 */
	private static final int EDIT_ACTIVITY_REQUEST_CODE = 10;

	private void didClickAddActivityButton()
	{
		// The picker's result comes back under ADD_NEW_ACTIVITY_REQUEST_CODE, which reloads the
		// trip and the stop.
		Intent intent = new Intent(this, StopActivityTypeSelectActivity.class);
		intent.putExtra(
			"com.pelrarel.ignition.application.trip.view.DID_ADD_NEW_ACTIVITY_REPONSE_KEY",
			mStop
		);
		startActivityForResult(intent, ADD_NEW_ACTIVITY_REQUEST_CODE);
	}

	private void didClickEditActivityButton()
	{
		ITripDetail currentTrip = TripApplication.getInstance().getCurrentTrip();
		// Checks the application's current trip, not mStop's trip, and editing needs that trip in
		// progress. A stop with status 3 first asks for confirmation with the stop-complete
		// message; other stops open the editor directly.
		if (currentTrip != null && currentTrip.isInProgress())
		{
			if (mStop.getStopStatus() == 3)
			{
				startDialogBox(
					getString(R.string.trip_activity_conduct_activity_dialog_title),
					getString(R.string.trip_activity_manage_stop_complete_dialog_content),
					IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
					getString(R.string.btn_yes),
					getString(R.string.btn_no)
				);
				mDialogType = TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP_EDIT_ACTIVITY;
			}
			else
			{
				startEditStopActivities();
			}
		}
		else
		{
			startDialogBox(
				getString(R.string.system_state_warn),
				getString(R.string.trip_add_unplanned_stop_with_queued_stop_prompt, TripApplication.getInstance().getLowerRouteTripStringByTripConfig()),
				IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON
			);
		}
	}

	private void startEditStopActivities()
	{
		Intent intent = new Intent(this, ActivitiesEditActivity.class);
		intent.putExtra("com.pelrarel.ignition.application.trip.view.ActivityEditActivity.INTENT_KEY_EDIT_STOP", mStop);
		// The editor's result returns under EDIT_ACTIVITY_REQUEST_CODE, and
		// processExtraActivityResult then reloads trip and stop data.
		startActivityForResult(intent, EDIT_ACTIVITY_REQUEST_CODE);
	}

	private void setEditActivityButtonStatus(boolean isAllowEditActivities)
	{
		// Enabled only when editing is allowed and at least one activity reports editable fields;
		// a null or empty activity list disables it. Example: with three activities where only the
		// third is editable, the loop reaches the third and enables the button.
		if (isAllowEditActivities)
		{
			if (mStop.getActivities() == null || mStop.getActivities().isEmpty())
			{
				mEditActivityButton.setEnabled(false);
				return;
			}

			for (IActivityDetail activity : mStop.getActivities())
			{
				if (activity.haveEditableFields())
				{
					mEditActivityButton.setEnabled(true);
					return;
				}
			}
			mEditActivityButton.setEnabled(false);
		}
		else
		{
			mEditActivityButton.setEnabled(false);
		}
	}
}
