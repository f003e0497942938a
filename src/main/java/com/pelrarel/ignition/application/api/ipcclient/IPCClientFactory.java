package com.pelrarel.ignition.application.api.ipcclient;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.api.model.CallbackIPC;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches one client per registration ID so repeated lookups reuse the same connection.
 */
public class IPCClientFactory
{
    private static final String LOG_TAG = IPCClientFactory.class.getSimpleName();

    /**
     * Plain HashMap with no locking; concurrent callers must serialize access.
     */
    private static Map<Integer, IIPCClient> mIpcClientMap = new HashMap<>();

    /**
     * Get a ipc client object. If the client of the ipc has exist in map,
     * return the ipc stored in the map. Or create and store a new ipc client
     * to map and return.
     *
     * @return Instance of IIPCClient class
     */
    public static IIPCClient getIpcClient(CallbackIPC ipc)
    {
        int clientID = ipc.getId();
        String clientType = ipc.getType();
        String clientAddress = ipc.getAddress();
        IIPCClient client = null;

        // An ID of -1 is the unset default from CallbackIPC, so such registrations are rejected.
        if (clientID != -1
                && CallbackIPC.isValidType(clientType)
                && CallbackIPC.isValidAddress(clientType, clientAddress))
        {
            // An existing entry wins even if the type or address now differs; dispose first to
            // change them.
            if (!mIpcClientMap.containsKey(clientID))
            {
                // Create client if it does not exist
                if ("socket".equals(clientType))
                {
                    client = new IPCSocketClient(clientAddress);
                }
                else if ("broadcast".equals(clientType))
                {
                    // The broadcast client takes its address as the target package name.
                    client = new IPCBroadcastClient(clientID, clientAddress);
                }

                if (client == null)
                {
                    Logger.get().w(LOG_TAG, "getIpcClient() - " +
                            "Unable to create client. IPC: " + ipc.toString());
                    return null;
                }

                mIpcClientMap.put(clientID, client);
            }
            else
            {
                client = mIpcClientMap.get(clientID);
            }
        }
        else
        {
            // Returns null here too, so callers must check the result.
            Logger.get().w(LOG_TAG, "getIpcClient() - " +
                    "Invalid information. IPC: " + ipc.toString());
        }
        return client;
    }

    /**
     * Removes an API Callback client, and closes it if it is connected.
     *
     * @param clientID
     *          API Callback client ID
     */
    public static void disposeIpcClient(int clientID)
    {
        // Disposing an unknown ID is a no-op.
        if (mIpcClientMap.containsKey(clientID))
        {
            IIPCClient client = mIpcClientMap.get(clientID);
            if (client.isConnected())
            {
                client.close();
            }
            mIpcClientMap.remove(clientID);
        }
    }
}
