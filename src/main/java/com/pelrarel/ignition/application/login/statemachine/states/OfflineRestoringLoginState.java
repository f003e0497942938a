/*
 * Logic step that restores a driver's login while offline. process shows waiting feedback, marks
 * the LoginApplication as synchronizing and restores the session. It then looks up the driver by
 * id and seeds that driver's ELD event data check with the driver and its editors before
 * attempting the offline login. On success it stores credentials, may associate the vehicle and
 * set up the pre-trip, and clears synchronizing. It then chooses EldLogin or Success, starting
 * paper log mode first if OfflinePromptForPaperLogModeState recorded that choice. Other outcomes
 * return either the machine's generic failure or the connection-failure message.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IEldEventDataCheckManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.obc.contract.manager.IDriverCredentialManager;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldEventDataCheck;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.InvalidDriverException;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.ipcevent.PaperLogModeChangedEventData;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Restores the driver session when logging in while the network is unavailable:
 *  a. restore the driver session
 *  b. add the driver and editors to the ELD event data check
 *  c. perform the offline login and store the driver credentials
 *  d. associate the vehicle and set up the pre-trip if needed
 *  e. go to the ELD login state for an associated ELD vehicle, otherwise resume the
 *     vehicle application and finish the login
 */
public class OfflineRestoringLoginState extends LogicState<LoginStateMachine> {
    private static final String LOG_TAG = "OfflineRestoringLoginState";

    public OfflineRestoringLoginState(LoginStateMachine stateMachine, int id) {
        super(stateMachine, id, "Offline login restoring session");
    }

