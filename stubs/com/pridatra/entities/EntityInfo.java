package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Drive SDK's account information (com.pridatra, an outside SDK that is not
 * available): a JSON object with the credential, reseller, fleet, driver and vehicle.
 */
public class EntityInfo extends JSONObject {

    public EntityInfo() {
    }

    private EntityInfo(String json) throws JSONException {
        super(json);
    }

    public static EntityInfo parse(String json) throws JSONException {
        return new EntityInfo(json);
    }

    /**
     * A copy of the credential; setCredential puts a changed one back.
     */
    public CredentialEntity getCredential() throws JSONException {
        return new CredentialEntity(getJSONObject("credential").toString());
    }

    public void setCredential(CredentialEntity credential) throws JSONException {
        put("credential", credential);
    }

    public void setReseller(ResellerEntity reseller) throws JSONException {
        put("reseller", reseller);
    }

    public void setFleet(FleetEntity fleet) throws JSONException {
        put("fleet", fleet);
    }

    public void setDriver(DriverEntity driver) throws JSONException {
        put("driver", driver);
    }

    public void setVehicle(VehicleEntity vehicle) throws JSONException {
        put("vehicle", vehicle);
    }
}
