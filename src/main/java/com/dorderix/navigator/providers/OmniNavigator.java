/*
 * Launches the Omni navigation app through a custom-scheme URI. The URI carries the stop
 * coordinate, an optional route key and device stop id, vehicle weight, height and length, the
 * stop address and an auto-route flag. OmniUriBuilder reads all of these from the
 * NavigationInformation stored by the base builder. The navigator also reports support for vehicle
 * and route information, overriding the base class's false.
 */
package com.dorderix.navigator.providers;

import android.net.Uri;
import android.text.TextUtils;

import com.dorderix.navigator.contract.NavigationInformation;
import com.dorderix.navigator.contract.entities.Address;
import com.dorderix.navigator.contract.entities.Destination;
import com.dorderix.navigator.contract.entities.IPrimaryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides support to the Omni navigation application.
 *
 */
public class OmniNavigator extends UriNavigator
{
    private static final String NAME = "com.xrs.mobile.OmniNavigator";

    private static final String KEY_AutoRoute = "autoRoute";
    private static final String KEY_AutoRoute_Default = "true";
    private static final String KEY_LaunchedBy = "launchedBy";
    private static final String KEY_DeviceStopId = "deviceStopId";
    private static final String KEY_RouteEntityKey = "routeEntityKey";
    private static final String KEY_Weight = "weight";
    private static final String KEY_Height = "height";
    private static final String KEY_Length = "length";
    private static final String KEY_AddressLine1 = "addressLine1";
    private static final String KEY_AddressRegion1 = "addressRegion1";
    private static final String KEY_AddressRegion3 = "addressRegion3";
    private static final String KEY_AddressCountry = "addressCountry";
    private static final String KEY_AddressPostalCode = "addressPostalCode";
    private static final String KEY_AppName = "xrsmobile";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public IUriBuilder getUriBuilder()
    {
        return new OmniUriBuilder();
    }

    /**
     * Both this and the route-information override return true, telling callers that this
     * navigator passes vehicle dimensions and the route key.
     */
    @Override
    public boolean supportsVehicleInformation()
    {
        return true;
    }

    @Override
    public boolean supportsRouteInformation()
    {
        return true;
    }

    class OmniUriBuilder extends UriBuilder
    {
        OmniUriBuilder()
        {
        }

        private static final String SCHEME = "navigation.dorderix.mobile";
        private static final String LAT_LONG_ACTION = "geo";

        @Override
        public Uri build()
        {
            String baseUri = String.format(Locale.US, "%s://?", SCHEME);

            List<String> parameters = new ArrayList<String>();
            NavigationInformation navigationInfo = getNavigationInformation();

            // A bare token with no "=value", always the first parameter.
            parameters.add(LAT_LONG_ACTION);
            // String.valueOf prints the shortest double form, e.g. 39.40561, rather than the fixed
            // six decimals that Google, Sygic and Waze use.
            parameters.add(formatParam("lat", String.valueOf(getLatitudeInDecimalDegrees())));
            parameters.add(formatParam("long", String.valueOf(getLongitudeInDecimalDegrees())));
            parameters.add(formatParam("load", "view"));

            IPrimaryKey routeKey = navigationInfo.getRouteKey();
            if(routeKey != null)
            {
                parameters.add(formatParam(KEY_RouteEntityKey, Long.toString(routeKey.getValue())));
            }

            // -1 marks a missing destination, so a destination whose stop id is -1 is omitted the
            // same way.
            long deviceStopId = (navigationInfo.getDestination() != null) ? navigationInfo.getDestination().getInternalStopId() : -1;
            if(deviceStopId != -1)
            {
                parameters.add(formatParam(KEY_DeviceStopId, Long.toString(deviceStopId)));
            }

            // Always sent, even when unset, in Double.toString form such as 0.0 or 12.5.
            parameters.add(formatParam(KEY_Weight, Double.toString(navigationInfo.getTotalWeight())));
            parameters.add(formatParam(KEY_Height, Double.toString(navigationInfo.getMaxHeight())));
            parameters.add(formatParam(KEY_Length, Double.toString(navigationInfo.getTotalLength())));
            parameters.add(formatParam(KEY_LaunchedBy, KEY_AppName));

            Destination destination = navigationInfo.getDestination();
            // Each link of the chain is checked because any of destination, location or address
            // may be null. When all three exist, the five address fields are added together.
            if(destination != null && destination.getLocation() != null && destination.getLocation().getAddress() != null)
            {
                Address address = destination.getLocation().getAddress();
                parameters.add(formatParam(KEY_AddressLine1, address.getLine1()));
                parameters.add(formatParam(KEY_AddressRegion1, address.getRegion1()));
                parameters.add(formatParam(KEY_AddressRegion3, address.getRegion3()));
                parameters.add(formatParam(KEY_AddressCountry, address.getCountry()));
                parameters.add(formatParam(KEY_AddressPostalCode, address.getPostalCode()));
            }

            // Auto-routing is always requested and is always the last parameter.
            parameters.add(formatParam(KEY_AutoRoute, KEY_AutoRoute_Default));

            String completeUri = baseUri + TextUtils.join("&", parameters);
            return Uri.parse(completeUri);
        }
    }
}
