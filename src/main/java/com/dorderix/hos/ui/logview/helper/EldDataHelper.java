/*
 * Reads ELD data-file fields out of driver log entries for display, picking the source getter by
 * the entry's runtime interface type. Latitude and longitude share getGpsPositionDetails. It packs
 * the coordinates and vehicle accuracy from one of four entry types into a GpsPositionDetails, and
 * DataElementDictionary then formats them. Vehicle id, record origin and distance since the last
 * valid coordinates read their type-specific getters directly. Unmatched types yield null, or 2
 * for record origin, and the class holds no state between calls.
 */
package com.dorderix.hos.ui.logview.helper;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IIntermediateDriverLogEntry;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.xrselddatafile.DataElementDictionary;
import com.dorderix.xrselddatafile.contract.IEldCycleChangeData;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.dorderix.xrselddatafile.contract.IEldEnginePowerUpDownData;
import com.dorderix.xrselddatafile.contract.IEldOperatingZoneChangeData;
import com.dorderix.xrselddatafile.contract.IEldWorkTimeExtData;

public class EldDataHelper
{
	/**
	 * Returns null when the entry carries no GPS fields. A latitude equal to the invalid sentinel
	 * is replaced by 0 before formatting, so DataElementDictionary always gets a number together
	 * with the entry's accuracy byte.
	 */
	public String getLatitude(IDriverLogEntry logEntry)
	{
		GpsPositionDetails gpsPositionDetails = getGpsPositionDetails(logEntry);

		if (gpsPositionDetails == null)
		{
			return null;
		}

		float accuracyLatitude = gpsPositionDetails.getLat();
		byte vehicleAccuracy = gpsPositionDetails.getVehicleAccuracy();
		if(accuracyLatitude == GpsLocation.GPS_LATITUDE_INVALID_VALUE)
		{
			accuracyLatitude = 0;
		}

		return DataElementDictionary.getLatitude(accuracyLatitude, vehicleAccuracy);
	}

	/**
	 * Mirrors getLatitude for the longitude field: null for entries without GPS fields, and 0 in
	 * place of a value matching the sentinel tested below.
	 */
	public String getLongitude(IDriverLogEntry logEntry)
	{
		GpsPositionDetails gpsPositionDetails = getGpsPositionDetails(logEntry);

		if (gpsPositionDetails == null)
		{
			return null;
		}

		float accuracyLongitude = gpsPositionDetails.getLon();
		byte vehicleAccuracy = gpsPositionDetails.getVehicleAccuracy();
		if(accuracyLongitude == GpsLocation.GPS_LATITUDE_INVALID_VALUE)
		{
			accuracyLongitude = 0;
		}
		return DataElementDictionary.getLongitude(accuracyLongitude, vehicleAccuracy);
	}

	/**
	 * The instanceof chain is tested top to bottom, so an entry implementing several of these
	 * interfaces takes its values from the first match. A null entry fails every instanceof test
	 * and yields null, like any other unlisted type.
	 */
	private GpsPositionDetails getGpsPositionDetails(final IDriverLogEntry logEntry)
	{
		if (logEntry instanceof IEldDutyStatusData)
		{
			final IEldDutyStatusData eldDutyStatusData = (IEldDutyStatusData) logEntry;
			return new GpsPositionDetails(eldDutyStatusData.getLatitude(),
					eldDutyStatusData.getLongitude(),
					eldDutyStatusData.getVehicleInfoAccuracy());
		}
		else if (logEntry instanceof IEldOperatingZoneChangeData)
		{
			final IEldOperatingZoneChangeData eldOperatingZoneChangeData = (IEldOperatingZoneChangeData) logEntry;
			return new GpsPositionDetails(eldOperatingZoneChangeData.getLatitude(),
					eldOperatingZoneChangeData.getLongitude(),
					eldOperatingZoneChangeData.getVehicleInfoAccuracy());
		}
		else if (logEntry instanceof IEldEnginePowerUpDownData)
		{
			final IEldEnginePowerUpDownData eldEnginePowerUpDownData = (IEldEnginePowerUpDownData) logEntry;
			return new GpsPositionDetails(eldEnginePowerUpDownData.getLatitude(),
					eldEnginePowerUpDownData.getLongitude(),
					eldEnginePowerUpDownData.getVehicleInfoAccuracy());
		}
		else if (logEntry instanceof IIntermediateDriverLogEntry)
		{
			IIntermediateDriverLogEntry entry = (IIntermediateDriverLogEntry) logEntry;
			return new GpsPositionDetails(entry.getLatitude(),
					entry.getLongitude(),
					entry.getVehicleInfoAccuracy());
		}

		return null;
	}

	/**
	 * Returns the ELD vehicle id for any IEldData entry. Any other entry, including null, gets
	 * null.
	 */
	public String getCmv(IDriverLogEntry entry)
	{
		if (entry instanceof IEldData)
		{
			final IEldData eldData = (IEldData) entry;
			return eldData.getEldVehicleId();
		}

		return null;
	}

	/**
	 * Work-time extension data supplies its value through getOrigin rather than getRecordOrigin.
	 * Every unmatched type, including null, falls back to 2.
	 */
	public int getRecordOrigin(IDriverLogEntry logEntry)
	{
		if (logEntry instanceof IEldDutyStatusData)
		{
			IEldDutyStatusData eldDutyStatusData = (IEldDutyStatusData) logEntry;
			return eldDutyStatusData.getRecordOrigin();
		}
		else if (logEntry instanceof IEldCycleChangeData)
		{
			IEldCycleChangeData eldCycleChangeData = (IEldCycleChangeData) logEntry;
			return eldCycleChangeData.getRecordOrigin();
		}
		else if (logEntry instanceof IEldOperatingZoneChangeData)
		{
			IEldOperatingZoneChangeData eldOperatingZoneChangeData = (IEldOperatingZoneChangeData) logEntry;
			return eldOperatingZoneChangeData.getRecordOrigin();
		}
		else if (logEntry instanceof IEldWorkTimeExtData)
		{
			IEldWorkTimeExtData eldWorkTimeExtData = (IEldWorkTimeExtData) logEntry;
			return eldWorkTimeExtData.getOrigin();
		}

		return 2;
	}

	/**
	 * Only these three entry types carry a since-last-valid-coordinate value, which
	 * DataElementDictionary turns into the kilometres string; other types return null. The engine
	 * power branch reads getDistanceSinceLastValidCoordinates instead of the miles getter the
	 * other two use.
	 */
	public String getDistanceInKmSinceLastValidCoordinates(IDriverLogEntry logEntry)
	{
		if (logEntry instanceof IEldDutyStatusData)
		{
			final IEldDutyStatusData eldDutyStatusData = (IEldDutyStatusData) logEntry;
			return DataElementDictionary.getKilometersSinceLastValidCoordinates(
					eldDutyStatusData.getMilesSinceLastValidCoordinate());
		}
		else if (logEntry instanceof IEldOperatingZoneChangeData)
		{
			final IEldOperatingZoneChangeData eldOperatingZoneChangeData = (IEldOperatingZoneChangeData) logEntry;
			return DataElementDictionary.getKilometersSinceLastValidCoordinates(
					eldOperatingZoneChangeData.getMilesSinceLastValidCoordinate());
		}
		else if (logEntry instanceof IEldEnginePowerUpDownData)
		{
			final IEldEnginePowerUpDownData eldEnginePowerUpDownData = (IEldEnginePowerUpDownData) logEntry;
			return DataElementDictionary.getKilometersSinceLastValidCoordinates(
					eldEnginePowerUpDownData.getDistanceSinceLastValidCoordinates());
		}

		return null;
	}
}
