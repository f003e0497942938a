/*
 * Contract for registering driver history type adapters on a supplied GsonBuilder.
 */
package com.dorderix.driverlog.contract.gson;

import com.google.gson.GsonBuilder;

public interface IDriverHistoryGson {

    void addAdapters(GsonBuilder builder);
}
