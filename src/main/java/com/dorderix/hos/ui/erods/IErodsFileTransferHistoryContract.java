package com.dorderix.hos.ui.erods;

import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

import java.util.List;

/**
 * Contract implemented between file transfer history UI and presenter.
 */
public interface IErodsFileTransferHistoryContract
{
    /**
     * Implemented by ErodsFileTransferHistoryActivity. Entries are pushed in through showHistory.
     */
    interface View extends IBaseView
    {
        /**
         * Show file transfer history
         * @param entries - History entries to show
         */
        void showHistory(List<IRemarkDriverLogEntry> entries);

        /**
         * End display
         * @param resultCode - Activity result
         */
        void finishDisplay(int resultCode);
    }

    /**
     * Declares nothing beyond IBasePresenter. The view is driven only through its View methods.
     */
    interface Presenter extends IBasePresenter
    {
    }
}
