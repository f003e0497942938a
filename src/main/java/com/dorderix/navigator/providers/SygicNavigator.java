package com.dorderix.navigator.providers;

import android.net.Uri;
import android.text.TextUtils;

import com.dorderix.navigator.contract.NavigatorAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides support to the Sygic GPS navigation application.
 * android.intent.action.VIEW com.sygic.aura://coordinate|longitude|latitude|show
 * android.intent.action.VIEW com.sygic.aura://coordinate|longitude|latitude|drive
 */
public class SygicNavigator extends UriNavigator
{
    private static final String NAME = "com.roadnet.mobile.SygicNavigator";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public IUriBuilder getUriBuilder()
    {
        return new SygicUriBuilder();
    }

    class SygicUriBuilder extends UriBuilder
    {
        SygicUriBuilder()
        {
        }

        private static final String SCHEME = "com.sygic.aura";

        @Override
        public Uri build()
        {
            Uri completeUri = null;
            String baseUri = String.format(Locale.US, "%s://", SCHEME);
            List<String> queryParameters = new ArrayList<String>();
            // Longitude comes before latitude in this format.
            queryParameters.add("coordinate");
            // Locale.US makes the decimal separator a dot, with six decimals.
            queryParameters.add(String.format(Locale.US, "%f", getLongitudeInDecimalDegrees()));
            queryParameters.add(String.format(Locale.US, "%f", getLatitudeInDecimalDegrees()));
            // View appends show and Navigate appends drive; any other action leaves only the
            // coordinate.
            if (NavigatorAction.View == getNavigationInformation().getAction())
            {
                queryParameters.add("show");
            }
            else if (NavigatorAction.Navigate == getNavigationInformation().getAction())
            {
                queryParameters.add("drive");
            }

            String queryString = TextUtils.join("|", queryParameters);
            if (queryParameters.size() > 0)
            {
                completeUri = Uri.parse(baseUri + queryString);
            }
            else
            {
                completeUri = Uri.parse(baseUri);
            }

            return completeUri;
        }
    }
}
