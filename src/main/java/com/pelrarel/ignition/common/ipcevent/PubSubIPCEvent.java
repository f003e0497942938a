/*
 * Wraps generic callback event data for IPC delivery. It takes its event name and version from the
 * source, sends the source's data string unchanged as the body, and triggers for every subscriber.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class PubSubIPCEvent extends IPCEventData
{
    private static final long serialVersionUID = -1282681991127790642L;

    public PubSubIPCEvent(ICallbackEventData data)
    {
        super(data.getEventName(), data.getEventVersion());
        // The data string is read once here; later calls to getBodyString do not query the source
        // again.
        mEventDataString = data.getDataString();
    }

    private String mEventDataString;

    @Override
    public String getBodyString()
    {
        return mEventDataString;
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent)
    {
        return true;
    }
}
