/*
 * Two layout kinds a settings entry can report, system or app.
 */
package com.dorderix.common.contract.application.setting;

public enum SettingLayout
{
    Layout_Sys,
    Layout_App,
}
