/*
 * Builds a stop that is not in the trip plan, stamped with the current time and GPS position, lets
 * the user give it a name and site ID and attach activities, then hands it to TripApplication to
 * complete. On a fresh launch onCreate creates the stop. initData then links it to the trip whose
 * SID comes in the launching intent, swapping in the trip's stored stop when one has the same
 * unplanned UUID. Activities are added through StopActivityTypeSelectActivity, and their results
 * come back through processExtraActivityResult and refreshActivity, which also decides whether
 * cancelling is still allowed. Every confirmation sets mDialogType when it opens, and the OK and
 * No handlers branch on it and then reset it to 0.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.view.adapter.ActivityCategoryListAdapter;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

/**
 * Activity to support adding an unplanned stop to a trip.
 */
public class AddUnplannedStopActivity extends ConductActivityBaseActivity implements View.OnClickListener
{
    /**
     * Bundle key under which mIsCanCancel survives recreation; onSaveInstanceState writes it and
     * onCreate reads it.
     */
    private static final String IS_CAN_CANCEL_STORE_KEY = "com.pelrarel.ignition.application.trip.view.IS_CAN_CANCEL_STORE_KEY";
    /**
     * Intent extra holding the SID of the trip the stop joins; if no trip matches it, initData
     * finishes the screen.
     */
    public static final String TRIP_SID_OF_UNPLANNED_STOP = "com.pelrarel.ignition.application.trip.view.TRIP_SID_OF_UNPLANNED_STOP";

    /**
     * Values stored in mDialogType so the shared dialog callbacks know which prompt was answered.
     * Only COMPLETE_STOP and JUMP_TO_HOME_SCREEN have their own OK branch; cancel and back fall to
     * the default branch, which just finishes.
     */
    private static final int TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP = 2;
    private static final int TWO_BUTTON_DIALOG_TYPE_CANCEL_EDIT_SCREEN = 3;
    private static final int TWO_BUTTON_DIALOG_TYPE_BACK_TO_PREVIOUS_SCREEN = 4;
    private static final int TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN = 5;

    /**
     * Request code for StopActivityTypeSelectActivity, matched in processExtraActivityResult.
     */
    private static final int ADD_NEW_ACTIVITY_REQUEST_CODE = 9;

    private Button mAddNewActivityBtn;
    private Button mCompleteBtn;
    private Button mCancelBtn;
    private EditText mSiteIdEditText;
    private EditText mStopNameEditText;
    private EditText mArrivalTimeEditText;
    private ListView mActivityInfoListView;
    private ActivityCategoryListAdapter mActivityCategoryAdapter;

