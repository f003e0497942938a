/*
 * Converts DriverCarrierChangeEntry to and from JSON. Both directions first handle the fields
 * common to log entries through DriverLogEntryJsonAdapter, then deal with the single CarrGUID key.
 * That key is written with UUID.toString and read back with UUID.fromString, so a non-null
 * identity round-trips. When reading, the driver id comes from the constructor.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.DriverCarrierChangeEntry;

import java.lang.reflect.Type;
import java.util.UUID;

public class DriverCarrierChangeJsonAdapter implements JsonDeserializer<DriverCarrierChangeEntry>, JsonSerializer<DriverCarrierChangeEntry> {
    private String mDriverId;

    public DriverCarrierChangeJsonAdapter(String driverId) {
        mDriverId = driverId;
    }

    @Override
    public DriverCarrierChangeEntry deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        DriverCarrierChangeEntry entry = new DriverCarrierChangeEntry();
        JsonElement element;

        entry.setDriverId(mDriverId);

        DriverLogEntryJsonAdapter.deserialize(jsonObject, entry, context);

        if ((element = jsonObject.get("CarrGUID")) != null && !element.isJsonNull()) {
            // A malformed CarrGUID makes UUID.fromString throw IllegalArgumentException, which
            // fails the entry.
            entry.setCarrierIdentity(UUID.fromString(element.getAsString()));
        }

        return entry;
    }

    @Override
    public JsonElement serialize(DriverCarrierChangeEntry entry, Type type, JsonSerializationContext context) {
        // A new object is made for each call. The shared serializer fills it first, and
        // addProperty then replaces any CarrGUID key already present.
        JsonObject jsonObject = new JsonObject();

        DriverLogEntryJsonAdapter.serialize(jsonObject, entry);

        // A null identity is written as JSON null, which deserialize skips rather than
        // parsing as a UUID.
        UUID carrierIdentity = entry.getCarrierIdentity();
        jsonObject.addProperty("CarrGUID", carrierIdentity == null ? null : carrierIdentity.toString());

        return jsonObject;
    }
}
