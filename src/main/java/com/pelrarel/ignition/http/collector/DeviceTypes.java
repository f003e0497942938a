/*
 * Serializable list of device type handles that can be turned into DeviceType models or into a
 * compact text form; a null list and an empty list are treated alike.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.setting.model.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates device types.
 */

public class DeviceTypes {
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Class, index = 0, actualType = DeviceTypeHandle.class)
    private List<DeviceTypeHandle> mDeviceTypeList;

    public List<DeviceTypeHandle> getDeviceTypeList() {
        return mDeviceTypeList;
    }

    public void setDeviceTypeList(List<DeviceTypeHandle> deviceTypeList) {
        this.mDeviceTypeList = deviceTypeList;
    }

    /**
     * Always returns a new list, empty when there are no handles; each id is narrowed from long to
     * int.
     */
    public List<DeviceType> getDeviceTypeModels() {
        List<DeviceType> deviceTypes = new ArrayList<>();
        if (!isEmpty()) {
            for (DeviceTypeHandle deviceTypeHandle : mDeviceTypeList) {
                deviceTypes.add(
                        new DeviceType((int) deviceTypeHandle.getTypeId(), deviceTypeHandle.getTypeName()));
            }
        }
        return deviceTypes;
    }

    public boolean isEmpty() {
        // True for a null list as well as an empty one, which lets the other methods skip their
        // loops.
        return mDeviceTypeList == null || mDeviceTypeList.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!isEmpty()) {
            for (DeviceTypeHandle deviceTypeHandle : mDeviceTypeList) {
                // The separator goes before every handle except the first, so two handles give
                // "1=A|2=B" and no handles give an empty string.
                if (stringBuilder.length() != 0) {
                    stringBuilder.append("|");
                }
                stringBuilder.append(deviceTypeHandle.toString());
            }
        }
        return stringBuilder.toString();
    }
}
