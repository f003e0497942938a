/*
 * Decides once, when constructed, whether a device passed authentication: a nonzero response code,
 * missing response data or a missing algorithm yields false, otherwise the supplied algorithm
 * judges the response bytes, and isAuthenticated returns that fixed result.
 */
package com.dorderix.obc.command.response;

import com.dorderix.container.Logger;
import com.dorderix.obc.command.IDeviceAuthenticationAlgorithm;

public class DeviceAuthenticationResponse extends ObcResponse
{
	private static final String LOG_TAG = DeviceAuthenticationResponse.class.getSimpleName();
	
	private final boolean mIsAuthenticated;
	
	public DeviceAuthenticationResponse(int responseCode, byte[] responseData, IDeviceAuthenticationAlgorithm deviceAuthenticationAlgorithm)
	{
		super(responseCode, responseData);
		// Checking all three first keeps the algorithm from ever receiving null data.
		if((responseCode != 0) || (responseData == null) || (deviceAuthenticationAlgorithm == null))
		{
			Logger.get().d(LOG_TAG, "Device authentication response error, response code: " + responseCode);
			mIsAuthenticated = false;
		}
		else
		{
			mIsAuthenticated = deviceAuthenticationAlgorithm.isAuthenticated(responseData);
		}
	}
	
	public boolean isAuthenticated()
	{
		return mIsAuthenticated;
	}
}
