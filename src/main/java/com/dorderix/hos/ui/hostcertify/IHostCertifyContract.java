/*
 * Declares the view and presenter sides of the host certification screen. The presenter loads
 * data, pushes text and certification data into the view, and can ask the view to reload or
 * finish. The view also exposes the shared list of older dates.
 */
package com.dorderix.hos.ui.hostcertify;

import androidx.loader.app.LoaderManager;

import com.dorderix.hos.ui.hostcertify.model.HostCertifyData;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface IHostCertifyContract {
    interface View extends IBaseView {
        /**
         * Shows the loaded certification data.
         *
         * @param data {@link HostCertifyData} model.
         */
        void showLogCertifyViewData(HostCertifyData data);

        /**
         * Restarts the screen, carrying the presenter's driver flag and date.
         */
        void reloadActivity();

        void setDateInfo(String currentDate);

        void setHosRule(String hosRule);

        void setDriverInfo(String driverInfo);

        /**
         * Sets the activity result code and closes the screen.
         */
        void finishDisplay(int result);

        List<DTDateTime> showOlderHostEditDriverLogDates();
    }

    interface Presenter extends IBasePresenter {
        /**
         * The view calls this from onStart with its LoaderManager.
         */
        void start(LoaderManager loaderManager);

        void showDateTitle();

        void setDateCertified();

        /**
         * Read by reloadActivity to build the next screen's intent.
         */
        DTDateTime getCurrentDateUtc();

        boolean isPrimaryDriver();
    }
}
