/*
 * Registers the driver-settings adapter for UpdateDriverSetting values on a caller's GsonBuilder;
 * it affects only Gson instances the builder creates afterwards.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.GsonBuilder;
import com.dorderix.driverlog.contract.gson.IUpdateDriverSettingsReader;
import com.pelrarel.ignition.application.hos.model.gson.UpdateDriverSettingsJsonAdapter;
import com.pelrarel.ignition.http.request.UpdateDriverSettingsRequestData;

public class UpdateDriverSettingsJsonReader implements IUpdateDriverSettingsReader {
    /**
     * Each call registers a new adapter instance.
     */
    @Override
	public void addDriverUpdateSettingsReader(GsonBuilder gsonBuilder){
        gsonBuilder.registerTypeAdapter(UpdateDriverSettingsRequestData.UpdateDriverSetting.class, new UpdateDriverSettingsJsonAdapter());
    }
}
