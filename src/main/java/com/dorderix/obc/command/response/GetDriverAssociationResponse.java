package com.dorderix.obc.command.response;

import com.dorderix.utility.NumberUtils;

/**
 * An {@link ObcResponse} that represents the getDriverAssociation response data
 * of an Onboard Control device.
 *
 */

public class GetDriverAssociationResponse extends ObcSimpleResponse
{
	/**
	 * Creates a new instance of GetDriverAssociationResponse with the supplied responseCode.
	 * @param responseCode Response code from an Obc getDriverAssociation query.
	 */
	public GetDriverAssociationResponse(int responseCode)
	{
		super(responseCode);
	}

	/**
	 * Indicates the state of driver association.
	 * @return 1 if the Obc returned that a driver is associated, 0 if not, and -1 if there was an error.
	 */
	public int getDriverAssociationState()
	{
		int responseState = getResponseCode();
		
		// -1 is passed through as the error state; any other code reports bit 0 only, so 3 returns
		// 1 and 2 returns 0.
		if(getResponseCode() == -1)
		{
			return responseState;
		}

		return NumberUtils.isBitSet(responseState, 0) ? 1 : 0;
	}
}
