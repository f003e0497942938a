package com.pelrarel.ignition.service.task;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.dorderix.busevents.contract.application.DiagnosticMalfunctionChanged;
import com.dorderix.busevents.contract.application.DiagnosticMalfunctionEntriesRetrieved;
import com.dorderix.busevents.contract.application.DriverStatusChanged;
import com.dorderix.busevents.contract.application.EldLoginStateChanged;
import com.dorderix.busevents.contract.application.ErodsFileTransferred;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.PaperLogModeChanged;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesRetrieved;
import com.dorderix.busevents.contract.application.UnsupportedObcVersionDetected;
import com.dorderix.busevents.contract.application.VehicleAssociationChanged;
import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionState;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.MD5Utils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.util.FileUtils;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Task that monitors diagnostic and malfunction states.
 */
public class DiagnosticMalfunctionMonitorTask extends ITask
{

   private final static String LOG_TAG;

   /**
    * Event subscriptions.
    */
   private IEvent<VehicleAssociationChanged> mVaChanged;
   private IEvent<DriverStatusChanged> mDriverChanged;
   private IEvent<DiagnosticMalfunctionEntriesRetrieved> mDmRetrieved;
   private IEvent<PaperLogModeChanged> mPlmChanged;
   private IEvent<EldLoginStateChanged> mEldLoginStateChanged;
   private IEvent<ErodsFileTransferred> mErodsFileTransferred;
   private IEvent<UnsupportedObcVersionDetected> mUnsupportedObcVersionDetected;
   private IEvent<ObcConnectionChanged> mObcConnectionChangedDetected;
   private IEvent<UnhandledUvaEntriesRetrieved> mUnhandledUvaEntriesRetrievedDetected;
   private SystemDiagnosticMalfunctionState mDriverDmState;
   private SystemDiagnosticMalfunctionState mCoDriverDmState;
   private SystemDiagnosticMalfunctionState mUnassignedDmState;

   /**
    * The publish/subscribe manager.
    */
   private IPubSub mPubSub;

   /**
    * Application context (invariant).
    */
   private final Context mApplicationContext;

   /**
    * The data model.
    */
   private final IHos mHos;

   /**
    * The UI thread handler.
    */
   private final Handler mMainThreadHandler;

   /**
    * One of several processors that will run configured rules for operating directly against
    * the latest IAvlData.
    */
   private final DiagnosticMalfunctionProcessor mPowerComplianceDmProcessor;
   private final DiagnosticMalfunctionProcessor mEngineSyncDmProcessor;
   private final DiagnosticMalfunctionProcessor mPositionComplianceDmProcessor;
   private final DiagnosticMalfunctionProcessor mDataRecordingDmProcessor;
   private final DiagnosticMalfunctionProcessor mEngineSyncFromPowerComplianceDmProcessor;

   /**
    * Value of last valid OBC S/N (long format) detected by this module.  Value of 0 if no OBC S/N
    * was detected yet.
    */
   private long mObcSerialNumber = 0;

   /**
    * The driver log manager.
    */
   private final IDriverLogManager mDriverLogManager;

   /**
    * Gives access to the logged in drivers.
    */
   private final LoginApplication mLoginApplication;

   /**
    * Shared driver log utilities.
    */
   private final IDriverLogUtils mDriverLogUtils;

   private final IWakeUpThread mWakeUpThread;

   public boolean isEcmSpeedActive()
   {
      IDiagnosticMalfunctionState currentDiagnosticState = mEngineSyncDmProcessor.getCurrentDiagnosticState();
      // A state counts as active only when its status is exactly 1 and the bit with value 4 is set
      // in its sub code; other sub code bits are ignored.
      boolean isActive = (currentDiagnosticState.getStatus() == 1)
            && ((currentDiagnosticState.getSubCode() & 4) == 4);

      IDiagnosticMalfunctionState currentMalfunctionState = mEngineSyncDmProcessor.getCurrentMalfunctionState();
      // Either the diagnostic or the malfunction state of the engine sync processor is enough to
      // make this return true.
      isActive |= (currentMalfunctionState.getStatus() == 1)
            && ((currentMalfunctionState.getSubCode() & 4) == 4);

      return isActive;
   }

