/*
 * Runs the logout confirmation for the primary driver or the co-driver as a chain of prompts. Each
 * step either queues a view action that opens a screen with a request code, or moves straight on
 * to the next step. When a screen returns, result picks the next step from its request code and
 * from mUseEldLogoutWorkflow, which logoutSelected sets. start must run first, since it chooses
 * the active session and loads the driver log. The chain ends when doLogout finishes the display
 * with RESULT_OK, or when logoutCanceled finishes it with RESULT_CANCELED.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ILogoutConfirmContract;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.ota.worker.ObcVersionCheck;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.entity.VehicleWaitData;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

public class LogoutConfirmViewModel extends BaseViewModel<ILogoutConfirmContract.View>
{
   private static final String LOG_TAG = "LogoutConfirmViewModel";

   private static final int REQUEST_UPDATE_RT = 1;
   private static final int REQUEST_CHANGE_DUTY_STATUS = 2;
   public static final int REQUEST_CERTIFY_PREVIOUS_DAY_LOGS = 3;
   private static final int REQUEST_CANCEL_BIG_DAY = 4;
   public static final int REQUEST_END_YARD_MOVE = 5;
   public static final int REQUEST_END_PERSONAL_CONVEYANCE = 6;

   /**
    * Most steps are posted to this handler rather than run on the caller's thread, and it is
    * started in the constructor and stopped in onCleared.
    */
   private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("AddVehicleViewModel");

   /**
    * Set to true by logoutSelected when the linked OBC is associated to a driver and is an ELD
    * vehicle. result reads it to choose the prompt order: ELD goes big day, duty status, certify,
    * OTA; non-ELD goes big day, certify, duty status, OTA.
    */
   private boolean mUseEldLogoutWorkflow;
   private boolean mIsPrimaryDriver;

   private final LoginApplication mLoginApplication;

   /**
    * The same VehicleWaitData object is changed in place and posted again, so observers always see
    * this one instance.
    */
   private final MutableLiveData<VehicleWaitData> mWaitLiveData;
   private final VehicleWaitData mWaitData;

   private final IDriverLogManager mDriverLogManager;
   private final IDriverLogUtils mDriverLogUtils;
   private IDriverLog mDriverLog;

   public LogoutConfirmViewModel(Application application)
   {
      super(application);

      mBackgroundHandler.start();

      mLoginApplication = LoginApplication.getInstance();
      IPortableIoC container = Container.getInstance();
      mDriverLogManager = container.resolve(IDriverLogManager.class);
      mDriverLogUtils = container.resolve(IDriverLogUtils.class);

      mWaitData = new VehicleWaitData();
      mWaitLiveData = new MutableLiveData<>();
      // Seeds the LiveData so observers get the wait data as soon as they subscribe.
      mWaitLiveData.setValue(mWaitData);
   }

   /**
    * Must be called before the other flows, because mIsPrimaryDriver and mDriverLog are only set
    * here, on the background handler.
    */
   public void start(final boolean isPrimaryDriver)
   {
      mBackgroundHandler.post(new Runnable() {
         @Override
         public void run()
         {
            mIsPrimaryDriver = isPrimaryDriver;

            if(mIsPrimaryDriver)
            {
               mLoginApplication.setActiveDriverSession(mLoginApplication.getDriverSession());
            }
            else
            {
               mLoginApplication.setActiveDriverSession(mLoginApplication.getCoDriverSession());
            }

            mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
         }
      });
   }

   /**
    * Dispatches the result of a screen opened by an earlier step to the next step of the chain,
    * keyed by the request code that screen was opened with.
    */
   public void result(final int requestCode, final int resultCode, final Intent data)
   {
      final Driver driver = mLoginApplication.getDriver(mIsPrimaryDriver);
      // Computed on the calling thread before any posting, and a missing driver counts as not
      // exempt.
      final boolean eldExempt = (driver != null && driver.isEldExempt());

      switch(requestCode)
      {
         // The relay OTA screen is the last prompt, so its return simply finishes the logout.
         case REQUEST_UPDATE_RT:
            mBackgroundHandler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  doLogout();
               }
            });

            break;

         // In the ELD order, the duty status change is followed by certification; otherwise it was
         // the last HOS prompt and OTA follows.
         case REQUEST_CHANGE_DUTY_STATUS:
            mBackgroundHandler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  if(mUseEldLogoutWorkflow)
                  {
                     certifyPreviousDayLogs();
                  }
                  else
                  {
                     checkAndDoRelayOta();
                  }
               }
            });

            break;

         case REQUEST_CERTIFY_PREVIOUS_DAY_LOGS:
            mBackgroundHandler.post(new Runnable() {
               @Override
               public void run()
               {
                  // Fetches the driver log again rather than using mDriverLog, so the duty status
                  // check sees the log as it is after certification.
                  IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);

                  // If driver is ELD-exempt, ensure that the duty status changes to OFF
                  if(eldExempt && driverLog != null && driverLog.getCurrentDutyStatus() != 0)
                  {
                     HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(driverLog, 0, DTDateTime.now(),
                           null, 0, true);
                  }

                  if(mUseEldLogoutWorkflow)
                  {
                     // Certifying the logs is the last prompt of the ELD log out workflow; OTA follows
                     checkAndDoRelayOta();
                  }
                  else
                  {
                     // Non-ELD order asks about duty status only after certification; if no prompt
                     // is needed, the flow goes straight on to OTA.
                     if(!promptForDutyStatusChange())
                     {
                        checkAndDoRelayOta();
                     }
                  }
               }
            });

            break;

         // After the big day prompt, the ELD order still has the duty status prompt ahead of
         // certification, while the non-ELD order goes straight to certification.
         case REQUEST_CANCEL_BIG_DAY:
            mBackgroundHandler.post(new Runnable() {
               @Override
               public void run()
               {
                  if(mUseEldLogoutWorkflow)
                  {
                     if(!promptForDutyStatusChange())
                     {
                        certifyPreviousDayLogs();
                     }
                  }
                  else
                  {
                     certifyPreviousDayLogs();
                  }
               }
            });

            break;

         case REQUEST_END_YARD_MOVE:
            // Anything other than RESULT_OK, including a back-out, aborts the whole logout through
            // logoutCanceled.
            if(resultCode == Activity.RESULT_OK)
            {
               String strLocation = "";

               DTDateTime logoutTimestamp = mLoginApplication.getLogoutTimestamp();
               // Ends the yard move 2 seconds before the logout timestamp set in doPreLogoutCheck,
               // so it lands before the logout. For example, a logout at 10:00:00 stops the yard
               // move at 09:59:58, and a co-driver logout event follows at 09:59:59.
               YardMoveHandler.getInstance().stopYardMove(mDriverLog, logoutTimestamp.getDateOffsetBySeconds(-2), strLocation, true);

               // With the special condition closed, the normal logout flow starts from
               // logoutSelected.
               logoutSelected();
            }
            else
            {
               logoutCanceled();
            }
            break;

         case REQUEST_END_PERSONAL_CONVEYANCE:
            if(resultCode == Activity.RESULT_OK)
            {
               String strLocation = "";

               DTDateTime logoutTimestamp = mLoginApplication.getLogoutTimestamp();
               // Same as the yard move case: personal conveyance ends 2 seconds before the logout
               // timestamp, then the normal logout flow continues.
               PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLog, logoutTimestamp.getDateOffsetBySeconds(-2), strLocation, true);

               logoutSelected();
            }
            else
            {
               logoutCanceled();
            }
            break;
      }
   }

   /**
    * Backing out of the screen matters only for a co-driver logout. For the primary driver this
    * posts a task that does nothing.
    */
   public void onBackPressed()
   {
      mBackgroundHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            if(!mIsPrimaryDriver && mLoginApplication.isCoDriverDoingLogOut())
            {
               // Co doing log out is cancelled, notify login application
               mLoginApplication.cancelCoDriverLogOut();
            }
         }
      });
   }

   /**
    * Starts the logout proper and takes one of three paths. The ELD path goes through big day,
    * duty status, and then certification. The HOS-only path goes through big day and then
    * certification. With no HOS app, it goes straight to the OTA check.
    */
   public void logoutSelected()
   {
      mBackgroundHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            // assume logout is in process until it is cancelled by the user
            mLoginApplication.setIsLogoutInProgress(true);
            // Starts the logout on the primary or the co-driver session, depending on the flag set
            // in start.
            mLoginApplication.beginSessionLogout(mIsPrimaryDriver);
            mLoginApplication.refreshAuthentication();

            LinkedObc linkedObc = VehicleApplication.getLinkedObc();

            if(linkedObc.isAssociatedToDriver() && linkedObc.isEldVehicle())
            {
               mUseEldLogoutWorkflow = true;

               String logoutLocation = "";

               DTDateTime logoutTimestamp = mLoginApplication.getLogoutTimestamp();

               IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);

               // When isKeepSameVehicle holds for this driver's id, the vehicle is disassociated,
               // with post-trip inspection as the event source.
               if(driverLog != null && VehicleApplication.getInstance().isKeepSameVehicle(driverLog.getDriverId()))
               {
                  VehicleApplication.getInstance().disassociateVehicle(1, IVehicleAssociationEventData.EventSourceType.PostTripInspection);
               }

               // If driver doing logout is co-driver, create ELD log out event for driver
               if(!mIsPrimaryDriver && (driverLog != null))
               {
                  Logger.get().d(LOG_TAG, "Creating ELD logout event for co-driver: " + driverLog.getDriverId());

                  // Placed 1 second before the logout timestamp, and so after any yard move or
                  // personal conveyance end written at minus 2 seconds.
                  mDriverLogUtils.createEldLoginLogoutDriverLogEntry(driverLog, logoutTimestamp.getDateOffsetBySeconds(-1),
                        2, logoutLocation);
               }

               // Each prompt method returns true when it has queued a screen. The chain then
               // pauses until result receives that screen's request code, so later steps run only
               // when no prompt was needed.
               if(!promptToCancelBigDay())
               {
                  if(!promptForDutyStatusChange())
                  {
                     certifyPreviousDayLogs();
                  }
               }
            }
            else if(ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_HOS))
            {
               // Without an ELD vehicle, the duty status prompt is not offered here; result offers
               // it after certification instead.
               if(!promptToCancelBigDay())
               {
                  certifyPreviousDayLogs();
               }
            }
            else
            {
               checkAndDoRelayOta();
            }
         }
      });
   }

   /**
    * Runs on the caller's thread, not the handler. It stamps the logout time that later steps
    * offset from. Before the normal flow, it asks to close any active personal conveyance or yard
    * move; their outcome comes back through result.
    */
   public void doPreLogoutCheck()
   {
      LinkedObc linkedObc = VehicleApplication.getLinkedObc();
      HOSApplication hosApplication = HOSApplication.getInstance();

      mLoginApplication.setLogoutTimestamp(DTDateTime.now());

      if(linkedObc.isAssociatedToDriver() && linkedObc.isEldVehicle())
      {
         boolean isYardMoveEnabled = false;
         boolean isPersonalConveyanceEnabled = false;

         // Personal conveyance is checked first, and yard move only when conveyance is not active,
         // so at most one of the two flags ends up true. With no driver log, both stay false and
         // logout proceeds.
         if(mDriverLog != null)
         {
            isPersonalConveyanceEnabled = mDriverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now());

            if(!isPersonalConveyanceEnabled)
            {
               isYardMoveEnabled = mDriverLog.checkLatestYardMoveStatus(DTDateTime.now());
            }
         }

         if(isYardMoveEnabled)
         {
            hosApplication.endSpecialDrivingCondition(2,
                  mApplicationContext.getString(R.string.hos_end_yard_move), mDriverLog);
         }
         else if(isPersonalConveyanceEnabled)
         {
            hosApplication.endSpecialDrivingCondition(1,
                  mApplicationContext.getString(R.string.hos_end_personal_conveyance), mDriverLog);
         }
         else
         {
            logoutSelected();
         }
      }
      else
      {
         logoutSelected();
      }
   }

   /**
    * Undoes everything logoutSelected and doPreLogoutCheck set: the in-progress flag, the session
    * logout, and both timestamps. It then closes the screen with RESULT_CANCELED.
    */
   public void logoutCanceled()
   {
      mBackgroundHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            // cancel the logout
            mLoginApplication.setIsLogoutInProgress(false);
            mLoginApplication.cancelSessionLogout(mIsPrimaryDriver);
            mLoginApplication.setLogoutTimestamp(null);
            mLoginApplication.setLogoutClickedTimestamp(null);

            addViewAction(new IViewAction<ILogoutConfirmContract.View>()
            {
               @Override
               public void execute(ILogoutConfirmContract.View view)
               {
                  view.finishDisplay(Activity.RESULT_CANCELED);
               }
            });
         }
      });
   }

   /**
    * Opens certification of earlier days' logs. Its return reaches result under
    * REQUEST_CERTIFY_PREVIOUS_DAY_LOGS, which is public so the view can use the same code.
    */
   private void certifyPreviousDayLogs()
   {
      addViewAction(new IViewAction<ILogoutConfirmContract.View>()
      {
         @Override
         public void execute(ILogoutConfirmContract.View view)
         {
            view.showCertifyPreviousDayLogs(mIsPrimaryDriver, REQUEST_CERTIFY_PREVIOUS_DAY_LOGS);
         }
      });
   }

   /**
    * Returns true only when the HOS application exists and asks for a prompt on logout. In that
    * case the view is asked to offer a change to OFFDUTY, and the answer comes back under
    * REQUEST_CHANGE_DUTY_STATUS.
    */
   private boolean promptForDutyStatusChange()
   {
      HOSApplication application = HOSApplication.getInstance();

      if(application != null && application.shouldPromptForDutyStatusChangeOnLogout(mIsPrimaryDriver))
      {
         addViewAction(new IViewAction<ILogoutConfirmContract.View>()
         {
            @Override
            public void execute(ILogoutConfirmContract.View view)
            {
               view.promptForDutyStatusChange(DutyStatus.OFFDUTY, REQUEST_CHANGE_DUTY_STATUS, mIsPrimaryDriver);
            }
         });

         return true;
      }

      return false;
   }

   /**
    * Only the primary driver is ever asked about cancelling a big day. A co-driver, or a missing
    * HOS application, skips the prompt by returning false.
    */
   private boolean promptToCancelBigDay()
   {
      if(!mIsPrimaryDriver)
      {
         return false;
      }

      HOSApplication application = HOSApplication.getInstance();

      if(application == null)
      {
         return false;
      }

      if(application.needPromptToCancelBigDay())
      {
         addViewAction(new IViewAction<ILogoutConfirmContract.View>()
         {
            @Override
            public void execute(ILogoutConfirmContract.View view)
            {
               view.promptForCancelBigDay(REQUEST_CANCEL_BIG_DAY);
            }
         });

         return true;
      }

      return false;
   }

   /**
    * Two independent checks run in turn. The first may show a wait message and run an OBC version
    * check. The second decides between the relay OTA screen and finishing, whether or not the
    * first ran.
    */
   private void checkAndDoRelayOta()
   {
      LinkedObc linkedObc = VehicleApplication.getLinkedObc();
      boolean isConfidDeviceTypeFixed = Config.getInstance().getSettingModule().isFixedDisplay();
      boolean isDeviceAssociated = linkedObc.isAssociatedToDevice();
      boolean isPostTripInspectionOFF = Config.getInstance().getDvirModule().isVehiclePostInspectionOFF();

      // All three conditions are required: fixed display configured, OBC associated to the device,
      // and post-trip inspection off.
      if(isConfidDeviceTypeFixed && isDeviceAssociated && isPostTripInspectionOFF)
      {
         // Show a wait message while checking for the latest OBC version
         addViewAction(new IViewAction<ILogoutConfirmContract.View>()
         {
            @Override
            public void execute(ILogoutConfirmContract.View view)
            {
               mWaitData.setTitle(mApplicationContext.getString(R.string.wait_title));
               mWaitData.setMessage(mApplicationContext.getString(R.string.ota_app_check_latest_version));
               mWaitLiveData.postValue(mWaitData);
            }
         });

         // doOperation is called directly here, and the relay decision below runs only after it
         // returns.
         new ObcVersionCheck().doOperation(null);
      }

      // The relay OTA screen is shown only to the primary driver, on a non-black-box OBC
      // associated to a driver, with valid OBC-to-OBC files. Every other case ends the logout at
      // once.
      if(!linkedObc.isBlackBoxDevice() &&
            linkedObc.isAssociatedToDriver() &&
            OTAApplication.getInstance().isObcToObcFilesValid() &&
            mIsPrimaryDriver)
      {
         addViewAction(new IViewAction<ILogoutConfirmContract.View>()
         {
            @Override
            public void execute(ILogoutConfirmContract.View view)
            {
               view.showVehicleRelayOtaScreen(REQUEST_UPDATE_RT);
            }
         });
      }
      else
      {
         doLogout();
      }
   }

   /**
    * RESULT_OK tells the caller that every prompt has been passed and the logout can complete.
    */
   private void doLogout()
   {
      addViewAction(new IViewAction<ILogoutConfirmContract.View>()
      {
         @Override
         public void execute(ILogoutConfirmContract.View view)
         {
            view.finishDisplay(Activity.RESULT_OK);
         }
      });
   }

   /**
    * Exposes the wait data read-only, so only this view model can change it.
    */
   public LiveData<VehicleWaitData> getWaitLiveData()
   {
      return mWaitLiveData;
   }

   @Override
   public void onCleared()
   {
      // Stops the handler thread before the base class clears its own state.
      mBackgroundHandler.stop();
      super.onCleared();
   }
}
