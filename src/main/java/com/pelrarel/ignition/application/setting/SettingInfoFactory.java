package com.pelrarel.ignition.application.setting;

import com.dorderix.common.contract.application.IApplication;
import com.dorderix.common.contract.application.setting.IApplicationSetting;
import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.dorderix.common.contract.application.setting.ISettingItemClickedListener;
import com.dorderix.common.contract.application.setting.SettingGroup;
import com.dorderix.common.contract.application.setting.SettingLayout;
import com.pelrarel.ignition.application.ApplicationID;

/**
 * Lazily created singleton that builds SettingInfo instances and assigns each to the system or
 * application group.
 */
public class SettingInfoFactory {

    private static SettingInfoFactory mSettingsFactory;
    /**
     * The group is a static field shared across calls. Each call first sets it to the application
     * group, so an application that does not implement IApplicationSetting gets that group.
     */
    private static SettingGroup mSettingGroup;

    private SettingInfoFactory() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two factories.
     */
    public synchronized static SettingInfoFactory getInstance() {
        if (mSettingsFactory == null) {
            mSettingsFactory = new SettingInfoFactory();
        }
        return mSettingsFactory;
    }

    /**
     *
     * @param pIApplication application instance which implements IApplication.
     * @param pSettingNameResId The ID of menu text.
     * @param pSettingIcon The icon reference name of menu icon.
     * @param pSettingCategory The category type of this setting menu item.
     * @param pEnabled This is a menu item is enable or disable.
     * @param pWeight The internal sort key.
     * @param pISettingItemClickedListener If application has sub item，need to use this.If application has no sub settings item，don't set.
     */
    public final ISettingInfo GenerateSettingsInfo(IApplication pIApplication, int pSettingNameResId, String pSettingIcon, SettingLayout pSettingCategory, boolean pEnabled, int pWeight, ISettingItemClickedListener pISettingItemClickedListener) {
        mSettingGroup = SettingGroup.Group_App;
        if(pIApplication instanceof IApplicationSetting) {
            // App ID 65809 goes to the system group; compared with equals on the boxed ID, and a
            // null ID would throw.
            if(pIApplication.getAppId().equals(ApplicationID.APP_ID_SETTINGS)) {
                mSettingGroup = SettingGroup.Group_Sys;
            } else {
                mSettingGroup = SettingGroup.Group_App;
            }
        }
        // Without name arguments, the varargs are empty, so the text resource is resolved with no
        // format arguments.
        return new SettingInfo(pIApplication.getAppId(),pSettingNameResId,pSettingIcon,pSettingCategory,pEnabled,pWeight,mSettingGroup,pISettingItemClickedListener);
    }

    /**
     *
     * @param pIApplication application instance which implements IApplication.
     * @param pSettingNameResId The ID of menu text.
     * @param pSettingIcon The icon reference name of menu icon.
     * @param pSettingCategory The category type of this setting menu item.
     * @param pEnabled This is a menu item is enable or disable.
     * @param pWeight The internal sort key.
     * @param pISettingItemClickedListener If application has sub item，need to use this.If application has no sub settings item，don't set.
     * @param pSettingNameArguments If application has menu text with arguments，need to set it
     */
    public final ISettingInfo GenerateSettingsInfo(IApplication pIApplication, int pSettingNameResId, String pSettingIcon, SettingLayout pSettingCategory, boolean pEnabled, int pWeight, ISettingItemClickedListener pISettingItemClickedListener, Object... pSettingNameArguments) {
        mSettingGroup = SettingGroup.Group_App;
        if(pIApplication instanceof IApplicationSetting) {
            if(pIApplication.getAppId().equals(ApplicationID.APP_ID_SETTINGS)) {
                mSettingGroup = SettingGroup.Group_Sys;
            } else {
                mSettingGroup = SettingGroup.Group_App;
            }
        }
        // Same grouping rule as the overload above, but the name arguments are passed through for
        // formatting the menu text.
        return new SettingInfo(pIApplication.getAppId(),pSettingNameResId,pSettingIcon,pSettingCategory,pEnabled,pWeight,mSettingGroup,pISettingItemClickedListener, pSettingNameArguments);
    }
}
