package com.dorderix.obc.command.response;

/**
 * An {@link ObcResponse} that represents the DiscontinueCommunicationsResponse response data
 * of an Onboard Control device.
 */
public class DiscontinueCommunicationsResponse extends ObcResponse
{
	/**
	 * Creates a new instance of DiscontinueCommunicationsResponse with the supplied parameters.
	 */
	public DiscontinueCommunicationsResponse(int responseCode, byte[] responseData)
	{
		// Only passes the code and raw data to the base class; no fields are parsed from the
		// payload.
		super(responseCode, responseData);
	}
}
