/*
 * Starts personal conveyance on the manager's default driver log and needs AVL data to do so. If
 * the OBC is disconnected or no validated AVL exists, process runs ReadAVLDataWorker with this
 * object as its feedback sink. It then blocks until processFeedback emits the data and completes
 * the subject. A read without a serial number fails with a message.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.worker.ReadAVLDataWorker;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

import io.reactivex.subjects.AsyncSubject;

public class FinishingPersonalConveyanceSwitchState extends LogicState<ChangeDutyStatusStateMachine> implements IFeedbackSink
{
    /**
     * Created in process just before the worker starts and completed by processFeedback.
     */
    private AsyncSubject<AvlData> mRetrievingAvl;

    public FinishingPersonalConveyanceSwitchState(ChangeDutyStatusStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Finishing switch to Personal Conveyance");
    }

    @Override
    public TransitionData process()
    {
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog();

        if (!linkedObc.isConnected() || avlData == null)
        {
            mRetrievingAvl = AsyncSubject.create();
            ReadAVLDataWorker readAVLDataWorker = new ReadAVLDataWorker(this, true);
            readAVLDataWorker.execute();
            // Blocks the calling thread and returns only after processFeedback calls onComplete.
            avlData = mRetrievingAvl.blockingSingle();
            // This check applies only to data that was just read; a validated AVL used directly is
            // not checked for a serial number.
            if (avlData == null || StringUtils.isEmpty(avlData.getSerialNo()))
            {
                return getStateMachine().getFailure(R.string.hos_begin_personal_conveyance_must_have_rtlink);
            }
        }

        PersonalConveyanceHandler.getInstance().startPersonalConveyance(driverLog, avlData, "");
        return new TransitionData<ChangeDutyStatusTransitionEvent>(new ChangeDutyStatusTransitionEvent.Success());
    }

    @Override
    public int processFeedback(int feedbackType, String feedbackText, boolean success, Object messageData)
    {
        // Only type 6 feedback with this text is handled; any other feedback returns 0 and leaves
        // the subject alone. The success flag is not consulted.
        if (feedbackType == 6 && feedbackText.equals("com_AVL_data_read"))
        {
            AvlData avlData = new AvlData();
            // A payload that is not AvlData becomes an empty AvlData, so the waiting process still
            // unblocks and then rejects it unless it has a serial number.
            if (messageData instanceof AvlData)
            {
                avlData = (AvlData)messageData;
            }
            mRetrievingAvl.onNext(avlData);
            // An AsyncSubject only emits once completed
            mRetrievingAvl.onComplete();
        }
        return 0;
    }
}
