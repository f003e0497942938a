/*
 * Shows one driver's or co-driver's hours-of-service figures (driver, vehicle, rule, remaining
 * times, reset projections) and lets them change duty status by hand or start and stop personal
 * conveyance and yard move. A button tap or radio choice goes through setupPrefilledComments,
 * which may open a comment screen, and then through
 * changeDutyStatusOrDrivingConditionsWithPrefilledComments. From there manuallyChangeDutyStatus
 * starts a chain of checks that can each open another screen and resume in onActivityResult by
 * request code. The chain ends in manuallySelectDutyStatus, which holds the shared duty-status
 * lock. Fields carry the attempt's state across screens, and a Timer refreshes the display through
 * a Handler.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDutyStatusLocator;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.StatusCorrectionMonitor;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.worker.ManualDutyStatusStopObcWorker;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.util.CommentInputMethod;
import com.pelrarel.xrsmainlibs.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import me.drakeet.support.toast.ToastCompat;

public class HOSActivity extends BaseHOSTitleBarActivity implements iHOSCalcEvents
{
    /**
     * Milliseconds to wait for the shared duty-status change lock in manuallySelectDutyStatus and
     * startSpecialDrivingConditionWithDutyStatus. If the lock is not obtained within 3000 ms,
     * neither method makes its change.
     */
    public static final long TRYLOCK_TIMEOUT = 3000L;
    /**
     * Message.what value that RefreshTimerTask posts and RefreshHandler matches in order to call
     * show().
     */
    private static final int MESSAGE_REFRESH = 0;
    /**
     * Refresh interval in seconds. refreshTimer multiplies it by 1000, so Timer gets a 3000 ms
     * period, which starts after a fixed 2000 ms delay.
     */
    private static final int REFRESH_PERIOD = 3;
    private static final String LOG_TAG = HOSActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult. Each one picks the branch of onActivityResult that
     * resumes the flow after that screen closes, so the values must stay distinct from one
     * another.
     */
    private static final int REQUEST_CODE_OILFIELD_EXEMPTION = 2;
    private static final int REQUEST_CODE_ON_DUTY_EARLY = 3;

    private static final int REQUEST_CODE_MANUAL_BIG_RESET_SELECTION = 4;

    private static final int REQUEST_CODE_MANUAL_BIG_RESET_SELECTION_SURE = 5;
    private static final int REQUEST_CODE_SLEEPER_BERTH_EXIT_TOO_EARLY = 6;
    private static final int REQUEST_CODE_LOG_EDIT_PROMPT = 7;
    private static final int REQUEST_CODE_LOG_EDIT_VIEW = 8;
    private static final int REQUEST_CODE_ENTER_LOCATION = 9;
    private static final int REQUEST_CODE_MANUAL_LOCATION = 10;
    private static final int REQUEST_OILFIELD_MANUAL_LOCATION = 12;
    private static final int REQUEST_CODE_CHECK_AND_CHANGE_SHORT_HAUL = 15;
    private static final int REQUEST_INPUT_MISSED_BREAK_REMARK = 16;
    private static final int REQUEST_CODE_CHECK_AND_UPDATE_SHIPPING_INFO = 17;
    private static final int REQUEST_CODE_CONFIRM_PREFILLED_COMMENTS = 18;// special driving conditions
    /**
     * Boolean extra read in getEvents. When true, initTitleBar gets false as its first argument,
     * and showTitle may finish the activity on its own once a pending change completes.
     */
    public static final String INTENT_KEY_TRIGGER_ACTIVITY = "com.pelrarel.ignition.application.hos.view.HOSActivity";
    private static final int REQUEST_CODE_CERTIFY_LOGS = 20;
    private static final int REQUEST_CODE_PC_YM_NOT_STARTED = 21;
    private static final int REQUEST_CODE_CANCEL_BIG_DAY = 22;

    /**
     * Values for mAlertID, which tell processConfirmDialogClickOk and processConfirmDialogClickNo
     * which two-button dialog the driver answered.
     */
    private static final int ALERT_LOGOUT_NEEDED = 1;
    private static final int ALERT_ON_DUTY_STATUS_CHANGE = 2;

    /**
     * Button indices used by OnBtnStateClickListener, getDutyStatusLabel and the highlight switch
     * in showSelectedDutyStatus.
     */
    private static final int BTN_OffDuty = 0;
    private static final int BTN_Sleeper = 1;
    private static final int BTN_Drive = 2;
    private static final int BTN_OnDuty = 3;

    private TextView mButtonStateOffDuty;
    private TextView mButtonStateSleeperBerth;
    private TextView mButtonStateDrive;
    private TextView mButtonStateOnDuty;
    private TextView mDriverView;
    private TextView mCoDriverView;
    private TextView mVehicleView;
    private TextView mRuleView;
    private TextView mDutyStatusView;
    private TextView mDriveTimeLeftView;
    private TextView mShortOnDutyTimeLeftView;
    private TextView mConsecutiveTimeOffView;
    private TextView mTotalOnDutyTimeView;
    private TextView mRecapTomorrowView;
    private TextView mNextResetPeriodAvailableView;
    private TextView mResetCompleteOnView;
    /**
     * Created in refreshTimer and cancelled and nulled in stopBackgroundProcesses.
     */
    private Timer mRefreshTimer;
    private HOSProcessor mProcessor;
    /**
     * Read from the intent in getEvents. 0 selects the primary driver, 20 the co-driver, and a
     * missing extra leaves it at 0.
     */
    private int mDriverSelect;
    private IDriverLog mDriverLog;
    /**
     * Cached results from the session. getEventSession reloads them on every show(), and
     * calculateHOSRuleResults replaces them. They can be null before the first calculation, which
     * showHOSRuleResults and detectOnDutyTooEarly check.
     */
    private HOSRulesResults mHOSRulesResults;
    private boolean mPaperLogMode;
    private String mTitle;
    private boolean mIsPrimaryDriver = true;
    private LinearLayout mNextResetPeriodAvailableLayout;
    private LinearLayout mResetCompleteOnLayout;
    private RefreshHandler mHandler;
    // stores the request code for the behavior that happens after the manual location is entered
    private int tempCheckLocationRequestCode = 0;

    /**
     * Holds the last two-button dialog shown. startDialogBox itself does not record which dialog
     * is open, so the click handlers read this field.
     */
    private int mAlertID;
    /**
     * Set together in manuallyChangeDutyStatus. Every later step of the check chain reads them,
     * including steps that run after other screens return, and they keep their values until the
     * next change attempt.
     */
    private int mOldDutyStatus;
    private int mNewDutyStatus;
    /**
     * Cleared in checkOilfieldDSChange before the exemption question and set from its answer.
     * processOilfieldExceptionDS reads it to choose between writing a begin remark and turning the
     * oilfield wait off.
     */
    private boolean mUsingOilfieldExemption;
    private boolean mPersonalConveyanceAllowed;
    private boolean mIsYardMoveVisible;
    private boolean mIsTriggeredByDelayActivity;
    /**
     * Marks that checkDutyStatusChange already asked the big-reset question in this attempt, so
     * checkMissedBigResetRemark does not ask it twice.
     */
    private boolean mIsPromptBigResetToDriver;
    /**
     * Becomes true once checkAndChangeRule has run. The big-reset result handlers then continue
     * with the location check instead of going back to checkOilfieldRule.
     */
    private boolean mCheckedChangeRule;
    /**
     * Armed by showTitle while the title reads "please wait". It is consulted only for trip-app
     * launches from the delay screen.
     */
    private boolean mAutoFinishHOSActivity;
    private final HOSModule mHosModule = Config.getInstance().getHosModule();

    /**
     * Set when manuallySelectDutyStatus leaves a change pending. It survives recreation through
     * onSaveInstanceState, and finish turns it into RESULT_OK.
     */
    private boolean mDutyStatusChangeRequested;
    private static final String DUTY_STATUS_CHANGE_REQUESTED_KEY = "DUTY_STATUS_CHANGE_REQUESTED_KEY";

    /**
     * Length limits for comments. MIN applies only where setupPrefilledComments forces a comment;
     * MAX caps every comment field.
     */
    public static final int MIN_COMMENT_LENGTH = 4;
    private static final int MAX_COMMENT_LENGTH = 60;

    /**
     * Session for the driver shown here. getEventSession reloads it on each show().
     */
    private DriverSession mDriverSession;
    private RadioGroup mPersonalConveyanceRadioGroup;
    private RadioGroup mYardMoveRadioGroup;
    /**
     * Kept so the select and clear helpers can detach these listeners and reattach them around
     * check() and clearCheck().
     */
    private OnCheckedChangeListener mPersonalConveyanceListener;
    private OnCheckedChangeListener mYardMoveListener;
    private RadioButton mOffDutyWithPersonalConveyanceRadioButton;
    private RadioButton mOnDutyWithYardMoveRadioButton;

    /**
     * Set by the PC and YM radio listeners and by the Off and On taps that only reveal those
     * groups; OnBtnStateClickListener clears them. While set, showSelectedDutyStatus highlights
     * Off or On whatever status it was passed.
     */
    private boolean mOnDutySelected;
    private boolean mOffDutySelected;
    /**
     * Set by setupPrefilledComments and read when the comment screen returns. Both are nulled
     * after the change is applied.
     */
    private DriverDutyState mFromDutyStatus;
    private DriverDutyState mToDutyStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setNeedOptionMenu(true, ApplicationID.APP_ID_HOS);
        setContentView(R.layout.hos);

        // Restores the pending-change flag, so a recreated activity still reports RESULT_OK from
        // finish.
        mDutyStatusChangeRequested =
                (savedInstanceState != null) && savedInstanceState.getBoolean(DUTY_STATUS_CHANGE_REQUESTED_KEY);

        // Must run before the API branch below, because the click handlers it triggers use
        // mDriverLog, mDriverSession and the views that initialize sets up.
        initialize();

        HOSApplication hosApplication = HOSApplication.getInstance();
        // When a mobile API command asked for a status change, the same path as a driver tap runs
        // at once. Sleeper goes through dutyStatusSleepChangeManually so the berth and vehicle
        // checks apply.
        if (hosApplication.isSetHosStatusCommandActive())
        {
            int newDutyStatus = hosApplication.getMobileApiNewDutyStatus();
            if (newDutyStatus == DutyStatus.SB)
            {
                dutyStatusSleepChangeManually();
            }
            else
            {
                // The view argument is not used by the listener, so null is passed.
                OnBtnStateClickListener onBtnStateClickListener = new OnBtnStateClickListener(newDutyStatus);
                onBtnStateClickListener.onClick(null);
            }

            // Only for a fresh start, not recreation. For other statuses the completion broadcast
            // is sent later, from setupPrefilledComments or from the comment screen's result.
            if ((savedInstanceState == null) && (newDutyStatus == DutyStatus.DR))
            {
                // The duty status change was completed immediately by the code above, so broadcast the status
                // change complete message so that the API command can finish processing.
                broadcastApiDutyStatusChangeCompleted();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Redraws everything with current session data, and may finish the activity while the
        // vehicle is moving.
        show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops further timer ticks. RefreshHandler holds only a weak reference to the activity.
        stopBackgroundProcesses();
    }

    @Override
    public void finish()
    {
        // finish hands the result to the caller, so a requested duty status change is reported
        // here; otherwise the result stays as set (RESULT_CANCELED unless a screen's result set
        // RESULT_OK).
        if (mDutyStatusChangeRequested)
        {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reloading the layout makes the old view fields point at discarded views, so
        // initializeWithConfigurationChanged looks them up again. The refresh timer keeps running
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setContentView(R.layout.hos);
            initTitleBar(true, mTitle, null);
            initializeWithConfigurationChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate, so the flag survives the activity being recreated.
        outState.putBoolean(DUTY_STATUS_CHANGE_REQUESTED_KEY, mDutyStatusChangeRequested);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        HOSApplication app = HOSApplication.getInstance();
        // extras stays null when the closed screen returned no data. Only the manual-location
        // branch reads it.
        Bundle extras = null;
        if (data != null)
        {
            extras = data.getExtras();
        }
        switch (requestCode)
        {
            case REQUEST_CODE_OILFIELD_EXEMPTION:
            {
                // Any result other than OK, including backing out, counts as declining the
                // exemption. The flow then continues with the non-oilfield location code, so
                // processOilfieldExceptionDS runs later.
                mUsingOilfieldExemption = (resultCode == RESULT_OK) ? true : false;
                checkAndChangeRule(REQUEST_CODE_MANUAL_LOCATION);
            }
            break;
            case REQUEST_CODE_ON_DUTY_EARLY:
            {
                // Only a confirmed warning continues; any other result ends this change attempt
                // with the status unchanged.
                if (resultCode == RESULT_OK)
                {
                    if (app.isCurrentRuleOilfield(mIsPrimaryDriver))
                    {
                        checkAndChangeRule(REQUEST_OILFIELD_MANUAL_LOCATION);
                    }
                    else
                    {
                        checkAndChangeRule(REQUEST_CODE_MANUAL_LOCATION);
                    }
                }
            }
            break;
            case REQUEST_CODE_MANUAL_BIG_RESET_SELECTION:
            {
                if (resultCode == RESULT_OK)
                {
                    // A "yes" writes a remark at the stored manual big reset time and clears that
                    // time, so checkMissedBigResetRemark finds nothing left to ask.
                    mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog,
                        mDriverSession.getManualBigResetTime(),
                        4,
                        "");
                    mDriverSession.setManualBigResetTime(null);
                    // If checkAndChangeRule already ran, the question came from
                    // checkMissedBigResetRemark and the saved location code is checked next.
                    // Otherwise the question came from checkDutyStatusChange and the oilfield
                    // check comes next.
                    if (mCheckedChangeRule)
                    {
                        checkValidGPSLocation(tempCheckLocationRequestCode);
                    }
                    else
                    {
                        checkOilfieldRule();
                    }
                }
                else
                {
                    // A "no" asks a second question that shows the reset length in whole hours.
                    // For example, 122400 seconds / 3600 gives 34 by integer division.
                    String title = getString(R.string.hos_manual_big_reset_selection_title);
                    String msg =
                        getString(R.string.hos_manual_big_reset_selection_sure_msg,
                            mHOSRulesResults.getEffectiveRuleBigResetSeconds() / 3600);
                    String okCaption = getString(R.string.btn_yes);
                    String cancelCaption = getString(R.string.btn_no);
                    startConfirmActivityCannotGoBack(true,
                        title,
                        null,
                        false,
                        msg,
                        okCaption,
                        cancelCaption,
                        REQUEST_CODE_MANUAL_BIG_RESET_SELECTION_SURE);
                }
            }
            break;
            case REQUEST_CODE_MANUAL_BIG_RESET_SELECTION_SURE:
            {
                if (resultCode == RESULT_OK)
                {
                    // The second question: "yes" writes a remark with 8 instead of 4 and continues
                    // the same way as the first. "No" loops back to the first question, so the
                    // driver stays in these screens until one of them is answered "yes".
                    mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog,
                        mDriverSession.getManualBigResetTime(),
                        8,
                        "");
                    mDriverSession.setManualBigResetTime(null);
                    if (mCheckedChangeRule)
                    {
                        checkValidGPSLocation(tempCheckLocationRequestCode);
                    }
                    else
                    {
                        checkOilfieldRule();
                    }
                }
                else
                {
                    String title = getString(R.string.hos_manual_big_reset_selection_title);
                    String msg = getString(R.string.hos_manual_big_reset_selection_msg);
                    String okCaption = getString(R.string.btn_yes);
                    String cancelCaption = getString(R.string.btn_no);
                    startConfirmActivityCannotGoBack(true,
                        title,
                        null,
                        false,
                        msg,
                        okCaption,
                        cancelCaption,
                        REQUEST_CODE_MANUAL_BIG_RESET_SELECTION);
                }
            }
            break;
            case REQUEST_CODE_SLEEPER_BERTH_EXIT_TOO_EARLY:
            {
                if (resultCode == RESULT_OK)
                {
                    // Only "yes" continues the change; "no" keeps the co-driver in sleeper berth.
                    checkOilfieldRule();
                }
            }
            break;
            case REQUEST_CODE_CHECK_AND_CHANGE_SHORT_HAUL:
            {
                // The result code is ignored. The short-haul screen only informs, and the flow
                // resumes with the location code saved before it opened.
                checkMissedBigResetRemark(tempCheckLocationRequestCode);
            }
            break;
            case REQUEST_CODE_CERTIFY_LOGS:
            case REQUEST_CODE_PC_YM_NOT_STARTED:
            {
                // Both screens end this activity with RESULT_OK, whatever they return.
                setResult(RESULT_OK);
                finish();
            }
            break;
            case REQUEST_CODE_CONFIRM_PREFILLED_COMMENTS:
            {
                // Cancelling the comment screen makes no change. The completion broadcast below
                // still runs, so an API command is not left waiting.
                if (resultCode == RESULT_OK && data != null)
                {
                    if (mDriverLog == null)
                    {
                        // The field can be null here if the activity was recreated while the
                        // comment screen was open.
                        mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                    }
                    // In paper log mode PC and YM are refused with a notice. Its single OK button
                    // returns through REQUEST_CODE_PC_YM_NOT_STARTED, which finishes the activity.
                    if (null != mDriverLog && mDriverLog.isInPaperLogMode() &&
                        (mToDutyStatus == DriverDutyState.PC || mToDutyStatus == DriverDutyState.YM))
                    {
                        Logger.get().d(LOG_TAG, String.format("%1$s cannot be started since driver is in PLM",
                            (mToDutyStatus == DriverDutyState.PC) ? "PC" : "YM"));
                        String title;
                        String msg;
                        if(mToDutyStatus == DriverDutyState.PC)
                        {
                            title = getString(R.string.hos_personal_conveyance_name);
                            msg = getString(R.string.notification_pc_not_started_since_plm_is_active);
                        }
                        else
                        {
                            title = getString(R.string.hos_yard_move_name);
                            msg = getString(R.string.notification_ym_not_started_since_plm_is_active);
                        }
                        startConfirmActivityCannotGoBack(true,
                                                         title,
                                                         null,
                                                         true,
                                                         msg,
                                                         getString(R.string.btn_ok),
                                                         null,
                                                         REQUEST_CODE_PC_YM_NOT_STARTED);
                    }
                    else
                    {
                        // Get driver entered comment
                        String dutyStatusComment = data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput");

                        // Get driver entered second comment if it is needed
                        String secondComment = null;
                        // The second comment is read only under the same setting that made
                        // setupPrefilledComments add the optional field.
                        if (mHosModule.areManualDutyStatusChangeBothCommentsEnabled())
                        {
                            secondComment = data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInputOptional");
                        }

                        changeDutyStatusOrDrivingConditionsWithPrefilledComments(mFromDutyStatus, mToDutyStatus,
                                                                                 dutyStatusComment, secondComment);

                        // Reset variables after use
                        mFromDutyStatus = null;
                        mToDutyStatus = null;
                    }
                }

                // Sent for every outcome of the comment screen, and
                // broadcastApiDutyStatusChangeCompleted does nothing unless an API command is
                // active.
                broadcastApiDutyStatusChangeCompleted();
            }
            break;
            case REQUEST_CODE_ENTER_LOCATION:
            case REQUEST_CODE_MANUAL_LOCATION:
            case REQUEST_OILFIELD_MANUAL_LOCATION:
            {
                // Only the manual-location screen's own result code carries a location. The
                // deferred time defaults to the current time when the extra is absent.
                if (resultCode == HOSDSManualLocationActivity.RESULT_HOS_MANUAL_LOCATION)
                {
                    if (extras != null)
                    {
                        final String manualLocation = extras.getString("BUNDLE_MANUAL_LOCATION");
                        long deferredTime =
                            extras.getLong("BUNDLE_DEFERRED_DSCHANGE",
                                DTDateTime.now().getTime());
                        LoginApplication loginApp = LoginApplication.getInstance();
                        // Storing the location in the session makes later promptManualLocation
                        // calls skip the screen during this change.
                        loginApp.getDriverSession(mIsPrimaryDriver).setManualLocationAndTime(manualLocation,
                            new DTDateTime(deferredTime),
                            true);
                        // Continues with the step that asked for the location, chosen by the same
                        // request code.
                        processAfterEnteredManualLocation(requestCode);
                    }
                    else
                    {
                        // we should never hit this, but log it just in case we do
                        Logger.get().v(LOG_TAG, "onActivityResult(): Unhandled result code from Manual Location entry=" + resultCode);
                    }
                }
                else if (resultCode == RESULT_CANCELED)
                {
                    // Cancelling the location entry stops the change and drops any PC or YM
                    // waiting to start after it.
                    app.setPendingSpecialDrivingCondition(null);
                }
            }
            break;
            case REQUEST_CODE_LOG_EDIT_VIEW:
            {
                // Passes along whether the driver accepted (RESULT_OK) the edits shown in the log
                // view.
                app.confirmDriverLogEdits(mDriverLog, resultCode == RESULT_OK);
                break;
            }
            case REQUEST_CODE_LOG_EDIT_PROMPT:
            {
                Logger.get().d(LOG_TAG, "onActivityResult(): Log edits exist was displayed");
                // The edit notice has a single outcome, so the log view always follows it.
                startLogView();
                break;
            }
            case REQUEST_CODE_CANCEL_BIG_DAY:
            {
                // The big-day screen's answer is ignored here, and the flow always continues with
                // the oilfield check.
                checkOilfieldRule();
                break;
            }
        }
    }

    @Override
    protected void processConfirmDialogClickOk()
    {
        super.processConfirmDialogClickOk();
        // mAlertID says which dialog the OK came from. Logout closes this screen and then starts
        // logging out this driver. The early on-duty warning continues with the rule check, using
        // the oilfield location code when the current rule is oilfield.
        switch (mAlertID)
        {
            case ALERT_LOGOUT_NEEDED:
                finish();
                LoginApplication.getInstance().startToLogout(this, mIsPrimaryDriver, false);
                break;
            case ALERT_ON_DUTY_STATUS_CHANGE:
                HOSApplication app = HOSApplication.getInstance();
                if (app.isCurrentRuleOilfield(mIsPrimaryDriver))
                {
                    checkAndChangeRule(REQUEST_OILFIELD_MANUAL_LOCATION);
                }
                else
                {
                    checkAndChangeRule(REQUEST_CODE_MANUAL_LOCATION);
                }
                break;
        }
    }

    private void initialize()
    {
        // Order matters: getEvents picks the driver and builds mTitle before the title bar uses
        // it, and setHOSContent must find the views before show() writes to them.
        getEvents();
        initTitleBar(!mIsTriggeredByDelayActivity, mTitle, null);
        setHOSContent();
        refreshTimer();
        show();
    }

    private void setButtonStateOnDutyListener()
    {
        // When yard move is offered on an ELD vehicle, tapping On Duty only highlights On and
        // reveals the yard move radio group. The real change then comes from mYardMoveListener.
        // Otherwise the tap changes status directly.
        boolean vehicleIsEld = VehicleApplication.getLinkedObc().isEldVehicle();
        if (mIsYardMoveVisible && vehicleIsEld)
        {
            mButtonStateOnDuty.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOnDutySelected = true;
                    mOffDutySelected = false;

                    showSelectedDutyStatus(BTN_OnDuty);
                }
            });
        }
        else
        {
            mButtonStateOnDuty.setOnClickListener(new OnBtnStateClickListener(BTN_OnDuty));
        }
    }

    private void setButtonStateOffDutyListener()
    {
        // Same pattern for Off Duty: with personal conveyance allowed, the tap only highlights Off
        // and reveals the PC group, and mPersonalConveyanceListener makes the change.
        if (mPersonalConveyanceAllowed)
        {
            mButtonStateOffDuty.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOffDutySelected = true;
                    mOnDutySelected = false;

                    showSelectedDutyStatus(BTN_OffDuty);
                }
            });
        }
        else
        {
            mButtonStateOffDuty.setOnClickListener(new OnBtnStateClickListener(BTN_OffDuty));
        }
    }

    private void setButtonStateSleeperBerthListener()
    {
        // Taps do nothing while the sleeper berth menu is disabled, and need a live vehicle
        // connection before the change path starts.
        mButtonStateSleeperBerth.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (HOSApplication.getInstance().IsSleeperBerthMenuEnabled())
                {
                    if (!isConnectedToVehicle())
                    {
                        Toast.makeText(getContext(),
                            getString(R.string.hos_sleeper_berth_must_have_rtlink),
                            Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        dutyStatusSleepChangeManually();
                    }
                }
            }
        });
    }

    private void setButtonStateDriveListener()
    {
        // Drive always goes through OnBtnStateClickListener, which does its own engine and ELD
        // checks.
        mButtonStateDrive.setOnClickListener(new OnBtnStateClickListener(BTN_Drive));
    }

    private void initializeWithConfigurationChanged()
    {
        // Unlike initialize, this skips getEvents and refreshTimer, because the driver choice and
        // the timer survive the configuration change.
        setHOSContent();

        show();
    }

    private void initDataBeforeChangeDutyStatus()
    {
        // Clears the per-attempt flags at the start of each check chain, so answers from an
        // earlier attempt do not skip prompts.
        this.mIsPromptBigResetToDriver = false;
        this.mCheckedChangeRule = false;
    }

    private void setHOSContent()
    {
        mDriverView = (TextView)findViewById(R.id.hos_driver);
        mCoDriverView = (TextView)findViewById(R.id.hos_codriver);
        mVehicleView = (TextView)findViewById(R.id.hos_vehicle);
        mRuleView = (TextView)findViewById(R.id.hos_rule_text_view);
        mDutyStatusView = (TextView)findViewById(R.id.hos_duty_status);
        mDriveTimeLeftView = (TextView)findViewById(R.id.hos_drive_time_left);
        mShortOnDutyTimeLeftView = (TextView)findViewById(R.id.hos_short_on_duty_time_left);
        mConsecutiveTimeOffView = (TextView)findViewById(R.id.hos_consec_time_off);
        mTotalOnDutyTimeView = (TextView)findViewById(R.id.hos_log_total_duty);
        mRecapTomorrowView = (TextView)findViewById(R.id.hos_recap_tomorrow);
        mNextResetPeriodAvailableView = (TextView)findViewById(R.id.hos_next_reset_start_period_available);
        mResetCompleteOnView = (TextView)findViewById(R.id.hos_reset_complete_on);
        mNextResetPeriodAvailableLayout = (LinearLayout)findViewById(R.id.hos_next_reset_layout);
        mResetCompleteOnLayout = (LinearLayout)findViewById(R.id.hos_reset_complete_on_layout);

        mButtonStateOffDuty = (TextView)findViewById(R.id.hos_duty_status_of);
        mButtonStateSleeperBerth = (TextView)findViewById(R.id.hos_duty_status_sl);
        mButtonStateDrive = (TextView)findViewById(R.id.hos_duty_status_dr);
        mButtonStateOnDuty = (TextView)findViewById(R.id.hos_duty_status_on);

        // Only the Drive listener is set here. The others are installed by setupSpecialConditions
        // and again by showDutyStatus on every refresh.
        setButtonStateDriveListener();

        mPersonalConveyanceRadioGroup = (RadioGroup)findViewById(R.id.hos_personal_conveyance_radio_group);
        mOffDutyWithPersonalConveyanceRadioButton = (RadioButton)findViewById(R.id.hos_off_duty_personal_conveyance);
        mYardMoveRadioGroup = (RadioGroup)findViewById(R.id.hos_yard_move_radio_group);
        mOnDutyWithYardMoveRadioButton = (RadioButton)findViewById(R.id.hos_on_duty_with_yard_move);

        setupSpecialConditions();
    }

    private void setupSpecialConditions()
    {
        Driver driver = LoginApplication.getInstance().getDriver();
        boolean vehicleIsEld = VehicleApplication.getLinkedObc().isEldVehicle();
        if (driver != null)
        {
            // PC needs an enabled primary driver. YM also needs an ELD vehicle. Without a driver
            // both stay hidden.
            mPersonalConveyanceAllowed = driver.isPersonalConveyanceEnabled() && (mIsPrimaryDriver);
            mIsYardMoveVisible = mIsPrimaryDriver && driver.isYardMoveEnabled() && vehicleIsEld;
        }
        else
        {
            mPersonalConveyanceAllowed = false;
            mIsYardMoveVisible = false;
        }

        final boolean connectedToVehicle = isConnectedToVehicle();

        mPersonalConveyanceListener = new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Cleared first so an ignored selection leaves no Off highlight override.
                mOffDutySelected = false;
                if ((!isDutyStatusPending() && !mDriverSession.getDutyStatusChanging()) ||
                        (mDriverLog.getCurrentDutyStatus() != DutyStatus.ON))
                {
                    // if there is no duty status pending and the ds changer is idle, or the current duty status
                    // is not On Duty, act on user selection; otherwise, ignore it
                    mOffDutySelected = true;
                    // Choosing "no PC" while PC is active ends PC, which needs the vehicle
                    // connection. With PC inactive it is a plain change to Off Duty.
                    if (checkedId == R.id.hos_off_duty_no_personal_conveyance)
                    {
                        if (isInPersonalConveyance())
                        {
                            if (connectedToVehicle)
                            {
                                setupPrefilledComments(DriverDutyState.PC,
                                        DriverDutyState.OFFDUTY);
                            }
                            else
                            {
                                Toast.makeText(HOSActivity.this,
                                        R.string.hos_end_personal_conveyance_must_have_rtlink,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            setupPrefilledComments(DriverDutyState.ANY_STATUS,
                                    DriverDutyState.OFFDUTY);
                        }
                    }
                    else if(checkedId == R.id.hos_off_duty_personal_conveyance)
                    {
                        // Check if PC is in violation, if so unable to start PC
                        if(HOSApplication.getInstance().isPCInViolation())
                        {
                            String title = getString(R.string.notification_pc_distance_violation_title) + "\n" +
                                    getString(R.string.notification_pc_distance_violation_content);
                            Toast.makeText(HOSActivity.this, title, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Starting PC needs a connection and a running engine. On failure the
                        // radio is moved back to "no PC" without firing this listener again.
                        if (!connectedToVehicle)
                        {
                            Toast.makeText(HOSActivity.this, R.string.hos_begin_personal_conveyance_must_have_rtlink,
                                           Toast.LENGTH_LONG).show();
                            selectPersonalConveyanceRadioOption(R.id.hos_off_duty_no_personal_conveyance);
                        }
                        else if (!isEngineOn())
                        {
                            Toast.makeText(HOSActivity.this, R.string.hos_personal_conveyance_must_be_powered_on,
                                           Toast.LENGTH_LONG).show();
                            selectPersonalConveyanceRadioOption(R.id.hos_off_duty_no_personal_conveyance);
                        }
                        else if (isInYardMove())
                        {
                            // Going from yard move straight to PC: the change path stops YM before
                            // starting PC.
                            setupPrefilledComments(DriverDutyState.YM,
                                    DriverDutyState.PC);
                        }
                        else
                        {
                            setupPrefilledComments(DriverDutyState.ANY_STATUS,
                                    DriverDutyState.PC);
                        }
                    }
                }
                else
                {
                    // We are going to ignore changes in user selection
                    Toast.makeText(HOSActivity.this, R.string.hos_special_driving_condition_wait_for_operation_finish,
                                   Toast.LENGTH_LONG).show();
                }
            }
        };

        mPersonalConveyanceRadioGroup.setOnCheckedChangeListener(mPersonalConveyanceListener);
        setButtonStateOffDutyListener();

        mYardMoveListener = new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Same as the PC listener, but a selection is ignored only while a change is
                // pending and the log shows Off Duty.
                mOnDutySelected = false;
                if ((!isDutyStatusPending() && !mDriverSession.getDutyStatusChanging()) ||
                        (mDriverLog.getCurrentDutyStatus() != DutyStatus.OFF))
                {
                    // if there is no duty status pending and driver session duty status changer is not changing, OR
                    // the current duty status is not Off Duty, then act on user selection; otherwise ignore any input
                    mOnDutySelected = true;
                    if (checkedId == R.id.hos_on_duty_no_yard_move)
                    {
                        // Choosing "no yard move" while YM is active ends YM, which needs a
                        // connection. With YM inactive it is a plain change to On Duty.
                        if (isInYardMove())
                        {
                            if (connectedToVehicle)
                            {
                                setupPrefilledComments(DriverDutyState.YM,
                                        DriverDutyState.ONDUTY);
                            }
                            else
                            {
                                Toast.makeText(HOSActivity.this,
                                        R.string.hos_end_yard_move_must_have_rtlink,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            setupPrefilledComments(DriverDutyState.ANY_STATUS,
                                    DriverDutyState.ONDUTY);
                        }
                    }
                    else if (checkedId == R.id.hos_on_duty_with_yard_move)
                    {
                        if (!connectedToVehicle)
                        {
                            Toast.makeText(HOSActivity.this, R.string.hos_begin_yard_move_must_have_rtlink,
                                           Toast.LENGTH_LONG).show();
                        }
                        else if (!isEngineOn())
                        {
                            Toast.makeText(HOSActivity.this, R.string.hos_yard_move_must_be_powered_on,
                                           Toast.LENGTH_LONG).show();
                            selectYardMoveRadioOption(R.id.hos_on_duty_no_yard_move);
                        }
                        else if (isInPersonalConveyance())
                        {
                            setupPrefilledComments(DriverDutyState.PC,
                                    DriverDutyState.YM);
                        }
                        else if(mHosModule.isYmgfEnabled() && mHosModule.getRestrictYardMoveToGeofence()
                                && !GeoFenceHandler.getInstance().isInGeoFenceSiteActive())
                        {
                            Toast.makeText(HOSActivity.this, R.string.hos_yard_move_restricted_to_geofences,
                                    Toast.LENGTH_LONG).show();
                            selectYardMoveRadioOption(R.id.hos_on_duty_no_yard_move);
                        }
                        else
                        {
                            setupPrefilledComments(DriverDutyState.ANY_STATUS,
                                    DriverDutyState.YM);
                        }
                    }
                }
                else
                {
                    // We are going to ignore changes in user selection
                    Toast.makeText(HOSActivity.this, R.string.hos_special_driving_condition_wait_for_operation_finish,
                                   Toast.LENGTH_LONG).show();
                }
            }
        };

        mYardMoveRadioGroup.setOnCheckedChangeListener(mYardMoveListener);
        setButtonStateOnDutyListener();
    }

    private void refreshTimer()
    {
        // A new activity instance starts with a null handler. The else branch re-points an
        // existing handler at this instance.
        if (mHandler == null)
        {
            mHandler = new RefreshHandler(this);
        }
        else
        {
            mHandler.setTarget(this);
        }
        mProcessor = HOSProcessor.getInstance();
        RefreshTimerTask timerTask = new RefreshTimerTask();
        mRefreshTimer = new Timer();

        // Each call creates a new Timer. The first tick comes after 2000 ms, then one every 3000
        // ms, until stopBackgroundProcesses cancels it.
        mRefreshTimer.schedule(timerTask, 2000, REFRESH_PERIOD * 1000);
    }

    private void getEvents()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Without extras mDriverSelect stays 0, so the primary driver is shown.
            mDriverSelect = extras.getInt("hos_driver_select");
            mPaperLogMode = extras.getBoolean("paper_log_mode", false);
            mIsTriggeredByDelayActivity = extras.getBoolean(INTENT_KEY_TRIGGER_ACTIVITY, false);
        }

        // Reset title for HOS activity.
        mTitle = "";
        // Any value other than 0 or 20 leaves mTitle empty and mIsPrimaryDriver at its default
        // true, with mDriverLog unchanged.
        if (mDriverSelect == 0)
        {
            mIsPrimaryDriver = true;
            mDriverLog = mDriverLogManager.getDriverLog();
            mTitle = getString(R.string.hos_duty_status_change_name, getString(R.string.hos_title_driver));
        }
        else if (mDriverSelect == 20)
        {
            mIsPrimaryDriver = false;
            mDriverLog = mDriverLogManager.getCoDriverLog();
            mTitle = getString(R.string.hos_duty_status_change_name, getString(R.string.hos_title_co_driver));
        }
    }

    // HOS, show driver, vehicle, rule
    private void show()
    {
        // Reloads the log, session and last results before any view is drawn, so each timer tick
        // shows current data.
        getEventSession();

        // Closes the screen while the vehicle moves with the primary driver active. finish does
        // not return early, so the rest of this call still runs.
        if (VehicleApplication.getInstance().isInMotion() && LoginApplication.getInstance().isPrimaryDriverActive())
        {
            finish();
        }
        showTitle();
        showDriver();
        showCoDriver();
        showVehicle();
        showRule();
        showDutyStatus();
        showPersonalConveyance();
        showYardMove();
        showHOSRuleResults();
    }

    private void getEventSession()
    {
        boolean isPrimary =  (mDriverSelect == 0);
        mDriverLog = mDriverLogManager.getDriverLog(isPrimary);
        LoginApplication loginApp = LoginApplication.getInstance();
        mDriverSession = loginApp.getDriverSession(isPrimary);
        mHOSRulesResults =  mDriverSession.getLastHOSResults();
    }

    private void showTitle()
    {
        String title;
        // When the session's selected status differs from the log's current status, a change is
        // still pending, and the title shows "please wait".
        if (mDriverSession.getSelectedDutyStatus() == mDriverLog.getCurrentDutyStatus())
        {
            title = mTitle;
        }
        else
        {
            title = getString(R.string.hos_driver_name_please_wait);
        }

        // For a trip-app launch from the delay screen, the first refresh that shows "please wait"
        // arms auto-finish. A later refresh where the two statuses match then closes the screen.
        // If the first refresh already matches, nothing is armed and the screen stays open.
        if (Config.getInstance().getSettingModule().isTripAppEnabled() && mIsTriggeredByDelayActivity)
        {
            // Finish the HOS activity once the pending duty status change has completed.
            if (mDriverSession.getSelectedDutyStatus() == mDriverLog.getCurrentDutyStatus() && mAutoFinishHOSActivity)
            {

                finish();
            }

            // While the title shows "please wait", mark the HOS activity to finish automatically on a later refresh
            if (title.equalsIgnoreCase(getString(R.string.hos_driver_name_please_wait)))
            {
                mAutoFinishHOSActivity = true;
            }
        }

        updateTitleName(title);
    }

    private void showDriver()
    {
        mDriverView.setText(LoginApplication.getInstance().getDriverName());
    }

    private void showCoDriver()
    {
        // Falls back to a placeholder string when no co-driver name is set.
        String coDriverValue = StringUtils.isEmpty(LoginApplication.getInstance().getCoDriverName()) ? getString(R.string.hos_co_driver_value_txt) :
            LoginApplication.getInstance().getCoDriverName();
        mCoDriverView.setText(coDriverValue);
    }

    private void showVehicle()
    {
        // Without relay communication, or when the linked vehicle has no name, a placeholder is
        // shown instead of the vehicle name.
        if (IgnitionGlobals.allowCommunicateWithRelay())
        {
            String obcDeviceAssociationName = StringUtils.isEmpty(VehicleApplication.getLinkedObc().getVehicleName()) ? getString(R.string.hos_driver_value_txt) :
                GraphicLogUtils.getLinkedVehicleName();
            mVehicleView.setText(obcDeviceAssociationName);
        }
        else
        {
            mVehicleView.setText(getString(R.string.hos_driver_value_txt));
        }
    }

    private void showRule()
    {
        HOSApplication app = HOSApplication.getInstance();
        IHosRule rule = null;
        if (mIsPrimaryDriver)
        {
            rule = app.getDriverHosRule();
        }
        else
        {
            rule = app.getCoDriverHosRule();
        }

        // With no rule, the previous text stays in the view.
        if (rule != null)
        {
            mRuleView.setText(rule.getRuleAbbreviation());
        }
    }

    private void showDutyStatus()
    {
        // Listeners are reinstalled on every refresh, which undoes the blocking listeners from
        // showPersonalConveyance and showYardMove. show() calls those two afterwards, so they
        // re-apply their blocks while PC or YM is active.
        showSelectedDutyStatus(mDriverSession.getSelectedDutyStatus());
        setButtonStateSleeperBerthListener();
        setButtonStateOnDutyListener();
        setButtonStateOffDutyListener();
        setButtonStateDriveListener();
    }

    private void showPersonalConveyance()
    {
        // While PC is active, the On, Sleeper and Drive buttons look disabled and show a toast
        // instead of changing status. Off stays usable so PC can be ended from its radio group.
        if (isInPersonalConveyance())
        {
            OnClickListener listener = new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Toast.makeText(getContext(),
                            getString(R.string.hos_status_disabled_to_on_or_sb_while_pc_in_canada),
                            Toast.LENGTH_SHORT).show();
                }
            };

            mButtonStateOnDuty.setBackgroundResource(R.drawable.hos_on_disable_btn);
            mButtonStateOnDuty.setOnClickListener(listener);

            if (isSbButtonEnabled())
            {
                mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_disable_btn);
                mButtonStateSleeperBerth.setOnClickListener(listener);
            }

            if (isManualDriveEnabled())
            {
                mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_disable_btn);
                mButtonStateDrive.setOnClickListener(listener);
            }
        }
    }

    private void showYardMove()
    {
        // While YM is active, the Off, Sleeper and Drive buttons are blocked the same way. On
        // stays usable so YM can be ended.
        if (isInYardMove())
        {
            OnClickListener listener = new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Toast.makeText(getContext(),
                            getString(R.string.hos_status_disabled_to_of_or_sb_while_ym_in_canada),
                            Toast.LENGTH_SHORT).show();
                }
            };

            mButtonStateOffDuty.setBackgroundResource(R.drawable.hos_off_disable_btn);
            mButtonStateOffDuty.setOnClickListener(listener);

            if (isSbButtonEnabled())
            {
                mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_disable_btn);
                mButtonStateSleeperBerth.setOnClickListener(listener);
            }

            if (isManualDriveEnabled())
            {
                mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_disable_btn);
                mButtonStateDrive.setOnClickListener(listener);
            }
        }
    }

    // Selected duty status
    private void dutyStatusSleepChangeManually()
    {
        if (isSbButtonEnabled())
        {
            // Sleeper needs the vehicle to be associated with the driver. Otherwise an
            // informational dialog with empty button captions is shown, and request code -1 asks
            // for no result.
            if (VehicleApplication.getLinkedObc().isAssociatedToDriver())
            {
                if (HOSApplication.canChangeToSB(mDriverSession))
                {
                    new OnBtnStateClickListener(BTN_Sleeper).onClick(null);
                }
            }
            else
            {
                String title = mTitle;
                String msg = getString(R.string.hos_status_change_warning_sb_must_perform_per_inspection);
                startConfirmActivityCanGoBack(true,
                                              title,
                                              null,
                                              true,
                                              msg,
                                              "",
                                              "",
                                              false,
                                              -1);
            }
        }
        else if (HOSApplication.canChangeToSB(mDriverSession))
        {
            // Only show if the current duty status is driving
            if (mDriverSession.getSelectedDutyStatus() == DutyStatus.DR)
            {
                Toast.makeText(HOSActivity.this,
                        getString(R.string.hos_status_disabled_to_sb_from_d),
                        Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Reached when sleeper is not allowed at all for this session.
            Toast.makeText(this,
                getString(R.string.hos_status_disabled_linked_vehicle_has_no_berth),
                Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isSbButtonEnabled()
    {
        // Disabled while the selected status already equals the sleeper index, so a second tap
        // cannot start a change to the same status.
        if (mDriverSession.getSelectedDutyStatus() == BTN_Sleeper)
        {
            return false;
        }

        return HOSApplication.canChangeToSB(mDriverSession);
    }

    private void showHOSRuleResults()
    {
        if (mHOSRulesResults == null)
        {
            // Nothing is drawn until results exist, so the views keep their layout defaults.
            return;
        }

        int driveSecondsLeft = mHOSRulesResults.getDriveSecondsLeft();
        int shortOnDutySecondsLeft = mHOSRulesResults.getEffectiveShortOnDutySecondsLeft();
        int totalLongOnDutySeconds = mHOSRulesResults.getTotalLongOnDutySeconds();
        int longOnDutySecondsLeft = mHOSRulesResults.getTotalLongOnDutySecondsLeft();
        int timeSinceConsecreateTimeOff = mHOSRulesResults.getConsecSecondsOff();

        boolean isDisplayNegativeTimeEnabled = mHosModule.isNegativeHosTimersEnabled();

        // Each remaining time is capped by the tighter limits. For example, drive 18000 s, short
        // on-duty 7200 s and long on-duty 36000 s show drive as 7200 s. Short on-duty is capped by
        // long on-duty the same way.
        driveSecondsLeft = Math.min(driveSecondsLeft, shortOnDutySecondsLeft);
        driveSecondsLeft = Math.min(driveSecondsLeft, longOnDutySecondsLeft);

        shortOnDutySecondsLeft = Math.min(shortOnDutySecondsLeft, longOnDutySecondsLeft);

        LoginApplication app = LoginApplication.getInstance();
        DriverSession driverSession = app.getDriverSession(mIsPrimaryDriver);
        int driverDutyStatus = driverSession.getSelectedDutyStatus();

        // driver drive remaining / shift remaining
        final int warningBoundary = 3600;
        if (driveSecondsLeft <= warningBoundary)
        {
            if (driverDutyStatus != DutyStatus.DR)
            {
                TextViewCompat.setTextAppearance(mDriveTimeLeftView, R.style.Dorderix_Hos_DutyStatus_Warning_Value);
            }
            else
            {
                TextViewCompat.setTextAppearance(mDriveTimeLeftView, R.style.Dorderix_Hos_DutyStatus_Violation_Value);
            }
        }
        else
        {
            TextViewCompat.setTextAppearance(mDriveTimeLeftView, R.style.Dorderix_Hos_DutyStatus_Value);
        }

        // The negative-timers setting picks the formatter; otherwise the truncated formatter is
        // used.
        String value = isDisplayNegativeTimeEnabled ? StringUtils.secondsToNegativeMinutesPretty(driveSecondsLeft) :
                                                      StringUtils.secondsToTruncatedMinutesPretty(driveSecondsLeft);
        mDriveTimeLeftView.setText(value);

        if (shortOnDutySecondsLeft <= warningBoundary)
        {
            if (driverDutyStatus != DutyStatus.DR)
            {
                TextViewCompat.setTextAppearance(mShortOnDutyTimeLeftView, R.style.Dorderix_Hos_DutyStatus_Warning_Value);
            }
            else
            {
                TextViewCompat.setTextAppearance(mShortOnDutyTimeLeftView, R.style.Dorderix_Hos_DutyStatus_Violation_Value);
            }
        }
        else
        {
            TextViewCompat.setTextAppearance(mShortOnDutyTimeLeftView, R.style.Dorderix_Hos_DutyStatus_Value);
        }

        value = isDisplayNegativeTimeEnabled ? StringUtils.secondsToNegativeMinutesPretty(shortOnDutySecondsLeft) :
                                               StringUtils.secondsToTruncatedMinutesPretty(shortOnDutySecondsLeft);
        mShortOnDutyTimeLeftView.setText(value);

        IHosRule hosRule = mHOSRulesResults.getHosRules();
        long maxOffSeconds = hosRule.getLongOnDutyTimeFrameSeconds();
        // Consecutive time off is capped at the rule's long on-duty time frame. For example, a
        // frame of 691200 s with 700000 s off shows 691200 s.
        if (timeSinceConsecreateTimeOff > maxOffSeconds)
        {
            timeSinceConsecreateTimeOff = (int)maxOffSeconds;
        }

        value = isDisplayNegativeTimeEnabled ? StringUtils.secondsToNegativeMinutesPretty(timeSinceConsecreateTimeOff) :
                                               StringUtils.secondsToTruncatedMinutesPretty(timeSinceConsecreateTimeOff);
        mConsecutiveTimeOffView.setText(value);

        int maxTotalOnDutyHourseconds = hosRule.getMaxTotalLongOnDutySeconds();
        // Totals above the rule's maximum use the violation style; equal or lower totals use the
        // normal style.
        if (totalLongOnDutySeconds > maxTotalOnDutyHourseconds)
        {
            TextViewCompat.setTextAppearance(mTotalOnDutyTimeView, R.style.Dorderix_Hos_DutyStatus_Violation_Value);
        }
        else
        {
            TextViewCompat.setTextAppearance(mTotalOnDutyTimeView, R.style.Dorderix_Hos_DutyStatus_Value);
        }
        mTotalOnDutyTimeView.setText(StringUtils.secondsToTruncatedMinutesPretty(totalLongOnDutySeconds));

        String recapTomorrowStr = getRecapTomorrowText(mDriverLog, mHOSRulesResults);
        mRecapTomorrowView.setText(recapTomorrowStr);

        HOSApplication hosApplication = HOSApplication.getInstance();

        // Reset rows appear only during a break segment under a non-Canadian rule that has a big
        // reset; otherwise both rows are hidden.
        if (mHOSRulesResults != null && DutyStatus.isBreak(mHOSRulesResults.getSegmentDutyStatus())
                && !hosRule.isCanadianRule() && (hosRule.getBigReset() > 0))
        {
            mResetCompleteOnLayout.setVisibility(View.VISIBLE);
            // Rules whose abbreviation contains "Dec 2014" show only the "reset complete on" row.
            if (hosRule.getRuleAbbreviation().contains("Dec 2014"))
            {
                mNextResetPeriodAvailableLayout.setVisibility(View.GONE);
            }
            else
            {
                mNextResetPeriodAvailableLayout.setVisibility(View.VISIBLE);
            }

            DTDateTime nextProjectedResetTime =
                hosApplication.calculateNextAvailableResetTime(mDriverLog, mHOSRulesResults);

            String nextProjectedResetTimeGet;
            // A null projection shows the "as soon as possible" text; otherwise the time is shown
            // in local time.
            nextProjectedResetTimeGet =
                    (nextProjectedResetTime != null) ?
                            DTUtils.toLocal(nextProjectedResetTime).toString("MM/dd/yyyy hh:mm ap")
                            :  getString(R.string.hos_next_reset_period_available_asap);
            mNextResetPeriodAvailableView.setText(nextProjectedResetTimeGet);

            DTDateTime projectedResetCompleteOn =
                hosApplication.calculateResetCompleteOn(mHOSRulesResults, nextProjectedResetTime);

            String projectedResetCompleteOnGet;
            // A null completion time shows the "invalid" text.
            projectedResetCompleteOnGet =
                   (projectedResetCompleteOn != null) ?
                       DTUtils.toLocal(projectedResetCompleteOn).toString("MM/dd/yyyy hh:mm ap") :
                       getString(R.string.hos_reset_complete_on_invalid);
            mResetCompleteOnView.setText(projectedResetCompleteOnGet);

            // If the next reset is in the future, hide the reset complete on row
            if (nextProjectedResetTime != null && nextProjectedResetTime.isGreater(DTDateTime.now()))
            {
                mResetCompleteOnLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            mNextResetPeriodAvailableLayout.setVisibility(View.GONE);
            mResetCompleteOnLayout.setVisibility(View.GONE);
        }

        // Applied after formatting, so an exempt rule shows N/A in all four views while keeping
        // the styles set above.
        if (hosRule.isExemptRule())
        {
            // show 'N/A' values for them all if the rule is exempt
            String naText = getString(R.string.na);
            mDriveTimeLeftView.setText(naText);
            mShortOnDutyTimeLeftView.setText(naText);
            mConsecutiveTimeOffView.setText(naText);
            mTotalOnDutyTimeView.setText(naText);
        }
    }

    private String getRecapTomorrowText(IDriverLog driverLog, HOSRulesResults hosRulesResults)
    {
        // Shown when no results or log exist, or when the calculation returns -1.
        String recapTomorrow = "--:--";

        if ((hosRulesResults != null) && (driverLog != null))
        {
            HOSApplication hosApplication = HOSApplication.getInstance();
            long recapTomorrowDuration = hosApplication.calculateRecapTomorrow(driverLog, hosRulesResults);
            if (recapTomorrowDuration != -1L)
            {
                recapTomorrow = StringUtils.secondsToTruncatedMinutesPretty(recapTomorrowDuration);
            }
        }

        return recapTomorrow;
    }

    private String getDutyStatusLabel(int dutyStatus)
    {
        String png;
        switch (dutyStatus)
        {
            case BTN_Sleeper:
                png = getString(R.string.hos_duty_status_sl);
                break;
            case BTN_Drive:
                png = getString(R.string.hos_duty_status_dr);
                break;
            case BTN_OnDuty:
                png = getString(R.string.hos_duty_status_on);
                break;
            case BTN_OffDuty:
            // Unknown values fall back to the Off Duty label.
            default:
                png = getString(R.string.hos_duty_status_of);
                break;
        }
        return png;
    }

    // during duty status change state
    private void showSelectedDutyStatus(int dutyStatus)
    {
        // The label uses the value as passed. The highlight below can be overridden by the PC or
        // YM radio selection flags.
        mDutyStatusView.setText(getDutyStatusLabel(dutyStatus));

        if(mOffDutySelected)
        {
            dutyStatus = BTN_OffDuty;
        }
        else if(mOnDutySelected)
        {
            dutyStatus = BTN_OnDuty;
        }

        // Runs before the button backgrounds, with the overridden value, so the PC or YM group
        // matches the highlighted button.
        updateSpecialDrivingConditionsUI(dutyStatus);

        switch (dutyStatus)
        {
            // Each case highlights the selected button and resets the others. Drive looks enabled
            // only with manual drive allowed and the engine on, and Sleeper follows
            // isSbButtonEnabled.
            case BTN_OffDuty:
                mButtonStateOffDuty.setBackgroundResource(R.drawable.hos_off_over_btn);
                mButtonStateOnDuty.setBackgroundResource(R.drawable.hos_on_btn);

                if (this.isSbButtonEnabled())
                {
                    mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_btn);
                }
                else
                {
                    mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_disable_btn);
                }

                if (isManualDriveEnabled() && isEngineOn())
                {
                    mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_btn);
                }
                else
                {
                    mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_disable_btn);
                }

                break;
            case BTN_Sleeper:
                mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_over_btn);

                mButtonStateOffDuty.setBackgroundResource(R.drawable.hos_off_btn);
                mButtonStateOnDuty.setBackgroundResource(R.drawable.hos_on_btn);

                if (isManualDriveEnabled() && isEngineOn())
                {
                    mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_btn);
                }
                else
                {
                    mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_disable_btn);
                }

                break;
            case BTN_Drive:
                mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_over_btn);

                mButtonStateOffDuty.setBackgroundResource(R.drawable.hos_off_btn);
                mButtonStateOnDuty.setBackgroundResource(R.drawable.hos_on_btn);

                if (isSbButtonEnabled())
                {
                    mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_btn);
                }
                else
                {
                    mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_disable_btn);
                }

                break;
            case BTN_OnDuty:
                mButtonStateOnDuty.setBackgroundResource(R.drawable.hos_on_over_btn);

                mButtonStateOffDuty.setBackgroundResource(R.drawable.hos_off_btn);

                if (isSbButtonEnabled())
                {
                    mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_btn);
                }
                else
                {
                    mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_disable_btn);
                }

                if (isManualDriveEnabled() && isEngineOn())
                {
                    mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_btn);
                }
                else
                {
                    mButtonStateDrive.setBackgroundResource(R.drawable.hos_d_disable_btn);
                }

                break;
        }

        // With the sleeper berth menu disabled, Sleeper is greyed out unless it is the selected
        // status.
        if (dutyStatus != BTN_Sleeper && !HOSApplication.getInstance().IsSleeperBerthMenuEnabled())
        {
            mButtonStateSleeperBerth.setBackgroundResource(R.drawable.hos_sb_disable_btn);
        }
    }

    private void manuallySelectDutyStatus(int dutyStatus, DTDateTime changeDutyStatusTime)
    {
        HOSApplication hosApplication = HOSApplication.getInstance();
        boolean locked = false;
        try
        {
            // Shares the lock with other duty-status changers. If the lock is not obtained within
            // TRYLOCK_TIMEOUT, nothing is changed and no message is shown; only an interrupt shows
            // a toast.
            locked = hosApplication.getDutyStatusChangeLock().tryLock(TRYLOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (locked)
            {
                Logger.get().v(LOG_TAG, String.format("manuallySelectDutyStatus(): begin - dutyStatus=%1$s, changeDutyStatusTime=%2$s",
                    DutyStatus.getSymbol(dutyStatus), changeDutyStatusTime.toUniversalString()));
                mProcessor.clearPromptDriverForDutyStatus();
                // After the processor records the selection, comparing the log's current status
                // with the session's selected status tells whether the change took effect at once
                // or is pending.
                mProcessor.selectDutyStatus(dutyStatus, changeDutyStatusTime, false, mIsPrimaryDriver);

                int currentDutyStatus = mDriverLog.getCurrentDutyStatus();
                if (currentDutyStatus != mDriverSession.getSelectedDutyStatus())
                {
                    // a duty status change is pending, logout is disabled until it completes
                    mDriverSession.setDutyStatusChanging(true);
                    mDutyStatusChangeRequested = true;
                    Logger.get().d(LOG_TAG, "manuallySelectDutyStatus(): disable logout");
                }
                else
                {
                    mDriverSession.setDutyStatusChanging(false);
                    mDutyStatusChangeRequested = false;
                    processQuickSwitchSpecialDrivingCondition(false);
                    Logger.get().d(LOG_TAG, "manuallySelectDutyStatus(): enable logout");
                }

                showSelectedDutyStatus(dutyStatus);

                // Leaving driving, or an active status correction monitor, starts the stop worker,
                // but only when the linked device has an id.
                if ((mOldDutyStatus == DutyStatus.DR || StatusCorrectionMonitor.getInstance().isMonitorActive())
                    && StringUtils.hasContent(VehicleApplication.getLinkedObc().getObcDeviceId()))
                {
                    new ManualDutyStatusStopObcWorker(null).execute();
                }

                // If the log still shows driving, the driver is warned. The processor is asked for
                // the manual change, or a waiting PC or YM is started instead.
                if (currentDutyStatus == DutyStatus.DR)
                {
                    ToastCompat.makeText(getApplicationContext(),
                        getString(R.string.hos_status_change_warning_content),
                        Toast.LENGTH_SHORT).show();
                    if (HOSApplication.getInstance().getPendingSpecialDrivingCondition() == null)
                    {
                        mProcessor.manualDutyStatusChange(dutyStatus);
                    }
                    else
                    {
                        processQuickSwitchSpecialDrivingCondition(true);
                    }
                }

                // The first On Duty of a day opens the certification screen. Its result then
                // finishes this activity with RESULT_OK.
                if (mNewDutyStatus == DutyStatus.ON
                    && HOSApplication.getInstance().isFirstDutyStatusOfDay(mIsPrimaryDriver, changeDutyStatusTime, mNewDutyStatus))
                {
                    Intent intent = new Intent(this, CertifyPreviousDayLogsActivity.class);
                    intent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", mIsPrimaryDriver);
                    startActivityForResult(intent, REQUEST_CODE_CERTIFY_LOGS);
                }
            }
        }
        catch (InterruptedException e)
        {
            Toast.makeText(this, getString(R.string.hos_unable_to_perform_dt_change), Toast.LENGTH_LONG).show();
            Logger.get().e(LOG_TAG, "manuallySelectDutyStatus(): InterruptedException " + e);
        }
        finally
        {
            // Released only when acquired, so a timed-out tryLock never releases a lock held by
            // someone else.
            if (locked)
            {
                hosApplication.releaseDutyStatusChangeLock();
            }
        }
    }

    private void terminateOilfieldWait(IDriverLog log)
    {
        HOSRulesResults segmentHosRuleResult = mHOSRulesResults;
        HOSRulesResults hosRuleResult = mDriverSession.getLastHOSResults();
        // Acts only while the latest results have the oilfield wait on. The new status is selected
        // at the current time.
        if (segmentHosRuleResult != null && hosRuleResult != null && hosRuleResult.isOilfieldWaitOn())
        {
            mDriverSession.setSelectedDutyStatus(mNewDutyStatus, DTDateTime.now(), false);

            // The oilfield end remark is only created when not changing to driving
            if (mNewDutyStatus != DutyStatus.DR)
            {
                // The end remark passes 1 where processOilfieldExceptionDS passes 0 for the begin
                // remark.
                mDriverLogUtils.createOilfieldDriverLogEntry(log,
                    DutyStatus.ON,
                    1,
                    null);

                Logger.get().d(LOG_TAG, "terminateOilfieldWait(): oilfield end remark created");
                // Recalculate the HOS immediately after creating the oilfield remark
                HOSProcessor.getInstance().recalculateHosAsap();
            }
        }
    }

    private boolean isBigDayInAffectOilField()
    {
        // Assumes mHOSRulesResults is not null; the only caller, checkOilfieldDSChange, is reached
        // after results were loaded.
        return mHOSRulesResults.isBigDayAffectOilfield();
    }

    /**
     * HOSCalc callbacks from the calculator built in calculateHOSRuleResults. Only
     * onNewBigResetEvent acts; the others are empty.
     */
    @Override
    public void onBigResetsEvent(com.pelrarel.ignition.application.hos.rule.HOSCalc calc, ArrayList<DTDateTime> times)
    {
    }

    @Override
    public void onCanadianDeferralViolation(com.pelrarel.ignition.application.hos.rule.HOSCalc calc, DTDateTime timestamp, int violationType)
    {
    }

    @Override
    public void onShiftResetEvent(com.pelrarel.ignition.application.hos.rule.HOSCalc calc, DTDateTime resetToDate)
    {
    }

    @Override
    public void onNewBigResetEvent(com.pelrarel.ignition.application.hos.rule.HOSCalc calc, DTDateTime time)
    {
        // Fires during calculateHOSRuleResults. With auto selection on, the remark is written at
        // once. Otherwise only the first time is kept, for checkDutyStatusChange or
        // checkMissedBigResetRemark to ask about. In both cases a new active start of day is
        // checked.
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        if (null != driverLog)
        {
            HOSModule hosModule = Config.getInstance().getHosModule(driverLog.getDriverId());

            // Automatically add the big reset remark when auto selection is configured
            if(hosModule.getAutoBigResetSelection())
            {
                final String detail = "";
                mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, time, 4, detail);
            }
            else
            {
                if (driverSession.getManualBigResetTime() == null)
                {
                    driverSession.setManualBigResetTime(time);
                }
            }

            HOSApplication.getInstance().detectNewActiveStartOfDay(driverSession);
        }
    }

    @Override
    public void refreshCurrentScreen()
    {
        // Lets the calculator's listener contract redraw this screen through the same show() the
        // timer uses.
        show();
    }

    private void manuallyChangeDutyStatus(int dutyStatus)
    {
        // The old status comes from the session's selected status, not the log. Asking for the
        // same status does nothing, and no completion broadcast is sent from here.
        int oldDutyStatus = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getSelectedDutyStatus();
        mNewDutyStatus = dutyStatus;
        mOldDutyStatus = oldDutyStatus;
        if(mNewDutyStatus == mOldDutyStatus)
        {
            return;
        }
        // In paper log mode a location comes first, from mobile GPS or manual entry. With valid
        // GPS the flow stores the location and goes on to checkDutyStatusChange().
        if(mPaperLogMode)
        {
            // In Paper Log mode, Duty status changed should have location.
            MobileGPSRequestManager mobileGpsRequestManager = MobileGPSRequestManager.getInstance();
            // With a valid mobile GPS fix the location is stored for the event. Otherwise the
            // driver is asked, and REQUEST_CODE_ENTER_LOCATION writes a remark and comes back here
            // through checkDutyStatusChange.
            if (mobileGpsRequestManager.isGpsLocationValid(DTDateTime.now()))
            {
                HOSApplication.setManualDutyStatusEventMobileGpsLocation(mobileGpsRequestManager.getCachedGpsLocation());
                checkDutyStatusChange();
            }
            else
            {
                promptManualLocation(REQUEST_CODE_ENTER_LOCATION);
            }
        }
        else
        {
            checkDutyStatusChange();
        }
    }

    private void checkDutyStatusChange()
    {
        // Only the first matching branch runs. Each branch either opens a screen or dialog that
        // resumes the chain, or calls the next check directly.
        initDataBeforeChangeDutyStatus();
        // if a big reset needs to be displayed to the driver
        if(mDriverSession.getValidManualBigResetTime() != null)
        {
            mIsPromptBigResetToDriver = true;
            String title = getString(R.string.hos_manual_big_reset_selection_title);
            String msg = getString(R.string.hos_manual_big_reset_selection_msg);
            String okCaption = getString(R.string.btn_yes);
            String cancelCaption = getString(R.string.btn_no);
            startConfirmActivityCannotGoBack(true, title, null, false, msg, okCaption, cancelCaption, REQUEST_CODE_MANUAL_BIG_RESET_SELECTION);
        }
        else if (!mIsPrimaryDriver && mNewDutyStatus != DutyStatus.SB && mOldDutyStatus == DutyStatus.SB)
        {
            // A co-driver leaving sleeper too soon is asked to confirm, when moving-vehicle off
            // duty is allowed. For example, a 7200 s minimum with a 3600 s segment prompts, and
            // the message shows 7200 / 3600 = 2 hours.
            if (mHOSRulesResults.getSegmentSeconds() < mHOSRulesResults.getHosRules().getSbMinSleeperInMovingVehicleSeconds() &&
                mHOSRulesResults.getHosRules().getMaxOffDutyInMovingVehicleSeconds() > 0)
            {
                // Sleeper berth exit too early.
                String title = getString(R.string.hos_co_driver_sleeper_berth_exit_too_early_title);
                String msg = getString(R.string.hos_co_driver_sleeper_berth_exit_too_early_msg,
                    mHOSRulesResults.getHosRules().getSbMinSleeperInMovingVehicleSeconds() / 3600);
                String okCaption = getString(R.string.btn_yes);
                String cancelCaption = getString(R.string.btn_no);
                startConfirmActivityCannotGoBack(true,
                        title,
                        null,
                        false,
                        msg,
                        okCaption,
                        cancelCaption,
                        REQUEST_CODE_SLEEPER_BERTH_EXIT_TOO_EARLY);
            }
            else
            {
                // check if logout is required before checking whether user is on duty too early
                if (!detectLogoutRequired())
                {
                    detectOnDutyTooEarly();
                }
                else
                {
                    checkOilfieldRule();
                }
            }
        }
        // changing to On Duty or Driving from a status other than Driving
        else if ((mNewDutyStatus == DutyStatus.ON || mNewDutyStatus == DutyStatus.DR) && mOldDutyStatus != DutyStatus.DR)
        {
            // When the logout dialog is shown here, the chain waits for its answer in
            // processConfirmDialogClickOk.
            if (!detectLogoutRequired())
            {
                detectOnDutyTooEarly();
            }
        }
        else if (DutyStatus.isWork(mOldDutyStatus) && DutyStatus.isBreak(mNewDutyStatus))
        {
            // Going from work to a break may first ask about cancelling the big day. That screen's
            // result always continues with checkOilfieldRule.
            HOSApplication hosApplication = HOSApplication.getInstance();
            // Before prompting for oilfield, check the current day big day cancel condition.
            if (hosApplication.needPromptToCancelBigDay())
            {
                Intent i = new Intent(this, WorkExtensionActivity.class);
                i.putExtra("KEY_CANCEL_BIG_DAY_FLAG", true);
                startActivityForResult(i, REQUEST_CODE_CANCEL_BIG_DAY);
            }
            else
            {
                checkOilfieldRule();
            }
        }
        else
        {
            checkOilfieldRule();
        }
    }

    private void checkOilfieldDSChange()
    {
        // Reset before any answer, so a skipped question counts as no exemption.
        mUsingOilfieldExemption = false;
        // The exemption is offered only for a work-to-break change when the big day does not
        // affect the oilfield rule. Other changes continue with the oilfield location code.
        if(!isBigDayInAffectOilField() && DutyStatus.isBreak(mNewDutyStatus) && DutyStatus.isWork(mOldDutyStatus) )
        {
            String title = getString(R.string.hos_oilfield_exemption_title);
            String msg = getString(R.string.hos_oilfield_exemption_msg);
            String okCaption = getString(R.string.btn_yes);
            String cancelCaption = getString(R.string.btn_no);
            startConfirmActivityCannotGoBack(true, title, null, false, msg, okCaption, cancelCaption, REQUEST_CODE_OILFIELD_EXEMPTION);
        }
        else
        {
            checkAndChangeRule(REQUEST_OILFIELD_MANUAL_LOCATION);
        }
    }

    private void checkOilfieldRule()
    {
        // Oilfield rules go through the exemption check; other rules go straight to the
        // rule-change step with the normal location code.
        if (HOSApplication.getInstance().isCurrentRuleOilfield(mIsPrimaryDriver))
        {
            checkOilfieldDSChange();
        }
        else
        {
            checkAndChangeRule(REQUEST_CODE_MANUAL_LOCATION);
        }
    }

    /**
     * Prompts for a manual location if no valid location is available.
     * @return true if a valid location is available, false if the driver was prompted for a manual location.
     */
    private boolean checkValidGPSLocation(int requestCodeCheckLocation)
    {
        boolean result = true;

        // A change to driving never needs a location and always returns true.
        if (mNewDutyStatus != DutyStatus.DR)
        {
            boolean isNeedManualLocation = false;
            // A manual location is needed only when there is no valid geo location, no valid
            // mobile GPS fix, and the odometer is not within 5 of the last AVL record with valid
            // GPS. A valid mobile fix is stored for the event.
            if (IgnitionGlobals.getValidGeoLocation() == null)
            {
                // Check mobile GPS in case we can't get AVL location data
                MobileGPSRequestManager mobileGpsRequestManager = MobileGPSRequestManager.getInstance();
                if (mobileGpsRequestManager.isGpsLocationValid(DTDateTime.now()))
                {
                    HOSApplication.setManualDutyStatusEventMobileGpsLocation(mobileGpsRequestManager.getCachedGpsLocation());
                }
                else
                {
                    AvlData lastAvlData = IgnitionGlobals.getValidatedAvl();
                    AvlData lastValidatedAvlDataWithGps = IgnitionGlobals.getAvlQueue().lastElementWithValidGps();
                    isNeedManualLocation = !Container.getInstance().resolve(IDutyStatusLocator.class).isOdometerWithinValidRange(lastValidatedAvlDataWithGps, lastAvlData, 5);
                }
            }
            if (isNeedManualLocation)
            {
                promptManualLocation(requestCodeCheckLocation);
            }
            // no valid GPS location available need prompt manual location
            result = !isNeedManualLocation;
        }

        return result;
    }

    private void detectOnDutyTooEarly()
    {
        // Without results the chain ends here and the status is not changed.
        if (mHOSRulesResults == null)
        {
            return;
        }
        int currentDutyStatus = mDriverLog.getCurrentDutyStatus();
        // Uses the log's current status, so only a real change from Off or Sleeper to On or Drive
        // can trigger the early warning.
        if ((mNewDutyStatus == DutyStatus.ON || mNewDutyStatus == DutyStatus.DR) &&
            (currentDutyStatus == DutyStatus.OFF || currentDutyStatus == DutyStatus.SB))
        {
            HOSApplication hosApplication = HOSApplication.getInstance();
            boolean isEarlyOnDutyWarningRequired = hosApplication.isEarlyOnDutyWarningRequired();
            if (isEarlyOnDutyWarningRequired)
            {
                // warn the driver about going on duty too early
                mAlertID = ALERT_ON_DUTY_STATUS_CHANGE;
                String msg = hosApplication.getEarlyOnDutyMessage();
                startDialogBox(getString(R.string.hos_warn_title),
                               msg,
                               IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);

            }
            else
            {
                checkOilfieldRule();
            }
        }
        else
        {
            checkOilfieldRule();
        }
    }

    @Override
    protected void processConfirmDialogClickNo()
    {
        super.processConfirmDialogClickNo();

        // Only the early on-duty warning needs cleanup. Declining logout just closes the dialog.
        if (mAlertID == ALERT_ON_DUTY_STATUS_CHANGE)
        {
            if (HOSApplication.getInstance().getPendingSpecialDrivingCondition() != null)
            {
                HOSApplication.getInstance().setPendingSpecialDrivingCondition(null);
            }
        }
    }

    /**
     * check if logout is required
     * @return true if logout dialog displayed, false otherwise.
     */
    private boolean detectLogoutRequired()
    {
        boolean result = false;
        // Checked only while the log shows Off Duty and the rule has a big reset. For example,
        // 122400 s accumulated against a 122400 s reset is enough, because the test is
        // greater-or-equal.
        if (mDriverLog.getCurrentDutyStatus() == DutyStatus.OFF &&
            mHOSRulesResults.getHosRules().getBigResetSeconds() > 0)
        {
            long accumulateTime =
                mIsPrimaryDriver ? HOSProcessor.getInstance().getDriverAccumulateSeconds() :
                    HOSProcessor.getInstance().getCoDriverAccumulateSeconds();
            if (accumulateTime >= mHOSRulesResults.getHosRules().getBigResetSeconds())
            {
                // prompt logout
                if (!InspectionState.getInstance().isBetweenPrePost())
                {
                    mAlertID = ALERT_LOGOUT_NEEDED;
                    String msg = getString(R.string.hos_logout_required_msg);
                    startDialogBox(getString(R.string.hos_logout_required_title),
                                   msg,
                                   IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
                    result = true;
                }
            }
        }

        return result;
    }

    private TextView getButton(int dutyStatus)
    {
        TextView button = null;
        // Returns null for any value that is not one of the four duty statuses.
        switch (dutyStatus)
        {
            case DutyStatus.OFF:
                button = mButtonStateOffDuty;
                break;
            case DutyStatus.SB:
                button = mButtonStateSleeperBerth;
                break;
            case DutyStatus.DR:
                button = mButtonStateDrive;
                break;
            case DutyStatus.ON:
                button = mButtonStateOnDuty;
                break;
        }
        return button;
    }

    private void focusButton(int dutyStatus)
    {
        // Only sets focusability, then redraws the whole screen.
        TextView button = getButton(dutyStatus);
        if (button != null)
        {
            button.setFocusable(true);
        }
        show();
    }

    private void postProcessAdjustDutyStatusTimeScr(DTDateTime dutyStatusDateTime, int secondsChange, int dutyStatus)
    {
        // A null time does nothing. Callers in this class always pass the current time and 0
        // seconds.
        if (dutyStatusDateTime != null)
        {
            dutyStatus = DutyStatus.validDutyStatus(dutyStatus);
            // The offset is set before the selection, so manuallySelectDutyStatus works with the
            // adjusted driver time.
            HOSProcessor.getInstance().setDriverTimeOffset(secondsChange, mIsPrimaryDriver);
            manuallySelectDutyStatus(dutyStatus, dutyStatusDateTime);
            focusButton(dutyStatus);
        }
    }

    private void stopBackgroundProcesses()
    {
        try
        {
            // Nulling the field lets a second call, or a later refreshTimer, proceed without
            // cancelling the timer twice.
            if (mRefreshTimer != null)
            {
                mRefreshTimer.cancel();
                mRefreshTimer = null;
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "stopBackgroundProcesses(): EXCEPTION", e);
        }
    }

    private void startLogView()
    {
        // Opens the log view with this screen's request code, so its result reaches
        // confirmDriverLogEdits.
        Container.getInstance().resolve(IHosUi.class).showHosLogView(this, REQUEST_CODE_LOG_EDIT_VIEW, 2, getOldestEditDate());
    }

    private void checkAndCreateMissedBreakRemark()
    {
        // Asks the log whether a rest break remark is needed as of now; if so, the remark screen
        // opens.
        if (mDriverLog.isNeedRestBreakRemark(DTDateTime.now()))
        {
            showsHortHaulMissedBreakRemarkScreen();
        }
    }

    private void processOilfieldDS()
    {
        // Ending the oilfield wait comes first for work statuses. The duty status is then selected
        // at the current time, and the missed-break check runs last.
        if (DutyStatus.isWork(mNewDutyStatus))
        {
            terminateOilfieldWait(mDriverLog);
        }
        postProcessAdjustDutyStatusTimeScr(DTDateTime.now(), 0, mNewDutyStatus);
        afterChangeDs();
    }

    private void processOilfieldExceptionDS()
    {
        // With the exemption, the begin remark is written before the status change, and HOS is
        // recalculated. Without it, the cached results have the oilfield wait turned off first.
        if (mUsingOilfieldExemption)
        {
            mDriverLogUtils.createOilfieldDriverLogEntry(mDriverLog, DutyStatus.ON, 0, null);
            postProcessAdjustDutyStatusTimeScr(DTDateTime.now(), 0, mNewDutyStatus);
            HOSProcessor.getInstance().recalculateHosAsap();
            AppSounds.play(1, "Duty Status change", IgnitionApp.getContext());
            Logger.get().d(LOG_TAG, "processOilfieldExceptionDS(): oilfield begin remark created");
        }
        else
        {
            HOSRulesResults hosRulesResults = mDriverSession.getLastHOSResults();
            if (hosRulesResults != null)
            {
                hosRulesResults.setOilfieldWaitOn(false);
            }

            postProcessAdjustDutyStatusTimeScr(DTDateTime.now(), 0, mNewDutyStatus);
            HOSProcessor.getInstance().recalculateHosAsap();
        }
    }

    private void afterChangeDs()
    {
        // The missed-break check applies only to the primary driver leaving driving.
        if (mIsPrimaryDriver && mOldDutyStatus == DutyStatus.DR)
        {
            checkAndCreateMissedBreakRemark();
        }
    }

    /**
     * create remark for manual location
     */
    private void createManualLocationRemark()
    {
        // only create the remark if the driver is in paper log mode
        if (mPaperLogMode)
        {
            // The remark text embeds the session's manual location, which onActivityResult stored
            // just before.
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog,
                                                                 2,
                                                                 getString(R.string.hos_main_manual_location,
                                                                           LoginApplication.getInstance()
                                                                                           .getDriverSession(
                                                                                                   mIsPrimaryDriver)
                                                                                           .getManualLocation()));
        }
    }

    private DTDateTime getOldestEditDate()
    {
        return mDriverLog.getOldestHostEditedOnlyUtcDateTime();
    }

    /**
     * Process actions if manual location entered.
     * @param requestCode activity's request code.
     */
    private void processAfterEnteredManualLocation(int requestCode)
    {
        // Dispatches the step that needed a location, both after the location screen and when
        // promptManualLocation skips it.
        switch (requestCode)
        {
            case REQUEST_CODE_MANUAL_LOCATION:
                processOilfieldExceptionDS();
                break;
            case REQUEST_OILFIELD_MANUAL_LOCATION:
                processOilfieldDS();
                break;
            // Reached in paper log mode only. The remark is written first, then the normal chain
            // restarts. Later location checks find the stored manual location and skip the screen.
            case REQUEST_CODE_ENTER_LOCATION:
                // Since no confirmation, go right to creating the remark and
                // continue to check the duty status change
                createManualLocationRemark();
                checkDutyStatusChange();
                break;
            default:
                break;
        }
    }

    private void promptManualLocation(int requestCode)
    {
        // If manual location has been entered or a mobile GPS location is available, continue;
        // otherwise, have driver enter it.
        if (StringUtils.isEmpty(LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getManualLocation()) &&
            HOSApplication.getDutyStatusEventMobileGpsLocation() == null)
        {
            Intent i = new Intent(this, HOSDSManualLocationActivity.class);
            Bundle args = new Bundle();
            // 0 is passed as the input timeout and the entry is cancellable. A cancel returns
            // RESULT_CANCELED, which drops any waiting PC or YM.
            args.putInt("BUNDLE_INPUT_TIMEOUT", 0);// Always wait for the user manual input for HOS
            args.putBoolean("BUNDLE_MANUAL_LOCATION_CANCELLABLE", true); // The manual location entry can be cancelled
            i.putExtras(args);
            startActivityForResult(i, requestCode);
        }
        else
        {
            processAfterEnteredManualLocation(requestCode);
        }
    }

    private void checkAndChangeRule(int requestCodeCheckLocation)
    {
        HOSApplication app = HOSApplication.getInstance();
        if (app != null)
        {
            // The rule may change for the new status. HOS is recalculated right after, so later
            // checks see results for the new rule.
            app.detectChangeRule(mDriverLog, mIsPrimaryDriver, mNewDutyStatus);
            calculateHOSRuleResults();

            mCheckedChangeRule = true;
            // check if it is eligible for short haul
            if(app.isEligibleForShortHaul(mIsPrimaryDriver, mNewDutyStatus))
            {
                tempCheckLocationRequestCode = requestCodeCheckLocation;
                startCheckAndChangeShortHaul();
            }
            else
            {
                checkMissedBigResetRemark(requestCodeCheckLocation);
            }
        }
    }

    /**
     * Check if needs to prompt driver for missed big reset remark
     * @param requestCodeCheckLocation RequestCode
     */
    private void checkMissedBigResetRemark(int requestCodeCheckLocation)
    {
        // Still requests big reset if the remark was not prompted yet.
        if (!(mDriverSession.getValidManualBigResetTime() == null || mIsPromptBigResetToDriver))
        {
            tempCheckLocationRequestCode = requestCodeCheckLocation;
            String title = getString(R.string.hos_manual_big_reset_selection_title);
            String msg = getString(R.string.hos_manual_big_reset_selection_msg);
            String okCaption = getString(R.string.btn_yes);
            String cancelCaption = getString(R.string.btn_no);
            startConfirmActivityCannotGoBack(true,
                title,
                null,
                false,
                msg,
                okCaption,
                cancelCaption,
                REQUEST_CODE_MANUAL_BIG_RESET_SELECTION);
        }
        else
        {
            handleCheckValidGPSLocation(requestCodeCheckLocation);
        }
    }

    private void handleCheckValidGPSLocation(int requestCodeCheckLocation)
    {
        // With a valid location the step runs now. Otherwise checkValidGPSLocation already asked
        // for one, and onActivityResult resumes through processAfterEnteredManualLocation.
        if (checkValidGPSLocation(requestCodeCheckLocation))
        {
            if(requestCodeCheckLocation == REQUEST_OILFIELD_MANUAL_LOCATION)
            {
                processOilfieldDS();
            }
            else if(requestCodeCheckLocation == REQUEST_CODE_MANUAL_LOCATION)
            {
                processOilfieldExceptionDS();
            }
        }
    }

    private void startCheckAndChangeShortHaul()
    {
        Intent i = new Intent(this, CheckAndChangeShortHaulRuleActivity.class);
        i.putExtra("BUNDLE_CURRENT_DRIVER", mIsPrimaryDriver);
        // Passes 0 minutes of adjustment and the primary/co-driver choice for this screen.
        i.putExtra("BUNDLE_ADJUST_MINUTES", 0);

        startActivityForResult(i, REQUEST_CODE_CHECK_AND_CHANGE_SHORT_HAUL);
    }

    private void showsHortHaulMissedBreakRemarkScreen()
    {
        Intent i = new Intent(this, CreateMissedBreakRemarkActivity.class);
        i.putExtra("BUNDLE_CURRENT_DRIVER", mIsPrimaryDriver);
        // The result of this screen has no case in onActivityResult.
        startActivityForResult(i, REQUEST_INPUT_MISSED_BREAK_REMARK);
    }

    private void calculateHOSRuleResults()
    {
        DTDateTime now = DTDateTime.now();

        // Uses the log's last rule id. Registering this activity means onNewBigResetEvent can fire
        // during calculate.
        int ruleId = mDriverLog.getLastHosRuleId();
        IHosRule hosRule = Config.getInstance().getHosRules().getRule(ruleId);
        HOSCalc hosCalculator = new HOSCalc(hosRule);
        hosCalculator.addHOSCalcEvents(this);
        String driverId = mDriverLog.getDriverId();
        Driver driver = LoginApplication.getInstance().getDriverById(driverId);
        boolean sbWillPair = false;
        if (driver != null)
        {
            sbWillPair = driver.getSBWillPair();
        }
        // The earliest entry time bounds the range for the unique rules, so every rule in effect
        // over those entries goes to the calculator.
        List<IDriverLogEntry> logEntries = mDriverLog.getHosEngineCalcEntries(now, 2);
        // earliest value
        DTDateTime edited = IDriverLog.getEarliestDt(logEntries);
        List<IHosRule> hosRules = mDriverLog.getUniqueHosRules(edited, now);
        HOSRulesResults logSegmentResults = hosCalculator.calculate(hosRules,
            logEntries,
            now,
            DTUtils.getTimeOffsets(),
            mDriverSession.getActiveStartOfDay(),
            sbWillPair,
            false);

        // A null result keeps the previous session and cached results.
        if (logSegmentResults != null)
        {
            mDriverSession.setLastHOSResults(logSegmentResults);
            mHOSRulesResults = logSegmentResults;
        }
    }

    /**
     * From and to states of a manual change. As a from state, ANY_STATUS means no PC or YM has to
     * be stopped first. As a to state it reaches the default branches, and no change is made.
     */
    enum DriverDutyState
    {
        PC,
        YM,
        OFFDUTY,
        ONDUTY,
        SB,
        DRIVE,
        ANY_STATUS;
    }

    /**
     * Static and weakly referencing the activity, so queued refresh messages do not keep a
     * destroyed activity in memory.
     */
    static class RefreshHandler extends Handler
    {
        private WeakReference<HOSActivity> mTarget;

        RefreshHandler(HOSActivity target)
        {
            mTarget = new WeakReference<HOSActivity>(target);
        }

        public void setTarget(HOSActivity target)
        {
            // Re-points the handler at a new activity instance.
            mTarget.clear();
            mTarget = new WeakReference<HOSActivity>(target);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MESSAGE_REFRESH:
                    mTarget.get().show();
                    break;
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts a message. show() then runs on the thread
     * whose looper the handler was created with.
     */
    private class RefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(MESSAGE_REFRESH);

            Logger.get().z(LOG_TAG, "RefreshTimerTask(): refresh hos");
        }
    }

    private class OnBtnStateClickListener implements OnClickListener
    {
        private final int newDutyStatus;

        OnBtnStateClickListener(int newDutyStatus)
        {
            this.newDutyStatus = newDutyStatus;
        }

        @Override
        public void onClick(View arg0)
        {
            // A direct tap cancels any PC or YM highlight override.
            mOffDutySelected = false;
            mOnDutySelected = false;
            if(newDutyStatus == BTN_Drive)
            {
                // Drive needs manual drive allowed and the engine on. A connected ELD vehicle with
                // the engine off gets the power-on message; other failures without such a vehicle
                // get the general message.
                if(!isManualDriveEnabled() || !isEngineOn())
                {
                    if (VehicleApplication.getLinkedObc().isEldVehicle() && isConnectedToVehicle())
                    {
                        if (!isEngineOn())
                        {
                            Toast.makeText(HOSActivity.this.getContext(),
                                    getString(R.string.hos_status_disabled_to_d_must_be_powered_on),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(HOSActivity.this.getContext(),
                                getString(R.string.hos_status_disabled_to_d),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    setupPrefilledComments(DriverDutyState.ANY_STATUS, DriverDutyState.DRIVE);
                }
            }
            else
            {
                // Other indices map to states. An unknown value becomes ANY_STATUS, which makes no
                // change after the comment step.
                DriverDutyState toState;
                switch(newDutyStatus)
                {
                    case BTN_OffDuty:
                    {
                        toState = DriverDutyState.OFFDUTY;
                        break;
                    }
                    case BTN_Sleeper:
                    {
                        toState = DriverDutyState.SB;
                        break;
                    }
                    case BTN_OnDuty:
                    {
                        toState = DriverDutyState.ONDUTY;
                        break;
                    }
                    default:
                    {
                        toState = DriverDutyState.ANY_STATUS;
                    }
                }
                setupPrefilledComments(DriverDutyState.ANY_STATUS, toState);
            }
        }
    }

    private void setupPrefilledComments(DriverDutyState fromState, DriverDutyState toState)
    {
        // Stored for onActivityResult, which reads them when the comment screen returns.
        mFromDutyStatus = fromState;
        mToDutyStatus = toState;

        String title;
        String prompt;
        int optionsType;
        // Picks the comment screen's title, prompt and option-list type for the target state. An
        // unknown state gets null texts and type 4.
        switch(toState)
        {
            case PC:
            {
                title = getString(R.string.hos_personal_conveyance_comment_title);
                prompt = getString(R.string.hos_personal_conveyance_comment_prompt);
                optionsType = 0;
                break;
            }
            case YM:
            {
                title = getString(R.string.hos_yard_move_comment_title);
                prompt = getString(R.string.hos_yard_move_comment_prompt);
                optionsType = 3;
                break;
            }
            case OFFDUTY:
            {
                title = getString(R.string.hos_off_duty_comment_title);
                prompt = getString(R.string.hos_prefilled_comments_prompt);
                optionsType = 0;
                break;
            }
            case SB:
            {
                title = getString(R.string.hos_sleeper_comment_title);
                prompt = getString(R.string.hos_prefilled_comments_prompt);
                optionsType = 1;
                break;
            }
            case DRIVE:
            {
                title = getString(R.string.hos_drive_comment_title);
                prompt = getString(R.string.hos_prefilled_comments_prompt);
                optionsType = 2;
                break;
            }
            case ONDUTY:
            {
                title = getString(R.string.hos_on_duty_comment_title);
                prompt = getString(R.string.hos_prefilled_comments_prompt);
                optionsType = 3;
                break;
            }
            default:
            {
                title = null;
                prompt = null;
                optionsType = 4;
            }
        }

        // Comment input settings for manual duty status changes
        HOSModule hosModule = Config.getInstance().getHosModule(mDriverLog.getDriverId());
        CommentInputMethod commentInputMethod = hosModule.getManualDutyStatusChangeCommentInputMethod();
        boolean bothCommentsEnabled = hosModule.areManualDutyStatusChangeBothCommentsEnabled();
        int numberOfCommentsEnabled = hosModule.getManualDutyStatusChangeNumberOfCommentsEnabled();

        // Prompt for comments unless comment input is disabled and the change is not to PC or YM
        if(commentInputMethod != CommentInputMethod.None || toState == DriverDutyState.YM || toState == DriverDutyState.PC)
        {
            TextInputConfig config = new TextInputConfig();
            config.setSelectCaption(getString(R.string.btn_ok));
            config.setCancelCaption(getString(R.string.btn_cancel));
            config.setCancelAllowed(true);
            config.setTitle(title);
            config.setPrompt(prompt);
            config.setAllowAllCharacters(true);
            config.setDefault("");
            // Starts with no minimum. The hint is rebuilt after every minimum change, so its
            // number matches, for example 4 when a comment is forced.
            config.setMinLength(0);
            config.setHint(getString(R.string.hos_special_driving_condition_comment_hint, config.getMinLength()));
            config.setMaxLength(MAX_COMMENT_LENGTH);

            TextInputConfig config2 = new TextInputConfig();
            config2.setPrompt(getString(R.string.hos_prefilled_comments_second_prompt));
            config2.setDefault("");
            config2.setMinLength(0);
            config2.setAllowAllCharacters(true);
            config2.setMaxLength(MAX_COMMENT_LENGTH);
            config2.setHint(getString(R.string.hos_special_driving_condition_comment_hint, config2.getMinLength()));

            Intent i = new Intent(this, TextInputActivity.class);
            i.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
            i.putExtra("com.XATA.Ignition.App.Driver.View.titleHomeButtonAvailable", true);

            if (commentInputMethod == CommentInputMethod.None && numberOfCommentsEnabled == 0)
            {
                // Re-enable the minimum length of characters
                config.setMinLength(MIN_COMMENT_LENGTH);
                config.setHint(getString(R.string.hos_special_driving_condition_comment_hint,
                        config.getMinLength()));
                i.putExtra("com.XATA.Ignition.App.Driver.View.EditTextWithOptionList", false);
            }

            // PC and YM cannot skip the comment and need at least MIN_COMMENT_LENGTH characters.
            // The optional second comment is attached only when both comments are enabled, and may
            // be blank.
            if(toState == DriverDutyState.YM || toState == DriverDutyState.PC)
            {
                // Force to always enter a comment for YM or PC
                config.setSkipAllowed(false);
                config.setMinLength(MIN_COMMENT_LENGTH);
                config.setHint(getString(R.string.hos_special_driving_condition_comment_hint,
                        config.getMinLength()));

                i.putExtra("com.XATA.Ignition.App.Driver.View.EditTextWithOptionList", true);

                if (bothCommentsEnabled)
                {
                    i.putExtra("com.XATA.Ignition.App.Driver.View.EditTextWithOptionList_2", true);

                    // For the second optional comment for YM or PC, it can be blank.
                    config2.setMinLength(0);
                    i.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", config2);
                }
                else
                {
                    i.putExtra("com.XATA.Ignition.App.Driver.View.EditTextWithOptionList_2", false);
                }
            }
            else
            {
                if (toState == DriverDutyState.ONDUTY || toState == DriverDutyState.OFFDUTY)
                {
                    // Always allow the user to cancel or bypass out of the DS Change
                    config.setCancelAllowed(true);
                    config.setOkAllowed(true);
                }

                // Other states may skip the comment, and the second field is attached only under
                // the both-comments setting.
                config.setSkipAllowed(true);
                i.putExtra("com.XATA.Ignition.App.Driver.View.EditTextWithOptionList", true);

                if (bothCommentsEnabled)
                {
                    i.putExtra("com.XATA.Ignition.App.Driver.View.EditTextWithOptionList_2", true);
                    i.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", config2);
                }
                else
                {
                    i.putExtra("com.XATA.Ignition.App.Driver.View.EditTextWithOptionList_2", false);
                }
            }

            i.putExtra("com.XATA.Ignition.App.Driver.View.optionsType", optionsType);
            startActivityForResult(i, REQUEST_CODE_CONFIRM_PREFILLED_COMMENTS);
        }
        else
        {
            // Change duty status (no prefilled comment).
            changeDutyStatusOrDrivingConditionsWithPrefilledComments(mFromDutyStatus, mToDutyStatus, null, null);

            // Reset variables after flow.
            mFromDutyStatus = null;
            mToDutyStatus = null;

            broadcastApiDutyStatusChangeCompleted();
        }
    }

    private void changeDutyStatusOrDrivingConditionsWithPrefilledComments(DriverDutyState fromState, DriverDutyState toState, String comment, String comment2)
    {
        HOSApplication app = HOSApplication.getInstance();

        // Keep the comments as a pending driving condition while a special driving condition is active
        if(mIsPrimaryDriver && isInYardMove())
        {
            // The comments are kept on a waiting condition, type 2 for yard move and type 1 for
            // personal conveyance, when the primary driver has one active.
            app.setPendingSpecialDrivingCondition(new SpecialDrivingCondition(2,
                    comment, comment2));
        }
        if(mIsPrimaryDriver && isInPersonalConveyance())
        {
            app.setPendingSpecialDrivingCondition(new SpecialDrivingCondition(1,
                    comment, comment2));
        }

        switch(toState)
        {
            // State transitions to Personal Conveyance state
            case PC:
            {
                // From YM the yard move is stopped before PC starts. Any other from state makes no
                // change.
                if(fromState == DriverDutyState.YM)
                {
                    // Stop the yard move, and then start the personal conveyance
                    YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());

                    // Start the personal conveyance
                    startPersonalConveyance(comment, comment2);
                }
                else if(fromState == DriverDutyState.ANY_STATUS)
                {
                    startPersonalConveyance(comment, comment2);
                }
                break;
            }
            // State transitions to Yard Move state
            case YM:
            {
                // From PC the personal conveyance is stopped before YM starts.
                if(fromState == DriverDutyState.PC)
                {
                    // Stop the personal conveyance, and then start the yard move
                    PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog());

                    // Start the yard move
                    startYardMove(comment, comment2);
                }
                else if(fromState == DriverDutyState.ANY_STATUS)
                {
                    startYardMove(comment, comment2);
                }
                break;
            }
            case OFFDUTY:
            {
                // If transitioning from Personal Conveyance, then stop that
                if(fromState == DriverDutyState.PC)
                {
                    // Stop the personal conveyance
                    PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog());
                }
                else if(fromState == DriverDutyState.ANY_STATUS)
                {
                    // Otherwise do the duty status change
                    mDriverSession.setDutyStatusCommentOne(comment);
                    mDriverSession.setDutyStatusCommentTwo(comment2);
                    manuallyChangeDutyStatus(DutyStatus.OFF);
                }
                break;
            }
            case ONDUTY:
            {
                // If transitioning from Yard Move, then stop that
                if(fromState == DriverDutyState.YM)
                {
                    // Stop the yard move
                    YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                }
                else if(fromState == DriverDutyState.ANY_STATUS)
                {
                    // Otherwise do the duty status change
                    mDriverSession.setDutyStatusCommentOne(comment);
                    mDriverSession.setDutyStatusCommentTwo(comment2);
                    manuallyChangeDutyStatus(DutyStatus.ON);
                }
                break;
            }
            case SB:
            {
                // Do the duty status change
                mDriverSession.setDutyStatusCommentOne(comment);
                mDriverSession.setDutyStatusCommentTwo(comment2);
                manuallyChangeDutyStatus(DutyStatus.SB);
                break;
            }
            case DRIVE:
            {
                //Do the duty status change
                mDriverSession.setDutyStatusCommentOne(comment);
                mDriverSession.setDutyStatusCommentTwo(comment2);
                manuallyChangeDutyStatus(DutyStatus.DR);
                break;
            }
        }
    }

    private boolean isEngineOn()
    {
        return HOSApplication.getInstance().isEngineOn();
    }

    private void broadcastApiDutyStatusChangeCompleted()
    {
        HOSApplication hosApplication = HOSApplication.getInstance();
        // Sent only while an API command is waiting for the status change to finish.
        if (hosApplication.isSetHosStatusCommandActive())
        {
            Intent intent = new Intent("HOSApplication.ACTION_API_COMPLETED");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            Logger.get().d(LOG_TAG, "broadcastApiDutyStatusChangeCompleted(): message broadcast");
        }
    }

    private boolean isInPersonalConveyance()
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // Checks one second ahead, so a PC that starts at this moment counts as active. It uses
        // the driver log obtained without a driver argument.
        return (driverLog != null && driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now().getDateOffsetBySeconds(1)));
    }

    private int getSelectedDutyStatus()
    {
        return mDriverSession.getSelectedDutyStatus();
    }

    private boolean isConnectedToVehicle()
    {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        // Needs the vehicle associated with the driver and connected, with the system OBC state
        // equal to 1.
        return linkedObc.isAssociatedToDriver() && linkedObc.isConnected() && SystemState.getObcState() == 1;
    }

    private boolean isManualDriveEnabled()
    {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        Driver activeDriver = mDriverSession.getDriver();
        // Manual drive needs a non-exempt primary driver on a connected ELD vehicle.
        return activeDriver != null
                && !activeDriver.isEldExempt() // Manual HOS Changes configuration
                && activeDriver.isPrimaryDriver()
                && linkedObc.isEldVehicle()
                && isConnectedToVehicle();
    }

    private void updateSpecialDrivingConditionsUI(int newDutyStatus)
    {
        // The PC group shows for Off with PC allowed, or whenever PC is active. The radios are set
        // through helpers that detach the listener, so no change is triggered.
        boolean showPersonalConveyance = (newDutyStatus == DutyStatus.OFF && mPersonalConveyanceAllowed) ||
                isInPersonalConveyance();
        mPersonalConveyanceRadioGroup.setVisibility(showPersonalConveyance ? View.VISIBLE : View.GONE);

        SpecialDrivingCondition pendingSDC = HOSApplication.getInstance().getPendingSpecialDrivingCondition();
        if ((pendingSDC != null && pendingSDC.getType() == 1) ||
            isInPersonalConveyance())
        {
            selectPersonalConveyanceRadioOption(R.id.hos_off_duty_personal_conveyance);
        }
        else
        {
            if (getSelectedDutyStatus() == DutyStatus.OFF)
            {
                selectPersonalConveyanceRadioOption(R.id.hos_off_duty_no_personal_conveyance);
            }
            else
            {
                clearPersonalConveyanceRadioOptions();
            }
        }

        if(HOSApplication.getInstance().isPCInViolation())
        {
            mOffDutyWithPersonalConveyanceRadioButton.setAlpha(0.38F);
        }

        // Show the On Duty / Yard Move toggle if allowed, or if Yard Move is active
        boolean showYardMove = (mIsYardMoveVisible && newDutyStatus == DutyStatus.ON) || isInYardMove();
        mYardMoveRadioGroup.setVisibility(showYardMove ? View.VISIBLE : View.GONE);

        if ((pendingSDC != null && pendingSDC.getType() == 2) ||
            isInYardMove())
        {
            selectYardMoveRadioOption(R.id.hos_on_duty_with_yard_move);
        }
        else
        {
            if (getSelectedDutyStatus() == DutyStatus.ON)
            {
                selectYardMoveRadioOption(R.id.hos_on_duty_no_yard_move);
            }
            else
            {
                clearYardMoveRadioOptions();
            }
        }

        // Update the alpha level of our selections based on restrictions for starting them (engine off, not in vehicle)
        if(isConnectedToVehicle() && isEngineOn())
        {
            mOnDutyWithYardMoveRadioButton.setAlpha(1.0F);
            mOffDutyWithPersonalConveyanceRadioButton.setAlpha(1.0F);
        }
        else
        {
            mOnDutyWithYardMoveRadioButton.setAlpha(0.38F);
            mOffDutyWithPersonalConveyanceRadioButton.setAlpha(0.38F);
        }

        if(mHosModule.isYmgfEnabled() && mHosModule.getRestrictYardMoveToGeofence() && !GeoFenceHandler.getInstance().isInGeoFenceSiteActive())
        {
            mOnDutyWithYardMoveRadioButton.setAlpha(0.38F);
        }
    }

    private void selectPersonalConveyanceRadioOption(int radioOptionId)
    {
        // Detaching the listener stops the programmatic check from starting a status change.
        mPersonalConveyanceRadioGroup.setOnCheckedChangeListener(null);
        mPersonalConveyanceRadioGroup.check(radioOptionId);
        mPersonalConveyanceRadioGroup.setOnCheckedChangeListener(mPersonalConveyanceListener);
    }

    private void clearPersonalConveyanceRadioOptions()
    {
        mPersonalConveyanceRadioGroup.setOnCheckedChangeListener(null);
        mPersonalConveyanceRadioGroup.clearCheck();
        mPersonalConveyanceRadioGroup.setOnCheckedChangeListener(mPersonalConveyanceListener);
    }

    private boolean isDutyStatusPending()
    {
        // True while the session's selected status differs from the log's current status.
        return (getSelectedDutyStatus() != mDriverLog.getCurrentDutyStatus());
    }

    private void processQuickSwitchSpecialDrivingCondition(boolean isDsChanged)
    {
        HOSApplication application = HOSApplication.getInstance();
        SpecialDrivingCondition sdcToStart = application.getPendingSpecialDrivingCondition();

        // Start the pending special driving condition once the duty status change has completed
        if ( (!isDutyStatusPending()) || isDsChanged )
        {
            if ( getSelectedDutyStatus() == DutyStatus.OFF )
            {
                // If there was a pending Personal Conveyance SDC, then start it since DS is now OFF
                if ( (sdcToStart != null) && (sdcToStart.getType() == 1) )
                {
                    // A fresh condition of the same type carries the waiting comments into the
                    // start.
                    sdcToStart = new SpecialDrivingCondition(1, sdcToStart.getCommentOne(), sdcToStart.getCommentTwo());
                    startSpecialDrivingConditionWithDutyStatus(sdcToStart);
                }
                // If there was a pending Yard Move SDC, then clear it
                else if ( (sdcToStart != null) && (sdcToStart.getType() == 2) )
                {
                    application.setPendingSpecialDrivingCondition(null);
                }
                // Otherwise stop an active Personal Conveyance
                else if ( isInPersonalConveyance() )
                {
                    PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog());
                }
            }
            else if ( getSelectedDutyStatus() == DutyStatus.ON )
            {
                // If there was a pending Yard Move SDC, then continue to start it
                if ( (sdcToStart != null) && (sdcToStart.getType() == 2) )
                {
                    sdcToStart = new SpecialDrivingCondition(2, sdcToStart.getCommentOne(), sdcToStart.getCommentTwo());
                    startSpecialDrivingConditionWithDutyStatus(sdcToStart);
                }
                // If there was a pending Personal Conveyance SDC, then clear it
                else if ( (sdcToStart != null) && (sdcToStart.getType() == 1) )
                {
                    application.setPendingSpecialDrivingCondition(null);
                }
                // Otherwise stop an active Yard Move
                else if ( isInYardMove() )
                {
                    YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                }
            }
        }
    }

    private boolean isInYardMove()
    {
        return YardMoveHandler.getInstance().isYardMoveActive(new DTDateTime(DTDateTime.now().getTime() + 1000L));
    }

    private void selectYardMoveRadioOption(int radioOptionId)
    {
        mYardMoveRadioGroup.setOnCheckedChangeListener(null);
        mYardMoveRadioGroup.check(radioOptionId);
        mYardMoveRadioGroup.setOnCheckedChangeListener(mYardMoveListener);
    }

    private void clearYardMoveRadioOptions()
    {
        mYardMoveRadioGroup.setOnCheckedChangeListener(null);
        mYardMoveRadioGroup.clearCheck();
        mYardMoveRadioGroup.setOnCheckedChangeListener(mYardMoveListener);
    }

    private void startSpecialDrivingConditionWithDutyStatus(SpecialDrivingCondition specialDrivingCondition)
    {
        HOSApplication application = HOSApplication.getInstance();
        boolean locked = false;
        // Type 1 (PC) needs Off Duty, and type 2 (YM) needs On Duty.
        int dutyStatus = (specialDrivingCondition.getType() == 1) ? DutyStatus.OFF : DutyStatus.ON;

        // Any failed precondition shows its toast and drops the waiting condition, so it is not
        // retried on the next status change.
        if (!isConnectedToVehicle())
        {
            int messageId = (specialDrivingCondition.getType() == 1) ?
                    R.string.hos_begin_personal_conveyance_must_have_rtlink :
                    R.string.hos_begin_yard_move_must_have_rtlink;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            application.setPendingSpecialDrivingCondition(null);
        }
        else if (specialDrivingCondition.getType() == 2 && !isEngineOn())
        {
            Toast.makeText(this, R.string.hos_yard_move_must_be_powered_on, Toast.LENGTH_LONG).show();
            application.setPendingSpecialDrivingCondition(null);
        }
        else if(specialDrivingCondition.getType() == 2 && mHosModule.isYmgfEnabled() && mHosModule.getRestrictYardMoveToGeofence() && !GeoFenceHandler.getInstance().isInGeoFenceSiteActive())
        {
            Toast.makeText(this, R.string.hos_yard_move_restricted_to_geofences, Toast.LENGTH_LONG).show();
            application.setPendingSpecialDrivingCondition(null);
        }
        else
        {
            try
            {
                locked = application.getDutyStatusChangeLock().tryLock(TRYLOCK_TIMEOUT, TimeUnit.MILLISECONDS);
                if(locked)
                {
                    IDriverLog activeDriverLog = mDriverLogManager.getDriverLog();
                    DTDateTime now = DTDateTime.now();

                    // The status change is dated one second before the start time, so the duty
                    // status comes before the PC or YM start in the log.
                    mProcessor.manualDutyStatusChange(dutyStatus, now.getDateOffsetBySeconds(-1));
                    application.setPendingSpecialDrivingCondition(specialDrivingCondition);

                    if (specialDrivingCondition.getType() == 1)
                    {
                        PersonalConveyanceHandler.getInstance().startPersonalConveyance(
                                activeDriverLog, IgnitionGlobals.getValidatedAvl(), null, now);
                    }
                    else if (specialDrivingCondition.getType() == 2)
                    {
                        YardMoveHandler.getInstance().startYardMove(activeDriverLog, IgnitionGlobals.getValidatedAvl(), null, now);
                    }
                }
            }
            catch (InterruptedException e)
            {
                Logger.get().e(LOG_TAG, "startSpecialDrivingConditionWithDutyStatus(): InterruptedException", e);
            }
            finally
            {
                if(locked)
                {
                    // Released only when tryLock succeeded.
                    application.getDutyStatusChangeLock().unlock();
                }
            }
        }
    }

    /**
     * Starts a Special Driving Condition if we are already in the expected duty status; otherwise,
     * changes the duty status to the expected status first. Does not start it if not connected to
     * the vehicle, or if the engine is off when On Duty is required.
     */
    private void startSpecialDrivingCondition(final SpecialDrivingCondition specialDrivingCondition, Class<?> intentClass, int requiredDutyStatus, int refugeNeededMessageId, int engineOnNeededMessageId)
    {
        HOSApplication application = HOSApplication.getInstance();
        //remember the selected YM or PC for later use
        application.setPendingSpecialDrivingCondition(specialDrivingCondition);
        int currentDs = getSelectedDutyStatus();

        // Already in the required status: only the condition's screen is opened.
        if(currentDs == requiredDutyStatus)
        {
            Intent intent = new Intent(this, intentClass);
            startActivity(intent);
        }
        else if(!isConnectedToVehicle())
        {
            Toast.makeText(this, refugeNeededMessageId, Toast.LENGTH_LONG).show();
            application.setPendingSpecialDrivingCondition(null);
        }
        else if(requiredDutyStatus == DutyStatus.ON && !isEngineOn())
        {
            Toast.makeText(this, engineOnNeededMessageId, Toast.LENGTH_LONG).show();
            application.setPendingSpecialDrivingCondition(null);
        }
        else
        {
            // Otherwise the duty status changes first, and the waiting condition starts after that
            // change completes.
            manuallyChangeDutyStatus(requiredDutyStatus);
        }
    }

    /**
     * Starts a Personal Conveyance Special Driving Condition if we are already OFF duty status; otherwise,
     * changes the duty status to OFF first; does not start it if not connected to the vehicle
     */
    private void startPersonalConveyance(String commentOne, String commentTwo)
    {
        // PC requires Off Duty, so the engine message id is never used and 0 is passed.
        startSpecialDrivingCondition(new SpecialDrivingCondition(1, commentOne, commentTwo), PersonalConveyanceActivity.class,
                DutyStatus.OFF, R.string.hos_begin_personal_conveyance_must_have_rtlink, 0);
    }

    /**
     * Starts a Yard Move Special Driving Condition if we are already ON duty status; otherwise,
     * changes the duty status to ON first; does not start it if not connected to the vehicle
     * or if the engine is not on
     */
    private void startYardMove(String commentOne, String commentTwo)
    {
        // YM requires On Duty and passes both the connection message and the engine-on message.
        startSpecialDrivingCondition(new SpecialDrivingCondition(2, commentOne, commentTwo), YardMoveActivity.class,
                DutyStatus.ON, R.string.hos_begin_yard_move_must_have_rtlink, R.string.hos_yard_move_must_be_powered_on);
    }
}
