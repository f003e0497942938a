/*
 * Fans a bus event out to every callback registration stored for its event type id, sending the
 * data over an IPC client looked up for each registration. Before sending, each send checks that
 * the IPC record and a client exist and that the data agrees to trigger, then stamps the triggered
 * time. It then makes up to three connect-and-send attempts and closes the client after each one.
 * If every attempt fails and removal is requested, the IPC's bus subscriptions that no other IPC
 * needs are dropped, its client is disposed and its stored callback data is deleted. The public
 * methods are synchronized on the handler instance, so sends do not interleave.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.ipcclient.IIPCClient;
import com.pelrarel.ignition.application.api.ipcclient.IPCClientFactory;
import com.pelrarel.ignition.application.api.model.CallbackEvent;
import com.pelrarel.ignition.application.api.model.CallbackIPC;
import com.pelrarel.ignition.application.api.utils.MobileApiDatabaseHelper;

/**
 * Call-back handler class for the OIT BusEvents for Mobile API.
 */
public class MobileAPICallbackEventHandler implements IBusEventHandler
{
    private final static String LOG_TAG = "MobileAPICallbackEventHandler";

    /**
     * This counts total attempts, not extra retries: a value of 3 allows at most three
     * connect-and-send rounds.
     */
    private static final int MAX_SEND_EVENT_RETRIES = 3;

    public MobileAPICallbackEventHandler()
    {
    }

    @Override
    public synchronized void handler(BusEvent eventType, EventData data)
    {
        Logger.get().z(LOG_TAG, "handler() - Publishing event " + eventType + " to callback subscribers.");
        // The cast requires every event routed here to carry IPCEventData; any other EventData
        // type throws ClassCastException.
        IPCEventData ipcEventData = (IPCEventData) data;
        for (CallbackEvent callbackEvent : MobileApiDatabaseHelper.getInstance().getCallbackEventList(eventType.getEventTypeId()))
        {
            sendEventToSubscriber(callbackEvent, ipcEventData);
        }
    }

    public synchronized void sendEventToSubscriber(CallbackEvent callbackEvent, IPCEventData data)
    {
        // The two-argument form always removes the IPC when a send fails.
        sendEventToSubscriber(callbackEvent, data, true);
    }

    /**
     * Sends an event to a subscriber.
     * @param callbackEvent the callbackEvent to send to
     * @param data - the data to send
     * @param removeOnFailure true to remove the subscriber on failure
     */
    public synchronized void sendEventToSubscriber(CallbackEvent callbackEvent, IPCEventData data, boolean removeOnFailure)
    {
        CallbackIPC callbackIPC = MobileApiDatabaseHelper.getInstance().getCallbackIPC(callbackEvent.getIpcId());
        if (callbackIPC == null)
        {
            Logger.get().w(LOG_TAG, "sendEventToSubscriber() - Callback IPC does not exist for ID: " + callbackEvent.getIpcId());
            return;
        }

        IIPCClient client = IPCClientFactory.getIpcClient(callbackIPC);

        if (client == null)
        {
            Logger.get().w(LOG_TAG, "sendEventToSubscriber() - Unable to create a IPC client for ID: " + callbackEvent.getIpcId());
            return;
        }

        // canBeTriggered may also write to the database, because the threshold-based events clear
        // a stored triggered time when they return false.
        if (!data.canBeTriggered(callbackEvent))
        {
            Logger.get().v(LOG_TAG, "sendEventToSubscriber() - Event data cannot be triggered for event: "
                    + callbackEvent);
            return;
        }

        // The triggered time is stamped before sending, so it is recorded even when every attempt
        // fails. Threshold events read this stamp to suppress repeat triggers.
        MobileApiDatabaseHelper.getInstance().updateTriggeredTime(callbackEvent, DTDateTime.now());

        if (sendEventData(client, data, callbackIPC))
        {
            Logger.get().z(LOG_TAG, "sendEventToSubscriber() - Successfully sent data to client. IPC: "
                    + callbackIPC.toString() + " Data: " + data.toString());
        }
        else
        {
            Logger.get().w(LOG_TAG, "sendEventToSubscriber() - Failed to send data to client. IPC: "
                    + callbackIPC.toString() + " removeOnFailure: " + removeOnFailure);
            if (removeOnFailure)
            {
                removeIPC(callbackIPC.getId());
            }
        }
    }

