/*
 * Gson deserializer that turns a JSON object into a CoDriverModel by copying the Last, First, ID,
 * SID, BeginTime and EndTime keys into the matching setters. Each key is looked up by its exact,
 * case-sensitive name and is applied only when it is present and not JSON null. A partial object
 * therefore gives a partly filled model rather than an error. Time values are delegated to the
 * context's registered DTDateTime handling.
 */
package com.pelrarel.ignition.application.login.model.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.model.CoDriverModel;

import java.lang.reflect.Type;

public class CoDriverModelJsonAdapter implements JsonDeserializer<CoDriverModel> {

    @Override
    public CoDriverModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        CoDriverModel driverModel = new CoDriverModel();

        JsonElement lastElement = jsonObject.get("Last");
        if ((lastElement != null) && (!lastElement.isJsonNull())) {
            driverModel.setCoDriverLastName(lastElement.getAsString());
        }

        JsonElement firstElement = jsonObject.get("First");
        if ((firstElement != null) && (!firstElement.isJsonNull())) {
            driverModel.setCoDriverFirstName(firstElement.getAsString());
        }

        JsonElement driverIdElement = jsonObject.get("ID");
        if ((driverIdElement != null) && (!driverIdElement.isJsonNull())) {
            // ID is read as a string, while SID below is read as a long, so a SID value that does
            // not parse as a number makes getAsLong throw.
            driverModel.setCoDriverId(driverIdElement.getAsString());
        }

        JsonElement driverSidElement = jsonObject.get("SID");
        if ((driverSidElement != null) && (!driverSidElement.isJsonNull())) {
            driverModel.setCoDriverSid(driverSidElement.getAsLong());
        }

        JsonElement beginTime = jsonObject.get("BeginTime");
        if ((beginTime != null) && (!beginTime.isJsonNull())) {
            driverModel.setBeginTime((DTDateTime) context.deserialize(beginTime, DTDateTime.class));
        }

        JsonElement endTime = jsonObject.get("EndTime");
        if ((endTime != null) && (!endTime.isJsonNull())) {
            driverModel.setEndTime((DTDateTime) context.deserialize(endTime, DTDateTime.class));
        }

        return driverModel;
    }
}
