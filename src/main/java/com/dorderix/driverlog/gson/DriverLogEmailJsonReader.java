/*
 * Registers DriverLogEmailJsonAdapter for IDriverLogEntry on a caller-supplied GsonBuilder; it
 * takes effect only in Gson instances built from that builder afterwards.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.GsonBuilder;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.gson.IDriverLogEmailReader;
import com.pelrarel.ignition.application.hos.model.gson.DriverLogEmailJsonAdapter;

public class DriverLogEmailJsonReader implements IDriverLogEmailReader {

    @Override
    public void addDriverLogEmailReader(GsonBuilder gson) {
        gson.registerTypeAdapter(IDriverLogEntry.class, new DriverLogEmailJsonAdapter());
    }
}
