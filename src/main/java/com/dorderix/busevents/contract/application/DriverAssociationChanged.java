package com.dorderix.busevents.contract.application;

/**
 * Flag to indicate whether a Driver and Driver App are currently associated (logged in) or not.
 */
public class DriverAssociationChanged
{
    /**
     * True while the driver and the Driver App are associated; false after they are disassociated.
     */
    private final boolean mIsAssociated;

    public DriverAssociationChanged(boolean isAssociated)
    {
        mIsAssociated = isAssociated;
    }

    public boolean isAssociated() { return mIsAssociated; }
}
