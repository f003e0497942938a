package com.dorderix.driverlog.contract.gson;

import com.google.gson.GsonBuilder;

/**
 * Interface describing how to register parsers for the Mobile Audit Log.
 */
public interface IMobileAuditGson {
    /**
     * Adds gson adapter to parse a IMobileAuditRecord entry or entries.
     *
     * @param builder The gson builder.
     * @param driverId The driver id to create entries for.
     */
    void addAdapters(GsonBuilder builder, String driverId);
}