   /**
    * Builds the data file from a bundled asset instead of the driver's records. It returns null
    * when there is no driver log, when the log's driver is not logged in, or when the asset cannot
    * be read.
    */
   private EldDataFileInfo createEldDataFile(int dataCache, IHos.JurisdictionType certification)
   {

      EldDataFileInfo eldDataFileInfo = null;

      String filepath = "";
      // Any jurisdiction other than US_ERODS reads the Canadian asset.
      if (certification == IHos.JurisdictionType.US_ERODS)
      {
         filepath = "erods/BITH_66021317-000000002";
      }
      else
      {
         filepath = "canadianDataTransfer/BITH_66021317-000000002";
      }

      List<String> allLines = new ArrayList<String>();
      try
      {
         BufferedReader in = new BufferedReader(new InputStreamReader(mApplicationContext.getAssets().open(filepath)));
         String line = in.readLine();
         while (line != null)
         {
            allLines.add(line);
            line = in.readLine();
         }
         in.close();

         // The hash is computed over the lines as read, with their line terminators already
         // stripped by readLine.
         String md5File = MD5Utils.computeFileMd5Hash(allLines);

         IDriverLog driverLog = mDriverLogManager.getDriverLog();
         if (driverLog == null)
         {
            return null;
         }
         Driver driver = mLoginApplication.getDriverById(driverLog.getDriverId());
         if (driver == null)
         {
            return null;
         }
         eldDataFileInfo = new EldDataFileInfo(
               UUID.randomUUID(),
               DTDateTime.now(),
               DeviceSession.getInstance().getCompanyId(),
               driver.getId(),
               driver.getPassword(),
               HOSModule.getDefaultEldRegistrationId(),
               HOSModule.getDefaultEldId(),
               "Reference Unit Test",
               "BITH_66021317-000000002",
               allLines,
               md5File,
               dataCache,
               3,
               2,
               certification,
               "",
               HOSModule.getDefaultCertificationId()
         );
      }
      catch (IOException ioe)
      {
         Logger.get().e(LOG_TAG, "createEldDataFile(): IOException", ioe);
      }
      return eldDataFileInfo;
   }

   private int getStorageFreeSpacePercentage(File path)
   {
      StatFs stat = new StatFs(path.getAbsolutePath());
      // The casts to double keep blocks times block size from overflowing int on large volumes.
      double sdAvailSize = (double) stat.getAvailableBlocks()
            * (double) stat.getBlockSize();
      // This is available space as a fraction of total space. For example, 250 available blocks
      // out of 1000 total gives 0.25.
      double gigaAvailable = sdAvailSize / ((long) stat.getBlockCount() * stat
            .getBlockSize());
      // The cast truncates, so 0.999 gives 99, and 100 is returned only when every block is free.
      return (int) (gigaAvailable * 100);
   }

   private int getStorageFreeSpace(File path)
   {
      StatFs stat = new StatFs(path.getAbsolutePath());
      // Widening to long before multiplying keeps the byte count from overflowing int.
      long sdAvailSize = (long) stat.getAvailableBlocks()
            * (long) stat.getBlockSize();
      // Dividing by 1048576 (1024 * 1024) converts bytes to mebibytes with truncation. For
      // example, 3,670,016 bytes gives 3.
      sdAvailSize /= 1048576;
      return (int) sdAvailSize;
   }

