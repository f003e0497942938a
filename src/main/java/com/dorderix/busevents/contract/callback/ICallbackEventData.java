package com.dorderix.busevents.contract.callback;

import com.dorderix.driverlog.contract.storage.IEventData;

/**
 * Adds a serialized payload to IEventData. Implementations build it from their own key/value
 * pairs.
 */
public interface ICallbackEventData extends IEventData
{
    /**
     * @return Serialized form of event data
     */
    String getDataString();
}
