package com.dorderix.driverlog.contract.ui.modify;

/**
 * This interface is used to represent a string resource Id for insertion
 * into a list view
 */
public interface IDisplayable {

    /**
     * Returns an Android string resource id, so callers resolve it through resources rather than
     * showing the int itself.
     */
    int getDisplayResId();
}
