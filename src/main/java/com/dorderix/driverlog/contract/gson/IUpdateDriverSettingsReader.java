package com.dorderix.driverlog.contract.gson;

import com.google.gson.GsonBuilder;

/**
 * Interface that provides gson adapters for IUpdateDriverSettingsReader.
 */
public interface IUpdateDriverSettingsReader {
    /**
     * Adds gson adapter to the update driver settings reader.
     *
     * @param builder The gson builder.
     */
    void addDriverUpdateSettingsReader(GsonBuilder builder);
}
