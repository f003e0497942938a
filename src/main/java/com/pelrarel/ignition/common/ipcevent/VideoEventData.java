package com.pelrarel.ignition.common.ipcevent;

/**
 * Base for video events; the constructor is package-private, so only classes in this package can
 * extend it.
 */
public abstract class VideoEventData extends EventData {

    private static final long serialVersionUID = 4940003299754361351L;

    /**
     * Package-private sentinels that mark an unset event number, trigger type or segment number.
     */
    static final int INVALID_EVENT_NUMBER = -1;
    static final int INVALID_TRIGGER_TYPE = -1;
    static final int INVALID_SEGMENT_NUMBER = -1;
    
    public static final int DefaultEventVersion = 2;
    
    /**
     * 
     * @param eventName the name of this event
     * @param eventVersion the version of this event
     */
    VideoEventData(String eventName, int eventVersion) {
        
        super(eventName, eventVersion);
    }
}
