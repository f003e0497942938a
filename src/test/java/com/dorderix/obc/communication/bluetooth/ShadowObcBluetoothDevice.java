package com.dorderix.obc.communication.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pelrarel.ignition.standin.ObcStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Puts the OBC stand-in (stubs/, ObcStandIn) on the other end of the Bluetooth sockets that
 * BluetoothChannel opens. Robolectric's own shadow hands out one shared socket for secure RFCOMM
 * only; the channel opens a new socket for each connection (and the relay an insecure one), so each
 * call here makes a new shadowed socket and gives its two pipes to the stand-in attached to the
 * device address. A device with no stand-in refuses the connection.
 */
@Implements(BluetoothDevice.class)
public class ShadowObcBluetoothDevice extends ShadowBluetoothDevice
{
    private static final Map<String, ObcStandIn> sStandIns = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice mDevice;

    /** Attaches the stand-in that answers connections to the device with this Bluetooth address. */
    public static void attach(String address, ObcStandIn standIn)
    {
        sStandIns.put(address, standIn);
    }

    @Resetter
    public static void reset()
    {
        sStandIns.clear();
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
    {
        return openSocket();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException
    {
        return openSocket();
    }

    private BluetoothSocket openSocket()
    {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        ObcStandIn standIn = sStandIns.get(mDevice.getAddress());
        if (standIn == null)
        {
            shadowSocket.setConnectException(new IOException("no device answers at " + mDevice.getAddress()));
        }
        else
        {
            standIn.serve(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
        }
        return socket;
    }
}
