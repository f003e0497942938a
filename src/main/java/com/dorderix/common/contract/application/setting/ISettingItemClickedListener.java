package com.dorderix.common.contract.application.setting;

import android.content.Context;

/**
 * Handler for some activity with this setting item click.
 */
public interface ISettingItemClickedListener
{
    /**
     * Handle something after user click this setting item.
     *
     * @param applicationContext - the application context
     * @param settingItemInfo - the setting item info
     */
    void onSettingItemClicked(Context applicationContext, ISettingInfo settingItemInfo);
}
