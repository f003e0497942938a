package com.pelrarel.ignition.common.ipcevent;

/**
 * Defines a handler for responding to bus events
 */
public interface IBusEventHandler
{
    /**
     * Bus Event handler
     *
     * @param event the bus event
     * @param data the event data
     */
    void handler(BusEvent event, EventData data);
}
