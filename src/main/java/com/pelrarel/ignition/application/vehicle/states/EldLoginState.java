/*
 * Finite-state-machine state for an ELD login session. On entry it writes a login entry (code 1)
 * for the primary driver log and the co-driver log unless that log's latest login/logout event
 * before now is already a login for the linked OBC serial number. It then shows a notification or
 * only updates the foreground status, and always posts EldLoginStateChanged. On exit it ends
 * active personal conveyance or yard move for the primary driver and writes logout entries (code
 * 2) chosen from the LoginApplication flags. Exit then shows the logged-out notification and posts
 * the logout event. The restoring flag suppresses entry work but not the entry event.
 */
package com.pelrarel.ignition.application.vehicle.states;

import com.dorderix.busevents.contract.application.EldLoginStateChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.VehicleNotificationHelper;

public class EldLoginState extends State
{
    private static final String LOG_TAG = EldLoginState.class.getSimpleName();

    /**
     * Defaults to false, and this class never resets it, so it stays set until the caller clears
     * it.
     */
    private boolean mIsRestoring;

    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;
    private final IPubSub mPubSub;

    public EldLoginState(int stateId)
    {
        super(stateId, EldLoginState.class.getSimpleName());

        // The collaborators are resolved once, so they must already be registered in the container
        // when the state is constructed.
        IPortableIoC ioc = Container.getInstance();
        mDriverLogManager = ioc.resolve(IDriverLogManager.class);
        mDriverLogUtils = ioc.resolve(IDriverLogUtils.class);
        mPubSub = ioc.resolve(IPubSub.class);
    }

    public void setIsRestoring(boolean isRestoring)
    {
        mIsRestoring = isRestoring;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        DTDateTime now = DTDateTime.now();
        // Read before the restoring check, because the published event needs the serial number
        // even when restoring; getLinkedObc must return an OBC whenever this state is entered.
        long serialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();

        if (!mIsRestoring)
        {
            boolean isAnyNotificationCreated = false;
            IDriverLog primaryDriverLog = mDriverLogManager.getDriverLog();
            IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

            // Check if primary user is different than the last ELD login. An ELD login should be
            // generated if there is none in the log.
            if (primaryDriverLog != null)
            {
                IEldLoginLogoutDriverLogEntry lastPrimaryLogin = primaryDriverLog.getEldLoginLogoutEventBeforeCertainTime(now);
                // Example: a latest event that is a login on serial 1234, with 1234 linked, skips
                // the entry; a logout, a login on serial 5678 or no event at all creates a new
                // login.
                boolean primaryAlreadyEldLoggedIn = lastPrimaryLogin != null
                        && lastPrimaryLogin.isEldLogin()
                        && lastPrimaryLogin.getSerialNumber() == serialNumber;

                if (!primaryAlreadyEldLoggedIn)
                {
                    Logger.get().d(LOG_TAG, "onEnter(): creating ELD login for primary driver: " + primaryDriverLog.getDriverId());
                    // The boolean returned by the utility decides whether a notification is shown
                    // below.
                    isAnyNotificationCreated = mDriverLogUtils.createEldLoginLogoutDriverLogEntry(primaryDriverLog,
                            now,
                            1,
                            "");
                }
                else
                {
                    Logger.get().d(LOG_TAG, "onEnter(): primary driver already ELD logged in, skipping: " + primaryDriverLog.getDriverId());
                }
            }

            // Check if co-driver is different than the last ELD login. An ELD login should be
            // generated if there is none in the log.
            if (coDriverLog != null)
            {
                IEldLoginLogoutDriverLogEntry lastCoDriverLogin = coDriverLog.getEldLoginLogoutEventBeforeCertainTime(now);
                boolean codriverAlreadyEldLoggedIn = lastCoDriverLogin != null
                        && lastCoDriverLogin.isEldLogin()
                        && lastCoDriverLogin.getSerialNumber() == serialNumber;

                if (!codriverAlreadyEldLoggedIn)
                {
                    Logger.get().d(LOG_TAG, "onEnter(): creating ELD login for co-driver: " + coDriverLog.getDriverId());
                    // The |= keeps a true from the primary driver, so an entry created for either
                    // driver triggers the notification.
                    isAnyNotificationCreated |= mDriverLogUtils.createEldLoginLogoutDriverLogEntry(coDriverLog,
                            now,
                            1,
                            "");
                }
                else
                {
                    Logger.get().d(LOG_TAG, "onEnter(): co-driver already ELD logged in, skipping: " + coDriverLog.getDriverId());
                }
            }

            // False when both drivers were skipped, both logs are null or every creation returned
            // false; in those cases only the foreground status is refreshed.
            if (isAnyNotificationCreated)
            {
                VehicleNotificationHelper.showEldLoggedInNotification();
            }
            else
            {
                Logger.get().d(LOG_TAG, "onEnter(): no new ELD login created, updating foreground status silently");

                // just update the foreground status but not necessarily show a notification.
                VehicleNotificationHelper.updateEldLoggedInForegroundStatus();
            }
        }

        // Publish the ELD login state
        mPubSub.post(new EldLoginStateChanged(1, now, serialNumber));
    }

