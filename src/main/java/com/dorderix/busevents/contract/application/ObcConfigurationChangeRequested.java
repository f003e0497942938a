/*
 * Bus event asking for a set of configuration key-value entries to be applied for one vehicle; the
 * map is stored by reference, so later edits by the caller show through getConfigurationEntries.
 */
package com.dorderix.busevents.contract.application;

import java.util.Map;

public class ObcConfigurationChangeRequested {
    private final String mVehicleId;
    private final Map<String, String> mConfigurationEntries;

    public ObcConfigurationChangeRequested(String pVehicleId, Map<String, String> configurationEntries) {
        mVehicleId = pVehicleId;
        mConfigurationEntries = configurationEntries;
    }

    public Map<String, String> getConfigurationEntries() {
        return mConfigurationEntries;
    }

    public String getVehicleId() {
        return mVehicleId;
    }
}
