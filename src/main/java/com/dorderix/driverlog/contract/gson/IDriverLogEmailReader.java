/*
 * Contract for adding the driver log email reader's adapters to a GsonBuilder.
 */
package com.dorderix.driverlog.contract.gson;

import com.google.gson.GsonBuilder;

public interface IDriverLogEmailReader {

    void addDriverLogEmailReader(GsonBuilder gsonBuilder);
}