   /**
    * Generates an eRODS file in the application's private ELD folder for the specified
    * jurisdiction.
    *
    * @param certification Which jurisdiction certification would be generated.
    * @return True if the file was written successfully.
    */
   private boolean generateErodsFile(IHos.JurisdictionType certification)
   {
      // The forced-failure switch returns before anything on disk is touched, so an existing eRODS
      // folder is left in place.
      if (HiddenDiagnosticsActivity.isForceErrorOnErodsFileCreationEnabled())
      {
         return false;
      }

      IHos hos = mHos;

      EldDataFileInfo eldDataFileInfo;
      String eldDataFolderName;
      // Any jurisdiction other than CAN_ERODS is written to the US folder.
      if (certification == IHos.JurisdictionType.CAN_ERODS)
      {
         eldDataFileInfo = hos.createEldDataFile(true, "Diagnostic and Malfunction data transfer detection logic", 2, 3, 2, IHos.JurisdictionType.CAN_ERODS, "");
         eldDataFolderName = String.format("/data/%1$s/files/Can/Eld/", mApplicationContext.getPackageName());
      }
      else
      {
         eldDataFileInfo = hos.createEldDataFile(true, "Diagnostic and Malfunction data transfer detection logic", 2, 3, 2, IHos.JurisdictionType.US_ERODS, "");
         eldDataFolderName = String.format("/data/%1$s/files/Us/Eld/", mApplicationContext.getPackageName());
      }

      // The folder path already ends in a separator, so the file name can be appended directly.
      String eldDataFileName = eldDataFolderName + eldDataFileInfo.getEldDataFilename();

      final File root = Environment.getDataDirectory();

      // Both paths are resolved under the system data directory, not under the process working
      // directory.
      File eldFile = new File(root, eldDataFileName);
      File eldFolder = new File(root, eldDataFolderName);

      FileOutputStream eldFileStream = null;
      try
      {
         // The whole folder is removed first, so after a successful run it holds only the newly
         // generated file.
         if (eldFolder.exists())
         {
            FileUtils.deleteDirectoryRecursive(eldFolder);
         }

         if (!eldFolder.mkdirs())
         {
            Logger.get().w(LOG_TAG, "generateErodsFile(): failed to create the private access ELD directory");
            return false;
         }

         // The folder has just been recreated, so the file is normally absent and is created here.
         // A file that already exists is simply overwritten.
         if (!eldFile.exists() && !eldFile.createNewFile())
         {
            Logger.get().w(LOG_TAG, "generateErodsFile(): failed to create the private access ELD file");
            return false;
         }

         eldFileStream = new FileOutputStream(eldFile);
         for (String eldDataFileLine : eldDataFileInfo.getEldDataFileLines())
         {
            // The lines are written back to back with no separator added, using the platform
            // default charset.
            eldFileStream.write(eldDataFileLine.getBytes());
         }
         // The stream is closed again in the finally block. A second close on a FileOutputStream
         // has no effect.
         eldFileStream.close();
         Logger.get().d(LOG_TAG, "generateErodsFile(): successfully created the eRODS file");

         return true;

      }
      catch (Exception e)
      {
         Logger.get().e(LOG_TAG, "generateErodsFile(): IOException creating the eRODS file", e);
      }
      finally
      {
         if (eldFileStream != null)
         {
            try
            {
               eldFileStream.close();
            }
            catch (IOException e)
            {
               Logger.get().e(LOG_TAG, "generateErodsFile(): private access file FileOutputStream close error", e);
            }
         }
      }
      return false;
   }

   /**
    * Simple helper to create the required driver log entry.
    *
    * @param driverLog The driver log.
    * @param time the time.
    * @param dmCategory The category.
    * @param code The diagnostic/malfunction code.
    */
   private void createDriverLogEntry(final IDriverLog driverLog, final DTDateTime time, final int dmCategory, final int code)
   {
      // Location and vehicle details fall back to invalid values when no validated AVL is available
      float latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
      float longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
      int avlState = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
      // Without a validated AVL, the last OBC serial number seen by this task is used. It stays 0
      // if none has been seen.
      long obcSerialNumber = mObcSerialNumber;
      float odometer = -1.0F;
      float engineHours = -1.0F;
      int timeSinceValidOdometer = -1;
      int timeSinceValidEngineHours = -1;
      AvlData latestValidAvlData = IgnitionGlobals.getValidatedAvl();
      if (latestValidAvlData != null)
      {
         latitude = latestValidAvlData.getLatitude();
         longitude = latestValidAvlData.getLongitude();
         avlState = latestValidAvlData.getStateCode();
         obcSerialNumber = latestValidAvlData.getSerialNoLong();
         odometer = latestValidAvlData.getOdometer();
         engineHours = latestValidAvlData.getTotalEngineHours();
         timeSinceValidOdometer = latestValidAvlData.getTimeSinceValidOdometer();
         timeSinceValidEngineHours = latestValidAvlData.getTimeSinceValidTotalEngineHours();
      }
      mDriverLogUtils.createDiagnosticMalfunctionDriverLogEntry(driverLog,
            time,
            dmCategory,
            latitude,
            longitude,
            avlState,
            obcSerialNumber,
            odometer,
            code,
            0,
            1,
            engineHours,
            timeSinceValidOdometer,
            timeSinceValidEngineHours);
   }

   private void publishDmChangedBusEvent()
   {
      // The published event is a snapshot of every flag at the moment of posting. Later state
      // changes need another post.
      DiagnosticMalfunctionChanged diagnosticMalfunctionChanged = new DiagnosticMalfunctionChanged(getDiagnosticMalfunctionState(),
            isPositionComplianceDiagnosticActive(),
            isPositionComplianceMalfunctionActive(),
            isAnyDiagnosticActive(),
            isAnyMalfunctionActive());
      mPubSub.post(diagnosticMalfunctionChanged);
   }

