/*
 * Declares the extra keys, result codes and screens used while a driver logs out. The View can
 * show progress, a form, confirmation, stop checks, an exemption message, relay update, forced
 * logout and new-version install screens, most taking a request code for the returned result.
 */
package com.pelrarel.ignition.application.login.view;

import com.dorderix.messaging.contract.form.IFormTemplate;
import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The contract between the {@link LogoutProcessPresenter} and the {@link LogoutProcessActivity}.
 */
public interface ILogoutProcessContract {

    String KEY_LOGOUT_GENERATION = "ILogoutProcessContract.KEY_LOGOUT_GENERATION";
    String KEY_IS_PRIMARY_DRIVER = "ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER";
    String KEY_SHOW_CONFIRM = "ILogoutProcessContract.KEY_SHOW_CONFIRM";
    String KEY_SHOW_FORCE_LOGOUT = "ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT";

    /**
     * Values 2 to 4 sit clear of Android's RESULT_OK (-1), RESULT_CANCELED (0) and
     * RESULT_FIRST_USER (1).
     */
    int RESULT_LOGOUT_SUCCESS = 2;
    int RESULT_CO_DRIVER_LOGOUT_SUCCESS = 3;
    int RESULT_LOGOUT_SUCCESS_INSTALL_APK = 4;

    interface View extends IBaseContract.View {
        void showWaitText(String message);
        void showFormMessageActivity(IFormTemplate formTemplate);
        /**
         * isPrimaryDriver says whether the driver or the co-driver is logging out.
         */
        void showLogoutConfirmScreen(boolean isPrimaryDriver, int resultRequestCode);
        void showCheckStopObcScreen(int resultRequestCode);
        void showMessageForEldExemption(String message,int requestCode);
        void showVehicleRelayOtaScreen(int resultRequestCode);
        void showForceLogoutScreen(boolean isPrimaryDriver, int requestCode);
        /**
         * Carries the forced-logout message through to the install screen.
         */
        void showNewVersionInstallScreen(int resultRequestCode, String forceLogoutMessage);
    }
}
