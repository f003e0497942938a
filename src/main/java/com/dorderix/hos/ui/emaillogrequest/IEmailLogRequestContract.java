package com.dorderix.hos.ui.emaillogrequest;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * This class provides the contract for the "Send Driver Log" display.
 */
public interface IEmailLogRequestContract
{
    /**
     * This class defines what the {@link com.dorderix.hos.ui.emaillogrequest.EmailLogRequestActivity} can perform.
     */
    interface View extends IBaseView
    {
        void showEmailMessage(String processTitle, String processMessage, int actionType);
        void finishDisplay(int resultCode);
        String getEmailCommentText();
        String getEmailAddressText();
    }

    /**
     * This class defines what the {@link com.dorderix.hos.ui.emaillogrequest.presenter.EmailLogRequestPresenter} can perform.
     */
    interface Presenter extends IBasePresenter
    {
        /**
         * Action types passed to showEmailMessage, which set the buttons and callbacks the dialog
         * offers.
         */
        int SEND_EMAIL_DRIVER_LOG = 0;
        int SEND_CANADIAN_DATA_TRANSFER = 1;
        int VERIFY_ELD_CONNECTIVITY_BEFORE_DATA_TRANSFER = 2;
        int NO_ELD_lOGIN_LOGOUT_EVENTS_FOUND_PREVENT_DATA_TRANSFER = 3;

        boolean hasEldLoginLogoutEventsForReportingPeriod();
        void cancel();
        void send();
        void checkEldConnectivityForCanadaDataTransfer();
        void sendCanadaDataTransfer();
        void messageDismissed();
    }

    /**
     * Callbacks from the message dialog, implemented by the hosting activity.
     */
    interface RequestSent
    {
        void onRequestSent();
        void onDataTransferRequested();
    }
}
