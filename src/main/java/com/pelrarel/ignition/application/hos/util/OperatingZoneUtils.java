package com.pelrarel.ignition.application.hos.util;

import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.application.hos.OperatingZoneChangeRecord;
import com.pelrarel.ignition.common.messaging.AutoFieldData;

/**
 * A single place to maintain functionality related to the operating zone detection.
 */
@SuppressWarnings("Duplicates")
public class OperatingZoneUtils {

    /**
     * Not used by the code in this class.
     */
    private static final String LOG_TAG = "HOSApplication";
    /**
     * A previous reading with this code never counts as a zone change, because the old zone cannot
     * be trusted.
     */
    private static final int UNKNOWN_STATE = 255;

    /**
     * Detect if a state code change has resulted in an operating zone change. A new
     * OperatingZoneChangeRecord will be returned if an operation zone change has occurred.
     *
     * @param previousAvl - The previous AvlData reading.
     * @param stateCode - The new state code.
     * @return An OperatingZoneChangeRecord if a change has occurred, otherwise null.
     */
    public static OperatingZoneChangeRecord detectOperatingZoneChange(AvlData previousAvl, int stateCode) {
        // create the new zone
        OperatingZone newZone = getOperatingZoneFromStateCode(stateCode);

        // detect if the operating zone changed
        return detectOperatingZoneChange(previousAvl, newZone);
    }

    /**
     * Helper function to get the operating zone based on state code.
     *
     * @param stateCode - The state code.
     * @return OperatingZone enum based on state code provided.
     */
    public static OperatingZone getOperatingZoneFromStateCode(int stateCode) {
        // Any state code not identified as Canadian, unknown ones included, maps to USA.
        OperatingZone zone = OperatingZone.USA;

        if (AutoFieldData.isStateCodeForCountry(stateCode, "Canada")) {
            // check if below or above 60 degrees
            zone = (AutoFieldData.isStateCodeNorthOf60(stateCode)) ? OperatingZone.CANADA_NORTH : OperatingZone.CANADA_SOUTH;
        }

        return zone;
    }

    /**
     * Determine if the state conditions provided will result in an operating zone change. A new
     * OperatingZoneChangeRecord will be returned if an operation zone change has occurred.
     *
     * @param previousAvl - The previous AvlData reading.
     * @param currentZone - The current operating zone enum.
     * @return An OperatingZoneChangeRecord if a change has occurred, otherwise null.
     */
    public static OperatingZoneChangeRecord detectOperatingZoneChange(AvlData previousAvl, OperatingZone currentZone) {
        OperatingZoneChangeRecord record = null;

        if (previousAvl == null) {
            // cannot make the determination without something to compare against
            return null;
        }

        int stateCode = previousAvl.getStateCode();

        // the old zone
        OperatingZone oldZone = OperatingZoneUtils.getOperatingZoneFromStateCode(stateCode);

        // The null checks come after the != comparison, but since && stops at the first false, a
        // null currentZone still yields no record.
        if ( currentZone != oldZone
                && currentZone != null
                && oldZone != null
                && stateCode != OperatingZoneUtils.UNKNOWN_STATE
        ) {
            // an operating zone change has occurred - record the old and the current zone
            record = new OperatingZoneChangeRecord(oldZone, currentZone, previousAvl);
        }

        return record;
    }

    /**
     * Utility function to determine if an operating zone code is Canadian.
     *
     * @param zoneValue - The OperatingZone code.
     * @return boolean value indicating if the OperatingZone is a Canadian zone.
     */
    public static boolean isOperatingZoneCanadian(int zoneValue) {
        // Takes the raw int value so stored or transmitted zone codes can be checked without
        // converting them back to the enum.
        return (zoneValue == OperatingZone.CANADA_SOUTH.getValue() || zoneValue == OperatingZone.CANADA_NORTH.getValue());
    }
}
