/*
 * Shared constants and the view contract for the dashboard: string keys and actions, each prefixed
 * with the interface name, integer option codes, a request code, and a View interface listing the
 * screens, dialogs and actions a dashboard view has to provide on top of IBaseContract.View.
 */
package com.pelrarel.ignition.application.dashboard.view;

import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.view.IBaseContract;

public interface IDashboardContract
{
    /**
     * These keys are plain strings, so a sender and a receiver match only when both use these
     * exact constants.
     */
    String DASHBOARD = "IDashboardContract.DASHBOARD";
    String ACTION_SHOW_LOG_VIEW = "IDashboardContract.ACTION_SHOW_LOG_VIEW";
    String ACTION_DUTY_STATUS = "IDashboardContract.ACTION_DUTY_STATUS";
    String ACTION_NEW_REMARK = "IDashboardContract.ACTION_NEW_REMARK";
    String ACTION_LOGOUT = "IDashboardContract.ACTION_LOGOUT";
    String ACTION_SHOW_INSPECTION_SUMMARY = "IDashboardContract.ACTION_SHOW_INSPECTION_SUMMARY";
    String ACTION_START_INSPECTION = "IDashboardContract.ACTION_START_INSPECTION";
    String KEY_IS_FORCED_LOGOUT = "IDashboardContract.KEY_IS_FORCED_LOGOUT";
    String KEY_IS_PRIMARY_DRIVER = "IDashboardContract. KEY_IS_PRIMARY_DRIVER";

    /**
     * Option codes are distinct integers that tell the options apart; they are not listed in
     * numeric order.
     */
    int OPT_DELAY = 1;
    int OPT_LOGOUT = 3;
    int OPT_CO_LOGOUT = 4;
    int OPT_SWITCH_DRIVER = 5;
    int OPT_CO_LOGIN = 2;
    int OPT_UNPLANNED_STOP = 6;
    int OPT_PERFMON = 7;
    int OPT_MILESAHEADDRIVE = 8;

    final static int REQUEST_CODE_APP_IS_DOWNLOADING = 4097;

    /**
     * Methods with an int requestCode argument let the implementation tag the screen it opens, so
     * its result can be matched to the request later.
     */
    interface View extends IBaseContract.View
    {
        void showShippingInfoScreen(boolean forPickup);

        void showTripDelayScreen(IStop stop, int requestCode);

        void showAddUnplannedStopScreen(String tripSID);

        void showTripSuspendOrCompleteScreen(ITripDetail tripDetail, int requestCode);

        void showPerformanceMonitoringSummaryScreen();

        void showEnterRouteIdScreen(boolean canBack, boolean isStartingTrip, int requestCode);

        void showDialogBox(String title, String message, String positiveButton, String negativeButton);

        void showToastScreen(String message);

        void showInspectionScreen(int appId);

        void showConfirmAlignLeftScreen(String title, String confirmMessage, boolean isAlert, String okButtonText, String cancelButtonText, int requestCode);

        void showConfirmScreen(String title, String confirmMessage, boolean isAlert, String okButtonText, String cancelButtonText, int requestCode);

        /**
         * Both the primary driver and the co-driver log out through this one call; isPrimaryDriver
         * picks the driver, and the two flags decide whether a confirmation or a forced logout is
         * shown.
         */
        void showLogoutProcessScreen(boolean isPrimaryDriver, boolean showConfirm, boolean showForceLogout,
                                            int logoutGeneration, int requestCode);

        void startDashboardApplication();

        void showLoginScreen(String loginState, int requestCode);

        void installApkPackage();

        void showEldDisconnectedActivity();

        void showEldDisconnectedMessage(boolean show);

        void saveDrawerLayout();
    }
}
