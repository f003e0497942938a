/*
 * Shows a confirmation screen about a lost connection to the onboard computer and closes it as
 * soon as an event reports that the connection is back. The subscription is added and removed
 * through the main handler. finish also opens another installed app, looked up by a package name
 * from IgnitionGlobals, unless the inherited forceWhenOverlaid flag is set. getIntent builds the
 * extras that the parent confirmation screen reads to show a yes/no alert.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.container.Container;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.xrsmainlibs.R;

public class EldDisconnectedConfirmActivity extends ConfirmActivity
{
   public static final String ELD_LOST_CONNECTION_ACTION = "com.dorderix.hos.ui.action.HOS_ACTION_HOS_ELD_LOST_CONNECTION";

   private IEvent<ObcConnectionChanged> mObcConnectionChangedEvent;
   private MainHandler mMainHandler;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      //Dismiss this screen when the device connects to the ELD
      mMainHandler = Container.getInstance().resolve(MainHandler.class);

      // Only a connected state acts; disconnected events are ignored, so the screen stays up.
      mObcConnectionChangedEvent = new IEvent<ObcConnectionChanged>()
      {
         @Override
         public void onEvent(ObcConnectionChanged event)
         {
            boolean isObcConnected = event.isObcConnected();
            if (isObcConnected)
            {
               finish();
            }
         }
      };
      // The subscription is posted to the main handler instead of being made inline, so it happens
      // after onCreate returns; finish posts the matching unsubscribe the same way, which keeps
      // both on one thread.
      mMainHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            mPubSub.subscribe(mObcConnectionChangedEvent, Mode.Background);
         }
      });
   }

   @Override
   public void finish()
   {
      mMainHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            mPubSub.unsubscribe(mObcConnectionChangedEvent);
         }
      });

      if (forceWhenOverlaid == false)
      {
         // Launch the MilesAhead app, if it is installed
         PackageManager pm = getContext().getPackageManager();
         Intent intent = pm.getLaunchIntentForPackage(IgnitionGlobals.getMilesAheadPackageName());
         // getLaunchIntentForPackage returns null when the package is absent or has no launcher
         // activity, and the launch is skipped in that case.
         if (intent != null)
         {
            getContext().startActivity(intent);
         }
      }
      // Runs after the optional launch, so this screen closes either way.
      super.finish();
   }

   /**
    * The keys are the parent confirmation screen's extra names. The left button is Yes and the
    * right is No, the home button is hidden, back is disabled, motion is ignored, and the given
    * message is the body.
    */
   public static Intent getIntent(Context context, String message)
   {
      Intent confIntent = new Intent(context, EldDisconnectedConfirmActivity.class);
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", context.getString(R.string.settings_language_title_option_confirm));
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.activityID", 0);
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", false);
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_yes));
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", context.getString(R.string.btn_no));
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.disableBackButton", true);
      confIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.ignoreMotion", true);

      return confIntent;
   }
}
