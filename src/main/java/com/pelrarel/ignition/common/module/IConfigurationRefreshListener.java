/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.pelrarel.ignition.common.module;

public interface IConfigurationRefreshListener
{
	public void onConfigurationRefreshNeeded();
}
