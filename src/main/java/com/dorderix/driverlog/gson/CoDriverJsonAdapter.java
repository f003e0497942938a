/*
 * Builds a CoDriverDriverLogEntry from one JSON object for the driver id given at construction.
 * After the driver id and the shared log-entry fields are set, each present, non-null key is
 * copied in turn. The edit keys Action, EvtGUID, EdtTime, EdtBy, Status and Reason go into the
 * entry's DriverLogEntryEdit object, and the other keys go onto the entry itself. A key that is
 * absent leaves the entry's default in place.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.CoDriverDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class CoDriverJsonAdapter implements JsonDeserializer<CoDriverDriverLogEntry> {
    /**
     * Final, so an instance stays bound to one driver id for its whole life.
     */
    private final String mDriverId;

    public CoDriverJsonAdapter(String driverId) {
        mDriverId = driverId;
    }

    @Override
    public CoDriverDriverLogEntry deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        CoDriverDriverLogEntry entry = new CoDriverDriverLogEntry();
        JsonElement element;

        entry.setDriverId(mDriverId);

        DriverLogEntryJsonAdapter.deserialize(jsonObject, entry, context);

        if ((element = jsonObject.get("name")) != null && !element.isJsonNull()) {
            // The value comes from the lowercase "name" key, while most neighbouring keys are
            // capitalised.
            entry.setCoDid(element.getAsString());
        }

        if ((element = jsonObject.get("In")) != null && !element.isJsonNull()) {
            // Narrowed to a byte, so a numeric value outside -128 to 127 wraps around instead of
            // being rejected.
            entry.setTypeFlag(element.getAsByte());
        }

        if ((element = jsonObject.get("Rem")) != null && !element.isJsonNull()) {
            entry.setComment(element.getAsString());
        }

        if ((element = jsonObject.get("StCo")) != null && !element.isJsonNull()) {
            entry.setStateCode(element.getAsInt());
        }

        if ((element = jsonObject.get("eid")) != null && !element.isJsonNull()) {
            entry.setEventUuid(element.getAsString());
        }

        if ((element = jsonObject.get("Action")) != null && !element.isJsonNull()) {
            int editAction = element.getAsInt();

            entry.getDriverLogEntryEdit().setEditAction(editAction);
        }

        if ((element = jsonObject.get("EvtGUID")) != null && !element.isJsonNull()) {
            // UUID.fromString throws IllegalArgumentException on a malformed string. That aborts
            // the whole entry rather than skipping just this key.
            UUID uuid = UUID.fromString(element.getAsString());

            entry.getDriverLogEntryEdit().setRecordUuid(uuid);
        }

        if ((element = jsonObject.get("EdtTime")) != null && !element.isJsonNull()) {
            // Resolved through the context, so the DTDateTime adapter registered on the calling
            // Gson decides the format.
            DTDateTime dateTime = context.deserialize(element, DTDateTime.class);

            entry.getDriverLogEntryEdit().setEditedTime(dateTime);
        }

        if ((element = jsonObject.get("EdtBy")) != null && !element.isJsonNull()) {
            // Read as a long, so an id beyond the int range is kept intact.
            long sid = element.getAsLong();

            entry.getDriverLogEntryEdit().setEditedBySid(sid);
        }

        if ((element = jsonObject.get("Status")) != null && !element.isJsonNull()) {
            int origin = element.getAsInt();

            entry.getDriverLogEntryEdit().setRecordStatus(origin);
        }

        if ((element = jsonObject.get("Reason")) != null && !element.isJsonNull()) {
            entry.getDriverLogEntryEdit().setRejectReason(element.getAsString());
        }

        if ((element = jsonObject.get("IsLogin")) != null && !element.isJsonNull()) {
            entry.setIsLoginFlag(element.getAsByte());
        }

        if ((element = jsonObject.get("DTSTransactId")) != null && !element.isJsonNull()) {
            entry.setDdaTransactionId(element.getAsString());
        }

        if ((element = jsonObject.get("DTSCoDriverId")) != null && !element.isJsonNull()) {
            entry.setDdaDriver2Id(element.getAsString());
        }

        // Approval slot: 1 for the driver, 2 for the co-driver
        if ((element = jsonObject.get("DTSApproval")) != null && !element.isJsonNull()) {
            entry.setDdaDriverApproval(element.getAsShort(), 1);
        }

        if ((element = jsonObject.get("DTSCoApproval")) != null && !element.isJsonNull()) {
            // Same setter as the driver approval, with only the slot argument different, so both
            // approvals can be set on one entry.
            entry.setDdaDriverApproval(element.getAsShort(), 2);
        }

        return entry;
    }
}
