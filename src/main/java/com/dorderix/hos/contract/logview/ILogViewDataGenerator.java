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
     * Synchronous variant that returns the data for the day instead of using a callback;
     * headerTimestampLocal is the local time shown as current time in the Canadian header and
     * may be null.
     */
    LogViewData getLogViewDataForDay(DTDateTime dayUtc, DTDateTime headerTimestampLocal);

    /**
     * Receives the result of getLogViewData.
     */
    interface Callback
    {
        void onLogViewDataReady(LogViewData logViewData);
    }
}
