package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.entry.BaseObcEntry;

import java.util.List;

/**
 * An {@link ObcResponse} that represents all subtypes events response data
 * of an Onboard Control device.
 *
 */
public class AllEventsResponse extends ObcEventsResponse
{

	/**
	 * Creates a new instance of AllEventsResponse with the supplied parameters.
	 */
	public AllEventsResponse(int responseCode, String obcDeviceId)
	{
		// Stores only the response code and device id; events are supplied later through the base
		// class.
		super(responseCode, obcDeviceId);
	}

	/**
	 * Returns the AllEventsResponse data as a list of {@link BaseObcEntry}.
	 * @return List of {@link BaseObcEntry}.
	 */
	public List<BaseObcEntry> getAllEvents()
	{
		// Same list that getEvents() returns, unchanged and unfiltered.
		return getEvents();
	}
}
