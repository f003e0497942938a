package com.dorderix.busevents.contract.application;

import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;

/**
 * An event sent by UI layer provider to application layer providers with a vehicle association change.
 */
public class VehicleAssociationChanged
{
    /**
     * Type and method are raw ints that are passed through unchecked. Their meaning is set by
     * whoever posts the event. Only the trigger is typed.
     */
    private int mType;
    private int mMethod;
    private IVehicleAssociationEventData.EventSourceType mTriggerType;

    /**
     * Constructor
     *
     * @param type Association type
     * @param method Association method
     * @param triggerType Trigger type
     */
    public VehicleAssociationChanged(int type, int method, IVehicleAssociationEventData.EventSourceType triggerType)
    {
        mType = type;
        mMethod = method;
        mTriggerType = triggerType;
    }

    /**
     * @return Association type
     */
    public int getType()
    {
        return mType;
    }

    /**
     * @return Association method
     */
    public int getMethod()
    {
        return mMethod;
    }

    /**
     * @return Trigger type
     */
    public IVehicleAssociationEventData.EventSourceType getTriggerType()
    {
        return mTriggerType;
    }
}
