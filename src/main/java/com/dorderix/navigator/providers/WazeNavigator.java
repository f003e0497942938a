package com.dorderix.navigator.providers;

import android.net.Uri;

import com.dorderix.navigator.contract.NavigatorAction;

import java.util.Locale;

public class WazeNavigator extends UriNavigator
{
    private static final String NAME = "com.roadnet.mobile.WazeNavigator";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public IUriBuilder getUriBuilder()
    {
        return new WazeUriBuilder();
    }

    class WazeUriBuilder extends UriBuilder
    {
        WazeUriBuilder()
        {
        }

        /**
         * Begins with "&" because it is appended after the ll parameter.
         */
        private static final String NAVIGATION_COMMAND = "&navigate=yes";
        private static final String SCHEME = "waze";
        private static final String LAT_LONG_ACTION = "ll";

        @Override
        public Uri build()
        {
            String baseUri = String.format(Locale.US, "%s://?%s=%f,%f",
                    SCHEME,
                    LAT_LONG_ACTION,
                    getLatitudeInDecimalDegrees(),
                    getLongitudeInDecimalDegrees());

            if (NavigatorAction.Navigate == getNavigationInformation().getAction())
            {
                baseUri = String.format(Locale.US, "%s%s", baseUri, NAVIGATION_COMMAND);
            }

            return Uri.parse(baseUri);
        }
    }
}
