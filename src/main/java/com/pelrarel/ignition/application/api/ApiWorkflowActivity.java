package com.pelrarel.ignition.application.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.view.CertifyPreviousDayLogsActivity;
import com.pelrarel.ignition.application.hos.view.ChangeDutyStatusWithAdjustmentActivity;
import com.pelrarel.ignition.application.hos.view.CheckAndChangeShortHaulRuleActivity;
import com.pelrarel.ignition.application.hos.view.CreateMissedBreakRemarkActivity;
import com.pelrarel.ignition.application.hos.view.HOSDSManualLocationActivity;
import com.pelrarel.ignition.application.hos.view.HOSRuleActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.PhoneNumberMismatchConfirmActivity;
import com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.application.view.TitleBarActivity;

/**
 *  Activity for handling the various API workflows.
 */
public class ApiWorkflowActivity extends TitleBarActivity
{
    /** Log tag string for this class. */
    private static final String LOG_TAG = ApiWorkflowActivity.class.getSimpleName();

    /**
     * Unused by the code shown here. The source call default below uses the literal -1.
     */
    private static final int INVALID_ID = -1;
    /**
     * The same request code is used for every launched workflow, so onActivityResult does not tell
     * them apart by request code.
     */
    private static final int REQUEST_CODE = 0;

    /** The forms plugin workflow intent. */
    public static final String WORKFLOW_SHOW_FORM_MESSAGE = "com.dorderix.api.action.WORKFLOW_SHOW_FORM_MESSAGE";

    /**  This argument key is used to pass the form ID that should be displayed by a forms workflow. */
    public static final String ARG_FORM_ID = "FormId";

    /** The HOS Show Logs API workflow intent. */
    public static final String WORKFLOW_SHOW_LOG_EDITS = "com.dorderix.api.action.WORKFLOW_SHOW_LOG_EDITS";

    /** The RetrieveRoutes plugin workflow intent. */
    public static final String WORKFLOW_RETRIEVE_ROUTES = "com.dorderix.api.action.WORKFLOW_RETRIEVE_ROUTES";

    /** The Phone Number Mismatch Confirmation plugin workflow intent. */
    public static final String WORKFLOW_PHONE_NUMBER_MISMATCH = "com.dorderix.api.action.WORKFLOW_PHONE_NUMBER_MISMATCH";

    /** This plugin workflow intent prompts the driver for the logon pin. */
    public static final String WORKFLOW_PROMPT_FOR_SETUP_PIN = "com.dorderix.api.action.WORKFLOW_PROMPT_FOR_SETUP_PIN";
    /** This plugin workflow intent opens the vehicle screen for an OBC OTA update. */
    public static final String WORKFLOW_PERFORM_OBC_OTA = "com.dorderix.api.action.WORKFLOW_PERFORM_OBC_OTA";
    /** This plugin workflow intent opens the HOS rule screen for the operating zone. */
    public static final String WORKFLOW_OPERATING_ZONE = "com.dorderix.api.action.WORKFLOW_OPERATING_ZONE";

    /** This is for receiving source call ID and code intent. */
    private static final String ARG_SOURCE_CALL = "SourceCall";
    /** This contain source call ID. */
    public int mSourceCall = -1;
    /** This is to return the calling results to source. */
    public static final String ARG_RESULT_CODE = "ResultCode";
    /** This is on the send side of change duty status. */
    public static final int CALL_ID_HOS_DUTY_STATUS_CHANGE = 1;
    /** This is on the send side of login. */
    public static final int CALL_ID_LOGIN = 0;
    /** This is on the send side of logging out. */
    public static final int CALL_ID_LOGOUT = 2;
    /** This is for showing the AMGC scan on the vehicle screen. */
    public static final String WORKFLOW_SHOW_AMGC_SCAN = "com.dorderix.api.action.WORKFLOW_SHOW_AMGC_SCAN";
    /** This is for changing to the short-haul rule. */
    public static final String WORKFLOW_CHANGE_TO_SHORT_HAUL = "com.dorderix.api.action.WORKFLOW_CHANGE_TO_SHORT_HAUL";
    /** This is for certifying previous day logs. */
    public static final String WORKFLOW_CERTIFY_PREVIOUS_DAY_LOGS = "com.dorderix.api.action.WORKFLOW_CERTIFY_PREVIOUS_DAY_LOGS";

