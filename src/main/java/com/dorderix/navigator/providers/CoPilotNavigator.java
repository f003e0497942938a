/*
 * Launches the CoPilot truck navigation app by pointing a VIEW intent at a copilotlive.com http
 * URL that carries the stop as query parameters. CoPilotUriBuilder turns a NavigationInformation
 * into that URL. getComponent pins the intent to one CoPilot activity, and the base class calls it
 * both when checking installation and when launching. The chosen component is looked up once and
 * kept in a static field that every instance shares.
 */
package com.dorderix.navigator.providers;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.dorderix.navigator.contract.NavigationInformation;
import com.dorderix.navigator.contract.NavigatorAction;
import com.dorderix.navigator.contract.entities.Coordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This navigator interfaces with the CoPilot Truck Navigation app by ALK.
 */
public class CoPilotNavigator extends UriNavigator
{
    /**
     * Fixed coordinate in millionths of a degree. It is used only to build the probe URI for the
     * package query in getComponent, and that URI is never launched.
     */
    private static final int DEFAULT_LATITUDE = 39405610;
    private static final int DEFAULT_LONGITUDE = -76598792;
    
    private static final String NAME = "com.roadnet.mobile.CoPilotNavigator";
    private static final String SCHEME = "http";
    private static final String DEFAULT_COPILOT_PACKAGE_NAME = "com.alk.copilot.market.uscanada.truck";
    /**
     * Fallback component used when no installed activity with "copilot" in its package name
     * answers the probe, so getComponent never returns null.
     */
    private static final String DEFAULT_COPILOT_CLASS_NAME = "com.alk.copilot.Copilot";

	/**
	 * Static lock, so all instances share one lookup of mComponent.
	 */
	private static final Object mComponentSyncObject = new Object();
	private static ComponentName mComponent;

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public IUriBuilder getUriBuilder()
    {
        return new CoPilotUriBuilder();
    }

	@Override
    protected ComponentName getComponent(Context context) {
		
		synchronized (mComponentSyncObject) {
			if (mComponent == null) {
                List<ComponentName> components = new ArrayList<ComponentName>();
				PackageManager manager = context.getPackageManager();
		        NavigationInformation information = new NavigationInformation();
		        information.setCoordinate(new Coordinate(DEFAULT_LATITUDE, DEFAULT_LONGITUDE));
		        information.setAction(NavigatorAction.Navigate);
		        // The probe intent has no component set, so every activity able to view the
		        // CoPilot URL is returned; the loop below narrows them to CoPilot packages.
		        List<ResolveInfo> result = manager.queryIntentActivities(this.getIntent(getUriBuilder().build(information)), 0);
                for (ResolveInfo info : result) {
                    if (info.activityInfo != null) {
                        ActivityInfo activityInfo = info.activityInfo;
                        String packageName = activityInfo.packageName;
                        // Case-insensitive substring test, so a package such as
                        // "com.alk.copilot.market.uscanada.truck" passes.
                        if (packageName != null && packageName.toLowerCase(Locale.US).contains("copilot")) {
                            if (activityInfo.name != null) {
                                components.add(new ComponentName(packageName, activityInfo.name));
                            }
                        }
                    }
                }
                // The first match in PackageManager order wins. The result is cached, including
                // the default, so an app installed later is not picked up while the static field
                // lives.
                if (components.size() >= 1) {
                    mComponent = components.get(0);
                }
                else {
                    mComponent = new ComponentName(DEFAULT_COPILOT_PACKAGE_NAME, DEFAULT_COPILOT_CLASS_NAME);
                }
			}
		}
		
		return mComponent;
    }

    class CoPilotUriBuilder extends UriBuilder
    {
        CoPilotUriBuilder()
        {
        }

        private static final String QUERY_LATITUDE = "lat";
        private static final String QUERY_LONGTITUDE = "long";
        private static final String QUERY_TYPE = "type";
        private static final String QUERY_ACTION = "action";
        private static final String QUERY_NAME = "name";
        private static final String STOP_DESTINATION_TYPES = "LOCATION";
        private static final String STOP_DESTINATION_VIEW_ACTION = "VIEW";
        private static final String STOP_DESTINATION_GOTO_ACTION = "GOTO";

        @Override
        public Uri build()
        {
            String scheme = String.format("%s://www.copilotlive.com/copilot/android", SCHEME);
            List<String> queryParameters = new ArrayList<String>();
            queryParameters.add(formatParam(QUERY_TYPE, STOP_DESTINATION_TYPES));
            if (NavigatorAction.View == getNavigationInformation().getAction())
            {
                queryParameters.add(formatParam(QUERY_ACTION, STOP_DESTINATION_VIEW_ACTION));
            }
            else if (NavigatorAction.Navigate == getNavigationInformation().getAction())
            {
                queryParameters.add(formatParam(QUERY_ACTION, STOP_DESTINATION_GOTO_ACTION));
            }
            // The name parameter is left out when getLabel returns an empty string.
            if(!TextUtils.isEmpty(getLabel()))
            {
                queryParameters.add(formatParam(QUERY_NAME, getLabel()));
            }
            // Coordinates are sent as raw integer millionths of a degree, not as decimal degrees
            // like the other builders.
            queryParameters.add(formatParam(QUERY_LATITUDE, String.format(Locale.getDefault(), "%d", getLatitudeInMillionthsOfDegrees())));
            queryParameters.add(formatParam(QUERY_LONGTITUDE, String.format(Locale.getDefault(), "%d", getLongitudeInMillionthsOfDegrees())));

            Uri completeUri = null;
            if (queryParameters.size() > 0)
            {
                String queryString = TextUtils.join("&", queryParameters);
                completeUri = Uri.parse(scheme + "?" + queryString);
            }
            else
            {
                completeUri = Uri.parse(scheme);
            }
            return completeUri;
        }
    }
}