    /**
     * Try to sending a IPC event data to calback IPC
     * @param client the IPC client
     * @param data the IPC event data object
     * @param callbackIPC the callback IPC data
     * @return True when sending successful, False when sending failed
     */
    private boolean sendEventData(IIPCClient client, IPCEventData data, CallbackIPC callbackIPC)
    {
        boolean isSent = false;

        // The loop ends at the first attempt that leaves isSent true, or after
        // MAX_SEND_EVENT_RETRIES attempts.
        for (int sendAttempts = 0; !isSent && sendAttempts < MAX_SEND_EVENT_RETRIES; sendAttempts ++)
        {
            int sendAttempt = sendAttempts + 1;

            try
            {
                Logger.get().z(LOG_TAG, "sendEventData() - Attempt " + sendAttempt + " to send data to client. IPC: "
                        + callbackIPC.toString() + " Data: " + data.toString());

                if (!client.isConnected())
                {
                    Logger.get().z(LOG_TAG, "sendEventData(): Connecting to client. IPC: "
                            + callbackIPC.toString());
                    client.connect();
                    if (!client.isConnected())
                    {
                        Logger.get().i(LOG_TAG, "sendEventData() - Failed connecting to client. IPC: "
                                + callbackIPC.toString());
                        // continue still runs the finally block, so the client is closed before
                        // the next attempt reconnects.
                        continue;
                    }
                }

                Logger.get().z(LOG_TAG, "sendEventData() - Sending data to client. IPC: "
                        + callbackIPC.toString() + " Data: " + data.toString());
                client.send(data);
                // Success is judged by the connection still being open after send, not by anything
                // send returns.
                isSent = client.isConnected();

                if (isSent)
                {
                    Logger.get().z(LOG_TAG, "sendEventData() - Attempt " + sendAttempt + " Sent data to client. IPC: "
                            + callbackIPC.toString() + " Data: " + data.toString());
                }
                else
                {
                    Logger.get().i(LOG_TAG, "sendEventData() - Attempt " + sendAttempt + " Failed to send data to client. IPC: "
                            + callbackIPC.toString() + " Data: " + data.toString());
                }
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "sendEventData() - Error sending data to client. IPC: " + callbackIPC.toString()
                        + " Data: " + data.toString(), e);
            }
            finally
            {
                Logger.get().z(LOG_TAG, "sendEventData() - Closing connection. IPC: " + callbackIPC.toString());
                // The client is closed after every attempt, including a successful one, so each
                // attempt starts disconnected and must connect again.
                client.close();
            }
        }

        return isSent;
    }

    /**
     * This removes an IPC.
     * @param ipcId - the IPC ID
     */
    private void removeIPC(final int ipcId)
    {
        Logger.get().i(LOG_TAG, "removeIPC() - Removing IPC ID:" + ipcId);

        // An event type is unsubscribed only when no other IPC has a callback for it, so removing
        // one IPC leaves shared subscriptions in place.
        for (BusEvent event : MobileApiDatabaseHelper.getInstance().getAllCallbackEventTypeList(ipcId))
        {
            if (MobileApiDatabaseHelper.getInstance().getCallbackEventCountByEventTypeNotBelongToIPCID(event, ipcId) == 0)
            {
                EventBus.handleBusEventSubscribe(false, event, this);
            }
        }

        // close the client
        IPCClientFactory.disposeIpcClient(ipcId);

        // remove from database
        MobileApiDatabaseHelper.getInstance().removeCallBackData(ipcId);
    }
}
