/*
 * Picks the navigator to use by trying five providers in a fixed priority order and keeping the
 * first whose isInstalled returns true.
 */
package com.dorderix.navigator;

import android.content.Context;

import com.dorderix.navigator.contract.INavigator;
import com.dorderix.navigator.contract.INavigatorProvider;
import com.dorderix.navigator.contract.NoNavigator;
import com.dorderix.navigator.providers.CoPilotNavigator;
import com.dorderix.navigator.providers.GoogleMapsNavigator;
import com.dorderix.navigator.providers.OmniNavigator;
import com.dorderix.navigator.providers.SygicNavigator;
import com.dorderix.navigator.providers.WazeNavigator;

/**
 * <p>Class to hold logic to determine the preferred Navigator provider</p>
 */
public class NavigatorProvider implements INavigatorProvider {

    @Override
    public INavigator getPreferredNavigator(Context context) {
        INavigator preferred = new OmniNavigator();
        // Each fallback is created and checked only when every earlier one is missing, so this
        // nesting order is the preference order.
        if (!preferred.isInstalled(context)) {
            preferred =  new CoPilotNavigator();
            if (!preferred.isInstalled(context)) {
                preferred =  new SygicNavigator();
                if (!preferred.isInstalled(context)) {
                    preferred =  new WazeNavigator();
                    if (!preferred.isInstalled(context)) {
                        preferred =  new GoogleMapsNavigator();
                        if (!preferred.isInstalled(context)) {
                            preferred = null;
                        }
                    }
                }
            }
        }
        // Replacing null with NoNavigator means callers always get an object and can check
        // isInstalled or the result codes instead of testing for null.
        if (preferred == null) {
            preferred = new NoNavigator();
        }
        return preferred;
    }

}
