/*
 * Answers whether the UI may edit, reassign, remove, add or delete a driver log entry, mostly from
 * its event type, record status and duty status. Every method is a stateless check, and most take
 * only the entry as input. canReassign and canEditWithCurrentDutyStatus also read the active
 * driver from LoginApplication and fetch logs from the IDriverLogManager resolved through
 * Container on each call. canRemove also reads the HOS mode from Config.
 */
package com.dorderix.driverlog.util;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryModifyChecker;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;

/**
 * Encapsulates checks on whether or not a given entry can be modified depending on it's current state.
 */
public class DriverLogEntryModifyChecker implements IDriverLogEntryModifyChecker
{
    private final static String LOG_TAG = "DriverLogEntryModifyChecker";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEdit(IDriverLogEntry driverLogEntry)
    {
        // Only the three listed event types can return true; any other type falls through to
        // false.
        switch (driverLogEntry.getEventType())
        {
            // duty status event
            case 41:
                return true;

            case 106:
                return true;

            // shipper info event
            case 42:
                IShipperInfoDriverLogEntry shipperInfo = (IShipperInfoDriverLogEntry)driverLogEntry;
                // The cast relies on type 42 entries implementing IShipperInfoDriverLogEntry; a
                // shipping type of 2 blocks editing.
                return (shipperInfo.getShippingType() != 2);
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReassign(IDriverLogEntry driverLogEntry)
    {
        // Cheap checks on the entry come first, so the login state and logs are only looked up for
        // active (status 1) duty status entries.
        if (driverLogEntry.getEventType() != 41 || driverLogEntry.getRecordStatus() != 1)
        {
            return false;
        }

        IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry)driverLogEntry;
        // The duty status must be 2 and automatically changed; a manually entered one never
        // qualifies.
        if (dutyStatusEntry.getDutyStatus() != 2 || dutyStatusEntry.isAutoChanged() == false)
        {
            return false;
        }

        LoginApplication loginApp = LoginApplication.getInstance();
        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);

        boolean isPrimaryDriverActive = loginApp.isPrimaryDriverActive();
        // Both logs are picked by the same flag, so "log" is always the active driver's log and
        // "coDriverLog" the other one.
        IDriverLog log = driverLogManager.getDriverLog(isPrimaryDriverActive);
        IDriverLog coDriverLog = driverLogManager.getDriverLog(!isPrimaryDriverActive);
        if ((log == null) || (coDriverLog == null))
        {
            return false;
        }

        // Only entries owned by the active driver's log can move to the co-driver.
        boolean isReassignmentFromPrimaryToCoDriver = driverLogEntry.getDriverId().equals(log.getDriverId());
        Logger.get().w(LOG_TAG, "canReassign(): isReassignmentFromPrimaryToCoDriver=" + isReassignmentFromPrimaryToCoDriver);
        if (!isReassignmentFromPrimaryToCoDriver)
        {
            return false;
        }

        // 40 is the login/logout event type
        ILoginLogoutDriverLogEntry coDriverDriverLogEntry = (ILoginLogoutDriverLogEntry)coDriverLog.getLastDriverLogEntry(40, driverLogEntry.getTimestamp());
        Logger.get().w(LOG_TAG, "canReassign(): From primary to co-driver. coDriverDriverLogEntry is " + coDriverDriverLogEntry);

        // With no type 40 entry found from the entry's timestamp, or one whose action is 0, the
        // search widens to the window that ends at the active driver's next duty status change.
        if ((coDriverDriverLogEntry == null) || (coDriverDriverLogEntry.getAction() == 0))
        {
            // Cleared so that an action-0 entry cannot pass the final check when the widened
            // search finds nothing.
            coDriverDriverLogEntry = null;
            IDutyStatusDriverLogEntry primaryNextDutyStatusEntry = log.getNextDutyStatus(driverLogEntry.getTimestamp());
            if (primaryNextDutyStatusEntry != null)
            {
                // The window is inclusive at both ends, so a co-driver type 40 entry stamped
                // exactly at the next duty status change still counts.
                coDriverDriverLogEntry = (ILoginLogoutDriverLogEntry)coDriverLog.getLastDriverLogEntryBetweenTimesInclusive(40, driverLogEntry.getTimestamp(), primaryNextDutyStatusEntry.getTimestamp());
                if (coDriverDriverLogEntry != null)
                {
                    Logger.get().w(LOG_TAG, String.format("canReassign(): coDriverDriverLogEntry found between drive event: %1$S and terminating duty status change event: %2$S", coDriverDriverLogEntry.getDriverId(), DTUtils.toLocal(coDriverDriverLogEntry.getTimestamp())));
                }
            }
        }

        // Reassignment is allowed only when the co-driver event found belongs to the co-driver
        // whose log was searched.
        return (coDriverDriverLogEntry != null) && (coDriverDriverLogEntry.getDriverId().equals(coDriverLog.getDriverId()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRemove(IDriverLogEntry driverLogEntry)
    {
        int hosMode = Config.getInstance().getHosModule().getHostMode();

        // Removal needs HOS mode 2 or 3 as well as an active (status 1) duty status entry.
        if (driverLogEntry.getEventType() != 41 ||
                driverLogEntry.getRecordStatus() != 1 ||
                ((hosMode != 3) && (hosMode != 2)))
        {
            return false;
        }

        IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry)driverLogEntry;

        // All three must hold: duty status 2, a non-empty UVA pair GUID and record origin 4.
        return(dutyStatusEntry.getDutyStatus() == 2) &&
                StringUtils.hasContent(dutyStatusEntry.getUvaPairGuid()) &&
                (dutyStatusEntry.getRecordOrigin() == 4);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEditWithCurrentDutyStatus(IDriverLogEntry driverLogEntry)
    {
        LoginApplication loginApp = LoginApplication.getInstance();

        IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(loginApp.isPrimaryDriverActive());
        // Editing is refused only when the active log is now in yard move or personal conveyance
        // and the entry is the type 41 entry stamped at the last duty status change; for example,
        // a yard move in effect and a non-41 entry still gives true.
        return (!driverLog.checkLatestYardMoveStatus(DTDateTime.now()) &&
                !driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now())) ||
                !driverLogEntry.getTimestamp().equals(driverLog.getLastDutyStatusChangeDateTime()) ||
                driverLogEntry.getEventType() != 41;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean canAdd(int eventType)
    {
        // Type 106 can be edited but not added, and 45 can be added but is not editable here.
        return (eventType == 41) ||
                (eventType == 42) ||
                (eventType == 45);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean canDelete(IDriverLogEntry driverLogEntry)
    {
        // Deletion is refused for every entry; canRemove is the check that can allow removal.
        return false;
    }
}
