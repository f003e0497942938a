package com.dorderix.obc.contract.manager;

import android.content.Context;

import com.dorderix.obc.contract.type.IObc;

/**
 * Implementations choose the concrete OBC from the device type; the connection string and Context
 * go to the created instance.
 */
public interface IObcFactory
{
	/**
	 * Gets an {@link IObc} implementation instance for the specified OBC type.
     * @param obcType type of OBC to get instance of {@link com.dorderix.obc.contract.type.IObc.TelematicsDeviceType}.
     * @return OBC Instance
	 */
	IObc getInstance(IObc.TelematicsDeviceType obcType, Context context, String connectionString);
}
