package com.pelrarel.ignition.application.dashboard.view;

import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * Dashboard constants and the view contract.
 */
public interface IDashboardContract
{
    String DASHBOARD = "IDashboardContract.DASHBOARD";
    String ACTION_SHOW_LOG_VIEW = "IDashboardContract.ACTION_SHOW_LOG_VIEW";
    String ACTION_DUTY_STATUS = "IDashboardContract.ACTION_DUTY_STATUS";
    String ACTION_NEW_REMARK = "IDashboardContract.ACTION_NEW_REMARK";
    String ACTION_LOGOUT = "IDashboardContract.ACTION_LOGOUT";
    String ACTION_SHOW_INSPECTION_SUMMARY = "IDashboardContract.ACTION_SHOW_INSPECTION_SUMMARY";
    String ACTION_START_INSPECTION = "IDashboardContract.ACTION_START_INSPECTION";
    String KEY_IS_FORCED_LOGOUT = "IDashboardContract.KEY_IS_FORCED_LOGOUT";
    /**
     * This value contains a space after the dot, unlike the other keys. Any code that reads it has
     * to use this exact constant.
     */
    String KEY_IS_PRIMARY_DRIVER = "IDashboardContract. KEY_IS_PRIMARY_DRIVER";

    /**
     * Option codes are not in numeric order here (OPT_CO_LOGIN is 2). Each value must stay
     * distinct and unchanged because callers compare against them.
     */
    int OPT_DELAY = 1;
    int OPT_LOGOUT = 3;
    int OPT_CO_LOGOUT = 4;
    int OPT_SWITCH_DRIVER = 5;
    int OPT_CO_LOGIN = 2;
    int OPT_UNPLANNED_STOP = 6;
    int OPT_PERFMON = 7;
    int OPT_MILESAHEADDRIVE = 8;

    /**
     * 4097 is 0x1001.
     */
    final static int REQUEST_CODE_APP_IS_DOWNLOADING = 4097;

    /**
     * Screens and actions the dashboard presenter can ask its view to show.
     */
    interface View extends IBaseContract.View
    {
        void showShippingInfoScreen(boolean editEnabled);

        void showTripDelayScreen(IStop stop, int action);

        void showAddUnplannedStopScreen(String cmdId);

        void showTripSuspendOrCompleteScreen(ITripDetail tripDetail, int action);

        void showPerformanceMonitoringSummaryScreen();

        void showEnterRouteIdScreen(boolean oldIsActive, boolean newIsActive, int menuId);

        void showDialogBox(String visName, String confirmTxt, String data, String parameters);

        void showToastScreen(String message);

        void showInspectionScreen(int menuId);

        void showConfirmAlignLeftScreen(String title, String msg, boolean addCancelButton, String parameters, String param2, int tag);

        void showConfirmScreen(String title, String msg, boolean addCancelButton, String parameters, String param2, int tag);

        void showLogoutProcessScreen(boolean showRemoveTripPrompt, boolean showOnlyDistance, boolean showBconOption,
                                            int coLogoutMsgId, int logoutMsgId);

        void startDashboardApplication();

        void showLoginScreen(String val, int TPMS_AUTH_CODE);

        void installApkPackage();

        void showEldDisconnectedActivity();

        void showEldDisconnectedMessage(boolean isDisconnected);

        void saveDrawerLayout();
    }
}
