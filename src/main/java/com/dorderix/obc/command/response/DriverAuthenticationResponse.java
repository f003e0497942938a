/*
 * Parses a driver authentication reply once, in the constructor, decoding the response bytes as
 * UTF-8 JSON into a result code, a Wi-Fi network name and a password that the getters return as
 * stored. An error response code, null data or a parse failure leaves the result at -1 and both
 * strings empty.
 */
package com.dorderix.obc.command.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorderix.container.Logger;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DriverAuthenticationResponse extends ObcResponse
{
	private static final String LOG_TAG = DriverAuthenticationResponse.class.getSimpleName();
	
	private static final String JSON_KEY_RESULT = "result";
	private static final String JSON_KEY_WIFI_SSID = "ssid";
	private static final String JSON_KEY_WIFI_PASSWORD = "pwd";
	
	private final static Charset CHARSET_UTF_8 = StandardCharsets.UTF_8;
	
	private int mResult;
	private String mSsid;
	private String mPassword;
	
	public DriverAuthenticationResponse(int responseCode, byte[] responseData)
	{
		super(responseCode, responseData);
		
		if((responseCode != 0) || (responseData == null))
		{
			Logger.get().w(LOG_TAG, "DriverAuthenticationResponse(): response error");
			mResult = -1;
			mSsid = "";
			mPassword = "";
		}
		else
		{
			try
			{
				JsonParser jsonParser = new JsonParser();
				JsonObject driverAuthenticationJsonObject = jsonParser.parse(new String(responseData, CHARSET_UTF_8)).getAsJsonObject();
				
				JsonElement resultJsonElement = driverAuthenticationJsonObject.get(JSON_KEY_RESULT);
				JsonElement wifiSsidJsonElement = driverAuthenticationJsonObject.get(JSON_KEY_WIFI_SSID);
				JsonElement wifiPasswordJsonElement = driverAuthenticationJsonObject.get(JSON_KEY_WIFI_PASSWORD);
				
				// A missing key falls back to the same default as a failed parse, so {"result":1}
				// gives result 1 with empty ssid and password.
				mResult = resultJsonElement != null ? resultJsonElement.getAsInt() : -1;
				mSsid = wifiSsidJsonElement != null ? wifiSsidJsonElement.getAsString() : "";
				mPassword = wifiPasswordJsonElement != null ? wifiPasswordJsonElement.getAsString() : "";
			}
			catch(Exception e)
			{
				// Catching Exception covers malformed JSON, a non-object root and values of the
				// wrong type, such as a non-numeric result.
				Logger.get().e(LOG_TAG, "DriverAuthenticationResponse(): exception:", e);
				
				mResult = -1;
				mSsid = "";
				mPassword = "";
			}
		}
	}
	
	public int getResult()
	{
		return mResult;
	}
	
	public String getSsid()
	{
		return mSsid;
	}
	
	public String getPassword()
	{
		return mPassword;
	}
}
