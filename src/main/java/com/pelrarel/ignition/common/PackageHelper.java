package com.pelrarel.ignition.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.List;

/**
 * Utility and Helper Class to simplify the interface to other applications
 */
public class PackageHelper
{
    /**
     * Retrieve the name of this application's package
     * @param context - the application context
     * @return the name of this package
     */
    public static String getThisPackageName(Context context)
    {
        return context.getApplicationInfo().packageName;
    }

    /**
     * Returns the active package, taken from the first entry of ActivityManager#getRunningAppProcesses().
     *
     * @param context - the application context
     * @return the active package, or the empty string if the ActivityManager or its process list
     *         is unavailable
     */
    public static String getActivePackage(Context context)
    {
        String activePackage = "";

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if(processes != null)
        {
            // The first process is taken as the active package
            ActivityManager.RunningAppProcessInfo processInfo = processes.get(0);
            activePackage = processInfo.processName;
        }
        return activePackage;
    }

    /**
     * Switches control to another specified package
     * @param pkgName - the name of the package to switch to
     * @param context - the context
     * @return true if successful, false otherwise
     */
    public static boolean switchToPackage(String pkgName, Context context)
    {
        boolean result;
        Intent pkgIntent;

        pkgIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (pkgIntent != null)
        {
            // We found the activity now start the activity
            context.startActivity(pkgIntent);
            result = true;
        }
        else
        {
            // The failure is reported to the user with a Toast as well as through the return
            // value.
            Toast.makeText(context, String.format("Unable to switch to %1$s", pkgName), Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * Starts an activity with specified name
     * @param actName - the name of the activity
     * @param context - the context
     * @return always true
     */
    public static boolean startActivity(String actName, Context context)
    {
        boolean result;

        // actName is used as the intent action; startActivity throws if no activity handles it, so
        // the method either returns true or throws.
        Intent foreIntent = new Intent(actName);
        context.startActivity(foreIntent);
        result = true;
        return result;
    }

    /**
     * Checks to see if specified package is available for launch
     * @param packageName - the name of the intended package
     * @param context - the context
     * @return true if package is available, false if otherwise
     */
    public static boolean isPackageAvailableForLaunch(String packageName, Context context)
    {
        boolean result = true;

        // An installed package without a launcher activity also counts as unavailable; see
        // isApplicationInstalled for a plain install check.
        if (context.getPackageManager().getLaunchIntentForPackage(packageName) == null)
        {
            result = false;
        }
        return result;
    }

    /**
     * Determines if an application is installed
     * @param context - the context
     * @param uri - the package name
     * @return true if application installed, false if otherwise
     */
    public static boolean isApplicationInstalled(Context context, String uri)
    {
        PackageManager pm = context.getPackageManager();
        boolean installed;

        try
        {
            pm.getApplicationInfo(uri, 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }
}
