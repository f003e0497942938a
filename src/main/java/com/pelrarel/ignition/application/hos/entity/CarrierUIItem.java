/*
 * Carries a carrier id and name for display; both fields are final and set once by the
 * constructor, so an instance never changes after creation.
 */
package com.pelrarel.ignition.application.hos.entity;

public class CarrierUIItem {
    private final String carrierUuid;
    private final String carrierName;

    public CarrierUIItem(String carrierUuid, String carrierName) {
        this.carrierUuid = carrierUuid;
        this.carrierName = carrierName;
    }

    public String getCarrierUuid() {
        return carrierUuid;
    }

    public String getCarrierName() {
        return carrierName;
    }
}
