/*
 * Terminal result step for a failed login. process first clears the three login-in-progress flags
 * on the LoginApplication held in the machine's cached values. Then, unless a logout has
 * superseded this login, it undoes partial work in up to two independent branches: one if this
 * login owns the role session, one if it is for the primary driver. A primary driver that owns the
 * role session gets both. getStepInfo reports an unsuccessful result that carries the stored
 * failure event's message.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.ignition.session.Driver;

/**
 * Captures the data that indicates the error message. Performs clean-up before ending.
 */
public class LoginFailedState extends WorkflowStepState<LoginStateMachine> {
    private static final String LOG_TAG = "LoginFailedState";

    public LoginFailedState(LoginStateMachine stateMachine, int id) {
        super(stateMachine, id, "Login failed");
    }

    @Override
    public TransitionData process() {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        LoginApplication loginApp = cachedValues.getLoginApplication();

        // These flags are cleared before any condition is checked, so even a login superseded by
        // logout stops being reported as in progress.
        loginApp.setDriverLoggingIn(false);
        loginApp.setIsPerformingLoginProcess(false);
        loginApp.setIsMobileApiLoggingIn(false);

        // Skipped entirely when isSupersededByLogout is true. A null driver is passed on as a null
        // id rather than being dereferenced.
        if (cachedValues.ownsRoleSession() && !cachedValues.isSupersededByLogout()) {
            Driver driver = cachedValues.getDriver();
            loginApp.abandonPrematureLogin(driver != null ? driver.getId() : null, cachedValues.isPrimaryDriver());
        }

        // Only a primary driver's failed attempt releases the login runtime and disconnects the
        // OBC, so a co-driver failure leaves the vehicle connection untouched.
        if (cachedValues.isPrimaryDriver() && !cachedValues.isSupersededByLogout()) {
            Driver driver = cachedValues.getDriver();
            loginApp.releaseAbandonedLoginRuntime(driver != null ? driver.getId() : null);
            loginApp.disconnectObc(null);
        }
        // No transition data is produced; the step is typed as a Result below.
        return null;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Result;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        // When the stored failure event is null, the result is false with a null message instead
        // of throwing.
        String failureMessage = getStateMachine().getLoginFailureTransitionEvent().getEvent() != null
                ? getStateMachine().getLoginFailureTransitionEvent().getEvent().getMessage()
                : null;
        return new WorkflowResultInfo(false, failureMessage);
    }
}
