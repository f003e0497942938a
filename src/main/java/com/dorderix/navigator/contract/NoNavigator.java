/*
 * Null-object INavigator that NavigatorProvider returns when no supported navigator is installed.
 * It reports itself as not installed and supports no feature. navigateToLocation always fails with
 * FailureNotInstalled.
 */
package com.dorderix.navigator.contract;

import android.content.Context;

public class NoNavigator implements INavigator {

    private static final String NAME = "com.roadnet.mobile.NoNavigator";

    @Override
    public boolean isInstalled(Context context) {
        return false;
    }

    @Override
    public NavigatorResultCodes navigateToLocation(Context context, NavigationInformation info) {
        return NavigatorResultCodes.FailureNotInstalled;
    }

    /**
     * No navigation can be running through this object, so there is nothing to stop.
     */
    @Override
    public void stopNavigation(Context context) {
    }

    @Override
    public boolean supportsDrivingDirections() {
        return false;
    }

    @Override
    public boolean supportsRouteInformation() {
        return false;
    }

    @Override
    public boolean supportsVehicleInformation() {
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
