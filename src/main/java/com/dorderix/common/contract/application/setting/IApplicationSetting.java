package com.dorderix.common.contract.application.setting;

import java.util.List;

/**
 * Shared interface for the application setting.
 */
public interface IApplicationSetting
{
    /**
     * Settings this application contributes to the global settings list.
     */
    List<ISettingInfo> getSettingsList();
}
