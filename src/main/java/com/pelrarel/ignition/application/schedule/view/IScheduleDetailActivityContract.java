/*
 * Declares the schedule detail view, extending the base view with manual scheduled-stop starting.
 */
package com.pelrarel.ignition.application.schedule.view;

import com.pelrarel.ignition.application.view.IBaseContract;

public interface IScheduleDetailActivityContract
{
    interface View extends IBaseContract.View
    {
        void startScheduledStopManually();
    }
}
