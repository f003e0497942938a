/*
 * Builds a CarrierInfo from a JSON object by reading its "Carriers" and "AssignedCarriers" arrays
 * and handing each one to the injected Gson as a typed list. The two keys are handled separately,
 * so either list can be set while the other stays as the CarrierInfo constructor left it.
 */
package com.pelrarel.ignition.application.hos.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pelrarel.ignition.application.hos.entity.AssignedCarrier;
import com.pelrarel.ignition.application.hos.entity.Carrier;
import com.pelrarel.ignition.http.response.CarrierInfo;

import java.lang.reflect.Type;
import java.util.List;

public class CarrierModelJsonAdapter implements JsonDeserializer<CarrierInfo> {

    private static final String CARRIERS = "Carriers";
    private static final String ASSIGNED_CARRIERS = "AssignedCarriers";

    private final Gson gson;

    public CarrierModelJsonAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public CarrierInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Gson's getAsJsonObject throws IllegalStateException for an array or a primitive, so the
        // payload must be a JSON object.
        JsonObject root = json.getAsJsonObject();

        CarrierInfo model = new CarrierInfo();

        // Carriers
        JsonElement jsonCarriers = root.get(CARRIERS);
        // A missing key and an explicit JSON null both skip the setter, which leaves the carriers
        // unset rather than empty.
        if ((jsonCarriers != null) && (!jsonCarriers.isJsonNull())) {
            // The anonymous TypeToken keeps the List element type that erasure would drop, so Gson
            // builds Carrier objects instead of generic maps.
            Type t = new TypeToken<List<Carrier>>() {}.getType();
            List<Carrier> carriers = gson.fromJson(jsonCarriers, t);
            model.setCarriers(carriers);
        }

        // AssignedCarriers
        JsonElement assignedCarriers = root.get(ASSIGNED_CARRIERS);
        if ((assignedCarriers != null) && (!assignedCarriers.isJsonNull())) {
            Type t = new TypeToken<List<AssignedCarrier>>() {}.getType();
            List<AssignedCarrier> myAssignedCarrier = gson.fromJson(assignedCarriers, t);
            model.setAssignedCarriers(myAssignedCarrier);
        }

        return model;
    }

}
