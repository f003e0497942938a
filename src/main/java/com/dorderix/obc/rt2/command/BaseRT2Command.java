/*
 * Frames RT2 text commands, sends them over the OBC's Bluetooth channel and reads the device's
 * reply. buildGreeting turns a command string and an optional network part into NUL-terminated
 * bytes. sendGreeting uses it for a one-shot exchange checked against an expected 4-byte value.
 * sendCommand sends the frame chosen by the request type and parses a dash-separated device-info
 * reply into mDeviceInfo. The channel is fetched from the IObc on each call and cast to a
 * Bluetooth channel.
 */
package com.dorderix.obc.rt2.command;

import com.dorderix.container.Logger;
import com.dorderix.obc.command.response.RT2RequestDeviceInfoResponse;
import com.dorderix.obc.contract.command.response.IObcSimpleResponse;
import com.dorderix.obc.contract.communication.IBluetoothChannel;
import com.dorderix.obc.contract.rt2.command.IBaseRT2Command;
import com.dorderix.obc.contract.rt2.response.ISendGreetingResult;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.obc.rt2.response.SendGreetingResult;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.contract.func.IFunction0;

/**
 * Base code to send commands to RT2 device.
 *
 */
public class BaseRT2Command implements IBaseRT2Command
{
    private static final String LOG_TAG = BaseRT2Command.class.getSimpleName();
    private final IObc mObc;
    /**
     * 1 selects the device-info request and 2 the file-transfer greeting; toBytes returns null for
     * any other value.
     */
    private final int mRequestType;
    /**
     * Null until sendCommand parses a reply; each call overwrites it, with null when parsing
     * fails.
     */
    private String[] mDeviceInfo;

    public BaseRT2Command(IObc obc, int requestType)
    {
        mObc = obc;
        mRequestType = requestType;
    }

    private static byte[] buildGreeting(String cmdGreetings, String cmdNetwork)
    {
        String greetings = cmdGreetings;
        byte[] greetingsBytes = greetings.getBytes();
        int greetingsLength = greetings.length();

        // no network part unless one is given
        int networkLength = 0;
        if (StringUtils.hasContent(cmdNetwork))
        {
            // A non-empty network part is sent with an "NS;" prefix.
            cmdNetwork = "NS;" + cmdNetwork;
            networkLength = cmdNetwork.length();
        }

        // The layout is greeting, zero byte, network part, zero byte: "TPG-DeviceInfo-763" (18
        // chars) with no network gives 18+1+0+1 = 20 bytes, and network "X" becomes "NS;X", giving
        // 18+1+4+1 = 24.
        int length = greetingsLength + 1 + networkLength + 1;
        byte[] buffer = new byte[length];

        // copy greetings
        System.arraycopy(greetingsBytes, 0, buffer, 0, greetingsLength);
        buffer[greetingsLength] = 0;

        // Without a network part the last byte is not written here, but a new Java array is
        // zero-filled, so it still ends the frame.
        if (networkLength > 0)
        {
            byte[] networkBytes = cmdNetwork.getBytes();
            System.arraycopy(networkBytes, 0, buffer, greetingsLength + 1, networkBytes.length);
            buffer[greetingsLength + 1 + networkLength] = 0;
        }

        return buffer;
    }

