/*
 * Plain holder for the partner ID, user ID and vehicle ID that the legacy start serialises to
 * JSON.
 */
package com.dorderix.pridatra;

public class PridatraPartnerRegistration {
    public String partnerId;
    public String userId;
    public String vehicleId;
}
