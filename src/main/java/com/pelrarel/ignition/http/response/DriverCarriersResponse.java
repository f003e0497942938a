/*
 * Parses a driver-carriers reply whose body is a JSON string. fromBytes replaces the usual binary
 * body read. It skips the binary status, reads the JSON, and deserializes it with Gson. The
 * response status then comes from the decoded data, or is set to STATUS_PARSE_EXCEPTION when
 * nothing decoded. readBodyContent and bodyToBytes carry no body and only log non-OK statuses.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gson.DTDateTimeJsonAdapter;
import com.pelrarel.ignition.application.hos.entity.DriverCarriersResponseData;
import com.pelrarel.ignition.application.hos.gson.CarrierModelJsonAdapter;

/**
 * Driver carriers response.
 */
public class DriverCarriersResponse extends HttpResponse {

    private static final String LOG_TAG = "DriverCarriersResponse";

    private DriverCarriersResponseData mDriverCarriersResponseData;
    ITransactionStream mStream;

    @Override
    protected byte[] bodyToBytes() {
        if (this.getResponseStatus() != STATUS_OK) {
            Logger.get().e(LOG_TAG, "bodyToBytes(): Unknown status: " + this.getResponseStatus());
        }

        return null;
    }

    @Override
    protected String bodyToString() {
        return "";
    }

    @Override
    protected void readBodyContent(ITransactionStream stream) {
        if (this.getResponseStatus() != STATUS_OK) {
            Logger.get().e(LOG_TAG, "readBodyContent(): Unknown status: " + this.getResponseStatus());
        }
    }

    @Override
    public void fromBytes(byte[] responsePayload) {
		try {
			// Copies the whole payload into a fresh stream so it can be read from the start.
			ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class,true);
			stream.appendBytes(responsePayload);
			// skip the status field; the status comes from the JSON payload
			stream.readShort();
			String strJson = stream.readString();
			Logger.get().z("Driver Carrier Response", "fromBytes(): json response: " + strJson);
			mDriverCarriersResponseData = deserializeData(strJson);
			// A null result sets STATUS_PARSE_EXCEPTION. Otherwise the status carried inside the
			// JSON becomes the response status.
			if (mDriverCarriersResponseData == null){
				this.setResponseStatus(STATUS_PARSE_EXCEPTION);
			}
			else{
				this.setResponseStatus(mDriverCarriersResponseData.getStatus());
			}
		} catch (OutOfMemoryError e) {
			// The OutOfMemoryError is logged and not rethrown, so the response status stays as it
			// was before the call.
			Logger.get().e("Driver Carrier Response", "fromBytes(): OutOfMemoryError: " + e.getMessage(), e);
		}
    }

    public DriverCarriersResponseData deserializeData(String strJson) {
        try{
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(DTDateTime.class, new DTDateTimeJsonAdapter());
			// The carrier adapter gets a Gson built before the adapter itself is registered. That
			// inner Gson knows the DTDateTime adapter but not CarrierModelJsonAdapter.
			gsonBuilder.registerTypeAdapter(CarrierInfo.class, new CarrierModelJsonAdapter(gsonBuilder.create()));

            Gson gson = gsonBuilder.create();
            // Also stores the result in the field, so getCarriersResponseData returns it after
            // fromBytes.
            mDriverCarriersResponseData = gson.fromJson(strJson, DriverCarriersResponseData.class);
        }
        catch (JsonSyntaxException e) {
            Logger.get().e(LOG_TAG, "Json syntax error.", e);
        }
        catch (JsonIOException e) {
            Logger.get().e(LOG_TAG, "Json read failed.", e);
        }

        return mDriverCarriersResponseData;
    }

    public DriverCarriersResponseData getCarriersResponseData() {
        return mDriverCarriersResponseData;
    }
}
