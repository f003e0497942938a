/*
 * Plain holder pairing an organization name with a list of vehicle info strings, marked for the
 * Ignition serializer.
 */
package com.pelrarel.ignition.common.inspect;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

public class VehicleGroup {

    /**
     * The annotation indexes 1 and 2 number the fields for the serializer.
     */
    @IgnitionSerializeIndexAnnotation(index = 1, actualType = String.class, type = IgnitionSerializeType.String)
    private String mOrganizationName;

    @IgnitionSerializeIndexAnnotation(index = 2, actualType = String.class, type = IgnitionSerializeType.String)
    private List<String> mVehicleInfoList;

    public String getOrganizationName() {
        return mOrganizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.mOrganizationName = organizationName;
    }

    public List<String> getVehicleInfoList() {
        // Returns the stored list itself.
        return mVehicleInfoList;
    }

    public void setVehicleInfoList(List<String> vehicleInfoList) {
        this.mVehicleInfoList = vehicleInfoList;
    }
}
