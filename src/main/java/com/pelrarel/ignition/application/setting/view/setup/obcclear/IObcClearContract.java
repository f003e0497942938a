package com.pelrarel.ignition.application.setting.view.setup.obcclear;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * Contract between the OBC swap confirmation screen and its presenter.
 */
public interface IObcClearContract
{
    interface View extends IBaseView
    {
        /**
         * Finish the activity and store the result code. Note that this will not exit the full
         * UI of the app, it will just go back one view.
         *
         * @param resultCode The result code to pass along to parent
         */
        void finishDisplay(int resultCode);

        /**
         * Finish the activity dialogs and go back to the initialization screen.
         *
         * @param resultCode The result code to pass along to parent
         */
        void finishObcClear(int resultCode);

        /**
         * Show a confirmation page for the Obc swap
         *
         * @param message The message to show on confirmation page
         * @param resultCode The code when the confirmation page finished
         */
        void showObcSwapComplete(String message, int resultCode);

        /**
         * Methods to enable and disable edit controls on this view.
         *
         * @param areEnabled true to enable the controls, false to disable them
         */
        void enableButtons(boolean areEnabled);
    }

    /**
     * The presenter side of the OBC swap screen. Confirm and cancel come from the two buttons;
     * result receives the activity result forwarded by the view.
     */
    interface Presenter extends IBasePresenter
    {
        void confirmObcSwap();
        void cancelObcSwap();

        /**
         * Only the request code of the swap confirmation page is acted on; any other request code
         * is ignored.
         */
        void result(int requestCode, int returnCode, Intent data);
    }
}
