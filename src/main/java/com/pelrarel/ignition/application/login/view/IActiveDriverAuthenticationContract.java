/*
 * Declares the calls the active-driver authentication screen must answer: finishing with a result
 * code, cancelling to home, plain finishing, and showing a confirmation.
 */
package com.pelrarel.ignition.application.login.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * Contract for the active driver authentication screen.
 *
 */

public interface IActiveDriverAuthenticationContract {
    String INTENT_FILTER_CLOSE_AUTHENTICATION = "com.pelrarel.ignition.application.login.view.CLOSE_AUTHENTICATION";

    interface View extends IBaseContract.View {
        @Override
        void finishDisplay(int resultCode);
        void cancelAndJumpToHomeScreen();
        void onFinish();
        void showConfirmScreen(String title, String message, int requestCode);
    }
}