    @Override
    public TransitionData<?> process() {
        // Let UI background band display "waiting" while synchronizing occurs.
        IPubSub pubsub = Container.getInstance().resolve(IPubSub.class);
        // Posted before any work, so the waiting text is visible during restore and login.
        pubsub.post(new IntegratedWorkflowFeedback(IgnitionApp.getStringByResId(R.string.wait_message)));

        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        LoginApplication loginApp = cachedValues.getLoginApplication();

        loginApp.setSynchronizing(true);
        // The restore result is kept and combined only later, so the ELD data check below is still
        // prepared even when restore reports an invalid login.
        boolean isLoginValid = cachedValues.getLoginApplication().restore(cachedValues.isPrimaryDriver());

        Driver driver = cachedValues.getDriver();
        // Editors are read from the session cache under the cached driver's id;
        // cachedValues.getDriver() must be non-null.
        List<IUser> users = SessionCacheManager.getInstance().getEditors(driver.getId());
        Driver currentDriver = cachedValues.getLoginApplication().getDriverById(driver.getId());
        // A driver that cannot be found, or whose id is empty, skips login and ends in the
        // connection-failure result at the bottom.
        if (currentDriver != null && StringUtils.hasContent(currentDriver.getId())) {
            // Copies the primary-driver flag from the cached driver onto the instance returned by
            // the lookup.
            currentDriver.setIsPrimaryDriver(driver.isPrimaryDriver());

            IEldEventDataCheck eldEventDataCheck = Container.getInstance().resolve(IEldEventDataCheckManager.class).getEldEventDataCheck(currentDriver.getId());

            List<IUser> eldEventDriverList = new ArrayList<>();
            eldEventDriverList.add(currentDriver);
            eldEventDataCheck.setDriverSid(currentDriver.getSid());

            // Clearing first makes the user list exactly the current driver followed by its
            // editors, dropping users added earlier.
            eldEventDataCheck.clearUsers();
            eldEventDataCheck.addUsers(eldEventDriverList);
            eldEventDataCheck.addUsers(users);

            // Short-circuit: when restore was invalid, login() is never called and the result is
            // false.
            boolean isLoginSuccess = isLoginValid && login(currentDriver);

            if (isLoginSuccess) {
                IDriverCredentialManager driverCredentialMgr = Container.getInstance().resolve(IDriverCredentialManager.class);
                // Credentials are stored only after a successful offline login, together with the
                // device session's company id.
                driverCredentialMgr.set(currentDriver.getId(), currentDriver.getPassword(),
                        DeviceSession.getInstance().getCompanyId());
                boolean connectObcSuccess = cachedValues.getObcConnectionResult();
                LinkedObc linkedObcInfo = VehicleApplication.getLinkedObc();
                VehicleApplication vehicleApplication = VehicleApplication.getInstance();
                // The cached OBC connection result matters only here: it can start the AMGC
                // service only on devices that need a WiFi hotspot.
                boolean shouldStartAmgcService = connectObcSuccess && DeviceUtils.deviceRequiresWifiHotspot();
                boolean needAssociatedVehicle = linkedObcInfo.isAssociatedToDevice() || VehicleApplication.getInstance().isKeepSameVehicle(currentDriver.getId());
                boolean needAssociatedDriver = linkedObcInfo.hasLinkedObc() && !linkedObcInfo.isAssociatedToDriver();
                // Example: a primary driver with a linked OBC, not associated to the device or
                // driver, and no kept vehicle still associates when the connection succeeded on a
                // hotspot device. A co-driver never associates here.
                if (cachedValues.isPrimaryDriver() && linkedObcInfo.hasLinkedObc() && (needAssociatedVehicle
                        || shouldStartAmgcService || needAssociatedDriver)) {
                    Logger.get().i(LOG_TAG, "doOfflineLoginOperation(): calling associateVehicle()");
                    // Association passes 0 unchanged and is tagged with DriverLogin as its event
                    // source.
                    vehicleApplication.associateVehicle(
                            linkedObcInfo.getObcDeviceId(),
                            0,
                            IVehicleAssociationEventData.EventSourceType.DriverLogin);
                    // Pre-trip setup runs only when a DVIR application is registered; a null
                    // lookup is simply skipped.
                    DvirApplication dvirApplication = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
                    if (dvirApplication != null) {
                        Logger.get().i(LOG_TAG, "doOfflineLoginOperation(): calling setupPreTrip()");
                        dvirApplication.setupPreTrip();
                    }
                }
                // Cleared before the branch below, so both the EldLogin and Success exits leave
                // synchronizing false.
                cachedValues.getLoginApplication().setSynchronizing(false);

                // Read through the same LinkedObc instance that was obtained before any
                // association call above.
                boolean isObcAssociatedToDriver = linkedObcInfo.isAssociatedToDriver();
                boolean isEldDevice = linkedObcInfo.isEldVehicle();
                boolean goToAosPsp = isObcAssociatedToDriver && isEldDevice;
                // EldLogin needs all three: an OBC associated to the driver, an ELD vehicle and
                // the cached offline ELD prompt flag. Otherwise the vehicle application resumes
                // and the flow ends in Success.
                if (goToAosPsp && cachedValues.isOfflineEldLoginPromptRequired()) {
                    return new TransitionData<>(new LoginTransitionEvent.EldLogin());
                } else {
                    VehicleApplication.getInstance().resume();
                    // Enter paper log mode if the driver chose it during offline login.
                    if (cachedValues.isOfflinePaperLogModeRequired()) {
                        PaperLogMode paperLogMode;
                        paperLogMode = cachedValues.getLoginApplication().getDriverSession().getPaperLogMode();
                        // Starts paper log mode only when it is not already active, avoiding a
                        // second start event. The start is tagged
                        // ConnectFailedAtVehicleAssociated.
                        if (!paperLogMode.isInPaperLogMode()) {
                            paperLogMode.startPaperLogMode(cachedValues.getLoginApplication().getDriverId(),
                                    DTDateTime.now(),
                                    PaperLogModeChangedEventData.EventSourceType.ConnectFailedAtVehicleAssociated);
                        }
                    }
                    return new TransitionData<>(new LoginTransitionEvent.Success());
                }
            } else {
               // Reached when restore was invalid or the offline login returned false or threw
               // InvalidDriverException.
               return getStateMachine().getGenericFailure();
            }
        } else {
            // Reached only when the driver lookup fails or yields an empty id.
            return getStateMachine().getFailure(R.string.login_confirm_http_connection_failure);
        }
    }

    /**
     * Turns an InvalidDriverException into false after logging it with the driver, or "null"; any
     * other exception propagates out of process.
     */
    private boolean login(Driver driver) {
        try {
            return getStateMachine().getCachedValues().getLoginApplication().driverOfflineLogin(driver);
        } catch (InvalidDriverException idex) {
            Logger.get().e(LOG_TAG,
                    "login(): Exception, driver: " + (driver == null
                            ? "null" : driver.toString()), idex);
            return false;
        }
    }
}
