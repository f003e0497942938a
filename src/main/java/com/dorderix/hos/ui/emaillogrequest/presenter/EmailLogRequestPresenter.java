/*
 * Presenter for the email log request screen, with two jobs: emailing the driver log over HTTP,
 * and building and transferring the Canadian ELD data file. send() runs on a private background
 * thread. It collects the comment, address, linked vehicle, position and recent log entries, sends
 * them, queues a success or failure message to the view, and flushes pending network data on
 * success. The Canadian transfer runs in steps: generateFile() starts a worker that reports back
 * through processFeedback(), which merges engine events, builds the file, starts its transfer and
 * closes the screen. mFileComment and mDestinationEmail carry the view's values across that
 * asynchronous gap. Every view update goes through mViewManager.withViewQueued rather than calling
 * mView directly.
 */
package com.dorderix.hos.ui.emaillogrequest.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.emaillogrequest.IEmailLogRequestContract;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.worker.EnginePowerOnOffEventsFromVehicleWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.request.DriverLogEmailRequest;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.response.DriverLogEmailRequestData;
import com.pelrarel.ignition.http.response.DriverLogEmailResponse;
import com.pelrarel.ignition.http.response.EnginePowerOnOffEventsFromVehicleResponse;
import com.pelrarel.ignition.service.task.NetTask;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.DriverSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class EmailLogRequestPresenter extends BasePresenter<IEmailLogRequestContract.View> implements IEmailLogRequestContract.Presenter, IFeedbackSink
{

    private static final String
            LOG_TAG =
            EmailLogRequestPresenter.class.getSimpleName();

    /**
     * Started in the constructor; send() posts its whole request here so the HTTP call and
     * database query run off the calling thread.
     */
    private final BackgroundHandler mBackgroundHandler;

    /**
     * When true, the Canadian transfer builds no file and runs the diagnostic monitor's manual
     * transfer test instead.
     */
    private final boolean mIsManualTest;

    private final Context mApplicationContext;

    /**
     * Chooses the driver session, driver log and HOS results used by every method.
     */
    private boolean mIsPrimaryDriver;

    /**
     * Set in sendCanadaDataTransfer() and read later in continueFileGeneration(), after the engine
     * event worker has replied.
     */
    private String mFileComment;

    private String mDestinationEmail;

    private final String mDriverId;

    private final IHos mHos;

    private final HOSModule mHosModule;

    /**
     * Null until continueFileGeneration() runs; transferMessageComplete() hands it to
     * startFileTransfer() in the non-test path.
     */
    private EldDataFileInfo mEldDataFileInfo;

    @Override
    public void onViewAttached(IBaseView view)
    {
        super.onViewAttached(view);
    }

    @Override
    public void onViewDetached()
    {
        super.onViewDetached();
    }

    @Override
    public void onDestroyed()
    {
    }

    /**
     * The driver id is resolved once here, so the presenter stays bound to the driver who was
     * selected at construction, and the HOS module config is looked up for that id.
     */
    public EmailLogRequestPresenter(Context appContext, boolean isPrimaryDriver, boolean isManualTest)
    {
        // Keeps the application context rather than the one passed in, so string lookups on the
        // background thread do not hold on to a short-lived context such as an Activity.
        mApplicationContext = appContext.getApplicationContext();
        mIsPrimaryDriver = isPrimaryDriver;
        mIsManualTest = isManualTest;

        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        // The handler must be started before send() posts to it.
        mBackgroundHandler.start();

        mHos = Container.getInstance().resolve(IHos.class);
        mDriverId = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver)
                .getDriverId();
        mHosModule = Config.getInstance().getHosModule(mDriverId);
    }

    @Override
    public void send()
    {
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // build the request...
                DeviceSession deviceSession = DeviceSession.getInstance();

                DriverLogEmailRequestData req = new DriverLogEmailRequestData();
                // The linked vehicle id is used twice: as the relay serial number in the payload
                // and as an argument to the request itself.
                long connectedVU = VehicleApplication.getLinkedVehicleSid();
                req.setComment(mView.getEmailCommentText());
                req.setRecipientAddress(mView.getEmailAddressText());
                req.setRelaySerialNumber(connectedVU);
                AvlData avlData = IgnitionGlobals.getValidatedAvl();
                // Position falls back to 0,0 when no validated AVL fix is available.
                float latitude = 0.0f;
                float longitude = 0.0f;

                if (avlData != null)
                {
                    latitude = avlData.getLatitude();
                    longitude = avlData.getLongitude();
                }

                req.setLatitude(latitude);
                req.setLongitude(longitude);

                // Window in minutes, negated below; for example, 1440 selects entries from 24
                // hours before now up to now for this driver.
                int timeWindowForPastEventsForEmailLogRequest = mHosModule.getTimeWindowForPastEventsForEmailLogRequest();
                // driver log entry types included with the request
                req.setEvents(Container.getInstance().resolve(IDriverLogDatabaseManager.class).getDriverLogEntriesByType(new Integer[]{
                        43,
                        41,
                        44,
                        49,
                        45,
                        46,
                        42,
                        62,
                        71,
                        48,
                        47
                },
                        DTDateTime.now().getDateOffsetByMinutes(-timeWindowForPastEventsForEmailLogRequest),
                        DTDateTime.now(),
                        mDriverId));

                // A fresh random UUID identifies each request.
                HttpRequest httpRequest = new DriverLogEmailRequest(UUID.randomUUID().toString(), deviceSession.getCompanyId(), deviceSession.getDeviceId(),
                        mDriverId, connectedVU, req);
                DriverLogEmailResponse httpResp = new DriverLogEmailResponse();

                // The boolean result is only logged; the success shown to the user comes from the
                // response object.
                boolean ret = httpRequest.send(httpResp);

                Logger.get().d(LOG_TAG, String.format("Email Driver Log Request sent to host (http), ret=%1$b:\n%2$s", ret, httpRequest.toString()));

                final boolean success = httpResp.isSuccess();
                final String title = mApplicationContext.getString(R.string.email_title);
                final String message = mApplicationContext.getString(
                        success ? R.string.email_message_success_label : R.string.email_message_failure_label);

                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The third argument tells the view which case this is: 0 here, and 1 to 3
                        // in checkEldConnectivityForCanadaDataTransfer().
                        mView.showEmailMessage(title, message, 0);
                    }
                });

                // flush pending data to the host after a successful request
                if (success)
                {
                    sendPendingEvents();
                    Logger.get().d(LOG_TAG, "events sent");
                }
            }
        });
    }

    @Override
    public void sendCanadaDataTransfer()
    {
        // The comment is trimmed but the address is not; both are stored because file generation
        // finishes asynchronously in processFeedback().
        mFileComment = mView.getEmailCommentText().trim();
        mDestinationEmail = mView.getEmailAddressText();

        // In a manual test no file is built here. The test runs from transferMessageComplete()
        // instead, called directly.
        if (!mIsManualTest)
        {
            // The normal path ends later in processFeedback(), once the worker started by
            // generateFile() replies.
            generateFile();
        }
        else
        {
            transferMessageComplete();
        }
    }

    @Override
    public void checkEldConnectivityForCanadaDataTransfer()
    {
        // verify ELD connected and associated
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();

        // Both conditions are needed for success; otherwise the error text depends on whether
        // login/logout events exist in the reporting window.
        if (linkedObc.isConnected() && linkedObc.isAssociatedToDriver())
        {
            // all good
            final String title = mApplicationContext.getString(R.string.can_data_transfer_title);
            final String message = mApplicationContext.getString(R.string.email_message_success_label);

            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    // Case 1: the ELD is connected and associated.
                    mView.showEmailMessage(title, message, 1);
                }
            });
        }
        else
        {
            // pick the error message depending on whether ELD login/logout events exist
            if (hasEldLoginLogoutEventsForReportingPeriod())
            {
                final String title = mApplicationContext.getString(R.string.can_data_transfer_title);
                final String message = mApplicationContext.getString(R.string.data_transfer_canada_eld_not_associated_or_disconnected);

                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Case 2: the link is missing, but login/logout events exist.
                        mView.showEmailMessage(title, message, 2);
                    }
                });

                Logger.get().w(LOG_TAG, "checkEldConnectivityForCanadaDataTransfer(): ELD/AOBRD vehicle not associated or connection lost");
            }
            else
            {
                final String title = mApplicationContext.getString(R.string.can_data_transfer_title);
                final String
                        message =
                        mApplicationContext.getString(R.string.data_transfer_canada_no_eld_login_logout_events);

                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Case 3: there is no link and no login/logout events.
                        mView.showEmailMessage(title, message, 3);
                    }
                });

                Logger.get().w(LOG_TAG, "checkEldConnectivityForCanadaDataTransfer(): no ELD connection, nor ELDLoginLogout events");
            }
        }
    }

    @Override
    public void cancel()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                // Closes the screen as cancelled, without sending anything.
                mView.finishDisplay(Activity.RESULT_CANCELED);
            }
        });
    }

    @Override
    public void messageDismissed()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                // Closes the screen as OK once the user dismisses the result message.
                mView.finishDisplay(Activity.RESULT_OK);
            }
        });
    }

    /**
     * Returns false when the driver log or the last HOS results are missing, so a driver with no
     * computed results counts as having no events.
     */
    @Override
    public boolean hasEldLoginLogoutEventsForReportingPeriod()
    {
        IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);

        if (driverLog == null)
        {
            return false;
        }

        DriverSession session = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);

        HOSRulesResults results = session.getLastHOSResults();

        if (results == null)
        {
            return false;
        }

        // The window starts logDisplayDays days back, with day boundaries placed at the driver's
        // active start of day.
        int activeStartOfDay = session.getActiveStartOfDay();
        int logDisplayDays = results.getHosRules().getLogDisplayDays();

        DTDateTime currentTime = DTDateTime.now();

        // get events based on the reporting window and possible reporting start of day time
        DTDateTime startOfFirstReportingDay = DTUtils.getDayStartInUtc(currentTime, -logDisplayDays, activeStartOfDay);
        // True when at least one entry of type 64 lies between the start of the first reporting
        // day and now.
        return !driverLog.getDriverLogEntriesBetweenTimes(64, startOfFirstReportingDay, currentTime).isEmpty();
    }

    /**
     * Called only after a successful send(). It asks the dispatch thread to send pending data,
     * forces driver message handling, then requests immediate processing.
     */
    private void sendPendingEvents()
    {
        NetDispatchThread netDispatchThread = NetDispatchThread.getInstance();
        netDispatchThread.sendPendingDataASAP();
        NetTask.forceHandleDriverMessageAsap();      // handle any new driver messages
        netDispatchThread.requestProcessingNow();
    }

    /**
     * In the non-test path, mEldDataFileInfo must already be built by continueFileGeneration().
     * Either way, the screen then closes with RESULT_OK.
     */
    private void transferMessageComplete()
    {
        if (mIsManualTest)
        {
            DiagnosticMalfunctionMonitorThread.getInstance().performManualCanadianDataFileTransferTest();
        }
        else
        {
            mHos.startFileTransfer(mEldDataFileInfo, true);
        }

        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.finishDisplay(Activity.RESULT_OK);
            }
        });
    }

    /**
     * Passes this presenter as the feedback sink, so the worker's result arrives in
     * processFeedback(), which carries on with the file.
     */
    private void generateFile()
    {
        // fetch engine power on/off events first; file generation continues in processFeedback()
        IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
        new EnginePowerOnOffEventsFromVehicleWorker(this, driverLog, driverLog.getVehiclesUsedList()).execute();
    }

    /**
     * Builds the file for the CAN_ERODS jurisdiction from the stored comment and address and the
     * module's ETS destination type, and keeps the result for transferMessageComplete().
     */
    private void continueFileGeneration()
    {
        int etsDestinationTypeValue = mHosModule.getEtsDestinationTypeValue();

        mEldDataFileInfo = mHos.createEldDataFile(mIsPrimaryDriver, mFileComment, etsDestinationTypeValue, 1, 2, IHos.JurisdictionType.CAN_ERODS, mDestinationEmail);

        // Only in ELD test mode is a local copy of the file written to external storage.
        if (IgnitionGlobals.isEldTest())
        {
            // write a local copy of the ELD data file for testing
            String fileName = "Dorderix/XRS/Debug/Eld/" + mEldDataFileInfo.getEldDataFilename();

            File sdcard = Environment.getExternalStorageDirectory();

            File file = new File(sdcard, fileName);
            File directory = new File(sdcard, "Dorderix/XRS/Debug/Eld/");

            FileOutputStream out = null;

            try
            {
                // Creates the directory and file if they are missing; the return values of these
                // calls are not checked.
                if (!directory.exists())
                {
                    directory.mkdirs();
                }

                if (!file.exists())
                {
                    file.createNewFile();
                }

                // Existence is checked again after the create attempts, and the file is written
                // only when both the directory and the file exist.
                if (directory.exists() && file.exists())
                {
                    out = new FileOutputStream(file);

                    for (String fileLine : mEldDataFileInfo.getEldDataFileLines())
                    {
                        // Lines are written as they are, in the platform default charset, with
                        // nothing added between them.
                        out.write(fileLine.getBytes());
                    }
                }
                else
                {
                    Logger.get().e(LOG_TAG, "generateFile(): ELD Data File or Directory creation error.");
                }
            }
            catch (IOException e)
            {
                Logger.get().e(LOG_TAG, "generateFile(): ELD Data File creation error.", e);
            }
            finally
            {
                // Closing in finally releases the stream even when a write throws.
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        Logger.get().e(LOG_TAG, "generateFile(): ELD Data File close error.", e);
                    }
                }
            }
        }
    }

    /**
     * Only an engine power response with status 0 and a non-null driver log replaces the local
     * engine on/off entries with the host's. Any other data or status skips the merge but still
     * builds the file and starts the transfer. It always returns 0.
     */
    @Override
    public int processFeedback(int responseType, String action, boolean isPrimaryDriver, Object data)
    {
        if (data instanceof EnginePowerOnOffEventsFromVehicleResponse)
        {
            IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);

            EnginePowerOnOffEventsFromVehicleResponse powerOnOffResponse = (EnginePowerOnOffEventsFromVehicleResponse) data;
            int responseStatus = powerOnOffResponse.getResponseStatus();

            if (driverLog != null && responseStatus == 0)
            {
                driverLog.replaceEngineOnOffDriverLogEntriesFromHost(powerOnOffResponse
                        .getEnginePowerOnOffEventsFromVehicleResponseData().getDriverLogEntries());
            }
        }

        continueFileGeneration();

        transferMessageComplete();

        return 0;
    }
}
