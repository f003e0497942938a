/*
 * Describes how a client wants to be called back: a transport type, which is socket or broadcast,
 * an address whose meaning depends on that type, a version, and a client ID. The JSON constructor
 * does not read the client ID, so it is set with setId. The constructor and isValidRegisterCommand
 * parse the same keys with the same defaults. IPCClientFactory also uses isValidType and
 * isValidAddress before it builds a client. For a socket the address is a port number, and for a
 * broadcast it is the receiving package name.
 */
package com.pelrarel.ignition.application.api.model;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.Locale;

public class CallbackIPC
{
    private static final String LOG_TAG = CallbackIPC.class.getSimpleName();

    private static final int MIN_IPC_VERSION = 0x0001;
    private static final int MAX_IPC_VERSION = 0x0001;
    /**
     * Ports below 1000 are rejected, so "8080" passes and "80" does not.
     */
    private static final int MIN_SOCKET_PORT_NUMBER = 1000;
    private static final int MAX_SOCKET_PORT_NUMBER = 65535;

    /**
     * -1 means no ID has been assigned, and IPCClientFactory refuses to build a client for it.
     */
    private int mClientId = -1;
    private String mType;
    private String mAddress;
    private int mVersion = MIN_IPC_VERSION;
    private DTDateTime mReceivedTime = DTDateTime.now();

    public CallbackIPC()
    {
    }

    public CallbackIPC(final String registrationJson)
    {
        int version   = StringUtils.getParseValue(registrationJson, "version", MIN_IPC_VERSION);
        // Without cbipctype the registration defaults to a socket. Without cbaddr the address is
        // "-1", which fails the port range check, so a socket registration needs an explicit port.
        String type   = StringUtils.getParseValue(registrationJson, "cbipctype", "socket").toLowerCase();
        String addr   = StringUtils.getParseValue(registrationJson, "cbaddr", "-1").toLowerCase();

        mVersion = version;
        mType = type;
        mAddress = addr;
        mReceivedTime = DTDateTime.now();
    }

    public int getId()
    {
        return mClientId;
    }

    public void setId(int ipcId)
    {
        mClientId = ipcId;
    }

    public String getType()
    {
        return mType;
    }

    public void setType(String ipctype)
    {
        mType = ipctype;
    }

    public String getAddress()
    {
        return mAddress;
    }

    public void setAddress(String address)
    {
        mAddress = address;
    }

    public DTDateTime getReceivedTime()
    {
        return mReceivedTime;
    }

    public void setReceivedTime(final DTDateTime receivedTime)
    {
        mReceivedTime = receivedTime;
    }

    public int getVersion()
    {
        return mVersion;
    }

    public void setVersion(int version)
    {
        mVersion = version;
    }

    public static boolean isValidRegisterCommand(final String json)
    {
        int version   = StringUtils.getParseValue(json, "version", MIN_IPC_VERSION);
        String type   = StringUtils.getParseValue(json, "cbipctype", "socket").toLowerCase(Locale.getDefault());
        String addr   = StringUtils.getParseValue(json, "cbaddr", "-1").toLowerCase();

        // Example: cbipctype "broadcast" with any non-empty cbaddr and no version passes, because
        // the version defaults to 1.
        return isValidVersion(version) && isValidType(type) && isValidAddress(type, addr);
    }

    public static boolean isValidType(final String type)
    {
        // The type is compared case-sensitively, so callers lower-case it first, as the parsers
        // here do.
        return !StringUtils.isEmpty(type) && ("socket".equals(type) || "broadcast".equals(type));
    }

    public static boolean isValidAddress(final String type, final String address)
    {
        if (!isValidType(type))
        {
            return false;
        }
        if (StringUtils.isEmpty(address))
        {
            return false;
        }
        boolean valid = false;
        if (type.equals("socket"))
        {
            try
            {
                // A non-numeric address makes parseInt throw; the exception is logged as an error
                // and the result stays false.
                valid = isValidPort(Integer.parseInt(address));
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "isValidAddress() - Failed to parse port from provided address", e);
            }
        }
        else if (type.equals("broadcast"))
        {
            // Any non-empty string is accepted as a broadcast address, with no check against
            // installed packages.
            valid = true;
        }
        return valid;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();

        StringUtils.appendParameter(builder, "ipcid", mClientId);
        StringUtils.appendParameter(builder, "version", mVersion);
        StringUtils.appendParameter(builder, "cbipctype", mType);
        StringUtils.appendParameter(builder, "cbaddr", mAddress);
        StringUtils.appendParameter(builder, "receivedtime", mReceivedTime.toString());

        return builder.toString();
    }

    private static boolean isValidPort(final int val)
    {
        return val >= MIN_SOCKET_PORT_NUMBER && val <= MAX_SOCKET_PORT_NUMBER;
    }

    private static boolean isValidVersion(final int version)
    {
        return version >= MIN_IPC_VERSION && version <= MAX_IPC_VERSION;
    }
}
