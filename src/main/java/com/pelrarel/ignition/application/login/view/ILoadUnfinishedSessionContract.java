package com.pelrarel.ignition.application.login.view;

import android.app.Activity;
import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * The interface between the Presenter and View layers for the display wherein the driver is asked if they want to
 * continue logged in with an unfinished session.
 *
 */
public interface ILoadUnfinishedSessionContract {

    /**
     * Load results map directly onto the platform OK and CANCELED codes.
     */
    int RESULT_LOAD_SUCCESS = Activity.RESULT_OK;
    int RESULT_LOAD_FAILED = Activity.RESULT_CANCELED;

    interface View extends IBaseView {
        void showLoginScreen();
        /**
         * The int is the request code for the confirm screen result.
         */
        void showPowerCyclePersonalConveyanceConfirmScreen(int id);
        void showConfirmScreen(boolean canGoBack, String title, String question, int requestCode);
        void showConfirmScreenWithKey(final boolean canGoBack, final String cancelEngineOnTextMessage ,final String canceleEngineOffTextMessage, final int requestCode);
        void showWaitText(String text);
        void finishDisplay(int resultCode);
    }

    interface Presenter extends IBasePresenter {
        /**
         * Receives the confirm screen results, matched by requestCode.
         */
        void result(int requestCode, int resultCode, Intent data);
    }
}
