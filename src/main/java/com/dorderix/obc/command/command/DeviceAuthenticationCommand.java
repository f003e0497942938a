package com.dorderix.obc.command.command;

import com.dorderix.container.Logger;
import com.dorderix.obc.command.IDeviceAuthenticationAlgorithm;
import com.dorderix.obc.command.Sha256AuthenticationAlgorithm;
import com.dorderix.obc.command.response.DeviceAuthenticationResponse;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;

import java.util.Locale;

/**
 * Command to obtain a challenge from the ObcDevice, send an authentication response to the
 * challenge, and inform the invoker whether the ObcDevice has authenticated this
 * device.
 */
public class DeviceAuthenticationCommand extends ObcCommand implements IObcExtendedCommand {

    /** Tag for logging purposes. */
    private static final String LOG_TAG = DeviceAuthenticationCommand.class.getSimpleName();


    /** The algorithm for authentication. */
    private final IDeviceAuthenticationAlgorithm mDeviceAuthenticationAlgorithm;


    /**
     * Constructor.
     *
     * @param protocolLevel  identifies the algorithm.
     * @param companyId the company identifier (optional).
     */
    public DeviceAuthenticationCommand(int protocolLevel, String companyId) {
        super("SCATH");

        IDeviceAuthenticationAlgorithm deviceAuthenticationAlgorithm;

        // Protocol levels other than 4 and 5 leave the algorithm null. In that case the payload is
        // empty and the response receives a null algorithm.
        switch (protocolLevel) {
            case IDeviceAuthenticationAlgorithm.SHA_256_PROTOCOL_DEFAULT_ID:
                // company ID is built-in
                deviceAuthenticationAlgorithm = new Sha256AuthenticationAlgorithm();
                break;

            case IDeviceAuthenticationAlgorithm.SHA_256_PROTOCOL_COMPANY_ID:
                // companyId is expected to be a valid company ID here
                deviceAuthenticationAlgorithm = new Sha256AuthenticationAlgorithm(companyId);
                break;

            default:
                String protocolForLogging = String.format(
                        Locale.US, "DeviceAuthenticationCommand(): unsupported protocol: %1$d",
                        protocolLevel);

                Logger.get().e(LOG_TAG, protocolForLogging);
                // created algorithm will be null
                deviceAuthenticationAlgorithm = null;
                break;
        }

        mDeviceAuthenticationAlgorithm = deviceAuthenticationAlgorithm;
    }


    /**
     * Gets the payload for authentication challenge request.
     * @return the payload.
     */
    @Override
    protected byte[] getCommandPayload() {
        if (mDeviceAuthenticationAlgorithm == null) {
            Logger.get().e(LOG_TAG, "getPayload(): error: algorithm not set");
            return new byte[0];
        }

        return mDeviceAuthenticationAlgorithm.getPayload();
    }


    /**
     * Returns DeviceAuthenticationResponse which indicates challenge result.
     * @param status the status returned from the command.
     * @param text the entity payload returned from the command.
     * @return  DeviceAuthenticationResponse.
     */
    @Override
    public DeviceAuthenticationResponse processResponse(int status, byte[] text) {
        return new DeviceAuthenticationResponse(
                status, text, mDeviceAuthenticationAlgorithm);
    }
}
