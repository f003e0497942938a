/*
 * Events response whose getUvaEvents returns the same list reference that getEvents does, with no
 * extra state.
 */
package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.entry.BaseObcEntry;

import java.util.List;

public class UvaEventsResponse extends ObcEventsResponse {

	public UvaEventsResponse(int responseCode, String obcDeviceId) {
		super(responseCode, obcDeviceId);
	}

	public List<BaseObcEntry> getUvaEvents() {
		return getEvents();
	}
}
