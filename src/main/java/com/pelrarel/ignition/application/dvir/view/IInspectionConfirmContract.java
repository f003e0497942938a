/*
 * Shared constants and view contract for the inspection confirmation screen. It holds the result
 * codes that screen returns, request codes for the screens it starts, alert ids for a
 * post-inspection status check, and the callbacks a view must provide.
 */
package com.pelrarel.ignition.application.dvir.view;

import com.dorderix.messaging.contract.form.IFormTemplate;
import com.pelrarel.ignition.application.view.CommonDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.TextInputConfig;

public interface IInspectionConfirmContract
{

    /**
     * Result codes are a separate space from the request codes below, so RESULT_CODE_FINISH_DVIR
     * and REQUEST_UNSAFE_CONFIRM can both be 2 without conflict.
     */
    public static final int RESULT_CODE_FINISH_DVIR = 2;
    public static final int RESULT_CODE_RESCAN_VEHICLE = 3;

    /**
     * Each request code in this set must stay distinct from the others so replies can be told
     * apart.
     */
    public static final int REQUEST_INSP_NOTES = 1;
    public static final int REQUEST_UNSAFE_CONFIRM = 2;
    public final static int REQUEST_ENTER_SHIPPING_INFO = 5;
    public static final int REQUEST_WAIT_SCREEN = 6;
    public static final int REQUEST_RETRIEVE_TRIP_BY_ROUTE_ID = 7;
    public static final int REQUEST_RETRIEVE_ASSIGNED_ROUTES = 9;
    public static final int REQUEST_DISASSOCIATE_QUERY = 10;
    public final static int REQUEST_CHANGE_DUTY_STATUS = 12;
    public static final int REQUEST_CHECK_POST_INSPECTION_STATUS = 13;

    /**
     * 0 marks no alert; the other three are distinct ids.
     */
    public static final int ALERT_POST_INSPECTION_NONE = 0;
    public static final int ALERT_POST_INSPECTION_NEED_UPDATE_ID = 1;
    public static final int ALERT_POST_INSPECTION_UPDATE_FAIL_ID = 2;
    public static final int ALERT_POST_INSPECTION_UPDATE_SUCCESS_ID = 3;

    /**
     * Inside this interface the simple name View refers to this nested interface itself, so the
     * inspView parameters take another view of this contract, not an Android view.
     */
    public interface View extends IBaseContract.View
    {
        void startMultiButtonConfirmActivityCanNotBack(boolean isHBAvai, String titleText, Integer activityID,
                String messageText, String leftButton, String centerButton, String rightButton, int requestId);

        void removeDialogById(int id);

        void showShippingInfoScreen(View inspView, int requestId);

        void startAlertDialog(String title, String text, CommonDialog.DialogType type, int id);

        void showFormMessageActivity(IFormTemplate formTemplate);

        void showTextInputScreen(TextInputConfig primary, TextInputConfig secondary, int id);

        void selectAcceptButton();

        /**
         * Overload of showFormMessageActivity that also carries the message id of the source form.
         */
        void showFormMessageActivity(IFormTemplate formTemplate, String messageIdOfSourceForm);

        void showEnterRouteIdScreen(View inspView, int requestId);

        void showTripRetrieveRouteScreen(View inspView, String vehicleId, String driverId, int requestId);

    }

}
