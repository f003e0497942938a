package com.pelrarel.ignition.application.setting.view.diagnostic;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * The interface between the Presenter and View layers of the diagnostic screen that fills the
 * driver log with a pattern of duty status entries.
 */
public interface ICreateDutyStatusDiagnosticContract
{
    interface View extends IBaseView
    {
        void enableCreateDutyStatusEntriesButton(boolean isEnabled);

        void showToast(String message);

        void finishDisplay(int resultCode);
    }

    interface Presenter extends IBasePresenter
    {
        /**
         * Adds numberOfEntryPairsPerDay On/Off duty pairs to each of the numberOfDaysPrior days
         * before today, on the primary or co-driver log.
         */
        void createDutyStatusEntries(boolean isPrimaryDriver, int numberOfEntryPairsPerDay, int numberOfDaysPrior, long relaySerialNumber);
    }
}
