/*
 * Login step that, for a primary driver, ends any active special driving mode before the
 * operating-zone prompt. If the driver log reports personal conveyance as active now, it is
 * stopped; otherwise an active yard move is stopped. In both cases the stop happens only when the
 * linked OBC is associated to a driver. process returns the PromptingForOperatingZone transition
 * on every path, so co-drivers and a missing log just pass through.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowAlertInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.Locale;

/**
 * This class is the state for checking for special driving conditions.
 */
public class CheckingForSpecialDrivingConditionsState extends WorkflowStepState<LoginStateMachine>
{
    /**
     * Tag for the verbose log line written in process.
     */
    private String LOG_TAG = CheckingForSpecialDrivingConditionsState.class.getSimpleName();

    public CheckingForSpecialDrivingConditionsState(LoginStateMachine machine, int id)
    {
        super(machine, id, "Checking for special driving conditions");
    }

    @Override
    public TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

        Logger.get().v(LOG_TAG, String.format(Locale.US,
                "mCheckingForSpecialDrivingConditionsState: mIsPrimaryDriver: %1$b",
                cachedValues.isPrimaryDriver()));

        if (cachedValues.isPrimaryDriver()) {
            IDriverLog driverLog = cachedValues.getDriverLogManager().getDriverLog();

            if (driverLog != null)
            {
                // Personal conveyance takes priority: when it is active, yard move is not checked
                // at all in this pass, even if the OBC check then stops nothing.
                if (driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now())) {
                    if (VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
                        PersonalConveyanceHandler.getInstance().stopPersonalConveyance(cachedValues.getDriverLogManager().getDriverLog());
                    }
                }
                else if (YardMoveHandler.getInstance().isYardMoveActive()) {
                    if (VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
                        YardMoveHandler.getInstance().stopYardMove(cachedValues.getDriverLogManager().getDriverLog());
                    }
                }
            }
        }

        return new TransitionData(new LoginTransitionEvent.PromptingForOperatingZone());
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        // Declared as an alert step with a null message; process in this class returns a
        // transition on every path.
        return WorkflowStepInfo.WorkflowStepType.Alert;
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        return new WorkflowAlertInfo(null);
    }
}
