/*
 * Starts personal conveyance without a lasting screen of its own: onCreate loads the driver log,
 * starts the attempt, then calls finish. If the linked OBC is connected and validated AVL data
 * already exists, the data goes straight to PersonalConveyanceHandler. Otherwise a wait screen is
 * shown and ReadAVLDataWorker runs with this activity as its feedback sink. processFeedback then
 * closes the wait screen and either starts personal conveyance or clears the pending special
 * driving condition and shows a not-available message.
 */
package com.pelrarel.ignition.application.hos.view;

import android.os.Bundle;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.vehicle.contract.IVehicleInfo;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.worker.ReadAVLDataWorker;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

public class PersonalConveyanceActivity extends BaseHOSTitleBarActivity implements IFeedbackSink
{
    private final static String LOG_TAG = PersonalConveyanceActivity.class.getSimpleName();

    /**
     * Static, so one value per process. It links the wait screen shown in
     * preparePersonalConveyance to the finishView call in processFeedback.
     */
    private final static UUID AVL_READ_COMPLETE_VIEW_ID = UUID.randomUUID();

    /**
     * Set by initialize and passed to PersonalConveyanceHandler, so it must be loaded before any
     * start attempt.
     */
    private IDriverLog mDriverEvtLog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_option_list);

        initTitleBar(true, getString(R.string.hos_personal_conveyance_name), null);

        initialize();
        // Must follow initialize, because both start paths use mDriverEvtLog.
        preparePersonalConveyance();
        finish();
    }

    private void initialize()
    {
        mDriverEvtLog = mDriverLogManager.getDriverLog();
    }

    // Callback from read AVL data.
    @Override
    public int processFeedback(int what, String key, boolean sync, Object messageData)
    {
        switch (what)
        {
            // Only code 6 with the AVL-read key is handled. Every other message is ignored, and
            // the method returns 0 in all cases.
            case 6:
            {
                if (key.equals("com_AVL_data_read"))
                {
                    // The wait screen is dismissed first, whatever the outcome.
                    AppViewHandler.getInstance().finishView(AVL_READ_COMPLETE_VIEW_ID);

                    IVehicleInfo validatedAvl = null;
                    if ((messageData != null) && (messageData instanceof AvlData))
                    {
                        AvlData avlData = (AvlData) messageData;
                        // AVL data with an empty serial number counts as unavailable, the same as
                        // null or a non-AvlData payload.
                        if (!StringUtils.isEmpty(avlData.getSerialNo()))
                        {
                            validatedAvl = avlData;
                        }
                    }

                    if (validatedAvl != null)
                    {
                        startPersonalConveyance(validatedAvl);
                    }
                    else
                    {
                        // The pending special driving condition is cleared so nothing is left
                        // waiting once personal conveyance cannot start.
                        HOSApplication.getInstance().setPendingSpecialDrivingCondition(null);

                        // Unable to get vehicle AVL data.
                        String message = String.format("%1$s\n%2$s%3$s\n", getString(R.string.dvir_option_list_not_available),
                                getString(R.string.dvir_option_list_reason), getString(R.string.hos_begin_personal_conveyance_must_have_rtlink));

                        startConfirmActivityCannotGoBack(true,
                                getString(R.string.hos_personal_conveyance_name), null, true, message, null,
                                null, 0);
                    }
                }
                break;
            }
        }// end switch
        return 0;
    }

    private void preparePersonalConveyance()
    {
        // Check if we have OBC AVL data available.
        IVehicleInfo validatedAvl = IgnitionGlobals.getValidatedAvl();
        // Both conditions are required. A connected OBC without validated AVL data still goes
        // through the worker read.
        if (VehicleApplication.getLinkedObc().isConnected() && (validatedAvl != null))
        {
            startPersonalConveyance(validatedAvl);
        }
        else
        {
            showWaitScreen(getString(R.string.vehicle_try_connecting_msg),
                    AVL_READ_COMPLETE_VIEW_ID);

            // Passing this registers the activity as the sink whose processFeedback receives the
            // read result.
            ReadAVLDataWorker readVehicleDataWorker = new ReadAVLDataWorker(this, true);
            readVehicleDataWorker.execute();
        }
    }

    private void startPersonalConveyance(final IVehicleInfo vehicleInfo)
    {
        PersonalConveyanceHandler.getInstance().startPersonalConveyance(mDriverEvtLog, vehicleInfo, "");
    }
}// end class
