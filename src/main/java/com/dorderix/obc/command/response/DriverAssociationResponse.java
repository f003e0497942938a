package com.dorderix.obc.command.response;

import com.dorderix.utility.NumberUtils;

/**
 * An {@link ObcResponse} that represents the driver association response data
 * of an Onboard Control device.
 *
 */

public class DriverAssociationResponse extends ObcSimpleResponse
{
	/**
	 * Creates a new instance of DriverAssociationResponse with the supplied responseCode.
	 * @param responseCode Response code from a driver association query.
	 */
	public DriverAssociationResponse(int responseCode)
	{
		super(responseCode);
	}

	/**
	 * Indicates if the driver association query returned an error.
	 * @return True if it returned an error. False otherwise.
	 */
	public boolean isError()
	{
		// Each flag reads one bit of the response code: bit 0 error, bit 5 relay not ready, bit 6
		// UDP, bit 7 UVA. For example, code 0xA1 sets the error, relay and UVA flags.
		return NumberUtils.isBitSet(getResponseCode(), 0);
	}

	/**
	 * Indicates if the device reported a relay not ready condition.
	 * @return True if the relay was not ready. False otherwise.
	 */
	public boolean isRelayNotReady()
	{
		return NumberUtils.isBitSet(getResponseCode(), 5);
	}
	
	/**
	 * Indicates if the driver association query returned a UVA.
	 * @return True if a UVA is present. False otherwise.
	 */
	public boolean isUvaPresent()
	{
		return NumberUtils.isBitSet(getResponseCode(), 7);
	}

	/**
	 * Indicates if the driver association query returned a UDP.
	 * @return True if a UDP is present. False otherwise.
	 */
	public boolean isUdpPresent()
	{
		return NumberUtils.isBitSet(getResponseCode(), 6);
	}
}
