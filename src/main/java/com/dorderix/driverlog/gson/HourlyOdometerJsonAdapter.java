/*
 * Turns one JSON object into an hourly odometer log entry for a fixed driver. The driver id comes
 * from the constructor rather than the JSON, the shared base fields are filled by
 * DriverLogEntryJsonAdapter.deserialize, and then four optional keys are copied into the entry's
 * ELD attributes. A key that is absent or JSON null leaves its attribute at whatever the new entry
 * starts with.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.HourlyOdometerDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

public class HourlyOdometerJsonAdapter implements JsonDeserializer<HourlyOdometerDriverLogEntry>
{
    private String mDriverId;

    public HourlyOdometerJsonAdapter(String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public HourlyOdometerDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // getAsJsonObject throws IllegalStateException when the input is an array or a primitive,
        // so only a JSON object reaches the field reads below.
        JsonObject jsonObject = json.getAsJsonObject();
        HourlyOdometerDriverLogEntry hourlyOdometerDlog = new HourlyOdometerDriverLogEntry();
        hourlyOdometerDlog.setDriverId(mDriverId);
        DriverLogEntryJsonAdapter.deserialize(jsonObject, hourlyOdometerDlog, context);

        // vehicle id
        JsonElement element = jsonObject.get("VehID");
        if (element != null && !element.isJsonNull())
        {
            hourlyOdometerDlog.getEldAttributes().setVehicleId(element.getAsString());
        }

        // local time
        element = jsonObject.get("LocTime");
        if (element != null && !element.isJsonNull())
        {
            // The time is handed to the context, so it is parsed by whatever adapter the Gson
            // instance has registered for DTDateTime.
            DTDateTime localTime = context.deserialize(element, DTDateTime.class);
            hourlyOdometerDlog.getEldAttributes().setLocalTime(localTime);
        }

        // odometer
        element = jsonObject.get("Odo");
        if (element != null && !element.isJsonNull())
        {
            hourlyOdometerDlog.getEldAttributes().setOdometerMiles(element.getAsDouble());
        }

        // engine hours
        element = jsonObject.get("EngHours");
        if (element != null && !element.isJsonNull())
        {
            hourlyOdometerDlog.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        return hourlyOdometerDlog;
    }
}
