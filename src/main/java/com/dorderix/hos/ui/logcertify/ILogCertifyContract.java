package com.dorderix.hos.ui.logcertify;

import android.content.Intent;

import androidx.loader.app.LoaderManager;

import com.dorderix.hos.ui.logcertify.model.LogCertifyViewData;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * Single Driver Log certify Interface Contract for MVP pattern
 */
public interface ILogCertifyContract {
    /**
     * Presenter interface methods.
     */
    interface Presenter extends IBasePresenter {
        /**
         * Start log certify.
         *
         * @param loaderManager the loader manager
         */
        void start(LoaderManager loaderManager);

        /**
         * Save.
         */
        void save();

        /**
         * call not ready.
         */
        void notReady();

        /**
         * @return returns true if current primary driver else returns false.
         */
        boolean isPrimaryDriver();

        /**
         * @return returns true if allow co driver in motion. Otherwise, returns false.
         */
        boolean allowCoDriverWhileInMotion();

        /**
         * The edit save data needed for edit.
         */
        void edit();

        /**
         * on result.
         *
         * @param requestCode the request code.
         * @param resultCode result code for activity.
         * @param data       intent code.
         */
        void result(final int requestCode, final int resultCode, final Intent data);

        /**
         * show previous dates title.
         */
        void showPreviousDatesTitle();

        /**
         * show date title.
         */
        void showDateTitle();
    }

    /**
     * Log certify interface to interact with log certify.
     */
    interface View extends IBaseView {
        /**
         * Show hos rule.
         *
         * @param message the string value.
         */
        void setHosRule(final String message);

        /**
         * Set Driver information for certification.
         *
         * @param driverInfo Driver info.
         */
        void setDriverInfo(final String driverInfo);

        /**
         * Set Date information for certification.
         *
         * @param dateInfo data info.
         */
        void setDateInfo(final String dateInfo);

        /**
         * Show log certify data.
         *
         * @param logCertifyViewData the log certify data.
         */
        void showLogCertifyViewData(LogCertifyViewData logCertifyViewData);

        /**
         * Finish the view.
         *
         * @param resultCode notification of save
         */
        void finishDisplay(int resultCode);

        /**
         * Set enable on or off for edit.
         *
         * @param enabled true if enabled, false otherwise.
         */
        void enableEdit(boolean enabled);

        /**
         * Show or hide the edit button.
         *
         * @param showEdit notification of show edit
         */
        void showEdit(boolean showEdit);

        /**
         * Launch Log Editor Screen.
         *
         * @param driverLogDetailData the driver log data to be edit.
         */
        void showLogEditor(int driverLogDetailData);

        /**
         * Used to restart log certify activity.
         */
        void restart();
    }
}
