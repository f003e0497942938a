/*
 * Listens for the manifest-changed and route-loaded broadcasts and records the active route number
 * as today's shipping info. onReceive first checks the integration setting, unpacks the nested
 * manifest bundle with parse, and tests the result with isActiveRoute. It then adds a route-number
 * Shipping entry to the shared ShippingList for the driver and, when a co-driver log exists, for
 * the co-driver, and saves the list once.
 */
package com.pelrarel.ignition.application.hos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.model.RoadnetManifestState;
import com.pelrarel.ignition.common.module.Config;

public class RoadnetManifestStateReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = RoadnetManifestStateReceiver.class.getSimpleName();
    /**
     * Action and extra names are matched and looked up as exact strings, so they must equal what
     * the sending app broadcasts.
     */
    public static final String ACTION_MANIFEST_CHANGED = "com.roadnet.mobile.amx.ManifestStateChanged";
    public static final String ACTION_ROUTE_LOADED = "com.roadnet.mobile.amx.RouteLoaded";
    private static final String EXTRA_REGION_ID = "com.roadnet.mobile.amx.RegionID";
    private static final String EXTRA_ROUTE_STATE = "com.roadnet.mobile.amx.RouteState";
    private static final String EXTRA_MANIFEST_STATE = "com.roadnet.mobile.amx.ManifestState";
    private static final String EXTRA_ROUTE_ID = "com.roadnet.mobile.amx.RouteID";
    private static final String EXTRA_ROUTE_DATE = "com.roadnet.mobile.amx.RouteDate";

    @Override
    public void onReceive (Context context, Intent intent)
    {
        // Checked before the action, so nothing is parsed or recorded while the integration is
        // switched off.
        if (!Config.getInstance().getSettingModule().isEnableRoadnetApp())
        {
            Logger.get().d(LOG_TAG, "Ignoring manifest changed state because Roadnet integration is disabled.");
            return;
        }

        if (ACTION_MANIFEST_CHANGED.equals(intent.getAction()) || ACTION_ROUTE_LOADED.equals(intent.getAction()))
        {
            Logger.get().d(LOG_TAG, "Received manifest changed action");
            // The state arrives as a Bundle nested under a single extra; a missing bundle takes
            // parse's default branch instead of being passed on as null.
            Bundle b = intent.getBundleExtra(EXTRA_MANIFEST_STATE);
            RoadnetManifestState manifestState = parse(b);
            Logger.get().d(LOG_TAG, "Current manifest state " + manifestState.getRouteState().toString());
            if (isActiveRoute(manifestState))
            {
                // 2 is the route number shipping type
                if (!ShippingList.getInstance().doesShippingInfoExistForToday(2, manifestState.getRouteID(), true))
                {
                    Logger.get().d(LOG_TAG, "Adding shipping info for driver for route " + manifestState.getRouteID());
                    // Built with ADD, so the opt check below holds. The true/false flag on
                    // doesShippingInfoExistForToday and add separates the driver entry from the
                    // co-driver entry, as the log messages show.
                    Shipping s = Shipping.buildRouteNumber(Shipping.OPT.ADD, manifestState.getRouteID());
                    ShippingList shippingList = ShippingList.getInstance();
                    if (s.getOpt() == Shipping.OPT.ADD.mV)
                    {
                        // Each list gets its own clone, so the driver and co-driver entries are
                        // separate objects that still share the same client id, UUID and time.
                        shippingList.add(s.clone(), true);

                        // Add codriver shipping info
                        if (Container.getInstance().resolve(IDriverLogManager.class).getCoDriverLog() != null
                                && !ShippingList.getInstance().doesShippingInfoExistForToday(2, manifestState.getRouteID(), false))
                        {
                            Logger.get().d(LOG_TAG, "Adding shipping info for codriver for route " + manifestState.getRouteID());
                            shippingList.add(s.clone(), false);
                        }
                    }
                    // Saved once after both adds. This block is only reached when the driver had
                    // no route-number entry for this route today, so this receiver never adds a
                    // co-driver entry on its own.
                    shippingList.save();
                }
            }
        }
    }


    /**
     * Parse the Roadnet extra intent bundle and return its manifest state
     *
     * @return parsed manifest state or default if no bundle was given
     */
    public static RoadnetManifestState parse(Bundle bundle)
    {
        RoadnetManifestState state;

        if (bundle != null)
        {
            // Starts as Unknown, so a missing state string and an unrecognized one both end as
            // Unknown; valueOf matches the exact, case-sensitive enum constant name.
            RoadnetManifestState.RouteState rs = RoadnetManifestState.RouteState.Unknown;
            try
            {
                rs = RoadnetManifestState.RouteState.valueOf(bundle.getString(EXTRA_ROUTE_STATE,
                    RoadnetManifestState.RouteState.Unknown.toString()));
            }
            catch (IllegalArgumentException ex)
            {
                // An unrecognized route state stays Unknown
            }
            String routeId = bundle.getString(EXTRA_ROUTE_ID, "");
            String region = bundle.getString(EXTRA_REGION_ID, "");
            // -1 marks a missing date and selects the current time; any other value, including 0,
            // is passed to DTDateTime as given. Missing route and region ids become empty strings.
            long time = bundle.getLong(EXTRA_ROUTE_DATE, -1L);
            DTDateTime dt = DTDateTime.now();
            if (time != -1L)
            {
                dt = new DTDateTime(time);
            }

            state = new RoadnetManifestState(rs, region, routeId, dt);
        }
        else
        {
            state = RoadnetManifestState.createDefault();
        }

        return state;
    }


    public static boolean isActiveRoute(RoadnetManifestState state)
    {
        // A route is active when it is loaded or in progress and has a non-empty route id, and a
        // null state is never active. For example, RouteLoaded with route id "" is not active, so
        // no shipping info is added.
        return state != null && (state.getRouteState() == RoadnetManifestState.RouteState.RouteLoaded
                || state.isRouteInProgress()) && !TextUtils.isEmpty(state.getRouteID());
    }
}