    /**
     * True while the stop has no activities. It enables the Cancel button and makes back and home
     * ask for confirmation; once it is false, back finishes and home jumps without asking.
     */
    private boolean mIsCanCancel = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_add_unplanned_stop_activity);

        // Provisional title; initData replaces it with one chosen by whether the trip is planned.
        initTitleBar(false, getString(R.string.trip_add_unplanned_stop_title), null);
        // Only a fresh launch builds a new stop; on recreation this method reads back just the
        // cancel flag.
        if (savedInstanceState == null)
        {
            initUnplannedStop();
        }
        else
        {
            mIsCanCancel = savedInstanceState.getBoolean(IS_CAN_CANCEL_STORE_KEY);
        }
        // initView must run before initData, which writes to the arrival-time field and the list
        // view looked up there.
        initView();
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(IS_CAN_CANCEL_STORE_KEY, mIsCanCancel);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        // Runs on every destroy, including the early finish in initData and a cancelled stop.
        TripApplication.getInstance().showDialogToCompleteRouteWhenAllStopsCompleted();

        super.onDestroy();
    }

    /**
     * Create and initialize controls and buttons in the UI.
     */
    private void initView()
    {
        mAddNewActivityBtn = (Button)findViewById(R.id.trip_add_unplanned_stop_add_new_activity_btn);
        mAddNewActivityBtn.setOnClickListener(this);

        mCompleteBtn = (Button)findViewById(R.id.trip_add_unplanned_stop_complete_button);
        mCompleteBtn.setOnClickListener(this);

        mCancelBtn = (Button)findViewById(R.id.trip_add_unplanned_stop_cancel_button);
        mCancelBtn.setOnClickListener(this);
        // Restores the Cancel button state after recreation; on a fresh launch the flag is still
        // true.
        mCancelBtn.setEnabled(mIsCanCancel);

        mSiteIdEditText = (EditText)findViewById(R.id.trip_add_unplanned_site_id_editText);
        mStopNameEditText = (EditText)findViewById(R.id.trip_add_unplanned_stop_name_editText);
        mArrivalTimeEditText = (EditText)findViewById(R.id.trip_add_unplanned_arrival_time_editText);
        mActivityInfoListView = (ListView)findViewById(R.id.unplanned_stop_detail_activity_info_listview);
    }

    /**
     * Initialize data for this activity.  Ideally this should only be done once.
     */
    private void initData()
    {
        // Shows the stop's actual arrival time in local time; on a fresh launch this is the moment
        // initUnplannedStop ran.
        DTDateTime arrivalTime = DTUtils.toLocal(mStop.getActualArrivalTime());
        mArrivalTimeEditText.setText(arrivalTime.toString("MM/dd/yyyy hh:mm ap"));

        // If we have to hook up to the existing trip
        Intent intent = getIntent();
        String tripSID = intent.getStringExtra(TRIP_SID_OF_UNPLANNED_STOP);
        // If the intent SID matches no trip, the screen finishes before the adapter and list
        // listener are created.
        ITripDetail tripDetail = TripApplication.getInstance().getTripById(tripSID);
        if (tripDetail == null)
        {
            // We can't get the trip to hook up.
            SysLog.warn(SysLog.SL_MODULE_TRIP, "AddUnplannedStopActivity", "Can't get the trip by the ID:" + tripSID, null);
            finish();
            return;
        }

        // When the trip already holds a stop with this unplanned UUID, that stored instance is
        // used, so the adapter shows its activities; otherwise the temporary stop is kept and only
        // linked to the trip.
        IStopDetail dbStopDetail = tripDetail.getStopByUUID(mStop.getUnplannedUUID()); // the mStop is a temp that is not the member of the trip...
        if (dbStopDetail != null)
        {
            mStop = dbStopDetail;
        }
        mStop.setTrip(tripDetail);

        mActivityCategoryAdapter = new ActivityCategoryListAdapter(this, mStop);
        mActivityInfoListView.setAdapter(mActivityCategoryAdapter);
        mActivityInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TripCommonListItem item = (TripCommonListItem)mActivityCategoryAdapter.getItem(position);
                // A tap opens the existing-activity dialog only on the row at position 1 within
                // its category that shows an arrow; taps on any other row do nothing.
                if (mActivityCategoryAdapter.getPositionInCategory(position) == 1)
                {
                    if (item.isArrowShown())
                    {
                        mActivity = (ActivityDetail)item.getData();
                        // Caches the tapped activity and its reply form SIDs in inherited fields
                        // before the dialog opens.
                        mSelectedActivityReplyForms = TripManager.getInstance().getReplyFormSIDsForActivity(mActivity);
                        showExistingActivityHandleDialog();
                    }
                }
            }
        });

        String titleText = tripDetail.isPlannedTrip() ? getString(R.string.trip_add_unplanned_stop_title) : getString(R.string.trip_add_unplanned_stop_with_unplanned_route_title);
        initTitleBar(true, titleText, null);
    }

    /**
     * Called when the OK button on the dialog warning/prompt is clicked.
     */
    @Override
    protected void onClickConfirmDialogOKButton()
    {
        switch (mDialogType)
        {
            // For dialog type -1, OK syncs form templates, while No starts the reply template.
            case -1:
                syncFormTemplates();
                break;

            case TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP:
                TripApplication tripApplication = TripApplication.getInstance();
                // Completion happens only here, after the user confirms. Both branches of
                // didClickCompleteBtn lead to this case.
                tripApplication.finishAddUnplannedStop(mStop.getTrip(), mStop);
                finish();
                break;

            case TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN:
                super.jumpToHomeScreen();
                break;

            default:
                // Done or cancel edit screen depend on which button is clicked
                finish();
                break;
        }

        // Clearing the type keeps a stale prompt from being acted on by a later callback.
        mDialogType = 0;
    }

    /**
     * Called when the no button is clicked on the dialog warning prompt.
     */
    @Override
    protected void onClickConfirmDialogNoButton()
    {
        // No on any other dialog type only closes the dialog and leaves the screen unchanged.
        if (mDialogType == -1)
        {
            // user clicked the No button of the Yes/No dialog the prompts the user if they want to reply to activities now.
            startReplyTemplate();
        }

        mDialogType = 0;
    }

    /**
     * Called when a click is performed in the UI.
     * @param clickedView is the View that was clicked.
     */
    @Override
    public void onClick(View clickedView)
    {
        if (clickedView == mAddNewActivityBtn)
        {
            didClickAddNewActivityBtn();
        }
        else if (clickedView == mCompleteBtn)
        {
            didClickCompleteBtn();
        }
        else if (clickedView == mCancelBtn)
        {
            // Cancel always asks first; OK then takes the default branch and finishes without
            // calling finishAddUnplannedStop.
            mDialogType = TWO_BUTTON_DIALOG_TYPE_CANCEL_EDIT_SCREEN;
            startExitDialog();
        }
    }

    @Override
    protected boolean processExtraActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true when the request code is handled here and false so other handlers can take
        // it.
        switch (requestCode)
        {
            // Codes 5 and 6 are handled the same way as the add-activity code: a returned activity
            // becomes current and the stop is refreshed.
            case 5:
            case 6:
            {
                if (resultCode == RESULT_OK &&
                    data != null)
                {
                    ActivityDetail newActivity = (ActivityDetail)data.getSerializableExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY");
                    if (newActivity != null)
                    {
                        // update to the latest activity
                        mActivity = newActivity;
                    }

                    // The refresh still runs when the extra is absent, using the previous
                    // mActivity.
                    refreshActivity();
                }
                break;
            }

            case ADD_NEW_ACTIVITY_REQUEST_CODE:
            {
                if (resultCode == RESULT_OK &&
                    data != null)
                {
                    // after 'Add New Activity' is finished in StopActivtyTypeSelectActivity
                    ActivityDetail newActivity = (ActivityDetail)data.getSerializableExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY");
                    if (newActivity != null)
                    {
                        // update to the latest activity
                        mActivity = newActivity;
                    }

                    refreshActivity();
                }
                break;
            }

            default:
                return false;
        }

        return true;
    }

    /**
     * Initialize Stops and its related locations, drivers and vehicles and etc. info.
     * The Stop on this screen could be a new a Unplanned one, or could be an existing one.
     */
    private void initUnplannedStop()
    {
        // The new stop is unplanned, arrives now, and gets fixed starting values for status and
        // sequence.
        DTDateTime now = DTDateTime.now();
        mStop = new StopDetail();
        mStop.setIsPlannedStop(false);
        mStop.setActualArrivalTime(now);
        mStop.setStopStatus(1);
        mStop.setSequence(-1);

        // The site is set before TripApplication fills in driver and vehicle info.
        setStopLocation();

        TripApplication tripApplication = TripApplication.getInstance();
        tripApplication.updateStopDriverVehicleInfo(mStop);
    }

    /**
     * Set the location of New Stop based on the current valid GPS location.
     */
    private void setStopLocation()
    {
        Site siteLocation = new Site();
        GpsLocation currentLocation = IgnitionGlobals.getValidGeoLocation();
        // Without a valid fix, the site keeps whatever coordinates a new Site starts with.
        if (currentLocation != null)
        {
            siteLocation.setLatitude(currentLocation.getLatitude());
            siteLocation.setLongitude(currentLocation.getLongitude());
        }
        mStop.setSite(siteLocation);
    }

    /**
     * Refresh the Activity in this view.
     */
    private void refreshActivity()
    {
        // update Stop from the mActivity's Stop.
        IStopDetail stopDetail = mActivity.getStop();
        // An activity with no stop is linked to this screen's stop. Otherwise the activity's stop
        // replaces mStop, so later edits and completion use the stop carried back with the
        // activity.
        if (stopDetail == null)
        {
            mActivity.setStop(mStop);
        }
        else
        {
            mStop = stopDetail;
        }

        mActivityCategoryAdapter.setData(mStop);
        mActivityCategoryAdapter.notifyDataSetChanged();
        // Enable the cancel button only when stop has no activities yet.
        mIsCanCancel = (mStop.getActivitiesCount() <= 0);
        mCancelBtn.setEnabled(mIsCanCancel);
    }

    /**
     *  Process the action to add a brand new Activity.
     */
    private void didClickAddNewActivityBtn()
    {
        // Trimmed field values are copied to the stop only when they differ, so the stop sent on
        // carries the latest name and site ID.
        String siteIdStr = mSiteIdEditText.getText().toString().trim();
        String stopNameStr = mStopNameEditText.getText().toString().trim();
        mStopNameEditText.clearFocus();
        mSiteIdEditText.clearFocus();

        if (!stopNameStr.equals(mStop.getStopName()))
        {
            mStop.setName(stopNameStr);
        }

        if (!siteIdStr.equals(mStop.getManualSiteID()))
        {
            mStop.setManualSiteID(siteIdStr);
        }

        Intent intent = new Intent(this, StopActivityTypeSelectActivity.class);
        // The whole stop is passed as an extra; the result returns under
        // ADD_NEW_ACTIVITY_REQUEST_CODE.
        intent.putExtra("com.pelrarel.ignition.application.trip.view.DID_ADD_NEW_ACTIVITY_REPONSE_KEY", mStop);
        startActivityForResult(intent, ADD_NEW_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Process the action to Complete this Stop.
     */
    private void didClickCompleteBtn()
    {
        // Same copy as in the add-activity path, so a name typed without adding an activity still
        // reaches the stop.
        String siteIdStr = mSiteIdEditText.getText().toString().trim();
        String stopNameStr = mStopNameEditText.getText().toString().trim();


        if (!stopNameStr.equals(mStop.getStopName()))
        {
            mStop.setName(stopNameStr);
        }

        if (!siteIdStr.equals(mStop.getManualSiteID()))
        {
            mStop.setManualSiteID(siteIdStr);
        }


        // Both outcomes show a Yes/No dialog with the same dialog type; they differ only in the
        // message shown.
        if (TripManager.getInstance().isAllActivitiesReplied(mStop))
        {
                /* All Activities Have Been Replied */
            String siteNameStr = mStop.getManualSiteID();
            String stopTitleStr = mStop.getStopName();
            String siteIdTitleStr = getString(R.string.stop_detail_complete_stop_confirm_dialog_title);
            String siteIdContentStr;

            // The label is the site ID if set, otherwise the stop name, otherwise empty, with a
            // leading space only when a label exists. For example, an empty site ID and stop name
            // "Dock" give " Dock", and both empty give "".
            if (StringUtils.isEmpty(siteNameStr))
            {
                if (StringUtils.isEmpty(stopTitleStr))
                {
                    siteNameStr = "";
                }
                else
                {
                    siteNameStr = " " + stopTitleStr;
                }
            }
            else
            {
                siteNameStr = " " + siteNameStr;
            }

            siteIdContentStr = getString(R.string.stop_detail_complete_stop_confirm_dialog_content, siteNameStr);

            startDialogBox(siteIdTitleStr,
                           siteIdContentStr,
                           IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
                           getString(R.string.btn_yes),
                           getString(R.string.btn_no));
            // Set right after the dialog opens; it is read only when a button is pressed.
            mDialogType = TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP;
        }
        else
        {
                /* Alert notice: Not All Activities Have Been Replied */
            startDialogBox(getString(R.string.stop_detail_complete_stop_confirm_dialog_title),
                           getString(R.string.stop_detail_complete_stop_not_replied_all_activity_confirm_dialog_content,
                                     mStop.getStopName()),
                           IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
                           getString(R.string.btn_yes),
                           getString(R.string.btn_no));
            mDialogType = TWO_BUTTON_DIALOG_TYPE_COMPLETE_STOP;
        }
    }


    @Override
    protected void jumpToHomeScreen()
    {
        // Once activities are attached, home is left without a prompt.
        if (mIsCanCancel)
        {
            mDialogType = TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN;
            startExitDialog();
        }
        else
        {
            super.jumpToHomeScreen();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Same rule as home: only a stop that can still be cancelled prompts, and OK on that
        // prompt finishes through the default branch.
        if (mIsCanCancel)
        {
            mDialogType = TWO_BUTTON_DIALOG_TYPE_BACK_TO_PREVIOUS_SCREEN;
            startExitDialog();
        }
        else
        {
            finish();
        }
    }

    /**
     * Shared exit prompt; callers set mDialogType first so OK knows whether to finish or jump
     * home.
     */
    private void startExitDialog()
    {
        startDialogBox(this.getString(R.string.trip_add_unplanned_exist_comfirm_diaog_title),
                       this.getString(R.string.trip_add_unplanned_exist_comfirm_prompt),
                       IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
    }
}
