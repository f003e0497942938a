package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

/**
 * Checks to see if the drivers can switch at this time.  If the driver is in a driving duty state then they
 * will not be able to switch.
 *
 */
public class CheckingCanChangeState extends LogicState<ChangeDriverStateMachine>
{
    /**
     * Checks to see if the drivers can switch at this time.
     *
     * @param stateMachine executing
     * @param id of the state
     */
    public CheckingCanChangeState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Checking that drivers can switch");
    }

    @Override
    public TransitionData process()
    {
        LoginApplication loginApplication = LoginApplication.getInstance();
        // A switch needs both a primary driver and a co-driver logged in, so this fails if either
        // one is missing.
        if(!loginApplication.isLogin() || !loginApplication.isCoLogin())
        {
            return getStateMachine().getFailure(R.string.login_change_driver_no_codriver_logged_in);
        }

        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        // Only the primary driver's duty status is read here. The co-driver's status does not
        // block the switch.
        int dutyStatus = driverLogManager.getDriverLog().getCurrentDutyStatus();
        // 2 is the driving duty status
        if (dutyStatus == 2)
        {
            return getStateMachine().getFailure(R.string.login_option_list_must_not_be_driving_duty_status);
        }
        else if (isDriverOilfieldOn(loginApplication))
        {
            return new TransitionData<>(new ChangeDriverTransitionEvent.OilfieldActive());
        }
        else
        {
            return new TransitionData<>(new ChangeDriverTransitionEvent.Success());
        }
    }

    /**
     * Checks to see if the driver is in an oilfield waiting state or not.
     *
     * @return true if waiting time and false otherwise
     */
    private boolean isDriverOilfieldOn(LoginApplication loginApplication)
    {
        boolean result = false;
        // Without the HOS app enabled, oilfield is never reported, and the flow goes straight to
        // Success.
        if (Config.getInstance().getSettingModule().isEnabledHOSApp())
        {
            HOSApplication hosApplication = HOSApplication.getInstance();
            IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);

            // All three conditions must hold: an oilfield rule, an active oilfield wait in the
            // last HOS results, and a break duty status.
            if(hosApplication.getDriverHosRule().isOilfieldRule() &&
                loginApplication.getDriverSession().getLastHOSResults().isOilfieldWaitOn() &&
                DutyStatus.isBreak(driverLogManager.getDriverLog().getCurrentDutyStatus()))
            {
                result = true;
            }
        }
        return result;
    }
}
