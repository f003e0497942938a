/*
 * Requested action carried by NavigationInformation to a navigator.
 */
package com.dorderix.navigator.contract;

public enum NavigatorAction {
    View,
    Navigate
}
