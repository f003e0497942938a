/*
 * Records how a manual big reset ended as a remark on one driver's log, then clears the session's
 * pending reset time. The single step reads the accepted flag and the driver flag from the state
 * machine's cached values. It resolves that driver's log and session, writes the remark, and
 * always moves on with Success.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.DriverSession;

public class CompletingBigResetState extends LogicState<ChangeDutyStatusStateMachine>
{
    public CompletingBigResetState(ChangeDutyStatusStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Completing Big Reset");
    }
    
    @Override
    public TransitionData process()
    {
        boolean isBigResetAccepted = getStateMachine().getCachedValues().isBigResetAccepted();
        boolean isPrimaryDriver = getStateMachine().getCachedValues().getChangeDutyStatusData().isPrimaryDriver();
        // The isPrimaryDriver flag picks the log, so despite the variable's name this is the
        // co-driver's log when the flag is false.
        IDriverLog primaryDriverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(isPrimaryDriver);
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);
        IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
        // The remark type is 4 when the reset was accepted and 8 otherwise. It carries the
        // session's manual big reset time, which is read here before the next line clears it, so
        // swapping the two lines would pass null.
        driverLogUtils.createRemarkDriverLogEntryTypeDetail(primaryDriverLog, driverSession.getManualBigResetTime(), isBigResetAccepted ? 4 : 8, "");
        // After this line the session holds no pending reset time, only the remark just written.
        driverSession.setManualBigResetTime(null);
        return new TransitionData<ChangeDutyStatusTransitionEvent>(new ChangeDutyStatusTransitionEvent.Success());
    }
}
