/*
 * Builds a request carrying a JSON description of a mobile id and a list of driver ids, sent under
 * record type 215 and API version 1. The constructor turns LoginOnOtherDeviceRequestData into JSON
 * once. The body is that single string, written by bodyToBytes and read back by readBodyContent.
 */
package com.pelrarel.ignition.http.request;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StreamByteBuffer;

/**
 * Checks whether drivers are logged in on another device.
 */
public class LoginOnOtherDeviceRequest extends HttpRequest implements IRequest
{
    private static final String LOG_TAG = LoginOnOtherDeviceRequest.class.getSimpleName();

    public static final int RECORD_TYPE = 215;
    public static final int API_VERSION = 1;

    /**
     * Index 1 is the only annotated field, matching the single string the body holds.
     */
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mLoginCheck;

    /**
     * mLoginCheck is filled through fromBytes and readBodyContent during the superclass
     * constructor.
     */
    public LoginOnOtherDeviceRequest(byte[] byteArray)
    {
        super(byteArray);
    }

    public LoginOnOtherDeviceRequest(final String messageId, final String companyId, final String deviceId,
                                     final String driverId, final long vehicleId, LoginOnOtherDeviceRequestData loginOnOtherDeviceRequestData)
    {
        super(messageId, companyId, deviceId, driverId, vehicleId, RECORD_TYPE, API_VERSION);

        // Serialized once here, so changing the data object afterwards does not change the
        // request.
        mLoginCheck = serializeData(loginOnOtherDeviceRequestData);
    }

    @Override
    public byte[] bodyToBytes()
    {
        StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
        streamByteBuffer.appendString(mLoginCheck);

        return streamByteBuffer.toByteArray();
    }

    @Override
    public String bodyToString()
    {
        return "mLoginCheck=" + mLoginCheck;
    }

    /**
     * Serializes LoginOnOtherDeviceRequestData to a JSON string
     *
     * @param loginOnOtherDeviceRequestData
     * @return JSON data string
     */
    private String serializeData(LoginOnOtherDeviceRequestData loginOnOtherDeviceRequestData)
    {
        // Returned unchanged when Gson throws one of the two caught exceptions, in which case the
        // body holds an empty string.
        String jsonToReturn = "";

        try
        {
            // A default Gson writes the SerializedName keys, for example
            // {"driverIDs":["d1"],"mobileID":"m1"}; a null argument becomes the text null.
            jsonToReturn = new GsonBuilder().create().toJson(loginOnOtherDeviceRequestData);
        }
        catch (JsonSyntaxException e)
        {
            Logger.get().e(LOG_TAG, "Json syntax error.", e);
        }
        catch (JsonIOException e)
        {
            Logger.get().e(LOG_TAG, "Json read failed.", e);
        }
        return jsonToReturn;
    }

    @Override
    public void readBodyContent(ITransactionStream streamResult)
    {
        mLoginCheck = streamResult.readString();
    }
}
