/*
 * Contract for the UI layer: it hands out add, update and remove fragments chosen by event type
 * and by whether the driver is primary, and lists entries a user may create.
 */
package com.dorderix.driverlog.contract.ui;

import androidx.fragment.app.Fragment;

import com.dorderix.driverlog.contract.ui.util.ICreatableDriverLogDisplayEntry;

import java.util.List;

public interface IEventsUi {

    Fragment getDriverLogEntryUpdateFragment(int eventType, boolean isPrimaryDriver);

    Fragment getDriverLogEntryAddFragment(int eventType, boolean isPrimaryDriver);

    Fragment getDriverLogEntryRemoveFragment(int eventType, boolean isPrimaryDriver);

    /**
     * Each item gives a display string resource id and can build the real log entry when picked.
     */
    List<ICreatableDriverLogDisplayEntry> getCreatableDriverLogDisplayEntries();
}
