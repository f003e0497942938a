/*
 * Runs the stop-and-confirm sequence off the main thread for the check-stop screen and reports
 * completion as a view action. start posts one job to a dedicated background handler. That job
 * sends the stop command through StopObc. When the send succeeds and the linked OBC's force-stop
 * status says events must be waited on, the job blocks in CheckStopObc until the relay confirms or
 * the wait times out, then resets that status. Both branches tell the view to finish with
 * RESULT_OK. The handler thread runs from construction until onCleared.
 */
package com.pelrarel.ignition.application.vehicle.view.viewmodel;

import android.app.Activity;
import android.app.Application;

import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.ICheckStopObcContract;
import com.pelrarel.ignition.application.vehicle.worker.CheckStopObc;
import com.pelrarel.ignition.application.vehicle.worker.StopObc;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;

public class CheckStopObcViewModel extends BaseViewModel<ICheckStopObcContract.View>
{
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("CheckStopObcViewModel");

    public CheckStopObcViewModel(final Application application) {
        super(application);

        // Started in the constructor so that start can post work straight away.
        mBackgroundHandler.start();
    }

    public void start()
    {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // The && short-circuits, so the wait-events check runs only after a successful
                // stop command.
                if (new StopObc().doOperation(null) &&
                        VehicleApplication.getLinkedObc().getObcForceStopStatus().isNeedWaitEvents())
                {
                    CheckStopObc checkStopObc = new CheckStopObc();
                    // Blocks this background thread for up to 120 one-second polls; its return
                    // value is not used here.
                    checkStopObc.doOperation();
                    // Reset after waiting so that later checks start from a fresh status.
                    VehicleApplication.getLinkedObc().getObcForceStopStatus().resetValue();
                    addViewAction(new IViewAction<ICheckStopObcContract.View>() {
                        @Override
                        public void execute(final ICheckStopObcContract.View view)
                        {
                            view.finishDisplay(Activity.RESULT_OK);
                        }
                    });
                }
                else
                {
                    addViewAction(new IViewAction<ICheckStopObcContract.View>() {
                        @Override
                        public void execute(final ICheckStopObcContract.View view)
                        {
                            view.finishDisplay(Activity.RESULT_OK);
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onCleared()
    {
        // The background thread is stopped when the view model is cleared, before the base cleanup
        // runs.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
