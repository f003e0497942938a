package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Drive SDK's credential (com.pridatra, an outside SDK that is not available):
 * user id and token.
 */
public class CredentialEntity extends JSONObject {

    public CredentialEntity() {
    }

    CredentialEntity(String json) throws JSONException {
        super(json);
    }

    public String getId() throws JSONException {
        return optString("id", null);
    }

    public void setId(String id) throws JSONException {
        put("id", id);
    }

    public String getToken() throws JSONException {
        return optString("token", null);
    }

    public void setToken(String token) throws JSONException {
        put("token", token);
    }
}
