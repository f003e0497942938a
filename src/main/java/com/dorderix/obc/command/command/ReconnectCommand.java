package com.dorderix.obc.command.command;

import com.google.gson.JsonObject;
import com.dorderix.obc.command.response.ReconnectResponse;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;

/**
 * This class implements the logic for preparing a RECON command which is sent to the Obc Hotspot.
 * A RECON command informs the hotspot of its Wi-Fi settings so that the hotspot will reset its
 * Wi-Fi settings with them.
 */
public class ReconnectCommand extends ObcCommand implements IObcExtendedCommand {

    private final String mWifiSsid;
    private final String mWifiPassword;

    private static final String JSON_KEY_SSID = "ssid";
    private static final String JSON_KEY_PASSWORD = "pwd";

    public ReconnectCommand(String wifiSsid, String wifiPassword) {
        super("RECON");

        mWifiSsid = wifiSsid;
        mWifiPassword = wifiPassword;
    }

    @Override
    protected byte[] getCommandPayload() {
        // The payload is the JSON text of the SSID and password, for example
        // {"ssid":"a","pwd":"b"}, converted to bytes.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(JSON_KEY_SSID, mWifiSsid);
        jsonObject.addProperty(JSON_KEY_PASSWORD, mWifiPassword);

        TempBytes payload = BitConverter.getBytes(jsonObject.toString());

        return payload.getBytes();
    }

    @Override
    public ReconnectResponse processResponse(int result, byte[] message) {
        return new ReconnectResponse(result, message);
    }
}
