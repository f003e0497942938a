/*
 * Declares the screens the logout confirmation flow can open, each given a request code so its
 * answer comes back matched to that request, and a finishDisplay that closes with a result code.
 */
package com.pelrarel.ignition.application.login.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The contract between the {@link LogoutConfirmPresenter} and the {@link LogoutConfirmActivityImpl}.
 */
public interface ILogoutConfirmContract {

    interface View extends IBaseContract.View {
        void promptForDutyStatusChange(int dutyStatus, int resultRequestCode, boolean isPrimary);
        void promptForCancelBigDay(int resultRequestCode);
        void showCertifyPreviousDayLogs(boolean isPrimary, int resultRequestCode);
        void showVehicleRelayOtaScreen(int resultRequestCode);
        @Override
        void finishDisplay(int resultCode);
    }
}
