/*
 * Writes a remark into the co-driver's log confirming that the vehicle is safe, then reports
 * Success. The remark names the linked vehicle and each trailer in the shared InspectionState. The
 * log services come from the shared container. If there is no co-driver log, no remark is written
 * and the state machine's generic failure is returned instead.
 */
package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.xrsmainlibs.R;

/**
 * Creates a safety remark for the inspections that have been completed.
 *
 */
public class CreatingSafetyRemarkState extends LogicState<ChangeDriverStateMachine>
{
    /**
     * Creates a safety remark for the inspections that have been completed.
     *
     * @param stateMachine executing
     * @param id of the state
     */
    public CreatingSafetyRemarkState(ChangeDriverStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Creating safety remark");
    }

    @Override
    public TransitionData process()
    {
        Context context = IgnitionApp.getContext();
        IPortableIoC container = Container.getInstance();
        // The manager supplies the co-driver's log, and the utils object writes the entry into it.
        IDriverLogManager driverLogManager = container.resolve(IDriverLogManager.class);
        IDriverLogUtils driverLogUtils = container.resolve(IDriverLogUtils.class);

        // The co-driver's log is the only log checked here; a null log sends the workflow down the
        // generic failure path rather than writing the remark anywhere else.
        IDriverLog coDriverLog = driverLogManager.getCoDriverLog();
        if (coDriverLog != null) {
            // add a remark to the co-driver's log naming the vehicle and its trailers
            StringBuilder stringBuilder = new StringBuilder(VehicleApplication.getLinkedObc().getVehicleName());
            // Each trailer is appended after a slash. A vehicle "T1" with trailers "A" and "B"
            // gives "T1/A/B". With no trailers the text is just the vehicle name.
            for (InspectTrailer inspectTrailer : InspectionState.getInstance().getInspectTrailers()) {
                stringBuilder.append(String.format("/%s", inspectTrailer.getTrailer().getName()));
            }
            // The joined vehicle-and-trailer text is passed as the format argument of the
            // localized remark template.
            String remark = context.getString(R.string.event_remark_type_vehicle_safety_confirm, stringBuilder);

            // The remark entry is stamped with the current time and passed the remark text.
            driverLogUtils.createRemarkDriverLogEntryTypeDetail(coDriverLog, DTDateTime.now(), 9, remark);
            return new TransitionData<>(new ChangeDriverTransitionEvent.Success());
        } else {
            return getStateMachine().getGenericFailure();
        }
    }
}
