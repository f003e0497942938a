/*
 * Saves a new shipping entry for the logged-in driver and then either asks for a pre-trip
 * inspection or closes the screen. addShippingInfo posts the work to mBackgroundHandler, which
 * updates and saves the shared ShippingList singleton. After the save it queues view work that
 * decides between showPreTripDialog and finishDisplay. result() handles the answer to that dialog,
 * and cancel() closes the screen without saving. Every access to mView goes through mViewManager.
 */
package com.pelrarel.ignition.application.hos.view.presenter;

import android.app.Activity;
import android.content.Intent;

import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.hos.view.IAddShippingInfoContract;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;

import java.util.List;

/**
 * Presenter for {@link com.pelrarel.ignition.application.hos.view.IAddShippingInfoContract.View}.
 */
public class AddShippingInfoPresenter extends BasePresenter<IAddShippingInfoContract.View> implements
        IAddShippingInfoContract.Presenter
{
    /**
     * Request code given to showPreTripDialog and matched again in result(); results carrying any
     * other request code are ignored there.
     */
    private static final int REQUEST_PROMPT_PRE_TRIP = 1;

    /**
     * Worker thread for the ShippingList update. It is started in the constructor and stopped in
     * onDestroyed, so it lives as long as the presenter.
     */
    private final BackgroundHandler mBackgroundHandler;

    /**
     * Creates a new instance of {@link AddShippingInfoPresenter}.
     */
    public AddShippingInfoPresenter()
    {
        mBackgroundHandler = new BackgroundHandler(AddShippingInfoPresenter.class.getSimpleName());
        mBackgroundHandler.start();
    }

    @Override
    public void onDestroyed()
    {
        mBackgroundHandler.stop();
    }

    @Override
    public void addShippingInfo(final Shipping shipping)
    {
        // The list is read, updated and saved off the caller's thread. The view decision is queued
        // only after save() returns.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ShippingList shippingList = ShippingList.getInstance();

                // The true flag selects the primary driver's list, the same flag used when the
                // primary entry is added below.
                List<Shipping> lastShippingList = shippingList.getShippingList(true);
                if (!lastShippingList.isEmpty())
                {
                    // Compares the new entry with the last primary entry. When the calendar dates
                    // differ, removeAll clears the stored list before the new entry goes in. On
                    // the same date the entry is simply appended. An empty list skips the check
                    // entirely.
                    Shipping lastShipping = lastShippingList.get(shippingList.getShippingList(true).size() - 1);
                    if (!shipping.getTime().isSameCalendarDate(lastShipping.getTime()))
                    {
                        shippingList.removeAll();
                    }
                }

                // The primary list always gets the entry. During a co-login the co-driver list
                // gets a clone, so the two lists hold separate Shipping objects. save() runs once,
                // after both adds.
                shippingList.add(shipping, true);
                if (LoginApplication.getInstance().isCoLogin())
                {
                    shippingList.add(shipping.clone(), false);
                }
                shippingList.save();

                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The prompt is needed only when all three conditions hold: the pre-trip
                        // inspection is not done, the configured value is nonzero, and the driver
                        // is not ELD exempt. A null driver counts as not exempt. Failing any one
                        // of them just closes the screen.
                        boolean beforePreInspectionDone = InspectionState.getInstance().isPreInspectionDone();
                        int prepreInspection = Config.getInstance().getDvirModule().getVehiclePreTripInspection();
                        Driver driver = LoginApplication.getInstance().getDriver();
                        boolean isEldExempt = driver != null && driver.isEldExempt();
                        // if pretrip inspection is required - trigger inspection
                        if (!beforePreInspectionDone && prepreInspection != 0 && !isEldExempt)
                        {
                            mView.showPreTripDialog(REQUEST_PROMPT_PRE_TRIP);
                        }
                        else
                        {
                            mView.finishDisplay();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void cancel()
    {
        // Nothing is saved on cancel; the screen is only closed.
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.finishDisplay();
            }
        });
    }

    @Override
    public void result(int requestCode, int resultCode, Intent data)
    {
        // With RESULT_OK the inspection screen is shown before this screen closes. Any other
        // result code, cancel included, only closes it.
        if (requestCode == REQUEST_PROMPT_PRE_TRIP)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showInspectionScreen();
                        mView.finishDisplay();
                    }
                });

            }
            else
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.finishDisplay();
                    }
                });
            }
        }
    }
}
