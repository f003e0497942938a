package com.dorderix.hos.contract.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;

/**
 * External contract for an object which has an IDriverLogEntry instance.
 */
public interface IDriverLogEntryHolder
{
	/**
	 * Attaches new info to the holder.
	 * @param entry new instance of an object which implements the IDriverLogEntry interface.
	 */
	public void setEntry(IDriverLogEntry entry);
	/**
	 * Returns the entry attached to the holder. 
	 * @return attached entry.
	 */
	public IDriverLogEntry getEntry();
}
