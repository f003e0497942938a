/*
 * Sends driver settings to the server as one JSON string, which is built once in the constructor
 * and written as a single string body. serializeData configures a Gson builder with a reader
 * resolved from the container and a custom adapter for the settings list, then converts the data.
 * If Gson raises a syntax or IO error, the error is logged and the request carries an empty
 * string. readBodyContent restores that same string.
 */
package com.pelrarel.ignition.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.gson.IUpdateDriverSettingsReader;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.pelrarel.ignition.application.hos.model.gson.UpdateDriverSettingsJsonAdapter;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Request to send driver settings to a backend server.
 */
public class UpdateDriverSettingsRequest extends HttpRequest implements IRequest
{
	private final static String LOG_TAG = UpdateDriverSettingsRequest.class.getSimpleName();
	private final static int RECORD_TYPE = 0xD8;
	private final static int API_VERSION  = 0x01;

	/**
	 * Holds the JSON text produced at construction, so later changes to the data object do not
	 * reach the body.
	 */
	private String mSettings;

	public UpdateDriverSettingsRequest(String targetUrl, String userName, String password, String deviceIdentifier,
	                                   long registrationNumber, UpdateDriverSettingsRequestData data)
	{
		super(targetUrl, userName, password, deviceIdentifier, registrationNumber, RECORD_TYPE, API_VERSION);
		// Serialization happens here, so a JSON failure is only visible in the log and the request
		// still goes out with an empty settings string.
		mSettings = serializeData(data);
	}

	@Override
	protected byte[] bodyToBytes()
	{
		StreamByteBuffer sbb = new StreamByteBuffer();
		sbb.appendString(mSettings);
		return sbb.toByteArray();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream)
	{
		mSettings = stream.readString();
	}

	@Override
	protected String bodyToString()
	{
		return "mSettings=" +  mSettings;
	}

	private String serializeData(UpdateDriverSettingsRequestData data)
	{
		// Starts empty so that both catch blocks fall through to return an empty string.
		String jsonData = "";
		try
		{
			GsonBuilder builder = new GsonBuilder();
            // The resolved reader adds to the builder before the list adapter is registered.
            IUpdateDriverSettingsReader readerAdder = Container.getInstance().resolve(IUpdateDriverSettingsReader.class);
            readerAdder.addDriverUpdateSettingsReader(builder);

			// The anonymous TypeToken subclass keeps the generic type List<UpdateDriverSetting>,
			// so Gson uses the adapter registered for that exact list type.
			Type type = new TypeToken<List<UpdateDriverSettingsRequestData.UpdateDriverSetting>>(){}.getType();
			builder.registerTypeAdapter(type, new UpdateDriverSettingsJsonAdapter());

			Gson json = builder.create();
			jsonData = json.toJson(data);
		}

        catch(JsonSyntaxException ex)
        {
            Logger.get().e(LOG_TAG, "Json syntax error.", ex);
        }
        catch(JsonIOException ex)
        {
            Logger.get().e(LOG_TAG, "Json read failed.", ex);
        }

		return jsonData;
	}
}
