/*
 * Runs an HOS calculation over the driver's log for the current time and marks each violation
 * entry that the result lists for deletion as an edited, deleted entry. The edited entry is added
 * back to the log, and updateMobileEditedDriverLogEntries is called once at the end.
 */
package com.pelrarel.ignition.application.hos.util;

import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.contract.IHos;
import com.dorderix.utility.datetime.DTDateTime;

public class HOSViolationUtils {

    /** Mark the violations reported for deletion by the HOS calculation as deleted in the driver log
     */
    public static void updateHosViolations(IHos hosDataAL, IDriverLog driverLog) {
        // The calculation runs once, with the current time and 0 as its last argument. Listed
        // entries that do not implement IDriverLogEntryEdit are left untouched.
        for (IViolationDriverLogEntry item : hosDataAL.hosCalculateForLogPeriod(DTDateTime.now(), driverLog, 0).getViolationsToDelete()){
            // remove violation from Drivers Log
            if (item instanceof IDriverLogEntryEdit) {
                ((IDriverLogEntryEdit)item).setRecordStatus(3);
                ((IDriverLogEntryEdit)item).setEditedTime(DTDateTime.now());
                ((IDriverLogEntryEdit)item).setEditAction(2);
                ((IDriverLogEntryEdit)item).setEditedBySid(driverLog.getDriverSid());
                // The entry is handed back to the log only after all four edit fields are set, so
                // the log receives the complete edit.
                driverLog.addDriverLogEntry(item, 4);
            }
        }

        // Runs even when no entry was edited.
        driverLog.updateMobileEditedDriverLogEntries();
    }
}
