package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessaging;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * This class contains the operations necessary to synchronize messages
 * during login.
 */
class SynchronizeMessages extends SynchronizeTask
{
   /**
    * The class print TAG.
    */
   private final static String LOG_TAG = "SynchronizeMessages";
   /**
    * Supplies both the driver id and the primary-driver flag for the messaging request.
    */
   private final Driver mDriver;

   /**
    * This method is used to initialize a new instance of the SynchronizeMessages class.
    */
   SynchronizeMessages(Driver driver, CountDownLatch... args)
   {
      super(args);
      mDriver = driver;
   }

   /**
    * This method is used to perform all work necessary during login
    *
    * If the Messaging app is not enabled then do nothing.
    *
    * Otherwise,
    *
    * Retrieves the messages through the Messaging Module.
    */
   @Override
   public ISynchronizeAppContract.SyncRequestResult performOperation()
   {
      // If MilesAhead integration is enabled, messages are not retrieved
      if (Config.getInstance().getSettingModule().isEnableMSGApp()
            && !(IgnitionGlobals.isMilesAheadIntegrationEnabled() ))
      {
         Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): retrieving messages for driver %1$s",
               mDriver));
         // The primary flag is passed so the messaging module can tell primary and other drivers
         // apart when it retrieves messages.
         boolean retrieveMessagesResult = retrieveMessages(mDriver.getId(), mDriver.isPrimaryDriver());
         if (!retrieveMessagesResult)
         {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "performOperation(): error in retrieveMessages for driver %1$s",
                  mDriver));
            return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_MESSAGES;
         }
      }

      return ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
   }

   /**
    * The method that actually retrieves the messages.  The logic to parse this data occurs within the Messaging Module, not here.
    *
    * @param driverId the id of the driver who is logging in.
    * @param primary whether the driver is the primary driver.
    * @return a value indicating success
    */
   @SuppressWarnings("PMD.BooleanGetMethodName")
   private boolean retrieveMessages(String driverId, boolean primary)
   {
      IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
      return messaging.retrieveMessages(driverId, primary);
   }
}
