package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.entry.AvlsObcEntry;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.utility.avl.AvlData;

import java.util.List;

/**
 * An {@link ObcResponse} that represents the AVL and other events response data
 * of an Onboard Control device.
 *
 */
public class AvlAndEventsResponse extends ObcEventsResponse
{
	private static final String LOG_TAG = "AvlAndEventsResponse";
	
	/**
	 * Creates a new instance of AvlAndEventsResponse with the supplied parameters.
	 */
	public AvlAndEventsResponse(int responseCode, String obcDeviceId)
	{
		super(responseCode, obcDeviceId);
	}

	/**
	 * Returns the most recent AVL data from the OBC.
	 * @return {@link AvlData} object containing the most recent AVL data.
	 */
	public AvlData getAvl()
	{
		// A default AvlData is returned when there are no events, so callers never get null from
		// this method.
		AvlData avlData = new AvlData();
		
		List<BaseObcEntry> avls = getEvents();
		// A null or empty list leaves the default AvlData in place.
		if(avls != null && avls.size() > 0)
		{
			// Only the first entry is read, and it is cast without a type check, so a non-AVL
			// first event throws ClassCastException.
			AvlsObcEntry avlObcEntry = (AvlsObcEntry)avls.get(0);
			avlData = new AvlData(avlObcEntry.getEventVersion(),
					avlObcEntry.getDateTime(),
					avlObcEntry.getGpsLongitude(),
					avlObcEntry.getGpsLatitude(),
					avlObcEntry.getOdometer(),
					avlObcEntry.getGpsSpeed(),
					avlObcEntry.getEcmSpeed(),
					avlObcEntry.getCrrMotionState(),
					Long.toString(avlObcEntry.getSerialNumber()),
					avlObcEntry.getGpsHeading(),
					avlObcEntry.getTotalEngineHours());

			// These fields are not in the constructor and must be copied one by one; a field added
			// to AvlsObcEntry is dropped unless it is also set here.
			avlData.setObcDeviceId(getObcDeviceId());
			avlData.setRawBytes(avlObcEntry.getBytes());
			avlData.setPendingEventCount(avlObcEntry.getPendingEventsNum());
			avlData.setCurrentHosStatus(avlObcEntry.getCrrHosState());
			avlData.setIgnitionState(avlObcEntry.getIgnitionState());
			avlData.setEngineState(avlObcEntry.getCurrentEngineState());
			avlData.setStateCode(avlObcEntry.getCrrJurisdiction());
			avlData.setTotalFuelUsed(avlObcEntry.getTotalFuelUsed());
			avlData.setTotalIdleFuelUsed(avlObcEntry.getTotalIdleFuelUsed());
			avlData.setTimeSinceValidOdometer(avlObcEntry.getTimeSinceValidOdometer());
			avlData.setTimeSinceValidEngineHours(avlObcEntry.getTimeSinceValidTotalEngineHours());
			avlData.setOdometerAtPowerCycle(avlObcEntry.getOdometerAtEnginePc());
			avlData.setEngineHoursAtPowerCycle(avlObcEntry.getTotalEngineHoursAtEnginePc());
			avlData.setTimeSinceValidOdometerAtPowerCycle(avlObcEntry.getTimeSinceValidOdometerAtEnginePc());
			avlData.setTimeSinceValidEngineHoursAtPowerCycle(avlObcEntry.getTimeSinceValidEngineHoursAtEnginePc());
			avlData.setDistanceSinceValidGPS(avlObcEntry.getDistanceSinceValidGps());
		}

		return avlData;
	}

	/**
	 * Returns the AvlAndEvents data as a list of {@link BaseObcEntry}.
	 * @return List of {@link BaseObcEntry}.
	 */
	public List<BaseObcEntry> getAvlAndEvents()
	{
		return getEvents();
	}
}
