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
     * Screen mode values for showHosLogView and showHostEditAOBRDReview. They are plain ints, so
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

    void showDriverLogEmail( Context applicationContext, int requestCode, boolean isPrimaryDriver );

    void showHosLogEditor( Context applicationContext, int requestCode, boolean isPrimaryDriver, DTDateTime utcOldestLogDate );

    void showCoDriverHosLogEditor( Context applicationContext, int requestCode, boolean isPrimaryDriver, DTDateTime utcOldestLogDate );

    void showHosLogView( Context applicationContext, int requestCode, int screenMode, DTDateTime utcOldestLogDate );

    void showHosLogViewMenu( Context applicationContext, int requestCode, List<Integer> disabledItemIds );

    void showDriverPromptForDutyStatus( Context applicationContext, int requestCode );

    /**
     * Lets callers check whether a given view class is the duty status prompt without depending on
     * its concrete type.
     */
    public boolean isViewClassDriverPromptForDutyStatus( Class viewClass );

    public PendingIntent getDriverPromptForDutyStatusIntent( Context applicationContext, int requestCode );

    void showLogViewCertify( Context applicationContext, int requestCode, boolean isPrimaryDriver,
                             DTDateTime currentDateUtc, boolean isForceAccept );

    void showLogViewDaysOutOfCycleCertify( Context applicationContext, int requestCode, boolean isPrimaryDriver, boolean isForceAccept );

    void showNewDriverLogEntrySelection( Context applicationContext, int requestCode );

    /**
     * action is the editor action (add, update or remove) and isPrimaryDriver selects the driver
     * whose log the editor works on.
     */
    void showDriverLogEntryEditor( Context applicationContext, int requestCode, IDriverLogEntry currentLogEntry, int action,
                                   boolean isPrimaryDriver );

    void showUvaReview( Context applicationContext, int requestCode, boolean isPrimaryDriver );

    void showUvaReviewConfirm( Context applicationContext, int requestCode );

    void showCancelConfirm( Context applicationContext, String title, String message, int requestCode );

    void showLogEditConfirm( Context applicationContext, int requestCode, boolean isPrimaryDriver );

    void showForceLogoutView( Context applicationContext, int requestCode, int screenMode, boolean isPrimary );

    void showHostEditEldReview( Context applicationContext, int requestCode, boolean isPrimaryDriver, int entryIndexNumber );

    void showVehicleTrailerDistanceSelect( Context applicationContext, int requestCode, List<VehicleTrailerDistance> vehicleTrailerDistances,
                                           boolean isPrimaryDriver );

    void showViolationChangeList( Context applicationContext, int requestCode, List<ViolationChangeInfo> violationChangeInfos );

    void showCertifyPreviousLogDays( Context applicationContext, int requestCode );

    void showCertifyPreviousDayLogsAfterAnEdit( Context applicationContext, int requestCode, boolean isPrimaryDriver );

    void showHostEditAOBRDReview( Context applicationContext, int requestCode, boolean isPrimaryDriver, int screenMode, DTDateTime utcOldestLogDate );

    void showDriverPromptForDeferralAfterOffDutyTime( Context applicationContext, int requestCode );
 
    /**
     * driver1DeferredDay1 and driver1DeferredDay2 are the deferred times, in seconds, shown for
     * day 1 and day 2. The request code comes last.
     */
    void showDeferredTimeConfirmScreen( Context applicationContext, int driver1DeferredDay1, int driver1DeferredDay2, int requestCode );

    void showValidationCheckList( Context applicationContext, int requestCode, List<ValidationCheckInfo> validationCheckInfos,
                                  boolean isInViolation );

    /**
     * isManualTest runs the diagnostics manual transfer test instead of generating and sending the
     * ERODS file.
     */
    void showErodsFileTransfer( Context applicationContext, int requestCode, boolean isPrimaryDriver, boolean isManualTest );

    void showErodsFileTransferHistory( Context applicationContext, int requestCode, boolean isPrimaryDriver );

    public void showDriverCarrierChangeScreen( Context applicationContext, int requestCode, boolean isPrimaryDriver );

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
