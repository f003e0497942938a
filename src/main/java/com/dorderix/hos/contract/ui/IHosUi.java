package com.dorderix.hos.contract.ui;

import android.app.PendingIntent;
import android.content.Context;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.vehicleselect.VehicleTrailerDistance;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * Entry points for opening the HOS screens. Each show method takes a request code so the result
 * can be matched to its caller.
 */
public interface IHosUi
{
    /**
     * Pass this as the request code when no result is expected back from the screen.
     */
    public static final int REQUEST_CODE_NOT_NEEDED = -1;
    /**
     * Screen mode values for showHosLogView and showDriverLogEntryEditor. They are plain ints, so
     * a value outside 1 to 3 is not rejected here.
     */
    public static final int SCREEN_MODE_NORMAL = 1;
    public static final int SCREEN_MODE_LOG_EDIT = 2;
    public static final int SCREEN_MODE_AOBRD_HOST_EDIT_REVIEW = 3;
    /**
     * This shares the value 2 with SCREEN_MODE_LOG_EDIT, but it is a result code and not a screen
     * mode. It must not match other result codes returned to the same caller.
     */
    public static final int RESULT_ACKNOWLEDGE_ERROR = 2; // make sure this value does not conflict with any others in concrete classes.

    /**
     * These intent actions report the driver's answer to the prompt to change to on-duty status.
     */
    public static final String ACTION_CHANGE_TO_ON_DUTY_STATUS_DRIVING = "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_DRIVING";
    public static final String ACTION_CHANGE_TO_ON_DUTY_STATUS_YES = "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES";
    public static final String ACTION_CHANGE_TO_ON_DUTY_STATUS_NO = "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO";

    void showAllowWiFiSuggestedNetworksWarning( Context applicationContext, int requestCode );

    void showHosActivity( Context applicationContext );

    void showDriverLogEmail( Context applicationContext, int requestCode, boolean useCoDriver );

    void showHosLogEditor( Context applicationContext, int requestCode, boolean isReadOnly, DTDateTime selectedDate );

    void showCoDriverHosLogEditor( Context applicationContext, int requestCode, boolean useDesertLogView, DTDateTime selectedDate );

    void showHosLogView( Context applicationContext, int requestCode, int screenMode, DTDateTime selectedDate );

    void showHosLogViewMenu( Context applicationContext, int requestCode, List<Integer> optionalItems );

    void showDriverPromptForDutyStatus( Context applicationContext, int requestCode );

    /**
     * Lets callers check whether a given view class is the duty status prompt without depending on
     * its concrete type.
     */
    public boolean isViewClassDriverPromptForDutyStatus( Class viewClass );

    public PendingIntent getDriverPromptForDutyStatusIntent( Context applicationContext, int requestCode );

    void showLogViewCertify( Context applicationContext, int requestCode, boolean showCoDriver,
                             DTDateTime selectedDate, boolean anyLogWithDutyStatus );

    void showLogViewDaysOutOfCycleCertify( Context applicationContext, int requestCode, boolean showCoDriver, boolean forcedCertification );

    void showNewDriverLogEntrySelection( Context applicationContext, int requestCode );

    /**
     * allowEdit controls whether changes are allowed on the entry being shown, separate from the
     * screenMode passed in.
     */
    void showDriverLogEntryEditor( Context applicationContext, int requestCode, IDriverLogEntry currentLogEntry, int screenMode,
                                   boolean allowEdit );

    void showUvaReview( Context applicationContext, int requestCode, boolean useCoDriver );

    void showUvaReviewConfirm( Context applicationContext, int requestCode );

    void showCancelConfirm( Context applicationContext, String title, String message, int requestCode );

    void showLogEditConfirm( Context applicationContext, int requestCode, boolean useCoDriverFile );

    void showForceLogoutView( Context applicationContext, int requestCode, int viewMode, boolean useCoDriverFile );

    void showHostEditEldReview( Context applicationContext, int requestCode, boolean hostEditEldReview, int logEntryEditType );

    void showVehicleTrailerDistanceSelect( Context applicationContext, int requestCode, List<VehicleTrailerDistance> vtdInfoList,
                                           boolean isLongHaul );

    void showViolationChangeList( Context applicationContext, int requestCode, List<ViolationChangeInfo> violationChangeInfoList );

    void showCertifyPreviousLogDays( Context applicationContext, int requestCode );

    void showCertifyPreviousDayLogsAfterAnEdit( Context applicationContext, int requestCode, boolean switchToCompliance );

    void showHostEditAOBRDReview( Context applicationContext, int requestCode, boolean isCoDriver, int logId, DTDateTime logDate );

    void showDriverPromptForDeferralAfterOffDutyTime( Context applicationContext, int requestCode );
 
    /**
     * deferralDay selects which deferral day the screen confirms, and previousDeferral is the
     * earlier deferral value shown with it.
     */
    void showDeferredTimeConfirmScreen( Context applicationContext, int requestCode, int deferralDay, int previousDeferral );

    void showValidationCheckList( Context applicationContext, int requestCode, List<ValidationCheckInfo> validationInfoList,
                                  boolean isLongHaul );

    /**
     * returnToOriginCallingActivity controls whether the flow goes back to the screen that
     * launched it once it finishes.
     */
    void showErodsFileTransfer( Context applicationContext, int requestCode, boolean hostEditEldReview, boolean returnToOriginCallingActivity );

    void showErodsFileTransferHistory( Context applicationContext, int requestCode, boolean hostEditEldReview );

    public void showDriverCarrierChangeScreen( Context applicationContext, int requestCode, boolean hasOperatingZones );

    /**
     * Shows the Yard Move start prompt.
     *
     * @param applicationContext The application context.
     */
    public void showYardMoveStartPrompt( Context applicationContext );

    /**
     * Shows the Yard Move stop prompt.
     *
     * @param applicationContext The application context.
     */
    public void showYardMoveStopPrompt( Context applicationContext );
}
