/*
 * Adds a time reading and its upper limit, both in milliseconds, to the widget model, and marks
 * its data type as Time when constructed.
 */
package com.pelrarel.ignition.application.hos.model;

import android.util.JsonWriter;

import java.io.IOException;

public class HosClockWidgetInfo extends HosWidgetInfo {

    private long mValueMs;
    private long mMaxValueMs;


    public HosClockWidgetInfo() {
        setDataType(DataType.Time);
    }

    @Override
    public void appendToJsonWriter(JsonWriter writer) throws IOException {
        // The base fields are written first, so "value" and "max_value" follow "violation" inside
        // the same open object as raw millisecond counts.
        super.appendToJsonWriter(writer);
        writer.name("value").value(getValue());
        writer.name("max_value").value(getMaxValue());
    }

    public long getValue() {
        return mValueMs;
    }

    public void setValue(long valueMs) {
        mValueMs = valueMs;
    }

    public long getMaxValue() {
        return mMaxValueMs;
    }

    public void setMaxValue(long maxValueMs) {
        mMaxValueMs = maxValueMs;
    }

}
