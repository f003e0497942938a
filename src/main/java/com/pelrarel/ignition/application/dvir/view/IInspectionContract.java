/*
 * Constants and view contract for the inspection flow: request codes, the intent key for the app
 * id, short-way values, item-mode values and view callbacks. DvirActivity uses KEY_APP_ID and
 * INSPECTION_ITEMS_MODE_HOOK_TRAILER when it opens the hook-trailer inspection.
 */
package com.pelrarel.ignition.application.dvir.view;

import com.pelrarel.ignition.application.view.IBaseContract;

public interface IInspectionContract {

    /**
     * Together with the group from 1 to 5 below, these request codes cover 1 to 16 with each value
     * used once, so results from different screens cannot be confused.
     */
    public static final int REQUEST_ENTER_MANUAL_LOCATION_SHOW_PREVIOUS_INSPECTION = 6;
    public static final int REQUEST_ENTER_MANUAL_LOCATION_SELECT_TRAILER = 7;
    public static final int REQUEST_INSPECTION_CONFIRM_SCREEN = 8;
    public static final int REQUEST_RETRY_CONNECT_VEHICLE = 9;
    public static final int REQUEST_ENTER_MANUAL_MODE = 10;
    public static final int REQUEST_CODE_ASK_CONFIRM_SHORT_HAUL_LOCATION = 11;
    public static final int REQUEST_INSPECTION_ASK_SAFE = 12;
    public static final int REQUEST_INSPECTION_SAFETY_CONFIRMATION = 13;
    public static final int REQUEST_INSPECTION_TRAILER_CONFIRM = 14;
    public static final int REQUEST_ELD_LOGOUT = 15;
    public static final int REQUEST_BACK_TO_DASHBOARD = 16;

    public static final int REQUEST_CONNECT_TO_VEHICLE = 1;
    public static final int REQUEST_PREV_INSPECTION = 2;
    public static final int REQUEST_TRAILER_SELECTED = 3;
    public static final int REQUEST_INSPECTION_DEFECT = 4;
    public static final int REQUEST_UNVERIFIED_ODOMETER_CONFIRM = 5;

    /**
     * Intent extra key under which the calling application's id is passed.
     */
    public static final String KEY_APP_ID = "IInspectionContract.KEY_APP_ID";
    public static final int INSPECTION_SHORT_WAY_COMMON = 0;
    public static final int INSPECTION_SHORT_WAY_PRE = 1;
    
    /**
     * Values for the item-mode extra; HOOK_TRAILER is the one DvirActivity sets.
     */
    public static final int INSPECTION_ITEMS_MODE_COMMON = 0;
    public static final int INSPECTION_ITEMS_MODE_HOOK_TRAILER = 1;
    public static final int INSPECTION_ITEMS_MODE_DROP_TRAILER = 2;

    // View interface
    public interface View extends IBaseContract.View {
        /**
         * As in the confirm contract, View in these parameters names this nested interface;
         * showDropTrailerScreen takes an app id where the others take a request code.
         */
        void showPromptForManualLocationScreen(View inspView, int requestId);
        void showDropTrailerScreen(View inspView, int appId);
        void showSelectTrailerScreen(View inspView, int requestId);
        void showInspectionConfirmScreen(View inspView, int requestId);
        void showInspectionFormMessageEditScreen(View inspView, boolean isVehicle, int requestId);
        void showPreviousInspectionScreen(View inspView, int requestId);
    }

}
