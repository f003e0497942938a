/*
 * Events response whose getUdpEvents returns the same list reference that getEvents does, with no
 * extra state.
 */
package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.entry.BaseObcEntry;

import java.util.List;

public class UdpEventsResponse extends ObcEventsResponse {

	public UdpEventsResponse(int responseCode, String obcDeviceId) {
		super(responseCode, obcDeviceId);
	}

	public List<BaseObcEntry> getUdpEvents() {
		return getEvents();
	}
}
