/*
 * Shows a wait screen while a trip status change is sent to the server, then applies the outcome
 * to local trip state. onCreate must run init before updateTripStatus, because the worker needs
 * the trip that init looks up from the extras and the wait view that init finds. The worker
 * reports back through processFeedback, which maps each of three feedback names to a target status
 * and hands the response to processUpdateTripStatusResult. On success that method updates
 * TripApplication, opens the trip list and finishes with RESULT_OK. Each failure shows a
 * one-button alert, and processAlertDialogOneButton then finishes with RESULT_CANCELED. The back
 * key and the menu key are swallowed, so only those paths close the screen.
 */
package com.pelrarel.ignition.application.trip.view;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.TripStatus;
import com.pelrarel.ignition.application.trip.worker.UpdateTripStatusWorker;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.UpdateTripStatusResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

public class UpdateTripStatusActivity extends TitleBarActivity implements IFeedbackSink
{
    private static final String TAG = "UpdateTripStatusActivity";
    
    /**
     * Extra holding the trip id string that init looks up through TripApplication.getTripById.
     */
    static public final String TRIP_SID_KEY = "com.pelrarel.ignition.application.trip.view.UpdateTripStatusActivity.TRIP_SID_KEY";
    /**
     * Extra holding the requested status as a byte, which is passed straight to the worker.
     */
    static public final String TRIP_STATUS_KEY = "com.pelrarel.ignition.application.trip.view.UpdateTripStatusActivity.TRIP_STATUS_KEY";

    private String mTripId;
    private byte mTripStatus;
    
    private TripApplication mTripApplication;
    /**
     * Assigned in init and stopped in onDestroy.
     */
    private CommonWaitView mWaitView = null; // Custom "wait" view.
    
    /**
     * The trip found by mTripId; updateTripStatus and every success path call methods on it.
     */
    private ITripDetail mTripDetail;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.common_wait);
        initTitleBar(false,getString(R.string.wait_title), null);
        init();
        updateTripStatus();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The wait view is stopped after the base class has run its own teardown.
        mWaitView.stopView();
    }
    
    private void init()
    {
        mTripApplication = TripApplication.getInstance();
        setIsMenuVisible(false);
        mWaitView = (CommonWaitView)findViewById(R.id.common_wait_view);
        
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            mTripId = bundle.getString(TRIP_SID_KEY);
            // getByte returns 0 when the key is missing, so an absent status reaches the worker as
            // 0.
            mTripStatus = bundle.getByte(TRIP_STATUS_KEY);
        }
        
        // When there are no extras, mTripId stays null and that null is what gets looked up.
        mTripDetail = mTripApplication.getTripById(mTripId);
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back and menu are swallowed while the request is pending, so the user cannot leave
        // before a result or an alert.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU))
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Handler for the one-button alert that every error branch below opens: it closes the screen
     * with RESULT_CANCELED.
     */
    @Override
    public void processAlertDialogOneButton()
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    private void updateTripStatus()
    {
        // The prompt's first format argument is passed as an empty string.
        mWaitView.updateView(getString(R.string.trip_update_trip_status_wait_view_prompt, "", TripApplication.getInstance().getLowerRouteTripStringByTripConfig()));
        
        // Planned trips are identified by getSID and others by getActualSID; the worker also
        // receives the planned flag, the current status and this activity as its feedback sink.
        UpdateTripStatusWorker updateTripStatusWorker = new UpdateTripStatusWorker(mTripDetail.isPlannedTrip() ? mTripDetail.getSID() : mTripDetail.getActualSID(), mTripStatus, mTripDetail.isPlannedTrip(), mTripDetail.getStatus(), this);
        updateTripStatusWorker.execute();
    }

    @Override
    public int processFeedback(int feedbackId, String feedbackName, boolean successful, Object tag)
    {
        // Any other feedback name is ignored, and the method always returns 0; tag is cast to
        // HttpResponse for each of the three handled names.
        if (feedbackName.equals(UpdateTripStatusWorker.UPDATE_TRIP_STATUS_QUEUED_FEEDBACK))
        {
            processUpdateTripStatusResult((HttpResponse)tag, (byte) 2);
        }
        else if (feedbackName.equals(UpdateTripStatusWorker.UPDATE_TRIP_STATUS_IN_PROGRESS_FEEDBACK))
        {
            processUpdateTripStatusResult((HttpResponse)tag, (byte) 3);
        }
        else if (feedbackName.equals(UpdateTripStatusWorker.UPDATE_TRIP_STATUS_COMPLETE_FEEDBACK))
        {
            processUpdateTripStatusResult((HttpResponse)tag, (byte) 6);
        }
        
        return 0;
    }

    private void processUpdateTripStatusResult(final HttpResponse updateStatusResponse, byte targetTripStatus)
    {
        // Response status 0 is the success path; every other value leaves local trip state alone
        // except 90.
        switch (updateStatusResponse.getResponseStatus())
        {
            case 0:
                // Only the path tied to the in-progress feedback stores an actual SID, which it
                // reads by casting the response to UpdateTripStatusResponse.
                if(targetTripStatus == 3)
                {
                    mTripDetail.setActualSID(((UpdateTripStatusResponse) updateStatusResponse).getActualTripSID());
                    mTripApplication.startTrip(mTripDetail);
                }
                else if(targetTripStatus == 2)
                {
                    mTripApplication.acceptTrip(mTripDetail);
                }
                else if(targetTripStatus == 6)
                {
                    mTripApplication.endTrip(mTripDetail);
                }
                // After any success, whatever the target status, the trip list screen is started
                // with argument 1 before this screen finishes.
                mTripApplication.startTripListScreen(UpdateTripStatusActivity.this, 1);
                setResult(RESULT_OK);
                finish();
                break;
                
            // Status -2 shows the network prompt; the screen stays open until that alert is
            // dismissed.
            case -2:
                startDialogBox(getString(R.string.msg_warn_txt), getString(R.string.trip_retrieve_by_routeId_no_network_prompt), 
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON); 
                break;

            /*
             * Response 90 means the trip in TripService is already completed.
             * So, in device side, the system completes the trip directly with a warning prompt.
             */
            case 90:
                // Local state is updated here even though dismissing the alert later returns
                // RESULT_CANCELED.
                mTripApplication.endTrip(mTripDetail);
                startDialogBox(getString(R.string.msg_warn_txt), getString(R.string.trip_update_trip_status_trip_is_already_completed, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                break;

            /*
             * Response 87 means the trip does not exist in TripService.
             */
            case 87:
                startDialogBox(getString(R.string.msg_warn_txt), getString(R.string.trip_update_trip_status_trip_not_exist_prompt, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                break;

            /*
             * Response 88 means the target trip is already active.
             */
            case 88:
                startDialogBox(getString(R.string.msg_warn_txt), getString(R.string.trip_update_trip_status_trip_is_active_prompt, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                break;

            // Every unlisted status, including ones the server never documents here, shows the
            // server-offline prompt.
            default:
                startDialogBox(getString(R.string.msg_warn_txt), getString(R.string.trip_retrieve_by_routeId_server_offline_prompt), 
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        }        
        // Runs on every path, including success, because finish() does not return early. For
        // example, queued feedback with status 0 logs the name that TripStatus gives to 2,
        // followed by the response's string form.
        SysLog.debug(SysLog.SL_MODULE_TRIP, TAG, "Update trip status to " + TripStatus.statusToString(targetTripStatus) + 
                ", And response Code:" + updateStatusResponse);
    }
}
