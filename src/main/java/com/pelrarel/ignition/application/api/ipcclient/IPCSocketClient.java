/*
 * Sends event bytes to a client listening on a TCP port of the local loopback address. The
 * constructor only parses the port. connect opens the socket, send writes the event's raw bytes
 * and flushes them, and close shuts the socket. Connection state combines a flag, which is cleared
 * on any connect or send error, with the state of the socket itself, so after a failure or a close
 * the caller has to connect again.
 */
package com.pelrarel.ignition.application.api.ipcclient;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IPCEventData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class IPCSocketClient implements IIPCClient
{
    private static final String LOG_TAG = IPCSocketClient.class.getSimpleName();
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";

    private int mPort;
    private boolean mIsConnected;
    private Socket mSocket;

    public IPCSocketClient(String address)
    {
        // If the address is not a number, the warning is logged and the port stays 0.
        int port = 0;
        try
        {
            port = Integer.parseInt(address);
        }
        catch (NumberFormatException e)
        {
            Logger.get().w(LOG_TAG, "IPCSocketClient() - Unable to parse port.", e);
        }
        mPort = port;
    }

    @Override
    public boolean isConnected()
    {
        // After close sets mSocket to null this returns false, even though mIsConnected is left
        // true.
        return mIsConnected && (mSocket != null && !mSocket.isClosed() && !mSocket.isOutputShutdown());
    }

    @Override
    public void connect()
    {
        InetAddress serverAddress;
        try
        {
            serverAddress = InetAddress.getByName(LOOPBACK_ADDRESS);
            mSocket = new Socket(serverAddress, mPort);
            mIsConnected = true;
        }
        catch (IOException e)
        {
            Logger.get().w(LOG_TAG, "connect() - Error connecting.", e);
            mIsConnected = false;
        }
    }

    @Override
    public void send(EventData data)
    {
        if (!isConnected())
        {
            Logger.get().i(LOG_TAG, "send() - Not connected.");
            return;
        }

        // The data must be an IPCEventData, because only that type supplies getSendBytes.
        IPCEventData ipcEventData = (IPCEventData) data;

        try
        {
            OutputStream out = mSocket.getOutputStream();
            byte[] sendBytes = ipcEventData.getSendBytes();
            // The wrapper is never closed, because closing it would also close the socket's stream
            // and with it the socket.
            DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.write(sendBytes);
            dataOut.flush();

            mIsConnected = true;
        }
        catch (IOException e)
        {
            Logger.get().w(LOG_TAG, "send() - Error sending.", e);
            mIsConnected = false;
        }
    }

    @Override
    public void close()
    {
        if (mSocket != null)
        {
            try
            {
                // In java.net.Socket, closing the output stream also closes the socket, so the
                // mSocket.close call that follows has no further effect.
                OutputStream out = mSocket.getOutputStream();
                if (out != null)
                {
                    out.close();
                }
                mSocket.close();
            }
            catch (IOException e)
            {
                Logger.get().w(LOG_TAG, "close() - Error closing connection.", e);
            }
        }
        mSocket = null;
    }
}
