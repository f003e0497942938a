/*
 * Shows a wait screen while a background worker fetches a route or trip from the host by the route
 * ID or trip ID passed in the intent, then guides the driver through confirm screens and dialogs
 * based on the answer. Each worker reports back through processFeedback, which passes the result
 * to a handler by feedback name. A successful fetch leads to an accept confirm, then either a
 * start confirm or a status update. The status result updates the trip application's state and
 * opens the trip list. Failure codes show retry dialogs, or alerts whose dismissal finishes with a
 * result code asking the caller to re-enter the ID. The fields mTripDetail, mTwoBtnDialogType and
 * the re-enter flags carry state from one step to the next and decide what each dialog button
 * does.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.trip.entity.TripStatus;
import com.pelrarel.ignition.application.trip.worker.CreateUnplannedRouteWorker;
import com.pelrarel.ignition.application.trip.worker.RetrieveTripByRouteIdFromHostWorker;
import com.pelrarel.ignition.application.trip.worker.UpdateTripStatusWorker;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.CreateUnplannedRouteResponse;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.UpdateTripStatusResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * This Activity retrieves the route with the given Route ID / Trip ID from the host.
 * (Depending on the result of searching return to different Activities)
 */
public class TripRetrieveByRouteIdActivity extends TitleBarActivity implements
		IFeedbackSink
{
	private static final String TAG = "TripRetriveByRoutIdActivity";
	/**
	 * Intent extra keys read in init; IS_START_TRIP_ACTIVITY defaults to true when the extras lack
	 * it.
	 */
	public static final String ROUTE_ID_KEY = "com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity"
			+ ".ROUTE_ID_KEY";
	public static final String TRIP_ID_KEY = "com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity"
			+ ".TRIP_ID_KEY";
	
	public static final String IS_START_TRIP_ACTIVITY = "com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity"
			+ ".IS_START_TRIP_ACTIVITY";

	/**
	 * Records which retry a two-button dialog stands for, so processConfirmDialogClickOk knows
	 * whether to fetch again or create the unplanned route.
	 */
	private static final int TWO_BUTTON_DIALOG_TYPE_RETRIEVE_ROUTE = 1;
	private static final int TWO_BUTTON_DIALOG_TYPE_CREATE_ROUTE = 2;
	private static final int TWO_BUTTON_DIALOG_TYPE_UNKNOWN = 0;

	/**
	 * Request codes for the confirm screens; onActivityResult dispatches on them.
	 */
	private static final int REQUEST_CONFIRM_ACCEPT_TRIP = 1;
	private static final int REQUEST_CONFIRM_TRIP_START = 2;
	private static final int REQUEST_CONFIRM_CREATE_UNPLANNED_TRIP = 3;

	/**
	 * Result codes handed back to the caller when a one-button alert is dismissed with
	 * mIsBackEnterAgain set; processAlertDialogOneButton picks one.
	 */
	public static final int RESULT_CODE_REENTER_DUPLICATE_ROUTE = 1;
	public static final int RESULT_CODE_REENTER = 2;
	public static final int RESULT_CODE_REENTER_ROUTE_NOT_EXIST_ON_CURRENT_DATE = 3;
	
	/**
	 * Bundle key for the retrieving flag; the saved value is true only once the host has answered.
	 */
	public static final String IS_RETRIEVING_KEY = "mIsRetrieving";
	private static final String TRIP_DETAIL_KEY = "mTripDetail";

	/**
	 * mRouteId can be replaced when an unplanned route is offered under strategy 2, and the create
	 * worker then sends the replaced value.
	 */
	private String mRouteId;
	private String mTripId;
	private TripApplication mTripApplication;
	/**
	 * Set by a successful fetch or by unplanned route creation; onActivityResult and the status
	 * result handler read it, so it must be set before any confirm screen returns.
	 */
	private TripDetail mTripDetail;
	private CommonWaitView mWaitView = null;
	/**
	 * When true, dismissing a one-button alert finishes with a re-enter result code; when false,
	 * it opens the trip list instead.
	 */
	private boolean mIsBackEnterAgain = false;
	private int mTwoBtnDialogType = TWO_BUTTON_DIALOG_TYPE_UNKNOWN;
	/**
	 * Refine which re-enter code is returned; they only matter when mIsBackEnterAgain is also
	 * true.
	 */
	private boolean mDuplicateRoute = false;
	private boolean mIsRetrieving = false;
	/**
	 * Set when the fetch worker delivers non-null content and cleared when a new request is sent;
	 * together with mIsRetrieving it decides what onSaveInstanceState stores.
	 */
	private boolean mRetrieveAnswered = false;
	private boolean mRouteNotExistOnCurrentDate = false;
	/**
	 * Decides whether goToTripActivity opens a trip list screen after finishing.
	 */
	private boolean mIsStartTripActivity;
	
	
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_wait);

		initTitleBar(false,getString(R.string.wait_title),null);

		// init must run after setContentView, because it looks up the wait view in that layout.
		init();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the flag and the trip saved in onSaveInstanceState. This runs before onResume
		// and before a confirm screen's result, so a recreated activity does not send a second
		// request once the host has answered, and the answer to the confirm screen finds its trip.
		mIsRetrieving = savedInstanceState.getBoolean(IS_RETRIEVING_KEY);
		mTripDetail = (TripDetail) savedInstanceState.getSerializable(TRIP_DETAIL_KEY);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The retrieve request is sent only once per instance. The flag is saved across
		// recreation once the host has answered, so resuming after that or after a confirm screen
		// returns does not send the request again.
		if (!mIsRetrieving)
		{
			retrieveTripByRouteId();
			mIsRetrieving = true;
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A request still pending is saved as false: its result will reach the destroyed instance
		// and be dropped, so the recreated one must send again.
		outState.putBoolean(IS_RETRIEVING_KEY, mIsRetrieving && mRetrieveAnswered);
		// The trip is serialized so a confirm screen's result after recreation still has the trip
		// it refers to.
		outState.putSerializable(TRIP_DETAIL_KEY, mTripDetail);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// mWaitView is assigned in init, which onCreate always runs.
		mWaitView.stopView();
	}

	private void init()
	{
		mTripApplication = TripApplication.getInstance();

		setIsMenuVisible(false);

		mWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			mRouteId = bundle.getString(ROUTE_ID_KEY);
			mTripId = bundle.getString(TRIP_ID_KEY);
			// Without extras both IDs stay null and retrieveTripByRouteId cancels at once.
			mIsStartTripActivity = bundle.getBoolean(IS_START_TRIP_ACTIVITY, true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and menu are consumed, so the driver can leave this screen only through a dialog or
		// confirm outcome.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_MENU))
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Yes on the accept confirm asks to start the trip when none is active, otherwise
			// queues it; No rejects it with status 4. A planned trip is addressed by its SID, an
			// unplanned one by its actual SID.
			case REQUEST_CONFIRM_ACCEPT_TRIP:
				if (resultCode == RESULT_OK)
				{
					if (!mTripApplication.hasActiveTrip())
					{
						tripStartConfirm();
					}
					else
					{
						// Another trip is already active, so the accepted trip is queued
						sendUpdateTripStatusRequest(
								mTripDetail.isPlannedTrip() ? mTripDetail
										.getSID() : mTripDetail
										.getActualSID(),
								(byte) 2,
								mTripDetail.isPlannedTrip(),mTripDetail.getStatus());
					}
					// For reject trip
				}
				else if (resultCode == RESULT_CANCELED)
				{
					sendUpdateTripStatusRequest(
							mTripDetail.isPlannedTrip() ? mTripDetail.getSID()
									: mTripDetail.getActualSID(),
							(byte) 4,
							mTripDetail.isPlannedTrip(),mTripDetail.getStatus());
				}
				break;
			case REQUEST_CONFIRM_TRIP_START:
				// Yes maps to status 3. Cancel on an unplanned trip sends no update and opens the
				// list as accepted, because generateUnplannedTrip already gave it status 2. Any
				// other outcome queues the trip with status 2.
				byte newStatus = 0;
				
				if (resultCode == RESULT_OK)
				{
					newStatus = 3;
				}
				else if (resultCode == RESULT_CANCELED && !mTripDetail.isPlannedTrip())
				{
					goToTripActivity(true);
					break;
				}else
				{
					newStatus = 2;
				}
				sendUpdateTripStatusRequest(
						mTripDetail.isPlannedTrip() ? mTripDetail.getSID()
								: mTripDetail.getActualSID(), newStatus,
						mTripDetail.isPlannedTrip(),mTripDetail.getStatus());
				break;
			case REQUEST_CONFIRM_CREATE_UNPLANNED_TRIP:
				// Yes on the create-unplanned confirm starts creation; anything else cancels the
				// whole activity.
				if (resultCode == RESULT_OK)
				{
					createUnplannedRoute();
				}
				else
				{
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void processConfirmDialogClickOk()
	{
		// Runs the retry matching the dialog last shown; a type of zero only logs.
		switch (mTwoBtnDialogType)
		{
			case TWO_BUTTON_DIALOG_TYPE_RETRIEVE_ROUTE:
				retrieveTripByRouteId();
				break;
			case TWO_BUTTON_DIALOG_TYPE_CREATE_ROUTE:
				createUnplannedRoute();
				break;
			default:
				SysLog.info(SysLog.SL_MODULE_TRIP,TAG, "Unknown two button dialog type:" +mTwoBtnDialogType);
				break;
		}

		// Reset so a later dialog of another kind cannot reuse this retry.
		mTwoBtnDialogType = TWO_BUTTON_DIALOG_TYPE_UNKNOWN;
	}

	@Override
	protected void processConfirmDialogClickNo()
	{
		// The second button of any two-button dialog cancels and ends the activity.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void processAlertDialogOneButton()
	{
		if (mIsBackEnterAgain)
		{
			// Duplicate is checked before not-exist, so if both flags were set the duplicate code
			// would win.
			if (mDuplicateRoute)
			{
				// Re-enter Trip ID
				setResult(RESULT_CODE_REENTER_DUPLICATE_ROUTE);
			}else if (mRouteNotExistOnCurrentDate)
			{
				setResult(RESULT_CODE_REENTER_ROUTE_NOT_EXIST_ON_CURRENT_DATE);
			}
			else
			{
				// Re-enter Route ID/Trip ID
				setResult(RESULT_CODE_REENTER);
			}
			finish();
		}
		else
		{
			// Alerts shown without the re-enter flag, such as status update errors, end by opening
			// the trip list as not accepted.
			goToTripActivity(false);
		}
	}

	/**
	 * Requests the route / trip from the host, or cancels when neither ID is given.
	 */
	private void retrieveTripByRouteId()
	{
		// With neither ID there is nothing to ask the host for, so the caller gets
		// RESULT_CANCELED.
		if (StringUtils.isEmpty(mRouteId) && StringUtils.isEmpty(mTripId))
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			// Strategy 2 selects trip-ID wording for the wait text; every other value uses
			// route-ID wording.
			if (Config.getInstance().getTripModule().getUniqueRouteTripIDStrategy() == 2)
			{
				updateWaiteMsg(R.string.trip_retrieve_by_tripId_wait_screen_info);
			}
			else
			{
				updateWaiteMsg(R.string.trip_retrieve_by_routeId_waite_screen_info);
			}
			// Cleared before sending so that a save taking place while this request is pending
			// stores false.
			mRetrieveAnswered = false;
			// The worker reports through processFeedback, where it is recognised by its class
			// name.
			new RetrieveTripByRouteIdFromHostWorker(this, mRouteId, mTripId).execute();
		}

	}

	private void finishRetrieve()
	{
		// Refreshes widget data and the schedule screen before returning RESULT_OK.
		TripApplication.getInstance().setWidgetDataAndRefreshMyScheduleScreen(true);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Navigate to established trip list screens (active or queued) to display the retrieved trip.
	 * 
	 * @param isFromAcceptTrip true if the started trip was accepted.
	 */
	private void goToTripActivity(boolean isFromAcceptTrip)
	{
		// The activity finishes first and then starts the list screen; list type 2 follows an
		// accepted trip, 1 otherwise.
		finishRetrieve();
		if (mIsStartTripActivity)
		{
			int listType = isFromAcceptTrip ? 2 : 1;
			TripApplication.getInstance().startTripListScreen(this, listType);
		}
	}

	private void tripStartConfirm()
	{
		String msg = getString(R.string.trip_retrieve_by_routeId_confirm_trip_start_content,
				mTripDetail.getRouteID(), TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
		// The answer comes back to onActivityResult under REQUEST_CONFIRM_TRIP_START.
		startConfirmActivityCannotGoBack(false,
				getString(R.string.trip_retrieve_by_routeId_confirm_screen_title,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
				null, false, msg,getString(R.string.btn_yes), getString(R.string.btn_no),
				REQUEST_CONFIRM_TRIP_START);
	}

	private void updateWaiteMsg(int resId)
	{
		// Every wait text is formatted with the route ID and the lower-case route/trip term,
		// whatever the resource.
		String waitMsg =getString(
				resId, mRouteId,TripApplication.getInstance().getLowerRouteTripStringByTripConfig());
		mWaitView.updateView(waitMsg);
	}

	private void sendUpdateTripStatusRequest(long tripSID, byte newStatus,
			boolean isPlannedTrip,
			byte currentStatus)
	{
		updateWaiteMsg(R.string.trip_update_trip_status_wait_view_prompt);
		// The worker reports with a feedback name that processFeedback maps back to status 2, 3 or
		// 4.
		UpdateTripStatusWorker daemon = new UpdateTripStatusWorker(tripSID,
				newStatus, isPlannedTrip, currentStatus,this);

		daemon.execute();
	}

	private void createUnplannedRoute()
	{
	    String msg = getString(R.string.trip_create_unplanned_route_waiting_message, TripApplication.getInstance().getLowerRouteTripStringByTripConfig());
		mWaitView.updateView(msg);
		// Sends mRouteId, which under strategy 2 may already hold the date-based ID built in
		// processRetrieveResult.
		CreateUnplannedRouteWorker daemon = new CreateUnplannedRouteWorker(
				mRouteId, this);
		daemon.execute();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public int processFeedback(int feedbackCode, String feedbackName,
			boolean success, Object content)
	{
		// Feedback is routed only by name; any name not listed is ignored, and the method always
		// returns 0.
		if (feedbackName.equals(RetrieveTripByRouteIdFromHostWorker.class
				.getName()))
		{
			processRetrieveResult(success, content);
		}
		else if (feedbackName
				.equals("UpdateTripStatusWorker.UPDATE_TRIP_STATUS_QUEUED_FEEDBACK"))
		{
			processUpdateTripStatusResult((HttpResponse) content,
					(byte) 2);
		}
		else if (feedbackName
				.equals("UpdateTripStatusWorker.UPDATE_TRIP_STATUS_IN_PROGRESS_FEEDBACK"))
		{
			processUpdateTripStatusResult((HttpResponse) content,
					(byte) 3);
		}
		else if (feedbackName
				.equals("com.pelrarel.ignition.application.trip.worker.CREATE_UNPLANNED_TRIP_FEEDBACK"))
		{
			processCreateUnplannedRouteResult(success, content);
		}
		else if (feedbackName
				.equals("UpdateTripStatusWorker.UPDATE_TRIP_STATUS_REJECT_FEEDBACK"))
		{
			processUpdateTripStatusResult((HttpResponse) content,
					(byte) 4);
		}
		return 0;
	}

	private void processRetrieveResult(boolean success, Object content)
	{
		// A result that arrives after this instance is destroyed is dropped; the recreated
		// instance sends its own request.
		if (isDestroyed())
		{
			return;
		}
		// Null content is ignored without setting mRetrieveAnswered, so the answer counts as
		// pending.
		if (content == null)
		{
			return;
		}
		mRetrieveAnswered = true;
		if (success)
		{
			// On success content is the TripDetail; on failure it is an Integer code, cast in the
			// switch below.
			mTripDetail = (TripDetail) content;
			// Stops are renumbered before the trip is shown for accepting.
			resetStopSequence(mTripDetail);
			String msg = getString(R.string.trip_retrieve_by_routeId_confirm_trip_accept_content,
					mTripDetail.getRouteID(),
					TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
			startConfirmActivityCannotGoBack(false,
					getString(R.string.trip_retrieve_by_routeId_confirm_screen_title,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()), null,
					false, msg,getString(R.string.btn_yes), getString(R.string.btn_no),
					REQUEST_CONFIRM_ACCEPT_TRIP);
		}
		else
		{
		    int tripIdType = Config.getInstance().getTripModule().getUniqueRouteTripIDStrategy();
			switch ((Integer) content)
			{
				// No-network code: a two-button dialog whose retry fetches again.
				case -2:
					startDialogBox(getString(R.string.trip_retrieve_by_routeId_dialog_title_error),
							getString(R.string.trip_retrieve_by_routeId_no_network_prompt),
							IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_retry),
							getString(R.string.btn_cancel));
					mTwoBtnDialogType = TWO_BUTTON_DIALOG_TYPE_RETRIEVE_ROUTE;
					break;
				// Both codes show the same alert, and dismissing it asks the caller to re-enter
				// the ID.
				case 88:
				case 90:
					String routeIsActiveMsg;
					if (tripIdType == 2)
					{
						routeIsActiveMsg = getString(R.string.trip_retrieve_by_tripId_trip_is_active_prompt,
								TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
					}
					else
					{
						routeIsActiveMsg = getString(R.string.trip_retrieve_by_routeId_trip_is_active_prompt,
								TripApplication.getInstance().getUpperRouteTripStringByTripConfig(),
								TripApplication.getInstance().getLowerRouteTripStringByTripConfig());
					}
					startDialogBox(
							getString(R.string.trip_retrieve_by_routeId_confirm_screen_title,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
							routeIsActiveMsg,
							IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
					mIsBackEnterAgain = true;
					break;
				// The host does not know the ID, so the driver is offered to create an unplanned
				// route.
				case 87:
					String createRouteMsg;
					if (tripIdType == 2)
					{
						// The unplanned route ID is built from today's local date and the trip ID
						mRouteId = DTUtils.toLocal(DTDateTime.now()).toString("MMddyyyy_") + mTripId;
						createRouteMsg = getString(R.string.trip_retrieve_by_tripId_create_unplanned_route_confirm_prompt,
								mRouteId,TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
					}
					else
					{
						createRouteMsg = getString(R.string.trip_create_unplanned_route_confirm_prompt,
								mRouteId,TripApplication.getInstance().getLowerRouteTripStringByTripConfig(),TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
					}
					startConfirmActivityCannotGoBack(false,
							getString(R.string.trip_retrieve_by_routeId_confirm_screen_title,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()), null,
							false, createRouteMsg,
							getString(R.string.btn_yes), getString(R.string.btn_no),
							REQUEST_CONFIRM_CREATE_UNPLANNED_TRIP);
					break;
				case 89:
					String routeAlreadyAssignedMsg;
					if (tripIdType == 2)
					{
						routeAlreadyAssignedMsg = getString(R.string.trip_retrieve_by_tripId_trip_has_already_assigned_2_you_prompt,
								TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
					}
					else
					{
						routeAlreadyAssignedMsg = getString(R.string.trip_retrieve_by_routeId_trip_has_already_assigned_2_you_prompt,
								TripApplication.getInstance().getUpperRouteTripStringByTripConfig(),
								TripApplication.getInstance().getLowerRouteTripStringByTripConfig());
					}
					startDialogBox(
							getString(R.string.trip_retrieve_by_routeId_confirm_screen_title,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
							routeAlreadyAssignedMsg,
							IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
					mIsBackEnterAgain = true;
					break;
                // Only strategy 3 sets the duplicate and re-enter flags; the other branch shows
                // the warning without them, so dismissing it takes the goToTripActivity(false)
                // path.
                case 92:
                    if (tripIdType == 3)
                    {
                        String msg = getString(R.string.trip_retrieve_by_routeId_trip_is_duplicate_trip_in_route,TripApplication.getInstance().getLowerRouteTripStringByTripConfig());
                        startDialogBox(getString(R.string.msg_warn_txt), msg, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                        mIsBackEnterAgain = true;
                        mDuplicateRoute = true;
                   }
                    else
                    {
	                	String msg = getString(R.string.trip_retrieve_by_tripId_trip_is_duplicate_trip_in_route,TripApplication.getInstance().getLowerRouteTripStringByTripConfig());
	                	startDialogBox(getString(R.string.msg_warn_txt), msg,
	                			IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                    }
                    break;
				// Strategy 3 shows an alert that returns the not-on-current-date code; strategy 1
				// offers an unplanned route instead; any other strategy value starts no dialog.
				case 95:
					if (tripIdType == 3)
					{
						startDialogBox(getString(R.string.msg_warn_txt),
								getString(R.string.trip_update_trip_status_trip_not_exist_on_current_date,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
								IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
						mIsBackEnterAgain = true;
						mRouteNotExistOnCurrentDate = true;
					}
					else if (tripIdType == 1)
					{
                    	startConfirmActivityCannotGoBack(false,
        						getString(R.string.trip_retrieve_by_routeId_confirm_screen_title,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()), null,
        						false, getString(R.string.trip_create_unplanned_route_confirm_prompt,
        								mRouteId,TripApplication.getInstance().getLowerRouteTripStringByTripConfig(),TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
        						getString(R.string.btn_yes), getString(R.string.btn_no),
        						REQUEST_CONFIRM_CREATE_UNPLANNED_TRIP);
					}
					break;
				// Any other failure code offers a retry of the fetch with the server-offline text.
				default:
					startDialogBox(getString(R.string.trip_retrieve_by_routeId_dialog_title_error),
							getString(R.string.trip_retrieve_by_routeId_server_offline_prompt),
							IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_retry),
							getString(R.string.btn_cancel));
					mTwoBtnDialogType = TWO_BUTTON_DIALOG_TYPE_RETRIEVE_ROUTE;
			}
			SysLog.debug(SysLog.SL_MODULE_TRIP,TAG,
					"Retrive route by id response error code:" + content);
		}
	}

	private void processUpdateTripStatusResult(HttpResponse content,
			byte expectedNewStatus)
	{
		// expectedNewStatus comes from the feedback name, not from the response, and only matters
		// on the success code 0.
		switch (content.getResponseStatus())
		{
			case -2:
				startDialogBox(getString(R.string.msg_warn_txt),
						getString(R.string.trip_retrieve_by_routeId_no_network_prompt),
						IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
				break;
			case 87:
				startDialogBox(getString(R.string.msg_warn_txt),
						getString(R.string.trip_update_trip_status_trip_not_exist_prompt,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
						IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
				break;
			case 88:
				startDialogBox(getString(R.string.msg_warn_txt),
						getString(R.string.trip_update_trip_status_trip_is_active_prompt,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
						IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
				break;
			case 90:
				// For this code the trip is ended locally before the warning is shown.
				TripApplication.getInstance().endTrip(mTripDetail);
				startDialogBox(getString(R.string.msg_warn_txt),
						getString(R.string.trip_update_trip_status_trip_is_already_completed,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
						IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
				break;
			case 0:
				if (expectedNewStatus == 3)
				{
					// The host's actual trip SID is stored before the trip application starts the
					// trip, so later requests can address it.
					mTripDetail.setActualSID(((UpdateTripStatusResponse)content).getActualTripSID());
					mTripApplication.startTrip(mTripDetail);
					mTripApplication.associateRouteWithVehicle(mTripDetail);
					goToTripActivity(false);
				}
				else if (expectedNewStatus == 2)
				{
					// Queued path: store the actual SID, accept locally, and show the list as
					// accepted.
					mTripDetail.setActualSID(((UpdateTripStatusResponse)content).getActualTripSID());
					mTripApplication.acceptTrip(mTripDetail);
					mTripApplication.associateRouteWithVehicle(mTripDetail);
					goToTripActivity(true);
				}
				else if (expectedNewStatus == 4)
				{
					// A successful reject only refreshes and returns RESULT_OK, with no list
					// screen.
					finishRetrieve();
				}
				break;
			default:
				// Unknown codes show a one-button alert; mIsBackEnterAgain is false here unless an
				// earlier alert set it.
				startDialogBox(getString(R.string.msg_warn_txt),
						getString(R.string.trip_retrieve_by_routeId_server_offline_prompt),
						IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
				break;
		}
		SysLog.debug(SysLog.SL_MODULE_TRIP,TAG, "Update trip status to "
				+ TripStatus.statusToString(expectedNewStatus)
				+ ", And response Code:" + content);
	}

	private void processCreateUnplannedRouteResult(boolean success, Object content)
	{
		// Null content is ignored, so the wait screen stays up.
		if (content == null)
		{
			return;
		}

		if (success)
		{
			// The new trip is added to the trip application before anything else, so it exists
			// locally even if the start confirm is declined.
			mTripDetail = generateUnplannedTrip((CreateUnplannedRouteResponse) content);
			mTripApplication.addUnplannedRoute(mTripDetail);

			// With no active trip the driver is asked to start this one; otherwise it stays queued
			// and the list opens as accepted.
			if (!mTripApplication.hasActiveTrip())
			{
				tripStartConfirm();
			}
			else
			{
				goToTripActivity(true);
			}
		}
		else
		{
			switch ((Integer) content)
			{
				case -2:
					startDialogBox(getString(R.string.trip_create_unplanned_route_title,TripApplication.getInstance().getLowerRouteTripStringByTripConfig()),
							getString(R.string.trip_retrieve_by_routeId_no_network_prompt),
							IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_retry),
							getString(R.string.btn_cancel));
					mTwoBtnDialogType = TWO_BUTTON_DIALOG_TYPE_CREATE_ROUTE;
					break;
				// Route already exists: an alert whose dismissal asks the caller to re-enter.
				case 91:
					startDialogBox(getString(R.string.trip_retrieve_by_routeId_confirm_screen_title,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
							getString(R.string.trip_create_unplanned_route_already_exist_error_prompt,
									mRouteId,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
							IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
					mIsBackEnterAgain = true;
					break;
				// Any other code offers a retry of the creation, run by
				// processConfirmDialogClickOk.
				default:
					startDialogBox(getString(R.string.trip_retrieve_by_routeId_dialog_title_error),
							getString(R.string.trip_retrieve_by_routeId_server_offline_prompt),
							IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_retry),
							getString(R.string.btn_cancel));
					mTwoBtnDialogType = TWO_BUTTON_DIALOG_TYPE_CREATE_ROUTE;
			}
			SysLog.debug(SysLog.SL_MODULE_TRIP,TAG,
					"Retrive route by id response error code:" + content);
		}
	}

	private TripDetail generateUnplannedTrip(
			CreateUnplannedRouteResponse response)
	{
		// Builds the local trip from the creation response with status 2 and the logged-in driver;
		// each call draws a fresh random UUID.
		TripDetail tripDetail = new TripDetail();
		tripDetail.setActualSID(response.getTripActualSid());
		tripDetail.setStatus((byte) 2);
		tripDetail.setRouteID(response.getRouteId());
		tripDetail.setDriverId(LoginApplication.getInstance().getDriverId());
		tripDetail.setDriverName(LoginApplication.getInstance().getDriverName());
		tripDetail.setUnplannedUUID(UUID.randomUUID().toString());

		return tripDetail;
	}

	private void resetStopSequence(TripDetail tripDetail)
	{
		// Stops are renumbered 1 to n in list order; for example three stops with sequences 4, 9
		// and 2 become 1, 2 and 3. A null trip or stop list leaves everything unchanged.
		if (tripDetail != null)
		{
			if (tripDetail.getStops() != null)
			{

				int sequence = 1;
				for (IStopDetail eventDetail : tripDetail.getStops())
				{
					eventDetail.setSequence(sequence);
					sequence++;
				}
			}

		}
	}
}
