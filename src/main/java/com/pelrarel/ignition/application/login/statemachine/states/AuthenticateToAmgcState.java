package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.logger.contract.ILog;
import com.dorderix.obc.contract.ObcAuthenticationException;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.ObcLoginHotspotWaitHelper;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Authenticating to vehicle state.
 */
public class AuthenticateToAmgcState extends LogicState<LoginStateMachine>
{
    /**
     * TAG for logging.
     */
    private static final String LOG_TAG = "AuthenticateToAmgcState";
    /**
     * Delay in seconds before retrying the authentication.
     */
    private static final int AUTH_DELAY_SECONDS = 15;

    /**
     * Set by the cancel broadcast on another thread and polled by the retry loop and the delay
     * loop, so it is atomic. process() resets it to false on each entry.
     */
    private final AtomicBoolean mIsCancelled = new AtomicBoolean(false);

    private IPubSub mPubSub;
    private final String CANCEL_AUTHENTICATE_AMGC = "CANCEL_AUTHENTICATION_AMGC";
    private final IntentFilter CANCEL_INTENT_FILTER = new IntentFilter(CANCEL_AUTHENTICATE_AMGC);
    /**
     * Receives the intent named by CANCEL_AUTHENTICATE_AMGC, which cancelable progress messages
     * carry. It only raises the flag; the running attempt is not interrupted and the result is
     * examined after the loop ends.
     */
    private final BroadcastReceiver CANCEL_BROADCAST_RECEIVER_AUTHENTICATION = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mIsCancelled.set(true);
            updateProgressMessage(IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_authentication_canceling), false);
        }
    };

    /**
     * Parameterized constructor
     * @param userData State machine
     * @param stateNumber State's number
     */
    public AuthenticateToAmgcState(LoginStateMachine userData, int stateNumber)
    {
        super(userData, stateNumber, "Authenticating to vehicle");
    }

    @Override
    public TransitionData process()
    {
        ILog pilLog = Logger.get();
        IPortableIoC portableIoC = Container.getInstance();
        mPubSub = portableIoC.resolve(IPubSub.class);
        // On API 34 and above the platform call takes the not-exported flag directly; below that,
        // the receiver is registered without it.
        if (android.os.Build.VERSION.SDK_INT >= 34) { // Android 14 (U)
            IgnitionApp.getInstance().registerReceiver(CANCEL_BROADCAST_RECEIVER_AUTHENTICATION, CANCEL_INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
        } else {
            IgnitionApp.getInstance().registerReceiver(CANCEL_BROADCAST_RECEIVER_AUTHENTICATION, CANCEL_INTENT_FILTER);
        }
        // Reset after registering so a cancel from an earlier run does not end this one at once.
        mIsCancelled.set(false);

        IObc obc = portableIoC.resolve(IObcManager.class).get();
        PerformanceTimer perfTimer = new PerformanceTimer();
        perfTimer.start();
        // Without an OBC there is nothing to authenticate; finishProcessing still runs so the
        // receiver is unregistered and the time is logged.
        if (obc == null)
        {
            AuthenticationResult authResult = new AuthenticationResult(AuthenticationResult.ResultType.Failure, ObcAuthenticationException.AuthenticationFailureReason.OBC_INSTANCE_NULL);
            finishProcessing(authResult, perfTimer);
            return new TransitionData(new LoginFailureData((LoginApplication.getInstance().getObcAuthFailureMessage(portableIoC.resolve(Context.class),
                                                                                                                    ObcAuthenticationException.AuthenticationFailureReason.OBC_INSTANCE_NULL))));
        }
        else
        {
            updateProgressMessage(IgnitionApp.getStringByResId(R.string.vehicle_connection_authenticating_to_amgc), false);
            pilLog.d(LOG_TAG, "process(): begin");
            LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
            AuthenticationResult authResult;
            // Repeats only while shouldRetry() allows it: not cancelled, the OBC reported
            // Internet, and the failure reason is one of the three in hasToRetry(). Any other
            // result ends the loop after one attempt.
            do
            {
                authResult = authenticate(obc);
                pilLog.d(LOG_TAG, "process(): Result: " + authResult);
                boolean shouldRetry = shouldRetry(authResult);
                if (shouldRetry)
                {
                    delay();
                }
                else
                {
                    break;
                }
            }
            while (true);

            // Cancellation wins over any result. A success that is cancelled becomes
            // CancelAfterSuccess, which keeps the OBC connected; a plain Cancellation makes
            // finishProcessing disconnect a non-authenticated OBC.
            if (mIsCancelled.get())
            {
                if (authResult.getResult() == AuthenticationResult.ResultType.Success)
                {
                    authResult.setResult(AuthenticationResult.ResultType.CancelAfterSuccess);
                    finishProcessing(authResult, perfTimer);
                    return new TransitionData(new LoginFailureData(IgnitionApp.getStringByResId(R.string.login_cancelled_by_user)));
                }
                authResult = new AuthenticationResult(AuthenticationResult.ResultType.Cancellation);
                finishProcessing(authResult, perfTimer);
                return new TransitionData(new LoginFailureData(IgnitionApp.getStringByResId(R.string.login_cancelled_by_user)));
            }
            else
            {
                finishProcessing(authResult, perfTimer);
            }

            // Cached values are written only for non-cancelled runs, including Failure, so later
            // states can see the connectivity outcome.
            cachedValues.setObcConnectionResult(authResult.isSuccess());
            cachedValues.setObcHttpConnectivityFailure(authResult.getResult() == AuthenticationResult.ResultType.ObcHttpConnectivityFailure);
            cachedValues.setObcReportedInternet(authResult.isObcReportedInternet());
            if (authResult.getResult() == AuthenticationResult.ResultType.Failure)
            {
                return new TransitionData(new LoginFailureData(LoginApplication.getInstance().getObcAuthFailureMessage(portableIoC.resolve(Context.class),
                        authResult.getFailureReason())));
            }

            // Reported as Success so the workflow moves on to the offline login check instead of
            // failing.
            if (authResult.getResult() == AuthenticationResult.ResultType.ObcHttpConnectivityFailure)
            {
                pilLog.i(LOG_TAG, "process(): OBC HTTP connectivity failure - proceeding to ValidatingCredentialsState for offline login check");
                return new TransitionData(new com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent.Success());
            }

            return new TransitionData(new LoginTransitionEvent.Success());
        }
    }

    /**
     * Authenticates to the OBC and waits for its hotspot when needed.
     *
     * @param obc The connected OBC we are authenticating to
     * @return The authentication result
     */
    AuthenticationResult authenticate(IObc obc)
    {
        AuthenticationResult authResult;
        try
        {
            obc.authenticate();

            // No Internet is treated as a connectivity failure, not an error. The false flag
            // passed below stops shouldRetry() from retrying.
            if (!obc.lastAuthenticationReportedInternet())
            {
                com.dorderix.logger.contract.ILog pilLog = Logger.get();
                String logMessage = "authenticate(): OBC reported no Internet after authentication - skipping hotspot wait and proceeding to offline login eligibility check in ValidatingCredentialsState";
                pilLog.i(LOG_TAG, logMessage);

                authResult = new AuthenticationResult(AuthenticationResult.ResultType.ObcHttpConnectivityFailure, ObcAuthenticationException.AuthenticationFailureReason.WIFI_CONNECTION_FAILED, false);
            }
            else
            {
                IPortableIoC portableIoC = Container.getInstance();
                // Waits for the OBC hotspot for up to 120000 ms, which is two minutes. Returning
                // from this call counts as Success.
                ObcLoginHotspotWaitHelper.waitForHotspotAfterAuthentication(
                        obc,
                        portableIoC.resolve(IWiFiNetworkManager.class),
                        DeviceUtils.deviceRequiresWifiHotspot(),
                        120000L,
                        "AuthenticateToAmgcState.authenticate()");

                authResult = new AuthenticationResult(AuthenticationResult.ResultType.Success);
            }
        }
        catch (ObcAuthenticationException e)
        {
            Logger.get().e(LOG_TAG, "authenticate(): authentication failed.", e);
            // WIFI_CONNECTION_FAILED is mapped to ObcHttpConnectivityFailure so process()
            // continues toward the offline login check. Its Internet flag stays true, but
            // hasToRetry() excludes this reason, so it does not retry.
            if (e.getAuthenticationFailureReason() == ObcAuthenticationException.AuthenticationFailureReason.WIFI_CONNECTION_FAILED)
            {
                String logMessage = "authenticate(): OBC HTTP connectivity failure - proceeding to offline login eligibility check in ValidatingCredentialsState";
                Logger.get().i(LOG_TAG, logMessage);
                authResult = new AuthenticationResult(AuthenticationResult.ResultType.ObcHttpConnectivityFailure, e.getAuthenticationFailureReason());
            }
            else
            {
                authResult = new AuthenticationResult(AuthenticationResult.ResultType.Failure, e.getAuthenticationFailureReason());
            }
        }

        return authResult;
    }

    /**
     * Determines if the failure warrants a quick retry.
     *
     * @param result The auth result
     * @return True if we should retry, false otherwise
     */
    boolean shouldRetry(AuthenticationResult result)
    {
        // Cancellation is checked first so a cancel that arrives during an attempt stops further
        // retries.
        return !mIsCancelled.get() && result.isObcReportedInternet() && hasToRetry(result.mFailureReason); // Don't retry if the user pressed Cancel or the OBC reported no Internet
    }

    /**
     * When authentication failed, inserts a delay of 15 seconds before the next retry.
     */
    protected void delay()
    {
        String delayMessage = String.format(Locale.getDefault(), "delay(): Will retry auth process in %1$d seconds", AUTH_DELAY_SECONDS);
        Logger.get().e(LOG_TAG, delayMessage);
        // Wait one second at a time so that a cancellation is noticed.
        for (long timeWaiting = AUTH_DELAY_SECONDS; timeWaiting >= 0; timeWaiting--)
        {
            if (mIsCancelled.get())
            {
                Logger.get().e(LOG_TAG, "Auth was cancelled.");
                break;
            }
            String delayMessageUi;
            if (timeWaiting <= 0)
            {
                delayMessageUi = IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_not_available,
                        IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_authentication_retrying));
                // timeWaiting is always 0 here.
                delayMessage = String.format(Locale.getDefault(), "Retrying auth after %1$d milliseconds", timeWaiting);
                Logger.get().d(LOG_TAG, delayMessage);
            }
            else
            {
                delayMessageUi = IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_authentication_retrying_in, timeWaiting);
                delayMessageUi = IgnitionApp.getStringByResId(R.string.vehicle_connection_obc_not_available, delayMessageUi);
            }
            // The message is posted as cancelable so the UI can send the cancel broadcast during
            // the wait.
            updateProgressMessage(delayMessageUi, true);
            try
            {
                long timeToSleepInMs = 1000;
                Thread.sleep(timeToSleepInMs);
            }
            catch (InterruptedException e)
            {
                Logger.get().e(LOG_TAG, "process(): Exception in delay.",e );
            }
        }
    }

    /**
     * Determines whether another authentication attempt should be made based on the authentication failure reason.
     *
     * @param failureReason The authentication failure reason
     * @return True if another authentication attempt should be made, false otherwise
     */
    private boolean hasToRetry(ObcAuthenticationException.AuthenticationFailureReason failureReason)
    {
        return  failureReason == ObcAuthenticationException.AuthenticationFailureReason.OBC_COMMAND_FAILED ||
                failureReason == ObcAuthenticationException.AuthenticationFailureReason.BLUETOOTH_AUTHENTICATION_CONNECTION_FAILED ||
                failureReason == ObcAuthenticationException.AuthenticationFailureReason.SET_CONTINUOUS_MODE_FAILED;
    }

    /**
     * Logs the authentication process duration and performs common steps at the end of authentication.
     *
     * @param authResult The authentication result.
     * @param perfTimer Authentication process duration timer.
     */
    private void finishProcessing(AuthenticationResult authResult, PerformanceTimer perfTimer)
    {
        Logger.get().i(LOG_TAG, String.format(Locale.US, "finishProcessing(): authentication total processing time: %1$.6f seconds", perfTimer.getElapsedTimeAtThisPointFromStart()));
        if (authResult.getResult() == AuthenticationResult.ResultType.Failure)
        {
            String message = LoginApplication.getInstance().getObcAuthFailureMessage(Container.getInstance().resolve(Context.class),
                    authResult.getFailureReason());
            updateProgressMessage(message, false);
        }
        else if (authResult.getResult() == AuthenticationResult.ResultType.Cancellation || authResult.getResult() == AuthenticationResult.ResultType.CancelAfterSuccess)
        {
            updateProgressMessage(IgnitionApp.getStringByResId(R.string.login_confirm_dialog_msg_canceled), false);
        }
        try
        {
            // Every exit from process() passes through here, so the receiver is released once per
            // run.
            IgnitionApp.getInstance().unregisterReceiver(CANCEL_BROADCAST_RECEIVER_AUTHENTICATION);
        }
        catch (Exception ignored){} // unregister throws if the receiver is not registered
        // A CancelAfterSuccess result keeps the OBC.
        if (authResult.getResult() == AuthenticationResult.ResultType.Cancellation)
        {
            disconnectNonAuthenticatedObc(authResult);
        }
    }

    /**
     * Updates the progress message delivered to the monitor window.
     *
     * @param message The message
     * @param cancelable If the operation is cancellable
     */
    private void updateProgressMessage(String message, boolean cancelable)
    {
        IntegratedWorkflowFeedback statusMessage;
        if (cancelable)
        {
            statusMessage = new IntegratedWorkflowFeedback(message, true, CANCEL_AUTHENTICATE_AMGC);
        }
        else
        {
            statusMessage = new IntegratedWorkflowFeedback(message);
        }

        mPubSub.post(statusMessage);
    }

    /**
     * Clears the OBC after a cancellation unless it is a relay associated to the device.
     *
     * @param authResult The authentication result
     */
    private void disconnectNonAuthenticatedObc(AuthenticationResult authResult)
    {
        if(authResult.getResult() != AuthenticationResult.ResultType.Cancellation) {
            return;
        }

        IObcManager obcManager = Container.getInstance().resolve(IObcManager.class);
        if(obcManager.get() != null) {
            LinkedObc obc = VehicleApplication.getLinkedObc();
            boolean obcAssociatedWithDevice = obc.isAssociatedToDevice();
            boolean obcIsRelay = obc.getTelematicsDeviceType() == IObc.TelematicsDeviceType.XRSRelay;
            // Clears the OBC unless it is both associated to the device and an XRSRelay.
            if (!obcAssociatedWithDevice || !obcIsRelay) {
                obcManager.clear();
            }
        }
    }

    /**
     * Authentication result holder. Holds the result of the OBC authentication process.
     */
    static class AuthenticationResult
    {

        enum ResultType
        {
            /**
             * Authentication succeeded.
             */
            Success,
            /**
             * Attempted authentication failed.
             */
            Failure,
            /**
             * Authentication was canceled by the user.
             */
            Cancellation,
            /**
             * Authentication was canceled by the user after a successful authentication.
             */
            CancelAfterSuccess,

            /**
             * The OBC could not be reached over HTTP or reported no Internet.
             */
            ObcHttpConnectivityFailure,
        }

        /**
         * Not final, because process() changes a Success result to CancelAfterSuccess after a
         * cancel.
         */
        private ResultType mResult;
        private final ObcAuthenticationException.AuthenticationFailureReason mFailureReason;
        private final boolean mObcReportedInternet;

        /**
         * New instance of the result.
         *
         * @param result The result of the Authentication process.
         */
        public AuthenticationResult(ResultType result)
        {
            this(result, null);
        }

        /**
         * New instance of the result.
         *
         * @param result The result of the Authentication process.
         * @param failureReason The reason of the failure.
         */
        public AuthenticationResult(ResultType result, ObcAuthenticationException.AuthenticationFailureReason failureReason)
        {
            // By default the result is marked as having Internet, so only the explicit no-Internet
            // path disables retries.
            this(result, failureReason, true);
        }

        /**
         * New instance of the result.
         *
         * @param result The result of the Authentication process.
         * @param failureReason The reason of the failure.
         * @param obcReportedInternet Whether the OBC reported Internet connectivity.
         */
        public AuthenticationResult(ResultType result, ObcAuthenticationException.AuthenticationFailureReason failureReason, boolean obcReportedInternet)
        {
            mResult = result;
            mFailureReason = failureReason;
            mObcReportedInternet = obcReportedInternet;
        }

        /**
         * Get the result.
         *
         * @return result
         */
        public ResultType getResult()
        {
            return mResult;
        }

        /**
         * Set the result.
         *
         * @param result The result of the Authentication process.
         */
        public void setResult(ResultType result)
        {
            mResult = result;
        }

        /**
         * Get the Failure reason.
         *
         * @return The reason of the failure.
         */
        public ObcAuthenticationException.AuthenticationFailureReason getFailureReason()
        {
            return mFailureReason;
        }

        /**
         * Checks for success.
         *
         * @return True if Authentication was successful
         */
        public boolean isSuccess()
        {
            return mResult == ResultType.Success;
        }

        /**
         * Returns whether the OBC reported Internet connectivity.
         *
         * @return True if OBC reported Internet connectivity, false otherwise
         */
        public boolean isObcReportedInternet()
        {
            return mObcReportedInternet;
        }

        @Override
        public String toString()
        {
            return "AuthenticationResult{" +
                    "mResult=" + mResult +
                    ", mFailureReason=" + mFailureReason +
                    '}';
        }
    }
}
