/*
 * Starts a yard move as soon as the screen is created, then calls finish. If the linked OBC is
 * connected and a validated AVL record exists, the move starts at once with that record. Otherwise
 * a waiting screen is shown and a ReadAVLDataWorker is started with this activity as its feedback
 * sink. The read result arrives through processFeedback, which closes the waiting screen and then
 * either starts the move or clears the pending special driving condition and shows why the move is
 * not available.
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
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.engine.EngineState;
import com.pelrarel.ignition.application.vehicle.worker.ReadAVLDataWorker;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * Yard Move screen - initiate a yard move event response to selection in List Menu
 */
public class YardMoveActivity extends BaseHOSTitleBarActivity implements IFeedbackSink{

    /**
     * Created once per process; it opens the waiting screen during the AVL read and closes it in
     * processFeedback.
     */
    private static final UUID AVL_READ_COMPLETE_VIEW_ID = UUID.randomUUID();

    private IDriverLog mDriverEvtLog;

    /**
     * Initialize the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_option_list);
        initTitleBar(true, getString(R.string.hos_yard_move_name), null);

        // Must run before prepareYardMove, which, like processFeedback, uses mDriverEvtLog.
        initialze();
        prepareYardMove();
        // Called whether the move started at once or an AVL read was started.
        finish();
    }

    private void initialze(){
        mDriverEvtLog = mDriverLogManager.getDriverLog();
    }

    @Override
    public int processFeedback(int feedbackFlags, String feedbackId, boolean value, Object data)
    {
        if (feedbackFlags == 6 &&
                feedbackId.equals("com_AVL_data_read"))
        {
            AppViewHandler.getInstance().finishView(AVL_READ_COMPLETE_VIEW_ID);
            if (data != null && data instanceof AvlData){
                AvlData avl = (AvlData)data;
                if (!StringUtils.isEmpty(avl.getSerialNo())) {
                    if ( EngineState.getInstance().getCurrentState() == 2) {
                        startYardMove(mDriverEvtLog, avl);
                    } else {
                        HOSApplication.getInstance().setPendingSpecialDrivingCondition(null);
                        String msg = String.format("%1$s\n%2$s%3$s\n", getString(R.string.dvir_option_list_not_available), getString(R.string.dvir_option_list_reason), getString(R.string.hos_yard_move_must_be_powered_on));
                        startConfirmActivityCannotGoBack(true, getString(R.string.hos_yard_move_name), null, true, msg, null, null, 0);
                    }
                    // Returning here skips the fallback below, which is reached only when data is
                    // missing, is not AvlData, or has an empty serial number.
                    return 0;
                }
            }
            HOSApplication.getInstance().setPendingSpecialDrivingCondition(null);
            String msg = String.format("%1$s\n%2$s%3$s\n", getString(R.string.dvir_option_list_not_available), getString(R.string.dvir_option_list_reason), getString(R.string.hos_begin_yard_move_must_have_rtlink));
            startConfirmActivityCannotGoBack(true, getString(R.string.hos_yard_move_name), null, true, msg, null, null, 0);
        }
        return 0;
    }

    private void prepareYardMove(){
        // The stored AVL is used only when the OBC also reports connected; a connected link with
        // no validated AVL still starts a fresh read.
        AvlData lastAvl = IgnitionGlobals.getValidatedAvl();
        if (VehicleApplication.getLinkedObc().isConnected() && lastAvl != null){
            startYardMove(mDriverEvtLog, lastAvl);
        } else {
            showWaitScreen(getString(R.string.vehicle_try_connecting_msg), AVL_READ_COMPLETE_VIEW_ID);
            (new ReadAVLDataWorker(this, true)).execute();
        }
    }

    private void startYardMove(IDriverLog driverEvtLog, IVehicleInfo avlData){
        // Passes an empty string as the third argument.
        YardMoveHandler.getInstance().startYardMove(driverEvtLog, avlData, "");
    }
}
