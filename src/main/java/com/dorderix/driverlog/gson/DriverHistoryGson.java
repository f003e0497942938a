/*
 * Registers the adapters needed for driver history on a caller's GsonBuilder, which the caller
 * then builds; DTDateTime values read through a context resolve to DTDateTimeJsonAdapter.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.GsonBuilder;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.gson.IDriverHistoryGson;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gson.DTDateTimeJsonAdapter;

public class DriverHistoryGson implements IDriverHistoryGson {
    @Override
    public void addAdapters(GsonBuilder gsonBuilder) {
        // registerTypeAdapter matches only the exact declared type IDriverHistory, not classes
        // that implement it.
        gsonBuilder.registerTypeAdapter(IDriverHistory.class, new DriverHistoryJsonAdapter())
                .registerTypeAdapter(DTDateTime.class, new DTDateTimeJsonAdapter());
    }
}
