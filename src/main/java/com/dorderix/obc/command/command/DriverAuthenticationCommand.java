package com.dorderix.obc.command.command;

import com.google.gson.JsonObject;
import com.dorderix.obc.command.response.DriverAuthenticationResponse;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.StringUtils;

/**
 * DRATH: Driver Authentication
 */
public class DriverAuthenticationCommand extends ObcCommand implements
        IObcExtendedCommand {

    /** DRATH response time out time (15 seconds). */
    public static final int DRATH_RESPONSE_TIMEOUT = 15 * 1000;

    /** JSON keys to create the payload for login command: user ID. */
    private static final String JSON_KEY_USERNAME = "uid";

    /** JSON keys to create the payload for login command: password. */
    private static final String JSON_KEY_PASSWORD = "pwd";

    /** JSON keys to create the payload for login command: company ID. */
    private static final String JSON_KEY_COMPANY_ID = "coid";


    /** The driver login username. */
    private final String mUsername;

    /** The driver login password. */
    private final String mPassword;

    /** The driver login company id. */
    private final String mCompanyId;


    /**
     * Constructor.
     *
     * @param username the username of the driver to authenticate.
     * @param password the password.
     * @param companyId the company id.
     */
    public DriverAuthenticationCommand(String username, String password, String companyId) {
        super("DRATH");
        mUsername = username;
        mPassword = password;
        mCompanyId = companyId;
    }


    /**
     * Gets the obc command payload.
     *
     * @return the payload.
     */
    @Override
    public byte[] getCommandPayload() {
        // If any credential is empty, the payload is empty and no partial JSON is sent.
        if (StringUtils.isEmpty(mUsername)
                || StringUtils.isEmpty(mPassword)
                || StringUtils.isEmpty(mCompanyId)) {
            return new byte[0];
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(JSON_KEY_USERNAME, mUsername);
        jsonObject.addProperty(JSON_KEY_PASSWORD, mPassword);
        jsonObject.addProperty(JSON_KEY_COMPANY_ID, mCompanyId);

        String loginData = jsonObject.toString();
        return BitConverter.getBytes(loginData).getBytes();
    }


    /**
     * Returns DriverAuthenticationResponse which indicates the result of the status query response.
     *
     * @param status the status returned from the command.
     * @param text the entity payload returned from the command.
     * @return DriverAuthenticationResponse.
     */
    @Override
    public DriverAuthenticationResponse processResponse(int status, byte[] text) {
        return new DriverAuthenticationResponse(status, text);
    }
}
