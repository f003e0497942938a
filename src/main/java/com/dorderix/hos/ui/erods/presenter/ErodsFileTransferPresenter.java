/*
 * Runs the ERODS file transfer screen: the user picks web services or email, may enter a comment,
 * then sends or cancels. send posts work to a background thread. Normally it starts
 * EnginePowerOnOffEventsFromVehicleWorker with this presenter as its feedback sink.
 * processFeedback merges returned engine events into the driver log, builds the ELD data file and
 * asks the view to show a process message. transferMessageComplete then starts the transfer
 * through IHos and finishes the view with RESULT_OK. In manual test mode, generation is skipped
 * and the chosen type goes to DiagnosticMalfunctionMonitorThread. The transfer type, comment and
 * file info persist across these calls, so their order matters.
 */
package com.dorderix.hos.ui.erods.presenter;

import android.app.Activity;
import android.content.Context;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.erods.IErodsFileTransferContract;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.setting.worker.EnginePowerOnOffEventsFromVehicleWorker;
import com.pelrarel.ignition.http.response.EnginePowerOnOffEventsFromVehicleResponse;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ErodsFileTransferPresenter extends BasePresenter<IErodsFileTransferContract.View> implements IErodsFileTransferContract.Presenter, IFeedbackSink
{
   private final Context           mApplicationContext;
   private final BackgroundHandler mBackgroundHandler;
   private final IHos              mHos;
   /**
    * When true, send skips file generation and transferMessageComplete runs the diagnostic test
    * instead of a real transfer.
    */
   private final boolean           mIsManualTest;
   private final boolean           mIsPrimaryDriver;

   private static final String LOG_TAG = ErodsFileTransferPresenter.class.getSimpleName();

   /**
    * These values are handed on as the transfer type, both to createEldDataFile and to the manual
    * test.
    */
   private static final int    FILE_TRANSFER_WEB_SERVICES = 1;
   private static final int    FILE_TRANSFER_EMAIL        = 2;
   /**
    * Relative path under the folder returned by PermissionUtils.getFolder(""), used only when
    * IgnitionGlobals.isEldTest() is true.
    */
   private static final String ELD_LOG_PATH               = "Dorderix/XRS/Debug/Eld/";

   private int            mFileTransferType = FILE_TRANSFER_WEB_SERVICES;
   private String         mFileComment;
   /**
    * Stays null until continueFileGeneration runs; transferMessageComplete passes it to
    * startFileTransfer.
    */
   private EldDataFileInfo mEldDataFileInfo;

   public ErodsFileTransferPresenter(Context context, boolean isPrimaryDriver, boolean isManualTest)
   {
      mApplicationContext = context.getApplicationContext();
      mIsPrimaryDriver = isPrimaryDriver;
      mIsManualTest = isManualTest;
      mBackgroundHandler = new BackgroundHandler(ErodsFileTransferPresenter.class.getSimpleName());
      mHos = Container.getInstance().resolve(IHos.class);

      mBackgroundHandler.start();
   }

   @Override
   public void onViewAttached(IBaseView view)
   {
      super.onViewAttached(view);

      mViewManager.withViewQueued(new Runnable()
      {
         @Override
         public void run()
         {
            // Restores the stored choice on each attach. Any value other than web services selects
            // email in the view.
            if (mFileTransferType != FILE_TRANSFER_WEB_SERVICES)
            {
               mView.selectEmailFileTransfer();
            }
            else
            {
               mView.selectWebServicesFileTransfer();
            }
         }
      });
   }

   @Override
   public void onDestroyed()
   {
      mBackgroundHandler.stop();
   }

   @Override
   public void selectWebServicesFileTransferType()
   {
      mFileTransferType = FILE_TRANSFER_WEB_SERVICES;
   }

   @Override
   public void selectEmailFileTransferType()
   {
      mFileTransferType = FILE_TRANSFER_EMAIL;
   }

   @Override
   public void fileCommentChanged(String comment)
   {
      // The stored comment is trimmed, so "  late  " becomes "late". It remains null until this is
      // first called.
      mFileComment = comment.trim();
   }

   @Override
   public void viewHistory()
   {
      mViewManager.withViewQueued(new Runnable()
      {
         @Override
         public void run()
         {
            mView.showTransferHistory(mIsPrimaryDriver);
         }
      });
   }

   @Override
   public void send()
   {
      /**
       * For Manual File Transfer Test via Diagnostics file generation is skipped.
       * Otherwise, generate the ERODS file.
       */
      mBackgroundHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            if (!mIsManualTest)
            {
               generateFile();
            }
            else
            {
               showTransferProcessMessage();
            }
         }
      });
   }

   @Override
   public void cancel()
   {
      mViewManager.withViewQueued(new Runnable()
      {
         @Override
         public void run()
         {
            mView.finishDisplay(Activity.RESULT_CANCELED);
         }
      });
   }

   @Override
   public void transferMessageComplete()
   {
      /**
       * For Manual File Transfer Test via Diagnostics send file watcher directly to
       * DiagnosticMalfunctionMonitorThread.
       */
      if(mIsManualTest)
      {
         // The manual test receives only the transfer type; no generated file info is used on this
         // path.
         DiagnosticMalfunctionMonitorThread.getInstance().performManualErodsFileTransferTest(mFileTransferType);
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

   private void generateFile()
   {
      IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
      // The worker gets this presenter as its IFeedbackSink, so generation resumes in
      // processFeedback once the worker reports back.
      EnginePowerOnOffEventsFromVehicleWorker engineOnOffEventsTask =
            new EnginePowerOnOffEventsFromVehicleWorker(this, driverLog, driverLog.getVehiclesUsedList());
      engineOnOffEventsTask.execute();
   }

   private void continueFileGeneration()
   {
      // Uses the current transfer type and comment with the US ERODS jurisdiction. The result is
      // kept so transferMessageComplete can start the transfer.
      mEldDataFileInfo = mHos.createEldDataFile(mIsPrimaryDriver,
            mFileComment,
            mFileTransferType,
            1,
            2,
            IHos.JurisdictionType.US_ERODS,
            "");
      // if ELD test then save file contents to the ELD debug directory
      if (IgnitionGlobals.isEldTest())
      {
         // For example, a data filename of "A.csv" gives root/Dorderix/XRS/Debug/Eld/A.csv.
         String filenameWithPath = ELD_LOG_PATH + mEldDataFileInfo.getEldDataFilename();
         File root = PermissionUtils.getFolder("");
         File file = new File(root, filenameWithPath);
         File folder = new File(root, ELD_LOG_PATH);
         FileOutputStream stream = null;

         try
         {
            if (!folder.exists())
            {
               folder.mkdirs();
            }
            if (!file.exists())
            {
               file.createNewFile();
            }
            // Re-checked because the results of mkdirs and createNewFile are not inspected above.
            if (folder.exists() && file.exists())
            {
               stream = new FileOutputStream(file);
               for (String line : mEldDataFileInfo.getEldDataFileLines())
               {
                  // Lines are written back to back with no separator added, encoded with the
                  // platform default charset.
                  stream.write(line.getBytes());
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
            // Closing in finally releases the stream even when a write fails; a close failure is
            // only logged.
            if (stream != null)
            {
               try
               {
                  stream.close();
               }
               catch (IOException e2)
               {
                  Logger.get().e(LOG_TAG, "generateFile(): ELD Data File close error.", e2);
               }
            }
         }
      }
   }

   @Override
   public int processFeedback(int type, String response, boolean retrieving, Object data)
   {
      // Only an engine-events response with status 0 and an available log replaces the engine
      // on/off entries with the host's.
      if (data instanceof EnginePowerOnOffEventsFromVehicleResponse)
      {
         IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
         EnginePowerOnOffEventsFromVehicleResponse engineResponse = (EnginePowerOnOffEventsFromVehicleResponse) data;
         int respCode = engineResponse.getResponseStatus();
         if (driverLog != null && respCode == 0)
         {
            driverLog.replaceEngineOnOffDriverLogEntriesFromHost(
                  engineResponse.getEnginePowerOnOffEventsFromVehicleResponseData().getDriverLogEntries());
         }
      }
      // Runs for every feedback, including a non-zero status or other data, so the file is then
      // built from whatever entries the log already holds.
      continueFileGeneration(); // Move forward with file generation

      // Send the transfer message
      showTransferProcessMessage();

      // Always reports 0 to the caller, whatever the response was.
      return 0;
   }

   private void showTransferProcessMessage()
   {
      // Strings are read from the application context before queuing, so the view runnable only
      // displays them.
      final String title = mApplicationContext.getString(R.string.erods_file_transfer_process_title);
      final String message = mApplicationContext.getString(R.string.erods_file_transfer_process_message);
      mViewManager.withViewQueued(new Runnable()
      {
         @Override
         public void run()
         {
            mView.showTransferMessage(title, message);
         }
      });
   }
}
