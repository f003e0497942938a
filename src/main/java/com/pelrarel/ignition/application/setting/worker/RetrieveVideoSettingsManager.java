/*
 * Keeps one shared subscription to NetworkConnectionChanged bus events that retries video settings
 * retrieval. RetrieveVideoSettings calls subscribeToRetry after a failed fetch and
 * unsubscribeFromRetry after success or when retrying no longer applies; mIsSubscribed turns
 * repeated calls into no-ops. The subscribe and unsubscribe calls are posted to the main thread
 * handler, while the flag changes at once on the calling thread. On a connection event with a
 * driver associated, a new worker runs a CONNECT_VEHICLE retrieval.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.Handler;

import com.dorderix.busevents.contract.application.NetworkConnectionChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

/**
 * Handle subscribing and unsubscribing of NetworkConnectionChanged events.
 */
public class RetrieveVideoSettingsManager
{

   private static final String LOG_TAG = RetrieveVideoSettingsManager.class.getSimpleName();

   private final IPubSub mPubSub;
   private final Handler mMainThreadHandler;
   /**
    * Tracks the last request made, not whether the posted subscribe or unsubscribe has run yet.
    */
   private boolean mIsSubscribed = false;
   private IEvent<NetworkConnectionChanged> mNetworkConnectionOnline = new IEvent<NetworkConnectionChanged>()
   {

      @Override
      public void onEvent(NetworkConnectionChanged e)
      {
         // Dropping the subscription here stops further network changes from starting retrievals
         // once the driver association is gone.
         if (!VehicleApplication.getLinkedObc().isAssociatedToDriver())
         {
            unsubscribeFromRetry();
         }
         else if (e != null)
         {
            // If network status is connection, retrieve video settings from the host.
            if (e.networkChangeType())
            {
               // A true networkChangeType starts a full CONNECT_VEHICLE retrieval; a false one, or
               // a null event, is ignored.
               new RetrieveVideoSettingWorker(RetrieveVideoSettings.CONNECT_VEHICLE, null, null).execute();
            }
         }
      }

   };

   /**
    * Returns a static instance
    */
   public static RetrieveVideoSettingsManager getInstance()
   {
      return InstanceHolder.INSTANCE;
   }

   /**
    * Holder class idiom: the instance is created on first getInstance call, and class
    * initialization makes that creation happen once.
    */
   private static class InstanceHolder
   {
      private static final RetrieveVideoSettingsManager INSTANCE = new RetrieveVideoSettingsManager();
   }

   private RetrieveVideoSettingsManager()
   {
      IPortableIoC container = Container.getInstance();
      mPubSub = container.resolve(IPubSub.class);
      mMainThreadHandler = container.resolve(MainHandler.class);
   }

   /**
    * Package-private entry point for RetrieveVideoSettings; does nothing while already subscribed.
    */
   void subscribeToRetry()
   {
      if (!mIsSubscribed)
      {
         Logger.get().d(LOG_TAG, "subscribeToRetry(): Subscribe to NetworkConnectionChanged bus event");
         mMainThreadHandler.post(new Runnable()
         {

            @Override
            public void run()
            {
               mPubSub.subscribe(mNetworkConnectionOnline, Mode.Background);
            }

         });

         mIsSubscribed = true;
      }
   }

   /**
    * Does nothing unless a subscription was requested, so calling it repeatedly is harmless.
    */
   void unsubscribeFromRetry()
   {
      if (mIsSubscribed)
      {
         Logger.get().d(LOG_TAG, "unsubscribeFromRetry(): unsubscribe from NetworkConnectionChanged bus event");

         mMainThreadHandler.post(new Runnable()
         {

            @Override
            public void run()
            {
               mPubSub.unsubscribe(mNetworkConnectionOnline);
            }

         });

         mIsSubscribed = false;
      }
   }
}
