/*
 * Runs the OBC swap for the confirmation screen, doing the work on its own background thread so
 * the UI thread is not blocked. On confirm, it disables the buttons, then on the background thread
 * checks ELD capability, writes a driver-log exception entry, asks the resolved OBC to swap, and
 * on success disassociates the vehicle and clears the linked OBC. In every case a message is
 * chosen and shown on a swap-complete page. When that page returns, result() re-enables the
 * buttons and closes back to startup. Every call into the view goes through
 * mViewManager.withViewQueued, never straight from the background thread.
 */
package com.pelrarel.ignition.application.setting.view.setup.obcclear.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.setting.view.setup.obcclear.IObcClearContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

public class ObcClearPresenter extends BasePresenter<IObcClearContract.View> implements IObcClearContract.Presenter
{
    private static final String LOG_TAG = ObcClearPresenter.class.getSimpleName();

    /**
     * Used as the result code for the swap-complete page and as the request code that result()
     * accepts; the two uses must match.
     */
    private static final int RESULT_OBC_CLEAR = 1;

    private final IPortableIoC mContainer;
    private final Context mApplicationContext;
    private final BackgroundHandler mBackgroundHandler;

    public ObcClearPresenter()
    {
        mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);
        mBackgroundHandler = new BackgroundHandler(ObcClearPresenter.class.getSimpleName());
        // The thread starts as soon as the presenter is built and runs until onDestroyed stops it.
        mBackgroundHandler.start();
    }

    @Override
    public void onDestroyed()
    {
        mBackgroundHandler.stop();
    }

    @Override
    public void confirmObcSwap() {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                // Disabled before any work is posted, so OK cannot start a second swap and Cancel
                // cannot close the screen while one is running.
                mView.enableButtons(false);
            }
        });

        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.get().i(LOG_TAG, "confirmObcSwap(): OBC swap triggered");

                String confirmMessage;
                LinkedObc linkedObc = VehicleApplication.getLinkedObc();

                // check if a relay can have a compatible ELD
                if (!linkedObc.isEldCapable())
                {
                    // Ineligible devices skip both the driver-log entry and the swap command; only
                    // this message is shown.
                    confirmMessage = mApplicationContext.getString(R.string.settings_setup_relay_swap_failure_eld_incapable);
                    Logger.get().d(LOG_TAG, "confirmObcSwap(): OBC is not ELD capable");
                }
                else
                {
                    // Create an exception alert event before attempting the swap. If the swap succeeds,
                    // the vehicle is disassociated and the linked OBC is cleared.
                    createObcSwapAlert();

                    IObcManager obcManager = mContainer.resolve(IObcManager.class);
                    IObc obc = obcManager.get();
                    // A null OBC counts as a failed swap, and because of short-circuiting
                    // obcSwap() is not called on it.
                    boolean isSwapSuccessful = obc != null && obc.obcSwap();

                    Logger.get().i(LOG_TAG, "confirmObcSwap(): OBC Swap command result: " + isSwapSuccessful);

                    String obcName;
                    if (!isSwapSuccessful)
                    {
                        // Uses the same type-to-name mapping as the activity's getObcString: IVGB
                        // and AMGC get their own names, and any other type gets the relay name.
                        switch (linkedObc.getTelematicsDeviceType())
                        {
                            case IVGB:
                                obcName = mApplicationContext.getString(R.string.obc_name_ivgb);
                                break;
                            case AMGC:
                                obcName = mApplicationContext.getString(R.string.obc_name_amgc);
                                break;
                            default:
                                obcName = mApplicationContext.getString(R.string.obc_name_relay);
                                break;
                        }
                        confirmMessage = mApplicationContext.getString(R.string.settings_setup_obc_swap_failure, obcName);
                        Logger.get().d(LOG_TAG, "confirmObcSwap(): OBC swap was not successful.");
                    }
                    else
                    {
                        switch (linkedObc.getTelematicsDeviceType())
                        {
                            case IVGB:
                                confirmMessage = mApplicationContext.getString(R.string.settings_setup_ivgb_swap_success);
                                break;
                            case AMGC:
                                confirmMessage = mApplicationContext.getString(R.string.settings_setup_amgc_swap_success);
                                break;
                            default:
                                confirmMessage = mApplicationContext.getString(R.string.settings_setup_relay_swap_success);
                                break;
                        }

                        // disassociate the vehicle
                        VehicleApplication.getInstance().disassociateVehicle(0,
                            IVehicleAssociationEventData.EventSourceType.ManualVehicleDisassociation);
                        // clear the linked obc
                        VehicleApplication.clearLinkedObc();
                    }
                }

                // Final copy so the anonymous Runnable can capture it; it holds whichever of the
                // ineligible, failure or success messages was chosen above.
                final String toast = confirmMessage;
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // All three outcomes end here with the same RESULT_OBC_CLEAR code, so
                        // result() handles success and failure alike.
                        mView.showObcSwapComplete(toast, RESULT_OBC_CLEAR);
                    }
                });
            }
        });
    }

    private void createObcSwapAlert()
    {
        Logger.get().d(LOG_TAG, "createObcSwapAlert(): Exception alert event created for the OBC swap process.");
        // Both services are resolved on each call, on the background thread, and the entry is
        // written whether or not the swap then succeeds.
        IDriverLogManager driverLogManager = mContainer.resolve(IDriverLogManager.class);
        IDriverLogUtils driverLogUtils = mContainer.resolve(IDriverLogUtils.class);
        driverLogUtils.createExceptionDriverLogEntry(driverLogManager.getDriverLog(), 8, "");
    }

    @Override
    public void cancelObcSwap()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                // Cancelling does no swap and writes no log entry; it only closes this screen with
                // RESULT_CANCELED.
                mView.finishDisplay(Activity.RESULT_CANCELED);
            }
        });
    }

    @Override
    public void result(int requestCode, int resultCode, Intent data)
    {
        // Only handle the return from the OBC swap confirmation page.
        if (requestCode == RESULT_OBC_CLEAR)
        {
            // resultCode and data are not read, so any return from the swap-complete page,
            // whatever the outcome, leads to finishObcClear with RESULT_OK.
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.enableButtons(true);
                    mView.finishObcClear(Activity.RESULT_OK);
                }
            });
        }
    }
}
