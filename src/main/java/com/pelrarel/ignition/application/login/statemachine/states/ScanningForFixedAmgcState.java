/*
 * Login logic state that blocks its calling thread while Bluetooth discovery looks for the
 * fixed-mount OBC linked to the vehicle, matching on the linked OBC's device id. process() resets
 * the flags, registers a cancel broadcast receiver, starts discovery and then polls once a second.
 * The polling stops when mFound or mCanceled is set by the discovery callbacks or by the receiver.
 * It then tears everything down and returns Success or a LoginFailureData. A discovery pass that
 * ends without a match and without an error is restarted, and the progress message then carries
 * the cancel action. A pass that ends with an error ends the scan.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.discovery.IDiscoveredVehicle;
import com.pelrarel.ignition.application.vehicle.discovery.IVehicleDiscovery;
import com.pelrarel.ignition.application.vehicle.discovery.VehicleDiscovery;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

public class ScanningForFixedAmgcState extends LogicState<LoginStateMachine> implements IVehicleDiscovery.OnVehicleDiscoveryListener {

    private static final String LOG_TAG = ScanningForFixedAmgcState.class.getSimpleName();

    /**
     * One action string ties the receiver's filter to the cancel action sent with the progress
     * message, so a broadcast with this action reaches the receiver.
     */
    private final String CANCEL_SCAN_ACTION = "CANCEL_FIXED_AMGC_SCAN";
    private final IntentFilter CANCEL_INTENT_FILTER = new IntentFilter(CANCEL_SCAN_ACTION);
    private final BroadcastReceiver CANCEL_BROADCAST_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            // The receiver only sets the flag. The polling loop in process notices it within about
            // a second and performs the cleanup.
            mCanceled = true;
            updateProgressMessage(IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_authentication_canceling), false);
        }
    };

    private IPortableIoC mContainer;
    private IPubSub mPubSub;
    private LinkedObc mLinkedObc;
    private VehicleDiscovery mVehicleDiscovery;
    private Context mContext;
    private String mAddress;
    private boolean mFound;
    private boolean mDiscoveryError;
    private boolean mCanceled;

    public ScanningForFixedAmgcState(LoginStateMachine stateMachine, int stateId) {
        super(stateMachine, stateId, "Scanning for Fixed AMG-C");
    }

    @Override
    public TransitionData process() {
        mContainer = Container.getInstance();
        mPubSub = mContainer.resolve(IPubSub.class);
        mLinkedObc = VehicleApplication.getLinkedObc();
        mContext = mContainer.resolve(Context.class);

        // The flags are reset on every run, so values left from a previous run on this instance
        // cannot end the new wait loop at once.
        mFound = false;
        mCanceled = false;
        mDiscoveryError = false;

        // From API 34 a context-registered receiver must be declared exported or not exported, so
        // the flag is passed only on those versions.
        if (Build.VERSION.SDK_INT >= 34) { // UPSIDE_DOWN_CAKE
            IgnitionApp.getInstance().registerReceiver(
                    CANCEL_BROADCAST_RECEIVER,
                    CANCEL_INTENT_FILTER,
                    Context.RECEIVER_EXPORTED
            );
        } else {
            IgnitionApp.getInstance().registerReceiver(CANCEL_BROADCAST_RECEIVER, CANCEL_INTENT_FILTER);
        }

        mVehicleDiscovery = new VehicleDiscovery(mContext, 7);

        Object[] args = new Object[]{mLinkedObc.getVehicleName()};
        Logger.get().d(LOG_TAG, String.format("process(): looking for fixed mount AMG-C %1$s for login...", args));

        updateProgressMessage(IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_scanning_for), false);

        // The target address is set before the listener is added and discovery starts, so
        // onVehicleDiscovered always has an address to compare against.
        mAddress = mLinkedObc.getObcDeviceId();
        mVehicleDiscovery.addOnDiscoverObcListener(this);
        mVehicleDiscovery.discover();

        // it doesn't appear ideal to hang around the mainline but this thread will sit here
        // until the vehicle is found or the scan is canceled (back pressed or discovery error)
        while (!mCanceled && !mFound) {
            try {
                // The loop has no timeout; it waits until a match is found, the user cancels, or
                // discovery reports an error. An interrupt is logged and the loop keeps polling.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Logger.get().e(LOG_TAG, "process(): Exception in delay.", e);
            }
        }

        // Cleanup runs on every exit path: the receiver is unregistered, discovery is cancelled,
        // the listener removed and the discovery object destroyed.
        IgnitionApp.getInstance().unregisterReceiver(CANCEL_BROADCAST_RECEIVER);
        mVehicleDiscovery.cancelDiscovery();
        mVehicleDiscovery.removeOnDiscoverObcListener(this);
        mVehicleDiscovery.destroy();

        // Finding the vehicle wins over cancelling, so a match followed by a cancel still returns
        // Success. Without a match, an error gives the Bluetooth error message and a plain cancel
        // gives the cancelled-by-user message.
        if (!mFound && mCanceled) {
            if (mDiscoveryError) {
                Logger.get().w(LOG_TAG, "process(): exiting with Bluetooth discovery error");
                return new TransitionData<>(new LoginFailureData(IgnitionApp.getStringByResId(R.string.login_vehicle_scan_bluetooth_error)));
            } else {
                return new TransitionData<>(new LoginFailureData(IgnitionApp.getStringByResId(R.string.login_cancelled_by_user)));
            }
        } else {
            return new TransitionData<>(new LoginTransitionEvent.Success());
        }
    }

    @Override
    public void onVehicleDiscovered(IDiscoveredVehicle discoveredVehicle) {
        Logger.get().d(LOG_TAG, "onVehicleDiscovered(): vehicle discovered: " + discoveredVehicle.getName());
        // Devices are matched by their address against the linked OBC's device id. On a match, the
        // OBC manager is set to that device type and id before mFound releases the waiting loop.
        if (discoveredVehicle.getAddress().contentEquals(mAddress)) {
            mContainer.resolve(IObcManager.class).set(mLinkedObc.getTelematicsDeviceType(), mLinkedObc.getObcDeviceId(), mContext);
            mFound = true;
            updateProgressMessage(String.format("Vehicle: %1$s", discoveredVehicle.getName()), false);
        }
    }

    @Override
    public void onVehicleDiscoveryFinished(boolean isError) {
        Logger.get().d(LOG_TAG, "onVehicleDiscoveryFinished(): discovery has finished");
        // Once the vehicle is found, later finish callbacks are ignored, so discovery is not
        // restarted.
        if (!mFound) {
            if (isError) {
                Logger.get().w(LOG_TAG, "onVehicleDiscoveryFinished(): discovery ended with error, not retrying");
                mDiscoveryError = true;
                // An error sets both flags, so the loop exits and process picks the Bluetooth
                // error message rather than the user-cancel one.
                mCanceled = true;
            } else {
                String scanningMessage = IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_scanning_for);
                String waitingMessage = IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_waiting_for, mLinkedObc.getVehicleName());
                updateProgressMessage(String.format("%s\n%s", scanningMessage, waitingMessage), true);
                // A clean pass with no match restarts discovery, and this state sets no limit on
                // the number of passes.
                mVehicleDiscovery.discover();
            }
        }
    }

    /**
     * With showCancel true, the feedback carries CANCEL_SCAN_ACTION, the action the cancel
     * receiver is registered for. Otherwise only the message is posted.
     */
    private void updateProgressMessage(String message, boolean showCancel) {
        if (showCancel) {
            mPubSub.post(new IntegratedWorkflowFeedback(message, true, CANCEL_SCAN_ACTION));
        } else {
            mPubSub.post(new IntegratedWorkflowFeedback(message));
        }
    }
}
