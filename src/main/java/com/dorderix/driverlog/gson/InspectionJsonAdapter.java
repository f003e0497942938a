/*
 * Builds an inspection log entry from one JSON object and binds it to the driver id given at
 * construction. After DriverLogEntryJsonAdapter.deserialize reads the shared base fields, each
 * inspection key is copied to the entry when it is present and not JSON null. Three keys describe
 * a trailer; they are gathered on a separate Trailer object that is attached at the end.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.driverlog.InspectionDriverLogEntry;
import com.pelrarel.ignition.common.inspect.Trailer;

import java.lang.reflect.Type;

public class InspectionJsonAdapter implements JsonDeserializer<InspectionDriverLogEntry>
{
    private String mDriverId;

    public InspectionJsonAdapter(String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public InspectionDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        InspectionDriverLogEntry inspectionDlog = new InspectionDriverLogEntry();
        inspectionDlog.setDriverId(mDriverId);
        DriverLogEntryJsonAdapter.deserialize(jsonObject, inspectionDlog, context);

        // The trailer is created up front and attached unconditionally, so the entry always gets a
        // Trailer even when none of Trlid, tPlate or tJuri is present; in that case it carries
        // only the Trailer's own defaults.
        ITrailer trailer = new Trailer();

        // inspection type
        JsonElement element = jsonObject.get("Ityp");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setInspType(element.getAsInt());
        }

        // rule id
        element = jsonObject.get("Rid");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setRuleId(element.getAsInt());
        }

        // vehicle type
        element = jsonObject.get("Vtyp");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setVehicleType(element.getAsInt());
        }

        // trailer id
        element = jsonObject.get("Trlid");
        if (null != element && !element.isJsonNull())
        {
            trailer.setName(element.getAsString());
        }

        // odometer
        element = jsonObject.get("Odom");
        if (null != element && !element.isJsonNull())
        {
            // Odom is read as a float, so a JSON odometer with more than about seven significant
            // digits loses precision; for example, 123456789 becomes 123456792.
            inspectionDlog.setOdometer(element.getAsFloat());
        }

        // hazardous
        element = jsonObject.get("Haz");
        if (null != element && !element.isJsonNull())
        {
            // Any nonzero integer collapses to 1, so 5 and -1 both store 1 and only 0 stores 0; a
            // non-numeric string throws NumberFormatException.
            inspectionDlog.setHazardous(element.getAsInt() != 0 ? 1 : 0);
        }

        // duration
        element = jsonObject.get("Dur");
        if (null != element && !element.isJsonNull())
        {
            // getAsShort narrows a larger JSON number instead of rejecting it, so 70000 is stored
            // as 4464.
            inspectionDlog.setDuration(element.getAsShort());
        }

        // manual location
        element = jsonObject.get("Mloc");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setManualLocation(element.getAsString());
        }

        // safe
        element = jsonObject.get("Safe");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setSafe(element.getAsInt());
        }

        // note
        element = jsonObject.get("rem");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setNote(element.getAsString());
        }

        // defects
        element = jsonObject.get("Def");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setDefects(element.getAsString());
        }

        // other defects
        element = jsonObject.get("Other");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setOtherDefects(element.getAsString());
        }

        // was failed?
        element = jsonObject.get("Fail");
        if (null != element && !element.isJsonNull())
        {
            // The value is narrowed to a byte before the zero test, and any nonzero byte maps to
            // 1, so the stored flag is only ever 0 or 1.
            inspectionDlog.setFailed(element.getAsByte() != 0 ? 1 : 0);
        }

        // last inspection ack
        element = jsonObject.get("Lack");
        if (null != element && !element.isJsonNull())
        {
            // The raw byte is mapped through InspectionDriverLogEntry.getLastInspAck before it is
            // stored, so the entry holds the converted form, not the JSON number.
            inspectionDlog.setLastInspAck(InspectionDriverLogEntry.getLastInspAck(element.getAsByte()));
        }

        // trailer plate number
        element = jsonObject.get("tPlate");
        if (null != element && !element.isJsonNull())
        {
            trailer.setPlate(element.getAsString());
        }

        // state code
        element = jsonObject.get("StCo");
        if (null != element && !element.isJsonNull())
        {
            inspectionDlog.setStateCode(element.getAsInt());
        }

        // trailer jurisdiction
        element = jsonObject.get("tJuri");
        if (null != element && !element.isJsonNull())
        {
            trailer.setState(element.getAsString());
        }
        inspectionDlog.setTrailer(trailer);

        return inspectionDlog;
    }
}
