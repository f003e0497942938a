/*
 * Asks for the camera list of one vehicle in a company. bodyToBytes writes the two identities as
 * annotated string fields. send refuses any response that is not a CameraListResponse before
 * handing off to HttpRequest. readBodyContent reads nothing, so the fields hold only what the
 * constructor set.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.http.response.CameraListResponse;
import com.pelrarel.ignition.http.response.HttpResponse;

public class CameraListRequest extends HttpRequest
{
	/**
	 * Record Type
	 */
	private static final int RECORD_TYPE = 0x8B;

	/**
	 * API Version
	 */
	private static final int API_VERSION = 0x3;
	
	/**
	 * Indices 1 and 2, with the String type, are what the stream's class serialization sees for
	 * the company identity and the vehicle id.
	 */
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
	private String mCompanyIdentity;
	
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
	private String mVehicleId;
	
	/**
	 * Constructor
	 * @param a_companyIdentity company identity
	 * @param a_vehicleId vehicle id
	 * @param a_serverUrl server url
	 * @param a_accessCode access code
	 * @param a_appVersion application version
	 * @param a_driverId driver id
	 * @param a_deviceId device id
	 */
	public CameraListRequest(String a_companyIdentity, String a_vehicleId, String a_serverUrl, String a_accessCode, String a_appVersion, String a_driverId, long a_deviceId)
	{
		// The driver id goes only to HttpRequest; the body carries just the company identity and
		// the vehicle id.
		super(a_serverUrl, a_accessCode, a_appVersion, a_driverId, a_deviceId, RECORD_TYPE, API_VERSION);
		
		mCompanyIdentity = a_companyIdentity;
		mVehicleId = a_vehicleId;
	}
	
	/**
	 * @see HttpRequest#send(HttpResponse)
	 */
	@Override
	public boolean send(HttpResponse a_httpResponse) 
	{
		// A null or mismatched response fails instanceof, so false is returned and nothing is
		// sent.
		if(!(a_httpResponse instanceof CameraListResponse))
		{
			return false;
		}
		
		return super.send(a_httpResponse);
	}
	
	/**
	 * @see HttpRequest#bodyToBytes()
	 */
	@Override
	protected byte[] bodyToBytes()
	{
		// Resolves a stream per call, writes the two annotated fields and returns the bytes.
		ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(this);
        return stream.toByteArray();
	}

	/**
	 * @see HttpRequest#bodyToString()
	 */
	@Override
	protected String bodyToString()
	{
		return "companyIdentity=" + mCompanyIdentity + "|vehicleID=" + mVehicleId;
	}

	/**
	 * @see HttpRequest#readBodyContent(ITransactionStream)
	 */
	@Override
	protected void readBodyContent(ITransactionStream a_stream)
	{	
	}
}
