/*
 * Converts a duty status log entry to and from a JSON object with short keys. Deserialize first
 * stamps the driver id given to the constructor. It then lets DriverLogEntryJsonAdapter fill the
 * fields that are shared by every log entry kind, and finally reads its own keys into the entry,
 * its edit record, its ELD attributes or its RODS attributes. Serialize mirrors this: the shared
 * adapter writes first, then each duty status key is added to the same object. Most keys are
 * matched one for one, so a renamed key must change in both methods or round trips lose that
 * field.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class DutyStatusJsonAdapter implements JsonDeserializer<DutyStatusDriverLogEntry>, JsonSerializer<DutyStatusDriverLogEntry>
{
    /**
     * Driver id set on each entry that deserialize builds, before the shared fields are read, so
     * one adapter instance tags all the entries it parses with the same driver.
     */
    private String mDriverId;

    public DutyStatusJsonAdapter(final String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public DutyStatusDriverLogEntry deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        // getAsJsonObject throws IllegalStateException when the element is an array or a primitive
        // rather than an object.
        final JsonObject object = json.getAsJsonObject();
        final DutyStatusDriverLogEntry entry = new DutyStatusDriverLogEntry();

        entry.setDriverId(mDriverId);
        // The shared adapter runs before the keys below, so if it sets a field that a later key
        // here also sets, the value read here wins.
        DriverLogEntryJsonAdapter.deserialize(object, entry, context);

        // Every block below keeps the entry's existing value when its key is absent or JSON null.
        // A value that cannot be converted makes the getAs call throw, for example a non-numeric
        // string passed to getAsInt.
        JsonElement element;

        if((element = object.get("DS")) != null && !element.isJsonNull())
        {
            entry.setDutyStatus(element.getAsInt());
        }

        if((element = object.get("CMOD")) != null && !element.isJsonNull())
        {
            entry.setMode(element.getAsInt());
        }

        if((element = object.get("Tofs")) != null && !element.isJsonNull())
        {
            entry.setDutyTimeOffset(element.getAsInt());
        }

        if((element = object.get("Mloc")) != null && !element.isJsonNull())
        {
            entry.setManualLocation(element.getAsString());
        }

        if((element = object.get("StCo")) != null && !element.isJsonNull())
        {
            entry.setStateCode(element.getAsInt());
        }

        if((element = object.get("Action")) != null && !element.isJsonNull())
        {
            entry.getDriverLogEntryEdit().setEditAction(element.getAsInt());
        }

        if((element = object.get("EvtGUID")) != null && !element.isJsonNull() && !"null".equals(element.getAsString()))
        {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, and
            // that exception leaves deserialize as it is, not as a JsonParseException.
            entry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(element.getAsString()));
        }

        if((element = object.get("EdtTime")) != null && !element.isJsonNull())
        {
            // The time goes through the context, so whichever DTDateTime adapter the calling Gson
            // holds decides which text is accepted.
            entry.getDriverLogEntryEdit().setEditedTime(context.<DTDateTime>deserialize(element, DTDateTime.class));
        }

        if((element = object.get("EdtBy")) != null && !element.isJsonNull())
        {
            entry.getDriverLogEntryEdit().setEditedBySid(element.getAsLong());
        }

        if((element = object.get("LocTime")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setLocalTime(context.<DTDateTime>deserialize(element, DTDateTime.class));
        }

        if((element = object.get("RecSeq")) != null && !element.isJsonNull())
        {
            // getAsShort narrows a JSON number without a range check, so 40000 is stored as -25536
            // (40000 - 65536); a quoted string outside the short range throws instead.
            entry.getEldAttributes().setRecordSequence(element.getAsShort());
        }

        if((element = object.get("Location")) != null && !element.isJsonNull())
        {
            entry.setLocation(element.getAsString());
        }

        if((element = object.get("VehID")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setVehicleId(element.getAsString());
        }

        if((element = object.get("EvtCode")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setEventCode(element.getAsInt());
        }

        if((element = object.get("Origin")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setRecordOrigin(element.getAsInt());
        }

        if((element = object.get("Status")) != null && !element.isJsonNull())
        {
            entry.getDriverLogEntryEdit().setRecordStatus(element.getAsInt());
        }

        if((element = object.get("Reason")) != null && !element.isJsonNull())
        {
            entry.getDriverLogEntryEdit().setRejectReason(element.getAsString());
        }

        if((element = object.get("Comment")) != null && !element.isJsonNull())
        {
            entry.setLogEditComment(element.getAsString());
        }

        // Miles, Hours and Distance fall back to -1 when missing or null, unlike the other keys,
        // which keep the entry's default. So {"DS":1} yields miles -1, hours -1 and distance -1.
        if((element = object.get("Miles")) != null && !element.isJsonNull())
        {
            entry.getRodsAttributes().setMilesSinceEngineOn(element.getAsFloat());
        }
        else
        {
            entry.getRodsAttributes().setMilesSinceEngineOn(-1);
        }

        if((element = object.get("Hours")) != null && !element.isJsonNull())
        {
            entry.getRodsAttributes().setHoursSinceEngineOn(element.getAsFloat());
        }
        else
        {
            entry.getRodsAttributes().setHoursSinceEngineOn(-1);
        }

        if((element = object.get("Distance")) != null && !element.isJsonNull())
        {
            entry.getRodsAttributes().setMileSinceLastValidCoordinate(element.getAsShort());
        }
        else
        {
            entry.getRodsAttributes().setMileSinceLastValidCoordinate((short) -1);
        }

        // Malfunction and Diagnostic arrive as integers, and any nonzero value means true.
        // Serialize writes them back as the booleans their getters return, which are read as such.
        if((element = object.get("Malfunction")) != null && !element.isJsonNull())
        {
            // A string such as "1" is not a boolean primitive, so it goes through getAsInt and
            // gives true, while a string such as "yes" throws NumberFormatException.
            entry.getRodsAttributes().setMalfunction(element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean() : element.getAsInt() != 0);
        }

        if((element = object.get("Diagnostic")) != null && !element.isJsonNull())
        {
            entry.getRodsAttributes().setDiagnostic(element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean() : element.getAsInt() != 0);
        }

        if((element = object.get("Checksum")) != null && !element.isJsonNull())
        {
            // Checksum is written as an Integer but read back as a short, so values above 32767
            // are narrowed the same way as RecSeq.
            entry.getRodsAttributes().setEventDataCheck(element.getAsShort());
        }

        if((element = object.get("VIAcc")) != null && !element.isJsonNull())
        {
            // getAsByte narrows the same way, so a VIAcc of 200 is stored as -56.
            entry.getEldAttributes().setVehicleInfoAccuracy(element.getAsByte());
        }

        if((element = object.get("Odom")) != null && !element.isJsonNull())
        {
            entry.setOdometer(element.getAsDouble());
        }

        if((element = object.get("EngHours")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        // Serialize writes SCComment1/2 instead of the DS comment keys when a special driving
        // condition is present, so those fill the same pair of comments when no DS key is given.
        if((element = object.get("DSComment1")) != null && !element.isJsonNull()
                || (element = object.get("SCComment1")) != null && !element.isJsonNull())
        {
            entry.setDutyStatusChangeCommentOne(element.getAsString());
        }

        if((element = object.get("DSComment2")) != null && !element.isJsonNull()
                || (element = object.get("SCComment2")) != null && !element.isJsonNull())
        {
            entry.setDutyStatusChangeCommentTwo(element.getAsString());
        }

        if((element = object.get("DTSTransactId")) != null && !element.isJsonNull())
        {
            entry.setDdaTransactionId(element.getAsString());
        }

        if((element = object.get("DTSCoDriverId")) != null && !element.isJsonNull())
        {
            entry.setDdaDriver2Id(element.getAsString());
        }

        if((element = object.get("DTSApproval")) != null && !element.isJsonNull())
        {
            // The second argument selects the approval slot: 1 for DTSApproval and 2 for
            // DTSCoApproval, the same indices serialize passes to getDdaDriverApproval.
            entry.setDdaDriverApproval(element.getAsShort(), 1);
        }

        if((element = object.get("DTSCoApproval")) != null && !element.isJsonNull())
        {
            entry.setDdaDriverApproval(element.getAsShort(), 2);
        }

        if((element = object.get("UvaPairGuid")) != null && !element.isJsonNull())
        {
            entry.setUvaPairGuid(element.getAsString());
        }

        return entry;
    }

    @Override
    public JsonElement serialize(final DutyStatusDriverLogEntry src, final Type typeOfSrc, final JsonSerializationContext context)
    {
        final JsonObject object = new JsonObject();
        final SpecialDrivingCondition sdc = src.getSpecialDrivingCondition();

        // The shared fields go in first. JsonObject replaces a member that has the same key, so
        // any key added below overrides one that the shared adapter wrote.
        DriverLogEntryJsonAdapter.serialize(object, src);

        // RecType is written, but deserialize in this class does not read it.
        object.addProperty("RecType", src.getRecordType());
        object.addProperty("DS", src.getDutyStatus());
        object.addProperty("CMOD", src.getMode());
        object.addProperty("Tofs", src.getDutyTimeOffset());
        // addProperty turns a null String into JSON null, which deserialize skips, so null text
        // fields come back unset rather than as the word null.
        object.addProperty("Mloc", src.getManualLocation());
        object.addProperty("StCo", src.getStateCode());
        object.addProperty("Action", src.getEditAction());
        // String.valueOf turns a null UUID into the text "null", which deserialize skips.
        object.addProperty("EvtGUID", String.valueOf(src.getRecordUuid()));
        // The edit and local times are written as their toString text, not through the context, so
        // the DTDateTime adapter used by deserialize must accept that form for a round trip.
        object.addProperty("EdtTime", String.valueOf(src.getEditedTime()));
        object.addProperty("EdtBy", src.getEditedBySid());
        object.addProperty("LocTime", String.valueOf(src.getLocalTime()));
        object.addProperty("RecSeq", src.getRecordSequence());
        object.addProperty("Location", src.getLocation());
        object.addProperty("VehID", src.getEldVehicleId());
        object.addProperty("EvtCode", src.getEventCode());
        object.addProperty("Origin", src.getRecordOrigin());
        object.addProperty("Status", src.getRecordStatus());
        object.addProperty("Reason", src.getRejectReason());
        object.addProperty("Comment", src.getComment());
        object.addProperty("Miles", src.getMilesSinceEngineOn());
        object.addProperty("Hours", src.getEngineHoursSinceEngineOn());
        object.addProperty("Distance", src.getMilesSinceLastValidCoordinate());
        object.addProperty("Malfunction", src.getMalfunction());
        object.addProperty("Diagnostic", src.getDiagnostic());
        object.addProperty("Checksum", Integer.valueOf(src.getEventDataCheck()));
        object.addProperty("VIAcc", src.getVehicleInfoAccuracy());
        object.addProperty("Odom", src.getOdometer());
        object.addProperty("EngHours", src.getEngineHours());

        // When a special driving condition is present, the entry's own duty status change comments
        // are left out of the output entirely and only the condition's two comments are written.
        if(sdc != null)
        {
            object.addProperty("SCComment1", sdc.getCommentOne());
            object.addProperty("SCComment2", sdc.getCommentTwo());
        }
        else
        {
            object.addProperty("DSComment1", src.getDutyStatusChangeCommentOne());
            object.addProperty("DSComment2", src.getDutyStatusChangeCommentTwo());
        }

        object.addProperty("DTSTransactId", src.getDdaTransactionId());
        object.addProperty("DTSCoDriverId", src.getDdaDriver2Id());
        object.addProperty("DTSApproval", src.getDdaDriverApproval(1));
        object.addProperty("DTSCoApproval", src.getDdaDriverApproval(2));
        object.addProperty("UvaPairGuid", src.getUvaPairGuid());

        return object;
    }
}
