/*
 * Contract for checking whether performance monitoring is on and fetching its summary
 * asynchronously.
 */
package com.dorderix.xrsvehicledatareporting.contract;

import android.content.Context;

public interface IPerformanceMonitoring {
    boolean isEnabled(Context context);

    void retrieveSummary(Context context, final String url, final String mobileId, final String vehicleId, final String driverId, final IPerformanceMonitoringSummaryCallback callback);
}
