/*
 * Keeps VehicleReadings in a HashMap under string keys. add stores through saveReadings and
 * replaces any entry with the same key, and get returns null for an unknown key.
 */
package com.dorderix.utility.vehicleReadings;

import java.util.HashMap;

public class VehicleReadingsManager {
    final HashMap<String, VehicleReadings> mVehicleReadingsHashMap = new HashMap<>();

    public void add(String key, VehicleReadings readings) {
        saveReadings(key, readings);
    }

    public VehicleReadings get(String key) {
        return mVehicleReadingsHashMap.get(key);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it change this manager.
     */
    public HashMap<String, VehicleReadings> getHashMap() {
        return mVehicleReadingsHashMap;
    }

    private void saveReadings(String key, VehicleReadings readings) {
        this.mVehicleReadingsHashMap.put(key, readings);
    }
}
