/*
 * Serializable pair of a device type id and name; the annotations place the id at index 0 as a
 * long and the name at index 1 as a string.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

public class DeviceTypeHandle {
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Long, index = 0, actualType = Long.class)
    private long mTypeId;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, index = 1, actualType = String.class)
    private String mTypeName;

    public long getTypeId() {
        return mTypeId;
    }

    public void setTypeId(long typeId) {
        this.mTypeId = typeId;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public void setTypeName(String typeName) {
        this.mTypeName = typeName;
    }

    @Override
    public String toString() {
        // Id 3 and name "Van" give "3=Van".
        return mTypeId + "=" + mTypeName;
    }
}
