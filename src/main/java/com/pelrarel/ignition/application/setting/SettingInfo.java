package com.pelrarel.ignition.application.setting;

import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.dorderix.common.contract.application.setting.ISettingItemClickedListener;
import com.dorderix.common.contract.application.setting.SettingGroup;
import com.dorderix.common.contract.application.setting.SettingLayout;
import com.pelrarel.ignition.IgnitionApp;

/**
 * Defining the common settings data structure.
 */
public class SettingInfo implements ISettingInfo {

    /** Application reference ID. */
    private int mAppID;
    /** The name of menu text. */
    private String mSettingName = "";
    /** The text resource ID of menu text*/
    private int mSettingNameResId = 0;
    /** The icon reference name of menu icon */
    private String mSettingIcon = "settingslink_icon_default";
    /** The category type of this setting menu item. */
    private SettingLayout mSettingLayout;
    /** this is a menu item is enable or disable */
    private boolean mEnabled = false;
    /** this is a menu item is available to be showed or not */
    private boolean mAvailable = true;
    /** The internal sort key */
    private int mWeight = 0;
    /** The group of this setting item */
    private SettingGroup mSettingGroup;

    /**
     * Set only when the item has sub-items; may stay null otherwise.
     */
    private ISettingItemClickedListener mISettingItemClickedListener;

    /**
     *
     * @param pAppId The application ID.
     * @param pSettingNameResId The ID of menu text.
     * @param pSettingIcon The icon reference name of menu icon.
     * @param pSettingLayout The category type of this setting menu item.
     * @param pEnabled This is a setting item is enable or disable.
     * @param pWeight The internal sort key.
     * @param pISettingItemClickedListener．If application has sub item，need to use this.If application has no sub settings item，don't set.
     */
    public SettingInfo(int pAppId, int pSettingNameResId, String pSettingIcon, SettingLayout pSettingLayout, boolean pEnabled, int pWeight, SettingGroup pSettingGroup,
                       ISettingItemClickedListener pISettingItemClickedListener, Object... pSettingNameArguments) {

        // Order matters: the resource ID must be stored before setSettingName, which tests
        // mSettingNameResId to decide whether to resolve the text.
        setAppID(pAppId);
        setSettingNameResId(pSettingNameResId);
        // With resource ID 0 the name stays an empty string instead of being looked up.
        setSettingName(pSettingNameResId, pSettingNameArguments);
        setSettingIcon(pSettingIcon);
        setSettingLayout(pSettingLayout);
        // pWeight is stored as the internal sort key used by compareTo.
        mWeight = pWeight;
        setEnabled(pEnabled);
        setSettingGroup(pSettingGroup);
        setISettingItemClickedListener(pISettingItemClickedListener);
    }

    @Override
    public Integer getAppID() {
        return mAppID;
    }

    /**
     * Set the application ID of this ISettingInfo instance.
     * @param pAppId The application ID.
     */
    private void setAppID(Integer pAppId) {
        mAppID = pAppId;
    }

    @Override
    public String getSettingName() {
        return mSettingName;
    }

    /**
     * Set the menu text.
     * @param pSettingNameResId The ID of menu text.
     */
    private void setSettingName(int pSettingNameResId, Object... pSettingNameArg) {
        // The check uses the field rather than the parameter, so it depends on setSettingNameResId
        // having run first.
        if (mSettingNameResId != 0) {
            mSettingName = IgnitionApp.getStringByResId(pSettingNameResId,pSettingNameArg );
        }
    }

    /**
     * Set thr text resource ID of menu text.
     * @param pSettingNameResId
     */
    private void setSettingNameResId(int pSettingNameResId) {
        mSettingNameResId = pSettingNameResId;
    }

    @Override
    public int getSettingNameResId() {
        return mSettingNameResId;
    }

    @Override
    public String getSettingIcon() {
        return mSettingIcon;
    }

    /**
     * Set the icon reference name of menu icon.
     * @param pSettingIcon
     */
    private void setSettingIcon(String pSettingIcon) {
        mSettingIcon = pSettingIcon;
    }

    @Override
    public SettingLayout getSettingLayout() {
        return mSettingLayout;
    }

    /**
     * Set the category type of this setting menu item.
     * @param pSettingCategory
     */
    private void setSettingLayout(SettingLayout pSettingCategory) {
        mSettingLayout = pSettingCategory;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Set the switch of this menu item is enable or disable.
     * @param pEnabled
     */
    private void setEnabled(boolean pEnabled) {
        mEnabled = pEnabled;
    }

    @Override
    public boolean isAvailable() {
        return mAvailable;
    }

    /**
     * Set the switch of this menu item is available to be visible or not.
     * @param pAvailable
     */
    public void setAvailable(boolean pAvailable) {
        mAvailable = pAvailable;
    }

    @Override
    public int getWeight() {
        return mWeight;
    }

    @Override
    public SettingGroup getSettingGroup() {
        return mSettingGroup;
    }

    private void setSettingGroup(SettingGroup mSettingGroup) {
        this.mSettingGroup = mSettingGroup;
    }

    @Override
    public ISettingItemClickedListener getISettingItemClickedListener() {
        return mISettingItemClickedListener;
    }

    @Override
    public void setISettingItemClickedListener(ISettingItemClickedListener pISettingItemClickedListener) {
        mISettingItemClickedListener = pISettingItemClickedListener;
    }

    /**
     * Compare the menu item order.
     */
    @Override
    public int compareTo(ISettingInfo another) {

        if (mWeight > another.getWeight()) {
            return 1;
        } else if (mWeight == another.getWeight()) {
            return 0;
        } else {
            return -1;
        }
    }
}
