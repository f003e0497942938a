/*
 * Registers a VehicleUsedJsonAdapter on the given GsonBuilder, so values declared as IVehicleUsed
 * are read and written through it.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.GsonBuilder;
import com.dorderix.driverlog.contract.assist.IVehicleUsed;
import com.dorderix.driverlog.contract.gson.IVehicleUsedGson;

public class VehicleUsedGson implements IVehicleUsedGson {

    @Override
    public void addAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(IVehicleUsed.class, new VehicleUsedJsonAdapter());
    }
}
