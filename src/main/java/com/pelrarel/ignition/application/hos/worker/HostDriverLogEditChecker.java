/*
 * Periodic task that runs every 10 seconds for one driver, fixed at construction, and moves host
 * edits of that driver's log toward the driver. When the log is already marked edited and a prompt
 * may be shown, it queues HostDriverLogEditAction on the current view model and publishes
 * HostLogEditsRetrieved. When the log is not marked edited but the session reports pending host
 * edits, it enqueues RetrieveHostEditedDriverLogEntriesJobIntentService to fetch them.
 * canShowPrompt gates both paths, and each run ends with one log line describing what was decided.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.content.Context;
import android.content.Intent;

import com.dorderix.busevents.contract.application.HostLogEditsRetrieved;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.ignition.session.DriverSession;

import java.util.Locale;

public class HostDriverLogEditChecker extends ITask {

    private static final String LOG_TAG = HostDriverLogEditChecker.class.getSimpleName();
    private static final long INTERVAL = 10000;

    private final Context mApplicationContext;
    private final IDriverLogManager mDriverLogManager;
    private final IPubSub mPubSub;
    /**
     * Fixed per instance, so the primary driver and the co-driver each need their own checker.
     */
    private final boolean mIsPrimaryDriver;

    public HostDriverLogEditChecker(boolean isPrimaryDriver) {
        IPortableIoC container = Container.getInstance();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mApplicationContext = container.resolve(Context.class);
        mPubSub = container.resolve(IPubSub.class);
        mIsPrimaryDriver = isPrimaryDriver;
        setInterval(INTERVAL);
    }

    @Override
    public void execute() {
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        DriverSession session = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        String logMessage = "execute() Driver: ";

        // May be null when no view model is current; both canShowPrompt and the prompt path check
        // for that.
        final BaseViewModel<IBaseContract.View> viewModel = Objects.uncheckedCast(AppViewHandler.getInstance().getCurrentViewModel());

        final boolean isELDVehicle = VehicleApplication.getLinkedObc().isEldVehicle();
        // State 8192 is what this code treats as a linked source, and the flag feeds both the
        // prompt message and the ELD scenario.
        final boolean isLinkedSource = VehicleApplication.getInstance().isInState(8192);

        // With no driver log the run does nothing except log the bare prefix.
        if (driverLog != null) {
            boolean show = canShowPrompt(driverLog, viewModel);
            if (driverLog.getLogEditedInfo().isEdited() && show) {
                logMessage = logMessage.concat(String.format(Locale.US," %1$s(%2$s) "
                        + "prompting the driver to confirm/reject host edits",
                    getDriverId(driverLog), (mIsPrimaryDriver)?"primary driver":"co-driver"));
                // The view model is consulted again here because canShowPrompt ignores it when
                // workflow integration is enabled; the event below is posted even when this check
                // fails and no prompt is queued.
                if (!IgnitionGlobals.isMilesAheadIntegrationEnabled() && viewModel != null && viewModel.canShowEditedPrompt(mIsPrimaryDriver)) {
                    viewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                        @Override
                        public void execute(IBaseContract.View view) {
                            // Runs later on the view, using the flag values captured on this tick.
                            HostDriverLogEditAction.handleIsEdited(mIsPrimaryDriver, isLinkedSource, isELDVehicle, view);
                        }
                    });
                }
                mPubSub.post(new HostLogEditsRetrieved(driverLog.getDriverId(), true));
            } else {
                boolean hostHasEditsForDriver = session.hasHostDriverLogEdits();
                logMessage = logMessage.concat(String.format(Locale.US," %1$s(%2$s)"
                        + " hostHasEdits(%3$b)"
                        + " canPromptDriver(%4$b)",
                    getDriverId(driverLog),
                    (mIsPrimaryDriver)?"primary driver":"co-driver",
                    hostHasEditsForDriver,
                    show));
                // Retrieval is requested only while a prompt could be shown and the session
                // reports host edits.
                if (show && hostHasEditsForDriver) {
                    logMessage = logMessage.concat(String.format(Locale.US," %1$s(%2$s) retrieving host edits...",
                        getDriverId(driverLog), (mIsPrimaryDriver)?"primary driver":"co-driver"));
                    Intent intent = new Intent();
                    intent.putExtra("IS_PRIMARY_DRIVER_KEY", mIsPrimaryDriver);
                    intent.putExtra("IS_ELD_SCENARIO", isEldScenario(isLinkedSource, isELDVehicle));
                    RetrieveHostEditedDriverLogEntriesJobIntentService.enqueueWork(mApplicationContext, intent);
                }
            }
        }
        Logger.get().z(LOG_TAG, logMessage);
    }

    /**
     * With workflow integration enabled, showing requires allowed edits access, that this
     * checker's driver is the active one, and that a primary driver's vehicle is not in motion; a
     * co-driver may be prompted while moving. Otherwise the current view model alone decides, and
     * a null view model means no prompt.
     */
    private boolean canShowPrompt(IDriverLog driverLog, BaseViewModel<IBaseContract.View> viewModel) {
        HOSApplication hosApplication = HOSApplication.getInstance();
        LoginApplication loginApplication = LoginApplication.getInstance();
        boolean show;

        // A missing HOSApplication counts as no access.
        final boolean accessAllowed = null != hosApplication && hosApplication.allowAccessToEdits(mIsPrimaryDriver, false);
        // these vehicle states mean the vehicle is in motion
        int vehicleState = VehicleApplication.getInstance().getState();
        boolean isPrimaryVehicleInMotion = vehicleState == 8720 || vehicleState == 8465;
        boolean isActiveDriver = (loginApplication.isPrimaryDriverActive() == mIsPrimaryDriver);

        // Used only in the diagnostic log line below, looked up through the log's driver ID.
        boolean driverUnitOfDistanceKm = loginApplication.getDriverSessionById(getDriverId(driverLog)).isDriversUnitOfDistanceKm();

        if (IgnitionGlobals.isWorkflowIntegrationEnabled()) {
            show = accessAllowed && (!mIsPrimaryDriver || !isPrimaryVehicleInMotion) && isActiveDriver;
        } else {
            show = viewModel != null && viewModel.canShowEditedPrompt(mIsPrimaryDriver);
        }
        Logger.get().z(LOG_TAG, String.format(Locale.US, "canShowPrompt(): Driver: %1$s(%2$s) show(%3$b) viewModel(%4$s) accessAllowed(%5$b) isInMotion(%6$b) isActiveDriver(%7$b) DriverUnitOfDistance(%8$s)",
                getDriverId(driverLog),
                (mIsPrimaryDriver)?"primary driver":"co-driver",
                show,
                getCurrentViewModelName(viewModel),
                accessAllowed,
                isPrimaryVehicleInMotion,
                isActiveDriver,
                driverUnitOfDistanceKm ? "km" : "mi"));
        return show;
    }

    /**
     * Yields the text "null" when either the view model or its view class is missing.
     */
    private String getCurrentViewModelName(BaseViewModel<IBaseContract.View> viewModel) {
        String viewName = "null";
        if (viewModel!=null) {
            Class viewClass = viewModel.getViewClass();
            if (viewClass!=null) {
                viewName = viewClass.getSimpleName();
            }
        }
        return viewName;
    }

    /**
     * Returns an empty string for a null log.
     */
    private String getDriverId(IDriverLog driverLog) {
        if(driverLog == null) {
            return "";
        }
        return driverLog.getDriverId();
    }
    /**
     * Chooses the ELD flag passed to the retrieval service. A non-linked source in mixed or AOBRD
     * host mode is never ELD; otherwise an ELD vehicle or ELD host mode makes it ELD. For example,
     * a non-linked source in AOBRD mode yields false even in an ELD vehicle. The HOS module comes
     * from getHosModule() without a driver ID, unlike in HostDriverLogEditAction.
     */
    private boolean isEldScenario(boolean isLinkedSource, boolean isELDVehicle) {
        HOSModule hosModule = Config.getInstance().getHosModule();
        if (!isLinkedSource) {
            if (hosModule.isMixedHostMode() || hosModule.isAobrdHostMode()) {
                return false;
            }
        }

        return isELDVehicle || hosModule.isEldHostMode();
    }
}
