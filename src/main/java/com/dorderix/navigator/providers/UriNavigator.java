/*
 * Gives every URI-driven navigator the same launch logic. A subclass supplies a name, an
 * IUriBuilder and optionally a target component, and this class turns the built URI into an
 * ACTION_VIEW intent. isInstalled probes the package manager with a URI built for a fixed
 * coordinate, and navigateToLocation launches only after that probe succeeds. UriBuilder stores
 * the NavigationInformation given to build(information), converts the integer coordinate to
 * decimal degrees and derives a short stop label.
 */
package com.dorderix.navigator.providers;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorderix.navigator.contract.INavigator;
import com.dorderix.navigator.contract.NavigationInformation;
import com.dorderix.navigator.contract.NavigatorAction;
import com.dorderix.navigator.contract.NavigatorResultCodes;
import com.dorderix.navigator.contract.entities.Coordinate;
import com.dorderix.navigator.contract.entities.Destination;
import com.dorderix.navigator.contract.entities.ServiceLocation;

import java.util.List;

/**
 * Base class for all navigation interfaces that work by building URIs for the destination.
 *
 */
abstract class UriNavigator implements INavigator
{
    private static final int DEFAULT_LATITUDE = 39405610;
    private static final int DEFAULT_LONGITUDE = -76598792;
    /**
     * When this package has a launch intent, it takes over every launch from navigateToLocation in
     * place of the subclass's own URI.
     */
    private final String NAVGE_PACKAGE_ID = "com.telogis.nav6";

    @Override
    public boolean isInstalled(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        NavigationInformation info = new NavigationInformation();
        info.setCoordinate(new Coordinate(DEFAULT_LATITUDE, DEFAULT_LONGITUDE));
        info.setAction(NavigatorAction.Navigate);
        // Unless a subclass overrides it, getComponent returns null here, which leaves the intent
        // implicit so that any activity able to view the URI counts. The probe URI is never
        // started.
        List<ResolveInfo> result = packageManager.queryIntentActivities(getIntent(getUriBuilder().build(info)).setComponent(getComponent(context)), 0);
        return result.size() > 0;
    }

    @Override
    public NavigatorResultCodes navigateToLocation(Context context, NavigationInformation information)
    {
        NavigatorResultCodes resultCode = NavigatorResultCodes.FailureNotInstalled;
        // Installation is rechecked on every call; if the check fails, FailureNotInstalled is
        // returned without launching anything.
        if (isInstalled(context)) {
            try {
                // When it matches, that package is started with a navigate command and the
                // coordinate in radians, whatever the subclass; the second lookup fetches the same
                // intent to add the extras.
                if (context.getPackageManager().getLaunchIntentForPackage(NAVGE_PACKAGE_ID) != null) {

                    // get the Nav6 package activity from the package manager.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(NAVGE_PACKAGE_ID);
                    double latitudeInRadians = information.getCoordinate().getLatitudeRadians();
                    double longitudeInRadians = information.getCoordinate().getLongitudeRadians();
                  /*
                   * Send the navigate command with the coordinate in radians to Nav6.
                   */
                    intent.putExtra("command", "navigate");
                    intent.putExtra("latitude", latitudeInRadians);
                    intent.putExtra("longitude", longitudeInRadians);
                    context.startActivity(intent);
                    return NavigatorResultCodes.Success;
                }
                else {
                    //Since the start of navigation is handled by the launched intent, immediately returning success
                    context.startActivity(getIntent(information).setComponent(getComponent(context)));
                    resultCode = NavigatorResultCodes.Success;
                }
            }
            catch (ActivityNotFoundException ex)
            {
                //The navigator was not found - treat it as if the navigator isn't installed.
                resultCode = NavigatorResultCodes.FailureNotInstalled;
            }
        }
        return resultCode;
    }

    @Override
    public boolean supportsDrivingDirections()
    {
        return false;
    }

    @Override
    public boolean supportsVehicleInformation()
    {
        return false;
    }

    @Override
    public boolean supportsRouteInformation()
    {
        return false;
    }

    @Override
    public void stopNavigation(Context context)
    {
        //NOOP
    }

    @Override
    public abstract String getName();

    /**
     * Null means no explicit component, so the intent resolves by its URI alone.
     */
    protected ComponentName getComponent(Context context) {
        return null;
    }

    private Intent getIntent(NavigationInformation information) {
        return getIntent(getUriBuilder().build(information));
    }
    
    /**
     * Protected so CoPilotNavigator can build its probe intent from a URI. FLAG_ACTIVITY_NEW_TASK
     * allows starting from a context that is not an Activity.
     */
    protected Intent getIntent(Uri uri) {
    	return new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public abstract IUriBuilder getUriBuilder();

    interface IUriBuilder
    {
        Uri build(NavigationInformation information);
    }

    abstract class UriBuilder implements IUriBuilder
    {
        @Override
        public Uri build(NavigationInformation information)
        {
            // The information is stored first because the no-argument build() reads it through
            // getNavigationInformation.
            setNavigationInformation(information);
            //It is expected that the build does not modify the object state so there it doesn't cause any side effects.
            return build();
        }

        public void setNavigationInformation(NavigationInformation information)
        {
            // Rejects a missing coordinate, since every builder reads it. A null information fails
            // here with NullPointerException.
            if(information.getCoordinate() == null)
            {
                throw new IllegalArgumentException("coordinate cannot be null");
            }
            mInformation = information;
        }

        protected String formatParam(String key, String value)
        {
            // Only the value is percent-encoded and keys go in as given, e.g. "STOP/42" gives
            // name=STOP%2F42.
            return String.format("%s=%s", key, Uri.encode(value));
        }

        public abstract Uri build();

        protected double getLatitudeInDecimalDegrees()
        {
            // Stored coordinates are integer millionths of a degree, so 39405610 becomes 39.40561.
            return getNavigationInformation().getCoordinate().getLatitude() / 1000000.0D;
        }

        protected double getLongitudeInDecimalDegrees()
        {
            return getNavigationInformation().getCoordinate().getLongitude() / 1000000.0D;
        }

        protected long getLatitudeInMillionthsOfDegrees()
        {
            return getNavigationInformation().getCoordinate().getLatitude();
        }

        protected long getLongitudeInMillionthsOfDegrees()
        {
            return getNavigationInformation().getCoordinate().getLongitude();
        }

        protected String getLabel()
        {
        	Destination destination = getNavigationInformation().getDestination();
        	// Without a destination there is no label
        	if (destination == null)
        		return "";
        	else
        		return getShortName(destination.getLocation()).toString();
        }
        
        public CharSequence getShortName(ServiceLocation stop) {

            //  Build the display name to show the Id and the type, not just the ID
            if (isValidLocationForDisplay(stop)) {
            	// Example: type "DEPOT" and id "7" give "DEPOT/7"; with an empty id the result is
            	// "DEPOT/".
            	String displayName = stop.getType() + "/" + stop.getId();
            	return displayName;
            }
            return "";
        }

        public boolean isValidLocationForDisplay(ServiceLocation stop) {

            // A location is rejected only when both id and type are empty; a single empty field
            // still yields a label.
            if ((stop.getId().length() == 0) && (stop.getType().length() == 0)) {
                return false;
            }

            return true;
        }
        protected NavigationInformation getNavigationInformation()
        {
            return mInformation;
        }

        private NavigationInformation mInformation;
    }
}
