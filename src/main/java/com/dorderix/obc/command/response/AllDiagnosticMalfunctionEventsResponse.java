package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.entry.BaseObcEntry;

import java.util.List;

/**
 * An {@link ObcResponse} that represents all Diagnostic & Malfunction events response data
 * of an Onboard Control device.
 *
 */
public class AllDiagnosticMalfunctionEventsResponse extends ObcEventsResponse
{

	/**
	 * Creates a new instance of AllDiagnosticMalfunctionEventsResponse with the supplied parameters.
	 */
	public AllDiagnosticMalfunctionEventsResponse(int responseCode, String obcDeviceId)
	{
		// Only the response code and device id are stored; the event list is filled through the
		// ObcEventsResponse base and read back by the getter below.
		super(responseCode, obcDeviceId);
	}

	/**
	 * Returns the AllDiagnosticMalfunctionEventsResponse data as a list of {@link BaseObcEntry}.
	 * @return List of {@link BaseObcEntry}.
	 */
	public List<BaseObcEntry> getAllDiagnosticMalfunctionEvents()
	{
		// Returns the shared event list from the base class with no filtering by event subtype.
		return getEvents();
	}
	
}
