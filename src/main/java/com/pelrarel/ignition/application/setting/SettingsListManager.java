/*
 * Keeps one shared pair of setting lists, one for application settings and one for system
 * settings, created on the first getInstance call. Callers add settings in batches, and after each
 * batch the whole list is re-sorted by the natural order ISettingInfo defines, so readers see
 * sorted contents. The getters return the live lists, so later additions or a cleanSettingsList
 * call show up for every holder.
 */
package com.pelrarel.ignition.application.setting;

import com.dorderix.common.contract.application.setting.ISettingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Use the Singleton pattern to make sure there is only one object in the whole application.
 * This instance holds the application setting and system setting.
 */
public class SettingsListManager
{
    private static SettingsListManager mSettingsListManager;
    private static List<ISettingInfo> mAppSettingsInfoList;
    private static List<ISettingInfo> mSysSettingsInfoList;

    private SettingsListManager()
    {
        mAppSettingsInfoList = new ArrayList<ISettingInfo>();
        mSysSettingsInfoList = new ArrayList<ISettingInfo>();
    }

    public static SettingsListManager getInstance()
    {
        if (mSettingsListManager == null)
        {
            // The constructor runs only here, so the static lists are created once and then
            // reused.
            mSettingsListManager = new SettingsListManager();
        }
        return mSettingsListManager;
    }

    public void addAppSettingsInfoList(List<ISettingInfo> infoList)
    {
        mAppSettingsInfoList.addAll(infoList);
        Collections.sort(mAppSettingsInfoList);
    }

    public void addSysSettingsInfoList(List<ISettingInfo> infoList)
    {
        mSysSettingsInfoList.addAll(infoList);
        Collections.sort(mSysSettingsInfoList);
    }

    public List<ISettingInfo> getAppSettingsInfoList()
    {
        return mAppSettingsInfoList;
    }

    public List<ISettingInfo> getSysSettingsInfoList()
    {
        return mSysSettingsInfoList;
    }

    public void cleanSettingsList()
    {
        mAppSettingsInfoList.clear();
        mSysSettingsInfoList.clear();
    }
}
