/*
 * Delivers event data to one client app as an Android broadcast instead of over a socket. connect
 * and close only set or clear a flag, so send broadcasts only between those calls and otherwise
 * drops the data without notice. Each send builds an intent that carries the client ID and the
 * event's string form, and that intent is limited to the package given at construction.
 */
package com.pelrarel.ignition.application.api.ipcclient;

import android.content.Intent;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.ipcevent.EventData;

class IPCBroadcastClient implements IIPCClient
{
    private static final String ACTION_API_CALLBACK_EVENT_TRIGGERED = "com.pelrarel.ignition.common.ipcevent.action.API_CALLBACK_EVENT_TRIGGERED";
    private static final String EXTRA_API_CALLBACK_EVENT_CLIENT_ID = "com.pelrarel.ignition.common.ipcevent.extra.EXTRA_API_CALLBACK_EVENT_CLIENT_ID";
    private static final String EXTRA_API_CALLBACK_EVENT_DATA = "com.pelrarel.ignition.common.ipcevent.extra.EXTRA_API_CALLBACK_EVENT_DATA";

    private static final String LOG_TAG = IPCBroadcastClient.class.getSimpleName();

    /**
     * Sent back in every broadcast so the receiving package can tell which registration the event
     * belongs to.
     */
    private final int mClientID;
    /**
     * Used as the intent's target package; IPCClientFactory passes the registration's broadcast
     * address here.
     */
    private final String mClientPackageName;

    private boolean mIsConnected;

    IPCBroadcastClient(int clientID, String clientPackageName)
    {
        mClientID = clientID;
        mClientPackageName = clientPackageName;
    }

    @Override
    public boolean isConnected()
    {
        return mIsConnected;
    }

    @Override
    public void connect()
    {
        mIsConnected = true;
    }

    @Override
    public void send(EventData data)
    {
        if (isConnected())
        {
            broadcastEventData(data);
        }
    }

    @Override
    public void close()
    {
        mIsConnected = false;
    }

    private void broadcastEventData(EventData eventData)
    {
        Logger.get().z(LOG_TAG, "broadcastEventData(): " +
                "Broadcasting event data to receivers. Data: " + eventData.toString());
        IgnitionApp.getInstance().sendBroadcast(createIntentForBroadcast(eventData));
    }

    private Intent createIntentForBroadcast(EventData eventData)
    {
        // setPackage limits delivery to receivers in mClientPackageName, and the data travels as
        // the text from toString rather than as a serialized object.
        return new Intent(ACTION_API_CALLBACK_EVENT_TRIGGERED)
                .putExtra(EXTRA_API_CALLBACK_EVENT_CLIENT_ID, mClientID)
                .putExtra(EXTRA_API_CALLBACK_EVENT_DATA, eventData.toString())
                .setPackage(mClientPackageName);
    }
}
