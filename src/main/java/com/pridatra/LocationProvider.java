/*
 * Abstract base for location sources: subclasses implement start and stop, close simply calls
 * stop, and the one LocationListener passed to setListener is kept in a protected field that
 * subclasses can reach.
 */
package com.pridatra;

import com.pridatra.internal.Log;
import com.pridatra.model.Location;

public abstract class LocationProvider {
    protected LocationListener listener;

    public abstract void start();
    public abstract void stop();

    public void close() {
        stop();
    }

    public void ConfigureLocationService(double d, double t, double a, double interval) {
        Log.debug("LOC", "Configuring: d = " + d + ", t = " + t);

    }


    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    public interface LocationListener {
        void onLocationChange(Location location);
    }
}