    /**
     * This is for the input of adjustment that incorporates the arcs.
     * Called by both login & change duty status (not HOS) workflows.
     */
    public static final String WORKFLOW_CHANGE_DUTY_STATUS_WITH_ADJUSTMENT = "com.dorderix.api.action.WORKFLOW_CHANGE_DUTY_STATUS_WITH_ADJUSTMENT";
    /** This is for connecting with AMGC. */
    public static final String WORKFLOW_CONNECT_AMGC = "com.dorderix.api.action.WORKFLOW_CONNECT_AMGC";
    /** This is for getting manual location. */
    public static final String WORKFLOW_GET_MANUAL_LOCATION = "com.dorderix.api.action.WORKFLOW_GET_MANUAL_LOCATION";
    /** This is for connecting with IVG. */
    public static final String WORKFLOW_CONNECT_IVGA = "com.dorderix.api.action.WORKFLOW_CONNECT_IVG";
    /** This is for getting missed break remark.  */
    public static final String WORKFLOW_INPUT_MISSED_BREAK_REMARK = "com.dorderix.api.action.WORKFLOW_INPUT_MISSED_BREAK_REMARK";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String action = getIntent().getAction();

        // Must be read before getArgs(), which picks the argument source by this value. The value
        // -1 matches no call ID.
        mSourceCall = getIntent().getIntExtra(ARG_SOURCE_CALL, -1);

        Intent intent = null;
        // For an unknown source call this is an empty Bundle. The application getters for known
        // call IDs may return null, which the null checks below allow for.
        Bundle args = getArgs();

        Logger.get().i(LOG_TAG, "onCreate(): Starting API workflow activity with action " + action + " and source call " + mSourceCall);
        if(action != null)
        {
            switch (action)
            {
                case WORKFLOW_SHOW_FORM_MESSAGE:
                    // Without a form ID no intent is built, and the workflow ends as cancelled
                    // below.
                    if(args != null && args.containsKey(ARG_FORM_ID))
                    {
                        final int formId = args.getInt(ARG_FORM_ID);
                        final IMessaging messagingApi = Container.getInstance().resolve(IMessaging.class);
                        intent = messagingApi.getReplyOneFormIntent(this, formId);
                    }
                    break;

                case WORKFLOW_SHOW_LOG_EDITS:
                    if (args != null)
                    {
                        showHosUI(args);
                        // Returns straight away, so the null-intent cancel path is skipped. The
                        // HOS UI owns this workflow from here.
                        return;
                    }
                    else
                    {
                        // Error, cancel workflow
                        finish();
                    }
                    // After finish() this still reaches the null-intent check below, which also
                    // sets RESULT_CANCELED.
                    break;

                case WORKFLOW_RETRIEVE_ROUTES:
                    intent = new Intent(this, TripRetrieveRoutesActivity.class);
                    break;

                case WORKFLOW_PHONE_NUMBER_MISMATCH:
                    intent = new Intent(this, PhoneNumberMismatchConfirmActivity.class);
                    break;

                case WORKFLOW_PROMPT_FOR_SETUP_PIN:
                    intent = new Intent(this, TextInputActivity.class);
                    break;

                case WORKFLOW_CERTIFY_PREVIOUS_DAY_LOGS:
                    intent = new Intent(this, CertifyPreviousDayLogsActivity.class);
                    break;

                case WORKFLOW_CHANGE_DUTY_STATUS_WITH_ADJUSTMENT:
                    // For a logout made while the vehicle is moving, the intent stays null, so the
                    // workflow is cancelled without showing a screen.
                    if( mSourceCall == CALL_ID_LOGOUT )
                    {
                        // While in motion no screen is started and the workflow is cancelled
                        if( !VehicleApplication.getInstance().isInMotion())
                        {
                            intent = new Intent(this, ChangeDutyStatusWithAdjustmentActivity.class);
                        }
                    }
                    else
                    {
                        intent = new Intent(this, ChangeDutyStatusWithAdjustmentActivity.class);
                    }
                    break;

                case WORKFLOW_CHANGE_TO_SHORT_HAUL:
                    intent = new Intent(this, CheckAndChangeShortHaulRuleActivity.class);
                    break;

                case WORKFLOW_GET_MANUAL_LOCATION:
                    intent = new Intent(this, HOSDSManualLocationActivity.class);
                    break;

                case WORKFLOW_CONNECT_AMGC:
                    // The scan helper starts its own activity, so this returns before the shared
                    // intent handling.
                    VehicleApplication.startVehicleScan(this, REQUEST_CODE, 8);
                    return;

                case WORKFLOW_CONNECT_IVGA:
                    VehicleApplication.startVehicleScan(this, REQUEST_CODE, 9);
                    return;

                case WORKFLOW_SHOW_AMGC_SCAN:
                // Both actions open the same vehicle screen. The bundle extras carry any
                // difference between them.
                case WORKFLOW_PERFORM_OBC_OTA:
                    intent = new Intent(this, VehicleActivity.class);
                    break;

                case WORKFLOW_INPUT_MISSED_BREAK_REMARK:
                    intent = new Intent(this, CreateMissedBreakRemarkActivity.class);
                    break;

                case WORKFLOW_OPERATING_ZONE:
                    intent = new Intent(this, HOSRuleActivity.class);
                    break;
            }
        }

