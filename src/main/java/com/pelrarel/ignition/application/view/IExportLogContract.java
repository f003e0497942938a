package com.pelrarel.ignition.application.view;

/**
 * Contract between the log export screen and its presenter.
 */
public interface IExportLogContract
{
    interface View
    {
        void disableStartExportButton();

        void enableStartExportButton();

        void dismissWaitCursor();

        void showWaitCursor();

        void showMessage(String s);
    }

    interface Presenter
    {
        void onStartExportClicked();

        /**
         * Clears work requests left from earlier exports.
         */
        void pruneWorkRequests();

        /**
         * Stops the presenter's export result events when its screen is destroyed.
         */
        void onDestroyed();
    }
}
