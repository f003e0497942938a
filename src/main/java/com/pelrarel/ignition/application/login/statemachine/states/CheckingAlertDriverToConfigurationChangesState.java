/*
 * Collects the driver's configuration changes into one alert text and decides whether the login
 * workflow must show it. process() reads the HOS host mode and the current driver's flags, appends
 * a message for each changed setting and clears the flags it reported. If any text was gathered,
 * it keeps the text in mMessage and returns null instead of a transition, so getStepInfo() can
 * build an Alert step from it. With no text it returns a Success transition.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Context;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

/**
 * Checking if driver should be alerted to config changes.
 */
public class CheckingAlertDriverToConfigurationChangesState extends WorkflowStepState<LoginStateMachine>
{
    /**
     * Long message to display to the driver for all of the config changes.
     */
    private String mMessage;

    /**
     * Parameterized constructor.
     *
     * @param userData The state machine
     * @param stateNumber The state number
     */
    public CheckingAlertDriverToConfigurationChangesState(LoginStateMachine userData, int stateNumber)
    {
        super(userData, stateNumber, "Checking if driver should be alerted to config changes");
    }

    @Override
    public TransitionData process()
    {
        HOSModule hosModule = Config.getInstance().getHosModule();
        // Personal conveyance, yard move and will-pair changes are reported only in mixed or ELD
        // host mode.
        boolean showEld = hosModule.isMixedHostMode() || hosModule.isEldHostMode();

        Context ctx = IgnitionApp.getContext();
        StringBuilder buff = new StringBuilder();
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

        // With no driver the buffer stays empty, so the state returns Success without an alert.
        Driver driver = cachedValues.getLoginApplication().getDriverSession(cachedValues.isPrimaryDriver()).getDriver(); // Could be null, checked below
        if(driver != null) {
            if (driver.isShowExemptStatus())
            {
                String eldExemptStatus;
                if(driver.isEldExempt())
                {
                    eldExemptStatus = ctx.getString(R.string.hos_eld_exempt_value);
                }
                else
                {
                    eldExemptStatus = ctx.getString(R.string.hos_eld_non_exempt_value);
                }
                // The format string receives first name, last name and the exempt or non-exempt
                // label, in that order.
                String eldConfigurationChanged = String.format(ctx.getString(R.string.hos_eld_exemption_configuration_enabled_log_in), driver.getFirstName(), driver.getLastName(), eldExemptStatus);
                buff.append(eldConfigurationChanged);
                // The exemption value becomes the new show flag: for a non-exempt driver the flag
                // turns false, while for an exempt driver it stays true.
                driver.setShowExemptStatus(driver.isEldExempt());
            }

            if (showEld)
            {
                // An ELD-exempt driver gets no per-feature messages, even in ELD mode, and their
                // updated flags are left as they are.
                if (!driver.isEldExempt())
                {
                    if (driver.isPersonalConveyanceConfigurationUpdated())
                    {
                        String personalConveyance = (driver.isPersonalConveyanceEnabled()) ? ctx.getString(R.string.hos_personal_conveyance_configuration_changed_enabled) : ctx.getString(R.string.hos_personal_conveyance_configuration_changed_disabled);
                        buff.append(personalConveyance);
                        // Each updated flag is cleared once its message is appended, so this state
                        // does not report the same change again.
                        driver.setPersonalConveyanceConfigurationUpdated(false);
                    }

                    if (driver.isYardMoveConfigurationUpdated())
                    {
                        String yardMove = (driver.isYardMoveEnabled()) ? ctx.getString(R.string.hos_yard_move_configuration_changed_enabled) : ctx.getString(R.string.hos_yard_move_configuration_changed_disabled);
                        buff.append(yardMove);
                        driver.setYardMoveConfigurationUpdated(false);
                    }

                    if (driver.isWillPairConfigurationUpdated())
                    {
                        String willPairStatus = (driver.getSBWillPair()) ? ctx.getString(R.string.hos_will_pair_configuration_changed_enabled) : ctx.getString(R.string.hos_will_pair_configuration_changed_disabled);
                        buff.append(willPairStatus);
                        driver.setWillPairConfigurationUpdated(false);
                    }
                }
            }
        }

        // For example, if only yard move changed, the buffer holds one message and the alert step
        // is used. If nothing changed, the length is 0 and the workflow moves on.
        if (buff.length() > 0)
        {
        	mMessage = buff.toString();
        	return null;
        }
        else
        {
        	return new TransitionData(new LoginTransitionEvent.Success());
        }
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
    	return WorkflowStepInfo.WorkflowStepType.Alert;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        // The text comes from the last process() call that found changes, so process() must run
        // before this step info is requested.
        WorkflowAlertInfo alertInfo = new WorkflowAlertInfo(mMessage);
        alertInfo.setTitle(IgnitionApp.getStringByResId(R.string.hos_configuration_updated_title));
        return alertInfo;
    }
}
