package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.assist.VehicleUsed;

import java.lang.reflect.Type;

/**
 * Concrete implementation of Gson deHydrator for IVehicleUsed
 */
public class VehicleUsedJsonAdapter implements
    JsonDeserializer<VehicleUsed>, JsonSerializer<VehicleUsed> {

    /**
     * These key names are shared by serialize and deserialize, so changing one keeps both
     * directions in step.
     */
    private static final String KEYWORD_VEHICLE_ID = "VehicleId";
    private static final String KEYWORD_VIN = "VIN";

    /**
     * Helper method for vehicle used deserialization
     *
     * @param json Json element
     * @param typeOfT Type of T
     * @param context Context that is provided by deserialize() to deserialize an object of type T
     * @return Instance of VehicleUsed
     * @throws JsonParseException if json is not in the expected format or T
     */
    @Override
    public VehicleUsed deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {

        // A non-object element throws IllegalStateException before any field is read.
        JsonObject jsonObject = json.getAsJsonObject();

        VehicleUsed vehicleUsed = new VehicleUsed();

        // VehicleId
        {
            JsonElement jsonItem = jsonObject.get(KEYWORD_VEHICLE_ID);
            // Absent or null keys leave the corresponding field at its VehicleUsed default.
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                vehicleUsed.setVehicleId(jsonItem.getAsString());
            }
        }

        // Vin
        {
            JsonElement jsonItem = jsonObject.get(KEYWORD_VIN);
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                vehicleUsed.setVin(jsonItem.getAsString());
            }
        }

        return vehicleUsed;
    }

    /**
     * Helper method for VehicleUsed serialization
     *
     * @param src Instance of VehicleUsed
     * @param typeOfSrc Type of T
     * @param context Context that is provided by serialize() to serialize an object of type T
     * @return Instance of JsonElement
     */
    @Override
    public JsonElement serialize(VehicleUsed src, Type typeOfSrc, JsonSerializationContext context)
    {
        JsonObject jsonObject = new JsonObject();

        // addProperty with a null value stores JSON null, which deserialize then skips, so nulls
        // round-trip.
        jsonObject.addProperty(KEYWORD_VEHICLE_ID, src.getVehicleId());
        jsonObject.addProperty(KEYWORD_VIN, src.getVin());

        return jsonObject;
    }
}
