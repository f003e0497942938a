/*
 * Requests the transportation asset types with an empty body, and in demo mode answers locally
 * instead of contacting the server. send first checks that the response is a
 * SyncTransportationAssetTypesResponse. It then either marks the response OK and fills it with one
 * tractor and one dolly entry as JSON strings, or defers to the superclass send. The constructor
 * fixes the record type and API version and applies aggressive timeouts.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.SyncTransportationAssetTypesResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;

import java.util.ArrayList;
import java.util.List;

public class SyncTransportationAssetTypesRequest extends HttpRequest
{
	
	public static final int RECORD_TYPE = 0xD0;
	public static final int API_VERSION = 2;
	
	public SyncTransportationAssetTypesRequest(String targetURL, String username, String password, String serialNumber, long uniqueID)
	{
		super(targetURL, username, password, serialNumber, uniqueID, RECORD_TYPE, API_VERSION);
		// Timeouts are set at construction, so they are in place for every later send.
		setRequestTimeouts(RequestTimeouts.aggressive());
	}
	
	@Override
	public boolean send(HttpResponse response)
	{
		// A null response also fails instanceof, so it returns false here before anything is sent.
		if(!(response instanceof SyncTransportationAssetTypesResponse))
		{
			return false;
		}
		
		// In demo mode no network call is made: the response is filled here and true is returned.
		if(IgnitionGlobals.isDemo())
		{
			// Each list holds one JSON object string for an asset type, with per-country language
			// form template sids and a default template sid.
			final List<String> tractors = new ArrayList<String>();
			tractors.add("{"
			           + "\"Countries\":"
			               + "["
			                   + "{\"Languages\":[{\"Code\":\"fr\",\"FormTemplateSid\":\"15130\"},{\"Code\":\"en\",\"FormTemplateSid\":\"15126\"}],\"Name\":\"CAN\"},"
			                   + "{\"Languages\":[{\"Code\":\"fr\",\"FormTemplateSid\":\"15131\"},{\"Code\":\"en\",\"FormTemplateSid\":\"15127\"}],\"Name\":\"USA\"}"
			               + "],"
			           + "\"DefaultFormTemplateSid\":15094,"
			           + "\"Id\":\"60\","
			           + "\"Name\":\"Tractor\""
			           + "}");
			
			final List<String> dollies = new ArrayList<String>();
			dollies.add("{"
			           + "\"Countries\":"
			               + "["
			                   + "{\"Languages\":[{\"Code\":\"fr\",\"FormTemplateSid\":\"15133\"},{\"Code\":\"en\",\"FormTemplateSid\":\"15129\"}],\"Name\":\"CAN\"},"
			                   + "{\"Languages\":[{\"Code\":\"en\",\"FormTemplateSid\":\"15128\"},{\"Code\":\"fr\",\"FormTemplateSid\":\"15132\"}],\"Name\":\"USA\"}"
			               + "],"
			           + "\"DefaultFormTemplateSid\":15104,"
			           + "\"Id\":\"55\","
			           + "\"Name\":\"Dolly Cat A\""
			           + "}");
			
			response.setResponseStatus(HttpResponse.STATUS_OK);
			((SyncTransportationAssetTypesResponse) response).addMockData(tractors, dollies);
			
			return true;
		}
		else
		{
			return super.send(response);	
		}
	}

	@Override
	protected byte[] bodyToBytes()
	{
		// There is no body: this returns null, and readBodyContent reads nothing.
		return null;
	}

	@Override
	protected void readBodyContent(ITransactionStream stream)
	{
	}

	@Override
	protected String bodyToString()
	{
		// Returns null instead of an empty string, since there are no body fields to describe.
		return null;
	}

}
