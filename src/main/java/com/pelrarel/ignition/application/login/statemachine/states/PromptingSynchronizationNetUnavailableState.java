/*
 * A logic step always ends login in failure when synchronization could not get a connection after
 * its retries. It logs a warning and returns the state machine's failure for the HTTP connection
 * failure string. It shows no prompt and reads no cached values.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.xrsmainlibs.R;

/**
 * State that terminates login when synchronization retries exhaust without acquiring a connection.
 */
public class PromptingSynchronizationNetUnavailableState extends LogicState<LoginStateMachine>
{
    private static final String LOG_TAG = PromptingSynchronizationNetUnavailableState.class.getSimpleName();

    public PromptingSynchronizationNetUnavailableState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Synchronization unavailable after retries");
    }

    @Override
    protected TransitionData process()
    {
        // Retries exhausted — cannot proceed offline.
        Logger.get().w(LOG_TAG, "Synchronization retries exhausted; offline login not eligible");
        // There is no branch: every call to process() returns this same failure.
        return getStateMachine().getFailure(R.string.login_confirm_http_connection_failure);
    }
}
