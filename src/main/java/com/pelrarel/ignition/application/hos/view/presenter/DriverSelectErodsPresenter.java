/*
 * Builds an ELD data file for the primary or co-driver log and writes it under a debug folder,
 * after first refreshing engine power on/off events. generateFile stores the driver and
 * jurisdiction flags in fields and runs EnginePowerOnOffEventsFromVehicleWorker with this
 * presenter as its feedback sink. processFeedback applies a successful response to the driver log
 * and then calls continueFileGeneration with the stored flags. That method does the creation and
 * writing on mBackgroundHandler and finally queues a toast with the outcome plus finishDisplay.
 * Because the flags travel through fields, generateFile must run before the feedback arrives.
 */
package com.pelrarel.ignition.application.hos.view.presenter;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.view.IDriverSelectErodsContract;
import com.pelrarel.ignition.application.setting.worker.EnginePowerOnOffEventsFromVehicleWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.response.EnginePowerOnOffEventsFromVehicleResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Presenter for {@link com.pelrarel.ignition.application.hos.view.IDriverSelectErodsContract.View}.
 */
public class DriverSelectErodsPresenter extends BasePresenter<IDriverSelectErodsContract.View> implements
        IDriverSelectErodsContract.Presenter,
        IFeedbackSink
{
    private static final String LOG_TAG = DriverSelectErodsPresenter.class.getSimpleName();

    /**
     * Worker thread for file creation and writing. It is started in the constructor and stopped in
     * onDestroyed.
     */
    private final BackgroundHandler mBackgroundHandler;

    /**
     * Flags saved by generateFile and read back in processFeedback, which has no other way to tell
     * which driver and jurisdiction the pending request was for. Both are false until generateFile
     * runs.
     */
    private boolean mIsPrimaryDriver;
    private boolean mIsCanadianErods;

    /**
     * Creates a new instance of {@link DriverSelectErodsPresenter}.
     */
    public DriverSelectErodsPresenter()
    {
        mBackgroundHandler = new BackgroundHandler(DriverSelectErodsPresenter.class.getSimpleName());
        mBackgroundHandler.start();
    }

    @Override
    public void onDestroyed()
    {
        mBackgroundHandler.stop();
    }

    @Override
    public void generateFile(boolean isPrimaryDriver, boolean isCanadianErods)
    {
        mIsPrimaryDriver = isPrimaryDriver;
        mIsCanadianErods = isCanadianErods;

        IDriverLogManager driverLogManager =
                Container.getInstance().resolve(IDriverLogManager.class);
        IDriverLog driverLog = driverLogManager.getDriverLog(isPrimaryDriver);
        EnginePowerOnOffEventsFromVehicleWorker eventsFromVehicleWorker =
                new EnginePowerOnOffEventsFromVehicleWorker(this, driverLog, driverLog.getVehiclesUsedList());
        // No file is created here; generation continues from processFeedback once the worker
        // reports back.
        eventsFromVehicleWorker.execute();
    }

    private void continueFileGeneration(final boolean isPrimaryDriver, final boolean isCanadianErods)
    {
        // Create the ELD Data File
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The generic text is replaced only on the not-connected branch or after every
                // line has been written. A failed directory or file creation, or an IOException,
                // leaves this message in the toast.
                String message = "An error occurred";
                LinkedObc obc = VehicleApplication.getLinkedObc();
                // In ELD test mode the vehicle check is skipped. Otherwise the OBC must be both
                // connected and an ELD vehicle before any file is built.
                if (!IgnitionGlobals.isEldTest() && (!obc.isConnected() || !obc.isEldVehicle()))
                {
                    message = "Must be connected to an ELD vehicle";
                }
                else
                {
                    IHos hos = Container.getInstance().resolve(IHos.class);

                    // The jurisdiction follows isCanadianErods. The two createEldDataFile calls
                    // below also differ in their first numeric argument (4 versus 2).
                    IHos.JurisdictionType jurisdictionType = isCanadianErods ?
                            IHos.JurisdictionType.CAN_ERODS :
                            IHos.JurisdictionType.US_ERODS;

                    EldDataFileInfo fileInfo;
                    if (isCanadianErods)
                    {
                        fileInfo = hos.createEldDataFile(isPrimaryDriver, "A driver entered ELD comment",
                                4, 3, 2, jurisdictionType, "");
                    }
                    else
                    {
                        fileInfo = hos.createEldDataFile(isPrimaryDriver, "A driver entered ELD comment",
                                2, 3, 2, jurisdictionType, "");
                    }

                    // Build the relative file path and create the file on the file system
                    String path = "Dorderix/XRS/Debug/Eld/" + fileInfo.getEldDataFilename();
                    // The file ends up at root/Dorderix/XRS/Debug/Eld/<eld data filename>. parent
                    // points at the same directory, so it can be created before the file.
                    File root = PermissionUtils.getFolder("");
                    File file = new File(root, path);
                    File parent = new File(root, "Dorderix/XRS/Debug/Eld/");

                    FileOutputStream outputStream = null;

                    // The results of mkdirs and createNewFile are ignored. The exists() check
                    // afterwards decides whether writing happens, so a creation failure ends in a
                    // logged error and the generic message.
                    try
                    {
                        // Create the file if necessary
                        if (!parent.exists())
                        {
                            //noinspection ResultOfMethodCallIgnored
                            parent.mkdirs();
                        }

                        if (!file.exists())
                        {
                            //noinspection ResultOfMethodCallIgnored
                            file.createNewFile();
                        }

                        // Write the file lines to the file
                        if (parent.exists() && file.exists())
                        {
                            // FileOutputStream is opened without an append flag, so an existing
                            // file with the same name is overwritten from the start.
                            outputStream = new FileOutputStream(file);

                            for (String line : fileInfo.getEldDataFileLines())
                            {
                                // Lines are written exactly as IHos returned them, with no
                                // separator added. getBytes() uses the platform default charset.
                                outputStream.write(line.getBytes());
                            }

                            message = "Success generating the ELD File";
                        }
                        else
                        {
                            Logger.get().e(LOG_TAG, "generateFile(): ELD Data File or Directory creation error.");
                        }
                    }
                    catch (IOException e)
                    {
                        Logger.get().e(LOG_TAG, "ELD Data File creation error.", e);
                    }
                    finally
                    {
                        // Close the output stream
                        if (outputStream != null)
                        {
                            // This runs whether writing succeeded or threw. A close failure is
                            // only logged and does not change the message already chosen.
                            try
                            {
                                outputStream.close();
                            }
                            catch (IOException e)
                            {
                                Logger.get().e(LOG_TAG, "ELD Data File close error.", e);
                            }
                        }
                    }
                }

                // The result is copied into a final local so the anonymous Runnable can capture
                // it. Success or failure, the toast is shown and then the screen closes.
                final String message2Display = message;
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override public void run()
                    {
                        mView.showToast(message2Display);
                        mView.finishDisplay();
                    }
                });
            }
        });
    }

    @Override
    public int processFeedback(int messageId, String taskTag, boolean isValidation, Object feedbackMessage)
    {
        // Feedback of any other type skips the log update but still reaches file generation below.
        // A non-zero status or a null driver log keeps the existing engine entries unchanged.
        if (feedbackMessage instanceof EnginePowerOnOffEventsFromVehicleResponse)
        {
            IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
            IDriverLog driverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);

            EnginePowerOnOffEventsFromVehicleResponse
                    response = (EnginePowerOnOffEventsFromVehicleResponse)feedbackMessage;
            int responseStatus = response.getResponseStatus();

            // A response status of 0 means success
            if (driverLog != null && responseStatus == 0)
            {
                driverLog.replaceEngineOnOffDriverLogEntriesFromHost(
                        response.getEnginePowerOnOffEventsFromVehicleResponseData().getDriverLogEntries());
            }
        }

        // This runs for every feedback call, so the file is generated even when the refresh
        // failed; each call starts one generation. The return value is always 0.
        continueFileGeneration(mIsPrimaryDriver, mIsCanadianErods);
        return 0;
    }
}
