/*
 * Describes one settings entry: its group and layout, name or name resource, icon, owning app id
 * and weight. It also holds a replaceable click listener and availability and enabled flags, and
 * it is comparable to other entries.
 */
package com.dorderix.common.contract.application.setting;

/**
 * Shared interface for a setting info.
 */
public interface ISettingInfo extends Comparable<ISettingInfo>
{
	SettingGroup				getSettingGroup();
	SettingLayout				getSettingLayout();

	String 						getSettingName();
	int 						getSettingNameResId();
	String 						getSettingIcon();
	Integer 					getAppID();
	int 						getWeight();

	void						setISettingItemClickedListener(ISettingItemClickedListener listener);
	ISettingItemClickedListener getISettingItemClickedListener();

	boolean						isAvailable();
	boolean						isEnabled();
}
