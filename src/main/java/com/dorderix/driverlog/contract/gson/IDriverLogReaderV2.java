package com.dorderix.driverlog.contract.gson;

import com.google.gson.GsonBuilder;

/**
 * Interface that provides gson adapters for IDriverLogReaderV2.
 */
public interface IDriverLogReaderV2 {

    /**
     * Adds gson adapter to the driver log entry reader.
     *
     * @param builder The gson builder.
     * @param driverId The driver id to create entries for.
     */
    void addDriverLogEntryReaderAdapters(GsonBuilder builder, String driverId);
}
