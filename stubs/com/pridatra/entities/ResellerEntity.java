package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Drive SDK's reseller reference (com.pridatra, an outside SDK that is not
 * available): the reseller's id in the partner's own system.
 */
public class ResellerEntity extends JSONObject {
    public void setExternalId(String externalId) throws JSONException {
        put("externalId", externalId);
    }
}
