package com.dorderix.driverlog.contract.ui.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.ui.modify.IDisplayable;

/**
 * Interface for a driver log display entry that provides the ability to be converted
 * into the real entry.
 */
public interface ICreatableDriverLogDisplayEntry extends IDisplayable {
    /**
     * Builds a new log entry from this display item; the display resource id comes from the
     * inherited getDisplayResId.
     */
    IDriverLogEntry createDriverLogEntry();
}
