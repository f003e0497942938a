/*
 * Lists every outcome a synchronization run can report and the screens the View may open during
 * it, each with a request code for its answer; finishDisplay closes the screen with a result code.
 */
package com.pelrarel.ignition.application.login.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The contract between {@link SynchronizeAppActivity} and {@link SynchronizeAppPresenter}.
 */
public interface ISynchronizeAppContract {

    /**
     * One success value, one value for each kind of data whose sync failed, plus vehicle
     * unavailable, aborted and a general failure.
     */
    enum SyncRequestResult {
        SYNCHRONIZE_REQUESTS_SUCCESS,
        SYNC_REQUEST_FAILED_DRIVER_LOG,
        SYNC_REQUEST_FAILED_MODULES,
        SYNC_REQUEST_FAILED_COMPANY,
        SYNC_REQUEST_FAILED_VEHICLE,
        SYNC_REQUEST_FAILED_FLEET,
        SYNC_REQUEST_FAILED_FORMS,
        SYNC_REQUEST_FAILED_MESSAGES,
        SYNC_REQUEST_VEHICLE_UNAVAILABLE,
        SYNC_REQUEST_FAILED_SITES,
        SYNC_REQUEST_FAILED_CARRIERS,
        SYNC_REQUEST_ABORTED,
        SYNC_REQUEST_FAILED
    }

    interface View extends IBaseContract.View {
        void showLoginConfirm(int requestCode, int errorCode);
        void connectIvg(int requestCode);
        void connectAmgc(int requestCode);
        void displayOffDutyAdjusted(int requestCode);
        void promptForDutyStatusChange(int dutyStatus, int requestCode, boolean isDriver);
        /**
         * Title and message are passed as resource ids, not as text.
         */
        void showVehicleUnavailable(int requestCode, int titleResId, int messageResId);
        @Override
        void finishDisplay(int resultCode);
    }
}
