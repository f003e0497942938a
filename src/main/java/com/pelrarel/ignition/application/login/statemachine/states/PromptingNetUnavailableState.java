/*
 * A logic step runs when login could not get a usable reply from the server, and chooses between
 * offline login and failure. process() logs the cached response status and then checks three
 * conditions for the driver: a stored session exists, the driver is cached with the entered
 * password, and the offline time limit has not run out. When all three hold, it moves to the
 * offline login prompt. Otherwise it fails with a message chosen from the response code.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;

/**
 * Checks if the driver is available for offline login. If so, triggers offline confirmation.
 * If not, terminates login with a connectivity error message.
 */
public class PromptingNetUnavailableState extends LogicState<LoginStateMachine>
{
    private static final String LOG_TAG = PromptingNetUnavailableState.class.getSimpleName();

    public PromptingNetUnavailableState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting net unavailable");
    }

    @Override
    protected TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        Driver driver = cachedValues.getDriver();
        LoginApplication loginApp = cachedValues.getLoginApplication();
        // The status comes from the cached login response, so a response has to be cached before
        // this step runs; the code is used both for the log and for the failure text.
        int responseCode = cachedValues.getLoginResponse().getResponseStatus();

        Logger.get().w(LOG_TAG, "process(): network/server error — HTTP response code: " + responseCode
                + " | checking offline eligibility for driver '" + driver.getId() + "'");

        // The conditions are checked left to right and stop at the first false one; for example, a
        // driver with no stored session fails without the cache or timeout checks being called.
        if (SessionCacheManager.getInstance().doesDriverSessionExist(driver.getId())
                && loginApp.isDriverCached(driver.getId(), driver.getPassword())
                && !loginApp.isTimeOutForOffline(driver.getId()))
        {
            Logger.get().i(LOG_TAG, "process(): driver '" + driver.getId() + "' is offline-eligible — transitioning to offline login immediately");
            return new TransitionData<>(new LoginTransitionEvent.PromptForOfflineLogin());
        }

        // Driver not eligible for offline login. Return connection error.
        Logger.get().w(LOG_TAG, "process(): driver not offline-eligible and network unavailable — failing login");
        // The failure text is looked up by HTTP status code, so different network or server errors
        // can give different messages.
        String msg = HttpIgnitionErrors.getErrorMessageByResponseCode(responseCode);
        return new TransitionData<>(new LoginFailureData(msg));
    }
}
