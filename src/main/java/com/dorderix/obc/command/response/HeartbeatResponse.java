package com.dorderix.obc.command.response;

/**
 * An {@link ObcResponse} that represents the Heartbeat response data
 * of an Onboard Control device.
 */
public class HeartbeatResponse extends ObcResponse
{

	/**
	 * Creates a new instance of HeartbeatResponse with the supplied parameters.
	 */
	public HeartbeatResponse(int responseCode, byte[] responseData)
	{
		// Only passes the code and raw data to the base class; the heartbeat payload is not
		// parsed.
		super(responseCode, responseData);
	}
	
}