   public void cleanup()
   {
      // Call must be done on main thread
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            // If the manager has already been cleared, it is resolved again from the container so
            // the subscriptions can still be released.
            if (mPubSub == null)
            {
               IPortableIoC portableIOC = Container.getInstance();
               mPubSub = portableIOC.resolve(IPubSub.class);
               Logger.get().w(LOG_TAG, "cleanup(): The mPubSub was null: ");

            }
            try
            {
               // An exception from any one unsubscribe skips the remaining calls in this block.
               // The fields below are nulled regardless.
               mPubSub.unsubscribe(mVaChanged);
               mPubSub.unsubscribe(mDriverChanged);
               mPubSub.unsubscribe(mDmRetrieved);
               mPubSub.unsubscribe(mPlmChanged);
               mPubSub.unsubscribe(mEldLoginStateChanged);
               mPubSub.unsubscribe(mErodsFileTransferred);
               mPubSub.unsubscribe(mUnsupportedObcVersionDetected);
               mPubSub.unsubscribe(mObcConnectionChangedDetected);
               mPubSub.unsubscribe(mUnhandledUvaEntriesRetrievedDetected);
            }
            catch (Exception e)
            {
               Logger.get().w(LOG_TAG, "cleanup(): While unsubscribing events: " + e.getMessage());
            }

            // Dropping the references, including the manager, leaves this task holding no
            // subscriptions after cleanup.
            mVaChanged = null;
            mDriverChanged = null;
            mDmRetrieved = null;
            mPlmChanged = null;
            mEldLoginStateChanged = null;
            mErodsFileTransferred = null;
            mUnsupportedObcVersionDetected = null;
            mObcConnectionChangedDetected = null;
            mUnhandledUvaEntriesRetrievedDetected = null;
            mPubSub = null;
         }
      });
   }

   private void wakeUp()
   {
      mWakeUpThread.wakeUpThread();
   }

   private boolean isTimingComplianceMalfunctionActive()
   {
      // Counts driver, co-driver and unassigned states together.
      return mDriverDmState.getTimingComplianceMalfState().getStatus() == 1
            || mCoDriverDmState.getTimingComplianceMalfState().getStatus() == 1
            || mUnassignedDmState.getTimingComplianceMalfState().getStatus() == 1;
   }


   /**
    * The Position Compliance Diagnostic has its own diagnostic processor.  This will just reach
    * into the respective processor to determine if it has an active diagnostic.
    *
    * @return True if the diagnostic is active.
    */
   public boolean isPositionComplianceDiagnosticActive()
   {
      return mPositionComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1;
   }

   /**
    * The Position Compliance Malfunction has its own processor.  This will just reach
    * into the respective processor to determine if it has an active malfunction.
    *
    * @return True if the malfunction is active.
    */
   public boolean isPositionComplianceMalfunctionActive()
   {
      return mPositionComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1;
   }

   /**
    * Checks the driver, co-driver and unassigned states as well as the power compliance
    * processor for an active diagnostic.
    *
    * @return True if the diagnostic is active.
    */
   public boolean isPowerComplianceDiagnosticActive()
   {
      // The per-driver states and the power compliance processor are OR'ed, so any single active
      // source is enough.
      return mDriverDmState.getPowerComplianceDiagState().getStatus() == 1
            || mCoDriverDmState.getPowerComplianceDiagState().getStatus() == 1
            || mUnassignedDmState.getPowerComplianceDiagState().getStatus() == 1
            || mPowerComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1;
   }

   /**
    * Checks the driver, co-driver and unassigned states as well as the power compliance
    * processor for an active malfunction.
    *
    * @return True if the malfunction is active.
    */
   private boolean isPowerComplianceMalfunctionActive()
   {
      return mDriverDmState.getPowerComplianceMalfState().getStatus() == 1
            || mCoDriverDmState.getPowerComplianceMalfState().getStatus() == 1
            || mUnassignedDmState.getPowerComplianceMalfState().getStatus() == 1
            || mPowerComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1;
   }

   /**
    * The EngineSynchronization Diagnostic has its own processors.  This will just reach
    * into the respective processors to determine if they have an active diagnostic.
    *
    * @return True if the diagnostic is active.
    */
   private boolean isEngineSynchronizationDiagnosticActive()
   {
      // Two separate processors feed engine synchronization, and either one being active counts.
      return (mEngineSyncDmProcessor.getCurrentDiagnosticState().getStatus() == 1
            || mEngineSyncFromPowerComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1);
   }

   /**
    * The EngineSynchronization Malfunction has its own processors.  This will just reach
    * into the respective processors to determine if they have an active malfunction.
    *
    * @return True if the malfunction is active.
    */
   private boolean isEngineSynchronizationMalfunctionActive()
   {
      return (mEngineSyncDmProcessor.getCurrentMalfunctionState().getStatus() == 1
            || mEngineSyncFromPowerComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1);
   }

   /**
    * Method returns true if ANY data recording compliance malfunction is active.
    *
    * @return True if a data recording compliance malfunction is active.
    */
   private boolean isDataRecordingComplianceMalfunctionActive()
   {
      return mDriverDmState.getDataRecordingComplianceMalfState().getStatus() == 1
            || mCoDriverDmState.getDataRecordingComplianceMalfState().getStatus() == 1
            || mUnassignedDmState.getDataRecordingComplianceMalfState().getStatus() == 1
            || mDataRecordingDmProcessor.getCurrentMalfunctionState().getStatus() == 1;
   }

   /**
    * Method returns true if ANY diagnostic is active.
    */
   public boolean isAnyDiagnosticActive()
   {
      // Timing, position and data recording conditions are not checked here because those
      // categories are only evaluated on the malfunction side.
      return (isPowerComplianceDiagnosticActive()
            || isEngineSynchronizationDiagnosticActive())
            || mDriverDmState.getUvaComplianceDiagState().getStatus() == 1
            || mCoDriverDmState.getUvaComplianceDiagState().getStatus() == 1
            || mUnassignedDmState.getUvaComplianceDiagState().getStatus() == 1
            || mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1
            || mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1
            || mUnassignedDmState.getDataTransferComplianceDiagState().getStatus() == 1
            || (mDriverDmState.getMissingDataDiagState().getStatus() == 1)
            || (mCoDriverDmState.getMissingDataDiagState().getStatus() == 1)
            || (mUnassignedDmState.getMissingDataDiagState().getStatus() == 1);
   }

   /**
    * Method returns true if ANY malfunction is active.
    */
   public boolean isAnyMalfunctionActive()
   {
      return (isPowerComplianceMalfunctionActive()
            || isEngineSynchronizationMalfunctionActive()
            || isTimingComplianceMalfunctionActive()
            || isPositionComplianceMalfunctionActive()
            || isDataRecordingComplianceMalfunctionActive())
            || (mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            || (mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            || (mUnassignedDmState.getDataTransferComplianceMalfState().getStatus() == 1)
            || (mDriverDmState.getOtherComplianceMalfState().getStatus() == 1 &&
                           (mDriverDmState.getOtherComplianceMalfState().getSubCode() == 1
                                  || mDriverDmState.getOtherComplianceMalfState().getSubCode() == 4))
            || (mCoDriverDmState.getOtherComplianceMalfState().getStatus() == 1 &&
                           (mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 1
                                  || mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 4))
            || (mUnassignedDmState.getOtherComplianceMalfState().getStatus() == 1
                           && (mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 1
            || mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 4));
   }

   /**
    * Method returns true if an other compliance malfunction with sub code 2 is active and
    * no other malfunction is.
    */
   private boolean isOnlyPlmFromMalfunctionActive()
   {
      return !isPowerComplianceMalfunctionActive()
            && !isEngineSynchronizationMalfunctionActive()
            && mDriverDmState.getTimingComplianceMalfState().getStatus() == 0
            && mCoDriverDmState.getTimingComplianceMalfState().getStatus() == 0
            && mUnassignedDmState.getTimingComplianceMalfState().getStatus() == 0
            && !isPositionComplianceMalfunctionActive()
            && !isDataRecordingComplianceMalfunctionActive()
            && mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 0
            && mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 0
            && mUnassignedDmState.getDataTransferComplianceMalfState().getStatus() == 0
            && (mDriverDmState.getOtherComplianceMalfState().getStatus() == 1 &&
            mDriverDmState.getOtherComplianceMalfState().getSubCode() == 2)
            || (mCoDriverDmState.getOtherComplianceMalfState().getStatus() == 1 &&
            mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 2)
            || (mUnassignedDmState.getOtherComplianceMalfState().getStatus() == 1 &&
            mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 2);
   }

}
