/*
 * Defines the result codes and the view and presenter calls for the login validation screens.
 * These cover failures such as a wrong password, a locked driver or no network, the offline and
 * paper-log modes, and PIN or password reset.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

import java.util.UUID;

/**
 * The interface between the Presenter and View layers for the Logical Login Authentication (validate) set of display.
 *
 */
public interface ILoginConfirmContract {

    /**
     * Values are distinct within this contract (2 to 8) but overlap ILoginProcessContract's codes.
     * For example, 2 is a confirmed validation here and a driver login there, so a caller must
     * know which screen answered.
     */
    int RESULT_CODE_VALIDATE_CONFIRM_OK = 2;
    int RESULT_CODE_EXIT_APPLICATION = 5;
    int RESULT_CODE_CANCEL_RETRY = 3;

    // This result code can only be sent from the Network unavailable screen.

    int RESULT_CODE_OFFLINE_OK = 4;
    int RESULT_CODE_RETRY_LOGIN = 6;
    int RESULT_CODE_VALIDATE_CONFIRM_CANCEL = 7;
    int RESULT_CODE_ONLINE_LOGIN_RESTORE = 8;

    interface View extends IBaseView {
        void initInvalidPasswordScreen(String message);
        void initNetUnavailableScreen(String message);
        void initDriverLockedScreen(String message);
        void initOfflineScreen();
        void initPaperLogScreen();
        void initFailValidateScreen(String message);
        void showConfirmScreen(String msgText, String exceptionText, boolean canGoBack, String oKText, String cancelText, int id);
        void showSetupPinInput(String headerText, String messageText, String nextText, int id);
        void showResetPasswordScreen(int id);
        void showDemoTagAlertScreen();
        void showWaitScreen(String message, UUID cancelMessageId);
        void showPhoneNumberMismatchConfirmScreen(String messageText, int id);
        void finishDisplay(int result);
        /**
         * Overload for results that carry extra data back to the caller.
         */
        void finishDisplay(int result, Intent data);
    }

    interface Presenter extends IBasePresenter {
        void result(int requestCode, int resultCode, Intent data);
        void confirmLogin();
        void retryLogin();
        void cancelLogin();
        void resetPassword();
        void processDemoTagInput(String demoTag);
    }
}
