package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Drive SDK's fleet reference (com.pridatra, an outside SDK that is not
 * available): the fleet's id in the partner's own system.
 */
public class FleetEntity extends JSONObject {
    public void setExternalId(String externalId) throws JSONException {
        put("externalId", externalId);
    }
}
