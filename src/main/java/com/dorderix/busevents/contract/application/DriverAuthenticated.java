package com.dorderix.busevents.contract.application;

/**
 * Flag to indicate whether or not the driver is authenticated.
 */
public class DriverAuthenticated
{
    /**
     * Carries only the flag; the event does not say which driver it refers to.
     */
    private final boolean mIsDriverAuthenticated;

    public DriverAuthenticated(boolean isDriverAuthenticated)
    {
        mIsDriverAuthenticated = isDriverAuthenticated;
    }

    public boolean isDriverAuthenticated() { return mIsDriverAuthenticated; }
}
