/*
 * Terminal success step for a login. process clears the login-in-progress flags, lets the
 * notification queue run and marks the application view state invalid. It then posts a
 * confirmation naming the driver, reconciles the vehicle association as a driver-login event and
 * runs the ELD connectivity check. The state passes itself as the check's PromptListener, so a
 * warning is posted through onShowPrompt only when the use case calls back. getStepInfo reports
 * success with no message.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerAfterLoginUseCase;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerRepository;
import com.pelrarel.ignition.notification.NotificationManager;
import com.pelrarel.xrsmainlibs.R;

public class LoginSucceededState extends WorkflowStepState<LoginStateMachine> implements EldDisconnectedPromptCheckerAfterLoginUseCase.PromptListener {

    /**
     * Resolved from the container once, when the state is constructed; both process and
     * onShowPrompt post through it.
     */
    private final IPubSub mPubSub = Container.getInstance().resolve(IPubSub.class);

    public LoginSucceededState(LoginStateMachine stateMachine, int id) {
        super(stateMachine, id, "Login succeeded");
    }

    @Override
    public TransitionData process() {

        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

        LoginApplication loginApp = cachedValues.getLoginApplication();

        // These flags are cleared exactly as in the failed state, so either result leaves the
        // LoginApplication out of its logging-in mode.
        loginApp.setDriverLoggingIn(false);
        loginApp.setIsPerformingLoginProcess(false);
        loginApp.setIsMobileApiLoggingIn(false);

        //TODO:  I think this is a bad way to get the information in the NotificationManager.  These apps, Login, HoS, and Notification should be piped through the
        //Finite State Machine.  They aren't.
        NotificationManager.getInstance().setQueueReadyCanRun(true);
        IgnitionApp.getInstance().setApplicationViewStateInvalid(true);

        //Post a notification for successfully logging in.
        String titleString  = cachedValues.getDriver().getName();
        // cachedValues.getDriver() must be non-null here, because its name is read for the notice
        // title just above.
        String messageDetail   = IgnitionApp.getStringByResId(R.string.login_confirm_notice_driver_name);
        String okButton = IgnitionApp.getStringByResId(R.string.btn_ok);

        // The confirmation uses the driver's name as its title, the fixed login confirmation text
        // as its detail and an OK button label. The empty string, null and 3 are passed unchanged.
        mPubSub.post(new DriverActionRequired("",
                null,
                3,
                titleString,
                messageDetail,
                okButton,
                null));

        VehicleApplication vehicleApplication = VehicleApplication.getInstance();
        // Reconciliation is tagged with DriverLogin as its event source; the true flag is passed
        // as is.
        vehicleApplication.reconcileVehicleAssociationRecord(IVehicleAssociationEventData.EventSourceType.DriverLogin, true);

        // Runs last, after the association reconcile, so any lost-connection warning is posted
        // after the login confirmation.
        checkBtConnectivityAfterLogin();
        return null;
    }

    /**
     * Builds the checker repository from the vehicle application, the current driver log, the
     * active driver session and the linked OBC. The use case reports its outcome only by calling
     * onShowPrompt on this state, never through a return value.
     */
    private void checkBtConnectivityAfterLogin() {
        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        EldDisconnectedPromptCheckerRepository repository = new EldDisconnectedPromptCheckerRepository(
                VehicleApplication.getInstance(),
                driverLogManager.getDriverLog(),
                LoginApplication.getInstance().getActiveDriverSession(),
                VehicleApplication.getLinkedObc());
        new EldDisconnectedPromptCheckerAfterLoginUseCase(this, repository).checkIfShowEldPromptNotConnectedAfterLogin();
    }

    /**
     * Callback from the ELD checker. It posts a DriverActionRequired shaped like the login
     * confirmation, but with the system warning title and the ELD lost-connection text.
     */
    @Override
    public void onShowPrompt() {
        mPubSub.post(new DriverActionRequired("",
                null,
                3,
                IgnitionApp.getStringByResId(R.string.system_state_warn),
                IgnitionApp.getStringByResId(R.string.notification_eld_lost_connection),
                IgnitionApp.getStringByResId(R.string.btn_ok),
                null));
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Result;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        // Always a successful result with no message, whatever the ELD check decided.
        return new WorkflowResultInfo(true, null);
    }
}
