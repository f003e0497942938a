/*
 * Serializes a list of driver settings into a JSON array with one object per setting, holding its
 * "key" and "value" in list order.
 */
package com.pelrarel.ignition.application.hos.model.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelrarel.ignition.http.request.UpdateDriverSettingsRequestData;

import java.lang.reflect.Type;
import java.util.List;

public class UpdateDriverSettingsJsonAdapter implements JsonSerializer<List<UpdateDriverSettingsRequestData.UpdateDriverSetting>> {

    @Override
    public JsonElement serialize(List<UpdateDriverSettingsRequestData.UpdateDriverSetting> driverSettingList, Type typeOfSrc, JsonSerializationContext jsonSerializationContext) {

        JsonArray jsonArray = new JsonArray();
        // An empty list gives an empty array. A null list throws NullPointerException when the
        // loop starts, because nothing here checks for it.
        for(UpdateDriverSettingsRequestData.UpdateDriverSetting driverSetting : driverSettingList) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("key", driverSetting.getKey());
            jsonObject.addProperty("value", driverSetting.getValue());
            jsonArray.add(jsonObject);
        }

        return jsonArray;
    }
}
