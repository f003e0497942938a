/*
 * Builds a DistanceFixDriverLogEntry from one JSON object. It sets the constructor's driver id,
 * fills the shared fields through DriverLogEntryJsonAdapter.deserialize, and then copies the fix
 * type, the fix value, the edit time and the comment when they are present.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.DistanceFixDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

public class DistanceFixJsonAdapter implements JsonDeserializer<DistanceFixDriverLogEntry> {
    private String mDriverId;

    public DistanceFixJsonAdapter(String driverId) {
        mDriverId = driverId;
    }

    @Override
    public DistanceFixDriverLogEntry deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        DistanceFixDriverLogEntry entry = new DistanceFixDriverLogEntry();
        JsonElement element;

        entry.setDriverId(mDriverId);

        DriverLogEntryJsonAdapter.deserialize(jsonObject, entry, context);

        if ((element = jsonObject.get("Did")) != null && !element.isJsonNull()) {
            // Runs after the constructor's id was applied, so a Did key replaces that id for this
            // entry. Without the key, the constructor's id stays.
            entry.setDriverId(element.getAsString());
        }

        if ((element = jsonObject.get("Typ")) != null && !element.isJsonNull()) {
            entry.setType(element.getAsByte());
        }

        if ((element = jsonObject.get("Val")) != null && !element.isJsonNull()) {
            // Read as a float, so a value such as 0.1 is kept only to float precision.
            entry.setFix(element.getAsFloat());
        }

        if ((element = jsonObject.get("EdtTime")) != null && !element.isJsonNull()) {
            DTDateTime dateTime = context.deserialize(element, DTDateTime.class);

            entry.getDriverLogEntryEdit().setEditedTime(dateTime);
        }

        if ((element = jsonObject.get("Comment")) != null && !element.isJsonNull()) {
            // The comment is stored as the log-edit comment, not through setComment.
            entry.setLogEditComment(element.getAsString());
        }

        return entry;
    }
}
