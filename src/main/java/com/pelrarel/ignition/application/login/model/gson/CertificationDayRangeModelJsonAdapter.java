/*
 * Builds a CertificationDayRangeModel from a JSON object for Gson by copying the EndDate, EvtCode
 * and StartDate keys into the model's setters. Date values are passed back to the deserialization
 * context, so their format is set by whatever DTDateTime handling the same Gson instance has
 * registered.
 */
package com.pelrarel.ignition.application.login.model.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.model.CertificationDayRangeModel;

import java.lang.reflect.Type;

public class CertificationDayRangeModelJsonAdapter implements JsonDeserializer<CertificationDayRangeModel> {

    @Override
    public CertificationDayRangeModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Throws if the element is not a JSON object, such as an array or a bare string.
        JsonObject jsonObject = json.getAsJsonObject();

        CertificationDayRangeModel driverModel = new CertificationDayRangeModel();

        JsonElement endDate = jsonObject.get("EndDate");
        // An absent key and an explicit JSON null are treated the same way: the setter is skipped
        // and the model keeps its constructed default.
        if ((endDate != null) && (!endDate.isJsonNull())) {
            driverModel.setEndDate((DTDateTime) context.deserialize(endDate, DTDateTime.class));
        }

        JsonElement evtCode = jsonObject.get("EvtCode");
        if ((evtCode != null) && (!evtCode.isJsonNull())) {
            driverModel.setEvtCode(evtCode.getAsInt());
        }

        JsonElement startDate = jsonObject.get("StartDate");
        if ((startDate != null) && (!startDate.isJsonNull())) {
            driverModel.setStartDate((DTDateTime) context.deserialize(startDate, DTDateTime.class));
        }

        return driverModel;
    }
}
