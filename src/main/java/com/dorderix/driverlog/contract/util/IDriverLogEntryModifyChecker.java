/*
 * Declares yes/no checks on whether a given log entry may be edited, deleted, removed or
 * reassigned, and whether an entry type code may be added.
 */
package com.dorderix.driverlog.contract.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;

public interface IDriverLogEntryModifyChecker
{
    boolean canEdit(IDriverLogEntry logentry);

    boolean canEditWithCurrentDutyStatus(IDriverLogEntry logentry);

    boolean canAdd(int logtype);

    boolean canDelete(IDriverLogEntry logentry);

    boolean canRemove(IDriverLogEntry logentry);

    boolean canReassign(IDriverLogEntry logentry);
}
