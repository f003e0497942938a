package com.dorderix.obc.contract.manager;

import android.content.Context;

import com.dorderix.obc.contract.type.IObc;

/**
 * Holds at most one current OBC instance; set replaces it, get returns it, and clear drops it.
 */
public interface IObcManager
{
	/**
	 * Sets an {@link IObc} implementation instance for the specified OBC type.
     * @param obcType type of OBC to create an instance of {@link com.dorderix.obc.contract.type.IObc.TelematicsDeviceType}.
     * @return OBC Instance
	 */
	IObc set(IObc.TelematicsDeviceType obcType, String deviceId, Context context);

	/**
	 * Gets the {@link IObc} implementation instance.
     * @return OBC Instance
	 */
	IObc get();

	/**
	 * clears the current {@link IObc} implementation instance.
	 */
	void clear();
}
