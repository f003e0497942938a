/*
 * Response whose body is a JSON document instead of binary fields. fromBytes is overridden to skip
 * the leading status short, read one string and deserialize it with Gson into
 * LoginOnOtherDeviceResponseData. The status the rest of the app sees then comes from the JSON's
 * rsp value, not from the skipped short. When deserialization yields null, the status is set to
 * the parse-exception code instead.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;

public class LoginOnOtherDeviceResponse extends HttpResponse
{
    // ===========================================================
    // Constants
    // ===========================================================

    private static final String LOG_TAG = LoginOnOtherDeviceResponse.class.getSimpleName();

    // ===========================================================
    // Fields
    // ===========================================================

    private LoginOnOtherDeviceResponseData mLoginOnOtherDeviceResponseData;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected byte[] bodyToBytes()
    {
        return null;
    }

    @Override
    protected String bodyToString()
    {
        return "";
    }

    @Override
    protected void readBodyContent(ITransactionStream pTransactionStream)
    {
        // Not on the fromBytes path, because the override below never calls readContent.
        pTransactionStream.readClass(this);
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        try
        {
            ITransactionStream transactionStream;

            transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
            transactionStream.appendBytes(bytes);
            transactionStream.readShort(); // Discard the leading status code.

            String jsonResponse = transactionStream.readString(); // JSON string data follows.

            Logger.get().z(LOG_TAG, "fromBytes(): json response: " + jsonResponse);

            mLoginOnOtherDeviceResponseData = deserializeData(jsonResponse);

            // deserializeData returns null after a Gson syntax or read error, and Gson itself
            // returns null for a null string; the status then becomes 13 and the data stays null.
            if (mLoginOnOtherDeviceResponseData == null)
            {
                setResponseStatus(HttpResponse.STATUS_PARSE_EXCEPTION);    // Parsing failed.
            }
            else
            {
                // rsp is held as a short in the data class and widens to int here; a value of 0
                // makes the response count as success.
                setResponseStatus(mLoginOnOtherDeviceResponseData.getStatus());
            }
        }
        catch (OutOfMemoryError e)
        {
            // After this error the status keeps its earlier value, -1 for a new instance, and the
            // data stays null.
            Logger.get().e(LOG_TAG, "fromBytes(): OutOfMemoryError: " + e.getMessage(), e);
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public LoginOnOtherDeviceResponseData deserializeData(String jsonResponse)
    {
        try {
            // A new Gson with default settings is built for each call; it maps JSON keys to fields
            // through the SerializedName annotations on the data class.
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            return gson.fromJson(jsonResponse, LoginOnOtherDeviceResponseData.class);
        } catch (JsonSyntaxException jsonSyntaxException) {
            Logger.get().e(LOG_TAG, "Json syntax error.", jsonSyntaxException);
        } catch (JsonIOException jsonIOException) {
            Logger.get().e(LOG_TAG, "Json read failed.", jsonIOException);
        }
        // Reached only after a logged JSON error; fromBytes treats null as a parse failure.
        return null;
    }

    // ===========================================================
    // Getters and Setters
    // ===========================================================

    public LoginOnOtherDeviceResponseData getLoginOtherDeviceResponseData() {
        // Null until fromBytes deserializes successfully.
        return mLoginOnOtherDeviceResponseData;
    }
}
