/*
 * Reacts to broadcasts from a navigation app that report arrival at a destination or a cancelled
 * trip. It logs where and when the trip ended, then brings this app's launch activity back to the
 * front. Any other action, a null action or an intent without extras is only logged and otherwise
 * ignored.
 */
package com.dorderix.navigator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.navigator.contract.entities.Coordinate;

public class NavigatorBroadcastReceiver extends BroadcastReceiver {

    private static final String DORDERIX_ARRIVED_AT_DESTINATION_DATA = "com.dorderix.otnav.BroadcastArrivedAtDestination";
    private static final String DORDERIX_TRIP_CANCELLED_DATA = "com.dorderix.otnav.BroadcastTripCancelled";

    private static final String COORDINATE_LATITUDE_PARAM_NAME = "Latitude";
    private static final String COORDINATE_LONGITUDE_PARAM_NAME = "Longitude";
    private static final String DORDERIX_NAV_TIMESTAMP_PARAM_NAME = "Timestamp";
    private static final String LOG_TAG = NavigatorBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action string alone tells the two events apart; the intent's data and categories are
        // never read.
        String dataRcvd = intent.getAction();
        ILog logger = Logger.get();
        logger.d(LOG_TAG, "Received data " + (dataRcvd == null ? "NULL" : dataRcvd));

        if (dataRcvd != null) {
            if (dataRcvd.equals(DORDERIX_ARRIVED_AT_DESTINATION_DATA) || dataRcvd.equals(DORDERIX_TRIP_CANCELLED_DATA)) {
                Bundle extraInfo = intent.getExtras();
                if (extraInfo != null) {
                    // Extras are read as ints, which Coordinate stores as millionths of a degree;
                    // a missing key yields 0, and a 0,0 coordinate reports hasValue() false.
                    Coordinate coordinate = new Coordinate(extraInfo.getInt(COORDINATE_LATITUDE_PARAM_NAME, 0),
                            extraInfo.getInt(COORDINATE_LONGITUDE_PARAM_NAME, 0));
                    // Null when the sender omits it; the string concatenation below then logs
                    // "null".
                    String timeStamp = extraInfo.getString(DORDERIX_NAV_TIMESTAMP_PARAM_NAME);

                    if (dataRcvd.equals(DORDERIX_ARRIVED_AT_DESTINATION_DATA)) {
                        Logger.get().d(LOG_TAG, "Navigation arrived at coordinate " + coordinate.toString() + " at " + timeStamp);
                    } else {
                        Logger.get().d(LOG_TAG, "Navigation cancelled at coordinate " + coordinate.toString() + " at " + timeStamp);
                    }

                    Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (startIntent != null) {
                        // NEW_TASK is required because a receiver's context is not an Activity;
                        // REORDER_TO_FRONT brings an existing instance of the launch activity
                        // forward instead of stacking a new one.
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        Logger.get().d(LOG_TAG, "Starting XRS Mobile....");
                        context.startActivity(startIntent);
                    } else {
                        Logger.get().d(LOG_TAG, "Failed to start XRS Mobile: startIntent is null");
                    }
                }
            }
        }
    }

}
