package com.dorderix.driverlog.util;

import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDutyStatusLocator;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;

/**
 * An object that handles inserting gps locations into duty status entries.
 */
public class DutyStatusLocator implements IDutyStatusLocator
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void autoFillInLocationForDutyStatusDriverLogEntries(float odometer, GpsLocation loc, String locationName,
                                                                IDriverLog driverLog)
    {
        // Entries whose odometer differs by less than 2.0 from the current reading take this
        // location; for example 100.0 against 101.5 matches, 102.0 does not.
        float autoFillInOdometerThreshold = 2.0F;
        HOSApplication hosApp = HOSApplication.getInstance();

        // Only entries after the primary driver's last small reset are considered.
        for (IDutyStatusDriverLogEntry entry : driverLog.retrieveDutyStatusDriverLogEntriesWithInvalidLocation(
                hosApp.getLastSmallResetDateTimeForPrimaryDriver()))
        {
            float diff = Math.abs(entry.getOdometer() - odometer);
            if (diff < autoFillInOdometerThreshold)
            {
                IDriverLogEntryLocation locationEntry = (IDriverLogEntryLocation)entry;

                locationEntry.setLocation(loc, locationName, null);
                entry.setLocationAutoFilled(true);
                // The entry is changed in memory first, then saved through the log; skipping the
                // update would leave storage out of date.
                driverLog.updateDutyStatusDriverLogEntryLocation(entry, true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GpsLocation getGpsForDutyStatusDriverLogEntry(IHosStateChangeObcEntry eventRecord, boolean allowUseRawOdometerWhenNoGpsCache)
    {
        AvlData avl = IgnitionGlobals.getValidatedAvl();
        AvlData ValidAvl = IgnitionGlobals.getAvlQueue().lastElementWithValidGps();
        // Priority order: the event's own GPS, then the current AVL's GPS, then the last valid GPS
        // only when the odometer is close.
        if (eventRecord != null && eventRecord.hasValidGps())
        {
            return new GpsLocation(eventRecord.getGpsLatitude(), eventRecord.getGpsLongitude(), eventRecord.getStateCode());
        }
        else if (avl != null)
        {
            //AVL has valid GPS location
            if (avl.hasValidGps())
            {
                return new GpsLocation(avl.getLatitude(), avl.getLongitude(), avl.getStateCode());
            }
            // the AVL location is a cached one
            else if (avl.isGpsLocationCachedInAVL())
            {
                // use the last valid GPS location only if allowed and the odometer is within 5 of it
                if (allowUseRawOdometerWhenNoGpsCache)
                {
                    if (isOdometerWithinValidRange(ValidAvl, avl, 5))
                    {
                        return new GpsLocation(ValidAvl.getLatitude(), ValidAvl.getLongitude(), ValidAvl.getStateCode());
                    }
                }
            }
            // no GPS and no cached data
            else if (allowUseRawOdometerWhenNoGpsCache)
            {
                if (isOdometerWithinValidRange(ValidAvl, avl, 5))
                {
                    return new GpsLocation(ValidAvl.getLatitude(), ValidAvl.getLongitude(), ValidAvl.getStateCode());
                }
            }
            else
            {
                //Check if Odometer is in valid range to set the current location
                if(isOdometerWithinValidRange(ValidAvl, avl))
                {
                    return new GpsLocation(ValidAvl.getLatitude(), ValidAvl.getLongitude(), ValidAvl.getStateCode());
                }
            }


        }
        return null;
    }

    /**
     * Check if Odometer is in valid range, within the given threshold
     * @param lastValidAVlData the last AVL data with a valid GPS location
     * @param currentAvlData the current AVL data
     * @param odometerThresholdMilage the maximum odometer difference, exclusive
     * @return true if both are present and their odometer difference is below the threshold
     */
    @Override
    public boolean isOdometerWithinValidRange(AvlData lastValidAVlData, AvlData currentAvlData, int odometerThresholdMilage)
    {
        if(lastValidAVlData!=null && currentAvlData!=null)
        {
            // Strict comparison: a difference of exactly the threshold is out of range.
            boolean isOdometerWithinRange= Math.abs(currentAvlData.getOdometer() - lastValidAVlData.getOdometer()) < odometerThresholdMilage;

            return isOdometerWithinRange;
        }
        return false;


    }


    /**
     * Check if Odometer is in valid range with ± (plus or minus) 2 miles
     * @param lastValidAVlData the last AVL data with a valid GPS location
     * @param currentAvlData the current AVL data
     * @return true if both are present and their odometer difference is below 2
     */
    private boolean isOdometerWithinValidRange(AvlData lastValidAVlData, AvlData currentAvlData)
    {
        return isOdometerWithinValidRange(lastValidAVlData, currentAvlData, 2);
    }

}