    // sends a generic greeting to the device and returns its 4-byte reply as a greeting result
    public ISendGreetingResult sendGreeting(String cmdGreeting, String cmdNetwork, int expectedResult)
    {
        IObc obc = mObc;
        IBluetoothChannel channel = obc != null
                ? (IBluetoothChannel) obc.getCommunicationChannel() :
                null;

        // Returning null here tells the caller there was no OBC or channel, which is distinct from
        // a failed exchange.
        if (channel == null)
        {
            return null;
        }

        SendGreetingResult result = new SendGreetingResult(false, 0);

        try
        {
            byte[] configBytes = buildGreeting(cmdGreeting, cmdNetwork);
            channel.sendBytes(configBytes);

            byte[] readBuffer = new byte[4];
            int numRead = channel.readBytes(readBuffer, 4);

            // A short read keeps the default result: unsuccessful, with reply value 0.
            if (numRead >= 4)
            {
                int replyValue = BitConverter.bytes2UInt(readBuffer, 0);
                // Success requires the decoded first four reply bytes to equal expectedResult
                // exactly.
                boolean isSuccess = (replyValue == expectedResult);

                result = new SendGreetingResult(isSuccess, replyValue);
            }
        }
        catch (Exception e)
        {
            // Send or read exceptions are printed to stderr and reported as the default failed
            // result, not rethrown.
            System.err.println(e.getMessage());
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public boolean sendCommand()
    {
        IBluetoothChannel channel = mObc != null
                ? (IBluetoothChannel) mObc.getCommunicationChannel()
                : null;

        if (channel == null)
        {
            return false;
        }

        byte[] command;
        final IBluetoothChannel bluetoothChannel = channel;

        IFunction0<IObcSimpleResponse> readResponse;
        IFunction0<IObcSimpleResponse> timeoutResponse;

        // reads the device info reply
        readResponse = new IFunction0<IObcSimpleResponse>()
        {
            @Override
            public IObcSimpleResponse call()
            {
                GenUtils.pause(5);

                try
                {
                    if (mRequestType == 1)
                    {
                        byte[] readBuffer = new byte[200];
                        int numRead = bluetoothChannel.readBytes(readBuffer, 200);
                        Logger.get().d(LOG_TAG, "Read bytes: " + numRead);
                        // Only the numRead bytes actually received are converted before splitting
                        // on '-'.
                        String infoStr = StringUtils.bytes2PrintableString(readBuffer, 0, numRead, "");
                        Logger.get().d(LOG_TAG, "[" + infoStr + "]");

                        String[] tokens = StringUtils.split(infoStr, '-');

                        // A reply such as "A-B" gives two tokens and succeeds, while a reply with
                        // no dash gives fewer than two and fails.
                        if (tokens.length >= 2)
                        {
                            return new RT2RequestDeviceInfoResponse(0, tokens);
                        }
                        else
                        {
                            Logger.get().e(LOG_TAG, "Failed to read version");
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.get().e(LOG_TAG, "readDeviceInfoAcknowledgement", ex);
                }

                // Any request type other than 1, a reply with too few tokens, or an exception ends
                // here with code -2 and no device info, the same result timeoutResponse gives.
                return new RT2RequestDeviceInfoResponse(-2, null);
            }
        };

        timeoutResponse = new IFunction0<IObcSimpleResponse>()
        {
            @Override
            public IObcSimpleResponse call()
            {
                return new RT2RequestDeviceInfoResponse(-2, null);
            }
        };

        command = toBytes();

        IObcSimpleResponse simpleResponse = channel.sendAndReceiveBytes(command, readResponse, timeoutResponse, true, true);

        // The cast assumes the channel returns whatever one of the two callbacks above produced.
        RT2RequestDeviceInfoResponse response = (RT2RequestDeviceInfoResponse) simpleResponse;
        mDeviceInfo = response.getDeviceInfo();

        // Success depends only on whether device info was parsed; the channel's last exception is
        // logged only when it was not.
        if (mDeviceInfo != null)
        {
            return true;
        }
        else if (channel.getLastException() != null)
        {
            Logger.get().e(LOG_TAG, "BaseRT2Command:sendCommand", channel.getLastException());
        }

        return false;
    }


    private byte[] toBytes()
    {
        if (mRequestType == 1)
        {
            String requestCmdString = "TPG-DeviceInfo-763";
            return buildGreeting(requestCmdString, "");
        }
        else if (mRequestType == 2)
        {
            // The text already ends in a NUL, so the 23-character string becomes a 23+1+0+1 =
            // 25-byte frame whose last three bytes are zero.
            String requestCmdString = "TPG-BTFileTransfer-456\0";
            return buildGreeting(requestCmdString, "");
        }

        return null;
    }

    @Override
    public String[] getDeviceInfo()
    {
        return mDeviceInfo;
    }
}
