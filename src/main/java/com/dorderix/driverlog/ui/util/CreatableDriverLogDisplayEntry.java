package com.dorderix.driverlog.ui.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.ui.util.ICreatableDriverLogDisplayEntry;
import com.dorderix.utility.contract.func.IFunction0;

/**
 * Holds a driver log entry creator and the display resource id of the entry.
 */

public class CreatableDriverLogDisplayEntry implements ICreatableDriverLogDisplayEntry
{
    /**
     * the function that when called it will return an instance of driver log entry to be manually
     * created by user from within the app
     */
    private IFunction0<IDriverLogEntry> mDriverLogEntryCreator;
    /**
     * Resource id to display as item name
     */
    private int mDisplayResId;

    /**
     * Parametrized form of instantiating this object
     *
     * @param driverLogEntryCreator the function that when called it will return an instance of driver log entry to be manually
     * created by user from within the app
     * @param displayResId Resource to display as item name
     */
    public CreatableDriverLogDisplayEntry(IFunction0<IDriverLogEntry> driverLogEntryCreator, int displayResId)
    {
        // Both values are stored as given; nothing is checked, so a null creator is only detected
        // when an entry is first requested.
        this.mDriverLogEntryCreator = driverLogEntryCreator;
        this.mDisplayResId = displayResId;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IDriverLogEntry createDriverLogEntry() {
        // Each call runs the creator again, so callers get a new entry per call rather than a
        // shared one; a null creator fails here, not at construction.
        return mDriverLogEntryCreator.call();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDisplayResId() {
        return mDisplayResId;
    }

}
