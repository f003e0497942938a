/*
 * Flags reporting whether an OBC entry is UDP, its UDP variants, raw flags and acknowledgement.
 */
package com.dorderix.common.contract.diagnosticmalfunction;

public interface IUdpObcEntry
{
	boolean isUdp();
	boolean isAssignedModeUdp();
	boolean isMobileDisconnectedUdp();
	byte getUdpFlags();
	boolean hasBeenAcknowledgedAsUdp();
}
