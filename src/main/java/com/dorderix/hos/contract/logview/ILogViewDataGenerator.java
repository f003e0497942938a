package com.dorderix.hos.contract.logview;

import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Produces LogViewData for days, either asynchronously through a callback or directly for a date
 * range.
 */
public interface ILogViewDataGenerator
{
    /**
     * Start the generator.
     */
    void start(boolean isPrimaryDriver);

    /**
     * Stop the generator.
     */
    void stop();

    /**
     * Request log view data for provided date.
     * @param dateUtc Date UTC.
     * @param callback Receives the log view data for provided date.
     */
    void getLogViewData(DTDateTime dateUtc, final Callback callback);
    /**
     * Synchronous variant that returns the data for the range instead of using a callback.
     */
    LogViewData getLogViewDataForDay(DTDateTime startDateUtc, DTDateTime endDateUtc);

    /**
     * Receives the result of getLogViewData.
     */
    interface Callback
    {
        void onLogViewDataReady(LogViewData logViewData);
    }
}
