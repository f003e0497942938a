/*
 * Holds one entered value of a form field by name, optionally tied to a container and a repeat
 * index within it. It crosses Android component boundaries as a Parcelable. The annotation indexes
 * fix the order of its four fields for the serializer. A repeat index of -1 means none was set.
 */
package com.dorderix.messaging.form;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;

public class FormFieldData implements IFormFieldData
{
    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<FormFieldData> CREATOR = new Parcelable.Creator<FormFieldData>()
    {
        public FormFieldData createFromParcel(Parcel source)
        {
            return new FormFieldData(source);
        }

        public FormFieldData[] newArray(int size)
        {
            return new FormFieldData[size];
        }
    };
    /**
     * Default repeat index for new data, also used as the starting repeat index of FormField.
     */
    public static int UNINITIALIZED_INDEX = -1;

    /**
     * A special index indicating that the index information is useless for a field
     */
    public static int UNUSEFUL_INDEX = Integer.MIN_VALUE;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 0)
    private String mFieldName;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 1)
    private String mFieldData;
    @IgnitionSerializeIndexAnnotation(actualType = String.class, type = IgnitionSerializeType.String, index = 2)
    private String mContainerName;
    @IgnitionSerializeIndexAnnotation(actualType = Integer.class, type = IgnitionSerializeType.Int, index = 3)
    private int mCurrentRepeatIndex = UNINITIALIZED_INDEX;// Repeat Index of this field which is currently used.

    /**
     * Starts with an empty name and empty data, but a null container and repeat index -1.
     */
    public FormFieldData()
    {
        this.mFieldName = "";
        this.mFieldData = "";
    }

    public FormFieldData(String fieldName, String fieldData)
    {
        this.mFieldName = fieldName;
        this.mFieldData = fieldData;
    }

    public FormFieldData(String fieldName, String fieldData, String containerName)
    {
        this.mFieldName = fieldName;
        this.mFieldData = fieldData;
        this.mContainerName = containerName;
    }

    public FormFieldData(String fieldName, String fieldData, String containerName, int repeatIndex)
    {
        this.mFieldName = fieldName;
        this.mFieldData = fieldData;
        this.mContainerName = containerName;
        this.mCurrentRepeatIndex = repeatIndex;
    }

    /**
     * Reads in the same order that writeToParcel writes; changing one order without the other
     * would put values into the wrong fields.
     */
    private FormFieldData(Parcel parcel)
    {
        mFieldName = parcel.readString();
        mFieldData = parcel.readString();
        mContainerName = parcel.readString();
        mCurrentRepeatIndex = parcel.readInt();
    }

    public String getFieldName()
    {
        return mFieldName;
    }

    public void setFieldName(String fieldName)
    {
        mFieldName = fieldName;
    }

    public String getFieldData()
    {
        return mFieldData;
    }

    public void setFieldData(String fieldData)
    {
        mFieldData = fieldData;
    }

    public String getContainerName()
    {
        return mContainerName;
    }

    public void setContainerName(String containerName)
    {
        this.mContainerName = containerName;
    }

    public int getCurrentRepeatIndex()
    {
        return mCurrentRepeatIndex;
    }

    public void setCurrentRepeatIndex(int currentRepeatIndex)
    {
        this.mCurrentRepeatIndex = currentRepeatIndex;
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mFieldName);
        dest.writeString(mFieldData);
        dest.writeString(mContainerName);
        dest.writeInt(mCurrentRepeatIndex);
    }

    /**
     * Field names must match, and this object's name must be non-null. When both container names
     * are empty, the name decides. When exactly one is empty, the result is false. Otherwise the
     * container names and repeat indexes must match, so ("Qty","Items",1) and ("Qty","Items",2)
     * differ.
     */
    public boolean isSameContainerFieldData(IFormFieldData fieldData)
    {
        if(fieldData==null) return false;
        if(!getFieldName().equals(fieldData.getFieldName())) return false;
        if(StringUtils.isEmpty(getContainerName()) && StringUtils.isEmpty(fieldData.getContainerName())) return true;//no container, equals name ok

        // both in a container: container name and repeat index must match
        return (!StringUtils.isEmpty(getContainerName()) && !StringUtils.isEmpty(fieldData.getContainerName())) && (getContainerName().equals(fieldData.getContainerName()) && getCurrentRepeatIndex() == fieldData.getCurrentRepeatIndex());
    }
}
