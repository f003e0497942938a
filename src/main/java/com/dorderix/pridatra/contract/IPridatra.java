package com.dorderix.pridatra.contract;

import android.content.Context;

/**
 * Pridatra interface for an Insight implementation.
 */
public interface IPridatra
{
    /**
     * Start the Pridatra support.
     *
     * @param context    Android application context
     * @param config     Pridatra configuration values
     * @param properties Parameters provided to the Pridatra implementation
     */
    void start(Context context, PridatraConfiguration config, PridatraParameters properties);

    /**
     * Stop the Pridatra support.
     *
     * @param context Android application context.
     */
    void stop(Context context);

    /**
     * Shows the Pridatra dashboard.
     *
     * @param context Android application context
     */
    void showDashboard(Context context);
}
