package com.dorderix.common.contract.application.setting;

/**
 * Read with its trailing notes: settings appear in one flat list grouped by this value.
 */
public enum SettingGroup
{
    Group_Sys,														// in a grouped flat list
    Group_App,														//   by group value
}
