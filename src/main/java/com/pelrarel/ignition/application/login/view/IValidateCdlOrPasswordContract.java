package com.pelrarel.ignition.application.login.view;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * The contract between the {@link ValidateCdlOrPasswordPresenter} and the {@link ValidateCdlOrPasswordActivity}.
 */
public interface IValidateCdlOrPasswordContract {

    /**
     * Request types for EventRequests sent to the {@link com.dorderix.communication.contract.service.IEventRequests}.
     */
    int RESULT_CDL_VALIDATION_REQUEST_TYPE = 3;
    int RESULT_NEW_PASSWORD_UPDATE_REQUEST_TYPE = 4;

    /**
     * Results for requests to the {@link com.dorderix.communication.contract.service.IEventRequests}.
     */
    int RESULT_NET_REQUEST_SUCCESSFUL = 0;
    /**
     * Gaps in the numbering follow the codes that the event request service reports; keep these
     * values in line with it.
     */
    int RESULT_NET_UNAVAILABLE = 2;
    int RESULT_NET_USER_NOT_FOUND = 30;
    int RESULT_NET_INVALID_CDL_NUMBER = 44;
    int RESULT_NET_INVALID_PASSWORD_FORMAT = 45;

    /**
     * The View that displays to the user.
     */
    interface View extends IBaseView {
        void showWaitText(String message);
        void showRetryScreen(String title, String message, int requestCode);
        void finishDisplay(int resultCode);
    }

    /**
     * The Presenter that handles the logic in the {@link ValidateCdlOrPasswordActivity}.
     */
    interface Presenter extends IBasePresenter {
        void result(int requestCode, int resultCode, Intent data);
    }
}
