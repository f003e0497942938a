/*
 * Contract for registering vehicle-used type adapters on a supplied GsonBuilder.
 */
package com.dorderix.driverlog.contract.gson;

import com.google.gson.GsonBuilder;

public interface IVehicleUsedGson {

    void addAdapters(GsonBuilder builder);
}
