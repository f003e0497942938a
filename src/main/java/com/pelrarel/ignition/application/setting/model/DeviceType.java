package com.pelrarel.ignition.application.setting.model;

import android.content.Context;

import com.dorderix.container.Container;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model for Device Type
 *
 */
public class DeviceType implements Comparable<DeviceType>
{
    /**
     * Select Device Type Model
     */
    private static final DeviceType SELECT_DEVICE_TYPE = new DeviceType(-1, Container.getInstance().resolve(Context.class).getString(R.string.settings_setup_device_type_select));

    /**
     * All Device Type Models
     */
    private static List<DeviceType> mAllDeviceTypeModels;

    /**
     * Id -1 is reserved for the select entry.
     */
    private int mId;
    private String mName;

    public DeviceType(int id, String name)
    {
        setID(id);
        setName(name);
    }

    @Override
    public String toString()
    {
        return mName;
    }

    @Override
    public int compareTo(DeviceType another)
    {
        // Orders by display name, so this throws if either name is null.
        return this.mName.compareTo(another.getName());
    }

    /**
     * Returns the last model with a matching id, or null if none matches. A lookup before
     * addDeviceTypeModels only finds the select entry.
     */
    public static DeviceType getDeviceTypeById(int id)
    {

        DeviceType findModel = null;

        for (DeviceType model : DeviceType.getDeviceTypeModels())
        {
            if (model.mId == id)
            {
                findModel = model;
            }
        }

        return findModel;
    }

    public int getID()
    {
        return mId;
    }

    public void setID(int mId)
    {
        this.mId = mId;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String mName)
    {
        this.mName = mName;
    }

    /**
     * get all models
     *
     * @return all device type models, starting with the select entry
     */
    public static List<DeviceType> getDeviceTypeModels()
    {

        if (mAllDeviceTypeModels == null)
        {
            mAllDeviceTypeModels = new ArrayList<DeviceType>();
            // The select entry is always kept in the list, even before any models are loaded.
            mAllDeviceTypeModels.add(SELECT_DEVICE_TYPE);
        }
        return mAllDeviceTypeModels;
    }

    /**
     * replace the model list with the select entry followed by the given models
     * @param typeModels models to add, may be null
     */
    public static void addDeviceTypeModels(List<DeviceType> typeModels)
    {

        if (mAllDeviceTypeModels == null)
        {
            mAllDeviceTypeModels = new ArrayList<DeviceType>();
        }
        else
        {
            // The list is reused, not replaced, so references from getDeviceTypeModels see the new
            // contents.
            mAllDeviceTypeModels.clear();
        }

        mAllDeviceTypeModels.add(SELECT_DEVICE_TYPE);

        if (typeModels != null)
        {
            mAllDeviceTypeModels.addAll(typeModels);
            // Sorting skips the select entry, so it stays first. With null input the list holds
            // only the select entry.
            Collections.sort(mAllDeviceTypeModels.subList(1, mAllDeviceTypeModels.size()));
        }

    }
}
