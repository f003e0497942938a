/*
 * Holds the preference file name and key that ConfigRetriever uses.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.configuration.model;

public class ConfigValues {
    public final static String SP_NAME = "mlf_config";

    public final static String valueX = "ValueX";
}
