package com.dorderix.driverlog.contract.ui;

import androidx.fragment.app.Fragment;

import com.dorderix.driverlog.contract.ui.util.ICreatableDriverLogDisplayEntry;

import java.util.List;

/**
 * Contract the events screens use to obtain add, update and remove fragments per entry type and
 * the list of entries a driver can create.
 */
public interface IEventsUi {

    Fragment getDriverLogEntryUpdateFragment(int driverLogEntryTypeId, boolean isShowProvider);

    Fragment getDriverLogEntryAddFragment(int driverLogEntryTypeId, boolean isShowProvider);

    Fragment getDriverLogEntryRemoveFragment(int driverLogEntryTypeId, boolean isShowProvider);

    List<ICreatableDriverLogDisplayEntry> getCreatableDriverLogDisplayEntries();
}
