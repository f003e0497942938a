package com.dorderix.navigator.contract;

import android.content.Context;

/**
 * <p>Interface that defines the contract for a Navigator Provider</p>
 */
public interface INavigatorProvider {

    /**
     * <p>Method to retrieve the preferred navigator.</p>
     *
     * @param appContext The application context.
     * @return Returns the preferred navigator to use for driving directions.
     */
    INavigator getPreferredNavigator(Context appContext);
}