    @Override
    public void onExit()
    {
        IDriverLog primaryDriverLog = mDriverLogManager.getDriverLog();
        IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
        LoginApplication loginApplication = LoginApplication.getInstance();
        boolean isCoDriverDoingLogOut = loginApplication.isCoDriverDoingLogOut();
        boolean isLoggingOut = loginApplication.isLoggingOut();
        boolean isActiveDriverSessionChanged = loginApplication.isActiveDriverSessionChanged();

        DTDateTime logoutTime = loginApplication.getLogoutTimestamp();
        // This one time is used for the personal conveyance and yard move checks, both logout
        // entries and the published event; for example, a 10:00:00 logout is recorded at 09:59:59.
        if (logoutTime != null)
        {
            // Use one second before the logout timestamp
            logoutTime = logoutTime.getDateOffsetBySeconds(-1L);
        }
        else
        {
            // With no recorded logout timestamp, the current time is used without the one-second
            // shift.
            logoutTime = DTDateTime.now();
        }

        // Personal conveyance takes precedence, so yard move is checked only when no personal
        // conveyance is active; neither is stopped during an integrated logout.
        if (!LoginApplication.getInstance().isIntegratedLogoutInProgress() && primaryDriverLog != null)
        {
            if (primaryDriverLog.checkLatestPersonalConveyanceStatus(logoutTime))
            {
                PersonalConveyanceHandler.getInstance().stopPersonalConveyance(primaryDriverLog);
            }
            else if (primaryDriverLog.checkLatestYardMoveStatus(logoutTime))
            {
                YardMoveHandler.getInstance().stopYardMove(primaryDriverLog);
            }
        }

        if (primaryDriverLog != null)
        {
            // The primary driver logs out unless the co-driver is the one logging out
            if (!isCoDriverDoingLogOut)
            {
                Logger.get().d(LOG_TAG, "onExit(): creating ELD logout for primary driver: " + primaryDriverLog.getDriverId());
                // Example: when only the co-driver is logging out, the primary driver keeps an
                // open ELD login and receives no entry here.
                mDriverLogUtils.createEldLoginLogoutDriverLogEntry(primaryDriverLog,
                        logoutTime,
                        2,
                        "");
            }
            else
            {
                Logger.get().d(LOG_TAG, "onExit(): skipping ELD logout for primary driver (driver switch): " + primaryDriverLog.getDriverId());
            }
        }

        if (coDriverLog != null)
        {
            // The co-driver logs out only if the primary driver is not logging out and the session did not change
            if (!isLoggingOut && !isActiveDriverSessionChanged)
            {
                Logger.get().d(LOG_TAG, "onExit(): creating ELD logout for co-driver: " + coDriverLog.getDriverId());
                // Both drivers get logout entries only when no one flag is set; a primary logout
                // or a session change leaves only the primary entry, and a co-driver logout alone
                // leaves only the co-driver entry.
                mDriverLogUtils.createEldLoginLogoutDriverLogEntry(coDriverLog,
                        logoutTime,
                        2,
                        "");
            }
            else
            {
                Logger.get().d(LOG_TAG, "onExit(): skipping ELD logout for co-driver"
                        + (isLoggingOut ? " (primary driver logging out)" : " (driver session changed)")
                        + ": " + coDriverLog.getDriverId());
            }
        }

        // Shown on every exit, even when no logout entry was written; entry, by contrast, checks
        // whether anything was created.
        VehicleNotificationHelper.showEldLoggedOutNotification();

        // Publish the ELD logout state
        mPubSub.post( new EldLoginStateChanged( 2, logoutTime));

        // The base exit runs last, after the logout entries and the event.
        super.onExit();
    }
}
