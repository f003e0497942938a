package com.pelrarel.ignition.common;

/**
 * This class is the container class for the OTNav-related static variables and methods.
 */
public class OTNav
{
    /**
     * Package name used to identify or launch the navigation app.
     */
    private static final String OTNAV_PACKAGE = "com.dorderix.otnav";

    public static String getPackageName()
    {
        return OTNAV_PACKAGE;
    }
}
