/*
 * Synchronizes global configuration during login. When the network conditions provider reports an
 * internet connection, it asks the ApplicationManager to synchronize global settings. When there
 * is no connection, or that call returns false, it calls the ApplicationManager to restore the
 * global config instead. The task returns success in every case, so this step never fails login,
 * and the outcome appears only in the log together with the elapsed time.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class SynchronizeGlobalSetting extends SynchronizeTask
{
   /**
    * This method is used to initialize a new instance of the SynchronizeGlobalSetting class.
    */
   SynchronizeGlobalSetting(CountDownLatch... args)
   {
      super(args);
   }

   /**
    * The class print LOG_TAG.
    */
   private final static String LOG_TAG = "SynchronizeGlobalSetting";
   /**
    * This method sync global configuration.
    */
   @Override
   public ISynchronizeAppContract.SyncRequestResult performOperation()
   {
      Logger.get().i(LOG_TAG, "performOperation(): Sync Global Settings Starting");
      PerformanceTimer timer = new PerformanceTimer();
      timer.start();

      boolean getSettingResult;
      if (IgnitionGlobals.getNetworkConditionsProvider().isInternetConnected())
      {
         getSettingResult = ApplicationManager.getInstance().synchronizeGlobalSetting();
      }
      else
      {
         Logger.get().i(LOG_TAG, "performOperation(): no validated network — restoring global config from cache");
         getSettingResult = false;
      }
      // restoreGlobalConfig runs whenever the online sync was skipped because the device is
      // offline or returned false.
      if (! getSettingResult)
      {
         ApplicationManager.getInstance().restoreGlobalConfig();
      }

      Logger.get().i(LOG_TAG, String.format("performOperation(): Sync Global Settings Result: %1$s",
            String.valueOf(getSettingResult)));
      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): Sync Global Settings Total processing time: %1$.6f seconds",
         timer.getElapsedTimeAtThisPointFromStart()));
      // Success is returned even when the online sync failed; only the logged result tells the two
      // cases apart.
      return ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
   }
}
