/*
 * Converts operating zone change log entries to and from JSON for one driver, whose id the
 * deserializer takes from the constructor. Reading fills the base fields through
 * DriverLogEntryJsonAdapter.deserialize. It then spreads the remaining keys over the ELD
 * attributes, the edit record from getDriverLogEntryEdit, the RODS attributes and the entry
 * itself. Writing goes the other way: DriverLogEntryJsonAdapter.serialize writes the base fields,
 * and then every zone-change key is added, present or not. Times are read through the context's
 * DTDateTime adapter but written as their string form.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.OperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class OperatingZoneChangeJsonAdapter implements JsonDeserializer<OperatingZoneChangeDriverLogEntry>, JsonSerializer<OperatingZoneChangeDriverLogEntry>
{
    private final String mDriverId;

    public OperatingZoneChangeJsonAdapter(String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public OperatingZoneChangeDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        OperatingZoneChangeDriverLogEntry operatingZoneChangeDriverLogEntry = new OperatingZoneChangeDriverLogEntry();
        operatingZoneChangeDriverLogEntry.setDriverId(mDriverId);
        DriverLogEntryJsonAdapter.deserialize(jsonObject, operatingZoneChangeDriverLogEntry, context);

        // RecSeq -- eld
        JsonElement element = jsonObject.get("RecSeq");
        if (null != element && !element.isJsonNull())
        {
            // RecSeq is narrowed to a short, so a JSON number above 32767 wraps instead of
            // failing; for example, 40000 becomes -25536.
            operatingZoneChangeDriverLogEntry.getEldAttributes().setRecordSequence(element.getAsShort());
        }

        // RecStatus -- eldedit
        element = jsonObject.get("Status");
        if (element != null && !element.isJsonNull())
        {
            int recordStatus = element.getAsInt();
            // The record status is read from the key Status and stored on the edit record, not on
            // the ELD attributes.
            operatingZoneChangeDriverLogEntry.getDriverLogEntryEdit().setRecordStatus(recordStatus);
        }

        // Origin -- eld
        element = jsonObject.get("Origin");
        if (element != null && !element.isJsonNull())
        {
            int recordOrigin = element.getAsInt();
            // Origin is stored on the ELD attributes as a plain int with no range check.
            operatingZoneChangeDriverLogEntry.getEldAttributes().setRecordOrigin(recordOrigin);
        }

        // EvtCode -- eld
        element = jsonObject.get("EvtCode");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.getEldAttributes().setEventCode(element.getAsInt());
        }

        // LocTime -- eld
        element = jsonObject.get("LocTime");
        if (element != null && !element.isJsonNull())
        {
            // The time is read through the context, so the Gson instance's DTDateTime adapter
            // decides which format is accepted.
            DTDateTime localTime = context.deserialize(element, DTDateTime.class);
            operatingZoneChangeDriverLogEntry.getEldAttributes().setLocalTime(localTime);
        }

        // Distance -- rods; -1 when absent
        element = jsonObject.get("Distance");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.getRodsAttributes().setMileSinceLastValidCoordinate(element.getAsShort());
        }
        else
        {
            operatingZoneChangeDriverLogEntry.getRodsAttributes().setMileSinceLastValidCoordinate((short) -1);
        }

        // VehID -- eld
        element = jsonObject.get("VehID");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.getEldAttributes().setVehicleId(element.getAsString());
        }

        // Comment -- dlog
        element = jsonObject.get("Comment");
        if (element != null && !element.isJsonNull())
        {
            // The Comment key goes to the entry's own log edit comment, while EditReason below
            // fills the edit record's comment instead.
            operatingZoneChangeDriverLogEntry.setLogEditComment(element.getAsString());
        }

        // Mloc -- dlog
        element = jsonObject.get("Mloc");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.setManualLocation(element.getAsString());
        }

        // OperatingZone -- dlog
        element = jsonObject.get("OpZone");
        if (element != null && !element.isJsonNull())
        {
            // OpZone is read as a byte and converted with OperatingZone.getZone, and the
            // serializer writes the zone back through getValue, so the two must stay inverse for a
            // round trip.
            operatingZoneChangeDriverLogEntry.setNewOperatingZone(OperatingZone.getZone(element.getAsByte()));
        }

        // Location -- dlog
        element = jsonObject.get("Location");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.setLocation(element.getAsString());
        }

        // Odo -- dlog
        element = jsonObject.get("Odo");
        if (element != null && !element.isJsonNull())
        {
            // Odo sets the entry's own odometer, while EngHours below goes to the ELD attributes.
            operatingZoneChangeDriverLogEntry.setOdometer(element.getAsDouble());
        }

        // EngineHours -- eld
        element = jsonObject.get("EngHours");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        // Action - eldedit
        element = jsonObject.get("Action");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.getDriverLogEntryEdit().setEditAction(element.getAsInt());
        }

        // EvtGUID - eldedit
        element = jsonObject.get("EvtGUID");
        if (element != null && !element.isJsonNull())
        {
            // UUID.fromString throws IllegalArgumentException on a malformed GUID, and nothing
            // here catches it, so one bad EvtGUID fails the whole entry.
            operatingZoneChangeDriverLogEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(element.getAsString()));
        }

        // EdtTime - eldedit
        element = jsonObject.get("EdtTime");
        if (element != null && !element.isJsonNull())
        {
            // EdtTime goes to the edit record, while ConfTime below goes to the entry itself; the
            // context's DTDateTime adapter parses both.
            DTDateTime editedTime = context.deserialize(element, DTDateTime.class);
            operatingZoneChangeDriverLogEntry.getDriverLogEntryEdit().setEditedTime(editedTime);
        }

        // EdtBy - eldedit
        element = jsonObject.get("EdtBy");
        if (element != null && !element.isJsonNull())
        {
            // EdtBy is read as a long, and a non-numeric string throws NumberFormatException.
            operatingZoneChangeDriverLogEntry.getDriverLogEntryEdit().setEditedBySid(element.getAsLong());
        }

        // Edit Comment -- eldedit
        element = jsonObject.get("EditReason");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.getDriverLogEntryEdit().setLogEditComment(element.getAsString());
        }

        // Reject Reason -- eldedit
        element = jsonObject.get("Reason");
        if (element != null && !element.isJsonNull())
        {
            // The reject reason and the edit comment both land on the edit record as plain text.
            operatingZoneChangeDriverLogEntry.getDriverLogEntryEdit().setRejectReason(element.getAsString());
        }

        // ConfTime
        element = jsonObject.get("ConfTime");
        if (element != null && !element.isJsonNull())
        {
            DTDateTime confirmedTime = context.deserialize(element, DTDateTime.class);
            operatingZoneChangeDriverLogEntry.setConfirmedTime(confirmedTime);
        }

        // ConfLat
        element = jsonObject.get("ConfLat");
        if (element != null && !element.isJsonNull())
        {
            // Confirmed coordinates are narrowed to float, which keeps about seven significant
            // digits, so 47.6062095 is stored as roughly 47.60621.
            operatingZoneChangeDriverLogEntry.setConfirmedLatitude(element.getAsFloat());
        }

        // ConfLong
        element = jsonObject.get("ConfLong");
        if (element != null && !element.isJsonNull())
        {
            operatingZoneChangeDriverLogEntry.setConfirmedLongitude(element.getAsFloat());
        }

        // VIAcc - eld
        element = jsonObject.get("VIAcc");
        if (element != null && !element.isJsonNull())
        {
            // VIAcc is stored as a raw byte with no mapping.
            operatingZoneChangeDriverLogEntry.getEldAttributes().setVehicleInfoAccuracy(element.getAsByte());
        }

        return operatingZoneChangeDriverLogEntry;
    }

    @Override
    public JsonElement serialize(OperatingZoneChangeDriverLogEntry src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Every property is added whether or not the entry has a value for it, so the output
        // always carries the full zone-change key set; a reference-type getter that returns null
        // becomes JSON null.
        JsonObject jsonObject = new JsonObject();

        // serialize dlog base entry
        DriverLogEntryJsonAdapter.serialize(jsonObject, src);

        // digest the eld record from log entry and package to the content object
        jsonObject.addProperty("RecType", src.getRecordType());
        // RecType, written just above, is never read back by deserialize; RecSeq and the keys
        // after it use the same names the reader looks up.
        jsonObject.addProperty("RecSeq", src.getRecordSequence());
        jsonObject.addProperty("Status", src.getRecordStatus());
        jsonObject.addProperty("Origin", src.getRecordOrigin());
        jsonObject.addProperty("EvtCode", src.getEventCode());
        // LocTime, like EdtTime and ConfTime, is written as String.valueOf of the DTDateTime
        // rather than through the context adapter the reader uses.
        jsonObject.addProperty("LocTime", String.valueOf(src.getLocalTime()));
        jsonObject.addProperty("Distance", src.getMilesSinceLastValidCoordinate());
        jsonObject.addProperty("VehID", src.getEldVehicleId());
        // Comment is taken from getComment, whereas the reader stores the Comment key with
        // setLogEditComment; EditReason is taken from the edit record's comment.
        jsonObject.addProperty("Comment", src.getComment());
        jsonObject.addProperty("Mloc", src.getManualLocation());
        // getNewOperatingZone must return a zone here, because a null zone makes getValue throw
        // NullPointerException and the whole serialization fails.
        jsonObject.addProperty("OpZone", src.getNewOperatingZone().getValue());
        jsonObject.addProperty("Location", src.getLocation());
        jsonObject.addProperty("Odo", src.getOdometer());
        jsonObject.addProperty("EngHours", src.getEngineHours());
        jsonObject.addProperty("Action", src.getEditAction());
        // A missing UUID is written as JSON null, which the reader skips.
        jsonObject.addProperty("EvtGUID", src.getRecordUuid() == null ? null : src.getRecordUuid().toString());
        // A missing time becomes the literal text "null".
        jsonObject.addProperty("EdtTime", String.valueOf(src.getEditedTime()));
        jsonObject.addProperty("EdtBy", src.getEditedBySid());
        jsonObject.addProperty("EditReason", src.getDriverLogEntryEdit().getLogEditComment());
        jsonObject.addProperty("Reason", src.getRejectReason());
        jsonObject.addProperty("ConfTime", String.valueOf(src.getConfirmedTime()));
        jsonObject.addProperty("ConfLat", src.getConfirmedLatitude());
        jsonObject.addProperty("ConfLong", src.getConfirmedLongitude());
        jsonObject.addProperty("VIAcc", src.getVehicleInfoAccuracy());

        // The returned object holds the base keys from DriverLogEntryJsonAdapter.serialize
        // followed by the zone-change keys, and a later key with the same name replaces an earlier
        // one, as JsonObject.add does.
        return jsonObject;
    }
}
