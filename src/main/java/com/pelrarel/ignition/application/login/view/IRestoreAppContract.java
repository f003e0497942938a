/*
 * Pairs the app-restore screen with a Presenter whose result method takes the request code, result
 * code and Intent of answers from the screens the View opens, such as the paper log, duty status
 * and reconnect prompts.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * The contract between the {@link RestoreAppActivity} and the {@link RestoreAppPresenter}.
 */
public interface IRestoreAppContract {

    interface View extends IBaseView {
        void connectAmgc(int requestCode);
        void promptForPaperLogMode(int requestCode);
        void promptForDutyStatusChange(int dutyStatus, int requestCode, boolean isDriver);
        void promptReconnectVehicle(int requestCode);
        void finishDisplay(int resultCode);
        void showWaitText(String message);
    }

    interface Presenter extends IBasePresenter {
        void result(int requestCode, int resultCode, Intent data);
    }
}
