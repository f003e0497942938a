/*
 * Dispatches bus events off the caller's thread as JobIntentService work. Callers pass enqueueWork
 * an intent with an integer event type and a Serializable EventData. onHandleWork decodes both,
 * gets the handlers registered on EventBus for that event, and calls each non-null one in list
 * order. Extra trace logging is written only for the engine-triggered and user-triggered event
 * names.
 */
package com.pelrarel.ignition.application.api.ipcclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;

import java.util.List;

public class IPCEventPublishService extends JobIntentService {

    private static final int JOB_ID = 1002;
    public static final String INTENT_EXTRA_EVENT_TYPE = "eventtype";
    public static final String INTENT_EXTRA_EVENT_DATA = "eventdata";

    /**
     * Both fields are overwritten by each job and only carry that job's values from decoding to
     * dispatch.
     */
    private BusEvent mBusEvent;
    private EventData mEventData;

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle data= intent.getExtras();
        mBusEvent = BusEvent.convertEventTypeIdToType(data.getInt(INTENT_EXTRA_EVENT_TYPE));
        mEventData = (EventData) data.getSerializable(INTENT_EXTRA_EVENT_DATA);

        // A job with an Invalid event type or without event data is dropped without any log.
        if (BusEvent.Invalid.equals(mBusEvent) || mEventData == null) {
            return;
        }

        List<IBusEventHandler> handlers = EventBus.getHandlers(mBusEvent);
        boolean isEngineOrUserDutyTriggeredEvent = "EngineTriggeredEventData".equals(mBusEvent.getEventName())
                || "UserTriggeredEventData".equals(mBusEvent.getEventName());

        // If no handlers are registered there is nothing to dispatch, and only the two traced
        // events log that.
        if (handlers == null) {
            if (isEngineOrUserDutyTriggeredEvent) {
                CommonUtils.printLog("[" + mBusEvent.getEventName() + "] No BusEvent handlers found.");
            }
            return;
        }

        for (IBusEventHandler handler : handlers) {
            if (isEngineOrUserDutyTriggeredEvent) {
                CommonUtils.printLog("[" + mBusEvent.getEventName() + "] Handler: " +
                        (handler == null ? "null" : handler.getClass().getSimpleName()));
            }
            if (handler != null) {
                handler.handler(mBusEvent, mEventData);
            }
        }
    }

    /**
     * All work shares one job ID, so JobIntentService runs the events one at a time on its
     * background thread.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, IPCEventPublishService.class, JOB_ID, intent);
    }
}
