package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Drive SDK's driver reference (com.pridatra, an outside SDK that is not
 * available): the driver's id within the fleet.
 */
public class DriverEntity extends JSONObject {
    public void setFleetRef(String fleetRef) throws JSONException {
        put("fleetRef", fleetRef);
    }
}
