/*
 * Holds one list entry: a display value, a key, and an optional attached object. Its text form is
 * the value alone, never the key.
 */
package com.pelrarel.ignition.application.setting.model;

import com.dorderix.utility.StringUtils;

public class OneItemInList
{
    public String mValue;
    private String mKey;
    private Object m_data;

    @Override
    public String toString()
    {
        return StringUtils.notNullStr(mValue);
    }

    public OneItemInList(String key, String value)
    {
        this.mValue = value;
        this.mKey = key;
    }

    public String getKey()
    {
        return mKey;
    }

    public void setData(Object data)
    {
        this.m_data = data;
    }

    public Object getData()
    {
        return this.m_data;
    }

}
