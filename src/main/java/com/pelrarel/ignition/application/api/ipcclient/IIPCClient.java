package com.pelrarel.ignition.application.api.ipcclient;

import com.pelrarel.ignition.common.ipcevent.EventData;

/**
 * Transport used to deliver callback events to a registered client; implemented over a loopback
 * socket or an Android broadcast.
 */
public interface IIPCClient
{
    /**
     * Checks connection status
     *
     * @return Connection status
     */
    public boolean isConnected();

    /**
     * Connect the client
     */
    public void connect();

    /**
     * Send data
     *
     * @param data
     *              Data to be sent
     */
    public void send(EventData data);

    /**
     * Close the client
     */
    public void close();
}
