/*
 * Decides whether the edited-entries prompt may be shown for the driver it is asked about,
 * comparing that driver with the one stored by setPrimaryDriver.
 */
package com.dorderix.hos.ui.erods.presenter;

import android.app.Application;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;

import java.util.Locale;

public class ErodsFileTransferViewModel extends BaseViewModel<IBaseContract.View>
{
   private static final String LOG_TAG = ErodsFileTransferViewModel.class.getSimpleName();

   /**
    * Defaults to false, so before setPrimaryDriver is called only a false argument can match.
    */
   private boolean mIsPrimaryDriver = false;

   public ErodsFileTransferViewModel(Application application)
   {
      super(application);
   }

   @Override
   public boolean canShowEditedPrompt(boolean isPrimaryDriver)
   {
      boolean retVal = false;

      boolean isSameDriver = mIsPrimaryDriver == isPrimaryDriver;
      // Checks edit access for the stored driver. When that differs from the argument,
      // isSameDriver already forces false.
      boolean isPermitted = HOSApplication.getInstance().allowAccessToEdits(mIsPrimaryDriver, false);
      boolean appInForeground = IgnitionApp.getInstance().isAppInForeground();

      if (isPermitted && isSameDriver && appInForeground)
      {
         retVal = true;
      }

      // Uses Locale.US so the log text does not depend on the device locale.
      Logger.get().d(LOG_TAG, String.format(Locale.US, "canShowEditedPrompt(): returning %1$b for %2$s", retVal, (isPrimaryDriver ? "primary driver" : ("co-driver"))));
      return retVal;
   }

   public void setPrimaryDriver(boolean primaryDriver)
   {
      mIsPrimaryDriver = primaryDriver;
   }
}