        // Covers unknown or null actions and any branch that declined to build an intent. The
        // caller receives RESULT_CANCELED.
        if(intent == null)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        if(args != null)
        {
            // Passes the caller's state arguments through to the target activity unchanged.
            intent.putExtras(args);
        }

        startActivityForResult(intent, REQUEST_CODE);
    }

    private void showHosUI(Bundle args)
    {
        final IHosUi hosUi = Container.getInstance().resolve(IHosUi.class);
        DTDateTime oldestHosLogEdit = null;

        // This fixed view type is passed to the HOS UI as it stands.
        int logViewType = 2;
        // The key is spelled "OldestHostEdit" and must match what the sender puts in the bundle.
        // When it is absent, null is passed.
        if (args.containsKey("OldestHostEdit"))
        {
            oldestHosLogEdit = new DTDateTime(args.getLong("OldestHostEdit", 0L));
        }
        hosUi.showHosLogView(this, 0, logViewType, oldestHosLogEdit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The data may be null if the workflow returned without result data.
        if(data == null)
        {
            // A fresh Intent lets the result code below always be attached.
            data = new Intent();
        }

        // The target's real result code travels in this extra, because the activity result itself
        // is always RESULT_OK.
        data.putExtra(ARG_RESULT_CODE, resultCode);

        // This must run before finish(), so the owning application has the data when the caller
        // resumes.
        setWorkflowResultData(data);

        // The result is always "OK"; the actual result code is passed in the data.
        setResult(RESULT_OK, data);
        finish();
    }

    private void setWorkflowResultData(Intent data)
    {
        // The owning application is chosen by the same source call ID that was used in getArgs().
        // An unknown ID stores nothing.
        switch (mSourceCall)
        {
            case CALL_ID_HOS_DUTY_STATUS_CHANGE:
                HOSApplication.getInstance().setChangeDutyStatusWorkflowResultData(data);
                break;
            case CALL_ID_LOGIN:
                LoginApplication.getInstance().setLoginStateWorkflowResultData(data);
                break;
            case CALL_ID_LOGOUT:
                LoginApplication.getInstance().setLogoutStateWorkflowResultData(data);
            default:
                return;
        }
    }

    private Bundle getArgs()
    {
        // This mirrors setWorkflowResultData, so a new call ID needs a case in both switches.
        switch (mSourceCall)
        {
            case CALL_ID_HOS_DUTY_STATUS_CHANGE:
                return HOSApplication.getInstance().getCurrentChangeDutyStatusStateArgs();
            case CALL_ID_LOGIN:
                return LoginApplication.getInstance().getCurrentLoginStateArgs();
            case CALL_ID_LOGOUT:
                return LoginApplication.getInstance().getCurrentLogoutStateArgs();
            default:
                return new Bundle();
        }
    }
}
