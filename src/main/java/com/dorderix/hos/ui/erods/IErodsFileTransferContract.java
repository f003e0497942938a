package com.dorderix.hos.ui.erods;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * Contract implemented between file transfer UI and presenter.
 */
public interface IErodsFileTransferContract
{
    /**
     * Implemented by ErodsFileTransferActivity. The select methods only update the display and do
     * not notify the presenter back.
     */
    interface View extends IBaseView
    {
        /**
         * Display radio button selection to web services transfer type
         */
        void selectWebServicesFileTransfer();

        /**
         * Display radio button selection to email transfer type
         */
        void selectEmailFileTransfer();

        /**
         * Display transfer message to user
         * @param title - Dialog title
         * @param message - Transfer message
         */
        void showTransferMessage(String title, String message);

        /**
         * End display
         * @param resultCode - Activity result
         */
        void finishDisplay(int resultCode);

        /**
         * Show transfer history for provided driver profile
         * @param isPrimaryDriver - true to show history for primary driver; false for co driver
         */
        void showTransferHistory(boolean isPrimaryDriver);
    }

    /**
     * The activity calls these only while it has a presenter and notifications are enabled.
     */
    interface Presenter extends IBasePresenter
    {
        /**
         * Web services file transfer type selected
         */
        void selectWebServicesFileTransferType();

        /**
         * Email file transfer type selected
         */
        void selectEmailFileTransferType();

        /**
         * File comment changed
         * @param fileComment - File comment
         */
        void fileCommentChanged(String fileComment);

        /**
         * View file transfer history
         */
        void viewHistory();

        /**
         * Send file
         */
        void send();

        /**
         * Cancel file transfer
         */
        void cancel();

        /**
         * Transfer message dialog acknowledged
         */
        void transferMessageComplete();
    }

    /**
     * Interface used to pass transfer message result from dialog to parent activity
     */
    interface TransferMessageResult
    {
        /**
         * Message acknowledged by user
         */
        void onTransferMessageComplete();
    }
}
