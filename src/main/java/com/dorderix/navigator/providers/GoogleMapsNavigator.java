/*
 * Opens Google Maps through an http maps.google.com URL that either centres on the stop or asks
 * for driving directions to it. GoogleMapsUriBuilder builds that URL from the coordinate in
 * NavigationInformation.
 */
package com.dorderix.navigator.providers;

import android.net.Uri;
import android.text.TextUtils;

import com.dorderix.navigator.contract.NavigatorAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Connects to Google Maps.
 */
public class GoogleMapsNavigator extends UriNavigator
{
    private static final String NAME = "com.roadnet.mobile.GoogleNavigator";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public IUriBuilder getUriBuilder()
    {
        return new GoogleMapsUriBuilder();
    }

    class GoogleMapsUriBuilder extends UriBuilder
    {
        GoogleMapsUriBuilder()
        {
        }

        private static final String SCHEME = "http";

        @Override
        public Uri build()
        {
            Uri completeUri = null;
            String baseUri = String.format(Locale.US, "%s://maps.google.com/", SCHEME);
            List<String> queryParameters = new ArrayList<String>();
            // Uses six decimal places in US format, so 39405610 millionths becomes "39.405610".
            // formatParam later encodes the comma as %2C.
            String viewPoint = String.format(Locale.US, "%f,%f", getLatitudeInDecimalDegrees(), getLongitudeInDecimalDegrees());
            // View gives maps?center=…&q=…&zoom=19, and Navigate gives
            // maps?daddr=…&directionsmode=driving. Any other action leaves the list empty and
            // returns the bare host URL.
            if (NavigatorAction.View == getNavigationInformation().getAction())
            {
                queryParameters.add(formatParam("center", viewPoint));
                queryParameters.add(formatParam("q", viewPoint));
                queryParameters.add(formatParam("zoom", String.valueOf(19)));
            }
            else if (NavigatorAction.Navigate == getNavigationInformation().getAction())
            {
                queryParameters.add(formatParam("daddr", viewPoint));
                queryParameters.add(formatParam("directionsmode", "driving"));
            }

            String queryString = TextUtils.join("&", queryParameters);
            if (queryParameters.size() > 0)
            {
                // The "maps" path segment is added only when there are parameters.
                completeUri = Uri.parse(baseUri + "maps" + "?" + queryString);
            }
            else {
                completeUri = Uri.parse(baseUri);
            }
            return completeUri;
        }
    }
}
