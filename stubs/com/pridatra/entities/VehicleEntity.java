package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Drive SDK's vehicle reference (com.pridatra, an outside SDK that is not
 * available): the vehicle's id within the fleet.
 */
public class VehicleEntity extends JSONObject {
    public void setFleetRef(String fleetRef) throws JSONException {
        put("fleetRef", fleetRef);
    }
}
