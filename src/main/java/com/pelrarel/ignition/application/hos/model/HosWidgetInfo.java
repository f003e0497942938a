/*
 * Holds one hours-of-service widget's id, label, display text, data type and violation flag, and
 * writes them either as JSON fields or as a semicolon-separated debug string. Subclasses call
 * appendToJsonWriter here first and then append their own fields.
 */
package com.pelrarel.ignition.application.hos.model;

import android.util.JsonWriter;

import java.io.IOException;

public class HosWidgetInfo {

    public enum DataType {
        None,
        Time,
        Distance
    }

    private String mId;
    private String mLocalizedName;
    private String mDisplayValue;
    private DataType mDataType;
    private boolean mIsInViolation;

    /**
     * Writes only name/value pairs, with no beginObject or endObject, so the caller must open the
     * object before this call and close it afterwards. The data type must be set first, because a
     * null type makes this method and toString() throw NullPointerException.
     */
    public void appendToJsonWriter(JsonWriter writer) throws IOException {
        writer.name("id").value(getId());
        writer.name("localized_title").value(getLocalizedName());
        writer.name("display_value").value(getDisplayValue());
        // The enum name is lowercased, so Time is written as "time" and Distance as "distance".
        writer.name("data_type").value(getDataType().toString().toLowerCase());
        writer.name("violation").value(isInViolation());
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getLocalizedName() {
        return mLocalizedName;
    }

    public void setLocalizedName(String localizedName) {
        mLocalizedName = localizedName;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public void setDisplayValue(String displayValue) {
        mDisplayValue = displayValue;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public void setDataType(DataType dataType) {
        mDataType = dataType;
    }

    public boolean isInViolation() {
        return mIsInViolation;
    }

    public void setInViolation(boolean mIsInViolation) {
        this.mIsInViolation = mIsInViolation;
    }

    @Override
    public String toString() {
        // Starts from Object's class-name-and-hash text and appends each field, for example
        // "...;id=a;localized_title=b;display_value=c;data_type=none;violation=false".
        StringBuilder stringBuilder = new StringBuilder(super.toString());
        stringBuilder.append(";id=").append(getId());
        stringBuilder.append(";localized_title=").append(getLocalizedName());
        stringBuilder.append(";display_value=").append(getDisplayValue());
        stringBuilder.append(";data_type=").append(getDataType().toString().toLowerCase());
        stringBuilder.append(";violation=").append(isInViolation());
        return stringBuilder.toString();
    }

}
