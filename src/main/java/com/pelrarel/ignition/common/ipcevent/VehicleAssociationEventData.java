package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

/**
 * An IPC event that represents a vehicle association.
 *
 */
public class VehicleAssociationEventData extends IPCEventData implements IVehicleAssociationEventData{
    
    /**
     * Unlike the other version constants here this one is neither final nor constant, so
     * reassigning it changes the version of every later instance built with the no-argument
     * constructor.
     */
    public static int DefaultEventVersion = 1;
    public static final String EventName = "VehicleAssociationEvent";
    public static final int EVENT_TYPE_ID = 15;

    private static final long serialVersionUID = -8107213132722464128L;
    private static final String KEY_EVENT_TIME = "eventtime";
    private static final String KEY_ASSOCIATED = "associated";
    
    // Member Data
    private DTDateTime mEventTime;
    /**
     * Not included in getBodyString, so it is not part of the body sent with the event.
     */
    private EventSourceType mSourceType;   
    private int mAssociationType;
    
    /**
     * Constructor
     */
    public VehicleAssociationEventData() {
        this(EventName, DefaultEventVersion);
    }

    /**
     * Constructor
     * @param eventName The name of this event.
     * @param eventVersion The version of this event.
     */
    public VehicleAssociationEventData(String eventName, int eventVersion) {
        super(eventName, eventVersion);
    }
    
    /**
     * Returns the time that the event was triggered.
     * @return The time that the event was triggered
     */
    public DTDateTime getEventTime() {
        return mEventTime;
    }
    
    /**
     * Sets the time that the event was triggered
     * @param eventTime The time that the event was triggered
     */
    public void setEventTime(DTDateTime eventTime) {
        mEventTime = eventTime;
    }

    /**
     * Returns the source type of this event.
     * @return The source type of this event
     */
    public EventSourceType getSourceType() {
        return mSourceType;
    }

    /**
     * Sets the source type of this event
     * @param sourceType The source type of this event
     */
    public void setSourceType(EventSourceType sourceType) {
        mSourceType = sourceType;
    }

    /**
     * Returns the type of association this event represents.
     * @return The type of association this event represents
     */
    public int getAssociationType() {
        return mAssociationType;
    }

    /**
     * Sets the type of association this event represents.
     * @param associationType The type of association this event represents
     */
    public void setAssociationType(int associationType) {
        mAssociationType = associationType;
    }

    /**
     * Builds the body of the event as key/value parameters.
     * @return The event time and association flag as a parameter string
     */    
    @Override
    public String getBodyString() {
        
        StringBuilder sBuilder = new StringBuilder();
        // Throws NullPointerException if setEventTime was never called, since the event time
        // starts out null.
        StringUtils.appendParameter(sBuilder, KEY_EVENT_TIME, getEventTime().toString("yyyy-MM-dd HH:mm:ss"));
        // an association type of 1 means associated
        StringUtils.appendParameter(sBuilder, KEY_ASSOCIATED, getAssociationType() == 1);
        return sBuilder.toString();
    }
    
    /**
     * Always true, so this event passes the trigger check for any callback event, including null.
     */
    @Override
    public boolean canBeTriggered(CallbackEvent event) {
        return true;
    }
}
