package com.dorderix.hos.contract.util;

import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;

/**
 * External contract for an object which has an IHosStateChangeObcEntry instance.
 */
public interface IHosStateChangeInfoHolder
{
	/**
	 * Attaches new info to the holder.
	 * @param hosStateChangeObcEntry new instance of an object which implements the IHosStateChangeObcEntry interface.
	 */
	public void setStateChangeInfo(IHosStateChangeObcEntry hosStateChangeObcEntry);
	/**
	 * Returns the info attached to the holder. 
	 * @return attached info.
	 */
	public IHosStateChangeObcEntry getInfo();
}
