package com.dorderix.navigator.contract;

import android.content.Context;

/**
 * Contract every navigation provider implements so that callers can choose and drive a navigator
 * without knowing which app it is.
 */
public interface INavigator {

    /***
     * <p>Method to indicate whether or not the navigator is installed on the device.</p>
     *
     * @param context The context to use such as the Activity or the Application.
     * @return Returns true if the application is installed on the device
     */
    boolean isInstalled(Context context);

    /**
     * <p>Method to launch the navigator application to navigate to a location.</p>
     *
     * @param context The context to use such as the Activity or the Application.
     * @param info    The NavigationInformation object that has the route information.
     * @return Returns the NavigatorResultCodes to indicate success or failure.
     */
    NavigatorResultCodes navigateToLocation(Context context, NavigationInformation info);

    /**
     * <p>Method to stop any currently running navigation.</p>
     *
     * @param context The context to use such as the Activity or the Application context.
     */
    void stopNavigation(Context context);

    /**
     * <p>Method to determine if the navigator supports driving directions.</p>
     *
     * @return Returns true if the navigator supports driving directions.
     */
    boolean supportsDrivingDirections();

    /**
     * <p>Method to determine if the navigator supports route information.</p>
     *
     * @return Returns true if the navigator supports route information and false otherwise.
     */
    boolean supportsRouteInformation();

    /**
     * <p>Method to determine if the navigator supports vehicle information.</p>
     *
     * @return Returns true if the navigator supports vehicle information and returns false otherwise.
     */
    boolean supportsVehicleInformation();

    /**
     * <p>Method to retrieve the name of the navigator.</p>
     *
     * @return Returns the name of the navigator.
     */
    String getName();
}
